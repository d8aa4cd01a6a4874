// Stand-in for Firebase Auth's FirebaseAuth (the real client is not on Maven Central and needs Google's
// servers). Accounts are the "accounts" section of the stand-in data file ({email: password}); the
// signed-in user lives for the process and is cleared by signOut() and by a StandInData reset.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.StandInData;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static volatile FirebaseUser currentUser;

    static {
        StandInData.onReset(new Runnable() {
            @Override
            public void run() {
                currentUser = null;
            }
        });
    }

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (email != null && password != null && password.equals(StandInData.section("accounts").get(email))) {
                    currentUser = new FirebaseUser(email);
                    source.setResult(new AuthResult());
                } else {
                    source.setException(new Exception("The email or password is invalid"));
                }
            }
        });
        return source.getTask();
    }
}

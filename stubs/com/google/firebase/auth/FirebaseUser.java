// Stand-in for Firebase Auth's FirebaseUser: reload() re-checks that the account is still in the
// stand-in data's "accounts" section, completing on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.StandInData;

public class FirebaseUser {

    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public Task<Void> reload() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (StandInData.section("accounts").containsKey(email)) {
                    source.setResult(null);
                } else {
                    source.setException(new Exception("The user account no longer exists"));
                }
            }
        });
        return source.getTask();
    }
}

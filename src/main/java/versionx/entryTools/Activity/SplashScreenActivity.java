/*
 * Shows the splash layout, checks Google Play services and, after a three-second delay, opens
 * either the main screen (when Firebase Auth still has a signed-in user) or the verification
 * screen, removing the splash from the back stack. Before opening the main screen it starts a
 * one-shot read of a remote custom-field version and compares it with the "matSync" value in the
 * "LoginSp" preferences, clearing local custom fields when they differ. On each creation, whatever
 * the Play services result, it also tries to copy a local database into the app's files directory
 * once and upload that copy to Firebase Storage under ids read from the same preferences.
 */
package versionx.entryTools.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import in.versionx.customfields.Database.CustomFieldsToDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.R;

public class SplashScreenActivity extends Activity {

    //SharedPreferences
    private SharedPreferences loginSP;
    /**
     * Holds the delayed navigation runnable so onDestroy can drop it if the activity goes away
     * within the three seconds.
     */
    private final Handler splashHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Must run first: both the export below and the delayed runnable read loginSP.
        initGUI();
        // When Play services is unavailable no navigation is scheduled; checkPlayServices has
        // already finished the activity or set it to finish when its dialog closes.
        if (checkPlayServices()) {
            splashHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A user signed in during an earlier session skips verification entirely.
                    if (FirebaseAuth.getInstance() != null && FirebaseAuth.getInstance().getCurrentUser() != null) {
                        updateUI();
                    } else {
                        Intent i = new Intent(getApplicationContext(), VerificationActivity.class);
                        // CLEAR_TASK with NEW_TASK clears the existing task, so Back from the next
                        // screen does not return to the splash.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                        startActivity(i);
                    }
                }
            }, 3000);
        }
        // Called outside the Play services check, so it runs on every creation; once the backup
        // file exists it does nothing further.
        exportDatabse("ImagePathStorage");
    }

    public void initGUI() {
        loginSP = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);

    }

    // Copies the local database once into the app files dir and uploads the copy to storage
    public void exportDatabse(String databaseName) {
        // The permission is only checked, never requested; without it the export is silently
        // skipped.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Target folder is <filesDir>/EntryTools/Database; the mkdirs result is not checked,
            // so a failure shows up later as an exception caught below.
            File sd = new File(getApplicationContext().getFilesDir() + File.separator + "EntryTools" + File.separator + "Database");
            File data = Environment.getDataDirectory();
            if (!sd.exists()) {
                sd.mkdirs();
            }
            // Resolved against Environment.getDataDirectory(), giving
            // /data//data//<package>//databases//<name>; File tolerates the doubled separators.
            String currentDBPath = "//data//" + getPackageName() + "//databases//" + databaseName;
            String backupDBPath = "EntryToolsDB.db";
            File currentDB = new File(data, currentDBPath);
            File backupDB = new File(sd, backupDBPath);

            // Copy and upload happen only while no backup exists, so after the first copy neither
            // runs again, whatever the upload's outcome.
            if (!backupDB.exists()) {
                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // Copies src.size() bytes into the destination starting at position 0.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    Context context = this;
                    // Upload path is FailedImages/<BizId>/<GroupId>/<Device_Id>, using the keys
                    // stored during verification.
                    FirebaseStorage.getInstance().getReference().child("FailedImages")
                            .child(loginSP.getString("BizId", "")).child(loginSP.getString("GroupId", ""))
                            .child(loginSP.getString("Device_Id", ""))
                            .putFile(Uri.fromFile(backupDB))
                            .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                    // getException() is null when the upload succeeded, so the
                                    // toast then reads "task is null".
                                    Toast.makeText(context, "task is " + task.getException(), Toast.LENGTH_SHORT).show();
                                    task.getException();
                                }
                            });
                }
            }
        } catch (Exception e) {
            // Any copy or upload-setup error ends the export with a long toast; the splash flow
            // continues unaffected.
            Toast.makeText(this, "Error occured " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Dropping all pending callbacks keeps the three-second runnable from starting another
        // activity after this one is destroyed.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    private void updateUI() {
        // Only registers the listener and does not wait; its result may arrive after finish(),
        // using the captured activity as context.
        checkCustomFieldsUpdate(this);
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        startActivity(i);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; a user-resolvable error shows a dialog whose
     * dismissal finishes the activity, any other error finishes it at once.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Dialog dialog = googleAPI.getErrorDialog(this, result, 12345);
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                Toast.makeText(this, "Google Play Service issue!", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    private void checkCustomFieldsUpdate(final Context context) {
        // Reads masterData/<BizId>/<GroupId>/sync/FLD/mats, the remote version of the custom-field
        // data.
        DatabaseReference db = PersistentDatabase.getDatabase().getReference().child("masterData").child(loginSP.getString("BizId", ""))
                .child(loginSP.getString("GroupId", "")).child("sync").child("FLD").child("mats");
        // Keeps this path cached and synced, so the single-value read below can be served from an
        // up-to-date local copy.
        db.keepSynced(true);
        db.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (context != null) {
                    if (dataSnapshot.exists()) {
                        // Compares only when a nonzero local version exists: local 5 and remote 6
                        // deletes the custom fields and stores 6, while local 0 and remote 6
                        // changes nothing.
                        if (loginSP.getLong("matSync", 0) != 0) {
                            // Expects the node to hold a number; getValue(Long.class) is unboxed
                            // into a long.
                            long matsVersion = dataSnapshot.getValue(Long.class);
                            long localmatsVersion = loginSP.getLong("matSync", 0);
                            if (matsVersion != localmatsVersion) {
                                new CustomFieldsToDb(context).deleteFields();
                                loginSP.edit().putLong("matSync", dataSnapshot.getValue(Long.class)).apply();
                            }
                        }
                    } else {
                        // A missing remote node resets matSync to 0, which turns off comparison
                        // until another part of the code sets a value.
                        loginSP.edit().putLong("matSync", 0).apply();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
}

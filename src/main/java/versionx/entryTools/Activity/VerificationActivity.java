/*
 * A login screen that takes a code and a password, signs in to Firebase Auth with an email built
 * from the code, then looks up the business under "biz" whose "code" child equals the code.
 * Business, group, expiry, image and device details go into the "LoginSp" preferences, and the
 * device is registered under device/<BizId>/entryTools/<ANDROID_ID> before MainActivity replaces
 * this screen in a cleared task. With several groups a single-choice dialog picks one; with no
 * group or no business the user is signed out. While the screen is resumed, a listener on
 * admin/app/entryTools compares the published version with the installed versionName and shows a
 * non-cancelable dialog pointing to the store when they differ.
 */
package versionx.entryTools.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.Groups;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.Utils.Global;

public class VerificationActivity extends Activity implements View.OnClickListener, TextWatcher {

    Button btn_verify;
    TextInputEditText et_Password, ed_verificationCode;
    private FirebaseAuth mAuth;
    SharedPreferences loginSp;
    ProgressDialog dialog;
    DatabaseReference adminDb;
    ValueEventListener adminListener;
    SharedPreferences sp;
    /**
     * Request code handed to the Play services error dialog.
     */
    int PLAY_SERVICES_RESOLUTION_REQUEST = 1111;

    private TextInputLayout tl_login_code, tl_login_password;
    AlertDialog.Builder alertdialog;
    AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initGUI();
        setListeners();
        // Unlike the splash, a resolvable error only shows the dialog; the activity stays open and
        // the return value is ignored.
        checkPlayServices();
    }

    public void initGUI() {
        btn_verify = findViewById(R.id.btn_login);
        et_Password = findViewById(R.id.et_login_password);
        ed_verificationCode = findViewById(R.id.et_login_code);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        tl_login_code = findViewById(R.id.tl_login_code);
        tl_login_password = findViewById(R.id.tl_login_password);
        mAuth = FirebaseAuth.getInstance();
        loginSp = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        // Both fields share this activity as TextWatcher, so typing in either resets the colors of
        // both.
        et_Password.addTextChangedListener(this);
        ed_verificationCode.addTextChangedListener(this);
    }

    public void setListeners() {
        btn_verify.setOnClickListener(this);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(this, "Google Play Service issue!", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true when any field is blank, so true means invalid; both fields are always checked
     * so both errors can show at once. Example: code "  " and password "x" gives [false, true],
     * shows the code error and returns true.
     */
    private boolean validate() {
        List<Boolean> check = new ArrayList<>();
        if (ed_verificationCode.getText().toString().trim().isEmpty()) {
            tl_login_code.setError("Enter code..");
            tl_login_code.setErrorEnabled(true);
            check.add(false);
        } else {
            check.add(true);
            tl_login_code.setError(null);
            tl_login_code.setErrorEnabled(false);
        }
        if (et_Password.getText().toString().trim().isEmpty()) {
            tl_login_password.setError("Enter password..");
            tl_login_password.setErrorEnabled(true);
            check.add(false);
        } else {
            check.add(true);
            tl_login_password.setError(null);
            tl_login_password.setErrorEnabled(false);
        }
        return check.contains(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            // A true result means a field is empty, so the click stops here with the errors shown.
            if (validate()) {
                return;
            } else {

                // The trimmed code is used as the local part of the sign-in email, e.g. "ab12"
                // becomes "ab12" followed by the fixed domain.
                String email = ed_verificationCode.getText().toString().trim() + "@company.example";
                final String password = et_Password.getText().toString().trim();
                et_Password.setHintTextColor(ContextCompat.getColor(this, R.color.textColor));
                ed_verificationCode.setHintTextColor(ContextCompat.getColor(this, R.color.textColor));
                // With no working connection only a toast appears and no progress dialog is
                // created.
                if (CommonMethods.isInternetWorking(this)) {
                    dialog = new ProgressDialog(this);
                    // The progress dialog is dismissed later by the auth-failure branch or by the
                    // lookup callbacks in isUserRegistered.
                    dialog.show();
                    dialog.setMessage("Verifying...");
                    mAuth.signInWithEmailAndPassword(email, password)
                            .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        isUserRegistered(getApplicationContext());
                                    } else {
                                        Toast.makeText(VerificationActivity.this, "Authentication failed..", Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();

                                    }
                                }
                            });
                } else {
                    Toast.makeText(this, Global.NO_INTERNET_MSG, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Runs after a successful sign-in; loads every business whose code matches the entered code
     * and branches on how many groups it has.
     */
    public void isUserRegistered(final Context context) {
        final ArrayList<Groups> groupList = new ArrayList<>();
        sp = getSharedPreferences("LoginSp", MODE_PRIVATE);
        try {
            // Stores the numeric versionCode under Version_No; checkVersion later overwrites the
            // same key with the versionName string.
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            sp.edit().putString("Version_No", "" + versionCode).apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final DatabaseReference bizRef = PersistentDatabase.getDatabase().getReference().child("biz/");
        // orderByChild/equalTo may match several businesses; the loop handles each match in turn
        // with the same groupList and the same preference keys.
        bizRef.orderByChild("code").equalTo(ed_verificationCode.getText().toString().trim()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // The whole biz path is kept synced only after a match has been found.
                    bizRef.keepSynced(true);
                    for (final DataSnapshot snap : dataSnapshot.getChildren()) {

                        if (snap != null) {
                            loginSp.edit().putString("BizId", snap.getKey()).apply();
                            loginSp.edit().putString("biz_type", snap.child("typ").getValue(String.class)).apply();
                            // Each group node is expected to carry an "nm" child, read via
                            // toString().
                            for (DataSnapshot groups : snap.child("grp").getChildren()) {
                                Groups grp = new Groups();
                                grp.setGroupId(groups.getKey());
                                grp.setGroupName(groups.child("nm").getValue().toString());
                                groupList.add(grp);
                                // The progress dialog closes as soon as a group is read, before
                                // the choice dialog or navigation.
                                dialog.dismiss();
                            }
                            // More than one group hands the rest of the login to the choice
                            // dialog; exactly one group is stored directly below.
                            if (groupList.size() > 1) {
                                openDialogForGroupSelection(groupList, snap, context);
                            } else if (groupList.isEmpty()) {
                                dialog.dismiss();
                                // No groups means the sign-in is dropped, for the same reason as
                                // the no-business branch.
                                mAuth.signOut();
                                Toast.makeText(VerificationActivity.this, "Invalid code!", Toast.LENGTH_SHORT).show();
                            } else {
                                SharedPreferences.Editor editor = loginSp.edit();
                                editor.putString("GroupId", groupList.get(0).getGroupId());
                                editor.putString("GroupNm", groupList.get(0).getGroupName());
                                // expDt and img are optional; when absent, any value stored by an
                                // earlier login stays in the preferences.
                                if (snap.hasChild("expDt")) {
                                    editor.putString("ExpDt", snap.child("expDt").getValue().toString());
                                }
                                if (snap.hasChild("img")) {
                                    editor.putString("CompanyImg", snap.child("img").getValue().toString());
                                }
                                editor.apply();
                                // ANDROID_ID is both the device key in the database and the
                                // Device_Id used by the splash upload path.
                                String android_id = Settings.Secure.getString(getContentResolver(),
                                        Settings.Secure.ANDROID_ID);
                                loginSp.edit().putString("Device_Id", android_id).apply();
                                try {
                                    DatabaseReference db = PersistentDatabase.getDatabase().getReference().child("device/" + loginSp.getString("BizId", "") + "/entryTools/" + android_id);
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("status", true);
                                    map.put("del", false);
                                    map.put("token", FirebaseInstanceId.getInstance().getToken());
                                    map.put("ver", CommonMethods.getVerisonNumber(context));
                                    map.put("dt", Calendar.getInstance().getTimeInMillis());
                                    map.put("app", "entryTools");
                                    // The same constant goes to the "lg" field and to
                                    // logged_in_version_code below.
                                    map.put("lg", 38);
                                    // updateChildren merges only these keys into the device node,
                                    // leaving its other children in place; gId is written as a
                                    // separate value.
                                    db.updateChildren(map);
                                    db.child("gId").setValue(groupList.get(0).getGroupId());
                                    loginSp.edit().putInt("logged_in_version_code", 38).apply();
                                } catch (Exception e) {
                                    // A registration error only shows a toast; the login still
                                    // completes through updateUI below.
                                    Toast.makeText(context, Global.SERVER_ERROR_MSG, Toast.LENGTH_SHORT).show();
                                }
                                // Receives the progress dialog, which updateUI dismisses after
                                // starting MainActivity.
                                updateUI(dialog);
                            }
                        } else {
                            // A null match only shows a centered toast; unlike the other failure
                            // paths it does not sign out.
                            dialog.dismiss();
                            Toast toast = Toast.makeText(VerificationActivity.this, "Invalid code!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                } else {
                    dialog.dismiss();
                    // Without a business the sign-in must not stay cached, or the splash would skip this screen.
                    mAuth.signOut();
                    Toast toast = Toast.makeText(VerificationActivity.this, "Invalid code!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed or refused read signs out and shows the server error toast.
                dialog.dismiss();
                mAuth.signOut();
                Toast.makeText(VerificationActivity.this, Global.SERVER_ERROR_MSG, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attached on each resume and removed in onPause, so at most one version listener is
        // live at a time.
        checkVersion();
    }

    private void checkVersion() {
        adminDb = PersistentDatabase.getDatabase().getReference().child("admin/app/entryTools");
        // The returned listener is kept so onPause can remove exactly this one; it fires once with
        // the current value and again on every change.
        adminListener = adminDb.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                PackageInfo packageInfo = null;
                String version = "";
                try {
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // Compared against versionName, not the versionCode stored in
                    // isUserRegistered.
                    version = packageInfo.versionName;
                    SharedPreferences spLogin = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
                    spLogin.edit().putString("Version_No", version).apply();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // Without package info this event is ignored and no alert is shown.
                    return;
                }

                try {
                    // Case-insensitive text compare: remote "2.1" with installed "2.1" hides any
                    // warning, remote "2.2" shows it. A missing "ver" throws and is swallowed
                    // below, so nothing is shown.
                    if (!dataSnapshot.child("ver").getValue().toString().equalsIgnoreCase(version)) {
                        showAlert(dataSnapshot, version);
                    } else {
                        // The versions now match, so an earlier warning is closed.
                        if (alert != null) {
                            if (alert.isShowing()) {
                                alert.dismiss();
                                alert.cancel();
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void showAlert(DataSnapshot dataSnapshot, String version) {
        // Closing the previous alert first keeps repeated version updates from stacking dialogs.
        if (alert != null) {
            if (alert.isShowing()) {
                alert.dismiss();
                alert.cancel();
            }
        }
        alertdialog = new AlertDialog.Builder(VerificationActivity.this);
        alertdialog.setTitle("warning!");
        alertdialog.setMessage(dataSnapshot.child("msg").getValue().toString());
        // Not cancelable, so only the OK button closes it; the listener is re-attached on resume,
        // so the warning comes back while the versions still differ.
        alertdialog.setCancelable(false);
        alertdialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String appName = CommonMethods.getPackageName(VerificationActivity.this);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                startActivity(intent);
            }
        });
        alert = alertdialog.create();
        alert.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // adminDb is set in checkVersion, called from onResume, which always runs before onPause.
        adminDb.removeEventListener(adminListener);
    }

    /**
     * Lists the group names with the first one preselected; nothing is stored until an item is
     * tapped, and a tap completes the login at once.
     */
    public void openDialogForGroupSelection(final ArrayList<Groups> groupList, final DataSnapshot snap, final Context context) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Select Group");
        // Names array parallel to groupList, so "which" indexes both.
        final String[] groupListName = new String[groupList.size()];
        for (int i = 0; i < groupList.size(); i++) {
            groupListName[i] = groupList.get(i).getGroupName();
        }
        builder.setSingleChoiceItems(groupListName, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    loginSp.edit().putString("GroupId", groupList.get(which).getGroupId()).apply();
                    // A failure anywhere in this block skips the remaining writes. updateUI still
                    // runs afterwards. A business without person/nm stores no name.
                    loginSp.edit().putString("biz_per_nm", snap.child("person").child("nm").getValue(String.class)).apply();
                    SharedPreferences.Editor editor = loginSp.edit();
                    // apply() writes GroupNm now; the same editor then takes ExpDt and CompanyImg,
                    // which commit() writes synchronously below.
                    editor.putString("GroupNm", groupListName[which]).apply();
                    if (snap.hasChild("expDt")) {
                        editor.putString("ExpDt", snap.child("expDt").getValue().toString());
                    }
                    if (snap.hasChild("img")) {
                        editor.putString("CompanyImg", snap.child("img").getValue().toString());
                    }
                    editor.commit();
                    String android_id = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    loginSp.edit().putString("Device_Id", android_id).apply();
                    DatabaseReference db = PersistentDatabase.getDatabase().getReference().child("device/"
                            + loginSp.getString("BizId", "") + "/entryTools/" + android_id);
                    Map<String, Object> map = new HashMap<>();
                    map.put("status", true);
                    map.put("del", false);
                    map.put("token", FirebaseInstanceId.getInstance().getToken());
                    map.put("ver", CommonMethods.getVerisonNumber(context));
                    map.put("dt", Calendar.getInstance().getTimeInMillis());
                    map.put("app", "entryTools");
                    map.put("lg", 38);
                    // Here the stored version code is written before the device node, the reverse
                    // of the single-group path.
                    loginSp.edit().putInt("logged_in_version_code", 38).apply();
                    db.updateChildren(map);
                    db.child("gId").setValue(groupList.get(which).getGroupId());
                } catch (Exception e) {
                }
                // Receives the choice dialog; the progress dialog was already dismissed while
                // reading groups.
                updateUI(dialog);
            }
        });
        builder.show();
    }

    /**
     * Marks the login, finishes this screen and starts MainActivity in a cleared new task, then
     * dismisses the dialog it was given.
     */
    private void updateUI(DialogInterface dialog) {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Stored for other screens; the splash itself routes by the Firebase user, not by this
        // flag.
        loginSp.edit().putBoolean("IsLoggedIn", true).apply();
        finish();
        startActivity(i);
        dialog.dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Any edit turns text and hints of both fields white, replacing the hint color set in onClick.
     */
    @Override
    public void afterTextChanged(Editable s) {
        et_Password.setTextColor(Color.WHITE);
        ed_verificationCode.setTextColor(Color.WHITE);
        et_Password.setHintTextColor(Color.WHITE);
        ed_verificationCode.setHintTextColor(Color.WHITE);

    }
}

/*
 * Robolectric tests drive the start-up screens: the splash screen, the sign-in screen, its group
 * chooser and its update dialog. Each test builds an activity and advances it with the base
 * class's idle helper. It then checks which activity was started next, what went into the login
 * preferences, and which records appear in the database through value(). The signed-in test calls
 * a sign-in and signedIn() before the splash is built, because the splash decides its route when
 * it starts.
 */
package versionx.entryTools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import in.versionx.customfields.App;
import in.versionx.customfields.Model.Fields;
import versionx.entryTools.Activity.MainActivity;
import versionx.entryTools.Activity.SplashScreenActivity;
import versionx.entryTools.Activity.VerificationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpTest extends AppTestBase {

    @Test
    public void newDeviceGoesFromSplashToSignIn() {
        // No sign-in happens in this test, so the splash takes its signed-out route to the
        // verification screen.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Nothing has started after idle(1000), so the splash holds back its hand-off; shortening
        // that delay below this point breaks the first assertion.
        idle(1000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Runs the callable on a new single-thread executor and blocks on get(), so Room work runs off
     * the main thread while the test waits for its result; an exception thrown inside comes back
     * wrapped in an ExecutionException.
     */
    private static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /**
     * Counts the cached custom fields for the "matIn" module; the splash test reads this count
     * before and after the splash to see whether the cache was dropped.
     */
    private int storedFields() throws Exception {
        return offMain(() -> App.getDbInstance(context).fieldDao().getAll("matIn").size());
    }

    /** Splash for a signed-in device: the main screen, after the custom-field cache is checked against sync/FLD/mats. */
    @Test
    public void signedInDeviceGoesToMainAndDropsAStaleFieldCache() throws Exception {
        // The sign-in is not awaited here; idle(100) and then signedIn() put the device into the
        // signed-in state before any splash is built.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("gate@company.example", "secret1");
        idle(100);
        signedIn();
        // Emptying every table and inserting exactly one "matIn" field makes storedFields() start
        // at 1, so a later drop shows as 0.
        offMain(() -> {
            App.getDbInstance(context).clearAllTables();
            Fields field = new Fields();
            field.setId("-F1");
            field.setMod("matIn");
            App.getDbInstance(context).fieldDao().insertAll(field);
            return null;
        });
        // No version stored yet (0): nothing is dropped.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle(3500);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // With matSync at its default of 0, the stored value stays 0 and the seeded field is kept,
        // giving a count of 1.
        assertEquals(0, loginSp().getLong("matSync", 0));
        assertEquals(1, storedFields());

        // Version 1 stored, another on the server: the cache is emptied and the server's stored.
        long server = (Long) value("masterData/B1/G1/sync/FLD/mats");
        // A stored version of 1 differs from the server's, which is the case where the splash
        // replaces matSync and empties the field cache.
        loginSp().edit().putLong("matSync", 1).apply();
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle(3500);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(server, loginSp().getLong("matSync", 0));
        // The cache is emptied asynchronously, so this polls up to 50 times with 20 ms sleeps
        // (about one second) before the final check.
        for (int i = 0; i < 50 && storedFields() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, storedFields());

        // No version node: matSync goes back to 0.
        FirebaseDatabase.getInstance().getReference("masterData/B1/G1/sync").removeValue();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        idle(3500);
        // A default of -1 is used here, so reading 0 proves the splash wrote 0 and the key was not
        // simply missing.
        assertEquals(0, loginSp().getLong("matSync", -1));
    }

    /**
     * Builds a new verification screen for each call, fills code and password, taps login and
     * idles 500 ms. A fresh activity means field errors from an earlier call do not carry over.
     * The activity is returned so callers can read its errors and its next started intent.
     */
    private VerificationActivity signIn(String code, String password) {
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_login_code)).setText(code);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
        ((Button) activity.findViewById(R.id.btn_login)).performClick();
        idle(500);
        return activity;
    }

    @Test
    public void signInRegistersTheDeviceAndOpensTheMainScreen() {
        // This account's business has a single group, so no chooser appears and the device is
        // registered at once.
        VerificationActivity activity = signIn("gate", "secret1");
        assertEquals("B1", loginSp().getString("BizId", ""));
        assertEquals("G1", loginSp().getString("GroupId", ""));
        assertEquals("Gate 1", loginSp().getString("GroupNm", ""));
        assertEquals(38, loginSp().getInt("logged_in_version_code", 0));
        assertTrue(loginSp().getBoolean("IsLoggedIn", false));
        // the record is keyed by the device's ANDROID_ID
        String device = loginSp().getString("Device_Id", null);
        assertEquals("dev1", device);
        // The device record under device/B1/entryTools/<id> holds status true, the group id and
        // the installed version name.
        assertEquals(true, value("device/B1/entryTools/" + device + "/status"));
        assertEquals("G1", value("device/B1/entryTools/" + device + "/gId"));
        assertEquals("3.9.4", value("device/B1/entryTools/" + device + "/ver"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signInChecksShowTheirMessages() {
        // A code of one space counts as empty, so both fields show errors and no user is signed
        // in.
        VerificationActivity activity = signIn(" ", "");
        assertEquals("Enter code..", ((TextInputLayout) activity.findViewById(R.id.tl_login_code)).getError().toString());
        assertEquals("Enter password..", ((TextInputLayout) activity.findViewById(R.id.tl_login_password)).getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        activity = signIn("gate", "");
        // Once a code is given, its error is cleared to null while the password error remains.
        assertNull(((TextInputLayout) activity.findViewById(R.id.tl_login_code)).getError());
        assertEquals("Enter password..", ((TextInputLayout) activity.findViewById(R.id.tl_login_password)).getError().toString());

        signIn("gate", "wrong");
        assertEquals("Authentication failed..", ShadowToast.getTextOfLatestToast());
        // A failed sign-in shows a toast and leaves BizId at its empty default.
        assertEquals("", loginSp().getString("BizId", ""));

        // The account exists, but no business has the code: the sign-in is not kept.
        activity = signIn("gone", "secret3");
        assertEquals("Invalid code!", ShadowToast.getTextOfLatestToast());
        assertEquals("", loginSp().getString("BizId", ""));
        // After "Invalid code!" the account is signed out again, so currentUser is null and no
        // activity is started.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aBusinessWithSeveralGroupsAsksForOne() {
        // This business has two groups. The chooser lists them as North then South, and nothing
        // starts until one is picked.
        VerificationActivity activity = signIn("multi", "secret2");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Group", shadowOf(chooser).getTitle().toString());
        ListView list = chooser.getListView();
        assertEquals("North", list.getAdapter().getItem(0));
        assertEquals("South", list.getAdapter().getItem(1));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Picking index 1 selects South. It saves B2, G2, the group name and the business's person
        // name, writes the device record under B2, and dismisses the chooser.
        shadowOf(list).performItemClick(1);
        idle(200);
        assertEquals("B2", loginSp().getString("BizId", ""));
        assertEquals("G2", loginSp().getString("GroupId", ""));
        assertEquals("South", loginSp().getString("GroupNm", ""));
        assertEquals("Boss", loginSp().getString("biz_per_nm", ""));
        String device = loginSp().getString("Device_Id", null);
        assertEquals("G2", value("device/B2/entryTools/" + device + "/gId"));
        assertEquals(true, value("device/B2/entryTools/" + device + "/status"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(chooser.isShowing());
    }

    @Test
    public void aChosenGroupIsKeptWhenTheBusinessNamesNoPerson() {
        // With biz/B2/person removed, the group choice must still save the group name and the
        // device record.
        FirebaseDatabase.getInstance().getReference("biz/B2/person").removeValue();
        signIn("multi", "secret2");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        idle(200);
        assertEquals("South", loginSp().getString("GroupNm", ""));
        assertEquals("G2", value("device/B2/entryTools/" + loginSp().getString("Device_Id", null) + "/gId"));
    }

    @Test
    public void anotherPublishedVersionBlocksSignInUntilUpdated() {
        // A published version other than the installed one makes the screen show a dialog that
        // cannot be cancelled, as soon as the screen starts.
        FirebaseDatabase.getInstance().getReference("admin/app/entryTools/ver").setValue("4.0.0");
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Please update", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Publishing the installed version lifts the block; another one brings it back.
        FirebaseDatabase.getInstance().getReference("admin/app/entryTools/ver").setValue("3.9.4");
        // The dialog follows the live value, so publishing the installed version hides it without
        // recreating the activity.
        idle(200);
        assertFalse(dialog.isShowing());
        FirebaseDatabase.getInstance().getReference("admin/app/entryTools/ver").setValue("4.0.1");
        idle(200);
        // A new dialog instance may be shown, so the latest one is fetched again before it is
        // checked.
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=versionx.entryTools", store.getDataString());
    }
}

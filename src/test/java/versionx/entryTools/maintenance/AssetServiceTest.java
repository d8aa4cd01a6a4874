/*
 * Robolectric tests for finding an asset's open maintenance service by typed or scanned code,
 * filling and saving its checklist form, and closing it. setUp signs in, grants camera, storage
 * and NFC, and stores a maintenance login, staff MNT1 with groups MG1 and MG2, in maintenance_sp.
 * home() builds the maintenance screen, and search() or scan() return the intent of the screen it
 * starts. form() builds a CheckListViewActivity from that intent. Tests then check the service
 * under maintHistory/B1/G1 and the asset's running total at asset/B1/G1/MA1/sAmt.
 */
package versionx.entryTools.maintenance;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import versionx.entryTools.Activity.Maintenance.CheckListViewActivity;
import versionx.entryTools.Activity.Maintenance.MaintenanceActivity;
import versionx.entryTools.AppTestBase;
import versionx.entryTools.Camera.CameraActivity;
import versionx.entryTools.Fragments.Maintenance.CheckListFragment;
import versionx.entryTools.GetterSetter.Maintenance;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An asset's open service found by code or scan, its checklist form, saving and closing. */
public class AssetServiceTest extends AppTestBase {

    /**
     * Path of service MK1 while it is open; a save either updates it here or removes it and writes
     * the month's history.
     */
    private static final String OPEN = "maintHistory/B1/G1/open/MK1";

    @Before
    public void setUp() {
        signedIn();
        // Granted up front so the camera and NFC flows run without permission prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.NFC);
        // maintenance_group_type is a comma-separated list of group ids; lookUpShowsItsMessages
        // later swaps in a group id that does not match the service.
        context.getSharedPreferences("maintenance_sp", Context.MODE_PRIVATE).edit()
                .putBoolean("maintenance_login", true).putString("maintenance_key", "MNT1")
                .putString("maintenance_stf_key", "MNT1").putString("maintenance_nm", "Mohan")
                .putString("maintenance_stf_mob", "9000000011").putString("maintenance_group_type", "MG1,MG2").apply();
    }

    /**
     * Writes one value at a path of the default database instance; unlike the keys helper it does
     * not idle, so tests write before building a screen.
     */
    private static void put(String path, Object value) {
        Map<String, Object> update = new HashMap<>();
        update.put(path, value);
        FirebaseDatabase.getInstance().standInUpdate(update);
    }

    private MaintenanceActivity home() {
        MaintenanceActivity home = Robolectric.buildActivity(MaintenanceActivity.class,
                new Intent().putExtra("tab1", "Asset").putExtra("tab2", "Service Logs")).setup().get();
        idle(300);
        return home;
    }

    /**
     * Types the code and taps search; returns the intent of the started screen, or null when the
     * lookup only shows a toast.
     */
    private static Intent search(MaintenanceActivity home, String code) {
        ((EditText) home.findViewById(R.id.et_Code)).setText(code);
        home.findViewById(R.id.btn_search_CheckList).performClick();
        idle(300);
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Taps the scan button and answers the scanner: null contents gives RESULT_CANCELED with no
     * data, anything else RESULT_OK with SCAN_RESULT; returns the screen started afterwards, or
     * null.
     */
    private static Intent scan(MaintenanceActivity home, String contents) {
        home.findViewById(R.id.btn_checkList_scanBarCode).performClick();
        Intent scanIntent = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(scanIntent, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                contents == null ? null : new Intent().putExtra("SCAN_RESULT", contents));
        idle(300);
        return shadowOf(home).getNextStartedActivity();
    }

    /** The app's code encryption (see CryptLib and CommonMethods.decryptData). */
    private static String encrypt(String plain) throws Exception {
        // AES/CBC/PKCS5Padding with a key from a SHA-256 digest and an IV whose bytes are cut or
        // zero-padded to 16, Base64 encoded, so a scan can carry the code encrypted.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(Arrays.copyOf("IV_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), 16)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Checks that the started screen is the checklist for service MK1 of asset Water Pump, type
     * MT1, with the m and cb extras both true.
     */
    private static void assertOpensService(Intent next) {
        assertEquals(CheckListViewActivity.class.getName(), next.getComponent().getClassName());
        Maintenance m = (Maintenance) next.getSerializableExtra("service");
        assertEquals("MK1", m.getKey());
        assertEquals("Water Pump", m.getAstNm());
        assertEquals("MT1", m.getTypId());
        assertTrue(next.getBooleanExtra("m", false));
        assertTrue(next.getBooleanExtra("cb", false));
    }

    @Test
    public void typedOrScannedCodeOpensTheAssetsOpenService() throws Exception {
        MaintenanceActivity home = home();
        // A lower-case typed code finds PUMP7, and the code box is cleared afterwards.
        assertOpensService(search(home, "pump7"));
        assertEquals("", ((EditText) home.findViewById(R.id.et_Code)).getText().toString());
        assertOpensService(scan(home, "#AST|PUMP7"));
        // The same asset code, encrypted, opens the same service.
        assertOpensService(scan(home, encrypt("#AST|PUMP7")));
    }

    @Test
    public void lookUpShowsItsMessages() {
        MaintenanceActivity home = home();
        assertNull(search(home, "  "));
        assertEquals("Please Enter Code", ShadowToast.getTextOfLatestToast());
        // An unknown code is refused as Data not Exist; LIFT7 below exists but has no service.
        assertNull(search(home, "NOPE1"));
        assertEquals("Data not Exist", ShadowToast.getTextOfLatestToast());
        assertNull(search(home, "LIFT7"));
        assertEquals("Service not created", ShadowToast.getTextOfLatestToast());
        // GEN7 gives the same message that a group mismatch gives below.
        assertNull(search(home, "GEN7"));
        assertEquals("Service not exists", ShadowToast.getTextOfLatestToast());
        // a group whose id only contains the service's group is another group
        context.getSharedPreferences("maintenance_sp", Context.MODE_PRIVATE).edit().putString("maintenance_group_type", "MG12").apply();
        assertNull(search(home, "PUMP7"));
        assertEquals("Service not exists", ShadowToast.getTextOfLatestToast());
        // A scan without the "#AST|" prefix is refused as Invalid Code, and a cancelled scan as No
        // Data.
        assertNull(scan(home, "PUMP7"));
        assertEquals("Invalid Code", ShadowToast.getTextOfLatestToast());
        assertNull(scan(home, null));
        assertEquals("No Data", ShadowToast.getTextOfLatestToast());
    }

    private ActivityController<CheckListViewActivity> form() {
        // Builds the checklist from a fresh home screen using the intent that the PUMP7 search
        // started.
        ActivityController<CheckListViewActivity> controller = Robolectric.buildActivity(CheckListViewActivity.class, search(home(), "PUMP7")).setup();
        idle(300);
        return controller;
    }

    /**
     * Depth-first search for the first ImageView tagged with fieldInfo, the custom image field;
     * null if there is none.
     */
    private static ImageView singleImage(View v) {
        if (v instanceof ImageView && v.getTag(R.id.fieldInfo) != null) return (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = singleImage(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers the camera the screen started with a small picture. */
    private static void takePhoto(Activity screen) throws Exception {
        answerCamera(shadowOf(screen).getNextStartedActivity());
        idle(300);
    }

    private static void scanStaff(CheckListViewActivity form, String code) {
        EditText staff = form.findViewById(R.id.autocompletetxt);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at x 100000 hits the far end of the staff box, which starts the scanner;
        // the reply is fed back as RESULT_OK.
        staff.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100000, 5, 0));
        Intent scanIntent = shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle(300);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void checklistSavesFieldsStaffAndPhotosAndLeavesItOpenWhileUploading() throws Exception {
        CheckListViewActivity form = form().get();
        loginSp().edit().putLong("auto_close", 0).apply();
        assertEquals("Service Water Pump", form.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, form.findViewById(R.id.cb_Isreschedule).getVisibility());
        // With no dt on the open service, reschedule is offered unchecked; the NFC test sets dt
        // and sees it checked.
        assertFalse(((CheckBox) form.findViewById(R.id.cb_Isreschedule)).isChecked());
        // the four fields of asset type MT1
        assertEquals(4, ((ViewGroup) form.findViewById(R.id.ll_customField)).getChildCount());

        // the amount is mandatory
        form.findViewById(R.id.btn_Save_CheckList).performClick();
        idle(300);
        assertNull(value(OPEN + "/p"));
        // The save is refused: no p node is written and the form stays open.
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.editText)).setText("300");
        // Suffix 4 is refused as an expired pass; the same mobile with 3 is accepted and fills the
        // staff name.
        scanStaff(form, "#ST|9000000012|4");
        assertEquals("Pass Expired...", ShadowToast.getTextOfLatestToast());
        scanStaff(form, "#ST|9000000012|3");
        assertEquals("Sunil", text(form, R.id.autocompletetxt));

        // the image's popup (index 0) hands "Take Photo" to the screen
        ImageView image = singleImage(form.findViewById(R.id.ll_customField));
        image.performClick();
        // Handing the popup's Take Photo item to the form starts the camera for the single image
        // field, whose URL later appears at ph.
        form.onMenuItemClick(CommonMethods.showCustomImagePopUp(form, image, 0, null).getMenu().findItem(R.id.action_take_photo));
        takePhoto(form);
        // The capture button takes an extra photo, which later appears in the phs map.
        form.findViewById(R.id.iv_custom_image_capture).performClick();
        takePhoto(form);

        form.findViewById(R.id.btn_Save_CheckList).performClick();
        idle(500);
        assertTrue(form.isFinishing());
        // kpn records the keep-open box, unchecked here; the NFC test checks it and reads kpn true
        // with adh false.
        assertEquals(false, value(OPEN + "/kpn"));
        assertEquals(true, value(OPEN + "/adh"));
        // p records the maintenance login from maintenance_sp: name, staff key and mobile.
        assertEquals("Mohan", value(OPEN + "/p/nm"));
        assertEquals("MNT1", value(OPEN + "/p/id"));
        assertEquals("9000000011", value(OPEN + "/p/mob"));
        assertNotNull(value(OPEN + "/dt"));
        assertEquals(300L, value(OPEN + "/amt/val"));
        // The staff value maps the scanned staff id to the name.
        assertEquals("Sunil", value(OPEN + "/staff/val/MNT2"));
        // both photos uploaded to Storage; the record holds their URLs
        assertEquals("Photo", value(OPEN + "/ph/nm"));
        // The single photo's URL ends in B1/G1/Maintenance/MK1/ph.jpg.
        assertTrue(((String) value(OPEN + "/ph/val")).matches("http://.*/B1/G1/Maintenance/MK1/ph\\.jpg"));
        Map<?, ?> more = (Map<?, ?>) value(OPEN + "/phs/val");
        assertEquals(1, more.size());
        assertTrue(more.values().iterator().next().toString().startsWith("http://"));
        // photos were queued when it was saved: the service stays open
        assertNotNull(value(OPEN + "/ast"));
        // The service is still open and the total is unchanged at 1200; in the closing test the
        // 300 amount raises it to 1500.
        assertEquals(1200L, value("asset/B1/G1/MA1/sAmt"));
    }

    @Test
    public void savingClosesTheServiceWhenTheSettingsSaySo() {
        // With ac set to 0 in notify/maint, this save closes the service.
        put("masterData/B1/G1/notify/maint/ac", 0L);
        CheckListViewActivity form = form().get();
        ((EditText) form.findViewById(R.id.editText)).setText("300");
        form.findViewById(R.id.btn_Save_CheckList).performClick();
        idle(500);
        assertTrue(form.isFinishing());
        // The open node is gone, and the service is written under the current month's history.
        assertNull(value(OPEN));
        String month = String.valueOf(CommonMethods.getOnlyMonth(System.currentTimeMillis()));
        assertEquals(300L, value("maintHistory/B1/G1/" + month + "/MK1/amt/val"));
        assertEquals("Mohan", value("maintHistory/B1/G1/" + month + "/MK1/p/nm"));
        // astHis indexes asset MA1's services by month: MK1 maps to this month key.
        assertEquals(Long.valueOf(month), value("maintHistory/B1/G1/astHis/MA1/MK1"));
        // 1200 before plus the 300 saved gives 1500.
        assertEquals(1500L, value("asset/B1/G1/MA1/sAmt"));
    }

    @Test
    public void keepOpenAndRescheduleStayOpenWithStaffByNfc() throws Exception {
        // A dt marks the service as started, so reschedule is offered checked.
        put(OPEN + "/dt", System.currentTimeMillis());
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
        // NFC hardware, the feature flag and an enabled adapter are all set so the form accepts
        // tag intents.
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        ActivityController<CheckListViewActivity> controller = form();
        CheckListViewActivity form = controller.get();
        loginSp().edit().putLong("auto_close", 0).apply();
        // a started, scheduled service: reschedule is offered checked
        assertTrue(((CheckBox) form.findViewById(R.id.cb_Isreschedule)).isChecked());

        // An NDEF text record with the staff code arrives as a new intent, as a tag read would.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[]{new NdefMessage(NdefRecord.createTextRecord("en", "#ST|9000000012|3"))}));
        // Polls up to 50 times, about 120 ms each, until the staff box is filled.
        for (int i = 0; i < 50 && text(form, R.id.autocompletetxt).isEmpty(); i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertEquals("Sunil", text(form, R.id.autocompletetxt));

        ((EditText) form.findViewById(R.id.editText)).setText("250");
        ((CheckBox) form.findViewById(R.id.cb_KeepOpen)).setChecked(true);
        form.findViewById(R.id.btn_Save_CheckList).performClick();
        idle(500);
        assertEquals(true, value(OPEN + "/kpn"));
        assertEquals(false, value(OPEN + "/adh"));
        assertEquals(250L, value(OPEN + "/amt/val"));
        // With keep open checked the service stays open and the total stays 1200.
        assertEquals(1200L, value("asset/B1/G1/MA1/sAmt"));
    }

    @Test
    public void closingByMenuMovesTheServiceToHistory() {
        // Snapshot of the open service, restored later to stand as the asset's next service.
        Object service = value(OPEN);
        put(OPEN + "/dt", System.currentTimeMillis());
        Map<String, Object> amt = new HashMap<>();
        amt.put("nm", "Amount");
        amt.put("val", 450L);
        // Gives the service an amount of 450 before the form is built, so closing it adds that
        // amount to the total.
        put(OPEN + "/amt", amt);
        CheckListViewActivity form = form().get();
        assertTrue(shadowOf(form).getOptionsMenu().findItem(R.id.action_maint_close).isVisible());

        shadowOf(form).clickMenuItem(R.id.action_maint_close);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Close Service", shadowOf(dialog).getTitle().toString());
        // Confirming the Close Service dialog closes the service and finishes the form.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals("Close", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertNull(value(OPEN));
        String month = String.valueOf(CommonMethods.getOnlyMonth(System.currentTimeMillis()));
        assertEquals(450L, value("maintHistory/B1/G1/" + month + "/MK1/amt/val"));
        // 1200 plus the 450 amount gives 1650.
        assertEquals(1650L, value("asset/B1/G1/MA1/sAmt"));

        // the asset's next service, closed without an amount: the total stays
        put(OPEN, service);
        put(OPEN + "/dt", System.currentTimeMillis());
        form = form().get();
        shadowOf(form).clickMenuItem(R.id.action_maint_close);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertNull(value(OPEN));
        // The total stays 1650.
        assertEquals(1650L, value("asset/B1/G1/MA1/sAmt"));
    }

    @Test
    public void assetTabPhotoReceiverGetsTheCameraBroadcast() throws Exception {
        MaintenanceActivity home = home();
        // instantiateItem returns the asset tab's fragment at page 0.
        CheckListFragment fragment = (CheckListFragment) ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.CheckList_pager))
                .getAdapter().instantiateItem(home.findViewById(R.id.CheckList_pager), 0);
        // The popup is built only to get a menu that holds the action_take_photo item.
        PopupMenu popup = CommonMethods.showCustomImagePopUp(home, home.findViewById(R.id.et_Code), 100, null);
        fragment.onMenuItemClick(popup.getMenu().findItem(R.id.action_take_photo));
        Intent camIntent = shadowOf(home).getNextStartedActivity();
        // Builds the camera from the intent the fragment started, taking it only through create.
        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, camIntent).create().get();
        // the camera saved nothing: the receiver says so
        shadowOf(cam).receiveResult(shadowOf(cam).getNextStartedActivity(), Activity.RESULT_OK, null);
        idle(300);
        assertEquals("Something went wrong! try again", ShadowToast.getTextOfLatestToast());
        // it unregistered itself after the photo
        assertTrue(shadowOf(home.getApplication()).getReceiversForIntent(new Intent("in.versionx.entryTools.PHOTO_TAKEN")).isEmpty());
    }
}

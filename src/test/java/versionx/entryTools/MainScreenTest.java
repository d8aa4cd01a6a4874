/*
 * These tests check MainActivity and its messaging service against the data AppTestBase loads,
 * with every test first signing the device in as B1/G1. They cover the drawer header, the module
 * grid and what each tile starts, and the location choice for the material tiles. They also cover
 * the remote commands on the device record, naming a new device, version expiry, backups of group
 * records to storage, sign-out of an old sign-in, signing in again from the toolbar, and push
 * handling. Results are read from database values, LoginSp, started intents, dialogs, toasts and
 * notifications.
 */
package versionx.entryTools;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import versionx.entryTools.Activity.Asset.AssetActivity;
import versionx.entryTools.Activity.Courier.CourierActivity;
import versionx.entryTools.Activity.Keys.KeysMgmtActivity;
import versionx.entryTools.Activity.MainActivity;
import versionx.entryTools.Activity.Maintenance.MaintenanceActivity;
import versionx.entryTools.Activity.Maintenance.StaffLogInActivity;
import versionx.entryTools.Activity.Material.MaterialActivity;
import versionx.entryTools.Activity.Materials.MaterialsActivity;
import versionx.entryTools.Activity.Vehicle.VehicleActivity;
import versionx.entryTools.Activity.VerificationActivity;
import versionx.entryTools.Activity.WaterTanker.WaterTankerActivity;
import versionx.entryTools.FCM.MyFirebaseMessagingService;
import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.Utils.BaseUrls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    /**
     * The device record for dev1, the id AppTestBase sets as ANDROID_ID and signedIn stores as
     * Device_Id.
     */
    private static final String DEVICE = "device/B1/entryTools/dev1";

    /**
     * Permissions are granted before setup, so the activity's runtime checks pass instead of
     * asking. The 300 ms idle lets the first database listeners answer.
     */
    private MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.NFC);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        return activity;
    }

    private static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /**
     * Polls up to 100 rounds of 100 ms of looper time plus a 20 ms sleep, ending early once the
     * condition holds. The final assert turns a timeout into a test failure instead of a hang.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String header(MainActivity activity, int id) {
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    /**
     * The grid is measured and laid out at a fixed 1000 x 5000 size on every call, so the adapter
     * binds view holders that findViewHolderForAdapterPosition can return.
     */
    private static RecyclerView grid(MainActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.rv_modules);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 5000);
        return rv;
    }

    /**
     * Returns the activity the tile started, or null when the click started none, for example when
     * it opened a dialog or showed a toast.
     */
    private static Intent tap(MainActivity activity, int position) {
        grid(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(200);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerHeaderShowsBusinessGroupDeviceAndVersion() {
        signedIn();
        // Cached by an earlier start under business_name: shown before the database answers.
        loginSp().edit().putString("business_name", "Cached Biz").putString("deviceName", "Old desk").apply();
        // Only create() runs, so the header shows what LoginSp already holds before any database
        // answer is processed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Cached Biz", header(activity, R.id.nav_header_businessName));
        assertEquals("Gate 1", header(activity, R.id.nav__header_groupName));
        assertEquals("Old desk", header(activity, R.id.nav__header_deviceName));
        assertEquals("Version 3.9.4", header(activity, R.id.nav_header_app_version));
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(R.drawable.app_logo, shadowOf(((ImageView) header.findViewById(R.id.nav_header_image)).getDrawable()).getCreatedFromResId());

        // After the database answers, its business and device names replace the cached ones, and
        // the business name is written back to LoginSp.
        idle(300);
        assertEquals("Test Biz", header(activity, R.id.nav_header_businessName));
        assertEquals("Test Biz", loginSp().getString("business_name", ""));
        assertEquals("Desk", header(activity, R.id.nav__header_deviceName));
    }

    @Test
    public void gridHasOneTilePerToolAndEachTileOpensItsModule() {
        signedIn();
        MainActivity activity = launch();
        RecyclerView rv = grid(activity);
        // Keys in order: asset, cou, fac, keys, km, maint, mat, mats, pay.
        String[] labels = {"ASSET AUDITS", "COURIER", "FACILITY", "KEYS ", "VEHICLE LOGS", "MAINTENANCE",
                "MATERIAL TRACK", "MATERIAL TRACK", "TANKER"};
        int[] icons = {R.drawable.ast, R.drawable.cou, R.drawable.fac, R.drawable.keys, R.drawable.kmt,
                R.drawable.maint, R.drawable.mat, R.drawable.mat, R.drawable.watt};
        String[] colours = {"#233459", "#8d9e8d", "#0b2f2f", "#FF357E7B", "#1B5E20", "#c0ca33", "#72cac7", "#ffffff", "#4476bb"};
        // There are nine tiles in the key order above; positions 6 and 7 both read MATERIAL TRACK
        // but open different activities.
        assertEquals(9, rv.getAdapter().getItemCount());
        for (int i = 0; i < labels.length; i++) {
            View tile = rv.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(labels[i], ((TextView) tile.findViewById(R.id.tv_module_name)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) tile.findViewById(R.id.iv_module_icon)).getDrawable()).getCreatedFromResId());
            assertEquals(android.graphics.Color.parseColor(colours[i]),
                    ((ColorDrawable) tile.findViewById(R.id.ll_module_background).getBackground()).getColor());
        }
        // Each default is the opposite of the expected value, so these asserts prove the tool
        // flags were actually stored in LoginSp.
        assertTrue(loginSp().getBoolean("asset", false));
        assertFalse(loginSp().getBoolean("fac", true));

        assertEquals(AssetActivity.class.getName(), tap(activity, 0).getComponent().getClassName());
        Intent courier = tap(activity, 1);
        assertEquals(CourierActivity.class.getName(), courier.getComponent().getClassName());
        // out = true, inLog = false
        assertEquals("Not Given", courier.getStringExtra("tab1"));
        assertEquals("Out", courier.getStringExtra("tab3"));
        assertEquals(3, courier.getIntExtra("tabCount", 0));
        assertEquals("Cou", courier.getStringExtra("menuSelected"));
        // Facility is switched off for this group: its tile does nothing.
        assertNull(tap(activity, 2));
        assertEquals(KeysMgmtActivity.class.getName(), tap(activity, 3).getComponent().getClassName());
        Intent vehicle = tap(activity, 4);
        assertEquals(VehicleActivity.class.getName(), vehicle.getComponent().getClassName());
        assertEquals("Veh", vehicle.getStringExtra("menuSelected"));
        // Position 5 opens staff sign-in while maintenance_login is unset. Once the flag is set at
        // 712, the same tile opens MaintenanceActivity directly.
        assertEquals(StaffLogInActivity.class.getName(), tap(activity, 5).getComponent().getClassName());
        // Position 8 is TANKER; the two material tiles at 6 and 7 are covered in the next test.
        assertEquals(WaterTankerActivity.class.getName(), tap(activity, 8).getComponent().getClassName());
        context.getSharedPreferences("maintenance_sp", Context.MODE_PRIVATE).edit().putBoolean("maintenance_login", true).apply();
        assertEquals(MaintenanceActivity.class.getName(), tap(activity, 5).getComponent().getClassName());
    }

    @Test
    public void materialTilesAskForALocationWhenThereAreSeveral() {
        signedIn();
        MainActivity activity = launch();
        // With several locations the tile starts nothing and shows a chooser dialog instead.
        assertNull(tap(activity, 6));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Location", shadowOf(chooser).getTitle().toString());
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < chooser.getListView().getAdapter().getCount(); i++) {
            names.add(chooser.getListView().getAdapter().getItem(i));
        }
        assertTrue(names.toString(), names.contains("Store 1"));
        shadowOf(chooser.getListView()).performItemClick(names.indexOf("Store 2"));
        idle(200);
        Intent material = shadowOf(activity).getNextStartedActivity();
        assertEquals(MaterialActivity.class.getName(), material.getComponent().getClassName());
        assertEquals("Mat", material.getStringExtra("menuSelected"));
        assertEquals(3, material.getIntExtra("tabCount", 0));
        // The chosen location is kept in LoginSp as locId and locNm and copied to the device
        // record.
        assertEquals("L2", loginSp().getString("locId", ""));
        assertEquals("Store 2", loginSp().getString("locNm", ""));
        assertEquals("L2", value(DEVICE + "/locId"));
        // Chosen once: the next tap goes straight in.
        assertEquals(MaterialActivity.class.getName(), tap(activity, 6).getComponent().getClassName());

        // A single location is taken without asking.
        loginSp().edit().remove("locNm").apply();
        // Gives the Mats tile a list with one entry, M1 named Yard, which it takes without a
        // dialog and stores as locNm.
        ref("materialsLoc/B1").setValue(Collections.singletonMap("M1", Collections.singletonMap("nm", "Yard")));
        Intent materials = tap(activity, 7);
        assertEquals(MaterialsActivity.class.getName(), materials.getComponent().getClassName());
        assertEquals("Mats", materials.getStringExtra("menuSelected"));
        assertEquals("Yard", loginSp().getString("locNm", ""));

        // No locations at all.
        loginSp().edit().remove("locNm").apply();
        // With locNm removed and materialLoc/B1 gone, the Mat tile has nothing to offer: it starts
        // no activity and shows a toast.
        ref("materialLoc/B1").removeValue();
        assertNull(tap(activity, 6));
        assertEquals("Set locations for your business", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceAnswersRemoteCommands() throws Exception {
        signedIn();
        long start = System.currentTimeMillis();
        MainActivity activity = launch();
        // dt is stamped at start
        assertTrue((Long) value(DEVICE + "/dt") >= start);
        final File images = new File(context.getFilesDir(), "EntryTools/Images");
        // the start-up backups are written into the image folder first
        waitFor(() -> new File(images, "vehicle.txt").exists());

        // The l command "ver" writes the app version to ver and clears l to "" once handled.
        ref(DEVICE + "/l").setValue("ver");
        idle(300);
        assertEquals("3.9.4", value(DEVICE + "/ver"));
        assertEquals("", value(DEVICE + "/l"));
        // dt is set to 1 first, so the later check proves that "now" stamped it again rather than
        // leaving the old value.
        ref(DEVICE + "/dt").setValue(1L);
        ref(DEVICE + "/l").setValue("now");
        idle(300);
        assertTrue((Long) value(DEVICE + "/dt") >= start);
        assertEquals("", value(DEVICE + "/l"));

        ref(DEVICE + "/refresh").setValue(true);
        idle(300);
        assertTrue(loginSp().getBoolean("refresh", false));

        // img = del: with a photo still queued the folder stays and the count is reported
        FirebaseImagePath queue = new FirebaseImagePath(context);
        queue.open();
        // This queues one upload row whose local file lies inside the images folder. createEntry
        // returns the row id used below to delete it.
        ImagePath queued = new ImagePath("0", null);
        queued.setHisKey("H1");
        queued.setStoragePath("courier/B1/G1");
        queued.setLocalPath(new File(images, "p.jpg").getPath());
        long row = queue.createEntry(queued);
        queue.close();
        ref(DEVICE + "/img").setValue("del");
        idle(300);
        assertEquals("notempty1", value(DEVICE + "/img"));
        assertTrue(images.exists());
        queue.open();
        // Once the queue is empty, the same command, sent in upper case as DEL, deletes the folder
        // and reports success.
        queue.deleteStoragePath(row);
        queue.close();
        ref(DEVICE + "/img").setValue("DEL");
        idle(300);
        assertEquals("success", value(DEVICE + "/img"));
        assertFalse(images.exists());

        // status other than true signs the device out
        FirebaseAuth.getInstance().signInWithEmailAndPassword("gate@company.example", "secret1");
        // Signing in first lets the test prove that the status change signs the auth user out.
        idle(100);
        ref(DEVICE + "/status").setValue(false);
        idle(300);
        // Sign-out marks the device record with del = true and clears LoginSp. It then starts
        // VerificationActivity as a new, cleared task and finishes the main screen.
        assertEquals(true, value(DEVICE + "/del"));
        assertEquals("", loginSp().getString("BizId", ""));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, signIn.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeviceWithoutANameGetsOne() {
        signedIn();
        // dev2 has no record name in the data, so start-up invents one: a clock time such as
        // "07:05 PM". It is saved in the database, in LoginSp and in the header.
        loginSp().edit().putString("Device_Id", "dev2").apply();
        MainActivity activity = launch();
        String name = (String) value("device/B1/entryTools/dev2/nm");
        assertTrue(name, name.matches("\\d\\d:\\d\\d [AaPp][Mm]"));
        assertEquals(name, loginSp().getString("deviceName", ""));
        assertEquals(name, header(activity, R.id.nav__header_deviceName));
    }

    @Test
    public void anExpiredVersionHidesTheModules() {
        signedIn();
        // A published version of 4.0.0 is above the app's 3.9.4, so the grid is replaced by the
        // expired layout. Its button opens the store page for this package.
        ref("admin/app/entryTools/ver").setValue("4.0.0");
        MainActivity activity = launch();
        View expired = activity.findViewById(R.id.layout_app_expired);
        View modules = activity.findViewById(R.id.rv_modules);
        assertEquals(View.VISIBLE, expired.getVisibility());
        assertEquals(View.GONE, modules.getVisibility());
        activity.findViewById(R.id.btn_ver_update).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=versionx.entryTools", store.getDataString());

        // Before the published deadline the modules stay usable.
        ref("admin/app/entryTools/dt").setValue(System.currentTimeMillis() + 3600000L);
        idle(300);
        assertEquals(View.GONE, expired.getVisibility());
        assertEquals(View.VISIBLE, modules.getVisibility());
        // Both values are set before the idle, so only the final state is checked: a past deadline
        // with the same version keeps the modules shown.
        ref("admin/app/entryTools/dt").setValue(1000L);
        ref("admin/app/entryTools/ver").setValue("3.9.4");
        idle(300);
        assertEquals(View.VISIBLE, modules.getVisibility());
    }

    @Test
    public void startUpBacksUpTheGroupsRecords() throws Exception {
        signedIn();
        launch();
        // A one-element array holds the task, because the lambda can only capture effectively
        // final variables.
        final Task<?>[] vehicle = new Task<?>[1];
        waitFor(() -> {
            vehicle[0] = FirebaseStorage.getInstance().getReference().child("Backup/B1/G1/vehicle.txt").getDownloadUrl();
            idle(100);
            return vehicle[0].isSuccessful();
        });
        // a record appears: the backup is written again with it
        ref("material/B1/sync/L1/k1/a").setValue(1L);
        waitFor(() -> backup("materialSync.txt").contains("k1"));
    }

    /**
     * Returns "" while the file has no download URL yet or cannot be read, so waitFor keeps
     * polling until the content appears.
     */
    private static String backup(String name) {
        Task<android.net.Uri> url = FirebaseStorage.getInstance().getReference().child("Backup/B1/G1/" + name).getDownloadUrl();
        idle(100);
        if (!url.isSuccessful()) {
            return "";
        }
        try (java.io.InputStream in = new java.net.URL(url.getResult().toString()).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void anOldSignInIsSentBackToSignIn() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("gate@company.example", "secret1");
        idle(100);
        signedIn();
        // Without logged_in_version_code, the sign-in counts as old: launch signs the auth user
        // out, clears BizId and starts VerificationActivity.
        loginSp().edit().remove("logged_in_version_code").apply();
        MainActivity activity = launch();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), signIn.getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", loginSp().getString("BizId", ""));
    }

    @Test
    public void toolbarMenuSignsInAgainWithTheAppAccount() {
        // The static account fields are swapped for one the backend accepts and restored in
        // finally, so later tests see the original values.
        String email = BaseUrls.AUTH_EMAIL, password = BaseUrls.AUTH_PASSWORD;
        try {
            BaseUrls.AUTH_EMAIL = "gate@company.example";
            BaseUrls.AUTH_PASSWORD = "secret1";
            signedIn();
            MainActivity activity = launch();
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            // A blank RoboMenuItem is enough here; selecting it returns true and signs in with the
            // account set above.
            assertTrue(activity.onOptionsItemSelected(new RoboMenuItem()));
            idle(100);
            assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        } finally {
            BaseUrls.AUTH_EMAIL = email;
            BaseUrls.AUTH_PASSWORD = password;
        }
    }

    @Test
    public void pushTokenIsSavedAndAMessageNotifiesMaintenance() {
        signedIn();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A new token is saved both in the device record and in device_sp.
        service.onNewToken("tok-1");
        idle(100);
        assertEquals("tok-1", value(DEVICE + "/token"));
        assertEquals("tok-1", context.getSharedPreferences("device_sp", Context.MODE_PRIVATE).getString("firebase_token", ""));

        Bundle data = new Bundle();
        data.putString("msg", "Pump service due");
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message's msg becomes the title of notification id 1, posted on the default channel
        // with high importance.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Pump service due", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(context.getString(R.string.default_notification_channel_id)).getImportance());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // While maintenance_login is unset, tapping the notification opens staff sign-in with open
        // = list.
        assertEquals(StaffLogInActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("list", tap.getStringExtra("open"));
        assertEquals("Maintenance", tap.getStringExtra("menuSelected"));

        context.getSharedPreferences("maintenance_sp", Context.MODE_PRIVATE).edit().putBoolean("maintenance_login", true).apply();
        service.onMessageReceived(new RemoteMessage(data));
        tap = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MaintenanceActivity.class.getName(), tap.getComponent().getClassName());
        // The second message reuses id 1, so it replaces the first notification; it now opens
        // MaintenanceActivity, and only one notification remains.
        assertEquals(1, shadowOf(manager).size());
    }
}

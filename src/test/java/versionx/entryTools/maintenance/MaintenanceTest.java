/*
 * Exercises the maintenance module under Robolectric: staff login by mobile number and logout, the
 * push notification that leads to the Service Logs tab, the Service Logs list and its search, the
 * to-do list of upcoming services, and automatic closing of old open services when the home screen
 * opens. Each test seeds the realtime database through the static put helper, builds activities
 * with Robolectric, and advances the main looper with idle before it checks views, the
 * maintenance_sp preferences or database values. The staff session lives in maintenance_sp. Tests
 * that open MaintenanceActivity directly call staffSignedIn first, while the login tests fill the
 * session through the screen itself.
 */
package versionx.entryTools.maintenance;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import versionx.entryTools.Activity.Maintenance.CheckListViewActivity;
import versionx.entryTools.Activity.Maintenance.MaintenanceActivity;
import versionx.entryTools.Activity.Maintenance.StaffLogInActivity;
import versionx.entryTools.Activity.Maintenance.TodoListActivity;
import versionx.entryTools.AppTestBase;
import versionx.entryTools.FCM.MyFirebaseMessagingService;
import versionx.entryTools.GetterSetter.Maintenance;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Staff login and logout, the push, the Service Logs tab, the to-do list and auto-close on opening. */
public class MaintenanceTest extends AppTestBase {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). Service dates are placed at
     * whole-day offsets from the midnight value that CommonMethods.getOnlyDate returns.
     */
    private static final long DAY = 86400000L;

    /**
     * Runs before every test. The session from signedIn comes first, then the permission grants on
     * the application shadow, so any permission check the screens make for storage, camera or NFC
     * finds them already granted.
     */
    @Before
    public void setUp() {
        signedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.NFC);
    }

    /**
     * Same file name and mode on every call, so values written by staffSignedIn or by the app
     * itself are read back here.
     */
    private SharedPreferences maintSp() {
        return context.getSharedPreferences("maintenance_sp", Context.MODE_PRIVATE);
    }

    /**
     * Sets the staff session without going through the login screen: the login flag, one key
     * stored under both maintenance_key and maintenance_stf_key, a display name, and groups MG1
     * and MG2 as a comma-separated list. apply() updates the in-memory preferences at once, so a
     * screen built on the next line already sees them.
     */
    private void staffSignedIn() {
        maintSp().edit().putBoolean("maintenance_login", true).putString("maintenance_key", "MNT1")
                .putString("maintenance_stf_key", "MNT1").putString("maintenance_nm", "Mohan")
                .putString("maintenance_group_type", "MG1,MG2").apply();
    }

    /**
     * Sends a single-entry update for one slash-separated path. Each call is its own update, so
     * later writes to a child path land after earlier ones. The auto-close test relies on this
     * when it writes MK1's amt as a map and then amt/val.
     */
    private static void put(String path, Object value) {
        Map<String, Object> update = new HashMap<>();
        update.put(path, value);
        FirebaseDatabase.getInstance().standInUpdate(update);
    }

    /**
     * Builds an open-service record. grp is the group compared with the staff's
     * maintenance_group_type, and ast, typ and ven are id/name maps, with typ fixed to MT1.
     * Callers add srvDt, dt or kpn as each case needs.
     */
    private static Map<String, Object> service(String grp, String astId, String astNm, String venNm) {
        Map<String, Object> s = new HashMap<>();
        s.put("grp", grp);
        s.put("ast", map("id", astId, "nm", astNm));
        s.put("typ", map("id", "MT1", "nm", "Pump"));
        s.put("ven", map("id", "V", "nm", venNm));
        return s;
    }

    /**
     * Pairs alternating arguments, so map("id", "X1", "nm", "Boiler") gives {id=X1, nm=Boiler}.
     * kv[i + 1] is read without a check, so an odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private static Map<String, Object> map(String... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Builds the login screen from the given intent, so a notification's tap intent can be
     * replayed through it. It then types the number, taps login, and idles 300 ms so asynchronous
     * work and any activity start finish before the caller inspects the activity.
     */
    private StaffLogInActivity login(Intent intent, String mobile) {
        StaffLogInActivity activity = Robolectric.buildActivity(StaffLogInActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_dc_staff_login_code)).setText(mobile);
        ((Button) activity.findViewById(R.id.btn_dc_login_btn)).performClick();
        idle(300);
        return activity;
    }

    /** Texts of the asset-name column of the rows the list shows. */
    private static List<String> rows(RecyclerView rv) {
        // Without a measure and layout pass, Robolectric binds no row views and getChildCount
        // stays 0. Only rows that fit in the exact 480×4000 box are bound, so a list longer than
        // that would be cut short.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        // Reads tv_Service_Name from each bound child in layout order. That order is also the
        // child index used later for clicks.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_Service_Name)).getText().toString());
        }
        return names;
    }

    /** Filters run on a background thread and publish on the main looper. */
    private static List<String> search(SearchView searchView, String text, RecyclerView rv, int expected) throws InterruptedException {
        // Passing false only changes the query text, which runs the filter, without submitting it.
        searchView.setQuery(text, false);
        // Polls at most 50 times, each a 20 ms sleep plus a 100 ms idle, until the row count
        // equals expected. If it never matches, the loop simply ends and the caller's assertion
        // fails on whatever rows are returned.
        for (int i = 0; i < 50 && rows(rv).size() != expected; i++) {
            Thread.sleep(20);
            idle(100);
        }
        return rows(rv);
    }

    @Test
    public void staffLogsInByMobileAndLogsOut() {
        // A known mobile writes every session key, including maintenance_stf_mob, which
        // staffSignedIn does not set. The login then starts MaintenanceActivity and finishes
        // itself.
        StaffLogInActivity loginScreen = login(new Intent(), "9000000011");
        assertTrue(maintSp().getBoolean("maintenance_login", false));
        assertEquals("MNT1", maintSp().getString("maintenance_key", ""));
        assertEquals("MNT1", maintSp().getString("maintenance_stf_key", ""));
        assertEquals("Mohan", maintSp().getString("maintenance_nm", ""));
        assertEquals("9000000011", maintSp().getString("maintenance_stf_mob", ""));
        assertEquals("MG1,MG2", maintSp().getString("maintenance_group_type", ""));
        Intent next = shadowOf(loginScreen).getNextStartedActivity();
        assertEquals(MaintenanceActivity.class.getName(), next.getComponent().getClassName());
        // No open extra, so the home screen stays on the first pager tab, asserted below as item
        // 0.
        assertFalse(next.hasExtra("open"));
        assertTrue(loginScreen.isFinishing());

        // Robolectric records the started intent but does not launch it, so the test builds the
        // next activity from it.
        MaintenanceActivity home = Robolectric.buildActivity(MaintenanceActivity.class, next).setup().get();
        idle(300);
        // The action bar title is the stored staff name.
        assertEquals("Mohan", home.getSupportActionBar().getTitle());
        assertEquals(0, ((ViewPager) home.findViewById(R.id.CheckList_pager)).getCurrentItem());

        // Logout asks for confirmation first, and only the positive button clears the session.
        shadowOf(home).clickMenuItem(R.id.menu_maint_logout);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(maintSp().getBoolean("maintenance_login", true));
        // Logout leaves the keys present but empty, so the null default is never returned.
        assertEquals("", maintSp().getString("maintenance_key", null));
        assertEquals("", maintSp().getString("maintenance_nm", null));
        assertEquals(StaffLogInActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void staffLoginShowsItsMessages() {
        // An empty number and an unknown number each set their own error on the field. Neither
        // starts an activity or sets the login flag.
        StaffLogInActivity activity = login(new Intent(), "");
        assertEquals("Enter your phone number..", ((EditText) activity.findViewById(R.id.et_dc_staff_login_code)).getError().toString());
        activity = login(new Intent(), "9000000077");
        assertEquals("Invalid number..", ((EditText) activity.findViewById(R.id.et_dc_staff_login_code)).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(maintSp().getBoolean("maintenance_login", false));
    }

    /**
     * Delivers a push whose msg extra becomes the title of notification 1, then returns the intent
     * its tap would send. The target of that intent depends on whether a staff session exists at
     * that moment.
     */
    private Intent pushAndTap() {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("msg", "Service due: Water Pump");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("Service due: Water Pump", shadowOf(notification).getContentTitle().toString());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushOpensTheServiceLogsTabAfterStaffLogin() {
        // With no session yet, the tap leads to the login screen. After login the request is
        // passed on, and the home screen opens on tab 1 rather than tab 0.
        Intent tap = pushAndTap();
        assertEquals(StaffLogInActivity.class.getName(), tap.getComponent().getClassName());
        StaffLogInActivity loginScreen = login(tap, "9000000011");
        Intent next = shadowOf(loginScreen).getNextStartedActivity();
        assertEquals(MaintenanceActivity.class.getName(), next.getComponent().getClassName());
        MaintenanceActivity home = Robolectric.buildActivity(MaintenanceActivity.class, next).setup().get();
        idle(300);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.CheckList_pager)).getCurrentItem());

        // signed in already: the push goes straight to the Service Logs tab
        tap = pushAndTap();
        assertEquals(MaintenanceActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("list", tap.getStringExtra("open"));
    }

    @Test
    public void serviceLogsListDueKeptOpenAndStartedServicesAndSearch() throws InterruptedException {
        staffSignedIn();
        // All dates are midnight-based. Boiler sits at today, and the other three at today + 3 ×
        // DAY = today + 259,200,000 ms. So only kpn (Chiller) or dt (Fan) brings a future service
        // into the list, while Heater, with neither, stays out.
        long today = CommonMethods.getOnlyDate(System.currentTimeMillis());
        Map<String, Object> dueToday = service("MG2", "X1", "Boiler", "HeatCo");
        dueToday.put("srvDt", today);
        Map<String, Object> keptOpen = service("MG1", "X2", "Chiller", "CoolCo");
        keptOpen.put("srvDt", today + 3 * DAY);
        keptOpen.put("kpn", true);
        Map<String, Object> started = service("MG1", "X3", "Fan", "AirCo");
        started.put("srvDt", today + 3 * DAY);
        // dt of now marks Fan as started less than a minute ago, well under the 60-minute
        // auto-close, so opening the screen leaves it in open.
        started.put("dt", System.currentTimeMillis());
        Map<String, Object> upcoming = service("MG1", "X4", "Heater", "HeatCo");
        upcoming.put("srvDt", today + 3 * DAY);
        put("maintHistory/B1/G1/open/K2", dueToday);
        put("maintHistory/B1/G1/open/K3", keptOpen);
        put("maintHistory/B1/G1/open/K4", started);
        put("maintHistory/B1/G1/open/K5", upcoming);

        // The tab1 and tab2 extras name the pager tabs, and the list under test is on the second
        // one.
        MaintenanceActivity home = Robolectric.buildActivity(MaintenanceActivity.class,
                new Intent().putExtra("tab1", "Asset").putExtra("tab2", "Service Logs")).setup().get();
        // 500 ms of idling lets the database listeners deliver and the list fill before the first
        // read.
        idle(500);
        RecyclerView rv = home.findViewById(R.id.rv_ServiceMaintenance);
        List<String> shown = rows(rv);
        // overdue MK1 (group MG1), due today, kept open, started; not the upcoming one nor group MG9's
        assertEquals(4, shown.size());
        assertTrue(shown.containsAll(List.of("Water Pump", "Boiler", "Chiller", "Fan")));
        // the started service is recent (auto-close after 60 minutes): still open
        assertTrue(value("maintHistory/B1/G1/open/K4") != null);

        // the tab's search shows once the user is on the Service Logs tab
        ((ViewPager) home.findViewById(R.id.CheckList_pager)).setCurrentItem(1);
        // The options menu is rebuilt after the tab switch, so the search item read next belongs
        // to the Service Logs tab.
        home.invalidateOptionsMenu();
        idle(100);
        SearchView searchView = (SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.action_servlogs_search).getActionView();
        // "boil" finding Boiler shows the match ignores case. "aquafix" matches no asset name yet
        // still returns the Water Pump row, so the filter also checks fields other than the shown
        // name. An empty query brings back all four rows.
        assertEquals(List.of("Boiler"), search(searchView, "boil", rv, 1));
        assertEquals(List.of("Water Pump"), search(searchView, "aquafix", rv, 1));
        assertEquals(4, search(searchView, "", rv, 4).size());

        // The row index from rows() is used as a child position. This holds because all four rows
        // are bound within the layout box.
        int row = rows(rv).indexOf("Chiller");
        rv.getChildAt(row).performClick();
        Intent form = shadowOf(home).getNextStartedActivity();
        assertEquals(CheckListViewActivity.class.getName(), form.getComponent().getClassName());
        // The tapped row's Maintenance object travels as the service extra, keeping its key and
        // its kpn flag.
        Maintenance m = (Maintenance) form.getSerializableExtra("service");
        assertEquals("K3", m.getKey());
        assertTrue(m.isKpn());
    }

    @Test
    public void serviceLogsSkipAnOpenServiceWithoutDates() {
        // K6 has neither srvDt nor dt. The list skips it and still loads, leaving only the Water
        // Pump row.
        staffSignedIn();
        put("maintHistory/B1/G1/open/K6", service("MG1", "X6", "Cooler", "CoolCo"));

        MaintenanceActivity home = Robolectric.buildActivity(MaintenanceActivity.class,
                new Intent().putExtra("tab1", "Asset").putExtra("tab2", "Service Logs")).setup().get();
        idle(500);
        assertEquals(List.of("Water Pump"), rows(home.findViewById(R.id.rv_ServiceMaintenance)));
    }

    @Test
    public void todoListShowsUpcomingServicesAndSearch() throws InterruptedException {
        staffSignedIn();
        long today = CommonMethods.getOnlyDate(System.currentTimeMillis());
        // Services at today, +1, +10 and +11 days. The to-do list keeps tomorrow through today +
        // 10 days inclusive, so Chiller (+1) and Fan (+10) pass, while Boiler (today) and Heater
        // (+11) are left out. Vendor names alternate by index parity, so Fan (index 2) shares the
        // first vendor name.
        long[] dates = {today, today + DAY, today + 10 * DAY, today + 11 * DAY};
        String[] names = {"Boiler", "Chiller", "Fan", "Heater"};
        for (int i = 0; i < dates.length; i++) {
            Map<String, Object> s = service("MG2", "X" + i, names[i], i % 2 == 0 ? "HeatCo" : "CoolCo");
            s.put("srvDt", dates[i]);
            put("maintHistory/B1/G1/open/T" + i, s);
        }

        MaintenanceActivity home = Robolectric.buildActivity(MaintenanceActivity.class,
                new Intent().putExtra("tab1", "Asset").putExtra("tab2", "Service Logs")).setup().get();
        idle(300);
        shadowOf(home).clickMenuItem(R.id.menu_todo);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TodoListActivity.class.getName(), next.getComponent().getClassName());
        TodoListActivity todo = Robolectric.buildActivity(TodoListActivity.class, next).setup().get();
        idle(500);
        assertEquals("Upcoming Service", todo.getSupportActionBar().getTitle());
        RecyclerView rv = todo.findViewById(R.id.rv_TodoMaintenance);
        // tomorrow up to today + 10 days
        assertEquals(List.of("Chiller", "Fan"), rows(rv));
        // The date column shows the service date formatted as "d MMM yyyy". The first row is
        // Chiller, due tomorrow.
        assertEquals(CommonMethods.getDate(today + DAY, "d MMM yyyy"),
                ((TextView) rv.getChildAt(0).findViewById(R.id.tv_Service_Date)).getText().toString());

        SearchView searchView = (SearchView) shadowOf(todo).getOptionsMenu().findItem(R.id.action_todo_search).getActionView();
        // "heat" matches no shown asset name, only Fan's vendor name, so a single row is left.
        assertEquals(List.of("Fan"), search(searchView, "heat", rv, 1));

        // After the filter, the only bound row is Fan, key T2. Its form intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        rv.getChildAt(0).performClick();
        Intent form = shadowOf(todo).getNextStartedActivity();
        assertEquals(CheckListViewActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("T2", ((Maintenance) form.getSerializableExtra("service")).getKey());
        assertTrue((form.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openingClosesStaleServicesKeepsTheScreenAndAddsToTheRunningTotal() {
        staffSignedIn();
        // Two hours is 7,200,000 ms, past the 60-minute limit, so MK1 and MK5 close. MK2 is just
        // as old but has kpn, so it stays. MK4 is 10 minutes old (600,000 ms) and also stays.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600000L;
        // MK1 gets dt and an amt map whose val is 300. That amount is added to asset MA1's sAmt
        // when MK1 closes.
        put("maintHistory/B1/G1/open/MK1/dt", twoHoursAgo);
        put("maintHistory/B1/G1/open/MK1/amt", map("nm", "Amount"));
        put("maintHistory/B1/G1/open/MK1/amt/val", 300L);
        Map<String, Object> kept = service("MG1", "MA1", "Water Pump", "AquaFix");
        kept.put("dt", twoHoursAgo);
        kept.put("kpn", true);
        put("maintHistory/B1/G1/open/MK2", kept);
        Map<String, Object> recent = service("MG2", "X1", "Boiler", "HeatCo");
        recent.put("dt", System.currentTimeMillis() - 10 * 60000L);
        put("maintHistory/B1/G1/open/MK4", recent);
        // closed without an amount: its asset's total stays
        put("asset/B1/G1/MA2/sAmt", 700L);
        Map<String, Object> noAmount = service("MG1", "MA2", "Lift", "AquaFix");
        noAmount.put("dt", twoHoursAgo);
        put("maintHistory/B1/G1/open/MK5", noAmount);
        // the setting alone, without the to-do days
        put("masterData/B1/G1/notify/maint/ud", null);

        MaintenanceActivity home = Robolectric.buildActivity(MaintenanceActivity.class,
                new Intent().putExtra("tab1", "Asset").putExtra("tab2", "Service Logs")).setup().get();
        idle(500);
        // Auto-close runs while the home screen stays open.
        assertFalse(home.isFinishing());
        // A closed service leaves open and is copied under a bucket keyed by getOnlyMonth of the
        // current time. astHis/<asset>/<key> stores that same month number.
        assertNull(value("maintHistory/B1/G1/open/MK1"));
        String month = String.valueOf(CommonMethods.getOnlyMonth(System.currentTimeMillis()));
        assertEquals("Water Pump", value("maintHistory/B1/G1/" + month + "/MK1/ast/nm"));
        assertEquals(Long.valueOf(month), value("maintHistory/B1/G1/astHis/MA1/MK1"));
        assertEquals(1500L, value("asset/B1/G1/MA1/sAmt"));
        // MK5 closes with no amt, so MA2's sAmt stays at 700.
        assertNull(value("maintHistory/B1/G1/open/MK5"));
        assertEquals(700L, value("asset/B1/G1/MA2/sAmt"));
        // kept open, or started less than 60 minutes ago: stays
        assertTrue(value("maintHistory/B1/G1/open/MK2") != null);
        assertTrue(value("maintHistory/B1/G1/open/MK4") != null);
        // The 60-minute limit is saved into the login preferences as auto_close.
        assertEquals(60L, loginSp().getLong("auto_close", 0));
    }
}

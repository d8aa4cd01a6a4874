/*
 * Robolectric tests drive the water tanker screens end to end: the host activity with its Tanker
 * and History tabs, and the in/out form it launches. Each test signs in, opens the host after
 * MainActivity, picks or types a tanker, fills the form through its views, presses save, and then
 * reads what was stored under payCycleHistory/B1/G1/wt/<month>. The helpers share the host field
 * and the month key set in setUp, so openHost or pickTanker must run before host is read, and
 * onlyRecord depends on setUp having run. Settings changes go through put, which idles afterwards
 * so listeners have seen a change before the next assertion.
 */
package versionx.entryTools.watertanker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;
import versionx.entryTools.Activity.WaterTanker.WaterTankerActivity;
import versionx.entryTools.Activity.WaterTanker.WaterTankerInOutActivity;
import versionx.entryTools.AppTestBase;
import versionx.entryTools.Fragments.WaterTanker.TankerEntry;
import versionx.entryTools.Fragments.WaterTanker.TankerHistory;
import versionx.entryTools.GetterSetter.FieldInfo;
import versionx.entryTools.GetterSetter.WaterTanker;
import versionx.entryTools.Activity.MainActivity;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.ViewPagerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ids asserted below (B1, G1, T1, T2, V1, V2, pst1, pst2) are not written by this class; they
 * are expected to be present once signedIn has run.
 */
public class WaterTankerTest extends AppTestBase {

    /**
     * Set only by openHost, so it is null in a test until openHost or pickTanker has been called.
     */
    private WaterTankerActivity host;
    /**
     * Month key under wt/ where saved records are looked up; it is the current month, so records
     * written with other dates would not be found.
     */
    private String month;

    @Before
    public void setUp() {
        // The "pay" flag is written before any activity is built, so every screen created later in
        // a test reads it as true.
        signedIn();
        loginSp().edit().putBoolean("pay", true).apply();
        // Appending "" turns the month number into the string used as a path segment.
        month = CommonMethods.getOnlyMonth(System.currentTimeMillis()) + "";
    }

    /**
     * Wraps one path and value in a map so the update touches exactly that location; tests pass
     * null to clear a setting such as imgReq.
     */
    private static void put(String path, Object value) {
        Map<String, Object> update = new HashMap<>();
        update.put(path, value);
        FirebaseDatabase.getInstance().standInUpdate(update);
        // Idling after the write lets listeners on that path run before the caller asserts on
        // prefs or views.
        idle(200);
    }

    /** Opens the screen with the extras the Tanker tile sends. */
    private void openHost() {
        // the main screen mirrors the group's tanker settings into LoginSp
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity may start activities during setup; clearing the queue makes the later
        // getNextStartedActivity calls return only what the tanker screens start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // tab1 and tab2 become the tab titles and tabCount sets their number;
        // tankerTileOpensTabsAndMirrorsSettings asserts exactly these values back.
        Intent intent = new Intent(context, WaterTankerActivity.class).putExtra("tab1", "Tanker")
                .putExtra("tab2", "History").putExtra("tabCount", 2).putExtra("menuSelected", "Water");
        host = Robolectric.buildActivity(WaterTankerActivity.class, intent).setup().get();
        idle(500);
    }

    /**
     * AutoCompleteTextView filters on a worker thread and posts results to the main looper, so ten
     * rounds of a 50 ms sleep plus an idle (about half a second) give the suggestions time to
     * arrive before pick reads the adapter.
     */
    private void type(AutoCompleteTextView box, String value) throws InterruptedException {
        box.setText(value);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Matches rows by the prefix of their rendered text, then sets the trimmed row text with
     * filtering off so the list is not refiltered, and fires the item click listener directly with
     * i as both position and id; parent and view are null, so this only works while the listener
     * ignores them.
     */
    private void pick(AutoCompleteTextView box, String row) {
        for (int i = 0; i < box.getAdapter().getCount(); i++) {
            // Each row is rendered into a throwaway FrameLayout parent and cast to TextView, so
            // the adapter's rows must be TextViews.
            if (((TextView) box.getAdapter().getView(i, null, new FrameLayout(context))).getText().toString().startsWith(row)) {
                box.setText(((TextView) box.getAdapter().getView(i, null, new FrameLayout(context))).getText().toString().trim(), false);
                box.getOnItemClickListener().onItemClick(null, null, i, i);
                idle(200);
                return;
            }
        }
        // Reached when typing produced no suggestion starting with row, for example when the
        // search prefix matched nothing.
        throw new AssertionError("no row " + row);
    }

    private static String error(TextFieldBoxes box) {
        // Reads the child at index 2 of the TextFieldBoxes as its helper and error label; this
        // depends on that library's child order.
        return ((TextView) box.getChildAt(2)).getText().toString();
    }

    /**
     * Depth-first, parent before children, so the list begins with v itself and ends with its last
     * leaf.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Returns the first TextView inside ll_tanker_customFields whose tag is a FieldInfo named nm,
     * which is how the form marks its custom field inputs.
     */
    private static TextView field(Activity a, String nm) {
        List<View> views = new ArrayList<>();
        collect(a.findViewById(R.id.ll_tanker_customFields), views);
        for (View v : views) {
            if (v instanceof TextView && v.getTag() instanceof FieldInfo && nm.equals(((FieldInfo) v.getTag()).getNm())) return (TextView) v;
        }
        throw new AssertionError("no field " + nm);
    }

    /** Picks a known tanker on the Tanker tab and returns the intent it starts. */
    private Intent pickTanker(String search, String reg) throws InterruptedException {
        openHost();
        // Typing a lowercase prefix like "ka05" is enough for the upper-case registration row to
        // be offered.
        type(host.findViewById(R.id.et_Search_Tanker), search);
        pick(host.findViewById(R.id.et_Search_Tanker), reg);
        // Reads the intent the pick started; it is null if picking the row started nothing.
        return shadowOf(host).getNextStartedActivity();
    }

    private ActivityController<WaterTankerInOutActivity> form(Intent intent) {
        // setup runs create, start and resume; the idle afterwards lets asynchronous loads fill
        // the form before callers read its views.
        ActivityController<WaterTankerInOutActivity> c = Robolectric.buildActivity(WaterTankerInOutActivity.class, intent).setup();
        idle(500);
        return c;
    }

    private void takePhoto(Activity a) throws Exception {
        // The click starts a camera intent, which answerCamera answers; the idle lets the image
        // list update before the caller counts its rows.
        a.findViewById(R.id.fb_Water_Tanker_Image).performClick();
        answerCamera(shadowOf(a).getNextStartedActivity());
        idle(300);
    }

    private Map<?, ?> onlyRecord() {
        // Fails unless exactly one record exists for the month, which also proves an edit
        // overwrote its record instead of adding one; the record's key is discarded.
        Map<?, ?> records = (Map<?, ?>) value("payCycleHistory/B1/G1/wt/" + month);
        assertNotNull(records);
        assertEquals(1, records.size());
        return (Map<?, ?>) records.values().iterator().next();
    }

    @Test
    public void tankerTileOpensTabsAndMirrorsSettings() {
        openHost();
        assertEquals("Tanker", host.getSupportActionBar().getTitle());
        TabLayout tabs = host.findViewById(R.id.tab_layout1);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Tanker", tabs.getTabAt(0).getText().toString());
        assertEquals("History", tabs.getTabAt(1).getText().toString());
        ViewPagerAdapter adapter = (ViewPagerAdapter) ((ViewPager) host.findViewById(R.id.pager1)).getAdapter();
        assertTrue(adapter.getItem(0) instanceof TankerEntry);
        assertTrue(adapter.getItem(1) instanceof TankerHistory);
        // Both flags are true here only because MainActivity mirrored the group's payCycle
        // settings during openHost.
        assertTrue(loginSp().getBoolean("imgReq", false));
        assertTrue(loginSp().getBoolean("edt", false));
        // Clearing imgReq must read back as false, so a missing setting counts as off rather than
        // keeping the old true.
        put("biz/B1/grp/G1/mod/payCycle/imgReq", null);
        put("biz/B1/grp/G1/mod/payCycle/edt", false);
        assertFalse(loginSp().getBoolean("imgReq", true));
        assertFalse(loginSp().getBoolean("edt", true));
    }

    @Test
    public void tankerEntryOpensFormForKnownOrNewTanker() throws InterruptedException {
        Intent known = pickTanker("ka05", "KA05CD9876");
        assertEquals(WaterTankerInOutActivity.class.getName(), known.getComponent().getClassName());
        WaterTanker tanker = (WaterTanker) known.getSerializableExtra("WaterTanker");
        assertEquals("KA05CD9876", tanker.getReg());
        // Capacity 10000 and amount 1500 come with the picked tanker T2, not from anything typed.
        assertEquals(10000, tanker.getCp());
        assertEquals(1500, tanker.getRs());
        assertEquals("T2", tanker.gettId());
        assertEquals("V1", tanker.getvId());
        assertEquals("Aqua Supply", tanker.getvNm());

        TextView search = host.findViewById(R.id.et_Search_Tanker);
        View newTanker = host.findViewById(R.id.btn_NewTanker);
        // Three presses show the checks in order: empty box gives one toast, the short "KA09"
        // gives another and starts nothing, and only a full number opens the form.
        newTanker.performClick();
        assertEquals("please enter vehicle number", ShadowToast.getTextOfLatestToast());
        search.setText("KA09");
        newTanker.performClick();
        assertEquals("please enter full vehicle number", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
        search.setText("ka09zz0001");
        newTanker.performClick();
        // The number is passed exactly as typed, in lower case; the form upper-cases it, as
        // entryFormChecksShowTheirMessages asserts.
        assertEquals("ka09zz0001", shadowOf(host).getNextStartedActivity().getStringExtra("TankerNew"));
    }

    @Test
    public void entryFormSavesHistoryRecord() throws Exception {
        WaterTankerInOutActivity a = form(pickTanker("ka01", "KA01AB1234")).get();
        assertEquals("KA01AB1234", ((TextView) a.findViewById(R.id.tv_Water_Tanker_Name)).getText().toString());
        assertEquals("5000", ((TextView) a.findViewById(R.id.tv_Water_Tanker_Capacity)).getText().toString());
        assertEquals("Aqua Supply", ((TextView) a.findViewById(R.id.tv_Water_Tanker_Vendor)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_Water_Tanker_save).getVisibility());
        // Staff is chosen from suggestions so the saved record gets both the name and the person
        // id pst1.
        type(a.findViewById(R.id.et_waterTanker_Staff), "Tanker");
        pick(a.findViewById(R.id.et_waterTanker_Staff), "Tanker Staff");
        ((TextView) a.findViewById(R.id.et_Water_Tanker_Note)).setText("Filled sump 2");
        field(a, "Meter reading").setText("1234");
        takePhoto(a);
        // One row in the image list confirms the photo was attached before saving, since images
        // are required here.
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rv_water_tanker)).getAdapter().getItemCount());
        a.findViewById(R.id.btn_Water_Tanker_save).performClick();
        idle(500);
        // A finishing activity shows the save passed every check.
        assertTrue(a.isFinishing());

        Map<?, ?> record = onlyRecord();
        assertEquals("KA01AB1234", record.get("reg"));
        // Numbers come back as Long, so 5000 is compared as 5000L.
        assertEquals(5000L, record.get("cp"));
        assertEquals("Aqua Supply", record.get("nm"));
        assertEquals("V1", record.get("vId"));
        assertEquals("T1", record.get("tId"));
        // The amount 800 is never shown or typed on the form; it comes from tanker T1.
        assertEquals(800L, record.get("rs"));
        // agg is false for a record saved from the form.
        assertEquals(false, record.get("agg"));
        assertTrue(record.get("dt") instanceof Long);
        assertEquals("Filled sump 2", record.get("rmk"));
        Map<String, Object> staff = new HashMap<>();
        staff.put("nm", "Tanker Staff");
        staff.put("id", "pst1");
        assertEquals(staff, record.get("p"));
        // The custom field is stored under its own key with a numeric val, compared as a double so
        // either Long or Double passes.
        assertEquals(1234.0, ((Number) ((Map<?, ?>) record.get("-PayFieldReading0001")).get("val")).doubleValue(), 0);
        String key = ((Map<?, ?>) value("payCycleHistory/B1/G1/wt/" + month)).keySet().iterator().next().toString();
        // The image URL is written after the record, so this polls up to 30 times, sleeping 100 ms
        // and idling 100 ms each round, until img appears.
        for (int i = 0; i < 30 && value("payCycleHistory/B1/G1/wt/" + month + "/" + key + "/img") == null; i++) {
            Thread.sleep(100);
            idle(100);
        }
        Map<?, ?> img = (Map<?, ?>) value("payCycleHistory/B1/G1/wt/" + month + "/" + key + "/img");
        assertEquals(1, img.size());
        assertTrue(img.values().iterator().next().toString().startsWith("http://"));
    }

    @Test
    public void entryFormChecksShowTheirMessages() throws Exception {
        WaterTankerInOutActivity a = form(pickTanker("ka01", "KA01AB1234")).get();
        View save = a.findViewById(R.id.btn_Water_Tanker_save);
        // Each press stops at the first failing check, so the order here is staff, then the
        // mandatory custom field, then the image.
        save.performClick();
        assertEquals("Field is mandatory..", error(a.findViewById(R.id.tl_waterTanker_staff)));
        ((TextView) a.findViewById(R.id.et_waterTanker_Staff)).setText("Gate Guard");
        save.performClick();
        assertEquals("field is mandatory...", error((TextFieldBoxes) field(a, "Meter reading").getParent().getParent()));
        field(a, "Meter reading").setText("77");
        save.performClick();
        assertEquals("Please take image", ShadowToast.getTextOfLatestToast());
        idle(300);
        // None of the failed presses wrote anything for the month.
        assertNull(value("payCycleHistory/B1/G1/wt/" + month));

        // an unlisted tanker: its vendor must be picked from the list, capacity and amount given
        put("biz/B1/grp/G1/mod/payCycle/imgReq", false);
        // imgReq is turned off both in the database and in prefs so the second form skips the
        // image check.
        loginSp().edit().putBoolean("imgReq", false).apply();
        WaterTankerInOutActivity n = form(new Intent(context, WaterTankerInOutActivity.class).putExtra("TankerNew", "ka09zz0001")).get();
        assertEquals(View.VISIBLE, n.findViewById(R.id.ll_VendorDtl).getVisibility());
        // The lower-case number from the intent is shown upper-cased, and the vendor section is
        // shown because the tanker is unlisted.
        assertEquals("KA09ZZ0001", ((TextView) n.findViewById(R.id.et_VehicleNumber)).getText().toString());
        ((TextView) n.findViewById(R.id.et_waterTanker_Staff)).setText("Gate Guard");
        save = n.findViewById(R.id.btn_Water_Tanker_save);
        save.performClick();
        assertEquals("Field is mandatory..", error(n.findViewById(R.id.tf_VendorName)));
        AutoCompleteTextView vendor = n.findViewById(R.id.et_VendorName);
        vendor.setText("Blue");
        save.performClick();
        // Text typed without a pick is refused with a different message from an empty box.
        assertEquals("Select vendor from given option..", error(n.findViewById(R.id.tf_VendorName)));
        type(vendor, "Blue");
        pick(vendor, "Blue Waters");
        save.performClick();
        assertEquals("Field is mandatory..", error(n.findViewById(R.id.tf_TankerCapacity)));
        ((TextView) n.findViewById(R.id.et_TankerCapacity)).setText("6000");
        save.performClick();
        assertEquals("Field is mandatory..", error(n.findViewById(R.id.tf_TankerAmount)));
        ((TextView) n.findViewById(R.id.et_TankerAmount)).setText("900");
        // After a valid pick, changing the text to something else is refused again, so the saved
        // vendor must match the picked one exactly.
        vendor.setText("Blue Waters Ltd");
        save.performClick();
        assertEquals("Select valid vendor from given option..", error(n.findViewById(R.id.tf_VendorName)));
        vendor.setText("Blue Waters");
        save.performClick();
        idle(500);
        Map<?, ?> record = onlyRecord();
        assertEquals("KA09ZZ0001", record.get("reg"));
        assertEquals(6000L, record.get("cp"));
        assertEquals(900L, record.get("rs"));
        assertEquals("Blue Waters", record.get("nm"));
        assertEquals("V2", record.get("vId"));
        // An unlisted tanker is saved with tmp true and no tId, using the typed capacity and
        // amount and the picked vendor's id V2.
        assertEquals(true, record.get("tmp"));
        assertFalse(record.containsKey("tId"));
    }

    @Test
    public void staffComesFromQrOrNfcPass() throws Exception {
        // NFC hardware, the system feature and the adapter are all switched on so the form treats
        // NFC as available before it is created.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        ActivityController<WaterTankerInOutActivity> c = form(pickTanker("ka01", "KA01AB1234"));
        WaterTankerInOutActivity a = c.get();
        TextView staff = a.findViewById(R.id.et_waterTanker_Staff);
        a.findViewById(R.id.iv_tanker_scanStaff).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        // The scan result arrives in the SCAN_RESULT extra; a resolved pass fills the staff name,
        // tags it with the person id, locks the box and shows the clear icon.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "#ST|9700000001"));
        idle(300);
        assertEquals("Tanker Staff", staff.getText().toString());
        assertEquals("pst1", staff.getTag(R.id.pId));
        assertFalse(staff.isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_tanker_staffClear).getVisibility());
        // Clearing undoes all of it: the box is enabled, empty, and its pId tag is removed.
        a.findViewById(R.id.iv_tanker_staffClear).performClick();
        assertTrue(staff.isEnabled());
        assertEquals("", staff.getText().toString());
        assertNull(staff.getTag(R.id.pId));

        a.findViewById(R.id.iv_tanker_scanStaff).performClick();
        scan = shadowOf(a).getNextStartedActivityForResult().intent;
        // A result without SCAN_RESULT gives a toast and fills nothing.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent());
        assertEquals("No data received!", ShadowToast.getTextOfLatestToast());

        // a tag that holds no pass finds no one, not even a person without a mobile
        FirebaseDatabase.getInstance().standInUpdate(Collections.singletonMap("access/B1/G1/pst9",
                (Object) Map.of("act", true, "f", Map.of("nm", Map.of("val", "No Mobile")))));
        // newIntent delivers the tag as the running form would receive it, and settle waits for
        // the result.
        c.newIntent(nfc("not-a-pass"));
        settle();
        assertEquals("", staff.getText().toString());
        // The two passes differ only in their last segment; the test expects the first to give the
        // expiry toast and the second to resolve to Old Pass with id pst2.
        c.newIntent(nfc("#ST|9700000002|1"));
        settle();
        assertEquals("Pass Expired...", ShadowToast.getTextOfLatestToast());
        c.newIntent(nfc("#ST|9700000002|4"));
        settle();
        assertEquals("Old Pass", staff.getText().toString());
        assertEquals("pst2", staff.getTag(R.id.pId));
    }

    /** Lets the background tag read finish and its result reach the screen. */
    private static Intent nfc(String code) {
        // Builds an NDEF_DISCOVERED intent carrying one message with a single text record,
        // language "en", whose text is code.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[]{new NdefMessage(NdefRecord.createTextRecord("en", code))});
    }

    /**
     * Same shape the form saves, but with agg true and a meter reading of 1200.0 with order 1, so
     * the edit test can see which fields change.
     */
    private Map<String, Object> record(long dt) {
        Map<String, Object> r = new HashMap<>();
        r.put("reg", "KA01AB1234");
        r.put("cp", 5000);
        r.put("nm", "Aqua Supply");
        r.put("vId", "V1");
        r.put("tId", "T1");
        r.put("rs", 800);
        r.put("dt", dt);
        r.put("agg", true);
        r.put("rmk", "First trip");
        Map<String, Object> p = new HashMap<>();
        p.put("nm", "Tanker Staff");
        p.put("id", "pst1");
        r.put("p", p);
        Map<String, Object> reading = new HashMap<>();
        reading.put("nm", "Meter reading");
        reading.put("o", 1);
        reading.put("val", 1200.0);
        r.put("-PayFieldReading0001", reading);
        return r;
    }

    @Test
    public void historyListsRecordsAndOpensThemForEditWhenAllowed() throws Exception {
        // An hour in the past, so the edit test can check that saving keeps the original dt.
        long dt = System.currentTimeMillis() - 3600000;
        put("biz/B1/grp/G1/mod/payCycle/imgReq", false);
        put("payCycleHistory/B1/G1/wt/" + month + "/-Rec1", record(dt));
        openHost();
        ((ViewPager) host.findViewById(R.id.pager1)).setCurrentItem(1);
        idle(300);
        RecyclerView list = host.findViewById(R.id.rv_tanker_history);
        // Robolectric does not lay out this list on its own; measuring and laying it out at 480 by
        // 800 creates the row views read below.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Aqua Supply", ((TextView) row.findViewById(R.id.tv_adapter_Tanker_Vendor_name)).getText().toString());
        assertEquals(CommonMethods.getDate(dt, "d MMM @ h:mm a"), ((TextView) row.findViewById(R.id.tv_adapter_Tanker_TD)).getText().toString());
        // The exact text includes two spaces before Litre.
        assertEquals("5000  Litre", ((TextView) row.findViewById(R.id.tv_adapter_Tanker_Capacity)).getText().toString());

        row.findViewById(R.id.ll_Tanker_ListRow).performClick();
        Intent edit = shadowOf(host).getNextStartedActivity();
        WaterTankerInOutActivity a = form(edit).get();
        assertEquals("First trip", ((TextView) a.findViewById(R.id.et_Water_Tanker_Note)).getText().toString());
        assertEquals("Tanker Staff", ((TextView) a.findViewById(R.id.et_waterTanker_Staff)).getText().toString());
        // The stored 1200.0 may show as 1200 or 1200.0, so ".0" is removed before comparing.
        assertEquals("1200", field(a, "Meter reading").getText().toString().replace(".0", ""));
        ((TextView) a.findViewById(R.id.et_Water_Tanker_Note)).setText("Exit: sump full");
        field(a, "Meter reading").setText("1250");
        a.findViewById(R.id.btn_Water_Tanker_save).performClick();
        idle(500);
        Map<?, ?> saved = onlyRecord();
        assertEquals("Exit: sump full", saved.get("rmk"));
        // Editing keeps the original dt and key, while agg goes back to false and the note and
        // reading take the new values.
        assertEquals(dt, saved.get("dt"));
        assertEquals(false, saved.get("agg"));
        assertEquals(1250.0, ((Number) ((Map<?, ?>) saved.get("-PayFieldReading0001")).get("val")).doubleValue(), 0);

        // without "edt" a tap opens nothing
        put("biz/B1/grp/G1/mod/payCycle/edt", false);
        // Reuses the row laid out earlier; with edt now false the tap starts nothing.
        list.getChildAt(0).findViewById(R.id.ll_Tanker_ListRow).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aDecimalAmountIsRefusedWithAMessage() throws Exception {
        put("biz/B1/grp/G1/mod/payCycle/imgReq", false);
        loginSp().edit().putBoolean("imgReq", false).apply();
        WaterTankerInOutActivity n = form(new Intent(context, WaterTankerInOutActivity.class).putExtra("TankerNew", "ka09zz0001")).get();
        ((TextView) n.findViewById(R.id.et_waterTanker_Staff)).setText("Gate Guard");
        AutoCompleteTextView vendor = n.findViewById(R.id.et_VendorName);
        type(vendor, "Blue");
        pick(vendor, "Blue Waters");
        ((TextView) n.findViewById(R.id.et_TankerCapacity)).setText("6000");
        ((TextView) n.findViewById(R.id.et_TankerAmount)).setText("900.50");
        n.findViewById(R.id.btn_Water_Tanker_save).performClick();
        idle(300);
        assertEquals("Enter a valid number..", error(n.findViewById(R.id.tf_TankerAmount)));
        // Refusing the amount also means nothing was stored for the month.
        assertNull(value("payCycleHistory/B1/G1/wt/" + month));
    }
}

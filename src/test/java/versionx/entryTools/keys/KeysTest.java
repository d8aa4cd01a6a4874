/*
 * Robolectric tests for the keys management screen: opening it with its tab extras, searching
 * keys, issuing a key to a picked or typed staff name with custom fields and a photo, returning
 * it, and listing keys still out. Data is written to and read back from a second database instance
 * under keys/. Each test drives the activity through its views, then checks the log entry under
 * log/B1/G1/<month> and the key's hRef record under masterData. setUp signs in first, and each
 * test seeds its data with putKeys before calling open(), which builds the screen.
 */
package versionx.entryTools.keys;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import versionx.entryTools.Activity.Keys.KeysMgmtActivity;
import versionx.entryTools.AppTestBase;
import versionx.entryTools.Fragments.Keys.KeysEntryFragment;
import versionx.entryTools.Fragments.Keys.KeysLogFragment;
import versionx.entryTools.GetterSetter.FieldInfo;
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
 * A fresh activity is built per test, and month is the current month key used as a log path
 * segment.
 */
public class KeysTest extends AppTestBase {

    /**
     * URL of the second database instance that holds the keys data; both keys() and putKeys() pass
     * it to FirebaseDatabase.getInstance.
     */
    private static final String SECONDARY = "https://secondary-db.example/";
    private KeysMgmtActivity activity;
    private String month;

    @Before
    public void setUp() {
        signedIn();
        // Appending "" turns the month number into the string path segment; tests that cross a
        // month boundary compute their own key from an earlier time instead.
        month = CommonMethods.getOnlyMonth(System.currentTimeMillis()) + "";
    }

    /**
     * Reads the value at keys/<path>; tests cast object nodes to Map and leaves to String or Long,
     * and expect null for an absent path.
     */
    private static Object keys(String path) {
        return FirebaseDatabase.getInstance(SECONDARY).standInValue("keys/" + path);
    }

    /**
     * Writes one value at keys/<path> as a single-entry multi-path update, then idles 200 ms so an
     * open screen's listeners see the change before the next assertion, which the log list test
     * relies on when it returns a key.
     */
    private static void putKeys(String path, Object value) {
        Map<String, Object> update = new HashMap<>();
        update.put("keys/" + path, value);
        FirebaseDatabase.getInstance(SECONDARY).standInUpdate(update);
        idle(200);
    }

    /** Opens the screen with the extras the Keys tile sends. */
    private void open() {
        // The two tab titles passed here are the ones keysTileOpensEntryAndLogTabs reads back from
        // the tab layout.
        Intent intent = new Intent(context, KeysMgmtActivity.class).putExtra("tab1", "Keys Entry")
                .putExtra("tab2", "Logs").putExtra("tabCount", 2).putExtra("menuSelected", "Keys");
        // setup() takes the activity through create, start and resume; the 500 ms idle afterwards
        // lets its first loads deliver.
        activity = Robolectric.buildActivity(KeysMgmtActivity.class, intent).setup().get();
        idle(500);
    }

    /**
     * Generic so callers can assign straight to any View subtype; a mismatched type fails with
     * ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Types into an autocomplete box and lets its background filter publish. */
    private void type(AutoCompleteTextView box, String value) throws InterruptedException {
        box.setText(value);
        // Autocomplete filtering publishes results from another thread, so ten rounds of a real 50
        // ms sleep plus a main looper idle, about half a second, let the results reach the
        // adapter.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the dropdown row whose text starts with the given value: the box takes its text, the listener hears of the list. */
    private void pick(AutoCompleteTextView box, String row) {
        // A detached ListView holding the box's adapter is passed as the AdapterView argument of
        // onItemClick, since no real dropdown is shown.
        ListView dropDown = new ListView(context);
        dropDown.setAdapter(box.getAdapter());
        // Rows are matched by prefix of their rendered text, so "K12" matches "K12( Store )"; the
        // first match wins when several rows share the prefix.
        for (int i = 0; i < box.getAdapter().getCount(); i++) {
            String text = ((TextView) box.getAdapter().getView(i, null, new FrameLayout(context))).getText().toString();
            if (text.startsWith(row)) {
                // Passing false for filtering sets the text without starting another filter pass,
                // as a dropdown selection does, before the listener runs.
                box.setText(text, false);
                // The position doubles as the row id.
                box.getOnItemClickListener().onItemClick(dropDown, null, i, i);
                idle(300);
                return;
            }
        }
        // Reached only when no row starts with the given text, failing the test with that text.
        throw new AssertionError("no row " + row);
    }

    /**
     * Types the search, picks the matching row, then waits for the key's details to load into the
     * entry form.
     */
    private void selectKey(String search, String row) throws InterruptedException {
        type(view(R.id.et_Keys_Number_Search), search);
        pick(view(R.id.et_Keys_Number_Search), row);
        idle(300);
    }

    /**
     * Preorder walk: each view is added before its children, so all() lists the root first.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private List<View> all(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** The custom field view (edit box or dropdown) built for the field named nm. */
    private TextView field(String nm) {
        // Custom fields carry a FieldInfo tag; the first TextView whose tag names nm is returned,
        // covering both edit boxes and AutoCompleteTextView dropdowns.
        for (View v : all(view(R.id.ll_keys_dynamic_field))) {
            if (v instanceof TextView && v.getTag() instanceof FieldInfo && nm.equals(((FieldInfo) v.getTag()).getNm())) {
                return (TextView) v;
            }
        }
        throw new AssertionError("no field " + nm);
    }

    /**
     * Asserts that the month's log has exactly one entry and returns its value; its push key is
     * dropped, so callers needing it read the key set themselves.
     */
    private Map<?, ?> onlyEntry(String month) {
        Map<?, ?> entries = (Map<?, ?>) keys("log/B1/G1/" + month);
        assertNotNull(entries);
        assertEquals(1, entries.size());
        return (Map<?, ?>) entries.values().iterator().next();
    }

    @Test
    public void keysTileOpensEntryAndLogTabs() {
        open();
        assertEquals("Keys Management", activity.getSupportActionBar().getTitle());
        List<String> tabs = new ArrayList<>();
        // Every TextView in the tab layout is collected in view order, so the list holds the
        // titles in tab order.
        for (View v : all(view(R.id.tab_layout_keys))) {
            if (v instanceof TextView) tabs.add(((TextView) v).getText().toString());
        }
        assertEquals("[Keys Entry, Logs]", tabs.toString());
        ViewPagerAdapter adapter = (ViewPagerAdapter) ((ViewPager) view(R.id.pager_keys)).getAdapter();
        assertTrue(adapter.getItem(0) instanceof KeysEntryFragment);
        assertTrue(adapter.getItem(1) instanceof KeysLogFragment);
        // The search row is visible before any key is chosen.
        assertEquals(View.VISIBLE, view(R.id.ll_Keys_Search).getVisibility());
    }

    @Test
    public void searchFindsKeysByNumberOrArea() throws InterruptedException {
        // Seeding an hRef on key2 marks that key as out; its search row, checked below for K7,
        // then carries a taken suffix.
        putKeys("masterData/B1/G1/key2/hRef", map("dt", System.currentTimeMillis(), "ref", "-L1", "nm", "Asha Keys"));
        open();
        AutoCompleteTextView search = view(R.id.et_Keys_Number_Search);
        // The lower-case "stor" finds K12 through its area, so the filter matches area text and
        // ignores case.
        type(search, "stor");
        assertEquals(1, search.getAdapter().getCount());
        assertEquals("K12( Store )", ((TextView) search.getAdapter().getView(0, null, null)).getText().toString());
        // A number search also ignores case: "k7" finds K7.
        type(search, "k7");
        assertEquals(1, search.getAdapter().getCount());
        assertEquals("K7( Office ) Taken by Staff", ((TextView) search.getAdapter().getView(0, null, null)).getText().toString());
    }

    @Test
    public void issueKeyWritesLogEntryAndHRef() throws Exception {
        open();
        selectKey("K12", "K12");
        // For a key that is not out, the panel shows name, area and count, and the taken-time row
        // stays hidden.
        assertEquals("K12 (Store)", text(R.id.tv_keys_name));
        assertEquals("2 Keys", text(R.id.tv_keys_count));
        assertEquals(View.GONE, view(R.id.ll_taken_Tm).getVisibility());
        type(view(R.id.et_Keys_Staff), "Asha");
        pick(view(R.id.et_Keys_Staff), "Asha Keys");
        // Purpose is a mandatory custom field;
        // issueChecksStaffAndMandatoryFieldsThenTakesTypedName shows a save refused without it.
        field("Purpose").setText("Audit");
        // a witness picked from the suggestions for part of the name
        type((AutoCompleteTextView) field("Witness"), "Rav");
        pick((AutoCompleteTextView) field("Witness"), "Ravi Keys");

        // photo for the custom image field: tap, "Take Photo", the camera answers
        ImageView photo = (ImageView) all(view(R.id.ll_keys_dynamic_field)).stream()
                .filter(v -> v instanceof ImageView && v.getTag(R.id.fieldInfo) != null).findFirst().get();
        // The image field is the ImageView tagged with fieldInfo; clicking it, then handing the
        // popup's Take Photo item to the entry fragment, starts the camera that takePhoto answers.
        photo.performClick();
        KeysEntryFragment fragment = (KeysEntryFragment) ((ViewPagerAdapter) ((ViewPager) view(R.id.pager_keys)).getAdapter()).getItem(0);
        // The popup is rebuilt here only to get a menu that holds the action_take_photo item for
        // onMenuItemClick.
        fragment.onMenuItemClick(CommonMethods.showCustomImagePopUp(activity, photo, 0, null).getMenu().findItem(R.id.action_take_photo));
        takePhoto();

        view(R.id.btn_Save).performClick();
        idle(1000);
        assertEquals("Saved successfully", ShadowToast.getTextOfLatestToast());
        Map<?, ?> entry = onlyEntry(month);
        // push is the generated key of the only entry, needed to poll the photo URL and to compare
        // with hRef's ref.
        String push = ((Map<?, ?>) keys("log/B1/G1/" + month)).keySet().iterator().next().toString();
        assertEquals("K12", entry.get("no"));
        assertEquals("Store", entry.get("area"));
        assertEquals("out", entry.get("st"));
        assertEquals("key1", entry.get("id"));
        // An issued entry's out time equals its creation time dt.
        assertEquals(entry.get("dt"), entry.get("out"));
        // A staff member picked from suggestions is stored as id plus name, and that staff's
        // mobile goes into mob.
        assertEquals(map("id", "kst1", "nm", "Asha Keys"), entry.get("outSt"));
        assertEquals("9800000001", entry.get("mob"));
        // Each custom field is stored under its own key with nm and val; the witness dropdown
        // keeps val as a map from staff id to name.
        assertEquals("Audit", ((Map<?, ?>) entry.get("-KeysFieldPurpose001")).get("val"));
        assertEquals(map("kst2", "Ravi Keys"), ((Map<?, ?>) entry.get("-KeysFieldWitness002")).get("val"));
        assertEquals("Key photo", ((Map<?, ?>) entry.get("-KeysFieldPhoto00003")).get("nm"));
        // The photo URL is written only after the upload ends, so this polls up to 30 times at
        // about 200 ms each before asserting.
        for (int i = 0; i < 30 && keys("log/B1/G1/" + month + "/" + push + "/-KeysFieldPhoto00003/val") == null; i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(keys("log/B1/G1/" + month + "/" + push + "/-KeysFieldPhoto00003/val").toString().startsWith("http://"));
        // hRef now links the key to its log entry through ref, with the same dt and the taker's id
        // and name.
        assertEquals(map("dt", entry.get("dt"), "ref", push, "nm", "Asha Keys", "id", "kst1"), keys("masterData/B1/G1/key1/hRef"));
        // the form is back at the search box
        assertEquals(View.VISIBLE, view(R.id.ll_Keys_Search).getVisibility());
        // After a save the info panel is hidden again and the form is back at the search box.
        assertEquals(View.GONE, view(R.id.ll_Keys_Info).getVisibility());

        // the next key goes to a typed name: nothing of the staff picked before is kept
        selectKey("K7", "K7");
        ((TextView) view(R.id.et_Keys_Staff)).setText("Ramesh (contractor)");
        // Typing a name instead of picking one leaves no staff id, so the entry below has outSt
        // with name only and no mob, and hRef has no id.
        field("Purpose").setText("Repair");
        view(R.id.btn_Save).performClick();
        idle(500);
        // The month now holds two entries, so the second is found through key2's hRef ref rather
        // than by count.
        Map<?, ?> next = (Map<?, ?>) keys("log/B1/G1/" + month + "/" + keys("masterData/B1/G1/key2/hRef/ref"));
        assertEquals(map("nm", "Ramesh (contractor)"), next.get("outSt"));
        assertFalse(next.containsKey("mob"));
        assertNull(keys("masterData/B1/G1/key2/hRef/id"));
    }

    private void takePhoto() throws Exception {
        // Answers the camera the image popup started, then lets background work run through
        // settle(); the upload itself is awaited by the caller's polling.
        answerCamera(shadowOf(activity).getNextStartedActivity());
        settle();
    }

    @Test
    public void issueChecksStaffAndMandatoryFieldsThenTakesTypedName() throws InterruptedException {
        open();
        selectKey("K12", "K12");
        view(R.id.btn_Save).performClick();
        // Saving with the staff box empty stops at this toast.
        assertEquals("Write staff name", ShadowToast.getTextOfLatestToast());
        ((TextView) view(R.id.et_Keys_Staff)).setText("Visitor Mohan");
        view(R.id.btn_Save).performClick();
        idle(300);
        // A name alone is still refused while Purpose is empty, and the month gets no log node.
        assertNull(keys("log/B1/G1/" + month));
        field("Purpose").setText("Repair");
        view(R.id.btn_Save).performClick();
        idle(500);
        Map<?, ?> entry = onlyEntry(month);
        assertEquals(map("nm", "Visitor Mohan"), entry.get("outSt"));
        assertFalse(entry.containsKey("mob"));
        // A typed name goes into hRef as nm only, with no id.
        assertEquals("Visitor Mohan", keys("masterData/B1/G1/key1/hRef/nm"));
        assertNull(keys("masterData/B1/G1/key1/hRef/id"));
    }

    /**
     * Seeds K7 (key2) as out since dt: an out entry with push key -LogOld in logMonth, and an hRef
     * pointing back to it. The month is a parameter so a test can place the entry in an earlier
     * month.
     */
    private void keyOut(String logMonth, long dt) {
        putKeys("log/B1/G1/" + logMonth + "/-LogOld", map("dt", dt, "no", "K7", "st", "out", "id", "key2", "out", dt,
                "area", "Office", "outSt", map("id", "kst1", "nm", "Asha Keys")));
        putKeys("masterData/B1/G1/key2/hRef", map("dt", dt, "ref", "-LogOld", "nm", "Asha Keys", "id", "kst1"));
    }

    @Test
    public void returnKeyShowsTimeTakenAndClosesEntry() throws InterruptedException {
        // Taken 65 minutes 20 seconds ago; the screen shows whole hours and minutes, "1 hr 5 min "
        // with a trailing space, and drops the seconds.
        long taken = System.currentTimeMillis() - 65 * 60 * 1000L - 20000;
        keyOut(month, taken);
        open();
        selectKey("K7", "K7");
        assertEquals(View.VISIBLE, view(R.id.ll_taken_Tm).getVisibility());
        assertEquals("1 hr 5 min ", text(R.id.tv_taken_Tm));
        assertEquals("Asha Keys", text(R.id.et_Keys_Staff));
        // For a key that is out, the staff box shows the taker and the custom fields are hidden.
        assertEquals(View.GONE, view(R.id.ll_keys_dynamic_field).getVisibility());
        ((TextView) view(R.id.et_Keys_Staff)).setText("Ravi Keys");
        view(R.id.btn_Save).performClick();
        idle(500);
        Map<?, ?> entry = onlyEntry(month);
        assertEquals("in", entry.get("st"));
        assertEquals(map("nm", "Ravi Keys"), entry.get("inSt"));
        // The in time is set at return, so it is later than the seeded out time.
        assertTrue((Long) entry.get("in") > taken);
        assertEquals("Asha Keys", ((Map<?, ?>) entry.get("outSt")).get("nm"));
        // Returning a key deletes its hRef, so it no longer counts as out.
        assertNull(keys("masterData/B1/G1/key2/hRef"));
        assertEquals(View.VISIBLE, view(R.id.ll_Keys_Search).getVisibility());
    }

    @Test
    public void keyTakenLastMonthIsReturnedOnItsOwnEntry() throws InterruptedException {
        // Two hours before the current month key, read as a millisecond time, gives a time whose
        // own month key, takenMonth, is the earlier month the entry is placed in.
        long taken = Long.parseLong(month) - 2 * 60 * 60 * 1000L;
        String takenMonth = CommonMethods.getOnlyMonth(taken) + "";
        keyOut(takenMonth, taken);
        open();
        selectKey("K7", "K7");
        // Saving without touching the staff box returns the key on its original entry in its own
        // month, with the name shown becoming inSt.
        view(R.id.btn_Save).performClick();
        idle(500);
        assertEquals("in", keys("log/B1/G1/" + takenMonth + "/-LogOld/st"));
        assertEquals("Asha Keys", keys("log/B1/G1/" + takenMonth + "/-LogOld/inSt/nm"));
        // No entry is created in the current month.
        assertNull(keys("log/B1/G1/" + month));
        assertNull(keys("masterData/B1/G1/key2/hRef"));
    }

    @Test
    public void logsListKeysStillOutWithCallButton() {
        long now = System.currentTimeMillis();
        // -LogA is out and has a mobile; -LogB is already returned, so only -LogA should be
        // listed.
        putKeys("log/B1/G1/" + month + "/-LogA", map("dt", now - 60000, "no", "K7", "st", "out", "id", "key2", "out", now - 60000,
                "area", "Office", "outSt", map("id", "kst1", "nm", "Asha Keys"), "mob", "9800000001"));
        putKeys("log/B1/G1/" + month + "/-LogB", map("dt", now - 120000, "no", "K12", "st", "in", "id", "key1", "out", now - 120000,
                "in", now - 90000, "area", "Store", "outSt", map("nm", "Ravi Keys")));
        open();
        ((ViewPager) view(R.id.pager_keys)).setCurrentItem(1);
        idle(300);
        RecyclerView list = view(R.id.rv_key_List_rv);
        // Measuring and laying out the RecyclerView by hand makes it bind its rows, so
        // getChildAt(0) returns the first row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("K7", ((TextView) row.findViewById(R.id.tv_adapter_keys_no)).getText().toString());
        assertEquals("Office", ((TextView) row.findViewById(R.id.tv_adapter_area)).getText().toString());
        assertEquals("Asha Keys", ((TextView) row.findViewById(R.id.tv_adapter_key_allot_to)).getText().toString());
        assertEquals(CommonMethods.getDate(now - 60000, "d MMM @ h:mm a"),
                ((TextView) row.findViewById(R.id.tv_adapter_dt)).getText().toString());

        // no CALL_PHONE yet: it is asked for, nothing is dialled
        row.findViewById(R.id.img_Call).performClick();
        // Without CALL_PHONE the call button requests it with request code 1.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Clears any started activity so the next read sees only what the second tap starts.
        shadowOf(activity).getNextStartedActivity();
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        row.findViewById(R.id.img_Call).performClick();
        // Once granted, the tap starts ACTION_CALL for the entry's mob.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9800000001", call.getDataString());

        // returning it (here, from another device) takes it off the list
        putKeys("log/B1/G1/" + month + "/-LogA/in", now);
        // Writing an in time on -LogA, as another device would, drops it from the list; putKeys's
        // idle lets the listener update the adapter.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void staffScanOnKeysTabFillsTheStaffField() throws InterruptedException {
        open();
        selectKey("K12", "K12");
        TextView witness = field("Witness");
        // A staff code is "#ST|" and a mobile; a known mobile fills the name and tags the view
        // with the staff id under pId.
        scan(witness, "#ST|9800000001");
        assertEquals("Asha Keys", witness.getText().toString());
        assertEquals("kst1", witness.getTag(R.id.pId));
        witness.setText("");
        // This code, with a third part, is refused as an expired pass.
        scan(witness, "#ST|9800000002|1");
        assertEquals("Pass Expired...", ShadowToast.getTextOfLatestToast());
        scan(witness, "#ST|9811111111");
        assertEquals("Invalid Code", ShadowToast.getTextOfLatestToast());
        // An unknown mobile is refused as Invalid Code, and the field stays empty.
        assertEquals("", witness.getText().toString());
    }

    /** Taps the field's scan icon and answers the scanner with the code. */
    private void scan(TextView field, String code) {
        // An ACTION_UP at x 100000 lands at the field's far end, where the scan icon is; it sets
        // drv to "st" in login preferences and starts the scanner for a result.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100000, 10, 0));
        assertEquals("st", loginSp().getString("drv", ""));
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scanner's reply is fed back as RESULT_OK with the code in SCAN_RESULT.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle(300);
    }

    /**
     * Builds a HashMap from alternating key and value arguments; keys must be Strings, a repeated
     * key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}

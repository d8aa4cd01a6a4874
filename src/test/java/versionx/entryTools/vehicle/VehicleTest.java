/*
 * Drives VehicleActivity ("Vehicle Logs") under Robolectric against seeded data and reads back
 * what it writes under vehicleJourney, vehicle and masterData. Every test calls open(), picks a
 * vehicle from the search dropdown, fills fields, submits, confirms "Are you Sure?" and checks the
 * stored paths. The assertions rely on seeded data that includes journey J2 already open for V2,
 * vehicle V1 with no open journey, and a vehicle with an expired document. Starting a journey adds
 * an open record, a marker under its month and the vehicle's hRef. Ending a journey moves it to
 * the month path and removes the open record and hRef.
 */
package versionx.entryTools.vehicle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import versionx.entryTools.Activity.Vehicle.VehicleActivity;
import versionx.entryTools.AppTestBase;
import versionx.entryTools.GetterSetter.FieldInfo;
import versionx.entryTools.GetterSetter.VehicleModel;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.Utils.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class VehicleTest extends AppTestBase {

    /**
     * Prefix of every journey path: open journeys sit under J + "open" and finished ones under J
     * plus a month segment.
     */
    private static final String J = "vehicleJourney/B1/G1/";
    private VehicleActivity activity;
    /**
     * Kept so the NFC test can deliver a new intent to the running activity.
     */
    private ActivityController<VehicleActivity> controller;

    /** The "Vehicle Logs" tile as ModuleListAdapter starts it, on a device where MainActivity stored the km tool flag. */
    private VehicleActivity open() {
        // The km flag must be in the login preferences before the activity starts, and idle(500)
        // gives the settings and vehicle lists time to load. Calling open() again builds a fresh
        // activity and replaces both activity and controller.
        signedIn();
        loginSp().edit().putBoolean("km", true).apply();
        Intent intent = new Intent(context, VehicleActivity.class).putExtra("tab1", "Vehicle").putExtra("tab2", "History")
                .putExtra("tabCount", 2).putExtra("menuSelected", "Veh");
        controller = Robolectric.buildActivity(VehicleActivity.class, intent).setup();
        activity = controller.get();
        idle(500);
        return activity;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Unchecked cast: asking for the wrong view type fails with a ClassCastException at the
        // caller.
        return (T) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String s) {
        ((EditText) view(id)).setText(s);
    }

    private void click(int id) {
        view(id).performClick();
        // Idles after the click so that the listeners, dialogs and writes it starts finish before
        // the next check.
        idle(300);
    }

    /** The error line under a TextFieldBoxes. */
    private static String error(View box) {
        // Relies on the error line being the third child of the box, so a changed box layout
        // breaks every error check.
        return ((TextView) ((ViewGroup) box).getChildAt(2)).getText().toString();
    }

    /** Picks a vehicle from the search dropdown. */
    private void pick(String reg) {
        ExtendedEditText search = view(R.id.et_Search_Vehicle);
        ListAdapter adapter = search.getAdapter();
        // Walks the adapter as it is currently filtered, so a vehicle hidden by typed text is
        // reported as missing.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (reg.equals(((VehicleModel) adapter.getItem(i)).getReg())) {
                // Calls the dropdown's item-click listener directly, with position and id both i
                // and no parent view.
                search.getOnItemClickListener().onItemClick(null, search, i, i);
                idle(300);
                return;
            }
        }
        fail("no " + reg + " in the list");
    }

    private CheckBox purpose(String name) {
        ViewGroup options = view(R.id.ll_options);
        for (int i = 0; i < options.getChildCount(); i++) {
            // Each purpose row is a group whose first child is its CheckBox.
            CheckBox box = (CheckBox) ((ViewGroup) options.getChildAt(i)).getChildAt(0);
            if (box.getText().toString().equals(name)) return box;
        }
        fail("no purpose " + name);
        return null;
    }

    private static View find(View v, String fieldName) {
        // Both the default tag and the R.id.fieldInfo tag are checked, and the first match in
        // depth-first order wins.
        if (v.getTag() instanceof FieldInfo && ((FieldInfo) v.getTag()).getNm().equals(fieldName)) return v;
        if (v.getTag(R.id.fieldInfo) instanceof FieldInfo && ((FieldInfo) v.getTag(R.id.fieldInfo)).getNm().equals(fieldName)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), fieldName);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A custom field's view by its name. */
    @SuppressWarnings("unchecked")
    private <T extends View> T field(String name) {
        // Searches only the dynamic-field container, so a view elsewhere with the same name cannot
        // match.
        View v = find(view(R.id.ll_vehicle_dynamic_field), name);
        assertNotNull("no field " + name, v);
        return (T) v;
    }

    private AlertDialog dialog() {
        // Returns the latest dialog even if it was shown earlier, which is why one test resets the
        // shadow before asserting that no dialog appears.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void answer(int button) {
        dialog().getButton(button).performClick();
        idle(500);
    }

    /** Answers the camera the screen started: the photo is written where it asked, then the capture succeeds. */
    private void photo() throws IOException {
        answerCamera(shadowOf(activity).getNextStartedActivityForResult().intent);
        settle();
    }

    /** Taps the scan icon at the end of a staff / driver field and answers the scanner with code. */
    private void scan(String fieldName, String code) {
        View field = field(fieldName);
        // An ACTION_UP at x = 100000 lands past the width of any field, so it reads as a tap on
        // the end icon whatever the layout size.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100000f, 1f, 0));
        Intent scanIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scanner's answer arrives as the SCAN_RESULT extra of an OK result.
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle(300);
    }

    private static Map<String, Object> map(String path) {
        @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) value(path);
        // Fails with the path as the message when nothing is stored there.
        assertNotNull(path, m);
        return m;
    }

    @Test
    public void opensWithVehicleAndHistoryTabsAndLoadsTheSettings() {
        open();
        TabLayout tabs = view(R.id.tab_layout1);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Vehicle", tabs.getTabAt(0).getText().toString());
        assertEquals("History", tabs.getTabAt(1).getText().toString());
        assertEquals("Vehicle Logs", activity.getSupportActionBar().getTitle().toString());
        // open() loaded the vehicle settings into the login preferences: max km 500, the km check
        // block off, permit_block on and a fuel price limit of 100. endingChecksShowTheirMessages
        // relies on these values.
        assertTrue(loginSp().getBoolean("km_settings", false));
        assertEquals(500, loginSp().getLong("mKm", 0));
        assertFalse(loginSp().getBoolean(Global.KM_CHECk_BLOCK, true));
        assertTrue(loginSp().getBoolean("permit_block", false));
        assertEquals(100, loginSp().getInt("MAX_FUEL_PER_LITTER", 0));
        assertTrue(loginSp().getBoolean(Global.VEHICLE_REPORTING, false));
        assertTrue(loginSp().getBoolean("new_temp", false));
        assertTrue(loginSp().getBoolean("fuel", false));
        assertTrue(loginSp().getBoolean("serv", false));
        assertEquals(View.VISIBLE, view(R.id.btn_NewVehicle).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_Submit).getVisibility());
        pick("KA01AB1234");
        // While the servicing label exists, V1 lists all three purposes.
        assertEquals("[Fuel, Servicing, Trip]", purposes());

        // a settings change without a servicing purpose lists each purpose once
        FirebaseDatabase.getInstance().getReference("masterData/B1/G1/vehicle/label/serv").removeValue();
        // The screen takes in the removed label without restarting; the search is then reopened
        // and V1 picked again to rebuild the purpose list.
        idle(300);
        click(R.id.img_Show_Vehicle_Search);
        pick("KA01AB1234");
        assertEquals("[Fuel, Trip]", purposes());
    }

    private String purposes() {
        // Reads the purpose texts in display order, so the assertions also check their order.
        ViewGroup options = view(R.id.ll_options);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            names.add(((CheckBox) ((ViewGroup) options.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return names.toString();
    }

    @Test
    public void startingAJourneyWritesTheOpenJourneyMonthMarkerAndHRef() throws IOException {
        open();
        pick("KA01AB1234");
        assertEquals("Tata Ace", text(R.id.tv_vehicle_name));
        // Picking V1 prefills its last km, 12000, and shows the reporting row.
        assertEquals("12000", text(R.id.et_Km_Reading));
        assertEquals(View.VISIBLE, view(R.id.ll_Reporting).getVisibility());
        type(R.id.et_Km_Reading, "12010");
        type(R.id.et_Vehicle_Remark, "Delivery run");
        purpose("Trip").setChecked(true);
        purpose("Fuel").setChecked(true);

        // the mandatory custom field stops the save
        click(R.id.btn_Submit);
        // The error sits on the field's grandparent, the box around the EditText. J + "open" still
        // holds only J2, so nothing was written.
        assertEquals("field is mandatory...", error((View) field("Destination").getParent().getParent()));
        assertEquals(1, map(J + "open").size());

        ((EditText) field("Destination")).setText("Depot 4");
        field("Vehicle photo").performClick();
        // Clicking the photo field opens a popup menu; its first item starts the camera, which
        // photo() then answers.
        PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView items = find(menu.getContentView());
        items.performItemClick(null, 0, 0);
        photo();
        click(R.id.btn_Submit);
        assertEquals("Are you Sure?", shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
        // After saving, the screen returns to the search row.
        assertEquals(View.VISIBLE, view(R.id.ll_Vehicle_Search).getVisibility());

        Map<String, Object> open = map(J + "open");
        assertEquals(2, open.size());
        // Removing J2, the journey seeded as open, leaves only the key of the journey just
        // written.
        open.remove("J2");
        String key = open.keySet().iterator().next();
        Map<String, Object> journey = map(J + "open/" + key);
        assertEquals("V1", journey.get("id"));
        assertEquals("Tata Ace", journey.get("nm"));
        assertEquals("KA01AB1234", journey.get("reg"));
        // The typed km is stored as a number: "12010" becomes 12010L.
        assertEquals(12010L, journey.get("stKm"));
        assertEquals("Diesel", journey.get("fTyp"));
        assertEquals("Delivery run", journey.get("rmks"));
        assertEquals(false, journey.get("agg"));
        assertNotNull(journey.get("st"));
        // There is no rTm because the reporting box was left unchecked; st marks the start.
        assertNull(journey.get("rTm"));
        assertEquals(Map.of("trip", "Trip", "fuel", "Fuel"), journey.get("pu"));
        // Custom-field values are stored under the field's id inside the journey, with the field
        // name beside the value.
        assertEquals("Depot 4", map(J + "open/" + key + "/-Nkmfield00000000001").get("val"));
        assertEquals("Vehicle photo", map(J + "open/" + key + "/-Nkmfield00000000003").get("nm"));
        // The photo value becomes an http URL only once the upload finishes, hence settle() first.
        settle();
        assertTrue(((String) value(J + "open/" + key + "/-Nkmfield00000000003/val")).startsWith("http"));
        // The month segment is CommonMethods.getOnlyMonth of the current time, and the same value
        // appears as dt in hRef.
        long month = CommonMethods.getOnlyMonth(System.currentTimeMillis());
        assertEquals(true, value(J + month + "/" + key + "/opn"));
        assertNotNull(value(J + month + "/" + key + "/st"));
        assertEquals(Map.of("dt", month, "ref", key), value("vehicle/B1/G1/V1/hRef"));
        assertEquals(12010L, value("vehicle/B1/G1/V1/km"));
        // The save also sets this device's sync flag to false.
        assertEquals(false, value("device/B1/entryTools/dev1/sync"));

        // the History tab lists it beside the journey already out
        ((ViewPager) view(R.id.pager1)).setCurrentItem(1);
        idle(300);
        RecyclerView history = view(R.id.rv_vehicle_history);
        // RecyclerView creates no child rows until it is measured and laid out, so without these
        // two calls getChildAt would return null.
        history.measure(0, 0);
        history.layout(0, 0, 480, 2000);
        // Two rows: the journey just started comes first, then J2, which was already out.
        assertEquals(2, history.getAdapter().getItemCount());
        View row = history.getChildAt(0);
        assertEquals("Tata Ace", ((TextView) row.findViewById(R.id.tv_adapter_vehicle_name)).getText().toString());
        assertEquals(CommonMethods.getDate((Long) journey.get("st"), "d MMM @ h:mm a"),
                ((TextView) row.findViewById(R.id.tv_adapter_TD)).getText().toString());
        View out = history.getChildAt(1);
        assertEquals("KA02CD5678", ((TextView) out.findViewById(R.id.tv_adapter_vehicle_number)).getText().toString());
        assertEquals("Mohan", ((TextView) out.findViewById(R.id.tv_adapter_vehicle_driver)).getText().toString());
        // the row that showed Mohan, recycled for the journey without a driver
        RecyclerView.ViewHolder recycled = history.getChildViewHolder(out);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) history.getAdapter()).onBindViewHolder(recycled, 0);
        // After the rebind the driver text must be empty, not the name left over from the earlier
        // bind.
        assertEquals("", ((TextView) out.findViewById(R.id.tv_adapter_vehicle_driver)).getText().toString());
    }

    /**
     * Depth-first search for the first ListView, used to reach the list inside the popup menu.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the search box and waits for the dropdown's filter to answer. */
    private ListAdapter search(String typed) {
        ExtendedEditText search = view(R.id.et_Search_Vehicle);
        search.setText(typed);
        settle();
        return search.getAdapter();
    }

    @Test
    public void searchMatchesNameOrRegAndAnExpiredDocumentWarnsAndBlocks() {
        open();
        ListAdapter found = search("van");
        // Matching ignores case: "van" finds one vehicle through its name, and "ka0" finds all
        // three regs.
        assertEquals(1, found.getCount());
        assertEquals("KA03EF9012", ((VehicleModel) found.getItem(0)).getReg());
        found = search("ka0");
        assertEquals(3, found.getCount());

        // the earliest expired document is named; with permit_block OK drops the vehicle
        pick("KA03EF9012");
        assertEquals("Insurance Expired", shadowOf(dialog()).getMessage().toString());
        // With permit_block on, OK clears the selection and shows the search again.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", text(R.id.tv_vehicle_name));
        assertEquals(View.VISIBLE, view(R.id.ll_Vehicle_Search).getVisibility());

        // without it the vehicle stays selected
        FirebaseDatabase.getInstance().getReference("masterData/B1/G1/vehicle/pbl").setValue(false);
        // Setting pbl to false turns the block off while the screen stays open, so OK now keeps
        // the vehicle.
        idle(300);
        pick("KA03EF9012");
        assertEquals("Insurance Expired", shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Old Van", text(R.id.tv_vehicle_name));

        // a vehicle whose documents are valid shows no warning
        ShadowAlertDialog.reset();
        pick("KA01AB1234");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void submitBeforeChoosingAVehicleDoesNothing() {
        open();
        click(R.id.btn_Submit);
        // Neither a confirmation nor any write follows, and open still holds only J2.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, map(J + "open").size());
    }

    @Test
    public void aVehicleChangedWithAKmFieldWithoutValueStaysListed() {
        open();
        // Gives V1's km field a name without touching its value; the vehicle must still be listed
        // and show its km of 12000.
        FirebaseDatabase.getInstance().getReference("vehicle/B1/G1/V1/f/km/nm").setValue("Km");
        idle(300);
        pick("KA01AB1234");
        assertEquals("12000", text(R.id.et_Km_Reading));
    }

    @Test
    public void aReportedArrivalIsStartedLater() {
        open();
        pick("KA01AB1234");
        ((EditText) field("Destination")).setText("Dock 2");
        ((CheckBox) view(R.id.cb_Reporting)).setChecked(true);
        // With reporting checked, the first save records an arrival: rTm is stored with no st, and
        // hRef carries rTm as well.
        click(R.id.btn_Submit);
        answer(DialogInterface.BUTTON_POSITIVE);
        Map<String, Object> open = map(J + "open");
        open.remove("J2");
        String key = open.keySet().iterator().next();
        Map<String, Object> journey = map(J + "open/" + key);
        Long reported = (Long) journey.get("rTm");
        assertNotNull(reported);
        assertNull(journey.get("st"));
        long month = CommonMethods.getOnlyMonth(System.currentTimeMillis());
        assertEquals(Map.of("dt", month, "ref", key, "rTm", reported), value("vehicle/B1/G1/V1/hRef"));

        // Picking the reported vehicle again shows the box checked, disabled and relabelled, along
        // with the arrival time and the Destination saved with it.
        pick("KA01AB1234");
        CheckBox reporting = view(R.id.cb_Reporting);
        assertTrue(reporting.isChecked());
        assertFalse(reporting.isEnabled());
        assertEquals("Reported", reporting.getText().toString());
        assertEquals(CommonMethods.getDate(reported, "@ d MMM hh:mm a"), text(R.id.tv_ReportingTime));
        assertEquals("Dock 2", ((EditText) field("Destination")).getText().toString());
        type(R.id.et_Km_Reading, "12005");
        // The second save starts the journey under the same key: st is added, rTm is kept, the new
        // km replaces stKm and hRef drops rTm.
        click(R.id.btn_Submit);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());

        journey = map(J + "open/" + key);
        assertNotNull(journey.get("st"));
        assertEquals(reported, journey.get("rTm"));
        assertEquals(12005L, journey.get("stKm"));
        assertEquals("Dock 2", map(J + "open/" + key + "/-Nkmfield00000000001").get("val"));
        assertEquals(Map.of("dt", month, "ref", key), value("vehicle/B1/G1/V1/hRef"));
        assertEquals(true, value(J + month + "/" + key + "/opn"));
    }

    @Test
    public void endingAJourneyWritesTheClosedRecordAndRemovesTheOpenOne() throws IOException {
        open();
        pick("KA02CD5678");
        // V2 is out on J2 from 20000 km. Its Fuel and Servicing purposes come pre-checked, Trip is
        // hidden, and the fuel and servicing inputs are shown.
        assertEquals("KMs :20000", text(R.id.tv_Previous_Km));
        assertTrue(purpose("Fuel").isChecked());
        assertTrue(purpose("Servicing").isChecked());
        assertEquals(View.GONE, purpose("Trip").getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_ptr_Reading).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_Servicing_Amount).getVisibility());
        type(R.id.et_Km_Reading, "20120");
        type(R.id.et_Ptr_Ltr_Reading, "20");
        type(R.id.et_Ptr_Ltr_Amount, "1800");
        type(R.id.et_Servicing_Amount, "2500");
        // Adds one fuel slip photo, which is uploaded later and lands under img/fuel/0 of the
        // closed record.
        click(R.id.btn_addSlip_Patrol_Vehicle);
        photo();
        assertEquals(1, ((RecyclerView) view(R.id.rv_Slip_Patrol_Vehicle)).getAdapter().getItemCount());
        click(R.id.btn_Submit);
        assertEquals("Are you Sure?", shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());

        // The closed record is read under the seeded month segment.
        Map<String, Object> closed = map(J + "1704047400000/J2");
        assertEquals(20120L, closed.get("endKm"));
        // tKm is endKm minus the starting km: 20120 - 20000 = 120.
        assertEquals(120.0, ((Number) closed.get("tKm")).doubleValue(), 0);
        assertEquals(20.0, ((Number) closed.get("fLtr")).doubleValue(), 0);
        assertEquals(1800.0, ((Number) closed.get("fAmt")).doubleValue(), 0);
        assertEquals(2500.0, ((Number) closed.get("sAmt")).doubleValue(), 0);
        assertEquals(1704100000000L, closed.get("st"));
        assertNotNull(closed.get("end"));
        // opn is gone from the closed record, while st keeps the seeded start value.
        assertNull(closed.get("opn"));
        assertEquals("Bolero", closed.get("nm"));
        assertEquals(Map.of("fuel", "Fuel", "serv", "Servicing", "trip", "Trip"), closed.get("pu"));
        // Ending removes the open record and the vehicle's hRef, stores the end km as the
        // vehicle's km value and adds an entry under vehicleHis.
        assertNull(value(J + "open/J2"));
        assertNull(value("vehicle/B1/G1/V2/hRef"));
        assertEquals(20120L, value("vehicle/B1/G1/V2/f/km/val"));
        assertNotNull(value(J + "vehicleHis/V2/J2"));
        // The slip upload takes longer than the save, hence the long idle before its URL is
        // checked.
        idle(2000);
        assertNotNull(value(J + "1704047400000/J2/img/fuel/0"));
        // The History tab no longer lists J2, which was the only open journey.
        assertEquals(0, ((RecyclerView) view(R.id.rv_vehicle_history)).getAdapter().getItemCount());

        // the next journey ended keeps only its own purposes
        Map<String, Object> next = new HashMap<>();
        // Seeds J3 as a start would have left it: an open record with fuel as its only purpose, a
        // month marker with opn, and V1's hRef pointing at it.
        next.put(J + "open/J3", Map.of("id", "V1", "nm", "Tata Ace", "reg", "KA01AB1234", "stKm", 12000L,
                "st", 1704100000000L, "fTyp", "Diesel", "pu", Map.of("fuel", "Fuel")));
        next.put(J + "1704047400000/J3", Map.of("opn", true, "st", 1704100000000L));
        next.put("vehicle/B1/G1/V1/hRef", Map.of("dt", 1704047400000L, "ref", "J3"));
        // The three paths are passed in one call, and idle then lets the screen see them.
        FirebaseDatabase.getInstance().standInUpdate(next);
        idle(300);
        pick("KA01AB1234");
        type(R.id.et_Km_Reading, "12050");
        type(R.id.et_Ptr_Ltr_Reading, "10");
        type(R.id.et_Ptr_Ltr_Amount, "900");
        click(R.id.btn_Submit);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Map.of("fuel", "Fuel"), map(J + "1704047400000/J3").get("pu"));
    }

    @Test
    public void endingChecksShowTheirMessages() {
        open();
        pick("KA02CD5678");
        View km = view(R.id.etf_Km_Reading);
        click(R.id.btn_Submit);
        // The km reading is checked first: it must not be empty and must be above the last reading
        // of 20000.
        assertEquals("Can't be empty", error(km));
        type(R.id.et_Km_Reading, "20000");
        click(R.id.btn_Submit);
        assertEquals("Reading should be greater than last reading", error(km));
        // A rejected reading is cleared from the field.
        assertEquals("", text(R.id.et_Km_Reading));

        // over the max km: a warning first, then the fuel and servicing checks
        type(R.id.et_Km_Reading, "20600");
        click(R.id.btn_Submit);
        AlertDialog warning = dialog();
        // 20600 - 20000 = 600 exceeds the max km of 500, so the warning names the trip km. With
        // the block off, OK goes on to the other checks.
        assertEquals("Trip Km (600)", shadowOf(warning).getTitle().toString());
        assertEquals("Exceeding Max Km Range", shadowOf(warning).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the warning the checks run in order (fuel litres, fuel amount, servicing amount),
        // and each one stops the save with its own error.
        assertEquals("Can't be empty", error(view(R.id.etf_Ptr_Ltr_Reading)));
        type(R.id.et_Ptr_Ltr_Reading, "10");
        click(R.id.btn_Submit);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Can't be empty", error(view(R.id.etf_Ptr_Ltr_Amount)));
        type(R.id.et_Ptr_Ltr_Amount, "1100");
        click(R.id.btn_Submit);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Can't be empty", error(view(R.id.etf_Servicing_Amount)));
        type(R.id.et_Servicing_Amount, "700");
        click(R.id.btn_Submit);
        answer(DialogInterface.BUTTON_POSITIVE);
        // 1100 / 10 = 110 per litre exceeds the fuel price limit of 100; every earlier check
        // passes and J2 stays open.
        assertEquals("Check Fuel price", error(view(R.id.etf_Ptr_Ltr_Amount)));
        assertNotNull(value(J + "open/J2"));

        // with the block set, the warning is the end of it
        FirebaseDatabase.getInstance().getReference("masterData/B1/G1/vehicle/block").setValue(true);
        idle(300);
        // 900 / 10 = 90 per litre would pass, yet with the block set, OK on the km warning ends
        // the save.
        type(R.id.et_Ptr_Ltr_Amount, "900");
        click(R.id.btn_Submit);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Exceeding Max Km Range", shadowOf(dialog()).getMessage().toString());
        assertNotNull(value(J + "open/J2"));

        // under the limit the confirmation comes straight away
        type(R.id.et_Km_Reading, "20400");
        // 20400 - 20000 = 400 is within the max of 500, so no km warning comes before the
        // confirmation.
        click(R.id.btn_Submit);
        assertEquals("Are you Sure?", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void aTemporaryVehicleStartsAndClosesUnderTmpVeh() {
        open();
        click(R.id.btn_NewVehicle);
        // The new-vehicle button needs a number in the search box, and "KA05" is refused as
        // incomplete.
        assertEquals("please enter vehicle number", ShadowToast.getTextOfLatestToast());
        type(R.id.et_Search_Vehicle, "KA05");
        click(R.id.btn_NewVehicle);
        assertEquals("please enter full vehicle number", ShadowToast.getTextOfLatestToast());
        type(R.id.et_Search_Vehicle, "ka05mn4321");
        click(R.id.btn_NewVehicle);
        // The typed number is upper-cased and shown with a "* " prefix; there is no last km, so
        // the reading starts empty.
        assertEquals("* KA05MN4321", text(R.id.tv_vehicle_name));
        assertEquals("", text(R.id.et_Km_Reading));
        ((EditText) field("Destination")).setText("Yard");
        type(R.id.et_Km_Reading, "300");
        click(R.id.btn_Submit);
        answer(DialogInterface.BUTTON_POSITIVE);
        Map<String, Object> open = map(J + "open");
        open.remove("J2");
        String key = open.keySet().iterator().next();
        Map<String, Object> journey = map(J + "open/" + key);
        // The journey is marked tmp; nm keeps the prefix and reg does not.
        assertEquals(true, journey.get("tmp"));
        assertEquals("* KA05MN4321", journey.get("nm"));
        assertEquals("KA05MN4321", journey.get("reg"));
        assertEquals(300L, journey.get("stKm"));
        long month = CommonMethods.getOnlyMonth(System.currentTimeMillis());
        // The temporary vehicle is also stored under tmpVeh with the journey's key, holding its
        // start km and an hRef to the journey.
        Map<String, Object> tmp = map("masterData/B1/G1/vehicle/tmpVeh/" + key);
        assertEquals(Map.of("editKM", false, "km", 300L, "nm", "* KA05MN4321", "reg", "KA05MN4321",
                "hRef", Map.of("dt", month, "ref", key)), tmp);

        // the next visit lists it and closes its journey
        open();
        // open() has built a fresh activity, and pick fails unless its search list includes the
        // temporary vehicle.
        pick("KA05MN4321");
        type(R.id.et_Km_Reading, "350");
        click(R.id.btn_Submit);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
        Map<String, Object> closed = map(J + month + "/" + key);
        assertEquals(350L, closed.get("endKm"));
        // tKm is 350 - 300 = 50, and the closed record keeps tmp.
        assertEquals(50.0, ((Number) closed.get("tKm")).doubleValue(), 0);
        assertEquals(true, closed.get("tmp"));
        assertNotNull(closed.get("end"));
        assertNull(closed.get("opn"));
        assertNull(value(J + "open/" + key));
        // Closing the journey also removes the tmpVeh entry.
        assertNull(value("masterData/B1/G1/vehicle/tmpVeh/" + key));
    }

    @Test
    public void aScannedPassFillsTheStaffAndDriverFields() {
        // NFC hardware, the feature flag and an enabled adapter are all set before open(), so the
        // screen starts with NFC available.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        open();
        pick("KA01AB1234");
        scan("Escort", "#ST|9100000001|1");
        // A code the screen finds but rejects as expired leaves the field empty, while the same
        // code with a different last part fills in the name.
        assertEquals("Pass Expired...", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) field("Escort")).getText().toString());
        scan("Escort", "#ST|9100000001|2");
        assertEquals("Sunil", ((EditText) field("Escort")).getText().toString());
        // Two more codes: one the screen cannot find and one it calls invalid; each is answered
        // with a toast.
        scan("Driver", "#ST|9100000003");
        assertEquals("Record not found", ShadowToast.getTextOfLatestToast());
        scan("Driver", "#ST|9199999999");
        assertEquals("Invalid Code", ShadowToast.getTextOfLatestToast());
        // a pass read by NFC goes to the field that asked last
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[]{new NdefMessage(NdefRecord.createTextRecord("en", "#ST|9100000002"))}));
        // settle() lets the NFC intent be handled before the fields are read.
        settle();
        assertEquals("Mohan", ((EditText) field("Driver")).getText().toString());
        assertEquals("Sunil", ((EditText) field("Escort")).getText().toString());

        ((EditText) field("Destination")).setText("Depot 1");
        click(R.id.btn_Submit);
        answer(DialogInterface.BUTTON_POSITIVE);
        Map<String, Object> open = map(J + "open");
        open.remove("J2");
        String key = open.keySet().iterator().next();
        // A staff field's value is stored under the field id as a map from the pass key to the
        // name; the driver is stored under drv in the same way.
        assertEquals(Map.of("KS1", "Sunil"), map(J + "open/" + key + "/-Nkmfield00000000002").get("val"));
        assertEquals(Map.of("KD1", "Mohan"), map(J + "open/" + key + "/drv").get("val"));
    }
}

/*
 * Tests the material detail screens reached from the module's lists: a transfer received at its
 * destination, returnable entries coming back in one or more parts, and closing a read-only out
 * entry. Each test opens the module with openModule and taps a row's ll_item to reach
 * MaterialInDetails or MaterialOutDetails. It fills fields with type, sets the receiver by
 * scanning a pass code, saves and confirms, then reads the database paths the save wrote. In the
 * assertions, the a value moves from 4 to 5 per returned item, and entry-level a reads 3 after a
 * partial return and 2 once everything is received.
 */
package versionx.entryTools.material;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import versionx.entryTools.Activity.Material.MaterialActivity;
import versionx.entryTools.Activity.Material.MaterialInDetails;
import versionx.entryTools.Activity.Material.MaterialOutDetails;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MaterialDetailsTest extends MaterialTestBase {

    /**
     * Sets text on an EditText found by id under any view root, here the window's decor view.
     */
    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Lays the list out first so its rows are bound. A position beyond the bound rows makes
     * getChildAt return null, and the chained findViewById then throws NullPointerException.
     */
    private static CheckBox item(RecyclerView items, int i) {
        return laidOut(items).getChildAt(i).findViewById(R.id.dialog_row_mat_checkbox);
    }

    @Test
    public void transferIsReceivedAtTheDestination() {
        MaterialActivity module = openModule();
        // The GP-9 row is the transfer. Its details show IN as the title and the stored location
        // in the location field.
        MaterialInDetails details = open(module, row(module, R.id.in_mat_list, "GP-9").findViewById(R.id.ll_item), MaterialInDetails.class);
        assertEquals("IN", details.getSupportActionBar().getTitle());
        assertEquals("Store 2", ((TextView) details.findViewById(R.id.in_dtl_ed_location)).getText().toString());
        View screen = details.getWindow().getDecorView();
        type(screen, R.id.in_dtl_ed_ref_no, "DC-9");
        type(screen, R.id.in_dtl_ed_delivredBy, "Meena");
        // a code that is no pass finds no one, not even a person without a mobile
        FirebaseDatabase.getInstance().standInUpdate(Collections.singletonMap("access/B1/G1/MSX",
                (Object) Map.of("act", true, "f", Map.of("nm", Map.of("val", "No Mobile")))));
        scan(details, details.findViewById(R.id.in_dtl_ed_receiver_nm), "not-a-pass");
        assertEquals("", ((TextView) details.findViewById(R.id.in_dtl_ed_receiver_nm)).getText().toString());
        // A #ST| code does resolve. It becomes MS1, the single entry of ret/p after saving.
        scan(details, details.findViewById(R.id.in_dtl_ed_receiver_nm), "#ST|9876500001");
        // The item rows are bound before saving, so the save sees them laid out.
        laidOut(details.findViewById(R.id.in_dtl_recycler_view));
        details.findViewById(R.id.img_in_dtl_action_save).performClick();
        confirm();

        // value returns Object, so the ret node is cast to a map to read several fields.
        Map<String, Object> ret = (Map<String, Object>) value("material/B1/sync/S12/TR1/ret");
        assertEquals("DC-9", ret.get("inv"));
        assertEquals("Meena", ret.get("delBy"));
        assertEquals("[{id=MS1, nm=Ravi}]", ret.get("p").toString());
        // The entry and its first item both reach a = 2. Item 0's dt equals ret's dt, so one
        // timestamp is shared by the whole save.
        assertEquals(2L, value("material/B1/sync/S12/TR1/a"));
        assertEquals(2L, value("material/B1/sync/S12/TR1/mat/0/a"));
        assertEquals(ret.get("dt"), value("material/B1/sync/S12/TR1/mat/0/dt"));
        // The destination's materialLoc index records S12 as p.
        assertEquals("S12", value("materialLoc/B1/L1/in/TR1/p"));
        assertTrue(details.isFinishing());
    }

    @Test
    public void returnableInGoesBackInParts() {
        // The Firestore alert RI1 exists before the save, so the test can check that it survives a
        // partial return and is removed once every item is back.
        FirebaseFirestore.getInstance().collection("alerts").document("RI1").set(Collections.<String, Object>singletonMap("typ", "in"));
        MaterialActivity module = openModule();
        MaterialOutDetails details = open(module, row(module, R.id.returnable_mat_list, "INV-R").findViewById(R.id.ll_item), MaterialOutDetails.class);
        assertEquals("RETURNABLE IN", details.getSupportActionBar().getTitle());
        View screen = details.getWindow().getDecorView();
        type(screen, R.id.ed_gate_pass, "GP-77");
        type(screen, R.id.ed_out_takenBy, "Raju");
        scan(details, details.findViewById(R.id.out_dtl_ed_receiver_nm), "#ST|9876500001");
        RecyclerView items = details.findViewById(R.id.recycler_view);
        // Only item 0 is checked. After saving, item 0 is at 5, item 1 stays at 4 and the entry's
        // a is 3.
        item(items, 0).setChecked(true);
        details.findViewById(R.id.img_out_dtl_action_save).performClick();
        confirm();

        assertEquals(3L, value("material/B1/sync/L1/RI1/a"));
        assertEquals(5L, value("material/B1/sync/L1/RI1/mat/0/a"));
        assertEquals(4L, value("material/B1/sync/L1/RI1/mat/1/a"));
        Map<String, Object> ret = (Map<String, Object>) value("material/B1/sync/L1/RI1/ret");
        assertEquals("GP-77", ret.get("gpn"));
        assertEquals("Raju", ret.get("gvn"));
        // Each return is also logged under rDate, keyed by ret's dt, with its own gate pass.
        assertEquals("GP-77", value("material/B1/sync/L1/RI1/rDate/" + ret.get("dt") + "/gpn"));
        assertEquals("L1", value("materialLoc/B1/L1/ret/RI1/p"));
        assertTrue(MaterialInTest.alertExists("RI1"));

        // the rest comes back later (the row now shows the return's gate pass): the first item is
        // shown as already returned
        details = open(module, row(module, R.id.returnable_mat_list, "GP-77").findViewById(R.id.ll_item), MaterialOutDetails.class);
        // An item already returned comes back checked and disabled, so it cannot be returned
        // twice.
        assertTrue(item(details.findViewById(R.id.recycler_view), 0).isChecked());
        assertFalse(item(details.findViewById(R.id.recycler_view), 0).isEnabled());
        type(details.getWindow().getDecorView(), R.id.ed_gate_pass, "GP-78");
        type(details.getWindow().getDecorView(), R.id.ed_out_takenBy, "Raju");
        // A code with a third field resolves to MS2, and that receiver replaces ret/p.
        scan(details, details.findViewById(R.id.out_dtl_ed_receiver_nm), "#ST|9876500002|A7");
        item(details.findViewById(R.id.recycler_view), 1).setChecked(true);
        details.findViewById(R.id.img_out_dtl_action_save).performClick();
        confirm();
        // With item 1 at 5 as well, every item is back, the entry's a becomes 5 and the alert is
        // removed.
        assertEquals(5L, value("material/B1/sync/L1/RI1/a"));
        assertEquals(5L, value("material/B1/sync/L1/RI1/mat/1/a"));
        assertEquals("[{id=MS2, nm=Meena}]", value("material/B1/sync/L1/RI1/ret/p").toString());
        assertFalse(MaterialInTest.alertExists("RI1"));
    }

    @Test
    public void returnableOutComesBackIn() {
        // RO1 gets a second item at index 1 with a = 1, so the return can be done in two parts.
        Map<String, Object> generator = new HashMap<>();
        generator.put("material/B1/sync/L1/RO1/mat/1", Map.of("nm", "Generator", "qty", "10", "a", 1L));
        FirebaseDatabase.getInstance().standInUpdate(generator);
        MaterialActivity module = openModule();
        MaterialInDetails details = open(module, row(module, R.id.returnable_mat_list, "GP-R").findViewById(R.id.ll_item), MaterialInDetails.class);
        assertEquals("RETURNABLE OUT", details.getSupportActionBar().getTitle());
        View screen = details.getWindow().getDecorView();
        // Saving with nothing filled sets "Can't be empty" on all three fields and writes nothing.
        details.findViewById(R.id.img_in_dtl_action_save).performClick();
        for (int id : new int[]{R.id.in_dtl_ed_ref_no, R.id.in_dtl_ed_delivredBy, R.id.in_dtl_ed_receiver_nm}) {
            assertEquals("Can't be empty", ((EditText) screen.findViewById(id)).getError());
        }
        type(screen, R.id.in_dtl_ed_ref_no, "DC-R");
        type(screen, R.id.in_dtl_ed_delivredBy, "Dan");
        scan(details, details.findViewById(R.id.in_dtl_ed_receiver_nm), "#ST|9876500001");
        RecyclerView items = details.findViewById(R.id.in_dtl_recycler_view);
        laidOut(items);
        // All fields are filled but no item is checked, so the save stops with a toast.
        details.findViewById(R.id.img_in_dtl_action_save).performClick();
        assertEquals("Please select atleast one material!", ShadowToast.getTextOfLatestToast());
        item(items, 0).setChecked(true);
        details.findViewById(R.id.img_in_dtl_action_save).performClick();
        confirm();

        // Only item 0 is returned, so the entry is at 3 and item 0 at 5.
        assertEquals(3L, value("material/B1/sync/L1/RO1/a"));
        assertEquals(5L, value("material/B1/sync/L1/RO1/mat/0/a"));
        assertEquals("DC-R", value("material/B1/sync/L1/RO1/ret/inv"));
        assertEquals("L1", value("materialLoc/B1/L1/ret/RO1/p"));

        // the rest comes back later: all items are back, so the entry is received
        details = open(module, row(module, R.id.returnable_mat_list, "GP-R").findViewById(R.id.ll_item), MaterialInDetails.class);
        screen = details.getWindow().getDecorView();
        type(screen, R.id.in_dtl_ed_ref_no, "DC-R2");
        type(screen, R.id.in_dtl_ed_delivredBy, "Dan");
        scan(details, details.findViewById(R.id.in_dtl_ed_receiver_nm), "#ST|9876500001");
        item(details.findViewById(R.id.in_dtl_recycler_view), 1).setChecked(true);
        details.findViewById(R.id.img_in_dtl_action_save).performClick();
        confirm();
        assertEquals(5L, value("material/B1/sync/L1/RO1/mat/1/a"));
        // Item 1 is back too, so the entry's a becomes 2, the same received value the transfer
        // reached.
        assertEquals(2L, value("material/B1/sync/L1/RO1/a"));
    }

    @Test
    public void outEntryIsReadOnlyAndCloses() {
        MaterialActivity module = openModule();
        MaterialOutDetails details = open(module, row(module, R.id.out_mat_list, "GP-1").findViewById(R.id.ll_item), MaterialOutDetails.class);
        assertEquals("OUT", details.getSupportActionBar().getTitle());
        // An out entry is read-only: save is hidden and the gate pass field is disabled.
        assertEquals(View.GONE, details.findViewById(R.id.img_out_dtl_action_save).getVisibility());
        assertFalse(details.findViewById(R.id.ed_gate_pass).isEnabled());
        // Closing removes the entry from sync and from the materialLoc index, and files it under a
        // month bucket. The month is computed from one minute before now.
        shadowOf(details).clickMenuItem(R.id.action_close);
        confirm();
        assertNull(value("material/B1/sync/L1/OUT1"));
        assertNotNull(value("material/B1/" + CommonMethods.getOnlyMonth(System.currentTimeMillis() - 60000) + "/OUT1/gpn"));
        assertNull(value("materialLoc/B1/L1/out/OUT1"));
        assertEquals("Successfully Closed!", ShadowToast.getTextOfLatestToast());
    }
}

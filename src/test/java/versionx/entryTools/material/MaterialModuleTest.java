/*
 * Tests the material module's entry points and list screen. A MainActivity tile asks for a
 * location and opens MaterialActivity. Opening MaterialActivity copies group settings into the
 * login preferences and moves stale entries to their month node. The tests also cover its In, Out
 * and Returnable lists with search, and its menu actions. Rows are read back as "number location
 * [type]" strings: order keeps the on-screen order, and rows sorts a copy so assertions do not
 * depend on display order.
 */
package versionx.entryTools.material;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.database.FirebaseDatabase;

import versionx.entryTools.Activity.MainActivity;
import versionx.entryTools.Activity.Material.GatePassActivity;
import versionx.entryTools.Activity.Material.MaterialActivity;
import versionx.entryTools.adapter.InOutAdapter;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MaterialModuleTest extends MaterialTestBase {

    /**
     * Sorted, "GP-9 ..." comes before "INV-1 ...", so the expected strings are written in
     * alphabetical order.
     */
    static List<String> rows(RecyclerView list) {
        List<String> rows = order(list);
        Collections.sort(rows);
        return rows;
    }

    /** The rows, top to bottom. */
    private static List<String> order(RecyclerView list) {
        // A RecyclerView creates child views only after measure and layout; without this call
        // getChildCount would be 0.
        laidOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView type = row.findViewById(R.id.tv_type);
            // The type label is appended only when tv_type is visible; returnable rows give
            // strings such as "GP-R <location> OUT".
            rows.add(((TextView) row.findViewById(R.id.dc_no_veh)).getText() + " " + ((TextView) row.findViewById(R.id.mat_loc_nm)).getText()
                    + (type.getVisibility() == View.VISIBLE ? " " + type.getText() : ""));
        }
        return rows;
    }

    @Test
    public void tileAsksForTheLocationAndOpensTheModule() {
        signedIn();
        Map<String, Object> tools = new HashMap<>();
        // Turns on the mat tool for group G1 so that its tile appears on the main screen.
        tools.put("biz/B1/grp/G1/app/tools/mat", true);
        FirebaseDatabase.getInstance().standInUpdate(tools);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        RecyclerView tiles = laidOut(main.findViewById(R.id.rv_modules));
        View tile = null;
        // Only the first tile with the label is kept, and a null tile at the click below would
        // throw NullPointerException.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // "mat" comes before "mats", which has the same label
            if (tile == null && "MATERIAL TRACK".equals(((TextView) tiles.getChildAt(i).findViewById(R.id.tv_module_name)).getText().toString()))
                tile = tiles.getChildAt(i);
        }
        tile.performClick();
        idle(500);
        // two locations: the user picks one from a list
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < choose.getListView().getCount(); i++) names.add(choose.getListView().getItemAtPosition(i));
        assertEquals("[Store 1, Store 2]", names.toString());
        shadowOf(choose.getListView()).performItemClick(1);
        idle(200);
        // The choice is written to the device node and to the preferences before MaterialActivity
        // starts.
        assertEquals("L2", value("device/B1/entryTools/dev1/locId"));
        assertEquals("Store 2", loginSp().getString("locNm", ""));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MaterialActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Mat", next.getStringExtra("menuSelected"));
    }

    @Test
    public void openingMirrorsSettingsAndClosesStaleEntries() {
        MaterialActivity activity = openModule();
        assertEquals("Store 1", activity.getSupportActionBar().getTitle());
        // Group settings are copied into the login preferences when the module opens.
        assertEquals(true, loginSp().getBoolean("itemWise", false));
        assertEquals(30, loginSp().getInt("material_edit_time", 0));
        assertEquals(48L, loginSp().getLong("material_auto_out_hours", 0));
        // OLD1 (in, a=2, years old) is moved to its month; RI1 (returnable still out, a=4) stays.
        assertNull(value("material/B1/sync/L1/OLD1"));
        assertNull(value("materialLoc/B1/L1/in/OLD1"));
        // OLD1 is re-filed under the month of its old date, 1600000000000 ms.
        assertEquals("INV-OLD", value("material/B1/" + CommonMethods.getOnlyMonth(1600000000000L) + "/OLD1/inv"));
        // TR2, a transfer received here years ago, is closed once the In list reads it
        assertNull(value("material/B1/sync/S12/TR2"));
        assertNull(value("materialLoc/B1/L1/in/TR2"));
        assertNull(value("materialLoc/B1/L2/out/TR2"));
        // TR2's received part, with its ret/inv, is kept in its month node.
        assertEquals("DC-8", value("material/B1/" + CommonMethods.getOnlyMonth(1600000000000L) + "/TR2/ret/inv"));
        // TR1 is recent, and RI1 is a returnable that is still out, so neither is moved.
        assertNotNull(value("material/B1/sync/S12/TR1"));
        assertNotNull(value("material/B1/sync/L1/RI1"));
        assertNotNull(value("materialLoc/B1/L1/ret/RI1"));
    }

    @Test
    public void tabsListInOutAndReturnableEntriesWithSearch() {
        MaterialActivity activity = openModule();
        RecyclerView in = activity.findViewById(R.id.in_mat_list);
        // The In tab lists a transfer from Store 2 next to a supplier entry.
        assertEquals("[GP-9 Store 2 Transfer, INV-1 Acme Supplies]", rows(in).toString());
        List<String> order = order(in);
        assertEquals("[GP-1 Acme Supplies]", rows(activity.findViewById(R.id.out_mat_list)).toString());
        assertEquals("[GP-R Acme Supplies OUT, INV-R Acme Supplies IN]", rows(activity.findViewById(R.id.returnable_mat_list)).toString());

        // what the search view's query listener does with the typed text
        ((InOutAdapter) in.getAdapter()).getFilter().filter("gp-9");
        idle(200);
        assertEquals("[GP-9 Store 2 Transfer]", rows(in).toString());
        // a cleared search shows the list in its own order again
        ((InOutAdapter) in.getAdapter()).getFilter().filter("");
        idle(200);
        // An empty query brings back the same order as before filtering, not the sorted order.
        assertEquals(order, order(in));
    }

    @Test
    public void menuOpensGatePassAndAddsALocation() {
        MaterialActivity activity = openModule();
        // The gate-pass menu item only starts GatePassActivity.
        shadowOf(activity).clickMenuItem(R.id.menu_mat_gatePass);
        Intent gatePass = shadowOf(activity).getNextStartedActivity();
        assertEquals(GatePassActivity.class.getName(), gatePass.getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_mat_addLoc);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.dialog_ed_loc);
        ((Button) dialog.findViewById(R.id.dialog_loc_btn_done)).performClick();
        assertEquals("Can't be empty", name.getError());
        name.setText("Yard");
        ((Button) dialog.findViewById(R.id.dialog_loc_btn_done)).performClick();
        idle(200);
        // A valid name closes the dialog and adds a location node, giving three children under
        // materialLoc/B1.
        assertEquals(false, dialog.isShowing());
        Map<String, Object> locations = (Map<String, Object>) value("materialLoc/B1");
        assertEquals(3, locations.size());
    }
}

/*
 * Robolectric tests of the material-in screen, opened as a blank new entry at location L1. Each
 * test builds the activity through openNew and fills its fields. The base-class helpers drive
 * staff-pass scans, the camera and the confirm dialog. The test then taps save and checks either
 * the validation messages or the nodes written under material, materialLoc and the Firestore
 * alerts collection. A saved entry is found as the one key under material/B1/sync/L1 that is not
 * among the seeded IN1, OLD1, OUT1, RI1 and RO1.
 */
package versionx.entryTools.material;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import versionx.entryTools.Activity.Material.MaterialInActivity;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MaterialInTest extends MaterialTestBase {

    /**
     * atStore1 has to run before the activity is built, because it writes the login preferences
     * and refreshes the seeded dates that the screen reads during setup; the idle lets those first
     * reads settle before any view is touched.
     */
    private MaterialInActivity openNew() {
        atStore1();
        MaterialInActivity activity = Robolectric.buildActivity(MaterialInActivity.class,
                new Intent(context, MaterialInActivity.class).putExtra("new", true)).setup().get();
        idle(500);
        return activity;
    }

    /**
     * Sets the text straight on the view; the cast throws ClassCastException if the id belongs to
     * a view that is not an EditText.
     */
    private static void type(MaterialInActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads alerts/{key} from Firestore, idles so the task can complete, then reports whether the
     * document exists; getResult throws if the task is unfinished or failed, so the idle must come
     * first. MaterialOutTest also uses this.
     */
    static boolean alertExists(String key) {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("alerts").document(key).get();
        idle(100);
        return read.getResult().exists();
    }

    @Test
    public void recordsAReturnableMaterialIn() throws Exception {
        MaterialInActivity activity = openNew();
        type(activity, R.id.in_mat_ed_ref_no, "INV-77");
        type(activity, R.id.in_ed_location, "Acme Supplies");
        type(activity, R.id.in_ed_delivredBy, "Raju");
        AutoCompleteTextView receiver = activity.findViewById(R.id.in_ed_receiver_nm);
        // A scan of a known pass fills the receiver field with that staff member's name.
        scan(activity, receiver, "#ST|9876500001");
        assertEquals("Ravi", receiver.getText().toString());
        // A second pass scan adds another person; the saved to/p list holds both, in scan order
        // (MS1 then MS2).
        scan(activity, receiver, "#ST|9876500002|A7");
        type(activity, R.id.in_ed_material_nm, "Cement");
        type(activity, R.id.in_ed_qty, "5");
        // The add button appends an item row; the list must be laid out before child 0 exists to
        // be edited.
        activity.findViewById(R.id.in_iv_add).performClick();
        RecyclerView rows = laidOut(activity.findViewById(R.id.in_recycler_view));
        ((EditText) rows.getChildAt(0).findViewById(R.id.ed_material_nm)).setText("Steel");
        ((EditText) rows.getChildAt(0).findViewById(R.id.ed_qty)).setText("2");
        ((CheckBox) activity.findViewById(R.id.cb_in_returnable)).setChecked(true);
        // Ticking returnable is what makes the return-date field appear.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.in_ed_ret_dt).getVisibility());
        type(activity, R.id.in_ed_note, "Keep dry");
        // The first EditText inside the custom-fields container; its value is stored under the
        // entry as MF1/val.
        find(activity.findViewById(R.id.ll_materialIn_customFields), EditText.class).setText("KA-01");
        takePhoto(activity, R.id.img_in_action_camera);
        // The captured photo shows as the single item in the photo list before saving.
        assertEquals(1, laidOut(activity.findViewById(R.id.recycleList)).getAdapter().getItemCount());

        activity.findViewById(R.id.img_in_action_save).performClick();
        // Saving only asks for confirmation; the write happens after confirm taps yes and idles.
        confirm();

        // Only keys known to exist beforehand are excluded, so the returned key is the entry this
        // save created.
        String key = newKey("material/B1/sync/L1", "IN1", "OLD1", "OUT1", "RI1", "RO1");
        Map<String, Object> entry = (Map<String, Object>) value("material/B1/sync/L1/" + key);
        assertEquals("INV-77", entry.get("inv"));
        assertEquals("dev1", entry.get("devId"));
        assertEquals("ret", entry.get("typ"));
        // Returnable entries carry typ "ret" and a=4; each item row repeats the same a value, as
        // the mat/1/a check shows.
        assertEquals(4L, entry.get("a"));
        assertEquals(true, entry.get("in"));
        // TreeMap sorts the keys so the string is stable; id MV1 with v=true shows the typed
        // supplier was matched to a vendor record.
        assertEquals("{delBy=Raju, id=MV1, nm=Acme Supplies, v=true}", new java.util.TreeMap<>((Map) entry.get("fr")).toString());
        assertEquals("[{id=MS1, nm=Ravi}, {id=MS2, nm=Meena}]", value("material/B1/sync/L1/" + key + "/to/p").toString());
        assertEquals("Keep dry", value("material/B1/sync/L1/" + key + "/to/rmks"));
        assertEquals("KA-01", value("material/B1/sync/L1/" + key + "/MF1/val"));
        // The item typed in the main fields is index 0, and the added row is index 1.
        assertEquals("Cement", value("material/B1/sync/L1/" + key + "/mat/0/nm"));
        assertEquals("2", value("material/B1/sync/L1/" + key + "/mat/1/qty"));
        assertEquals(4L, value("material/B1/sync/L1/" + key + "/mat/1/a"));
        long dt = (Long) entry.get("dt");
        // The return date must lie more than six days after dt: 6*24*3600*1000L = 518,400,000 ms;
        // the trailing L makes the sum a long.
        assertTrue((Long) entry.get("eDt") > dt + 6 * 24 * 3600 * 1000L);
        // A returnable entry is indexed under ret and not under in, with p naming the sync
        // location L1.
        assertEquals("L1", value("materialLoc/B1/L1/ret/" + key + "/p"));
        assertNull(value("materialLoc/B1/L1/in/" + key));
        // The entry is also listed under its month node, from getOnlyMonth(dt), pointing back to
        // L1.
        assertEquals("L1", value("material/B1/" + CommonMethods.getOnlyMonth(dt) + "/" + key + "/p"));
        // the photo was uploaded from the queue and its address written back
        Map<String, Object> img = (Map<String, Object>) value("material/B1/sync/L1/" + key + "/img");
        assertTrue(img.values().iterator().next().toString().startsWith("http://"));
        assertTrue(alertExists(key));
        // the form is ready for the next entry
        assertEquals("", ((EditText) activity.findViewById(R.id.in_mat_ed_ref_no)).getText().toString());
        // Clearing the form also unticks returnable, which hides the return-date field again.
        assertEquals(View.GONE, activity.findViewById(R.id.in_ed_ret_dt).getVisibility());
    }

    @Test
    public void opensWhenTheGroupHasNoItemWiseSetting() {
        // Writing null removes the group's itemWise setting before the screen opens.
        FirebaseDatabase.getInstance().standInUpdate(Collections.singletonMap("masterData/B1/G1/material/itemWise", null));
        MaterialInActivity activity = openNew();
        // taken as off: the item rows are hidden
        assertEquals(View.GONE, activity.findViewById(R.id.in_mat_ll).getVisibility());
        // The default passed is true, so a false result proves false was stored rather than the
        // default returned.
        assertEquals(false, loginSp().getBoolean("itemWise", true));
    }

    @Test
    public void checksAndPassScansShowTheirMessages() {
        MaterialInActivity activity = openNew();
        // Saving a blank form sets the same error on each of the six required fields.
        activity.findViewById(R.id.img_in_action_save).performClick();
        for (int id : new int[]{R.id.in_mat_ed_ref_no, R.id.in_ed_location, R.id.in_ed_delivredBy,
                R.id.in_ed_receiver_nm, R.id.in_ed_material_nm, R.id.in_ed_qty}) {
            assertEquals("Can't be empty", ((EditText) activity.findViewById(id)).getError());
        }
        type(activity, R.id.in_mat_ed_ref_no, "INV-78");
        type(activity, R.id.in_ed_location, "Acme Supplies");
        type(activity, R.id.in_ed_delivredBy, "Raju");
        type(activity, R.id.in_ed_receiver_nm, "Ravi");
        type(activity, R.id.in_ed_material_nm, "Cement");
        type(activity, R.id.in_ed_qty, "5");
        activity.findViewById(R.id.in_iv_add).performClick();
        // a row whose name was typed and then erased counts as empty
        RecyclerView rows = laidOut(activity.findViewById(R.id.in_recycler_view));
        ((EditText) rows.getChildAt(0).findViewById(R.id.ed_material_nm)).setText("Steel");
        ((EditText) rows.getChildAt(0).findViewById(R.id.ed_qty)).setText("2");
        ((EditText) rows.getChildAt(0).findViewById(R.id.ed_material_nm)).setText("");
        // The added row has a quantity but an erased name, so the save stops with a toast and
        // writes nothing.
        activity.findViewById(R.id.img_in_action_save).performClick();
        assertEquals("Material or Qty can't be empty", ShadowToast.getTextOfLatestToast());

        // without item-wise entry a photo is required instead
        Map<String, Object> off = Collections.singletonMap("masterData/B1/G1/material/itemWise", (Object) false);
        FirebaseDatabase.getInstance().standInUpdate(off);
        // The setting changes while the screen is open; the idle lets the screen's listener hide
        // the item rows.
        idle(200);
        assertEquals(View.GONE, activity.findViewById(R.id.in_mat_ll).getVisibility());
        // With item-wise entry off, the remaining check asks for a photo.
        activity.findViewById(R.id.img_in_action_save).performClick();
        assertEquals("Image is Mandatory!", ShadowToast.getTextOfLatestToast());

        AutoCompleteTextView receiver = activity.findViewById(R.id.in_ed_receiver_nm);
        scan(activity, receiver, "#ST|9876500002");
        // Each scan case ends in its own toast: two different expiry messages, an unknown number,
        // and a code that is not in pass form.
        assertEquals("Pass Expired...", ShadowToast.getTextOfLatestToast());
        scan(activity, receiver, "#ST|9876500003");
        assertEquals("Pass Expired!", ShadowToast.getTextOfLatestToast());
        scan(activity, receiver, "#ST|9000000000");
        assertEquals("Record Not Found", ShadowToast.getTextOfLatestToast());
        scan(activity, receiver, "not-a-pass");
        assertEquals("Invalid Record!", ShadowToast.getTextOfLatestToast());
        scan(activity, receiver, "#ST|9876500001");
        // This pass resolves to the name already typed in the field, so it is reported as a
        // duplicate.
        assertEquals("Already added", ShadowToast.getTextOfLatestToast());
        // None of the failed scans added a staff entry.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_material_in_staffEntries)).getAdapter().getItemCount());
        // Only the five seeded entries remain under the sync node, so no save got through.
        assertEquals(5, ((Map) value("material/B1/sync/L1")).size());
    }
}

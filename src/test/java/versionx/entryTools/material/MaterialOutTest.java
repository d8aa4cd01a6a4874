/*
 * Robolectric tests of the material-out screen, opened as a blank new entry at L1. They cover a
 * transfer to another own location with a second carrier read from an NFC tag, a returnable sent
 * to a vendor, and the validation checks. fill sets every required field and scans one pass for
 * the driver. The activity controller is kept so a test can deliver a new intent to the running
 * screen.
 */
package versionx.entryTools.material;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TreeMap;

import versionx.entryTools.Activity.Material.MaterialOutActivity;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MaterialOutTest extends MaterialTestBase {

    /**
     * Set by openNew; sendsATransferToALocationThatSyncs needs it to send the NFC intent through
     * newIntent.
     */
    private ActivityController<MaterialOutActivity> screen;

    private MaterialOutActivity openNew() {
        // atStore1 runs before building for the same reason as in the In tests: the screen reads
        // the preferences and seeded data on setup.
        atStore1();
        screen = Robolectric.buildActivity(MaterialOutActivity.class,
                new Intent(context, MaterialOutActivity.class).putExtra("new", true)).setup();
        idle(500);
        return screen.get();
    }

    private static void type(MaterialOutActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * to is the destination text; a name that matches an own location makes a transfer, and a
     * vendor name makes a vendor entry.
     */
    private static void fill(MaterialOutActivity activity, String to) {
        type(activity, R.id.ed_gate_pass, "GP-50");
        type(activity, R.id.ed_location, to);
        type(activity, R.id.ed_out_takenBy, "Kumar");
        scan(activity, (AutoCompleteTextView) activity.findViewById(R.id.ed_drive_nm), "#ST|9876500001");
        type(activity, R.id.ed_material_nm, "Cables");
        type(activity, R.id.ed_qty, "3");
    }

    @Test
    public void sendsATransferToALocationThatSyncs() throws Exception {
        // NFC hardware, the system feature and the adapter are all switched on so the screen
        // accepts the tag intent.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        MaterialOutActivity activity = openNew();
        fill(activity, "Store 2");
        // a second carrier taps a pass on the NFC reader
        screen.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new Parcelable[]{new NdefMessage(NdefRecord.createTextRecord("en", "#ST|9876500002|A7"))}));
        // The carrier from the tag may not appear at once; up to 20 rounds of sleep and idle wait
        // until the staff list has an item.
        for (int i = 0; i < 20 && ((RecyclerView) activity.findViewById(R.id.rv_material_out_staffEntries)).getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            idle(100);
        }
        activity.findViewById(R.id.img_out_action_save).performClick();
        confirm();

        // A transfer is stored under the S12 sync node, not under L1, so the new key is found
        // there.
        String key = newKey("material/B1/sync/S12", "TR1", "TR2");
        Map<String, Object> entry = (Map<String, Object>) value("material/B1/sync/S12/" + key);
        assertEquals("tra", entry.get("typ"));
        // A transfer carries typ "tra" and a=1, and its item rows repeat a=1.
        assertEquals(1L, entry.get("a"));
        assertEquals("GP-50", entry.get("gpn"));
        // The destination resolved to own location L2 with v=false, where a vendor match has
        // v=true.
        assertEquals("{gvn=Kumar, id=L2, nm=Store 2, v=false}", new TreeMap<>((Map) entry.get("to")).toString());
        assertEquals("L1", value("material/B1/sync/S12/" + key + "/fr/locId"));
        // Both carriers, the scanned driver and the tagged pass, are stored under fr/p.
        assertEquals("[{id=MS1, nm=Ravi}, {id=MS2, nm=Meena}]", value("material/B1/sync/S12/" + key + "/fr/p").toString());
        assertEquals(1L, value("material/B1/sync/S12/" + key + "/mat/0/a"));
        // indexed as out here and as in at the destination, both pointing at the shared sync node
        assertEquals("S12", value("materialLoc/B1/L1/out/" + key + "/p"));
        assertEquals("S12", value("materialLoc/B1/L2/in/" + key + "/p"));
        assertEquals("S12", value("material/B1/" + CommonMethods.getOnlyMonth((Long) entry.get("dt")) + "/" + key + "/p"));
        // A successful save clears the form.
        assertEquals("", ((EditText) activity.findViewById(R.id.ed_gate_pass)).getText().toString());
    }

    @Test
    public void sendsAReturnableToAVendorWithAReturnAlert() {
        MaterialOutActivity activity = openNew();
        fill(activity, "Acme Supplies");
        ((CheckBox) activity.findViewById(R.id.radio_returnable)).setChecked(true);
        activity.findViewById(R.id.img_out_action_save).performClick();
        confirm();

        String key = newKey("material/B1/sync/L1", "IN1", "OLD1", "OUT1", "RI1", "RO1");
        Map<String, Object> entry = (Map<String, Object>) value("material/B1/sync/L1/" + key);
        assertEquals("ret", entry.get("typ"));
        // The vendor is flagged with to/v=true, and the entry is marked out.
        assertEquals(true, entry.get("out"));
        assertEquals(true, value("material/B1/sync/L1/" + key + "/to/v"));
        assertTrue((Long) entry.get("eDt") > (Long) entry.get("dt"));
        // A returnable to a vendor is indexed only under ret, and no index node is made under the
        // vendor id.
        assertEquals("L1", value("materialLoc/B1/L1/ret/" + key + "/p"));
        assertNull(value("materialLoc/B1/L1/out/" + key));
        assertNull(value("materialLoc/B1/MV1"));
        // A return alert document is written under the entry's key.
        assertTrue(MaterialInTest.alertExists(key));
    }

    @Test
    public void checksShowTheirMessages() {
        MaterialOutActivity activity = openNew();
        // A blank save sets "Can't be empty" on each of the six required fields.
        activity.findViewById(R.id.img_out_action_save).performClick();
        for (int id : new int[]{R.id.ed_gate_pass, R.id.ed_location, R.id.ed_out_takenBy, R.id.ed_drive_nm,
                R.id.ed_material_nm, R.id.ed_qty}) {
            assertEquals("Can't be empty", ((EditText) activity.findViewById(id)).getError());
        }
        fill(activity, "Acme Supplies");
        // a blank extra item row stops the save
        activity.findViewById(R.id.iv_add).performClick();
        activity.findViewById(R.id.img_out_action_save).performClick();
        assertEquals("Material or Qty can't be empty", ShadowToast.getTextOfLatestToast());
        // Only the five seeded entries remain under L1.
        assertEquals(5, ((Map) value("material/B1/sync/L1")).size());
    }
}

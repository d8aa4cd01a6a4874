/*
 * Robolectric tests cover the asset screen. An asset is looked up by a typed or scanned code,
 * staff and a location are assigned, an IN or OUT status is set and the asset is saved. The tests
 * then read the stored node asset/B1/G1/A1 and the latest toast. Helpers wrap the screen's
 * controls: open() waits for the locations, search() and scan() feed a code, and pickStaff() and
 * pickLocation() fill the form.
 */
package versionx.entryTools.asset;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import versionx.entryTools.Activity.Asset.AssetActivity;
import versionx.entryTools.AppTestBase;
import versionx.entryTools.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AssetTest extends AppTestBase {

    /** The Asset tile's start (ModuleListAdapter.onClickAsset), once the locations have arrived. */
    private AssetActivity open() throws InterruptedException {
        signedIn();
        loginSp().edit().putBoolean("asset", true).apply();
        AssetActivity a = Robolectric.buildActivity(AssetActivity.class, new Intent(context, AssetActivity.class)).setup().get();
        Spinner locations = a.findViewById(R.id.asset_locationSpinner);
        for (int i = 0; i < 100 && locations.getCount() < 3; i++) {
            Thread.sleep(20);
            idle(100);
        }
        idle(300);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Fills the code box and taps the search icon; passing "" exercises the empty-code message.
     */
    private static void search(AssetActivity a, String code) {
        ((EditText) a.findViewById(R.id.asset_devCode)).setText(code);
        a.findViewById(R.id.iv_search_asset).performClick();
        idle(300);
    }

    /**
     * Taps scan, takes the intent started for a result and answers it with RESULT_OK. A null
     * contents gives a result with no SCAN_RESULT extra, which the screen reports as "No Data".
     */
    private static void scan(AssetActivity a, String contents) {
        a.findViewById(R.id.asset_scanBarCode).performClick();
        Intent scanIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(scanIntent, Activity.RESULT_OK,
                contents == null ? new Intent() : new Intent().putExtra("SCAN_RESULT", contents));
        idle(300);
    }

    /**
     * Typing starts an asynchronous staff search, so ten rounds of sleep and idle give suggestions
     * time to arrive. The listener is then called directly for position 0 with null views, which
     * picks the first suggestion.
     */
    private static void pickStaff(AssetActivity a, String typed) throws InterruptedException {
        AutoCompleteTextView staff = a.findViewById(R.id.asset_staffAutoComplete);
        staff.setText(typed);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            idle(100);
        }
        staff.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /**
     * Selects each item whose text matches the name. With no match the selection is left as it
     * was; the tests pass "" to leave no valid location chosen.
     */
    private static void pickLocation(AssetActivity a, String name) {
        Spinner spinner = a.findViewById(R.id.asset_locationSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
        }
    }

    @Test
    public void assetFoundByTypedCodeIsGivenOutToStaff() throws Exception {
        AssetActivity a = open();
        assertEquals(3, ((Spinner) a.findViewById(R.id.asset_locationSpinner)).getCount());
        // Lower-case "a12" still finds the asset A12, so the lookup does not depend on letter
        // case.
        search(a, "a12");
        assertEquals("Laptop", text(a, R.id.asset_Name));
        assertEquals("Store", text(a, R.id.asset_location));
        assertEquals("Zubin", text(a, R.id.asset_assignedTo));
        assertEquals(View.VISIBLE, a.findViewById(R.id.Current).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.asset_saveDetails).getVisibility());

        pickStaff(a, "dee");
        pickLocation(a, "Office");
        ((RadioButton) a.findViewById(R.id.asset_status_out)).setChecked(true);
        a.findViewById(R.id.asset_saveDetails).performClick();
        idle(300);
        assertEquals("Data updated successfully.", ShadowToast.getTextOfLatestToast());
        // Saving OUT leaves the current holder and location (pId AS2, locId 7) in place and writes
        // the chosen staff and location under the pending "to" child.
        assertEquals("OUT", value("asset/B1/G1/A1/st"));
        assertEquals("AS1", value("asset/B1/G1/A1/to/pId"));
        assertEquals(8L, value("asset/B1/G1/A1/to/locId"));
        assertEquals("AS2", value("asset/B1/G1/A1/pId"));
        assertEquals(7L, value("asset/B1/G1/A1/locId"));
        // After a successful save a message view is shown and the form is cleared, so the asset
        // name reads empty.
        assertEquals(View.VISIBLE, a.findViewById(R.id.Msg).getVisibility());
        assertEquals("", text(a, R.id.asset_Name));
    }

    @Test
    public void assetFoundByScannedCodeIsTakenIn() throws Exception {
        AssetActivity a = open();
        scan(a, "#AST|A12");
        assertEquals("Laptop", text(a, R.id.asset_Name));
        pickStaff(a, "dee");
        pickLocation(a, "Office");
        ((RadioButton) a.findViewById(R.id.asset_status_out)).setChecked(true);
        a.findViewById(R.id.asset_saveDetails).performClick();
        idle(300);

        // The pending hand-over ("to") is shown on the next lookup, after any staff search, and completed by "IN".
        pickStaff(a, "zub");
        scan(a, "#AST|A12");
        // The new lookup refills staff, location and the OUT status from the pending "to" child,
        // replacing the staff typed just before.
        assertEquals("Deepa", text(a, R.id.asset_staffAutoComplete));
        assertEquals("Office", ((Spinner) a.findViewById(R.id.asset_locationSpinner)).getSelectedItem().toString());
        assertEquals(R.id.asset_status_out, ((RadioGroup) a.findViewById(R.id.asset_statusRadioGrp)).getCheckedRadioButtonId());
        ((RadioButton) a.findViewById(R.id.asset_status_in)).setChecked(true);
        a.findViewById(R.id.asset_saveDetails).performClick();
        idle(300);
        // Saving IN moves the "to" values into pId and locId, removes "to" and writes a dt value.
        Map<?, ?> asset = (Map<?, ?>) value("asset/B1/G1/A1");
        assertEquals("IN", asset.get("st"));
        assertEquals("AS1", asset.get("pId"));
        assertEquals(8L, asset.get("locId"));
        assertNull(asset.get("to"));
        assertNotNull(asset.get("dt"));
    }

    @Test
    public void lookUpAndSaveChecksShowTheirMessages() throws Exception {
        AssetActivity a = open();
        // Each failed lookup only shows a toast; the form keeps no asset.
        search(a, "");
        assertEquals("Please enter asset code...", ShadowToast.getTextOfLatestToast());
        search(a, "ZZ9");
        assertEquals("Invalid Code", ShadowToast.getTextOfLatestToast());
        scan(a, "not a code");
        assertEquals("Invalid Code", ShadowToast.getTextOfLatestToast());
        scan(a, null);
        assertEquals("No Data", ShadowToast.getTextOfLatestToast());

        search(a, "A12");
        // Saving before staff is chosen is refused with a toast, and so is saving without a
        // location on the next try.
        a.findViewById(R.id.asset_saveDetails).performClick();
        assertEquals("Please assign staff", ShadowToast.getTextOfLatestToast());
        pickStaff(a, "dee");
        pickLocation(a, "");
        a.findViewById(R.id.asset_saveDetails).performClick();
        assertEquals("Please select a location", ShadowToast.getTextOfLatestToast());
        // Both refused saves leave the stored asset as it was: status IN, no "to" and the old
        // holder.
        assertEquals("IN", value("asset/B1/G1/A1/st"));
        assertNull(value("asset/B1/G1/A1/to"));
        assertEquals("AS2", value("asset/B1/G1/A1/pId"));
    }
}

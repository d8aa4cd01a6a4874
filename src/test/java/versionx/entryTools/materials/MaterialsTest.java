/*
 * Tests the materials module, built on the custom-fields form engine. It covers the list screen, a
 * new entry filled screen by screen in MaterialFormActivity, dependent options, required fields,
 * editing, and the detail screen with its receive action. setUp prepares the field definitions
 * through FieldSyncTest and signs in at location L1. The helpers find a field by id across Form
 * fragments, pick a checkbox option by label and accept a dialog. Records sit under
 * materials/B1/sync/{location}/{key}, with values at f/{field}/val; option-based fields keep each
 * value under its option id.
 */
package versionx.entryTools.materials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import in.versionx.customfields.Camera.CameraCustomFieldsActivity;
import in.versionx.customfields.Fragment.Form;
import in.versionx.customfields.Model.Fields;
import versionx.entryTools.Activity.Materials.MaterialDetailActivity;
import versionx.entryTools.Activity.Materials.MaterialFormActivity;
import versionx.entryTools.Activity.Materials.MaterialsActivity;
import versionx.entryTools.AppTestBase;
import versionx.entryTools.R;
import versionx.entryTools.adapter.MaterialListAdapter;
import versionx.entryTools.customfields.FieldSyncTest;

import com.google.firebase.database.FirebaseDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-4: the lists, a new entry through the form engine, edit and detail/receive. */
public class MaterialsTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        // FieldSyncTest.prepare runs first; the preferences then put the device at L1 with the
        // mats module on.
        FieldSyncTest.prepare(context);
        signedIn();
        loginSp().edit().putString("locId", "L1").putString("locNm", "Plant A").putBoolean("mats", true).apply();
    }

    static Fields field(AppCompatActivity activity, String id) {
        // Searches every fragment and returns the first Form whose UI knows the id, or null when
        // none does.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Form && ((Form) fragment).getCustomFieldsUI().getField(id) != null)
                return ((Form) fragment).getCustomFieldsUI().getField(id);
        }
        return null;
    }

    static CheckBox checkBox(AppCompatActivity activity, String name) {
        // Expects the "chk" field's view to be a LinearLayout of CheckBox children; it returns
        // null when no box has that label.
        LinearLayout boxes = (LinearLayout) field(activity, "chk").getFieldView();
        for (int i = 0; i < boxes.getChildCount(); i++)
            if (((CheckBox) boxes.getChildAt(i)).getText().toString().equals(name))
                return (CheckBox) boxes.getChildAt(i);
        return null;
    }

    static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle waits for the work started by the positive button, such as the save and list
        // updates.
        FieldSyncTest.settle();
    }

    static String rowTexts(RecyclerView list) {
        // Each row becomes "location number;" in screen order; rows exist because the activity is
        // built with visible().
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            texts.append(((TextView) row.findViewById(R.id.mat_loc_nm)).getText()).append(" ")
                    .append(((TextView) row.findViewById(R.id.dc_no_veh)).getText()).append(";");
        }
        return texts.toString();
    }

    @Test
    public void listsShowInOutAndReturnableRowsAndSearch() throws Exception {
        // a recent dispatched row: inside the edit window, its state decides the Edit link
        Map<String, Object> update = new HashMap<>();
        // Dating KTRA1 now puts it inside the 30-minute edit window, so only its state can hide
        // the Edit link.
        update.put("materials/B1/sync/L2/KTRA1/dt", System.currentTimeMillis());
        FirebaseDatabase.getInstance().standInUpdate(update);
        MaterialsActivity activity = Robolectric.buildActivity(MaterialsActivity.class, new Intent(context, MaterialsActivity.class)
                .putExtra("tab1", "In").putExtra("tab2", "Out").putExtra("tab3", "Returnable")
                .putExtra("tabCount", 3).putExtra("menuSelected", "Mats")).setup().visible().get();
        FieldSyncTest.settle();
        assertEquals("Plant A", activity.getSupportActionBar().getTitle());
        assertEquals(30, loginSp().getInt("material_edit_time", 0));

        RecyclerView in = activity.findViewById(R.id.in_mat_list);
        String inRows = rowTexts(in);
        // contains is used because the In rows' order is not asserted; the string is the failure
        // message.
        assertTrue(inRows, inRows.contains("Acme Supplies DC-100;") && inRows.contains("Plant B "));
        RecyclerView out = activity.findViewById(R.id.out_mat_list);
        assertEquals("Acme Supplies DC-200;", rowTexts(out));
        RecyclerView ret = activity.findViewById(R.id.returnable_mat_list);
        assertEquals("Acme Supplies GP-7;", rowTexts(ret));
        // The returnable row shows the IN label.
        assertEquals("IN", ((TextView) ret.getChildAt(0).findViewById(R.id.tv_type)).getText());

        // the transfer from Plant B (dispatched, own location) can't be edited here; the old one can't either
        for (int i = 0; i < in.getChildCount(); i++)
            assertEquals(View.GONE, in.getChildAt(i).findViewById(R.id.tv_mat_edit).getVisibility());

        ((MaterialListAdapter) in.getAdapter()).getFilter().filter("acme");
        FieldSyncTest.settle();
        assertEquals("Acme Supplies DC-100;", rowTexts(in));
        // a cleared search shows the list in its own order again
        ((MaterialListAdapter) in.getAdapter()).getFilter().filter("");
        FieldSyncTest.settle();
        // After the filter is cleared, the same text comes back in the same order.
        assertEquals(inRows, rowTexts(in));
        ((MaterialListAdapter) ret.getAdapter()).getFilter().filter("GP-7");
        FieldSyncTest.settle();
        assertEquals(1, ret.getChildCount());

        // a row opens its detail with the extras the detail reads
        ret.getChildAt(0).findViewById(R.id.ll_item).performClick();
        // Tapping a row starts MaterialDetailActivity with the row's key, module and returnable
        // flag as extras.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MaterialDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("KRET1", detail.getStringExtra("key"));
        assertEquals("matOut", detail.getStringExtra("module"));
        assertTrue(detail.getBooleanExtra("isRet", false));
    }

    private MaterialFormActivity newForm(String module) throws InterruptedException {
        // openMaterials runs before the form is built, and settle lets the field definitions load.
        FieldSyncTest.openMaterials(context);
        MaterialFormActivity form = Robolectric.buildActivity(MaterialFormActivity.class, new Intent(context, MaterialFormActivity.class)
                .putExtra("new", true).putExtra("module", module)).setup().visible().get();
        FieldSyncTest.settle();
        return form;
    }

    @Test
    public void newInEntryIsSavedScreenByScreenWithDependentOptionsAndPhoto() throws Exception {
        MaterialFormActivity form = newForm("matIn");
        // The page label keeps two spaces between the screen name and "1/2".
        assertEquals("Entry  1/2", ((TextView) form.findViewById(R.id.tv_material_form_page)).getText().toString());
        ((EditText) field(form, "inv").getFieldView()).setText("DC-555");
        ((AutoCompleteTextView) field(form, "ven").getFieldView()).setText("Acme Supplies");

        // the dependent item list appears with the option the category offers
        Fields sub = field(form, "sub");
        // The dependent item field stays hidden until a category is chosen.
        assertEquals(View.GONE, sub.getView().getVisibility());
        RadioGroup cat = (RadioGroup) field(form, "cat").getFieldView();
        ((RadioButton) cat.getChildAt(0)).setChecked(true);
        FieldSyncTest.settle();
        // Picking the first category shows the item field, already filled with Pipe.
        assertEquals(View.VISIBLE, sub.getView().getVisibility());
        assertEquals("Pipe", ((AutoCompleteTextView) sub.getFieldView()).getText().toString());

        // On a valid first page, next moves to the second screen.
        form.findViewById(R.id.btn_material_form_next).performClick();
        FieldSyncTest.settle();
        assertEquals("Items  2/2", ((TextView) form.findViewById(R.id.tv_material_form_page)).getText().toString());
        assertEquals("Remarks/Tippani", field(form, "rmk").getName());
        checkBox(form, "Counted").setChecked(true);

        // photo for the image field
        field(form, "pic").getFieldView().performClick();
        // The image field starts CameraCustomFieldsActivity for a result, and that activity in
        // turn starts a capture.
        Intent camIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(CameraCustomFieldsActivity.class.getName(), camIntent.getComponent().getClassName());
        CameraCustomFieldsActivity cam = Robolectric.buildActivity(CameraCustomFieldsActivity.class, camIntent).create().get();
        Intent capture = shadowOf(cam).getNextStartedActivityForResult().intent;
        // Four bytes are written to the path the camera was given, as the captured file.
        try (FileOutputStream out = new FileOutputStream(camIntent.getStringExtra("path"))) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        }
        // OK is fed to the camera activity, and its result intent is then passed back to the form.
        shadowOf(cam).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(form).receiveResult(camIntent, Activity.RESULT_OK, shadowOf(cam).getResultIntent());
        FieldSyncTest.settle();

        // next on the last page asks for confirmation before saving.
        form.findViewById(R.id.btn_material_form_next).performClick();
        confirm();
        FieldSyncTest.settle();

        Map<String, Object> in = (Map<String, Object>) value("materialsLoc/B1/L1/in");
        String key = null;
        // The new key is any key other than the seeded KIN1 and KTRA1; if there were several new
        // keys, the last one read would win.
        for (String k : in.keySet())
            if (!k.equals("KIN1") && !k.equals("KTRA1")) key = k;
        assertEquals("L1", ((Map) in.get(key)).get("p"));
        Map<String, Object> record = (Map<String, Object>) value("materials/B1/sync/L1/" + key);
        assertEquals("in", record.get("typ"));
        // A new In entry is saved with a = "REC".
        assertEquals("REC", record.get("a"));
        assertEquals("DC-555", value("materials/B1/sync/L1/" + key + "/f/inv/val"));
        // The vendor is stored under its option id V1 with v=true.
        assertEquals("Acme Supplies", value("materials/B1/sync/L1/" + key + "/f/ven/val/V1/val"));
        assertEquals(true, value("materials/B1/sync/L1/" + key + "/f/ven/val/V1/v"));
        // Category, item and checkbox values sit under their option ids C1, S1 and K2.
        assertEquals("Steel", value("materials/B1/sync/L1/" + key + "/f/cat/val/C1/val"));
        assertEquals("Pipe", value("materials/B1/sync/L1/" + key + "/f/sub/val/S1/val"));
        assertEquals("Counted", value("materials/B1/sync/L1/" + key + "/f/chk/val/K2/val"));
        Map<String, Object> pic = (Map<String, Object>) value("materials/B1/sync/L1/" + key + "/f/pic/val");
        assertNotNull("photo url in the record", pic);
        // The photo value is an http address once the upload has finished.
        assertTrue(pic.toString(), ((Map) pic.values().iterator().next()).get("val").toString().startsWith("http"));
        // A completed save finishes the form.
        assertTrue(form.isFinishing());
    }

    @Test
    public void aLoneRadioOptionIsPickedAndOffersItsDependants() throws Exception {
        Map<String, Object> update = new HashMap<>();
        // The dept radio has one option, D1, and its depRef links the tool option T1.
        update.put("field/B1/G1/mods/matOut/dept", Map.of("nm", "Department", "typ", "rb", "o", 4L, "scrn", 1L,
                "opt", Map.of("D1", Map.of("val", "Civil")), "depRef", Map.of("tool", Map.of("D1", Map.of("T1", true)))));
        update.put("field/B1/G1/mods/matOut/tool", Map.of("nm", "Tool", "typ", "dd", "dep", true, "o", 5L, "scrn", 1L,
                "opt", Map.of("T1", Map.of("val", "Drill"))));
        FirebaseDatabase.getInstance().standInUpdate(update);
        MaterialFormActivity form = newForm("matOut");
        // The lone option is checked without a tap, which shows the dependent tool field filled
        // with Drill.
        assertTrue(((RadioButton) ((RadioGroup) field(form, "dept").getFieldView()).getChildAt(0)).isChecked());
        assertEquals(View.VISIBLE, field(form, "tool").getView().getVisibility());
        assertEquals("Drill", ((AutoCompleteTextView) field(form, "tool").getFieldView()).getText().toString());
    }

    @Test
    public void aDependantTextIsEmptiedWhenItsOptionIsLeft() throws Exception {
        Map<String, Object> update = new HashMap<>();
        // Civil (D1) lists the note field as its dependant; Power does not.
        update.put("field/B1/G1/mods/matOut/dept", Map.of("nm", "Department", "typ", "rb", "o", 4L, "scrn", 1L,
                "opt", Map.of("D1", Map.of("val", "Civil"), "D2", Map.of("val", "Power")),
                "depRef", Map.of("note", Map.of("D1", Map.of("N1", true)))));
        update.put("field/B1/G1/mods/matOut/note", Map.of("nm", "Note", "typ", "tb", "dep", true, "o", 5L, "scrn", 1L));
        FirebaseDatabase.getInstance().standInUpdate(update);
        MaterialFormActivity form = newForm("matOut");
        RadioGroup dept = (RadioGroup) field(form, "dept").getFieldView();
        // Civil is chosen first and the note is typed; choosing Power afterwards is what must hide
        // the note.
        for (String option : new String[]{"Civil", "Power"}) {
            for (int i = 0; i < dept.getChildCount(); i++)
                if (((RadioButton) dept.getChildAt(i)).getText().toString().equals(option))
                    ((RadioButton) dept.getChildAt(i)).setChecked(true);
            FieldSyncTest.settle();
            if (option.equals("Civil")) {
                assertEquals(View.VISIBLE, field(form, "note").getView().getVisibility());
                ((EditText) field(form, "note").getFieldView()).setText("Site 4");
            }
        }
        assertEquals(View.GONE, field(form, "note").getView().getVisibility());
        // Leaving the option also empties the hidden text.
        assertEquals("", ((EditText) field(form, "note").getFieldView()).getText().toString());
    }

    @Test
    public void requiredFieldsShowTheirMessagesAndHoldThePage() throws Exception {
        MaterialFormActivity form = newForm("matOut");
        form.findViewById(R.id.btn_material_form_next).performClick();
        FieldSyncTest.settle();
        // Both required fields on page one show "Can't be blank".
        assertEquals("Can't be blank", ((EditText) field(form, "dc").getFieldView()).getError().toString());
        assertEquals("Can't be blank", ((AutoCompleteTextView) field(form, "ven").getFieldView()).getError().toString());
        ((EditText) field(form, "dc").getFieldView()).setText("DC-9");
        ((AutoCompleteTextView) field(form, "ven").getFieldView()).setText("Nowhere");
        form.findViewById(R.id.btn_material_form_next).performClick();
        FieldSyncTest.settle();
        assertNull(((EditText) field(form, "dc").getFieldView()).getError());
        // A vendor text that is not among the options fails with "Select from list" and keeps page
        // 1, while the filled dc clears its error.
        assertEquals("Select from list", ((AutoCompleteTextView) field(form, "ven").getFieldView()).getError().toString());
        assertEquals("Entry  1/2", ((TextView) form.findViewById(R.id.tv_material_form_page)).getText().toString());

        // Plant B is an own location: the entry is a transfer listed at Plant B too
        ((AutoCompleteTextView) field(form, "ven").getFieldView()).setText("Plant B");
        form.findViewById(R.id.btn_material_form_next).performClick();
        FieldSyncTest.settle();
        // The first next moves to page two, and this next saves after the confirmation.
        form.findViewById(R.id.btn_material_form_next).performClick();
        confirm();
        Map<String, Object> out = (Map<String, Object>) value("materialsLoc/B1/L1/out");
        String key = null;
        for (String k : out.keySet())
            if (!k.equals("KOUT1")) key = k;
        assertEquals("tra", value("materials/B1/sync/L1/" + key + "/typ"));
        // The transfer is saved with typ "tra", a = "DSP" and grp/locId L1.
        assertEquals("DSP", value("materials/B1/sync/L1/" + key + "/a"));
        assertEquals("L1", value("materials/B1/sync/L1/" + key + "/grp/locId"));
        // The transfer is also listed in L2's in index, pointing back at L1.
        assertEquals("L1", value("materialsLoc/B1/L2/in/" + key + "/p"));
    }

    @Test
    public void aFieldWithoutATypeDoesNotStopTheForm() throws Exception {
        Map<String, Object> update = new HashMap<>();
        // The note definition has no typ.
        update.put("field/B1/G1/mods/matOut/note", Map.of("nm", "Note", "o", 4L, "scrn", 1L));
        FirebaseDatabase.getInstance().standInUpdate(update);
        MaterialFormActivity form = newForm("matOut");
        // Page one is still built, with its other fields present.
        assertEquals("Entry  1/2", ((TextView) form.findViewById(R.id.tv_material_form_page)).getText().toString());
        assertNotNull(field(form, "dc"));
        assertNotNull(field(form, "ven"));
    }

    @Test
    public void editRestoresTheRecordAndSavesTheChange() throws Exception {
        FieldSyncTest.openMaterials(context);
        // The edit, type and key extras load record KIN1 into the form.
        MaterialFormActivity form = Robolectric.buildActivity(MaterialFormActivity.class, new Intent(context, MaterialFormActivity.class)
                .putExtra("module", "matIn").putExtra("edit", true).putExtra("type", "in").putExtra("key", "KIN1")).setup().visible().get();
        FieldSyncTest.settle();
        assertEquals("DC-100", ((EditText) field(form, "inv").getFieldView()).getText().toString());
        assertEquals("Acme Supplies", ((AutoCompleteTextView) field(form, "ven").getFieldView()).getText().toString());
        // A dependent value is restored along with the text fields.
        assertEquals("Pipe", ((AutoCompleteTextView) field(form, "sub").getFieldView()).getText().toString());
        ((EditText) field(form, "inv").getFieldView()).setText("DC-101");
        form.findViewById(R.id.btn_material_form_next).performClick();
        FieldSyncTest.settle();
        // The first next moves to page two, and the second saves after the confirmation.
        form.findViewById(R.id.btn_material_form_next).performClick();
        confirm();
        assertEquals("DC-101", value("materials/B1/sync/L1/KIN1/f/inv/val"));
        // An edited record is marked e=true.
        assertEquals(true, value("materials/B1/sync/L1/KIN1/e"));
        // The untouched checkbox value is kept through the edit save.
        assertEquals("Counted", value("materials/B1/sync/L1/KIN1/f/chk/val/K2/val"));
    }

    @Test
    public void detailShowsTheRecordReadOnlyAndReceivesATransfer() throws Exception {
        FieldSyncTest.openMaterials(context);
        MaterialDetailActivity detail = Robolectric.buildActivity(MaterialDetailActivity.class, new Intent(context, MaterialDetailActivity.class)
                .putExtra("key", "KIN1").putExtra("type", "in").putExtra("locId", "V1").putExtra("locNm", "Acme Supplies")
                .putExtra("isRet", false).putExtra("module", "matIn")).setup().visible().get();
        FieldSyncTest.settle();
        assertEquals("DC-100", ((EditText) field(detail, "inv").getFieldView()).getText().toString());
        // Read-only shows as either the field or its parent being disabled.
        assertTrue(!field(detail, "inv").getFieldView().isEnabled() || !((View) field(detail, "inv").getFieldView().getParent()).isEnabled());
        assertTrue(checkBox(detail, "Counted").isChecked());
        assertTrue(!checkBox(detail, "Sealed").isChecked());
        // A plain In record opened for viewing has no action button.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_material_detail_action).getVisibility());

        // the transfer from Plant B arrives here: the pages take the receipt
        MaterialDetailActivity receive = Robolectric.buildActivity(MaterialDetailActivity.class, new Intent(context, MaterialDetailActivity.class)
                .putExtra("key", "KTRA1").putExtra("type", "tra").putExtra("locId", "L2").putExtra("locNm", "Plant B")
                .putExtra("isRet", true).putExtra("module", "matIn")).setup().visible().get();
        FieldSyncTest.settle();
        assertEquals(View.VISIBLE, receive.findViewById(R.id.btn_material_detail_action).getVisibility());
        ((EditText) field(receive, "inv").getFieldView()).setText("DC-400");
        ((AutoCompleteTextView) field(receive, "ven").getFieldView()).setText("Plant B");
        receive.findViewById(R.id.btn_material_detail_action).performClick();
        confirm();
        // Receiving sets a = "REC" on L2's record and stores the receipt pages under ret, with
        // their own dt.
        assertEquals("REC", value("materials/B1/sync/L2/KTRA1/a"));
        assertEquals("DC-400", value("materials/B1/sync/L2/KTRA1/ret/f/inv/val"));
        assertNotNull(value("materials/B1/sync/L2/KTRA1/ret/dt"));
    }
}

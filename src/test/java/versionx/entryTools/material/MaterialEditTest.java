/*
 * Tests editing, closing and stored photos on material entries, using the module data that
 * MaterialTestBase sets up. The Edit link on a list row opens the entry's original form, filled
 * in. Saving rewrites the changed field, sets e on the entry and on its materialLoc index, and
 * keeps dt. Closing removes the entry and its index and files it under a month bucket, and the
 * photo test uploads an image to Firebase Storage, links its download URL on the entry, then
 * deletes it from the zoom dialog.
 */
package versionx.entryTools.material;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import android.graphics.Bitmap;

import versionx.entryTools.Activity.Material.MaterialActivity;
import versionx.entryTools.Activity.Material.MaterialInActivity;
import versionx.entryTools.Activity.Material.MaterialInDetails;
import versionx.entryTools.Activity.Material.MaterialOutActivity;
import versionx.entryTools.Activity.Material.MaterialOutDetails;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MaterialEditTest extends MaterialTestBase {

    @Test
    public void inEntryIsEditedWithinTheEditWindow() {
        MaterialActivity module = openModule();
        // the years-old returnable is past the window, so it has no Edit link
        assertEquals(View.GONE, row(module, R.id.returnable_mat_list, "INV-R").findViewById(R.id.tv_mat_edit).getVisibility());
        // INV-1 is recent enough to show its Edit link.
        View edit = row(module, R.id.in_mat_list, "INV-1").findViewById(R.id.tv_mat_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // dt is read before editing so the test can show that saving leaves it unchanged.
        Object dt = value("material/B1/sync/L1/IN1/dt");
        MaterialInActivity form = open(module, edit, MaterialInActivity.class);
        EditText ref = form.findViewById(R.id.in_mat_ed_ref_no);
        assertEquals("INV-1", ref.getText().toString());
        assertEquals("Ravi", ((EditText) form.findViewById(R.id.in_ed_receiver_nm)).getText().toString());
        ref.setText("INV-1A");
        form.findViewById(R.id.img_in_action_save).performClick();
        confirm();
        assertEquals("INV-1A", value("material/B1/sync/L1/IN1/inv"));
        // The edit sets e on both the entry and its index. The receiver stays as the single entry
        // of to/p.
        assertEquals(true, value("material/B1/sync/L1/IN1/e"));
        assertEquals(dt, value("material/B1/sync/L1/IN1/dt"));
        assertEquals(true, value("materialLoc/B1/L1/in/IN1/e"));
        assertEquals("[{id=MS1, nm=Ravi}]", value("material/B1/sync/L1/IN1/to/p").toString());
        assertTrue(form.isFinishing());
    }

    @Test
    public void outEntryIsEditedWithinTheEditWindow() {
        MaterialActivity module = openModule();
        MaterialOutActivity form = open(module, row(module, R.id.out_mat_list, "GP-1").findViewById(R.id.tv_mat_edit), MaterialOutActivity.class);
        EditText gatePass = form.findViewById(R.id.ed_gate_pass);
        assertEquals("GP-1", gatePass.getText().toString());
        assertEquals("Acme Supplies", ((EditText) form.findViewById(R.id.ed_location)).getText().toString());
        gatePass.setText("GP-2");
        form.findViewById(R.id.img_out_action_save).performClick();
        confirm();
        assertEquals("GP-2", value("material/B1/sync/L1/OUT1/gpn"));
        assertEquals(true, value("material/B1/sync/L1/OUT1/e"));
        // typ stays out after the edit, so the entry is still filed as an out.
        assertEquals("out", value("material/B1/sync/L1/OUT1/typ"));
        assertEquals(true, value("materialLoc/B1/L1/out/OUT1/e"));
        assertTrue(form.isFinishing());

        // a returnable out opens the same form, marked returnable
        form = open(module, row(module, R.id.returnable_mat_list, "GP-R").findViewById(R.id.tv_mat_edit), MaterialOutActivity.class);
        // The same form opens for a returnable out, titled RETURNABLE OUT with the returnable
        // checkbox already checked.
        assertEquals("RETURNABLE OUT", form.getSupportActionBar().getTitle());
        assertTrue(((CheckBox) form.findViewById(R.id.radio_returnable)).isChecked());
    }

    @Test
    public void inEntryIsClosed() {
        MaterialActivity module = openModule();
        MaterialInDetails details = open(module, row(module, R.id.in_mat_list, "INV-1").findViewById(R.id.ll_item), MaterialInDetails.class);
        // a received entry is only shown
        assertEquals(View.GONE, details.findViewById(R.id.in_dtl_frameLayout).getVisibility());
        shadowOf(details).clickMenuItem(R.id.action_close);
        confirm();
        // Closing removes the sync entry and its index, and copies inv under the month bucket of
        // one minute before now.
        assertNull(value("material/B1/sync/L1/IN1"));
        assertEquals("INV-1", value("material/B1/" + CommonMethods.getOnlyMonth(System.currentTimeMillis() - 60000) + "/IN1/inv"));
        assertNull(value("materialLoc/B1/L1/in/IN1"));
        // the list drops it
        assertNull(row(module, R.id.in_mat_list, "INV-1"));
    }

    @Test
    public void storedPhotoIsZoomedAndDeleted() throws Exception {
        // OUT1 has a photo already uploaded to storage
        File picture = new File(context.getFilesDir(), "p.jpg");
        // Writes an 8×8 JPEG at quality 90 into the app's files directory, so putFile has a real
        // file to upload.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        StorageReference stored = FirebaseStorage.getInstance().getReference().child("B1/material/OUT1/k1.jpg");
        stored.putFile(Uri.fromFile(picture));
        // Idling after the upload lets it finish before the download URL is requested. Idling
        // after the request lets that task complete before getResult is called.
        idle(200);
        Task<Uri> url = stored.getDownloadUrl();
        idle(200);
        FirebaseDatabase.getInstance().standInUpdate(Collections.<String, Object>singletonMap(
                "material/B1/sync/L1/OUT1/img/k1", url.getResult().toString()));

        MaterialActivity module = openModule();
        MaterialOutDetails details = open(module, row(module, R.id.out_mat_list, "GP-1").findViewById(R.id.ll_item), MaterialOutDetails.class);
        // The photo list is laid out so its first image view is bound and can be tapped.
        RecyclerView photos = laidOut(details.findViewById(R.id.recycleList));
        photos.getChildAt(0).findViewById(R.id.in_image).performClick();
        // The zoom dialog may appear only after the image loads, so the test polls up to 50 times,
        // each a 100 ms sleep plus a 100 ms idle.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            idle(100);
        }
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing());
        // Confirming the delete removes img/k1 from the entry, empties the photo adapter and
        // deletes the stored file, so a new download URL request fails.
        zoom.findViewById(R.id.deleteImg).performClick();
        confirm();
        assertNull(value("material/B1/sync/L1/OUT1/img/k1"));
        assertEquals(0, photos.getAdapter().getItemCount());
        Task<Uri> gone = stored.getDownloadUrl();
        idle(200);
        assertTrue(!gone.isSuccessful());
    }
}

package versionx.entryTools.Camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Takes one photo with the device's camera app into the file named by the "path" extra.
 * On success the photo is handed back only by the "in.versionx.entryTools.PHOTO_TAKEN" broadcast,
 * which carries every extra the caller sent (path, requestCode, position, fieldType). The
 * activity result stays RESULT_CANCELED without data, so callers that handle both the broadcast
 * and onActivityResult add each photo once. A cancelled capture sends nothing.
 */
public class CameraActivity extends Activity {

    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the camera app is already open.
        if (savedInstanceState != null) {
            return;
        }
        File photo = new File(getIntent().getStringExtra("path"));
        // The authority must match the FileProvider the app declares; files/ is shared.
        Uri photoUri = FileProvider.getUriForFile(this, "versionx.entryTools", photo);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(captureIntent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No camera app found", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            Intent photoTaken = new Intent("in.versionx.entryTools.PHOTO_TAKEN");
            photoTaken.putExtras(getIntent());
            // The receivers are registered not exported, so the broadcast stays inside the app.
            photoTaken.setPackage(getPackageName());
            sendBroadcast(photoTaken);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

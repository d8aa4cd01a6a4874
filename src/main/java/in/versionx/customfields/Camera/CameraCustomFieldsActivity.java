package in.versionx.customfields.Camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Takes one photo for an image field through the system camera. Extras: "id" (field id), "path"
 * (the JPEG file to write) and "front" (front camera wanted). The result hands "id" and "path"
 * back to the form (CustomFieldsUI.setImage).
 * The FileProvider authority is the package name, as declared in the manifest.
 */
public class CameraCustomFieldsActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return;
        File file = new File(getIntent().getStringExtra("path"));
        Uri uri = FileProvider.getUriForFile(this, getPackageName(), file);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (getIntent().getBooleanExtra("front", false)) {
            // Camera apps' hints for the front lens.
            captureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            captureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            captureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        }
        try {
            startActivityForResult(captureIntent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = getIntent().getStringExtra("path");
        if (resultCode == RESULT_OK && new File(path).length() > 0) {
            Intent result = new Intent();
            result.putExtra("id", getIntent().getStringExtra("id"));
            result.putExtra("path", path);
            setResult(RESULT_OK, result);
        } else
            setResult(RESULT_CANCELED);
        finish();
    }
}

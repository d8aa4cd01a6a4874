/*
 * Drives CameraActivity under Robolectric and checks that a captured photo reaches the caller as a
 * broadcast instead of an activity result. The activity is started with path, requestCode,
 * position and fieldType extras. It must then launch an image-capture intent whose output is a
 * content URI. It is answered once with OK and, in a second instance, with CANCELED. Only the OK
 * answer may broadcast, and that broadcast carries back all four extras. Both answers leave the
 * result CANCELED and finish the activity.
 */
package versionx.entryTools.shared;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import versionx.entryTools.AppTestBase;
import versionx.entryTools.Camera.CameraActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraTest extends AppTestBase {

    @Test
    public void aTakenPhotoIsHandedBackOnceWithTheCallersExtras() throws Exception {
        // Both halves of the test share this list and it is never cleared, so the second half
        // checks that its size is still 1.
        final List<Intent> received = new ArrayList<>();
        // registered the way the screens register their PhotoReceiver
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("in.versionx.entryTools.PHOTO_TAKEN"), Context.RECEIVER_NOT_EXPORTED);

        File photo = new File(context.getFilesDir(), "EntryTools/Images/1700000000000.jpg");
        // The images folder is created first, because Files.write below throws if the parent
        // directory is missing.
        photo.getParentFile().mkdirs();
        Intent start = new Intent(context, CameraActivity.class).putExtra("path", photo.getPath())
                .putExtra("requestCode", 100).putExtra("position", 2).putExtra("fieldType", "multiple_image");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
        // Pops the intent that CameraActivity started for a result during setup. The same intent
        // is passed back to receiveResult, so the result matches that request.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());

        // The file is written before the result is delivered, as the camera app would have done
        // through the output URI, so the photo exists when OK arrives.
        java.nio.file.Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        idle(100);
        assertEquals(1, received.size());
        Intent back = received.get(0);
        assertEquals(photo.getPath(), back.getStringExtra("path"));
        assertEquals(100, back.getIntExtra("requestCode", 0));
        assertEquals(2, back.getIntExtra("position", 0));
        assertEquals("multiple_image", back.getStringExtra("fieldType"));
        // The broadcast names this app's package, so only this app's receivers get it.
        assertEquals(context.getPackageName(), back.getPackage());
        // the result stays cancelled, so a caller that also reads onActivityResult adds nothing twice
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());

        // cancelled in the camera app: nothing is handed back
        camera = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
        capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        shadowOf(camera).receiveResult(capture, Activity.RESULT_CANCELED, null);
        idle(100);
        assertEquals(1, received.size());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }
}

package versionx.entryTools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.StandInData;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import in.versionx.customfields.Utils.GlobalVal;
import standin.server.StandInServer;
import versionx.entryTools.Camera.CameraActivity;
import versionx.entryTools.Utils.BaseUrls;
import versionx.entryTools.start.ShadowPlayServicesAvailable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Loads the tests' small data (every file in src/test/resources/data) into the stand-in backend and
 * points the app's servers at their loopback stand-ins, with Play services present and the device's
 * id set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServicesAvailable.class)
public abstract class AppTestBase {

    protected Context context;

    @Before
    public void loadData() throws Exception {
        StandInData.load("src/test/resources/data");
        context = RuntimeEnvironment.getApplication();
        // as on a device: an id of its own, and Retrofit answering on the main thread (Dalvik)
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        System.setProperty("java.vm.name", "Dalvik");
        // the app's cloud functions and the push endpoint: their loopback stand-ins
        String server = StandInServer.start();
        BaseUrls.ASSET_LOC = server;
        BaseUrls.FCM_URL = server + "fcm/send";
        GlobalVal.FIELD_DEPENDENCY_URL = server + "getFieldDependency";
        // FileProvider keeps the first test's files dir in a static cache; each test has its own dir
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    protected SharedPreferences loginSp() {
        return context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
    }

    /** Signs this device in as B1/G1 the way VerificationActivity leaves LoginSp. */
    protected void signedIn() {
        loginSp().edit().putString("BizId", "B1").putString("GroupId", "G1").putString("GroupNm", "Gate 1")
                .putString("Device_Id", "dev1").putInt("logged_in_version_code", 38).putBoolean("IsLoggedIn", true).apply();
    }

    protected static Object value(String path) {
        return FirebaseDatabase.getInstance().standInValue(path);
    }

    protected static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets background work (uploads, filters, image decodes) answer on the main thread. */
    protected static void settle() {
        for (int i = 0; i < 40; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle(100);
        }
    }

    /** Answers the screen's camera request: CameraActivity hands the system camera's picture back. */
    protected static void answerCamera(Intent toCamera) throws IOException {
        assertEquals(CameraActivity.class.getName(), toCamera.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(toCamera.getStringExtra("path"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }
}

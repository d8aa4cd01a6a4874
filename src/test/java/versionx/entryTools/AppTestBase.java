package versionx.entryTools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.StandInData;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import versionx.entryTools.start.ShadowPlayServicesAvailable;

import static org.robolectric.Shadows.shadowOf;

/** Loads the tests' small data (every file in src/test/resources/data) into the stand-in backend, with Play services present. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServicesAvailable.class)
public abstract class AppTestBase {

    protected Context context;

    @Before
    public void loadData() throws Exception {
        StandInData.load("src/test/resources/data");
        context = RuntimeEnvironment.getApplication();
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
}

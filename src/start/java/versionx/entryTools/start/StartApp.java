/*
 * Drives the app from its launcher screen through up to five activities under Robolectric and
 * prints what each one shows. The demo data is loaded first, then the app's server URLs are
 * pointed at StandInServer and the device id is set. Each round builds the activity named by the
 * current intent, advances the main looper, and prints the visible texts. It fills the sign-in
 * fields once if they appear, then takes the next started activity. Intents without a component
 * are logged and skipped, and the run stops when no intent is left.
 */
package versionx.entryTools.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.StandInData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import in.versionx.customfields.Utils.GlobalVal;
import standin.server.StandInServer;
import versionx.entryTools.R;
import versionx.entryTools.Utils.BaseUrls;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity as Android does, on the stand-in backend loaded
 * from the demo data (-Dstandin.data, default stubs/demo-data), with Play services present, and
 * prints each screen it reaches. With -Dstart.code and -Dstart.password it also signs in on the
 * sign-in screen. Run: mvn -B -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServicesAvailable.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The data must be in place before any activity is built, because screens read the
        // database as soon as they are created.
        StandInData.load(System.getProperty("standin.data", "stubs/demo-data"));
        // the app's cloud functions and the push endpoint: their loopback stand-ins
        String server = StandInServer.start();
        // These static URLs are read when requests are made, so they are overwritten before the
        // first activity exists.
        BaseUrls.ASSET_LOC = server;
        BaseUrls.FCM_URL = server + "fcm/send";
        GlobalVal.FIELD_DEPENDENCY_URL = server + "getFieldDependency";
        Application app = RuntimeEnvironment.getApplication();
        // as on a device: an id of its own, and Retrofit answering on the main thread (Dalvik)
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "demo-device");
        System.setProperty("java.vm.name", "Dalvik");
        // This is null when the package has no launcher activity; the loop then never runs and
        // only "== end" is printed.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String code = System.getProperty("start.code"), password = System.getProperty("start.password");
        // The screens bound stops the run after five activities, even when every screen starts
        // another one.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            // The class is loaded from the intent's component name, so any activity the app starts
            // can be built. setup() takes it through create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // One second of looper time lets the screen's first callbacks run before its texts are
            // read.
            idle(1);
            print(activity);
            EditText codeField = activity.findViewById(R.id.et_login_code);
            // Code is set to null after the first attempt, so a later screen with the same field
            // is not filled again.
            if (codeField != null && code != null && password != null) {
                codeField.setText(code);
                ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
                activity.findViewById(R.id.btn_login).performClick();
                code = null;
            }
            // Four seconds (40 rounds) gives the sign-in reply and the next activity's start time
            // to arrive.
            idle(4);
            intent = shadowOf(app).getNextStartedActivity();
            // Intents with no component ask the system for something rather than naming one of the
            // app's activities. Each one is logged by its action and skipped, and the next queued
            // intent is taken.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("== asks the system: " + intent.getAction());
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        System.out.println("== end");
    }

    /**
     * Each round sleeps 20 ms of real time, so background threads can post their work, and then
     * advances the main looper by 100 ms. For example, seconds = 1 gives 10 rounds: 1 s of looper
     * time for about 200 ms of wall time.
     */
    private static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void print(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getName() + "  title: " + activity.getTitle());
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    /**
     * This is a depth-first walk. A view that is not VISIBLE hides its whole subtree. A TextView
     * (including EditText and Button) contributes its text, or its hint in brackets when the text
     * is empty. Newlines become spaces, so each entry prints on one line.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().length() > 0 ? tv.getText().toString()
                    : tv.getHint() != null ? "[" + tv.getHint() + "]" : "";
            if (!text.isEmpty()) {
                texts.add(text.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

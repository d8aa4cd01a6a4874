package versionx.entryTools;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import versionx.entryTools.Activity.MainActivity;
import versionx.entryTools.Activity.SplashScreenActivity;
import versionx.entryTools.Activity.VerificationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartUpTest extends AppTestBase {

    @Test
    public void newDeviceGoesFromSplashToSignIn() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle(1000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
    }

    private VerificationActivity signIn(String code, String password) {
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_login_code)).setText(code);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
        ((Button) activity.findViewById(R.id.btn_login)).performClick();
        idle(500);
        return activity;
    }

    @Test
    public void signInRegistersTheDeviceAndOpensTheMainScreen() {
        VerificationActivity activity = signIn("gate", "secret1");
        assertEquals("B1", loginSp().getString("BizId", ""));
        assertEquals("G1", loginSp().getString("GroupId", ""));
        assertEquals("Gate 1", loginSp().getString("GroupNm", ""));
        String device = loginSp().getString("Device_Id", null);
        assertEquals(true, value("device/B1/entryTools/" + device + "/status"));
        assertEquals("G1", value("device/B1/entryTools/" + device + "/gId"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signInChecksShowTheirMessages() {
        signIn("gate", "wrong");
        assertEquals("Authentication failed..", ShadowToast.getTextOfLatestToast());
        assertEquals("", loginSp().getString("BizId", ""));
    }
}

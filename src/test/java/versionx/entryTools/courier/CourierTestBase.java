package versionx.entryTools.courier;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;

import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;
import versionx.entryTools.Activity.Courier.CourierActivity;
import versionx.entryTools.AppTestBase;
import versionx.entryTools.Utils.BaseUrls;

import static org.junit.Assert.assertTrue;

/** Courier tests: signed in as B1/G1 with the courier tool on, pushes going to the loopback fcm/send. */
public abstract class CourierTestBase extends AppTestBase {

    @Before
    public void courierSetUp() throws Exception {
        BaseUrls.FCM_URL = StandInServer.start() + "fcm/send";
        signedIn();
        loginSp().edit().putBoolean("cou", true).putBoolean("out", true).putBoolean("inLog", false)
                .putBoolean("rcve", true).apply();
    }

    /** The intent ModuleListAdapter sends with inLog false and out true. */
    protected Intent courierIntent() {
        return new Intent(context, CourierActivity.class).putExtra("tab1", "Not Given").putExtra("tab2", "Given")
                .putExtra("tab3", "Out").putExtra("tabCount", 3).putExtra("menuSelected", "Cou");
    }

    /** Lets the looper and background threads (filters, pushes) run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> map(String path) {
        return (Map<String, Object>) value(path);
    }

    /** The error line the text box shows. */
    protected static String error(TextFieldBoxes box) {
        return ((TextView) box.getChildAt(2)).getText().toString();
    }
}

package versionx.entryTools.courier;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;

import java.util.Map;
import java.util.function.BooleanSupplier;

import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;
import versionx.entryTools.Activity.Courier.CourierActivity;
import versionx.entryTools.AppTestBase;

import static org.junit.Assert.assertTrue;

/** Courier tests: signed in as B1/G1 with the courier tool on. */
public abstract class CourierTestBase extends AppTestBase {

    @Before
    public void courierSetUp() throws Exception {
        signedIn();
        loginSp().edit().putBoolean("cou", true).putBoolean("out", true).putBoolean("inLog", false)
                .putBoolean("rcve", true).apply();
    }

    /** A courier push is answered before the next test's data is loaded. */
    @After
    public void pushesAnswered() {
        settle();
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

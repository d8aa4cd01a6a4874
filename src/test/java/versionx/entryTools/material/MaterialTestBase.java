package versionx.entryTools.material;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import versionx.entryTools.Activity.Material.MaterialActivity;
import versionx.entryTools.AppTestBase;
import versionx.entryTools.R;

import static org.robolectric.Shadows.shadowOf;

/** This device signed in at location L1 ("Store 1"), with the entries of mat.json made recent where a test needs them. */
public abstract class MaterialTestBase extends AppTestBase {

    protected void atStore1() {
        signedIn();
        loginSp().edit().putString("locId", "L1").putString("locNm", "Store 1").putBoolean("mat", true)
                .putBoolean("itemWise", true).putInt("material_edit_time", 30).apply();
        // IN1, OUT1, TR1 and RO1 were made just now; OLD1 and RI1 stay years old.
        Map<String, Object> now = new HashMap<>();
        long dt = System.currentTimeMillis() - 60000;
        for (String path : new String[]{"L1/IN1", "L1/OUT1", "S12/TR1", "L1/RO1"}) {
            now.put("material/B1/sync/" + path + "/dt", dt);
        }
        FirebaseDatabase.getInstance().standInUpdate(now);
        idle(100);
    }

    protected Intent moduleIntent() {
        return new Intent(context, MaterialActivity.class).putExtra("tab1", "In").putExtra("tab2", "Out")
                .putExtra("tab3", "Returnable").putExtra("tabCount", 3).putExtra("menuSelected", "Mat")
                .putExtra("tabSelected", 0);
    }

    /** Opens the module at this location and waits for its lists. */
    protected MaterialActivity openModule() {
        atStore1();
        MaterialActivity activity = Robolectric.buildActivity(MaterialActivity.class, moduleIntent()).setup().get();
        idle(1000);
        return activity;
    }

    /** The row of a list whose first line (DC or gate pass number) reads text. */
    protected static View row(Activity activity, int listId, String text) {
        RecyclerView list = laidOut(activity.findViewById(listId));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(R.id.dc_no_veh)).getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    /** Taps a view that starts another screen and builds that screen from the intent it sent. */
    protected static <T extends Activity> T open(Activity from, View tap, Class<T> type) {
        tap.performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle(500);
        return screen;
    }

    /** Lays the list out and returns its rows. */
    protected static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Taps the camera button and answers the system camera with a small picture. */
    protected static void takePhoto(Activity screen, int cameraButton) throws IOException {
        screen.findViewById(cameraButton).performClick();
        answerCamera(shadowOf(screen).getNextStartedActivity());
        idle(200);
    }

    /** Taps the QR icon at the right of a staff field and answers the scanner with a pass code. */
    protected static void scan(Activity screen, TextView staffField, String code) {
        staffField.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100000, 1, 0));
        Intent toScanner = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(toScanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle(200);
    }

    /** Answers the "Are you sure?" dialog with yes. */
    protected static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        org.junit.Assert.assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
    }

    /** The key of the one entry under a node that the data file did not have. */
    @SuppressWarnings("unchecked")
    protected static String newKey(String path, String... known) {
        Map<String, Object> node = (Map<String, Object>) value(path);
        for (String key : node.keySet()) {
            if (!Arrays.asList(known).contains(key)) return key;
        }
        return null;
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

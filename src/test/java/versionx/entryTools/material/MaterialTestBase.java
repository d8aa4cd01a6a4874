package versionx.entryTools.material;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

import versionx.entryTools.Activity.Material.MaterialActivity;
import versionx.entryTools.AppTestBase;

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

    /** Lays the list out and returns its rows. */
    protected static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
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

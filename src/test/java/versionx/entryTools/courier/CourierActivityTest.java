/*
 * A Robolectric test checks which tabs the courier screen shows for each mix of the group's inLog
 * and out flags. It also checks that the main screen copies the group's rcve setting into the
 * login preferences. tabs() writes the flags, taps the Courier tile on the main grid, builds the
 * courier activity from the intent it started, and lists each tab as "title:fragment class".
 */
package versionx.entryTools.courier;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.database.FirebaseDatabase;

import versionx.entryTools.Activity.Courier.CourierActivity;
import versionx.entryTools.Activity.MainActivity;
import versionx.entryTools.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CourierActivityTest extends CourierTestBase {

    /** Sets the group's courier flags, taps the Courier tile on the main grid and lists the tabs and their fragments. */
    private List<String> tabs(MainActivity main, boolean inLog, boolean out) {
        Map<String, Object> flags = new HashMap<>();
        flags.put("biz/B1/grp/G1/mod/courier/inLog", inLog);
        flags.put("biz/B1/grp/G1/mod/courier/out", out);
        // Both flags are written in one update, and idle lets the main screen apply them before
        // the tile is tapped.
        FirebaseDatabase.getInstance().standInUpdate(flags);
        idle(300);
        RecyclerView grid = main.findViewById(R.id.rv_modules);
        // The grid is measured and laid out by hand at 1000 by 5000 pixels, so its children exist
        // and can be searched by name.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 5000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The tile name is matched without regard to case.
            if (((TextView) grid.getChildAt(i).findViewById(R.id.tv_module_name)).getText().toString().equalsIgnoreCase("Courier")) {
                grid.getChildAt(i).performClick();
            }
        }
        Intent intent;
        // Intents from earlier taps may still be queued, so they are read in turn until one
        // targets CourierActivity.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(CourierActivity.class.getName()));
        CourierActivity courier = Robolectric.buildActivity(CourierActivity.class, intent).setup().get();
        idle(300);
        ViewPager pager = courier.findViewById(R.id.pager1);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.add(pager.getAdapter().getPageTitle(i) + ":" + ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i).getClass().getSimpleName());
        }
        return tabs;
    }

    @Test
    public void tabsFollowTheGroupsCourierFlags() {
        // rcve is removed first, so reading true afterwards shows the main screen wrote it.
        loginSp().edit().remove("rcve").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        // the receiver setting is mirrored beside the two flags
        assertTrue(loginSp().getBoolean("rcve", false));

        // inLog true gives a single In tab, while false splits it into Not Given and Given; out
        // adds an Out tab at the end.
        assertEquals(List.of("In:CourierFragment", "Out:OutCourierFragment"), tabs(main, true, true));
        assertEquals(List.of("Not Given:NotPickedCourierFragment", "Given:PickedCourierFragment", "Out:OutCourierFragment"), tabs(main, false, true));
        assertEquals(List.of("In:CourierFragment"), tabs(main, true, false));
        assertEquals(List.of("Not Given:NotPickedCourierFragment", "Given:PickedCourierFragment"), tabs(main, false, false));

        // Changing rcve in the database while the main screen runs updates the preference to
        // false.
        FirebaseDatabase.getInstance().standInUpdate(Map.of("biz/B1/grp/G1/mod/courier/rcve", false));
        idle(300);
        assertFalse(loginSp().getBoolean("rcve", true));
    }
}

/*
 * Checks the outgoing courier tab and its add and edit form. rows() reads each laid-out row as
 * "sender > destination", and the search view filters that list by staff name.
 * AddOutCourierActivity is built from the intent the tab starts, so new and edited entries can be
 * checked both in the list and under courier/B1/G1/open/out. pickKishore() reproduces a suggestion
 * tap, and its text replacement and listener call decide whether a staff id is saved with the
 * sender.
 */
package versionx.entryTools.courier;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import versionx.entryTools.Activity.Courier.AddOutCourierActivity;
import versionx.entryTools.Activity.Courier.CourierActivity;
import versionx.entryTools.Fragments.Courier.OutCourierFragment;
import versionx.entryTools.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OutCourierTest extends CourierTestBase {

    /** Types "kish" and picks the one suggestion, as a tap on it would: its text replaces the typed one, then the listener runs. */
    private static void pickKishore(AutoCompleteTextView staff) throws InterruptedException {
        staff.setText("kish");
        // Suggestions come from an asynchronous filter, so the count is polled until the typed
        // prefix leaves a single match.
        waitFor(() -> staff.getAdapter().getCount() == 1);
        Object first = staff.getAdapter().getItem(0);
        // convertResultToString gives the text a real tap would put in the field. Setting it
        // before calling the listener keeps the field and the picked staff in step.
        staff.setText(((android.widget.Filterable) staff.getAdapter()).getFilter().convertResultToString(first));
        staff.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    private RecyclerView list(Fragment fragment) {
        // Forces a layout at a fixed size so rows are bound and can be counted.
        RecyclerView rv = fragment.getView().findViewById(R.id.rv_OutCourierList);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    private List<String> rows(Fragment fragment) {
        RecyclerView rv = list(fragment);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Each row is reduced to sender then destination, so order and both fields are checked
            // in one string.
            rows.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_outCourier_senderNm)).getText() + " > "
                    + ((TextView) rv.getChildAt(i).findViewById(R.id.tv_outCourier_sendTo)).getText());
        }
        return rows;
    }

    @Test
    public void listLogAndOpenOutgoingCouriers() throws Exception {
        CourierActivity activity = Robolectric.buildActivity(CourierActivity.class, courierIntent()).setup().get();
        idle(500);
        OutCourierFragment out = null;
        // Keeps the last OutCourierFragment found. If none is attached, out stays null and rows()
        // throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof OutCourierFragment) out = (OutCourierFragment) f;
        assertEquals(List.of("Kishore > Bank", "Ravindra > Head office"), rows(out));

        // search by staff name
        PopupMenu menu = new PopupMenu(activity, out.getView());
        out.onCreateOptionsMenu(menu.getMenu(), menu.getMenuInflater());
        SearchView search = (SearchView) menu.getMenu().findItem(R.id.action_courier_search).getActionView();
        search.setQuery("ravi", false);
        // out is reassigned above and so is not effectively final; this copy lets the lambdas
        // capture it.
        final OutCourierFragment outTab = out;
        waitFor(() -> rows(outTab).equals(List.of("Ravindra > Head office")));
        search.setQuery("", false);
        waitFor(() -> rows(outTab).size() == 2);

        // log a new one: sender picked from the active staff
        shadowOf(activity).clickMenuItem(R.id.action_courier_add);
        // The add menu item starts the form with an intent, and the test builds the form from that
        // intent itself.
        Intent add = shadowOf(activity).getNextStartedActivity();
        AddOutCourierActivity form = Robolectric.buildActivity(AddOutCourierActivity.class, add).setup().get();
        idle(300);
        AutoCompleteTextView staff = form.findViewById(R.id.et_outCourier_Staff);
        pickKishore(staff);
        form.findViewById(R.id.btn_outCourier_Submit).performClick();
        // Submitting with no destination sets the field error and leaves the form open.
        assertEquals("Can't be Empty", ((EditText) form.findViewById(R.id.et_outCourier_SendTo)).getError().toString());
        ((EditText) form.findViewById(R.id.et_outCourier_SendTo)).setText("Tax office");
        form.findViewById(R.id.btn_outCourier_Submit).performClick();
        idle(300);
        // A successful save finishes the form, and the new entry is listed first.
        assertTrue(form.isFinishing());
        assertEquals(List.of("Kishore > Tax office", "Kishore > Bank", "Ravindra > Head office"), rows(out));
        for (Map.Entry<String, Object> e : map("courier/B1/G1/open/out").entrySet()) {
            // Keys starting with O belong to entries already present, and any other key is the
            // newly pushed entry, whose sender must hold the picked staff id and name.
            if (!e.getKey().startsWith("O")) assertEquals(Map.of("id", "SC2", "nm", "Kishore"), ((Map<?, ?>) e.getValue()).get("p"));
        }

        // open one and change where it goes: the sender and time stay
        list(out).getChildAt(2).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        form = Robolectric.buildActivity(AddOutCourierActivity.class, edit).setup().get();
        idle(300);
        assertEquals("Ravindra", ((TextView) form.findViewById(R.id.et_outCourier_Staff)).getText().toString());
        ((EditText) form.findViewById(R.id.et_outCourier_SendTo)).setText("Branch office");
        form.findViewById(R.id.btn_outCourier_Submit).performClick();
        idle(300);
        Map<String, Object> o1 = map("courier/B1/G1/open/out/O1");
        assertEquals(Map.of("id", "SC1", "nm", "Ravindra"), o1.get("p"));
        assertEquals("Branch office", o1.get("sendTo"));
        // dt keeps its stored value, so an edit rewrites only the destination and leaves sender
        // and time alone.
        assertEquals(1700000300000L, o1.get("dt"));
        // The edited row keeps its position in the list.
        assertEquals("Ravindra > Branch office", rows(out).get(2));
    }

    @Test
    public void aNameTypedOverAPickedSenderIsSavedWithoutTheirId() throws Exception {
        // Built without an intent, the form starts empty as a new entry.
        AddOutCourierActivity form = Robolectric.buildActivity(AddOutCourierActivity.class).setup().get();
        idle(300);
        AutoCompleteTextView staff = form.findViewById(R.id.et_outCourier_Staff);
        pickKishore(staff);
        // Typing over the name after picking must drop the stored staff id, leaving only the typed
        // name.
        staff.setText("Front desk");
        ((EditText) form.findViewById(R.id.et_outCourier_SendTo)).setText("Tax office");
        form.findViewById(R.id.btn_outCourier_Submit).performClick();
        idle(300);
        assertTrue(form.isFinishing());
        for (Map.Entry<String, Object> e : map("courier/B1/G1/open/out").entrySet()) {
            if (!e.getKey().startsWith("O")) assertEquals(Map.of("nm", "Front desk"), ((Map<?, ?>) e.getValue()).get("p"));
        }
    }
}

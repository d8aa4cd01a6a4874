/*
 * Drives the courier screen under Robolectric. open() builds CourierActivity from the base class's
 * intent and keeps it in the activity field, and fragment() searches that activity for the
 * not-given and given tab fragments. list() forces a layout so rows exist, and names() reads them
 * in display order. tap(), click() and confirm() walk the detail dialog and its confirmation
 * prompt, each idling the looper afterwards so listeners and adapters catch up. Assertions read
 * the database through value() and map() at courier/B1/G1 paths, and every helper after open()
 * needs open() to have run first in the same test.
 */
package versionx.entryTools.courier;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;
import versionx.entryTools.Activity.Courier.CourierActivity;
import versionx.entryTools.Fragments.Courier.NotPickedCourierFragment;
import versionx.entryTools.Fragments.Courier.PickedCourierFragment;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CourierListTest extends CourierTestBase {

    /**
     * Set only by open() and read by fragment(), so it is null until a test opens the screen.
     */
    private CourierActivity activity;

    private CourierActivity open() {
        // setup() runs create, start and resume, and the 500 ms idle lets the first data load fill
        // both lists before any assertion.
        activity = Robolectric.buildActivity(CourierActivity.class, courierIntent()).setup().get();
        idle(500);
        return activity;
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first attached fragment of the requested class, or null when none of that
        // class is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private RecyclerView list(Fragment fragment) {
        RecyclerView rv = fragment.getView().findViewById(R.id.rv_Courier);
        // Measuring and laying out at an exact 1000 by 3000 pixel size makes the RecyclerView bind
        // its rows now. Only rows that fit that height become children, so getChildCount counts
        // bound rows, not the adapter's size.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    private List<String> names(Fragment fragment) {
        RecyclerView rv = list(fragment);
        List<String> names = new ArrayList<>();
        // Reads each bound row's name in on-screen order, so the lists asserted below also check
        // the sort order.
        for (int i = 0; i < rv.getChildCount(); i++) names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_adapter_courier_name)).getText().toString());
        return names;
    }

    /** Taps the row with this name and returns the detail dialog. */
    private AlertDialog tap(Fragment fragment, String name) {
        RecyclerView rv = list(fragment);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Every row with a matching name is clicked. If none matches, nothing is clicked and
            // the dialog returned is whatever was shown last, possibly an earlier one.
            if (((TextView) row.findViewById(R.id.tv_adapter_courier_name)).getText().toString().equals(name)) row.performClick();
        }
        idle(200);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int id) {
        // Throws NullPointerException when the dialog has no view with this id. The 300 ms idle
        // lets the click's database write and list refresh land.
        dialog.findViewById(id).performClick();
        idle(300);
    }

    /**
     * Presses the positive button of the most recently shown dialog, which is the confirmation
     * prompt opened by a previous click.
     */
    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    /**
     * Each step leaves the database and both lists as the next step expects, so the order of the
     * steps matters.
     */
    @Test
    public void notGivenAndGivenListsWithTheDetailDialog() throws Exception {
        open();
        NotPickedCourierFragment notGiven = fragment(NotPickedCourierFragment.class);
        PickedCourierFragment given = fragment(PickedCourierFragment.class);
        assertEquals(List.of("Old Parcel", "Vikram Das", "Asha Rao"), names(notGiven));
        assertEquals(List.of("Meena"), names(given));
        // The first not-given row shows the destination icon, and it is the entry later destroyed,
        // which only dest-flagged entries allow.
        assertEquals(View.VISIBLE, list(notGiven).getChildAt(0).findViewById(R.id.iv_courier_dest).getVisibility());

        // collected: with rcve on the receiver is required; a staff member is picked from access
        AlertDialog dialog = tap(notGiven, "Asha Rao");
        assertEquals("9876500001", ((TextView) dialog.findViewById(R.id.tv_Mobile_Courier_Dialog)).getText().toString());
        assertEquals("Fragile", ((TextView) dialog.findViewById(R.id.tv_Remarks_Courier_Dialog)).getText().toString());
        ExtendedEditText receiver = dialog.findViewById(R.id.et__Receiver);
        assertEquals("Asha Rao", receiver.getText().toString());
        // Clearing the prefilled receiver and confirming must show the box error and write no pt.
        receiver.setText("");
        click(dialog, R.id.btn_Courier_Dialog_Confirmation);
        assertEquals("Can't be empty", error((TextFieldBoxes) dialog.findViewById(R.id.tfb_Receiver)));
        assertNull(value("courier/B1/G1/open/in/C1/pt"));
        receiver.setText("Ravind");
        // Suggestions are filtered asynchronously, so waitFor polls until exactly one staff match
        // exists. The listener is then called directly at position 0 with null views, as a tap on
        // it would select it.
        waitFor(() -> receiver.getAdapter().getCount() == 1);
        receiver.getOnItemClickListener().onItemClick(null, null, 0, 0);
        click(dialog, R.id.btn_Courier_Dialog_Confirmation);
        assertEquals("t", value("courier/B1/G1/open/in/C1/pu"));
        assertNotNull(value("courier/B1/G1/open/in/C1/pt"));
        // The picked staff member is stored as id and display value, not as the typed prefix.
        assertEquals(Map.of("id", "SC1", "val", "Ravindra"), value("courier/B1/G1/open/in/C1/rcvr"));
        assertEquals(List.of("Old Parcel", "Vikram Das"), names(notGiven));
        // The collected courier leaves the not-given list and appears first in the given list.
        assertEquals(List.of("Asha Rao", "Meena"), names(given));
        // The message path's second segment is the mobile's first four digits here (9876 for
        // 9876500001, and 9123 for 9123400002 below). waitFor keeps idling until the push appears.
        waitFor(() -> map("cast/9876/9876500001/B1/G1/msg") != null);
        // The message node is read by taking its first child value, the message just sent.
        assertEquals("Have you collected your mail?", ((Map<?, ?>) map("cast/9876/9876500001/B1/G1/msg").values().iterator().next()).get("msg"));
        waitFor(() -> value("courier/B1/G1/open/in/C1/nDt") != null);

        // undo puts it back among the not given
        dialog = tap(given, "Asha Rao");
        // A given entry's dialog offers moving it to history and hides undo.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_Courier_Dialog_Pt).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_Courier_Dialog_Undo).getVisibility());
        dialog = tap(notGiven, "Vikram Das");
        click(dialog, R.id.btn_Courier_Dialog_Reminder);
        // Read right after the click's idle, with no polling. The reminder carries the courier key
        // C2 as its id.
        Map<?, ?> reminder = (Map<?, ?>) map("cast/9123/9123400002/B1/G1/msg").values().iterator().next();
        assertEquals("You've got a mail.", reminder.get("msg"));
        assertEquals("C2", reminder.get("id"));

        // move to history: the whole node goes to the month of its arrival
        dialog = tap(given, "Meena");
        click(dialog, R.id.btn_Courier_Dialog_Pt);
        // The expected month key comes from the app's own getOnlyMonth on a fixed timestamp, so
        // the assertion follows that helper's rules.
        long month = CommonMethods.getOnlyMonth(1700000200000L);
        assertNull(value("courier/B1/G1/open/in/C3"));
        assertEquals("Meena", value("courier/B1/G1/" + month + "/in/C3/nm"));
        assertEquals("t", value("courier/B1/G1/" + month + "/in/C3/pu"));
        assertEquals(List.of("Asha Rao"), names(given));

        // destroy: only for entries flagged dest
        dialog = tap(notGiven, "Old Parcel");
        // A dest-flagged entry cannot be confirmed as collected, so its dialog hides that button.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_Courier_Dialog_Confirmation).getVisibility());
        click(dialog, R.id.btn_Courier_Dialog_Destroy);
        assertNull(value("courier/B1/G1/open/in/C4"));
        assertEquals(true, value("courier/B1/G1/" + CommonMethods.getOnlyMonth(1690000000000L) + "/in/C4/dest"));
        assertEquals(List.of("Vikram Das"), names(notGiven));

        // call: asks for the permission first, then dials
        dialog = tap(notGiven, "Vikram Das");
        click(dialog, R.id.img_Call);
        // Without the permission, the first tap records a permission request as a started activity
        // instead of a call.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        click(dialog, R.id.img_Call);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9123400002", call.getDataString());
    }

    /**
     * Turning rcve off after open() but before the tap still hides the receiver box, so the dialog
     * reads the setting when it is shown. Undo goes through a confirmation prompt and resets pu to
     * f with no pt. A later plain confirmation writes pu and pt but no rcvr.
     */
    @Test
    public void undoAndCollectedWithoutReceiverSetting() {
        open();
        loginSp().edit().putBoolean("rcve", false).apply();
        NotPickedCourierFragment notGiven = fragment(NotPickedCourierFragment.class);
        AlertDialog dialog = tap(notGiven, "Vikram Das");
        assertEquals(View.GONE, dialog.findViewById(R.id.tfb_Receiver).getVisibility());
        click(dialog, R.id.btn_Courier_Dialog_Undo);
        confirm();
        assertEquals("f", value("courier/B1/G1/open/in/C2/pu"));
        assertNull(value("courier/B1/G1/open/in/C2/pt"));

        dialog = tap(notGiven, "Vikram Das");
        click(dialog, R.id.btn_Courier_Dialog_Confirmation);
        assertEquals("t", value("courier/B1/G1/open/in/C2/pu"));
        assertNotNull(value("courier/B1/G1/open/in/C2/pt"));
        assertNull(value("courier/B1/G1/open/in/C2/rcvr"));
        // The newly given courier is listed ahead of the one already given.
        assertEquals(List.of("Vikram Das", "Meena"), names(fragment(PickedCourierFragment.class)));
    }

    @Test
    public void givenListShowsAChangedCourier() {
        open();
        // Changing only the name field under C3 must reach the given list through its listener
        // after the idle, without reopening the screen.
        FirebaseDatabase.getInstance().standInUpdate(Map.of("courier/B1/G1/open/in/C3/nm", "Meena Iyer"));
        idle(300);
        assertEquals(List.of("Meena Iyer"), names(fragment(PickedCourierFragment.class)));
    }

    @Test
    public void notifyAllAndSearch() throws Exception {
        open();
        NotPickedCourierFragment notGiven = fragment(NotPickedCourierFragment.class);
        idle(300);
        // Notify-all asks for confirmation before it writes anything.
        shadowOf(activity).clickMenuItem(R.id.action_courier_SendNotification);
        confirm();
        // Asha has a token and was never notified; Vikram was notified lately; Old Parcel is destroyed
        waitFor(() -> value("courier/B1/G1/open/in/C1/nDt") != null);
        // C2's nDt must equal this fixed value and C4 must get none after notify-all.
        assertEquals(4102444800000L, value("courier/B1/G1/open/in/C2/nDt"));
        assertNull(value("courier/B1/G1/open/in/C4/nDt"));

        // The PopupMenu is used only for its Menu and MenuInflater, so the fragment can inflate
        // its options menu and expose the search view without a toolbar.
        PopupMenu menu = new PopupMenu(activity, notGiven.getView());
        notGiven.onCreateOptionsMenu(menu.getMenu(), menu.getMenuInflater());
        SearchView search = (SearchView) menu.getMenu().findItem(R.id.action_courier_search).getActionView();
        // Surrounding spaces and lower case must still match. setQuery without submit fires the
        // text listener, and the filtered list is polled until it settles.
        search.setQuery(" vik ", false);
        waitFor(() -> names(notGiven).equals(List.of("Vikram Das")));
        search.setQuery("", false);
        // An empty query restores all three not-given rows.
        waitFor(() -> names(notGiven).size() == 3);
    }
}

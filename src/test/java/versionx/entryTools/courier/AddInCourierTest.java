/*
 * Robolectric tests cover logging an incoming courier. A known person is picked from the search
 * suggestions, or a new one is entered, then a note, the custom field and a photo are added before
 * submitting. The tests check the entry under courier/B1/G1/open/in, its monthly copy, the photo
 * upload and the message sent to the recipient. CourierTestBase supplies the seeded data and the
 * waitFor, map, error and answerCamera helpers. New entries are found by skipping the keys that
 * were there from the start.
 */
package versionx.entryTools.courier;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;
import versionx.entryTools.Activity.Courier.AddInCourierActivity;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddInCourierTest extends CourierTestBase {

    /**
     * Keys of the couriers already stored under open/in; newKey() skips them to find an entry a
     * test has just written.
     */
    private static final Set<String> GIVEN = new HashSet<>(java.util.Arrays.asList("C1", "C2", "C3", "C4"));

    private AddInCourierActivity open() {
        AddInCourierActivity activity = Robolectric.buildActivity(AddInCourierActivity.class).setup().get();
        idle(300);
        return activity;
    }

    /** Types into the search box and picks the first suggestion. */
    private void pick(AddInCourierActivity activity, String typed) throws InterruptedException {
        // Waits until exactly one suggestion is listed, then calls the listener for position 0
        // with null views; the typed text must therefore match a single person.
        ExtendedEditText search = activity.findViewById(R.id.et_Search_Courier);
        search.setText(typed);
        waitFor(() -> search.getAdapter().getCount() == 1);
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle(200);
    }

    /**
     * Returns the first view with id editText inside the custom-fields container, which is the one
     * custom field these tests fill.
     */
    private ExtendedEditText customField(AddInCourierActivity activity) {
        return ((LinearLayout) activity.findViewById(R.id.ll_inCourier_customFields)).findViewById(R.id.editText);
    }

    /**
     * Tapping the image starts the camera; answerCamera replies to that intent before the screen
     * idles.
     */
    private void takePhoto(Activity activity) throws Exception {
        activity.findViewById(R.id.img_courier_Image).performClick();
        answerCamera(shadowOf(activity).getNextStartedActivity());
        idle(300);
    }

    /**
     * Returns a key under open/in that is not in GIVEN, or null when nothing new was written; the
     * form-check test uses null to prove a submit was refused.
     */
    private String newKey() {
        for (String key : map("courier/B1/G1/open/in").keySet()) if (!GIVEN.contains(key)) return key;
        return null;
    }

    @Test
    public void logsACourierForAKnownPersonAndNotifiesThem() throws Exception {
        AddInCourierActivity activity = open();
        pick(activity, "asha");
        assertEquals("Asha Rao", ((TextView) activity.findViewById(R.id.tv_Name)).getText().toString());
        assertEquals("9876500001", ((TextView) activity.findViewById(R.id.et_c_Mobile_Number)).getText().toString());
        ((ExtendedEditText) activity.findViewById(R.id.et_c_Note)).setText("Handle with care");
        customField(activity).setText("PX-1");
        takePhoto(activity);
        activity.findViewById(R.id.btn_courier_Submit).performClick();
        idle(300);

        // A successful submit finishes the screen.
        assertTrue(activity.isFinishing());
        String key = newKey();
        Map<String, Object> entry = map("courier/B1/G1/open/in/" + key);
        assertEquals("P1", entry.get("id"));
        assertEquals("Asha Rao", entry.get("nm"));
        assertEquals("9876500001", entry.get("mob"));
        // A new entry is stored with pu "f", both in the open entry and in the monthly copy.
        assertEquals("f", entry.get("pu"));
        assertEquals("Handle with care", entry.get("rmks"));
        assertEquals("PX-1", ((Map<?, ?>) entry.get("F1")).get("val"));
        // The monthly copy sits under the key CommonMethods.getOnlyMonth gives for the current
        // time.
        long month = CommonMethods.getOnlyMonth(System.currentTimeMillis());
        assertEquals(true, value("courier/B1/G1/" + month + "/in/" + key + "/opn"));
        assertEquals("f", value("courier/B1/G1/" + month + "/in/" + key + "/pu"));
        // the queued photo is uploaded and its address written to both entries
        waitFor(() -> value("courier/B1/G1/open/in/" + key + "/img") != null);
        assertEquals(value("courier/B1/G1/open/in/" + key + "/img"), value("courier/B1/G1/" + month + "/in/" + key + "/img"));
        // the recipient gets a message and a push to both her devices; the push endpoint's success marks the courier notified
        Map<String, Object> messages = map("cast/9876/9876500001/B1/G1/msg");
        // The message path uses the first four digits of the mobile and then the full number, for
        // example 9876 and then 9876500001.
        assertEquals(1, messages.size());
        Map<?, ?> message = (Map<?, ?>) messages.values().iterator().next();
        assertEquals("You've got a mail.", message.get("msg"));
        assertEquals("COU", message.get("mod"));
        assertEquals(key, message.get("id"));
        waitFor(() -> value("courier/B1/G1/open/in/" + key + "/nDt") != null);
        // When the push succeeds, nDt is set on the open entry and "a" is false.
        assertEquals(false, value("courier/B1/G1/open/in/" + key + "/a"));
    }

    @Test
    public void newPersonAndTheFormChecks() throws Exception {
        AddInCourierActivity activity = open();
        TextFieldBoxes searchBox = activity.findViewById(R.id.tb_Search_Courier);
        // Tapping New with an empty search box puts "Can't be empty" on the box.
        activity.findViewById(R.id.btn_Courier_New).performClick();
        assertEquals("Can't be empty", error(searchBox));

        // a picked person needs a 10-digit number
        pick(activity, "short");
        customField(activity).setText("PX-2");
        activity.findViewById(R.id.btn_courier_Submit).performClick();
        assertEquals("Number is InValid", ((TextView) activity.findViewById(R.id.et_c_Mobile_Number)).getError().toString());
        // The refused submit writes no entry, so no new key appears.
        assertNull(newKey());

        // a new person: the typed name, an optional mobile; the custom field is required
        activity = open();
        ((ExtendedEditText) activity.findViewById(R.id.et_Search_Courier)).setText("Kumar");
        activity.findViewById(R.id.btn_Courier_New).performClick();
        ((ExtendedEditText) activity.findViewById(R.id.et_New_MOb)).setText("9000000001");
        // With the custom field empty the submit is refused, even though a name and a mobile are
        // given.
        customField(activity).setText("");
        activity.findViewById(R.id.btn_courier_Submit).performClick();
        assertNull(newKey());
        customField(activity).setText("PX-3");
        activity.findViewById(R.id.btn_courier_Submit).performClick();
        idle(300);
        Map<String, Object> entry = map("courier/B1/G1/open/in/" + newKey());
        assertEquals("Kumar", entry.get("nm"));
        assertEquals("9000000001", entry.get("mob"));
        // With no note there is no rmks key, and a new person has no id. Nothing is written under
        // cast/9000/9000000001, so no message is sent.
        assertFalse(entry.containsKey("rmks"));
        assertFalse(entry.containsKey("id"));
        assertNull(value("cast/9000/9000000001"));
    }

    @Test
    public void searchingAgainKeepsTheScreenOpen() throws Exception {
        AddInCourierActivity activity = open();
        pick(activity, "asha");
        // Tapping the search icon brings back the search panel and hides the details, while the
        // screen stays open.
        activity.findViewById(R.id.img_Show_Courier_Search).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_Courier_Search).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_ShowDetails).getVisibility());
    }
}

/*
 * Exercises the facility check-in screen. A resident is looked up by mobile number, QR scan or NFC
 * tag, and submitting either records a check-in under facilityHistory/B1/G1 keyed by the
 * resident's rfId or sets out on an open one. open() signs in and starts the screen as its tile
 * does, scan() answers the scanner activity with a result, and tag() delivers an NDEF intent while
 * the screen is in front. The last test checks the toast for each rejected lookup and submit,
 * using encrypt() to build a card the app can decrypt.
 */
package versionx.entryTools.facility;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import versionx.entryTools.Activity.Facility.FacilityActivity;
import versionx.entryTools.AppTestBase;
import versionx.entryTools.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FacilityTest extends AppTestBase {

    /**
     * Month key of the history node holding an earlier open check-in. Check-out must write to that
     * node, not to a new month.
     */
    private static final String OLD_MONTH = "1704047400000";

    /** The Facility tile's start, as ModuleListAdapter.onClickFacility sends it. */
    private ActivityController<FacilityActivity> open() {
        // Signed in with the fac flag on before the activity is created.
        signedIn();
        loginSp().edit().putBoolean("fac", true).apply();
        Intent intent = new Intent(context, FacilityActivity.class).putExtra("tab1", "Facility")
                .putExtra("tabCount", 1).putExtra("menuSelected", "Facility");
        ActivityController<FacilityActivity> controller = Robolectric.buildActivity(FacilityActivity.class, intent).setup();
        idle(300);
        return controller;
    }

    private static String text(FacilityActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void scan(FacilityActivity a, String contents) {
        a.findViewById(R.id.btn_FacilityScan).performClick();
        // The scan button starts an activity for result, and the test answers it directly with
        // RESULT_OK.
        Intent scanIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(scanIntent, android.app.Activity.RESULT_OK,
                contents == null ? new Intent() : new Intent().putExtra("SCAN_RESULT", contents));
        idle(300);
    }

    /** A tag carrying text, delivered while the screen is in front (foreground dispatch). */
    private void tag(ActivityController<FacilityActivity> controller, String text) throws InterruptedException {
        // A null text makes a URI record instead of a text record, which the screen rejects as an
        // invalid record.
        Parcelable[] messages = text == null ? new Parcelable[]{new NdefMessage(NdefRecord.createUri("http://x"))}
                : new Parcelable[]{new NdefMessage(NdefRecord.createTextRecord("en", text))};
        // newIntent hands the tag to the running screen as a foreground-dispatch intent.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, messages));
        // Twenty rounds of a short sleep and a 100 ms idle give the lookup started by the tag time
        // to finish.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle(100);
        }
    }

    @Test
    public void residentFoundByMobileChecksInAtAFacility() {
        FacilityActivity a = open().get();
        ((EditText) a.findViewById(R.id.et_FacilityUserMob)).setText("9876543210");
        idle(300);
        // A known mobile shows the detail panel with name and flat number and hides the soft
        // keyboard.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_FacilityDtl).getVisibility());
        assertEquals("Asha", text(a, R.id.tv_FacilityUserName));
        assertEquals("A-101", text(a, R.id.tv_FacilityAptNo));
        assertFalse(shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        AutoCompleteTextView facility = a.findViewById(R.id.et_FacilitySearch);
        // Picking the first suggestion selects the facility, and the listener gets null views
        // because it is called directly.
        facility.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Gym", facility.getText().toString());
        ((EditText) a.findViewById(R.id.et_FacilityGuestCount)).setText("3");
        a.findViewById(R.id.btn_FacilitySubmit).performClick();
        idle(300);

        // The resident's rfId becomes the key of the history record. Every month node is searched
        // because the test does not fix which month receives it.
        String rfId = (String) value("resident/B1/G1/R1/rfId");
        assertNotNull(rfId);
        Map<?, ?> record = null;
        for (Object month : ((Map<?, ?>) value("facilityHistory/B1/G1")).values()) {
            if (((Map<?, ?>) month).containsKey(rfId)) record = (Map<?, ?>) ((Map<?, ?>) month).get(rfId);
        }
        assertEquals("Gym", record.get("fNm"));
        assertEquals("F1", record.get("fId"));
        assertEquals(100L, ((Number) record.get("gAmt")).longValue());
        assertEquals(50L, ((Number) record.get("uAmt")).longValue());
        assertEquals("Asha", record.get("rNm"));
        assertEquals("A-101", record.get("aptNo"));
        assertEquals("R1", record.get("rKey"));
        assertEquals(3L, record.get("gCnt"));
        assertNotNull(record.get("in"));
        // After submit the form goes back to mobile entry with an empty field.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_FacilityUserMob).getVisibility());
        assertEquals("", text(a, R.id.et_FacilityUserMob));
    }

    @Test
    public void residentCheckedInLastMonthChecksOutByQrCode() {
        FacilityActivity a = open().get();
        // The QR payload's mobile after the bar is the same one a typed lookup uses.
        scan(a, "#RE|9123456780");
        assertEquals("Vikram", text(a, R.id.tv_FacilityUserName));
        assertEquals("Pool", text(a, R.id.et_FacilitySearch));
        assertEquals("2", text(a, R.id.et_FacilityGuestCount));
        // An open check-in shows its facility and guest count, with the count locked for editing.
        assertFalse(a.findViewById(R.id.et_FacilityGuestCount).isEnabled());
        a.findViewById(R.id.btn_FacilitySubmit).performClick();
        idle(300);
        // Check-out sets out on the old record and clears rfId, and the history still holds one
        // month node, so no new record is made.
        assertNotNull(value("facilityHistory/B1/G1/" + OLD_MONTH + "/H1/out"));
        assertNull(value("resident/B1/G1/R2/rfId"));
        assertEquals(1, ((Map<?, ?>) value("facilityHistory/B1/G1")).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_FacilityUserMob).getVisibility());
    }

    @Test
    public void residentFoundByNfcTag() throws Exception {
        // NFC hardware, the feature flag and an enabled adapter are all set so the screen can use
        // foreground dispatch.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        ActivityController<FacilityActivity> controller = open();
        tag(controller, "#RE|9876543210");
        assertEquals("Asha", text(controller.get(), R.id.tv_FacilityUserName));
    }

    @Test
    public void lookUpAndSubmitChecksShowTheirMessages() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        ActivityController<FacilityActivity> controller = open();
        FacilityActivity a = controller.get();
        ((EditText) a.findViewById(R.id.et_FacilityUserMob)).setText("9000000000");
        idle(300);
        // An unknown mobile gives a toast and keeps the detail panel hidden.
        assertEquals("Record not found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.ll_FacilityDtl).getVisibility());

        // An encrypted card of another kind (a staff card) is decrypted once and refused.
        scan(a, encrypt("#ST|9876543210|1"));
        assertEquals("Invalid Id", ShadowToast.getTextOfLatestToast());
        scan(a, null);
        assertEquals("No data received!", ShadowToast.getTextOfLatestToast());
        tag(controller, null);
        assertEquals("Invalid Record!", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.et_FacilityUserMob)).setText("9876543210");
        idle(300);
        a.findViewById(R.id.btn_FacilitySubmit).performClick();
        idle(300);
        // Submitting without a facility is refused before any write: rfId stays unset and the
        // guest count stays 0.
        assertEquals("Please enter facility", ShadowToast.getTextOfLatestToast());
        assertNull(value("resident/B1/G1/R1/rfId"));
        assertEquals("0", text(a, R.id.et_FacilityGuestCount));
    }

    /** The app's card encryption (see CryptLib and CommonMethods.decryptData). */
    private static String encrypt(String plain) throws Exception {
        // AES in CBC mode with PKCS5 padding. The key is the SHA-256 digest of the key string, 32
        // bytes and so AES-256, and the IV is that string's bytes cut or zero-padded to 16 by
        // Arrays.copyOf.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(Arrays.copyOf("IV_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), 16)));
        // Base64 without line breaks, in the form the scanner returns as SCAN_RESULT.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}

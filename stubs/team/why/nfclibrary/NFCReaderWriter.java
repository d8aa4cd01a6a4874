package team.why.nfclibrary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the NFC library's reader (library not served anywhere), written from the app's
 * callers: foreground dispatch while a screen is in front, and reading the text code on a tag (the
 * same text a QR code carries, e.g. "#ST|<mob>|<seq>", "#RE|<mob>" or an encrypted code), handed
 * to the listener on the main thread after a background read.
 *
 * What is read, in order:
 * 1. when LoginSp holds "mifare_sec_num" and the tag (NfcAdapter.EXTRA_TAG) is MIFARE Classic:
 *    the data blocks of that sector (key A = MifareClassic.KEY_DEFAULT), as UTF-8 without the
 *    trailing zero bytes;
 * 2. else the first text record (well-known "T", or MIME text/plain) of the NDEF messages in
 *    NfcAdapter.EXTRA_NDEF_MESSAGES;
 * 3. else the NDEF message read from the tag's Ndef tech.
 * Nothing found gives null. Only intents with an NFC action (ACTION_NDEF_DISCOVERED,
 * ACTION_TECH_DISCOVERED, ACTION_TAG_DISCOVERED) are read; others are ignored. A test can send
 * e.g. new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
 * new Parcelable[]{new NdefMessage(NdefRecord.createTextRecord("en", "#ST|9876543210"))}).
 * Under Robolectric, NFC is available after ShadowNfcAdapter.setNfcHardwareExists(true), the
 * package manager's FEATURE_NFC and shadowOf(adapter).setEnabled(true).
 */
public class NFCReaderWriter {

    private final NfcAdapter nfcAdapter;
    private final SharedPreferences loginSp;

    public NFCReaderWriter(Activity activity, SharedPreferences loginSp) {
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        this.loginSp = loginSp;
    }

    /**
     * False on devices without NFC or with NFC switched off.
     */
    public boolean isNFCAvailable() {
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    public NfcAdapter getNfcAdapter() {
        return nfcAdapter;
    }

    /**
     * Sends every tag seen while the activity is in front to its onNewIntent.
     */
    public void setupForegroundDispatch(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    public void stopForegroundDispatch(Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    public void readNFC(Intent intent, NFCAsyncTaskCompleteListner listener) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            new ReadTask(intent, loginSp.getInt("mifare_sec_num", -1), listener).execute();
        }
    }

    private static class ReadTask extends AsyncTask<Void, Void, String> {
        private final Intent intent;
        private final int sector;
        private final NFCAsyncTaskCompleteListner listener;

        ReadTask(Intent intent, int sector, NFCAsyncTaskCompleteListner listener) {
            this.intent = intent;
            this.sector = sector;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            try {
                if (tag != null && sector >= 0 && MifareClassic.get(tag) != null)
                    return readSector(MifareClassic.get(tag), sector);
                Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                if (messages != null) {
                    for (Parcelable message : messages) {
                        String text = text((NdefMessage) message);
                        if (text != null) return text;
                    }
                } else if (tag != null && Ndef.get(tag) != null) {
                    Ndef ndef = Ndef.get(tag);
                    ndef.connect();
                    try {
                        NdefMessage message = ndef.getNdefMessage();
                        return message == null ? null : text(message);
                    } finally {
                        ndef.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String data) {
            listener.readNFCData(data);
        }

        private static String readSector(MifareClassic mifare, int sector) throws Exception {
            mifare.connect();
            try {
                if (!mifare.authenticateSectorWithKeyA(sector, MifareClassic.KEY_DEFAULT)) return null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int first = mifare.sectorToBlock(sector);
                // The last block of a sector is its trailer (keys and access bits), not data.
                for (int i = 0; i < mifare.getBlockCountInSector(sector) - 1; i++) {
                    out.write(mifare.readBlock(first + i));
                }
                byte[] data = out.toByteArray();
                int end = data.length;
                while (end > 0 && data[end - 1] == 0) end--;
                return end == 0 ? null : new String(data, 0, end, StandardCharsets.UTF_8).trim();
            } finally {
                mifare.close();
            }
        }

        private static String text(NdefMessage message) {
            for (NdefRecord record : message.getRecords()) {
                byte[] payload = record.getPayload();
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
                        && payload.length > 0) {
                    // Status byte: bit 7 set means UTF-16, the low six bits give the language code length.
                    int langLength = payload[0] & 0x3F;
                    return new String(payload, 1 + langLength, payload.length - 1 - langLength,
                            (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
                }
                if (record.getTnf() == NdefRecord.TNF_MIME_MEDIA && record.toMimeType().startsWith("text/plain")) {
                    return new String(payload, StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }
}

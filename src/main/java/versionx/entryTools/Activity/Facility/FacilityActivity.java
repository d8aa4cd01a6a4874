/*
 * Hosts a one-tab pager with the facility page and feeds it records that come from an NFC tag read
 * or a barcode scan result. onCreate reads the login preferences, asks for storage, camera and NFC
 * permissions, then builds the pager and the NFC reader, and keeps the first page in frag. Tags
 * reach onNewIntent while the activity is in front, because onResume turns foreground dispatch on
 * and onPause turns it off. Scan results reach onActivityResult, which calls readNFCData directly,
 * and readNFCData passes accepted records to frag.upDate.
 */
package versionx.entryTools.Activity.Facility;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import team.why.nfclibrary.NFCAsyncTaskCompleteListner;
import team.why.nfclibrary.NFCReaderWriter;

import versionx.entryTools.CustomControls.SlidingTabLayout;
import versionx.entryTools.Fragments.Facility.FacilityFragment;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.ViewPagerAdapter;

public class FacilityActivity extends AppCompatActivity implements NFCAsyncTaskCompleteListner {
    SharedPreferences loginSP;
    NFCReaderWriter nfcReaderWriter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facality);
        // Must be read before initGUI, which passes these preferences to the NFCReaderWriter
        // constructor.
        loginSP = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        // The permission request is asynchronous, so initGUI runs before the user answers.
        isStoragePermissionGranted();
        initGUI();
    }


    /**
     * Returns true on API levels below 23, or when all three permissions are already held;
     * otherwise it starts one request for all three with request code 1 and returns false at once,
     * before any answer arrives.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                        Manifest.permission.NFC}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            return true;
        }
    }


    private void initGUI() {

        // One title with a tab count of 1 gives the pager a single facility page.
        ArrayList<String> Titles = new ArrayList<>();
        Titles.add("Facility");
        getSupportActionBar().setTitle("Facility");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        ViewPager pager = (ViewPager) findViewById(R.id.Facility_pager);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter("Facility", getSupportFragmentManager(), Titles, 1, getApplicationContext());
        pager.setAdapter(viewPagerAdapter);
        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tab_Facility_layout);
        viewPagerAdapter.notifyDataSetChanged();
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(pager);
        // Created here so onResume, onPause and onNewIntent can use it; onCreate always runs
        // initGUI before any of them.
        nfcReaderWriter = new NFCReaderWriter(FacilityActivity.this, loginSP);
        // Kept for readNFCData, which sends each accepted record to this fragment's upDate.
        frag = (FacilityFragment) viewPagerAdapter.getItem(0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            // Returns null when the result does not belong to a scan, and that case goes to the
            // default handling. A cancelled or empty scan gives null contents and the "No data
            // received!" toast.
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult != null) {
                if (scanningResult.getContents() != null) {
                    String scanContent = scanningResult.getContents();
                    // Scanned text is handled exactly like tag text, including decryption when it
                    // lacks the "#RE|" prefix.
                    readNFCData(scanContent);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "No data received!", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Unable to process scan!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops tag delivery to this activity while it is not in front; it pairs with the setup in
        // onResume.
        if (nfcReaderWriter.isNFCAvailable()) {
            nfcReaderWriter.stopForegroundDispatch(FacilityActivity.this, nfcReaderWriter.getNfcAdapter());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (nfcReaderWriter.isNFCAvailable()) {
            nfcReaderWriter.setupForegroundDispatch(FacilityActivity.this);
        }
    }

    private FacilityFragment frag;

    /**
     * A record starting with "#RE|" goes straight to the fragment. Any other non-null text is
     * decrypted once and handed to the fragment, which rejects a text without "#RE|". A null
     * decryption result is dropped without a message. Only null input shows "Invalid Record!".
     */
    @Override
    public void readNFCData(String readData) {
        if (readData != null && readData.startsWith("#RE|")) {
            frag.upDate(readData);
        } else if (readData != null && !readData.startsWith("#RE|")) {
            String decryptData = CommonMethods.decryptData(readData);
            if (decryptData != null) {
                frag.upDate(decryptData);
            }
        } else {
            CommonMethods.showToast(FacilityActivity.this, "Invalid Record!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // While foreground dispatch is active, a tag arrives as a new intent. The reader gets this
        // activity, whose readNFCData is the listener callback.
        if (nfcReaderWriter.isNFCAvailable()) {
            nfcReaderWriter.readNFC(intent, FacilityActivity.this);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The up arrow enabled in initGUI closes the activity instead of navigating to a
            // parent screen.
            case android.R.id.home:

                finish();

                return true;

        }

        return super.onOptionsItemSelected(item);

    }
}

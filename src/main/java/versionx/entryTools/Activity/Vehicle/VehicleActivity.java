package versionx.entryTools.Activity.Vehicle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import team.why.nfclibrary.NFCAsyncTaskCompleteListner;
import team.why.nfclibrary.NFCReaderWriter;
import versionx.entryTools.Fragments.Vehicle.UpdateFragment;
import versionx.entryTools.R;
import versionx.entryTools.adapter.ViewPagerAdapter;

/**
 * Vehicle logs: the tabs passed in the intent extras. Scans and NFC reads started from a staff or
 * driver field go to the page that asked for them.
 */
public class VehicleActivity extends AppCompatActivity implements NFCAsyncTaskCompleteListner {
    ViewPager pager;
    ViewPagerAdapter viewPagerAdapter;
    ArrayList<String> Titles;
    SharedPreferences loginSp;
    NFCReaderWriter nfcReaderWriter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
        loginSp = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        getSupportActionBar().setTitle("Vehicle Logs");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        Titles = new ArrayList<>();
        if (getIntent().hasExtra("tab1"))
            Titles.add(getIntent().getStringExtra("tab1"));
        if (getIntent().hasExtra("tab2"))
            Titles.add(getIntent().getStringExtra("tab2"));
        pager = (ViewPager) findViewById(R.id.pager1);
        viewPagerAdapter = new ViewPagerAdapter(getIntent().getStringExtra("menuSelected"), getSupportFragmentManager(), Titles, getIntent().getIntExtra("tabCount", 2), getApplicationContext());
        pager.setAdapter(viewPagerAdapter);
        ((TabLayout) findViewById(R.id.tab_layout1)).setupWithViewPager(pager);
        nfcReaderWriter = new NFCReaderWriter(this, loginSp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                readNFCData(result.getContents());
            } else {
                Toast.makeText(this, "No data received!", Toast.LENGTH_SHORT).show();
            }
        } else {
            // camera results the fragments asked for themselves
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The raw code goes to the current page; VehicleFragment parses it itself.
     */
    @Override
    public void readNFCData(String readData) {
        Fragment page = viewPagerAdapter.getItem(pager.getCurrentItem());
        if (readData != null && page instanceof UpdateFragment) {
            ((UpdateFragment) page).upDate(readData);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcReaderWriter.isNFCAvailable()) {
            nfcReaderWriter.setupForegroundDispatch(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcReaderWriter.isNFCAvailable()) {
            nfcReaderWriter.stopForegroundDispatch(this, nfcReaderWriter.getNfcAdapter());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (nfcReaderWriter.isNFCAvailable()) {
            nfcReaderWriter.readNFC(intent, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the keys management pager, whose tab titles, tab count and page set come from the extras
 * of the launching intent. onCreate reads the business and group ids from the login preferences,
 * then initGUI builds the adapter and the tab strip. A barcode scan result goes to the first page,
 * cast to UpdateFragment, through its upDate method.
 */
package versionx.entryTools.Activity.Keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import versionx.entryTools.CustomControls.SlidingTabLayout;
import versionx.entryTools.Fragments.Vehicle.UpdateFragment;
import versionx.entryTools.R;
import versionx.entryTools.adapter.ViewPagerAdapter;

public class KeysMgmtActivity extends AppCompatActivity {
    SharedPreferences loginSp;
    SlidingTabLayout tabs;
    ViewPager pager;
    ViewPagerAdapter viewPagerAdapter;
    ArrayList<String> Titles;
    int Numboftabs;
    String tab1, tab2, menu_selected;
    String bizKey, grpKey;
    DatabaseReference deviceDeregister;
    ValueEventListener deviceDeregisterListner,deviceVerRefListner;
    String scanContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keys_mgmt);
        loginSp = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        bizKey = loginSp.getString("BizId", "");
        grpKey = loginSp.getString("GroupId", "");
        initGUI();
    }

    private void initGUI() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Keys Management");
        getSupportActionBar().setElevation(0);
        Titles = new ArrayList<>();
        pager = (ViewPager) findViewById(R.id.pager_keys);
        // Each title is added only when its extra is present, so the list can hold zero, one or
        // two entries.
        if (getIntent() != null && getIntent().hasExtra("tab1")) {
            tab1 = getIntent().getStringExtra("tab1");
            Titles.add(tab1);
        }
        if (getIntent() != null && getIntent().hasExtra("tab2")) {
            tab2 = getIntent().getStringExtra("tab2");
            Titles.add(tab2);

        }
        // The tab count is read separately from the titles and defaults to 2. For example, an
        // intent with only tab1 and no tabCount gives one title but a count of 2.
        Numboftabs = getIntent().getIntExtra("tabCount",2);
        // The menuSelected extra chooses the adapter's page set; it is null when the extra is
        // absent.
        viewPagerAdapter = new ViewPagerAdapter(getIntent().getStringExtra("menuSelected"), getSupportFragmentManager(), Titles, Numboftabs, getApplicationContext());
        pager.setAdapter(viewPagerAdapter);
        tabs = (SlidingTabLayout) findViewById(R.id.tab_layout_keys);
        tabs.setSelectedIndicatorColors(Color.parseColor("#ffc107"));
        viewPagerAdapter.notifyDataSetChanged();
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(pager);
    }

    /**
     * A scan started from a staff or driver custom field comes back here; the raw code goes to
     * the Keys Entry page. Other results (the page's camera) take the default route.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                scanContent = result.getContents();
                ((UpdateFragment) viewPagerAdapter.getItem(0)).upDate(scanContent);
            } else {
                Toast.makeText(this, "No data received!", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only the up arrow, closes the activity before the default handling
        // runs.
        finish();
        return super.onOptionsItemSelected(item);
    }
}

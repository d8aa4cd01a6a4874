package versionx.entryTools.Activity.WaterTanker;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import versionx.entryTools.R;
import versionx.entryTools.adapter.ViewPagerAdapter;

/**
 * Water tanker screen: entry and history tabs from the intent extras.
 */
public class WaterTankerActivity extends AppCompatActivity {
    ViewPager pager;
    ViewPagerAdapter viewPagerAdapter;
    ArrayList<String> Titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
        getSupportActionBar().setTitle("Tanker");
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

package versionx.entryTools.Activity.Courier;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import versionx.entryTools.R;
import versionx.entryTools.adapter.ViewPagerAdapter;

/**
 * Courier screen. Titles are appended in the order tab1, tab2, tab3 for whichever extras are
 * present: the "In"/"Out" case sends tab1 and tab3 only.
 */
public class CourierActivity extends AppCompatActivity {
    ViewPager pager;
    ViewPagerAdapter viewPagerAdapter;
    ArrayList<String> Titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
        getSupportActionBar().setTitle("Courier");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        Titles = new ArrayList<>();
        for (String tab : new String[]{"tab1", "tab2", "tab3"}) {
            if (getIntent().hasExtra(tab))
                Titles.add(getIntent().getStringExtra(tab));
        }
        pager = (ViewPager) findViewById(R.id.pager1);
        viewPagerAdapter = new ViewPagerAdapter(getIntent().getStringExtra("menuSelected"), getSupportFragmentManager(), Titles, getIntent().getIntExtra("tabCount", 2), getApplicationContext());
        pager.setAdapter(viewPagerAdapter);
        pager.setOffscreenPageLimit(3);
        ((TabLayout) findViewById(R.id.tab_layout1)).setupWithViewPager(pager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // the pages' own items (add, notify, search) are handled by the fragments
        return super.onOptionsItemSelected(item);
    }
}

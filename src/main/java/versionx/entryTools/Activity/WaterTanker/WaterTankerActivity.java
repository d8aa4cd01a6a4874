package versionx.entryTools.Activity.WaterTanker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.R;
import versionx.entryTools.Utils.Global;
import versionx.entryTools.adapter.ViewPagerAdapter;

/**
 * Water tanker screen: entry and history tabs from the intent extras. It mirrors the tanker
 * settings into "LoginSp": photo required on entry, history rows editable.
 */
public class WaterTankerActivity extends AppCompatActivity {
    ViewPager pager;
    ViewPagerAdapter viewPagerAdapter;
    ArrayList<String> Titles;
    SharedPreferences loginSp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
        loginSp = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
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

        // The module's settings sit beside the courier ones (biz/<biz>/grp/<grp>/mod/<module>) and
        // are mirrored under their own names. A missing flag is written as false, so a true left
        // from an earlier snapshot does not stay.
        PersistentDatabase.getDatabase().getReference("biz").child(loginSp.getString("BizId", "")).child("grp").child(loginSp.getString("GroupId", "")).child("mod").child("payCycle").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                loginSp.edit().putBoolean(Global.IMAGE_SETTING, Boolean.TRUE.equals(snapshot.child("imgReq").getValue(Boolean.class)))
                        .putBoolean(Global.EDT_SETTING, Boolean.TRUE.equals(snapshot.child("edt").getValue(Boolean.class))).apply();
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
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

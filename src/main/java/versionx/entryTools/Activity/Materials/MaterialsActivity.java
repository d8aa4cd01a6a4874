/*
 * Shows the material tabs for the stored location and keeps two kinds of settings in step with the
 * database. A continuous listener copies editTm into LoginSp while the activity lives, and
 * onDestroy removes it. A one-time read of the mats field sync version stores that version and
 * reloads the field definitions, dependencies and screen data into the form engine.
 */
package versionx.entryTools.Activity.Materials;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import in.versionx.customfields.Database.CustomFieldsToDb;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.R;
import versionx.entryTools.Utils.Global;
import versionx.entryTools.adapter.ViewPagerAdapter;

/**
 * Material track (materials module): In/Out/Returnable tabs for the location stored in "LoginSp",
 * titled with its name. The edit time limit the lists use is mirrored from the material settings,
 * and the forms' field definitions are synced into the form engine.
 */
public class MaterialsActivity extends AppCompatActivity {
    ViewPager pager;
    ViewPagerAdapter viewPagerAdapter;
    ArrayList<String> Titles;
    SharedPreferences loginSp;
    DatabaseReference materialRef;
    ValueEventListener materialListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
        loginSp = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        pager = (ViewPager) findViewById(R.id.pager1);

        // As in MaterialActivity, tabs are built only when a location is stored.
        if (!loginSp.getString("locId", "").isEmpty()) {
            getSupportActionBar().setTitle(loginSp.getString("locNm", ""));
            Titles = new ArrayList<>();
            // Only tab extras that are present are used, so a missing one shortens the titles
            // list, while tabCount (default 3) is passed separately.
            for (String tab : new String[]{"tab1", "tab2", "tab3"}) {
                if (getIntent().hasExtra(tab))
                    Titles.add(getIntent().getStringExtra(tab));
            }
            viewPagerAdapter = new ViewPagerAdapter(getIntent().getStringExtra("menuSelected"), getSupportFragmentManager(), Titles, getIntent().getIntExtra("tabCount", 3), getApplicationContext());
            pager.setAdapter(viewPagerAdapter);
            // Keeps all three tab pages alive while switching between them.
            pager.setOffscreenPageLimit(3);
            pager.setCurrentItem(getIntent().getIntExtra("tabSelected", 0));
            ((TabLayout) findViewById(R.id.tab_layout1)).setupWithViewPager(pager);
        }

        materialRef = PersistentDatabase.getDatabase().getReference("masterData/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/material");
        // Held in a field so onDestroy can detach this continuous listener.
        materialRef.addValueEventListener(materialListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // editTm is parsed from its string form into an int; without editTm, the stored
                // limit is left as it was.
                if (snapshot.hasChild("editTm"))
                    loginSp.edit().putInt("material_edit_time", Integer.valueOf(snapshot.child("editTm").getValue().toString())).apply();
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        // The forms' field definitions (modules matIn and matOut) go into the form engine's local
        // database; matSync keeps the version synced, which SplashScreenActivity compares.
        final String bizId = loginSp.getString("BizId", ""), grpId = loginSp.getString("GroupId", "");
        PersistentDatabase.getDatabase().getReference("masterData").child(bizId).child(grpId).child("sync").child("FLD").child("mats")
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing version node is stored as 0, and that value is also passed to setDep.
                long version = snapshot.exists() ? snapshot.getValue(Long.class) : 0;
                loginSp.edit().putLong(Global.MAT_FIELD_SYNC, version).apply();
                DatabaseReference fieldRef = PersistentDatabase.getDatabase().getReference("field").child(bizId).child(grpId);
                // Each module's fields and language data are saved under its own module name.
                for (String mod : new String[]{"matIn", "matOut"}) {
                    CustomFieldsToDb customFieldsToDb = new CustomFieldsToDb(getApplicationContext(), mod);
                    customFieldsToDb.saveCustomFieldsToDB(fieldRef.child("mods").child(mod), fieldRef.child("lang").child(mod), fieldRef.child("langSettings"));
                    customFieldsToDb.setDep(getApplicationContext(), bizId, grpId, version, mod);
                }
                // Screen data is saved once under mats, not once per module.
                new CustomFieldsToDb(getApplicationContext(), "mats").saveScreenData(fieldRef.child("scrn"));
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the editTm listener so it stops writing to LoginSp after the screen closes.
        if (materialRef != null && materialListener != null)
            materialRef.removeEventListener(materialListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

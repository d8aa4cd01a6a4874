/*
 * Hosts the material screen: a tabbed ViewPager whose titles and tab count come from the launching
 * intent, plus menu actions to open the gate pass screen or add a location. onCreate builds the
 * views and a reusable location dialog, then setListners wires the dialog button and attaches a
 * lasting listener that caches material settings in login preferences. onDestroy detaches that
 * listener. Tabs are built only when a location id is stored. Results from started activities are
 * forwarded to the fragment on the current page. Separate device listeners handle remote version
 * or time requests and log out a device whose status turns off.
 */
package versionx.entryTools.Activity.Material;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import versionx.entryTools.Activity.VerificationActivity;
import versionx.entryTools.Firebase.Material;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.LocationVendor;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.ViewPagerAdapter;

public class MaterialActivity extends AppCompatActivity implements View.OnClickListener {
    ViewPager pager;
    ViewPagerAdapter viewPagerAdapter;
    String tab1, tab2, tab3;
    ArrayList<String> Titles;
    int Numboftabs;
    TabLayout tabs;
    SharedPreferences loginSp;
    ValueEventListener deviceVerRefListner, deviceDeregisterListner;
    DatabaseReference deviceDeregister;
    DatabaseReference materialRef;
    ValueEventListener materialListener;
    ArrayList<LocationVendor> locationList;
    Dialog dialog;
    Button btn_done;
    EditText ed_loc;
    String[] locList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
        initGUI();
        setListners();
        new Material(MaterialActivity.this).updateMaterialOut();
    }


    private void initGUI() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setElevation(0);

        Titles = new ArrayList<>();
        pager = (ViewPager) findViewById(R.id.pager1);
        locationList = new ArrayList<>();

        // The dialog is built once and reused each time the add-location menu item is chosen; its
        // button and text field come from the dialog's own layout.
        dialog = new Dialog(MaterialActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_location);
        btn_done = (Button) dialog.findViewById(R.id.dialog_loc_btn_done);
        ed_loc = (EditText) dialog.findViewById(R.id.dialog_ed_loc);


        loginSp = getSharedPreferences("LoginSp", MODE_PRIVATE);



        // Without a stored location id, no adapter or TabLayout is set up. A locId made only of
        // spaces still builds tabs here but fails the trimmed check below, so the title is not
        // set.
        if(!loginSp.getString("locId","").isEmpty())
            updateTabs();


        if(!loginSp.getString("locId","").trim().isEmpty())
            getSupportActionBar().setTitle(loginSp.getString("locNm", ""));


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_mat_gatePass:
                intentGatePass();
                break;

            case R.id.menu_mat_addLoc:
                dialog.show();
                break;
        }

        // Every item, handled or not, is reported as consumed, and the superclass is never asked.
        return true;
    }

    private void intentGatePass() {
        Intent gatePassItent = new Intent(MaterialActivity.this, GatePassActivity.class);
        // NO_HISTORY keeps the gate pass screen out of the back stack once the user leaves it.
        gatePassItent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(gatePassItent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.material_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void getFirebaseData() {

        final DatabaseReference deviceVerRef = PersistentDatabase.getDatabase().getReference("device/" + loginSp.getString("BizId", "") + "/entryTools/" + loginSp.getString("Device_Id", "") + "/l");
        // Removing the earlier listener before adding a new one on the same path keeps repeated
        // calls from stacking listeners.
        if (deviceVerRefListner != null)
            deviceVerRef.removeEventListener(deviceVerRefListner);

        deviceVerRefListner = deviceVerRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                try {
                    // Acts only for a logged-in device and a non-empty request value.
                    if (loginSp.getBoolean("IsLoggedIn", false) && snapshot != null && snapshot.getValue() != null && !snapshot.getValue().toString().equalsIgnoreCase("")) {

                        //update device details
                        String verison = new CommonMethods().getVerisonNumber(MaterialActivity.this);


                        DatabaseReference deviceUpdate = PersistentDatabase.getDatabase().getReference("device/" + loginSp.getString("BizId", "") + "/entryTools/" + loginSp.getString("Device_Id", ""));

                        Map<String, Object> updatedUserData = new HashMap<String, Object>();

                        // A value of "ver" in any case writes the app version under a key spelled
                        // as received; "now" writes the current time in "dt".
                        if (snapshot.getValue().toString().equalsIgnoreCase("ver"))
                            updatedUserData.put(snapshot.getValue().toString(), verison);
                        if (snapshot.getValue().toString().equalsIgnoreCase("now"))
                            updatedUserData.put("dt", Calendar.getInstance().getTimeInMillis());

                        deviceUpdate.updateChildren(updatedUserData);

                        // Clearing the request makes it run once; the change this write causes
                        // fires the listener again, but the empty value fails the check above.
                        deviceVerRef.setValue("");


                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });



        deviceDeregister = PersistentDatabase.getDatabase().getReference("device/" + loginSp.getString("BizId", "") + "/entryTools/" + loginSp.getString("Device_Id", "") + "/status");

        deviceDeregisterListner = deviceDeregister.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                try {
                    if (loginSp.getBoolean("IsLoggedIn", false) && snapshot != null) {


                        // parseBoolean is true only for "true" in any case, so any other status
                        // value logs the device out; a missing value throws and is ignored by the
                        // catch.
                        if (Boolean.parseBoolean(snapshot.getValue().toString()) == false) {

                            //logout
                            new CommonMethods().logout(MaterialActivity.this);

                            //redirect to verification
                            Intent openSignedDevice = new Intent(MaterialActivity.this, VerificationActivity.class);

                            // NEW_TASK with CLEAR_TASK starts verification in a fresh task and
                            // drops every activity of the old one.
                            openSignedDevice.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            finish();
                            startActivity(openSignedDevice);

                        }


                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });



    }


    /**
     * On API 23 and above, this returns true only when all four permissions are granted. Otherwise
     * it requests all four with request code 1 and returns false at once, before the user answers.
     * Below API 23 it returns true.
     */
    public boolean isStoragePermissionGranted() {

        if (Build.VERSION.SDK_INT >= 23) {

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.NFC)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.NFC
                }, 1);

                return false;
            }

        } else {
            return true;
        }

    }

    /**
     * Titles are appended in extra order for each present key. With the extras GatePassActivity
     * sends, this gives "In", "Out" and "Returnable" with tabCount 3, while a missing tabCount
     * defaults to 2.
     */
    private void updateTabs() {
        if (getIntent() != null && getIntent().hasExtra("tab1")) {
            tab1 = getIntent().getStringExtra("tab1");
            Titles.add(tab1);
        }
        if (getIntent() != null && getIntent().hasExtra("tab2")) {
            tab2 = getIntent().getStringExtra("tab2");
            Titles.add(tab2);
        }
        if (getIntent() != null && getIntent().hasExtra("tab3")) {
            tab3 = getIntent().getStringExtra("tab3");
            Titles.add(tab3);
        }



        Numboftabs = getIntent().getIntExtra("tabCount", 2);

        // The adapter and TabLayout are created only on the first call; later calls only notify
        // the existing adapter.
        if (viewPagerAdapter == null) {
            viewPagerAdapter = new ViewPagerAdapter(getIntent().getStringExtra("menuSelected"), getSupportFragmentManager(), Titles, Numboftabs, getApplicationContext());
            pager.setAdapter(viewPagerAdapter);
            pager.setOffscreenPageLimit(3);

            tabs = (TabLayout) findViewById(R.id.tab_layout1);
            tabs.setupWithViewPager(pager);
        } else {
            viewPagerAdapter.notifyDataSetChanged();
        }

        // Walks the TabLayout's first child and each tab's children to set the asset font on every
        // TextView found, loading the typeface once per text view.
        ViewGroup vg = (ViewGroup) tabs.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"), Typeface.NORMAL);
                }
            }
        }

    }

    private void setListners() {
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank entry keeps the dialog open with an error; a valid name is stored
                // untrimmed.
                if (!ed_loc.getText().toString().trim().isEmpty()) {

                    DatabaseReference ref = PersistentDatabase.getDatabase().getReference("materialLoc/" + loginSp.getString("BizId", ""));
                    // push() makes a new unique key locally, so the update below always writes one
                    // new location child {key: {nm: name}}.
                    String key = ref.push().getKey();

                    Map<String, Object> childData = new HashMap<>();
                    Map<String, Object> updateData = new HashMap<>();
                    childData.put("nm", ed_loc.getText().toString());
                    updateData.put(key, childData);
                    ref.updateChildren(updateData);
                    dialog.dismiss();
                } else
                    ed_loc.setError("Can't be empty");
            }
        });

        // This listener stays attached until the activity is destroyed, and every change rewrites
        // the cached settings. A missing "itemWise" is cached as false. "editTm" is expected to
        // exist, while "closeTm" is optional. "editTm" is parsed from its string form into an int.
        materialRef = PersistentDatabase.getDatabase().getReference("masterData/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/material");
        materialListener = materialRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                loginSp.edit().putBoolean("itemWise", Boolean.TRUE.equals(snapshot.child("itemWise").getValue(Boolean.class))).apply();
                loginSp.edit().putInt("material_edit_time", Integer.valueOf(snapshot.child("editTm").getValue().toString())).apply();

                if (snapshot.hasChild("closeTm"))
                    loginSp.edit().putLong("material_auto_out_hours", snapshot.child("closeTm").getValue(Long.class)).apply();
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }


    @Override
    protected void onDestroy() {
        if (materialRef != null && materialListener != null)
            materialRef.removeEventListener(materialListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();


    }


    @Override
    public void onClick(View v) {



    }

    /**
     * The result goes to the fragment for the page currently shown. If tabs were never built
     * because no location id is stored, the adapter is null, and the exception is caught and shown
     * as a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            viewPagerAdapter.getItem(pager.getCurrentItem())
                    .onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            CommonMethods.showToast(MaterialActivity.this, "Something went wrong! Try again", Toast.LENGTH_SHORT).show();
        }
    }

}

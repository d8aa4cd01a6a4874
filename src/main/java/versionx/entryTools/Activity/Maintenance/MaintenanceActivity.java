/*
 * Runs the maintenance screen for a logged-in staff member. It reads the business and group keys
 * from the login preferences and caches the notification settings and the staff member's
 * maintenance group keys. It then builds a two-tab pager and handles scan results and menu
 * actions. In the background it listens for open service records of each group in the staff
 * member's access node. A record that is past the auto-close minutes, not marked "kpn" true and
 * has no locally stored image rows is closed: the asset's "sAmt" is fetched, the record is copied
 * into a month bucket, removed from "open" and indexed under "astHis", and the asset total is
 * updated. The Firebase reads started in onCreate finish asynchronously and in no fixed order.
 */
package versionx.entryTools.Activity.Maintenance;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import team.why.nfclibrary.NFCReaderWriter;

import versionx.entryTools.Activity.MainActivity;
import versionx.entryTools.CustomControls.SlidingTabLayout;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.Fragments.Maintenance.CheckListFragment;
import versionx.entryTools.GetterSetter.Maintenance;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.ViewPagerAdapter;

public class MaintenanceActivity extends AppCompatActivity {

    /**
     * Read once in onCreate; they form the path prefix of every maint, maintHistory and asset
     * reference built here.
     */
    private String bizKey, grpKey;
    SharedPreferences loginSP;
    SharedPreferences maintSP;
    /**
     * Receives the first non-empty snapshot of the group's "maint" node delivered to
     * checkMaintHistory's listener.
     */
    private DataSnapshot maintSnapshot;
    /**
     * Kept so an earlier registration can be removed before a new one, and so the listener can
     * detach itself after its first non-empty delivery.
     */
    private ValueEventListener valueEventListener;
    /**
     * The asset's stored running total from the latest getLastServiceAmount callback, which resets
     * it to 0 when the asset has no "sAmt"; autoCloseService adds the service amount to it.
     */
    private double sAmt=0;
    /**
     * Parallel lists: the listener at index i belongs to the query at index i, and onDestroy
     * relies on that pairing to detach each listener from its own query.
     */
    private final ArrayList<Query> serviceQueries = new ArrayList<>();
    private final ArrayList<ChildEventListener> serviceListeners = new ArrayList<>();


    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_check_list);


            loginSP = getSharedPreferences("LoginSp", 0);
            maintSP = getSharedPreferences("maintenance_sp", 0);
            bizKey = loginSP.getString("BizId", "");
            grpKey = loginSP.getString("GroupId", "");

            // The boolean result is not used; if any permission is missing the request dialog is
            // shown and setup continues anyway.
            isStoragePermissionGranted();
            getLogInStaffDetails();
            getTodoListValue();
            initGUI();
            getStaffCategory();
        }

    private void getTodoListValue() {
        DatabaseReference userReference = PersistentDatabase.getDatabase().getReference("masterData")
                .child(loginSP.getString("BizId", ""))
                .child(loginSP.getString("GroupId", ""))
                .child("notify")
                .child("maint");
        // Keeps this path synced in the persistent database's local cache, so the single read can
        // be answered offline.
        userReference.keepSynced(true);

        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.hasChild("ud") && dataSnapshot.child("ud").getValue() != null) {
                        // The cast expects an integer value, which Firebase returns as Long; a
                        // stored fraction would come back as Double and fail the cast.
                        loginSP.edit().putLong("todo_list_show_from", (Long) dataSnapshot.child("ud").getValue()).apply();
                    }
                    if (dataSnapshot.hasChild("ac") && dataSnapshot.child("ac").getValue() != null) {
                        loginSP.edit().putLong("auto_close",(Long) dataSnapshot.child("ac").getValue()).apply();
                    }else{
                        loginSP.edit().putLong("auto_close",0).apply();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Reads access/<biz>/<grp>/<staff key>/maint once and overwrites maintenance_group_type with
     * the child keys joined by commas; for children "g1" and "g2" it stores "g1,g2". If the node
     * is absent, the value stored at login stays.
     */
    private void getLogInStaffDetails() {
        DatabaseReference userReference = PersistentDatabase.getDatabase().getReference("access")
                .child(loginSP.getString("BizId", ""))
                .child(loginSP.getString("GroupId", ""))
                .child(maintSP.getString("maintenance_key", ""))
                .child("maint");
        userReference.keepSynced(true);

        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                System.out.print("here "+dataSnapshot);
                if (dataSnapshot.exists()) {
                    String groupTypeKey = "";
                    for (DataSnapshot result : dataSnapshot.getChildren()) {
                        if(groupTypeKey.equals("")){
                            groupTypeKey = result.getKey();
                        }else {
                            groupTypeKey = groupTypeKey + ","+result.getKey();
                        }
                    }

                    maintSP.edit().putString("maintenance_group_type", groupTypeKey).apply();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Has two independent parts. It registers a value listener on maint/<biz>/<grp>, then does a
     * one-time read of the open service records. A record is closed immediately, with the current
     * sAmt, when it has "srvDt" before today's date-only value, has "dt", has no "kpn" set to
     * true, and has no image rows stored for its key.
     */
    private void checkMaintHistory() {
            final DatabaseReference maintRef = PersistentDatabase.getDatabase().getReference("maint/" + bizKey + "/" + grpKey + "/");
           if(valueEventListener!=null){
               maintRef.removeEventListener(valueEventListener);
           }
        valueEventListener =
                maintRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            maintSnapshot = dataSnapshot;
                            // The field already holds this listener, because the callback runs
                            // only after addValueEventListener has returned and the assignment has
                            // finished.
                            maintRef.removeEventListener(valueEventListener);
                        }
                    }

                    @Override public void onCancelled(@NonNull DatabaseError databaseError) {}
                });

        FirebaseImagePath firebaseImagePath = new FirebaseImagePath(this.getApplicationContext());
        firebaseImagePath.open();
        // Computed once outside the callback, so every record is compared against the same day
        // boundary.
        long todayDate = CommonMethods.getOnlyDate(System.currentTimeMillis());

        DatabaseReference maintreference = PersistentDatabase.getDatabase().getReference("maintHistory/" + bizKey + "/" + grpKey + "/open");
        maintreference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {

                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                            if (d.hasChild("srvDt")) {
                                Long serviceDate = d.child("srvDt").getValue(Long.class);
                                if (d.hasChild("dt") && serviceDate < todayDate) {
                                    // Records with "kpn" true are meant to stay open and are
                                    // skipped; a record with no "kpn" child counts as false.
                                    if ((!d.hasChild("kpn") || d.child("kpn").getValue().equals(false)) &&
                                            firebaseImagePath.getRowData(d.getKey()).size() == 0) {
                                        autoCloseService(d);
                                        firebaseImagePath.close();
                                    }
                                }
                            }
                        System.out.println(dataSnapshot);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * One-time read of asset/<biz>/<grp>/<astKey>. It sets sAmt before closing the given service,
     * so the close adds this asset's existing total rather than some other asset's.
     */
    private void getLastServiceAmount(String astKey, final DataSnapshot service) {
        DatabaseReference astReference = PersistentDatabase.getDatabase().getReference()
                .child("asset/"+ bizKey + "/" + grpKey + "/"+astKey);
        astReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                sAmt = 0;
                if(dataSnapshot.exists() && dataSnapshot.hasChild("sAmt")){
                    sAmt = dataSnapshot.child("sAmt").getValue(Double.class);
                }
                // close only once the asset's running total is known
                autoCloseService(service);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Returns true on API levels below 23 or when write-storage, camera and NFC are all granted.
     * Otherwise it requests all three with request code 1 and returns false; the user's answer
     * arrives later through the permission callback.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.NFC)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.CAMERA, android.Manifest.permission.NFC},
                        1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }
    ViewPagerAdapter viewPagerAdapter;
    ViewPager pager;
    SlidingTabLayout tabs;
    /**
     * Sets the action bar title to the staff name from maintenance_sp and creates the adapter with
     * a fixed count of 2. Tab titles from the "tab1" and "tab2" extras are added to strList only
     * after the list has been handed to the adapter.
     */
    private void initGUI() {
        ArrayList<String> strList = new ArrayList<>();
        getSupportActionBar().setTitle(maintSP.getString("maintenance_nm",""));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        pager = (ViewPager) findViewById(R.id.CheckList_pager);
        viewPagerAdapter = new ViewPagerAdapter("Maintenance",getSupportFragmentManager(), strList, 2, getApplicationContext());

        pager.setAdapter(viewPagerAdapter);

        tabs = (SlidingTabLayout) findViewById(R.id.tab_CheckList_layout);
        viewPagerAdapter.notifyDataSetChanged();
        if (getIntent() != null && getIntent().hasExtra("tab1")) {
            strList.add(getIntent().getStringExtra("tab1"));
        }
        if (getIntent() != null && getIntent().hasExtra("tab2")) {
            strList.add(getIntent().getStringExtra("tab2"));
            // When a second tab is requested, asks the input method to show the soft keyboard for
            // whichever view currently has focus.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
        }


        tabs.setDistributeEvenly(true);
        tabs.setViewPager(pager);
        nfcReaderWriter = new NFCReaderWriter(this,loginSP);
        // The "open" extra, forwarded by StaffLogInActivity, selects index 1, the second tab.
        if (getIntent() != null && getIntent().hasExtra("open")) {
            pager.setCurrentItem(1);
        }
    }


    NFCReaderWriter nfcReaderWriter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the ZXing scan, and
        // those go to super. Null contents means the scan produced nothing. A valid payload is
        // "#AST|<id>", either plain or after CommonMethods.decryptData. The text between the first
        // and second "|" is passed to the first tab's fragment: "#AST|A17" gives "A17", and
        // "#AST|A17|x" also gives "A17".
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "No Data", Toast.LENGTH_LONG).show();
            } else {
                CheckListFragment checkListFragment = (CheckListFragment)viewPagerAdapter.getItem(0);
                if(result.getContents().startsWith("#AST|")){
                    checkListFragment.upDate(result.getContents().split("\\|")[1]);
                }else {
                    String decryptedText = CommonMethods.decryptData(result.getContents());
                    if (decryptedText != null && decryptedText.startsWith("#AST|")) {
                        checkListFragment.upDate(decryptedText.split("\\|")[1]);
                    } else {
                        Toast.makeText(this, "Invalid Code", Toast.LENGTH_SHORT).show();
                    }
                }
            }
           } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;

            case R.id.menu_maint_logout: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Are you sure?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Logout Code
                        maintSP.edit().putBoolean("maintenance_login",false).apply();
                        maintSP.edit().putString("maintenance_nm","").apply();
                        maintSP.edit().putString("maintenance_key","").apply();
                        maintSP.edit().putString("maintenance_stf_mob","").apply();
                        maintSP.edit().putString("maintenance_stf_key","").apply();

                        Intent intent = new Intent(MaintenanceActivity.this, StaffLogInActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
                return true;
            }

            case R.id.menu_todo: {
                Intent intent1 = new Intent(MaintenanceActivity.this, TodoListActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent1);
                break;
            }

        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.maint_menu, menu);

        MenuItem item4 = menu.findItem(R.id.menu_maint_logout);

        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Reads the same access node as getLogInStaffDetails and starts one open-services listener for
     * each group key under it. It is called only from onCreate, so each group is listened to once
     * per activity instance.
     */
    private void getStaffCategory() {
        DatabaseReference userReference = PersistentDatabase.getDatabase().getReference("access")
                .child(loginSP.getString("BizId", ""))
                .child(loginSP.getString("GroupId", ""))
                .child(maintSP.getString("maintenance_key", ""))
                .child("maint");
        userReference.keepSynced(true);

        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                System.out.print("here "+dataSnapshot);
                if (dataSnapshot.exists()) {
                    for (DataSnapshot result : dataSnapshot.getChildren()) {
                        // Load the open services of each maintenance group
                        getServiceList(result.getKey());
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Attaches a child listener to maintHistory/<biz>/<grp>/open, filtered to records whose "grp"
     * equals the given key. onChildAdded fires once for each existing match and then for each new
     * one. Changed, moved and removed children are ignored, so a record is only checked when it
     * first appears.
     */
    private void getServiceList(String maintenanceTypeId) {
        long todayDate = CommonMethods.getOnlyDate(System.currentTimeMillis());
        Query serviceQuery = PersistentDatabase.getDatabase().getReference("maintHistory/" + bizKey + "/" + grpKey + "/open")
                .orderByChild("grp")
                .equalTo(maintenanceTypeId);
        serviceQueries.add(serviceQuery);
        serviceListeners.add(serviceQuery
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        if (dataSnapshot.exists()) {
                            if (dataSnapshot.hasChild("dt")) {
                                Maintenance maintenance = dataSnapshot.getValue(Maintenance.class);
                                maintenance.setKey(dataSnapshot.getKey());
                                //Check elapsed minutes exceed the auto close setting
                                boolean keepChecking = dataSnapshot.hasChild("kpn") && dataSnapshot.child("kpn").getValue().equals(true)
                                        ? true:false;
                                // Skipped when "kpn" is true or "dt" is missing. Otherwise
                                // minuteCheck decides whether the record has been open longer than
                                // the auto_close limit.
                                if (!keepChecking && dataSnapshot.child("dt").getValue(Long.class)!=null && minuteCheck(dataSnapshot.child("dt").getValue(Long.class))) {
                                    //Get service image record
                                    FirebaseImagePath firebaseImagePath = new FirebaseImagePath(MaintenanceActivity.this);
                                    firebaseImagePath.open();
                                    // The local store is opened and closed around one lookup by
                                    // history key. Any stored image row keeps the service open.
                                    boolean noImages = firebaseImagePath.getRowDataByHisKey(dataSnapshot.getKey()).size() == 0;
                                    firebaseImagePath.close();
                                    if (noImages) {
                                        // Passes the asset id from ast/id, so the close waits
                                        // until that asset's running total has been fetched.
                                        getLastServiceAmount(dataSnapshot.child("ast").child("id").getValue(String.class), dataSnapshot);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Detaches each listener from the query it was added to, using the index pairing kept by
        // getServiceList.
        for (int i = 0; i < serviceQueries.size(); i++) {
            serviceQueries.get(i).removeEventListener(serviceListeners.get(i));
        }
        super.onDestroy();
    }

    /**
     * Returns true only when the "auto_close" preference exists and the whole minutes since
     * dateFirst exceed it. With auto_close 30, a record 45 minutes old gives 45 > 30, so true; at
     * exactly 30 minutes it gives false. Integer division truncates, so 89 seconds count as 1
     * minute. Until getTodoListValue has written the preference, every record returns false.
     */
    private boolean minuteCheck(long dateFirst) {
        long auto_close = loginSP.getLong("auto_close", 0);

            long difference =   System.currentTimeMillis() - dateFirst;
            //milliseconds to seconds
            long secondsInMilli = 1000;

            long minutesInMilli = secondsInMilli * 60;

            long hoursInMilli = minutesInMilli * 60;

            long daysInMilli = hoursInMilli * 24;



            long elapsedSeconds = difference / secondsInMilli;
            long elapsedMinutes = difference / minutesInMilli;
            long elapsedDays = difference / daysInMilli;
            long elapsedHours = difference / hoursInMilli;


            long minute = difference/(60 * 1000) % 60;
            // The contains check matters because the getLong default of 0 would otherwise let any
            // record older than one minute pass.
            if(loginSP.contains("auto_close") && elapsedMinutes>auto_close){
                return true;
            }else {
                return false;
            }
    }

    /**
     * Moves one open record into its month bucket. The completion time is parsed from srv/val with
     * the pattern "dd-MMM-yyyy h:mm a", or is the current time when "srv" is absent.
     * CommonMethods.getOnlyMonth turns that time into the bucket key, which is also stored under
     * astHis.
     */
    private void autoCloseService(DataSnapshot d) {
        Date scrComp= new Date();
        if(d.hasChild("srv")){
            String compDT = d.child("srv").child("val").getValue(String.class);
            scrComp = new  Date(CommonMethods.parseDateTime(compDT,"dd-MMM-yyyy h:mm a"));
        }

        long scrCompTime =  scrComp.getTime();
        Maintenance maintenance = d.getValue(Maintenance.class);
        maintenance.setKey(d.getKey());
        long onlyMonth = CommonMethods.getOnlyMonth(scrCompTime);
        String ast = d.child("ast").child("id").getValue(String.class);
        final DatabaseReference maintRef = PersistentDatabase.getDatabase()
                .getReference("maintHistory/" + bizKey + "/" + grpKey);
        final DatabaseReference astRef = PersistentDatabase.getDatabase()
                .getReference("asset/" + bizKey + "/" + grpKey);
        // With sAmt 1500 and amt/val 250, the new total is 1750. With sAmt 0 it is 250. With no
        // amt/val it stays at sAmt.
        double serviceAmt=sAmt;
        if(sAmt!=0 && d.hasChild("amt") && d.child("amt").child("val").getValue()!=null){
             serviceAmt = Double.parseDouble(String.valueOf(d.child("amt").child("val").getValue(Long.class)));
            serviceAmt = serviceAmt + sAmt;
        }else if(d.hasChild("amt") && d.child("amt").child("val").getValue()!=null){
            serviceAmt = Double.parseDouble(String.valueOf(d.child("amt").child("val").getValue(Long.class)));
        }



        HashMap<String, Object> autoAstMap = new HashMap<>();
        HashMap<String, Object> autoTypeMap = new HashMap<>();
        HashMap<String, Object> autoVenMap = new HashMap<>();
        autoAstMap.put("id",d.child("ast").child("id").getValue());
        autoAstMap.put("nm",d.child("ast").child("nm").getValue());
        autoTypeMap.put("id",d.child("typ").child("id").getValue());
        autoTypeMap.put("nm",d.child("typ").child("nm").getValue());

        autoVenMap.put("id",d.child("ven").child("id").getValue());
        autoVenMap.put("nm",d.child("ven").child("nm").getValue());
        autoVenMap.put("mob",d.child("ven").child("mob").getValue());

        HashMap<String, Object> maintHistMap = (HashMap<String, Object>)d.getValue();
        // Copy, delete and index are three separate writes rather than one multi-path update. The
        // copy is issued before the delete from "open".
        maintRef.child(String.valueOf(onlyMonth)).child(d.getKey()).setValue(maintHistMap);
        maintRef.child("open").child(d.getKey()).removeValue();
        maintRef.child("astHis").child(ast).child(d.getKey()).setValue(onlyMonth);
        HashMap<String, Object> updateAstMap = new HashMap<String, Object>();
        updateAstMap.put("sAmt",serviceAmt);

        // updateChildren changes only "sAmt" and leaves the asset's other fields untouched.
        astRef.child(ast).updateChildren(updateAstMap);
        CommonMethods.uploadImages(this);
    }
}

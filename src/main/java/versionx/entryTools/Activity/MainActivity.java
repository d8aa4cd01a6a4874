/*
 * Runs the home screen of a logged-in device. It reads the business, group and device identifiers
 * kept in the LoginSp preferences and uses them to build Realtime Database paths. Value listeners
 * on those paths copy settings into the preferences and fill the drawer header and the module
 * grid. Other listeners answer remote requests, log the device out when its status turns false,
 * and hide the modules once a newer version's deadline passes. Listeners attached through listen
 * are kept in two index-aligned lists for onDestroy to detach, and the backUp task writes data
 * snapshots to files and uploads them to Firebase Storage.
 */
package versionx.entryTools.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import team.why.nfclibrary.NFCAsyncTaskCompleteListner;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.LocationVendor;
import versionx.entryTools.R;
import versionx.entryTools.Utils.BaseUrls;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.ModuleListAdapter;

/**
 * Hosts the module grid and the drawer, and serves as the click listener for the version-update
 * button and as the NFC completion listener.
 */
public class MainActivity extends AppCompatActivity implements NFCAsyncTaskCompleteListner, View.OnClickListener {
    public DrawerLayout drawerLayout;
    private ModuleListAdapter moduleListAdapter;
    List<String> modulesList;
    ArrayList<LocationVendor> locationList;
    EditText ed_loc;
    Button btn_done;
    Dialog dialog;
    private TextView tv_businessName, tv_groupName, tv_deviceName;
    private ImageView iv_businessLogo;
    SharedPreferences loginSp;
    /**
     * Kept apart from the listen lists because checkVersion re-attaches it on every resume, so
     * onDestroy detaches it separately.
     */
    private ValueEventListener adminDbListener;
    ValueEventListener bizImageListner, deviceNameListner, deviceVerRefListner;
    private DatabaseReference deviceRef, bizRef;
    DatabaseReference deviceDeregister;
    private ChildEventListener deviceRefListener, bizRefListener;
    ValueEventListener deviceDeregisterListner;
    private LinearLayout ll_app_expired;
    int PLAY_SERVICES_RESOLUTION_REQUEST = 111;
    /**
     * Parallel to refListeners: entry i of each list is the reference and the listener that listen
     * attached together, so both lists must always grow and shrink together.
     */
    private final List<DatabaseReference> listenedRefs = new ArrayList<>();
    private final List<ValueEventListener> refListeners = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Only triggers the runtime permission request; the boolean it returns is not used here.
        isStoragePermissionGranted();
        // Must run before the calls below, because it assigns loginSp, which updateLoginTime,
        // reloadForNewFirebaseToken and BackupData all read.
        initGUI();
        CommonMethods.uploadImages(this);
        // Stamps the device node's dt child with the current epoch milliseconds each time the
        // screen is created.
        updateLoginTime();
        // Logs out devices whose stored login version code is below a threshold; see that method.
        reloadForNewFirebaseToken();
        BackupData();
    }

    /**
     * With BizId "b1" and Device_Id "d1" this writes to device/b1/entryTools/d1/dt; a missing
     * preference becomes an empty path segment.
     */
    private void updateLoginTime() {
        PersistentDatabase.getDatabase()
                .getReference("device")
                .child(loginSp.getString("BizId", ""))
                .child("entryTools")
                .child(loginSp.getString("Device_Id", ""))
                .child("dt")
                .setValue(System.currentTimeMillis());
    }

    /**
     * Builds the views and the preferences handle, then starts the Firebase listeners before
     * setting up the drawer.
     */
    private void initGUI() {
        locationList = new ArrayList<>();
        modulesList = new ArrayList<>();
        // The location dialog is built and its button and field are looked up here, but this
        // screen does not show it.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_location);
        btn_done = (Button) dialog.findViewById(R.id.dialog_loc_btn_done);
        ed_loc = (EditText) dialog.findViewById(R.id.dialog_ed_loc);
        loginSp = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        ll_app_expired = findViewById(R.id.layout_app_expired);
        findViewById(R.id.btn_ver_update).setOnClickListener(this);

        RecyclerView rv_modules = findViewById(R.id.rv_modules);
        // Lays the module names out two per row; the adapter holds the same modulesList instance,
        // so the getFirebaseData listener only has to refill it and notify.
        rv_modules.setLayoutManager(new GridLayoutManager(this, 2));
        rv_modules.setHasFixedSize(true);
        moduleListAdapter = new ModuleListAdapter(modulesList, this);
        rv_modules.setAdapter(moduleListAdapter);
        // Attaches the listeners whose callbacks write into tv_businessName, tv_groupName,
        // tv_deviceName and iv_businessLogo; initNavigationView, on the next line, assigns those
        // views.
        getFirebaseData();
        initNavigationView();

    }


    /**
     * Connects the toolbar to the drawer, fills the header from cached preferences so it shows
     * values before any database read, and watches the device's refresh flag.
     */
    private void initNavigationView() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The overridden open and close callbacks only call through to the toggle's own handling.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Header index 0 is the navigation view's first header layout, which holds the business,
        // group, device and version views.
        View headerLayout = navigationView.getHeaderView(0);
        tv_businessName = headerLayout.findViewById(R.id.nav_header_businessName);
        tv_groupName = headerLayout.findViewById(R.id.nav__header_groupName);
        iv_businessLogo = headerLayout.findViewById(R.id.nav_header_image);
        tv_deviceName = headerLayout.findViewById(R.id.nav__header_deviceName);
        tv_businessName.setText(loginSp.getString("business_name", ""));
        tv_groupName.setText(loginSp.getString("GroupNm", ""));
        tv_deviceName.setText(loginSp.getString("deviceName", ""));
        TextView app_version = headerLayout.findViewById(R.id.nav_header_app_version);
        app_version.setText(getString(R.string.app_version, "3.9.4"));
        // Loads the cached company logo scaled to fit within 300 by 300, caching the transformed
        // result on disk; with no cached URL the bundled app logo is shown.
        if (!loginSp.getString("CompanyImg", "").isEmpty()) {
            Glide.with(getApplicationContext()).load(loginSp.getString("CompanyImg", ""))
                    .override(300, 300).fitCenter().diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(iv_businessLogo);
        } else {
            iv_businessLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.app_logo));
        }

        // Mirrors device/<BizId>/entryTools/<Device_Id>/refresh into the preferences and rebuilds
        // the options menu each time it changes.
        listen(PersistentDatabase.getDatabase().getReference().child("device").child(loginSp.getString("BizId", ""))
                .child("entryTools")
                .child(loginSp.getString("Device_Id", "")).child("refresh")
                , new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // An absent node is skipped; a present one is stored as a Boolean
                            // under "refresh".
                            loginSp.edit().putBoolean("refresh", dataSnapshot.getValue(Boolean.class)).apply();
                            invalidateOptionsMenu();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

    }

    /**
     * Attaches value listeners to the business node, the device node, its l request child and its
     * status child, and to the group's typ node, and makes a single read of the group's mifare id
     * node.
     */
    private void getFirebaseData() {
        DatabaseReference deviceRef = PersistentDatabase.getDatabase()
                .getReference("biz/" + loginSp.getString("BizId", ""));
        // Detaches any listener kept from an earlier call before a new one is attached in the same
        // field.
        if (bizImageListner != null)
            deviceRef.removeEventListener(bizImageListner);
        bizImageListner = listen(deviceRef, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Every step below sits in one try block, so an exception in any step, such as a
                // missing nm value, skips all the steps after it, including the module list
                // refresh.
                try {
                    if (dataSnapshot.hasChild("img")) {
                        loginSp.edit().putString("CompanyImg", dataSnapshot.child("img").getValue()
                                .toString().trim()).apply();
                        Glide.with(getApplicationContext()).load(loginSp.getString("CompanyImg", ""))
                                .fitCenter().override(200, 200)
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(iv_businessLogo);
                    }

                    // The courier out and inLog flags are copied when the group's mod/courier node
                    // has them and set to false otherwise, so a stale true never remains after the
                    // setting is removed.
                    if (dataSnapshot.child("grp").child(loginSp.getString("GroupId", "")).child("mod")
                            .child("courier").hasChild("out")) {
                        loginSp.edit().putBoolean("out", dataSnapshot
                                .child("grp")
                                .child(loginSp.getString("GroupId", ""))
                                .child("mod")
                                .child("courier")
                                .child("out")
                                .getValue(Boolean.class)).apply();
                    } else {
                        loginSp.edit().putBoolean("out", false).apply();
                    }

                    if (dataSnapshot.child("grp").child(loginSp.getString("GroupId", "")).child("mod")
                            .child("courier").hasChild("inLog")) {
                        loginSp.edit().putBoolean("inLog", dataSnapshot
                                .child("grp")
                                .child(loginSp.getString("GroupId", ""))
                                .child("mod")
                                .child("courier")
                                .child("inLog")
                                .getValue(Boolean.class)).apply();
                    } else {
                        loginSp.edit().putBoolean("inLog", false).apply();
                    }
                    // The courier receiver-name setting sits beside them; absent means off.
                    loginSp.edit().putBoolean("rcve", Boolean.TRUE.equals(dataSnapshot.child("grp")
                            .child(loginSp.getString("GroupId", "")).child("mod").child("courier")
                            .child("rcve").getValue(Boolean.class))).apply();
                    // So do the water tanker's settings, under mod/payCycle.
                    DataSnapshot payCycle = dataSnapshot.child("grp").child(loginSp.getString("GroupId", ""))
                            .child("mod").child("payCycle");
                    loginSp.edit().putBoolean("imgReq", Boolean.TRUE.equals(payCycle.child("imgReq").getValue(Boolean.class)))
                            .putBoolean("edt", Boolean.TRUE.equals(payCycle.child("edt").getValue(Boolean.class))).apply();


                    // Business and group names are read with toString, so a missing nm ends the
                    // callback at this point through the catch.
                    tv_businessName.setText(dataSnapshot.child("nm").getValue().toString());
                    loginSp.edit().putString("business_name", dataSnapshot.child("nm").getValue().toString()).apply();

                    tv_groupName.setText(dataSnapshot.child("grp").child(loginSp.getString("GroupId", "")).child("nm").getValue().toString());
                    // Clearing first keeps modules removed on the server from lingering: each
                    // child key of grp/<GroupId>/app/tools becomes a list entry, and its Boolean
                    // value is stored under that same key.
                    modulesList.clear();
                    for (DataSnapshot ds : dataSnapshot.child("grp").child(loginSp.getString("GroupId", ""))
                            .child("app").child("tools").getChildren()) {
                        modulesList.add(ds.getKey());
                        loginSp.edit().putBoolean(ds.getKey(), ds.getValue(Boolean.class)).apply();
                    }

                    // The count is taken from app/tools directly under the business node, not from
                    // the group's tools read in the loop above.
                    loginSp.edit().putInt("menuCount",
                            (int) dataSnapshot.child("app").child("tools").getChildrenCount()).apply();
                    moduleListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        // ANDROID_ID stands in for the device id when Device_Id is not stored; it is also saved in
        // the preferences with itself as both key and value.
        @SuppressLint("HardwareIds")
        String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        loginSp.edit().putString(androidId, androidId).apply();

        DatabaseReference deviceNameRef = PersistentDatabase.getDatabase()
                .getReference("device/" + loginSp.getString("BizId", "")
                        + "/entryTools" + "/" + loginSp.getString("Device_Id", androidId));
        // Same detach-before-reattach step as for the business listener.
        if (deviceNameListner != null)
            deviceNameRef.removeEventListener(deviceNameListner);

        deviceNameListner = listen(deviceNameRef, new ValueEventListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // A device name that is missing or blank is replaced: at 9:30 in the morning
                    // the pattern hh:mm a yields a name such as 09:30 AM, which is written to the
                    // node, shown and cached.
                    if (dataSnapshot.hasChild("nm") && !dataSnapshot.child("nm")
                            .getValue(String.class).trim().isEmpty()) {
                        tv_deviceName.setText(dataSnapshot.child("nm").getValue().toString());
                    } else {
                        String name = CommonMethods.getCurrentTime("hh:mm a");
                        deviceNameRef.child("nm").setValue(name);
                        tv_deviceName.setText(name);
                        loginSp.edit().putString("deviceName", name).apply();
                    }
                    // An img value of del, in any letter case, makes
                    // CommonMethods.deleteToolsFolder run against this device node.
                    if (dataSnapshot.hasChild("img")
                            && dataSnapshot.child("img").getValue().toString()
                            .equalsIgnoreCase("del")) {
                        CommonMethods.deleteToolsFolder(MainActivity.this, deviceNameRef);
                    }

                } catch (Exception e) {
                    // On any failure the header falls back to the cached device name.
                    tv_deviceName.setText(loginSp.getString("deviceName", ""));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        // Remote request: "ver" asks for the installed version, "now" for the current time
        DatabaseReference verRef = PersistentDatabase.getDatabase()
                .getReference("device/" + loginSp.getString("BizId", "")
                        + "/entryTools" + "/" + loginSp.getString("Device_Id", "") + "/l");
        // The l child works as a request slot: a non-empty value is answered and then cleared.
        if (deviceVerRefListner != null)
            verRef.removeEventListener(deviceVerRefListner);

        deviceVerRefListner = listen(verRef, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // Answers only while logged in and only for a non-empty value; the empty
                    // string written back below fires the listener again and is skipped here.
                    if (loginSp.getBoolean("IsLoggedIn", false) && dataSnapshot != null &&
                            dataSnapshot.getValue() != null &&
                            !dataSnapshot.getValue().toString().equalsIgnoreCase("")) {
                        String verisonNumber = CommonMethods.getVerisonNumber(MainActivity.this);
                        DatabaseReference ref = PersistentDatabase.getDatabase()
                                .getReference("device/" + loginSp.getString("BizId", "")
                                        + "/entryTools" + "/" + loginSp.getString("Device_Id", ""));
                        Map<String, Object> updateMap = new HashMap<>();
                        // ver stores the installed version under the key ver and now stores the
                        // current time under dt; with any other value the map stays empty and the
                        // slot is still cleared.
                        if (dataSnapshot.getValue().toString().equalsIgnoreCase("ver"))
                            updateMap.put(dataSnapshot.getValue().toString(), verisonNumber);
                        if (dataSnapshot.getValue().toString().equalsIgnoreCase("now"))
                            updateMap.put("dt", Calendar.getInstance().getTimeInMillis());
                        ref.updateChildren(updateMap);
                        // Clearing the slot lets the same request be made again later, since
                        // writing an unchanged value does not fire the listener.
                        verRef.setValue("");
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });


        // Watches the device's status flag to log the device out remotely.
        deviceDeregister = PersistentDatabase.getDatabase()
                .getReference("device/" + loginSp.getString("BizId", "")
                        + "/entryTools" + "/" + loginSp.getString("Device_Id", "") + "/status");
        deviceDeregisterListner = listen(deviceDeregister, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // Boolean.parseBoolean is true only for the text true in any letter case, so
                    // false, 0 or any other text logs out; a null value throws on toString and is
                    // ignored by the catch.
                    if (loginSp.getBoolean("IsLoggedIn", false) && dataSnapshot != null
                            && !Boolean.parseBoolean(dataSnapshot.getValue().toString())) {
                        // Logs out, ends this screen and opens VerificationActivity in a new task
                        // that replaces the existing back stack.
                        new CommonMethods().logout(MainActivity.this);
                        Intent intent = new Intent(MainActivity.this, VerificationActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        finish();
                        startActivity(intent);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });


        // Holds masterData/<BizId>/<GroupId>/nfc/mifare/id, the group's mifare settings.
        DatabaseReference databaseReference = PersistentDatabase.getDatabase()
                .getReference("masterData")
                .child(loginSp.getString("BizId", ""))
                .child(loginSp.getString("GroupId", ""))
                .child("nfc").child("mifare")
                .child("id");
        // Keeping this path synced keeps a current local copy, so the single read below can be
        // answered from it.
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The sec child's text is parsed into an int and stored as mifare_sec_num; without
                // that child the preference is left unchanged.
                if (dataSnapshot.hasChild("sec"))
                    loginSp.edit().putInt("mifare_sec_num",
                            Integer.valueOf(dataSnapshot.child("sec").getValue().toString())).apply();


            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        // Mirrors the group's typ value into the preferences as a string whenever it exists.
        listen(PersistentDatabase.getDatabase().getReference()
                .child("biz")
                .child(loginSp.getString("BizId", ""))
                .child("grp")
                .child(loginSp.getString("GroupId", ""))
                .child("typ")
                , new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists())
                            loginSp.edit().putString("typ", dataSnapshot.getValue().toString()).apply();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Re-checks the required version every time the screen comes to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkVersion();
    }

    /**
     * Walks the index-aligned lists in step to detach each listener from the reference it was
     * attached to, then detaches the admin version listener kept outside them.
     */
    @Override
    protected void onDestroy() {
        for (int i = 0; i < refListeners.size(); i++)
            listenedRefs.get(i).removeEventListener(refListeners.get(i));
        refListeners.clear();
        listenedRefs.clear();
        if (adminDbListener != null)
            PersistentDatabase.getDatabase().getReference("admin/app/entryTools")
                    .removeEventListener(adminDbListener);
        super.onDestroy();
    }

    /**
     * Attaches the listener and records the pair, so everything added through here is detached in
     * onDestroy; it returns the same listener, which callers may keep in a field.
     */
    private ValueEventListener listen(DatabaseReference ref, ValueEventListener listener) {
        listenedRefs.add(ref);
        refListeners.add(listener);
        return ref.addValueEventListener(listener);
    }


    /**
     * Returns true when write storage, read storage, camera and NFC are all granted; on API 23 or
     * later, if any one is missing, it requests all four with request code 1 and returns false
     * before the user answers.
     */
    public boolean isStoragePermissionGranted() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.NFC)
                    == PackageManager.PERMISSION_GRANTED) {
                //Permission is granted
                return true;
            } else {
                //Permission is revoked
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA,
                                Manifest.permission.NFC},
                        1);
                return false;
            }
        } else { //permission is automatically granted on sdk < 23 upon installation
            // Below API 23 permissions are granted at install time, so no check is needed.
            return true;
        }
    }

    /**
     * Listens to admin/app/entryTools and shows the app-expired panel instead of the module grid
     * once a different version is required and its deadline has passed.
     */
    private void checkVersion() {


        DatabaseReference databaseReference = PersistentDatabase.getDatabase()
                .getReference("admin/app/entryTools");
        // Detaching the listener from an earlier resume keeps just one attached at a time.
        if (adminDbListener != null) {
            databaseReference.removeEventListener(adminDbListener);
        }

        adminDbListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                // A missing ver or dt child, or a null package info, throws inside this try and
                // leaves the visibility unchanged.
                try {

                    PackageInfo pinfo = null;
                    try {
                        pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException ignored) {

                    }
                    // The installed versionName is cached as Version_No on every change of the
                    // admin node.
                    String appVersion = pinfo.versionName;
                    loginSp.edit().putString("Version_No", appVersion).apply();
                    // The versions are compared as text, ignoring letter case, so any difference
                    // in spelling counts as a mismatch.
                    if (!dataSnapshot.child("ver").getValue().toString().equalsIgnoreCase(appVersion)) {
                        // With a mismatch and dt of 1000 ms, a current time of 2000 shows the
                        // expired panel, while a time of 500 keeps the modules visible until the
                        // deadline.
                        if (System.currentTimeMillis() >=
                                dataSnapshot.child("dt").getValue(Long.class)) {
                            ll_app_expired.setVisibility(View.VISIBLE);
                            findViewById(R.id.rv_modules).setVisibility(View.GONE);
                        } else {
                            ll_app_expired.setVisibility(View.GONE);
                            findViewById(R.id.rv_modules).setVisibility(View.VISIBLE);
                        }
                    } else {
                        ll_app_expired.setVisibility(View.GONE);
                        findViewById(R.id.rv_modules).setVisibility(View.VISIBLE);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // Attached directly instead of through listen, so it is not in the lists that onDestroy
        // walks.
        databaseReference.addValueEventListener(adminDbListener);
    }

    @Override
    public void readNFCData(String nfcTagID) {
        boolean loggedIn = loginSp.getBoolean("IsLoggedIn", false);

    }


    /**
     * The update button opens the store listing for this package through an ACTION_VIEW intent
     * with a market URI.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_ver_update) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=versionx.entryTools"));
            startActivity(intent);
        }
    }

    /**
     * Backs up three data trees: on every change, the snapshot's text with an end marker is
     * written to a named file and uploaded.
     */
    private void BackupData() {

        // material/<BizId>/sync is backed up to materialSync.txt only when the node exists.
        listen(PersistentDatabase.getDatabase()
                .getReference("material")
                .child(loginSp.getString("BizId", ""))
                .child("sync")
                , new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            StringBuilder backup = new StringBuilder();
                            backup.append(snapshot.toString()
                                    + " \n----- End -------\n ");
                            new backUp(backup, "materialSync.txt").execute();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

        // vehicleJourney for this business and group goes to vehicle.txt; unlike the other two
        // listeners, it writes even when the node does not exist.
        listen(PersistentDatabase.getDatabase()
                .getReference()
                .child("vehicleJourney")
                .child(loginSp.getString("BizId", ""))
                .child(loginSp.getString("GroupId", ""))
                , new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        StringBuilder backup = new StringBuilder();
                        backup.append(snapshot.toString()
                                + " \n----- End -------\n ");
                        new backUp(backup, "vehicle.txt").execute();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

        // courier data for this business and group goes to courier.txt when the node exists.
        listen(PersistentDatabase.getDatabase()
                .getReference()
                .child("courier")
                .child(loginSp.getString("BizId", ""))
                .child(loginSp.getString("GroupId", ""))
                , new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            StringBuilder backup = new StringBuilder();
                            backup.append(snapshot.toString()
                                    + " \n----- End -------\n ");
                            new backUp(backup, "courier.txt").execute();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


    }

    /**
     * Writes the text with CommonMethods.write on a background thread, then starts the Storage
     * upload on the main thread once that work has ended.
     */
    public class backUp extends AsyncTask<Void, Void, Void> {

        StringBuilder str;
        String fileNm;

        public backUp(StringBuilder str, String fileNm) {
            this.str = str;
            this.fileNm = fileNm;
        }

        /**
         * A failed write is only printed; onPostExecute still runs and tries to upload the file.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            try {
                CommonMethods.write(str, fileNm, getApplicationContext());

            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The upload takes the file CommonMethods.write wrote, filesDir/EntryTools/Images/<fileNm>.
            // Its last path segment is fileNm, for example "courier.txt".
            Uri file = Uri.fromFile(new File(getApplicationContext().getFilesDir()
                    , File.separator + "EntryTools" + File.separator + "Images" + File.separator + fileNm));
            // The Storage object name joins BizId, GroupId and the file name, so with BizId b1 and
            // GroupId g1 courier.txt goes to Backup/b1/g1/courier.txt and replaces the earlier
            // upload.
            StorageReference fileRef = FirebaseStorage.getInstance().getReference()
                    .child("Backup/" + loginSp.getString("BizId", "")
                            + "/" + loginSp.getString("GroupId", "")
                            + "/" + file.getLastPathSegment());
            // The upload runs on its own; no listener is attached to its result.
            UploadTask uploadTask = fileRef.putFile(file);
        }
    }


    /**
     * Inflates the refresh menu; invalidateOptionsMenu in the refresh listener causes this to be
     * called again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
        loginSp = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        return true;
    }

    /**
     * Any menu item selection signs in with the email and password constants in BaseUrls; a failed
     * sign-in is logged to Crashlytics, and the selection is always reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            FirebaseAuth.getInstance().signInWithEmailAndPassword(BaseUrls.AUTH_EMAIL, BaseUrls.AUTH_PASSWORD)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (!task.isSuccessful()) {
                                if (task.getException() != null)
                                    FirebaseCrashlytics.getInstance().log(
                                            new Exception("login error " + task.getException()).toString()
                                    );
                            }
                        }
                    });

        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {

    }

    /**
     * Forces a fresh login for installs whose stored login version code is below 14.
     */
    private void reloadForNewFirebaseToken() {
        // A missing preference reads as 0, which also counts as below 14.
        if (loginSp.getInt("logged_in_version_code", 0) < 14) {
            FirebaseAuth.getInstance().getCurrentUser()
                    .reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // Runs once the reload finishes, whether it succeeded or failed, and replaces
                    // the task with VerificationActivity as the status listener does.
                    new CommonMethods().logout(MainActivity.this);
                    Intent intent = new Intent(MainActivity.this, VerificationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(intent);

                }
            });
        }
    }
}

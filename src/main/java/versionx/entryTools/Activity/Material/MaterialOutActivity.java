/*
 * Records materials leaving the device's own location. The form collects a destination location or
 * vendor, one or more staff, who received the goods, a gate pass, material rows, photos, custom
 * fields and an optional return date. Staff can be typed, picked from suggestions, read from a QR
 * code or read from an NFC tag, and all of these go through parseScannedData. On save the fields
 * are checked, the user confirms, and the entry is written to Firebase Realtime Database: a full
 * record under material/<BizId>/sync, index entries under materialLoc and the month bucket, and
 * local photos queued in a SQLite table for upload. When the launching intent carries a "type"
 * extra, setData first fills the form from a passed record for editing, and the close menu action
 * moves that record out of the sync area.
 */
package versionx.entryTools.Activity.Material;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

import team.why.nfclibrary.NFCAsyncTaskCompleteListner;
import team.why.nfclibrary.NFCReaderWriter;

import versionx.entryTools.Camera.CameraActivity;
import versionx.entryTools.CustomControls.CustomFieldView;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.Base;
import versionx.entryTools.GetterSetter.CustomImage;
import versionx.entryTools.GetterSetter.FieldInfo;
import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.GetterSetter.LocationVendor;
import versionx.entryTools.GetterSetter.Material;
import versionx.entryTools.GetterSetter.RefTable;
import versionx.entryTools.GetterSetter.Staff;
import versionx.entryTools.GetterSetter.Vehicle;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.AutoCompleteLocationAdapter;
import versionx.entryTools.adapter.ImageAdapter;
import versionx.entryTools.adapter.MaterialAdapter;
import versionx.entryTools.adapter.StaffEntriesAdapter;
import versionx.entryTools.adapter.StaffListAdapter;

/**
 * NFC reads arrive through readNFCData. Taps on the camera and save icons arrive through onClick.
 * Popup menu picks on a custom image arrive through onMenuItemClick, with the image's index stored
 * in the action view's tag.
 */
public class MaterialOutActivity extends AppCompatActivity implements NFCAsyncTaskCompleteListner, View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Request code for a general photo that goes into imgList. Any other code passed to
     * dispatchTakePictureIntent, or returned to onActivityResult or PhotoReceiver, is used as an
     * index into customImages.
     */
    private static final int IMAGE_REQUEST_CODE = 1000;
    AutoCompleteLocationAdapter locationAdapter;
    /**
     * Checking radioReturnable makes the entry type "ret" in getType and shows the return date
     * field. cb_partial is only ever hidden, and that happens in setData.
     */
    CheckBox radioReturnable, cb_partial;
    EditText out_ed_ret_date;
    ImageView iv_add, img_out_action_cam, img_out_action_save;
    AutoCompleteTextView ed_drive_nm, ed_loc;
    AppCompatEditText ed_material_nm, ed_qty, ed_gate_pass, ed_taken_by, ed_note;
    RecyclerView recycler_view, recycleList;
    NestedScrollView scrollViewOut;
    /**
     * locList holds the destinations offered in ed_loc: every materialLoc entry except the
     * device's own location, followed by the vendors flagged for material. currentLoc receives the
     * own location, and getType and getSyncPath read its syncP map through currentLoc.get(0).
     */
    ArrayList<LocationVendor> locList, currentLoc;
    LinearLayout out_mat_ll;
    ArrayList<Material> materialList, tempmaterialList;
    /**
     * Extra material rows shown in recycler_view. The first material is held separately in
     * ed_material_nm and ed_qty. On save these rows are written under keys "1" to "n", after the
     * fixed row at "0".
     */
    ArrayList<Material> materialItems;
    MaterialAdapter matrecycleAdapter;
    ArrayList<Vehicle> vehicleList;
    SharedPreferences loginSp, imgSp;
    ImageAdapter imageAdapter;
    ArrayList<ImagePath> imgList;
    private File materialImageFile;
    private String photoPath;
    Bitmap imageBitmap;
    /**
     * selectedLocVendor is set when a suggestion is picked or when the typed name is resolved on
     * save, and any manual edit of ed_loc clears it. prevSelectedLocVendor keeps the destination
     * the record had when editing began, so a changed transfer destination can have its stale
     * copies removed.
     */
    LocationVendor selectedLocVendor, prevSelectedLocVendor;
    /**
     * The record being edited, or an empty Vehicle for a new entry. A null key means the save
     * creates a new push key and stamps "dt".
     */
    private Vehicle inOutMaterialList;
    NFCReaderWriter nfcReaderWriter;
    private DatabaseReference customFieldRef;
    private DatabaseReference itemWiseRef;
    private ValueEventListener itemWiseListener;
    private ArrayList<FieldInfo> dynamicFieldList;
    private LinearLayout ll_customField;
    private CustomFieldView customFieldView;
    /**
     * These lists are handed empty to CustomFieldView, which fills them as it builds the custom
     * field views. clearData clears some of them before the views are rebuilt.
     */
    private ArrayList<ExtendedEditText> editTexts;
    private ArrayList<TextFieldBoxes> tbTexts;
    private ArrayList<ExtendedEditText> autoCompleteTextViews;
    private ArrayList<TextFieldBoxes> tbAutoTexts;
    private ArrayList<CustomImage> customImages;
    /**
     * Target file of the most recent custom image capture. The result handlers store this path on
     * the matching CustomImage, not the path returned with the result.
     */
    private String tempFile;
    /**
     * Registered each time the camera is launched. It unregisters itself after each broadcast and
     * is unregistered again in onDestroy.
     */
    PhotoReceiver photoReceiver;
    private ArrayList<TextView> textViews;
    private RecyclerView rv_staffEntries;
    private StaffEntriesAdapter staffEntriesAdapter;
    private StaffListAdapter staffListAdapter;
    /**
     * staffList backs the suggestions in ed_drive_nm. staffId holds the staff after the first one,
     * and it is shared with staffEntriesAdapter, so every change must be followed by a notify.
     */
    private ArrayList<Base> staffList;
    ArrayList<Staff> staffId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materialregistration);
        initGUI();
        setListners();
    }


    private void initGUI() {

        // Created before any capture so that unregistering in PhotoReceiver and onDestroy always
        // has an object to pass.
        photoReceiver = new PhotoReceiver();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("OUT");
        ed_loc = findViewById(R.id.ed_location);
        ed_qty = findViewById(R.id.ed_qty);
        out_mat_ll = findViewById(R.id.mat_ll);
        ed_drive_nm = findViewById(R.id.ed_drive_nm);
        ed_note = findViewById(R.id.out_ed_note);
        ed_gate_pass = findViewById(R.id.ed_gate_pass);
        ed_taken_by = findViewById(R.id.ed_out_takenBy);
        recycler_view = findViewById(R.id.recycler_view);
        radioReturnable = findViewById(R.id.radio_returnable);
        cb_partial = findViewById(R.id.reg_out_cb_partial);
        out_ed_ret_date = findViewById(R.id.out_ed_ret_dt);
        vehicleList = new ArrayList<>();
        materialList = new ArrayList<>();
        materialList = new ArrayList<>();
        ed_material_nm = findViewById(R.id.ed_material_nm);
        iv_add = findViewById(R.id.iv_add);
        img_out_action_cam = findViewById(R.id.img_out_action_camera);
        img_out_action_save = findViewById(R.id.img_out_action_save);
        img_out_action_save.setOnClickListener(this);
        img_out_action_cam.setOnClickListener(this);
        tempmaterialList = new ArrayList<>();
        materialItems = new ArrayList<>();
        locList = new ArrayList<>();
        currentLoc = new ArrayList<>();
        staffId = new ArrayList<>();
        matrecycleAdapter = new MaterialAdapter(this, materialItems);
        recycler_view.setLayoutManager(new LinearLayoutManager(MaterialOutActivity.this));
        recycler_view.setAdapter(matrecycleAdapter);
        loginSp = getSharedPreferences("LoginSp", MODE_PRIVATE);
        imgSp = getSharedPreferences("ImageSp", MODE_PRIVATE);
        scrollViewOut = findViewById(R.id.scrollViewOut);
        imgList = new ArrayList<>();
        recycleList = findViewById(R.id.recycleList);
        recycleList.setLayoutManager(new GridLayoutManager(MaterialOutActivity.this, 4));
        imgList = new ArrayList<>();
        imageAdapter = new ImageAdapter(MaterialOutActivity.this, imgList);
        recycleList.setAdapter(imageAdapter);
        // Sets the starting visibility of the item-wise material block from the cached flag. The
        // live database listener in setListners corrects it once the server value arrives.
        if (loginSp.getBoolean("itemWise", false)) {
            out_mat_ll.setVisibility(View.VISIBLE);
        } else {
            out_mat_ll.setVisibility(View.GONE);
        }
        // The NFC helper is built once here. onResume, onPause and onNewIntent all rely on this
        // instance.
        nfcReaderWriter = new NFCReaderWriter(this, loginSp);
        inOutMaterialList = new Vehicle();

        ll_customField = findViewById(R.id.ll_materialOut_customFields);
        dynamicFieldList = new ArrayList<>();
        editTexts = new ArrayList<>();
        tbTexts = new ArrayList<>();
        tbAutoTexts = new ArrayList<>();
        autoCompleteTextViews = new ArrayList<>();
        textViews = new ArrayList<>();
        customImages = new ArrayList<>();
        // Builds the custom field views for the "material" module. The lists passed in are filled
        // by CustomFieldView and read again on save and in clearData.
        customFieldView = new CustomFieldView(this, ll_customField, dynamicFieldList, editTexts, tbTexts, tbAutoTexts, autoCompleteTextViews, customImages, textViews, "material", null);
        staffList = new ArrayList<>();
        staffListAdapter = new StaffListAdapter(this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, staffList,true);
        // Staff suggestions appear only after three characters are typed.
        ed_drive_nm.setThreshold(3);
        ed_drive_nm.setAdapter(staffListAdapter);
        rv_staffEntries=findViewById(R.id.rv_material_out_staffEntries);
        LinearLayoutManager materialsLayoutManager = new LinearLayoutManager(this);
        rv_staffEntries.setLayoutManager(materialsLayoutManager);
        rv_staffEntries.setHasFixedSize(false);
        // The adapter shares the staffId list, so rows added by a scan or removed by setData
        // appear after notifyDataSetChanged.
        staffEntriesAdapter=new StaffEntriesAdapter(staffId,true);
        rv_staffEntries.setAdapter(staffEntriesAdapter);
        // Custom field definitions are read from field/<BizId>/<GroupId>/mods/material/out.
        // Missing preference values become empty path segments.
        customFieldRef = PersistentDatabase.getDatabase().getReference("field").child(loginSp.getString("BizId", "")).child(loginSp.getString("GroupId", "")).child("mods").child("material").child("out");


        // Without a "type" extra this is a new entry, and the custom fields load with no saved
        // values. With one, setData fills every field from the passed record, including the custom
        // fields.
        if (getIntent().getExtras() == null || !getIntent().hasExtra("type")) {

            customFieldView.getCustomFields(this, new HashMap<>(), null, customFieldRef, true);
        } else {

            setData();
        }

        // The adapter wraps locList, which is still empty here. The location query started in
        // setListners fills it later and then calls setLocationAdapter, which notifies the
        // adapter.
        locationAdapter = new AutoCompleteLocationAdapter(this, android.R.layout.simple_dropdown_item_1line, locList);
        ed_loc.setAdapter(locationAdapter);
        ed_loc.setThreshold(2);

    }

    /**
     * Opens a date picker seeded from the field's dd-MMM-yyyy text, or from today when the field
     * is empty. The picked day is written back in the same format, and any error shown on the
     * field is cleared.
     */
    private void showDatePicker(EditText et) {
        // The parsed value is only applied to the calendar when the text is not empty, so the
        // result of parsing empty text is never used.
        Date outDate = new Date(CommonMethods.parseDateTime(et.getText().toString(), "dd-MMM-yyyy"));
        Calendar c = Calendar.getInstance();
        if (!et.getText().toString().isEmpty()) {
            c.setTime(outDate);

        }
        // Holds the moment the dialog opens. onDateSet replaces only the year, month and day, so
        // the stored time keeps the current time of day.
        Calendar expDate = Calendar.getInstance();
        //date picker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        expDate.set(year, monthOfYear, dayOfMonth);
                        et.setText(CommonMethods.getDate(expDate.getTimeInMillis(), "dd-MMM-yyyy"));
                        et.setError(null);

                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The minimum selectable date is the moment the dialog opens, so days before today cannot
        // be picked.
        datePickerDialog.getDatePicker().setMinDate(expDate.getTimeInMillis());
        datePickerDialog.show();
    }


    /**
     * Sets up the views' listeners and starts three database reads: the live item-wise flag, the
     * one-time location list and, inside it, the vendor list.
     */
    private void setListners() {


        radioReturnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box pre-fills the return date with today plus seven days.
                // Unchecking empties it, so getRetDateInMili would then return 0.
                if (isChecked) {
                    out_ed_ret_date.setVisibility(View.VISIBLE);
                    out_ed_ret_date.setText(getDate(getExpectedReturnable()));
                } else {
                    out_ed_ret_date.setVisibility(View.GONE);
                    out_ed_ret_date.setText("");

                }
            }
        });

        out_ed_ret_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(out_ed_ret_date);
            }
        });
        ed_drive_nm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ed_drive_nm.setError(null);
                // Index 2 of getCompoundDrawables is the right-hand drawable. A touch whose raw x
                // is at or past the view's right edge minus that icon's width starts a QR scan.
                // For example, with a right edge at 1000 and an 80-pixel icon, any x of 920 or
                // more scans.
                final int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (ed_drive_nm.getRight() - ed_drive_nm.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        IntentIntegrator integrator = new IntentIntegrator(MaterialOutActivity.this);
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                        integrator.setPrompt("Scan a QR Code");
                        integrator.setCameraId(0);
                        // The scan result comes back to onActivityResult under
                        // IntentIntegrator.REQUEST_CODE and is passed to parseScannedData.
                        integrator.initiateScan();
                        return true;
                    }
                }
                return false;
            }
        });
        // Live listener on masterData/<BizId>/<GroupId>/material/itemWise. It is kept in a field
        // so onDestroy can remove it.
        itemWiseRef = PersistentDatabase.getDatabase().getReference("masterData/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/material" + "/itemWise");
        itemWiseListener = itemWiseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing or non-true value counts as false. The flag is stored in preferences
                // because validate and the next initGUI read it from there.
                boolean itemWise = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                loginSp.edit().putBoolean("itemWise", itemWise).apply();
                if (itemWise) {
                    out_mat_ll.setVisibility(View.VISIBLE);
                } else {
                    out_mat_ll.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        iv_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Adds a blank row with empty name and quantity. validateMat rejects the save
                // until both are filled.
                Material item = new Material();
                item.setNm("");
                item.setQty("");
                materialItems.add(item);
                matrecycleAdapter.notifyItemInserted(materialItems.size() - 1);
                try {
                    InputMethodManager inputManager = (InputMethodManager) MaterialOutActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(iv_add.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                }

            }
        });
        // Both references are kept synced, so the reads below can be answered from the local cache
        // when offline.
        DatabaseReference ref = PersistentDatabase.getDatabase().getReference("materialLoc/" + loginSp.getString("BizId", ""));
        DatabaseReference vendorRef = PersistentDatabase.getDatabase().getReference("vendor/" + loginSp.getString("BizId", "")).child(loginSp.getString("GroupId", ""));
        vendorRef.keepSynced(true);
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {

                    final LocationVendor lv = ds.getValue(LocationVendor.class);
                    lv.setKey(ds.getKey());
                    if (ds.hasChild("gId")) {
                        lv.setgId(ds.child("gId").getValue(String.class));
                    }
                    // The entry whose key matches this device's locId becomes currentLoc instead
                    // of a destination. If no entry matches, currentLoc stays empty, and getType
                    // and getSyncPath then index an empty list once a destination is selected.
                    if (!lv.getKey().equals(loginSp.getString("locId", ""))) {
                        locList.add(lv);
                        locationAdapter.addItemsToTempList(lv);
                    } else {
                        currentLoc.add(lv);
                    }
                }
                // Vendors are requested only after locations arrive. This places them after the
                // locations in locList and marks each one as a vendor, with the query matching
                // lbl/material equal to true.
                vendorRef.orderByChild("lbl/material").equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {

                            final LocationVendor lv = ds.getValue(LocationVendor.class);
                            lv.setKey(ds.getKey());
                            lv.setVendor(true);
                            locList.add(lv);
                            locationAdapter.addItemsToTempList(lv);
                        }
                        setLocationAdapter();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
                // Runs as soon as the locations are added. The vendor callback calls it again once
                // vendors are appended, and by then the adapter already exists, so both calls only
                // notify it.
                setLocationAdapter();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        ed_loc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Takes the entry at the clicked position from locList.
                selectedLocVendor = locList.get(position);

            }

        });

        ed_loc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // isPerformingCompletion is true while a picked suggestion writes its text, so
                // that write keeps the selection. Any other edit clears it, and the save then
                // resolves the destination by name.
                if (ed_loc.isPerformingCompletion()) {
                    return;
                }
                selectedLocVendor = null;
            }
        });

        ed_drive_nm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked staff member's key is stored as a view tag. Manual edits clear the
                // tag, and the save then looks the id up by name in staffList.
                ed_drive_nm.setTag(R.id.pId,staffList.get(position).getKey());
            }
        });
        ed_drive_nm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (ed_drive_nm.isPerformingCompletion()) {
                    return;
                }
                ed_drive_nm.setTag(R.id.pId,null);
            }
        });

    }

    /**
     * Creates the location adapter with no typing threshold if none exists yet. Otherwise it only
     * tells the existing adapter that locList changed.
     */
    private void setLocationAdapter() {
        if (locationAdapter == null) {
            locationAdapter = new AutoCompleteLocationAdapter(this, android.R.layout.simple_dropdown_item_1line, locList);
            ed_loc.setAdapter(locationAdapter);
            ed_loc.setThreshold(0);
        } else {
            locationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the form from the Vehicle passed as the "list" extra. The first material and the first
     * staff member go into the fixed fields, and the rest go into the lists.
     */
    private void setData() {
        inOutMaterialList = (Vehicle) getIntent().getSerializableExtra("list");
        if (inOutMaterialList.getToLoc() != null) {
            ed_loc.setText(inOutMaterialList.getToLoc());
            if (inOutMaterialList.getToId() != null) {
                // Two separate objects are made so later changes to the selection leave the
                // original destination intact for comparison on save.
                selectedLocVendor = new LocationVendor(inOutMaterialList.getToLoc(), inOutMaterialList.getToId(), inOutMaterialList.isToVendor());
                prevSelectedLocVendor = new LocationVendor(inOutMaterialList.getToLoc(), inOutMaterialList.getToId(), inOutMaterialList.isToVendor());
            }

        }
        // A stored "ret" record restores its expected return date in the form's dd-MMM-yyyy
        // format.
        if (inOutMaterialList.getType().equalsIgnoreCase("ret")) {
            out_ed_ret_date.setText(getDate(inOutMaterialList.geteDt()));
        }
        imgList.clear();
        // The image adapter is replaced with one built for this record's key, syncId and module.
        // It uses the same imgList, which was just cleared.
        imageAdapter = new ImageAdapter(this, imgList, true, inOutMaterialList.getKey(), inOutMaterialList.getSyncId(), "material");
        recycleList.setAdapter(imageAdapter);
        // Photos come from the record when it has them. Otherwise they come from imgSp keys that
        // contain the record key, with the part after the first "#" used as the image key, plus
        // rows from the local image database. Any exception while reading preferences is
        // swallowed.
        if (inOutMaterialList.getImgList() != null) {
            imgList.addAll(inOutMaterialList.getImgList());
        } else {
            try {
                for (Map.Entry<String, ?> entry : imgSp.getAll().entrySet()) {
                    if (entry.getKey().contains(inOutMaterialList.getKey())) {
                        String[] inputVal = entry.getKey().split("#");
                        imgList.add(new ImagePath(inputVal[1], imgSp.getString(entry.getKey(), "")));
                    }
                }
            } catch (Exception e) {
            }
            getImage(inOutMaterialList.getKey(), imgList);
        }
        imageAdapter.notifyDataSetChanged();

        // Item 0 fills the fixed material fields, and items 1 to n go to the recycler. For
        // example, a three-item record shows one fixed row and two adapter rows.
        if (inOutMaterialList.getMaterialArrayList() != null && inOutMaterialList.getMaterialArrayList().size() > 0) {
            ed_material_nm.setText(inOutMaterialList.getMaterialArrayList().get(0).getNm());
            ed_qty.setText(inOutMaterialList.getMaterialArrayList().get(0).getQty());
            materialItems.addAll(inOutMaterialList.getMaterialArrayList().subList(1, inOutMaterialList.getMaterialArrayList().size()));

            matrecycleAdapter.notifyDataSetChanged();
        }
        // Only the exact value "out" gives the plain title. Any other type, including "outRet",
        // gets the returnable title.
        if (getIntent().getStringExtra("type").equals("out")) {
            getSupportActionBar().setTitle("OUT");
        } else {
            getSupportActionBar().setTitle("RETURNABLE OUT");
        }

        // setListners has not run yet when setData is called, so checking this box does not fire
        // the listener. The return date restored above is therefore not replaced by today plus
        // seven days.
        if (getIntent().getStringExtra("type").equalsIgnoreCase("outRet")) {
            radioReturnable.setChecked(true);
        }
        // A missing "editing" extra counts as true. The returnable flag is then locked, and the
        // return date is shown by hand because the listener did not run.
        if (getIntent().getBooleanExtra("editing", true)) {
            radioReturnable.setEnabled(false);
            if (inOutMaterialList.getType().equals("ret")) {
                out_ed_ret_date.setVisibility(View.VISIBLE);
            }
        }

        // The first staff member goes into ed_drive_nm, with their id as the pId tag, and is
        // removed from staffId. showConfirmationDialog puts the field's staff back at index 0 on
        // save.
        staffId.addAll(inOutMaterialList.getStaffArrayList());
        if(staffId.size()>0) {
            ed_drive_nm.setText(staffId.get(0).getNm());
            ed_drive_nm.setTag(R.id.pId,staffId.get(0).getId());
            staffId.remove(0);
        }
        staffEntriesAdapter.notifyDataSetChanged();
        if (inOutMaterialList.getGivenTo() != null) {
            ed_taken_by.setText(inOutMaterialList.getGivenTo());
        }

        if (inOutMaterialList.getGpn() != null) {
            ed_gate_pass.setText(inOutMaterialList.getGpn());
        }

        if (inOutMaterialList.getNote() != null) {
            ed_note.setText(inOutMaterialList.getNote());
        }
        // The partial checkbox is hidden for every record loaded here.
        cb_partial.setVisibility(View.GONE);

        // The custom fields load with the record's saved values and key, so stored images and
        // answers show up again.
        customFieldView.getCustomFields(this, inOutMaterialList.getCustomFields(), inOutMaterialList.getKey(), customFieldRef, true);
    }

    /**
     * Appends every locally stored image path for the key to imgList, copying the key and value of
     * each row. The database is opened and closed inside this call.
     */
    private void getImage(String key, ArrayList<ImagePath> imgList) {
        FirebaseImagePath fdb = new FirebaseImagePath(getApplicationContext());
        fdb.open();
        ArrayList<ImagePath> path = fdb.getAllImage(key);

        if (path.size() != 0) {
            for (int i = 0; path.size() > i; i++) {
                imgList.add(new ImagePath(path.get(i).getKey(), path.get(i).getVal()));
            }
        }
        fdb.close();
    }

    /**
     * Returns false at the first row where exactly one of name and quantity is filled. Rows with
     * both empty or both filled pass. For example, rows ("Pipe", "") and ("", "") give false at
     * the first row.
     */
    private boolean validateFields() {
        boolean nm = true;
        for (int i = 0; i < materialItems.size(); i++) {
            if (!materialItems.get(i).getNm().isEmpty() && materialItems.get(i).getQty().isEmpty()) {
                nm = false;
                break;
            } else if (materialItems.get(i).getNm().isEmpty() && !materialItems.get(i).getQty().isEmpty()) {
                nm = false;
                break;
            } else {
                nm = true;
            }

        }
        return nm;
    }

    /**
     * Resets the form for another entry after a save. The custom field views are removed and
     * rebuilt from the cached definitions, and a fresh Vehicle clears the key, so the next save
     * creates a new record.
     */
    private void clearData() {

        ed_loc.setText("");
        ed_material_nm.setText("");
        ed_qty.setText("");
        materialItems.clear();
        selectedLocVendor = null;
        prevSelectedLocVendor = null;
        matrecycleAdapter.notifyDataSetChanged();
        ed_drive_nm.setText("");
        radioReturnable.setChecked(false);
        ed_gate_pass.setText("");
        ed_taken_by.setText("");
        imgList.clear();
        imageAdapter.notifyDataSetChanged();
        ed_note.setText("");
        staffId.clear();
        staffEntriesAdapter.notifyDataSetChanged();
        // Views are removed before the backing lists are cleared and addCustomFields repopulates
        // them, so old and new field views are not mixed.
        ll_customField.removeAllViews();
        editTexts.clear();
        autoCompleteTextViews.clear();
        customImages.clear();
        textViews.clear();
        customFieldView.addCustomFields(dynamicFieldList, this);
        inOutMaterialList = new Vehicle();

    }

    /**
     * The home button goes back. The close action, after confirmation, archives the record from
     * the sync area and removes its index entries and alert.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_close:
                new AlertDialog.Builder(MaterialOutActivity.this)
                        .setTitle("Close Material Entry")
                        .setMessage("Are you sure?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {


                                FirebaseDatabase db = PersistentDatabase.getDatabase();
                                // The record is first looked up under the sync path derived from
                                // the current destination. If it is not there, the own locId sync
                                // path is tried.
                                final DatabaseReference MatlocRef = db.getReference("material/" + loginSp.getString("BizId", "") + "/sync/" + getSyncPath(selectedLocVendor) + "/" + inOutMaterialList.getKey());
                                DatabaseReference materialLoc = PersistentDatabase.getDatabase().getReference("materialLoc/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("locId", ""));

                                MatlocRef.addListenerForSingleValueEvent(new ValueEventListener() {

                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        if (snapshot.exists()) {

                                            // The record is copied to its month bucket, computed
                                            // from its own "dt", before the sync copy is deleted.
                                            PersistentDatabase.getDatabase().getReference("material/" + loginSp.getString("BizId", "") + "/" + String.valueOf(CommonMethods.getOnlyMonth(snapshot.child("dt").getValue(Long.class))) + "/" + inOutMaterialList.getKey()).setValue(snapshot.getValue());
                                            MatlocRef.removeValue();
                                        } else {
                                            final DatabaseReference matSyncDbRef = PersistentDatabase.getDatabase().getReference("material/" + loginSp.getString("BizId", "") + "/sync/" + loginSp.getString("locId", "") + "/" + inOutMaterialList.getKey());
                                            matSyncDbRef.addListenerForSingleValueEvent(new ValueEventListener() {

                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot snapshot1) {
                                                    if (snapshot1.exists()) {

                                                        PersistentDatabase.getDatabase().getReference("material/" + loginSp.getString("BizId", "") + "/" + CommonMethods.getOnlyMonth(snapshot1.child("dt").getValue(Long.class)) + "/" + inOutMaterialList.getKey()).setValue(snapshot1.getValue());
                                                        matSyncDbRef.removeValue();
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError error) {
                                                }
                                            });
                                        }
                                        // The alert is removed whether or not a sync record was
                                        // found.
                                        removeAlert(inOutMaterialList.getKey());
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {
                                    }
                                });
                                // Null values in updateChildren delete both the out and ret index
                                // entries for this key under the own location in one call.
                                Map<String, Object> updateMap = new HashMap<>();
                                updateMap.put("out/" + inOutMaterialList.getKey(), null);
                                updateMap.put("ret/" + inOutMaterialList.getKey(), null);
                                materialLoc.updateChildren(updateMap);
                                CommonMethods.showToast(MaterialOutActivity.this, "Successfully Closed!", Toast.LENGTH_SHORT).show();

                                // The activity goes back right away. The reads above finish later
                                // in their own callbacks.
                                onBackPressed();
                            }
                        }).setNegativeButton(android.R.string.no, null).show();


                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns "ret" when returnable is checked. Otherwise it returns "tra" when the selected
     * destination's key appears in the own location's syncP map, and "out" in every other case.
     * For example, syncP {"L2": "p2"} with destination key "L2" gives "tra".
     */
    private String getType() {

        String type = "out";
        if (radioReturnable.isChecked()) {
            type = "ret";
        } else if (selectedLocVendor != null && selectedLocVendor.getNm() != null && currentLoc.get(0).getSyncP().containsKey(selectedLocVendor.getKey())) {
            type = "tra";
        }
        return type;
    }

    /**
     * Every extra row must have both a name and a quantity. The first failure shows one toast and
     * stops the save.
     */
    private boolean validateMat() {
        for (int i = 0; i < materialItems.size(); i++) {
            if (materialItems.get(i).getNm().isEmpty() || materialItems.get(i).getQty().isEmpty()) {
                CommonMethods.showToast(MaterialOutActivity.this, "Material or Qty can't be empty", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;


    }

    /**
     * Runs every check and sets or clears each field's error. The results array holds, in order:
     * gate pass, material name, quantity, location, received-by, image present and staff name.
     */
    private boolean[] validate() {
        boolean gate_pass, material, qty, location, taken_by, mobNum, aadhar_no;
        boolean results[] = new boolean[7];
        if (!TextUtils.isEmpty(ed_gate_pass.getText().toString().trim())) {
            ed_gate_pass.setError(null);
            gate_pass = true;
        } else {
            ed_gate_pass.setError("Can't be empty");
            gate_pass = false;
        }
        results[0] = gate_pass;
        // The fixed material name and quantity are required only in item-wise mode. With the flag
        // off they always pass.
        if (!TextUtils.isEmpty(ed_material_nm.getText().toString()) || !loginSp.getBoolean("itemWise", false)) {
            ed_material_nm.setError(null);
            material = true;

        } else {
            material = false;
            ed_material_nm.setError("Can't be empty");
        }
        results[1] = material;
        if (!TextUtils.isEmpty(ed_qty.getText().toString()) || !loginSp.getBoolean("itemWise", false)) {
            ed_qty.setError(null);
            qty = true;
        } else {
            qty = false;
            ed_qty.setError("Can't be empty");
        }
        results[2] = qty;
        if (!TextUtils.isEmpty(ed_loc.getText().toString().trim())) {
            ed_loc.setError(null);
            location = true;
        } else {
            ed_loc.setError("Can't be empty");
            location = false;
        }
        results[3] = location;
        if (!TextUtils.isEmpty(ed_taken_by.getText().toString().trim())) {
            ed_taken_by.setError(null);
            taken_by = true;
        } else {
            ed_taken_by.setError("Can't be empty");
            taken_by = false;
        }
        results[4] = taken_by;
        // At least one photo is required unless item-wise mode is on. A failure shows a long toast
        // instead of a field error.
        if (loginSp.getBoolean("itemWise", false) || imgList.size() != 0) {
            mobNum = true;
        } else {
            mobNum = false;
            Toast.makeText(MaterialOutActivity.this, "Image is Mandatory!", Toast.LENGTH_LONG).show();

        }
        results[5] = mobNum;
        // The staff field passes when it has any non-blank text. A picked suggestion is not
        // required.
        if (!TextUtils.isEmpty(ed_drive_nm.getText().toString().trim())) {
            ed_drive_nm.setError(null);
            aadhar_no = true;
        } else {
            ed_drive_nm.setError("Can't be empty");
            aadhar_no = false;
        }
        results[6] = aadhar_no;
        return results;
    }

    /**
     * Now plus seven calendar days, in epoch milliseconds, used as the default expected return.
     */
    private long getExpectedReturnable() {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_YEAR, +7);
        return now.getTimeInMillis();

    }

    /**
     * Registers the receiver before starting CameraActivity, because the photo may come back by
     * broadcast or by activity result. Both handlers use the same request code rules.
     */
    private void dispatchTakePictureIntent(int code) {

        // The receiver must be registered before each capture because PhotoReceiver unregisters
        // itself after every broadcast.
        IntentFilter filter = new IntentFilter("in.versionx.entryTools.PHOTO_TAKEN");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        registerReceiver(photoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        Intent photo = new Intent(getApplicationContext(), CameraActivity.class);
        // For a general photo the path goes into photoPath. For a custom image it goes into
        // tempFile. The file name is the current epoch milliseconds plus ".jpg".
        if (code == IMAGE_REQUEST_CODE) {
            photoPath = createFileFolder(new Date().getTime() + ".jpg");
            materialImageFile = new File(photoPath);
            photo.putExtra("path", photoPath);
        } else {
            tempFile = createFileFolder(new Date().getTime() + ".jpg");
            photo.putExtra("path", tempFile);
        }
        photo.putExtra("requestCode", code);
        startActivityForResult(photo, code);
    }


    /**
     * Makes sure files/EntryTools/Images exists and returns the absolute path for the file name.
     * The file itself is not created here.
     */
    public String createFileFolder(String fileName) {
        File folder = new File(getApplicationContext().getFilesDir() + File.separator + "EntryTools" + File.separator + "Images");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File imageFile = new File(folder, fileName);
        return imageFile.getAbsolutePath();
    }

    /**
     * A general photo is added to imgList with a millisecond key only if the returned file exists.
     * Scan results go to parseScannedData, and any other request code loads a custom image
     * thumbnail at that index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == IMAGE_REQUEST_CODE) {

                if (data.getStringExtra("path") != null) {
                    photoPath = data.getStringExtra("path");
                    if (new File(data.getStringExtra("path")).exists()) {
                        imgList.add(new ImagePath("" + System.currentTimeMillis(), photoPath.toString()));
                        imageAdapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(getApplicationContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();

                }
            } else if (requestCode == IntentIntegrator.REQUEST_CODE) {//barcode
                // parseActivityResult returns null when the result is not a scan. getContents may
                // still be null, and parseScannedData reports that as invalid.
                IntentResult scanData = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanData != null) {
                    parseScannedData(scanData.getContents(), MaterialOutActivity.this);
                } else {
                    Toast.makeText(this, "No scan data received!", Toast.LENGTH_SHORT).show();
                }

            } else {
                try {
                    File imgFile = new File(new File(data.getStringExtra("path")).getAbsolutePath());
                    // Any failure, such as an index outside customImages or a missing path, is
                    // caught and turned into a toast.
                    customImages.get(requestCode).setPath(tempFile);
                    Glide.with(this).load(imgFile).asBitmap().fitCenter().override(200, 200).fitCenter().
                            diskCacheStrategy(DiskCacheStrategy.RESULT).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            customImages.get(requestCode).getImageView().setImageBitmap(resource);
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }

            }

        } else if (data == null && resultCode != RESULT_CANCELED) {
            // A result that is not OK and not cancelled, and carries no data, is reported as a
            // failure.
            Toast.makeText(this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();

        }


    }


    /**
     * Turns a QR or NFC payload into a staff member. A value starting with "#ST|" is split on "|"
     * as is, and anything else is decrypted first. Index 1 is the mobile number and index 2 an
     * optional sequence number. For example, "#ST|m|s" gives mobile "m" and sequence "s".
     */
    private void parseScannedData(String scanData, Context context) {

        if (scanData != null) {
            String seqNo = null;
            String mob = null;
            if (scanData.startsWith("#ST|")) {
                String[] encodedValue = scanData.split("\\|");
                mob = encodedValue[1];
                if (encodedValue.length > 2) {
                    seqNo = encodedValue[2];
                }
            } else {
                String decodedValue = CommonMethods.decryptData(scanData);
                if (decodedValue != null) {
                    String[] encodedValue = decodedValue.split("\\|");
                    mob = encodedValue[1];
                    if (encodedValue.length > 2) {
                        seqNo = encodedValue[2];
                    }
                }
            }
            // A code that is not a pass and does not decrypt gives no mobile to look up.
            if (mob == null) {
                CommonMethods.showToast(context, "Invalid Record!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Staff records are searched under access/<BizId>/<GroupId> by the mobile stored at
            // f/mob/val. The node is kept synced so the lookup also works from the local cache.
            DatabaseReference db = PersistentDatabase.getDatabase().getReference("access/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", ""));


            //search query
            Query query = db.orderByChild("f/mob/val").equalTo(mob);
            db.keepSynced(true);
            String finalSeqNo = seqNo;


            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            // Only records whose "act" child equals true are used. Each inactive
                            // match shows "Record not found".
                            if (snapshot.child("act").getValue().equals(true)) {

                                    // A record with "sNo" requires the scanned sequence to match,
                                    // ignoring case, and a scan with no sequence against such a
                                    // record is rejected. The rejection returns, so later matches
                                    // are skipped. A record without "sNo" accepts any scan.
                                    if ((finalSeqNo == null && snapshot.hasChild("sNo")) || (finalSeqNo != null && snapshot.hasChild("sNo") &&
                                            (!snapshot.child("sNo").getValue().toString().equalsIgnoreCase(finalSeqNo)))) {
                                        Toast.makeText(MaterialOutActivity.this, "Pass Expired...", Toast.LENGTH_LONG).show();
                                        return;
                                    } else {
                                        Date currentDate = null;

                                        Date expiryDate = null;
                                        if (snapshot.hasChild("vtd")) {
                                            Calendar calendar = Calendar.getInstance();
                                            currentDate = new CommonMethods().getTodaysDate().getTime();
                                            calendar.setTimeInMillis(snapshot.child("vtd").getValue(Long.class));
                                            expiryDate = calendar.getTime();

                                        }

                                        // The pass is valid when it has no "vtd", or when the vtd
                                        // date is today or later as given by
                                        // CommonMethods.getTodaysDate.
                                        if (expiryDate != null && (expiryDate.after(currentDate) || expiryDate.equals(currentDate)) || !snapshot.hasChild("vtd")) {
                                            Staff staff = new Staff();
                                            staff.setId(snapshot.getKey());

                                            if (snapshot.hasChild("f")) {
                                                if (snapshot.child("f").hasChild("nm")) {
                                                    staff.setNm(snapshot.child("f").child("nm").child("val").getValue(String.class));
                                                }
                                            }
                                            // The first scan fills the main staff field. Because
                                            // setText fires the text watcher, the pId tag is
                                            // cleared, and the save resolves that id by name.
                                            if (ed_drive_nm.getText().toString().isEmpty()) {
                                                ed_drive_nm.setText(staff.getNm());
                                            } else {
                                                // Later scans are appended to staffId unless
                                                // contains finds an equal Staff, in which case
                                                // "Already added" is shown.
                                                if (!staffId.contains(staff)) {
                                                    staffId.add(staff);
                                                    staffEntriesAdapter.notifyDataSetChanged();
                                                } else {
                                                    CommonMethods.showToast(context, "Already added", Toast.LENGTH_SHORT).show();
                                                }

                                            }

                                        } else {
                                            CommonMethods.showToast(context, "Pass Expired!", Toast.LENGTH_SHORT).show();
                                        }

                                    }


                            } else {
                                CommonMethods.showToast(context, "Record not found", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        CommonMethods.showToast(context, "Record Not Found", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
        } else {
            CommonMethods.showToast(context, "Invalid Record!", Toast.LENGTH_SHORT).show();

        }


    }

    /**
     * Returns the destination's mapped sync path from the own location's syncP when the
     * destination is in that map and the type is "tra". In every other case it returns the own
     * locId. The chosen value is logged to Crashlytics first, and requireNonNull throws if it is
     * null.
     */
    private String getSyncPath(LocationVendor locationVendor) {
        FirebaseCrashlytics.getInstance().log(Objects.requireNonNull(locationVendor != null && locationVendor.getKey() != null && currentLoc.get(0).getSyncP().containsKey(locationVendor.getKey()) && getType().equals("tra") ?
                currentLoc.get(0).getSyncP().get(locationVendor.getKey()) : loginSp.getString("locId", "")));
        return locationVendor != null && locationVendor.getKey() != null && currentLoc.get(0).getSyncP().containsKey(locationVendor.getKey()) && getType().equals("tra") ?
                currentLoc.get(0).getSyncP().get(locationVendor.getKey()) : loginSp.getString("locId", "");
    }

    /**
     * After confirmation, builds the entry map and writes it to the sync path. It then updates the
     * location and month indexes, queues local photos and resets the form.
     */
    private void showConfirmationDialog(Context context) {

        new AlertDialog.Builder(context)
                .setTitle("Material Out Entry")
                .setMessage("Are you sure?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        Map<String, Object> hisMap = new HashMap<>();


                        Map<String, Object> toMap = new HashMap<>();

                        // A selected destination supplies its id, name, optional gId and vendor
                        // flag. A typed name is stored as given, and an id is added only if
                        // getLocId finds a match in locList.
                        if (selectedLocVendor != null && selectedLocVendor.getNm() != null) {
                            toMap.put("id", selectedLocVendor.getKey());
                            toMap.put("nm", selectedLocVendor.getNm());
                            if (selectedLocVendor.getgId() != null) {
                                toMap.put("gId", selectedLocVendor.getgId());
                            }
                            toMap.put("v", selectedLocVendor.isVendor());
                        } else {
                            // Name lookup is the only way a typed destination gets an id.
                            toMap.put("nm", ed_loc.getText().toString().trim());

                            // A match found by name becomes selectedLocVendor, so getType and
                            // getSyncPath below treat it like a picked suggestion.
                            LocationVendor loc = LocationVendor.getLocId(locList, ed_loc.getText().toString().trim());
                            if (loc != null) {
                                toMap.put("id", loc.getKey());
                                selectedLocVendor = loc;
                                toMap.put("v", selectedLocVendor.isVendor());
                            }

                        }
                        // Must run after the destination is resolved, since the sync path depends
                        // on it.
                        final String srcPath = getSyncPath(selectedLocVendor);
                        final String childUpdate = "material/" + loginSp.getString("BizId", "") + "/sync/";
                        final DatabaseReference matRef = PersistentDatabase.getDatabase().getReference(childUpdate);
                        // New entries go into the current month's bucket. Edited entries stay in
                        // the bucket of their original "dt".
                        long monYear = CommonMethods.getOnlyMonth(inOutMaterialList.getDt() == 0 ? System.currentTimeMillis() : inOutMaterialList.getDt());
                        final String pushKey = "material/" + loginSp.getString("BizId", "") + "/" + monYear;

                        // A new entry gets a push key. An edit reuses the record key, so
                        // updateChildren merges into the existing node.
                        String key = (inOutMaterialList.getKey() == null) ? matRef.push().getKey() : inOutMaterialList.getKey();


                        // Only new entries get "dt", so edits keep the original creation time.
                        if (inOutMaterialList.getKey() == null) {
                            hisMap.put("dt", Calendar.getInstance().getTimeInMillis());
                        }

                        toMap.put("gvn", ed_taken_by.getText().toString());
                        hisMap.put("to", toMap);

                        hisMap.put("devId", loginSp.getString("Device_Id", ""));
                        hisMap.put("a", 1);

                        Map<String, Object> fromMap = new HashMap<>();
                        fromMap.put("locId", loginSp.getString("locId", ""));
                        fromMap.put("nm", loginSp.getString("locNm", ""));
                        if (!ed_note.getText().toString().isEmpty()) {
                            fromMap.put("rmks", ed_note.getText().toString().trim());
                        }
                        fromMap.put("gId", loginSp.getString("GroupId", ""));

                        // The main staff entry is built from ed_drive_nm. Its id comes from the
                        // pId tag or, when the tag is null, from a name lookup in staffList.
                        Staff staff=new Staff();
                        staff.setNm(ed_drive_nm.getText().toString());
                        if(ed_drive_nm.getTag(R.id.pId)==null){
                            staff.setId(staff.getStaffId(staffList,ed_drive_nm.getText().toString()));
                        }else{
                            staff.setId(ed_drive_nm.getTag(R.id.pId).toString());
                        }
                        // Inserting at index 0 puts the main staff member first in the saved list.
                        // clearData empties staffId afterwards.
                        staffId.add(0,staff);

                        fromMap.put("p", staffId);
                        hisMap.put("fr", fromMap);

                        Map<String, Object> matMap = new HashMap<>();
                        Map<String, Object> singleMat = new HashMap<>();


                        // The fixed row is saved as key "0" only when its name is not blank. For
                        // example, a fixed row plus two extra rows gives keys "0", "1" and "2",
                        // and a blank fixed row gives only "1" and "2".
                        if (!TextUtils.isEmpty(ed_material_nm.getText().toString().trim())) {

                            singleMat.put("nm", ed_material_nm.getText().toString());
                            singleMat.put("qty", ed_qty.getText().toString());
                            singleMat.put("a", 1);
                            matMap.put("0", singleMat);
                        }

                        for (int i = 0; i < materialItems.size(); i++) {
                            Map<String, Object> item = new HashMap<>();
                            item.put("nm", materialItems.get(i).getNm());
                            item.put("qty", materialItems.get(i).getQty());
                            item.put("a", 1);
                            matMap.put("" + (i + 1), item);

                        }
                        // getType is read here and again below. It gives the same answer because
                        // the selection does not change in between.
                        hisMap.put("typ", getType());
                        hisMap.put("mat", matMap);
                        hisMap.put("gpn", ed_gate_pass.getText().toString());
                        // Returnable entries also store the expected return date in milliseconds
                        // and an "out" flag, and they create the Firestore alert keyed by the
                        // entry key.
                        if (getType() == "ret") {
                            hisMap.put("eDt", getRetDateInMili());
                            hisMap.put("out", true);
                            alertUpdate(key);
                        }
                        if (inOutMaterialList.getKey() != null) {
                            hisMap.put("e", true);
                        }
                        // Storage folder for this entry's photos: <BizId>/material/<key>/.
                        String firebasePath = loginSp.getString("BizId", "") + "/material/" + key + "/";

                        hisMap.put("img", CommonMethods.getUrlImages(imgList));
                        FirebaseImagePath fdb = new FirebaseImagePath(getApplicationContext());
                        fdb.open();

                        // Custom field answers are merged into the same map. Custom images are
                        // saved through the open image database, with a reference to the sync node
                        // of this entry.
                        hisMap.putAll(customFieldView.getCustomFieldData());
                        List<RefTable> refList = new ArrayList<>();
                        refList.add(new RefTable(childUpdate + "/" + srcPath + "/", false));

                        hisMap.putAll(customFieldView.saveCustomImages(key, fdb, firebasePath, refList));

                        // The full record is written to material/<BizId>/sync/<srcPath>/<key>.
                        matRef.child(srcPath).child(key).updateChildren(hisMap);
                        final String locPath = "materialLoc/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("locId", "");
                        DatabaseReference locUpdateRef = PersistentDatabase.getDatabase().getReference("materialLoc/" + loginSp.getString("BizId", ""));
                        Map<String, Object> locMap = new HashMap<String, Object>();
                        // Holds the small index entry written under the own location, the month
                        // bucket and, for transfers, the destination's "in" list. It contains the
                        // time, the edit flag and the sync path.
                        Map<String, Object> hMap = new HashMap<String, Object>();
                        hMap.put("dt", System.currentTimeMillis());
                        if (inOutMaterialList.getKey() != null) {
                            hMap.put("e", true);
                        }
                        // date path of this entry under the own location ("out" or "ret")
                        String dtPath, traDtPath = "";
                        // An entry is indexed under "out" or "ret", never both. The other key is
                        // set to null so a type change during an edit removes the old index.
                        if (!getType().equals("ret")) {
                            hMap.put("p", srcPath);
                            locMap.put("out/" + key, hMap);
                            locMap.put("ret/" + key, null);
                            dtPath = locPath + "/out/" + key + "/dt/";
                            // Vendors and unresolved destinations get no destination-side index.
                            if (selectedLocVendor == null || selectedLocVendor.isVendor()) {


                            } else {

                                // A transfer also lists the entry under the destination location's
                                // "in" node, and its date path is recorded for the photo
                                // references.
                                if (getType().equals("tra")) {
                                    locUpdateRef.child(selectedLocVendor.getKey()).child("in").child(key).updateChildren(hMap);
                                    String locpathM = "materialLoc/" + loginSp.getString("BizId", "") + "/" + selectedLocVendor.getKey();
                                    traDtPath = locpathM + "/in/" + key + "/dt/";
                                }


                                // When an edit moves a transfer to a different destination, the
                                // entry is removed from the old destination's "in" list and from
                                // the old sync path.
                                if ((prevSelectedLocVendor != null && selectedLocVendor != null && !selectedLocVendor.equals(prevSelectedLocVendor)) || (prevSelectedLocVendor != null && selectedLocVendor == null)) {
                                    locUpdateRef.child(prevSelectedLocVendor.getKey()).child("in").child(key).removeValue();
                                    matRef.child(getSyncPath(prevSelectedLocVendor)).child(key).removeValue();

                                } else if (inOutMaterialList.getKey() != null && prevSelectedLocVendor == null && selectedLocVendor != null) {
                                    matRef.child(getSyncPath(prevSelectedLocVendor)).child(key).removeValue();

                                }

                            }
                        } else {

                            hMap.put("p", srcPath);
                            locMap.put("out/" + key, null);
                            locMap.put("ret/" + key, hMap);
                            dtPath = locPath + "/ret/" + key + "/dt/";
                        }

                        // Writes the out or ret index under the own location.
                        PersistentDatabase.getDatabase().getReference().child(locPath).updateChildren(locMap);

                        // Writes the same index entry into this entry's month bucket.
                        PersistentDatabase.getDatabase().getReference().child(pushKey).child(key).updateChildren(hMap);

                        // Only local photos are queued, meaning values without "http". Each gets
                        // references to its sync image path, its month-bucket image path, the own
                        // date path and, for transfers, the destination date path.
                        for (int i = 0; i < imgList.size(); i++) {
                            ImagePath path = new ImagePath();

                            List<RefTable> refTables = new ArrayList<>();
                            if (!imgList.get(i).getVal().contains("http")) {
                                path.setStoragePath(firebasePath);
                                path.setHisKey(key);
                                path.setKey(imgList.get(i).getKey());
                                path.setLocalPath(imgList.get(i).getVal());
                                String sorcePath = childUpdate + "/" + srcPath + "/" + path.getHisKey() + "/img/" + path.getKey();
                                refTables.add(new RefTable(sorcePath, false));
                                String keyLocPath = pushKey + "/" + path.getHisKey() + "/img/" + path.getKey();
                                refTables.add(new RefTable(keyLocPath, true));
                                refTables.add(new RefTable(dtPath, false, true));
                                if (!traDtPath.isEmpty()) {
                                    refTables.add(new RefTable(traDtPath, false, true));
                                }
                                saveDataToSQLiteDatabase(path, fdb, refTables);

                            }

                        }


                        // The database is closed before uploadImages starts working through the
                        // queued rows.
                        fdb.close();
                        CommonMethods.uploadImages(MaterialOutActivity.this);
                        CommonMethods.showToast(MaterialOutActivity.this, "Successfully updated!", Toast.LENGTH_SHORT).show();
                        // The form is reset after every save. Launches that carry "editing" then
                        // return to the previous screen.
                        clearData();
                        if (getIntent() != null && getIntent().hasExtra("editing")) {
                            onBackPressed();
                        }
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Inserts the image row and, only when a positive row id comes back, stores its reference
     * paths against that id. Errors are printed and not rethrown.
     */
    private void saveDataToSQLiteDatabase(ImagePath path, FirebaseImagePath fdb, List<RefTable> refTables) {
        try {
            long id = fdb.createEntry(path);
            System.out.println("Inserted" + id);
            if (id > 0) {

                ImagePath imagePath = new ImagePath();
                imagePath.setRowId("" + id);
                imagePath.setDatabasePath(refTables);
                fdb.createEntryRef(refTables, id);


            }
        } catch (Exception ex) {
            String errorMessage = ex.toString();
            System.out.println("MaterialOutActivity  Error  " + errorMessage);
        }

    }


    /**
     * The close action is hidden for launches with "editing" or "new", or when local image rows
     * still exist for the record key. It is shown in every other case.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.in_out_menu, menu);

        MenuItem item_close = menu.findItem(R.id.action_close);
        FirebaseImagePath dbHelper = new FirebaseImagePath(getApplicationContext());
        dbHelper.open();
        // For a new entry, inOutMaterialList's key is null, so the row lookup runs with a null
        // key.
        if (getIntent() != null && (getIntent().hasExtra("editing") || getIntent().hasExtra("new")) ||
                dbHelper.getRowData(inOutMaterialList.getKey()).size() != 0) {
            item_close.setVisible(false);
        } else {
            item_close.setVisible(true);
        }
        dbHelper.close();
        return true;
    }

    /**
     * NFC foreground dispatch is active only while the screen is resumed and is stopped again in
     * onPause.
     */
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


    /**
     * While foreground dispatch is active, NFC tags arrive as new intents. readNFC reports the tag
     * back through readNFCData.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (nfcReaderWriter.isNFCAvailable()) {
            nfcReaderWriter.readNFC(intent, this);
        }
    }


    /**
     * Tag ids take the same path as scanned QR text.
     */
    @Override
    public void readNFCData(String tagId) {
        if (tagId != null) {
            parseScannedData(tagId, MaterialOutActivity.this);
        }

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * The camera icon takes a general photo. The save icon validates and, if everything passes,
     * asks for confirmation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.img_out_action_camera:
                dispatchTakePictureIntent(IMAGE_REQUEST_CODE);
                break;
            case R.id.img_out_action_save:
                boolean[] results = validate();
                // validate() always runs in full, so every empty field shows its error at once.
                // The extra item rows and the custom fields are checked only after all seven flags pass.
                if (results[0] && results[1] && results[2] && results[3] && results[4] && results[5]&& results[6] && validateMat() && (customFieldView.validateFields())) {
                    showConfirmationDialog(MaterialOutActivity.this);
                } else {
                    scrollViewOut.fullScroll(View.FOCUS_UP);
                }
                // The keyboard is hidden whether validation passed or failed.
                try {
                    InputMethodManager inputManager = (InputMethodManager) MaterialOutActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(img_out_action_save.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                }
                break;

        }

    }

    /**
     * The clicked custom image's index is read from the action view's tag. It selects the entry in
     * customImages and, for a new photo, becomes the request code.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        int position = (int) item.getActionView().getTag();
        switch (item.getItemId()) {
            case R.id.action_take_photo:
                dispatchTakePictureIntent(position);
                return true;
            // Removing a photo resets the placeholder, deletes the file if present and clears the
            // stored path.
            case R.id.action_remove:
                customImages.get(position).getImageView().setImageResource(R.drawable.add_photo);
                File deleteFile = new File(customImages.get(position).getPath());
                if (deleteFile.exists() || deleteFile.getAbsoluteFile().exists()) {
                    deleteFile.delete();
                }
                customImages.get(position).setPath(null);
                return true;
            case R.id.action_zoom_photo:
                CommonMethods.zoomImage(this, customImages.get(position).getPath());
                return true;
            default:
                return false;
        }

    }


    /**
     * Receives the broadcast from CameraActivity and follows the same rules as onActivityResult
     * for general photos and custom images.
     */
    public class PhotoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing requestCode defaults to 0, which is treated as custom image index 0.
            int requestCode = intent.getIntExtra("requestCode", 0);
            if (requestCode == IMAGE_REQUEST_CODE) {
                if (intent.getStringExtra("path") != null) {
                    photoPath = intent.getStringExtra("path");
                    if (new File(intent.getStringExtra("path")).exists()) {
                        imgList.add(new ImagePath("" + System.currentTimeMillis(), photoPath.toString()));
                        imageAdapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(getApplicationContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();

                }

            } else {
                try {
                    File imgFile = new File(new File(intent.getStringExtra("path")).getAbsolutePath());
                    customImages.get(requestCode).setPath(tempFile);
                    Glide.with(context).load(imgFile).asBitmap().fitCenter().override(200, 200).fitCenter().
                            diskCacheStrategy(DiskCacheStrategy.RESULT).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            customImages.get(requestCode).getImageView().setImageBitmap(resource);
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(MaterialOutActivity.this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }

            }
            // Unregisters after every broadcast. The exception thrown when the receiver is already
            // unregistered is ignored.
            try {
                if (photoReceiver != null) {
                    unregisterReceiver(photoReceiver);
                }
            } catch (IllegalArgumentException e) {

            }

        }
    }


    /**
     * Removes the live item-wise listener and unregisters the receiver. The receiver may already
     * be unregistered, in which case the exception is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (itemWiseRef != null && itemWiseListener != null) {
            itemWiseRef.removeEventListener(itemWiseListener);
        }
        try {
            if (photoReceiver != null) {
                unregisterReceiver(photoReceiver);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Writes a Firestore document in "alerts", keyed by the entry key, holding the business,
     * group, location, module, type, expected return date and gate pass. set replaces any earlier
     * document with the same key.
     */
    private void alertUpdate(String key) {
        Map<String, Object> map = new HashMap<>();
        map.put("bId", loginSp.getString("BizId", ""));
        map.put("gId", loginSp.getString("GroupId", ""));
        map.put("locId", loginSp.getString("locId", ""));
        map.put("mod", "material");
        map.put("typ", "out");
        map.put("dt", getRetDateInMili());
        map.put("gpn", ed_gate_pass.getText().toString());
        // removeAlert deletes this document when the entry is closed.
        FirebaseFirestore.getInstance().collection("alerts").document(key).set(map);

    }


    /**
     * Parses the return date field as dd-MMM-yyyy, giving midnight in the default time zone. Empty
     * or unparsable text gives 0.
     */
    public long getRetDateInMili() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
        try {
            Date mDate = formatter.parse(out_ed_ret_date.getText().toString());
            return mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Formats epoch milliseconds as dd-MMM-yyyy in the default locale and time zone. It is the
     * inverse of getRetDateInMili for whole days.
     */
    public String getDate(long millis) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        Date mDate = calendar.getTime();
        return formatter.format(mDate);
    }

    /**
     * Reads the alert document and deletes it only if it exists. Failed reads are ignored.
     */
    private void removeAlert(String matKey) {
        FirebaseFirestore.getInstance().collection("alerts").document(matKey).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot result = task.getResult();
                    if (result.exists()) {
                        FirebaseFirestore.getInstance().collection("alerts").document(matKey).delete();
                    }
                }
            }
        });
    }
}

/*
 * Records incoming material at the current location: a reference number, the source vendor, who
 * delivered it, one or more receiving staff, items with quantities, a note, photos, custom fields
 * and an optional return date. onCreate runs initGUI, which prefills the form from an intent's
 * "list" extra when "type" is present, then setListners, which attaches Firebase listeners for the
 * itemWise flag and for material vendors. Saving runs validate and validateMat, then
 * showConfirmationDialog writes the entry under material/<BizId>/sync/<locId>/<key>, an index
 * under materialLoc and a per-month record, and queues local photos for upload through
 * FirebaseImagePath. Photos come back through PhotoReceiver or onActivityResult. Receivers can
 * also be added by QR scan or NFC through parseScannedData.
 */
package versionx.entryTools.Activity.Material;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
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

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

import team.why.nfclibrary.NFCAsyncTaskCompleteListner;
import team.why.nfclibrary.NFCReaderWriter;

import versionx.entryTools.R;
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
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.AutoCompleteLocationAdapter;
import versionx.entryTools.adapter.ImageAdapter;
import versionx.entryTools.adapter.MaterialAdapter;
import versionx.entryTools.adapter.StaffEntriesAdapter;
import versionx.entryTools.adapter.StaffListAdapter;

/**
 * Listens for clicks on the camera and save icons, for the popup menu of custom image slots, and
 * for NFC reads through readNFCData.
 */
public class MaterialInActivity extends AppCompatActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, NFCAsyncTaskCompleteListner {

    /**
     * Request code for photos in the main image grid. Custom image slots use their index in
     * customImages as the request code, and QR scans use IntentIntegrator.REQUEST_CODE, so
     * onActivityResult and PhotoReceiver tell the three apart by this value.
     */
    private static final int IMAGE_REQUEST_CODE = 1000;
    LinearLayout in_mat_ll;
    /**
     * The first item's name and quantity are typed into ed_mat_nm and ed_qty. Every further item
     * is a row in materialItems.
     */
    AppCompatEditText in_mat_ed_ref_no,ed_mat_nm,in_ed_delivredBy,ed_qty,ed_note;
    AutoCompleteTextView ed_receiver_nm;
    AppCompatAutoCompleteTextView ed_frLoc;
    /**
     * recycleList is the photo grid, in_recycler_view holds the extra item rows, and
     * rv_staffEntries lists the receivers added after the first one.
     */
    RecyclerView recycleList,in_recycler_view,rv_staffEntries;
    /**
     * loginSp supplies BizId, GroupId, locId, locNm and Device_Id for every database path, and
     * caches the itemWise flag that validate reads. imgSp maps keys containing "#" to image paths.
     */
    SharedPreferences loginSp,imgSp;
    ImageView in_iv_add,img_action_cam, img_action_save;
    CheckBox cb_partial, cb_returnable,cb_mat;
    /**
     * locList holds the material vendors offered in the source dropdown. currentLoc holds vendor
     * records whose key equals this device's locId, which are kept out of the dropdown.
     */
    ArrayList<LocationVendor> locList,currentLoc;
    ArrayList<Material> materialItems;
    MaterialAdapter recycleAdapter;
    /**
     * Set only when the user picks from the dropdown or an edited entry carries a source id.
     * Typing in the field resets it to null, and save then looks the vendor up by the typed name
     * instead.
     */
    LocationVendor selectedLocVendor;
    /**
     * Each ImagePath holds a key and a path in val. Save queues only the paths that do not contain
     * "http" for upload.
     */
    ArrayList<ImagePath> imgList;
    ImageAdapter imageAdapter;
    NestedScrollView scrollView;
    AutoCompleteLocationAdapter locationAdapter;
    private LinearLayout ll_customField;
    NFCReaderWriter nfcReaderWriter;
    /**
     * Holds the receivers after the first one. The first receiver lives in ed_receiver_nm and is
     * inserted at index 0 only when the entry is saved.
     */
    ArrayList<Staff> staffId;
    //from and to
    Vehicle inOutMaterialList;
    EditText editText;
    private EditText in_ed_ret_date;
    /**
     * photoPath is the target file for a main-grid photo. tempFile is the target file for a custom
     * image slot.
     */
    private File materialImageFile;
    private String photoPath;
    private String tempFile;
    private StaffEntriesAdapter staffEntriesAdapter;
    private ArrayList<Base> staffList;
    private StaffListAdapter staffListAdapter;
    private CustomFieldView customFieldView;
    /**
     * Kept as fields so onDestroy can detach the same listeners that setListners attached.
     */
    private Query itemWiseRef, vendorQuery;
    private ValueEventListener itemWiseListener, vendorListener;
    private ArrayList<FieldInfo> dynamicFieldList;
    /**
     * These lists are handed to CustomFieldView, which fills them with the widgets it builds.
     * clearData empties several of them before the custom fields are rebuilt.
     */
    private ArrayList<ExtendedEditText> editTexts;
    private ArrayList<TextFieldBoxes> tbTexts;
    private ArrayList<ExtendedEditText> autoCompleteTextViews;
    private ArrayList<TextFieldBoxes> tbAutoTexts;
    private ArrayList<CustomImage> customImages;
    private ArrayList<TextView> textViews;
    /**
     * Points at field/<BizId>/<GroupId>/mods/material/in, from which CustomFieldView loads the
     * custom field definitions.
     */
    private DatabaseReference customFieldRef;
    /**
     * Registered each time the camera is launched and unregistered again after it delivers a
     * photo.
     */
    PhotoReceiver photoReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initGUI has to run before setListners, because the listeners attach to the views it
        // finds and the vendor callback replaces the adapter it creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_in);
        initGUI();
        setListners();
    }

    private void initGUI() {
        photoReceiver = new PhotoReceiver();
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("IN");

        in_mat_ll = findViewById(R.id.in_mat_ll);
        in_mat_ed_ref_no = findViewById(R.id.in_mat_ed_ref_no);
        ed_receiver_nm = findViewById(R.id.in_ed_receiver_nm);
        ed_mat_nm = findViewById(R.id.in_ed_material_nm);
        ed_frLoc = findViewById(R.id.in_ed_location);
        ed_qty = findViewById(R.id.in_ed_qty);
        in_iv_add = findViewById(R.id.in_iv_add);
        img_action_cam = findViewById(R.id.img_in_action_camera);
        img_action_save = findViewById(R.id.img_in_action_save);
        img_action_save.setOnClickListener(this);
        img_action_cam.setOnClickListener(this);
        in_ed_ret_date = findViewById(R.id.in_ed_ret_dt);
        cb_partial = findViewById(R.id.reg_in_cb_partial);
        cb_returnable = findViewById(R.id.cb_in_returnable);
        ed_note = findViewById(R.id.in_ed_note);
        in_ed_delivredBy = findViewById(R.id.in_ed_delivredBy);
        in_recycler_view = findViewById(R.id.in_recycler_view);
        materialItems = new ArrayList<>();
        locList = new ArrayList<>();
        currentLoc = new ArrayList<>();
        // The adapter and this activity share the materialItems list, so any change to the list
        // needs a notify call before it is displayed.
        recycleAdapter = new MaterialAdapter(this, materialItems);
        in_recycler_view.setLayoutManager(new LinearLayoutManager(this));// set LayoutManager to RecyclerView
        in_recycler_view.setAdapter(recycleAdapter);
        selectedLocVendor = new LocationVendor();
        loginSp = getSharedPreferences("LoginSp", MODE_PRIVATE);
        imgSp = getSharedPreferences("ImageSp", MODE_PRIVATE);
        recycleList = findViewById(R.id.recycleList);
        // Photos are shown four per row.
        recycleList.setLayoutManager(new GridLayoutManager(this, 4));
        imgList = new ArrayList<>();
        imageAdapter = new ImageAdapter(this, imgList);
        recycleList.setAdapter(imageAdapter);
        scrollView = findViewById(R.id.scrollView);
        cb_mat = findViewById(R.id.chkbox_mat);
        // The NFC helper is given loginSp, and onResume, onPause and onNewIntent drive it.
        nfcReaderWriter =new NFCReaderWriter(this,loginSp);
        staffId = new ArrayList<>();
        inOutMaterialList=new Vehicle();

        ll_customField = findViewById(R.id.ll_materialIn_customFields);
        dynamicFieldList = new ArrayList<>();
        editTexts = new ArrayList<>();
        tbTexts = new ArrayList<>();
        tbAutoTexts = new ArrayList<>();
        autoCompleteTextViews = new ArrayList<>();
        textViews = new ArrayList<>();
        customImages = new ArrayList<>();
        // CustomFieldView builds the custom fields for the "material" module into ll_customField
        // and records each widget it creates in the lists passed here.
        customFieldView = new CustomFieldView(this, ll_customField, dynamicFieldList, editTexts, tbTexts,
                tbAutoTexts, autoCompleteTextViews, customImages, textViews, "material", null);

        staffList = new ArrayList<>();
        // staffList backs the receiver autocomplete, and its positions are read in the receiver's
        // item click listener.
        staffListAdapter = new StaffListAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                android.R.id.text1, staffList, true);

        ed_receiver_nm.setAdapter(staffListAdapter);
        rv_staffEntries = findViewById(R.id.rv_material_in_staffEntries);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv_staffEntries.setLayoutManager(layoutManager);
        rv_staffEntries.setHasFixedSize(false);
        // Displays staffId, the receivers after the first one.
        staffEntriesAdapter = new StaffEntriesAdapter(staffId, true);
        rv_staffEntries.setAdapter(staffEntriesAdapter);

        // The path is built from BizId and GroupId, so it depends on the login values stored in
        // loginSp.
        customFieldRef = PersistentDatabase.getDatabase().getReference("field")
                .child(loginSp.getString("BizId", "")).child(loginSp.getString("GroupId", ""))
                .child("mods").child("material").child("in");

        // A "type" extra means an existing entry is being opened. setData fills the form and loads
        // the custom fields with their stored values. Otherwise the custom fields load with an
        // empty value map.
        if (getIntent() != null && getIntent().hasExtra("type")) {
            setData();
        } else {
            customFieldView.getCustomFields(this, new HashMap<String, Object>(), null, customFieldRef, true);
        }

        // Shows suggestions after two typed characters. The vendor listener installs a new adapter
        // on every callback.
        locationAdapter = new AutoCompleteLocationAdapter(this, android.R.layout.simple_dropdown_item_1line, locList);
        ed_frLoc.setAdapter(locationAdapter);
        ed_frLoc.setThreshold(2);
    }

    /**
     * Expects a serializable Vehicle in the "list" extra whenever "type" is present, with a
     * non-null getType and getStaffArrayList. Fills every form field from that entry, so a later
     * save updates the same key.
     */
    private void setData() {
        inOutMaterialList =(Vehicle)getIntent().getSerializableExtra("list");
        if (inOutMaterialList.getFrLoc() != null) {
            ed_frLoc.setText(inOutMaterialList.getFrLoc());
            // Without a stored source id, only the name is shown and selectedLocVendor stays at
            // its initGUI default.
            if (inOutMaterialList.getFrId() != null) {
                selectedLocVendor = new LocationVendor(inOutMaterialList.getFrLoc(),
                        inOutMaterialList.getFrId(), inOutMaterialList.isFrVendor());
            }
        }
        // A stored entry of type "ret" shows the return date, formatted from eDt as dd-MMM-yyyy.
        if (inOutMaterialList.getType().equals("ret")) {
            in_ed_ret_date.setVisibility(View.VISIBLE);
            in_ed_ret_date.setText(getDate(inOutMaterialList.geteDt()));
        }

        imgList.clear();
        // The grid adapter is replaced by one that knows the entry key, sync id and module. It is
        // bound to the same imgList, so the additions below reach it.
        imageAdapter = new ImageAdapter(this, imgList, true, inOutMaterialList.getKey(),
                inOutMaterialList.getSyncId(), "material");
        recycleList.setAdapter(imageAdapter);
        // Photos come from the entry itself when present. Otherwise every imgSp key containing the
        // entry key is split on "#", and the second part becomes the image key; for example, a key
        // "K#9" gives ImagePath("9", path). A key without "#" throws, and the catch then ends the
        // scan. Rows from the local image database are appended after these.
        if (inOutMaterialList.getImgList() != null) {
            imgList.addAll(inOutMaterialList.getImgList());
        } else {
            try {
                Map<String, ?> allEntries = imgSp.getAll();
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    if (entry.getKey().contains(inOutMaterialList.getKey())) {
                        String[] parts = entry.getKey().split("#");
                        imgList.add(new ImagePath(parts[1], imgSp.getString(entry.getKey(), "")));
                    }
                }
            } catch (Exception e) {
            }
            getImage(inOutMaterialList.getKey(), imgList);
        }
        imageAdapter.notifyDataSetChanged();
        // Splits the stored items the same way save joins them. With three items, item 0 goes into
        // ed_mat_nm and ed_qty, and subList(1, 3) adds two rows to materialItems.
        if (inOutMaterialList.getMaterialArrayList() != null
                && inOutMaterialList.getMaterialArrayList().size() > 0) {
            ed_mat_nm.setText(inOutMaterialList.getMaterialArrayList().get(0).getNm());
            ed_qty.setText(inOutMaterialList.getMaterialArrayList().get(0).getQty());
            materialItems.addAll(inOutMaterialList.getMaterialArrayList().subList(1,
                    inOutMaterialList.getMaterialArrayList().size()));
            recycleAdapter.notifyDataSetChanged();
        }
        if (inOutMaterialList.getNote() != null) {
            ed_note.setText(inOutMaterialList.getNote());
        }
        // An intent type of "inRet" in any letter case pre-checks returnable, which also makes its
        // listener set the return date seven days ahead.
        if (getIntent().getStringExtra("type").equalsIgnoreCase("inRet")) {
            cb_returnable.setChecked(true);
        }
        if (inOutMaterialList.getDelBy()!=null) {
            in_ed_delivredBy.setText(inOutMaterialList.getDelBy());
        }
        if (inOutMaterialList.getDc_no()!=null) {
            in_mat_ed_ref_no.setText(inOutMaterialList.getDc_no());
        }
        // The first stored receiver moves into the text field with its id in the pId tag and is
        // removed from staffId, so save does not write it twice when it inserts the field's
        // receiver at index 0.
        staffId.addAll(inOutMaterialList.getStaffArrayList());
        if (staffId.size()>0) {
            ed_receiver_nm.setText(staffId.get(0).getNm());
            ed_receiver_nm.setTag(R.id.pId, staffId.get(0).getId());
            staffId.remove(0);
        }
        staffEntriesAdapter.notifyDataSetChanged();
        // Hidden for stored entries.
        cb_partial.setVisibility(View.GONE);
        customFieldView.getCustomFields(this, inOutMaterialList.getCustomFields(),
                inOutMaterialList.getKey(), customFieldRef, true);
    }

    /**
     * Opens the local image database, appends every row stored under key to imgList, and closes
     * it. Nothing is removed, so rows already added from imgSp stay in the list.
     */
    private void getImage(String key, ArrayList<ImagePath> imgList) {
        FirebaseImagePath db = new FirebaseImagePath(getApplicationContext());
        db.open();
        ArrayList<ImagePath> imagePaths = db.getAllImage(key);
        if (imagePaths.size() != 0) {
            for (int i = 0; imagePaths.size() > i; i++) {
                imgList.add(new ImagePath(imagePaths.get(i).getKey(), imagePaths.get(i).getVal()));
            }
        }
        db.close();
    }

    /**
     * Home goes back. action_close asks for confirmation and then moves the record out of the sync
     * area.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_close:
                new AlertDialog.Builder(this)
                        .setTitle("Close Material Entry")
                        .setMessage("Are you sure?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The record at material/<BizId>/sync/<locId>/<key> is read once.
                                // If it exists, it is copied to material/<BizId>/<month>/<key>,
                                // where the month comes from its dt child, and the sync copy is
                                // deleted.
                                DatabaseReference MatlocRef = PersistentDatabase.getDatabase().getReference(
                                        "material/"+loginSp.getString("BizId","")+"/sync/"+
                                                getSyncPath()+"/"+inOutMaterialList.getKey());
                                DatabaseReference ref = PersistentDatabase.getDatabase().getReference(
                                        "materialLoc/"+loginSp.getString("BizId","")+"/"+loginSp.getString("locId",""));
                                MatlocRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Any Firestore alert for this key is removed whether or
                                        // not the sync record exists.
                                        removeAlert(inOutMaterialList.getKey());
                                        if(dataSnapshot.exists()) {
                                            PersistentDatabase.getDatabase().getReference(
                                                    "material/"+loginSp.getString("BizId","")+"/"+
                                                            CommonMethods.getOnlyMonth(dataSnapshot.child("dt").getValue(Long.class))
                                                            +"/"+inOutMaterialList.getKey()).setValue(dataSnapshot.getValue());
                                            MatlocRef.removeValue();
                                        }else {
                                            // When the first read finds nothing, a second path
                                            // built from locId is read, and the same copy and
                                            // delete are done if a record exists there.
                                            DatabaseReference matsyncRef =
                                                    PersistentDatabase.getDatabase().getReference("material/"+loginSp.getString("BizId","")
                                                            +"/sync/"+loginSp.getString("locId","")+"/"+inOutMaterialList.getKey());
                                            matsyncRef.addListenerForSingleValueEvent(new ValueEventListener(){
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    if(dataSnapshot.exists()) {
                                                        PersistentDatabase.getDatabase().getReference(
                                                                "material/"+loginSp.getString("BizId","")+"/"+
                                                                        CommonMethods.getOnlyMonth(dataSnapshot.child("dt").getValue(Long.class))
                                                                        +"/"+inOutMaterialList.getKey()).setValue(dataSnapshot.getValue());
                                                        matsyncRef.removeValue();
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });

                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                                // Clears both the in/ and ret/ index entries under
                                // materialLoc/<BizId>/<locId>. This runs right away and does not
                                // wait for the reads above.
                                Map<String,Object> map = new HashMap<>();
                                map.put("in/"+inOutMaterialList.getKey(),null);
                                map.put("ret/"+inOutMaterialList.getKey(),null);
                                ref.updateChildren(map);
                                Toast toast=CommonMethods.showToast(MaterialInActivity.this, "Successfully Closed!", Toast.LENGTH_SHORT);
                                toast.show();
                                // Reopens MaterialActivity with three tabs and the first tab
                                // selected, finishing this screen first.
                                Intent intent = new Intent(getApplicationContext(), MaterialActivity.class);
                                intent.putExtra("tab1", "In");
                                intent.putExtra("tab2", "Out");
                                intent.putExtra("tab3", "Returnable");
                                intent.putExtra("tabCount", 3);
                                intent.putExtra("menuSelected", "Mat");
                                intent.putExtra("tabSelected", 0);
                                intent.putExtra("isbackpressed", true);
                                finish();
                                startActivity(intent);
                            }})
                        .setNegativeButton(android.R.string.no, null).show();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens on the date already in editText (dd-MMM-yyyy) when the field is not empty, otherwise
     * on today. The picked date is written back in the same format and clears any error on the
     * field.
     */
    private void showDatePicker(final EditText editText) {
        Date date = new Date(CommonMethods.parseDateTime(editText.getText().toString(), "dd-MMM-yyyy"));
        Calendar calendar = Calendar.getInstance();
        if (!editText.getText().toString().isEmpty()) {
            calendar.setTime(date);
        }
        final Calendar myCalendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog=new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        myCalendar.set(year, monthOfYear, dayOfMonth);
                        editText.setText(CommonMethods.getDate(myCalendar.getTimeInMillis(), "dd-MMM-yyyy"));
                        editText.setError(null);
                    }

                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // myCalendar still holds the current time at this point, so dates before today cannot be
        // picked.
        datePickerDialog.getDatePicker().setMinDate(myCalendar.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Wires the form behaviour and starts the two Firebase listeners. They stay attached until
     * onDestroy.
     */
    private void setListners() {

        cb_returnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking returnable shows the return date, defaulting to midnight seven days
                // ahead. Unchecking hides it and empties it, which makes getRetDateInMili return
                // 0.
                if (b) {
                    in_ed_ret_date.setVisibility(View.VISIBLE);
                    in_ed_ret_date.setText(getDate(getExpectedReturnable()));
                } else {
                    in_ed_ret_date.setVisibility(View.GONE);
                    in_ed_ret_date.setText("");
                }
            }
        });
        in_ed_ret_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(in_ed_ret_date);
            }
        });

        // A tap released over the right compound drawable starts a QR scan. Index 2 is the right
        // drawable in getCompoundDrawables order (left, top, right, bottom), so that drawable must
        // be set. The scan result comes back to onActivityResult under
        // IntentIntegrator.REQUEST_CODE.
        ed_receiver_nm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;
                ed_receiver_nm.setError(null);
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Compares the raw screen X with the view's right edge minus the drawable
                    // width to detect a touch on the icon.
                    if(event.getRawX() >= (ed_receiver_nm.getRight() - ed_receiver_nm.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        IntentIntegrator intentIntegrator=new IntentIntegrator(MaterialInActivity.this);
                        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                        intentIntegrator.setPrompt("Scan a QR Code");
                        intentIntegrator.setCameraId(0);
                        intentIntegrator.initiateScan();
                        return true;
                    }
                }
                return false;
            }
        });
        // Listens to masterData/<BizId>/<GroupId>/material/itemWise for as long as the screen
        // lives.
        itemWiseRef = PersistentDatabase.getDatabase().getReference("masterData/" + loginSp.getString("BizId", "")
                + "/" + loginSp.getString("GroupId", "") + "/material/itemWise");
        itemWiseListener = itemWiseRef.addValueEventListener( new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Boolean itemWise = dataSnapshot.getValue(Boolean.class);
                // A missing or false value is cached as false. validate reads this cached flag to
                // decide whether item name and quantity, or a photo, are required.
                loginSp.edit().putBoolean("itemWise",itemWise != null && itemWise).apply();
                if (itemWise != null && itemWise) {
                    in_mat_ll.setVisibility(View.VISIBLE);
                } else {
                    in_mat_ll.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Adds an empty row. Because its name and quantity are "", validateMat blocks saving until
        // both are filled.
        in_iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(in_iv_add.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                Material material = new Material();
                material.setNm("");
                material.setQty("");
                materialItems.add(material);
                recycleAdapter.notifyItemInserted(materialItems.size() - 1);
            }
        });

        // Only vendors whose lbl/material child is true are loaded, and the vendor node is kept
        // synced for offline use.
        DatabaseReference venRef = PersistentDatabase.getDatabase().getReference("vendor/"+loginSp.getString("BizId",""))
                .child(loginSp.getString("GroupId", ""));
        venRef.keepSynced(true);
        vendorQuery = venRef.orderByChild("lbl/material").equalTo(true);
        vendorListener = vendorQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                locList.clear();
                currentLoc.clear();
                // A fresh adapter is set on each callback, so it starts empty and is filled
                // through addItemsToTempList below.
                locationAdapter = new AutoCompleteLocationAdapter(MaterialInActivity.this, android.R.layout.simple_dropdown_item_1line, locList);
                ed_frLoc.setAdapter(locationAdapter);
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    // Each child becomes a LocationVendor with its database key and the vendor
                    // flag set to true.
                    LocationVendor loc = child.getValue(LocationVendor.class);
                    loc.setKey(child.getKey());
                    loc.setVendor(true);
                    // The vendor whose key equals this device's locId is kept out of the choices
                    // and kept in currentLoc instead.
                    if (!loc.getKey().equals(loginSp.getString("locId","")))
                    {
                        locList.add(loc);
                        locationAdapter.addItemsToTempList(loc);
                    }else {
                        currentLoc.add(loc);
                    }
                }
                // Every callback rebuilds locList and the adapter's temp list.
                setLocationAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        ed_frLoc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Takes the picked vendor from locList by the dropdown position.
                selectedLocVendor = locList.get(position);
            }
        });

        ed_frLoc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filling the field from the dropdown also fires this watcher. Returning early
                // during completion keeps the picked vendor, while any manual edit clears it.
                if (ed_frLoc.isPerformingCompletion()) {
                    return;
                }
                selectedLocVendor = null;
            }
        });
        // Receiver suggestions appear after three typed characters.
        ed_receiver_nm.setThreshold(3);
        ed_receiver_nm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The pId tag carries the chosen staff member's key until the text is edited
                    // by hand.
                    ed_receiver_nm.setTag(R.id.pId, staffList.get(position).getKey());
            }
        });
        ed_receiver_nm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (ed_receiver_nm.isPerformingCompletion()) {
                    return;
                }
                // Typing by hand drops the stored id, so save looks it up from the typed name
                // instead.
                ed_receiver_nm.setTag(R.id.pId,null);
            }
        });
    }

    /**
     * Creates and binds an adapter only when none exists. Otherwise it just refreshes the current
     * one after locList changes.
     */
    private void setLocationAdapter() {
        if (locationAdapter == null) {
            locationAdapter = new AutoCompleteLocationAdapter(this, android.R.layout.simple_dropdown_item_1line, locList);
            ed_frLoc.setAdapter(locationAdapter);
            ed_frLoc.setThreshold(2);
        } else {
            locationAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Resets the form after a save so the next entry starts empty. The custom field views are
     * removed and rebuilt from dynamicFieldList. Replacing inOutMaterialList with an empty Vehicle
     * makes the next save push a new key.
     */
    private void clearData() {
        ed_frLoc.setText("");
        ed_mat_nm.setText("");
        ed_qty.setText("");
        materialItems.clear();
        selectedLocVendor = null;
        recycleAdapter.notifyDataSetChanged();
        ed_note.setText("");
        ed_receiver_nm.setText("");
        ed_receiver_nm.setTag(R.id.pId,null);
        in_mat_ed_ref_no.setText("");
        imgList.clear();
        in_ed_delivredBy.setText("");
        imageAdapter.notifyDataSetChanged();
        cb_returnable.setChecked(false);
        staffId.clear();
        staffEntriesAdapter.notifyDataSetChanged();

        ll_customField.removeAllViews();
        editTexts.clear();
        autoCompleteTextViews.clear();
        customImages.clear();
        textViews.clear();
        customFieldView.addCustomFields(dynamicFieldList, this);

        inOutMaterialList = new Vehicle();
    }

    /**
     * Fails with a single toast on the first extra row whose name or quantity is empty. With no
     * extra rows it returns true. Every row needs non-null name and quantity.
     */
    private boolean validateMat() {
        for (int i = 0; i < materialItems.size(); i++) {

            if (materialItems.get(i).getNm().isEmpty() || materialItems.get(i).getQty().isEmpty()) {
                Toast toast = CommonMethods.showToast(this, "Material or Qty can't be empty", Toast.LENGTH_SHORT);
                toast.show();
                return false;
            }
        }
        return true;
    }

    /**
     * Checks every field and marks each failing one, so all errors show at once. Slots are: 0
     * reference, 1 item name, 2 quantity, 3 deliverer, 4 receiver, 5 photo, 6 source. For example,
     * with itemWise false, no photos and all text filled, only slot 5 is false.
     */
    private boolean[] validate() {
        boolean[] checked = new boolean[7];
        if (TextUtils.isEmpty(in_mat_ed_ref_no.getText().toString().trim())) {
            in_mat_ed_ref_no.setError("Can't be empty");
            checked[0] = false;
        } else {
            checked[0] = true;
            in_mat_ed_ref_no.setError(null);
        }
        // Item name and quantity are required only in item-wise mode, and they are not trimmed, so
        // spaces alone pass.
        if (TextUtils.isEmpty(ed_mat_nm.getText().toString()) && loginSp.getBoolean("itemWise",false)) {
                checked[1] = false;
                ed_mat_nm.setError("Can't be empty");
        } else {
            checked[1] = true;
            ed_mat_nm.setError(null);
        }

        if (TextUtils.isEmpty(ed_qty.getText().toString()) && loginSp.getBoolean("itemWise",false)) {
                checked[2] = false;
                ed_qty.setError("Can't be empty");
        } else {
            checked[2] = true;
            ed_qty.setError(null);
        }
        if (TextUtils.isEmpty(in_ed_delivredBy.getText().toString().trim())) {
            checked[3] = false;
            in_ed_delivredBy.setError("Can't be empty");
        } else {
            checked[3] = true;
            in_ed_delivredBy.setError(null);
        }
        if (TextUtils.isEmpty(ed_receiver_nm.getText().toString().trim())) {
            checked[4] = false;
            ed_receiver_nm.setError("Can't be empty");
        } else {
            checked[4] = true;
            ed_receiver_nm.setError(null);
        }
        // A photo is required only when item-wise mode is off.
        if (!loginSp.getBoolean("itemWise",false) && imgList.size() == 0) {
            checked[5] = false;
            Toast.makeText(this, "Image is Mandatory!", Toast.LENGTH_LONG).show();

        } else {
            checked[5] = true;
        }
        if (TextUtils.isEmpty(ed_frLoc.getText().toString().trim())) {
            checked[6] = false;
            ed_frLoc.setError("Can't be empty");
        } else {
            checked[6] = true;
            ed_frLoc.setError(null);
        }
        return checked;
    }

    /**
     * "ret" when returnable is checked, otherwise "in". This value decides which materialLoc index
     * and which alert handling save uses.
     */
    private String getType() {
        String type = "";
        if (cb_returnable.isChecked()) {
            type = "ret";
        } else {
            type = "in";
        }
        return type;
    }
    /**
     * Adds seven days to now and cuts the time to local midnight, which gives the default return
     * date.
     */
    private long getExpectedReturnable() {
        Calendar expectedDt = Calendar.getInstance();
        expectedDt.add(Calendar.DAY_OF_YEAR, 7);
        expectedDt.set(Calendar.HOUR_OF_DAY, 0);
        expectedDt.set(Calendar.MINUTE, 0);
        expectedDt.set(Calendar.SECOND, 0);
        expectedDt.set(Calendar.MILLISECOND, 0);
        return expectedDt.getTimeInMillis();
    }
    /**
     * The sync area is keyed by the device's locId.
     */
    private String getSyncPath() {
        return loginSp.getString("locId","");
    }
    /**
     * On confirmation, builds the whole record from the form and writes it in three places: the
     * sync record, the materialLoc index and the monthly record. It then queues local photos,
     * shows a toast and resets the form. Nothing is written if the user answers no.
     */
    private void showConfirmationDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Material In Entry")
                .setMessage("Are you sure?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DatabaseReference syncRef = PersistentDatabase.getDatabase().getReference(
                                "material/" + loginSp.getString("BizId", ""))
                                .child("sync").child(getSyncPath());
                        String MatRefPath = "material/" + loginSp.getString("BizId", "") + "/sync/"
                                +getSyncPath()+"/";
                        String locRefPath="materialLoc/"+loginSp.getString("BizId","")+"/"+getSyncPath();
                        // The monthly path uses the entry's own dt, or the current time for a new
                        // entry, so an edited entry updates the month it was first filed in.
                        long month = CommonMethods.getOnlyMonth(inOutMaterialList.getDt()==0?System.currentTimeMillis():inOutMaterialList.getDt());
                        String matRefPath ="material/"+loginSp.getString("BizId","")+"/"+month;
                        String key;
                        // New entries get a push key under the sync path. Edits reuse the stored
                        // key, so every write below lands on the same record.
                        if (inOutMaterialList.getKey()==null) {
                            key = syncRef.push().getKey();
                        } else {
                            key = inOutMaterialList.getKey();
                        }
                        HashMap<String, Object> map = new HashMap<>();
                        // dt is written only for new entries, so edits keep the original time.
                        if (inOutMaterialList.getKey()==null)
                            map.put("dt", Calendar.getInstance().getTimeInMillis());
                        map.put("inv", in_mat_ed_ref_no.getText().toString());
                        map.put("devId", loginSp.getString("Device_Id", ""));
                        HashMap<String, Object> frMap = new HashMap<>();
                        // With a picked vendor, its id, name and vendor flag are stored. Otherwise
                        // the typed name is stored, and id and v are added only if
                        // LocationVendor.getLocId finds a matching entry in locList.
                        if (selectedLocVendor!=null && selectedLocVendor.getNm()!=null) {
                            frMap.put("id", selectedLocVendor.getKey());
                            frMap.put("nm", selectedLocVendor.getNm());
                            frMap.put("v", selectedLocVendor.isVendor());
                        } else {
                            frMap.put("nm", ed_frLoc.getText().toString());
                            LocationVendor location = LocationVendor.getLocId(locList, ed_frLoc.getText().toString());
                            if (location != null) {
                                frMap.put("id", location.getKey());
                                frMap.put("v", location.isVendor());
                            }
                        }
                        frMap.put("delBy", in_ed_delivredBy.getText().toString());
                        map.put("fr", frMap);
                        // The top-level "a" value is 2 for a plain entry and 4 for a returnable
                        // one. Each item below gets the same value.
                        if (!cb_returnable.isChecked()) {
                            map.put("a", 2);

                        } else {
                            map.put("a", 4);
                        }
                        //To details
                        HashMap<String, Object> toMap = new HashMap<>();
                        toMap.put("locId", loginSp.getString("locId", ""));
                        toMap.put("nm", loginSp.getString("locNm", ""));
                        toMap.put("gId", loginSp.getString("GroupId", ""));
                        Staff staff=new Staff();
                        staff.setNm(ed_receiver_nm.getText().toString());
                        // The receiver's id comes from the pId tag, or from getStaffId looking up
                        // the typed name in staffList when no tag is set.
                        if (ed_receiver_nm.getTag(R.id.pId)==null) {
                            staff.setId(staff.getStaffId(staffList,ed_receiver_nm.getText().toString()));
                        }else
                            staff.setId(ed_receiver_nm.getTag(R.id.pId).toString());
                        // Inserting at index 0 writes the field's receiver first in "p", followed
                        // by the scanned or stored extra receivers. clearData empties staffId
                        // afterwards.
                        staffId.add(0,staff);
                        toMap.put("p", staffId);
                        if(!ed_note.getText().toString().isEmpty())
                            toMap.put("rmks",ed_note.getText().toString().trim());
                        toMap.put("gId", loginSp.getString("GroupId", ""));
                        map.put("to", toMap);
                        //material details
                        HashMap<String, Object> matMap = new HashMap<>();
                        HashMap<String, Object> matDet = new HashMap<>();
                        if (!TextUtils.isEmpty(ed_mat_nm.getText().toString().trim())){
                            matDet.put("nm", ed_mat_nm.getText().toString());
                            matDet.put("qty", ed_qty.getText().toString());
                            if (!cb_returnable.isChecked()) {
                                matDet.put("a", 2);
                            } else {
                                matDet.put("a", 4);
                            }
                            matMap.put("0", matDet);
                        }
                        for (int i = 0; i < materialItems.size(); i++) {
                            HashMap<String, Object> matDets = new HashMap<>();
                            matDets.put("nm", materialItems.get(i).getNm());
                            matDets.put("qty", materialItems.get(i).getQty());
                            if (!cb_returnable.isChecked()) {
                                matDets.put("a", 2);
                            } else {
                                matDets.put("a", 4);
                            }

                            matMap.put((i + 1) + "", matDets);
                        }
                        map.put("typ", getType());
                        // Returnable entries also store the return date in millis, set "in" to
                        // true, and write a Firestore alert under the same key.
                        if (getType().equals("ret")) {
                            map.put("eDt", getRetDateInMili());
                            map.put("in",true);
                            alertUpdate(key);
                        }
                        map.put("mat", matMap);
                        // An "e" flag of true marks the write as an edit of an existing key.
                        if (inOutMaterialList.getKey()!=null) {
                            map.put("e",true);
                        }
                        // Photos for this entry are stored under <BizId>/material/<key>/.
                        String imageStoregePath = loginSp.getString("BizId", "")+"/material/"+key+"/";
                        FirebaseImagePath db = new FirebaseImagePath(getApplicationContext());
                        db.open();
                        //Custom Images
                        map.putAll(customFieldView.getCustomFieldData());
                        List<RefTable> customRef = new ArrayList<>();
                        customRef.add(new RefTable(MatRefPath,false));
                        Map<String ,Object> customMap = (customFieldView.saveCustomImages(key,db,imageStoregePath,customRef));
                        map.putAll(customMap);
                        DatabaseReference ref = syncRef.child(key);
                        // updateChildren merges these keys into the record, so on an edit any
                        // children not written here keep their stored values.
                        ref.updateChildren(map);
                        HashMap<String, Object> map2 = new HashMap<>();
                        HashMap<String, Object> map3 = new HashMap<>();
                        // A small summary with the write time and "p" is written both into the
                        // materialLoc index and into the monthly record.
                        map3.put("dt",System.currentTimeMillis());
                        map3.put("p",(!getType().equals("tra"))?loginSp.getString("locId", ""):
                                currentLoc.get(0).getSyncP().get(
                                        inOutMaterialList.getFrId()));
                        if (inOutMaterialList.getKey()!=null) {
                            map3.put("e",true);
                        }
                        String matRef;
                        // The other index branch is set to null, so an edited entry that switches
                        // between in and returnable leaves no stale index. A plain "in" save also
                        // removes any alert for the key.
                        if (getType().equals("ret")) {
                            map2.put("in/" + key, null);
                            map2.put("ret/" + key, map3);
                            matRef=locRefPath+"/ret/"+key+"/dt/";
                        }else {
                            map2.put("in/" + key, map3);
                            map2.put("ret/" + key, null);
                            matRef =locRefPath+"/in/"+key+"/dt/";
                            removeAlert(key);
                        }
                        PersistentDatabase.getDatabase().getReference()
                                .child(locRefPath).updateChildren(map2);
                        PersistentDatabase.getDatabase().getReference()
                                .child(matRefPath).child(key).updateChildren(map3);
                        // Only local files are queued, not paths containing "http". Each one is
                        // linked to three places: its img child in the sync record, its img child
                        // in the monthly record, and the index dt path stored in matRef.
                        for (int i = 0; i <imgList.size() ; i++) {
                            ImagePath imagePath = new ImagePath();
                            List<RefTable> data = new ArrayList<>();
                            if (!imgList.get(i).getVal().contains("http")) {
                                imagePath.setStoragePath(imageStoregePath);
                                imagePath.setHisKey(key);
                                imagePath.setKey(imgList.get(i).getKey());
                                imagePath.setLocalPath(imgList.get(i).getVal());
                                String path = MatRefPath+"/"+key+"/img/"+imagePath.getKey();
                                data.add(new RefTable(path,false));
                               String path1=matRefPath+"/"+key+"/img/"+imagePath.getKey();
                                data.add(new RefTable(path1,true));
                                data.add(new RefTable(matRef,false,true));
                                saveDataToSQLiteDatabase(imagePath,db,data);
                            }
                        }
                        // The local database is closed before uploadImages runs, after all queued
                        // rows have been written.
                        db.close();
                        CommonMethods.uploadImages(MaterialInActivity.this);

                        Toast toast = CommonMethods.showToast(MaterialInActivity.this, "Successfully updated!", Toast.LENGTH_SHORT);
                        toast.show();
                        clearData();
                        // When the screen was opened with an "editing" extra, it closes after a
                        // save. Otherwise it stays open with the form cleared.
                        if (getIntent()!=null && getIntent().hasExtra("editing")) {
                            onBackPressed();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Inserts the image row, and only when a positive row id comes back stores the list of
     * reference paths for that row. Failures are printed and swallowed, so one bad image does not
     * stop the loop in the caller.
     */
    private void saveDataToSQLiteDatabase(ImagePath object, FirebaseImagePath db,List<RefTable> data) {
        try {
            long id = db.createEntry(object);
            System.out.println("Inserted"+id);
            if (id > 0) {
                ImagePath imagePath=new ImagePath();
                imagePath.setRowId(id+"");
                imagePath.setDatabasePath(data);
                db.createEntryRef(data,id);
            }
        } catch (Exception e) {
            String ex = e.toString();
            System.out.println("MaterialInActivity  Error  "+ex);
        }
    }

    /**
     * Shows the close action only for an opened entry without "editing" or "new" extras and with
     * no pending local image rows for its key.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.in_out_menu, menu);
        MenuItem item1 = menu.findItem(R.id.action_close);
        FirebaseImagePath db = new FirebaseImagePath(getApplicationContext());
        db.open();
        if ((getIntent() != null && ( getIntent().hasExtra("editing")||getIntent().hasExtra("new")))|| db.getRowData(inOutMaterialList.getKey()).size() != 0) {
            item1.setVisible(false);
        } else {
            item1.setVisible(true);
        }
        db.close();

        return true;
    }
    /**
     * A value starting with "#ST|" is split on "|" directly, while any other value is first passed
     * through CommonMethods.decryptData. Field 1 is the id to match and the optional field 2 is a
     * serial; for example "#ST|X|Y" gives empId "X" and syncFile "Y". A decoded value must have at
     * least two fields.
     */
    private void parseScannedData(String value, final Context context) {
        if (value != null) {
            String empId = null, syncFile = null;
            if (value.startsWith("#ST|")) {
                String[] parsedData = value.split("\\|");
                empId = parsedData[1];
                if (parsedData.length > 2) syncFile = parsedData[2];
            }
            else {
                String decryptData = CommonMethods.decryptData(value);
                if (decryptData != null) {
                    String[] parsedData = decryptData.split("\\|");
                    empId = parsedData[1];
                    if (parsedData.length > 2) syncFile = parsedData[2];
                }
            }
            // A code that is not a pass and does not decrypt gives no mobile to look up.
            if (empId == null) {
                CommonMethods.showToast(context, "Invalid Record!", Toast.LENGTH_SHORT).show();
                return;
            }
            DatabaseReference accessRef = PersistentDatabase.getDatabase().
                    getReference("access/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", ""));
            // Matches access records whose f/mob/val equals the scanned id, keeping the access
            // node synced for offline reads.
            Query query = accessRef.orderByChild("f/mob/val").equalTo(empId);
            accessRef.keepSynced(true);
            final String finalSyncFile = syncFile;
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            // Every match needs an "act" child. Only active records are processed,
                            // and each match is handled separately, so several matches can each
                            // show a message.
                            if (child.child("act").getValue().equals(true)) {
                                // A record holding sNo is rejected unless the code carries the
                                // same serial, ignoring case. A record without sNo accepts any
                                // code.
                                if((finalSyncFile==null && (child.hasChild("sNo")))
                                        || ((finalSyncFile!=null && child.hasChild("sNo") && !child.child("sNo").getValue().toString().equalsIgnoreCase(finalSyncFile)))) {
                                    Toast.makeText(MaterialInActivity.this, "Pass Expired...", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                Date endDate = null, todayDate = null;
                                // vtd is the last valid day in millis. The pass is accepted if
                                // that day is today or later, or if the record has no vtd at all.
                                if (child.hasChild("vtd")) {
                                    Calendar todayCal = Calendar.getInstance();
                                    todayDate = new CommonMethods().getTodaysDate().getTime();
                                    todayCal.setTimeInMillis(child.child("vtd").getValue(Long.class));
                                    endDate = todayCal.getTime();
                                }
                                if ((endDate != null && (endDate.after(todayDate) || endDate.equals(todayDate)))
                                        || !child.hasChild("vtd")) {
                                    Staff getSt = new Staff();
                                    getSt.setId(child.getKey());
                                    if (child.hasChild("f") && child.child("f").hasChild("nm")){
                                        getSt.setNm(child.child("f").child("nm").child("val").getValue(String.class));
                                    }
                                    // The first accepted person fills an empty receiver field.
                                    // Later ones are added to staffId unless the name matches the
                                    // field or Staff.equals finds them already in the list.
                                    if (ed_receiver_nm.getText().toString().trim().isEmpty()) {
                                        ed_receiver_nm.setText(getSt.getNm());
                                    } else {
                                        if (!ed_receiver_nm.getText().toString().equalsIgnoreCase(getSt.getNm())
                                                && !staffId.contains(getSt)) {
                                            staffId.add(getSt);
                                            staffEntriesAdapter.notifyDataSetChanged();
                                        } else {
                                            CommonMethods.showToast(context,"Already added",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    CommonMethods.showToast(context,"Pass Expired!",Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                CommonMethods.showToast(context,"Record not found",Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else
                        CommonMethods.showToast(context,"Record Not Found",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }

            });
        } else
            CommonMethods.showToast(context,"Invalid Record!",Toast.LENGTH_SHORT).show();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch is turned on only while the screen is resumed, and onPause turns it
        // off again.
        if(nfcReaderWriter.isNFCAvailable()){
        nfcReaderWriter.setupForegroundDispatch(this);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if(nfcReaderWriter.isNFCAvailable()){
        nfcReaderWriter.stopForegroundDispatch(this,nfcReaderWriter.getNfcAdapter());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // NFC tags delivered to this screen are read, and their text comes back through
        // readNFCData.
        if(nfcReaderWriter.isNFCAvailable()){
            nfcReaderWriter.readNFC(intent,this);
        }
    }

    @Override
    public void readNFCData(String data) {
        // Text read from a tag goes through the same parsing as a QR scan.
        if(data!=null){
            parseScannedData(data,this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The camera icon opens a main-grid photo, and the save icon validates and then asks for
        // confirmation.
        switch (view.getId()) {
            case R.id.img_in_action_camera:
                dispatchTakePictureIntent(IMAGE_REQUEST_CODE);
                break;
            case R.id.img_in_action_save:
                // validate always checks all fields first. In the chain below, validateMat runs
                // only after slots 0 to 5 pass, and customFieldView.validateFields runs only if
                // validateMat and slot 6 pass.
                boolean check[] =validate();
                if(check[0] && check[1] && check[2] && check[3] && check[4]
                        && check[5] && validateMat() && check[6] && customFieldView.validateFields()) {
                    showConfirmationDialog(this);
                } else {
                    // On failure the form scrolls to the top, where the first fields are.
                    scrollView.fullScroll(View.FOCUS_UP);
                }
                // The keyboard is hidden after every save attempt, and any error doing so is
                // ignored.
                try{
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(img_action_save.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }catch(Exception ex){}
                break;
        }
    }

    /**
     * Registers photoReceiver before launching the camera and passes the target file path and
     * request code. The main request code writes to photoPath and materialImageFile, while any
     * other code is a custom slot index and writes to tempFile.
     */
    private void dispatchTakePictureIntent(int requestCode) {
        IntentFilter intentFilter = new IntentFilter("in.versionx.entryTools.PHOTO_TAKEN");
        // Not exported, so broadcasts from other apps cannot reach this receiver.
        registerReceiver(photoReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        Intent cIntent = new Intent(getApplicationContext(), CameraActivity.class);
        if (requestCode == IMAGE_REQUEST_CODE) {
            photoPath =  createFileFolder(new Date().getTime() + ".jpg");
            materialImageFile = new File(photoPath);
            cIntent.putExtra("path", photoPath);
        } else {
            tempFile =  createFileFolder(new Date().getTime() + ".jpg");
            cIntent.putExtra("path", tempFile);
        }
        cIntent.putExtra("requestCode", requestCode);
        startActivityForResult(cIntent, requestCode);
    }

    /**
     * Returns <app files dir>/EntryTools/Images/<fileName> and creates the folders if needed. The
     * file itself is not created here.
     */
    public String createFileFolder(String fileName) {
        File dir = new File(getApplicationContext().getFilesDir() + File.separator + "EntryTools" + File.separator + "Images");
        if(!dir.exists()){
            dir.mkdirs();
        }
        File picture = new File(dir, fileName);
        return picture.getAbsolutePath();
    }

    /**
     * A main photo is added only if the returned file exists. A scan result is parsed as a pass.
     * Any other code is taken as an index into customImages: its path is set to tempFile and a 200
     * by 200 thumbnail is loaded into its view.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CameraActivity hands the photo back through PhotoReceiver only.
        if (resultCode == RESULT_OK) {
            if (requestCode == IMAGE_REQUEST_CODE) {
                if (data.getStringExtra("path") != null) {
                    photoPath = data.getStringExtra("path");
                    if (new File(data.getStringExtra("path")).exists()) {
                        imgList.add(new ImagePath(""+System.currentTimeMillis(),photoPath));
                        imageAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                    }
                }
            }else if(requestCode==IntentIntegrator.REQUEST_CODE){
                IntentResult intentResult= IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if(intentResult != null) {
                    String code=intentResult.getContents();
                    parseScannedData(code,this);
                } else {
                    Toast.makeText(this, "No scan data received!", Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    File file = new File(new File(data.getStringExtra("path")).getAbsolutePath());
                    customImages.get(requestCode).setPath(tempFile);
                    Glide.with(MaterialInActivity.this).load(file)
                            .asBitmap()
                            .fitCenter()
                            .override(200, 200)
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    customImages.get(requestCode).getImageView().setImageBitmap(resource);
                                }
                            });
                } catch (Exception e) {
                    Toast.makeText(MaterialInActivity.this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (data == null && resultCode != RESULT_CANCELED) {
            Toast.makeText(this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        // The slot index comes from the Integer tag on the item's action view, so that view and
        // its tag must be set.
        int position = (int) menuItem.getActionView().getTag();
        switch (menuItem.getItemId()) {
            case R.id.action_take_photo:
                // The slot index doubles as the camera request code, which lets the result find
                // this slot again.
                dispatchTakePictureIntent(position);
                return true;
            case R.id.action_zoom_photo:
                CommonMethods.zoomImage(this, customImages.get(position).getPath());
                return true;
            // Resets the slot to the placeholder image, deletes its file, and clears its path so
            // the slot counts as empty.
            case R.id.action_remove:
                customImages.get(position).getImageView().setImageResource(R.drawable.add_photo);
                File imageFile = new File(customImages.get(position).getPath());
                if (imageFile.exists() || imageFile.getAbsoluteFile().exists()) {
                    imageFile.delete();
                }
                customImages.get(position).setPath(null);
                return true;
            default:
                return false;
        }
    }
    @Override
    protected void onDestroy() {
        // Detaches both Firebase listeners. Unregistering the photo receiver fails with
        // IllegalArgumentException if it is not registered, which is ignored.
        super.onDestroy();
        if (itemWiseListener != null)
            itemWiseRef.removeEventListener(itemWiseListener);
        if (vendorListener != null)
            vendorQuery.removeEventListener(vendorListener);
        try {
            if (photoReceiver != null) {
                unregisterReceiver(photoReceiver);
            }
        } catch (IllegalArgumentException e){}
    }
    /**
     * Writes the alert for a returnable entry as a Firestore document keyed by the entry key. set
     * replaces the whole document, so saving again overwrites it with the current source, return
     * date and reference.
     */
    private void alertUpdate(String key) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("bId", loginSp.getString("BizId", ""));
        map.put("gId", loginSp.getString("GroupId", ""));
        map.put("locId", loginSp.getString("locId", ""));
        map.put("mod", "material");
        map.put("typ", "in");
        map.put("frm", ed_frLoc.getText().toString().trim());
        map.put("dt", getRetDateInMili());
        map.put("inv", in_mat_ed_ref_no.getText().toString());
        FirebaseFirestore.getInstance().collection("alerts").document(key).set(map);
    }
    /**
     * Reads the alert for matKey and deletes it only when the read succeeds and the document
     * exists. Nothing is reported on failure.
     */
    private void removeAlert(final String matKey) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("alerts").document(matKey).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful() && task.getResult().exists()) {
                    FirebaseFirestore.getInstance().collection("alerts").document(matKey).delete();
                }
            }
        });
    }
    /**
     * Parses the return date field as dd-MMM-yyyy in local time. An empty or unparsable field
     * returns 0.
     */
    public long getRetDateInMili() {
        SimpleDateFormat inSDF = new SimpleDateFormat("dd-MMM-yyyy");
        long date = 0;
        try {
            Date inDate = inSDF.parse(in_ed_ret_date.getText().toString());
            date = inDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Formats millis as dd-MMM-yyyy in the default time zone, matching what getRetDateInMili
     * parses.
     */
    public String getDate(long mills) {
        SimpleDateFormat outSDF = new SimpleDateFormat("dd-MMM-yyyy");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mills);
        return outSDF.format(c.getTime());
    }

    // Receives the photo taken by the camera screen
    public class PhotoReceiver extends BroadcastReceiver {
        /**
         * Handles the photo broadcast from the camera screen, following the same request-code
         * rules as onActivityResult.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a request code reads as 0, which is treated as custom slot 0.
            int requestCode = intent.getIntExtra("requestCode",0);
            if (requestCode==IMAGE_REQUEST_CODE){
                if (intent.getStringExtra("path") != null) {
                    photoPath = intent.getStringExtra("path");
                    if (new File(intent.getStringExtra("path")).exists()) {
                        imgList.add(new ImagePath(""+System.currentTimeMillis(), photoPath.toString()));
                        imageAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                try {
                    File file = new File(new File(intent.getStringExtra("path")).getAbsolutePath());
                    customImages.get(requestCode).setPath(tempFile);
                    Glide.with(context).load(file)
                            .asBitmap()
                            .fitCenter()
                            .override(200, 200)
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    customImages.get(requestCode).getImageView().setImageBitmap(resource);
                                }
                            });
                } catch (Exception e) {
                    Toast.makeText(MaterialInActivity.this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }
            }
            // The receiver unregisters itself after every photo, so each camera launch registers
            // it again in dispatchTakePictureIntent.
            try{
                if (photoReceiver!= null) {
                    unregisterReceiver(photoReceiver);
                }
            }catch (IllegalArgumentException e){
            }
        }
    }
}

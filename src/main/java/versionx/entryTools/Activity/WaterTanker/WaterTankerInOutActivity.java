/*
 * Records a water tanker entry under payCycleHistory/<BizId>/<GroupId>/wt/<month>/<id> in
 * Firebase, in one of three modes chosen from intent extras: "WaterTanker" (a known tanker, new
 * record), "TankerNew" (typed vehicle number, vendor picked from a list, typed capacity and
 * amount) or, failing both, "TankerOut" (an existing record whose key is reused and whose values
 * are preloaded). Staff can be picked from a list, scanned as a barcode or read from NFC. Each
 * path stores the staff key as tag R.id.pId and the name as the plain tag, and saveTankerEntry
 * compares them. Photos come back from CameraActivity by broadcast into imgList or customImages.
 * Saving writes the map, queues every image in local FirebaseImagePath rows and starts the upload.
 */
package versionx.entryTools.Activity.WaterTanker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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
import versionx.entryTools.GetterSetter.RefTable;
import versionx.entryTools.GetterSetter.WaterTanker;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.AutoCompleteTankerEntryAdapter;
import versionx.entryTools.adapter.ImageAdapter;
import versionx.entryTools.adapter.StaffListAdapter;

/**
 * The activity is its own click, popup-menu, NFC-result and vendor-text listener, so each of those
 * callbacks below is routed here.
 */
public class WaterTankerInOutActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, NFCAsyncTaskCompleteListner, TextWatcher {
    private ExtendedEditText at_staffView;
    TextView tv_Tanker_Vehicle_Name, tv_Water_Tanker_Capacity, tv_Water_Tanker_Vendor;
    EditText et_Water_Tanker_Note;
    ImageView fb_Water_Tanker_Image;
    Button btn_Water_Tanker_save;
    ImageAdapter imageAdapter;
    private List<WaterTanker> vendorList;
    AutoCompleteTankerEntryAdapter vendorAdapter;
    /**
     * Set true only by a pick from the vendor list, and reset to false when the vendor text is
     * emptied; validateForm requires it in TankerNew mode.
     */
    private boolean isVendorSelected = false;
    LinearLayout ll_VendorInfo;
    LinearLayout ll_VendorDtl;
    TextFieldBoxes tf_VehicleNumber, tf_VendorName, tf_TankerCapacity,
            tf_TankerAmount;
    ExtendedEditText et_VehicleNumber, et_VendorName, et_TankerCapacity, et_TankerAmount;
    /**
     * Holds the vendor name from the last list pick, not an index; validateForm compares it with
     * the current vendor text.
     */
    private String venPosition;
    private String vendorId, truckId;
    /**
     * photoPath is the target for the main photo (request code 100); tempFile is the target for a
     * custom-field image, whose request code is its index in customImages.
     */
    private String photoPath;
    private String tempFile;
    private File tankerImageFile;
    /**
     * Registered each time the camera is launched and unregistered after its first broadcast, or
     * in onDestroy.
     */
    PhotoReceiver photoReceiver;
    private SharedPreferences loginSp;
    private String bizKey, grpKey;
    private WaterTanker selectedTanker;
    RecyclerView rv_water_tanker;
    private List<WaterTanker> vehicleList;
    private WaterTanker waterTanker;
    private NFCReaderWriter nfcReaderWriter;
    TextFieldBoxes tl_staffView;
    private StaffListAdapter staffListAdapter;
    private ArrayList<Base> staffArrayList;
    private ImageView iv_scan_staff;
    private ImageView iv_clear_staff;
    private LinearLayout ll_customField;
    private CustomFieldView customFieldView;
    private ArrayList<FieldInfo> dynamicFieldList;
    private ArrayList<ExtendedEditText> editTexts;
    private ArrayList<TextFieldBoxes> tbTexts, tbAutoTexts;
    private ArrayList<ExtendedEditText> autoCompleteTextViews;
    private ArrayList<CustomImage> customImages;
    private ArrayList<TextView> textViews;
    /**
     * Main photos; each ImagePath built by PhotoReceiver pairs a millisecond timestamp key with
     * the local file path, and both are copied into the upload queue on save.
     */
    private ArrayList<ImagePath> imgList;
    private Bitmap bmp;
    private ValueEventListener vehicleValueEventListener;
    private RadioGroup rGrp_courier_typ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before init, because init looks up every view by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_tanker_in_out);
        // BizId and GroupId default to an empty string, so every Firebase path built from them
        // below depends on these preferences being present.
        loginSp = getSharedPreferences("LoginSp", MODE_PRIVATE);
        bizKey = loginSp.getString("BizId", "");
        grpKey = loginSp.getString("GroupId", "");
        nfcReaderWriter = new NFCReaderWriter(this, loginSp);
        getSupportActionBar().setTitle("Tanker");
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
    }

    private void getVendors() {
        // Single read of payCycle/<BizId>/truckVendors: each child's key becomes vId and its "nm"
        // child becomes vNm, appended to vendorList, which the autocomplete adapter shares.
        DatabaseReference dbRef = PersistentDatabase.getDatabase().getReference("payCycle").child(bizKey).child("truckVendors");
        // keepSynced keeps a local copy of this node, so the list can load from the persistent
        // cache when offline.
        dbRef.keepSynced(true);
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot vendor : dataSnapshot.getChildren()) {
                        WaterTanker waterTanker1 = new WaterTanker();
                        waterTanker1.setvNm(vendor.child("nm").getValue(String.class));
                        waterTanker1.setvId(vendor.getKey());
                        vendorList.add(waterTanker1);
                    }

                    // The adapter holds vendorList itself, so it only needs telling that the list
                    // grew; if the node does not exist or the read is cancelled, the list stays
                    // empty.
                    vendorAdapter.customdatasetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void init() {
        // All lists are created before the adapters and CustomFieldView that are handed them,
        // since those hold the same list objects and see later additions.
        vendorList = new ArrayList<>();
        vehicleList = new ArrayList<>();
        staffArrayList = new ArrayList<>();
        photoReceiver = new PhotoReceiver();
        imgList = new ArrayList<>();
        waterTanker = new WaterTanker();
        dynamicFieldList = new ArrayList<>();
        editTexts = new ArrayList<>();
        tbTexts = new ArrayList<>();
        tbAutoTexts = new ArrayList<>();
        autoCompleteTextViews = new ArrayList<>();
        customImages = new ArrayList<>();
        textViews = new ArrayList<>();
        ll_VendorInfo = findViewById(R.id.ll_VendorInfo);
        ll_VendorDtl = findViewById(R.id.ll_VendorDtl);
        tf_VehicleNumber = findViewById(R.id.tf_VehicleNumber);
        tf_VendorName = findViewById(R.id.tf_VendorName);
        tf_TankerCapacity = findViewById(R.id.tf_TankerCapacity);
        tf_TankerAmount = findViewById(R.id.tf_TankerAmount);
        et_VehicleNumber = findViewById(R.id.et_VehicleNumber);
        et_VendorName = findViewById(R.id.et_VendorName);
        et_TankerCapacity = findViewById(R.id.et_TankerCapacity);
        et_TankerAmount = findViewById(R.id.et_TankerAmount);
        vendorAdapter = new AutoCompleteTankerEntryAdapter(this, android.R.layout.simple_dropdown_item_1line, vendorList, "vendor");
        et_VendorName.setAdapter(vendorAdapter);
        et_VendorName.setThreshold(0);
        getVendors();
        // The pick copies the vendor's name into the field, keeps its id for the saved "vId", and
        // remembers the name so a later edit of the text can be detected.
        et_VendorName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                et_VendorName.setText(vendorList.get(position).getvNm());
                vendorId = vendorList.get(position).getvId();
                venPosition = vendorList.get(position).getvNm();
                isVendorSelected = true;
            }
        });
        // Only the vendor field feeds this activity's TextWatcher callbacks.
        et_VendorName.addTextChangedListener(this);
        ll_customField = (LinearLayout) findViewById(R.id.ll_tanker_customFields);
        // CustomFieldView fills the shared lists passed here; customImages is later indexed by
        // onMenuItemClick and PhotoReceiver, with the index doubling as the camera request code.
        customFieldView = new CustomFieldView(this, ll_customField, dynamicFieldList, editTexts, tbTexts, tbAutoTexts, autoCompleteTextViews, customImages, textViews, "tanker", null);
        tv_Tanker_Vehicle_Name = findViewById(R.id.tv_Water_Tanker_Name);
        tv_Water_Tanker_Capacity = findViewById(R.id.tv_Water_Tanker_Capacity);
        tv_Water_Tanker_Vendor = findViewById(R.id.tv_Water_Tanker_Vendor);
        et_Water_Tanker_Note = findViewById(R.id.et_Water_Tanker_Note);
        fb_Water_Tanker_Image = findViewById(R.id.fb_Water_Tanker_Image);
        btn_Water_Tanker_save = findViewById(R.id.btn_Water_Tanker_save);
        rv_water_tanker = findViewById(R.id.rv_water_tanker);
        // Photos are shown three per row.
        rv_water_tanker.setLayoutManager(new GridLayoutManager(this, 3));
        btn_Water_Tanker_save.setOnClickListener(this);
        fb_Water_Tanker_Image.setOnClickListener(this);
        tl_staffView = findViewById(R.id.tl_waterTanker_staff);
        at_staffView = findViewById(R.id.et_waterTanker_Staff);
        staffListAdapter = new StaffListAdapter(this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, staffArrayList);
        at_staffView.setAdapter(staffListAdapter);
        staffListAdapter.customDataSetChanged();
        at_staffView.setThreshold(0);
        getStaffList();
        // Two tags are kept on a pick: R.id.pId holds the staff key and the plain tag holds the
        // name as picked. If the name is edited afterwards, the two no longer match and
        // saveTankerEntry sends the name without the id.
        at_staffView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                at_staffView.setTag(R.id.pId, staffArrayList.get(position).getKey());
                at_staffView.setTag(at_staffView.getText().toString().trim());
            }
        });
        iv_scan_staff = findViewById(R.id.iv_tanker_scanStaff);
        iv_clear_staff = findViewById(R.id.iv_tanker_staffClear);
        iv_scan_staff.setOnClickListener(this);
        iv_clear_staff.setOnClickListener(this);
        // Saving is offered only when the "pay" preference is true; otherwise the screen is
        // view-only.
        btn_Water_Tanker_save.setVisibility(Boolean.valueOf(loginSp.getBoolean("pay", false)) ? View.VISIBLE : View.GONE);
        // Mode "WaterTanker": the tanker's registration, capacity and vendor come from the passed
        // object, and saving creates a new record.
        if (getIntent().getSerializableExtra("WaterTanker") != null) {
            selectedTanker = (WaterTanker) getIntent().getSerializableExtra("WaterTanker");
            tv_Tanker_Vehicle_Name.setText(selectedTanker.getReg());
            tv_Water_Tanker_Capacity.setText(String.valueOf(selectedTanker.getCp()));
            tv_Water_Tanker_Vendor.setText(selectedTanker.getvNm());
            vendorId = selectedTanker.getvId();
            truckId = selectedTanker.gettId();
            imageAdapter = new ImageAdapter(this, imgList);
            rv_water_tanker.setAdapter(imageAdapter);
            // Custom field definitions are read from field/<BizId>/<GroupId>/mods/payCycle.
            DatabaseReference fieldRef = PersistentDatabase.getDatabase().getReference("field").child(loginSp.getString("BizId", "")).child(loginSp.getString("GroupId", "")).child("mods").child("payCycle");
            // waterTanker is the fresh instance made in init, so its stored fields are passed only
            // if it already has a key; otherwise an empty map is passed.
            customFieldView.getCustomFields(this, waterTanker.getKey() != null ? waterTanker.getCustomFields() : new HashMap<String, Object>(), waterTanker.getKey(), fieldRef, true);
        }
        else if (getIntent().getStringExtra("TankerNew") != null) {
            ll_VendorInfo.setVisibility(View.GONE);
            ll_VendorDtl.setVisibility(View.VISIBLE);
            String vNo = getIntent().getStringExtra("TankerNew");
            et_VehicleNumber.setText(vNo.toUpperCase());
            imgList.clear();
            imageAdapter = new ImageAdapter(this, imgList, false, null, null, "tanker");
            rv_water_tanker.setAdapter(imageAdapter);
        }
        else {
            // Mode "TankerOut": the passed record is preloaded, including note and staff. Both
            // staff tags are set so that an unchanged staff name still saves with its id.
            selectedTanker = (WaterTanker) getIntent().getSerializableExtra("TankerOut");
            DatabaseReference fieldRef = PersistentDatabase.getDatabase().getReference("field").child(loginSp.getString("BizId", "")).child(loginSp.getString("GroupId", "")).child("mods").child("payCycle");
            tv_Tanker_Vehicle_Name.setText(selectedTanker.getReg());
            tv_Water_Tanker_Capacity.setText(String.valueOf(selectedTanker.getCp()));
            // The vendor line here shows getNm, the "nm" value saveTankerEntry writes, rather than
            // getvNm used in the WaterTanker mode.
            tv_Water_Tanker_Vendor.setText(selectedTanker.getNm());
            et_Water_Tanker_Note.setText(selectedTanker.getRmk());
            at_staffView.setText(selectedTanker.getpStaff());
            at_staffView.setTag(R.id.pId, selectedTanker.getpStaffId());
            at_staffView.setTag(at_staffView.getText().toString().trim());
            vendorId = selectedTanker.getvId();
            truckId = selectedTanker.gettId();
            customFieldView.getCustomFields(this, selectedTanker.getKey() != null ? selectedTanker.getCustomFields() : new HashMap<String, Object>(), selectedTanker.getKey(), fieldRef, true);
            // Images are loaded only when the record carries an image list at all.
            if (selectedTanker.getImg() != null) {
                setValues(selectedTanker);
            }
        }
    }
    /**
     * The adapter is bound to imgList before filling it, so the later notify is enough to show the
     * images.
     */
    private void setValues(WaterTanker outTanker) {
        imgList.clear();
        imageAdapter = new ImageAdapter(this, imgList, false, outTanker.getKey(), null, "tanker");
        rv_water_tanker.setAdapter(imageAdapter);
        // Images held in the record are used directly; an empty list falls back to the local rows
        // stored under the record's key, read between open and close.
        if (outTanker.getImg().size() > 0) {
            imgList.addAll(outTanker.getImg());
            imageAdapter.notifyDataSetChanged();
        }
        else {
            FirebaseImagePath firebaseImagePath = new FirebaseImagePath(this);
            firebaseImagePath.open();
            imgList.addAll(firebaseImagePath.getAllImage(outTanker.getKey()));
            imageAdapter.notifyDataSetChanged();
            firebaseImagePath.close();
        }
    }
    private void getStaffList() {
        // Reads access/<BizId>/<GroupId> filtered to entries whose "act" is true.
        DatabaseReference dbRef = PersistentDatabase.getDatabase().getReference("access").child(loginSp.getString("BizId", "")).child(loginSp.getString("GroupId", ""));
        dbRef.keepSynced(true);
        dbRef.orderByChild("act")
                .equalTo(true)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot staff : dataSnapshot.getChildren()) {
                            // Only entries with f/nm are listed, shown by the text under f/nm/val
                            // and keyed by the entry key.
                            if (staff.hasChild("f")) {
                                if (staff.child("f").hasChild("nm")) {
                                    Base s = new Base(staff.getKey(), staff.child("f").child("nm").child("val").getValue().toString());
                                    staffArrayList.add(s);
                                }
                            }
                        }
                        staffListAdapter.customDataSetChanged();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Save runs validateForm first; with the "imgReq" preference on, at least one main photo
        // in imgList is also needed (custom-field images are not counted).
        switch (view.getId()) {
            case R.id.btn_Water_Tanker_save:
                if (validateForm()) {
                    if (loginSp.getBoolean("imgReq", false)) {
                        if (imgList.size() != 0) {
                            saveTankerEntry();
                        }
                        else {
                            Toast.makeText(this, "Please take image", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        saveTankerEntry();
                    }
                }
                break;
            case R.id.fb_Water_Tanker_Image:
                // Request code 100 marks the main tanker photo, as opposed to a custom-image
                // index.
                dispatchTakePictureIntent(100);
                break;
            // The scan result comes back through onActivityResult.
            case R.id.iv_tanker_scanStaff:
                CommonMethods.scanBarCode(this);
                break;
            // Clearing unlocks the field and drops the staff key; the name tag stays, but with
            // R.id.pId null no id is sent on save.
            case R.id.iv_tanker_staffClear:
                at_staffView.setEnabled(true);
                at_staffView.getText().clear();
                at_staffView.setTag(R.id.pId, null);
                iv_clear_staff.setVisibility(View.GONE);
                iv_scan_staff.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * The receiver is registered before the camera starts so its broadcast is not missed, and is
     * not exported, so only this app can deliver it.
     */
    private void dispatchTakePictureIntent(int requestCode) {
        IntentFilter filter = new IntentFilter("in.versionx.entryTools.PHOTO_TAKEN");
        registerReceiver(photoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        Intent takePictureIntent = new Intent(this, CameraActivity.class);
        // Code 100 writes into photoPath; any other code is a customImages index and writes into
        // tempFile. Files are named <current millis>.jpg.
        if (requestCode == 100) {
            photoPath = createFileFolder(new Date().getTime() + ".jpg");
            tankerImageFile = new File(photoPath);
            takePictureIntent.putExtra("path", photoPath);
        }
        else {
            tempFile = createFileFolder(new Date().getTime() + ".jpg");
            takePictureIntent.putExtra("path", tempFile);
        }
        // The request code travels as an extra too, because the result comes back by broadcast
        // rather than onActivityResult.
        takePictureIntent.putExtra("requestCode", requestCode);
        startActivityForResult(takePictureIntent, requestCode);
    }
    /**
     * Returns an absolute path under the app's private files directory in EntryTools/Images,
     * creating the folders if missing; the image file itself is not created here.
     */
    private String createFileFolder(String file) {
        File targetFile;
        File ImageFolder = new File(getApplicationContext().getFilesDir() + File.separator + "EntryTools" + File.separator + "Images");
        if (!ImageFolder.exists()) {
            ImageFolder.mkdirs();
        }
        targetFile = new File(ImageFolder, file);
        return targetFile.getAbsolutePath();
    }

    private boolean validateForm() {
        // Staff is checked first in every mode; whitespace-only text is cleared so the field shows
        // as empty next to the error.
        if (at_staffView.getText().toString().trim().isEmpty()) {
            tl_staffView.setError("Field is mandatory..", true);
            at_staffView.getText().clear();
            return false;
        }
        // In TankerNew mode checks run in order and stop at the first failure: vendor text, vendor
        // picked, capacity, amount, numeric parse, then vendor name unchanged.
        if (getIntent().getStringExtra("TankerNew") != null) {
            if (et_VendorName.getText().toString().trim().equals("")) {
                tf_VendorName.setError("Field is mandatory..", true);
                return false;
            }
            if (!isVendorSelected) {
                tf_VendorName.setError("Select vendor from given option..", true);
                return false;
            }
            // Capacity and amount must be present and parse as integers, because saveTankerEntry
            // parses both with Integer.valueOf.
            if (et_TankerCapacity.getText().toString().trim().equals("")) {
                tf_TankerCapacity.setError("Field is mandatory..", true);
                return false;
            }
            if (et_TankerAmount.getText().toString().trim().equals("")) {
                tf_TankerAmount.setError("Field is mandatory..", true);
                return false;
            }
            try {
                // Capacity is parsed untrimmed and amount trimmed, exactly as saveTankerEntry
                // parses them, so a value that passes here also parses there.
                Integer.valueOf(et_TankerCapacity.getText().toString());
            }
            catch (NumberFormatException e) {
                tf_TankerCapacity.setError("Enter a valid number..", true);
                return false;
            }
            try {
                Integer.valueOf(et_TankerAmount.getText().toString().trim());
            }
            catch (NumberFormatException e) {
                tf_TankerAmount.setError("Enter a valid number..", true);
                return false;
            }
            // Catches a vendor picked and then edited: the text must still equal the picked name,
            // or the "vId" saved would belong to a different name.
            if (isVendorSelected && !venPosition.equals(et_VendorName.getText().toString())) {
                tf_VendorName.setError("Select valid vendor from given option..", true);
                return false;
            }
        }
        else {
            // Other modes check only the custom fields; in TankerNew mode the custom fields are
            // not validated.
            return customFieldView.validateFields();
        }
        return true;
    }

    private void saveTankerEntry() {
        // The month value from getOnlyMonth is the child key that groups records, and the same
        // value ends each image's database path.
        long month = CommonMethods.getOnlyMonth(System.currentTimeMillis());
        String historyYear = CommonMethods.getDate(System.currentTimeMillis(), "yyyy");
        String historyMonth = CommonMethods.getDate(System.currentTimeMillis(), "MM");
        // The device's ANDROID_ID is saved as "devId".
        String devId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String id;
        DatabaseReference dbRef = PersistentDatabase.getDatabase().getReference("payCycleHistory/" + bizKey + "/" + grpKey + "/wt").child(month + "");
        // WaterTanker and TankerNew modes get a fresh push key; TankerOut reuses the record's own
        // key, so the later updateChildren merges into that record.
        if (getIntent().getSerializableExtra("WaterTanker") != null || getIntent().getStringExtra("TankerNew") != null) {
            id = dbRef.push().getKey();
        }
        else if (selectedTanker.getKey() != null) {
            id = selectedTanker.getKey();
        }
        else {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> outTankerMap = new HashMap<>();
        // Outside TankerNew mode the values come from the labels set in init; "cp" is parsed back
        // from the text written by String.valueOf(getCp()), and "rs" is copied from the passed
        // tanker.
        if (getIntent().getStringExtra("TankerNew") == null) {
            outTankerMap.put("reg", tv_Tanker_Vehicle_Name.getText().toString());
            outTankerMap.put("cp", Integer.valueOf(tv_Water_Tanker_Capacity.getText().toString()));
            outTankerMap.put("nm", tv_Water_Tanker_Vendor.getText().toString());
            outTankerMap.put("vId", vendorId);
            outTankerMap.put("tId", truckId);
            outTankerMap.put("rs",selectedTanker.getRs());

        }
        else {
            // TankerNew entries are marked "tmp" true, carry no "tId", and take "rs" from the
            // typed amount.
            outTankerMap.put("reg", et_VehicleNumber.getText().toString());
            outTankerMap.put("cp", Integer.valueOf(et_TankerCapacity.getText().toString()));
            outTankerMap.put("nm", et_VendorName.getText().toString().trim());
            outTankerMap.put("vId", vendorId);
            outTankerMap.put("tmp", true);
            outTankerMap.put("rs", Integer.valueOf(et_TankerAmount.getText().toString().trim()));
        }

        // "dt" is set only for new records, so a TankerOut save keeps its existing "dt".
        if (getIntent().getSerializableExtra("TankerOut") == null) {
            outTankerMap.put("dt", System.currentTimeMillis());
        }
        // "agg" is reset to false on every save.
        outTankerMap.put("agg", false);
        outTankerMap.put("devId", devId);

        // The staff map always carries the typed name. id is added only after a pick from the
        // list, a scan or NFC read, or a preload from the TankerOut record, and only while the
        // name is still the one that came with it.
        outTankerMap.put("p", new HashMap<String, String>() {{
            put("nm", at_staffView.getText().toString().trim());
            if (at_staffView.getTag(R.id.pId) != null && at_staffView.getText().toString().trim().equals(at_staffView.getTag())) {
                put("id", at_staffView.getTag(R.id.pId).toString());
            }
        }});
        if (!et_Water_Tanker_Note.getText().toString().trim().equals("")) {
            outTankerMap.put("rmk", et_Water_Tanker_Note.getText().toString());
        }
        // Storage folder for this record's images: <BizId>/<GroupId>/payCycle/wt/<id>.
        String storagePath = loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/payCycle/wt/" + id;
        FirebaseImagePath firebaseImagePath = new FirebaseImagePath(this);
        firebaseImagePath.open();
        // Custom field values are merged after the fixed keys, so a custom key with the same name
        // replaces the fixed value.
        outTankerMap.putAll(customFieldView.getCustomFieldData());
        List<RefTable> refTables = new ArrayList<>();
        // Custom images are linked back to the month node under payCycleHistory.
        RefTable table = new RefTable("payCycleHistory/" + bizKey + "/" + grpKey + "/wt/" + month + "/", false);
        refTables.add(table);
        outTankerMap.putAll(customFieldView.saveCustomImages(id, firebaseImagePath, storagePath, refTables));
        // Each main photo is queued with the record id, its timestamp key, local path and the year
        // and month strings.
        for (int i = 0; i < imgList.size(); i++) {
            ImagePath img = new ImagePath();
            img.setStoragePath(storagePath);
            img.setHisKey(id);
            img.setKey(imgList.get(i).getKey());
            img.setLocalPath(imgList.get(i).getVal());
            img.setYear(historyYear);
            img.setMonth(historyMonth);
            saveDataToSQLiteDatabase(img, firebaseImagePath, month);
        }
        // The local store is closed before the upload pass starts over the queued rows.
        firebaseImagePath.close();
        CommonMethods.uploadImages(this);
        // updateChildren merges the map into the record rather than replacing it; the screen
        // finishes without waiting for the write to complete.
        dbRef.child(id).updateChildren(outTankerMap);
        WaterTankerInOutActivity.this.finish();
    }
    /**
     * Queues one image row, then links it to the database node img/<image key> under the record,
     * where its URL is to be written.
     */
    private void saveDataToSQLiteDatabase(ImagePath imagePath, FirebaseImagePath firebaseImagePath,long date) {
        try {
            String path = "payCycleHistory/" + bizKey + "/" + grpKey + "/wt/" + date + "/" + imagePath.getHisKey() + "/img/" + imagePath.getKey();
            List<RefTable> refTables = new ArrayList<>();
            RefTable parent = new RefTable(path, false);
            refTables.add(parent);
            // A row id above zero means the insert succeeded; only then is the reference row
            // added, so a failed insert leaves no orphan link. Any exception is ignored and the
            // image is then not queued.
            long recId = firebaseImagePath.createEntry(imagePath);
            System.out.println("Inserted" + recId);
            if (recId > 0) {
                ImagePath record = new ImagePath();
                record.setRowId(recId + "");
                record.setDatabasePath(refTables);
                firebaseImagePath.createEntryRef(refTables, recId);
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Only prints the text as it changes; the state change is in afterTextChanged.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        System.out.println(charSequence);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        System.out.println(editable);
        // Emptying the vendor field forgets the earlier pick, forcing a new pick from the list.
        if (et_VendorName.getText().toString().trim().equals("")) {
            isVendorSelected = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        // The menu item's action view carries, as its tag, the index into customImages that this
        // menu acts on.
        View v = menuItem.getActionView();
        int index = (int) v.getTag();
        switch (menuItem.getItemId()) {
            case R.id.action_take_photo:
                // The index becomes the camera request code, which PhotoReceiver uses to find the
                // slot.
                dispatchTakePictureIntent(index);
                return true;
            case R.id.action_zoom_photo:
                CommonMethods.zoomImage(this, customImages.get(index).getPath());
                return true;
            // Removing resets the placeholder, deletes the local file and clears the path, so the
            // slot counts as empty.
            case R.id.action_remove:
                customImages.get(index).getImageView().setImageResource(R.drawable.add_photo);
                File file = new File(customImages.get(index).getPath());
                if (file.exists()) {
                    file.delete();
                }
                customImages.get(index).setPath(null);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering fails with IllegalArgumentException when the receiver is not registered,
        // either because no photo was started or its broadcast already unregistered it; that case
        // is ignored.
        super.onDestroy();
        try {
            if (photoReceiver != null) {
                unregisterReceiver(photoReceiver);
            }
        }
        catch (IllegalArgumentException e) {
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not a barcode scan, and those go
        // on to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                // A scan with contents is parsed into fields and looked up; empty contents, such
                // as a cancelled scan, only show a message.
                HashMap<String, String> map = CommonMethods.parseCode(result.getContents());
                updateStaffDetails(map);
            }
            else {
                Toast.makeText(getApplicationContext(), "No data received!", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void readNFCData(String decodeData) {
        // NFC data goes through the same parse and lookup as a scanned barcode.
        HashMap<String, String> map = CommonMethods.parseCode(decodeData);
        updateStaffDetails(map);
    }

    /**
     * Builds a tag in the form "android:switcher:<viewId>:<position>", e.g. viewId 5 and position
     * 2 give "android:switcher:5:2".
     */
    public String getTag(int viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }
    public class PhotoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing request code reads as 0, which is taken as custom image index 0.
            int requestCode = intent.getIntExtra("requestCode", 0);
            // Code 100 adds the main photo only when the broadcast path exists on disk, with the
            // current millis as its key.
            if (requestCode == 100) {
                if (intent.getStringExtra("path") != null) {
                    photoPath = intent.getStringExtra("path");
                    if (new File(intent.getStringExtra("path")).exists()) {
                        imgList.add(new ImagePath(System.currentTimeMillis() + "", photoPath));
                        imageAdapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(WaterTankerInOutActivity.this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else {
                try {
                    File imgFile = new File(new File(intent.getStringExtra("path")).getAbsolutePath());
                    // Any other code is a customImages index; its path is set to tempFile and a
                    // 200 by 200 bitmap of the file is shown in its image view once Glide has
                    // loaded it.
                    customImages.get(requestCode).setPath(tempFile);
                    Glide.with(context)
                            .load(imgFile)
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
                }
                catch (Exception ignored) {
                    Toast.makeText(WaterTankerInOutActivity.this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }
            }
            // Each camera launch registers the receiver once, so it is removed after the first
            // broadcast it handles.
            try {
                if (photoReceiver != null) {
                    unregisterReceiver(photoReceiver);
                }
            }
            catch (IllegalArgumentException e) {
            }
        }
    }
    public void updateStaffDetails(HashMap<String, String> map) {
        // A code that was not recognised gives no mobile to look up.
        if (map.get("mob") == null) {
            Toast.makeText(WaterTankerInOutActivity.this, "Invalid Code", Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseReference dbRef = PersistentDatabase.getDatabase().getReference("access").child(loginSp.getString("BizId", "")).child(loginSp.getString("GroupId", ""));
        dbRef.keepSynced(true);
        // The code's "seq" value, if any, is checked against the staff entry's "sNo".
        final String seqNo = map.get("seq");
        // Finds at most one access entry whose f/mob/val equals the scanned mobile.
        dbRef.orderByChild("f/mob/val")
                .equalTo(map.get("mob"))
                .limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot staff : dataSnapshot.getChildren()) {
                                // An entry with "sNo" needs a code whose seq matches it,
                                // case-insensitively, or the pass counts as expired; for example
                                // sNo "3" against seq "2" fails. An entry without "sNo" accepts
                                // any code.
                                if (seqNo == null && staff.hasChild("sNo") || seqNo != null && staff.hasChild("sNo") && !(staff.child("sNo").getValue().toString().equalsIgnoreCase(seqNo))) {
                                    Toast.makeText(WaterTankerInOutActivity.this, "Pass Expired...", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                if (staff.hasChild("f")) {
                                    if (staff.child("f").hasChild("nm")) {
                                        String name = staff.child("f").child("nm").child("val").getValue().toString();
                                        // Only entries with f/nm fill the staff field, using the
                                        // name under f/nm/val and the entry key.
                                        setScanDetails(name, staff.getKey());
                                    }
                                }
                            }
                        }
                        else {
                            Toast.makeText(WaterTankerInOutActivity.this, "Invalid Code", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }
    /**
     * Sets both tags so the save sends the id, and locks the field so the scanned name cannot be
     * edited; the clear icon is the way back to typing.
     */
    private void setScanDetails(String result, String key) {
        at_staffView.setText(result);
        at_staffView.setTag(R.id.pId, key);
        at_staffView.setTag(at_staffView.getText().toString().trim());
        at_staffView.setEnabled(false);
        iv_clear_staff.setVisibility(View.VISIBLE);
        iv_scan_staff.setVisibility(View.GONE);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With foreground dispatch active, NFC tag intents arrive here, and readNFC reports its
        // decoded text through readNFCData.
        if (nfcReaderWriter.isNFCAvailable()) {
            nfcReaderWriter.readNFC(intent, this);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch is stopped while paused and set up again in onResume, so tags reach
        // this screen only while it is in front.
        if (nfcReaderWriter.isNFCAvailable()) {
            nfcReaderWriter.stopForegroundDispatch(this, nfcReaderWriter.getNfcAdapter());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcReaderWriter.isNFCAvailable()) {
            nfcReaderWriter.setupForegroundDispatch(this);
        }
    }
}

/*
 * Shows one material movement record passed in the launching intent and lets the user record its
 * return or handover. initGUI builds the views and lists, then setData fills the form from the
 * record and setListners wires the receiver field and loads locations. Saving runs validate and
 * checkMat, then showConfirmationDialog writes the result under the material and materialLoc paths
 * of Firebase Realtime Database. Staff are added by typing, by a QR scan or by an NFC tag, and
 * both scan paths end in parseScannedData. Photos from CameraActivity arrive through
 * onActivityResult or PhotoReceiver, and local ones are queued in the FirebaseImagePath SQLite
 * store for upload.
 */
package versionx.entryTools.Activity.Material;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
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

import versionx.entryTools.Activity.MainActivity;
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
import versionx.entryTools.adapter.DialogMaterialAdapter;
import versionx.entryTools.adapter.ImageAdapter;
import versionx.entryTools.adapter.StaffEntriesAdapter;
import versionx.entryTools.adapter.StaffListAdapter;

/**
 * Implements View.OnClickListener for the camera and save icons, NFCAsyncTaskCompleteListner so
 * NFCReaderWriter can hand back tag text through readNFCData, and
 * PopupMenu.OnMenuItemClickListener for the zoom, retake and remove actions on custom image slots.
 */
public class MaterialOutDetails extends AppCompatActivity implements View.OnClickListener, NFCAsyncTaskCompleteListner,PopupMenu.OnMenuItemClickListener {

    /**
     * Built in initGUI with loginSp; onResume and onPause start and stop foreground dispatch
     * through it, and onNewIntent passes tag intents to it.
     */
    NFCReaderWriter nfcReaderWriter;

    /**
     * Both fields are looked up from R.id.recycler_view in initGUI, so they refer to the same
     * view; setData gives it the material item adapter.
     */
    RecyclerView matRecycleView, recycler_view;
    /**
     * Lists the extra staff held in staffId; the first staff member is shown in ed_drive_nm
     * instead.
     */
    private RecyclerView rv_staffEntries;

    LinearLayout out_mat_ll, staff_ll;
    ScrollView scrollViewOut;
    ImageView img_action_cam, img_action_save;
    ImageView iv_add;

    /**
     * These lists are handed to CustomFieldView in initGUI, which fills them; customImages is
     * later indexed by request code and popup position, so slot indexes must match that list.
     */
    private ArrayList<FieldInfo> dynamicFieldList;
    private ArrayList<ExtendedEditText> editTexts;
    private ArrayList<TextFieldBoxes> tbTexts;
    private ArrayList<TextFieldBoxes> tbAutoTexts;
    private ArrayList<ExtendedEditText> autoCompleteTextViews;
    private ArrayList<TextView> textViews;
    private CustomFieldView customFieldView;
    private ArrayList<CustomImage> customImages;

    private LinearLayout ll_customField;
    private DatabaseReference customFieldRef;

    /**
     * photoPath and materialImageFile belong to the main photo flow, while tempFile holds the path
     * of the latest custom-slot photo and is copied into the slot when its result arrives.
     */
    private File materialImageFile;
    private String photoPath;
    private String tempFile;
    /**
     * Request code for photos that go into the main image grid; any other code except the
     * scanner's is read as an index into customImages.
     */
    private static final int IMAGE_REQUEST_CODE = 1000;
    AppCompatEditText ed_material_nm, ed_gate_pass, ed_taken_by, ed_qty, ed_note;
    CheckBox radioReturnable, cb_partial;
    FrameLayout out_dtl_frameLayout;

    RecyclerView recycleList;

    SharedPreferences imgSp;
    Bitmap imageBitmap;
    ImageAdapter imageAdapter;
    ArrayList<ImagePath> imgList;

    /**
     * The record being shown, read from the "list" extra in setData; its key names every database
     * node and SQLite row this screen touches.
     */
    Vehicle inOutMaterialList;

    SharedPreferences loginSp;
    AutoCompleteTextView ed_loc;

    private AutoCompleteTextView ed_drive_nm;

    /**
     * Extra staff for the movement. setData moves its first entry into ed_drive_nm and removes it,
     * and getRetObject puts the current receiver back at index 0 before writing.
     */
    ArrayList<Staff> staffId;

    ArrayList<Vehicle> vehicleList;
    ArrayList<Material> materialList;
    ArrayList<Material> tempmaterialList;
    ArrayList<Material> materialItems;
    /**
     * Filled by the location read in setListners: locList takes every other location, currentLoc
     * takes the one whose key equals the stored locId. getSyncPath reads currentLoc.get(0).
     */
    ArrayList<LocationVendor> locList;
    private ArrayList<LocationVendor> currentLoc;

    /**
     * Suggestions for ed_drive_nm; onItemClick reads the picked key from it and getRetObject uses
     * it for a lookup by name.
     */
    private ArrayList<Base> staffList;
    DialogMaterialAdapter dialogMaterialAdapter;
    /**
     * Both reference materialLoc/<BizId>/<locId> with the suffix out or ret.
     */
    DatabaseReference inRef, retRef;

    PhotoReceiver photoReceiver;
    private StaffEntriesAdapter staffEntriesAdapter;
    private StaffListAdapter staffListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marterial_out_details);

        // An intent whose action is one of the three NFC discovery actions finishes this screen
        // and brings up MainActivity with CLEAR_TOP. initGUI, setData and setListners are skipped
        // on that path, so no other method here should be reached.
        if (getIntent() != null && getIntent().getAction() != null && (getIntent().getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || getIntent().getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED) || getIntent().getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED))){
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // The order matters: setData and setListners use the views, lists and adapters that
            // initGUI creates.
            initGUI();
            setData();
            setListners();
        }
    }

    /**
     * Binds every view, creates the empty lists and adapters, and builds the database references
     * from the BizId, locId and GroupId values in LoginSp.
     */
    private void initGUI() {
        photoReceiver = new PhotoReceiver();
        // Keeps the soft keyboard closed when the form first opens, even though it contains edit
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imgSp = getSharedPreferences("ImageSp", Context.MODE_PRIVATE);

        ed_loc = findViewById(R.id.ed_location);
        ed_qty = findViewById(R.id.ed_qty);
        out_mat_ll = findViewById(R.id.mat_ll);
        cb_partial = findViewById(R.id.out_cb_partial);
        ed_note = findViewById(R.id.out_ed_note);
        ed_gate_pass = findViewById(R.id.ed_gate_pass);
        ed_taken_by = findViewById(R.id.ed_out_takenBy);
        recycler_view = findViewById(R.id.recycler_view);
        radioReturnable = findViewById(R.id.radio_returnable);
        vehicleList = new ArrayList<>();

        materialList = new ArrayList<>();
        materialList = new ArrayList<>();

        ed_material_nm = findViewById(R.id.ed_material_nm);
        matRecycleView = findViewById(R.id.recycler_view);
        iv_add = findViewById(R.id.iv_add);

        img_action_cam = findViewById(R.id.img_out_dtl_action_camera);
        img_action_save = findViewById(R.id.img_out_dtl_action_save);
        out_dtl_frameLayout = findViewById(R.id.out_dtl_frameLayout);
        img_action_save.setOnClickListener(this);
        img_action_cam.setOnClickListener(this);

        tempmaterialList = new ArrayList<>();
        materialItems = new ArrayList<>();
        locList = new ArrayList<>();
        currentLoc = new ArrayList<>();

        ed_drive_nm = findViewById(R.id.out_dtl_ed_receiver_nm);
        loginSp = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);

        scrollViewOut = findViewById(R.id.scrollViewOut);
        imgList = new ArrayList<>();

        recycleList = findViewById(R.id.recycleList);
        // Photos are shown in a four-column grid.
        recycleList.setLayoutManager(new GridLayoutManager(this, 4));
        staffId = new ArrayList<>();

        // A placeholder adapter; setData replaces it with one that knows the record key, sync id
        // and module name.
        imageAdapter = new ImageAdapter(this, imgList);
        recycleList.setAdapter(imageAdapter);
        // With BizId "b1" and locId "l1" these become materialLoc/b1/l1/out and
        // materialLoc/b1/l1/ret; missing values give empty segments.
        inRef = PersistentDatabase.getDatabase().getReference("materialLoc/" + loginSp.getString("BizId", "") + "/" +
                loginSp.getString("locId", "") + "/out");
        retRef = PersistentDatabase.getDatabase().getReference("materialLoc/" + loginSp.getString("BizId", "") + "/" +
                loginSp.getString("locId", "") + "/ret");

        // Also receives loginSp, so tag reading can use the stored login values.
        nfcReaderWriter = new NFCReaderWriter(this, loginSp);

        ll_customField = findViewById(R.id.ll_materialOutDtl_customFields);

        dynamicFieldList = new ArrayList<>();
        editTexts = new ArrayList<>();
        tbTexts = new ArrayList<>();
        tbAutoTexts = new ArrayList<>();

        autoCompleteTextViews = new ArrayList<>();
        textViews = new ArrayList<>();
        customImages = new ArrayList<>();
        // CustomFieldView adds the custom field widgets to ll_customField and fills the lists
        // passed in; "material" names the module for it.
        customFieldView = new CustomFieldView(this, ll_customField,
                dynamicFieldList, editTexts, tbTexts, tbAutoTexts, autoCompleteTextViews, customImages,
                textViews, "material", null);

        staffList = new ArrayList<>();
        // The last argument and the dropdown layout are StaffListAdapter settings whose effect is
        // defined in that class.
        staffListAdapter = new StaffListAdapter(this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, staffList, true);
        ed_drive_nm.setAdapter(staffListAdapter);

        rv_staffEntries = findViewById(R.id.rv_material_outDtl_staffEntries);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv_staffEntries.setLayoutManager(layoutManager);
        rv_staffEntries.setHasFixedSize(false);
        // The edit extra is passed through so the adapter can act on whether the entry is being
        // edited.
        staffEntriesAdapter = new StaffEntriesAdapter(staffId, getIntent().getBooleanExtra("edit", false));
        rv_staffEntries.setAdapter(staffEntriesAdapter);

        // With BizId "b1" and GroupId "g1" the custom field definitions come from
        // field/b1/g1/mods/material/out.
        customFieldRef = PersistentDatabase.getDatabase().getReference("field").child(loginSp.getString("BizId", ""))
                .child(loginSp.getString("GroupId", "")).child("mods").child("material").child("out");
    }

    /**
     * Adds the scan icon, selection and typing handlers to the receiver field, then starts a
     * one-time read of all locations of the business.
     */
    private void setListners() {
        ed_drive_nm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch clears the "Can't be empty" error left by validate.
                ed_drive_nm.setError(null);
                // getCompoundDrawables returns left, top, right and bottom in that order, so index
                // 2 is the right-hand icon.
                final int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as a tap on the icon when its raw x is at least the view's
                    // right edge minus the icon width; with right 1000 and width 48, x from 952
                    // starts a scan.
                    if(ed_drive_nm.getCompoundDrawables()[DRAWABLE_RIGHT] != null && event.getRawX() >= (ed_drive_nm.getRight() - ed_drive_nm.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        IntentIntegrator integrator = new IntentIntegrator(MaterialOutDetails.this);
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                        integrator.setPrompt("Scan a QR Code");
                        integrator.setCameraId(0);
                        // The scan result comes back to onActivityResult under
                        // IntentIntegrator.REQUEST_CODE and goes on to parseScannedData.
                        integrator.initiateScan();
                        // Returning true consumes the touch so the field does not also take focus
                        // or open suggestions.
                        return true;
                    }
                }
                return false;
            }
        });

        ed_drive_nm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen staff key is kept on the view under R.id.pId; getRetObject prefers it
                // to a lookup by name.
                ed_drive_nm.setTag(R.id.pId, staffList.get(position).getKey());
            }
        });
        ed_drive_nm.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Picking a suggestion replaces the text while completion is running, so this
                // return keeps the key just chosen; any other edit drops it below.
                if(ed_drive_nm.isPerformingCompletion())
                    return;
                // Typed text no longer matches a picked entry, so getRetObject falls back to
                // finding the id by name.
                ed_drive_nm.setTag(R.id.pId, null);
            }
        });

        // The read is asynchronous and runs once, so locList and currentLoc stay empty until it
        // returns; getSyncPath for a transfer record depends on it having finished.
        PersistentDatabase.getDatabase().getReference("materialLoc/" + loginSp.getString("BizId", ""))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        locList.clear();
                        for (DataSnapshot loc : dataSnapshot.getChildren()) {
                            LocationVendor loc1 = loc.getValue(LocationVendor.class);
                            // The database key is not part of the stored value, so it is copied
                            // onto the object by hand.
                            loc1.setKey(loc.getKey());

                            // gId is read separately and set only when the child exists.
                            if (loc.hasChild("gId"))
                                loc1.setgId(loc.child("gId").getValue(String.class));

                            // Only the entry for the logged-in location goes to currentLoc, so
                            // currentLoc normally holds one item.
                            if (!loc1.getKey().equals(loginSp.getString("locId", ""))) {
                                locList.add(loc1);
                            } else
                                currentLoc.add(loc1);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Fills the form from the record. The type extra chooses between the out and returnable-in
     * layouts, and the edit extra decides which fields stay editable and whether saving is
     * offered.
     */
    private void setData() {
        // The "list" extra must hold a Vehicle; the lines below dereference it without a null
        // check.
        inOutMaterialList = (Vehicle) getIntent().getSerializableExtra("list");

        imgList.clear();
        imageAdapter = new ImageAdapter(this, imgList, true, inOutMaterialList.getKey(), inOutMaterialList.getSyncId(), "material");
        recycleList.setAdapter(imageAdapter);
        // Both branches call getImage, so photos stored in the record come first and photos still
        // waiting in the local SQLite store follow.
        if (inOutMaterialList.getImgList() != null) {
            imgList.addAll(inOutMaterialList.getImgList());
            getImage(inOutMaterialList.getKey(), imgList);
        } else
            getImage(inOutMaterialList.getKey(), imgList);

        imageAdapter.notifyDataSetChanged();

        // When the record has items, the list is shown and the whole-entry partial checkbox is
        // hidden; without items the checkbox is the only way to mark the entry partial.
        if (inOutMaterialList.getMaterialArrayList() != null && inOutMaterialList.getMaterialArrayList().size() > 0) {
            materialItems.addAll(inOutMaterialList.getMaterialArrayList());
            // The adapter gets the same list object, so changes made in it show up in
            // materialItems, which isReceivedOrPartial, checkMat and the save read.
            dialogMaterialAdapter = new DialogMaterialAdapter(this, materialItems, getIntent().getStringExtra("type"), getIntent().getBooleanExtra("edit", false));
            matRecycleView.setLayoutManager(new LinearLayoutManager(this));
            matRecycleView.setAdapter(dialogMaterialAdapter);
            cb_partial.setVisibility(View.GONE);
            dialogMaterialAdapter.notifyDataSetChanged();
        } else
            cb_partial.setVisibility(View.VISIBLE);

        // For an "out" record the fixed location is the destination, otherwise the origin; the
        // field is locked only when the record has a value for it.
        if (getIntent().getStringExtra("type").equals("out")) {
            cb_partial.setVisibility(View.GONE);
            getSupportActionBar().setTitle("OUT");
            if (inOutMaterialList.getToLoc() != null) {
                ed_loc.setText(inOutMaterialList.getToLoc());
                ed_loc.setEnabled(false);
            }
        } else {
            getSupportActionBar().setTitle("RETURNABLE IN");
            if (inOutMaterialList.getFrLoc() != null) {
                ed_loc.setText(inOutMaterialList.getFrLoc());
                ed_loc.setEnabled(false);
            }

        }

        // && binds tighter than ||, so the act test of 5 or 2 applies only to inRet and outRet; an
        // edit, or type "out", is enough by itself. For type inRet with act 3 and no edit, the
        // block is skipped.
        if (getIntent().getBooleanExtra("edit", false) || getIntent().getStringExtra("type").equals("out") ||
                (getIntent().getStringExtra("type").equals("inRet") || getIntent().getStringExtra("type").equals("outRet"))
                        && (inOutMaterialList.getAct() == 5 || inOutMaterialList.getAct() == 2)) {

            if (inOutMaterialList.getGivenTo() != null) {
                ed_taken_by.setText(inOutMaterialList.getGivenTo());
                // The fields are filled for viewing and stay enabled only while editing.
                ed_taken_by.setEnabled(getIntent().getBooleanExtra("edit", false));
            }
            if (inOutMaterialList.getGpn() != null) {
                ed_gate_pass.setText(inOutMaterialList.getGpn());
                ed_gate_pass.setEnabled(getIntent().getBooleanExtra("edit", false));
                ed_gate_pass.setFocusable(getIntent().getBooleanExtra("edit", false));
            }
            if (inOutMaterialList.getNote() != null)
                ed_note.setText(inOutMaterialList.getNote());

            cb_partial.setVisibility(View.GONE);
            // While editing a record without items the partial checkbox is shown again, and its
            // state comes from act 3 on the line below.
            if (inOutMaterialList.getMaterialArrayList() == null || inOutMaterialList.getMaterialArrayList().size() == 0) {
                if (getIntent().getBooleanExtra("edit", false))
                    cb_partial.setVisibility(View.VISIBLE);
            }
            cb_partial.setChecked(inOutMaterialList.getAct() == 3);
            ed_note.setEnabled(getIntent().getBooleanExtra("edit", false));

            // Return staff are preferred; otherwise the original staff list is used and must not
            // be null.
            if (inOutMaterialList.getRetStaffArrayList() != null)
                staffId.addAll(inOutMaterialList.getRetStaffArrayList());
            else
                staffId.addAll(inOutMaterialList.getStaffArrayList());

            // The first staff member fills the receiver field, and its id goes into the pId tag,
            // so an unchanged save keeps the stored id.
            if (staffId.size() > 0) {
                ed_drive_nm.setText(staffId.get(0).getNm());
                ed_drive_nm.setTag(R.id.pId, staffId.get(0).getId());
                ed_drive_nm.setEnabled(getIntent().getBooleanExtra("edit", false));
                // Removing it leaves only the extra staff in the list; getRetObject inserts the
                // current receiver back at index 0.
                staffId.remove(0);
            }
            staffEntriesAdapter.notifyDataSetChanged();
        }

        radioReturnable.setVisibility(View.GONE);
        // The frame, save and camera icons show when editing, or when act is neither 2 nor 5 and
        // type is not "out". For inRet with act 2 and no edit they are hidden, and the scan icon
        // is cleared from the receiver field.
        if (getIntent().getBooleanExtra("edit", false) || !(inOutMaterialList.getAct() == 2 ||
                inOutMaterialList.getAct() == 5 || getIntent().getStringExtra("type").equals("out"))) {
            out_dtl_frameLayout.setVisibility(View.VISIBLE);
            img_action_save.setVisibility(View.VISIBLE);
            img_action_cam.setVisibility(View.VISIBLE);
        } else {
            img_action_save.setVisibility(View.GONE);
            img_action_cam.setVisibility(View.GONE);
            out_dtl_frameLayout.setVisibility(View.GONE);
            ed_drive_nm.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The custom fields are drawn from the definitions at customFieldRef and filled with the
        // record's stored values; the edit flag is passed along.
        customFieldView.getCustomFields(this, inOutMaterialList.getCustomFields(), inOutMaterialList.getKey(),
                customFieldRef, getIntent().getBooleanExtra("edit", false));
    }

    /**
     * Adds to the given list a new ImagePath(key, val) for each SQLite row stored under hisid; the
     * store is opened and closed within the call.
     */
    private void getImage(String hisid, ArrayList<ImagePath> imgList) {

        FirebaseImagePath imageDb = new FirebaseImagePath(getApplicationContext());
        imageDb.open();
        ArrayList<ImagePath> imgRowData = imageDb.getAllImage(hisid);
        if (imgRowData.size() != 0) {
            for (int i = 0; imgRowData.size() > i; i++) {
                imgList.add(new ImagePath(imgRowData.get(i).getKey(), imgRowData.get(i).getVal()));
            }
        }
        imageDb.close();
    }

    /**
     * Returns an absolute path under the app's private files directory, creating the folders on
     * first use; for "123.jpg" it is <filesDir>/EntryTools/Images/123.jpg. The file itself is not
     * created.
     */
    public String createFileFolder(String fileName) {
        File folder = new File(this.getApplicationContext().getFilesDir() + File.separator + "EntryTools" + File.separator + "Images");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, fileName);
        return file.getAbsolutePath();
    }

    /**
     * Computes the record's new a value: 3 when any item has a equal to 1 or 4, or the partial box
     * is checked; otherwise 5 for type inRet and 2 for every other type. Items with a values [2,
     * 1] give 3.
     */
    private int isReceivedOrPartial() {
        for (int i = 0; i < materialItems.size(); i++) {
            if (materialItems.get(i).getA() == 1 || materialItems.get(i).getA() == 4)
                return 3;

        }
        if (cb_partial.isChecked())
            return 3;
        // Reached only when the result is not 3, and each such call asks Firestore to delete the
        // record's alert; showConfirmationDialog calls this method twice.
        removeAlert(inOutMaterialList.getKey());
        return getIntent().getStringExtra("type").equals("inRet") ? 5 : 2;
    }

    /**
     * Checks gate pass, receiver and given-to, in that order, and returns one flag for each. All
     * three are checked every time, so every empty field shows its error at once.
     */
    private boolean[] validate() {
        boolean[] b = new boolean[3];

        if (TextUtils.isEmpty(ed_gate_pass.getText().toString().trim())) {
            ed_gate_pass.setError("Can't be empty");
            b[0] = false;
        } else {
            ed_gate_pass.setError(null);
            b[0] = true;
        }

        if (TextUtils.isEmpty(ed_drive_nm.getText().toString().trim())) {
            ed_drive_nm.setError("Can't be empty");
            b[1] = false;
        } else {
            ed_drive_nm.setError(null);
            b[1] = true;
        }

        if (TextUtils.isEmpty(ed_taken_by.getText().toString().trim())) {
            ed_taken_by.setError("Can't be empty");
            b[2] = false;
        } else {
            ed_taken_by.setError(null);
            b[2] = true;
        }
        return b;
    }

    /**
     * For a record of type "tra" with a toId, looks up the sync path for that destination in the
     * current location's syncP map; for example toId "l2" and map {l2: "p9"} give "p9". Any other
     * record uses the stored locId. The transfer case needs currentLoc to be filled.
     */
    private String getSyncPath() {
        return (inOutMaterialList.getToId() != null && !inOutMaterialList.getToId().equals(null))
                && inOutMaterialList.getType().equals("tra") ? currentLoc.get(0).getSyncP().get(inOutMaterialList.getToId())
                : loginSp.getString("locId", "");
    }

    /**
     * Asks for confirmation, then writes the return: the ret data, optional rDate entries, item
     * and entry a values, the materialLoc ret marker, queued photos and custom field values, all
     * under the record's sync node. It then starts the upload and leaves the screen.
     */
    private void showConfirmationDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Material Out Entry")
                .setMessage("Are you sure?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A stored return date is reused when editing so the existing rDate entry
                        // is written again; otherwise the current time is used.
                        long dt = getIntent().getBooleanExtra("edit", false)
                                && inOutMaterialList.getRdt() != 0 ? inOutMaterialList.getRdt() : System.currentTimeMillis();

                        DatabaseReference ref = PersistentDatabase.getDatabase().getReference
                                ("material/" + loginSp.getString("BizId", "") +
                                        "/sync/" + getSyncPath() + "/" + inOutMaterialList.getKey());
                        // This read runs asynchronously and finishes after the writes below have
                        // been issued. When the sync node exists, the matching entry in its month
                        // bucket gets either an e flag or a new dt.
                        ref.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (dataSnapshot.exists()) {
                                    Map<String, Object> eMap = new HashMap<>();
                                    if (getIntent().hasExtra("editing") && getIntent().getBooleanExtra("editing", false))
                                        eMap.put("e", true);
                                    else
                                        eMap.put("dt", System.currentTimeMillis());

                                    // The month bucket name comes from CommonMethods.getOnlyMonth
                                    // applied to the stored dt, which must be present because it
                                    // is unboxed from Long.
                                    PersistentDatabase.getDatabase().getReference("material").child(loginSp.getString("BizId", "")).
                                            child("" + CommonMethods.getOnlyMonth(dataSnapshot.child("dt").getValue(Long.class))).
                                            child(inOutMaterialList.getKey()).
                                            updateChildren(eMap);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                        if (getIntent().hasExtra("editing") && getIntent().getBooleanExtra("editing", false)) {
                            ref.child("e").setValue(true);
                        }

                        // getRetObject inserts the current receiver at index 0 of staffId, so the
                        // same list object is written under p.
                        Map<String, Object> map = getRetObject(dt);
                        ref.child("ret").updateChildren(map);
                        // With a value of 3, or a record already at act 3, the return data is also
                        // kept under rDate keyed by dt, with the extra staff under sId when there
                        // are any.
                        if (isReceivedOrPartial() == 3 || inOutMaterialList.getAct() == 3) {
                            if (!staffId.isEmpty())
                                map.put("sId", staffId);
                            ref.child("rDate").child("" + dt).updateChildren(map);
                        }

                        if (getIntent().getBooleanExtra("edit", false) && inOutMaterialList.getRdt() != 0)
                            ref.child("rDate").child("" + dt).updateChildren(map);

                        // Each item's a is written by its index; dt is stamped only on items not
                        // already received whose a is 2 or 5, so earlier return times are kept.
                        for (int i = 0; i < materialItems.size(); i++) {
                            ref.child("mat").child("" + i).child("a").setValue(materialItems.get(i).getA());
                            if (!materialItems.get(i).isAlreadyReceived()) {
                                if (materialItems.get(i).getA() == 2 ||
                                        materialItems.get(i).getA() == 5) {
                                        ref.child("mat").child("" + i).child("dt").setValue(dt);
                                }
                            }

                        }
                        // Runs isReceivedOrPartial a second time, so the alert removal there may
                        // be requested again.
                        ref.child("a").setValue(isReceivedOrPartial());


                        // This local reference hides the retRef field. It marks the record under
                        // ret at the sync path with the current time and the path, plus e when
                        // editing.
                        DatabaseReference retRef = PersistentDatabase.getDatabase().getReference
                                ("materialLoc/" + loginSp.getString("BizId", "") + "/" + getSyncPath());
                        Map<String, Object> locMap = new HashMap<>();
                        HashMap<String, Object> child = new HashMap<>();
                        child.put("dt", System.currentTimeMillis());
                        child.put("p", getSyncPath());
                        if (getIntent().hasExtra("editing") && getIntent().getBooleanExtra("editing", false))
                            child.put("e", true);
                        locMap.put("ret/" + inOutMaterialList.getKey(), child);
                        retRef.updateChildren(locMap);
                        // With BizId "b1" and key "k1" storage files go under b1/material/k1/, and
                        // database image paths start at material/b1/sync/<syncPath>/.
                        String storagePath = loginSp.getString("BizId", "") + "/" + "material" + "/" +
                                inOutMaterialList.getKey() + "/";
                        String dbImagePath = "material/" + loginSp.getString("BizId", "") + "/sync/" + getSyncPath() + "/";
                        FirebaseImagePath imageSqlite = new FirebaseImagePath(getApplicationContext());
                        imageSqlite.open();
                        for (int i = 0; i < imgList.size(); i++) {
                            ImagePath imagePath = new ImagePath();
                            List<RefTable> databasePath = new ArrayList<>();
                            // only local images still need to be queued for upload
                            if (!imgList.get(i).getVal().contains("http")) {
                                imagePath.setStoragePath(storagePath);
                                imagePath.setHisKey(inOutMaterialList.getKey());
                                imagePath.setKey(imgList.get(i).getKey());
                                imagePath.setLocalPath(imgList.get(i).getVal());

                                // Three reference paths are stored with each queued photo: the img
                                // node under the sync record, the img node in the record's month
                                // bucket, and the dt node of the materialLoc ret marker; the
                                // RefTable flags are passed as given.
                                String sync = dbImagePath + "/" + imagePath.getHisKey() + "/img/" + imagePath.getKey();
                                databasePath.add(new RefTable(sync, false));
                                String copyFrom = "material" + "/" + loginSp.getString("BizId", "") + "/"
                                        + CommonMethods.getOnlyMonth(inOutMaterialList.getDt()) + "/" + imagePath.getHisKey() + "/img/" + imagePath.getKey();
                                databasePath.add(new RefTable(copyFrom, true));

                                String copyTo = "materialLoc/" + loginSp.getString("BizId", "") + "/" + getSyncPath()
                                        + "/ret/" + imagePath.getHisKey() + "/dt/";
                                databasePath.add(new RefTable(copyTo, false, true));
                                saveDataToSQLiteDatabase(imagePath, imageSqlite, databasePath);

                            }
                        }
                        // Custom field values and the paths returned for custom images are merged
                        // into one update on the sync node.
                        HashMap<String, Object> customValu = new HashMap<>();
                        customValu.putAll(customFieldView.getCustomFieldData());
                        List<RefTable> databasePath = new ArrayList<>();
                        databasePath.add(new RefTable(dbImagePath, false));
                        customValu.putAll(customFieldView.saveCustomImages(inOutMaterialList.getKey(), imageSqlite,
                                storagePath, databasePath));
                        ref.updateChildren(customValu);
                        // The SQLite store stays open until the custom images have also been
                        // queued.
                        imageSqlite.close();

                        // Starts the upload of the queued rows, then reports success and leaves
                        // without waiting for any database write.
                        CommonMethods.uploadImages(MaterialOutDetails.this);
                        CommonMethods.showToast(MaterialOutDetails.this, "Successfully updated!", Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Builds the return data: gvn from the given-to field, p as the staff list, rmks, dt and gpn.
     * The receiver id comes from the pId tag when a suggestion or stored id is set, otherwise from
     * a lookup by name in staffList.
     */
    private HashMap<String, Object> getRetObject(long dt) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("gvn", ed_taken_by.getText().toString());

        Staff staff = new Staff();

        staff.setNm(ed_drive_nm.getText().toString());
        if(ed_drive_nm.getTag(R.id.pId) == null)
            staff.setId(staff.getStaffId(staffList, ed_drive_nm.getText().toString()));
        else
            staff.setId(ed_drive_nm.getTag(R.id.pId).toString());
        // Inserting at index 0 changes staffId itself, so each call adds one more entry.
        staffId.add(0, staff);
        map.put("p", staffId);

        map.put("rmks", ed_note.getText().toString());
        map.put("dt", dt);
        map.put("gpn", ed_gate_pass.getText().toString());
        return map;
    }

    /**
     * Inserts the photo row and, when the returned row id is positive, stores its reference paths
     * against that id. Failures are printed and not rethrown, so one bad photo does not stop the
     * loop that calls this.
     */
    private void saveDataToSQLiteDatabase(ImagePath imagePath, FirebaseImagePath imageSqlite, List<RefTable> databasePath) {
        try {
            long rowId = imageSqlite.createEntry(imagePath);
            System.out.println("Inserted" + rowId);
            if (rowId > 0) {
                ImagePath path = new ImagePath();
                path.setRowId(rowId + "");
                path.setDatabasePath(databasePath);
                imageSqlite.createEntryRef(databasePath, rowId);
            }
        } catch (Exception w) {
            String error = w.toString();
            System.out.println("MaterialOutDetails  Error  " + error);
        }
    }

    /**
     * The close item is hidden for intents carrying editing or new, while the record still has
     * rows in the local image store, or for a "tra" record at act 2. Any exception leaves the item
     * as the menu file defines it, and true keeps the menu shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.in_out_menu, menu);
            FirebaseImagePath imageDb = new FirebaseImagePath(getApplicationContext());
            imageDb.open();
            MenuItem close = menu.findItem(R.id.action_close);
            if ((getIntent() != null && (getIntent().hasExtra("editing") || getIntent().hasExtra("new"))) ||
                    imageDb.getRowData(inOutMaterialList.getKey()).size() != 0 /*non-zero means image is not uploaded yet*/
                    || (inOutMaterialList.getAct() == 2 && inOutMaterialList.getType().equalsIgnoreCase("tra")))
                close.setVisible(false);
            else
                close.setVisible(true);
            imageDb.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Both scan paths end here. Text starting with "#ST|" is split on "|", with the mobile number
     * in field 1 and an optional serial in field 2; "#ST|9000|7" gives mobile "9000" and serial
     * "7". Other text is passed to CommonMethods.decryptData and its result is split the same way.
     */
    private void parseScannedData(String scanData, final Context context) {

        if (scanData != null) {
            String mobVal = null, sNo = null;
            if (scanData.startsWith("#ST|")) {
                String[] stData = scanData.split("\\|");
                mobVal = stData[1];
                if (stData.length > 2)
                    sNo = stData[2];
            } else {
                String decryptedData = CommonMethods.decryptData(scanData);
                if (decryptedData != null) {
                    String[] dt = decryptedData.split("\\|");
                    mobVal = dt[1];
                    if (dt.length > 2)
                        sNo = dt[2];
                }
            }

            // A code that is not a pass and does not decrypt gives no mobile to look up.
            if (mobVal == null) {
                CommonMethods.showToast(context, "Invalid Record!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Access records of the business and group are searched by the mobile value stored at
            // f/mob/val.
            DatabaseReference ref = PersistentDatabase.getDatabase().getReference("access/" +
                    loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", ""));
            Query query = ref.orderByChild("f/mob/val").equalTo(mobVal);
            // keepSynced keeps this node cached on the device through PersistentDatabase.
            ref.keepSynced(true);
            final String finalSNo = sNo;
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {
                        for (DataSnapshot data : dataSnapshot.getChildren()) {

                            // Only records whose act child is true are used; the act child must
                            // exist, because getValue is called on it.
                            if (data.child("act").getValue().equals(true)) {
                                // The pass counts as expired when the record has a serial and
                                // either none was scanned or the scanned one differs, ignoring
                                // case. A record without a serial accepts any scan.
                                if (finalSNo == null && data.hasChild("sNo") ||
                                        (finalSNo != null && data.hasChild("sNo") &&
                                                !data.child("sNo").getValue().toString().equalsIgnoreCase(finalSNo))) {

                                    Toast.makeText(MaterialOutDetails.this, "Pass Expired...", Toast.LENGTH_LONG).show();
                                    // This return also ends the loop, so later matches for the
                                    // same mobile are not checked.
                                    return;
                                } else {

                                    Date d2 = null;
                                    Date d1 = null;
                                    // A vtd date before today's date, as given by
                                    // CommonMethods.getTodaysDate, rejects the pass; a vtd equal
                                    // to or after it, or no vtd, accepts it.
                                    if (data.hasChild("vtd")) {
                                        Calendar calendar = Calendar.getInstance();
                                        CommonMethods commonMethods = new CommonMethods();
                                        d2 = commonMethods.getTodaysDate().getTime();
                                        calendar.setTimeInMillis(data.child("vtd").getValue(Long.class));
                                        d1 = calendar.getTime();
                                    }
                                    if (d1 != null && (d1.after(d2) || d1.equals(d2)) || !data.hasChild("vtd")) {
                                        Staff syncList = new Staff();
                                        syncList.setId(data.getKey());
                                        if (data.hasChild("f") && data.child("f").hasChild("nm"))
                                            syncList.setNm(data.child("f").child("nm").child("val").getValue(String.class));

                                        // The first accepted person fills the empty receiver
                                        // field; later ones join staffId unless the name matches
                                        // the receiver or staffId already contains them, as
                                        // decided by Staff.equals.
                                        if (ed_drive_nm.getText().toString().trim().isEmpty())
                                            ed_drive_nm.setText(syncList.getNm());
                                        else {
                                            if (!ed_drive_nm.getText().toString().equalsIgnoreCase(syncList.getNm())
                                                    && !staffId.contains(syncList)) {
                                                staffId.add(syncList);
                                                staffEntriesAdapter.notifyDataSetChanged();
                                            } else
                                                CommonMethods.showToast(context, "Already added", Toast.LENGTH_SHORT).show();
                                        }
                                    } else
                                        CommonMethods.showToast(context, "Pass Expired!", Toast.LENGTH_SHORT).show();
                                }

                            } else
                                CommonMethods.showToast(context, "Record not found", Toast.LENGTH_SHORT).show();
                        }
                    } else
                        CommonMethods.showToast(context, "Record Not Found", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        } else
            CommonMethods.showToast(context, "Invalid Record!", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch sends tags to this screen while it is visible; onPause undoes it, so
        // the two calls must stay paired.
        if (nfcReaderWriter.isNFCAvailable()) {
            nfcReaderWriter.setupForegroundDispatch(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcReaderWriter.isNFCAvailable())
            nfcReaderWriter.stopForegroundDispatch(this, nfcReaderWriter.getNfcAdapter());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tag intent arriving while the screen is open is read by NFCReaderWriter, which calls
        // readNFCData with the text it finds.
        if (nfcReaderWriter.isNFCAvailable())
            nfcReaderWriter.readNFC(intent, this);
    }

    @Override
    public void readNFCData(@Nullable String scanData) {
        if (scanData != null) {
            parseScannedData(scanData, this);
        }
    }

    /**
     * Returns true when there are no items, or when at least one item has a not equal to 1 or 4
     * and is either not already received or the screen is in edit mode. Otherwise it shows a toast
     * and returns false. Without edit, items [received with a 2, new with a 1] give false.
     */
    private boolean checkMat(){
        ArrayList<Boolean> isValid = new ArrayList<>();
        boolean isEdit = getIntent().getBooleanExtra("edit", false);
        if (materialItems.size() > 0) {
            for (int i = 0; i < materialItems.size(); i++) {
                if ((isEdit || !materialItems.get(i).isAlreadyReceived()) && (!(materialItems.get(i).getA() == 1
                        || materialItems.get(i).getA() == 4)))
                    isValid.add(true);
                else isValid.add(false);
            }
            if (isValid.contains(true))
                return true;
            else {
                CommonMethods.showToast(MaterialOutDetails.this,
                        "Please select atleast one material!", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_out_dtl_action_camera:
                dispatchTakePictureIntent(IMAGE_REQUEST_CODE);
                break;
            case R.id.img_out_dtl_action_save:
                // validate runs first so all three errors are shown, and checkMat runs only when
                // all three pass because && stops at the first false.
                boolean[] b = validate();
                if (b[0] && b[1] && b[2] && checkMat())
                    showConfirmationDialog(this);
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The value 2 is InputMethodManager.HIDE_NOT_ALWAYS; the keyboard is hidden
                    // whether or not the dialog opens.
                    imm.hideSoftInputFromWindow(img_action_save.getWindowToken(), 2);
                } catch (Exception e) {

                }
                break;
        }

    }

    /**
     * Registers PhotoReceiver for the photo broadcast, not exported, before each capture; the
     * receiver unregisters itself after one broadcast, so each capture needs this call again. The
     * request code chooses where the path is kept: photoPath for the grid, tempFile for a custom
     * slot.
     */
    private void dispatchTakePictureIntent(int requestCode) {
        IntentFilter intentFilter = new IntentFilter("in.versionx.entryTools.PHOTO_TAKEN");
        registerReceiver(photoReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        Intent takePictureIntent = new Intent(getApplicationContext(), CameraActivity.class);
        if (requestCode == IMAGE_REQUEST_CODE) {
            // File names are the current time in milliseconds plus ".jpg", so two captures in the
            // same millisecond would share a path.
            photoPath = createFileFolder(new Date().getTime() + ".jpg");
            materialImageFile = new File(photoPath);
            takePictureIntent.putExtra("path", photoPath);
        } else {
            tempFile = createFileFolder(new Date().getTime() + ".jpg");
            takePictureIntent.putExtra("path", tempFile);
        }

        takePictureIntent.putExtra("requestCode", requestCode);
        startActivityForResult(takePictureIntent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is dropped; the error toast shows only when there is no
        // data and the user did not cancel.
        if (resultCode != RESULT_OK) {
            if (data == null && resultCode != RESULT_CANCELED)
                Toast.makeText(MaterialOutDetails.this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
            return;
        }

        if (requestCode == IMAGE_REQUEST_CODE) {
            if (data.getStringExtra("path") != null) {
                photoPath = data.getStringExtra("path");
                if (new File(data.getStringExtra("path")).exists()) {
                    // The photo is keyed by the current time in milliseconds and joins the grid
                    // only when the file really exists.
                    imgList.add(new ImagePath(System.currentTimeMillis() + "", photoPath.toString()));
                    imageAdapter.notifyDataSetChanged();
                } else
                    Toast.makeText(getApplicationContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE)
        {
            // parseActivityResult can return a result whose contents are null, and
            // parseScannedData then shows "Invalid Record!".
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null)
                parseScannedData(result.getContents(), this);
            else
                Toast.makeText(MaterialOutDetails.this, "No scan data received!", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Any other request code is a custom image slot index from onMenuItemClick; the
                // slot stores tempFile, and a 200 by 200 bitmap is loaded into its view once Glide
                // has it.
                File imgFile = new File(new File(data.getStringExtra("path")).getAbsolutePath());
                customImages.get(requestCode).setPath(tempFile);
                Glide.with(this)
                        .load(imgFile)
                        .asBitmap()
                        .fitCenter()
                        .override(200, 200)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                customImages.get(requestCode).getImageView().setImageBitmap(bitmap);
                            }
                        });
            } catch (Exception e) {
                Toast.makeText(MaterialOutDetails.this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Close asks for confirmation, then moves the record out of the sync area, deletes its
        // alert and clears its location markers. Any other item, including home, leaves the
        // screen.
        if (item.getItemId() == R.id.action_close) {
            new AlertDialog.Builder(this)
                    .setTitle("Close Material Entry")
                    .setMessage("Are you sure?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final DatabaseReference PerRef = PersistentDatabase.getDatabase().getReference("material/" + loginSp.getString("BizId", "") +
                                    "/sync/" + getSyncPath() + "/" + inOutMaterialList.getKey());
                            DatabaseReference locRef = PersistentDatabase.getDatabase().getReference("materialLoc/" +
                                    loginSp.getString("BizId", "") + "/" + loginSp.getString("locId", ""));
                            // The sync node at getSyncPath is tried first; when it does not exist,
                            // the node under the stored locId is tried, which covers a transfer
                            // record whose sync path differs.
                            PerRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    // The alert is deleted whether or not the sync node exists.
                                    removeAlert(inOutMaterialList.getKey());

                                    // move the synced entry into its month bucket and drop the sync copy
                                    if (dataSnapshot.exists()) {
                                        PersistentDatabase.getDatabase().getReference("material/" + loginSp.getString("BizId", "")
                                                + "/" + CommonMethods.getOnlyMonth(dataSnapshot.child("dt").getValue(Long.class))
                                                + "/" + inOutMaterialList.getKey()).setValue(dataSnapshot.getValue());
                                        PerRef.removeValue();
                                    } else {
                                        final DatabaseReference pFileRef = PersistentDatabase.getDatabase().getReference("material/" + loginSp.getString("BizId", "") +
                                                "/sync/" + loginSp.getString("locId", "") + "/" + inOutMaterialList.getKey());

                                        pFileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.exists()) {
                                                    PersistentDatabase.getDatabase().getReference("material/" + loginSp.getString("BizId", "")
                                                            + "/" + CommonMethods.getOnlyMonth(dataSnapshot.child("dt").getValue(Long.class))
                                                            + "/" + inOutMaterialList.getKey()).setValue(dataSnapshot.getValue());
                                                    pFileRef.removeValue();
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

                            // The out marker is always cleared. For a transfer with a toId the
                            // destination's in marker is cleared too; otherwise the ret marker at
                            // this location is cleared instead.
                            Map<String, Object> map = new HashMap<>();
                            map.put("out/" + inOutMaterialList.getKey(), null);
                            if (inOutMaterialList.getType().equals("tra") && inOutMaterialList.getToId() != null) {
                                PersistentDatabase.getDatabase().getReference("materialLoc/" + loginSp.getString("BizId", ""))
                                        .child(inOutMaterialList.getToId()).child("in").child(inOutMaterialList.getKey()).setValue(null);
                            } else {
                                map.put("ret/" + inOutMaterialList.getKey(), null);
                            }

                            locRef.updateChildren(map);

                            // The toast and onBackPressed run at once, without waiting for the
                            // asynchronous reads above.
                            CommonMethods.showToast(MaterialOutDetails.this, "Successfully Closed!", Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
            return true;
        } else
            onBackPressed();
        // Reached only for items other than close, after onBackPressed has already run.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The slot index is read from the tag on the item's action view, which must be set, since
        // it is cast to int and unboxed.
        int findPosition = (int) item.getActionView().getTag();
        switch (item.getItemId()) {
            case R.id.action_zoom_photo:
                CommonMethods.zoomImage(MaterialOutDetails.this, customImages.get(findPosition).getPath());
                return true;
            case R.id.action_take_photo:
                // The slot index is used as the request code, which is how the result finds its
                // slot again.
                dispatchTakePictureIntent(findPosition);
                return true;
            case R.id.action_remove:
                customImages.get(findPosition).getImageView().setImageResource(R.drawable.add_photo);
                // The slot's path must be set, since new File throws on null; the file is deleted
                // and the slot is reset to the add-photo image.
                File imgPath = new File(customImages.get(findPosition).getPath());
                if (imgPath.exists() || imgPath.getAbsoluteFile().exists())
                    imgPath.delete();
                customImages.get(findPosition).setPath(null);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The receiver may already be unregistered by its own onReceive; unregisterReceiver
            // then throws IllegalArgumentException, which is ignored.
            if (photoReceiver != null)
                unregisterReceiver(photoReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * Deletes the Firestore document alerts/<hisKey> only after a successful read shows it exists;
     * a failed read leaves it in place.
     */
    private void removeAlert(String hisKey){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("alerts").document(hisKey).get().
                addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()){
                            if (task.getResult().exists()){
                                db.collection("alerts").document(hisKey).delete();
                            }
                        }
                    }
                });
    }

    /**
     * Handles the photo broadcast from CameraActivity the same way onActivityResult does. A
     * missing requestCode extra reads as 0 and is treated as custom slot 0.
     */
    public class PhotoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            int reqCode = data.getIntExtra("requestCode", 0);
            if (reqCode == IMAGE_REQUEST_CODE) {
                if (data.getStringExtra("path") != null) {
                    photoPath = data.getStringExtra("path");
                    if (new File(data.getStringExtra("path")).exists()) {
                        imgList.add(new ImagePath(System.currentTimeMillis() + "", photoPath.toString()));
                        imageAdapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(getApplicationContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    File imgFile = new File(new File(data.getStringExtra("path")).getAbsolutePath());
                    customImages.get(reqCode).setPath(tempFile);
                    Glide.with(context)
                            .load(imgFile)
                            .asBitmap()
                            .fitCenter()
                            .override(200, 200)
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    customImages.get(reqCode).getImageView().setImageBitmap(bitmap);
                                }
                            });
                } catch (Exception e) {
                    Toast.makeText(MaterialOutDetails.this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }
            }
            // Unregistering after each broadcast is why dispatchTakePictureIntent registers again
            // before every capture.
            try {
                if (photoReceiver != null)
                    unregisterReceiver(photoReceiver);
            } catch (IllegalArgumentException e) {

            }
        }
    }
}

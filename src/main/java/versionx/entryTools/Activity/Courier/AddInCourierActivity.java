/*
 * Records an incoming courier for a person. The user picks someone from a live list read from
 * toMeet, or types a new name and number, then can photograph the package, fill the custom fields
 * and submit. Picking a person also loads that person's notification tokens in the background.
 * Submit writes the full record under courier/biz/grp/open/in/<key> and a short status entry under
 * the month path, queues photos in FirebaseImagePath, starts the upload and notifies the person
 * when tokens were found. Camera results come back through PhotoReceiver or onActivityResult;
 * request code 100 means the main photo, and any other code is an index into customImages.
 */
package versionx.entryTools.Activity.Courier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

import versionx.entryTools.Camera.CameraActivity;
import versionx.entryTools.CustomControls.CustomFieldView;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.Courier;
import versionx.entryTools.GetterSetter.CustomImage;
import versionx.entryTools.GetterSetter.FieldInfo;
import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.GetterSetter.OutCourier;
import versionx.entryTools.GetterSetter.RefTable;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.AutoCompeleteCourierEntryAdapter;

/**
 * onClick routes on the clicked view's id, and onMenuItemClick serves the popup menu of each
 * custom image slot, taking the slot index from the tag on the menu item's action view.
 */
public class AddInCourierActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {

    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place and never
     * reassigned.
     */
    ArrayList<Courier> staffList;
    /**
     * Gets an ImagePath tagged "1" added each time a main photo file is confirmed to exist.
     */
    ArrayList<ImagePath> imgList;
    /**
     * Set to true only once a captured main photo file exists. Submit reads it to decide whether
     * to queue the photo, and passes it to sendNotification.
     */
    boolean imageIsPresent = false;
    String bizKey, grpKey;
    TextView et_to_Name, et_Mobile_Number;
    Button btn_Submit, btn_Courier_New;
    ImageView cleas_Search, imageView_courier_Photo;
    /**
     * Stays null until the token read for a picked person returns data, and is set back to null
     * after a notification is sent.
     */
    ArrayList<String> token;
    ExtendedEditText et_c_Note, et_New_MOb, et_Search_Courier;
    /**
     * First set to the path the camera is told to write to, then replaced by the path the result
     * reports. clearCourierForm sets it back to null.
     */
    String photoPath;
    ImageView img_Show_Courier_Search;
    TextFieldBoxes tb_Search_Courier;
    LinearLayout ll_CourierSearch, ll_Show_Details, ll_New_MOb;
    private ArrayList<CustomImage> customImages;
    PhotoReceiver photoReceiver;
    Bitmap bmp = null;
    private MenuItem send_Courier_Notification;
    private File courierImageFile;
    AutoCompeleteCourierEntryAdapter adapter;
    /**
     * A new push key is made on every submit. The record, its status entry and the photo rows all
     * use it.
     */
    String his_Key;
    /**
     * Set only by picking a row from the dropdown. Submit reads its mobile number and name for the
     * notification.
     */
    Courier courierSelected;
    /**
     * Set by the New button. It skips both mobile checks at submit, and the mobile number is then
     * taken from et_New_MOb.
     */
    private boolean isNewPerson = false;
    private LinearLayout ll_customField;
    private CustomFieldView customFieldView;
    private ArrayList<FieldInfo> dynamicFieldList;
    private ArrayList<ExtendedEditText> editTexts, autoCompleteTextViews;
    private ArrayList<TextFieldBoxes> tbTexts, tbAutoTexts;
    private DatabaseReference customFieldRef;
    private OutCourier outCourier;
    SharedPreferences loginSp;
    /**
     * The toMeet child key of the picked person. It is written as "id" only when it is not empty.
     */
    private String staffID;
    private ArrayList<TextView> textViews;
    /**
     * The target path for a custom-slot capture. PhotoReceiver stores this path into the slot, not
     * the path carried by the broadcast.
     */
    private String tempFile;
    /**
     * Kept together with staffListener so onDestroy can detach the toMeet listener.
     */
    private DatabaseReference staffRef;
    private ValueEventListener staffListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_in_courier);
        // BizId and GroupId default to empty strings when missing, and every database path below
        // is built from them.
        loginSp = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        bizKey = loginSp.getString("BizId", "");
        grpKey = loginSp.getString("GroupId", "");
        getSupportActionBar().setTitle("In courier");
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initGUI();
    }

    /**
     * The adapter is created before autoCompleteText attaches its listener, because that
     * listener's callback calls adapter.customdatasetChanged.
     */
    private void initGUI() {
        photoReceiver = new PhotoReceiver();

        staffList = new ArrayList<>();
        imgList = new ArrayList<>();
        outCourier = new OutCourier();

        cleas_Search = (ImageView) findViewById(R.id.img_courier_Search_Clear);
        ll_Show_Details = (LinearLayout) findViewById(R.id.ll_ShowDetails);
        ll_CourierSearch = (LinearLayout) findViewById(R.id.ll_Courier_Search);
        ll_New_MOb = (LinearLayout) findViewById(R.id.ll_New_MOb);
        tb_Search_Courier = (TextFieldBoxes) findViewById(R.id.tb_Search_Courier);
        ll_customField = (LinearLayout) findViewById(R.id.ll_inCourier_customFields);
        dynamicFieldList = new ArrayList<>();
        editTexts = new ArrayList<>();
        tbTexts = new ArrayList<>();
        tbAutoTexts = new ArrayList<>();
        autoCompleteTextViews = new ArrayList<>();
        customImages = new ArrayList<>();
        textViews = new ArrayList<>();
        customFieldView = new CustomFieldView(this, ll_customField, dynamicFieldList, editTexts, tbTexts,
                tbAutoTexts, autoCompleteTextViews, customImages, textViews, "courier", outCourier.getKey());
        // Points at the definitions of the custom fields for in-couriers, under
        // field/<biz>/<group>/mods/courier/in.
        customFieldRef = PersistentDatabase.getDatabase().getReference("field").child(loginSp.getString("BizId", "")).child(loginSp.getString("GroupId", "")).child("mods")
                .child("courier").child("in");
        // Existing custom values are passed only when outCourier has a key; otherwise the fields
        // start from an empty map.
        customFieldView.getCustomFields(this, outCourier.getKey() != null ? outCourier.getCustomFields() : new HashMap<>(), outCourier.getKey(), customFieldRef, true);
        et_New_MOb = (ExtendedEditText) findViewById(R.id.et_New_MOb);
        et_Search_Courier = (ExtendedEditText) findViewById(R.id.et_Search_Courier);
        et_to_Name = (TextView) findViewById(R.id.tv_Name);
        et_Mobile_Number = (TextView) findViewById(R.id.et_c_Mobile_Number);
        et_c_Note = (ExtendedEditText) findViewById(R.id.et_c_Note);
        imageView_courier_Photo = (ImageView) findViewById(R.id.img_courier_Image);
        img_Show_Courier_Search = (ImageView) findViewById(R.id.img_Show_Courier_Search);
        img_Show_Courier_Search.setOnClickListener(this);
        btn_Submit = (Button) findViewById(R.id.btn_courier_Submit);
        btn_Courier_New = (Button) findViewById(R.id.btn_Courier_New);
        btn_Courier_New.setOnClickListener(this);
        imageView_courier_Photo.setOnClickListener(this);
        cleas_Search.setOnClickListener(this);
        et_to_Name.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);

        et_Search_Courier.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The adapter reads staffList directly. A threshold of 1 shows suggestions after the first
        // typed character.
        adapter = new AutoCompeleteCourierEntryAdapter(this, android.R.layout.simple_dropdown_item_1line, staffList);
        et_Search_Courier.setAdapter(adapter);
        et_Search_Courier.setThreshold(1);

        autoCompleteText();


        btn_Submit.setOnClickListener(this);
        // position is used as an index into staffList. The search panel is hidden, the field shows
        // "name  mobile" with two spaces, and the details panel is filled before the tokens are
        // requested.
        et_Search_Courier.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ll_CourierSearch.setVisibility(View.GONE);
                img_Show_Courier_Search.setVisibility(View.VISIBLE);

                et_Search_Courier.setText(staffList.get(position).getNm() + "  " + staffList.get(position).getMob());
                courierSelected = staffList.get(position);
                staffID = staffList.get(position).getId();
                selectStaff(courierSelected);

                // load the notification tokens of the selected person
                final DatabaseReference userReference = PersistentDatabase.getDatabase().getReference("cast/" + courierSelected.getMob().substring(0, 4) + "/" + courierSelected.getMob() + "/ntfy");
                // keepSynced keeps a local copy of this node up to date, so the single read can be
                // answered without a network round trip.
                userReference.keepSynced(true);
                userReference.addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot data) {

                        // Tokens are replaced only when the node exists; otherwise token keeps
                        // whatever it held before.
                        if (data.exists()) {
                            token = CommonMethods.getAllTokens(data);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });

            }
        });
    }

    /**
     * Shows the details panel with the person's name in bold and the mobile number. The name field
     * stays editable.
     */
    private void selectStaff(Courier staff) {
        ll_Show_Details.setVisibility(View.VISIBLE);
        et_to_Name.setText(staff.getNm());
        et_to_Name.setTypeface(null, Typeface.BOLD);
        et_Mobile_Number.setText(staff.getMob());
    }


    private void autoCompleteText() {
        // The listener stays attached until onDestroy, so every change under toMeet rebuilds
        // staffList from scratch. Each child's key becomes the person's id.
        DatabaseReference ref = PersistentDatabase.getDatabase().getReference("toMeet/" + bizKey + "/" + grpKey);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                staffList.clear();
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    // Each child is mapped to a Courier, and its key is then stored as the id,
                    // since the key is not part of the child's value.
                    Courier i = snap.getValue(Courier.class);
                    i.setId(snap.getKey());
                    staffList.add(i);
                }
                adapter.customdatasetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Also fires once at once with the current data, which fills the dropdown when the screen
        // opens.
        ref.addValueEventListener(listener);
        staffRef = ref;
        staffListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A blank search field is rejected. Otherwise the typed text becomes the name, the
            // fixed mobile display is hidden and the new-mobile entry is shown.
            case R.id.btn_Courier_New:
                if (et_Search_Courier.getText().toString().trim().equals("")) {
                    tb_Search_Courier.setError("Can't be empty", true);
                } else {
                    tb_Search_Courier.setError("", false);
                    isNewPerson = true;
                    et_to_Name.setText(et_Search_Courier.getText().toString());
                    et_Mobile_Number.setVisibility(View.GONE);
                    ll_New_MOb.setVisibility(View.VISIBLE);
                    ll_CourierSearch.setVisibility(View.GONE);
                    ll_Show_Details.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.btn_courier_Submit:
                // The value from CommonMethods.getOnlyMonth for the current time becomes the month
                // segment of the status and image paths.
                long monthStamp = CommonMethods.getOnlyMonth(System.currentTimeMillis());
                DatabaseReference courierRef = PersistentDatabase.getDatabase().getReference().child("courier/" + bizKey + "/" + grpKey);
                // The key is made before validation, so a submit that fails the checks just drops
                // an unused key.
                his_Key = courierRef.push().getKey();
                // The device's ANDROID_ID is stored as devId on the record.
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                String to_Name = et_to_Name.getText().toString();
                String mob_Number = et_Mobile_Number.getText().toString();
                String notes = et_c_Note.getText().toString();
                // Checks run in this order: custom fields, a non-blank name, then, unless the
                // person is new, a non-blank mobile of exactly 10 characters after trimming. For
                // example, "12345" has length 5 and gets "Number is InValid".
                if (!validateForm()) {
                    return;
                } else {
                    if (to_Name.trim().equals("")) {
                        et_to_Name.setError("Can't be Empty");
                    } else if (mob_Number.trim().equals("") && !isNewPerson) {
                        et_Mobile_Number.setError("Can't be Empty");
                    } else if (et_Mobile_Number.getText().toString().trim().length() != 10 && !isNewPerson) {
                        et_Mobile_Number.setError("Number is InValid");
                    } else {
                        HashMap<String, Object> map = new HashMap<>();

                        // Only a person picked from the list has an id; a new person's record has
                        // no "id" key.
                        if (staffID != null && !staffID.equals("")) {
                            map.put("id", staffID);
                        }

                        map.put("nm", to_Name);
                        // The shown mobile is used first. For a new person with no shown mobile,
                        // the trimmed et_New_MOb is used, and a blank one leaves "mob" out of the
                        // record.
                        if (!mob_Number.equals("")) {
                            map.put("mob", mob_Number);
                        } else if (isNewPerson && !et_New_MOb.getText().toString().trim().equals("")) {
                            map.put("mob", et_New_MOb.getText().toString().trim());
                        }
                        map.put("devId", deviceId);
                        map.put("dt", System.currentTimeMillis());
                        // The record is created with pu set to "f"; the same value goes into the
                        // status entry below.
                        map.put("pu", "f");
                        if (!notes.trim().equals("")) {
                            map.put("rmks", notes);
                        }

                        // Custom values are merged after the base keys, so a custom key equal to
                        // one such as nm would overwrite it.
                        map.putAll(customFieldView.getCustomFieldData());
                        String storagePath = loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/courier/in";
                        FirebaseImagePath firePath = new FirebaseImagePath(this);
                        firePath.open();
                        // The custom images are saved under this record's key. The returned map is
                        // merged into the record, and their database references point at both the
                        // open path and the month path.
                        String databasePath = loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/courier/in/" + his_Key;
                        List<RefTable> allImgMapPath = new ArrayList<>();
                        String openPath = "courier/" + bizKey + "/" + grpKey + "/open/in/";
                        String monthPath = "courier/" + bizKey + "/" + grpKey + "/" + monthStamp + "/in/";
                        allImgMapPath.add(new RefTable(openPath, false));
                        allImgMapPath.add(new RefTable(monthPath, true));
                        map.putAll(customFieldView.saveCustomImages(his_Key, firePath, databasePath, allImgMapPath));
                        // The main photo is queued only when one was captured. Its row uses
                        // his_Key both as key and as hisKey, with the local file path from
                        // photoPath.
                        if (imageIsPresent) {
                            ImagePath imagePath = new ImagePath();
                            imagePath.setStoragePath(storagePath);
                            imagePath.setHisKey(his_Key);
                            imagePath.setKey(his_Key);
                            imagePath.setLocalPath(photoPath);
                            saveDataToSQLiteDatabase(imagePath, firePath, monthStamp);
                        }
                        // Runs after all photo rows are created, so every queued image of this
                        // submit is already in the table.
                        CommonMethods.uploadImages(this);
                        HashMap<String, Object> courierMap = new HashMap<>();
                        // updateChildren with the push key as child name writes the whole record
                        // at open/in/<key>.
                        courierMap.put(his_Key, map);
                        HashMap<String, Object> statusMap = new HashMap<>();
                        statusMap.put("dt", System.currentTimeMillis());
                        statusMap.put("opn", true);
                        statusMap.put("pu", "f");
                        courierRef.child("/open/in").updateChildren(courierMap);
                        // The status entry, with dt, opn=true and pu, goes to <month>/in/<key>.
                        // This is a separate write from the open record, so the two are not
                        // applied together.
                        courierRef.child("" + monthStamp).child("in").child(his_Key).updateChildren(statusMap);
                        // token is only ever set after a dropdown pick, so courierSelected is
                        // non-null here. Nothing is sent when the inLog preference is true.
                        if (token != null && !loginSp.getBoolean("inLog", false)) {
                            String comments = "";
                            if (!notes.trim().equals("")) {
                                comments = notes;
                            }
                            CommonMethods.sendNotification(token, bizKey, grpKey, his_Key, imageIsPresent, courierSelected.getMob(), this, "You've got a mail.", "arrived", courierSelected.getNm(), comments);
                            // Cleared so the same tokens are not used again by a later submit.
                            token = null;
                        } else {
                            System.out.println(mob_Number + "mobile number has no token");
                        }
                        // The form is reset before finish so no state remains if the activity is
                        // still drawn briefly.
                        et_Mobile_Number.setText("");
                        clearCourierForm();
                        et_Search_Courier.setText("");
                        ll_CourierSearch.setVisibility(View.VISIBLE);
                finish();
                    }
                }
                break;

            // Reopens the search panel and resets the form so a new person can be picked.
            case R.id.img_Show_Courier_Search:
                ll_CourierSearch.setVisibility(View.VISIBLE);
                et_Search_Courier.setText("");
                clearCourierForm();
                break;

            case R.id.img_courier_Image:
                // Code 100 marks the main package photo.
                dispatchTakePictureIntent(100);
                break;

            case R.id.img_courier_Search_Clear:
                et_Search_Courier.setText("");
                clearCourierForm();
                break;
        }
    }

    /**
     * Opens CameraActivity with a target path built from the current time in milliseconds. The
     * result arrives as a broadcast.
     */
    private void dispatchTakePictureIntent(int code) {
        // The receiver is registered for each capture as not exported and is unregistered after
        // each broadcast, so each capture registers it again.
        IntentFilter New_Intent = new IntentFilter("in.versionx.entryTools.PHOTO_TAKEN");
        registerReceiver(photoReceiver, New_Intent, Context.RECEIVER_NOT_EXPORTED);
        Intent takePictureIntent = new Intent(getApplicationContext(), CameraActivity.class);
        // Code 100 writes to photoPath. Any other code writes to tempFile, so only one custom
        // capture can be pending at a time.
        if (code == 100) {
            photoPath = createFileFolder(new Date().getTime() + ".jpg");
            courierImageFile = new File(photoPath);
            takePictureIntent.putExtra("path", photoPath);
        } else {
            tempFile = createFileFolder(new Date().getTime() + ".jpg");
            takePictureIntent.putExtra("path", tempFile);
        }
        // The camera echoes requestCode in its broadcast, and PhotoReceiver uses it to choose the
        // main photo or a custom slot.
        takePictureIntent.putExtra("requestCode", code);
        startActivityForResult(takePictureIntent, code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful main-photo result that carries a path is handled. Custom-slot results
        // are handled only by PhotoReceiver.
        if (resultCode == RESULT_OK && requestCode == 100 && data.getStringExtra("path") != null) {
            photoPath = data.getStringExtra("path");
            File imgFile = new File(data.getStringExtra("path"));
            if (imgFile.exists()) {
                imgList.add(new ImagePath("1", photoPath.toString()));
                imageIsPresent = true;
                // Glide decodes a 200x200 bitmap that fits the frame, and setResource turns it
                // into a circle before showing it.
                Glide.with(getApplicationContext()).load(imgFile).asBitmap().override(200, 200).fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT).into(new BitmapImageViewTarget(imageView_courier_Photo) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(AddInCourierActivity.this.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        imageView_courier_Photo.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else {
                // A reported path with no file resets the preview to the default picture, and
                // imageIsPresent stays unchanged.
                Toast.makeText(getApplicationContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                imageView_courier_Photo.setImageResource(R.drawable.default_user_picture);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inserts the photo row, then, only when the returned row id is positive, links that id to the
     * img/ child under both the open and the month record paths. Any exception is printed and
     * swallowed, so submit goes on without the photo queued.
     */
    private void saveDataToSQLiteDatabase(ImagePath imagePath, FirebaseImagePath firePath, long monthStamp) {
        try {
            String openPath = "courier/" + bizKey + "/" + grpKey + "/open/in/" + imagePath.getHisKey() + "/img/";
            String monthPath = "courier/" + bizKey + "/" + grpKey + "/" + monthStamp + "/in/" + imagePath.getHisKey() + "/img/";
            List<RefTable> databasePath = new ArrayList<>();
            databasePath.add(new RefTable(openPath, false));
            databasePath.add(new RefTable(monthPath, true));
            // createEntry returns the new row id; a value of zero or less is treated as a failed
            // insert and skips the references.
            long id = firePath.createEntry(imagePath);
            System.out.println("Inserted" + id);
            if (id > 0) {
                ImagePath path = new ImagePath();
                path.setRowId("" + id);
                path.setDatabasePath(databasePath);
                firePath.createEntryRef(databasePath, id);
            }
        } catch (Exception ex) {
            String exception = ex.toString();
            System.out.println("Courier Fragment  " + exception);
        }
    }

    // creates a folder named after the file and returns the path of the file inside it
    private String createFileFolder(String value) {
        // For the value "T.jpg" this gives <filesDir>/T.jpg/T.jpg: a folder and a file with the
        // same name. mkdirs runs only when the folder is absent.
        File folder = new File(getApplicationContext().getFilesDir(), value);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, value).getAbsolutePath();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar Up arrow closes the screen without saving.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the name, note, details panel and main-photo state, and puts back the camera
     * placeholder.
     */
    private void clearCourierForm() {
        et_to_Name.setText("");
        et_to_Name.setEnabled(true);
        ll_Show_Details.setVisibility(View.GONE);
        et_c_Note.setText("");
        photoPath = null;
        imageIsPresent = false;
        // Clearing the bitmap first drops the rounded drawable before the placeholder resource is
        // set.
        imageView_courier_Photo.setImageBitmap(null);
        imageView_courier_Photo.setImageResource(R.drawable.cam2);

    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The tag must be an Integer slot index. That index is also passed as the request code, so
        // a slot index of 100 would be routed as the main photo.
        int index = (int) menuItem.getActionView().getTag();
        switch (menuItem.getItemId()) {
            case R.id.action_zoom_photo:
                CommonMethods.zoomImage(this, customImages.get(index).getPath());
                return true;
            case R.id.action_remove:
                // Removing a photo puts the add-photo icon back, deletes the file if it exists and
                // clears the slot's path.
                customImages.get(index).getImageView().setImageResource(R.drawable.add_photo);
                File imgFile = new File(customImages.get(index).getPath());
                if (imgFile.exists()) {
                    imgFile.delete();
                }
                customImages.get(index).setPath(null);
                return true;
            case R.id.action_take_photo:
                dispatchTakePictureIntent(index);
                return true;
            default:
                return false;
        }
    }

    /**
     * An inner class, so it can read and write the activity's fields such as photoPath, tempFile
     * and customImages.
     */
    public class PhotoReceiver extends BroadcastReceiver {

        public PhotoReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing requestCode extra defaults to 0 and is handled as custom slot 0.
            int code = intent.getIntExtra("requestCode", 0);
            // This is the same main-photo handling as onActivityResult, except the preview has
            // corners of radius 10 rather than a circle, and shows a placeholder while it loads.
            if (code == 100) {
                if (intent.getStringExtra("path") != null) {
                    photoPath = intent.getStringExtra("path");
                    File imgFile = new File(intent.getStringExtra("path"));
                    if (imgFile.exists()) {
                        imgList.add(new ImagePath("1", photoPath.toString()));
                        imageIsPresent = true;
                        Glide.with(getApplicationContext()).load(imgFile).asBitmap().placeholder(R.drawable.default_user_picture).override(200, 200).fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.RESULT).into(new BitmapImageViewTarget(imageView_courier_Photo) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCornerRadius(10f);
                                imageView_courier_Photo.setImageDrawable(circularBitmapDrawable);
                            }
                        });
                    } else {
                        Toast.makeText(getApplicationContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                        imageView_courier_Photo.setImageResource(R.drawable.default_user_picture);
                    }
                }
            } else {
                // A missing path or a bad slot index throws inside this block and shows a toast
                // instead of ending the app.
                try {
                    File imgFile = new File(new File(intent.getStringExtra("path")).getAbsolutePath());
                    // The slot keeps tempFile, the path this activity chose, while the preview
                    // loads from the path in the broadcast.
                    customImages.get(code).setPath(tempFile);
                    Glide.with(context).load(imgFile).asBitmap().fitCenter().override(200, 200).fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap imageBitmap, GlideAnimation<? super Bitmap> arg1) {
                                    // code is a local int that is never reassigned, so the
                                    // anonymous target can capture it.
                                    customImages.get(code).getImageView().setImageBitmap(imageBitmap);
                                }
                            });
                } catch (Exception e) {
                    Toast.makeText(AddInCourierActivity.this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }
            }
            // Unregistering here lets the next capture register the receiver again. The exception
            // is ignored when onDestroy or an earlier broadcast already unregistered it.
            try {
                if (photoReceiver != null) {
                    unregisterReceiver(photoReceiver);
                }
            } catch (IllegalArgumentException e) {

            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops the toMeet listener from rebuilding staffList and updating the adapter
        // after the screen is gone.
        if (staffRef != null && staffListener != null) {
            staffRef.removeEventListener(staffListener);
        }
        try {
            if (photoReceiver != null) {
                unregisterReceiver(photoReceiver);
            }
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * Only the custom fields are checked here; name and mobile are checked in the submit branch
     * after this returns true.
     */
    private boolean validateForm() {
        return customFieldView.validateFields();
    }

}

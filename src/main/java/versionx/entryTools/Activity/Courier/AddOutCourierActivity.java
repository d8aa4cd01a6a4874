package versionx.entryTools.Activity.Courier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.database.DatabaseReference;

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
import versionx.entryTools.GetterSetter.Base;
import versionx.entryTools.GetterSetter.CustomImage;
import versionx.entryTools.GetterSetter.FieldInfo;
import versionx.entryTools.GetterSetter.OutCourier;
import versionx.entryTools.GetterSetter.RefTable;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.StaffListAdapter;

/**
 * Screen for logging an outgoing courier, or editing one passed in the "outCourier" extra: the
 * sending staff member, the addressee and custom fields (with photos).
 */
public class AddOutCourierActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {

    String bizKey, grpKey;
    AutoCompleteTextView et_outCourier_Staff;
    EditText et_outCourier_SendTo;
    Button btn_outCourier_Submit;
    ArrayList<Base> staffList;
    StaffListAdapter staffListAdapter;
    PhotoReceiver photoReceiver;
    private OutCourier outCourier;
    private CustomFieldView customFieldView;
    private ArrayList<FieldInfo> dynamicFieldList;
    private ArrayList<ExtendedEditText> editTexts, autoCompleteTextViews;
    private ArrayList<TextFieldBoxes> tbTexts, tbAutoTexts;
    private ArrayList<CustomImage> customImages;
    private ArrayList<TextView> textViews;
    SharedPreferences loginSp;
    private String tempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_out_courier);
        loginSp = getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        bizKey = loginSp.getString("BizId", "");
        grpKey = loginSp.getString("GroupId", "");
        getSupportActionBar().setTitle("Out courier");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initGUI();
    }

    private void initGUI() {
        photoReceiver = new PhotoReceiver();
        // Without the extra this is a new courier: no key, so the custom fields start blank.
        outCourier = getIntent().getSerializableExtra("outCourier") != null
                ? (OutCourier) getIntent().getSerializableExtra("outCourier") : new OutCourier();

        et_outCourier_Staff = (AutoCompleteTextView) findViewById(R.id.et_outCourier_Staff);
        et_outCourier_SendTo = (EditText) findViewById(R.id.et_outCourier_SendTo);
        btn_outCourier_Submit = (Button) findViewById(R.id.btn_outCourier_Submit);
        btn_outCourier_Submit.setOnClickListener(this);

        // Active staff from access/<biz>/<grp>; a pick keeps the staff key in the pId tag.
        staffList = new ArrayList<>();
        staffListAdapter = new StaffListAdapter(this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, staffList, true);
        et_outCourier_Staff.setAdapter(staffListAdapter);
        et_outCourier_Staff.setThreshold(0);
        et_outCourier_Staff.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                et_outCourier_Staff.setTag(R.id.pId, staffList.get(position).getKey());
                et_outCourier_Staff.setTag(et_outCourier_Staff.getText().toString().trim());
            }
        });
        if (outCourier.getKey() != null) {
            et_outCourier_Staff.setText(outCourier.getStaffNm());
            et_outCourier_Staff.setTag(R.id.pId, outCourier.getStaffId());
            et_outCourier_Staff.setTag(et_outCourier_Staff.getText().toString().trim());
            et_outCourier_SendTo.setText(outCourier.getSendTo());
        }

        dynamicFieldList = new ArrayList<>();
        editTexts = new ArrayList<>();
        tbTexts = new ArrayList<>();
        tbAutoTexts = new ArrayList<>();
        autoCompleteTextViews = new ArrayList<>();
        customImages = new ArrayList<>();
        textViews = new ArrayList<>();
        customFieldView = new CustomFieldView(this, (LinearLayout) findViewById(R.id.ll_outCourier_customFields), dynamicFieldList, editTexts, tbTexts,
                tbAutoTexts, autoCompleteTextViews, customImages, textViews, "courier", outCourier.getKey());
        // Custom field definitions for outgoing couriers live under
        // field/biz/group/mods/courier/out.
        DatabaseReference customFieldRef = PersistentDatabase.getDatabase().getReference("field").child(bizKey).child(grpKey).child("mods")
                .child("courier").child("out");
        customFieldView.getCustomFields(this, outCourier.getKey() != null ? outCourier.getCustomFields() : new HashMap<>(), outCourier.getKey(), customFieldRef, true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_outCourier_Submit)
            return;
        String staffNm = et_outCourier_Staff.getText().toString().trim();
        String sendTo = et_outCourier_SendTo.getText().toString().trim();
        if (!customFieldView.validateFields()) {
            return;
        } else if (staffNm.equals("")) {
            et_outCourier_Staff.setError("Can't be Empty");
        } else if (sendTo.equals("")) {
            et_outCourier_SendTo.setError("Can't be Empty");
        } else {
            long monthStamp = CommonMethods.getOnlyMonth(System.currentTimeMillis());
            DatabaseReference courierRef = PersistentDatabase.getDatabase().getReference().child("courier/" + bizKey + "/" + grpKey);
            // An edit keeps its key and its time; a new courier gets both.
            String his_Key = outCourier.getKey() != null ? outCourier.getKey() : courierRef.push().getKey();
            HashMap<String, Object> staff = new HashMap<>();
            staff.put(OutCourier.STAFF_NM, staffNm);
            if (et_outCourier_Staff.getTag(R.id.pId) != null && staffNm.equals(et_outCourier_Staff.getTag())) {
                staff.put(OutCourier.STAFF_ID, et_outCourier_Staff.getTag(R.id.pId).toString());
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put(OutCourier.STAFF, staff);
            map.put(OutCourier.SEND_TO, sendTo);
            map.put("devId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            if (outCourier.getKey() == null) {
                map.put(OutCourier.DT, System.currentTimeMillis());
            }
            map.putAll(customFieldView.getCustomFieldData());

            // Custom images are queued with references under both the open and the month entry.
            FirebaseImagePath firePath = new FirebaseImagePath(this);
            firePath.open();
            List<RefTable> allImgMapPath = new ArrayList<>();
            allImgMapPath.add(new RefTable("courier/" + bizKey + "/" + grpKey + "/open/out/", false));
            allImgMapPath.add(new RefTable("courier/" + bizKey + "/" + grpKey + "/" + monthStamp + "/out/", true));
            map.putAll(customFieldView.saveCustomImages(his_Key, firePath, bizKey + "/" + grpKey + "/courier/out/" + his_Key, allImgMapPath));
            firePath.close();
            CommonMethods.uploadImages(this);

            courierRef.child("open").child("out").child(his_Key).updateChildren(map);
            if (outCourier.getKey() == null) {
                HashMap<String, Object> statusMap = new HashMap<>();
                statusMap.put("dt", map.get(OutCourier.DT));
                statusMap.put("opn", true);
                courierRef.child("" + monthStamp).child("out").child(his_Key).updateChildren(statusMap);
            }
            finish();
        }
    }

    /**
     * Opens CameraActivity for the custom image at this index; the photo comes back as a
     * broadcast.
     */
    private void dispatchTakePictureIntent(int code) {
        IntentFilter filter = new IntentFilter("in.versionx.entryTools.PHOTO_TAKEN");
        registerReceiver(photoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        File folder = new File(getFilesDir() + File.separator + "EntryTools" + File.separator + "Images");
        folder.mkdirs();
        tempFile = new File(folder, new Date().getTime() + ".jpg").getAbsolutePath();
        Intent takePictureIntent = new Intent(getApplicationContext(), CameraActivity.class);
        takePictureIntent.putExtra("path", tempFile);
        takePictureIntent.putExtra("requestCode", code);
        startActivityForResult(takePictureIntent, code);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The action view's tag holds the index of the custom image in customImages.
        int index = (int) menuItem.getActionView().getTag();
        switch (menuItem.getItemId()) {
            case R.id.action_zoom_photo:
                CommonMethods.zoomImage(this, customImages.get(index).getPath());
                return true;
            case R.id.action_remove:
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
     * Receives the photo-taken broadcast for the custom image at "requestCode", then unregisters
     * itself.
     */
    public class PhotoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final int code = intent.getIntExtra("requestCode", 0);
            try {
                File imgFile = new File(intent.getStringExtra("path"));
                customImages.get(code).setPath(imgFile.getAbsolutePath());
                Glide.with(context).load(imgFile).asBitmap().fitCenter().override(200, 200)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap imageBitmap, GlideAnimation<? super Bitmap> arg1) {
                                customImages.get(code).getImageView().setImageBitmap(imageBitmap);
                            }
                        });
            } catch (Exception e) {
                Toast.makeText(AddOutCourierActivity.this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
            }
            try {
                unregisterReceiver(photoReceiver);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(photoReceiver);
        } catch (IllegalArgumentException e) {

        }
    }
}

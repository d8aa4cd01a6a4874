/*
 * Shows a form of dynamically defined fields in one of two modes, chosen by whether the launching
 * intent carries a "service" Maintenance extra. With it, the activity edits an open maintenance
 * record: it loads field definitions for the record's asset type, prefills stored values, and
 * saves to maintHistory/<biz>/<grp>/open. Without it, it loads checklist field definitions named
 * by the "id" extra and adds a new entry under checkList/<biz>/<grp>/<month key>. Closing a
 * service runs closeService, then getLastServiceAmount, then autoCloseService, which moves the
 * record into a month bucket and adds its amount to the asset's sAmt. CustomFieldView builds and
 * reads the widgets through lists owned here; photos arrive by broadcast from CameraActivity, and
 * staff data arrives from a QR scan or an NFC tag.
 */
package versionx.entryTools.Activity.Maintenance;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

import team.why.nfclibrary.NFCAsyncTaskCompleteListner;
import team.why.nfclibrary.NFCReaderWriter;

import versionx.entryTools.Camera.CameraActivity;
import versionx.entryTools.CustomControls.CustomFieldView;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.CustomImage;
import versionx.entryTools.GetterSetter.FieldInfo;
import versionx.entryTools.GetterSetter.Maintenance;
import versionx.entryTools.GetterSetter.RefTable;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;

/**
 * Listens for the save button through onClick, for the photo popup actions through
 * onMenuItemClick, and for NFC reads through readNFCData.
 */
public class CheckListViewActivity extends AppCompatActivity implements View.OnClickListener,PopupMenu.OnMenuItemClickListener,NFCAsyncTaskCompleteListner {
    /**
     * Created once in initGUI. It is registered on each photo request and unregistered after its
     * first broadcast or in onDestroy.
     */
    PhotoReceiver photoReceiver;
    /**
     * Field definitions in display order, filled by the Firebase callbacks below. clearData
     * rebuilds the form from this list after a save, so it must outlive the widgets.
     */
    private ArrayList<FieldInfo> dynamicFieldList;
    private LinearLayout ll_customField;
    private CustomFieldView customFieldView;
    /**
     * This list and the five after it are handed to CustomFieldView, which fills them as it builds
     * widgets. An index into customImages doubles as the photo request code.
     */
    private ArrayList<ExtendedEditText> editTexts;
    private ArrayList<TextFieldBoxes> tbTexts;
    private ArrayList<TextFieldBoxes> tbAutoTexts;
    private ArrayList<ExtendedEditText> autoCompleteTextViews;
    private ArrayList<CustomImage> customImages;
    private ArrayList<TextView> textViews;
    private SharedPreferences loginSp,maintSp;
    private Maintenance maintenance1;
    /**
     * Starts as an empty Maintenance so that getKey can still be called in checklist mode. In
     * service mode it is replaced with the record being edited.
     */
    private Maintenance maintenance_Service;
    private String bizKey;
    private String grpKey;
    /**
     * The listener attached in maintNode. It is kept so it can be detached there or in onDestroy.
     */
    private ValueEventListener valueEventListener;
    /**
     * The asset's stored running service total, set by getLastServiceAmount. It keeps its previous
     * value, initially 0, when the asset has no sAmt child.
     */
    private double sAmt = 0;
    CheckBox cb_KeepOpen;
    CheckBox cb_Isreschedule;
    private NFCReaderWriter nfcReaderWriter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklistview);
        // BizId and GroupId default to empty strings. Together they form the middle of every
        // database path used in this activity.
        loginSp = getSharedPreferences("LoginSp", 0);
        maintSp = getSharedPreferences("maintenance_sp",0);
        bizKey = loginSp.getString("BizId", "");
        grpKey = loginSp.getString("GroupId", "");
        nfcReaderWriter = new NFCReaderWriter(this, loginSp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run after bizKey and grpKey are read, because maintNode builds its path from them.
        initGUI();
    }

    private void initGUI() {
        photoReceiver=new PhotoReceiver();
        maintenance1 = new Maintenance();
        dynamicFieldList = new ArrayList<>();
        editTexts = new ArrayList<>();
        tbTexts = new ArrayList<>();
        tbAutoTexts = new ArrayList<>();
        autoCompleteTextViews = new ArrayList<>();
        customImages = new ArrayList<>();
        textViews = new ArrayList<>();
        maintenance_Service = new Maintenance();
        ll_customField = (LinearLayout) findViewById(R.id.ll_customField);
        Button btn_Save = (Button)findViewById(R.id.btn_Save_CheckList);
        cb_KeepOpen = (CheckBox)findViewById(R.id.cb_KeepOpen);
        cb_Isreschedule = (CheckBox) findViewById(R.id.cb_Isreschedule);
        // The "cb" extra controls whether the reschedule box is shown. It also gates the box's
        // preset state and the adh flag written on save.
        if(getIntent().getBooleanExtra("cb",false)){
            cb_Isreschedule.setVisibility(View.VISIBLE);

        }
        btn_Save.setOnClickListener(this);
        if (getIntent().getSerializableExtra("service") != null) {

            maintenance_Service = (Maintenance) getIntent().getSerializableExtra("service");
            getSupportActionBar().setTitle("Service "+ maintenance_Service.getAstNm());
            // The box is only ever set to checked here, so a record with kpn false keeps the
            // layout's default state.
            if(maintenance_Service.isKpn()){
                cb_KeepOpen.setChecked(maintenance_Service.isKpn());
            }
            if (getIntent().getBooleanExtra("cb",false)){
                // The box is pre-checked only when the record's adh flag is false and its dt is
                // nonzero.
                if (!maintenance_Service.isAdh() && maintenance_Service.getDt()!=0){
                    cb_Isreschedule.setChecked(!maintenance_Service.isAdh());
                }
            }

            // get customFields
            getCustomFields( maintenance_Service.getKey() != null ? maintenance_Service.getCustomFields() : new HashMap<String, Object>(), maintenance_Service.getKey(), maintenance_Service.getTypId(), true);
        } else {
            getSupportActionBar().setTitle("CheckList");
        }


        // In checklist mode the key passed here comes from the empty Maintenance created in
        // initGUI.
        customFieldView = new CustomFieldView(this, ll_customField, dynamicFieldList, editTexts,
                tbTexts, tbAutoTexts, autoCompleteTextViews, customImages, textViews,
                "maintenance", maintenance_Service.getKey());

        // checklist fields are loaded once the custom field view exists
        if (getIntent().getSerializableExtra("service") == null) {
            // Reads field/<BizId>/chk/<id>. Checklist mode needs an "id" string extra; if the
            // intent has no extras at all, this line throws.
            DatabaseReference dbReference = PersistentDatabase.getDatabase().getReference("field").child(loginSp.getString("BizId", "")).child("chk").child(getIntent().getExtras().getString("id"));
            customFieldView.getCustomFields(this, maintenance1.getKey() != null ? maintenance1.getCustomFields() : new HashMap<String, Object>(), maintenance1.getKey(), dbReference, true);
        }

        maintNode();
    }



    /**
     * Reads asset/<biz>/<grp>/<astId> once. It then hands the open-record snapshot on to
     * autoCloseService. If the read is cancelled, nothing further happens and the service stays
     * open.
     */
    private void getLastServiceAmount(String astId, final DataSnapshot service) {
        DatabaseReference dbRef = PersistentDatabase.getDatabase().getReference();
        dbRef.child("asset/" + bizKey + "/" + grpKey + "/" + astId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.hasChild("sAmt")) {
                    sAmt = dataSnapshot.child("sAmt").getValue(Double.class);
                }
                // close only once the asset's running total is known
                autoCloseService(service);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Attaches a value listener to maint/<biz>/<grp> that does not read the data. It detaches
     * itself at the first event in which the node exists. If the node never exists, the listener
     * stays attached until onDestroy.
     */
    private void maintNode() {
        final DatabaseReference maintenanceNode = PersistentDatabase.getDatabase().getReference("maint/" + bizKey + "/" + grpKey + "/");

        // Removes any earlier registration so that repeated calls do not stack listeners.
        if (valueEventListener != null) {
            maintenanceNode.removeEventListener(valueEventListener);
        }

        valueEventListener = maintenanceNode.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    maintenanceNode.removeEventListener(valueEventListener);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Queries field/<BizId>/maint for children whose aTyp/<typId> is true, keeping that query
     * synced for offline use. Each visible child becomes a FieldInfo; the list is sorted,
     * rendered, and filled with values when key is non-null. It appends to dynamicFieldList
     * without clearing it first.
     */
    private void getCustomFields( final HashMap<String, Object> customFieldsMap, final String key, String typId, final boolean isEnabled) {
        DatabaseReference fieldRef=PersistentDatabase.getDatabase().getReference("field").child(loginSp.getString("BizId", "")).child("maint");
        fieldRef.keepSynced(true);
        fieldRef.orderByChild("aTyp/" + typId).equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {

                        // A child with hide set to true never becomes a field. A hide value of
                        // false is treated the same as having no hide child.
                        if(ds.hasChild("hide") && ds.child("hide").getValue(Boolean.class)){
                            continue;
                        }
                        FieldInfo info = new FieldInfo();
                        info.setKey(ds.getKey());
                        info.setNm(ds.child("nm").getValue(String.class));
                        info.setMandatory(ds.child("req").getValue(Boolean.class));
                        if (ds.hasChild("o")) {
                            // Uses toString so that both a number and a numeric string work, for
                            // example 3L or "3" both give 3. Without an "o" child, the order is
                            // whatever FieldInfo holds by default.
                            info.setOrder(Integer.valueOf(ds.child("o").getValue().toString()));
                        }
                        info.setTyp(ds.child("typ").getValue(String.class));
                        // Any "mul" child, whatever its value, forces the type to "mimg",
                        // overriding "typ".
                        if(ds.hasChild("mul")){
                            info.setTyp("mimg");
                        }

                        if(ds.hasChild("edt")){
                            info.setEdt(ds.child("edt").getValue(Boolean.class));
                        }
                        if(ds.hasChild("srch")){
                            info.setSrch(ds.child("srch").getValue(Boolean.class));
                        }

                        // Maps display text to option key, sorted and matched without regard to
                        // case. Texts such as "Yes" and "yes" collapse into one entry, and the
                        // later key wins.
                        TreeMap<String, String> optionTreeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        for (DataSnapshot dataOption : ds.child("opt").getChildren()) {
                            optionTreeMap.put(dataOption.getValue().toString(), dataOption.getKey());
                        }
                        info.setOptions(optionTreeMap);
                        dynamicFieldList.add(info);
                    }
                    // Sorts by ascending order value, so orders 2, 1, 3 display as 1, 2, 3.
                    // Collections.sort is stable, so fields with equal orders keep the query's
                    // order.
                    Collections.sort(dynamicFieldList, new Comparator<FieldInfo>() {
                        @Override
                        public int compare(FieldInfo fieldInfo, FieldInfo t1) {
                            return (fieldInfo.getOrder() - t1.getOrder());
                        }
                    });
                    customFieldView.addCustomFields(dynamicFieldList, CheckListViewActivity.this);
                    if (key != null) {
                        customFieldView.setCustomFieldValues( customFieldsMap, key, isEnabled);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    @Override
    public void onClick(View v) {
        // Saves only when every field validates. The mode is chosen by the same "service" extra
        // test that initGUI uses.
        switch (v.getId()){
            case R.id.btn_Save_CheckList:
                if(validateForm()){
                   if(getIntent().getSerializableExtra("service") !=null){
                        saveServiceData();
                   }else{
                        saveCheckListData();
                   }
                }

                break;
        }
    }

    /**
     * Builds the update for the open service record and writes it with updateChildren. It may then
     * close the record automatically, and finally resets the form and leaves the activity.
     */
    private void saveServiceData() {
        HashMap<String,Object> customMap=customFieldView.getCustomFieldData();
        System.out.println(customMap.get("srv"));
        Date date=new Date();
        // The service date comes from the "srv" field's "val" text in the "dd-MMM-yyyy h:mm a"
        // format. With no "srv" entry, the current time is used.
        if(customMap.get("srv")!=null){
            HashMap<String, Object> map = (HashMap<String, Object>) customMap.get("srv");
             date = new Date(CommonMethods.parseDateTime(map.get("val").toString(), "dd-MMM-yyyy h:mm a"));
           }
        final long sDt = date.getTime();


        FirebaseImagePath firebaseImagePath = new FirebaseImagePath(this);
        firebaseImagePath.open();

        DatabaseReference maintHistoryNode = PersistentDatabase.getDatabase().getReference().child("maintHistory/" + bizKey + "/" + grpKey);


        HashMap<String, Object> customColumn = new HashMap<>();
        HashMap<String, String> objPerformer = new HashMap<>();
        // The performer's name, mobile and key come from maintenance_sp and default to empty
        // strings.
        objPerformer.put("nm", maintSp.getString("maintenance_nm", ""));
        objPerformer.put("mob", maintSp.getString("maintenance_stf_mob", ""));
        objPerformer.put("id", maintSp.getString("maintenance_stf_key", ""));

        if(cb_KeepOpen.isChecked()){
            customColumn.put("kpn",true);
        }else{
            customColumn.put("kpn",false);
        }
        customColumn.put("p", objPerformer);

        // adh is written only when the "m" extra is true. It is true only when the reschedule box
        // was offered ("cb") and left unchecked. Without "m", updateChildren leaves any stored adh
        // as it was.
        if(getIntent().getBooleanExtra("m",false)){
            if(getIntent().getBooleanExtra("cb",false) && !cb_Isreschedule.isChecked()){
                customColumn.put("adh",true);
            }else {
                customColumn.put("adh",false);
            }

        }
        customColumn.put("dt", sDt);
        // Custom field data is merged last, so a field keyed "kpn", "p" or "dt" would replace the
        // value set above it.
        customColumn.putAll (customFieldView.getCustomFieldData());
        // Images are stored under <BizId>/<GroupId>/Maintenance/<service key>. The single RefTable
        // points at the open node.
        String storagePath = loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/" + "Maintenance" + "/" + maintenance_Service.getKey();
        List<RefTable> refTableList = new ArrayList<>();
        String fireBasePath="maintHistory/" + bizKey + "/" + grpKey + "/open/";
        RefTable refTable = new RefTable(fireBasePath, false);
        refTableList.add(refTable);

        customColumn.putAll(customFieldView.saveCustomImages(maintenance_Service.getKey(), firebaseImagePath, storagePath,refTableList));

        // The write is skipped for a null or empty key. updateChildren merges, so children that
        // are not listed in customColumn stay on the record.
        if (maintenance_Service.getKey() != null && !maintenance_Service.getKey().equals("")) {
            maintHistoryNode.child("open").child(maintenance_Service.getKey()).updateChildren(customColumn);
        }
        CommonMethods.uploadImages(this);
        // An auto_close preference of 0, which is also the default, turns auto close on.
        boolean autoClose = (loginSp.getLong("auto_close", 0) == 0);

        if (autoClose && !cb_KeepOpen.isChecked()){
            // Closes only when the local image table returns no rows for this record's key.
            // Otherwise the record stays open.
            if(firebaseImagePath.getRowDataByHisKey(maintenance_Service.getKey()).size()==0){
                closeService();
            }

        }

        // closeService works through asynchronous callbacks, so its database work can finish after
        // this activity has already finished.
        firebaseImagePath.close();
        clearData();
        onBackPressed();

    }

    /**
     * Adds a checklist entry under the month key of the current time. Unlike service saving, it
     * does not leave the activity: the form is rebuilt empty for another entry.
     */
    private void saveCheckListData() {
        final long key1 = CommonMethods.getOnlyMonth(System.currentTimeMillis());
        DatabaseReference chkNode = PersistentDatabase.getDatabase().getReference().child("checkList/" + bizKey + "/" + grpKey + "/" + key1);
        // push().getKey() generates a unique key on the device without a network round trip. The
        // same key also names the image storage folder.
        final String key = chkNode.push().getKey();
        HashMap<String,Object> objectHashMap = new HashMap<>();
        objectHashMap.put("dt",System.currentTimeMillis());
        objectHashMap.putAll(customFieldView.getCustomFieldData());
        final FirebaseImagePath firebaseImagePath = new FirebaseImagePath(this);
        firebaseImagePath.open();
        String storagePath = loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/" + "checkList" + "/" + key;
        List<RefTable> refTableList = new ArrayList<>();
        String path1="checkList/" + bizKey + "/" + grpKey + "/open/";
        String path2="checkList/" + bizKey + "/" + grpKey + "/" + key1 + "/";
        refTableList.add(new RefTable(path1, false));
        // Image references are registered against both the open path and this month's path.
        refTableList.add(new RefTable(path2, true));
         objectHashMap.putAll (customFieldView.saveCustomImages(key, firebaseImagePath, storagePath,refTableList));
        firebaseImagePath.close();
        CommonMethods.uploadImages(this);
        // Written only after saveCustomImages has merged its image entries into the map.
        chkNode.child(key).updateChildren(objectHashMap);
        clearData();
    }

    private boolean validateForm() {
        return customFieldView.validateFields();
    }



    /**
     * Registers the receiver before launching the camera so the result broadcast is not missed.
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. requestCode is the index
     * into customImages.
     */
    public void dispatchTakePictureIntent(int requestCode,String type) {

        IntentFilter filter = new IntentFilter("in.versionx.entryTools.PHOTO_TAKEN");
        registerReceiver(photoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        Intent takePictureIntent = new Intent(CheckListViewActivity.this, CameraActivity.class);
        // The name is the current epoch milliseconds plus ".jpg", which keeps successive captures
        // apart.
        takePictureIntent.putExtra("path", createFileFolder(new Date().getTime() + ".jpg"));
        takePictureIntent.putExtra("requestCode", requestCode);
        takePictureIntent.putExtra("fieldType",type);
        startActivityForResult(takePictureIntent, requestCode);

    }

    /**
     * Receives the photo path that the camera sends back. "multiple_image" results go to
     * CustomFieldView; any other type fills the customImages slot at requestCode and shows a
     * 200x200 thumbnail.
     */
    public class PhotoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final int requestCode = intent.getIntExtra("requestCode", 0);
            // Requires the "fieldType" extra; a broadcast without it throws here.
            if (intent.getStringExtra("fieldType").equalsIgnoreCase("multiple_image")){
                customFieldView.multiplePhotoIntent(intent);
            }else {
                try {
                    // An index that no longer exists, for example after clearData, throws here and
                    // shows the toast instead.
                    customImages.get(requestCode).setPath(intent.getStringExtra("path"));
                    Glide.with(context)
                            .load(intent.getStringExtra("path"))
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
                    Toast.makeText(CheckListViewActivity.this, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }
            }

            // Unregistering after one broadcast lets the next capture register again. The
            // exception thrown when the receiver is not registered is ignored.
            try {
                if (photoReceiver != null)
                    unregisterReceiver(photoReceiver);
            } catch (IllegalArgumentException e) {

            }

        }
    }

    /**
     * Creates a directory named after the file under the app's files directory and returns a path
     * inside it with the same name. For example, "X.jpg" gives files/X.jpg/X.jpg.
     */
    private String createFileFolder(String name) {
        File fileFolders = new File(getApplicationContext().getFilesDir(), name);
        if (!fileFolders.exists()) {
            fileFolders.mkdirs();
        }
        fileFolders = new File(fileFolders, name);
        return fileFolders.getAbsolutePath();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful ZXing scans are handled here. Camera results also come back through this
        // method but are ignored, because photos arrive through PhotoReceiver.
        if (resultCode == RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                // The scanned text is parsed into key-value pairs, which CustomFieldView uses to
                // look up and fill in staff details.
                HashMap<String, String> map = CommonMethods.parseCode(result.getContents());
                customFieldView.getStaffDetails(map);
            } else {
                Toast.makeText(this, "No scan data received!", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Removes all field widgets and empties four of the shared lists, then rebuilds the same
     * fields from dynamicFieldList with no values.
     */
    private void clearData() {
        ll_customField.removeAllViews();
        editTexts.clear();
        autoCompleteTextViews.clear();
        customImages.clear();
        textViews.clear();
        customFieldView.addCustomFields(dynamicFieldList, this);
    }


    /**
     * The close item is shown only in service mode, for a record with nonzero dt and kpn false,
     * and only when the local image table has no rows for its key. Every branch closes the image
     * table it opened.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.maintenance, menu);
        MenuItem menuItem = menu.findItem(R.id.action_maint_close);
        FirebaseImagePath firebaseImagePath=new FirebaseImagePath(getApplicationContext());
        firebaseImagePath.open();
        if (getIntent().getSerializableExtra("service") == null){
            menuItem.setVisible(false);
            firebaseImagePath.close();
        }else{
            // Reloads maintenance_Service from the intent, replacing the object that initGUI set.
            maintenance_Service=(Maintenance)getIntent().getSerializableExtra("service");
            if (maintenance_Service.getDt()!=0 && !maintenance_Service.isKpn()) {
                if(firebaseImagePath.getRowData(maintenance_Service.getKey()).size()==0){
                    menuItem.setVisible(true);
                    firebaseImagePath.close();
                }else{
                    menuItem.setVisible(false);
                    firebaseImagePath.close();
                }

            }else {
                menuItem.setVisible(false);
                firebaseImagePath.close();
            }
        }

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onBackPressed() {
        finish();
    }
    /**
     * Home finishes the activity. The close item asks for confirmation before calling
     * closeService.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_maint_close:
                new AlertDialog.Builder(CheckListViewActivity.this)
                       .setTitle("Close Service")
                       .setMessage("Are you sure?")
                       .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               Toast.makeText(getApplicationContext(), "Close", Toast.LENGTH_LONG).show();
                               closeService();

                           }
                       })
                       .setNegativeButton(android.R.string.no, null).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the open record once. If it exists, the asset id is taken from ast/id and both are
     * passed to getLastServiceAmount. A missing record leaves everything unchanged.
     */
    private void closeService() {
        PersistentDatabase.getDatabase().getReference().child("maintHistory/" + bizKey + "/" + grpKey).child("open").child(maintenance_Service.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    getLastServiceAmount(dataSnapshot.child("ast").child("id").getValue(String.class), dataSnapshot);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Moves the open record into the month bucket of its service date and indexes it by asset. It
     * then writes the asset's new running total and leaves the activity.
     */
    private void autoCloseService(final DataSnapshot dataSnapshot) {
        Date date=new Date();
        // The month key comes from the record's "srv" text in the same format used when saving, or
        // from the current time when there is no "srv".
        if(dataSnapshot.hasChild("srv")){
            String srv = dataSnapshot.child("srv").child("val").getValue(String.class);
                 date = new Date(CommonMethods.parseDateTime(srv, "dd-MMM-yyyy h:mm a"));

        }
        long key = CommonMethods.getOnlyMonth(date.getTime());
        final String asset_id=dataSnapshot.child("ast").child("id").getValue(String.class);
        DatabaseReference maintHistoryNode = PersistentDatabase.getDatabase().getReference("maintHistory/" + bizKey + "/" + grpKey);
        DatabaseReference assetNode = PersistentDatabase.getDatabase().getReference("asset/" + bizKey + "/" + grpKey);
        double amount=sAmt;
        // sAmt is loaded by getLastServiceAmount just before this runs. While it is 0, only this
        // record's amount is stored. With no "amt" child, the total stays as it was.
        if (sAmt!= 0 && dataSnapshot.hasChild("amt") && dataSnapshot.child("amt").child("val").getValue() != null){
            // Example: a stored sAmt of 1500 and an amt val of 250 give 1750. The amount is read
            // as a Long, so it is added as a whole number.
            amount =Double.parseDouble(String.valueOf(dataSnapshot.child("amt").child("val").getValue(Long.class))) + sAmt;
        } else if (dataSnapshot.hasChild("amt") && dataSnapshot.child("amt").child("val").getValue() != null){
            amount =Double.parseDouble(String.valueOf(dataSnapshot.child("amt").child("val").getValue(Long.class)));
        }


        HashMap<String , Object> custom = new HashMap<>();
        HashMap<String, String> staff ;
            // Falls back to an empty map when the service's custom fields have no "staff" entry.
            staff = maintenance_Service.getCustomFields().get("staff") != null ?  (HashMap<String, String>) maintenance_Service.getCustomFields().get("staff") : new HashMap<>();

        custom.put("bizId", bizKey);
        custom.put("grpId", grpKey);
        custom.put("mod", "maint");
        custom.put("dt",dataSnapshot.child("srvDt").getValue());
        custom.put("bNm",loginSp.getString("business_name",""));
        custom.put("vNm",dataSnapshot.child("ven").child("nm").getValue());
        custom.put("staff",staff);
        HashMap<String, Object> asset = new HashMap<>();
        HashMap<String, Object> typ = new HashMap<>();
        HashMap<String, Object> ven = new HashMap<>();
        asset.put("id",dataSnapshot.child("ast").child("id").getValue());
        asset.put("nm",dataSnapshot.child("ast").child("nm").getValue());
        typ.put("id",dataSnapshot.child("typ").child("id").getValue());
        typ.put("nm",dataSnapshot.child("typ").child("nm").getValue());
        ven.put("id",dataSnapshot.child("ven").child("id").getValue());
        ven.put("nm",dataSnapshot.child("ven").child("nm").getValue());
        ven.put("mob",dataSnapshot.child("ven").child("mob").getValue());
        final FirebaseImagePath firebaseImagePath = new FirebaseImagePath(this);
        firebaseImagePath.open();
        String storagePath = loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/" + "Maintenance" + "/" + maintenance_Service.getKey();
        List<RefTable> refTableList = new ArrayList<>();
        String path="maintHistory/" + bizKey + "/" + grpKey + "/" + key + "/";
        refTableList.add(new RefTable(path, false));
        // Copies the record's full stored value and merges in the image entries that
        // saveCustomImages returns, registered against the month path.
        HashMap<String,Object> objectHashMap = (HashMap<String, Object>) dataSnapshot.getValue();
               objectHashMap.putAll(customFieldView.saveCustomImages(maintenance_Service.getKey(), firebaseImagePath, storagePath,refTableList));
        // setValue replaces whatever is at the month path. The removal that follows deletes the
        // open copy, so the record exists in only one bucket.
        maintHistoryNode.child(String.valueOf(key)).child(dataSnapshot.getKey()).setValue(objectHashMap);
        maintHistoryNode.child("open").child(dataSnapshot.getKey()).removeValue();
        // Stores the month key under astHis/<asset>/<record>, so the record can be found from its
        // asset.
        maintHistoryNode.child("astHis").child(asset_id).child(dataSnapshot.getKey()).setValue(key);
        // This local map has the same name as the field, so from here to the end of the method
        // sAmt means the map. The new total is held in amount.
        HashMap<String, Object> sAmt=new HashMap<>();
        sAmt.put("sAmt",amount);
        assetNode.child(asset_id).updateChildren(sAmt);
        firebaseImagePath.close();
        CommonMethods.uploadImages(CheckListViewActivity.this);
        onBackPressed();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The popup's action view carries, as its tag, the customImages index it belongs to.
        int requestCode = (Integer) item.getActionView().getTag();
        switch (item.getItemId()) {
            case R.id.action_take_photo:
                dispatchTakePictureIntent(requestCode,"single_image");

                return true;
            case R.id.action_zoom_photo:
                CommonMethods.zoomImage(CheckListViewActivity.this,customImages.get(requestCode).getPath());
                return true;
            case R.id.action_remove:
                // Removing a photo resets the placeholder, deletes the file if it exists, and
                // clears the path so the slot reads as empty.
                customImages.get(requestCode).getImageView().setImageResource(R.drawable.add_photo);
                File photo=new File(customImages.get(requestCode).getPath());
                if(photo.exists())
                    photo.delete();
                customImages.get(requestCode).setPath(null);
                return true;
        }
        return false;
    }

    @Override
    public void readNFCData(final String data) {
        HashMap<String, String> map = CommonMethods.parseCode(data);
        customFieldView.getStaffDetails(map);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch routes scanned tags to this activity, where they arrive through
        // onNewIntent.
        if (nfcReaderWriter.isNFCAvailable()) {
            nfcReaderWriter.setupForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (nfcReaderWriter.isNFCAvailable()) {
            nfcReaderWriter.readNFC(intent, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener using the same path maintNode built, since removal needs the
        // reference it was added to.
        if (valueEventListener != null) {
            PersistentDatabase.getDatabase().getReference("maint/" + bizKey + "/" + grpKey + "/").removeEventListener(valueEventListener);
        }
        // The receiver may already be unregistered after its last photo; the exception this raises
        // is ignored.
        try {
            if (photoReceiver != null)
                unregisterReceiver(photoReceiver);
        } catch (IllegalArgumentException e) {

        }
    }


    /**
     * Loads field definitions like the private overload, with three differences: it has no exists
     * check, it does not map "mul" to "mimg", and it fills in no stored values. It also appends to
     * dynamicFieldList without clearing it first.
     */
    public void getCustomFields(String typeId) {
        DatabaseReference fieldRef=PersistentDatabase.getDatabase().getReference("field").child(loginSp.getString("BizId", "")).child("maint");
        fieldRef.keepSynced(true);
        fieldRef.orderByChild("aTyp/" + typeId).equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {

                    if(ds.hasChild("hide") && ds.child("hide").getValue(Boolean.class)){
                        continue;
                    }
                    FieldInfo info = new FieldInfo();
                    info.setKey(ds.getKey());
                    info.setNm(ds.child("nm").getValue(String.class));
                    info.setMandatory(ds.child("req").getValue(Boolean.class));
                    if (ds.hasChild("o")) {
                        info.setOrder(Integer.valueOf(ds.child("o").getValue().toString()));
                    }
                    info.setTyp(ds.child("typ").getValue(String.class));

                    if(ds.hasChild("edt")){
                        info.setEdt(ds.child("edt").getValue(Boolean.class));
                    }
                    if(ds.hasChild("srch")){
                        info.setSrch(ds.child("srch").getValue(Boolean.class));
                    }

                    TreeMap<String, String> optionTreeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (DataSnapshot dataOption : ds.child("opt").getChildren()) {
                        optionTreeMap.put(dataOption.getValue().toString(), dataOption.getKey());
                    }
                    info.setOptions(optionTreeMap);
                    dynamicFieldList.add(info);
                }
                Collections.sort(dynamicFieldList, new Comparator<FieldInfo>() {
                    @Override
                    public int compare(FieldInfo fieldInfo, FieldInfo t1) {
                        return (fieldInfo.getOrder() - t1.getOrder());
                    }
                });
                customFieldView.addCustomFields(dynamicFieldList, CheckListViewActivity.this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


}

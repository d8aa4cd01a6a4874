/*
 * Runs a key register screen: it records a staff member taking a key out and, later, handing it
 * back. onCreateView reads the business and group ids from LoginSp, and initGUI wires the views,
 * loads active staff once and subscribes to the key master data, which keyList mirrors. Picking a
 * key swaps the search panel for an info panel. A key with a history ref is out, so Save writes a
 * return into its existing log entry; otherwise Save writes a new checkout log entry and an hRef
 * pointer on the master record. Custom image fields use a popup menu that starts CameraActivity,
 * and PhotoReceiver takes the photo back and stores its path and thumbnail.
 */
package versionx.entryTools.Fragments.Keys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

import versionx.entryTools.Camera.CameraActivity;
import versionx.entryTools.CustomControls.CustomFieldView;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.Fragments.Vehicle.UpdateFragment;
import versionx.entryTools.GetterSetter.Base;
import versionx.entryTools.GetterSetter.CustomImage;
import versionx.entryTools.GetterSetter.FieldInfo;
import versionx.entryTools.GetterSetter.KeysModel;
import versionx.entryTools.GetterSetter.RefTable;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.KeysMatchAdapter;
import versionx.entryTools.adapter.StaffListAdapter;

/**
 * Implements UpdateFragment so the host can push scanned codes in through upDate, and
 * PopupMenu.OnMenuItemClickListener for the photo menu of custom image fields.
 */
public class KeysEntryFragment extends Fragment implements
        View.OnClickListener, PopupMenu.OnMenuItemClickListener, UpdateFragment {
    /**
     * When dispatchTakePictureIntent is passed this position, it writes the file path into
     * photoPath and sends no "position" extra; every other position goes to tempFile.
     */
    private static final int REQUEST_PHOTO = 100;
    private OnFragmentInteractionListener mListener;
    /**
     * Created once in initGUI. It is registered for each photo request and unregisters itself
     * after its broadcast; onDestroy covers the case where no broadcast arrived.
     */
    private PhotoReceiver photoReceiver;
    /**
     * Mirrors the children of keys/masterData for this business and group. Only the
     * autoCompleteText listener changes it, and it tells the adapter about each change with "A",
     * "C" or "R".
     */
    private List<KeysModel> keyList;

    private LinearLayout ll_Keys_Search, ll_Keys_Info, ll_taken_Tm, ll_staff_name, ll_customField;
    private ExtendedEditText et_Keys_Number_Search, et_Keys_Staff;
    private TextFieldBoxes etf_Keys_Number_Search, etf_Keys_Staff;
    private TextView tv_keys_count, tv_keys_name, tv_taken_Tm;
    private ImageView img_Keys_Search_Clear, img_Show_keys_Search;
    private Button btn_Save;
    private KeysMatchAdapter adapter;
    private StaffListAdapter staffListAdapter;
    /**
     * selectedKeys is set by a pick in the key dropdown and read by Save. hiskeysModel is filled
     * only by getKeysHostory.
     */
    private KeysModel selectedKeys,hiskeysModel;
    private ArrayList<Base> staffList;
    /**
     * Set when a staff entry is picked from the dropdown and cleared by clearView. The checkout
     * entry reads only its mobile number.
     */
    private Base selectedStaff;

    /**
     * Absolute paths of the image files created for the current camera request. The receiver
     * copies tempFile into the image slot.
     */
    private String photoPath, tempFile;

    /**
     * Loaded from LoginSp before initGUI, with "" when a key is missing. Both form part of every
     * keys/... database path.
     */
    private String bizKey, grpKey;
    private SharedPreferences loginSp;
    /**
     * Held so the masterData subscription can be detached before it is re-added and in
     * onDestroyView.
     */
    private ChildEventListener childEventListener1;
    private ValueEventListener valueEventListener;
    /**
     * These lists are handed to CustomFieldView once in setCustomField. They must be cleared in
     * place, because assigning new lists would leave CustomFieldView filling the old ones.
     */
    private ArrayList<FieldInfo> dynamicFieldList;
    private ArrayList<ExtendedEditText> editTexts;
    private ArrayList<TextFieldBoxes> tbTexts, tbAutoTexts;
    private ArrayList<ExtendedEditText> autoCompleteTextViews;
    private ArrayList<CustomImage> customImages;
    private ArrayList<TextView> textViews;
    private CustomFieldView customFieldView;

    public KeysEntryFragment() {
        // Required empty public constructor
    }

    public static KeysEntryFragment newInstance(String param1, String param2) {
        return new KeysEntryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keys_entry, container, false);

        // Read before initGUI, because the queries started there build their paths from these ids.
        loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        bizKey = loginSp.getString("BizId", "");
        grpKey = loginSp.getString("GroupId", "");
        initGUI(view);

        return view;
    }

    private void initGUI(View view) {
        photoReceiver = new PhotoReceiver();

        ll_Keys_Search = view.findViewById(R.id.ll_Keys_Search);
        ll_Keys_Info = view.findViewById(R.id.ll_Keys_Info);
        ll_taken_Tm = view.findViewById(R.id.ll_taken_Tm);
        ll_staff_name = view.findViewById(R.id.ll_staff_name);
        etf_Keys_Number_Search = view.findViewById(R.id.etf_Keys_Number_Search);
        et_Keys_Number_Search = view.findViewById(R.id.et_Keys_Number_Search);
        etf_Keys_Staff = view.findViewById(R.id.etf_Keys_Staff);
        et_Keys_Staff = view.findViewById(R.id.et_Keys_Staff);
        tv_keys_name = view.findViewById(R.id.tv_keys_name);
        tv_keys_count = view.findViewById(R.id.tv_keys_count);
        tv_taken_Tm = view.findViewById(R.id.tv_taken_Tm);
        img_Keys_Search_Clear = view.findViewById(R.id.img_Keys_Search_Clear);
        img_Show_keys_Search = view.findViewById(R.id.img_Show_keys_Search);
        btn_Save = view.findViewById(R.id.btn_Save);

        img_Show_keys_Search.setOnClickListener(this);
        img_Keys_Search_Clear.setOnClickListener(this);
        btn_Save.setOnClickListener(this);

        // Starts empty and is filled asynchronously by getStaffList. The adapter wraps this same
        // list, so new entries show after customDataSetChanged.
        staffList = new ArrayList<>();
        staffListAdapter = new StaffListAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, staffList);
        et_Keys_Staff.setAdapter(staffListAdapter);
        (staffListAdapter).customDataSetChanged();
        // autocomplete search into the box when typing the characters
        et_Keys_Staff.setThreshold(1);
        et_Keys_Staff.setFocusableInTouchMode(true);

        getStaffList();

        // A picked staff entry stores its key as the field's tag, and saveDetails writes that tag
        // as "id". A name typed without picking leaves the tag null, so only "nm" is saved.
        et_Keys_Staff.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                selectedStaff = (Base) arg0.getItemAtPosition(arg2);
                et_Keys_Staff.setTag(selectedStaff.getKey());
                et_Keys_Staff.setText(selectedStaff.getNm());
            }
        });

        keyList = new ArrayList<>();
        adapter = new KeysMatchAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, keyList);
        et_Keys_Number_Search.setAdapter(adapter);
        // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions start after
        // the first character.
        et_Keys_Number_Search.setThreshold(0);

        // Has to run before any key can be picked, since the pick handler uses ll_customField and
        // getCustomFields uses customFieldView.
        setCustomField(view);

        autoCompleteText();

        // A pick with a non-null history key means the key is out. The panel then shows how long
        // ago it was taken, relabels the staff field "Return by", prefills the name of the staff
        // who took it and hides the custom fields. getCustomFields is called for both cases, but
        // its fields are visible only for a checkout.
        et_Keys_Number_Search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                selectedKeys = (KeysModel) arg0.getItemAtPosition(arg2);
                ll_customField.setVisibility(View.VISIBLE);
                getCustomFields();
                ll_Keys_Info.setVisibility(View.VISIBLE);
                ll_Keys_Search.setVisibility(View.GONE);
                tv_keys_name.setText(selectedKeys.getNo() + " (" + selectedKeys.getArea() + ")");
                tv_keys_count.setText(selectedKeys.getCnt() + (" Keys"));
                if (selectedKeys.getHis_key() != null) {
                    ll_staff_name.setVisibility(View.VISIBLE);
                    ll_taken_Tm.setVisibility(View.VISIBLE);
                    tv_taken_Tm.setText(getTimeDifference(selectedKeys.getDt()));
                    etf_Keys_Staff.setLabelText("Return by");
                    et_Keys_Staff.setText(selectedKeys.getOutStNm());
                    ll_customField.setVisibility(View.GONE);

                } else {
                    ll_staff_name.setVisibility(View.VISIBLE);
                }

            }
        });

    }

    /**
     * Formats the time since a checkout in milliseconds. For example, 3,900,000 ms gives 0 days, 1
     * hr and 65 total minutes, of which 65 % 60 = 5 remain, so the result is "1 hr 5 min ".
     * 90,000,000 ms gives "1 day ", and 600,000 ms gives "10 min".
     */
    private String getTimeDifference(Long Date) {
        long timeDiff = 0;
        timeDiff = (System.currentTimeMillis() - Date);
        long diffDays = timeDiff / (24 * 60 * 60 * 1000);
        long diffHr = (timeDiff / (60 * 60 * 1000) % 24);
        long diffMin = (timeDiff / (60 * 1000));
        long diffSec = (timeDiff / (1000) % 60);
        long diffmis = (diffMin % 60);

        Log.v("diffDays", diffDays + "  Total Time");

        if (diffDays == 0) {
            if (diffHr < 23) {
            } else if (diffHr == 23) {
            } else if (diffHr > 23) {
            }
        }

        // Any whole day wins, and the remaining hours and minutes are dropped. Under a day, hours
        // are shown only when non-zero, otherwise minutes alone.
        if (diffDays != 0) {
            return diffDays + " day ";

        } else if (diffHr != 0 && diffHr <= 23) {
            return diffHr + " hr " + diffmis + " min ";

        } else {
            return diffmis + " min";
        }
    }

    /**
     * Does a one-shot read of a log node under the month derived from time. hiskeysModel is
     * replaced only when that node exists and has an outSt child; otherwise it keeps its previous
     * value.
     */
    private void getKeysHostory(String key, long time) {
        long month = CommonMethods.getOnlyMonth(time);
        DatabaseReference firebaseDatabase = PersistentDatabase.getSecondaryDatabase().getReference("keys/log/" + bizKey + "/" + grpKey + "/" + month + "/" + key+"/outSt/nm");
        firebaseDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.hasChild("outSt")) {

                    hiskeysModel = dataSnapshot.getValue(KeysModel.class);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }


    /**
     * Builds the field lists and the CustomFieldView that renders into ll_customField, once per
     * view creation.
     */
    private void setCustomField(View view) {
        ll_customField = view.findViewById(R.id.ll_keys_dynamic_field);
        dynamicFieldList = new ArrayList<>();
        editTexts = new ArrayList<>();
        tbTexts = new ArrayList<>();
        tbAutoTexts = new ArrayList<>();
        autoCompleteTextViews = new ArrayList<>();
        customImages = new ArrayList<>();
        textViews = new ArrayList<>();

        customFieldView = new CustomFieldView(getActivity(), ll_customField, editTexts, tbTexts, tbAutoTexts, autoCompleteTextViews, customImages, textViews);


    }

    /**
     * Removes any earlier listener first so that repeated calls do not add every key twice.
     * Firebase then delivers each existing child through onChildAdded, followed by live changes.
     */
    private void autoCompleteText() {
        DatabaseReference firebaseDatabase = PersistentDatabase.getSecondaryDatabase().getReference("keys/masterData/" + bizKey + "/" + grpKey);
        if (childEventListener1 != null) {
            firebaseDatabase.removeEventListener(childEventListener1);
        }
        childEventListener1 = firebaseDatabase.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    KeysModel keyModel = dataSnapshot.getValue(KeysModel.class);
                    // An hRef child marks a key as out: dt is the checkout time, ref is the log
                    // entry id, and nm and id identify the staff. saveDetails writes it on
                    // checkout and removes it on return.
                    if (dataSnapshot.hasChild("hRef")) {
                        keyModel.setDt(dataSnapshot.child("hRef").child("dt").getValue(Long.class));
                        keyModel.setHis_key(dataSnapshot.child("hRef").child("ref").getValue(String.class));
                        if (dataSnapshot.child("hRef").hasChild("nm")) {

                            keyModel.setOutStNm(dataSnapshot.child("hRef").child("nm").getValue(String.class));
                            keyModel.setOutStId(dataSnapshot.child("hRef").child("id").getValue(String.class));
                        }
                    }

                    keyModel.setId(dataSnapshot.getKey());
                    keyList.add(keyModel);
                    adapter.customdatasetChanged(keyModel, "A");
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    // Builds a fresh model, so a snapshot without hRef leaves the history key null
                    // and the key shows as available again. The entry is replaced at its old
                    // index.
                    KeysModel keyModel = dataSnapshot.getValue(KeysModel.class);
                    keyModel.setId(dataSnapshot.getKey());
                    for (int i = 0; i < keyList.size(); i++) {
                        if (dataSnapshot.getKey().equals(keyList.get(i).getId())) {
                            if (dataSnapshot.hasChild("hRef")) {
                                keyModel.setDt(dataSnapshot.child("hRef").child("dt").getValue(Long.class));
                                keyModel.setHis_key(dataSnapshot.child("hRef").child("ref").getValue(String.class));
                                if (dataSnapshot.child("hRef").hasChild("nm")) {

                                    keyModel.setOutStNm(dataSnapshot.child("hRef").child("nm").getValue(String.class));
                                    keyModel.setOutStId(dataSnapshot.child("hRef").child("id").getValue(String.class));
                                }
                            }

                            keyList.set(i, keyModel);
                            adapter.customdatasetChanged(keyModel, "C");
                        }
                    }

                }

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    KeysModel keyModel = dataSnapshot.getValue(KeysModel.class);
                    keyModel.setId(dataSnapshot.getKey());
                    // Removal goes through the iterator so the list can shrink while it is being
                    // walked, without a ConcurrentModificationException.
                    for (Iterator<KeysModel> iterator = keyList.iterator(); iterator.hasNext(); ) {
                        KeysModel item = iterator.next();
                        if (item.getId().equals(dataSnapshot.getKey())) {
                            iterator.remove();
                            adapter.customdatasetChanged(item, "R");
                        }
                    }


                }

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    private void getStaffList() {
        // keepSynced keeps this node cached locally, and the query returns only access records
        // whose act is true.
        DatabaseReference databaseReference = PersistentDatabase.getDatabase().getReference("access").child(loginSp.getString("BizId", "")).child(loginSp.getString("GroupId", ""));
        databaseReference.keepSynced(true);
        Query accessQuery = databaseReference.orderByChild("act").equalTo(true);
        accessQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot accessSnapshot : dataSnapshot.getChildren()) {
                    Base accesModel1 = new Base();
                    // Only records that have f/nm become staff entries. The name comes from
                    // f/nm/val, and the mobile number from f/mob/val, which may be null.
                    if (accessSnapshot.hasChild("f") && accessSnapshot.child("f").hasChild("nm")) {
                        Base accesModel = new Base(accessSnapshot.getKey(), accessSnapshot.child("f").child("nm").child("val").getValue().toString(), accessSnapshot.child("f").child("mob").child("val").getValue(String.class));

                        staffList.add(accesModel);
                    }

                }
                // Called once after all records are added, so the dropdown refreshes a single
                // time.
                staffListAdapter.customDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same path string as autoCompleteText so that the removal targets the subscribed
        // location. It is nulled so that a recreated view subscribes again.
        if (childEventListener1 != null) {
            PersistentDatabase.getSecondaryDatabase().getReference("keys/masterData/" + bizKey + "/" + grpKey).removeEventListener(childEventListener1);
            childEventListener1 = null;
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is registered only while a photo request is pending, so it may be
        // unregistered here or already gone.
        if (photoReceiver != null && getActivity() != null) {
            try {
                getActivity().unregisterReceiver(photoReceiver);
            } catch (IllegalArgumentException e) {
                // Already unregistered in onReceive.
            }
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Returns to the search panel and discards the current staff entry and custom fields.
            case R.id.img_Show_keys_Search:
                ll_Keys_Info.setVisibility(View.GONE);
                ll_Keys_Search.setVisibility(View.VISIBLE);
                et_Keys_Number_Search.setText("");
                clearView();
                break;
            case R.id.img_Keys_Search_Clear:
                et_Keys_Number_Search.setText("");
                break;
            case R.id.btn_Save:
                // A staff name is required for both checkout and return.
                if (et_Keys_Staff.getText().toString().trim().isEmpty()) {
                    etf_Keys_Staff.setError("can't be empty", true);
                    Toast.makeText(getActivity(), "Write staff name", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    etf_Keys_Staff.setError("", false);
                    // Custom field validation runs only for checkouts, where the history key is
                    // null. A return hides those fields and skips validation.
                    if (selectedKeys.getHis_key() == null && !customFieldView.validateFields()) {
                        break;
                    }
                    saveDetails(selectedKeys);

                }
                break;
        }
    }

    /**
     * A return (history key set) adds inSt, in and st "in" to the existing log entry, then deletes
     * hRef so the key lists as available. A checkout writes a new log entry with st "out", the
     * staff, any custom values and images, then points hRef at that entry.
     */
    private void saveDetails(KeysModel key) {
        long time = System.currentTimeMillis();
        long month = CommonMethods.getOnlyMonth(time);
        DatabaseReference firebaseDatabase = PersistentDatabase.getSecondaryDatabase().getReference("keys/log/" + bizKey + "/" + grpKey);
        DatabaseReference refFirebaseDatabase = PersistentDatabase.getSecondaryDatabase().getReference("keys/masterData/" + bizKey + "/" + grpKey);
        // A push id is generated up front. A checkout uses it as the new log entry key, as ref in
        // hRef and as the image upload folder.
        String keyGenId = firebaseDatabase.push().getKey();
        HashMap<String, Object> keyValues = new HashMap<>();
        HashMap<String, Object> hRefValues = new HashMap<>();
        HashMap<String, Object> staffValues = new HashMap<>();
        // Opened here and handed to saveCustomImages, together with the upload path and
        // imageRefList, which holds one RefTable for the month's log path.
        FirebaseImagePath firebaseImagePath = new FirebaseImagePath(getActivity());
        firebaseImagePath.open();
        String uploadPath = loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/keys/"
                + keyGenId;
        List<RefTable> imageRefList = new ArrayList<>();
        String urlPath = "keys/log/" + bizKey + "/" + grpKey + "/" + month +"/";
        imageRefList.add(new RefTable(urlPath, false, false, true));

        if (key.getHis_key() != null) {
            if (et_Keys_Staff.getTag() != null) {
                staffValues.put("id", et_Keys_Staff.getTag().toString().trim());
            }
            staffValues.put("nm", et_Keys_Staff.getText().toString().trim());
            keyValues.put("inSt", staffValues);
            keyValues.put("in", time);
            keyValues.put("st", "in");

            // The entry lives in the month the key was taken (hRef.dt), not the current one.
            firebaseDatabase.child(CommonMethods.getOnlyMonth(key.getDt()) + "").child(key.getHis_key()).updateChildren(keyValues);
            refFirebaseDatabase.child(key.getId()).child("hRef").removeValue();
            clearView();
        } else {


            // These are the same fields that autoCompleteText reads back from hRef: dt, ref, nm
            // and id.
            hRefValues.put("dt", time);
            hRefValues.put("ref", keyGenId);
            hRefValues.put("nm", et_Keys_Staff.getText().toString().trim());
            if (et_Keys_Staff.getTag() != null) {
                hRefValues.put("id", et_Keys_Staff.getTag().toString().trim());
            }

            if (et_Keys_Staff.getTag() != null) {
                staffValues.put("id", et_Keys_Staff.getTag().toString().trim());
            }
            staffValues.put("nm", et_Keys_Staff.getText().toString().trim());

            keyValues.put("dt", time);
            keyValues.put("no", key.getNo());
            keyValues.put("st", "out");
            keyValues.put("id", key.getId());
            keyValues.put("out", time);
            keyValues.put("area", key.getArea());
            keyValues.put("outSt", staffValues);
            if(selectedStaff != null && selectedStaff.getMob()!=null)
            {
                keyValues.put("mob",selectedStaff.getMob());
            }
            // Custom values and image entries are merged into the same map, so they land on the
            // log entry in one updateChildren call. A custom key with the same name as a fixed key
            // overwrites it.
            keyValues.putAll(customFieldView.getCustomFieldData());
            keyValues.putAll(customFieldView.saveCustomImages(keyGenId, firebaseImagePath, uploadPath, imageRefList));
            firebaseDatabase.child(month + "").child(keyGenId).updateChildren(keyValues);
            // Called after saveCustomImages, so the images it just recorded are in place when the
            // upload starts.
            CommonMethods.uploadImages(getContext());
            refFirebaseDatabase.child(key.getId()).child("hRef").updateChildren(hRefValues);
            Toast.makeText(getActivity(), "Saved successfully", Toast.LENGTH_LONG).show();
            clearView();
        }
    }

    /**
     * Resets the panel to the search state and the staff field to "Staff", and empties the shared
     * field lists in place. selectedKeys stays until the next pick replaces it.
     */
    private void clearView() {
        tv_keys_count.setText("");
        tv_keys_name.setText("");
        et_Keys_Staff.setText("");
        et_Keys_Staff.setTag(null);
        selectedStaff = null;
        et_Keys_Number_Search.setText("");
        etf_Keys_Staff.setLabelText("Staff");
        ll_Keys_Info.setVisibility(View.GONE);
        ll_Keys_Search.setVisibility(View.VISIBLE);
        ll_taken_Tm.setVisibility(View.GONE);
        dynamicFieldList.clear();
        ll_customField.removeAllViews();
        editTexts.clear();
        tbTexts.clear();
        tbAutoTexts.clear();
        autoCompleteTextViews.clear();
        customImages.clear();
        textViews.clear();
    }

    /**
     * Does a one-shot read of the keys module fields whose ent is false and skips any with hide
     * set true. It then sorts by "o" and hands the list, with this fragment, to CustomFieldView.
     * dynamicFieldList is appended to, and clearView empties it.
     */
    public void getCustomFields() {
        DatabaseReference databaseReference = PersistentDatabase.getDatabase().getReference("field").child(loginSp.getString("BizId", "")).child(loginSp.getString("GroupId", "")).child("mods").child("keys");
        databaseReference.keepSynced(true);
        Query query = databaseReference.orderByChild("ent").equalTo(false);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot customSnap : dataSnapshot.getChildren()) {

                    if (customSnap.hasChild("hide") && customSnap.child("hide").getValue(Boolean.class)) {
                        continue;
                    }
                    FieldInfo fieldInfo = new FieldInfo();
                    fieldInfo.setKey(customSnap.getKey());
                    fieldInfo.setNm(customSnap.child("nm").getValue(String.class));
                    fieldInfo.setMandatory(customSnap.child("req").getValue(Boolean.class));
                    // "o" goes through toString before parsing, so numeric and string values both
                    // work.
                    fieldInfo.setOrder(Integer.valueOf(customSnap.child("o").getValue().toString()));
                    fieldInfo.setTyp(customSnap.child("typ").getValue(String.class));

                    if (customSnap.hasChild("edt")) {
                        fieldInfo.setEdt(customSnap.child("edt").getValue(Boolean.class));
                    }

                    if (customSnap.hasChild("srch")) {
                        fieldInfo.setSrch(customSnap.child("srch").getValue(Boolean.class));
                    }

                    // Maps each option's label to its key. The case-insensitive order means labels
                    // that differ only in case collapse into one entry, and the later option's key
                    // replaces the earlier one's.
                    TreeMap<String, String> options = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (DataSnapshot optionSnapshot : customSnap.child("opt").getChildren()) {
                        options.put(optionSnapshot.getValue().toString(), optionSnapshot.getKey());
                    }
                    fieldInfo.setOptions(options);

                    dynamicFieldList.add(fieldInfo);
                }
                // Ascending by order: fields with o values 3, 1 and 2 come out as 1, 2, 3.
                Collections.sort(dynamicFieldList, new Comparator<FieldInfo>() {
                    @Override
                    public int compare(FieldInfo o1, FieldInfo o2) {
                        return (o1.getOrder() - o2.getOrder());
                    }
                });
                customFieldView.addCustomFields(dynamicFieldList, KeysEntryFragment.this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The Integer tag on the item's action view is the index into customImages of the image
        // slot that opened the menu.
        int position = (Integer) item.getActionView().getTag();
        switch (item.getItemId()) {
            case R.id.action_take_photo:
                dispatchTakePictureIntent(position);
                return true;
            case R.id.action_remove:
                // Restores the placeholder, deletes the stored file if present and clears the
                // slot's path.
                customImages.get(position).getImageView().setImageResource(R.drawable.add_photo);
                File file = new File(customImages.get(position).getPath());
                if (file.exists()) {
                    file.delete();
                }
                customImages.get(position).setPath(null);

                return true;
            case R.id.action_zoom_photo:
                CommonMethods.zoomImage(getActivity(), customImages.get(position).getPath());
                return true;
            default:
                return false;
        }
    }

    /**
     * Registers the receiver before launching the camera so the broadcast is caught.
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. The requestCode extra carries
     * the slot index back to PhotoReceiver.
     */
    private void dispatchTakePictureIntent(int position) {
        IntentFilter intentFilter = new IntentFilter("in.versionx.entryTools.PHOTO_TAKEN");
        getActivity().registerReceiver(photoReceiver, intentFilter,
                Context.RECEIVER_NOT_EXPORTED);

        Intent takePictureIntent = new Intent(getContext(),
                CameraActivity.class);
        if (position == REQUEST_PHOTO) {
            // File names come from the current time in milliseconds, so each request gets its own
            // file.
            photoPath = createFileFolder(new Date().getTime() + ".jpg");
            takePictureIntent.putExtra("path", photoPath);
        } else {
            tempFile = createFileFolder(new Date().getTime() + ".jpg");
            takePictureIntent.putExtra("position", position);
            takePictureIntent.putExtra("path", tempFile);

        }
        takePictureIntent.putExtra("requestCode", position);
        startActivityForResult(takePictureIntent, position);
    }

    /**
     * Builds a path under the app's private files directory in EntryTools/Images, creating missing
     * folders. Only the folders are created here; the file is not.
     */
    private String createFileFolder(String fileName) {
        // Folder creation
        File sdDir = new File(getContext().getFilesDir() + File.separator + "EntryTools" + File.separator + "Images");
        if (!sdDir.exists()) {
            sdDir.mkdirs();
        }

        // File creation
        File myFile = new File(sdDir, fileName);
        return myFile.getAbsolutePath();
    }

    /**
     * Handles one PhotoReceiver broadcast. It reads the slot index from requestCode, which
     * defaults to 0, stores tempFile as that slot's path and loads the picture through Glide as a
     * 200x200 bitmap into the slot's ImageView. It then unregisters itself, so each registration
     * serves one photo.
     */
    public class PhotoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent2) {
            final int requestCode = intent2.getIntExtra("requestCode", 0);

            // Both branches do the same work. They differ only in using the activity or the
            // receiver's context for Glide and the toast.
            if (intent2.getIntExtra("position", -1) != -1) {
                try {
                    File imageFile2 = new File(new File(intent2.getStringExtra("path")).getAbsolutePath());
                    customImages.get(requestCode).setPath(tempFile);

                    Glide.with(getActivity()).load(imageFile2).asBitmap().fitCenter().override(200, 200).fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    customImages.get(requestCode).getImageView().setImageBitmap(bitmap);
                                }
                            });


                } catch (Exception e) {
                    // Any failure, such as a missing path extra or a slot index out of range,
                    // leaves the slot unchanged and shows this message.
                    Toast.makeText(getActivity(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }
            }
            else{
                try {
                    File imageFile2 = new File(
                            new File(intent2.getStringExtra("path")).getAbsolutePath());
                    customImages.get(requestCode).setPath(tempFile);

                    Glide.with(context).load(imageFile2).asBitmap().fitCenter().override(200, 200).fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    customImages.get(requestCode).getImageView().setImageBitmap(bitmap);
                                }
                            });

                } catch (Exception e) {
                    Toast.makeText(context, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }
            }

            if (photoReceiver != null) {
                getActivity().unregisterReceiver(photoReceiver);

            }
        }

    }

    /**
     * A scanned pass from the host activity fills the staff or driver custom field that asked for
     * it ("drv" in LoginSp names which).
     */
    @Override
    public void upDate(String code) {
        HashMap<String, String> data = CommonMethods.parseCode(code);
        // Only the exact value "drv" selects driver details; any other value, including a missing
        // one, fills the staff details.
        if (loginSp.getString("drv", "").equals("drv")) {
            customFieldView.getDriverDetails(data);
        } else {
            customFieldView.getStaffDetails(data);
        }
    }

    /**
     * Callback contract for a host activity. mListener holds it, and onDetach clears it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


}

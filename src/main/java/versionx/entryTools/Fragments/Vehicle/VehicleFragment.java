/*
 * Records vehicle journeys in the Firebase Realtime Database, one form at a time: picking a
 * vehicle either starts a journey or ends the open one it points to. On creation, listeners on the
 * group's vehicle master node copy settings into SharedPreferences and rebuild the label list,
 * while child listeners keep vehicleList, the autocomplete source, in step with the vehicle
 * records and, when enabled, the temporary vehicle records. A selection builds label checkboxes
 * and custom fields, then decides between start mode and end mode from the vehicle's history
 * reference and its open journey record. Submit validates the reading, confirms through
 * showDialogBox, and then saveVehicleReading writes the open, monthly and master nodes and queues
 * slip images for upload. Per-selection state such as selectedVehicle, endReadingFlag,
 * openSnapshot, puMap and the fuel and servicing flags lives in fields, and clearVehicleForm
 * resets all of them.
 */
package versionx.entryTools.Fragments.Vehicle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

import versionx.entryTools.Camera.CameraActivity;
import versionx.entryTools.CustomControls.CustomFieldView;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.CustomImage;
import versionx.entryTools.GetterSetter.FieldInfo;
import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.GetterSetter.RefTable;
import versionx.entryTools.GetterSetter.VehicleModel;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.Utils.Global;
import versionx.entryTools.adapter.AutoCompeleteVehicleEntryAdapter;
import versionx.entryTools.adapter.ImageAdapter;

public class VehicleFragment extends Fragment implements View.OnClickListener, UpdateFragment, PopupMenu.OnMenuItemClickListener,CompoundButton.OnCheckedChangeListener{

    String TAG ="Vehicle";
    /**
     * Set to true by takeEndingReading once an open journey record is found; on submit it picks
     * the end-reading path (saveEndingReading, confirm code "1") over the start path (confirm code
     * "10"), and clearVehicleForm or a confirmed save resets it.
     */
    boolean endReadingFlag=false;
    boolean isVehicleSelected=false;
    /**
     * Tells a returning slip photo which grid it belongs to; each slip button sets one of these
     * two flags to true and the other to false before launching the camera.
     */
    private boolean isPetrolSlip = false;
    private boolean isServicingSlip = false;
    /**
     * True while the fuel or servicing section is shown for an open journey; saveEndingReading
     * then requires that section's fields, and saveVehicleReading writes fLtr and fAmt only when
     * the fuel flag is set.
     */
    private boolean isHasChildFuel=false;
    private boolean isHasChildServicing=false;
    /**
     * Set when takeStartReadingFromDB loads an open journey record; while it is true,
     * onCheckedChanged hides the fuel and servicing sections instead of showing them.
     */
    private boolean isStartReading=false;
    /**
     * Becomes true when the loaded open journey already has a reporting time, or when the
     * reporting box is checked at save time.
     */
    private boolean isReporting=false;

    /**
     * Path handed to the camera for slip photos (request code 100); custom-field photos use
     * tempFile instead.
     */
    private String photoPath;
    private String photoPathPetrol, photoPathServicing;
    InputMethodManager inputManager;
    LinearLayout ll_option,ll_Servicing_Amount,ll_ptr_Reading,ll_km_Reading,ll_Previus_Reading,ll_Vehicle_Info,ll_Vehicle_Search,ll_Remark,ll1;
    private LinearLayout ll_dynamicLayout, ll_Reporting;
    ExtendedEditText et_vehicle_Search, et_Start_Reading, et_Servicing_Amount, et_Remark, et_Ptr_Ltr_Reading, et_Ptr_Ltr_Amount;
    private TextView tv_ReportingTime;
    TextView tv_Previous_reading,tv_vehicle_Number,tv_Vehicle_Name;
    TextFieldBoxes etf_vehicle_Search, etf_Start_Reading, etf_Servicing_Amount, etf_Remark, etf_Ptr_Ltr_Reading, etf_Ptr_Ltr_Amount;
    private Button btn_Submit,btn_NewVehicle;

    ArrayList<FieldInfo> labelsArrayList;
    /**
     * loginSp holds the business and group keys plus every setting cached from master data;
     * extraKm supplies the exKm offset that is added to the end reading when a journey closes.
     */
    SharedPreferences loginSp, extraKm;
    /**
     * One checkbox per entry of labelsArrayList, with the index used as the view id and the label
     * key as the tag; loops elsewhere index this array by labelsArrayList positions, so both must
     * keep the size they had when setLabels ran.
     */
    CheckBox[] checkBox;
    ImageView btn_addSlip_Servicing_Vehicle, btn_addSlip_Petrol_Vehicle,clear_Vehicle_Search,iv_Vehicle_staffClear,iv_Vehicle_scanStaff,img_Show_Vehicle_Search;
    VehicleModel selectedVehicle;
    /**
     * Baseline km for the trip-difference check on submit and for the title of the "500" dialog.
     */
    long startReading;
    ArrayList<String> stringArrayList_mobile;
    /**
     * Cleared for each new form and written as the journey's "p" value when a journey starts.
     */
    HashMap<String, String> verification_Map_name;
    /**
     * Vehicle id written as the journey's "id"; it is set when a vehicle is shown and reset to
     * null after each save.
     */
    String bizKey, grpKey,freebase_Vehicle_Key_id;

    /**
     * childEventListener watches the temporary vehicle node and childEventListener1 watches the
     * vehicle records; both are kept so autoCompleteText can detach the old one before attaching
     * again.
     */
    ChildEventListener childEventListener,childEventListener1;
    AutoCompeleteVehicleEntryAdapter adapter;
    RecyclerView rv_Petrol_Slip, rv_Servicing_Slip;

    /**
     * Local paths of fuel and servicing slip photos shown in the two grids; when a journey closes,
     * each entry is queued as a pending upload.
     */
    private ArrayList<ImagePath> imgListPetrol,imgListServicing;
    ImageAdapter imageAdapterPetrol, imageAdapterServicing;

    /**
     * Start reading parsed from the km field when a journey starts; it becomes stKm on the journey
     * and, where allowed, the vehicle's km.
     */
    private Long initialReading;
    private CustomFieldView customFieldView;
    /**
     * Passed into CustomFieldView when it is built; clearVehicleForm clears these same list
     * objects when the form resets.
     */
    private ArrayList<ExtendedEditText> editTexts,autoCompleteTextViews;
    private ArrayList<TextFieldBoxes> tbTexts,tbAutoTexts;
    private CheckBox cb_Reporting;
    private ArrayList<FieldInfo> dynamicFieldList;
    /**
     * Custom-field image slots, indexed by the request code or menu adapter position that is used
     * for their photos.
     */
    private ArrayList<CustomImage> imageViews;
    private ArrayList<TextView> textViews;
    PhotoReceiver photoReceiver;
    /**
     * Path given to the camera for a custom-field photo; a returning result stores this path on
     * the slot.
     */
    private String tempFile;
    private File vehicleImageFile;
    ArrayList<VehicleModel> vehicleList;
    /**
     * Purposes from the open journey's "pu" other than fuel and servicing; when the journey closes
     * they are merged back into the label map so they are kept.
     */
    private HashMap<String, Object> puMap;
    /**
     * Open journey record read when a vehicle is selected; closing a journey copies it into the
     * monthly record.
     */
    private DataSnapshot openSnapshot;
    /**
     * Value listeners on the group's vehicle master node; onDestroyView detaches both.
     */
    private ValueEventListener masterDataValueEventListener;
    private ValueEventListener vehicleMasterValueEventListener;
    /**
     * Tracks whether photoReceiver is registered, so it is registered at most once and only
     * unregistered when registered.
     */
    private boolean isPhotoReceiverRegistered;

    public VehicleFragment(){

    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The business and group keys must be read before getMasterData and init run, because
        // every database path they build is made from bizKey and grpKey.
        loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        bizKey = loginSp.getString("BizId", "");
        grpKey = loginSp.getString("GroupId", "");
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        extraKm = getActivity().getSharedPreferences("exKm", Context.MODE_PRIVATE);
        stringArrayList_mobile = new ArrayList<String>();
        verification_Map_name = new HashMap<String,String>();
        View view= inflater.inflate(R.layout.fragment_vehicle, container, false);
        // This listener's callbacks use labelsArrayList and btn_NewVehicle, which init assigns, so
        // they depend on data arriving after init has run.
        getMasterData();
        init(view);
        return view;
    }

    /**
     * Listens to the group's vehicle settings and copies each child that is present into loginSp:
     * mKm is the km-difference limit, block and pbl are block switches, fAprx is the per-litre
     * price cap, rTm turns on reporting, tmp turns on temporary vehicles, and label rebuilds the
     * label list. A child that is absent leaves the value already stored from earlier.
     */
    private void getMasterData() {
        DatabaseReference masterRef = PersistentDatabase.getDatabase().getReference("masterData/" + bizKey + "/" + grpKey + "/vehicle/");
        // The listener from an earlier call is detached first, so calling this again does not
        // stack listeners on the node.
        if (masterDataValueEventListener != null) {
            masterRef.removeEventListener(masterDataValueEventListener);
        }
        masterDataValueEventListener = masterRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.hasChild("mKm")) {
                        loginSp.edit().putLong("mKm", dataSnapshot.child("mKm").getValue(Long.class)).apply();
                    }
                    if (dataSnapshot.hasChild("block")) {
                        loginSp.edit().putBoolean(Global.KM_CHECk_BLOCK,dataSnapshot.child("block").getValue(Boolean.class)).apply();
                    }
                    if (dataSnapshot.hasChild("pbl")) {
                        loginSp.edit().putBoolean("permit_block", dataSnapshot.child("pbl").getValue(Boolean.class)).apply();
                    }
                    if (dataSnapshot.hasChild("fAprx")) {
                        loginSp.edit().putInt("MAX_FUEL_PER_LITTER", dataSnapshot.child("fAprx").getValue(Integer.class)).apply();
                    }
                    if (dataSnapshot.hasChild("rTm")) {
                        loginSp.edit().putBoolean(Global.VEHICLE_REPORTING, dataSnapshot.child("rTm").getValue(Boolean.class)).apply();
                    }
                    if (dataSnapshot.hasChild("tmp")) {
                        loginSp.edit().putBoolean("new_temp", dataSnapshot.child("tmp").getValue(Boolean.class)).apply();
                        // The new-vehicle button follows the tmp switch live; init sets its first
                        // visibility from the cached new_temp value.
                        if (dataSnapshot.child("tmp").getValue(Boolean.class)) {
                            btn_NewVehicle.setVisibility(View.VISIBLE);
                        } else {
                            btn_NewVehicle.setVisibility(View.GONE);
                        }
                    }
                    if (dataSnapshot.hasChild("label")) {
                        labelsArrayList.clear();
                        for (DataSnapshot labelSnap : dataSnapshot.child("label").getChildren()) {
                            FieldInfo labelInfo = labelSnap.getValue(FieldInfo.class);
                            // Hidden labels are skipped, and each kept label takes its database
                            // key as its key.
                            if (!labelInfo.isHide()) {
                                labelInfo.setKey(labelSnap.getKey());
                                labelsArrayList.add(labelInfo);
                            }
                        }
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


    /**
     * Same label rebuild as the label branch of getMasterData, but it listens to the label node
     * directly and starts from a new list; its listener replaces the one held in
     * masterDataValueEventListener.
     */
    private void getLabelSetting() {
        labelsArrayList = new ArrayList<>();
        DatabaseReference masterRef = PersistentDatabase.getDatabase().getReference("masterData/" + bizKey + "/" + grpKey + "/vehicle/label/");
        if (masterDataValueEventListener != null) {
            masterRef.removeEventListener(masterDataValueEventListener);
        }
        masterDataValueEventListener = masterRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                labelsArrayList.clear();
                for (DataSnapshot labelSnap : dataSnapshot.getChildren()) {
                    FieldInfo labelInfo = labelSnap.getValue(FieldInfo.class);
                    if (!labelInfo.isHide()) {
                        labelInfo.setKey(labelSnap.getKey());
                        labelsArrayList.add(labelInfo);
                    }

                }


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds one checkbox row per label inside ll_option, after dropping any rows from an earlier
     * selection.
     */
    private void setLabels(ArrayList<FieldInfo> fieldInfos){
        if(ll_option !=null){
            ll_option.removeAllViews();
        }



        // A fresh array replaces the old one, so the indexes match fieldInfos positions for this
        // build only.
        checkBox = new CheckBox[fieldInfos.size()];

        for(int i = 0; i< fieldInfos.size(); i++){
            ll1 = new LinearLayout(getContext());
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            llParams.setMargins(15,10,0,0);


            checkBox[i] = new CheckBox(getContext());
            checkBox[i].setText(fieldInfos.get(i).getNm());
            checkBox[i].setTextSize(20);
            // The id is the list index; onCheckedChanged reads it back through getId to find the
            // box in checkBox.
            checkBox[i].setId(i);
            checkBox[i].setTextColor(Color.parseColor("#404040"));
            // The tag carries the label key, which other methods compare with "fuel" and "serv" to
            // find those two boxes.
            checkBox[i].setTag((fieldInfos.get(i).getKey()));

            ll1.addView(checkBox[i],llParams);
            ll_option.addView(ll1);
            // The fragment is the listener, so the later setChecked(true) calls in selectedVehicle
            // also run onCheckedChanged.
            checkBox[i].setOnCheckedChangeListener(VehicleFragment.this);


        }


    }

    /**
     * Input filter that accepts an edit only if the whole resulting text parses as a number
     * between the two bounds, inclusive, in either order.
     */
    public class InputFilterMinMax implements InputFilter {

        private double min, max;

        public InputFilterMinMax(double min, double max) {
            this.min = min;
            this.max = max;
        }

        public InputFilterMinMax(String min, String max) {
            this.min = Double.parseDouble(min);
            this.max = Double.parseDouble(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                String newVal = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
                double input = Double.parseDouble(newVal);
                System.out.println("SamLee " + input);
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            // Text that does not parse, and values out of range, fall through to here and are
            // dropped.
            return "";
        }

        /**
         * Bounds may come in either order: isInRange(200, 1, 50) is true and isInRange(1, 200,
         * 250) is false.
         */
        private boolean isInRange(double a, double b, double c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    /**
     * Wires up every view, the slip grids and the vehicle autocomplete, and attaches a second
     * master-node listener. That listener caches the km switch and the fuel and servicing tracking
     * switches, then rebuilds labelsArrayList.
     */
    private void init(View view) {
        photoReceiver = new PhotoReceiver();
        labelsArrayList = new ArrayList<>();
        puMap = new HashMap<String,Object>();
        DatabaseReference masterRef = PersistentDatabase.getDatabase().getReference("masterData/" + bizKey + "/" + grpKey + "/vehicle");
        vehicleMasterValueEventListener = masterRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                try {
                    // All three reads come before the label rebuild inside one try block, so an
                    // exception from any step, such as a missing child unboxed to boolean, skips
                    // the rest of this update, labels included.
                    loginSp.edit().putBoolean("km_settings", dataSnapshot.child("km").getValue(Boolean.class)).apply();
                    loginSp.edit().putBoolean("fuel", dataSnapshot.child("label/fuel/trk").getValue(Boolean.class)).apply();
                    loginSp.edit().putBoolean("serv", dataSnapshot.child("label/serv/trk").getValue(Boolean.class)).apply();
                    // Like the master data listener, this one clears the list first, so each
                    // delivery rebuilds it.
                    labelsArrayList.clear();
                    for (DataSnapshot labelSnap : dataSnapshot.child("label").getChildren()) {
                        FieldInfo labelInfo = labelSnap.getValue(FieldInfo.class);
                        if (!labelInfo.isHide()) {
                            labelInfo.setKey(labelSnap.getKey());
                            labelsArrayList.add(labelInfo);
                        }
                            String key = labelSnap.getKey();

                    }

                } catch (Exception e) {

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });



        ll_Vehicle_Search = view.findViewById(R.id.ll_Vehicle_Search);
        ll_Previus_Reading=view.findViewById(R.id.ll_Previous_Reading);
        ll_km_Reading=view.findViewById(R.id.ll_km_Reading);
        ll_Vehicle_Info=view.findViewById(R.id.ll_Vehicle_Info);
        ll_option =view.findViewById(R.id.ll_options);
        ll_Remark =view.findViewById(R.id.ll_Vehicle_Remark);
        ll_ptr_Reading =view.findViewById(R.id.ll_ptr_Reading);
        ll_Servicing_Amount =view.findViewById(R.id.ll_Servicing_Amount);
        et_vehicle_Search = view.findViewById(R.id.et_Search_Vehicle);
        et_Start_Reading = view.findViewById(R.id.et_Km_Reading);
        et_Remark = view.findViewById(R.id.et_Vehicle_Remark);
        et_Ptr_Ltr_Reading = view.findViewById(R.id.et_Ptr_Ltr_Reading);
        // Caps the fuel litres field at whole-field values from 1 to 200.
        et_Ptr_Ltr_Reading.setFilters(new InputFilter[]{new InputFilterMinMax("1", "200")});
        et_Ptr_Ltr_Amount = view.findViewById(R.id.et_Ptr_Ltr_Amount);
        et_Servicing_Amount = view.findViewById(R.id.et_Servicing_Amount);
        etf_vehicle_Search = view.findViewById(R.id.etf_Search_Vehicle);
        etf_Start_Reading = view.findViewById(R.id.etf_Km_Reading);
        etf_Remark = view.findViewById(R.id.etf_Vehicle_Remark);
        etf_Ptr_Ltr_Reading = view.findViewById(R.id.etf_Ptr_Ltr_Reading);
        etf_Ptr_Ltr_Amount = view.findViewById(R.id.etf_Ptr_Ltr_Amount);
        etf_Servicing_Amount = view.findViewById(R.id.etf_Servicing_Amount);
        ll_Reporting = view.findViewById(R.id.ll_Reporting);
        cb_Reporting = view.findViewById(R.id.cb_Reporting);
        tv_ReportingTime = view.findViewById(R.id.tv_ReportingTime);
        tv_vehicle_Number = view.findViewById(R.id.tv_vehicle_Registration);
        tv_Vehicle_Name = view.findViewById(R.id.tv_vehicle_name);
        tv_Previous_reading = view.findViewById(R.id.tv_Previous_Km);
        img_Show_Vehicle_Search =view.findViewById(R.id.img_Show_Vehicle_Search);
        img_Show_Vehicle_Search.setOnClickListener(this);
        imgListPetrol = new ArrayList<ImagePath>();
        imgListServicing = new ArrayList<ImagePath>();
        rv_Petrol_Slip = view.findViewById(R.id.rv_Slip_Patrol_Vehicle);
        // Both slip grids show four thumbnails per row, and each adapter reads the list that
        // onActivityResult and PhotoReceiver add to.
        rv_Petrol_Slip.setLayoutManager(new GridLayoutManager(getContext(), 4));
        imageAdapterPetrol = new ImageAdapter(getContext(), imgListPetrol);
        rv_Petrol_Slip.setAdapter(imageAdapterPetrol);
        rv_Servicing_Slip = view.findViewById(R.id.rv_Slip_Servicing_Vehicle);
        rv_Servicing_Slip.setLayoutManager(new GridLayoutManager(getContext(), 4));
        imageAdapterServicing = new ImageAdapter(getContext(), imgListServicing);
        rv_Servicing_Slip.setAdapter(imageAdapterServicing);
        clear_Vehicle_Search = view.findViewById(R.id.img_Vehicle_Search_Clear);
        btn_NewVehicle = view.findViewById(R.id.btn_NewVehicle);
        // First visibility comes from the cached new_temp value; getMasterData updates it when the
        // tmp setting arrives.
        boolean isNewVehicle = loginSp.getBoolean("new_temp", false);
        if (!isNewVehicle) {
            btn_NewVehicle.setVisibility(View.GONE);
        } else {
            btn_NewVehicle.setVisibility(View.VISIBLE);
        }
        btn_Submit = view.findViewById(R.id.btn_Submit);
        btn_addSlip_Petrol_Vehicle = view.findViewById(R.id.btn_addSlip_Patrol_Vehicle);
        btn_addSlip_Servicing_Vehicle = view.findViewById(R.id.btn_addSlip_Servicing_Vehicle);
        btn_addSlip_Petrol_Vehicle.setOnClickListener(this);
        btn_addSlip_Servicing_Vehicle.setOnClickListener(this);
        btn_NewVehicle.setOnClickListener(this);
        ll_Vehicle_Info.setVisibility(View.GONE);
        clear_Vehicle_Search.setOnClickListener(this);
        btn_Submit.setOnClickListener(this);
        vehicleList = new ArrayList<VehicleModel>();
        // The adapter is built over vehicleList, and the autoCompleteText listeners report each
        // change to it through customdatasetChanged.
        adapter = new AutoCompeleteVehicleEntryAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, vehicleList);
        et_vehicle_Search.setAdapter(adapter);
        et_vehicle_Search.setThreshold(0);
        autoCompleteText();
        // The steps of a selection run in a fixed order: clearVehicleForm resets the form and
        // empties the search text; fields and labels are rebuilt; then the search text and
        // selectedVehicle are set, and only after that is selectedVehicle called, because it
        // returns early on an empty search text.
        et_vehicle_Search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long idd) {
                clearVehicleForm();
                // getCustomFields loads asynchronously and appends to dynamicFieldList, which
                // clearVehicleForm has just emptied.
                getCustomFields();
               // Labels must exist before selectedVehicle runs, because its open-journey callback
               // indexes checkBox by label position.
               setLabels(labelsArrayList);
                if(loginSp.getBoolean(Global.VEHICLE_REPORTING, false)){
                    ll_Reporting.setVisibility(View.VISIBLE);
                }else{
                    ll_Reporting.setVisibility(View.GONE);
                }
                ll_Vehicle_Search.setVisibility(View.GONE);
                img_Show_Vehicle_Search.setVisibility(View.VISIBLE);
                et_vehicle_Search.setText(vehicleList.get(position).getNm() + "  " + vehicleList.get(position).getReg());
                selectedVehicle = vehicleList.get(position);

                // May show the expiry dialog; if permit_block is set, pressing OK there clears the
                // whole form.
                checkAllPermits(selectedVehicle);
                // The km field is editable only when both the group km setting and the vehicle's
                // editKM flag are on; otherwise the km rows are hidden and the field is disabled.
                if (loginSp.getBoolean("km_settings", false) && selectedVehicle.isEditKM()) {
                    ll_km_Reading.setVisibility(View.VISIBLE);
                    et_Start_Reading.setEnabled(true);
                } else {
                    ll_Previus_Reading.setVisibility(View.GONE);
                    ll_km_Reading.setVisibility(View.GONE);
                    et_Start_Reading.setEnabled(false);
                }
                // A vehicle with a history reference gets the km row shown again under km_settings
                // even when editKM is off; the field stays disabled until takeEndingReading
                // enables it.
                if (loginSp.getBoolean("km_settings", false) && selectedVehicle.getHisRef() != null) {
                    ll_km_Reading.setVisibility(View.VISIBLE);
                } else {
                    ll_Previus_Reading.setVisibility(View.GONE);
                }

                selectedVehicle(selectedVehicle);


                try {
                    inputManager.hideSoftInputFromWindow(et_vehicle_Search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                }
            }
        });


        ll_dynamicLayout = view.findViewById(R.id.ll_vehicle_dynamic_field);
        dynamicFieldList = new ArrayList<>();
        editTexts = new ArrayList<>();
        tbTexts = new ArrayList<>();
        tbAutoTexts = new ArrayList<>();
        autoCompleteTextViews = new ArrayList<>();
        imageViews = new ArrayList<>();
        textViews = new ArrayList<>();
        // The view lists are passed to CustomFieldView here, and clearVehicleForm empties these
        // same lists when the form resets.
        customFieldView = new CustomFieldView(getActivity(), ll_dynamicLayout, editTexts, tbTexts,tbAutoTexts,autoCompleteTextViews, imageViews, textViews);
        boolean isKMSettingEnabled = loginSp.getBoolean("km",false);
        // Submit is shown only when the "km" preference is set, which is a separate key from the
        // "km_settings" value written by the listener above.
        btn_Submit.setVisibility(isKMSettingEnabled ? View.VISIBLE : View.GONE);

    }

    /**
     * Returns the entries in ascending order of value inside a LinkedHashMap so the order holds.
     * Collections.sort is stable, so equal values keep the HashMap's iteration order. Example:
     * {Insurance=200, Tax Permit=100} becomes {Tax Permit=100, Insurance=200}.
     */
    private static Map<String, Long>
    sortByValue(Map<String, Long> unsortMap) {


        List<Map.Entry<String, Long>> list = new LinkedList<Map.Entry<String, Long>>(unsortMap.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<String, Long>>() {
            public int compare(Map.Entry<String, Long> o1,
                               Map.Entry<String, Long> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });


        Map<String, Long> sortedMap = new LinkedHashMap<String, Long>();
        for (Map.Entry<String, Long> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }


    /**
     * Collects every expiry date that is not zero, takes the earliest, and raises a code "2"
     * dialog if that date falls before the value CommonMethods.getOnlyDate returns for now. Only
     * the earliest entry is checked, so when several have passed, one message names the earliest.
     * Example: Insurance 1000, Permit 500, today 800; Permit sorts first and 500 < 800, so the
     * message is "Permit Expired".
     */
    private void checkAllPermits(VehicleModel selectedVehicle) {
        Map<String, Long> permitsAndTax = new HashMap<String, Long>();
        // A zero date counts as "not recorded", so that document is skipped rather than reported
        // as expired.
        if(selectedVehicle.getDtFC()!=0)
            permitsAndTax.put("FC Permit",selectedVehicle.getDtFC());
        if(selectedVehicle.getDtInsur()!=0)
            permitsAndTax.put("Insurance",selectedVehicle.getDtInsur());
        if(selectedVehicle.getDtPermit()!=0)
            permitsAndTax.put("Permit",selectedVehicle.getDtPermit());
        if(selectedVehicle.getDtTax()!=0)
            permitsAndTax.put("Tax Permit",selectedVehicle.getDtTax());
        if (permitsAndTax.size() != 0) {
            Map<String, Long> sortedMap = sortByValue(permitsAndTax);

            System.out.print(sortedMap);
            if(sortedMap.size()!=0) {
                Map.Entry<String, Long> entry = sortedMap.entrySet().iterator().next();
                String key = entry.getKey();
                Long value = entry.getValue();
                Long currentTime;

                currentTime = CommonMethods.getOnlyDate(System.currentTimeMillis());
                if (value < currentTime)
                    showDialogBox(key + " Expired", "2", selectedVehicle);
            }
        }
    }


    /**
     * Keeps vehicleList in step with the group's vehicle records and, if new_temp is set when this
     * runs, with the temporary vehicle records too; each change is also passed to the adapter with
     * "A" (added), "C" (changed) or "R" (removed).
     */
    private void autoCompleteText() {
        final DatabaseReference databaseReference = PersistentDatabase.getDatabase().getReference("vehicle/" + bizKey + "/" + grpKey);
        // The earlier listener is detached before a new one is attached, so a repeated call does
        // not deliver each child twice.
        if (childEventListener1 != null) {
            databaseReference.removeEventListener(childEventListener1);
        }
         childEventListener1 = databaseReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable  String previousChildName) {

                if (dataSnapshot.exists()) {

                    // The base model is mapped first; then the history reference (month dt, open
                    // journey key ref, reporting time rTm) and each f/<field>/val that is present
                    // are laid over it.
                    VehicleModel list = dataSnapshot.getValue(VehicleModel.class);
                    if (dataSnapshot.hasChild("hRef")) {
                        list.setDt(dataSnapshot.child("hRef").child("dt").getValue(Long.class));
                        list.setHisRef(dataSnapshot.child("hRef").child("ref").getValue(String.class));
                        if(dataSnapshot.child("hRef").hasChild("rTm"))
                            list.setrTm(dataSnapshot.child("hRef").child("rTm").getValue(Long.class));
                    }
                    if (dataSnapshot.hasChild("f")) {
                        if(dataSnapshot.child("f").hasChild("dtFC") && dataSnapshot.child("f").child("dtFC").hasChild("val"))
                            list.setDtFC(dataSnapshot.child("f").child("dtFC").child("val").getValue(Long.class));
                        if(dataSnapshot.child("f").hasChild("dtInsur") && dataSnapshot.child("f").child("dtInsur").hasChild("val"))
                            list.setDtInsur(dataSnapshot.child("f").child("dtInsur").child("val").getValue(Long.class));
                        if(dataSnapshot.child("f").hasChild("dtPermit") && dataSnapshot.child("f").child("dtPermit").hasChild("val"))
                            list.setDtPermit(dataSnapshot.child("f").child("dtPermit").child("val").getValue(Long.class));
                        if(dataSnapshot.child("f").hasChild("dtTax") && dataSnapshot.child("f").child("dtTax").hasChild("val"))
                            list.setDtTax(dataSnapshot.child("f").child("dtTax").child("val").getValue(Long.class));
                        if(dataSnapshot.child("f").hasChild("nm"))
                            list.setNm(dataSnapshot.child("f").child("nm").child("val").getValue(String.class));
                        if(dataSnapshot.child("f").hasChild("fTyp"))
                            list.setfTyp(dataSnapshot.child("f").child("fTyp").child("val").getValue(String.class));
                        if(dataSnapshot.child("f").hasChild("km") && dataSnapshot.child("f").child("km").hasChild("val"))
                            list.setKm(dataSnapshot.child("f").child("km").child("val").getValue(long.class));
                        if(dataSnapshot.child("f").hasChild("reg"))
                            list.setReg(dataSnapshot.child("f").child("reg").child("val").getValue(String.class));
                    }


                    list.setId(dataSnapshot.getKey());
                    // Only vehicles with a name are listed; a nameless record is deleted from the
                    // database instead.
                    if(list.getNm()!=null){
                        vehicleList.add(list);
                    }
                    else {
                        if (dataSnapshot.getKey() != null)
                            databaseReference.child(dataSnapshot.getKey()).removeValue();

                    }
                    adapter.customdatasetChanged(list, "A");

                }

            }
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable  String previousChildName) {
                // Rebuilds the model from the changed snapshot and replaces the first list entry
                // with the same id; a key not already in the list is not added here.
                if(dataSnapshot.exists()) {
                    VehicleModel list = dataSnapshot.getValue(VehicleModel.class);
                    list.setId(dataSnapshot.getKey());
                    for (int i = 0; i < vehicleList.size(); i++) {
                        if (dataSnapshot.getKey().equals(vehicleList.get(i).getId())) {
                            if (dataSnapshot.hasChild("hRef")) {
                                list.setDt(dataSnapshot.child("hRef").child("dt").getValue(Long.class));
                                list.setHisRef(dataSnapshot.child("hRef").child("ref").getValue(String.class));
                                if(dataSnapshot.child("hRef").hasChild("rTm"))
                                    list.setrTm(dataSnapshot.child("hRef").child("rTm").getValue(Long.class));
                            }
                            if (dataSnapshot.hasChild("f")) {
                                if(dataSnapshot.child("f").hasChild("dtFC") && dataSnapshot.child("f").child("dtFC").hasChild("val"))
                                    list.setDtFC(dataSnapshot.child("f").child("dtFC").child("val").getValue(Long.class));
                                if(dataSnapshot.child("f").hasChild("dtInsur") && dataSnapshot.child("f").child("dtInsur").hasChild("val"))
                                    list.setDtInsur(dataSnapshot.child("f").child("dtInsur").child("val").getValue(Long.class));
                                if(dataSnapshot.child("f").hasChild("dtPermit") && dataSnapshot.child("f").child("dtPermit").hasChild("val"))
                                    list.setDtPermit(dataSnapshot.child("f").child("dtPermit").child("val").getValue(Long.class));
                                if(dataSnapshot.child("f").hasChild("dtTax") && dataSnapshot.child("f").child("dtTax").hasChild("val"))
                                    list.setDtTax(dataSnapshot.child("f").child("dtTax").child("val").getValue(Long.class));
                                if(dataSnapshot.child("f").hasChild("nm"))
                                    list.setNm(dataSnapshot.child("f").child("nm").child("val").getValue(String.class));
                                if(dataSnapshot.child("f").hasChild("fTyp"))
                                    list.setfTyp(dataSnapshot.child("f").child("fTyp").child("val").getValue(String.class));
                                if(dataSnapshot.child("f").hasChild("km") && dataSnapshot.child("f").child("km").hasChild("val"))
                                    list.setKm(dataSnapshot.child("f").child("km").child("val").getValue(Long.class));
                                if(dataSnapshot.child("f").hasChild("reg"))
                                    list.setReg(dataSnapshot.child("f").child("reg").child("val").getValue(String.class));
                            }


                            if(list.getNm()!=null){
                                vehicleList.set(i, list);
                            }
                            else {
                                // As on add, a record that ends up without a name is deleted
                                // rather than kept.
                                databaseReference.child(list.getId()).removeValue();
                            }
                            break;
                        }
                    }
                    adapter.customdatasetChanged(list,"C");

                }

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // Removes every list entry whose id matches the removed key and reports each one
                // to the adapter.
                if(dataSnapshot.exists()) {
                    VehicleModel list = dataSnapshot.getValue(VehicleModel.class);
                    list.setId(dataSnapshot.getKey());
                    for (Iterator<VehicleModel> iterator = vehicleList.iterator(); iterator.hasNext(); ) {
                        VehicleModel tempList = iterator.next();
                        if (tempList.getId().equals(dataSnapshot.getKey())) {
                            iterator.remove();
                            adapter.customdatasetChanged(tempList, "R");
                        }
                    }
                }

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        final DatabaseReference tmpDatabaseReference = PersistentDatabase.getDatabase().getReference("masterData/" + bizKey + "/" + grpKey + "/vehicle/tmpVeh");
        // Temporary vehicles are listened for only if the new_temp preference is already true when
        // this runs; a later change of the setting does not attach this listener.
        if(loginSp.getBoolean("new_temp", false)) {
            if (childEventListener != null) {
                tmpDatabaseReference.removeEventListener(childEventListener);
            }
            childEventListener = tmpDatabaseReference.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
                    if (dataSnapshot.exists()) {
                        VehicleModel list = dataSnapshot.getValue(VehicleModel.class);
                        if (dataSnapshot.hasChild("hRef")) {
                            list.setDt(dataSnapshot.child("hRef").child("dt").getValue(Long.class));
                            list.setHisRef(dataSnapshot.child("hRef").child("ref").getValue(String.class));
                            if (dataSnapshot.child("hRef").hasChild("rTm"))
                                list.setrTm(dataSnapshot.child("hRef").child("rTm").getValue(Long.class));
                        }
                        list.setId(dataSnapshot.getKey());
                        // The tmp flag routes these vehicles to the temporary branch of
                        // saveVehicleReading.
                        list.setTmp(true);
                        vehicleList.add(list);
                        adapter.customdatasetChanged(list, "A");
                    }

                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
                    if (dataSnapshot.exists()) {
                        VehicleModel list = dataSnapshot.getValue(VehicleModel.class);
                        list.setId(dataSnapshot.getKey());
                        list.setTmp(true);
                        // Unlike the vehicle listener, this loop has no break, so every entry with
                        // a matching id is replaced.
                        for (int i = 0; i < vehicleList.size(); i++) {
                            if (dataSnapshot.getKey().equals(vehicleList.get(i).getId())) {
                                if (dataSnapshot.hasChild("hRef")) {
                                    list.setDt(dataSnapshot.child("hRef").child("dt").getValue(Long.class));
                                    list.setHisRef(dataSnapshot.child("hRef").child("ref").getValue(String.class));
                                    if (dataSnapshot.child("hRef").hasChild("rTm"))
                                        list.setrTm(dataSnapshot.child("hRef").child("rTm").getValue(Long.class));
                                }
                                vehicleList.set(i, list);
                            }
                        }
                        adapter.customdatasetChanged(list, "C");

                    }

                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        VehicleModel list = dataSnapshot.getValue(VehicleModel.class);
                        list.setId(dataSnapshot.getKey());
                        list.setTmp(true);
                        for (Iterator<VehicleModel> iterator = vehicleList.iterator(); iterator.hasNext(); ) {
                            VehicleModel tempList = iterator.next();
                            if (tempList.getId().equals(dataSnapshot.getKey())) {
                                iterator.remove();
                                adapter.customdatasetChanged(tempList, "R");
                            }
                        }
                    }
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Fills the vehicle header and chooses a mode. A vehicle with a history reference but no
     * reporting time has a started journey, so its open record is read once: if it exists the form
     * switches to end mode, otherwise the stale reference is dropped and start mode follows. Any
     * other vehicle goes straight to start mode through takeStartReadingFromDB.
     */
    private void selectedVehicle(final VehicleModel selectedVehicle) {
        btn_Submit.setEnabled(true);
        // Returns early on an empty search text, which is why callers set the text before calling
        // this.
        if (!et_vehicle_Search.getText().toString().trim().equals("")) {
            final String kmString = String.valueOf(selectedVehicle.getKm());
            tv_Vehicle_Name.setText(selectedVehicle.getNm());
            tv_vehicle_Number.setText(selectedVehicle.getReg());
            tv_Previous_reading.setText("KMs :" + kmString);
            if (selectedVehicle.getrTm() == 0 && selectedVehicle.getHisRef() != null) {
                if(loginSp.getBoolean(Global.VEHICLE_REPORTING, false)){
                    ll_Reporting.setVisibility(View.GONE);
                }
                et_Start_Reading.requestFocus();
                if (loginSp.getBoolean("km_settings", false)) {
                    ll_Previus_Reading.setVisibility(View.VISIBLE);
                    ll_km_Reading.setVisibility(View.VISIBLE);
                } else {
                    ll_Previus_Reading.setVisibility(View.GONE);
                    ll_km_Reading.setVisibility(View.GONE);
                }
                final DatabaseReference openReference = PersistentDatabase.getDatabase().getReference("vehicleJourney/" + bizKey + "/" + grpKey + "/open/" + selectedVehicle.getHisRef());
                // keepSynced keeps this open record cached, so the single read can be answered
                // from the local copy when offline.
                openReference.keepSynced(true);
                openReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            if (dataSnapshot.hasChild("stKm")) {
                                // The start km stored on the open journey replaces the master km,
                                // so the trip difference on submit is measured from where this
                                // journey began.
                                selectedVehicle.setKm(dataSnapshot.child("stKm").getValue(Long.class));
                            }
                            takeEndingReading(selectedVehicle);
                            // Kept for saveVehicleReading, which copies this record into the
                            // closed monthly entry.
                            openSnapshot = dataSnapshot;

                            if (dataSnapshot.hasChild("pu")) {
                                for (DataSnapshot labelValue : dataSnapshot.child("pu").getChildren()) {
                                    System.out.println("LabelValue  " +labelValue.getKey());
                                    // Purposes other than fuel and servicing are stored aside in
                                    // puMap so they can be put back when the journey closes.
                                    if(!labelValue.getKey().equals("serv") && !labelValue.getKey().equals("fuel") ){
                                        puMap.put(labelValue.getKey(),labelValue.getValue());
                                    }

                                    // Servicing recorded at the start, with servicing tracking on,
                                    // opens the servicing section and ticks its box; the tick also
                                    // runs onCheckedChanged.
                                    if (labelValue.getKey().equals("serv")) {
                                        if (loginSp.getBoolean("serv", false)) {
                                            isHasChildServicing = true;
                                            ll_Servicing_Amount.setVisibility(View.VISIBLE);
                                            btn_addSlip_Servicing_Vehicle.setVisibility(View.VISIBLE);
                                            rv_Servicing_Slip.setVisibility(View.VISIBLE);
                                            for (int label = 0; label < labelsArrayList.size(); label++) {
                                                if (checkBox[label].getTag().equals("serv")) {
                                                    checkBox[label].setChecked(true);
                                                }
                                            }
                                        }
                                    }
                                    if (labelValue.getKey().equals("fuel")) {
                                        if (loginSp.getBoolean("fuel", false)) {
                                            isHasChildFuel = true;
                                            ll_ptr_Reading.setVisibility(View.VISIBLE);
                                            btn_addSlip_Petrol_Vehicle.setVisibility(View.VISIBLE);
                                            rv_Petrol_Slip.setVisibility(View.VISIBLE);
                                            for (int label = 0; label < labelsArrayList.size(); label++) {
                                                if (checkBox[label].getTag().equals("fuel")) {
                                                    checkBox[label].setChecked(true);
                                                }
                                            }
                                        }
                                    }
                                    // Runs for each purpose child and hides every box that is not
                                    // fuel or servicing, so only those two can change while a
                                    // journey is being ended.
                                    for (int label = 0; label < labelsArrayList.size(); label++) {
                                        if(!checkBox[label].getTag().equals("fuel")&& !checkBox[label].getTag().equals("serv"))
                                            checkBox[label].setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                // With no purposes recorded, only the fuel and servicing boxes
                                // stay, and each of them only if its tracking setting is on.
                                for (int label = 0; label < labelsArrayList.size(); label++) {
                                    if(!checkBox[label].getTag().equals("fuel")&& !checkBox[label].getTag().equals("serv"))
                                        checkBox[label].setVisibility(View.GONE);
                                    if (checkBox[label].getTag().equals("fuel")){
                                        if (!loginSp.getBoolean("fuel", false)){
                                            checkBox[label].setVisibility(View.GONE);
                                        }
                                    }
                                    if (checkBox[label].getTag().equals("serv")){
                                        if (!loginSp.getBoolean("serv", false))
                                            checkBox[label].setVisibility(View.GONE);
                                    }
                                }
                            }



                        } else {
                            if(loginSp.getBoolean(Global.VEHICLE_REPORTING, false)){
                                ll_Reporting.setVisibility(View.VISIBLE);
                            }else{
                                ll_Reporting.setVisibility(View.GONE);
                            }
                            // An open record that no longer exists means the reference is stale;
                            // clearing it makes the submit start a new journey.
                            selectedVehicle.setHisRef(null);
                            ll_dynamicLayout.setVisibility(View.VISIBLE);
                            takeStartReadingFromDB(selectedVehicle);
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

                // Hidden right away, before the asynchronous read returns; the missing-record case
                // above shows it again.
                ll_dynamicLayout.setVisibility(View.GONE);


            } else {

                // A reported-only journey (rTm set) or a vehicle with no reference goes straight
                // to the start form with custom fields visible.
                takeStartReadingFromDB(selectedVehicle);
                ll_dynamicLayout.setVisibility(View.VISIBLE);
            }


        }
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Brings the search back and removes the label boxes, so a new selection rebuilds them
            // from scratch.
            case R.id.img_Show_Vehicle_Search:
                ll_Vehicle_Search.setVisibility(View.VISIBLE);
                et_vehicle_Search.setText("");
                clearVehicleForm();
                if (ll_option != null) {
                    ll_option.removeAllViews();
                }




                break;
            case R.id.img_Vehicle_Search_Clear:
                et_vehicle_Search.setText("");
                clearVehicleForm();
                break;
            case R.id.btn_addSlip_Patrol_Vehicle:
                isServicingSlip = false;
                // Request code 100 marks a slip photo; the slip flags are set around the call and
                // are read when the result returns.
                dispatchTakePictureIntent(100);
                isPetrolSlip = true;
                break;
            case R.id.btn_addSlip_Servicing_Vehicle:
                isPetrolSlip = false;
                dispatchTakePictureIntent(100);
                isServicingSlip = true;
                break;
            // Submit checks depend on the mode. With km tracking on, an entry is required; in end
            // mode the new reading must exceed the start reading, and a difference at or above mKm
            // (default 500) goes to the "500" dialog. Example: start 1200 and entry 1350 give 150,
            // which goes on to saveEndingReading; entry 1800 gives 600, which opens the warning;
            // entry 1100 shows an error.
            case R.id.btn_Submit:
                if (selectedVehicle == null) {
                    return;
                }
                // journeys that are not yet open must pass custom field validation
                if ((selectedVehicle.getHisRef() != null ? selectedVehicle.getHisRef() : null) == null && !customFieldView.validateFields()) {
                    return;
                }
                if (loginSp.getBoolean("km_settings", false)) {
                    if(!et_Start_Reading.getText().toString().trim().equals("")) {
                        // The entered reading is stored as the end km before the checks, and
                        // saveVehicleReading reads it from there.
                        selectedVehicle.setEndKm(Long.parseLong(et_Start_Reading.getText().toString()));
                        // Disabled against a second tap; each error path re-enables it, and
                        // showDialogBox re-enables it after showing a dialog.
                        btn_Submit.setEnabled(false);
                        if (endReadingFlag) {
                            long endReading = Long.parseLong(et_Start_Reading.getText().toString());
                            startReading = selectedVehicle.getKm();
                            if (startReading < endReading) {
                                long diff_KMs = endReading - startReading;
                                if(diff_KMs>= loginSp.getLong("mKm", 500)) {

                                    showDialogBox("Difference =" + diff_KMs, "500", selectedVehicle);

                                }else{
                                    saveEndingReading("Are you Sure?", "1");

                                }

                            } else {
                                btn_Submit.setEnabled(true);
                                et_Start_Reading.setText("");
                                etf_Start_Reading.setError("Reading should be greater than last reading", true);
                            }
                        } else {
                            showDialogBox("Are you Sure?", "10", selectedVehicle);
                        }
                    }else {
                        btn_Submit.setEnabled(true);
                        etf_Start_Reading.setError("Can't be empty", true);
                    }
                } else {
                    // Without km tracking there is nothing to check, so it goes straight to the
                    // end or start confirmation.
                    btn_Submit.setEnabled(false);
                    if (endReadingFlag) {
                        saveEndingReading("Are you Sure?", "1");
                    } else {
                        showDialogBox("Are you Sure?", "10", selectedVehicle);
                    }
                }
                try {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(btn_Submit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {

                }
                break;
            case R.id.btn_NewVehicle:
                // Creates a temporary vehicle from the search text, which must have at least 8
                // characters after trimming. Example: " ka01ab1234 " becomes reg "KA01AB1234" and
                // name "* KA01AB1234".
                if(et_vehicle_Search.getText().toString().trim().equals("")){
                    Toast.makeText(getContext(),"please enter vehicle number",Toast.LENGTH_LONG).show();
                }else{
                    if(et_vehicle_Search.getText().toString().trim().length()<8){
                        Toast.makeText(getContext(),"please enter full vehicle number",Toast.LENGTH_LONG).show();
                    }else{
                        String reg = et_vehicle_Search.getText().toString().trim().toUpperCase();
                        clearVehicleForm();
                        getCustomFields();

                        ll_dynamicLayout.setVisibility(View.VISIBLE);

                        // Created after clearVehicleForm, because that call sets selectedVehicle
                        // to null.
                        selectedVehicle = new VehicleModel();

                        setLabels(labelsArrayList);
                        if(loginSp.getBoolean(Global.VEHICLE_REPORTING, false)){
                            ll_Reporting.setVisibility(View.VISIBLE);
                        }else{
                            ll_Reporting.setVisibility(View.GONE);
                        }
                        ll_km_Reading.setVisibility(View.VISIBLE);
                        ll_Vehicle_Search.setVisibility(View.GONE);
                        img_Show_Vehicle_Search.setVisibility(View.VISIBLE);
                        btn_Submit.setEnabled(true);
                        selectedVehicle.setTmp(true);
                        // A zero km makes takeStartReadingFromDB leave the reading field empty, so
                        // the user types the first reading.
                        selectedVehicle.setKm(0);
                        selectedVehicle.setNm("* "+reg);
                        selectedVehicle.setReg(reg);

                        String kmString = String.valueOf(selectedVehicle.getKm());
                        tv_Vehicle_Name.setText(selectedVehicle.getNm());
                        tv_vehicle_Number.setText(selectedVehicle.getReg());
                        tv_Previous_reading.setText("KMs :" + kmString);
                        takeStartReadingFromDB(selectedVehicle);


                    }
                }
                break;
        }
    }

    /**
     * Launches the camera with a fresh timestamp-named file path. Type 100 is a slip photo saved
     * at photoPath; any other type is the index of a custom-field image slot, saved at tempFile
     * and sent back as "position". The result comes back through onActivityResult or through the
     * broadcast that PhotoReceiver handles.
     */
    private void dispatchTakePictureIntent(int type) {

        IntentFilter filter = new IntentFilter("in.versionx.entryTools.PHOTO_TAKEN");
        // The receiver is registered when not already registered, and unregisters itself after
        // handling one broadcast.
        if (!isPhotoReceiverRegistered) {
            getActivity().registerReceiver(photoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            isPhotoReceiverRegistered = true;
        }
        Intent cameraIntent = new Intent(getContext(), CameraActivity.class);
        if (type == 100) {
            photoPath = createFileFolder(new Date().getTime() + ".jpg");
            vehicleImageFile = new File(photoPath);
            cameraIntent.putExtra("path", photoPath);
        } else {
            tempFile = createFileFolder(new Date().getTime() + ".jpg");
            cameraIntent.putExtra("position", type);
            cameraIntent.putExtra("path", tempFile);
        }
        cameraIntent.putExtra("requestCode", type);
        startActivityForResult(cameraIntent, type);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {

                // Each flag is checked on its own; since the slip buttons set exactly one of them,
                // the photo lands in one grid.
                if (isPetrolSlip && data.getStringExtra("path") != null) {
                    photoPathPetrol = data.getStringExtra("path");
                    if (new File(data.getStringExtra("path")).exists()) {

                        // An entry is added only if the file the camera reported actually exists.
                        imgListPetrol.add(new ImagePath("0", photoPathPetrol));
                        imageAdapterPetrol.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                    }
                }
                if (isServicingSlip && data.getStringExtra("path") != null) {
                    photoPathServicing = data.getStringExtra("path");
                    if (new File(data.getStringExtra("path")).exists()) {

                        imgListServicing.add(new ImagePath("0", photoPathServicing));
                        imageAdapterServicing.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                // For custom-field photos the request code is the slot index, so imageViews is
                // indexed by requestCode; the slot gets the tempFile path and a 200×200 preview.
                int position = data.getIntExtra("position", -1);
                if (position != -1) {
                    try {
                        File file = new File(new File(data.getStringExtra("path")).getAbsolutePath());
                        imageViews.get(requestCode).setPath(tempFile);
                        Glide.with(getActivity()).load(file).asBitmap().fitCenter()
                                .override(200, 200)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        imageViews.get(requestCode).getImageView().setImageBitmap(resource);
                                    }
                                });
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns an absolute path under the app's internal files directory, in EntryTools/Images,
     * creating those folders if needed; the file itself is not created here.
     */
    private String createFileFolder(String Imagename) {
        File dir = new File(getContext().getFilesDir() + File.separator + "EntryTools" + File.separator + "Images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir,Imagename);
        return file.getAbsolutePath();
    }

    /**
     * Handles the camera's photo-taken broadcast in the same way as onActivityResult, taking the
     * request code from the intent (0 when absent), and then unregisters itself so it handles one
     * broadcast per registration.
     */
    public class PhotoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            int requestCode = data.getIntExtra("requestCode", 0);
            if (requestCode == 100) {
                if (isPetrolSlip && data.getStringExtra("path") != null) {
                    photoPathPetrol = data.getStringExtra("path");
                    if (new File(data.getStringExtra("path")).exists()) {
                        imgListPetrol.add(new ImagePath("0", photoPathPetrol));
                        imageAdapterPetrol.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                    }
                }
                if (isServicingSlip && data.getStringExtra("path") != null) {
                    photoPathServicing = data.getStringExtra("path");
                    if (new File(data.getStringExtra("path")).exists()) {
                        imgListServicing.add(new ImagePath("0", photoPathServicing));
                        imageAdapterServicing.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                int position = data.getIntExtra("position", -1);
                if (position != -1) {
                    try {
                        File file = new File(new File(data.getStringExtra("path")).getAbsolutePath());
                        imageViews.get(requestCode).setPath(tempFile);
                        Glide.with(getActivity()).load(file).asBitmap().fitCenter()
                                .override(200, 200)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        imageViews.get(requestCode).getImageView().setImageBitmap(resource);
                                    }
                                });
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // With no position extra, the request code still chooses the slot, and the
                    // preview loads with the receiver's context.
                    try {
                        File file = new File(new File(data.getStringExtra("path")).getAbsolutePath());
                        imageViews.get(requestCode).setPath(tempFile);
                        Glide.with(context).load(file).asBitmap().fitCenter()
                                .override(200, 200)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        imageViews.get(requestCode).getImageView().setImageBitmap(resource);
                                    }
                                });
                    } catch (Exception e) {
                        Toast.makeText(context, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            if (photoReceiver != null && isPhotoReceiverRegistered) {
                getActivity().unregisterReceiver(photoReceiver);
                isPhotoReceiverRegistered = false;
            }
        }
    }


    /**
     * Runs the end-journey field checks before confirming, but only if fuel or servicing tracking
     * is on. Fuel litres and amount are required while the fuel section is shown, and the
     * servicing amount while that section is shown. The fuel amount may not exceed litres times
     * the price cap fAprx (default 90). Example: 10 litres at 90 allows up to 900, so 950 is
     * rejected with "Check Fuel price".
     */
    private void saveEndingReading(String msg, String code) {

        if (loginSp.getBoolean("fuel", false) || loginSp.getBoolean("serv", false)) {

            if (isHasChildFuel && et_Ptr_Ltr_Reading.getText().toString().trim().equals("")) {
                etf_Ptr_Ltr_Reading.setError("Can't be empty", true);
                btn_Submit.setEnabled(true);
            } else if (isHasChildFuel && et_Ptr_Ltr_Amount.getText().toString().trim().equals("")) {
                etf_Ptr_Ltr_Amount.setError("Can't be empty", true);
                btn_Submit.setEnabled(true);
            } else if (isHasChildServicing && et_Servicing_Amount.getText().toString().trim().equals("")) {
                etf_Servicing_Amount.setError("Can't be empty", true);
                btn_Submit.setEnabled(true);
            } else {
                // The litres field was already required above, so parsing it here has a value to
                // work with.
                if (isHasChildFuel && !et_Ptr_Ltr_Amount.getText().toString().trim().equals("")) {
                    int perLiterPrice = loginSp.getInt("MAX_FUEL_PER_LITTER", 90);
                    double liter = Double.parseDouble(et_Ptr_Ltr_Reading.getText().toString());
                    double totalAmount = Double.parseDouble(et_Ptr_Ltr_Amount.getText().toString());
                    if (totalAmount > liter * perLiterPrice) {
                        etf_Ptr_Ltr_Amount.setError("Check Fuel price", true);
                        btn_Submit.setEnabled(true);
                    } else {
                        showDialogBox(msg, code, selectedVehicle);
                    }
                } else {
                    showDialogBox(msg, code, selectedVehicle);
                }

            }

        } else {
            showDialogBox(msg, code, selectedVehicle);
        }

    }

    /**
     * Prepares the start form. When the vehicle has a reference (a journey already reported), its
     * open record is read once to refill custom fields, remarks and a locked "Reported" box with
     * its time. Otherwise the last km is shown, and it is left blank when zero.
     */
    private void takeStartReadingFromDB(final VehicleModel selectedVehicle) {

        if (selectedVehicle.getHisRef() != null) {
            // The purpose boxes are hidden for a reported journey; clearVehicleForm shows them
            // again.
            ll_option.setVisibility(View.GONE);
            final DatabaseReference openReference = 
                    PersistentDatabase.getDatabase().getReference("vehicleJourney/" + bizKey + "/" 
                            + grpKey + "/open/" + selectedVehicle.getHisRef());
            openReference.keepSynced(true);
            openReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        VehicleModel vehicleModel = new VehicleModel();
                        System.out.print(dataSnapshot);
                        vehicleModel.setCustomFields(vehicleModel.getCustomFieldMap(dataSnapshot));
                        if (dataSnapshot.hasChild("rmks")) {
                            et_Remark.setText(dataSnapshot.child("rmks").getValue().toString());
                        }
                        if (dataSnapshot.hasChild("rTm")) {
                            Long time = (Long) dataSnapshot.child("rTm").getValue();
                            cb_Reporting.setChecked(true);
                            cb_Reporting.setText("Reported");
                            cb_Reporting.setEnabled(false);
                            // A reporting time that is already stored marks the journey as
                            // reported, and the box is disabled so it cannot be unticked.
                            isReporting = true;
                            tv_ReportingTime.setText(CommonMethods.getDate(time, "@ d MMM hh:mm a"));
                        }
                        isStartReading = true;
                        System.out.print(vehicleModel);
                        customFieldView.setCustomFieldValues(vehicleModel.getCustomFields(), selectedVehicle.getHisRef(), true);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
            ll_Vehicle_Info.setVisibility(View.VISIBLE);
            ll_Remark.setVisibility(View.VISIBLE);
            if (loginSp.getBoolean("km_settings", false)) {
                ll_Previus_Reading.setVisibility(View.VISIBLE);
            }
            final String kmString = String.valueOf(selectedVehicle.getKm());
            freebase_Vehicle_Key_id = selectedVehicle.getId();

            et_Start_Reading.setText(kmString);

            tv_Previous_reading.setText("KMs :" + kmString);
        } else {


            ll_Vehicle_Info.setVisibility(View.VISIBLE);
            ll_Remark.setVisibility(View.VISIBLE);
            if (loginSp.getBoolean("km_settings", false)) {
                ll_Previus_Reading.setVisibility(View.VISIBLE);
            }
            final String kmString = String.valueOf(selectedVehicle.getKm());
            if(selectedVehicle.getId()!=null){
                freebase_Vehicle_Key_id = selectedVehicle.getId();
            }
            // A zero km is left out of the field so the user must type a real first reading.
            if(kmString.equals("0")){

            }else{
                et_Start_Reading.setText(kmString);
            }



            tv_Previous_reading.setText("KMs :" + kmString);


        }
    }

    /**
     * Switches the form into end mode: remarks are hidden, the reading becomes editable,
     * endReadingFlag routes the next submit to the end path, and the submit button's tag holds the
     * open journey key.
     */
    private void takeEndingReading(final VehicleModel selectedVehicle) {
        ll_Vehicle_Info.setVisibility(View.VISIBLE);
        ll_Remark.setVisibility(View.GONE);
        et_Start_Reading.setEnabled(true);
        freebase_Vehicle_Key_id = selectedVehicle.getId();
        final String openKey = selectedVehicle.getHisRef();
        tv_Previous_reading.setText("KMs :" + selectedVehicle.getKm());
        if (tv_Previous_reading.getText().toString().equals("")) {
            startReading = Long.parseLong(tv_Previous_reading.getText().toString());
        }
        endReadingFlag = true;

        btn_Submit.setTag(openKey);
    }


    /**
     * Writes the confirmed form in one of three branches: closing a regular vehicle's open
     * journey, handling a temporary vehicle (closing, or starting under the temporary node), or
     * starting a regular vehicle's journey. Each branch ends with the form cleared and the vehicle
     * key reset.
     */
    private void saveVehicleReading(final VehicleModel selectedVehicle) {

        // The month value is the bucket key for newly started journeys; closing writes under
        // selectedVehicle.getDt(), the month stored in the history reference, so a journey stays
        // in the month it began.
        long currentMonth = CommonMethods.getOnlyMonth(System.currentTimeMillis());
        final DatabaseReference journeyReference = PersistentDatabase.getDatabase().getReference("vehicleJourney/" + bizKey + "/" + grpKey);
        final DatabaseReference vehicleMasterReference = PersistentDatabase.getDatabase().getReference("vehicle/" + bizKey + "/" + grpKey + "/" + selectedVehicle.getId());
        final HashMap<String, Object> journeyMap = new HashMap<>();
        // Spaces are removed from the registration before it is stored on the journey.
        String vehicleRegNumber = tv_vehicle_Number.getText().toString().replace(" ", "");
        String vehicleName = tv_Vehicle_Name.getText().toString();
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Maps each checked label's key to its name; checkBox[i] must still line up with
        // labelsArrayList index i.
        HashMap<String,Object> labelsMap = new HashMap<String,Object>();
        boolean  isAggregated = false;
        for(int i = 0; i< labelsArrayList.size(); i++){
            if(checkBox[i].isChecked()!= false){
                labelsMap.put(labelsArrayList.get(i).getKey(),labelsArrayList.get(i).getNm());
            }
        }
        if(cb_Reporting.isChecked() && isReporting == false){
            isReporting = true;
        }

        // Closing path for a regular vehicle: it requires a started journey (no reporting time)
        // and the open record read at selection.
        if (selectedVehicle.getrTm() == 0 && selectedVehicle.getHisRef() != null && !selectedVehicle.isTmp()) {
            if(openSnapshot!=null&&openSnapshot.exists()) {

                Map<String, Object> vehicleMap = (Map<String, Object>) openSnapshot.getValue();
                // Starts from a full copy of the open record, so the closed entry keeps every
                // start field along with the end values added below.
                journeyMap.putAll(vehicleMap);
                if (isHasChildFuel && !et_Ptr_Ltr_Reading.getText().toString().trim().equals("") && !et_Ptr_Ltr_Amount.getText().toString().trim().equals("")) {
                    Double liter = Double.parseDouble(et_Ptr_Ltr_Reading.getText().toString());
                    Double totalAmount = Double.parseDouble(et_Ptr_Ltr_Amount.getText().toString());
                    journeyMap.put("fLtr", liter);
                    journeyMap.put("fAmt", totalAmount);
                }


                // Indexes the finished journey under vehicleHis/<vehicle id> with the time it
                // closed.
                journeyReference.child("vehicleHis").child(selectedVehicle.getId()).child(selectedVehicle.getHisRef()).setValue(System.currentTimeMillis());


                journeyReference.child("open").child(selectedVehicle.getHisRef()).removeValue();
                if(labelsMap.size()!=0) {
                    if(puMap.size()!=0){
                        // Start purposes other than fuel and servicing are merged in only when at
                        // least one box is checked.
                        labelsMap.putAll(puMap);
                    }
                    journeyMap.put("pu", labelsMap);
                }
                final HashMap<String, Object> editKMMap = new HashMap<>();
                if (loginSp.getBoolean("km_settings", false)) {
                    // The stored end km adds the exKm offset, but tKm uses the raw entry. Example:
                    // entry 1350, exKm 10, start 1200 give endKm 1360, tKm 150.0 and a master km
                    // of 1360.
                    long total_KMs = selectedVehicle.getEndKm()+extraKm.getLong("exKm",0);
                    journeyMap.put("endKm", total_KMs);
                    journeyMap.put("fTyp", selectedVehicle.getfTyp());
                    editKMMap.put("val", total_KMs);
                    journeyMap.put("tKm", (double) (selectedVehicle.getEndKm() - selectedVehicle.getKm()));
                }
                if (!et_Servicing_Amount.getText().toString().trim().equals("")) {
                    journeyMap.put("sAmt", Double.parseDouble(et_Servicing_Amount.getText().toString()));
                }
                journeyMap.put("end", System.currentTimeMillis());
                // Putting a null value through updateChildren deletes the opn flag on the monthly
                // record, which marks the journey as closed.
                journeyMap.put("opn", null);
                journeyReference.child(selectedVehicle.getDt() + "").child(selectedVehicle.getHisRef()).updateChildren(journeyMap);
                // With no box checked, the fuel and servicing purposes copied from the start are
                // deleted from the closed record.
                if(labelsMap.size()==0){
                    journeyReference.child(selectedVehicle.getDt() + "").child(selectedVehicle.getHisRef()).child("pu").child("serv").removeValue();
                    journeyReference.child(selectedVehicle.getDt() + "").child(selectedVehicle.getHisRef()).child("pu").child("fuel").removeValue();
                }
                // The master km takes the new end reading; the map stays empty when km tracking is
                // off, so nothing changes then.
                vehicleMasterReference.child("f").child("km").updateChildren(editKMMap);
                // Removing hRef means the next selection of this vehicle starts a new journey.
                vehicleMasterReference.child("hRef").removeValue();
                syncStatus(deviceId);
                // Storage paths are grouped by journey key and slip type; each photo is queued
                // locally and then handed to CommonMethods.uploadImages.
                final String fuelStoragePath = loginSp.getString("BizId", "") + '/' + loginSp.getString("GroupId", "") + "/vehicleJourney/" + selectedVehicle.getHisRef() + '/' + "fuel/";
                final String servicingStoragePath = loginSp.getString("BizId", "") + '/' + loginSp.getString("GroupId", "") + "/vehicleJourney/" + selectedVehicle.getHisRef() + '/' + "serv/";
                FirebaseImagePath imagePathDB = new FirebaseImagePath(getActivity());
                imagePathDB.open();
                if (imgListPetrol.size() == 0) {

                } else {
                    // here we will fetch selected images from list
                    for (int i = 0; i < imgListPetrol.size(); i++) {
                        ImagePath imageItem = new ImagePath();
                        imageItem.setStoragePath(fuelStoragePath);
                        imageItem.setHisKey(selectedVehicle.getHisRef());
                        imageItem.setType("fuel");
                        imageItem.setKey(i + "");
                        imageItem.setLocalPath(imgListPetrol.get(i).getVal());
                        saveDataToSQLiteDatabase(imageItem, imagePathDB, selectedVehicle);
                    }

                }
                if (imgListServicing.size() == 0) {
                } else {
                    // here we will fetch selected images from list
                    for (int i = 0; i < imgListServicing.size(); i++) {
                        ImagePath imageItem = new ImagePath();
                        imageItem.setStoragePath(servicingStoragePath);
                        imageItem.setHisKey(selectedVehicle.getHisRef());
                        imageItem.setType("serv");
                        imageItem.setKey(i + "");
                        imageItem.setLocalPath(imgListServicing.get(i).getVal());
                        saveDataToSQLiteDatabase(imageItem, imagePathDB, selectedVehicle);
                    }

                }
                imagePathDB.close();
                CommonMethods.uploadImages(getActivity());
                et_vehicle_Search.setText("");
            }else{
                Toast.makeText(getContext(),"Something went wrong",Toast.LENGTH_LONG).show();
            }

        } else if(selectedVehicle.isTmp()) {
            // Temporary vehicles are stored under the master tmpVeh node, keyed by their journey
            // key rather than a vehicle id.
            DatabaseReference databaseReference = PersistentDatabase.getDatabase().getReference("masterData/" + bizKey + "/" + grpKey + "/vehicle" + "/tmpVeh");
            if (selectedVehicle.getrTm() == 0 && selectedVehicle.getHisRef() != null) {

                if (openSnapshot.exists()) {


                    if (isHasChildFuel && !et_Ptr_Ltr_Reading.getText().toString().trim().equals("") && !et_Ptr_Ltr_Amount.getText().toString().trim().equals("")) {
                        Double liter = Double.parseDouble(et_Ptr_Ltr_Reading.getText().toString());
                        Double totalAmount = Double.parseDouble(et_Ptr_Ltr_Amount.getText().toString());
                        journeyMap.put("fLtr", liter);
                        journeyMap.put("fAmt", totalAmount);
                    }


                    // The open record is copied verbatim with setValue first, and the end values
                    // are laid over it afterwards with updateChildren.
                    journeyReference.child(selectedVehicle.getDt() + "").child(selectedVehicle.getHisRef()).setValue(openSnapshot.getValue());
                    journeyReference.child("vehicleHis").child(selectedVehicle.getId()).child(selectedVehicle.getHisRef()).setValue(System.currentTimeMillis());


                    journeyReference.child("open").child(selectedVehicle.getHisRef()).removeValue();
                    if(labelsMap.size()!=0) {
                        if(puMap.size()!=0){
                            labelsMap.putAll(puMap);
                        }
                        journeyMap.put("pu", labelsMap);
                    }


                    final HashMap<String, Object> editKMMap = new HashMap<>();
                    if (loginSp.getBoolean("km_settings", false)) {
                        long total_KMs = selectedVehicle.getEndKm();
                        total_KMs = selectedVehicle.getEndKm()+extraKm.getLong("exKm",0);
                        journeyMap.put("endKm", total_KMs);
                        journeyMap.put("fTyp", selectedVehicle.getfTyp());
                        editKMMap.put("km", total_KMs);
                        journeyMap.put("tKm", (double) (selectedVehicle.getEndKm() - selectedVehicle.getKm()));
                    }
                    if (!et_Servicing_Amount.getText().toString().trim().equals("")) {
                        journeyMap.put("sAmt", Double.parseDouble(et_Servicing_Amount.getText().toString()));
                    }
                    journeyMap.put("end", System.currentTimeMillis());
                    journeyReference.child(selectedVehicle.getDt() + "").child(selectedVehicle.getHisRef()).updateChildren(journeyMap);

                    if(labelsMap.size()==0){
                        journeyReference.child(selectedVehicle.getDt() + "").child(selectedVehicle.getHisRef()).child("pu").child("serv").removeValue();
                        journeyReference.child(selectedVehicle.getDt() + "").child(selectedVehicle.getHisRef()).child("pu").child("fuel").removeValue();
                    }
                    editKMMap.put("hRef",null);
                    // Deleting the temporary record removes the vehicle from the list through the
                    // tmpVeh listener once its journey closes.
                    databaseReference.child(selectedVehicle.getHisRef()).removeValue();
                    syncStatus(deviceId);
                    final String fuelStoragePath = loginSp.getString("BizId", "") + '/' + loginSp.getString("GroupId", "") + "/vehicleJourney/" + selectedVehicle.getHisRef() + '/' + "fuel/";
                    final String servicingStoragePath = loginSp.getString("BizId", "") + '/' + loginSp.getString("GroupId", "") + "/vehicleJourney/" + selectedVehicle.getHisRef() + '/' + "serv/";
                    FirebaseImagePath imagePathDB = new FirebaseImagePath(getActivity());
                    imagePathDB.open();
                    if (imgListPetrol.size() == 0) {
                    } else {
                        // here we will fetch selected images from list
                        for (int i = 0; i < imgListPetrol.size(); i++) {
                            ImagePath imageItem = new ImagePath();
                            imageItem.setStoragePath(fuelStoragePath);
                            imageItem.setHisKey(selectedVehicle.getHisRef());
                            imageItem.setType("fuel");
                            imageItem.setKey(i + "");
                            imageItem.setLocalPath(imgListPetrol.get(i).getVal());
                            saveDataToSQLiteDatabase(imageItem, imagePathDB, selectedVehicle);
                        }

                    }
                    if (imgListServicing.size() == 0) {
                    } else {
                        // here we will fetch selected images from list
                        for (int i = 0; i < imgListServicing.size(); i++) {
                            ImagePath imageItem = new ImagePath();
                            imageItem.setStoragePath(servicingStoragePath);
                            imageItem.setHisKey(selectedVehicle.getHisRef());
                            imageItem.setType("serv");
                            imageItem.setKey(i + "");
                            imageItem.setLocalPath(imgListServicing.get(i).getVal());
                            saveDataToSQLiteDatabase(imageItem, imagePathDB, selectedVehicle);
                        }

                    }
                    imagePathDB.close();
                    CommonMethods.uploadImages(getActivity());
                    et_vehicle_Search.setText("");


                }
            }else{
                HashMap<String, Object> editKMMap = new HashMap<>();

                HashMap<String, Object> hisRef = new HashMap<>();
                String hisKey = null;
                if(selectedVehicle.getHisRef()!=null){
                    hisKey = selectedVehicle.getHisRef();
                }else{
                    // A new push key becomes the journey key when the vehicle has no reference
                    // yet.
                    hisKey= journeyReference.push().getKey();
                }

                if (loginSp.getBoolean("km_settings", false) ) {
                    initialReading = Long.valueOf(et_Start_Reading.getText().toString().trim());

                    journeyMap.put("stKm", initialReading);
                    journeyMap.put("fTyp", selectedVehicle.getfTyp());
                }
                if (!et_Remark.getText().toString().trim().equals("")) {
                    journeyMap.put("rmks", et_Remark.getText().toString());
                }
                if(labelsMap.size()!=0) {
                    journeyMap.put("pu", labelsMap);
                }
                journeyMap.put("id", freebase_Vehicle_Key_id);
                journeyMap.put("devId", deviceId);
                journeyMap.put("nm", vehicleName);
                journeyMap.put("reg", vehicleRegNumber);
                journeyMap.put("p", verification_Map_name);
                journeyMap.put("agg",isAggregated);

                // A reported journey stores rTm in both the journey and the history reference
                // instead of a start time; a normal start stores st and a null rTm.
                if(cb_Reporting.isChecked() && selectedVehicle.getHisRef() == null){
                    Long currentTimeMills = System.currentTimeMillis();
                    hisRef.put("dt", currentMonth);
                    hisRef.put("ref", hisKey);
                    hisRef.put("rTm", currentTimeMills);
                    journeyMap.put("rTm",currentTimeMills);

                }else{
                    journeyMap.put("st", System.currentTimeMillis());
                    hisRef.put("dt", currentMonth);
                    hisRef.put("ref", hisKey);
                    hisRef.put("rTm", null);
                }

                editKMMap.put("hRef", hisRef);
                if (loginSp.getBoolean("km_settings", false)) {
                    if (selectedVehicle.isEditKM()) {
                        if (initialReading != null) {
                            editKMMap.put("km", initialReading);
                        }
                    }
                }
                journeyMap.putAll(customFieldView.getCustomFieldData());
                FirebaseImagePath imagePathDB = new FirebaseImagePath(getActivity());
                imagePathDB.open();
                String imagesStoragePath = loginSp.getString("BizId", "") + '/' + loginSp.getString("GroupId", "") +  "/vehicleJourney/" + hisKey ;
                List<RefTable> refTables = new ArrayList<>();
                String openKey = "vehicleJourney/" + bizKey + "/" + grpKey + "/open/";
                String closeKey = "vehicleJourney/" + bizKey + "/" + grpKey + "/" + currentMonth + "/";
                // Custom images are referenced from both the open and the monthly journey paths;
                // the true flag marks the monthly one.
                refTables.add(new RefTable(openKey, false));
                refTables.add(new RefTable(closeKey, true));
                journeyMap.putAll(customFieldView.saveCustomImages(hisKey, imagePathDB, imagesStoragePath, refTables));
                imagePathDB.close();
                CommonMethods.uploadImages(getActivity());


                HashMap<String, Object> keyDate_Map = new HashMap<>();
                keyDate_Map.put("opn", true);
                keyDate_Map.put("st", System.currentTimeMillis());


                HashMap<String, Object> openVehicle_Map = new HashMap<>();
                journeyMap.put("tmp", true);
                // isAggregated is set to false above and is not changed, so the temporary record
                // gets editKM false together with its start km, name and registration.
                editKMMap.put("editKM", isAggregated);
                editKMMap.put("km", initialReading);
                editKMMap.put("nm", vehicleName);
                editKMMap.put("reg", vehicleRegNumber);
                // A journey that already exists (reported earlier) is updated in place; a new one
                // is added under open/<hisKey>, and its monthly stub is marked open with a start
                // time.
                if(selectedVehicle.getHisRef()!=null){
                    journeyReference.child("open").child(selectedVehicle.getHisRef()).updateChildren(journeyMap);
                    journeyReference.child(currentMonth + "").child(selectedVehicle.getHisRef()).updateChildren(keyDate_Map);
                    databaseReference.child(hisKey).updateChildren(editKMMap);
                } else{
                    openVehicle_Map.put(hisKey, journeyMap);

                    journeyReference.child("open").updateChildren(openVehicle_Map);
                    journeyReference.child(currentMonth + "").child(hisKey).updateChildren(keyDate_Map);
                    databaseReference.child(hisKey).updateChildren(editKMMap);
                }
                syncStatus(deviceId);
                et_vehicle_Search.setText("");
            }

        } else {

            // Starting path for a regular vehicle; it matches the temporary start except that the
            // history reference and any permitted km go onto the vehicle's own master record.
            HashMap<String, Object> editKMMap = new HashMap<>();

            HashMap<String, Object> hisRef = new HashMap<>();
            String hisKey = null;
            if(selectedVehicle.getHisRef()!=null){
                hisKey = selectedVehicle.getHisRef();
            }else{
                hisKey= journeyReference.push().getKey();
            }

            if (loginSp.getBoolean("km_settings", false) ) {
                initialReading = Long.valueOf(et_Start_Reading.getText().toString().trim());

                journeyMap.put("stKm", initialReading);
                journeyMap.put("fTyp", selectedVehicle.getfTyp());
            }
            if (!et_Remark.getText().toString().trim().equals("")) {
                journeyMap.put("rmks", et_Remark.getText().toString());
            }
            if(labelsMap.size()!=0) {
                journeyMap.put("pu", labelsMap);
            }
            journeyMap.put("id", freebase_Vehicle_Key_id);
            journeyMap.put("devId", deviceId);
            journeyMap.put("nm", vehicleName);
            journeyMap.put("reg", vehicleRegNumber);
            journeyMap.put("p", verification_Map_name);
            journeyMap.put("agg",isAggregated);

            if(cb_Reporting.isChecked() && selectedVehicle.getHisRef() == null){
                Long currentTimeMills = System.currentTimeMillis();
                hisRef.put("dt", currentMonth);
                hisRef.put("ref", hisKey);
                hisRef.put("rTm", currentTimeMills);
                journeyMap.put("rTm",currentTimeMills);

            }else{
                journeyMap.put("st", System.currentTimeMillis());
                hisRef.put("dt", currentMonth);
                hisRef.put("ref", hisKey);
                hisRef.put("rTm", null);
            }

            editKMMap.put("hRef", hisRef);
            // The master km takes the start reading only when km tracking is on and the vehicle
            // allows km edits.
            if (loginSp.getBoolean("km_settings", false)) {
                if (selectedVehicle.isEditKM()) {
                    if (initialReading != null) {
                        editKMMap.put("km", initialReading);
                    }
                }
            }
            journeyMap.putAll(customFieldView.getCustomFieldData());
            FirebaseImagePath imagePathDB = new FirebaseImagePath(getActivity());
            imagePathDB.open();
            String imagesStoragePath = loginSp.getString("BizId", "") + '/' + loginSp.getString("GroupId", "") +  "/vehicleJourney/" + hisKey ;
            List<RefTable> refTables = new ArrayList<>();
            String openKey = "vehicleJourney/" + bizKey + "/" + grpKey + "/open/";
            String closeKey = "vehicleJourney/" + bizKey + "/" + grpKey + "/" + currentMonth + "/";
            refTables.add(new RefTable(openKey, false));
            refTables.add(new RefTable(closeKey, true));
            journeyMap.putAll(customFieldView.saveCustomImages(hisKey, imagePathDB, imagesStoragePath, refTables));
            imagePathDB.close();
            CommonMethods.uploadImages(getActivity());


            HashMap<String, Object> keyDate_Map = new HashMap<>();
            keyDate_Map.put("opn", true);
            keyDate_Map.put("st", System.currentTimeMillis());


            HashMap<String, Object> openVehicle_Map = new HashMap<>();

            if(selectedVehicle.getHisRef()!=null){
                journeyReference.child("open").child(selectedVehicle.getHisRef()).updateChildren(journeyMap);
                journeyReference.child(currentMonth + "").child(selectedVehicle.getHisRef()).updateChildren(keyDate_Map);
                vehicleMasterReference.updateChildren(editKMMap);
            } else{
            openVehicle_Map.put(hisKey, journeyMap);

            journeyReference.child("open").updateChildren(openVehicle_Map);
            journeyReference.child(currentMonth + "").child(hisKey).updateChildren(keyDate_Map);
            vehicleMasterReference.updateChildren(editKMMap);
            }
            syncStatus(deviceId);
            et_vehicle_Search.setText("");
        }
        clearVehicleForm();
        freebase_Vehicle_Key_id = null;
    }

    /**
     * Inserts the image as a local pending row and, when the insert returns a positive row id,
     * links that row to its destination path under the closed monthly journey, for example
     * vehicleJourney/B/G/<dt>/<key>/img/fuel/0. An exception is printed and the image is skipped.
     */
    private void saveDataToSQLiteDatabase(ImagePath imageItem, FirebaseImagePath imagePathDB, VehicleModel selectedVehicle) {
        try {
            String storagePath = "vehicleJourney/" + bizKey + "/" + grpKey + "/" + selectedVehicle.getDt() + "/" + imageItem.getHisKey() + "/img/" + imageItem.getType() + "/" + imageItem.getKey();
            List<RefTable> refTables = new ArrayList<>();
            refTables.add(new RefTable(storagePath, false));
            long rowid = imagePathDB.createEntry(imageItem);
            if (rowid > 0) {
                ImagePath path = new ImagePath();
                path.setRowId("" + rowid);
                path.setDatabasePath(refTables);
                imagePathDB.createEntryRef(refTables, rowid);
            }
        } catch (Exception exception) {
            String text = exception.toString();
            System.out.println("Vehicle Fragment  " + text);
        }
    }

    /**
     * Sets sync to false on this device's entryTools node, built from the stored BizId and
     * Device_Id, after each save.
     */
    private void syncStatus(String deviceId) {
        DatabaseReference sync = PersistentDatabase.getDatabase().getReference("device/" + loginSp.getString("BizId", "") + "/entryTools/" + loginSp.getString("Device_Id", ""));
        HashMap<String, Object> syncMap = new HashMap<String, Object>();
        syncMap.put("sync", false);


        sync.updateChildren(syncMap);

    }

    /**
     * Resets every piece of per-selection state and view so the next selection starts clean; it
     * runs before each new selection and after every save.
     */
    private void clearVehicleForm() {
        cb_Reporting.setText("Reporting");
        cb_Reporting.setChecked(false);
        cb_Reporting.setEnabled(true);
        tv_ReportingTime.setText("");
        isReporting = false;
        // The search text is emptied here, so callers that show a vehicle must set the text again
        // afterwards, because selectedVehicle returns early on an empty text.
        et_vehicle_Search.setText("");
        isStartReading = false;
        // With no selection, onCheckedChanged ignores checkbox changes.
        selectedVehicle = null;
        ll_Vehicle_Info.setVisibility(View.GONE);
        et_Start_Reading.setText("");
        tv_Vehicle_Name.setText("");
        tv_vehicle_Number.setText("");
        tv_Previous_reading.setText("");
        btn_Submit.setTag(null);
        verification_Map_name.clear();
        stringArrayList_mobile.clear();
        puMap.clear();
        btn_Submit.setEnabled(true);
        isVehicleSelected = false;
        ll_option.setVisibility(View.VISIBLE);
        ll_Servicing_Amount.setVisibility(View.GONE);
        ll_ptr_Reading.setVisibility(View.GONE);
        endReadingFlag = false;
        et_Remark.setText("");
        et_Servicing_Amount.setText("");
        et_Ptr_Ltr_Amount.setText("");
        et_Ptr_Ltr_Reading.setText("");


        btn_addSlip_Servicing_Vehicle.setVisibility(View.GONE);
        rv_Servicing_Slip.setVisibility(View.GONE);
        btn_addSlip_Petrol_Vehicle.setVisibility(View.GONE);
        rv_Petrol_Slip.setVisibility(View.GONE);
        imgListPetrol.clear();
        imgListServicing.clear();
        isHasChildServicing = false;
        isHasChildFuel = false;

        ll_Vehicle_Search.setVisibility(View.VISIBLE);


        openSnapshot = null;

        dynamicFieldList.clear();
        // Removes the custom field views; getCustomFields builds them again for the next
        // selection.
        ll_dynamicLayout.removeAllViews();
        editTexts.clear();
        tbTexts.clear();
        tbAutoTexts.clear();
        autoCompleteTextViews.clear();
        imageViews.clear();
        textViews.clear();
    }

    /**
     * Shows the dialog for one code: "0" information, "1" confirm an end reading, "2" document
     * expiry, "10" confirm a start, "500" km limit exceeded. Every dialog is non-blocking, so the
     * submit button is enabled again right after it is shown.
     */
    private void showDialogBox(final String msg, final String code, final VehicleModel selectedVehicle) {
        if (code.equals("0")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(msg)
                    .setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.setTitle(msg);
            builder.show();
            btn_Submit.setEnabled(true);
        }
        if (code.equals("1")) {
            final AlertDialog.Builder alertDad = new AlertDialog.Builder(getContext());
            alertDad.setMessage(msg).setCancelable(false);
            alertDad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String tag = "";
                    if (btn_Submit.getTag() != null) {
                        tag = btn_Submit.getTag().toString();
                    }
                    // Saves the fragment's current selection rather than the parameter, then
                    // clears the form and end mode.
                    saveVehicleReading(VehicleFragment.this.selectedVehicle);
                    CommonMethods.showToast(getContext(), "Saved Successfully", Toast.LENGTH_SHORT).show();
                    clearVehicleForm();
                    endReadingFlag = false;
                    alertDad.setCancelable(false);
                }
            });
            alertDad.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining empties the reading and keeps the search hidden, so the same
                    // vehicle stays on screen for a new entry.
                    et_Start_Reading.setText("");
                    ll_Vehicle_Search.setVisibility(View.GONE);
                }
            });

            AlertDialog alertDialog = alertDad.create();
            alertDialog.setTitle("Alert....!");
            alertDad.show();
            btn_Submit.setEnabled(true);
        }

        if (code.equals("2")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(msg)
                    .setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // With permit_block set, dismissing the expiry message also drops the
                    // selection, so that vehicle cannot be used.
                    if(loginSp.getBoolean("permit_block",false)){
                        clearVehicleForm();
                        et_vehicle_Search.setText("");
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.setTitle(msg);
            builder.show();
            btn_Submit.setEnabled(true);

        }
        if (code.equals("10")) {
            final AlertDialog.Builder alertDad = new AlertDialog.Builder(getContext());
            alertDad.setMessage(msg).setCancelable(false);
            alertDad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveVehicleReading(VehicleFragment.this.selectedVehicle);
                    clearVehicleForm();
                    CommonMethods.showToast(getContext(), "Saved Successfully", Toast.LENGTH_SHORT).show();
                    alertDad.setCancelable(false);
                }
            });
            alertDad.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ll_Vehicle_Search.setVisibility(View.GONE);
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = alertDad.create();
            alertDialog.setTitle("Alert....!");
            alertDad.show();
            btn_Submit.setEnabled(true);
        }
        if (code.equals("500")) {
            String etstart_reading = et_Start_Reading.getText().toString().trim();
            long tReading = startReading;
            long maxKmDiffLimit = loginSp.getLong("mKm", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // The title shows the trip length, for example entry 1800 minus start 1200 gives "Trip
            // Km (600)".
            builder.setTitle("Trip Km (" + (Long.parseLong(etstart_reading) - tReading) + ")");
            builder.setMessage("Exceeding Max Km Range");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // When the km block setting is on, OK only closes the dialog and nothing is
                    // saved; otherwise the normal end-reading checks go on.
                    if(!loginSp.getBoolean(Global.KM_CHECk_BLOCK,false)){
                        saveEndingReading("Are you Sure?", "1");
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle("Alert....!");
            builder.show();
            btn_Submit.setEnabled(true);
        }
        try {
            inputManager.hideSoftInputFromWindow(btn_Submit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }





    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Detaches both master-node value listeners and the photo receiver, if registered, before the
     * view is destroyed.
     */
    @Override
    public void onDestroyView() {
        DatabaseReference vehicleMasterRef = PersistentDatabase.getDatabase().getReference("masterData/" + bizKey + "/" + grpKey + "/vehicle");
        if (masterDataValueEventListener != null) {
            vehicleMasterRef.removeEventListener(masterDataValueEventListener);
            masterDataValueEventListener = null;
        }
        if (vehicleMasterValueEventListener != null) {
            vehicleMasterRef.removeEventListener(vehicleMasterValueEventListener);
            vehicleMasterValueEventListener = null;
        }
        if (isPhotoReceiverRegistered) {
            getActivity().unregisterReceiver(photoReceiver);
            isPhotoReceiverRegistered = false;
        }
        super.onDestroyView();
    }

    /**
     * Parses a scanned code into fields and passes them to the custom field view as driver or
     * staff details, depending on the stored preference.
     */
    @Override
    public void upDate(String code) {
        HashMap<String, String> data = CommonMethods.parseCode(code);
        String drv = loginSp.getString("drv", "");
        String st = loginSp.getString("drv", "");
        if (drv.equals("drv")) {
            customFieldView.getDriverDetails(data);
        }
        if (st.equals("st")) {
            customFieldView.getStaffDetails(data);
        }

    }


    /**
     * Reads the vehicle module's field definitions whose ent is false, once, and skips hidden
     * ones. Each is turned into a FieldInfo with its options in a case-insensitive map from option
     * text to option key, and the list is sorted by its "o" order before the views are added.
     */
    public void getCustomFields() {
        DatabaseReference pResults = PersistentDatabase.getDatabase().getReference("field")
                .child(loginSp.getString("BizId", "")).child(loginSp.getString("GroupId", ""))
                .child("mods").child("vehicle");
        pResults.keepSynced(true);
        pResults.orderByChild("ent").equalTo(false).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    if (snapshot.hasChild("hide") && snapshot.child("hide").getValue(Boolean.class)) {
                        continue;
                    }
                    FieldInfo fieldInfo = new FieldInfo();
                    fieldInfo.setKey(snapshot.getKey());
                    fieldInfo.setNm(snapshot.child("nm").getValue(String.class));
                    fieldInfo.setMandatory(snapshot.child("req").getValue(Boolean.class));
                    // The "o" child must be present and numeric, because its text is parsed as an
                    // integer.
                    fieldInfo.setOrder(Integer.valueOf(snapshot.child("o").getValue().toString()));
                    fieldInfo.setTyp(snapshot.child("typ").getValue(String.class));
                    if (snapshot.hasChild("edt"))
                        fieldInfo.setEdt(snapshot.child("edt").getValue(Boolean.class));
                    if (snapshot.hasChild("srch"))
                        fieldInfo.setSrch(snapshot.child("srch").getValue(Boolean.class));
                    // Because the map ignores case, options whose text differs only in case
                    // collapse into one entry, and the one read last keeps its key.
                    TreeMap<String, String> treeMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                    for (DataSnapshot optSnapshot : snapshot.child("opt").getChildren()) {
                        treeMap.put(optSnapshot.getValue().toString(), optSnapshot.getKey());
                    }
                    fieldInfo.setOptions(treeMap);
                    dynamicFieldList.add(fieldInfo);
                }
                Collections.sort(dynamicFieldList, new Comparator<FieldInfo>() {
                    public int compare(FieldInfo p1, FieldInfo p2) {
                        // Ascending by order value; orders 3, 1, 2 come out as 1, 2, 3.
                        return p1.getOrder() - p2.getOrder(); // Ascending
                    }
                });
                customFieldView.addCustomFields(dynamicFieldList, VehicleFragment.this);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }


    /**
     * Handles the popup menu of a custom image slot; the slot index comes from the tag on the
     * item's action view. Zoom opens the stored path, take photo launches the camera with that
     * index, and remove restores the placeholder, deletes the file and clears the path.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int adapterPosition = (int) menuItem.getActionView().getTag();
        switch (menuItem.getItemId()) {
            case R.id.action_zoom_photo:
                CommonMethods.zoomImage(getActivity(), imageViews.get(adapterPosition).getPath());
                return true;
            case R.id.action_take_photo:
                dispatchTakePictureIntent(adapterPosition);
                return true;
            case R.id.action_remove:
                imageViews.get(adapterPosition).getImageView().setImageResource(R.drawable.add_photo);
                File file = new File(imageViews.get(adapterPosition).getPath());
                if (file.exists()) {
                    file.delete();
                }
                imageViews.get(adapterPosition).setPath(null);
                return true;
            default:
                return false;
        }
    }

    /**
     * Acts only when the selected vehicle has a journey reference. The fuel or servicing section
     * opens when its box is checked, its tracking setting is on and no reported record was loaded;
     * any other change closes the section and clears its flag. For a journey not yet started, the
     * boxes only record purposes.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        if(selectedVehicle != null && selectedVehicle.getHisRef()!=null) {
            switch (compoundButton.getTag().toString()) {
                case "fuel":
                    if (!isStartReading && checkBox[compoundButton.getId()].isChecked() != false && loginSp.getBoolean("fuel", false)) {
                        isHasChildFuel = true;
                        ll_ptr_Reading.setVisibility(View.VISIBLE);
                        btn_addSlip_Petrol_Vehicle.setVisibility(View.VISIBLE);
                        rv_Petrol_Slip.setVisibility(View.VISIBLE);
                    } else {
                        isHasChildFuel = false;
                        ll_ptr_Reading.setVisibility(View.GONE);
                        btn_addSlip_Petrol_Vehicle.setVisibility(View.GONE);
                        rv_Petrol_Slip.setVisibility(View.GONE);
                    }


                    break;
                case "serv":
                    if (!isStartReading && checkBox[compoundButton.getId()].isChecked() != false && loginSp.getBoolean("serv", false)) {
                        isHasChildServicing = true;
                        ll_Servicing_Amount.setVisibility(View.VISIBLE);
                        btn_addSlip_Servicing_Vehicle.setVisibility(View.VISIBLE);
                        rv_Servicing_Slip.setVisibility(View.VISIBLE);
                    } else {
                        isHasChildServicing = false;
                        ll_Servicing_Amount.setVisibility(View.GONE);
                        btn_addSlip_Servicing_Vehicle.setVisibility(View.GONE);
                        rv_Servicing_Slip.setVisibility(View.GONE);
                    }


                    break;
            }
        }
    }


}

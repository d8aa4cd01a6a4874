/*
 * Checks residents in and out of a shared facility, keeping the records in Firebase Realtime
 * Database. When the view is created, it reads the business and group keys from the "LoginSp"
 * preferences, binds the widgets and starts a live listener that fills the facility autocomplete
 * list. A resident is looked up either by typing a 10-digit mobile number or through upDate with a
 * scanned card value. A stored rfId sends the lookup down the check-out path, and its absence
 * sends it down the check-in path. The fields resident, facilityCopy and rfMonth carry state from
 * the lookup to submit, so saveDataInDatabase needs a successful lookup first; clearData resets
 * the form.
 */
package versionx.entryTools.Fragments.Facility;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.Facility;
import versionx.entryTools.GetterSetter.Resident;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.AutoCompleteFacilityAdapter;

public class FacilityFragment extends Fragment implements View.OnClickListener {
    AutoCompleteFacilityAdapter facilityListAdapter;
    LinearLayout ll_FacilityUserMob, ll_FacilityDtl;
    ExtendedEditText et_FacilitySearch, et_FacilityUserMob, et_FacilityGuestCount;
    TextView tv_FacilityUserName, tv_FacilityAptNo;
    ImageView iv_FacilityDtlClear, iv_FacilityMobClear, iv_FacilityTextClear, iv_FacilityUserImage;
    Button btn_FacilitySubmit, btn_FacilityScan;
    private OnFragmentInteractionListener mListener;
    private List<Facility> facilityList;
    /**
     * Facility picked from the dropdown; its key and amounts go into the check-in record, and it
     * stays null when the name was only typed.
     */
    private Facility facilityCopy;
    /**
     * Set by the last successful lookup and dereferenced on submit, so submit relies on a lookup
     * having run; clearData sets it back to null.
     */
    private Resident resident;
    /**
     * Key of the month node where the resident's open record was found; it is the path segment
     * used when stamping check-out.
     */
    private String rfMonth;
    /**
     * Handle kept so the live facility listener can be removed before it is registered again and
     * when the view is destroyed.
     */
    private ValueEventListener facilityValueEventListener;
    private Query query;
    /**
     * Read from preferences with "" as the default; every database path in this class is built
     * from these two keys.
     */
    private String bizKey, grpKey;
    SharedPreferences loginSp;

    public FacilityFragment() {
    }

    /**
     * Returns a fragment whose argument bundle is empty.
     */
    public static FacilityFragment newInstance(String param1, String param2) {
        FacilityFragment fragment = new FacilityFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_facility, container, false);
        // The keys must be read before iniGUI, because iniGUI calls getFacilityList, which builds
        // its path from them; in the other order they would still be null.
        loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        bizKey = loginSp.getString("BizId", "");
        grpKey = loginSp.getString("GroupId", "");
        iniGUI(view);
        return view;

    }

    private void iniGUI(View view) {

        //Binding layout
        ll_FacilityUserMob = view.findViewById(R.id.ll_FacilityUserMob);
        ll_FacilityDtl = view.findViewById(R.id.ll_FacilityDtl);

        //Binding edittext and text fields
        et_FacilityUserMob = view.findViewById(R.id.et_FacilityUserMob);
        et_FacilityGuestCount = view.findViewById(R.id.et_FacilityGuestCount);
        tv_FacilityUserName = view.findViewById(R.id.tv_FacilityUserName);
        tv_FacilityAptNo = view.findViewById(R.id.tv_FacilityAptNo);

        //Binding image views
        iv_FacilityDtlClear = view.findViewById(R.id.iv_FacilityDtlClear);
        iv_FacilityMobClear = view.findViewById(R.id.iv_FacilityMobClear);
        iv_FacilityTextClear = view.findViewById(R.id.iv_FacilityTextClear);
        iv_FacilityUserImage = view.findViewById(R.id.iv_FacilityUserImage);

        //Binding buttons
        btn_FacilitySubmit = view.findViewById(R.id.btn_FacilitySubmit);
        btn_FacilityScan = view.findViewById(R.id.btn_FacilityScan);

        //Setting click listener
        iv_FacilityMobClear.setOnClickListener(this);
        iv_FacilityTextClear.setOnClickListener(this);
        iv_FacilityDtlClear.setOnClickListener(this);
        btn_FacilitySubmit.setOnClickListener(this);
        btn_FacilityScan.setOnClickListener(this);

        et_FacilityUserMob.addTextChangedListener(new TextWatcher() {
                                                      @Override
                                                      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                      }

                                                      @Override
                                                      public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                      }

                                                      @Override
                                                      public void afterTextChanged(Editable s) {
                                                          // Fires when the trimmed text is exactly 10
                                                          // characters, for example on the tenth digit; an
                                                          // eleventh character does not fire, and deleting
                                                          // back to ten fires again. The untrimmed text is
                                                          // what gets queried.
                                                          if (et_FacilityUserMob.getText().toString().trim().length() == 10) {
                                                              searchUserInResident(et_FacilityUserMob.getText().toString());
                                                              hideKeyBoardFromScreen();
                                                          }
                                                      }
                                                  }
        );

        //Setting facility list adapter on search autocomplete text view
        facilityList = new ArrayList<>();
        et_FacilitySearch = view.findViewById(R.id.et_FacilitySearch);
        facilityListAdapter = new AutoCompleteFacilityAdapter
                (getContext(), android.R.layout.simple_dropdown_item_1line, facilityList);
        et_FacilitySearch.setAdapter(facilityListAdapter);
        // AutoCompleteTextView treats a threshold of zero or less as 1.
        et_FacilitySearch.setThreshold(0);
        // Called after the adapter exists, because the listener's callback notifies
        // facilityListAdapter.
        getFacilityList();
        et_FacilitySearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Choosing a facility fills the field and locks it; the clear icon shown here is
                // the only way back to editing, since its click re-enables the field.
                et_FacilitySearch.setText(facilityList.get(position).getNm());
                et_FacilitySearch.setEnabled(false);
                iv_FacilityTextClear.setVisibility(View.VISIBLE);
                facilityCopy = facilityList.get(position);

            }
        });
    }

    /** Search resident by mobile number */
    private void searchUserInResident(String mob) {

        // Residents live under resident/<bizKey>/<grpKey>, and the number is matched against each
        // child's f/mob/val.
        DatabaseReference restResidentReference = PersistentDatabase.getDatabase().getReference("resident" + "/" + this.bizKey + "/" + this.grpKey + "/");
        query = restResidentReference.orderByChild("f/mob/val").equalTo(mob);
        // keepSynced keeps this location cached locally, so lookups can be answered from the local
        // copy.
        restResidentReference.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Only the first matching child is used when several residents share the same
                    // value.
                    DataSnapshot iterator = dataSnapshot.getChildren().iterator().next();
                    resident = new Resident();
                    resident.setAptNo(iterator.child("f").child("aptNo").child("val").getValue(String.class));
                    resident.setMob(iterator.child("f").child("mob").child("val").getValue(String.class));
                    resident.setNm(iterator.child("f").child("nm").child("val").getValue(String.class));
                    if (iterator.hasChild("f") && iterator.child("f").hasChild("img")) {
                        // The image is stored as a map under f/img/val; the first child's key is
                        // taken and that child's own "val" holds the image reference.
                        DataSnapshot image = iterator.child("f").child("img").child("val").child(iterator.child("f").child("img").child("val").getChildren().iterator().next().getKey());
                        String imag = image.child("val").getValue(String.class);
                        resident.setImg(imag);
                    }
                    if (iterator.hasChild("rfId")) {
                        resident.setRfId(iterator.child("rfId").getValue(String.class));
                    }
                    resident.setKey(iterator.getKey());
                    // A present rfId means an open check-in record exists, so the check-out view
                    // is shown; otherwise the check-in view is shown.
                    if (resident.getRfId() != null) {
                        // The open record is looked for under every month node, as the check-in
                        // may have been in an earlier month; its month is kept for the check-out.
                        PersistentDatabase.getDatabase()
                                .getReference("facilityHistory/" + bizKey + "/" + grpKey)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot historySnapshot) {
                                        // Each month whose rfId child has gCnt calls
                                        // setOutUserView, so if several match, the last one sets
                                        // rfMonth; if none match, no view is shown at all.
                                        for (DataSnapshot monthSnapshot : historySnapshot.getChildren()) {
                                            DataSnapshot dataSnapshot = monthSnapshot.child(resident.getRfId());
                                            String fNam = dataSnapshot.child("fNm").getValue(String.class);
                                            if (dataSnapshot.hasChild("gCnt")) {
                                                rfMonth = monthSnapshot.getKey();
                                                // The stored guest count is unboxed to int and shown
                                                // locked in the check-out view.
                                                int gCnt = dataSnapshot.child("gCnt").getValue(Integer.class);
                                                setOutUserView(gCnt, fNam, resident);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                    } else {
                        setInUserView(resident);
                    }
                } else {
                    // Shown when no resident matches the number or card value.
                    Toast errorToast = Toast.makeText(getContext(), "Record not found", Toast.LENGTH_LONG);
                    errorToast.setGravity(Gravity.CENTER, 0, 0);
                    errorToast.show();
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Uses the mobile field's window token, which belongs to the same window as the other fields,
     * so the keyboard is closed whichever field has focus.
     */
    protected void hideKeyBoardFromScreen() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_FacilityUserMob.getWindowToken(), 0);
    }

    /** If the user is in, set view */
    private void setOutUserView(int guestCount, String fNam, Resident resident) {
        ll_FacilityUserMob.setVisibility(View.GONE);
        ll_FacilityDtl.setVisibility(View.VISIBLE);
        iv_FacilityTextClear.setVisibility(View.GONE);
        tv_FacilityUserName.setText(resident.getNm());
        tv_FacilityUserName.setTypeface(null, Typeface.BOLD);
        tv_FacilityAptNo.setText(resident.getAptNo());
        et_FacilityGuestCount.setText(guestCount + "");
        et_FacilitySearch.setText(fNam);
        et_FacilityGuestCount.setEnabled(false);
        et_FacilitySearch.setEnabled(false);
        if (resident.getImg() != null) {
            // Both branches load into the same 200x200 view with the result cached on disk; a
            // missing image falls back to the default picture.
            Glide.with(getContext())
                    .load(resident.getImg())
                    .asBitmap()
                    .override(200, 200)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(iv_FacilityUserImage);
        } else {
            Glide.with(getContext())
                    .load(R.drawable.default_user_picture)
                    .asBitmap()
                    .override(200, 200)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(iv_FacilityUserImage);

        }
        hideKeyBoardFromScreen();
    }

    /**If the user is out, set view */
    private void setInUserView(Resident resident) {
        ll_FacilityUserMob.setVisibility(View.GONE);
        ll_FacilityDtl.setVisibility(View.VISIBLE);
        tv_FacilityUserName.setText(resident.getNm());
        tv_FacilityAptNo.setText(resident.getAptNo());
        if (resident.getImg() != null) {
            Glide.with(getContext())
                    .load(resident.getImg())
                    .asBitmap()
                    .override(200, 200)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(iv_FacilityUserImage);
        } else {
            Glide.with(getContext())
                    .load(R.drawable.default_user_picture)
                    .asBitmap()
                    .override(200, 200)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(iv_FacilityUserImage);
        }
    }

    /** Getting Facility list for  showing facility in search menu */
    private void getFacilityList() {
        // Facilities live under facility/<bizKey>/<grpKey>.
        DatabaseReference restFacilityReference = PersistentDatabase.getDatabase().getReference("facility").child(bizKey).child(grpKey);
        // Removing any earlier listener before adding a new one keeps repeated calls from stacking
        // listeners.
        if (facilityValueEventListener != null) {
            restFacilityReference.removeEventListener(facilityValueEventListener);
        }
        facilityValueEventListener = restFacilityReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is emptied and rebuilt on every change so it mirrors the database node;
                // the adapter is notified after each child is added.
                facilityList.clear();
                for (DataSnapshot cmtntSnapshot : dataSnapshot.getChildren()) {
                    Facility facility = cmtntSnapshot.getValue(Facility.class);
                    // The child's key is not part of its mapped value, so it is set separately;
                    // the check-in record stores it as fId.
                    facility.setKey(cmtntSnapshot.getKey());
                    facilityList.add(facility);
                    facilityListAdapter.customdatasetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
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
        // The path is rebuilt from bizKey and grpKey, so it only matches the registered listener
        // if those keys are unchanged since onCreateView.
        if (facilityValueEventListener != null) {
            PersistentDatabase.getDatabase().getReference("facility").child(bizKey).child(grpKey)
                    .removeEventListener(facilityValueEventListener);
            facilityValueEventListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the clicks of the three clear icons and the two buttons registered in iniGUI.
        switch (v.getId()) {
            case R.id.iv_FacilityMobClear:
                et_FacilityUserMob.setText("");
                break;
            case R.id.iv_FacilityTextClear:
                et_FacilitySearch.setText("");
                et_FacilitySearch.setEnabled(true);
                iv_FacilityTextClear.setVisibility(View.GONE);
                break;
            case R.id.btn_FacilityScan:
                scanUserCard();
                break;
            case R.id.btn_FacilitySubmit:
                String guestCount = et_FacilityGuestCount.getText().toString().trim();
                String facilityName = et_FacilitySearch.getText().toString().trim();
                // A blank guest count becomes "0" so the parse in saveDataInDatabase reads 0, for
                // example when a resident checks in alone.
                if (guestCount.equals("")) {
                    et_FacilityGuestCount.setText("0");
                }
                // A blank facility name stops submit with a toast, before anything is written.
                if (facilityName.equals("")) {
                    Toast errorToast = Toast.makeText(getContext(), "Please enter facility", Toast.LENGTH_SHORT);
                    errorToast.setGravity(Gravity.CENTER, 0, 0);
                    errorToast.show();
                    break;
                }
                saveDataInDatabase();
                break;
            case R.id.iv_FacilityDtlClear:
                clearData();
                break;
        }
    }

    /** Scanning resident card */
    private void scanUserCard() {
        // The scanner is started from the hosting activity, so the scan result is delivered to
        // that activity rather than to this fragment.
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setPrompt("Scan");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    /** Handles a scanned card value and searches the resident it refers to */
    public void upDate(String str) {
        // Example: "#RE|abc" splits on "|" into "#RE" and "abc", and "abc" is queried against the
        // same mobile field as a typed number.
        if (str.startsWith("#RE|")) {
            String cardString = str.split("\\|")[1];
            searchUserInResident(cardString);
        } else {
            Toast.makeText(getActivity(), "Invalid Id", Toast.LENGTH_SHORT).show();
        }
    }

    /** Storing data in database */
    private void saveDataInDatabase() {
        HashMap<String, Object> facilityHistory = new HashMap<>();
        HashMap<String, Object> residentMap = new HashMap<>();
        long currentMills = System.currentTimeMillis();
        // The value returned here, turned into a string, is the month node key for a new check-in
        // record.
        long yearMonth = CommonMethods.getOnlyMonth(currentMills);
        DatabaseReference facilityHistoryReference = PersistentDatabase.getDatabase().getReference("facilityHistory/" + bizKey + "/" + grpKey + "/");
        DatabaseReference residentReference = PersistentDatabase.getDatabase().getReference("resident/" + bizKey + "/" + grpKey + "/" + resident.getKey());
        // A push key is generated on both paths but used only on check-in, as the new record's key
        // and as the resident's rfId.
        String pushKey = facilityHistoryReference.push().getKey();
        // A non-null rfId means this resident already has an open history record, keyed by rfId
        // under the month node the lookup found it in. Submitting then stamps "out" on that record
        // and removes rfId from the resident, because updateChildren deletes a child whose value
        // is null. The guest count and facility fields are not read on this path.
        if (resident.getRfId() != null) {
            facilityHistory.put("out", System.currentTimeMillis());
            residentMap.put("rfId", null);
            facilityHistoryReference.child(rfMonth).child(resident.getRfId()).updateChildren(facilityHistory);
            residentReference.updateChildren(residentMap);
            clearData();
        } else {
            // The field holds either the user's digits or the "0" put there by onClick.
            int guestCount = Integer.parseInt(et_FacilityGuestCount.getText().toString());
            facilityHistory.put("fNm", et_FacilitySearch.getText().toString());
            // The facility id and amounts are added only when the facility came from the dropdown;
            // a typed name alone stores just fNm.
            if (facilityCopy != null && facilityCopy.getKey() != null) {
                facilityHistory.put("fId", facilityCopy.getKey());
                facilityHistory.put("gAmt", facilityCopy.getgAmt());
                facilityHistory.put("uAmt", facilityCopy.getuAmt());
            }
            facilityHistory.put("rNm", resident.getNm());
            facilityHistory.put("aptNo", resident.getAptNo());
            facilityHistory.put("rKey", resident.getKey());
            facilityHistory.put("gCnt", guestCount);
            facilityHistory.put("in", System.currentTimeMillis());
            // Storing the record key on the resident links the two, so the next lookup finds the
            // open record and offers check-out.
            residentMap.put("rfId", pushKey);
            // The new record is written to facilityHistory/<bizKey>/<grpKey>/<month>/<pushKey>.
            facilityHistoryReference.child(yearMonth + "").child(pushKey).updateChildren(facilityHistory);
            residentReference.updateChildren(residentMap);
            clearData();
        }
    }

    /**
     * Returns the form to mobile entry and unlocks the fields; because resident and facilityCopy
     * become null, the next submit needs a fresh lookup. rfMonth is not reset.
     */
    private void clearData() {
        ll_FacilityDtl.setVisibility(View.GONE);
        et_FacilityUserMob.setText("");
        ll_FacilityUserMob.setVisibility(View.VISIBLE);
        tv_FacilityUserName.setText("");
        tv_FacilityAptNo.setText("");
        et_FacilityGuestCount.setText("");
        et_FacilitySearch.setText("");
        et_FacilityGuestCount.setEnabled(true);
        et_FacilitySearch.setEnabled(true);
        facilityCopy = null;
        resident = null;
    }

    /**
     * Callback type that onButtonPressed forwards a Uri to whenever mListener is set.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

/*
 * Runs an asset-tracking screen. The user scans a QR code or types an asset code, and the matching
 * record under asset/<BizId>/<GroupId> in the Firebase database fills the form. Saving writes the
 * staff assignment, location and status back to that record. Location choices come from a Retrofit
 * POST, while a live database listener keeps staffList in step with access/<BizId>/<GroupId> for
 * the staff autocomplete. View tags carry state between steps: the save button holds the loaded
 * asset key, the staff field holds the chosen person key, and the location text holds its location
 * key.
 */
package versionx.entryTools.Activity.Asset;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.Base;
import versionx.entryTools.R;
import versionx.entryTools.Utils.BaseUrls;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.StaffListAdapter;

/**
 * One onClick method serves the scan, search, save and clear controls and tells them apart by view
 * id.
 */
public class AssetActivity extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences loginSP;
    /**
     * Created in initGUI over locationList and notified by the getAssetLocation callback once rows
     * have been appended.
     */
    ArrayAdapter<Base> locationSpinnerAdapter;
    private TextView assetNameView, assetAssignedView, assetLocationView;
    /**
     * Spinner rows whose keys are location ids held as decimal strings. They are matched against
     * an asset's locId when it loads and parsed back to an int when saving.
     */
    private ArrayList<Base> locationList;
    private ExtendedEditText assetDevCodeView;
    private TextFieldBoxes tb_AssetDevCodeView;
    private Spinner locationSpinner;
    private Button scanBarcodeBtn;
    private LinearLayout ll_search,ll_Clr;
    private AutoCompleteTextView searchStaffView;
    private RadioGroup assetStatusGrp;
    private Button saveAssetDtlBtn;
    private Button iv_asset_search;
    /**
     * Filled by the staff listener from access records that have an f/nm entry; it backs
     * staffListAdapter.
     */
    private ArrayList<Base> staffList;
    private StaffListAdapter staffListAdapter;
    /**
     * Msg is shown in the search state, while Current and assign are shown only after an asset has
     * loaded.
     */
    private CardView Msg,Current,assign;
    /**
     * Kept together with staffListener so that onDestroy can detach the listener it attached.
     */
    private DatabaseReference staffRef;
    private ValueEventListener staffListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset);
        initGUI();
        // Runs after initGUI because the response callback writes into locationList and
        // locationSpinnerAdapter, and both are created there.
        getAssetLocation();

    }
    /**
     * Posts the group's GroupId to the location endpoint and appends one Base per returned
     * location to locationList.
     */
    private void getAssetLocation( ) {
        String url =BaseUrls.ASSET_LOC;
        JSONObject parametersBody = new JSONObject();
        try {
            parametersBody.put("grpKey", loginSP.getString("GroupId", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty string is sent when GroupId has not been stored in LoginSp.
        String grpKey=loginSP.getString("GroupId", "");
        // Gson converts the untyped JSON reply into nested ArrayList and LinkedTreeMap objects, so
        // the callback has to cast by position and by key.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        myapi myAPI = retrofit.create(myapi.class);
        Call<ArrayList<Object>> call = myAPI.getLoc(grpKey);

        // The request runs asynchronously, and Retrofit on Android delivers this callback on the
        // main thread, so the adapter can be notified directly.
        call.enqueue(new Callback<ArrayList<Object>>() {
            @Override
            public void onResponse(Call<ArrayList<Object>> call, Response<ArrayList<Object>> response) {

                ArrayList<Object> response2=response.body();
                // Retrofit returns a null body for a non-2xx reply, in which case no locations are
                // added.
                if (response2 == null) {
                    return;
                }
                System.out.println(response2);
                // The second element of the response holds the location list
                ArrayList<Object> listr = (ArrayList<Object>) response2.get(1);
                System.out.println(listr);
                Base base;
                for (int i=0;i<listr.size();i++)
                {
                    double id;
                    // Each location arrives as a map with at least the keys "id" and "nm".
                    LinkedTreeMap listr2=(LinkedTreeMap)listr.get(i);
                    System.out.println(listr2);
                    System.out.println(listr2);
                    // Gson parses every JSON number as a double, so an id of 7 arrives as 7.0.
                    // Casting it to int gives the key "7", which matches the string that
                    // getAssetDetails builds from a Long locId.
                    id=(double)listr2.get("id");
                    base = new Base();
                    base.setId("" + (int)id);
                    base.setKey("" + (int)id);
                    base.setNm((String)listr2.get("nm"));
                    // Rows are appended rather than replacing earlier ones, so calling this twice
                    // would list each location twice.
                    locationList.add(base);

                }
                locationSpinnerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<ArrayList<Object>> call, Throwable t) {
                System.out.println(call);
            }
        });

    }

    /**
     * Binds the views, builds the staff and location adapters over their backing lists, and starts
     * the staff listener.
     */
    private void initGUI() {
        getSupportActionBar().setTitle("Asset Tracking");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Has to be assigned before getStaffList, because getStaffList reads BizId and GroupId
        // from these preferences.
        loginSP = getSharedPreferences("LoginSp", MODE_PRIVATE);
        assetNameView = (TextView) findViewById(R.id.asset_Name);
        assetLocationView = (TextView) findViewById(R.id.asset_location);
        assetAssignedView = (TextView) findViewById(R.id.asset_assignedTo);
        locationList = new ArrayList<>();
        ll_search = (LinearLayout) findViewById(R.id.search);
        ll_Clr = (LinearLayout) findViewById(R.id.ll_Clr);
        assetDevCodeView = (ExtendedEditText) findViewById(R.id.asset_devCode);
        tb_AssetDevCodeView = (TextFieldBoxes) findViewById(R.id.tb_AssetDevCodeView);
        locationSpinner = (Spinner) findViewById(R.id.asset_locationSpinner);
        scanBarcodeBtn = (Button) findViewById(R.id.asset_scanBarCode);
        saveAssetDtlBtn = (Button) findViewById(R.id.asset_saveDetails);
        searchStaffView = (AutoCompleteTextView) findViewById(R.id.asset_staffAutoComplete);
        assetStatusGrp = (RadioGroup) findViewById(R.id.asset_statusRadioGrp);
        iv_asset_search = (Button) findViewById(R.id.iv_search_asset);
        scanBarcodeBtn.setOnClickListener(this);
        iv_asset_search.setOnClickListener(this);
        saveAssetDtlBtn.setOnClickListener(this);
        ll_Clr.setOnClickListener(this);
        staffList = new ArrayList<>();
        // The adapter wraps staffList itself, so the listener's rebuilds of that list reach the
        // dropdown after customDataSetChanged.
        staffListAdapter = new StaffListAdapter(this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, staffList);
        searchStaffView.setAdapter(staffListAdapter);
        Msg = (CardView) findViewById(R.id.Msg);
        Current = (CardView) findViewById(R.id.Current);
        assign =(CardView) findViewById(R.id.assign);



        // Called after staffListAdapter exists, because the listener's first callback refreshes
        // the adapter.
        getStaffList();
        initTextWatchers();
        searchStaffView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the picked person's key as a tag; validateAssetForm refuses to save while
                // this tag is null.
                searchStaffView.setTag(R.id.pId, staffList.get(position).getKey());
            }
        });

        // Shares locationList with getAssetLocation, so rows appended later appear once the
        // adapter is notified.
        locationSpinnerAdapter = new ArrayAdapter<Base>(this, android.R.layout.simple_spinner_dropdown_item, locationList);
        locationSpinner.setAdapter(locationSpinnerAdapter);

    }

    @Override
    public void onClick(View view) {
       if (view.getId() == R.id.asset_scanBarCode) {
            scanBarCode();
        } else if (view.getId() == R.id.asset_saveDetails) {
            // Set by getAssetDetails when a record loads and reset to null by clearAssetForm.
            String assetKey = (String) saveAssetDtlBtn.getTag(R.id.assetKey);
            if (validateAssetForm()) {
                saveAssetDetails(assetKey);
            }
        } else if (view.getId() == R.id.iv_search_asset) {
            // The code is upper-cased and trimmed, so " ab12 " is searched as "AB12".
            String assetCode = assetDevCodeView.getText().toString().toUpperCase().trim();
            if (!assetCode.isEmpty()) {
                getAssetDetails(assetCode, "code");
            } else {
                tb_AssetDevCodeView.setError("Please enter asset code...", true);
                Toast.makeText(this, "Please enter asset code...", Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.ll_Clr){
            clearAssetForm(true);
        }
        // The keyboard is hidden after any click this method handles, and any failure while doing
        // so is ignored.
        try {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(saveAssetDtlBtn.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {

        }

    }

    /**
     * Finds one asset by its database key, or by its code child when key is "code". It then fills
     * the form, looks up the assigned person's name, and switches the cards to the loaded state.
     */
    private void getAssetDetails(String assetValue, String key) {

        DatabaseReference assetReference = PersistentDatabase.getDatabase().getReference("asset/" + loginSP.getString("BizId", "") + "/" + loginSP.getString("GroupId", ""));
        // Keeps this path cached locally so that repeated lookups can be answered from the
        // persisted copy.
        assetReference.keepSynced(true);
        // By default the query matches the child key exactly.
        Query query = assetReference.orderByKey().equalTo(assetValue);
        if (key.equalsIgnoreCase("code")) {
            // A code lookup compares the upper-cased value against the code child and keeps only
            // the first match.
            query = assetReference.orderByChild("code").equalTo(assetValue.toUpperCase()).limitToFirst(1);
        }

        // Person names are read from this access path using the asset's pId.
        DatabaseReference accRef = PersistentDatabase.getDatabase().getReference("access/" + loginSP.getString("BizId", "") + "/" + loginSP.getString("GroupId", ""));
        accRef.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Only the first matching child is used; an existing snapshot is guaranteed to
                    // contain at least one.
                    DataSnapshot recordSnap = dataSnapshot.getChildren().iterator().next();
                    String code = recordSnap.child("code").getValue(String.class);
                    assetDevCodeView.setText(code);
                    String nm = recordSnap.child("nm").getValue(String.class);
                    assetNameView.setText(nm);
                    String status = recordSnap.child("st").getValue(String.class);
                    String pId = recordSnap.child("pId").getValue(String.class);
                    String locId = "";
                    if (recordSnap.hasChild("locId")) {
                        // locId is stored as a number and converted to a decimal string such as
                        // "7" so it can be compared with the location keys.
                        locId = "" + recordSnap.child("locId").getValue(Long.class).longValue();
                    }
                    Msg.setVisibility(View.GONE);
                    Current.setVisibility(View.VISIBLE);
                    assign.setVisibility(View.VISIBLE);
                    ll_search.setVisibility(View.GONE);
                    ll_Clr.setVisibility(View.VISIBLE);
                    // The save button is shown only when the "asset" preference is true, but it is
                    // enabled either way.
                    saveAssetDtlBtn.setVisibility(loginSP.getBoolean("asset", false) ? View.VISIBLE : View.GONE);
                    saveAssetDtlBtn.setEnabled(true);
                    // The record key is kept here so that saveAssetDetails writes back to the same
                    // record.
                    saveAssetDtlBtn.setTag(R.id.assetKey, recordSnap.getKey());

                    if (!locId.equals("")) {
                        // Every row is checked, so if keys are duplicated the last matching row
                        // wins; the match also fills the location text and its key tag.
                        for (int i = 0; i < locationList.size(); i++) {
                            if (locationList.get(i).getKey().equalsIgnoreCase(locId)) {
                                locationSpinner.setSelection(i);
                                assetLocationView.setText(locationList.get(i).getNm());
                                assetLocationView.setTag(R.id.locKey, locationList.get(i).getKey());
                            }
                        }
                    }
                    if (pId != null) {
                        // Reads the single value at access/<BizId>/<GroupId>/<pId>/f/nm/val and
                        // shows it as the assigned person.
                        accRef.child(pId).child("f").child("nm").child("val").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                assetAssignedView.setText(dataSnapshot.getValue(String.class));
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }
                    // An open assignment under "to" fills the staff field and moves the spinner to
                    // the destination location.
                    if(recordSnap.hasChild("to")){
                        // staffList holds only the rows of the last search; the adapter keeps them all
                        List<Base> allStaff = staffListAdapter.getAllItems();
                        for(int i = 0;i<allStaff.size();i++){
                            if(allStaff.get(i).getKey().equalsIgnoreCase(recordSnap.child("to").child("pId").getValue(String.class))){
                                searchStaffView.setText(allStaff.get(i).getNm());
                                searchStaffView.setTag(R.id.pId, allStaff.get(i).getKey());
                            }
                        }
                        for(int i = 0;i<locationList.size();i++){
                            // A missing to/locId turns into the string "null", which matches no
                            // location key, so the selection stays unchanged.
                            if(locationList.get(i).getKey().equalsIgnoreCase(recordSnap.child("to").child("locId").getValue(Integer.class)+"")){
                                locationSpinner.setSelection(i);
                            }
                        }
                    }
                    if (status != null) {
                        // The status value must equal the tag of one radio button in the group,
                        // for example "IN".
                        RadioButton radioButton = (RadioButton) assetStatusGrp.findViewWithTag(status);
                        radioButton.setChecked(true);
                    }
                }
                else {
                    // Reached when no record matches the key or code.
                    Toast.makeText(AssetActivity.this, "Invalid Code", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Attaches a persistent listener that rebuilds staffList from the access records and refreshes
     * the adapter on every change.
     */
    private void getStaffList() {
        // This listener stays attached until onDestroy, so every change under
        // access/<BizId>/<GroupId> rebuilds staffList from scratch.
        DatabaseReference access = PersistentDatabase.getDatabase().getReference("access/" + loginSP.getString("BizId", "") + "/" + loginSP.getString("GroupId", ""));
        staffListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                staffList.clear();
                for (DataSnapshot recordSnap : dataSnapshot.getChildren()) {
                    // Records without f/nm are skipped, so they never appear as staff choices.
                    if (recordSnap.hasChild("f")) {
                        if (recordSnap.child("f").hasChild("nm")) {
                            Base base = new Base(recordSnap.getKey(), recordSnap.child("f").child("nm").child("val").getValue(String.class));
                            staffList.add(base);
                        }
                    }
                }
                staffListAdapter.customDataSetChanged();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        access.addValueEventListener(staffListener);
        // Stored so that onDestroy can detach the same listener from the same reference.
        staffRef = access;
    }

    private void initTextWatchers() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        searchStaffView.addTextChangedListener(textWatcher);
    }

    /**
     * Reads locations from assetLoc/<BizId>/<GroupId> in the database. It appends each child key
     * and nm to locationList and gives the spinner a new adapter over that list.
     */
    private void getLocationList() {

        DatabaseReference locationReference = PersistentDatabase.getDatabase().getReference("assetLoc/" + loginSP.getString("BizId", "") + "/" + loginSP.getString("GroupId", ""));
        locationReference.keepSynced(true);
        locationReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    Base assetLoc = new Base(data.getKey(), data.child("nm").getValue(String.class));
                    locationList.add(assetLoc);
                }
                ArrayAdapter<Base> locationSpinnerAdapter = new ArrayAdapter<Base>(AssetActivity.this, android.R.layout.simple_spinner_dropdown_item, locationList);
                locationSpinner.setAdapter(locationSpinnerAdapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * A staff key tag is required. A location is rejected only when a row is selected and its
     * string form is empty, so an empty spinner passes validation.
     */
    private boolean validateAssetForm() {
        if (searchStaffView.getTag(R.id.pId) == null) {
            Toast.makeText(this, "Please assign staff", Toast.LENGTH_SHORT).show();
            return false;
        } else if (locationSpinner.getSelectedItem() != null) {
            if (locationSpinner.getSelectedItem().toString().equals("")) {
                Toast.makeText(this, "Please select a location", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the staff key and location, plus the checked status into st, to the asset identified
     * by assetKey. Writing to a null assetKey is not guarded here.
     */
    private void saveAssetDetails(String assetKey) {
        DatabaseReference assetReference = PersistentDatabase.getDatabase().getReference("asset/" + loginSP.getString("BizId", "") + "/" + loginSP.getString("GroupId", ""));

        HashMap<String, Object> assetMap = new HashMap<>();
        assetMap.put("pId", searchStaffView.getTag(R.id.pId));
        if (locationSpinner.getSelectedItem() != null) {
            Base baseLoc = (Base) locationSpinner.getSelectedItem();
            if (baseLoc.getKey() != null) {
                // Location keys are parsed as numbers: "7" is stored as 7, and a non-numeric key
                // would throw NumberFormatException.
                assetMap.put("locId", (int) Double.parseDouble(baseLoc.getKey()));
            }
        }
        // The checked radio button's tag becomes the stored status, so a button must be checked
        // and tagged.
        RadioButton radioButton = findViewById(assetStatusGrp.getCheckedRadioButtonId());
        String selectedStatus = radioButton.getTag().toString();
        Task<Void> assetTask;
        // For IN, pId and locId are set on the asset itself, the null "to" deletes that child, and
        // dt records the time of check-in in milliseconds.
        if (selectedStatus.equalsIgnoreCase("IN")) {
            assetMap.put("to", null);
            assetMap.put("dt", System.currentTimeMillis());
            assetTask = assetReference.child(assetKey).updateChildren(assetMap);
        } else {
            // For any other status, pId and locId go under the "to" child as the open assignment.
            assetTask = assetReference.child(assetKey).child("to").updateChildren(assetMap);
        }
        // The status is written as a separate task, so it can succeed even if the other write
        // fails.
        Task<Void> statusTask = assetReference.child(assetKey).child("st").setValue(selectedStatus);
        // The form is cleared and success is reported once both writes have completed.
        Tasks.whenAll(assetTask, statusTask).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The combined task fails if either write fails.
                if (task.isSuccessful()) {
                    clearAssetForm(false);
                } else {
                    Toast.makeText(AssetActivity.this, "Failed to update data.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Starts a ZXing scan limited to QR codes on camera 0, with the beep off and the barcode image
     * saved. The result arrives in onActivityResult.
     */
    private void scanBarCode() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setPrompt("Scan a barcode");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }

    /**
     * Resets the form to the search state. When isCancel is false, the reset follows a successful
     * save and a success toast is shown first.
     */
    private void clearAssetForm(boolean isCancel) {
        if(!isCancel){
            Toast.makeText(this, "Data updated successfully.", Toast.LENGTH_LONG).show();
        }
        assetDevCodeView.setText("");
        assetAssignedView.setText("");
        assetNameView.setText("");
        assetLocationView.setText("");

        assetLocationView.setTag(R.id.locKey, null);
        if (!isCancel) {
            // Clears the code field a second time, through its Editable, when the reset follows a
            // save.
            assetDevCodeView.getText().clear();
        }
        // Selecting position 0 assumes the spinner has at least one row.
        locationSpinner.setSelection(0);
        // The group is cleared before IN is re-checked, so exactly one status is checked
        // afterwards.
        assetStatusGrp.clearCheck();
        RadioButton radioButton = assetStatusGrp.findViewWithTag("IN");
        radioButton.setChecked(true);
        // Clearing the key and disabling the button stop a save until another asset loads.
        saveAssetDtlBtn.setTag(R.id.assetKey, null);
        saveAssetDtlBtn.setEnabled(false);
        searchStaffView.setText("");
        searchStaffView.setTag(R.id.pId,null);
        Msg.setVisibility(View.VISIBLE);
        Current.setVisibility(View.INVISIBLE);
        assign.setVisibility(View.INVISIBLE);
        ll_search.setVisibility(View.VISIBLE);
        ll_Clr.setVisibility(View.GONE);
        saveAssetDtlBtn.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Both fields are set only once getStaffList has run. Detaching the listener stops further
        // rebuilds after the screen is gone.
        if (staffRef != null && staffListener != null) {
            staffRef.removeEventListener(staffListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the integrator, and
        // those are passed to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Null contents mean the scan was cancelled or read nothing.
            if (result.getContents() == null) {
                Toast.makeText(this, "No Data", Toast.LENGTH_LONG).show();
            } else {
                // Asset codes come either as plain "#AST|<code>" or encrypted
                if (result.getContents().startsWith("#AST|")) {
                    // The pipe is escaped because split takes a regex, so "#AST|A12" yields "A12".
                    String assetCode = result.getContents().split("\\|")[1];
                    getAssetDetails(assetCode, "code");
                } else {
                    // Contents without the plain prefix are decrypted and accepted only if the
                    // decrypted text carries the prefix.
                    String decryptedCode = CommonMethods.decryptData(result.getContents());
                    if (decryptedCode != null && decryptedCode.startsWith("#AST|")) {
                        String assetCode = decryptedCode.split("\\|")[1];
                        getAssetDetails(assetCode, "code");
                    } else {
                        Toast.makeText(AssetActivity.this, "Invalid Code", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }


    }

}

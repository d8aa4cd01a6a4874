/*
 * Logs a maintenance staff member in by phone number. The trimmed input is matched exactly against
 * f/mob/val of the entries under access/<biz>/<grp>. The first match's key, name, mobile and
 * maintenance group keys are stored in maintenance_sp. MaintenanceActivity then opens with tabs
 * titled Asset and Service Logs. An "open" extra received here is forwarded, so that screen starts
 * on its second tab.
 */
package versionx.entryTools.Activity.Maintenance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import versionx.entryTools.Activity.MainActivity;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.R;

public class StaffLogInActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText et_staff_login_code;

    /**
     * LoginSp supplies BizId and GroupId. maintenance_sp receives the session values that
     * MaintenanceActivity reads and its logout clears.
     */
    private SharedPreferences loginSP;
    private SharedPreferences maintSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_staff_log_in);
        loginSP = getSharedPreferences("LoginSp", 0);
        maintSP = this.getSharedPreferences("maintenance_sp", 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        initGUI();
    }

    private void initGUI() {
        et_staff_login_code = (EditText) findViewById(R.id.et_dc_staff_login_code);
        Button btn_dc_login_btn = (Button) findViewById(R.id.btn_dc_login_btn);

        btn_dc_login_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dc_login_btn:
                // Whitespace is trimmed, and empty input shows a prompt without querying.
                String staffCode = et_staff_login_code.getText().toString().trim();
                if (staffCode.length() == 0) {
                    et_staff_login_code.setError("Enter your phone number..");
                } else {
                    checkStaffExists(staffCode);
                }
                break;
        }
    }

    private void checkStaffExists(final String code) {
        // Query the field
        DatabaseReference query = PersistentDatabase.getDatabase()
                .getReference("access")
                .child(loginSP.getString("BizId", ""))
                .child(loginSP.getString("GroupId", ""));
        // Keeps the whole group's access node cached locally, so the lookup can be answered from
        // the cache.
        query.keepSynced(true);
        // equalTo is an exact match, so the entered text must equal the stored mobile value,
        // including spacing and prefixes. limitToFirst(1) returns at most one staff entry.
        query.orderByChild("f/mob/val").equalTo(code).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // exists() confirms at least one child, so the iterator has an element to
                    // return.
                    DataSnapshot selectedStaff = dataSnapshot.getChildren().iterator().next();


                    maintSP.edit().putBoolean("maintenance_login", true).apply();
                    // The matched access key is stored as both maintenance_key and
                    // maintenance_stf_key. MaintenanceActivity builds its access paths from
                    // maintenance_key.
                    maintSP.edit().putString("maintenance_key", selectedStaff.getKey()).apply();

                    // Name and mobile are written only when present under "f"; otherwise the
                    // earlier values in maintenance_sp remain.
                    if (selectedStaff.hasChild("f")) {
                        if (selectedStaff.child("f").hasChild("nm")) {
                            maintSP.edit().putString("maintenance_nm", selectedStaff.child("f").child("nm").child("val").getValue().toString()).apply();
                        }
                    }
                    if (selectedStaff.hasChild("f")) {
                        if (selectedStaff.child("f").hasChild("mob")) {
                            maintSP.edit().putString("maintenance_stf_mob", selectedStaff.child("f").child("mob").child("val").getValue().toString()).apply();
                        }
                    }
                    maintSP.edit().putString("maintenance_stf_key", selectedStaff.getKey()).apply();
                  String  groupTypeKey = "";
                    // Same comma-joined format as MaintenanceActivity.getLogInStaffDetails; group
                    // children "g1" and "g2" give "g1,g2".
                    for (DataSnapshot result : selectedStaff.child("maint").getChildren()) {
                        if(groupTypeKey.equals("")){
                            groupTypeKey = result.getKey();
                        }else {
                            groupTypeKey = groupTypeKey + ","+result.getKey();
                        }
                    }

                    maintSP.edit().putString("maintenance_group_type", groupTypeKey).apply();

                    Intent intent = new Intent(StaffLogInActivity.this, MaintenanceActivity.class);
                    intent.putExtra("tab1", "Asset");
                    intent.putExtra("tab2", "Service Logs");
                    intent.putExtra("tabCount", 2);
                    intent.putExtra("menuSelected", "Maintenance");
                    // a tapped service notification still opens the Service Logs tab
                    if (getIntent().hasExtra("open")) {
                        intent.putExtra("open", getIntent().getStringExtra("open"));
                    }
                    startActivity(intent);
                    finish();

                } else {
                    et_staff_login_code.setError("Invalid number..");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled query shows the database error message on the input field, and the
                // user stays on this screen.
                et_staff_login_code.setError(databaseError.getMessage());
            }
        });
    }

    // Toolbar on click comes here
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Returns to an existing MainActivity, clearing the activities above it.
            case android.R.id.home:
                intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}

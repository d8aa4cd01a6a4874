/*
 * Shows the returnable gate-pass screen by making the toolbar the action bar with an up arrow and
 * adding a ReturnableFrag to the frame container. Both the up arrow and the back key go through
 * onBackPressed. It reopens MaterialActivity with the extras its tab setup reads, then finishes
 * this activity.
 */
package versionx.entryTools.Activity.Material;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import versionx.entryTools.Fragments.Material.ReturnableFrag;
import versionx.entryTools.R;

public class GatePassActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private FrameLayout frameLayout;
    private SharedPreferences loginSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gate_pass);

        initGUI();
    }

    private void initGUI() {

        loginSP = getSharedPreferences("LoginSp", MODE_PRIVATE);

        toolbar = (Toolbar)findViewById(R.id.toolbar_gate_pass);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        frameLayout = (FrameLayout) findViewById(R.id.fl_gate_pass);

        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.add(R.id.fl_gate_pass, new ReturnableFrag());
        fragTran.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                // Up is sent to onBackPressed so that both paths share the same navigation back to
                // MaterialActivity.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // tab1 to tab3, tabCount and menuSelected are the extras MaterialActivity.updateTabs reads
        // to build three titled tabs.
        Intent mainIntent = new Intent(this, MaterialActivity.class);
        mainIntent.putExtra("tab1","In");
        mainIntent.putExtra("tab2","Out");
        mainIntent.putExtra("tab3","Returnable");
        mainIntent.putExtra("tabCount",3);
        mainIntent.putExtra("menuSelected", "Mat");
        mainIntent.putExtra("tabSelected", 0);
        // If MaterialActivity is already in the back stack, the activities above it are cleared.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
        super.onBackPressed();
    }
}

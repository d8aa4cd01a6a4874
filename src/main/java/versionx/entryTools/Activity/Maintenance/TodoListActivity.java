/*
 * Shows a searchable list of open maintenance services due between tomorrow and a configurable
 * number of days ahead. onCreate reads the business and group keys from login preferences and
 * builds the RecyclerView and adapter over a shared list. It then reads the category keys under
 * the access path once. For each key, getServiceList attaches a child listener on open
 * maintHistory entries whose "grp" equals that key. Those listeners add, replace and remove items
 * in the shared list and notify the adapter. Each query and its listener are stored at matching
 * indexes so onDestroy can detach them, and the search view sends trimmed text to the adapter's
 * filter.
 */
package versionx.entryTools.Activity.Maintenance;

import android.app.SearchManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.Fragments.Maintenance.ServiceLogsFragment;
import versionx.entryTools.GetterSetter.Maintenance;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.TodoListAdapter;

public class TodoListActivity extends AppCompatActivity {

    /**
     * The same list instance given to the adapter in initGUI; every listener mutates it in place
     * and then calls customDatasetChanged.
     */
    ArrayList<Maintenance> mArrayList;
    TodoListAdapter todoListAdapter;
    RecyclerView rv_TodoMaintenance;

    private DataSnapshot maintSnapshot;

    private ServiceLogsFragment.OnFragmentInteractionListener mListener;
    private SharedPreferences loginSP;
    private SharedPreferences maintSP;
    private ValueEventListener valueEventListener;
    private String bizKey;
    private String grpKey;

    ArrayList<String> maintCatList;
    /**
     * Parallel lists: getServiceList appends a query and its listener together, so index i of one
     * always pairs with index i of the other.
     */
    private final ArrayList<Query> serviceQueries = new ArrayList<>();
    private final ArrayList<ChildEventListener> serviceListeners = new ArrayList<>();


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_list);

        // Missing keys read as empty strings, so the database paths below are then built with
        // empty segments.
        loginSP = getSharedPreferences("LoginSp", MODE_PRIVATE);
        maintSP = getSharedPreferences("maintenance_sp", MODE_PRIVATE);
        bizKey = loginSP.getString("BizId", "");
        grpKey = loginSP.getString("GroupId", "");

        initGUI();
        getStaffCategory();
    }

    private void initGUI() {

        getSupportActionBar().setTitle("Upcoming Service");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        mArrayList = new ArrayList<>();

        rv_TodoMaintenance = (RecyclerView) findViewById(R.id.rv_TodoMaintenance);
        todoListAdapter = new TodoListAdapter(mArrayList, getApplicationContext());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_TodoMaintenance.setAdapter(todoListAdapter);
        rv_TodoMaintenance.setLayoutManager(mLayoutManager);

    }

    private void getStaffCategory() {

        maintCatList = new ArrayList<>();

        DatabaseReference db = PersistentDatabase.getDatabase().getReference("access").child(loginSP.getString("BizId", "")).child(loginSP.getString("GroupId", "")).child(maintSP.getString("maintenance_key", "")).child("maint");
        db.keepSynced(true);
        // A single-value read: categories are fetched once, so a category added later gets no
        // listener until the activity is recreated.
        db.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                System.out.print("here " + dataSnapshot);
                if (dataSnapshot.exists()) {

                    // Each child key is treated as a category, and each one opens its own query,
                    // so three categories give three listeners.
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        //load the open services of every maintenance category
                        getServiceList(postSnapshot.getKey());
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    private void getServiceList(String staffCategory) {

        // Defaults to 7 days when the preference was never set.
        long showFromDays = loginSP.getLong("todo_list_show_from", 7);
        long onlyDate = CommonMethods.getOnlyDate(System.currentTimeMillis());
        final long toMarrowDate = CommonMethods.getToMorrowDate(onlyDate); //get tomarrows date

        final long seventhDay = CommonMethods.getSeventhDay(onlyDate);

        // The upper bound is the day start returned by getOnlyDate plus whole days of 86,400,000
        // ms; with the default 7 it is that day start plus 604,800,000 ms.
        final long todoListFrom = CommonMethods.getOnlyDate(System.currentTimeMillis()) + (showFromDays * 86400000L);

        System.out.println("tommorrowDate   " + toMarrowDate);
        System.out.println("seventh          " + seventhDay);

        // Only entries under the open node whose "grp" child equals this category are delivered.
        Query serviceQuery = PersistentDatabase.getDatabase()
                .getReference("maintHistory" + "/" + bizKey + "/" + grpKey + "/open").orderByChild("grp").equalTo(staffCategory);
        serviceQueries.add(serviceQuery);
        // addChildEventListener returns the listener it was given, which is kept so onDestroy can
        // remove it.
        serviceListeners.add(serviceQuery
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        // Any exception while reading a child, such as a value that cannot be
                        // mapped, silently skips that entry.
                        try {
                            if (dataSnapshot.exists()) {

                                Maintenance maintenance = dataSnapshot.getValue(Maintenance.class);
                                maintenance.setKey(dataSnapshot.getKey());

                                long serDt = maintenance.getSrvDt();

                                // Both ends are inclusive: an entry dated exactly tomorrow or
                                // exactly at the upper bound is listed, while one due today is
                                // not.
                                if (serDt >= toMarrowDate && serDt <= todoListFrom) {
                                    mArrayList.add(Maintenance.getMaintenance(dataSnapshot));
                                }
                                // Called for every added child, including ones left out of the
                                // window.
                                todoListAdapter.customDatasetChanged();


                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                        if (dataSnapshot.exists()) {

                            // Only an item already in the list is replaced, matched by key without
                            // regard to case; a changed entry that was never listed is not added,
                            // and one whose new date leaves the window stays listed.
                            Maintenance maintenance = Maintenance.getMaintenance(dataSnapshot);

                            for (int i = 0; i < mArrayList.size(); i++) {

                                if (mArrayList.get(i).getKey().equalsIgnoreCase(maintenance.getKey())) {

                                    mArrayList.set(i, maintenance);
                                    todoListAdapter.customDatasetChanged();
                                    break;
                                }
                            }
                        }

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {

                        Maintenance maintenance = snapshot.getValue(Maintenance.class);
                        maintenance.setKey(snapshot.getKey());

                        // Removal goes through the iterator so the list can shrink while it is
                        // walked; every item with the removed key is dropped.
                        for (Iterator<Maintenance> iter = mArrayList.iterator(); iter.hasNext(); ) {
                            Maintenance mMaintenance = iter.next();

                            if (mMaintenance.getKey().equals(snapshot.getKey())) {
                                iter.remove();
                                todoListAdapter.customDatasetChanged();

                            }

                        }
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }));




    }

    @Override
    protected void onDestroy() {
        // Detaches each listener from the query it was added to, relying on the two lists staying
        // index-aligned.
        for (int i = 0; i < serviceQueries.size(); i++) {
            serviceQueries.get(i).removeEventListener(serviceListeners.get(i));
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.todo_srch, menu);

        MenuItem searchItem = menu.findItem(R.id.action_todo_search);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        // The search view comes from the action view of the inflated menu item.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setMaxWidth(600);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                String trimmedString = query.trim();
                // Submit and text-change both apply the same trimmed filter, so the list filters
                // as the user types.
                todoListAdapter.getFilter().filter(trimmedString);
                return true;

            }
            @Override
            public boolean onQueryTextChange(String newText) {

                String trimmedString = newText.trim();
                todoListAdapter.getFilter().filter(trimmedString);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
}

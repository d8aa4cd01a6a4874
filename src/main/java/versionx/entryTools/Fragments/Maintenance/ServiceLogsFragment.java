/*
 * Shows a searchable list of open maintenance records for the logged-in business and group. When
 * the view is created, the business and group keys come from the login preferences and the
 * maintenance key from the maintenance preferences. The category keys under that maintenance node
 * are then read once. Each category gets a live child query on the open maintenance history,
 * filtered by "grp". Those listeners add, replace and remove entries in the shared list and
 * refresh the adapter, while the search view filters the adapter. Each query and its listener are
 * kept at the same index in two lists, so onDestroyView can detach them pair by pair.
 */
package versionx.entryTools.Fragments.Maintenance;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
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
import versionx.entryTools.GetterSetter.Maintenance;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.ServiceListAdapter;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ServiceLogsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ServiceLogsFragment extends Fragment {
    RecyclerView rv_ServiceMaintenance;
    /**
     * Backing list handed to the adapter in init; the listeners change this same instance in place
     * and then call customDatasetChanged, so the adapter sees every change without being rebuilt.
     */
    ArrayList<Maintenance> mArrayList;
    ArrayList<String> maintCatList;
    private OnFragmentInteractionListener mListener;
    private SharedPreferences loginSP,maintSP;
    private String bizKey,grpKey;
    ServiceListAdapter serviceListAdapter;
    private DataSnapshot maintSnapshot;
    private ValueEventListener valueEventListener;
    private SearchView searchView;
    /**
     * childQueries and childListeners are parallel lists: both are appended together in
     * getServiceList, so index i of one always belongs to index i of the other, and onDestroyView
     * depends on that pairing.
     */
    private ArrayList<Query> childQueries = new ArrayList<>();
    private ArrayList<ChildEventListener> childListeners = new ArrayList<>();

    public ServiceLogsFragment() {
        // Required empty public constructor
    }

    // TODO: Rename and change types and number of parameters
    public static ServiceLogsFragment newInstance(String param1, String param2) {
        ServiceLogsFragment fragment = new ServiceLogsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_servicelog, container, false);
        //use this for apply menu item per fragment
        this.setHasOptionsMenu(true);
        // The preferences are read each time the view is created, so a changed business or group
        // takes effect on the next view.
        loginSP = getActivity().getSharedPreferences("LoginSp",Context.MODE_PRIVATE);
        maintSP=getActivity().getSharedPreferences("maintenance_sp",Context.MODE_PRIVATE);
        bizKey=loginSP.getString("BizId","");
        grpKey=loginSP.getString("GroupId","");
        // init must run after bizKey and grpKey are set, because getServiceList builds its query
        // path from these two fields.
        init(view);
        return view;
    }

    private void init(View view) {
        // A new list is created for every new view, and the adapter below is built on this same
        // instance.
        mArrayList=new ArrayList<>();
        rv_ServiceMaintenance=view.findViewById(R.id.rv_ServiceMaintenance);
        serviceListAdapter=new ServiceListAdapter(mArrayList,getContext());
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        rv_ServiceMaintenance.setAdapter(serviceListAdapter);
        rv_ServiceMaintenance.setLayoutManager(llm);
        // Starts the load chain: categories are read first, and each category then attaches its
        // own history listener.
        getStaffCategory();
    }

    // get maintenance headers
    private void getStaffCategory() {
        maintCatList=new ArrayList<>();
        DatabaseReference databaseRef = PersistentDatabase.getDatabase().getReference("access")
                .child(loginSP.getString("BizId","")).child(loginSP.getString("GroupId","")).
                        child(maintSP.getString("maintenance_key","")).child("maint");
        // keepSynced keeps the local copy of this node up to date, so the single read below can be
        // answered from the persisted cache.
        databaseRef.keepSynced(true);
        // The categories are read only once, so a category added later is picked up only when the
        // view is created again.
        databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                System.out.print("here "+dataSnapshot);
                if (dataSnapshot.exists()) {
                    // Each child key is treated as one category and gets its own query; for
                    // example, three children under "maint" give three live listeners.
                    for (DataSnapshot snapshot : dataSnapshot.getChildren())
                    {
                        getServiceList(snapshot.getKey());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        });
    }


    // COLLECT SINGLE MAINTENANCE NOC FICATION DATA
    private void getServiceList(String key) {
        Query q;
        // The day value is taken once when the listener is attached, so every later callback
        // compares against the same value for as long as the listener lives.
        long todayDateInMillis = CommonMethods.getOnlyDate(System.currentTimeMillis());
        q= PersistentDatabase.getDatabase().getReference("maintHistory/"+bizKey+"/"+grpKey+"/open")
                .orderByChild("grp").equalTo(key);
        // The query is stored before its listener, so both end up at the same index in the
        // parallel lists.
        childQueries.add(q);
        childListeners.add(q.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    // A record is shown if any one clause holds: srvDt equals today, kpn is true,
                    // a "dt" child exists, or srvDt is not later than today. For example, srvDt of
                    // yesterday passes the fourth clause, while srvDt of tomorrow with no kpn and
                    // no dt is skipped.
                    if ((dataSnapshot.hasChild("srvDt") && dataSnapshot.child("srvDt").getValue().equals(todayDateInMillis))
                            || (dataSnapshot.hasChild("kpn") && dataSnapshot.child("kpn").getValue().equals(true))
                            || (dataSnapshot.hasChild("dt"))
                            || (dataSnapshot.hasChild("srvDt") && !(dataSnapshot.child("srvDt").getValue(Long.class)>todayDateInMillis))) {
                        Maintenance maintenance = dataSnapshot.getValue(Maintenance.class);
                        maintenance.setKey(dataSnapshot.getKey());
                        // Inserting at index 0 puts the newest accepted record at the top of the
                        // list.
                        mArrayList.add(0, Maintenance.getMaintenance(dataSnapshot));
                        serviceListAdapter.customDatasetChanged();
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    Maintenance materials = Maintenance.getMaintenance(dataSnapshot);
                    // The entry is matched by key, ignoring case; a record that was skipped on add
                    // is not in the list, so its changes are not shown.
                    for (int i = 0; i < mArrayList.size(); i++) {
                        if (mArrayList.get(i).getKey().equalsIgnoreCase(materials.getKey())) {
                            mArrayList.set(i, materials);
                            serviceListAdapter.customDatasetChanged();
                            break;
                        }
                    }
                }
            }

            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Maintenance maintenance = dataSnapshot.getValue(Maintenance.class);
                maintenance.setKey(dataSnapshot.getKey());
                // Every entry with a matching key is removed through the iterator, and the adapter
                // is refreshed after each removal.
                Iterator<Maintenance> iterator = mArrayList.iterator();
                // Iterating over Java Collection.
                while (iterator.hasNext()) {
                    Maintenance materials = iterator.next();
                    if (materials.getKey().equals(dataSnapshot.getKey())) {
                        iterator.remove();
                        serviceListAdapter.customDatasetChanged();
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        }));
    }


    // TODO: Rename method, update argument and hook method into UI event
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // The search view is collapsed only when some query text is typed; with an empty query it
        // is left as it is.
        if (searchView != null && !searchView.getQuery().toString().isEmpty()) {
            searchView.setIconified(true);
            searchView.setIconified(true);
        }
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.servlog_srch, menu);
        MenuItem searchItem = menu.findItem(R.id.action_servlogs_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The search box is capped at 600 pixels wide.
        searchView.setMaxWidth(600);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);
        final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // The text is trimmed, so " pump " filters the same as "pump".
                query = query.trim();
                serviceListAdapter.getFilter().filter(query);
                return true;
            }

            // The adapter is filtered on every keystroke, not only when the query is submitted.
            public boolean onQueryTextChange(String newText) {
                newText = newText.trim();
                serviceListAdapter.getFilter().filter(newText);
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each query drops the listener it was given. Without this, the old listeners would keep
        // writing into the old list after a new view attaches its own set.
        for (int i = 0; i < childQueries.size(); i++) {
            childQueries.get(i).removeEventListener(childListeners.get(i));
        }
        // The lists are cleared so a later view starts with fresh pairs and does not try to remove
        // listeners twice.
        childQueries.clear();
        childListeners.clear();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        void onFragmentInteraction(Uri uri);
    }
}

/*
 * Shows outgoing material entries for the signed-in business and location as a searchable list,
 * following InFragment but using the "out" index. setListners follows the last 100 keys under
 * materialsLoc/<BizId>/<locId>/out. For each key, getMaterialObject uses the "p" sync id and the
 * key to read the full record once from materials/<BizId>/sync. Built entries go to the front of
 * materialList or replace the entry with the same key, and ADD, CHANGE or REMOVE is passed to the
 * adapter as well. initGUI has to run before setListners because it creates the list, adapter,
 * preferences and sync reference the callbacks use.
 */
package versionx.entryTools.Fragments.Materials;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import versionx.entryTools.Activity.Materials.MaterialFormActivity;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.Materials;
import versionx.entryTools.R;
import versionx.entryTools.adapter.MaterialListAdapter;
import versionx.entryTools.interfaces.FragmentChangeInterFace;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link OutFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OutFragment extends Fragment implements FragmentChangeInterFace, View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * List handed to the adapter when it is built; the callbacks edit it in place and then notify
     * the adapter.
     */
    ArrayList<Materials> materialList;
    ArrayList<String> imgArrayList;
    MaterialListAdapter materialAdapter;
    SharedPreferences loginSp;
    /**
     * Reference to this location's "out" index; kept so onDestroy can detach the listener.
     */
    DatabaseReference matInRef;
    /**
     * Sync node that getMaterialObject reads records from, by sync id and then entry key.
     */
    DatabaseReference materialHisRef;
    /**
     * Child listener from the last setListners call; null until the first call.
     */
    ChildEventListener matListner;
    // Keys removed from the index, so a fetch that returns after the removal is not added.
    HashSet<String> removedKeys = new HashSet<>();

    private String mParam1;
    private String mParam2;

    private MenuItem searchItem;
    private RecyclerView recycleView;
    private FloatingActionButton fab_add;


    public OutFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OutFragment.
     */
    public static OutFragment newInstance(String param1, String param2) {
        // The strings are stored in the arguments bundle so onCreate can read them back after the
        // system recreates the fragment.
        OutFragment fragment = new OutFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the empty constructor; both params
        // then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_material_out, container, false);
        // initGUI comes first because it creates the list, adapter, loginSp and materialHisRef
        // that the listener callbacks read.
        initGUI(view);
        setListners();

        return view;
    }

    private void initGUI(View view) {
        // The only place this fragment enables its options menu, so search appears once the view
        // is built.
        setHasOptionsMenu(true);
        recycleView = (RecyclerView) view.findViewById(R.id.out_mat_list);
        fab_add = view.findViewById(R.id.fab_out_mat_add);
        fab_add.setOnClickListener(this);
        materialList = new ArrayList<>();
        materialAdapter = new MaterialListAdapter(getActivity(), materialList, "out");

        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recycleView.setLayoutManager(recyclerViewLayoutManager);
        recycleView.setAdapter(materialAdapter);
        loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        imgArrayList = new ArrayList<>();

        // Same sync node that InFragment reads.
        materialHisRef = PersistentDatabase.getDatabase().getReference("materials/" + loginSp.getString("BizId", "") + "/sync");
        // The add button shows only when the mats preference is true; GONE also removes it from
        // the layout.
        fab_add.setVisibility(loginSp.getBoolean("mats",false)?View.VISIBLE:View.GONE);
    }

    private void setListners() {
        // Each child key is an entry key whose "p" child is the sync id used to locate the full
        // record.
        matInRef = PersistentDatabase.getDatabase().getReference("materialsLoc/" + loginSp.getString("BizId", "") +"/"+ loginSp.getString("locId", "")+ "/out");
        // limitToLast(100) keeps the 100 highest keys; a newer key pushes the oldest out, firing
        // onChildRemoved for it.
        Query query = matInRef.limitToLast(100);
        // On a repeat call the old listener is detached first, so events are not handled twice.
        if (matListner != null) {
            query.removeEventListener(matListner);
        }
        this.matListner = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot snapshot, String s) {
                // A key that comes back loses its removed mark, so its fetch can add it again.
                removedKeys.remove(snapshot.getKey());
                System.out.println("Synthesis " + snapshot.getKey() + snapshot.child("p").getValue());
                // Children without "p" are skipped; toString lets a numeric id serve as a path
                // segment.
                if (snapshot.hasChild("p")) {
                    getMaterialObject(snapshot.child("p").getValue().toString(), snapshot.getKey(), true);
                }
            }

            @Override
            public void onChildChanged(final DataSnapshot snapshot, String s) {
                // A change refetches with isAdd false, which only replaces an entry already in the
                // list.
                if (snapshot.hasChild("p"))
                    getMaterialObject(snapshot.child("p").getValue().toString(), snapshot.getKey(), false);
            }

            @Override
            public void onChildRemoved(final DataSnapshot snapshot) {
                // The key is marked first so a fetch still in flight for it is dropped when it
                // returns.
                removedKeys.add(snapshot.getKey());

                // Removes the first entry with this key through the iterator, then notifies the
                // adapter and its copy.
                Iterator<Materials> it = materialList.iterator();
                while (it.hasNext()) {
                    Materials Mat = it.next();
                    if (Mat.getKey().equals(snapshot.getKey())) {
                        it.remove();
                        // The RecyclerView's adapter is materialAdapter, set in initGUI.
                        recycleView.getAdapter().notifyDataSetChanged();
                        materialAdapter.changeVehicleListCopy(Mat, "REMOVE");
                        break;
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

    /**
     * Reads sync/<key>/<key1> once and builds a Materials object; key is the "p" sync id and key1
     * the entry key. Reads finish asynchronously, so list order follows completion order, not
     * index order.
     */
    public void getMaterialObject(String key, final String key1, final boolean isAdd) {
        materialHisRef.child(key).child(key1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    System.out.println("mat key is " + snapshot.getKey());
                    // Unlike InFragment, any existing record is used even without "f"; fieldsSnap
                    // is then an empty snapshot and every field check fails.
                    if (snapshot.exists()) {
                        final DataSnapshot fieldsSnap = snapshot.child("f");
                        Materials materials = new Materials();
                        materials.setKey(snapshot.getKey());
                        materials.setSyncId(key);
                        if (snapshot.hasChild("a"))
                            materials.setAct(snapshot.child("a").getValue().toString());
                        // Reads the "dc" field, where InFragment reads "inv" for the same setter.
                        if (fieldsSnap.hasChild("dc"))
                            materials.setDc_no(fieldsSnap.child("dc").child("val").getValue(String.class));
                        if (fieldsSnap.hasChild("gpn"))
                            materials.setGpn(fieldsSnap.child("gpn").child("val").getValue(String.class));
                        if (snapshot.hasChild("dt"))
                            materials.setDt(snapshot.child("dt").getValue(Long.class));
                        // Every type takes its location from the ven children; with several, the
                        // last in snapshot order wins, and with none the fields stay unset.
                        final DataSnapshot vendorSnap = fieldsSnap.child("ven").child("val");
                        for (DataSnapshot data : vendorSnap.getChildren()) {
                            materials.setLoc(data.child("val").getValue(String.class));
                            materials.setLocId(data.getKey());
                            if(data.hasChild("v"))
                                materials.setLocIsVendor(data.child("v").getValue(Boolean.class));
                        }

                        // retType is not set here, unlike InFragment.
                        materials.setType(snapshot.child("typ").getValue(String.class));
                        // A change whose key is not in the list yet is dropped.
                        if (!isAdd) {
                            for (int i = 0; i < materialList.size(); i++) {
                                if (materialList.get(i).getKey().equals(materials.getKey())) {
                                    materialList.set(i, materials);
                                    materialAdapter.notifyDataSetChanged();
                                    materialAdapter.changeVehicleListCopy(materials, "CHANGE");
                                    break;
                                }

                            }
                        } else if (!removedKeys.contains(key1)) {
                            materialList.add(0, materials);
                            materialAdapter.notifyDataSetChanged();
                            materialAdapter.changeVehicleListCopy(materials, "ADD");
                        }
                    }

                } catch (Exception e) {
                    // A failure while building the entry is printed and the entry is skipped.
                    System.out.println("mat exception " + e.toString());
                }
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
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflates the same in_menu and action_in_search item that InFragment uses.
        menuInflater.inflate(R.menu.in_menu, menu);
        searchItem = menu.findItem(R.id.action_in_search);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Connects the search view to the adapter filter; typing and submitting both refilter, and
     * returning true marks the event handled.
     */
    private void addSearchViewQueryListener() {

        SearchManager searchManager = (SearchManager)
                getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);

        // Integer.MAX_VALUE lets the expanded view take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                materialAdapter.getFilter().filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                materialAdapter.getFilter().filter(query);
                return true;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is prepared, so searchItem must already be set by
        // onCreateOptionsMenu.
        addSearchViewQueryListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the listener on destroy; the null check covers a fragment whose view was never
        // created.
        if (matInRef != null) {
            matInRef.removeEventListener(matListner);
        }
    }

    @Override
    public void fragmentBecameVisible() {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View view) {
        // Opens the material form for a new entry in the matOut module; the button is visible only
        // when mats is true.
        if (view.getId() == R.id.fab_out_mat_add) {
            Intent addIntent = new Intent(getActivity(), MaterialFormActivity.class);
            addIntent.putExtra("new",true);
            addIntent.putExtra("module","matOut");
            getActivity().startActivity(addIntent);
        }
    }
}

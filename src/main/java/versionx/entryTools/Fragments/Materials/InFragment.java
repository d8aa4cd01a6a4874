/*
 * Shows incoming material entries for the signed-in business and location as a searchable list.
 * setListners watches the last 100 keys under the location's "in" index. Each added or changed key
 * carries a "p" value, and getMaterialObject uses it with the key to read the full record once
 * from the business's sync node. The built Materials object goes to the front of materialList or
 * replaces the entry with the same key, and each change is also passed to the adapter with an ADD,
 * CHANGE or REMOVE tag. initGUI must run before setListners because it creates the list, adapter,
 * preferences and sync reference that the callbacks read.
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
 * Use the {@link InFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InFragment extends Fragment implements FragmentChangeInterFace,View.OnClickListener{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * List handed to the adapter when it is built; the listener callbacks edit it in place and
     * then notify the adapter.
     */
    ArrayList<Materials> materialList;
    ArrayList<String> imgArrayList;
    MaterialListAdapter materialInAdapter;
    SharedPreferences loginSp;
    /**
     * Reference to this location's "in" index; kept so onDestroy can detach the listener.
     */
    DatabaseReference matInRef;
    /**
     * Resolves to materials/<BizId>/sync; getMaterialObject reads records under it by sync id and
     * then entry key.
     */
    DatabaseReference matHsitoryRef;
    /**
     * Child listener from the last setListners call; null until the first call.
     */
    ChildEventListener matListner;
    // Keys removed from the index, so a fetch that returns after the removal is not added.
    HashSet<String> removedKeys = new HashSet<>();

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private MenuItem searchItem;
    private RecyclerView recycleView;
    private FloatingActionButton fab_add;
    public InFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment InFragment.
     */
    public static InFragment newInstance(String param1, String param2) {
        // The strings are stored in the arguments bundle so onCreate can read them back after the
        // system recreates the fragment.
        InFragment fragment = new InFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables onCreateOptionsMenu and onPrepareOptionsMenu, which set up the search item.
        setHasOptionsMenu(true);
        // Arguments are absent when the fragment was built with the empty constructor instead of
        // newInstance; both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_material_in, container, false);
        // initGUI comes first because it creates materialList, the adapter, loginSp and
        // matHsitoryRef, which the callbacks registered by setListners read.
        initGUI(view);
        setListners();
        return view;
    }

    private void initGUI(View view) {
        setHasOptionsMenu(true);
        recycleView = (RecyclerView)view.findViewById(R.id.in_mat_list);

        materialList = new ArrayList<>();
        materialInAdapter = new MaterialListAdapter(getActivity(), materialList, "in");

        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recycleView.setLayoutManager(recyclerViewLayoutManager);
        recycleView.setAdapter(materialInAdapter);
        // Login preferences supply BizId, locId and the mats flag; missing keys fall back to the
        // given defaults.
        loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);

        // Same sync node that OutFragment reads, so both lists resolve records from one place.
        matHsitoryRef =  PersistentDatabase.getDatabase().getReference("materials/" + loginSp.getString("BizId", "") +"").child("sync");
        fab_add = view.findViewById(R.id.fab_in_mat_add);
        // The add button shows only when the mats preference is true; GONE also removes it from
        // the layout.
        fab_add.setVisibility(loginSp.getBoolean("mats",false)?View.VISIBLE:View.GONE);
        fab_add.setOnClickListener(this);
    }

    private void setListners() {
        // Each child key here is an entry key, and its "p" child is the sync id used to find the
        // full record.
        matInRef = PersistentDatabase.getDatabase().getReference("materialsLoc/" + loginSp.getString("BizId", "") +"/"+ loginSp.getString("locId", "")+ "/in");
        // limitToLast(100) keeps a window of the 100 highest keys; when a newer key arrives, the
        // oldest leaves the window and onChildRemoved fires for it.
        Query query = matInRef.limitToLast(100);
        // On a repeat call, such as when the view is created again, the previous listener is
        // detached before a new one is attached, so events are not handled twice.
        if (matListner != null) {
            query.removeEventListener(matListner);
        }
        this.matListner = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot snapshot, String s) {
                // A key that comes back loses its removed mark, so its pending fetch is allowed to
                // add it again.
                removedKeys.remove(snapshot.getKey());

                // Children without "p" are skipped; the value goes through toString, so a numeric
                // id also works as a path segment.
                if (snapshot.hasChild("p")) {
                    getMaterialObject(snapshot.child("p").getValue().toString(), snapshot.getKey(), true);
                }
            }

            @Override
            public void onChildChanged(final DataSnapshot snapshot, String s) {
                // A change refetches the record with isAdd false, which can replace an existing
                // entry but never inserts one.
                if (snapshot.hasChild("p")) {
                    getMaterialObject(snapshot.child("p").getValue().toString(), snapshot.getKey(), false);
                }
            }

            @Override
            public void onChildRemoved(final DataSnapshot snapshot) {
                // The key is marked before the search so a fetch still in flight for it is dropped
                // when it returns.
                removedKeys.add(snapshot.getKey());

                // Removes the first entry with this key; the iterator makes removal during the
                // walk legal, and the adapter's copy is told afterwards.
                Iterator<Materials> it = materialList.iterator();
                while (it.hasNext()) {
                    Materials Mat = it.next();
                    if (Mat.getKey().equals(snapshot.getKey())) {
                        it.remove();
                        materialInAdapter.notifyDataSetChanged();
                        materialInAdapter.changeVehicleListCopy(Mat, "REMOVE");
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
     * Reads sync/<key>/<key1> once and turns it into a Materials object; key is the "p" sync id
     * and key1 the index entry key, which is also the record's key. Reads finish asynchronously,
     * so entries added as A then B can end up listed as B, A or A, B depending on which read
     * returns first.
     */
    public void getMaterialObject(String key, final String key1, final boolean isAdd) {
        matHsitoryRef.child(key).child(key1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // Records without an "f" fields node produce no entry.
                    if (snapshot.hasChild("f")) {
                        final DataSnapshot fieldsSnap = snapshot.child("f");
                        Materials materials = new Materials();
                        materials.setKey(snapshot.getKey());
                        materials.setSyncId(key);
                        if (snapshot.hasChild("a"))
                            materials.setAct(snapshot.child("a").getValue().toString());
                        // The "inv" field feeds the dc number here, while OutFragment reads "dc"
                        // for the same setter.
                        if(fieldsSnap.hasChild("inv"))
                            materials.setDc_no(fieldsSnap.child("inv").child("val").getValue(String.class));
                        if(fieldsSnap.hasChild("gpn"))
                            materials.setGpn(fieldsSnap.child("gpn").child("val").getValue(String.class));
                        materials.setType(snapshot.child("typ").getValue(String.class));
                        materials.setRetType("in");
                        if (snapshot.hasChild("dt"))
                            materials.setDt(snapshot.child("dt").getValue(Long.class));

                        // Transfers ("tra") take their location from the grp node and are never
                        // marked as vendor; other types take it from the ven field.
                        if(materials.getType().equals("tra")){
                            materials.setLoc(snapshot.child("grp").child("nm").getValue(String.class));
                            materials.setLocId(snapshot.child("grp").child("locId").getValue(String.class));
                            materials.setLocIsVendor(false);
                        }
                        else {
                            final DataSnapshot vendorSnap = fieldsSnap.child("ven").child("val");
                            // Each vendor child overwrites loc, locId and the vendor flag, so with
                            // several children the last one in snapshot order wins; with none they
                            // stay unset.
                            for (DataSnapshot data : vendorSnap.getChildren()) {
                                materials.setLoc(data.child("val").getValue(String.class));
                                materials.setLocId(data.getKey());
                                if (data.hasChild("v"))
                                    materials.setLocIsVendor(data.child("v").getValue(Boolean.class));
                            }
                        }
                        // A change whose key is not in the list yet, for example because the add
                        // fetch has not returned, is dropped.
                        if (!isAdd) {
                            for (int i = 0; i < materialList.size(); i++) {
                                if (materialList.get(i).getKey().equals(materials.getKey())) {
                                    materialList.set(i, materials);
                                    materialInAdapter.notifyDataSetChanged();
                                    materialInAdapter.changeVehicleListCopy(materials, "CHANGE");
                                    break;
                                }

                            }
                        } else if (!removedKeys.contains(key1)) {
                            materialList.add(0, materials);
                            materialInAdapter.notifyDataSetChanged();
                            materialInAdapter.changeVehicleListCopy(materials, "ADD");
                        }

                    }

                }
                catch(Exception e)
                {
                   // Any failure while building the entry, such as a value of the wrong type, is
                   // printed and the entry is skipped.
                   System.out.println("hello exception " + e.toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed or denied read only logs the message; nothing is added or changed.
                System.out.println("Jordan" + databaseError.getMessage().toString());

            }



        });
    }

    /**
     * Forwards the uri only while a listener is set; onDetach clears it.
     */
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
        // Drops the listener reference so a detached host is not called.
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.in_menu, menu);
        // Kept for addSearchViewQueryListener, which runs later from onPrepareOptionsMenu.
        searchItem = menu.findItem(R.id.action_in_search);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Connects the menu's search view to the adapter filter; typing and submitting both refilter
     * with the current text, and returning true marks the event handled.
     */
    private void addSearchViewQueryListener() {

        SearchManager searchManager = (SearchManager)
                getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);

        // Integer.MAX_VALUE lets the expanded search view take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                materialInAdapter.getFilter().filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                materialInAdapter.getFilter().filter(query);
                return true;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is prepared, so the query listener is set again each time;
        // searchItem must already be set by onCreateOptionsMenu.
        addSearchViewQueryListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (matInRef != null) {
            // Detaches the database listener once the fragment is destroyed; the null check covers
            // a fragment whose view was never created.
            matInRef.removeEventListener(matListner);
        }
    }

    @Override
    public void fragmentBecameVisible() {

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go unchanged to the adapter; the fragment itself does not read them.
        materialInAdapter.onActivityResult(requestCode,resultCode,data);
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
        // Opens the material form for a new entry in the matIn module; the button is visible only
        // when mats is true.
        if (view.getId() == R.id.fab_in_mat_add) {
            Intent addIntent = new Intent(getActivity(), MaterialFormActivity.class);
            addIntent.putExtra("new",true);
            addIntent.putExtra("module","matIn");
            getActivity().startActivity(addIntent);
        }
    }
}

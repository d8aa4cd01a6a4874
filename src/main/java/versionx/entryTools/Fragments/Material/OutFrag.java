/*
 * Shows the outgoing material entries for the business and location saved in the "LoginSp"
 * preferences, as a searchable list. A child listener on the location's "out" index yields keys,
 * and each child's "p" value names a sync record that is read once from the "material" tree,
 * parsed into a Vehicle, then inserted at the top of materialList or swapped in place. Removals
 * drop the matching entry and record its key in removedKeys so a read still in flight is not added
 * afterwards. initGUI must run before setListners, because the listener callbacks use loginSp,
 * materialHisRef and the adapter that initGUI sets up. The search menu filters the adapter, and
 * the button opens MaterialOutActivity.
 */
package versionx.entryTools.Fragments.Material;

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
import java.util.List;

import versionx.entryTools.Activity.Material.MaterialOutActivity;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.GetterSetter.Material;
import versionx.entryTools.GetterSetter.Staff;
import versionx.entryTools.GetterSetter.Vehicle;
import versionx.entryTools.R;
import versionx.entryTools.adapter.InOutAdapter;
import versionx.entryTools.interfaces.FragmentChangeInterFace;

public class OutFrag extends Fragment implements FragmentChangeInterFace, View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * List the adapter draws from, newest insert at index 0; it is changed only by the database
     * callbacks below, and each change is followed by an adapter notify.
     */
    ArrayList<Vehicle> materialList ;
    ArrayList<String> imgArrayList;
    private String mParam1;
    private String mParam2;
    private MenuItem searchItem;
    private FloatingActionButton fab_add;
    private OnFragmentInteractionListener mListener;
    private RecyclerView recycleView;
    InOutAdapter materialAdapter;
    /**
     * matInRef points at the per-location "out" index and materialHisRef at the business's "sync"
     * tree that holds the full records.
     */
    DatabaseReference matInRef,materialHisRef;
    SharedPreferences loginSp;
    /**
     * Kept so the child listener can be removed before registering again and in onDestroy.
     */
    ChildEventListener matListner;
    // Keys removed from the index, so a fetch that returns after the removal is not added.
    HashSet<String> removedKeys = new HashSet<>();

    public OutFrag() {
       //Empty Constructor
    }

    /**
     * Stores both values in the arguments bundle so onCreate can read them back after the fragment
     * is recreated.
     */
    public static OutFrag newInstance(String param1, String param2) {
        OutFrag fragment = new OutFrag();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView= inflater.inflate(R.layout.fragment_material_out, container, false);

        // Order matters: setListners builds its path from loginSp, which initGUI assigns.
        initGUI(rootView);
        setListners();
        return rootView;
    }

    private void initGUI(View rootView) {
        // Without this flag the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called, so the search view would never be set up.
        setHasOptionsMenu(true);
        recycleView = rootView.findViewById(R.id.out_mat_list);
        fab_add = (FloatingActionButton) rootView.findViewById(R.id.fab_out_mat_add);
        fab_add.setOnClickListener(this);
        materialList  = new ArrayList<>();
        // The adapter keeps this same list instance, so later edits to materialList only need a
        // notify to appear; "out" is passed as the adapter's mode string.
        materialAdapter = new InOutAdapter(getActivity(), materialList,"out");
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleView.setLayoutManager(layoutManager);
        recycleView.setAdapter(materialAdapter);

        // Mode 0 is Context.MODE_PRIVATE; this file supplies "BizId", "locId" and the "mat" flag.
        loginSp = getActivity().getSharedPreferences("LoginSp", 0);

        imgArrayList = new ArrayList<>();


        materialHisRef = PersistentDatabase.getDatabase().getReference("material/"+loginSp.getString("BizId","")+"/sync");
        // The add button shows only when "mat" is stored as true; a missing value hides it.
        fab_add.setVisibility(loginSp.getBoolean("mat",false)?View.VISIBLE:View.GONE);

    }

    private void setListners() {
        // With BizId "b1" and locId "l1" this is materialLoc/b1/l1/out.
        matInRef = PersistentDatabase.getDatabase().getReference("materialLoc/"+loginSp.getString("BizId","")+"/"+loginSp.getString("locId","")+"/out");
        // With no explicit ordering the query orders by key, so only the 100 highest keys are
        // delivered; older entries never reach the list.
        Query query =  matInRef.limitToLast(100);
        // onCreateView can run again on the same instance, so any earlier listener is detached
        // first to avoid each event being handled twice.
        if (matListner!=null)
            query.removeEventListener(matListner);

        matListner = query.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        System.out.println("Synthesis " + dataSnapshot.getKey());
                        // A key that comes back is no longer treated as removed, so its new read
                        // result is accepted.
                        removedKeys.remove(dataSnapshot.getKey());
                        // Children without a "p" value are skipped; "p" is the sync id used as the
                        // first path segment under the sync tree.
                        if(dataSnapshot.hasChild("p"))
                            getMaterialObject(dataSnapshot.child("p").getValue().toString(), dataSnapshot.getKey(), true);

                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        //Firebase Update Listner
                        if(dataSnapshot.hasChild("p"))
                            getMaterialObject(dataSnapshot.child("p").getValue().toString(), dataSnapshot.getKey(), false);
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        // Marked before the scan so a read started earlier for this key is ignored
                        // even if no list entry exists yet.
                        removedKeys.add(dataSnapshot.getKey());
                        // Stops at the first entry with the same key, since keys come from
                        // distinct children of one node.
                        for (Iterator<Vehicle> iterator = materialList.iterator(); iterator.hasNext();) {
                            Vehicle vehicle = iterator.next();
                            if (vehicle.getKey().equals(dataSnapshot.getKey())) {
                                // Remove the current element from the iterator and the list.
                                iterator.remove();
                                recycleView.getAdapter().notifyDataSetChanged();
                                // Sends the same removal to the adapter's second list so both
                                // lists stay in step.
                                materialAdapter.changeVehicleListCopy(vehicle,"REMOVE");
                                break;
                            }
                        }
                    }

                    // Moves and cancellations are ignored; the list keeps its own order and
                    // contents.
                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                });

    }
    /**
     * Reads material/{BizId}/sync/{syncId}/{key} once, builds a Vehicle from it, then adds it at
     * the top when addorChange is true or replaces the entry with the same key when false. The
     * result arrives asynchronously, so list order follows the order in which reads complete, not
     * the index's key order.
     */
    public void getMaterialObject(String syncId, final String key, final boolean addorChange) {
        materialHisRef.child(syncId).child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Any exception while parsing discards the whole entry and its stack trace is
                // printed. A missing "typ" counts as "out", and absent status or name fields are
                // left unset.
                try {
                    // If the record is absent, the list is left untouched.
                    if (dataSnapshot.exists()) {
                        Vehicle vehicle = new Vehicle();
                        vehicle.setKey(dataSnapshot.getKey());
                        vehicle.setSyncId(syncId);
                        if (dataSnapshot.hasChild("a"))
                            vehicle.setAct(dataSnapshot.child("a").getValue(Integer.class));
                        if (dataSnapshot.hasChild("dc"))  //delivery challan no
                            vehicle.setDc_no(dataSnapshot.child("dc").getValue(String.class));
                        if (dataSnapshot.hasChild("gpn"))
                            vehicle.setGpn(dataSnapshot.child("gpn").getValue(String.class));
                        if (dataSnapshot.hasChild("dt"))
                            vehicle.setDt(dataSnapshot.child("dt").getValue(Long.class));
                        // Left null when "to" has no "nm".
                        vehicle.setToLoc(dataSnapshot.child("to").child("nm").getValue(String.class));
                        if (dataSnapshot.child("fr").hasChild("note")) {
                            // If "fr" has both "note" and "rmks", the later "rmks" assignment
                            // wins: note "a" with rmks "b" ends as "b".
                            vehicle.setNote(dataSnapshot.child("fr").child("note").getValue(String.class));
                        }
                        if (dataSnapshot.child("fr").hasChild("p")) {
                            // The summary name is taken only from the staff entry keyed "0".
                            vehicle.setsNm(dataSnapshot.child("fr").child("p").child("0").child("nm").getValue(String.class));
                            List<Staff> staffs = new ArrayList<>();
                            // Every child under fr/p becomes a Staff, even one with neither "id"
                            // nor "nm", which then stays empty.
                            for (DataSnapshot snapshot1 : dataSnapshot.child("fr").child("p").getChildren()) {
                                Staff staff1 = new Staff();
                                if (snapshot1.hasChild("id"))
                                    staff1.setId(snapshot1.child("id").getValue().toString());
                                if (snapshot1.hasChild("nm"))
                                    staff1.setNm(snapshot1.child("nm").getValue().toString());
                                staffs.add(staff1);
                            }
                            vehicle.setStaffArrayList(staffs);
                        }
                        if ("ret".equals(dataSnapshot.child("typ").getValue(String.class)))
                            vehicle.setRetType("ret");
                        else
                            vehicle.setRetType("out");
                         // Keeps the raw "typ" value, null when absent, alongside the normalised
                         // return type.
                         vehicle.setType(dataSnapshot.child("typ").getValue(String.class));
                        if (dataSnapshot.child("to").hasChild("nm"))
                            vehicle.setToLoc(dataSnapshot.child("to").child("nm").getValue(String.class));
                        if (dataSnapshot.child("fr").hasChild("rmks"))
                            vehicle.setNote(dataSnapshot.child("fr").child("rmks").getValue(String.class));
                        if (dataSnapshot.child("to").hasChild("gvn"))
                            vehicle.setGivenTo(dataSnapshot.child("to").child("gvn").getValue(String.class));
                        imgArrayList = new ArrayList<>();

                        ArrayList<ImagePath> imagePathslist = new ArrayList<>();
                        // imgList is set only when "img" exists; each child's key and string value
                        // form one ImagePath.
                        if (dataSnapshot.hasChild("img")) {
                            for (DataSnapshot snapshot1 : dataSnapshot.child("img").getChildren())
                                imagePathslist.add(new ImagePath(snapshot1.getKey(), snapshot1.getValue().toString()));
                            vehicle.setImgList(imagePathslist);
                        }
                        ArrayList<Material> materialArrayList = new ArrayList<>();
                        for (DataSnapshot snapshot1 : dataSnapshot.child("mat").getChildren()) {
                            Material material = new Material();
                            material.setNm(snapshot1.child("nm").getValue(String.class));
                            material.setQty(snapshot1.child("qty").getValue(String.class));
                            material.setKey(snapshot1.getKey());
                            // Comparing from the Integer constant avoids a null unboxing when "a"
                            // is absent: a = 5 gives true, a missing "a" gives false.
                            if (Integer.valueOf(2).equals(snapshot1.child("a").getValue(Integer.class)) || Integer.valueOf(5).equals(snapshot1.child("a").getValue(Integer.class)))
                                material.setAlreadyReceived(true);
                            else
                                material.setAlreadyReceived(false);
                            if (snapshot1.hasChild("a"))
                                material.setA(snapshot1.child("a").getValue(Integer.class));
                            // Every material line copies the record-level "a" as its dc_status.
                            if (dataSnapshot.hasChild("a"))
                                material.setDc_status(dataSnapshot.child("a").getValue(Integer.class));
                            materialArrayList.add(material);
                        }
                        vehicle.setMaterialArrayList(materialArrayList);
                        vehicle.setCustomFields(vehicle.getCustomFieldMap(dataSnapshot));


                        // "locId" takes priority over "id"; when "to" has both, only locId is
                        // used. The "fr" side below follows the same rule.
                        if (dataSnapshot.child("to").hasChild("locId"))
                            vehicle.setToId(dataSnapshot.child("to").child("locId").getValue().toString());
                        else if (dataSnapshot.child("to").hasChild("id"))
                            vehicle.setToId(dataSnapshot.child("to").child("id").getValue().toString());
                        if (dataSnapshot.child("to").hasChild("v"))
                            vehicle.setToVendor(dataSnapshot.child("to").child("v").getValue(Boolean.class));


                        if (dataSnapshot.child("fr").hasChild("locId"))
                            vehicle.setFrId(dataSnapshot.child("fr").child("locId").getValue().toString());
                        else if (dataSnapshot.child("fr").hasChild("id"))
                            vehicle.setFrId(dataSnapshot.child("fr").child("id").getValue().toString());
                        if (dataSnapshot.child("fr").hasChild("v"))
                            vehicle.setFrVendor(dataSnapshot.child("fr").child("v").getValue(Boolean.class));

                        // The removedKeys check is made only here, after parsing, so a record
                        // removed while its read was pending is discarded.
                        if (addorChange) {
                            if (removedKeys.contains(key))
                                return;
                            // Index 0 puts the latest completed read at the top of the list.
                            materialList.add(0, vehicle);
                            materialAdapter.notifyDataSetChanged();
                            materialAdapter.changeVehicleListCopy(vehicle, "ADD");
                        } else {
                            // A change whose key is not in the list, for example because its first
                            // read has not finished, is dropped without effect.
                            for (int i = 0; i < materialList.size(); i++) {
                                if (materialList.get(i).getKey().equals(vehicle.getKey())) {
                                    materialList.set(i, vehicle);
                                    materialAdapter.notifyDataSetChanged();
                                    materialAdapter.changeVehicleListCopy(vehicle, "CHANGE");
                                    break;
                                }
                            }
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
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
        // Clears the callback so it is not used once the fragment has left its activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

        inflater.inflate(R.menu.in_menu, menu);
        // Stored for addSearchViewQueryListener, which reads the action view from this item.
        searchItem = menu.findItem(R.id.action_in_search);
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Needs searchItem from onCreateOptionsMenu; it is called from onPrepareOptionsMenu, which
     * runs after the menu is created.
     */
    private void addSearchViewQueryListener() {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Integer.MAX_VALUE lets the expanded search view take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke, so submit repeats the same filter and both return
                // true to mark the event as handled.
                materialAdapter.getFilter().filter(newText);

                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                materialAdapter.getFilter().filter(query);
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
    }

    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is prepared, replacing the query listener with an equivalent
        // one.
        addSearchViewQueryListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // matInRef stays null if the view was never created, so the check avoids calling on a
        // missing reference.
        if (matInRef!=null)
            matInRef.removeEventListener(matListner);
    }

    @Override
    public void fragmentBecameVisible() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_out_mat_add) {
            Intent intent = new Intent(getActivity(), MaterialOutActivity.class);
            // The "new" extra tells MaterialOutActivity to start a fresh entry.
            intent.putExtra("new", true);
            getActivity().startActivity(intent);
        }
    }
}

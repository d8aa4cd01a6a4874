/*
 * Shows incoming material entries for the logged-in business and location, with a search filter
 * and an add button. A live child listener on the last 100 entries of the location's "in" index
 * reads a sync path from each entry's "p" child. getMaterialObject then reads the full record once
 * from material/<business>/sync/<path>/<key> and builds a Vehicle with its staff, images and
 * materials. That Vehicle is added to materialList or replaces the matching entry. The shared
 * removedKeys set stops a fetch that finishes after its entry was removed from adding the entry
 * back. Each change to the list is mirrored to the adapter's copy through changeVehicleListCopy
 * with "ADD", "CHANGE" or "REMOVE".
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
import java.util.Set;

import versionx.entryTools.Activity.Material.MaterialInActivity;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.GetterSetter.Material;
import versionx.entryTools.GetterSetter.Staff;
import versionx.entryTools.GetterSetter.Vehicle;
import versionx.entryTools.R;
import versionx.entryTools.adapter.InOutAdapter;
import versionx.entryTools.interfaces.FragmentChangeInterFace;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InFrag#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InFrag extends Fragment implements FragmentChangeInterFace, View.OnClickListener {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private FloatingActionButton fab_add;
    private MenuItem searchItem;
    private RecyclerView recycleView;
    SharedPreferences loginSp;
    private OnFragmentInteractionListener mListener;
    InOutAdapter materialInAdapter;
    /**
     * matInRef points at the location's "in" index, and matHsitoryRef at the business's record
     * store under "sync"; both must be set before any fetch runs.
     */
    DatabaseReference matInRef, matHsitoryRef;
    ChildEventListener matListner;
    // Keys removed from the index, so a fetch that returns after the removal is not added.
    Set<String> removedKeys = new HashSet<>();
    ArrayList<String> imgArrayList;
    /**
     * Backing list of the adapter; new records are inserted at index 0 so the newest shows first.
     */
    ArrayList<Vehicle> materialList;


    public InFrag() {
        // Required empty public constructor
    }

    // TODO: Rename and change types and number of parameters
    public static InFrag newInstance(String param1, String param2) {
        InFrag fragment = new InFrag();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled so that onCreateOptionsMenu and onPrepareOptionsMenu are
        // called for this fragment.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_material_in, container, false);
        // initGUI must run before setListners, because the listener callbacks use the adapter,
        // loginSp and matHsitoryRef set up there.
        initGUI(view);

        setListners();

        return view;
    }

    private void initGUI(View view) {
        setHasOptionsMenu(true);
        recycleView = (RecyclerView) view.findViewById(R.id.in_mat_list);
        materialList = new ArrayList<>();
        materialInAdapter = new InOutAdapter(getActivity(), materialList, "in");
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        recycleView.setLayoutManager(llm);
        recycleView.setAdapter(materialInAdapter);
        loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);

        // The record store is keyed by business only; the sync path and entry key are added per
        // fetch in getMaterialObject.
        matHsitoryRef = PersistentDatabase.getDatabase().getReference("material/" + loginSp.getString("BizId", "")).child("sync");

        fab_add = (FloatingActionButton) view.findViewById(R.id.fab_in_mat_add);
        // The add button is shown only when the "mat" login preference is true; it is hidden when
        // the preference is missing.
        fab_add.setVisibility(loginSp.getBoolean("mat", false) ? View.VISIBLE : View.GONE);
        fab_add.setOnClickListener(this);

    }

    private void setListners() {
        matInRef = PersistentDatabase.getDatabase().getReference("materialLoc/" + loginSp.getString("BizId", "") + "/"
                + loginSp.getString("locId", "") + "/in");
        // limitToLast(100) keeps only the last 100 children in key order. With 150 entries, the
        // first 50 are never listed, and a new entry pushes the oldest one out through
        // onChildRemoved.
        Query query = matInRef.limitToLast(100);
        // A listener kept from an earlier call is removed from the query before a new one is
        // attached.
        if (matListner != null) {
            query.removeEventListener(matListner);
        }
        matListner = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                System.out.println("Valet" + dataSnapshot.getKey());
                // A key that is added again is taken out of removedKeys, so its new fetch is
                // allowed to add it.
                removedKeys.remove(dataSnapshot.getKey());
                // Entries without a "p" child are ignored, because without it there is no sync
                // path to read the record from.
                if (dataSnapshot.hasChild("p")) {
                    getMaterialObject(dataSnapshot.child("p").getValue().toString(), dataSnapshot.getKey(), true);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                if (dataSnapshot.hasChild("p")) {
                    // A changed entry is fetched again with addInList false, so it only replaces
                    // an entry already in the list.
                    getMaterialObject(dataSnapshot.child("p").getValue().toString(), dataSnapshot.getKey(), false);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // The key is marked as removed before the list is scanned, so a fetch still in
                // flight for it will skip the add in getMaterialObject.
                removedKeys.add(dataSnapshot.getKey());
                Iterator<Vehicle> iterator = materialList.iterator();
                while (iterator.hasNext()) {
                    Vehicle vehicles = iterator.next();
                    // Only the first match is removed; the visible list is refreshed and then the
                    // adapter's copy gets the same removal.
                    if (vehicles.getKey().equals(dataSnapshot.getKey())) {
                        iterator.remove();
                        materialInAdapter.notifyDataSetChanged();
                        materialInAdapter.changeVehicleListCopy(vehicles, "REMOVE");
                        break;
                    }

                }
            }


            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

        });
    }


    /**
     * Reads one record once and turns it into a Vehicle. With addInList true, the Vehicle is
     * inserted at the top unless its key was removed meanwhile. With addInList false, it replaces
     * the entry with the same key and is dropped if there is none.
     */
    public void getMaterialObject(String syncPath, String key, boolean addInList) {

        matHsitoryRef.child(syncPath).child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Any exception while parsing is caught and logged, and the record is dropped
                // without touching the list.
                try {
                    if (dataSnapshot.exists()) {

                        Vehicle vehicle = new Vehicle();
                        vehicle.setKey(dataSnapshot.getKey());
                        vehicle.setSyncId(syncPath);
                        if (dataSnapshot.hasChild("a")) {
                            vehicle.setAct(dataSnapshot.child("a").getValue(Integer.class));
                        }

                        if (dataSnapshot.hasChild("inv")) {
                            vehicle.setDc_no(dataSnapshot.child("inv").getValue(String.class));
                        }

                        if (dataSnapshot.hasChild("gpn")) {
                            vehicle.setGpn(dataSnapshot.child("gpn").getValue(String.class));
                        }

                        // The from-side delBy is only a default; a "ret" delBy read later
                        // overwrites it, and the same holds for "inv" and the to-side remarks.
                        if (dataSnapshot.child("fr").hasChild("delBy")) //for vehicle on to from side
                            vehicle.setDelBy(dataSnapshot.child("fr").child("delBy").getValue(String.class));

                        vehicle.setType(dataSnapshot.child("typ").getValue(String.class));
                        vehicle.setRetType("in");
                        vehicle.setFrLoc(dataSnapshot.child("fr").child("nm").getValue(String.class));

                        if (dataSnapshot.child("to").hasChild("rmks")) {
                            vehicle.setNote(dataSnapshot.child("to").child("rmks").getValue(String.class));
                        }
                        if (dataSnapshot.child("to").hasChild("p")) //for vehicle on to from side
                            vehicle.setrNm(dataSnapshot.child("to").child("p").child("0").child("nm").getValue(String.class));


                        String staffKey;
                        // Staff for a record of type "tra" (any case) come from ret/p; staff for
                        // every other type come from to/p.
                        if (vehicle.getType().equalsIgnoreCase("tra")) {
                            staffKey = "ret";
                        } else {
                            staffKey = "to";
                        }
                        List<Staff> StaffArrayList = new ArrayList<>();
                        // Each person child becomes a Staff; "id" is optional, while "nm" is
                        // always read.
                        for (DataSnapshot dataSnapshot2 : dataSnapshot.child(staffKey).child("p").getChildren()) {
                            Staff staff = new Staff();
                            if (dataSnapshot2.hasChild("id")) {
                                staff.setId(dataSnapshot2.child("id").getValue().toString());
                            }
                            staff.setNm(dataSnapshot2.child("nm").getValue().toString());
                            StaffArrayList.add(staff);
                        }
                        vehicle.setStaffArrayList(StaffArrayList);

                        if (dataSnapshot.hasChild("dt"))
                            vehicle.setDt(dataSnapshot.child("dt").getValue(Long.class));
                        // Values under "ret" are read after the earlier ones, so they take
                        // precedence when present.
                        if (dataSnapshot.hasChild("ret")) {
                            if (dataSnapshot.child("ret").hasChild("inv"))
                                vehicle.setDc_no(dataSnapshot.child("ret").child("inv").getValue(String.class));

                            if (dataSnapshot.child("ret").hasChild("delBy")) //for delivered by
                                vehicle.setDelBy(dataSnapshot.child("ret").child("delBy").getValue(String.class));

                            if (dataSnapshot.child("ret").hasChild("rmks")) { //remarks key
                                vehicle.setNote(dataSnapshot.child("ret").child("rmks").getValue(String.class));
                            }
                        }
                        imgArrayList = new ArrayList<>();
                        ArrayList<ImagePath> imagePathArray = new ArrayList<>();
                        // The image list is set only when "img" exists; otherwise it stays unset
                        // on the Vehicle.
                        if (dataSnapshot.hasChild("img")) {
                            for (DataSnapshot dataSnapshot2 : dataSnapshot.child("img").getChildren()) {
                                ImagePath imagePath = new ImagePath(dataSnapshot2.getKey(), dataSnapshot2.getValue().toString());
                                imagePathArray.add(imagePath);
                            }
                            vehicle.setImgList(imagePathArray);
                        }
                        // This local materialList hides the field with the same name, which is why
                        // the field is reached later through InFrag.this.materialList.
                        ArrayList<Material> materialList = new ArrayList<>();
                        for (DataSnapshot dataSnapshot1 : dataSnapshot.child("mat").getChildren()) {
                            Material material = new Material();
                            material.setNm(dataSnapshot1.child("nm").getValue(String.class));
                            material.setQty(dataSnapshot1.child("qty").getValue(String.class));
                            material.setKey(dataSnapshot1.getKey());
                            // A material status of 2 or 5 marks the material as already received;
                            // for example, a=5 gives true and a=1 gives false.
                            if (dataSnapshot1.child("a").getValue(Integer.class).equals(2) || dataSnapshot1.child("a").getValue(Integer.class).equals(5)) {
                                material.setAlreadyReceived(true);
                            } else {
                                material.setAlreadyReceived(false);
                            }

                            material.setA(dataSnapshot1.child("a").getValue(Integer.class));
                            // dc_status takes the record-level "a", so every material of one
                            // record gets the same value.
                            material.setDc_status((dataSnapshot.child("a").getValue(Integer.class)));
                            materialList.add(material);
                        }
                        vehicle.setMaterialArrayList(materialList);

                        vehicle.setCustomFields(vehicle.getCustomFieldMap(dataSnapshot));

                        // For the from side, "locId" is preferred over "id"; the to side below
                        // uses the same order.
                        if (dataSnapshot.child("fr").hasChild("locId")) //for location key id
                            vehicle.setFrId(dataSnapshot.child("fr").child("locId").getValue().toString());
                        else if (dataSnapshot.child("fr").hasChild("id")) //for location key id
                            vehicle.setFrId(dataSnapshot.child("fr").child("id").getValue().toString());
                        if (dataSnapshot.child("fr").hasChild("v"))
                            vehicle.setFrVendor(dataSnapshot.child("fr").child("v").getValue(Boolean.class));

                        if (dataSnapshot.child("to").hasChild("locId")) //for location key id locId
                            vehicle.setToId(dataSnapshot.child("to").child("locId").getValue().toString());
                        else if (dataSnapshot.child("to").hasChild("id")) //for location key id locId
                            vehicle.setToId(dataSnapshot.child("to").child("id").getValue().toString());
                        if (dataSnapshot.child("to").hasChild("v"))
                            vehicle.setToVendor(dataSnapshot.child("to").child("v").getValue(Boolean.class));


                        // set data to respective lists
                        if (!addInList) {
                            // This is the change path: a linear search by key replaces the first
                            // match, refreshes the adapter and mirrors the change to its copy.
                            for (int i = 0; i < InFrag.this.materialList.size(); i++) {
                                if (InFrag.this.materialList.get(i).getKey().equals(vehicle.getKey())) {
                                    InFrag.this.materialList.set(i, vehicle);
                                    materialInAdapter.notifyDataSetChanged();
                                    materialInAdapter.changeVehicleListCopy(vehicle, "CHANGE");
                                    break;
                                }
                            }
                        } else if (!removedKeys.contains(key)) {
                            InFrag.this.materialList.add(0, vehicle);
                            materialInAdapter.notifyDataSetChanged();
                            materialInAdapter.changeVehicleListCopy(vehicle, "ADD");
                        }

                        // check if status is closed for transfer
                        if (vehicle.getType().equalsIgnoreCase("tra"))
                            new versionx.entryTools.Firebase.Material(getActivity()).closeTransferMaterial(vehicle, dataSnapshot);

                    }
                } catch (Exception e) {
                    System.out.println("hello exception " + e.toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("Morgan" + databaseError.getMessage().toString());
            }
        });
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
    public void fragmentBecameVisible() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.in_menu, menu);
        // The item is kept so that addSearchViewQueryListener, called from onPrepareOptionsMenu,
        // can reach its action view.
        searchItem = menu.findItem(R.id.action_in_search);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void addSearchViewQueryListener() {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Integer.MAX_VALUE lets the search box widen to the full space available.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // The text is passed to the filter as typed, untrimmed, on every keystroke.
            public boolean onQueryTextChange(String newText) {

                materialInAdapter.getFilter().filter(newText);
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                materialInAdapter.getFilter().filter(query);
                return true;
            }
        });

    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The query listener is set again each time the menu is prepared; this relies on
        // searchItem having been set in onCreateOptionsMenu.
        addSearchViewQueryListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The index listener is detached when the fragment is destroyed, so later callbacks do not
        // reach this fragment.
        if (matInRef != null) {
            matInRef.removeEventListener(matListner);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are forwarded unchanged to the adapter.
        materialInAdapter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_in_mat_add:
                // The add button opens MaterialInActivity with "new" set to true.
                Intent startIntent = new Intent(getActivity(), MaterialInActivity.class);
                startIntent.putExtra("new", true);
                getActivity().startActivity(startIntent);
                break;
        }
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

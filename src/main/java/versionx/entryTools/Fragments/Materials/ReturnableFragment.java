/*
 * Shows up to the last 100 returnable entries of the signed-in location in a searchable list. A
 * child listener on the location's index does all the work. Each added or changed index entry that
 * has a "p" child starts a one-shot read of the full record. That read builds a Materials row and
 * either puts it at the top or replaces the row with the same key. A removed index entry drops its
 * row at once. Every list change is followed by notifyDataSetChanged and by changeVehicleListCopy
 * with ADD, CHANGE or REMOVE. The listener is attached in onCreateView and detached in
 * onDestroyView.
 */
package versionx.entryTools.Fragments.Materials;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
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
import java.util.HashSet;
import java.util.Iterator;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.Materials;
import versionx.entryTools.R;
import versionx.entryTools.adapter.MaterialListAdapter;
import versionx.entryTools.interfaces.FragmentChangeInterFace;

/**
 * Returnable entries of this location (materialsLoc/<BizId>/<locId>/ret), each resolved to its
 * record under materials/<BizId>/sync/<p>/<key>. Rows are marked IN or OUT by the record's "in" or
 * "out" child.
 */
public class ReturnableFragment extends Fragment implements FragmentChangeInterFace {

    /**
     * Rows in display order, with the latest completed add first. It is passed to the adapter at
     * creation, and each change here is followed by a notify call.
     */
    ArrayList<Materials> materialList;
    MaterialListAdapter materialAdapter;
    SharedPreferences loginSp;
    /**
     * Kept so onDestroyView can detach matListner from the same query it was added to.
     */
    Query matRetQuery;
    /**
     * Root of the full records, materials/<BizId>/sync; getMaterialObject adds the entry's p value
     * and the entry key to it.
     */
    DatabaseReference materialHisRef;
    ChildEventListener matListner;
    // Keys removed from the index, so a fetch that returns after the removal is not added.
    HashSet<String> removedKeys = new HashSet<>();
    private MenuItem searchItem;
    private RecyclerView recycleView;

    public ReturnableFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_returnable, container, false);
        recycleView = (RecyclerView) view.findViewById(R.id.returnable_mat_list);
        // A new list and adapter are made for each created view, so no rows carry over from an
        // earlier view; the listener refills the list.
        materialList = new ArrayList<>();
        materialAdapter = new MaterialListAdapter(getActivity(), materialList, "ret");
        recycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycleView.setAdapter(materialAdapter);
        loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        // Set before setListners, because the listener callbacks read records through this
        // reference.
        materialHisRef = PersistentDatabase.getDatabase().getReference("materials/" + loginSp.getString("BizId", "") + "/sync");
        setListners();
        return view;
    }

    private void setListners() {
        // limitToLast(100) keeps the 100 entries with the highest keys. When a newer entry pushes
        // the oldest out of that window, the oldest is reported through onChildRemoved and its row
        // disappears.
        matRetQuery = PersistentDatabase.getDatabase().getReference("materialsLoc/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("locId", "") + "/ret").limitToLast(100);
        matListner = matRetQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {
                // A key that is added again must not stay blocked, so it leaves removedKeys before
                // its fetch starts.
                removedKeys.remove(snapshot.getKey());
                // Entries without p can't be resolved to a record and get no row. Calling toString
                // on p lets a non-string p form the path too.
                if (snapshot.hasChild("p")) {
                    getMaterialObject(snapshot.child("p").getValue().toString(), snapshot.getKey(), true);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String s) {
                if (snapshot.hasChild("p")) {
                    // isAdd false means the fetched record only replaces an existing row. A
                    // changed entry whose row was never added, for example because its record had
                    // no f, stays absent.
                    getMaterialObject(snapshot.child("p").getValue().toString(), snapshot.getKey(), false);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                // Recorded before the list search, so a fetch for this key that is still running
                // is dropped when it returns.
                removedKeys.add(snapshot.getKey());
                Iterator<Materials> it = materialList.iterator();
                while (it.hasNext()) {
                    Materials mat = it.next();
                    // Only the first row with a matching key is removed.
                    if (mat.getKey().equals(snapshot.getKey())) {
                        it.remove();
                        materialAdapter.notifyDataSetChanged();
                        materialAdapter.changeVehicleListCopy(mat, "REMOVE");
                        break;
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            // A cancelled listen leaves the list as it is and shows no message.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads one record once. retType is always set, since the list adapter needs it for every
     * returnable row: "out" when the record has an "out" child, else "in". An IN record carries
     * its DC number in f/inv, an OUT record in f/dc.
     */
    public void getMaterialObject(final String key, final String key1, final boolean isAdd) {
        // This is a single read, so the row shows the record as it was at fetch time. Later edits
        // to the record appear only when its index entry changes and triggers a new fetch.
        materialHisRef.child(key).child(key1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // A record without f produces no row at all, whether added or changed.
                    if (snapshot.hasChild("f")) {
                        final DataSnapshot fieldsSnap = snapshot.child("f");
                        Materials materials = new Materials();
                        // The record key is key1, the index entry key, so rows can later be
                        // matched against index events.
                        materials.setKey(snapshot.getKey());
                        materials.setSyncId(key);
                        if (snapshot.hasChild("a"))
                            materials.setAct(snapshot.child("a").getValue().toString());
                        materials.setRetType(snapshot.hasChild("out") ? "out" : "in");
                        String dcField = materials.getRetType().equals("in") ? "inv" : "dc";
                        if (fieldsSnap.hasChild(dcField))
                            materials.setDc_no(fieldsSnap.child(dcField).child("val").getValue(String.class));
                        if (fieldsSnap.hasChild("gpn"))
                            materials.setGpn(fieldsSnap.child("gpn").child("val").getValue(String.class));
                        // typ is read without a hasChild check, so a missing typ leaves type null.
                        materials.setType(snapshot.child("typ").getValue(String.class));
                        if (snapshot.hasChild("dt"))
                            materials.setDt(snapshot.child("dt").getValue(Long.class));
                        // Each child of f/ven/val overwrites the location fields, so the last
                        // child in key order wins. With no children, loc and locId stay unset.
                        for (DataSnapshot data : fieldsSnap.child("ven").child("val").getChildren()) {
                            materials.setLoc(data.child("val").getValue(String.class));
                            materials.setLocId(data.getKey());
                            if (data.hasChild("v"))
                                materials.setLocIsVendor(data.child("v").getValue(Boolean.class));
                        }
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
                            // Reached only for adds whose key wasn't removed in the meantime. Rows
                            // go to index 0 in the order their fetches finish, which need not be
                            // database order.
                            materialList.add(0, materials);
                            materialAdapter.notifyDataSetChanged();
                            materialAdapter.changeVehicleListCopy(materials, "ADD");
                        }
                    }
                } catch (Exception e) {
                    // Any failure while mapping, such as a value of the wrong type, drops only
                    // this row and prints the error to standard output.
                    System.out.println("ret exception " + e.toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.ret_menu, menu);
        // Kept so onPrepareOptionsMenu can get its SearchView.
        searchItem = menu.findItem(R.id.action_in_search);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Integer.MAX_VALUE lets the expanded search field use the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter is filtered again on every keystroke.
                materialAdapter.getFilter().filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit filters the same way. Returning true marks the submit as handled, so
                // SearchView does not launch its own search.
                materialAdapter.getFilter().filter(query);
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (matRetQuery != null) {
            // Detaching stops callbacks from changing the list and adapter of a destroyed view; a
            // new view attaches a fresh listener.
            matRetQuery.removeEventListener(matListner);
        }
    }

    @Override
    public void fragmentBecameVisible() {

    }
}

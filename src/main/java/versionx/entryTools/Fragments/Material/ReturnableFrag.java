/*
 * Shows a live list of material transfer records for the business and location saved in the
 * "LoginSp" preferences, with a search box that filters it. A child listener on the index node
 * materialLoc/<BizId>/<locId>/ret drives the list. Each index child names a sync path in "p", and
 * each add or change triggers a one-time read of material/<BizId>/sync/<p>/<key>. That record is
 * parsed into a Vehicle, which is inserted into or swapped into materialList before the adapter is
 * notified. Removals drop the entry and remember its key in removedKeys. initGUI must run before
 * setListners, because it sets loginSp and materialHisRef.
 */
package versionx.entryTools.Fragments.Material;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.List;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.GetterSetter.Material;
import versionx.entryTools.GetterSetter.Staff;
import versionx.entryTools.GetterSetter.Vehicle;
import versionx.entryTools.R;
import versionx.entryTools.adapter.InOutAdapter;
import versionx.entryTools.interfaces.FragmentChangeInterFace;

public class ReturnableFrag extends Fragment implements FragmentChangeInterFace {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private RecyclerView recycleView;
    private MenuItem searchItem;
    /**
     * Built over materialList, so every edit to that list below is followed by
     * notifyDataSetChanged and a changeVehicleListCopy call with ADD, CHANGE or REMOVE.
     */
    InOutAdapter materialAdapter;
    /**
     * Newly added records go to index 0, so later arrivals show above earlier ones.
     */
    ArrayList<Vehicle> materialList;
    DatabaseReference matInRef;
    /**
     * Handle returned by addChildEventListener, kept so the same listener can be detached on a
     * repeat setListners call and in onDestroy.
     */
    ChildEventListener matListner;
    // Keys removed from the index, so a fetch that returns after the removal is not added.
    HashSet<String> removedKeys = new HashSet<>();
    /**
     * Base node holding the full records; the index only stores each record's sync path in "p".
     */
    DatabaseReference materialHisRef;
    SharedPreferences loginSp;
    ArrayList<String> imgArrayList;

    public ReturnableFrag() {
    }

    /**
     * Factory that passes both strings through the arguments Bundle, so they survive fragment
     * recreation and are read again in onCreate.
     */
    public static ReturnableFrag newInstance(String param1, String param2) {
        ReturnableFrag fragment = new ReturnableFrag();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was built with the bare constructor, leaving
        // both params null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_returnable, container, false);

        // Order matters: setListners reads loginSp, and the fetches it starts need materialHisRef,
        // both set in initGUI.
        initGUI(rootView);
        setListners();
        return rootView;
    }

    private void initGUI(View rootView) {
        // Without this the fragment gets no onCreateOptionsMenu or onPrepareOptionsMenu calls, and
        // the search box is never wired.
        setHasOptionsMenu(true);
        recycleView = rootView.findViewById(R.id.returnable_mat_list);
        materialList = new ArrayList<>();
        materialAdapter = new InOutAdapter(getActivity(), materialList, "ret");
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        recycleView.setLayoutManager(layoutManager);
        recycleView.setAdapter(materialAdapter);
        // Source of BizId and locId for both database paths; a missing key falls back to the
        // empty-string default.
        loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        imgArrayList = new ArrayList<>();
        materialHisRef = PersistentDatabase.getDatabase().getReference("material/" + loginSp.getString("BizId", "") + "/sync");
    }

    private void setListners() {
        // Index of records for this business and location; each child is expected to carry a "p"
        // sync path.
        matInRef = PersistentDatabase.getDatabase().getReference("materialLoc/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("locId", "") + "/ret");
        // Only the last 100 children by key are delivered; when a newer child enters the window,
        // Firebase reports the oldest one through onChildRemoved.
        Query query = matInRef.limitToLast(100);
        // Detaches any earlier listener first, so a second call does not leave two listeners
        // adding the same records twice.
        if (matListner != null)
            query.removeEventListener(matListner);
        matListner = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                // A key that comes back after removal must be allowed in again, so it is cleared
                // from removedKeys before the fetch starts.
                removedKeys.remove(dataSnapshot.getKey());
                // Index children without "p" are ignored, since there is no path to fetch the full
                // record from.
                if (dataSnapshot.hasChild("p")) {
                    String syncPath = dataSnapshot.child("p").getValue(String.class);
                    getMaterialObject(syncPath, dataSnapshot.getKey(), true);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.hasChild("p")) {
                    String syncPath = dataSnapshot.child("p").getValue(String.class);
                    // isAdd false makes the fetch replace the existing entry in place; if the key
                    // is not already in the list, nothing is added.
                    getMaterialObject(syncPath, dataSnapshot.getKey(), false);
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // The key is recorded before the scan, so a fetch still in flight for it is
                // dropped when it returns.
                removedKeys.add(dataSnapshot.getKey());
                // Linear scan by key that stops at the first match; a key not in the list changes
                // nothing, but it stays in removedKeys.
                Iterator<Vehicle> it = materialList.iterator();
                while (it.hasNext()) {
                    Vehicle transfer = it.next();
                    if (transfer.getKey().equals(dataSnapshot.getKey())) {
                        it.remove();
                        recycleView.getAdapter().notifyDataSetChanged();
                        materialAdapter.changeVehicleListCopy(transfer, "REMOVE");
                        break;
                    }
                }
            }

            // Moves are ignored, so list order reflects when records were added, not their index
            // order.
            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

    }

    private void getMaterialObject(String syncPath, String key, final boolean isAdd) {
        // A single read, not a subscription; later edits to the record only arrive through
        // onChildChanged on the index.
        materialHisRef.child(syncPath).child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Any exception while reading a field lands in the catch, which logs it, so the
                // record is skipped without changing the list.
                try {
                    // A sync path with no record under this key is silently skipped.
                    if (dataSnapshot.exists()) {
                        Vehicle temp = new Vehicle();
                        temp.setKey(dataSnapshot.getKey());
                        temp.setSyncId(syncPath);
                        if (dataSnapshot.hasChild("a"))
                            temp.setAct(dataSnapshot.child("a").getValue(Integer.class));
                        if (dataSnapshot.hasChild("gpn"))
                            temp.setGpn(dataSnapshot.child("gpn").getValue(String.class));

                        // If both "in" and "out" exist, "out" wins because it is set last.
                        if (dataSnapshot.hasChild("in"))
                            temp.setRetType("in");

                        if (dataSnapshot.hasChild("out"))
                            temp.setRetType("out");
                        //for returnable transfer
                        if (dataSnapshot.child("to").hasChild("gvn"))
                            temp.setGivenTo(dataSnapshot.child("to").child("gvn").getValue(String.class));

                        // The sender name comes only from the first person, child "0", of fr/p.
                        if (dataSnapshot.child("fr").hasChild("p")) //from staff name
                            temp.setsNm(dataSnapshot.child("fr").child("p").child("0").child("nm").getValue(String.class));

                        if (dataSnapshot.child("fr").hasChild("nm"))
                            temp.setFrLoc(dataSnapshot.child("fr").child("nm").getValue(String.class));

                        // Read without a presence check; a missing "typ" leaves the type null.
                        temp.setType(dataSnapshot.child("typ").getValue(String.class));
                        if (dataSnapshot.child("fr").hasChild("delBy"))
                            temp.setDelBy(dataSnapshot.child("fr").child("delBy").getValue(String.class));

                        if (dataSnapshot.child("to").hasChild("p"))
                            temp.setrNm(dataSnapshot.child("to").child("p").child("0").child("nm").getValue(String.class));

                        if (dataSnapshot.hasChild("dt"))
                            temp.setDt(dataSnapshot.child("dt").getValue(Long.class));
                        //for empty transfer, also saving empty transfer date


                        if (dataSnapshot.hasChild("eDt"))
                            temp.seteDt(dataSnapshot.child("eDt").getValue(Long.class));

                        if (dataSnapshot.hasChild("rDt"))
                            temp.setRdt(dataSnapshot.child("rDt").getValue(Long.class));

                        //DC reference number


                        if (dataSnapshot.hasChild("inv"))
                            temp.setDc_no(dataSnapshot.child("inv").getValue(String.class));

                        // getValue on a missing to/nm child yields null, so toLoc is null when
                        // absent.
                        temp.setToLoc(dataSnapshot.child("to").child("nm").getValue(String.class));

                        imgArrayList = new ArrayList<>();
                        ArrayList<ImagePath> imageList = new ArrayList<>();
                        // Each img child becomes an ImagePath of its key and string value; imgList
                        // is only set when "img" exists.
                        if (dataSnapshot.hasChild("img")) {
                            DataSnapshot uriList = dataSnapshot.child("img");
                            for (DataSnapshot imgDs : uriList.getChildren()) {
                                imageList.add(new ImagePath(imgDs.getKey(), imgDs.getValue().toString()));
                            }
                            temp.setImgList(imageList);
                        }

                        // Fields under "ret" override the ones read above. For example, a record
                        // with both gpn and ret/gpn ends with the ret/gpn value. Both sNm and rNm
                        // are taken from ret/p/0.
                        if (dataSnapshot.hasChild("ret")) {
                            if (dataSnapshot.child("ret").hasChild("gpn"))
                                temp.setGpn(dataSnapshot.child("ret").child("gpn").getValue(String.class));

                            if (dataSnapshot.child("ret").hasChild("gvn"))
                                temp.setGivenTo(dataSnapshot.child("ret").child("gvn").getValue(String.class));

                            if (dataSnapshot.child("ret").hasChild("rmks"))
                                temp.setNote(dataSnapshot.child("ret").child("rmks").getValue(String.class));

                            if (dataSnapshot.child("ret").hasChild("p"))
                                temp.setsNm(dataSnapshot.child("ret").child("p").child("0").child("nm").getValue(String.class));

                            if (dataSnapshot.child("ret").hasChild("inv"))
                                temp.setDc_no(dataSnapshot.child("ret").child("inv").getValue(String.class));

                            if (dataSnapshot.child("ret").hasChild("delBy"))
                                temp.setDelBy(dataSnapshot.child("ret").child("delBy").getValue(String.class));

                            if (dataSnapshot.child("ret").hasChild("rmks"))
                                temp.setNote(dataSnapshot.child("ret").child("rmks").getValue(String.class));

                            if (dataSnapshot.child("ret").hasChild("p"))
                                temp.setrNm(dataSnapshot.child("ret").child("p").child("0").child("nm").getValue(String.class));


                            // Throws if ret/dt is missing, which lands in the catch and skips the
                            // whole record.
                            long rdt = Long.valueOf(dataSnapshot.child("ret").child("dt").getValue().toString());
                            // rDt is replaced only when rDate has a child keyed by that timestamp.
                            // For example, ret/dt 1234 with rDate/1234 present gives rdt 1234;
                            // otherwise any earlier rDt value stays.
                            if (dataSnapshot.child("rDate").hasChild("" + rdt)) {
                                temp.setRdt(rdt);


                            }


                            // Each person under ret/p becomes a Staff; "id" is optional, but a
                            // missing "nm" throws and skips the record.
                            List<Staff> staffList = new ArrayList<>();
                            for (DataSnapshot pData : dataSnapshot.child("ret").child("p").getChildren()) {
                                Staff pObject = new Staff();
                                if (pData.hasChild("id")) {
                                    pObject.setId(pData.child("id").getValue().toString());
                                }
                                pObject.setNm(pData.child("nm").getValue().toString());

                                staffList.add(pObject);
                            }
                            temp.setRetStaffArrayList(staffList);


                        }

                        // Picks whose people and remarks to read: "to" when retType is "in",
                        // otherwise "fr".
                        String targetKey = "";
                        if (temp.getRetType().equalsIgnoreCase("in"))
                            targetKey = "to";
                        else
                            targetKey = "fr";
                        List<Staff> staffList1 = new ArrayList<>();
                        for (DataSnapshot pData : dataSnapshot.child(targetKey).child("p").getChildren()) {
                            Staff pObject = new Staff();
                            if (pData.hasChild("id")) {
                                pObject.setId(pData.child("id").getValue().toString());
                            }
                            pObject.setNm(pData.child("nm").getValue().toString());

                            staffList1.add(pObject);
                        }
                        temp.setStaffArrayList(staffList1);


                        // Remark precedence: targetKey/rmks overrides ret/rmks set above. For
                        // example, with fr/rmks "A" and ret/rmks "B", the note becomes "A", unless
                        // typ is "ret", where the next block puts back "B".
                        if (dataSnapshot.child(targetKey).hasChild("rmks"))
                            temp.setNote(dataSnapshot.child(targetKey).child("rmks").getValue(String.class));

                        if (temp.getType().equals("ret")) {
                            if (dataSnapshot.child("ret").hasChild("rmks"))
                                temp.setNote(dataSnapshot.child("ret").child("rmks").getValue(String.class));
                        }


                        ArrayList<Material> material = new ArrayList<>();
                        // Each "mat" child becomes a Material; its "a" must be present, or the
                        // record is skipped through the catch.
                        for (DataSnapshot dsMaterial : dataSnapshot.child("mat").getChildren()) {
                            Material mat = new Material();
                            mat.setNm(dsMaterial.child("nm").getValue(String.class));
                            mat.setQty(dsMaterial.child("qty").getValue(String.class));
                            mat.setKey(dsMaterial.getKey());
                            boolean isReceived = false;
                            // An "a" of 2 or 5 sets alreadyReceived; any other value leaves it
                            // false.
                            if (dsMaterial.child("a").getValue(Integer.class).equals(2) ||
                                    dsMaterial.child("a").getValue(Integer.class).equals(5))
                                isReceived = true;
                            mat.setAlreadyReceived(isReceived);
                            mat.setA(dsMaterial.child("a").getValue(Integer.class));
                            // Every material carries the record-level "a" as its dc_status, not
                            // its own.
                            mat.setDc_status(dataSnapshot.child("a").getValue(Integer.class));
                            material.add(mat);
                        }
                        temp.setMaterialArrayList(material);
                        temp.setCustomFields(temp.getCustomFieldMap(dataSnapshot));


                        // The source id prefers fr/locId and falls back to fr/id; if neither
                        // exists, frId stays unset. The "to" side below follows the same rule.
                        if (dataSnapshot.child("fr").hasChild("locId")) {
                            temp.setFrId(dataSnapshot.child("fr").child("locId").getValue().toString());
                        } else {
                            if (dataSnapshot.child("fr").hasChild("id"))
                                temp.setFrId(dataSnapshot.child("fr").child("id").getValue().toString());
                        }
                        if (dataSnapshot.child("fr").hasChild("v"))
                            temp.setFrVendor(dataSnapshot.child("fr").child("v").getValue(Boolean.class));

                        if (dataSnapshot.child("to").hasChild("locId")) {
                            temp.setToId(dataSnapshot.child("to").child("locId").getValue().toString());
                        } else {
                            if (dataSnapshot.child("to").hasChild("id"))
                                temp.setToId(dataSnapshot.child("to").child("id").getValue().toString());
                        }
                        if (dataSnapshot.child("to").hasChild("v"))
                            temp.setToVendor(dataSnapshot.child("to").child("v").getValue(Boolean.class));
                        // Change path: the entry is replaced at the same index and the method
                        // returns, so a change never inserts a new row.
                        if (!isAdd) {
                            for (int i = 0; i < materialList.size(); i++) {
                                if (materialList.get(i).getKey().equals(temp.getKey())) {
                                    materialList.set(i, temp);
                                    materialAdapter.notifyDataSetChanged();
                                    materialAdapter.changeVehicleListCopy(temp, "CHANGE");
                                    break;
                                }
                            }
                            return;
                        }
                        // Checked only on the add path: a key removed while its fetch was pending
                        // is not added back.
                        if (removedKeys.contains(key))
                            return;
                        materialList.add(0, temp);
                        materialAdapter.notifyDataSetChanged();
                        materialAdapter.changeVehicleListCopy(temp, "ADD");
                    }
                } catch (Exception e) {
                    // Logs with the key, so a skipped record can be traced to its index entry.
                    Log.e("ReturnableFrag", "Could not read material record " + key, e);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

    }

    /**
     * Forwards the Uri to mListener only when one is set; nothing in this class assigns it.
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ret_menu, menu);

        // Kept in a field so addSearchViewQueryListener can reach the action view later, from
        // onPrepareOptionsMenu.
        MenuItem searchItem = menu.findItem(R.id.action_in_search);
        this.searchItem = searchItem;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Wires the toolbar search view to the adapter's filter. Both typing and submitting run the
     * same filter, so results update on each keystroke.
     */
    private void addSearchViewQueryListener() {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Lets the expanded search view use the full toolbar width instead of its default cap.
        searchView.setMaxWidth(Integer.MAX_VALUE);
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
        // Runs on every menu preparation, setting a fresh query listener each time; this relies on
        // searchItem from onCreateOptionsMenu.
        addSearchViewQueryListener();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // matInRef is null if setListners never ran, so the guard avoids a null dereference on
        // early destroy.
        if (matInRef != null)
            matInRef.removeEventListener(matListner);
    }

    @Override
    public void fragmentBecameVisible() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed to the adapter, which started the activities this fragment receives
        // results for.
        materialAdapter.onActivityResult(requestCode, resultCode,data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws rows on return, so adapter state changed while paused is shown.
        materialAdapter.notifyDataSetChanged();
    }

    /**
     * Callback a host can implement to receive the Uri passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

/*
 * Shows the open incoming couriers for the logged-in business and group in a list, kept live by a
 * Realtime Database child listener. Entries are added only while their "pu" value is "f". Changed
 * entries replace the matching list item, and entries are dropped when "pu" becomes "t" or the
 * node is removed. For entries with an "id" child, push tokens are fetched asynchronously from the
 * cast node keyed by mobile number. The options menu filters the list through the adapter and
 * shows an add action only when the "cou" preference is set. The listener is attached in
 * onCreateView and detached in onDestroyView.
 */
package versionx.entryTools.Fragments.Courier;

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
import android.widget.Toast;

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
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;

import versionx.entryTools.Activity.Courier.AddInCourierActivity;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.Courier;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.CourierListAdapter;

public class CourierFragment extends Fragment {

    RecyclerView rv_Courier;
    /**
     * The list is shared with courierListAdapter. Every listener callback changes it and then
     * calls customDatasetChanged.
     */
    ArrayList<Courier> adapterArrayList;
    CourierListAdapter courierListAdapter;
    SharedPreferences loginSp;
    String bizKey,grpKey;
    MenuItem send_COurier_Notification;
    private OnFragmentInteractionListener mListener;
    /**
     * The listener and its reference are kept so that getCourierHistory and onDestroyView can
     * detach the listener.
     */
    private ChildEventListener courierListener;
    private DatabaseReference courierRef;

    public CourierFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_courier, container, false);
        loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        bizKey = loginSp.getString("BizId", "");
        grpKey = loginSp.getString("GroupId", "");
        // init must run before getCourierHistory, because the listener callbacks write to
        // adapterArrayList and courierListAdapter, which init creates.
        init(view);

        getCourierHistory();

        return view;
    }
    private void init(View view) {
        adapterArrayList=new ArrayList<>();
        rv_Courier=view.findViewById(R.id.rv_Courier);
        LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        courierListAdapter = new CourierListAdapter(adapterArrayList, getActivity());
        rv_Courier.setAdapter(courierListAdapter);
        rv_Courier.setLayoutManager(layoutManager);
    }

    private void getCourierHistory() {
        CommonMethods.getOnlyMonth(System.currentTimeMillis());
        courierRef = PersistentDatabase.getDatabase().getReference().child("courier/"+ bizKey +"/"+ grpKey +"/open/in/");
        // Detaches any listener from an earlier call so the same child events are not delivered
        // twice and items are not duplicated in the list.
        if (courierListener!=null)
        {
            courierRef.removeEventListener(courierListener);
        }
        courierListener = courierRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Only entries with "pu" equal to "f" are shown when they are added; any other
                // value is ignored here.
                if (dataSnapshot.exists() && dataSnapshot.child("pu").getValue().equals("f"))
                {
                    Courier courier = dataSnapshot.getValue(Courier.class);
                    courier.setId(dataSnapshot.getKey());
                    if (dataSnapshot.hasChild("rcvr")){
                        courier.setRcvrId(dataSnapshot.child("rcvr").child("id").getValue(String.class));
                        courier.setRcvrNm(dataSnapshot.child("rcvr").child("val").getValue(String.class));
                    }
                    // Each new entry is inserted at index 0, so the most recently delivered entry
                    // appears at the top.
                    adapterArrayList.add(0,courier);
                    courierListAdapter.customDatasetChanged();
                    // STId is true only when a non-null "id" child exists, and only then is a
                    // token lookup made.
                    if (dataSnapshot.hasChild("id") && dataSnapshot.child("id").getValue()!=null) {
                        courier.setSTId(true);
                    }
                    else {
                        courier.setSTId(false);
                    }
                    if (courier.getMob() != null){
                        if (courier.isSTId()) {
                            // The token path groups numbers by the first four characters of the
                            // mobile number, so getMob() needs at least four characters. The token
                            // is set later on the courier object already in the list.
                            DatabaseReference tokenRef = PersistentDatabase.getDatabase().getReference().child("cast/" + courier.getMob().substring(0, 4) + "/" + courier.getMob() + "/ntfy");
                            // keepSynced keeps this path cached and refreshed locally, so later
                            // single reads can be answered from the local copy.
                            tokenRef.keepSynced(true);
                            tokenRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists())
                                        courier.setToken(CommonMethods.getAllTokens(snapshot));
                                }
                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                }
                            });
                        }
                    }
                }
            }
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                // Builds a fresh Courier from the changed data, with the same receiver and STId
                // handling as onChildAdded, before deciding whether to replace or remove the item.
                if (dataSnapshot.exists() && dataSnapshot.child("pu").getValue().equals("f") || dataSnapshot.child("pu").getValue().equals("t")){
                    Courier courier = dataSnapshot.getValue(Courier.class);
                    courier.setId(dataSnapshot.getKey());
                    if (dataSnapshot.hasChild("rcvr")){
                        courier.setRcvrId(dataSnapshot.child("rcvr").child("id").getValue(String.class));
                        courier.setRcvrNm(dataSnapshot.child("rcvr").child("val").getValue(String.class));
                    }
                    if (dataSnapshot.hasChild("id") && dataSnapshot.child("id").getValue() != null) {
                        courier.setSTId(true);
                    } else {
                        courier.setSTId(false);
                    }
                    if (courier.getMob() != null) {

                        if (courier.isSTId()) {
                            DatabaseReference tokenRef = PersistentDatabase.getDatabase().getReference().child("cast/" + courier.getMob().substring(0, 4) + "/" + courier.getMob() + "/ntfy");
                            tokenRef.keepSynced(true);
                            tokenRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists())
                                        courier.setToken(CommonMethods.getAllTokens(snapshot));
                                }
                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                }
                            });
                        }
                    }
                    // The list item is replaced only when the change includes "sDt", "dest" or
                    // "img". Both branches below do the same thing: swap in the rebuilt courier at
                    // the index whose id matches the key.
                    if (dataSnapshot.hasChild("sDt") || dataSnapshot.hasChild("dest")
                            ||dataSnapshot.hasChild("img")) {
                        for (int i = 0; i < adapterArrayList.size(); i++) {
                            if (dataSnapshot.getKey().equals(adapterArrayList.get(i).getId()) && !dataSnapshot.hasChild("dest")) {
                                adapterArrayList.set(i,courier);
                                courierListAdapter.customDatasetChanged();

                            }
                            if (dataSnapshot.getKey().equals(adapterArrayList.get(i).getId()) && dataSnapshot.hasChild("dest")) {
                                adapterArrayList.set(i,courier);
                                courierListAdapter.customDatasetChanged();

                            }

                        }
                    }
                    // Once "pu" is "t", the entry leaves the list. The iterator's remove avoids a
                    // ConcurrentModificationException while looping. This runs after any
                    // replacement above, so a replaced item is still removed.
                    if (dataSnapshot.exists() && dataSnapshot.child("pu").getValue().equals("t")) {
                        Courier couriers = dataSnapshot.getValue(Courier.class);
                        couriers.setId(dataSnapshot.getKey());
                        Iterator<Courier> iterator = adapterArrayList.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().getId().equals(dataSnapshot.getKey())) {
                                iterator.remove();
                                courierListAdapter.customDatasetChanged();

                            }
                        }

                    }
                }
            }
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // Removes by key. The Courier built just above is not used for the match.
                if (dataSnapshot.exists()) {
                    Courier couriers = dataSnapshot.getValue(Courier.class);
                    couriers.setId(dataSnapshot.getKey());

                    Iterator<Courier> iterator = adapterArrayList.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().getId().equals(dataSnapshot.getKey())) {
                            iterator.remove();
                            courierListAdapter.customDatasetChanged();

                        }
                    }

                }

            }
            // Child order changes are ignored, and the list keeps its insertion order.
            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // The toast is shown only while the fragment is attached, because getActivity()
                // returns null after detach.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cou_menu, menu);
        // The send-notification action is always hidden in this fragment.
        send_COurier_Notification = menu.findItem(R.id.action_courier_SendNotification);
        send_COurier_Notification.setVisible(false);
        // The add action is visible only when the "cou" preference is true, and it defaults to
        // hidden.
        menu.findItem(R.id.action_courier_add).setVisible(loginSp.getBoolean("cou", false));

        MenuItem searchMenuItem = menu.findItem(R.id.action_courier_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setMaxWidth(600);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);

        // Submit and text change both filter on the trimmed text, so the list narrows while the
        // user types.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                String serchedWord = query.trim();
                courierListAdapter.getFilter().filter(serchedWord);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                String serchedWord = newText.trim();
                courierListAdapter.getFilter().filter(serchedWord);
                return true;
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_courier_add)
        {
            startActivity(new Intent(getActivity(), AddInCourierActivity.class));
        }
        // Returns the result of super, so the add action does not consume the event.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Detaching here stops callbacks from changing the list and adapter after the view is
        // gone. Both checks are needed because the listener may never have been attached.
        if (courierListener!=null)
        {
            if (courierRef != null) {
                courierRef.removeEventListener(courierListener);
            }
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

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }
}

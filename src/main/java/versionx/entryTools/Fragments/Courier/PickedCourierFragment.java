/*
 * Shows a live, searchable list of courier entries that have been picked up. It reads from the
 * Firebase path courier/<biz>/<group>/open/in, keeping only children whose "pu" value equals "t".
 * onCreateView reads the business and group keys from the "LoginSp" preferences, builds the
 * RecyclerView and adapter in init, then attaches a child listener in getCourierHistory. The
 * listener adds, replaces or drops entries in adapterArrayList and tells the adapter after each
 * edit, while the options menu feeds search text to the adapter's filter. The listener is detached
 * in onDestroyView.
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
import android.view.WindowManager;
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

import java.util.ArrayList;
import java.util.Iterator;

import versionx.entryTools.Activity.Courier.AddInCourierActivity;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.Courier;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.CourierListAdapter;

public class PickedCourierFragment extends Fragment {
    private DatabaseReference courierRef;
    private ChildEventListener courierListener;
    SharedPreferences loginSp;
    String bizKey, grpKey;
    /**
     * adapterArrayList is the list handed to CourierListAdapter; the Firebase callbacks edit it in
     * place and then call customDatasetChanged so the adapter redraws.
     */
    ArrayList<Courier> allCourierList, adapterArrayList;
    boolean isPickedListSelected = false;
    CourierListAdapter courierListAdapter;
    RecyclerView rv_Courier;


    public PickedCourierFragment() {
        // Required empty public constructor
    }

    public static PickedCourierFragment newInstance(String param1, String param2) {
        PickedCourierFragment fragment = new PickedCourierFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    MenuItem send_COurier_Notification;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu is not called for this fragment, and the search
        // and add items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_courier_history, container, false);
        // The keys must be read before getCourierHistory runs, because they become part of the
        // database path.
        loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        bizKey = loginSp.getString("BizId", "");
        grpKey = loginSp.getString("GroupId", "");

        // Keeps the soft keyboard hidden when the list opens, until the user taps the search
        // field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        init(view);
        // init must run first: the listener's callbacks write into adapterArrayList and call
        // courierListAdapter, both of which init creates.
        getCourierHistory();

        return view;

    }

    private void init(View view) {
        adapterArrayList = new ArrayList<>();
        allCourierList = new ArrayList<>();
        rv_Courier = view.findViewById(R.id.rv_Courier);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        courierListAdapter = new CourierListAdapter(adapterArrayList, getActivity());
        rv_Courier.setAdapter(courierListAdapter);
        rv_Courier.setLayoutManager(manager);
    }

    private void getCourierHistory() {
        CommonMethods.getOnlyMonth(System.currentTimeMillis());
        courierRef = PersistentDatabase.getDatabase().getReference("courier/" + bizKey + "/" + grpKey + "/open/in/");
        // Detaching any earlier listener before attaching a new one keeps a second call from
        // delivering every child twice.
        if (courierListener != null)
            courierRef.removeEventListener(courierListener);

        // Only couriers that have been picked up
        courierListener = courierRef.orderByChild("pu").equalTo("t").addChildEventListener(new ChildEventListener() {
            // Each match is inserted at index 0, so the last child delivered shows first. For
            // example, children delivered as A, B, C end up listed as C, B, A. The receiver id and
            // name are copied from the nested rcvr node's "id" and "val" children.
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()) {
                    Courier courier = dataSnapshot.getValue(Courier.class);
                    courier.setId(dataSnapshot.getKey());

                    if (dataSnapshot.hasChild("rcvr")) {
                        courier.setRcvrId(dataSnapshot.child("rcvr").child("id").getValue(String.class));
                        courier.setRcvrNm(dataSnapshot.child("rcvr").child("val").getValue(String.class));
                    }
                    adapterArrayList.add(0, courier);
                    courierListAdapter.customDatasetChanged();
                }

            }

            // When "pu" reads "f", every list entry with the same key is removed. Otherwise the
            // entry with that key is overwritten where it sits. For example, a changed child whose
            // entry is at index 2 stays at index 2 with its new values.
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()) {
                    Courier courier = dataSnapshot.getValue(Courier.class);
                    courier.setId(dataSnapshot.getKey());

                    if (dataSnapshot.hasChild("rcvr")) {
                        courier.setRcvrId(dataSnapshot.child("rcvr").child("id").getValue(String.class));
                        courier.setRcvrNm(dataSnapshot.child("rcvr").child("val").getValue(String.class));
                    }

                    if (dataSnapshot.exists()) {
                        if (dataSnapshot.child("pu").getValue().equals("f")) {
                            Courier courier1 = dataSnapshot.getValue(Courier.class);
                            courier1.setId(dataSnapshot.getKey());
                            // Removing through the iterator rather than the list avoids a
                            // ConcurrentModificationException while the loop is still walking the
                            // list.
                            for (Iterator<Courier> iterator = adapterArrayList.iterator(); iterator.hasNext(); ) {
                                Courier courier2 = iterator.next();
                                if (courier2.getId().equals(dataSnapshot.getKey())) {
                                    // Remove the current element from the iterator and the list.
                                    iterator.remove();

                                    courierListAdapter.customDatasetChanged();
                                }
                            }

                        } else {
                            // Uses set rather than remove-and-add so the edited courier keeps its
                            // place on screen; a key not yet in the list is not added here.
                            for (int i = 0; i < adapterArrayList.size(); i++) {
                                if (adapterArrayList.get(i).getId().equals(dataSnapshot.getKey())) {
                                    adapterArrayList.set(i, courier);
                                    courierListAdapter.customDatasetChanged();
                                }
                            }
                        }
                    }
                }

            }

            // For a query listener, Firebase calls this both when a child is deleted and when it
            // stops matching pu == "t". Each list entry with that key is dropped.
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Courier courier1 = dataSnapshot.getValue(Courier.class);
                courier1.setId(dataSnapshot.getKey());
                for (Iterator<Courier> iterator = adapterArrayList.iterator(); iterator.hasNext(); ) {
                    Courier courier2 = iterator.next();
                    if (courier2.getId().equals(dataSnapshot.getKey())) {
                        // Remove the current element from the iterator and the list.
                        iterator.remove();

                        courierListAdapter.customDatasetChanged();
                    }
                }
            }

            // Moves are ignored, so entries keep the order in which onChildAdded inserted them.
            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // The error can arrive after the fragment has left its activity, when getActivity
                // returns null and a Toast has no context.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    /**
     * The notification item is hidden in every case. The add item is shown only when the "cou"
     * preference is true, and it defaults to hidden when that preference is absent.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cou_menu, menu);
        send_COurier_Notification = menu.findItem(R.id.action_courier_SendNotification);
        send_COurier_Notification.setVisible(false);

        MenuItem editItem = menu.findItem(R.id.action_courier_add);
        editItem.setVisible(loginSp.getBoolean("cou", false));
        if (isPickedListSelected) {
            send_COurier_Notification.setVisible(false);
        }

        MenuItem myActionMenuItem = menu.findItem(R.id.action_courier_search);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);
        searchView.setMaxWidth(600);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);
        // Both submitting and each keystroke trim the text and pass it to the adapter's filter, so
        // the list narrows as the user types. Returning true marks the event as handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                query = query.trim();
                courierListAdapter.getFilter().filter(query);
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                newText = newText.trim();
                courierListAdapter.getFilter().filter(newText);
                return true;
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Opens AddInCourierActivity. A courier created there shows up here only once its "pu"
        // value is "t", through onChildAdded.
        if (id == R.id.action_courier_add) {
            startActivity(new Intent(getActivity(), AddInCourierActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaching here stops Firebase callbacks from writing into the list and adapter after the
     * view that shows them is gone. The null check covers a view destroyed before
     * getCourierHistory ran.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (courierListener != null && courierRef != null)
            courierRef.removeEventListener(courierListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

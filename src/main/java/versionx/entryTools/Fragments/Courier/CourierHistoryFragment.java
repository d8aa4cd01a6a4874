/*
 * Shows the open incoming couriers for the business and group saved in LoginSp as a live list, fed
 * by a Firebase child listener on the last 20 entries under that group's path. Each entry becomes
 * a Courier and may get notification tokens from a cast node. Every parsed entry is kept in
 * allCourierList, and only those whose pu is "f" go into adapterArrayList, which backs the
 * adapter. The options menu filters the list, opens the add screen, or, after confirmation, posts
 * FCM requests for eligible listed couriers. The listener is attached in onCreateView and detached
 * in onDestroyView.
 */
package versionx.entryTools.Fragments.Courier;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import org.json.JSONArray;
import org.json.JSONObject;

import versionx.entryTools.Activity.Courier.AddInCourierActivity;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.Courier;
import versionx.entryTools.Networking.NetworkingApiConnect;
import versionx.entryTools.R;
import versionx.entryTools.Utils.BaseUrls;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.Utils.Global;
import versionx.entryTools.adapter.CourierListAdapter;

public class CourierHistoryFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private DatabaseReference courierRef;
    /**
     * Read from LoginSp in onCreateView, defaulting to an empty string when a preference is
     * missing; together they build the courier database path.
     */
    String bizKey,grpKey;
    RecyclerView rv_Courier;
    CourierListAdapter courierListAdapter;
    /**
     * The same list instance is handed to the adapter in init, so it is changed in place and every
     * change is followed by customDatasetChanged.
     */
    ArrayList<Courier> adapterArrayList;
    /**
     * Holds every parsed entry, picked or not, newest first, and is kept in step by the changed
     * and removed callbacks.
     */
    ArrayList<Courier> allCourierList;
    MenuItem send_COurier_Notification;
    SharedPreferences loginSp;
    /**
     * When true, onCreateOptionsMenu hides the send-notification item.
     */
    boolean isPickedListSelected=false;
    /**
     * Kept so the listener can be detached before a new one is added and again when the view is
     * destroyed.
     */
    private ChildEventListener courierListener;

    public CourierHistoryFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked, so the search, add and notify
        // items would not appear.
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_courier_history, container, false);
        // The keys must be read before getCourierHistory runs, because the query path is built
        // from them.
        loginSp=getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
        bizKey = loginSp.getString("BizId","");
        grpKey = loginSp.getString("GroupId","");

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        init(view);
        // Runs after init because the listener callbacks write into the lists and the adapter that
        // init creates.
        getCourierHistory();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void init (View v){
        adapterArrayList=new ArrayList<>();
        allCourierList=new ArrayList<>();
        rv_Courier=v.findViewById(R.id.rv_Courier);
        LinearLayoutManager mLayout=new LinearLayoutManager(getActivity());
        mLayout.setOrientation(LinearLayoutManager.VERTICAL);
        // The adapter keeps a reference to adapterArrayList rather than a snapshot, which is why
        // the callbacks mutate that list directly.
        courierListAdapter=new CourierListAdapter(adapterArrayList,getActivity());
        rv_Courier.setAdapter(courierListAdapter);
        rv_Courier.setLayoutManager(mLayout);

    }
    private void getCourierHistory() {
        CommonMethods.getOnlyMonth(System.currentTimeMillis());
        // For bizKey "B1" and grpKey "G1" the listened path is courier/B1/G1/open/in/.
        courierRef= PersistentDatabase.getDatabase().getReference("courier/"+bizKey+"/"+grpKey+"/open/in/");
        if (courierListener != null) {
                courierRef.removeEventListener(courierListener);
            }
        // limitToLast(20) first delivers onChildAdded for up to 20 existing children in ascending
        // key order, then for new ones. When a newer child pushes an entry out of the window,
        // onChildRemoved fires for the oldest one.
        courierListener =courierRef.limitToLast(20).addChildEventListener(new ChildEventListener()
        {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
                if(dataSnapshot.exists()) {
                    // getValue fills the flat fields. The nested rcvr object's id and val are
                    // copied by hand into the receiver fields.
                    Courier courier = dataSnapshot.getValue(Courier.class);
                    if(dataSnapshot.hasChild("rcvr")) {
                        courier.setRcvrId(dataSnapshot.child("rcvr").child("id").getValue(String.class));
                        courier.setRcvrNm(dataSnapshot.child("rcvr").child("val").getValue(String.class));
                    }
                    courier.setId(dataSnapshot.getKey());
                    // STId is true only when the entry has an id child with a non-null value, and
                    // only then are tokens looked up.
                    if (!(dataSnapshot.hasChild("id")  && dataSnapshot.child("id").getValue() != null)) {
                        courier.setSTId(false);
                    }else{
                        courier.setSTId(true);
                    }
                    try {
                        if (courier.getMob() != null && courier.isSTId()){
                            // The cast path is bucketed by the first four characters of the
                            // mobile, so "9876543210" reads cast/9876/9876543210/ntfy. A mobile
                            // shorter than four characters throws, and the catch below then skips
                            // adding the entry to both lists.
                            final DatabaseReference castRef=  PersistentDatabase.getDatabase().getReference("cast/"+courier.getMob().substring(0,4)+"/"+courier.getMob()+"/ntfy");
                            // keepSynced keeps this node cached locally so later reads can be
                            // served from the local copy.
                            castRef.keepSynced(true);
                            castRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // This runs after the entry is already in the lists, so tokens
                                    // land later on the same Courier instance. Until then getToken
                                    // stays null and sendNotificationToAll skips that courier.
                                    if (dataSnapshot.exists())
                                        courier.setToken(CommonMethods.getAllTokens(dataSnapshot));
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                        }
                        // Inserting at index 0 reverses the ascending arrival order, so the newest
                        // courier is shown first. A null pu throws here and is swallowed, leaving
                        // the entry out of both lists.
                        if (courier.getPu().equals("f")) {
                            adapterArrayList.add(0, courier);
                            courierListAdapter.customDatasetChanged();
                        }
                        allCourierList.add(0, courier);
                    }catch(Exception e){

                    }
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
                // A fresh Courier replaces the stored one, so any tokens fetched earlier are
                // dropped and fetched again below.
                final Courier courier=dataSnapshot.getValue(Courier.class);
                courier.setId(dataSnapshot.getKey());
                if(dataSnapshot.hasChild("rcvr")) {
                    courier.setRcvrId(dataSnapshot.child("rcvr").child("id").getValue(String.class));
                    courier.setRcvrNm(dataSnapshot.child("rcvr").child("val").getValue(String.class));
                }
                if (!(dataSnapshot.hasChild("id")  && dataSnapshot.child("id").getValue() != null)) {
                    courier.setSTId(false);
                }else{
                    courier.setSTId(true);
                }

                try {
                    if (courier.getMob() != null && courier.isSTId()){
                        final DatabaseReference castRef=  PersistentDatabase.getDatabase().getReference("cast/"+courier.getMob().substring(0,4)+"/"+courier.getMob()+"/ntfy");
                        castRef.keepSynced(true);
                        castRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists())
                                    courier.setToken(CommonMethods.getAllTokens(dataSnapshot));
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                    }
                    // Both inner branches do the same replacement. Together they replace the
                    // listed item with the matching key whenever the change carries sDt, dest or
                    // img.
                    if ((dataSnapshot.hasChild("sDt")||dataSnapshot.hasChild("dest")||dataSnapshot.hasChild("img"))) {
                        for (int i = 0; i < adapterArrayList.size(); i++) {
                            if (dataSnapshot.getKey().equals(adapterArrayList.get(i).getId())&&!dataSnapshot.hasChild("dest")){
                                adapterArrayList.set(i,courier);
                                courierListAdapter.customDatasetChanged();
                            }
                            if (dataSnapshot.getKey().equals(adapterArrayList.get(i).getId())&&dataSnapshot.hasChild("dest")){
                                adapterArrayList.set(i,courier);
                                courierListAdapter.customDatasetChanged();
                            }
                        }
                    }
                    // The check reads the stored item, which may be the one just replaced above.
                    // Going through the iterator lets entries be removed while looping without a
                    // ConcurrentModificationException.
                    for (Iterator<Courier> iterator = adapterArrayList.iterator(); iterator.hasNext(); ) {
                        Courier parameter = iterator.next();
                        if (parameter.getId().equals(dataSnapshot.getKey())&&(parameter.isConfirm() || parameter.isUndo() || dataSnapshot.hasChild("pt"))) {
                            iterator.remove();
                            courierListAdapter.customDatasetChanged();
                        }
                    }

                    // The full list always takes the new object, whatever fields changed.
                    for (int i=0;i<allCourierList.size();i++){
                        if (allCourierList.get(i).getId().equals(dataSnapshot.getKey())){
                            allCourierList.set(i,courier);
                            courierListAdapter.customDatasetChanged();
                        }
                    }
                }catch(Exception e){
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // Only the key is used here. Matching is by id against both lists.
                Courier courier=dataSnapshot.getValue(Courier.class);
                courier.setId(dataSnapshot.getKey());

                for (Iterator<Courier> iterator = adapterArrayList.iterator(); iterator.hasNext(); ) {
                    Courier parameter = iterator.next();
                    if (parameter.getId().equals(dataSnapshot.getKey())) {
                        iterator.remove();
                        courierListAdapter.customDatasetChanged();
                    }
                }

                // After remove(i) the next element shifts into index i and is skipped, which is
                // harmless while keys are unique.
                for (int i=0;i<allCourierList.size();i++){
                    if (allCourierList.get(i).getId().equals(dataSnapshot.getKey())){
                        allCourierList.remove(i);
                        courierListAdapter.customDatasetChanged();
                    }
                }
            }
            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // The toast is shown only while the fragment is attached, because getActivity
                // returns null otherwise.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Contract for a host that returns an InputMethodManager. Nothing in this file calls it.
     */
    public interface OnFragmentInteractionListener {
        InputMethodManager onFragmentInteraction();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cou_menu, menu);
        send_COurier_Notification=menu.findItem(R.id.action_courier_SendNotification);
        send_COurier_Notification.setVisible(true);
        menu.findItem(R.id.action_courier_add).setVisible(true);
        // The send item is shown by default and hidden only when the picked-list flag is set.
        if (isPickedListSelected){
            send_COurier_Notification.setVisible(false);
        }
        MenuItem searchItem=menu.findItem(R.id.action_courier_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The search view is capped at 600 pixels wide and starts collapsed to an icon.
        searchView.setMaxWidth(600);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                String query=s.trim();
                // Submit and every keystroke both pass the trimmed query to the adapter's filter,
                // so the list narrows as the user types.
                courierListAdapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                String query=s.trim();
                courierListAdapter.getFilter().filter(query);
                return true;
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_courier_SendNotification:
                // The confirmation dialog appears only when the list is non-empty and the internet
                // check passes. Otherwise the check is repeated to choose between the no-internet
                // and the nothing-to-send toast.
                if (adapterArrayList.size()!=0 && CommonMethods.isInternetWorking(getActivity())){
                    final AlertDialog.Builder alert=new AlertDialog.Builder(getContext());
                    alert.setMessage("Are you sure ?").setCancelable(false);
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendNotificationToAll();
                            alert.setCancelable(false);
                            dialog.dismiss();
                        }
                    });
                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog=alert.create();
                    alertDialog.setTitle("Alert....!");
                    alertDialog.show();
                }else {
                    if(!CommonMethods.isInternetWorking(getActivity())){
                        Toast.makeText(getContext(), Global.NO_INTERNET_MSG, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(getContext(), "No items to send notification..", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.action_courier_add:
                Intent start_AddInCourierActivity=new Intent(getActivity(),AddInCourierActivity.class);
                startActivity(start_AddInCourierActivity);
                break;
        }
        // The superclass result is returned even when this method has already handled the item.
        return super.onOptionsItemSelected(item);
    }
    private void sendNotificationToAll(){
        // A courier is notified only if it has tokens, is not dest, and either has nDt 0 (never
        // notified) or gets a negative getDaysDifference(now, nDt). For example, nDt 0 with tokens
        // and dest false is sent.
        for (int i=0;i<adapterArrayList.size();i++){
            long alertTime =System.currentTimeMillis();
            long notifiedTime=adapterArrayList.get(i).getnDt();
            int diffInDays=CommonMethods.getDaysDifference(alertTime,notifiedTime);
            if (adapterArrayList.get(i).getToken()!=null) {
                if ((adapterArrayList.get(i).getnDt() == 0|| diffInDays<0) && !adapterArrayList.get(i).isDest()) {
                    sendNotification(adapterArrayList.get(i).getToken(), adapterArrayList.get(i).getId(), adapterArrayList.get(i).getImg() != null);
                }
            }
        }
    }
    private void sendNotification(ArrayList<String> tokens,String his_Key,boolean isImage){
        // Two POSTs go out per courier. The second reuses dataParams, so it carries the same
        // registration_ids, data and priority plus the notification block.
        JSONObject dataParams=new JSONObject();
        JSONObject notificationParam=new JSONObject();
        try {
            JSONObject dataJsonIn=new JSONObject();
            dataJsonIn.put("typ","Courier");
            dataJsonIn.put("BizId",loginSp.getString("BizId",""));
            dataJsonIn.put("GrpId",loginSp.getString("GroupId",""));
            dataJsonIn.put("cDt",System.currentTimeMillis());
            dataJsonIn.put("his_Key",his_Key);
            dataJsonIn.put("img",isImage);
            dataJsonIn.put("value","arrived");
            dataJsonIn.put("tvMsg","You got a mail !");
            // Each token in the list becomes one registration_ids entry in the JSON array.
            dataParams.put("registration_ids",new JSONArray(tokens));
            dataParams.put("data",dataJsonIn);
            dataParams.put("priority","high");
            //for data messages
            NetworkingApiConnect networkingApiConnect=new NetworkingApiConnect(getActivity(), BaseUrls.FCM_URL, "post", dataParams.toString(), "Sending Notification..", "Notification",15000);
            networkingApiConnect.execute();

            //for notification messages
            notificationParam.put("title","Courier Message.");
            notificationParam.put("text","You've received a courier!");
            notificationParam.put("color","#1C1C1C");
            notificationParam.put("sound","default");
            notificationParam.put("icon","notification_icon");
            notificationParam.put("click_action","versionx.app.Home_Activity");
            // The notification block is added only after the data-only request has been serialized
            // and executed, so the first request never includes it.
            dataParams.put("notification",notificationParam);

            NetworkingApiConnect notification=new NetworkingApiConnect(getActivity(), BaseUrls.FCM_URL, "post",  dataParams.toString(), "Sending Notification..", "Notification",15000);
            notification.execute();
        }catch (Exception e){

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both null checks cover a view destroyed before getCourierHistory attached anything.
        // Detaching stops callbacks from updating the adapter after its view is gone.
        if (courierListener!=null&&courierRef!=null)
            courierRef.removeEventListener(courierListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}

/*
 * Shows a live list of key log entries from the secondary Firebase database, read from
 * keys/log/<BizId>/<GroupId>/<id>, where the two IDs come from the "LoginSp" preferences and id is
 * what CommonMethods.getOnlyMonth returns for the current time. onCreateView loads the IDs and
 * then calls initGUI, which builds the path and attaches a child-event listener. The listener
 * edits keysModelArrayList, which the KeysListAdapter also holds. Children with no "in" child are
 * added at the top, and children that gain "in" or are deleted are dropped. onDestroyView detaches
 * the listener again.
 */
package versionx.entryTools.Fragments.Keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.Iterator;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.KeysModel;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.KeysListAdapter;

public class KeysLogFragment extends Fragment {

    RecyclerView rv_key_List_rv;
    SharedPreferences loginSp;
    private KeysListAdapter adapter;
    private DatabaseReference dRef;
    String bizKey, grpKey;
    /**
     * The same list object is given to the adapter, so every change made by the listener must be
     * followed by notifyDataSetChanged.
     */
    ArrayList<KeysModel> keysModelArrayList;

    /**
     * Keeps the handle returned by addChildEventListener so that exact listener can later be
     * passed to removeEventListener.
     */
    private ChildEventListener childEventListene;


    public KeysLogFragment() {
        // Required empty public constructor
    }



    /**
     * Both parameters are ignored and the arguments bundle stays empty.
     */
    public static KeysLogFragment newInstance(String param1, String param2) {
        KeysLogFragment fragment = new KeysLogFragment();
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
        View rootView = inflater.inflate(R.layout.fragment_keys_log, container, false);

        // Must run before initGUI because the database path is built from bizKey and grpKey. A
        // missing key becomes an empty path segment.
        loginSp = getActivity().getSharedPreferences("LoginSp",Context.MODE_PRIVATE);
        bizKey = loginSp.getString("BizId","");
        grpKey = loginSp.getString("GroupId","");

        initGUI(rootView);

        return rootView;
    }

    private void initGUI(final View rootView){

        long id = CommonMethods.getOnlyMonth(System.currentTimeMillis());
        keysModelArrayList =new ArrayList<KeysModel>();
        rv_key_List_rv = (RecyclerView)rootView.findViewById(R.id.rv_key_List_rv);
        rv_key_List_rv.setHasFixedSize(true);

        // For example, with BizId "b1" and GroupId "g1" the path is "keys/log/b1/g1/" followed by
        // id.
        dRef = PersistentDatabase.getSecondaryDatabase().getReference().child("keys/log/"+bizKey+"/"+grpKey+"/"+id);

        if(childEventListene!=null)
            dRef.removeEventListener(childEventListene);

        childEventListene = dRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {


                // Firebase calls onChildAdded once for each child already present when the
                // listener attaches, then once for each new child. Only entries without an "in"
                // child are listed.
                if(dataSnapshot.exists() && !dataSnapshot.hasChild("in")){

                    KeysModel keysModel = dataSnapshot.getValue(KeysModel.class);
                    keysModel.setId(dataSnapshot.getKey());
                    // Concatenating with "" turns a missing outSt value into the text "null", not
                    // a null reference.
                    keysModel.setOutStNm(dataSnapshot.child("outSt").child("nm").getValue()+"");
                    keysModel.setOutStId(dataSnapshot.child("outSt").child("id").getValue()+"");


                    // Inserting at index 0 puts each later-delivered child above the earlier ones.
                    keysModelArrayList.add(0,keysModel);
                    adapter.notifyDataSetChanged();

                }



            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // An entry that now has an "in" child is taken out of the list by matching its key
                // against the stored id.
                if(dataSnapshot.exists() && dataSnapshot.hasChild("in")){
                    System.out.println(dataSnapshot.getValue());
                    for(int i=0;i<keysModelArrayList.size();i++)
                    {
                        if(dataSnapshot.getKey().equals(keysModelArrayList.get(i).getId()))
                        {

                            keysModelArrayList.remove(i);
                            adapter.notifyDataSetChanged();
                        }
                    }


                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Removal goes through the Iterator so items can be deleted safely while looping,
                // with keys compared case-insensitively.
                KeysModel keysModel = dataSnapshot.getValue(KeysModel.class);
                keysModel.setId(dataSnapshot.getKey());
                Iterator<KeysModel> iterator = keysModelArrayList.iterator();
                while(iterator.hasNext()){
                    if(iterator.next().getId().equalsIgnoreCase(dataSnapshot.getKey())){
                        iterator.remove();
                        adapter.notifyDataSetChanged();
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
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new KeysListAdapter(keysModelArrayList,getActivity());
        rv_key_List_rv.setAdapter(adapter);
        rv_key_List_rv.setLayoutManager(linearLayoutManager);
    }

    /**
     * Forwards the uri only when a listener has been set.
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
    public void onDestroyView() {
        // Detaches the listener before the view goes away so callbacks no longer touch the old
        // list and adapter. Resetting the field to null means the next initGUI starts without a
        // stale handle.
        if(dRef!=null && childEventListene!=null)
            dRef.removeEventListener(childEventListene);
        childEventListene = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference when the fragment leaves its activity.
        mListener = null;
    }

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

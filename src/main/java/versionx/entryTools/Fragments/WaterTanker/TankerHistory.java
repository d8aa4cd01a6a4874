/*
 * Keeps a list of the current month's tanker records in step with the database by reacting to
 * child events. Each snapshot is turned into a WaterTanker by getInOutTanker. An added record is
 * inserted at the front of tankerArrayList, a changed record replaces the entry with the same key,
 * and a removed record deletes it. The list is shared with the adapter. The listener is attached
 * in onCreateView and detached in onDestroyView, so the events of each view go only to that view's
 * list.
 */
package versionx.entryTools.Fragments.WaterTanker;

import android.content.Context;
import android.content.SharedPreferences;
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

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.WaterTanker;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.WaterTankerAdapter;

/**
 * This month's tanker records (payCycleHistory/<biz>/<grp>/wt/<month>), newest at the top, kept in
 * step with live database changes.
 */
public class TankerHistory extends Fragment {

    RecyclerView rv_tanker_history;
    SharedPreferences loginSp;
    private WaterTankerAdapter adapter;
    /**
     * Kept together with the listener below so that onDestroyView can detach the same listener
     * from the same node.
     */
    private DatabaseReference dRef;
    private ChildEventListener childEventListener;
    ArrayList<WaterTanker> tankerArrayList;

    public TankerHistory() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tanker_history, container, false);
        loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);

        // A new list for each created view; the existing records then arrive through onChildAdded
        // and fill it.
        tankerArrayList = new ArrayList<>();
        rv_tanker_history = (RecyclerView) rootView.findViewById(R.id.rv_tanker_history);
        rv_tanker_history.setLayoutManager(new LinearLayoutManager(getActivity()));
        // An Activity context: the adapter starts the edit screen without NEW_TASK.
        adapter = new WaterTankerAdapter(getActivity(), tankerArrayList);
        rv_tanker_history.setAdapter(adapter);

        // The month is computed once, when the view is created, so a screen left open into the
        // next month keeps showing the earlier month until it is rebuilt.
        dRef = PersistentDatabase.getDatabase().getReference("payCycleHistory/" + loginSp.getString("BizId", "") + "/" + loginSp.getString("GroupId", "") + "/wt")
                .child(CommonMethods.getOnlyMonth(System.currentTimeMillis()) + "");
        childEventListener = dRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Existing children arrive one by one, and each is put at index 0, so the order is
                // reversed: children delivered as a, b, c end up listed c, b, a.
                tankerArrayList.add(0, WaterTanker.getInOutTanker(dataSnapshot));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // A linear search by key; keys under one node are unique, so the loop stops at the
                // first match, and a key that is not in the list is ignored.
                for (int i = 0; i < tankerArrayList.size(); i++) {
                    if (dataSnapshot.getKey().equals(tankerArrayList.get(i).getKey())) {
                        tankerArrayList.set(i, WaterTanker.getInOutTanker(dataSnapshot));
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Matches by key the same way onChildChanged does, and removes at most one entry.
                for (int i = 0; i < tankerArrayList.size(); i++) {
                    if (dataSnapshot.getKey().equals(tankerArrayList.get(i).getKey())) {
                        tankerArrayList.remove(i);
                        adapter.notifyDataSetChanged();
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
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching stops events from reaching this adapter after its view is gone; if the view is
        // created again, a new listener is attached.
        if (childEventListener != null)
            dRef.removeEventListener(childEventListener);
    }
}

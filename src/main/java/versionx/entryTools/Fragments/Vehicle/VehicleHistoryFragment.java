/*
 * Lists the open vehicle journeys of the signed-in business and group, read from
 * vehicleJourney/<BizId>/<GroupId>/open. A child listener attached in onCreateView turns each
 * journey into a row with getVehicle. It puts added journeys at the top, replaces changed ones and
 * deletes removed ones, matching rows by the journey key held in hisRef. The list is handed to the
 * adapter once, and every change is followed by notifyDataSetChanged. The listener is detached in
 * onDestroyView.
 */
package versionx.entryTools.Fragments.Vehicle;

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
import versionx.entryTools.GetterSetter.VehicleModel;
import versionx.entryTools.adapter.VehicleListAdapter;
import versionx.entryTools.R;

/**
 * Vehicles currently out or reported: the open journeys, newest at the top, kept in step with
 * live database changes.
 */
public class VehicleHistoryFragment extends Fragment {

    RecyclerView rv_vehicle_history;
    SharedPreferences loginSp;
    private VehicleListAdapter adapter;
    /**
     * dRef and childEventListener are both kept so onDestroyView can detach the listener from the
     * same reference.
     */
    private DatabaseReference dRef;
    private ChildEventListener childEventListener;
    ArrayList<VehicleModel> vehicleModelArrayList;

    public VehicleHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vehicle_history, container, false);
        loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);

        // A new list for each view. When a listener is attached, Firebase replays every existing
        // child through onChildAdded, so the list is rebuilt from scratch.
        vehicleModelArrayList = new ArrayList<>();
        rv_vehicle_history = (RecyclerView) rootView.findViewById(R.id.rv_vehicle_history);
        rv_vehicle_history.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new VehicleListAdapter(vehicleModelArrayList, getActivity());
        rv_vehicle_history.setAdapter(adapter);

        dRef = PersistentDatabase.getDatabase().getReference("vehicleJourney").child(loginSp.getString("BizId", ""))
                .child(loginSp.getString("GroupId", "")).child("open");
        childEventListener = dRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Children arrive in key order, so inserting each at index 0 leaves the highest
                // key at the top.
                vehicleModelArrayList.add(0, getVehicle(dataSnapshot));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                for (int i = 0; i < vehicleModelArrayList.size(); i++) {
                    // Rows are matched by hisRef, which getVehicle sets from the snapshot key, not
                    // from any mapped child.
                    if (dataSnapshot.getKey().equals(vehicleModelArrayList.get(i).getHisRef())) {
                        vehicleModelArrayList.set(i, getVehicle(dataSnapshot));
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                for (int i = 0; i < vehicleModelArrayList.size(); i++) {
                    // Only the first row with this key is removed.
                    if (dataSnapshot.getKey().equals(vehicleModelArrayList.get(i).getHisRef())) {
                        vehicleModelArrayList.remove(i);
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

    /**
     * The journey key is kept as hisRef. The driver is the first value of the "drv" custom field,
     * stored as {nm, o, val:{<staffId>: name}}.
     */
    private VehicleModel getVehicle(DataSnapshot dataSnapshot) {
        // getValue maps the journey's children onto VehicleModel properties by name, and throws if
        // a child's type doesn't fit its property. Nothing here catches that.
        VehicleModel vehicleModel = dataSnapshot.getValue(VehicleModel.class);
        vehicleModel.setHisRef(dataSnapshot.getKey());
        for (DataSnapshot drv : dataSnapshot.child("drv").child("val").getChildren()) {
            // The loop stops after the first child, so only one driver name is kept, and with no
            // drv the name stays unset. Appending "" turns any value type into text.
            vehicleModel.setDrvNm(drv.getValue() + "");
            break;
        }
        return vehicleModel;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching stops updates to the list of a view that no longer exists.
        if (childEventListener != null)
            dRef.removeEventListener(childEventListener);
    }
}

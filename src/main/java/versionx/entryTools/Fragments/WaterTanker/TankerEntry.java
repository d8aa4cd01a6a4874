/*
 * Loads every vendor's tankers once into tankerList and offers them as suggestions in an
 * autocomplete field. Choosing a suggestion opens WaterTankerInOutActivity with the whole
 * WaterTanker object. Pressing New checks the typed registration and passes only that text.
 * tankerList is one instance shared by the adapter, the load callback and the click handler.
 * getTankers is called last in onCreateView, after the adapter exists, because its callback
 * notifies that adapter.
 */
package versionx.entryTools.Fragments.WaterTanker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import versionx.entryTools.Activity.WaterTanker.WaterTankerInOutActivity;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.WaterTanker;
import versionx.entryTools.R;
import versionx.entryTools.adapter.AutoCompleteTankerEntryAdapter;

/**
 * Tanker entry: pick a known tanker by registration, or type an unlisted one and press New. Both
 * open WaterTankerInOutActivity ("WaterTanker" or "TankerNew").
 */
public class TankerEntry extends Fragment implements View.OnClickListener {

    /**
     * Holds the search text, and onClick also reads it as the registration of a new tanker.
     */
    AutoCompleteTextView et_Search_Tanker;
    Button btn_NewTanker;
    /**
     * Filled only by getTankers; the adapter is given this same instance, so rows added here reach
     * the dropdown once customdatasetChanged runs.
     */
    ArrayList<WaterTanker> tankerList;
    AutoCompleteTankerEntryAdapter adapter;
    SharedPreferences loginSp;

    public TankerEntry() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tanker_entry, container, false);
        // Supplies BizId, which selects the business node that getTankers reads.
        loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);

        tankerList = new ArrayList<>();
        et_Search_Tanker = (AutoCompleteTextView) rootView.findViewById(R.id.et_Search_Tanker);
        btn_NewTanker = (Button) rootView.findViewById(R.id.btn_NewTanker);
        btn_NewTanker.setOnClickListener(this);
        adapter = new AutoCompleteTankerEntryAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, tankerList, "tanker");
        et_Search_Tanker.setAdapter(adapter);
        // Android applies a threshold of 0 as 1, so suggestions appear from the first typed
        // character.
        et_Search_Tanker.setThreshold(0);
        et_Search_Tanker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), WaterTankerInOutActivity.class);
                intent.putExtra("WaterTanker", tankerList.get(position));
                // The field is cleared before leaving, so it is empty when the user comes back to
                // this screen.
                et_Search_Tanker.setText("");
                startActivity(intent);
            }
        });
        getTankers();
        return rootView;
    }

    /**
     * Tankers are kept under their vendor: payCycle/<biz>/truckVendors/<vId> {nm, trucks/<tId>
     * {reg, cp, rs}}, the node WaterTankerInOutActivity lists vendors from. Each one carries the
     * vendor's id and name, as the entry form shows and saves them.
     */
    private void getTankers() {
        DatabaseReference dbRef = PersistentDatabase.getDatabase().getReference("payCycle").child(loginSp.getString("BizId", "")).child("truckVendors");
        // Keeps a local copy of the vendor node current, so the one-time read below can be
        // answered from the local copy.
        dbRef.keepSynced(true);
        // A single read, so tankers added while this screen is open do not appear until the view
        // is created again; each new view also starts from a new, empty list, so entries are not
        // duplicated.
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot vendor : dataSnapshot.getChildren()) {
                    for (DataSnapshot truck : vendor.child("trucks").getChildren()) {
                        // A truck without a registration is skipped, so every tanker in the list
                        // has reg set.
                        if (!truck.hasChild("reg"))
                            continue;
                        WaterTanker tanker = new WaterTanker();
                        tanker.settId(truck.getKey());
                        tanker.setReg(truck.child("reg").getValue(String.class));
                        // cp and rs are optional; when a child is absent its setter is simply not
                        // called.
                        if (truck.hasChild("cp"))
                            tanker.setCp(truck.child("cp").getValue(Integer.class));
                        if (truck.hasChild("rs"))
                            tanker.setRs(truck.child("rs").getValue(Integer.class));
                        tanker.setvId(vendor.getKey());
                        tanker.setvNm(vendor.child("nm").getValue(String.class));
                        tankerList.add(tanker);
                    }
                }
                // The adapter is notified once, after both loops finish, rather than once for each
                // tanker added.
                adapter.customdatasetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_NewTanker) {
            // As for a new vehicle: the registration must be at least 8 characters.
            String reg = et_Search_Tanker.getText().toString().trim();
            // The blank case is tested first so that it gets its own message; for example,
            // "ABCD123" (7 characters) fails the length test, while "ABCD1234" (8 characters)
            // passes.
            if (reg.equals("")) {
                Toast.makeText(getContext(), "please enter vehicle number", Toast.LENGTH_LONG).show();
            } else if (reg.length() < 8) {
                Toast.makeText(getContext(), "please enter full vehicle number", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(getActivity(), WaterTankerInOutActivity.class);
                // Unlike the "WaterTanker" extra, which carries a whole object, this extra carries
                // only the registration string.
                intent.putExtra("TankerNew", reg);
                et_Search_Tanker.setText("");
                startActivity(intent);
            }
        }
    }
}

/*
 * Shows a live, searchable list of outgoing courier entries read from the open/out branch of the
 * Firebase database for the business and group stored in LoginSp. onCreateView reads those keys,
 * init builds courierList and a CourierOutAdapter over it, and getCourierHistory attaches a child
 * listener that keeps courierList in step with the last 20 children. OutCourier's helpers check
 * and convert each snapshot. The menu offers search and, when the cou preference is true, an item
 * that opens AddOutCourierActivity; the listener is detached before the view is destroyed.
 */
package versionx.entryTools.Fragments.Courier;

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
import android.widget.Toast;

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

import versionx.entryTools.Activity.Courier.AddOutCourierActivity;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.OutCourier;
import versionx.entryTools.R;
import versionx.entryTools.adapter.CourierOutAdapter;

public class OutCourierFragment extends Fragment {
	private CourierOutAdapter courierOutAdapter;
	/**
	 * Shared by reference with CourierOutAdapter; each listener callback changes it and then calls
	 * customDatasetChanged.
	 */
	ArrayList<OutCourier> courierList;
	private RecyclerView rv_OutCourierList;
	private OnFragmentInteractionListener mListener;
	String bizKey, grpKey;
	SharedPreferences loginSp;
	private DatabaseReference courierRef;
	private ChildEventListener courierListener;
	private MenuItem send_Courier_Notification;

	public OutCourierFragment() { // Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_out_courier, container, false);

		loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
		bizKey = loginSp.getString("BizId", "");
		grpKey = loginSp.getString("GroupId", "");

		// init must come first, because the listener writes into courierList and calls the
		// adapter.
		init(view);
		getCourierHistory();

		return view;
	}

	private void init(View view) {
		courierList = new ArrayList<>();
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		rv_OutCourierList = view.findViewById(R.id.rv_OutCourierList);
		courierOutAdapter = new CourierOutAdapter(courierList, getActivity());
		rv_OutCourierList.setAdapter(courierOutAdapter);
		rv_OutCourierList.setLayoutManager(layoutManager);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void getCourierHistory() {

		courierRef = PersistentDatabase.getDatabase().getReference("courier/" + bizKey + "/" + grpKey + "/open/out/");

		// Detaches an earlier listener so a repeat call does not deliver each event twice.
		if (courierListener != null)
			courierRef.removeEventListener(courierListener);

		// limitToLast(20) keeps only the last 20 children in key order; when a newer child enters
		// the window, the oldest one leaves it and is delivered to onChildRemoved, so the list
		// holds at most 20 items.
		courierListener = courierRef.limitToLast(20).addChildEventListener(new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {

				// Children failing containsReservedFields are skipped; accepted ones go to index
				// 0, so the newest is shown first.
				if (dataSnapshot.exists() && OutCourier.containsReservedFields(dataSnapshot)){
					courierList.add(0, OutCourier.getOutCourier(dataSnapshot));
					courierOutAdapter.customDatasetChanged();
				}
			}

			@Override
			public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
				if (dataSnapshot.exists() && OutCourier.containsReservedFields(dataSnapshot)) {
					OutCourier outCourier = OutCourier.getOutCourier(dataSnapshot);
					for (int i = 0; i < courierList.size(); i++) {
						// Keys are compared ignoring case and only the first match is replaced
						// before the loop stops; a changed child that was never added is not
						// inserted.
						if (courierList.get(i).getKey().equalsIgnoreCase(outCourier.getKey())){
							courierList.set(i, outCourier);
							courierOutAdapter.customDatasetChanged();
							break;
						}
					}
				}
			}

			@Override
			public void onChildRemoved(DataSnapshot dataSnapshot) {
				Log.v("onChildRemoved", dataSnapshot.toString());
				// Unlike the change handler, keys are compared case-sensitively here, and every
				// matching item is removed through the iterator.
				Iterator<OutCourier> iterator = courierList.iterator();
				while (iterator.hasNext()) {
					OutCourier crr = iterator.next();
					if (crr.getKey().equals(dataSnapshot.getKey())) {
						iterator.remove();
						courierOutAdapter.customDatasetChanged();
					}
				}
			}

			@Override
			public void onChildMoved(DataSnapshot dataSnapshot, String s) {
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		// The listener is detached and cleared before super.onDestroyView, so a later view starts
		// with a fresh registration.
		if (courierRef != null && courierListener != null) {
			courierRef.removeEventListener(courierListener);
			courierListener = null;
		}
		super.onDestroyView();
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.cou_menu, menu);
		// The send-notification item keeps the visibility set in the menu resource, and no case
		// below handles it.
		send_Courier_Notification = menu.findItem(R.id.action_courier_SendNotification);

		// show the add option only when permitted
		MenuItem addCourier = menu.findItem(R.id.action_courier_add);
		// The "cou" preference decides whether the add item appears; when it is missing, the
		// default false hides it.
		boolean addCourierVal = loginSp.getBoolean("cou", false);
		addCourier.setVisible(addCourierVal);

		final MenuItem searchCourier = menu.findItem(R.id.action_courier_search);
		// Get the searchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		// Assumes current activity is the searchable activity
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchCourier); // Get SearchView object.
		searchView.setMaxWidth(600);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setIconifiedByDefault(true);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				String input = query.trim();
				// Submitting and every text change both filter the adapter with the trimmed text.
				courierOutAdapter.getFilter().filter(input);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				String input = newText.trim();
				courierOutAdapter.getFilter().filter(input);
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.action_courier_add:
				Intent intent = new Intent(getActivity(), AddOutCourierActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}

		// The add item still falls through to the superclass call, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}

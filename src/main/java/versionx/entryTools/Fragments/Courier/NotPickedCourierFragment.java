/*
 * Shows a live, searchable list of incoming courier entries read from the open/in branch of the
 * Firebase database for the business and group stored in LoginSp, and lets the user push a message
 * to those entries' recipients. onCreateView reads the keys, init builds adapterArrayList and its
 * adapter, and getCourierHistory then attaches a child listener that adds, replaces and removes
 * Courier items in that list. For some entries the listener also loads push tokens from a cast/
 * path, which sendNotificationToAll later reads to pick who gets a message. The listener is
 * detached in onDestroyView.
 */
package versionx.entryTools.Fragments.Courier;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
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

public class NotPickedCourierFragment extends Fragment {
	
	RecyclerView rv_Courier;
	/**
	 * Backing list shared with CourierListAdapter by reference; every listener callback changes it
	 * and then calls customDatasetChanged so the view refreshes.
	 */
	ArrayList<Courier> adapterArrayList;
	CourierListAdapter courierListAdapter;
	private ChildEventListener courierListener;
	/**
	 * The reference and listener are kept so the same registration can be detached on a repeat
	 * call and in onDestroyView.
	 */
	private DatabaseReference courierRef;
	private OnFragmentInteractionListener mListener;
	String bizKey, grpKey;
	SharedPreferences loginSp;
	MenuItem send_COurier_Notification;

	public NotPickedCourierFragment() { // Required empty public constructor
	}

	/**
	 * Both parameters are ignored; the fragment always gets an empty argument bundle.
	 */
	public static NotPickedCourierFragment newInstance(String param1, String param2) {
		NotPickedCourierFragment fragment = new NotPickedCourierFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is not invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.fragment_courier_history, container, false);
		// The keys must be read before getCourierHistory, which builds its database path from
		// them.
		loginSp = getActivity().getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
		bizKey = loginSp.getString("BizId", "");
		grpKey = loginSp.getString("GroupId", "");
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// init must run before getCourierHistory, because the listener callbacks write into
		// adapterArrayList and call the adapter.
		init(view);
		getCourierHistory();
		return view;
	}

	// init variables
	private void init(View view) {
		adapterArrayList = new ArrayList<>();
		rv_Courier = view.findViewById(R.id.rv_Courier);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		courierListAdapter = new CourierListAdapter(adapterArrayList, getActivity());
		rv_Courier.setAdapter(courierListAdapter);
		rv_Courier.setLayoutManager(layoutManager);
	}

	// get courier list
	private void getCourierHistory() {
		CommonMethods.getOnlyMonth(System.currentTimeMillis());
		// Each child under courier/<bizKey>/<grpKey>/open/in/ is one entry, and its key becomes
		// the item id.
		courierRef = PersistentDatabase.getDatabase().getReference("courier/" + bizKey + "/" + grpKey + "/open/in/");
		// Detaches any earlier listener so a repeat call does not deliver each event twice.
		if (courierListener != null)
			courierRef.removeEventListener(courierListener);

		courierListener = courierRef
				.addChildEventListener(new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {

				// On add, only children that have nm and whose pu equals the string "f" are shown;
				// all others are ignored.
				if (dataSnapshot.exists() && dataSnapshot.hasChild("nm")) {
					if (dataSnapshot.child("pu").getValue().equals("f")) {
						final Courier courier = dataSnapshot.getValue(Courier.class);
						// The database key is the id later used to match change and remove events
						// to list items.
						courier.setId(dataSnapshot.getKey());
						if (dataSnapshot.hasChild("rcvr")) {
							courier.setRcvrId(dataSnapshot.child("rcvr").child("id").getValue(String.class));
							courier.setRcvrNm(dataSnapshot.child("rcvr").child("val").getValue(String.class));
						}
						// Inserted at index 0, so the latest-added entry is shown first; STId and
						// token are set afterwards on the same object already in the list.
						adapterArrayList.add(0, courier);
						courierListAdapter.customDatasetChanged();

						// STId is true only when the entry has a non-null id child; together with
						// a mobile number it gates the token lookup.
						if (dataSnapshot.hasChild("id") && dataSnapshot.child("id").getValue() != null)
							courier.setSTId(true);
						else
							courier.setSTId(false);

						if (courier.getMob() != null && courier.isSTId()) {
							// Token path is cast/<first four characters of mob>/<mob>/ntfy, e.g.
							// mob "12345678" gives cast/1234/12345678/ntfy; mob needs at least
							// four characters or substring throws.
							DatabaseReference tokenRef = PersistentDatabase.getDatabase().getReference("cast/"
									+ courier.getMob().substring(0, 4) + "/" + courier.getMob() + "/ntfy");
							// keepSynced keeps this path in the local cache, so the single-value
							// read can be served from the local copy.
							tokenRef.keepSynced(true);
							// The read is asynchronous, so sendNotificationToAll sees this entry's
							// tokens only after onDataChange has run.
							tokenRef.addListenerForSingleValueEvent(new ValueEventListener() {
								@Override
								public void onDataChange(DataSnapshot tokenDataSnap) {
									// When ntfy is absent the token is not set, and
									// sendNotificationToAll skips entries whose token is null.
									if (tokenDataSnap.exists()) {
										courier.setToken(CommonMethods.getAllTokens(tokenDataSnap));
									}
								}

								@Override
								public void onCancelled(DatabaseError error) {
								}
							});
						}
					}
				}
			}

			@Override
			public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {

				// A fresh Courier is built from the changed child; when pu is "t" the removal
				// block further down takes it out of the list.
				if ((dataSnapshot.exists() && dataSnapshot.hasChild("nm")) && dataSnapshot.child("pu").getValue().equals("f")
						|| dataSnapshot.child("pu").getValue().equals("t")) {
					final Courier courier = dataSnapshot.getValue(Courier.class);
					courier.setId(dataSnapshot.getKey());
					if (dataSnapshot.hasChild("rcvr")) {
						courier.setRcvrId(dataSnapshot.child("rcvr").child("id").getValue(String.class));
						courier.setRcvrNm(dataSnapshot.child("rcvr").child("val").getValue(String.class));
					}

					if (dataSnapshot.hasChild("id") && dataSnapshot.child("id").getValue() != null)
						courier.setSTId(true);
					else
						courier.setSTId(false);

					if (courier.getMob() != null && courier.isSTId()) {
						DatabaseReference tokenRef = PersistentDatabase.getDatabase().getReference("cast/"
								+ courier.getMob().substring(0, 4) + "/" + courier.getMob() + "/ntfy");
						tokenRef.keepSynced(true);
						tokenRef.addListenerForSingleValueEvent(new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot tokenDataSnap) {
								if (tokenDataSnap.exists()) {
									courier.setToken(CommonMethods.getAllTokens(tokenDataSnap));
								}
							}

							@Override
							public void onCancelled(DatabaseError error) {
							}
						});
					}

					// The list item with the same key is replaced only when the change carries
					// sDt, dest or img; a changed entry not already in the list is not added here.
					if (dataSnapshot.hasChild("sDt") || dataSnapshot.hasChild("dest") || dataSnapshot.hasChild("img")) {
						for (int i = 0; i < adapterArrayList.size(); i++) {
							if (dataSnapshot.getKey().equals(adapterArrayList.get(i).getId())) {
								if ((!dataSnapshot.hasChild("dest") || dataSnapshot.hasChild("dest"))) {
									adapterArrayList.set(i, courier);
									courierListAdapter.customDatasetChanged();
								}
							}
						}
					}

					// Once pu becomes "t", every item with that key is removed, so the entry
					// leaves this list.
					if (dataSnapshot.exists() && dataSnapshot.child("pu").getValue().equals("t")) {
						Courier courier_remove = dataSnapshot.getValue(Courier.class);
						courier_remove.setId(dataSnapshot.getKey());
						// Removing through the iterator avoids a ConcurrentModificationException
						// while deleting during the scan.
						Iterator<Courier> iterator = adapterArrayList.iterator();
						while (iterator.hasNext()) {
							Courier crr = iterator.next();
							if (crr.getId().equals(dataSnapshot.getKey())) {
								iterator.remove();
								courierListAdapter.customDatasetChanged();
							}
						}
					}
				}
			}

			@Override
			public void onChildRemoved(DataSnapshot dataSnapshot) {
				// A deleted child is removed by key; if it was never shown, no item matches and
				// nothing changes.
				if (dataSnapshot.exists()) {
					Courier courier_remove = dataSnapshot.getValue(Courier.class);
					courier_remove.setId(dataSnapshot.getKey());
					Iterator<Courier> iterator = adapterArrayList.iterator();
					while (iterator.hasNext()) {
						Courier crr = iterator.next();
						if (crr.getId().equals(dataSnapshot.getKey())) {
							iterator.remove();
							courierListAdapter.customDatasetChanged();
						}
					}
				}
			}

			@Override
			public void onChildMoved(DataSnapshot dataSnapshot, String s) {

			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				// Firebase drops the listener after onCancelled, so no further updates arrive; the
				// message is shown only while an activity is attached.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	// inflate app menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.cou_menu, menu);
		send_COurier_Notification = menu.findItem(R.id.action_courier_SendNotification);
		// The same menu resource is used by the outgoing list; here the send-notification item is
		// made visible.
		send_COurier_Notification.setVisible(true);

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
				// Both submitting and every text change filter the adapter with the trimmed text;
				// the matching itself is done inside CourierListAdapter.
				courierListAdapter.getFilter().filter(input);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				String input = newText.trim();
				courierListAdapter.getFilter().filter(input);
				return true;
			}
		});
	}

	// app menu actions
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.action_courier_SendNotification:
				// The confirmation dialog appears only when the list is non-empty and the
				// connection works; otherwise the connection check is tested first, so with no
				// network the no-internet toast wins even for an empty list.
				if (adapterArrayList.size() != 0 && CommonMethods.isInternetWorking(getActivity())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage("Are you sure ?").setCancelable(false);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// "Yes" starts sending to every eligible entry in adapterArrayList.
							sendNotificationToAll();
							builder.setCancelable(false);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							//  Action for 'NO' Button
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.setTitle("Alert....!");
					alertDialog.show();
				} else if (!CommonMethods.isInternetWorking(getActivity()))
					Toast.makeText(getContext(), Global.NO_INTERNET_MSG, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getContext(), "No items to send notification..", Toast.LENGTH_SHORT).show();
				break;

			case R.id.action_courier_add:
				Intent intent = new Intent(getActivity(), AddInCourierActivity.class);
				startActivity(intent);
				break;
		}

		// Both handled items still fall through to the superclass call, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	// send notification to all courier
	private void sendNotificationToAll() {
		// An entry is sent a message only if it has tokens, its nDt is 0 or getDaysDifference
		// against now is negative, and isDest is false; e.g. an entry with tokens, nDt 0 and
		// isDest false is sent, but the same entry with isDest true is skipped.
		for (int k = 0; k < adapterArrayList.size(); k++) {
			int difference = CommonMethods.getDaysDifference(System.currentTimeMillis(), adapterArrayList.get(k).getnDt());
			if (adapterArrayList.get(k).getToken() != null && (adapterArrayList.get(k).getnDt() == 0 || (difference < 0))) {
				if (!adapterArrayList.get(k).isDest()) {
					// The third argument is true when the entry has an img value, and it is passed
					// on as the img flag in the payload.
					sendNotification(adapterArrayList.get(k).getToken(), adapterArrayList.get(k).getId(),
							adapterArrayList.get(k).getImg() != null);
				}
			}
		}
	}

	// send notification action
	private void sendNotification(ArrayList<String> tokens, String id, boolean isAttached) {

		// Builds one request per entry, addressed through registration_ids to all its tokens, with
		// typ, business and group keys, the current time, his_Key set to the entry id, and the img
		// flag.
		JSONObject notificationObject = new JSONObject();

		try {
			JSONObject datas = new JSONObject();
			datas.put("typ", "Courier");
			datas.put("BizId", loginSp.getString("BizId", ""));
			datas.put("GrpId", loginSp.getString("GroupId", ""));
			datas.put("cDt", System.currentTimeMillis());
			datas.put("his_Key", id);
			datas.put("img", isAttached);
			datas.put("value", "arrived");
			datas.put("tvMsg", "You've got a mail !");

			JSONObject json = new JSONObject();
			json.put("registration_ids", new JSONArray(tokens));
			json.put("data", datas);
			json.put("priority", "high");
			NetworkingApiConnect networkingApiConnect = new NetworkingApiConnect(getActivity(), BaseUrls.FCM_URL,
					"post", json.toString(), "Sending Notification..", "Notification", 15000);
			// The first request carries only the data payload; the notification block is then
			// added to the same json and a second request is sent, so each entry produces two
			// requests.
			networkingApiConnect.execute();

			notificationObject.put("title", "Courier Message.");
			notificationObject.put("text", "You've received a courier!");
			notificationObject.put("color", "#1C1C1C");
			notificationObject.put("sound", "default");
			notificationObject.put("icon", "notification_icon");
			notificationObject.put("click_action", "versionx.app.Home_Activity");
			json.put("notification", notificationObject);

			NetworkingApiConnect networkingApiConnect2 = new NetworkingApiConnect(getActivity(), BaseUrls.FCM_URL,
					"post", json.toString(), "Sending Notification..", "Notification", 15000);

			networkingApiConnect2.execute();

		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops database events after the view is gone, so callbacks no longer update the adapter
		// of a destroyed view.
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
		mListener = null;
	}


	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}

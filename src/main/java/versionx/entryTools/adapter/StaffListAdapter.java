/*
 * Shows a searchable list of staff names, backed by a list the caller passes in. The loading
 * constructor asks the database for active entries under the logged-in business and group. It
 * appends each name to that list, then calls customDataSetChanged, which copies the list into
 * tempItems. The filter searches only that copy and writes the matches back into the shown list
 * through ArrayAdapter's clear and add. So customDataSetChanged must run before any search can
 * find anything.
 */
package versionx.entryTools.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.GetterSetter.Base;

public class StaffListAdapter extends ArrayAdapter<Base> {
    private Context context;
    /**
     * Copy of every loaded entry, taken by customDataSetChanged. The filter reads only this list,
     * so it stays full while the shown list shrinks to the matches, and a wider search can bring
     * items back.
     */
    private List<Base> tempItems;
    private SharedPreferences loginSp;
    /**
     * The list given to ArrayAdapter as its contents. getView and getCount read it directly, and
     * the filter's clear and add change it in place.
     */
    private List<Base> originalItems;
    private int resource;
    private int textViewResourceId;

    public StaffListAdapter(Context context, int resource, int textViewResourceId, List<Base> originalItems) {
        super(context, resource, textViewResourceId, originalItems);
        this.context = context;
        // Login preferences supply the BizId and GroupId that choose the database path in
        // getStaffList.
        this.loginSp = this.context.getSharedPreferences("LoginSp", Activity.MODE_PRIVATE);
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.originalItems = originalItems;
        this.tempItems = new ArrayList<>();
    }

    public StaffListAdapter(Context context, int resource, int textViewResourceId, List<Base> originalItems,boolean loadStaff) {
        super(context, resource, textViewResourceId, originalItems);
        this.context = context;
        this.loginSp = this.context.getSharedPreferences("LoginSp", Activity.MODE_PRIVATE);
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.originalItems = originalItems;
        this.tempItems = new ArrayList<>();
        // Starts the load, which runs asynchronously. Items appear only once the database answers,
        // and until then the filter has an empty copy to search.
        getStaffList();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(this.resource, parent, false);
        }
        // Rows are read from originalItems, the same list getCount sizes, so the row count and the
        // bound items agree.
        Base item = this.originalItems.get(position);
        if (item != null) {
            TextView textViewItem = (TextView) convertView.findViewById(this.textViewResourceId);
            if (textViewItem != null) {
                textViewItem.setText(item.getNm());
            }
        }
        return convertView;
    }
    @Override
    public int getCount() {
        return this.originalItems.size();
    }
    @Override
    public int getPosition(@Nullable Base item) {
         return super.getPosition(item);
    }

    /**
     * Call this after originalItems changes. It redraws, then replaces the search copy with the
     * current contents. If it is called while a search result is showing, the copy holds only
     * those matches.
     */
    public void customDataSetChanged(){
        notifyDataSetChanged();
        this.tempItems.clear();
        this.tempItems.addAll(this.originalItems);
    }

    /** Every staff member as of the last customDataSetChanged, whatever the current search shows. */
    public List<Base> getAllItems() {
        return this.tempItems;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Fills the text field with the picked member's name rather than the object's
                // toString.
                return ((Base) resultValue).getNm();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<Base> filteredItems = new ArrayList<>();
                // An empty search returns the whole copy. A null constraint skips this branch and
                // fails the null check inside the loop, so it returns no items.
                if (constraint != null && constraint.length() == 0) {
                    filteredItems.addAll(tempItems);
                } else {
                    for (Base staffName : tempItems) {
                        // Case-insensitive substring match: typing "jo" keeps "John" and "Major"
                        // but drops "Ann".
                        if (constraint != null && staffName.getNm().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredItems.add(staffName);
                        }
                    }
                }
                filterResults.count = filteredItems.size();
                filterResults.values = filteredItems;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<Base> filteredList = (ArrayList<Base>) results.values;
                // When nothing matches, the shown list is left as it was, so the last non-empty
                // result stays visible.
                if (results.count > 0) {
                    clear();
                    for (Base staffName : filteredList) {
                        add(staffName);
                        notifyDataSetChanged();
                    }
                }
            }


        };
    }

    private void getStaffList(){
        // Reads access/<BizId>/<GroupId> with keepSynced on, so the local cache is kept current.
        // It takes, in a single read, only the children whose act field is true.
        DatabaseReference databaseReference = PersistentDatabase.getDatabase()
                .getReference("access").child(loginSp.getString("BizId","")).child(this.loginSp.getString("GroupId", ""));
                databaseReference.keepSynced(true);
                databaseReference.orderByChild("act").equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot db : dataSnapshot.getChildren()){
                    // Children without f/nm are skipped. Each kept child becomes a Base keyed by
                    // the child's key and named by the val stored under f/nm.
                    if (db.hasChild("f") && db.child("f").hasChild("nm")) {
                        Base b=new Base(db.getKey(), db.child("f").child("nm").child("val").getValue().toString());
                        originalItems.add(b);

                    }
                }
                // Redraw and copy happen once, after all children are added, so a search sees the
                // full set.
                customDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
}

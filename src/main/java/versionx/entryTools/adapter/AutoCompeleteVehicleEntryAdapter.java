/*
 * Backs a vehicle auto-complete field whose searchable pool, originalItems, starts empty. The pool
 * is updated only through customdatasetChanged, using add, remove or change flags. The filter
 * matches typed text against the registration or name of pooled vehicles on a worker thread, so
 * both the filter and customdatasetChanged lock on originalItems. Non-empty matches replace the
 * adapter contents, and getView shows each match as name plus registration.
 */
package versionx.entryTools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import versionx.entryTools.GetterSetter.VehicleModel;

public class AutoCompeleteVehicleEntryAdapter extends ArrayAdapter<VehicleModel>  {
    private Context context;
    private int resource;
    private List<VehicleModel> items;
    /**
     * This is the pool the filter searches. Vehicles passed to the constructor are not in it; they
     * become suggestions only once they are added with flag "A".
     */
    private List<VehicleModel> originalItems;

    public AutoCompeleteVehicleEntryAdapter(Context context, int resource, List<VehicleModel> objects) {
        super(context, resource, 0, objects);
        this.context = context;
        this.resource = resource;
        this.items = objects;
        originalItems = new ArrayList<VehicleModel>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, parent, false);
        }
        VehicleModel item = items.get(position);
        if (item != null && convertView instanceof TextView) {
            TextView lblName = (TextView) convertView;
            lblName.setText(item.getNm() + " " + item.getReg());
        }
        return convertView;
    }

    /**
     * Applies one change to the pool. "A" appends the item. "R" removes the first entry whose id
     * equals the item's id, and "C" replaces that entry with the item. Any other flag leaves the
     * pool unchanged. For example, with ids 1, 2, 3 in the pool, "R" with id 2 leaves 1, 3, and
     * the loop stops at the first match.
     */
    public void customdatasetChanged(VehicleModel item, String crudOpertionFlag) {
        // Listeners are notified before the pool is edited. This method never changes the
        // displayed list itself.
        this.notifyDataSetChanged();
        // The lock is needed because performFiltering reads the same list from a worker thread.
        // Without it, an add or remove could collide with an iteration already in progress.
        synchronized (originalItems) {
        switch (crudOpertionFlag) {
            case "A":
                originalItems.add(item);
                break;
            case "R":
                for (int i = 0; i < originalItems.size(); i++) {
                    if (item.getId().equals(originalItems.get(i).getId())) {
                        originalItems.remove(i);
                        break;
                    }
                }
                break;
            case "C":
                for (int i = 0; i < originalItems.size(); i++) {
                    if (item.getId().equals(originalItems.get(i).getId())) {
                        originalItems.set(i, item);
                        break;
                    }
                }
                break;
        }
        }
    }

    /**
     * The count comes from the constructor's list, the same list getView indexes, so the two agree
     * on which list is shown.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                List<VehicleModel> suggestions = new ArrayList<VehicleModel>();
                synchronized (originalItems) {
                for (VehicleModel item : originalItems) {
                    // Registration and name are both lowercased along with the constraint. So "ka"
                    // matches a registration "KA01" or a name containing "Ka".
                    if (item.getReg().toLowerCase().contains(constraint.toString().toLowerCase()) || (item.getNm()).toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(item);
                    }
                }
                }
                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new Filter.FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            List<VehicleModel> filterList = (ArrayList<VehicleModel>) results.values;
            // Empty results, including those from a null constraint, leave the previous
            // suggestions in place.
            if (results != null && results.count > 0) {
                clear();
                for (VehicleModel item : filterList) {
                    add(item);
                    notifyDataSetChanged();
                }
            }
        }
    };
}

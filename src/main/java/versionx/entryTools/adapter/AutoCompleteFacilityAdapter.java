/*
 * Offers facility suggestions for an auto-complete field. It filters a copy of the facilities,
 * taken at construction, by name while ignoring case. publishResults puts the matches into the
 * adapter, and getView shows each facility's name. customdatasetChanged refreshes the copy after
 * the backing list changes.
 */
package versionx.entryTools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import versionx.entryTools.GetterSetter.Facility;

public class AutoCompleteFacilityAdapter  extends ArrayAdapter<Facility> implements Filterable {

    private final String MY_DEBUG_TAG = "CustomerAdapter";
    Context context;
    private List<Facility> items;
    private int resource;
    /**
     * This is the filter's source list. It is kept apart from items and rebuilt only by
     * customdatasetChanged.
     */
    private List<Facility> tempItems;
    Filter nameFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                List<Facility> suggestions = new ArrayList<>();
                for (Facility facility : tempItems) {
                    // This is a substring match after lowercasing both sides. For example, "gym"
                    // finds both "Main Gym" and "Gymnasium".
                    if (facility.getNm().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(facility);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint gives empty results with a count of 0, which leave the shown
                // list untouched.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Facility> filterList = (ArrayList<Facility>) results.values;
            // Results with no matches are skipped, so the last non-empty set of suggestions stays.
            if (results != null && results.count > 0) {
                clear();
                for (Facility facility : filterList) {
                    add(facility);
                    notifyDataSetChanged();
                }
            }
        }
    };

    public AutoCompleteFacilityAdapter(Context context, int resource, List<Facility> objects) {
        super(context, resource, 0, objects);
        this.context = context;
        this.items = objects;
        this.resource = resource;
        tempItems = new ArrayList<Facility>(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, parent, false);
        }
        Facility facility = items.get(position);
        // Text is set only when the root is a TextView; otherwise the view is returned as it is.
        if (facility != null && convertView instanceof TextView) {
            TextView lblName = (TextView) convertView;
            lblName.setText(facility.getNm());
        }
        return convertView;
    }

    /**
     * Notifies, then reloads the copy from items so that later filtering searches the current
     * facilities.
     */
    public void customdatasetChanged() {
        this.notifyDataSetChanged();
        tempItems.clear();
        tempItems.addAll(items);
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }
}

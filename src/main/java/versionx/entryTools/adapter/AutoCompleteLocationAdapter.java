/*
 * Drives an auto-complete of location vendors whose searchable pool, tempItems, starts empty. The
 * pool grows by one entry on each addItemsToTempList call. The filter matches typed text against
 * each pooled entry's name, ignoring case, and non-empty matches replace the adapter contents.
 * getView reads the constructor's list and shows each entry's name.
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

import versionx.entryTools.GetterSetter.LocationVendor;

public class AutoCompleteLocationAdapter extends ArrayAdapter<LocationVendor> {
    private Context context;
    private int resource;
    /**
     * tempItems is not filled from the constructor's list. The filter sees only what
     * addItemsToTempList has added.
     */
    private List<LocationVendor> items, tempItems;

    public AutoCompleteLocationAdapter(Context context, int resource, List<LocationVendor> objects) {
        super(context, resource, 0, objects);
        this.context = context;
        this.resource = resource;
        this.items = objects;
        tempItems = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, parent, false);
        }
        LocationVendor item = items.get(position);
        if (item != null && convertView instanceof TextView) {
            TextView lblName = (TextView) convertView;
            // Concatenating with an empty string turns the name into text. If getNm returns null,
            // the label shows "null".
            lblName.setText("" + item.getNm());
        }
        return convertView;
    }

    /**
     * Appends without checking for duplicates, so a vendor added twice appears twice among the
     * matches.
     */
    public void addItemsToTempList(LocationVendor item) {
        tempItems.add(item);
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                List<LocationVendor> suggestions = new ArrayList<>();
                for (LocationVendor item : tempItems) {
                    // The name is converted to text and lowercased, and so is the constraint. For
                    // example, "nor" matches "North Gate".
                    if (item.getNm().toString().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(item);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<LocationVendor> filterList = (ArrayList<LocationVendor>) results.values;
            // Only non-empty results replace the list, so a query with no match keeps the old
            // suggestions.
            if (results != null && results.count > 0) {
                clear();
                for (LocationVendor item : filterList) {
                    add(item);
                    notifyDataSetChanged();
                }
            }
        }
    };
}

/*
 * Supplies courier suggestions to an auto-complete field. The constructor copies the given
 * couriers into tempItems, and the filter matches typed text against that copy. publishResults
 * puts the matches into the adapter, and getView shows each one as name plus mobile. Callers that
 * change the backing list should call customdatasetChanged so that later filtering searches the
 * new contents.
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

import versionx.entryTools.GetterSetter.Courier;

public class AutoCompeleteCourierEntryAdapter extends ArrayAdapter<Courier> implements Filterable {


    private final String MY_DEBUG_TAG = "CustomerAdapter";
    Context context;
    private List<Courier> items;
    private int resource;
    /**
     * This is the copy the filter searches. Only customdatasetChanged refills it; publishResults
     * clearing and re-adding the shown items does not touch it.
     */
    private List<Courier> tempItems;
    Filter nameFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                List<Courier> suggestions = new ArrayList<Courier>();
                for (Courier item : tempItems) {
                    // The name is matched ignoring case, but the mobile is matched exactly as
                    // typed. For example, "ra" matches a courier named "Rapid Post" through its
                    // lowercased name, and "12" matches any mobile number that contains those
                    // digits.
                    if (item.getNm().toLowerCase().contains(constraint.toString().toLowerCase()) || item.getMob().contains(constraint.toString())) {
                        suggestions.add(item);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint gives empty results with a count of 0. publishResults ignores
                // these, so the shown list stays as it was.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Courier> filterList = (ArrayList<Courier>) results.values;
            // Only non-empty results replace the list. When nothing matches, the previous
            // suggestions stay on screen.
            if (results != null && results.count > 0) {
                clear();
                for (Courier item : filterList) {
                    add(item);
                    notifyDataSetChanged();
                }
            }
        }
    };

    public AutoCompeleteCourierEntryAdapter(Context context, int resource, List<Courier> objects) {
        super(context, resource, 0, objects);
        this.context = context;
        this.items = objects;
        this.resource = resource;
        tempItems = new ArrayList<Courier>(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, parent, false);
        }
        Courier item = items.get(position);
        // Text is set only when the layout's root view is itself a TextView. Any other root is
        // returned as it was inflated or recycled.
        if (item != null && convertView instanceof TextView) {
            TextView lblName = (TextView) convertView;
            lblName.setText(item.getNm() + " " + item.getMob());
        }
        return convertView;
    }

    /**
     * Notifies first, then rebuilds the filter's copy from items. This way the next filtering pass
     * sees entries added or removed since construction.
     */
    public void customdatasetChanged(){
        this.notifyDataSetChanged();
        tempItems.clear();
        tempItems.addAll(items);
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }


}

/*
 * Feeds text suggestions to an auto-complete field from a copy of Base items. The copy is taken at
 * construction and refreshed by customdatasetChanged. The filter matches the typed text against
 * each item's name and returns every item when the text is empty. publishResults replaces the
 * adapter contents with the matches, and getView shows only the name.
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

import versionx.entryTools.GetterSetter.Base;

public class AutoCompleteComplaintTextAdapter extends ArrayAdapter<Base> implements Filterable {


    private final String MY_DEBUG_TAG = "CustomerAdapter";
    Context context;
    private List<Base> items;
    private int resource;
    private List<Base> tempItems;
    Filter nameFilter = new Filter() {
        /**
         * Invoked in a worker thread to filter the data according to the
         * constraint.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A fresh list is built on every call, so earlier matches do not carry over and a
            // list already handed to publishResults is never changed.
            List<Base> suggestions = new ArrayList<Base>();
            // Empty text lists every stored item. For example, with 5 items in the copy, an empty
            // field yields a count of 5.
            if (constraint.length() == 0) {
                suggestions.addAll(tempItems);
            } else {
                for (Base item : tempItems) {
                    // Case is ignored on both sides, so "lea" matches a name "Leak".
                    if (item.getNm().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(item);
                    }
                }
            }
            filterResults.count = suggestions.size();
            filterResults.values = suggestions;
            return filterResults;
        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Base> filterList = (ArrayList<Base>) results.values;
            // If no item matches, the list is not replaced and the earlier suggestions stay.
            if (results != null && results.count > 0) {
                clear();
                for (Base item : filterList) {
                    add(item);
                    notifyDataSetChanged();
                }
            }
        }
    };

    public AutoCompleteComplaintTextAdapter(Context context, int resource, List<Base> objects) {
        super(context, resource, 0, objects);
        this.context = context;
        this.items = objects;
        this.resource = resource;
        // The copy is a separate list, so the filter's source changes only when
        // customdatasetChanged refills it.
        tempItems = new ArrayList<Base>(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, parent, false);
        }
        Base item = items.get(position);
        // Only a TextView root gets text; any other layout is returned unchanged.
        if (item != null && convertView instanceof TextView) {
            TextView lblName = (TextView) convertView;
            lblName.setText(item.getNm());
        }
        return convertView;
    }

    /**
     * Call this after changing the backing list. It notifies, then copies items into the filter's
     * list so the next filter pass sees the same entries.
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

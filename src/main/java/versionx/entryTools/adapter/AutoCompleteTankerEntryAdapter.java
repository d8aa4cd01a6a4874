/*
 * Serves water-tanker suggestions to an auto-complete field in one of two modes fixed at
 * construction. In "tanker" mode it matches and shows registration numbers; in "vendor" mode it
 * matches and shows vendor names. The filter searches a copy of the list taken in the constructor
 * and refreshed by customdatasetChanged. Non-empty matches replace the adapter contents for
 * getView to display.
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

import versionx.entryTools.GetterSetter.WaterTanker;

public class AutoCompleteTankerEntryAdapter extends ArrayAdapter<WaterTanker> implements Filterable {


    private final String MY_DEBUG_TAG = "CustomerAdapter";
    Context context;
    private List<WaterTanker> items;
    private int resource;
    private List<WaterTanker> tempItems;
    /**
     * The mode string is compared exactly. Any value other than "tanker" or "vendor" makes every
     * filter pass return no matches and leaves getView's text unset.
     */
    private final String typ;
    Filter nameFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                List<WaterTanker> suggestions = new ArrayList<WaterTanker>();
                for (WaterTanker item : tempItems) {
                    // Each mode checks only one field. For example, in "tanker" mode "mh" matches
                    // registration "MH12", but a vendor name containing "mh" is ignored.
                    if (typ.equals("tanker") && item.getReg().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(item);
                    } else if (typ.equals("vendor") && item.getvNm().toLowerCase().contains(constraint.toString().toLowerCase())) {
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
            List<WaterTanker> filterList = (ArrayList<WaterTanker>) results.values;
            // Empty results, including those from a null constraint, keep the previous
            // suggestions.
            if (results != null && results.count > 0) {
                clear();
                for (WaterTanker item : filterList) {
                    add(item);
                    notifyDataSetChanged();
                }
            }
        }
    };

    public AutoCompleteTankerEntryAdapter(Context context, int resource, List<WaterTanker> objects, String type) {
        super(context, resource, 0, objects);
        this.typ = type;
        this.context = context;
        this.items = objects;
        this.resource = resource;
        // This is the copy the filter searches; only customdatasetChanged refreshes it.
        tempItems = new ArrayList<WaterTanker>(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, parent, false);
        }
        WaterTanker item = items.get(position);
        if (item != null && typ.equals("tanker") && convertView instanceof TextView) {
            TextView lblName = (TextView) convertView;
            // Each label ends with a trailing space after the registration or vendor name.
            lblName.setText(item.getReg() + " ");
        } else if (item != null && typ.equals("vendor") && convertView instanceof TextView) {
            TextView lblName = (TextView) convertView;
            lblName.setText(item.getvNm() + " ");
        }
        return convertView;
    }

    /**
     * Notifies, then reloads the copy from items so the filter sees later additions and removals.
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

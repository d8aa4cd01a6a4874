/*
 * Feeds an AutoCompleteTextView with option names and matches typed text case-insensitively
 * anywhere in a name. tempItems is a snapshot taken at construction, so every search runs over the
 * full original set even after earlier results have replaced the displayed items. The filter runs
 * its search, and then publishResults swaps the adapter's contents for the matches. getView reads
 * rows from optionItems, the list handed to the ArrayAdapter constructor.
 */
package in.versionx.customfields.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import in.versionx.customfields.Model.FieldsOptions;

import java.util.ArrayList;
import java.util.List;

public class FieldsAutoCompleteAdapter extends ArrayAdapter<FieldsOptions> {


    private Context context;
    private int resource;
    private List<FieldsOptions> optionItems;
    private ArrayList<FieldsOptions> tempItems;

    public FieldsAutoCompleteAdapter(Context context, int resource, List<FieldsOptions> optionItems) {
        super(context, resource, 0, optionItems);
        this.context = context;
        this.resource = resource;
        this.optionItems = optionItems;
        tempItems = new ArrayList<>(optionItems);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The resource layout's root must itself be a TextView, or the row is returned without
            // the name set.
            view = inflater.inflate(resource, parent, false);
        }
        FieldsOptions optionItem = optionItems.get(position);
        if (optionItem != null) {
            if (view instanceof TextView && optionItem.getName() != null) {
                ((TextView) view).setText(optionItem.getName());

            }
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    /**
     * Custom Filter implementation for custom suggestions we provide.
     */
    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // A chosen suggestion is written into the text box as its name.
            return ((FieldsOptions) (resultValue)).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint returns the whole snapshot. An empty string also matches every
            // named option, because any string contains it. Example: typing "AN" matches "Banana"
            // and "Andes" but skips options whose name is null.
            if (constraint != null) {
                // Each pass fills its own suggestions list, so a list already handed to publishResults is never changed.
                ArrayList<FieldsOptions> suggestions = new ArrayList<>();
                for (FieldsOptions optionItem : tempItems) {
                    if (optionItem.getName() != null && optionItem.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(optionItem);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                FilterResults filterResults = new FilterResults();
                filterResults.values = tempItems;
                filterResults.count = tempItems.size();
                return filterResults;
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<FieldsOptions> filterList;
            // With no matches the adapter is left as it was, so the previous suggestions stay on
            // screen rather than an empty list.
            if (results != null && results.count > 0) {

                // Cloned so the displayed list never shares a list with the filter's results.
                filterList = (ArrayList<FieldsOptions>) ((ArrayList<FieldsOptions>) results.values).clone();
                clear();
                for (FieldsOptions optionItem : filterList) {
                    add(optionItem);
                }
                notifyDataSetChanged();
            }
        }
    };

}

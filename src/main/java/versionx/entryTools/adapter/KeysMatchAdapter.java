/*
 * Backs a suggestion list of KeysModel entries with an ArrayAdapter that renders each item as a
 * single TextView. originalItems is the searched set; it starts empty and is filled only through
 * customdatasetChanged. The filter writes its matches into the shown list through clear and add.
 * Both paths lock on originalItems, because filtering runs on a worker thread.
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

import versionx.entryTools.GetterSetter.KeysModel;

public class KeysMatchAdapter extends ArrayAdapter<KeysModel> implements Filterable {

    Context context;
    private int resource;
    private List<KeysModel> items, originalItems;
    private final String MY_DEBUG_TAG = "CustomerAdapter";
    /**
     * Keeps entries whose number or area contains the typed text, ignoring case; typing "gat"
     * keeps an entry whose area is "Main Gate".
     */
    Filter nameFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // Each pass builds its own list, so the published values are not changed by a
                // later pass.
                List<KeysModel> suggestions = new ArrayList<>();
                synchronized (originalItems) {
                for (KeysModel itemModel : originalItems) {
                    if ((itemModel.getNo() != null && itemModel.getNo().toLowerCase().contains(constraint.toString().toLowerCase())) ||
                            (itemModel.getArea() != null && itemModel.getArea().toLowerCase().contains(constraint.toString().toLowerCase())))
                        suggestions.add(itemModel);
                }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint returns empty results with count 0, and publishResults then
                // leaves the list unchanged.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<KeysModel> filterList = (ArrayList<KeysModel>) results.values;
            // Only a non-empty match replaces the shown items; when nothing matches, the previous
            // suggestions stay.
            if (results != null && results.count > 0) {
                KeysMatchAdapter.this.clear();
                for (KeysModel model : filterList) {
                    KeysMatchAdapter.this.add(model);
                    KeysMatchAdapter.this.notifyDataSetChanged();
                }
            }
        }
    };

    public KeysMatchAdapter(Context context, int resource, List<KeysModel> items) {
        super(context, resource, 0, items);
        this.context = context;
        this.items = items;
        this.resource = resource;
        // items is the list handed to ArrayAdapter, whose clear and add change it, so getCount and
        // getView follow the filter.
        originalItems = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resource, parent, false);
        }

        KeysModel itemModel = items.get(position);

        // The resource layout must have a TextView as its root; otherwise the inflated view is
        // returned unfilled. Example: number "K12" with area "Gate" reads "K12( Gate )", and "
        // Taken by Staff" is added when his_key is set.
        if (itemModel != null && view instanceof TextView) {
            if (itemModel.getHis_key() != null)
                ((TextView) view).setText(itemModel.getNo() + "( " + itemModel.getArea() + " ) " + "Taken by Staff");
            else
                ((TextView) view).setText(itemModel.getNo() + "( " + itemModel.getArea() + " )");
        }

        return view;
    }

    /**
     * Applies A (append), R (remove) or C (replace) to the searched set, matching the first entry
     * with an equal id; other actions and ids with no match change nothing. The model's id must be
     * non-null. It notifies before the change and leaves the shown items alone, so the change
     * appears at the next filter pass.
     */
    public void customdatasetChanged(KeysModel model, String action) {
        notifyDataSetChanged();
        synchronized (originalItems) {
        switch (action) {
            case "A":
                originalItems.add(model);
                break;
            case "R":
                for (int i = 0; i < originalItems.size(); i++) {
                    if (model.getId().equals(originalItems.get(i).getId())) {
                        originalItems.remove(i);
                        break;
                    }
                }
                break;
            case "C":
                for (int i = 0; i < originalItems.size(); i++) {
                    if (model.getId().equals(originalItems.get(i).getId())) {
                        originalItems.set(i, model);
                        break;
                    }
                }
                break;
        }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }
}

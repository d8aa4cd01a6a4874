/*
 * Shows the rows of a grid field in a RecyclerView, each row being a horizontal LinearLayout of
 * text cells built from the field's gridColumn JSON. The items list is also the row store.
 * onBindViewHolder builds a row the first time its position is bound and reuses that same view
 * afterwards, moving it into whichever holder shows the position, so text typed into a cell
 * survives scrolling. getViews hands that same list back so callers can read the cells.
 */
package in.versionx.customfields.Adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.UI.custom.EditTextUI_custom;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of a grid field. Each entry of items is one row of EditTextUI_custom cells, one per column
 * of the field's gridColumn JSON ({val, type, ratio}); a null entry is a row not built yet.
 */
public class GridUIAdapter extends RecyclerView.Adapter<GridUIAdapter.ViewHolder> {
    ArrayList<LinearLayout> items;
    int rows;
    Context context;
    Fields fields;
    String textColor, textSize, hintColor;

    public GridUIAdapter(ArrayList<LinearLayout> items, int rows, Context context, Fields fields, String textColor, String textSize, String hintColor) {
        this.items = items;
        this.rows = rows;
        this.context = context;
        this.fields = fields;
        this.textColor = textColor;
        this.textSize = textSize;
        this.hintColor = hintColor;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each holder starts as an empty container; the actual row view is put into it on bind.
        LinearLayout itemView = new LinearLayout(context);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A null slot is filled once and then kept, so callers can size items with nulls and let
        // rows appear as they are first shown.
        if (items.get(position) == null)
            items.set(position, buildRow());
        LinearLayout row = items.get(position);
        holder.ll_row.removeAllViews();
        // A row keeps its cells (and typed text) while it moves between holders.
        if (row.getParent() != null)
            ((ViewGroup) row.getParent()).removeView(row);
        holder.ll_row.addView(row);
    }

    private LinearLayout buildRow() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        try {
            // The column list is parsed again for every row built. A missing "val" or bad JSON
            // throws JSONException, which ends the loop; the row keeps only the cells added before
            // the error.
            JSONArray entries = new JSONArray(fields.getGridColumn());
            for (int j = 0; j < entries.length(); j++) {
                JSONObject jsonObject = entries.getJSONObject(j);
                EditTextUI_custom cell = new EditTextUI_custom(context, null);
                cell.setTextColor(textColor);
                cell.setHintColor(hintColor);
                cell.setTextSize(textSize);
                Fields field = new Fields();
                field.setId(jsonObject.getString("val"));
                field.setName(jsonObject.getString("val"));
                field.setType(jsonObject.has("type") ? jsonObject.getString("type") : "tb");
                cell.setField(field);
                // Width 0 with a weight shares the row by ratio: ratios 1 and 2 give the columns
                // one third and two thirds of the width, and a column without ratio weighs 1.
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (float) jsonObject.optInt("ratio", 1)));
            }
        } catch (JSONException e) {
            System.out.println("grid column error " + e);
        }
        return row;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    /**
     * Returns the adapter's own list, not a copy, so rows read or changed through it are the ones
     * on screen.
     */
    public ArrayList<LinearLayout> getViews() {
        return items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_row;

        public ViewHolder(LinearLayout itemView) {
            super(itemView);
            ll_row = itemView;
        }
    }
}

/*
 * Builds a repeatable row of text cells as a RecyclerView, one row per holder and one column per
 * entry in the field's gridColumn JSON. Each holder builds its row when it is created, not when it
 * is bound, by filling the first slot in items that has no grid yet. So items maps each row index
 * to that row's GridLayout. Row 0 carries an add button and later rows a remove button, and both
 * change rows and items together. When isSetValue is set, the listener from setListner receives
 * all grids once the last row is built, and setRows can then refill the first row and reset items.
 */
package in.versionx.customfields.Adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.R;
import in.versionx.customfields.UI.custom.EditTextUI_custom;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ViewHolder> {
    Context context;
    int column;
    int rows;
    Fields fields;
    ArrayList<EditTextUI_custom> editTextUI_customs;
    int rowIndex = 0;
    int count = 0;
    ArrayList<GridLayout> items;
    String textColor;
    String hintColor;
    String textSize;
    ViewLoad viewLoad;
    boolean isSetValue;
    AttributeSet attrs;


    public GridAdapter(Context context, int column, int rows, Fields fields, String textColor, String textSize, String hintColor, boolean isSetValue) {
        this.context = context;
        this.attrs = attrs;
        this.column = column;
        this.fields = fields;
        this.textColor = textColor;
        this.textSize = textSize;
        this.hintColor = hintColor;
        this.rows = rows;
        this.isSetValue = isSetValue;
        items = new ArrayList<>();
        editTextUI_customs = new ArrayList<>();
        System.out.println("called ");
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(listItem);
        // Because the row is built here, its cells are made once per holder and kept across
        // rebinds. onBindViewHolder only sets the icon.
        addView(viewHolder);
        return viewHolder;
    }

    public void setListner(ViewLoad viewLoad) {
        this.viewLoad = viewLoad;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        if (position == 0) {
            holder.iv_add_remove.setImageResource(R.drawable.ic_add_circle);
        } else {
            holder.iv_add_remove.setImageResource(R.drawable.ic_cancel_red);
        }
        holder.iv_add_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add appends a null placeholder, so addView builds the new last row in a new
                // holder. Remove drops the tapped row's grid and its holder, which is not reused.
                int position = holder.getAdapterPosition();
                if (position == 0) {
                    items.add(null);
                    rows = rows + 1;
                    // Adding with rows at 2 raises it to 3 and inserts at index 2, the slot the
                    // null placeholder occupies.
                    notifyItemInserted(rows - 1);
                } else {
                    // Removal shifts later grids down one index, matching the positions
                    // RecyclerView shifts.
                    items.remove(position);
                    rows = rows - 1;
                    holder.setIsRecyclable(false);
                    notifyItemRemoved(position);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return rows;
    }

    public boolean isSetValue() {
        return isSetValue;
    }

    public void setSetValue(boolean setValue) {
        isSetValue = setValue;
    }

    public void addView(ViewHolder holder) {
        System.out.println("view is called" + rows);
        // Emptying ll_grid first detaches the grid and the icon, so adding them back does not fail
        // on a view that already has a parent.
        holder.gridLayout.removeAllViews();
        holder.gridLayout.removeAllViewsInLayout();
        holder.ll_grid.removeAllViews();
        holder.ll_grid.addView(holder.gridLayout);
        holder.ll_grid.addView(holder.iv_add_remove);


        try {

            // column is recomputed from the JSON on every build, replacing the constructor's
            // column argument.
            column = new JSONArray(fields.getGridColumn()).length();
            holder.gridLayout.setRowCount(rows);
            holder.gridLayout.setColumnCount(column);
            JSONArray entries = new JSONArray(fields.getGridColumn());
            for (int i = 0; i < rows; i++) {
                // Only build the first row that has no layout yet; each holder holds one row.
                if (items.size() <= i || items.get(i) == null) {
                    for (int j = 0; j < column; j++) {

                        JSONObject jsonObject = entries.getJSONObject(j);


                        EditTextUI_custom cell = new EditTextUI_custom(context, null);
                        cell.setTextColor(textColor);
                        cell.setHintColor(hintColor);
                        // Only the first cell gets the margin_8 left padding. The other cells use
                        // 4 raw pixels on the left, and every cell uses 4 raw pixels on the right.
                        if (j == 0)
                            cell.setPadding(getpx(8), getpx(8), 4, getpx(8));
                        else if (j == column - 1)
                            cell.setPadding(4, getpx(8), 4, getpx(8));
                        else
                            cell.setPadding(4, getpx(8), 4, getpx(8));
                        cell.setTextSize(textSize);


                        Fields field = new Fields();

                        // Each cell's field takes both its id and its name from "val", and its
                        // type falls back to "tb" when the entry has no "type".
                        field.setId(jsonObject.getString("val"));
                        field.setName(jsonObject.getString("val"));
                        if (jsonObject.has("type"))
                            field.setType(jsonObject.getString("type"));
                        else
                            field.setType("tb");


                        cell.setField(field);

                        GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();

                        gridParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                        // Zero width with a weight from "ratio" shares the row by weight: ratios 1
                        // and 2 give the columns one third and two thirds of the width. rowIndex
                        // stays 0 in this class, so every cell sits in row 0 of its own holder's
                        // grid.
                        gridParams.width = 0;
                        gridParams.leftMargin = 0;
                        gridParams.rightMargin = 0;
                        gridParams.rowSpec = GridLayout.spec(rowIndex);
                        gridParams.columnSpec = GridLayout.spec(j, (float) jsonObject.getInt("ratio"));


                        cell.setLayoutParams(gridParams);
                        holder.gridLayout.addView(cell);
                    }

                    if (items.size() > i) {
                        if (items.get(i) == null) {
                            items.set(i, holder.gridLayout);

                            // Fires once, for the last row. With rows at 3, the holder that fills
                            // index 2 calls onViewLoaded and clears isSetValue, so setListner must
                            // have been called by then.
                            if (isSetValue && rows == i + 1) {
                                isSetValue = false;
                                viewLoad.onViewLoaded(items);
                            }

                        }
                    } else {
                        items.add(i, holder.gridLayout);
                        if (isSetValue && rows == i + 1) {
                            isSetValue = false;
                            viewLoad.onViewLoaded(items);
                        }
                    }
                    // Stopping after one row keeps each holder to a single row. If every slot
                    // already has a grid, the holder is left with an empty grid.
                    break;
                }


            }


        } catch (JSONException e) {
            // Malformed column JSON, or an entry without "val" or "ratio", ends the build here.
            // Any cells added so far stay in the grid, and the slot stays unfilled.
            System.out.println("data snapshot error " + e);
        }


    }

    /**
     * Needs a built first grid. values.get(0) must hold one map per column, and a cell takes each
     * value of its map in turn, so the last one iterated remains. Clearing items makes the holders
     * created next build the rows again, one row each.
     */
    public void setRows(int rows, ArrayList<Object> values) {

        // Only values.get(0) and the first grid are read. With fewer maps than columns, data.get
        // throws.
        GridLayout gridLayout = items.get(0);
        ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) values.get(0);

        for (int i = 0; i < gridLayout.getColumnCount(); i++) {
            HashMap<String, Object> cellValues = data.get(i);
            for (Object value : cellValues.values()) {


                ((EditTextUI_custom) (gridLayout.getChildAt(i))).setText(value.toString());


            }

        }

        items.clear();
        // No change notification is sent here, so the RecyclerView learns the new count only when
        // the adapter is notified.
        this.rows = rows;


    }

    public ArrayList<EditTextUI_custom> getEditTextUI_customs() {
        return editTextUI_customs;
    }

    public void setEditTextUI_customs(ArrayList<EditTextUI_custom> editTextUI_customs) {
        this.editTextUI_customs = editTextUI_customs;
    }

    public int getpx(int size) {
        // A size of 16 maps to margin_16 and any other value maps to margin_8, so the argument
        // picks a resource rather than a pixel count.
        return context.getResources().getDimensionPixelSize(size == 16 ? R.dimen.margin_16 : R.dimen.margin_8);
    }


    public interface ViewLoad {
        void onViewLoaded(ArrayList<GridLayout> gridLayouts);
    }

    /**
     * The grid_list_item layout must contain gridLayout, iv_add_remove and ll_grid for these
     * lookups to find views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        GridLayout gridLayout;
        ImageView iv_add_remove;
        LinearLayout ll_grid;

        public ViewHolder(View itemView) {
            super(itemView);
            gridLayout = itemView.findViewById(R.id.gridLayout);
            iv_add_remove = itemView.findViewById(R.id.iv_add_remove);
            ll_grid = itemView.findViewById(R.id.ll_grid);

        }
    }
}

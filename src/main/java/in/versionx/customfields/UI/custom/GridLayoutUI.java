/*
 * Shows a grid field as rows of text cells in a RecyclerView that GridAdapter fills, and
 * validates, reads, clears and refills the EditTextUI_custom cells held in GridLayout rows. Call
 * the style setters before setField: setField registers this view with the Fields, hides it for
 * hidden or dependent fields, takes the row count from the field and builds the adapter with the
 * colour and size values current at that moment. setData later puts the adapter into set-value
 * mode with this view as listener, and the adapter answers through onViewLoaded. isEmpty, getData
 * and clearData all walk the items list, reading the first getColumnCount() children of each
 * GridLayout as cells.
 */
package in.versionx.customfields.UI.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.versionx.customfields.Adapter.GridAdapter;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GridLayoutUI extends LinearLayout implements GridAdapter.ViewLoad {
    Context context;
    AttributeSet attrs;
    View v;
    String textColor;
    /**
     * Created only in setField, so setData and clearData need setField to have run first.
     */
    GridAdapter adapter;
    String hintColor;
    /**
     * getItems returns this same list, so the rows added through it are the ones isEmpty, getData
     * and clearData walk. Each child is cast to EditTextUI_custom, and any other child type throws
     * ClassCastException.
     */
    ArrayList<GridLayout> items;
    Fields field;
    String textSize;
    String panelColor;
    int rows = 0;
    /**
     * Row lists kept by setData so that onViewLoaded can read them once the adapter has built the
     * row views.
     */
    ArrayList<Object> vals;

    RecyclerView recyclerView;
    /**
     * Passed to GridAdapter together with rows and stays at 2, since nothing here changes it.
     */
    int gridCount = 2;

    public GridLayoutUI(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        attrs = attributeSet;
        this.context = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = li.inflate(R.layout.grid_list, this);
        items = new ArrayList<>();
        initGUI(v);
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getRows() {
        return rows;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setHintColor(String hintColor) {
        this.hintColor = hintColor;
    }


    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }

    public String getHintColor() {
        return hintColor;
    }


    private void initGUI(View v) {
        recyclerView = v.findViewById(R.id.rv);
    }

    public void setField(Fields field) {
        field.setUiInstance(this);
        field.setView(v);

        if (field.isHide())
            v.setVisibility(GONE);
        if (field.isDep())
            v.setVisibility(GONE);

        setRows(field.getGridrows());

        this.field = field;

        // The final false is the set-value flag, which setData later switches to true.
        adapter = new GridAdapter(context, gridCount, rows, field, textColor, textSize, hintColor, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    public Fields getField() {
        return field;
    }

    public ArrayList<GridLayout> getItems() {
        return items;
    }

    public boolean isEmpty() {
        // The loop goes on after the first blank, so every blank cell gets its error at once, and
        // a cell holding only spaces counts as blank.
        boolean empty = false;
        for (int i = 0; i < items.size(); i++) {
            GridLayout ll = items.get(i);
            for (int j = 0; j < ll.getColumnCount(); j++) {
                EditTextUI_custom et = (EditTextUI_custom) ll.getChildAt(j);
                if (et.getText().toString().trim().isEmpty()) {
                    et.setError("Can't be blank!");
                    empty = true;
                }
            }
        }

        return empty;
    }

    public HashMap<String, Object> getData() {
        HashMap<String, Object> data = new HashMap<>();
        HashMap<String, Object> val = new HashMap<>();
        // Gives {"val": {"0": [{a: x}, {b: y}], "1": [...]}}. For two rows with cells named a and
        // b, each row index as a string maps to a list of one-entry maps in column order.
        for (int i = 0; i < items.size(); i++) {
            ArrayList<HashMap<String, Object>> array = new ArrayList<>();
            GridLayout ll = items.get(i);
            for (int j = 0; j < ll.getColumnCount(); j++) {
                HashMap<String, Object> hashMap = new HashMap<>();
                EditTextUI_custom et = (EditTextUI_custom) ll.getChildAt(j);
                // Each cell goes into its own map, so two cells with the same field name in one
                // row are both kept.
                hashMap.put(et.field.name, et.getText());
                array.add(hashMap);
            }
            val.put(i + "", array);
        }
        data.put("val", val);
        return data;
    }

    public void clearData() {
        for (int i = 0; i < items.size(); i++) {
            GridLayout ll = items.get(i);
            for (int j = 0; j < ll.getColumnCount(); j++) {
                EditTextUI_custom et = (EditTextUI_custom) ll.getChildAt(j);
                et.setText("");
            }
        }
        // Runs after the loop because the cells are reached through this list. The adapter is then
        // told to rebuild its rows.
        items.clear();
        adapter.notifyDataSetChanged();
    }

    public void setData(HashMap<String, Object> data) {
        vals = (ArrayList<Object>) data.get("val");
        // "val" must hold an ArrayList with one entry per row, and each entry must be a list of
        // maps. rows is replaced by its size and handed to the adapter.
        rows = vals.size();
        adapter.setSetValue(true);
        adapter.setListner(this);
        adapter.setRows(rows, vals);
    }

    @Override
    public void onViewLoaded(ArrayList<GridLayout> views) {
        // Values are collected in row order. For example, rows [a,b] and [c,d] give [a,b,c,d].
        ArrayList<String> values = new ArrayList<>();
        // Every loaded GridLayout is filled in turn, taking the next getChildCount() entries of
        // the list.
        GridLayout ll = views.get(0);
        // The column count comes from the first view, so views must not be empty, and every row
        // list needs at least that many maps.
        for (int i = 0; i < vals.size(); i++) {
            ArrayList<HashMap<String, Object>> val = (ArrayList<HashMap<String, Object>>) vals.get(i);
            for (int j = 0; j < ll.getColumnCount(); j++) {
                // Each map is expected to hold one entry, so each cell adds one string.
                for (Object o : val.get(j).values()) {
                    values.add(o.toString());
                }
            }
        }
        int k = 0;
        for (GridLayout row : views) {
            for (int i = 0; i < row.getChildCount(); i++) {
                // values must hold at least as many strings as all the rows have children, or get
                // throws IndexOutOfBoundsException. With two rows of two values, values has four
                // strings, and two views of two children each use k from 0 to 3.
                String data = values.get(k++);

                EditTextUI_custom et = (EditTextUI_custom) row.getChildAt(i);
                et.setText(data);
            }
        }
    }
}

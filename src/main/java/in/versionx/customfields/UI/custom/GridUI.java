/*
 * Shows a grid field as a list of rows in a RecyclerView that GridUIAdapter fills, with an add
 * button and swipe-to-delete. The items list is handed to the adapter itself in setField and
 * starts with one null entry. Each tap on the add button appends another null and refreshes the
 * list, and a swipe on any row except the first asks the adapter to remove that position. The add
 * button and the swipes both use the adapter, so setField must run before either is used.
 */
package in.versionx.customfields.UI.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.versionx.customfields.Adapter.GridUIAdapter;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GridUI extends LinearLayout {
    Context context;
    AttributeSet attrs;
    View v;
    String textColor;
    GridUIAdapter adapter;
    String hintColor;
    ArrayList<LinearLayout> items;
    Fields field;
    String textSize;
    RecyclerView rv;
    RecyclerView recyclerView;
    ImageView iv_add;
    int rows = 0;
    String panelColor;
    int gridCount = 2;
    View view;
    ArrayList<Object> vals;

    public GridUI(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        attrs = attributeSet;
        this.context = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = li.inflate(R.layout.grid_list, this);
        items = new ArrayList<>();
        initGUI(v);
        setListners();
    }

    private void initGUI(View v) {
        rv = v.findViewById(R.id.rv);
        iv_add = v.findViewById(R.id.iv_add);
        // Replaces the list made in the constructor. This list is the one that setField later
        // gives to the adapter.
        items = new ArrayList<>();
        // One null entry, so the list starts with a single row before any tap.
        items.add(0, null);
    }

    private void setListners() {
        iv_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends at the end, which makes the list one entry longer. It needs the adapter
                // that setField builds.
                items.add(items.size(), null);
                adapter.notifyDataSetChanged();

            }
        });

        // A drag flag of 0 turns off drag reordering, and swipes are allowed in all four
        // directions.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false means no move is applied, which matches the drag flag of 0.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The swiped row's current adapter position is passed to the adapter, which does
                // the removal. A full refresh follows.
                int position = viewHolder.getAdapterPosition();
                adapter.removeItem(position);
                adapter.notifyDataSetChanged();
            }

            // the first row can't be swiped away
            @Override
            public int getSwipeDirs(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof GridUIAdapter.ViewHolder) {
                    if (viewHolder.getAdapterPosition() == 0)
                        return 0;
                    else
                        return super.getSwipeDirs(recyclerView, viewHolder);
                }
                // Holders of any other type keep the default swipe directions from the constructor
                // flags.
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };
        new ItemTouchHelper(simpleCallback).attachToRecyclerView(rv);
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

    public void setField(Fields field) {
        field.setUiInstance(this);
        field.setView(v);

        if (field.isHide())
            v.setVisibility(GONE);
        if (field.isDep())
            v.setVisibility(GONE);

        setRows(field.getGridrows());

        this.field = field;

        // The adapter gets the items list itself, so null entries appended later by the add button
        // show up after notifyDataSetChanged.
        adapter = new GridUIAdapter(items, rows, context, field, textColor, textSize, hintColor);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(context));
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public Fields getField() {
        return field;
    }

    public HashMap<String, Object> getData() {
        HashMap<String, Object> data = new HashMap<>();
        HashMap<String, Object> val = new HashMap<>();

        System.out.println("views here " + adapter.getViews().size());
        data.put("val", val);
        return data;
    }

    public boolean isEmpty() {
        return false;
    }
}

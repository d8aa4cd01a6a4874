/*
 * A repeating grid of text cells for one Fields model, whose columns come from a JSON array. Each
 * entry is a FrameLayout holding one or more rows of EditTextUI_custom cells, with a leading
 * CheckBox when grid-check mode is on. A running count serves as an entry's key in hashMap, its
 * index in frameLayouts and the tag of its checkbox and remove icon, so each reset clears these
 * together and puts count back to zero. setField, setData and clearData reset and rebuild the
 * grid, the add icon appends an entry, and getData reads the cells back into nested maps.
 * Grid-check and editable are read while entries are built, so they must be set before setField or
 * setData.
 */
package in.versionx.customfields.UI.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GRIDUI_New extends LinearLayout {
    LinearLayout ll_main;
    View v;
    String hintColor;
    String textSize;
    String textColor;
    AttributeSet attrs;
    TextView tv_field;
    ImageView iv_add;
    Fields field;
    String panelColor;
    /**
     * Number of horizontal rows inside each entry, copied from the field's grid rows in setField.
     */
    int rows = 0;
    /**
     * Entries created since the last reset; the next entry uses this as its key and tag, and it is
     * never lowered on removal, so keys stay unique.
     */
    int count = 0;
    Context context;
    ArrayList<Object> vals;
    boolean editable;
    /**
     * Entry key to that entry's cells in column order; removed entries disappear from here but
     * keep their emptied frame.
     */
    HashMap<Integer, ArrayList<EditTextUI_custom>> hashMap;
    ArrayList<FrameLayout> frameLayouts;
    boolean addRemoveImg = true;
    ArrayList<ImageView> imageViews;
    ArrayList<CheckBox> checkBoxes;

    public boolean isGridCheck() {
        return gridCheck;
    }

    public void setGridCheck(boolean gridCheck) {
        this.gridCheck = gridCheck;
    }

    /**
     * Grid-check mode: entries get a checkbox, no remove icon, and the add icon is hidden once an
     * editable entry is built.
     */
    boolean gridCheck;

    View view;


    public GRIDUI_New(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.attrs = attrs;
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.grid_list, this);
        initGUI(v);
        setListners();
    }

    private void initGUI(View v) {
        ll_main = (LinearLayout) v.findViewById(R.id.ll);
        iv_add = (ImageView) v.findViewById(R.id.iv_add);
        tv_field = (TextView) v.findViewById(R.id.tv_field);
        hashMap = new HashMap<>();
        frameLayouts = new ArrayList<>();
        imageViews = new ArrayList<>();
        checkBoxes = new ArrayList<>();
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // Turning editing off hides the add icon only outside grid-check mode; turning it back on
        // does not show it again.
        if(editable == false){
            if(gridCheck == false)
                iv_add.setVisibility(GONE);
        }
    }

    private void setListners() {
        iv_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends one more blank entry using the field stored by setField, so setField
                // must already have run.
                createView(field);
            }
        });

    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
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
        tv_field.setText(field.getName());
        // Hidden and dependent fields both start with the whole grid gone.
        if (field.isHide()) {
            v.setVisibility(GONE);
        }

        if (field.isDep()) {
            v.setVisibility(GONE);
        }
        setRows(field.getGridrows());
        this.field = field;
        // Clears every entry structure together so count, frameLayouts indexes and tags start
        // again from 0.
        hashMap.clear();
        for(FrameLayout viewGroup : frameLayouts){
            viewGroup.removeAllViews();
        }
        frameLayouts.clear();
        checkBoxes.clear();
        imageViews.clear();
        count=0;
        ll_main.removeAllViews();

        // A new field always starts with one blank entry.
        createView(this.field);
    }

    public boolean isEmpty() {
        // In grid-check mode the result is true only when checkboxes exist and none is checked;
        // with no checkboxes it stays false.
        boolean empty = false;

        if(isGridCheck()){
            for(CheckBox  checkBox : checkBoxes){
                if(checkBox.isChecked()) {
                    empty = false;
                    break;
                } else {
                    empty = true;
                }
            }
            if(empty){
                tv_field.setTextColor(Color.RED);
            } else{
                // The label goes back to the hint colour when a box is checked, so hintColor must
                // be a parseable colour here.
                tv_field.setTextColor(Color.parseColor(hintColor));
            }
        } else {
            // Outside grid-check mode any blank cell in any entry makes the result true; this
            // branch only turns the label red and never restores its colour.
            for (Map.Entry<Integer, ArrayList<EditTextUI_custom>> map : hashMap.entrySet()) {
                ArrayList<EditTextUI_custom> editTextUI_customs = map.getValue();


                for (int j = 0; j < editTextUI_customs.size(); j++) {
                    if (editTextUI_customs.get(j).getText().toString().trim().isEmpty()) {
                        tv_field.setTextColor(Color.RED);
                        empty = true;
                    }
                }
            }
        }

        return empty;

    }

    public Fields getField() {
        return field;
    }


    public void setChecked(int position){
        // Checks the box whose tag, the entry's count at creation, equals position.
        for(CheckBox checkBox : checkBoxes)
            if(position == (Integer)checkBox.getTag())
                checkBox.setChecked(true);
    }


    public HashMap<String, Object> getData() {
        HashMap<String, Object> data = new HashMap<>();
        // rw counts entries as the map yields them rather than using the key, so if only keys 0
        // and 2 remain the output keys are "0" and "1".
        int rw = 0;

        HashMap<String, Object> entries = new HashMap<>();

        for (Map.Entry<Integer, ArrayList<EditTextUI_custom>> map1 : hashMap.entrySet()) {
            System.out.println(map1.getKey() + "/" + map1.getValue());

            HashMap<String, Object> entry = new HashMap<>();
            ArrayList<EditTextUI_custom> inputs = map1.getValue();

            for (int a = 0; a < inputs.size(); a++) {
                HashMap<String, Object> cell = new HashMap<>();
                EditTextUI_custom input = inputs.get(a);
                // Blank cells are left out, and an entry with no filled cell is not written at
                // all, though rw still advances past it.
                if (!input.getText().toString().trim().isEmpty()) {
                    cell.put("val", input.getText());

                    entry.put(input.field.getId(), cell);
                    // "chk" is written once per filled entry and is true only in grid-check mode
                    // when the box tagged rw is checked.
                    entry.put("chk", isChecked(rw));
                    entries.put("" + rw, entry);
                }
            }
            rw++;
        }

        // If every cell is blank the returned map has no "val" key at all.
        if (entries.size() > 0) {
            data.put("val", entries);
        }
        return data;
    }

    public boolean isChecked(int position){
        // Only a checked box whose tag equals position returns true; outside grid-check mode the
        // answer is always false.
        if(gridCheck){
            if(checkBoxes.size() > 0){
                for(CheckBox checkBox : checkBoxes){
                    boolean isChecked = checkBox.isChecked();
                    if(isChecked){
                        if(position == (Integer) checkBox.getTag())
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * sets grid data for edit completion
     * @param object
     */
    public void setData( HashMap<String,Object> object) {
        // "val" may be a map, whose values are taken in the order the map yields them, or a list;
        // if absent, the grid is left with no entries at all.
        if(object.get("val") instanceof HashMap<?,?>){
            Collection<Object> values = ((HashMap<String,Object>)object.get("val")).values();
             vals = new ArrayList<Object>(values);
        } else{
            vals = object.get("val") != null ? (ArrayList<Object>)object.get("val") : new ArrayList<Object>();
        }
        // Same reset as setField, but no blank entry is added before the loop.
        hashMap.clear();
        for(FrameLayout viewGroup : frameLayouts){
            viewGroup.removeAllViews();
        }
        frameLayouts.clear();
        checkBoxes.clear();
        imageViews.clear();
        count=0;
        ll_main.removeAllViews();
        for (int position = 0; position  < vals.size(); position++) {
            createView(field);
            try {
                HashMap<String,Object>valuesHashMap1 = (HashMap<String, Object>) vals.get(position);
                // The entry just built by createView has key count - 1, since createView advanced
                // count after storing it.
                final ArrayList<EditTextUI_custom> EditTextUI_customs = hashMap.get(count - 1);
                boolean editable = isEditable();
                if(gridCheck){
                    if(valuesHashMap1.containsKey("chk")){
                            // A stored check that is true ticks and locks that entry's box and
                            // makes its cells read-only; checkBoxes was emptied above, so position
                            // lines up with the box just made.
                            if((boolean)valuesHashMap1.get("chk")){
                                checkBoxes.get(position).setChecked((boolean)valuesHashMap1.get("chk"));
                                checkBoxes.get(position).setEnabled(false);
                                editable = false; //will dsnt allow edt in grids once checked.
                            }
                    } else {
                        editable = isEditable();
                    }
                }
                for (int j = 0; j < EditTextUI_customs.size(); j++) {
                    EditTextUI_custom editTextUI_custom = EditTextUI_customs.get(j);
                    // Each stored entry maps a column key to a map holding "val"; columns with no
                    // stored map keep their blank cell.
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) valuesHashMap1.get(editTextUI_custom.field.getId());

                    if(hashMap != null) {
                        editTextUI_custom.setText(hashMap.get("val").toString());
                        editTextUI_custom.setEnabled(editable);
                        editTextUI_custom.setEditable(editable);
                        editTextUI_custom.setError(null);
                    }
                }
            }catch (Exception e){
                // A value of the wrong shape ends up here; that entry stays as built and the loop
                // goes on with the next value.
                System.out.println("error is"+e.toString());

            }
        }
    }

    /**
     * creates view on plus click
     * @param field
     */

    public void createView(Fields field){
        try {
            // One frame per entry; it holds the cells and, when shown, the remove icon at its
            // right edge.
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            LinearLayout linearLayout0 = null;
            if (gridCheck) {
                linearLayout0 = new LinearLayout(context);
                linearLayout0.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                linearLayout0.setOrientation(HORIZONTAL);

                CheckBox checkBox = new CheckBox(context);
                checkBox.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                checkBox.setGravity(Gravity.CENTER_VERTICAL);
                // The tag links the box to this entry's count, which isChecked and setChecked
                // compare against.
                checkBox.setTag(count);
                if (isEditable())
                    checkBox.setEnabled(true);
                else
                    checkBox.setEnabled(false);

                checkBoxes.add(checkBox);
                linearLayout0.addView(checkBox);
            }

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // A getGridColumn string that is not a JSON array throws here and skips the whole
            // entry.
            JSONArray jsonArray = new JSONArray(field.getGridColumn());

            final ArrayList<EditTextUI_custom> EditTextUI_customs = new ArrayList<EditTextUI_custom>();
            LinearLayout linearLayout1 = new LinearLayout(context);
            linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            linearLayout1.setOrientation(LinearLayout.VERTICAL);


            // Each entry gets rows row layouts stacked vertically, even when no column targets
            // some of them.
            for (int row = 0; row < rows; row++) {
                LinearLayout linearLayout2 = new LinearLayout(context);
                linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                // row ids start at 1 to match the "row" value of the columns
                linearLayout2.setId(row+1);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject gridDetailJsonObject = jsonArray.getJSONObject(i);


                    int RowVal = 1;
                    // Columns without "row" go in the first row; a "row" outside 1 to rows matches
                    // no layout and the column is never shown.
                    if (gridDetailJsonObject.has("row")) {
                        RowVal = gridDetailJsonObject.getInt("row");
                        System.out.println("row is "+RowVal);
                    }
                    if (linearLayout2.getId() == RowVal) {
                        EditTextUI_custom editTextUI_custom = null;
                        editTextUI_custom = new EditTextUI_custom(context, null);
                        // Colours are set before setField because setField parses them for the
                        // cell.
                        editTextUI_custom.setTextColor("#000000");
                        editTextUI_custom.setHintColor("#000000");
                        editTextUI_custom.setPadding(getpx(8), getpx(8), 8, getpx(8));
                        editTextUI_custom.setTextSize("N");
                        editTextUI_custom.setEnabled(isEditable());
                        editTextUI_custom.setError(null);
                        //populating data into FIELD model class
                        Fields fields = new Fields();
                        fields.setId(gridDetailJsonObject.getString("key"));
                        fields.setName(gridDetailJsonObject.getString("nm"));

                        // Columns without "typ" become single-line "tb" cells.
                        if (gridDetailJsonObject.has("typ"))
                            fields.setType(gridDetailJsonObject.getString("typ"));
                        else
                            fields.setType("tb");
                        editTextUI_custom.setField(fields);

                        int ratio = gridDetailJsonObject.getInt("ratio");
                         // Width 0 with weight ratio shares the row by ratio, e.g. ratios 1 and 2
                         // give one third and two thirds.
                         LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, ratio);

                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutParams.width = 0;
                        layoutParams.leftMargin = 0;
                        layoutParams.rightMargin = 0;
                        editTextUI_custom.setLayoutParams(layoutParams);
                        linearLayout2.addView(editTextUI_custom);
                        EditTextUI_customs.add(editTextUI_custom);
                    }
                }
                linearLayout1.addView(linearLayout2);
            }

            if (gridCheck) {
                linearLayout0.addView(linearLayout1);
                frameLayout.addView(linearLayout0);
            }

            else {
                frameLayout.addView(linearLayout1);
            }


            int w = LayoutParams.WRAP_CONTENT;
            int h = LayoutParams.WRAP_CONTENT;
            ImageView iv_remove = new ImageView(context);
            // A remove icon is made only for editable entries outside grid-check mode.
            if (isEditable() && !gridCheck == true) {
                FrameLayout.LayoutParams ivLayoutParam = new FrameLayout.LayoutParams(w, h);
                ivLayoutParam.gravity = Gravity.RIGHT;
                iv_remove.setLayoutParams(ivLayoutParam);
                iv_remove.setImageResource(R.drawable.ic_cancel_red);
                iv_remove.setTag(count);
                imageViews.add(iv_remove);
                // The map is still empty for the first entry after a reset, so that entry never
                // gets a remove icon and cannot be removed.
                if (hashMap.size() != 0)
                    frameLayout.addView(iv_remove);
            } else if(isEditable() && gridCheck){
                // In editable grid-check mode the add icon is hidden as soon as an entry is built.
                iv_add.setVisibility(GONE);
            }
            frameLayouts.add(frameLayout);
            ll_main.addView(frameLayout);
            // Stores the cells under the current count, matching this frame's index in
            // frameLayouts.
            hashMap.put(count, EditTextUI_customs);

            iv_remove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the entry's count, which is also its index in frameLayouts, since
                    // both are reset together; the frame is emptied but stays in ll_main.
                    int pos = (int)v.getTag();
                    FrameLayout frame = frameLayouts.get(pos);
                    hashMap.remove(pos);
                    frame.removeAllViews();
                }
            });
            // Advanced only after the entry is fully stored, so a failed build does not use up a
            // key.
            count++;
        } catch (JSONException e) {
            // A missing "key", "nm" or "ratio" lands here before the entry reaches ll_main or
            // hashMap and before count advances; a checkbox may already be in checkBoxes.
            e.printStackTrace();
        }
    }

    public int getpx(int px) {
        // The argument picks a dimension rather than giving pixels: 16 returns margin_16 in pixels
        // and any other value margin_8.
        return context.getResources().getDimensionPixelSize(px==16?R.dimen.margin_16:R.dimen.margin_8);
    }

    /**
     * clears the data of the field
     */
    public void clearData() {
        for(FrameLayout viewGroup : frameLayouts){
            viewGroup.removeAllViews();
        }
        frameLayouts.clear();
        imageViews.clear();
        checkBoxes.clear();
        hashMap.clear();
        count=0;
        ll_main.removeAllViews();
        // Like setField, this leaves exactly one blank entry after the reset.
        createView(field);
    }

    public boolean isAddRemoveImg() {
        return addRemoveImg;
    }

    public void setAddRemoveImg(boolean addRemoveImg) {
        this.addRemoveImg = addRemoveImg;
    }
}

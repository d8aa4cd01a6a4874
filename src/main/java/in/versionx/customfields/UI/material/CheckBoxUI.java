/*
 * Shows a form field as a label plus one check box per option, driven by a Fields model and its
 * FieldsOptions. The constructor inflates the layout and reads the text colour, hint colour and
 * editable flag from XML attributes. setField must come first: it registers this view on the field
 * and styles the label, and setFieldsOptions, setSelectedCheckBox, setDep, clearDep and clearData
 * all read the field stored there. setFieldsOptions picks this field's options and hands them to
 * setAdapter, which rebuilds the check boxes. setSelectedCheckBox checks saved answers by label,
 * and clearData or clearDep undo that.
 */
package in.versionx.customfields.UI.material;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.versionx.customfields.Interface.OnItemSelectListner;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptions;
import in.versionx.customfields.R;
import in.versionx.customfields.Utils.GlobalVal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckBoxUI extends LinearLayout{
    View rootView;
    Fields field;
    /**
     * One box per option, in the order of the list given to setAdapter; null until setAdapter
     * runs, so clearData and setSelectedCheckBox need it built first.
     */
    ArrayList<CheckBox> checkBoxes;
    Context context;

    /**
     * Not read from XML attributes; only setTextSize fills it, and setField passes it to
     * GlobalVal.getTextSize for the label.
     */
    String textSize;
    String textColor;

    String hintColor;
    boolean editable;

    public void setEditable(boolean editable) {
        this.editable = editable;
        // check boxes are only created once the adapter is set
        if(checkBoxes != null) {
            for(CheckBox box:checkBoxes) {
                box.setEnabled(editable);
            }
        }
    }

    private TextView checkText;
    OnItemSelectListner onItemSelectListner;
    List<FieldsOptions> fieldsOptions;

    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }
    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }
    public String getTextColor() {
        return this.textColor;
    }

    public void setHintColor(String hintColor) {
        this.hintColor = hintColor;
    }
    public String getHintColor() {
        return this.hintColor;
    }



    public CheckBoxUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.ll_for_check_box, this);
        this.context = context;
        // Attributes that are absent give null colours, and setField and setAdapter both pass
        // textColor to Color.parseColor, so it must be set by XML or setTextColor before either
        // runs.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxUI, 0, 0);
        hintColor = a.getString(R.styleable.CheckBoxUI_cbHintColor);
        textColor = a.getString(R.styleable.CheckBoxUI_cbTextColor);
        // With no cbEditable attribute the boxes default to enabled.
        editable = a.getBoolean(R.styleable.CheckBoxUI_cbEditable,true);
        a.recycle();
        // At this point no boxes exist yet, so initUI only applies the stored editable flag;
        // setAdapter applies it again to each new box.
        initUI(rootView);
    }

    private void initUI(View rootView) {
        checkText = rootView.findViewById(R.id.cb_txt);
        setEditable(editable);
    }
    public void setListner(OnItemSelectListner onItemSelectListner){
        this.onItemSelectListner = onItemSelectListner;
    }

    public void setField(Fields field) {
        // The field keeps this view and its root, so code that holds only the field can reach
        // them.
        field.setUiInstance(this);
        field.setView(rootView);
        checkText.setTextColor(Color.parseColor(textColor));
        checkText.setTextSize(GlobalVal.getTextSize(textSize).floatValue());
        checkText.setText(field.getName());
        // GONE drops the whole view from the layout, label and boxes included.
        if(field.isHide()){
            rootView.setVisibility(GONE);
        }
        this.field = field;
    }
    public Fields getField() {
        return field;
    }
    /**
     * Copies only the options whose fId equals this field's id into new FieldsOptions objects. If
     * the field has no text, each copy keeps its source's selected flag; otherwise only the copy
     * named like the field text is selected. Example: options A, B, C for this field and field
     * text "B" give three boxes, with only B marked selected.
     */
    public void setFieldsOptions(List<FieldsOptions> options) {
        this.fieldsOptions = new ArrayList<>();
        for(int i = 0;i<options.size();i++) {
            if(this.field.getId().equals(options.get(i).getfId())) {
                FieldsOptions fieldsOption = new FieldsOptions();
                fieldsOption.setfId(options.get(i).getfId());
                fieldsOption.setOptionId(options.get(i).getOptionId());
                fieldsOption.setName(options.get(i).getName());
                fieldsOption.setTyp(options.get(i).getTyp());
                if(field.getText().isEmpty()) {
                    fieldsOption.setSelected(options.get(i).isSelected);
                }else {
                    if(fieldsOption.getName().equals(field.getText())) {
                        fieldsOption.setSelected(true);
                    }
                }
                fieldsOptions.add(fieldsOption);
            }
        }
        // An option list already on the field is kept; only a null one is filled, with its own
        // list separate from fieldsOptions.
        if(this.field.getOptions() == null) {
            this.field.setOptions(new ArrayList<>(fieldsOptions));
        }
        // With no matching options setAdapter is not called, so any earlier boxes stay on screen.
        if(fieldsOptions!= null && fieldsOptions.size() >0) {
            setAdapter(fieldsOptions);
        }
    }
    public List<FieldsOptions> getFieldsOptions() {
        return fieldsOptions;
    }
    /**
     * Rebuilds every box from scratch: the container is emptied and checkBoxes replaced, so a
     * second call doesn't add duplicates.
     */
    public void setAdapter(List<FieldsOptions> items) {
        int x = 0;
        checkBoxes = new ArrayList<CheckBox>();
        LinearLayout linearLayout = rootView.findViewById(R.id.ll_cb);
        linearLayout.removeAllViews();
        for(FieldsOptions fieldsOptions : items) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setTag(items);
            // Ids run 0, 1, 2… in list order, so a box's id is its index in items; every box is
            // tagged with the whole list.
            checkBox.setId(x);
            checkBox.setTextColor(Color.parseColor(textColor));
            // Fixed at 48 pixels; the textSize setting only affects the label.
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX,48);
            checkBox.setText(fieldsOptions.getName());
            checkBox.setEnabled(editable);
            checkBoxes.add(checkBox);
            linearLayout.addView(checkBox);
            x++;
        }
        field.setFieldView(linearLayout);
    }
    /**
     * Acts only when deps contains this field's id and the field is not hidden; in that case the
     * view is made visible.
     */
    public void setDep(ArrayList<String> deps,List<FieldsOptions> fieldsOptions) {
        if(deps != null&& deps.contains(this.field.getId())) {
            if(!field.isHide()) {
                if (deps.size() == 0) {
                    this.field.getView().setVisibility(View.GONE);
                } else {
                    this.field.getView().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Unchecks every box, hides the view and reports the field id to the listener, so setListner
     * and setAdapter must have run first.
     */
    public void clearDep(ArrayList<String> deps){
        if(deps != null && deps.contains(this.field.getId())) {
            if(!field.isHide()) {
                clearData();
                this.field.getView().setVisibility(View.GONE);
                onItemSelectListner.onItemClear(this.field.getId());
            }
        }
    }
    /**
     * A String is only stored as field text; no box is checked. A map must hold "val": either a
     * map of entries, each with its own "val" label, or a list whose first entry's "val" is used.
     * Every box with a matching label is checked. Example: {"val": {"a": {"val":"Red"}, "b":
     * {"val":"Blue"}}} checks Red and Blue, and the field text ends as whichever entry the HashMap
     * iterates last.
     */
    public void setSelectedCheckBox(Object text) {
        try {
            String selectedKey = "";
            if (text instanceof String) {
                selectedKey = text.toString();
            } else {
                try {
                    HashMap objHashMap = (HashMap) text;
                    for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) objHashMap.get("val")).entrySet()) {
                        selectedKey = ((HashMap) entry.getValue()).get("val").toString();
                        for (CheckBox cb : checkBoxes) {
                            if (cb.getText().toString().equals(selectedKey)) {
                                cb.setSelected(true);
                                cb.setChecked(true);
                            }
                        }
                    }
                } catch (ClassCastException e) {
                    // "val" may also hold a list of entries; only the first one is used
                    try {

                        HashMap objHashMap = (HashMap) text;
                        ArrayList dtaList = (ArrayList) objHashMap.get("val");
                        selectedKey = ((HashMap) dtaList.get(0)).get("val").toString();
                        for (CheckBox cb : checkBoxes) {
                            if (cb.getText().toString().equals(selectedKey)) {
                                cb.setSelected(true);
                                cb.setChecked(true);
                            }
                        }
                    } catch (Exception e1) {
                        // Leaves the field text as it was when neither map shape fits.
                        return;
                    }
                }
            }
            // Reached for String input and after either map branch; any other exception is
            // swallowed and the field text is not changed.
            this.field.setText(selectedKey.toString());

        }catch (Exception e) { }
    }
    /**
     * Resets the field text and every box; needs setAdapter to have run.
     */
    public void clearData() {
        this.field.setText("");
        for(CheckBox cb : checkBoxes) {
            cb.setSelected(false);
            cb.setChecked(false);
        }
    }
}

/*
 * Dropdown field widget: it inflates a floating-label layout, reads style attributes from the
 * CustomFieldsUI styleable, and binds to one Fields model. setField must run before the other
 * methods, since they read this.field and the colors and size it applies. The widget and the model
 * share state both ways: field.getText() holds the current choice, and field.getOptions() holds
 * the first accepted option list, which later loads are checked against. A user pick is reported
 * as onItemClear followed by onItemClick, and clearDep hides the field again when a parent choice
 * is cleared.
 */
package in.versionx.customfields.UI.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import in.versionx.customfields.Adapter.FieldsAutoCompleteAdapter;
import in.versionx.customfields.AutoCompleteTextViewClickListener;
import in.versionx.customfields.Interface.OnItemSelectListner;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptions;
import in.versionx.customfields.R;
import in.versionx.customfields.UI.CustomFieldsUI;
import in.versionx.customfields.Utils.GlobalVal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

/**
 * Dropdown field built on TextFieldBoxes, the custom twin of AutoCompleteTextViewUI. It keeps
 * only the options whose fId equals the field id, sorted by name, and reports picks and clears
 * through OnItemSelectListner.
 */
public class AutoCompleteTextViewUI_custom extends LinearLayout {

    /**
     * Outer labelled box; setEditable enables or disables it, and setError shows errors on it.
     */
    private TextFieldBoxes textFieldBoxes;
    private AutoCompleteTextView autoCompleteTextView;
    /**
     * Root view inflated into this layout. Hiding it hides the whole field, and its visibility
     * decides whether setListner reports a lone option.
     */
    View v;
    Fields field;
    FieldsAutoCompleteAdapter adapter = null;
    /**
     * This widget's own filtered and sorted copies; the adapter shows this list.
     */
    List<FieldsOptions> fieldsOptions;
    /**
     * Last text applied by setText; it is a String on every path that sets it.
     */
    Object text;
    /**
     * Holds the inner item map when the input is in the keyed form, but the whole input map when
     * it is in the list form.
     */
    HashMap<String, Object> textInHashMap;
    OnItemSelectListner onItemSelectListner;
    Context context;
    /**
     * Kept as strings. Colors go through Color.parseColor and the size code through
     * GlobalVal.getTextSize, so all three must be set by XML or the setters before setField and
     * setAdapter run.
     */
    String hintColor, textColor, textSize;
    String bizId, grpId;

    public AutoCompleteTextViewUI_custom(Context context, AttributeSet attr) {
        super(context, attr);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = layoutInflater.inflate(R.layout.float_label_autocompletetext, this);
        this.context = context;
        // Reads the attributes CustomFieldsUI declares; recycle must follow so the TypedArray is
        // released.
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.CustomFieldsUI, 0, 0);
        hintColor = a.getString(R.styleable.CustomFieldsUI_hintColor);
        textColor = a.getString(R.styleable.CustomFieldsUI_textColor);
        textSize = a.getString(R.styleable.CustomFieldsUI_textSize);
        a.recycle();
        textFieldBoxes = v.findViewById(R.id.autocomplete_floatLable);
        autoCompleteTextView = v.findViewById(R.id.autocompletetxt);
        // Starts empty so clearDep, isOptionsExists and setListner work before any options arrive.
        fieldsOptions = new ArrayList<>();
    }

    public void setHintColor(String color) {
        this.hintColor = color;
    }

    public void setTextColor(String color) {
        this.textColor = color;
    }

    public void setTextSize(String size) {
        this.textSize = size;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public void setGrpId(String grpId) {
        this.grpId = grpId;
    }

    public void setEditable(boolean editable) {
        textFieldBoxes.setEnabled(editable);
    }

    /**
     * options may hold entries for many fields; only those of this field are copied, so the
     * caller's list keeps its selected states. setField must have run first.
     */
    public void setFieldsOptions(List<FieldsOptions> options) {
        try {
            // A later load whose names share none with the first accepted list is ignored, and the
            // current options stay. For example, stored {Red, Blue} and incoming {Car} gives
            // false, and nothing changes.
            if (checkIfDepExists(options)) {
                fieldsOptions.clear();
                for (int i = 0; i < options.size(); i++) {
                    if (field.getId().equals(options.get(i).getfId())) {
                        FieldsOptions li = new FieldsOptions();
                        li.setfId(options.get(i).getfId());
                        li.setOptionId(options.get(i).getOptionId());
                        li.setName(options.get(i).getName());
                        li.setTyp(options.get(i).getTyp());
                        li.setpId(options.get(i).getpId());
                        // The first matching rule wins. The size test counts every input item, not
                        // only this field's, so a one-item input list marks its option selected.
                        if (options.size() == 1) {
                            li.setSelected(true);
                        } else if (field.getText().isEmpty()) {
                            li.setSelected(false);
                        } else if (field.getText().equals(li.getName())) {
                            // Shows the field again if setField hid it, once its text matches one
                            // of the new options.
                            v.setVisibility(VISIBLE);
                            li.setSelected(true);
                        } else {
                            li.setSelected(options.get(i).isSelected);
                        }
                        fieldsOptions.add(li);
                    }
                }

                sortList(fieldsOptions);
                // Only the first accepted list is remembered; later calls update the adapter but
                // not this snapshot.
                if (field.getOptions() == null) {
                    field.setOptions(new ArrayList<>(fieldsOptions));
                }

                // No adapter is set when the filtered list is empty or the field has a modLbl.
                if (fieldsOptions.size() > 0 && field.getModLbl() == null) {
                    if (field.isSrch()) {
                        // Long lists need 3 typed characters before suggestions appear.
                        if (fieldsOptions.size() > 100) {
                            // For example, 150 options on a searchable field give threshold 3. 40
                            // options give 0, which the platform raises to its minimum of 1.
                            autoCompleteTextView.setThreshold(3);
                        } else
                            autoCompleteTextView.setThreshold(0);
                    }
                    setAdapter(fieldsOptions);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sorts in place, ignoring case; null names compare as empty strings, so they come first.
     */
    public void sortList(List<FieldsOptions> fieldsOptionsList) {
        Collections.sort(fieldsOptionsList, new Comparator<FieldsOptions>() {
            @Override
            public int compare(FieldsOptions a, FieldsOptions b) {
                String an = a.name == null ? "" : a.name;
                String bn = b.name == null ? "" : b.name;
                return (an.compareToIgnoreCase(bn));
            }
        });
    }

    /**
     * True when no options are stored yet or the field has a modLbl; otherwise only when some
     * incoming item has the name of a stored option.
     */
    public boolean checkIfDepExists(List<FieldsOptions> fieldOptions) {
        // Lets the first load through and always accepts fields with a modLbl. Matching goes
        // through FieldsOptions.equals(String), which compares by name.
        if (field.getOptions() == null || field.getModLbl() != null) return true;
        for (FieldsOptions options : field.getOptions()) {
            for (FieldsOptions item : fieldOptions) {
                if (item.equals(options.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setAdapter(List<FieldsOptions> fieldsOptions) {
        // Size code N uses the platform one-line item layout, and any other code uses
        // dropdown_textview, so textSize must be non-null here.
        if (textSize.equals("N")) {
            adapter = new FieldsAutoCompleteAdapter(context, android.R.layout.simple_dropdown_item_1line, fieldsOptions);
        } else
            adapter = new FieldsAutoCompleteAdapter(context, R.layout.dropdown_textview, fieldsOptions);
        autoCompleteTextView.setAdapter(adapter);
        // A lone option on an empty field is filled in and reported.
        if (fieldsOptions.size() == 1 && this.field.getText().isEmpty()) {
            autoCompleteTextView.setText(fieldsOptions.get(0).getName());
            if (onItemSelectListner != null) {
                onItemSelectListner.onItemClick(fieldsOptions.get(0), this.field, false);
            }
        } else if (!isOptionsExists()) {
            autoCompleteTextView.setText("");
        }
    }

    /**
     * Compares option names through FieldsOptions.equals(String), which is exact and
     * case-sensitive.
     */
    public boolean isOptionsExists() {
        for (FieldsOptions item : fieldsOptions) {
            if (item.equals(autoCompleteTextView.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    public void setField(final Fields field) {
        // Registers this widget and its views on the model, so code holding only the Fields can
        // reach them.
        field.setUiInstance(this);
        field.setView(v);
        textFieldBoxes.setLabelText(field.getName());
        textFieldBoxes.setPrimaryColor(Color.parseColor(hintColor));
        autoCompleteTextView.setTextSize(GlobalVal.getTextSize(textSize).floatValue());
        // Field id veh, compared ignoring case, gets the caps and numbers input filter from
        // CustomFieldsUI.
        if (field.getId().equalsIgnoreCase("veh")) {
            autoCompleteTextView.setFilters(new InputFilter[]{CustomFieldsUI.getCapsTextNumFilter()});
        }
        if (field.isSrch()) {
            autoCompleteTextView.setFocusable(true);
            autoCompleteTextView.setCursorVisible(true);
            // Searchable fields start suggesting after 3 characters; setFieldsOptions may lower
            // this for short lists.
            autoCompleteTextView.setThreshold(3);
        } else {
            // Not typed into: the list opens on touch.
            autoCompleteTextView.setFocusable(false);
            autoCompleteTextView.setCursorVisible(false);
            // The high threshold keeps text changes from opening the list; the touch handler opens
            // it instead.
            autoCompleteTextView.setThreshold(256);
            autoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (autoCompleteTextView.isEnabled() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        autoCompleteTextView.showDropDown();
                        autoCompleteTextView.requestFocus();
                    }
                    // Returning false leaves the event to the view's normal handling.
                    return false;
                }
            });
        }
        autoCompleteTextView.setTextColor(Color.parseColor(textColor));
        // Shows the stored default; field.text stays as it was until setText or a pick changes it.
        autoCompleteTextView.setText(field.getVal());
        autoCompleteTextView.setTag(field);
        // Hidden and dependent fields start GONE; setFieldsOptions shows the field again when its
        // text matches a new option.
        if (field.isHide() || field.isDep()) {
            v.setVisibility(GONE);
        }
        field.setFieldView(autoCompleteTextView);
        this.field = field;
    }

    public Fields getField() {
        return field;
    }

    /**
     * Accepts a String, {"val": {key: {"val": x}}} or {"val": [{"val": x}, ...]}. Map input that
     * matches a stored option reports it with onItemClick(…, true); no match clears the text
     * unless the field has a modLbl.
     */
    public void setText(Object object) {
        boolean flag = false;
        try {
            // A plain String is shown as given, with no option lookup and no listener call.
            if (object instanceof String) {
                text = object;
                field.setText(text.toString());
                autoCompleteTextView.setText(text.toString());
            } else {
                try {
                    // Keyed form, for example {val: {k1: {val: Red}}}. Only the first entry is
                    // used, and a HashMap gives its entries in no defined order.
                    HashMap<String, Object> map = (HashMap<String, Object>) object;
                    HashMap<String, Object> data = (HashMap<String, Object>) map.get("val");
                    Iterator it = data.entrySet().iterator();
                    if (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        HashMap<String, Object> itemList = (HashMap<String, Object>) pair.getValue();
                        textInHashMap = itemList;
                        text = itemList.get("val").toString();
                        field.setText(text.toString());
                        autoCompleteTextView.setText(text.toString());
                    }
                } catch (ClassCastException e) {
                    HashMap<String, Object> map = (HashMap<String, Object>) object;
                    ArrayList<HashMap<String, Object>> data1 = (ArrayList<HashMap<String, Object>>) map.get("val");
                    HashMap<String, Object> itemList = data1.get(0);
                    textInHashMap = map;
                    text = itemList.get("val").toString();
                    field.setText(text.toString());
                    autoCompleteTextView.setText(text.toString());
                }

                if (field.getOptions() != null) {
                    for (FieldsOptions fieldsOptions : field.getOptions()) {
                        // The match ignores case and surrounding spaces, unlike isOptionsExists.
                        // For example, " red " matches option Red, and the field text stays " red
                        // ".
                        if (fieldsOptions.getName().trim().equalsIgnoreCase(text.toString().trim())) {
                            field.setText(text.toString());
                            flag = true;
                            // Passes true as fromSavedData, unlike a user pick or the lone-option
                            // fill, which pass false.
                            onItemSelectListner.onItemClick(fieldsOptions, field, true);
                            break;
                        }
                    }
                }
                // Fields with a modLbl keep unmatched text, just as setFieldsOptions gives them no
                // adapter.
                if (!flag && field.getModLbl() == null) {
                    field.setText("");
                    autoCompleteTextView.setText("");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null or empty message clears the error.
     */
    public void setError(String error) {
        if (error != null && !error.isEmpty())
            textFieldBoxes.setError(error, false);
        else
            textFieldBoxes.removeError();
    }

    public void setListner(OnItemSelectListner onItemSelectListner) {
        // Decided before the swap, so only the first listener set on a visible field triggers the
        // catch-up report.
        boolean report = this.onItemSelectListner == null && v.getVisibility() == VISIBLE;
        this.onItemSelectListner = onItemSelectListner;
        // A lone option filled in while no listener was set is reported now, unless the field is hidden.
        if (report && fieldsOptions.size() == 1 && fieldsOptions.get(0).equals(autoCompleteTextView.getText().toString())) {
            onItemSelectListner.onItemClick(fieldsOptions.get(0), field, false);
        }
        // Installed once; later calls only swap the listener the handler reads.
        if (autoCompleteTextView.getOnItemClickListener() == null) {
            autoCompleteTextView.setOnItemClickListener(new AutoCompleteTextViewClickListener(autoCompleteTextView, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Adapter items that are not FieldsOptions are ignored.
                    if (adapterView.getItemAtPosition(i) instanceof FieldsOptions) {
                        FieldsOptions selectedOption = (FieldsOptions) adapterView.getItemAtPosition(i);
                        // Dependents of the old choice are cleared before the new one is reported.
                        field.setText("");
                        setError(null);
                        AutoCompleteTextViewUI_custom.this.onItemSelectListner.onItemClear(field.getId());
                        AutoCompleteTextViewUI_custom.this.onItemSelectListner.onItemClick(selectedOption, field, false);
                    }
                }
            }));
        }
    }

    /**
     * Hides this field when its id is in deps and it is not hidden anyway; empty text also drops
     * the options.
     */
    public void clearDep(ArrayList<String> deps) {
        if (deps != null && deps.contains(field.getId())) {
            if (!field.isHide()) {
                // With no choice made, the options and the shown text are dropped. With a choice,
                // only the model text is cleared, and the view keeps the old text while hidden.
                if (field.getText().isEmpty()) {
                    field.setText("");
                    fieldsOptions.clear();
                    autoCompleteTextView.setText("");
                    setError(null);
                } else
                    field.setText("");
                // field.getView() is v as set in setField, so this hides the whole field.
                field.getView().setVisibility(GONE);
            }
        }
    }
}

/*
 * Turns a Material TextInputLayout and AutoCompleteTextView into a dropdown field driven by a
 * Fields model and its FieldsOptions. The constructor reads hint colour, text colour and text size
 * strings from XML attributes. setField must run before setFieldsOptions, setText or setListner,
 * since those read the stored field and the colours it parses. setFieldsOptions keeps the options
 * whose fId matches the field id, marks selections, sorts them and hands them to setAdapter, which
 * may fill in a lone option. Picks, applied values and clears are reported through the
 * OnItemSelectListner given to setListner.
 */
package in.versionx.customfields.UI.material;

import android.content.Context;
import android.content.res.ColorStateList;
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

import com.google.android.material.textfield.TextInputLayout;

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

public class AutoCompleteTextViewUI extends LinearLayout {

    private TextInputLayout textInputLayout;
    private AutoCompleteTextView autoCompleteTextView;
    View v;
    Fields field;
    FieldsAutoCompleteAdapter adapter = null;
    List<FieldsOptions> fieldsOptions;
    /**
     * Last value applied by setText, kept as the raw Object that was written to the field.
     */
    Object text;
    /**
     * Map captured by setText: the inner entry map when "val" holds a map, but the whole argument
     * when "val" holds a list.
     */
    HashMap<String,Object> textInHashMap;
    OnItemSelectListner onItemSelectListner;
    Context context;

    /**
     * Colour strings are later passed to Color.parseColor; the size string goes to
     * GlobalVal.getTextSize, and the value "N" also picks the dropdown row layout in setAdapter.
     */
    String hintColor,textColor,textSize;

    /**
     * Inflates the layout into this view itself and reads the three CustomFieldsUI attributes; the
     * TypedArray is recycled as soon as they are read.
     */
    public AutoCompleteTextViewUI(Context context,AttributeSet attr) {
        super(context,attr);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = layoutInflater.inflate(R.layout.float_label_autocompletetext,this);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.CustomFieldsUI, 0, 0);

        hintColor = a.getString(R.styleable.CustomFieldsUI_hintColor);
        textColor = a.getString(R.styleable.CustomFieldsUI_textColor);
        textSize = a.getString(R.styleable.CustomFieldsUI_textSize);
        a.recycle();

        initUI(v);
    }

    /**
     * These setters only store the value, so they take effect only when called before setField or
     * setAdapter, which read the fields.
     */
    public void setHintColor(String color){
        this.hintColor = color;
    }

    public void setTextSize(String size){
        this.textSize = size;
    }

    public String getHintColor(){
        return hintColor;
    }

    public void setTextColor(String color){
        this.textColor = color;
    }

    public String getTextColor(){
        return textColor;
    }

    private void initUI(View v){
        textInputLayout = v.findViewById(R.id.autocomplete_floatLable);
        autoCompleteTextView = v.findViewById(R.id.autocompletetxt);
        fieldsOptions = new ArrayList<>();
    }

    /**
     * Rebuilds fieldsOptions from options, copying only entries whose fId equals this field's id,
     * so one shared list can feed several fields. A copy is selected when the list has one entry,
     * deselected when the field text is empty, and selected (making the view visible) when the
     * text equals its name and flag is true; otherwise it keeps the source's flag. Any exception
     * is swallowed, which can leave the list partly rebuilt.
     */
    public void setFieldsOptions(List<FieldsOptions> options, boolean flag){
        try {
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
                        // The size is that of the whole incoming list, so two options meant for
                        // two different fields do not trigger this shortcut for either.
                        if (options.size() == 1) {
                            li.setSelected(true);
                        } else if (field.getText().isEmpty()) {
                            li.setSelected(false);
                        } else if (field.getText().equals(li.getName())&&flag) {
                            v.setVisibility(VISIBLE);
                            li.setSelected(true);
                        } else {
                            li.setSelected(options.get(i).isSelected);
                        }
                        fieldsOptions.add(li);
                    }
                }

                sortList(fieldsOptions);
                // Only the first call stores a copy on the field; later calls keep that original
                // set, which checkIfDepExists compares against.
                if (field.getOptions() == null){
                    field.setOptions(new ArrayList<>(fieldsOptions));
                }

                if (fieldsOptions != null && fieldsOptions.size() > 0) {
                    // Thresholds are set only for searchable fields without a modLbl: 150 options
                    // need 3 typed characters before suggestions appear, while 80 options give 0.
                    if (field.getModLbl()==null){
                        if (field.isSrch()) {
                            if (fieldsOptions.size() > 100) {
                                autoCompleteTextView.setThreshold(3);
                            } else
                                autoCompleteTextView.setThreshold(0);
                        }

                        setAdapter(fieldsOptions);
                    }
                }

            }
        }catch (Exception e){

        }
    }

    /**
     * Sorts case-insensitively by name, in place; a null name sorts as empty.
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
     * Returns true when no options are stored yet or the field has a modLbl. Otherwise it returns
     * true only if some incoming option equals the name of a stored option, as judged by
     * FieldsOptions.equals against a String. An empty incoming list therefore returns false, and
     * setFieldsOptions leaves everything unchanged.
     */
    public boolean checkIfDepExists(List<FieldsOptions> fieldOptions){
        ArrayList<FieldsOptions> fldOptions = field.getOptions();
        if (fldOptions == null||field.getModLbl()!=null) return true;
        else {
            boolean flag = false;
            for (FieldsOptions options : field.getOptions()) {
                for (FieldsOptions item : fieldOptions) {
                    if (item.equals(options.getName())) {
                        flag = true;
                        break;
                    }
                }
            }
            return flag;
        }
    }

    /**
     * textSize must be non-null, since equals is called on it. "N" selects the platform one-line
     * row and any other value selects the library's dropdown_textview row.
     */
    public void setAdapter(List<FieldsOptions> fieldsOptions){
        if (textSize.equals("N")){
            adapter = new FieldsAutoCompleteAdapter(context,android.R.layout.simple_dropdown_item_1line, fieldsOptions);
        }else adapter = new FieldsAutoCompleteAdapter(context,R.layout.dropdown_textview, fieldsOptions);
        if (autoCompleteTextView!=null) {
            if (fieldsOptions != null && fieldsOptions.size() > 0) {
                autoCompleteTextView.setAdapter(adapter);
                // A lone option on an empty field is filled in and reported with false, here or
                // by setListner when no listener is set yet.
                if (fieldsOptions.size()==1&&this.field.getText().isEmpty()){
                    autoCompleteTextView.setText(fieldsOptions.get(0).getName());
                    if (onItemSelectListner != null)
                        onItemSelectListner.onItemClick(fieldsOptions.get(0),this.field , false);
                }else {
                    // With several options, text that matches none of them is cleared, so the box
                    // never keeps a value outside the current list.
                    if (!isOptionsExists())
                        autoCompleteTextView.setText("");
                }
            }
        }
    }

    /**
     * Linear scan comparing each option with the shown text through FieldsOptions.equals.
     */
    public boolean isOptionsExists(){
        for (FieldsOptions item:fieldsOptions) {
            if (item.equals(autoCompleteTextView.getText().toString())){
                return true;
            }
        }
        return false;
    }

    public List<FieldsOptions> getFieldsOptions(){
        return fieldsOptions;
    }

    /**
     * Registers this view and its root on the field, then styles the hint, underline and text from
     * the stored colour and size strings. Color.parseColor throws on null or malformed strings, so
     * the colours must be set before this call.
     */
    public void setField(final Fields field) {
        field.setUiInstance(this);
        field.setView(v);
        ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(hintColor));
        textInputLayout.setDefaultHintTextColor(colorStateList);
        textInputLayout.setBackgroundTintList(colorStateList);
        textInputLayout.setHint(field.getName());
        autoCompleteTextView.setTextSize(GlobalVal.getTextSize(textSize).floatValue());
        // An id of "veh", in any case, gets the caps/number input filter from CustomFieldsUI.
        if (field.getId().equalsIgnoreCase("veh")){
            autoCompleteTextView.setFilters(new InputFilter[] {CustomFieldsUI.getCapsTextNumFilter()});
        }
        // Searchable fields accept typing and suggest after 3 characters. The others cannot take
        // focus, use a threshold of 256 so typing never starts filtering, and open the full
        // dropdown on touch.
        if (field.isSrch()){
            autoCompleteTextView.setFocusable(true);
            autoCompleteTextView.setCursorVisible(true);
            autoCompleteTextView.setThreshold(3);
        }else {
            autoCompleteTextView.setFocusable(false);
            autoCompleteTextView.setCursorVisible(false);
            autoCompleteTextView.setThreshold(256);
            autoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (autoCompleteTextView.isEnabled()&&motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        autoCompleteTextView.showDropDown();
                        autoCompleteTextView.requestFocus();
                    }
                    // Returning false lets the view's own touch handling run as well.
                    return false;
                }
            });
        }

        autoCompleteTextView.setTextColor(Color.parseColor(textColor));
        autoCompleteTextView.setHintTextColor(Color.parseColor(hintColor));

        autoCompleteTextView.setBackgroundTintList(colorStateList);
        autoCompleteTextView.setText(field.getVal());
        autoCompleteTextView.setTag(field);
        // Hidden or dependent fields start gone; setFieldsOptions can make them visible again when
        // a value matches.
        if (field.isHide()||field.isDep()){
            v.setVisibility(GONE);
        }
        field.setFieldView(autoCompleteTextView);
        // The field is stored last; every step above uses the parameter, not this.field.
        this.field = field;
    }

    public Fields getField(){
        return field;
    }

    /**
     * Accepts a String, shown directly, or a map whose "val" holds either a map of maps or a list
     * of maps; the first inner map's "val" becomes the text. For map input, the text is then
     * matched trimmed and case-insensitively against the field's options. A match is reported with
     * true; with no match, both texts are cleared unless the field has a modLbl.
     */
    public void setText(Object object) {
        boolean flag = false;
        try {
            if (object instanceof String){
                text = object;
                field.setText(text.toString());
                autoCompleteTextView.setText(text.toString());
            }else {
                try {
                    // For example {"val": {"k": {"val": "Red"}}} yields "Red"; the loop breaks
                    // after the first entry, so the map's iteration order decides which entry
                    // wins.
                    HashMap<String, Object> map = (HashMap<String, Object>) object;
                    HashMap<String, Object> data = (HashMap<String, Object>) map.get("val");
                    Iterator it = data.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        HashMap<String, Object> itemList = (HashMap<String, Object>) pair.getValue();
                        textInHashMap = itemList;
                        text = itemList.get("val").toString();
                        field.setText(text.toString());
                        autoCompleteTextView.setText(text.toString());
                        break;
                    }
                }catch (ClassCastException e){
                    // Reached when "val" holds a list, which makes the map cast throw; only
                    // element 0 is read.
                    try {
                        HashMap<String, Object> map = (HashMap<String, Object>) object;
                        ArrayList<HashMap<String, Object>> data1 = (ArrayList<HashMap<String, Object>>) map.get("val");
                        HashMap<String, Object> itemList = data1.get(0);
                        textInHashMap = map;
                        text = itemList.get("val").toString();
                        field.setText(text.toString());
                        autoCompleteTextView.setText(text.toString());
                    }catch (Exception exe){

                    }
                }

                if (field.getOptions()!=null){
                    for (FieldsOptions fieldsOptions: field.getOptions()) {
                        if (fieldsOptions.getName().trim().equalsIgnoreCase(text.toString().trim())){
                            field.setText(text.toString());
                            flag = true;
                            onItemSelectListner.onItemClick(fieldsOptions,field,true);
                            break;
                        }
                    }
                }
                if (!flag){
                    if (field.getModLbl()==null) {
                        field.setText("");
                        autoCompleteTextView.setText("");
                    }
                }

            }
        }catch (Exception e){
        }
    }

    public HashMap<String,Object> getTextInHashMap(){
        return textInHashMap;
    }

    /**
     * Maps optionId to name for each stored option whose name equals the trimmed shown text
     * exactly, case-sensitively, unlike the match in setText. Duplicate names give several
     * entries.
     */
    public HashMap<String,Object> getSelectedOption(){
        HashMap<String,Object> hashMap = new HashMap<>();
        for (FieldsOptions i : field.getOptions()){
            if ((autoCompleteTextView.getText().toString().trim()).equals(i.getName())){
                hashMap.put(i.getOptionId(),i.getName());
            }
        }
        return hashMap;
    }

    public String getText(){
        return autoCompleteTextView.getText().toString().trim();
    }

    public void setError(String error) {
        if (error==null)
            autoCompleteTextView.setError(null);
        else autoCompleteTextView.setError(error);
    }

    public void setListner(OnItemSelectListner onItemSelectListner) {
        // report is computed before the assignment, so only the first listener set on a visible
        // view can trigger the catch-up report.
        boolean report = this.onItemSelectListner == null && v.getVisibility() == VISIBLE;
        this.onItemSelectListner = onItemSelectListner;
        // A lone option filled in while no listener was set is reported now, unless the field is hidden.
        if (report && fieldsOptions.size() == 1 && fieldsOptions.get(0).equals(autoCompleteTextView.getText().toString()))
            onItemSelectListner.onItemClick(fieldsOptions.get(0), field, false);
        // The item-click and end-icon handlers are installed only once; later calls just replace
        // the listener, which those handlers read through this.
        if (autoCompleteTextView.getOnItemClickListener() == null) {
            autoCompleteTextView.setOnItemClickListener(new AutoCompleteTextViewClickListener(autoCompleteTextView, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (adapterView.getItemAtPosition(i) instanceof FieldsOptions) {
                        FieldsOptions selectedOption = (FieldsOptions) adapterView.getItemAtPosition(i);
                        // The field text is emptied and a clear is reported for its id before the
                        // new pick is reported with false, so dependants reset before reacting.
                        field.setText("");
                        AutoCompleteTextViewUI.this.onItemSelectListner.onItemClear(field.getId());
                        AutoCompleteTextViewUI.this.onItemSelectListner.onItemClick(selectedOption,field,false);
                    }
                }
            }));

            // The end icon empties the box and the field text and reports a clear for the field
            // id.
            textInputLayout.setEndIconOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    autoCompleteTextView.setText("");
                    field.setText("");
                    onItemSelectListner.onItemClear(field.getId());
                }
            });
        }
    }

    /**
     * Acts only when deps holds this field's id and the field is not hidden. Empty text also
     * empties the options and error through clearData; otherwise only the field text is reset and
     * the box text stays. The view is hidden in both cases.
     */
    public void clearDep(ArrayList<String> deps){
        if (deps!=null&&deps.contains(field.getId())) {
            if (!field.isHide()) {
                if (field.getText().isEmpty()) {
                    clearData("");
                } else
                    field.setText("");
                field.getView().setVisibility(GONE);
            }
        }
    }

    /**
     * The options list is emptied too, so isOptionsExists and getFieldsOptions see nothing until
     * the next setFieldsOptions.
     */
    public void clearData(String text){
        field.setText(text);
        fieldsOptions.clear();
        autoCompleteTextView.setText(text);
        autoCompleteTextView.setError(null);
    }

    /**
     * Needs a listener set through setListner.
     */
    public void clearDepByFId() {
        onItemSelectListner.onItemClear(this.field.getId());
    }
}

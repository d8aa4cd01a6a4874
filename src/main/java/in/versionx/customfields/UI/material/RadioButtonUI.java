/*
 * Shows a single-choice field as a label above a RadioGroup whose buttons are built from option
 * models. setField binds the Fields model and setFieldsOptions keeps only the options whose fId
 * equals the field id, adds one button for each and checks the preselected ones. setListner
 * installs the group's change listener, which for each newly checked button calls onItemClear and
 * then onItemClick with its option. setSelected checks a button whose text matches a stored value,
 * and setDep, clearDep and clearDepByFid let dependent fields show, hide or reset themselves. The
 * calls need the order setTextColor and setTextSize, setField, setFieldsOptions, then setListner.
 */
package in.versionx.customfields.UI.material;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class RadioButtonUI extends LinearLayout {
    Context context;
    String hintColor, textColor,textSize;
    private RadioGroup radioGroup;
    List<FieldsOptions> fieldsOptions;
    OnItemSelectListner onItemSelectListner;
    Fields field;
    TextView checkText;
    boolean editable;
    View rootView;

    /**
     * editable defaults to true. Missing colour attributes leave the colours null, so setTextColor
     * must come before setField.
     */
    public RadioButtonUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ll_for_radio_group, this);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadioButtonUI, 0, 0);
        hintColor = a.getString(R.styleable.RadioButtonUI_rbHintColor);
        textColor = a.getString(R.styleable.RadioButtonUI_rbTextColor);
        editable = a.getBoolean(R.styleable.RadioButtonUI_rbEditable, true);
        a.recycle();
        rootView = view;
        initUI(view);
    }

    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }
    public void setHintColor(String hintColor) {
        this.hintColor = hintColor;
    }

    public String getHintColor() {
        return hintColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getTextColor() {
        return textColor;
    }

    /**
     * Reaches only the buttons already in the group; buttons added later take the current editable
     * value when they are created.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        radioGroup.setEnabled(editable);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioGroup.getChildAt(i).setEnabled(editable);
        }
    }

    /**
     * fieldsOptions is created here so setFieldsOptions can clear it. The group is still empty, so
     * setEditable only sets the flag.
     */
    private void initUI(View Vw) {
        radioGroup =  Vw.findViewById(R.id.radioGrp);
        checkText =  Vw.findViewById(R.id.radio_txt);
        fieldsOptions = new ArrayList<>();
        setEditable(editable);
    }

    /**
     * Unlike the image widget, a hidden or dependent field hides the whole root view, label and
     * buttons together.
     */
    public void setField(Fields field) {
        field.setUiInstance(this);
        field.setView(rootView);
        checkText.setTextSize(GlobalVal.getTextSize(textSize));
        checkText.setText(field.getName());
        checkText.setTextColor(Color.parseColor(textColor));
        if (field.isHide()) {
            rootView.setVisibility(GONE);
        }
        if(field.isDep()){
            rootView.setVisibility(GONE);
        }
        field.setFieldView(radioGroup);
        this.field = field;
    }

    public Fields getField() {
        return field;
    }

    /**
     * setField must be called first. A selected option is reported through the group's change
     * listener, or by setListner when none was set yet; any exception is swallowed, which stops
     * the build partway.
     */
    public void setFieldsOptions(List<FieldsOptions> val) {
        try{
        // When this check fails, nothing is rebuilt and any buttons already in the group stay as
        // they are.
        if(checkIfDepExists(val)){
            fieldsOptions.clear();
            // Example: five options in val with two of them carrying this field's id give ownCount
            // 2, so neither is preselected and the stored text decides.
            int ownCount = 0;
            for (FieldsOptions v : val) {
                if (field.getId().equals(v.getfId())) {
                    ownCount++;
                }
            }
            for (int i = 0; i < val.size(); i++) {
                if (field.getId().equals(val.get(i).getfId())) {
                    FieldsOptions fieldsOption = new FieldsOptions();
                    fieldsOption.setfId(val.get(i).getfId());
                    fieldsOption.setOptionId(val.get(i).getOptionId());
                    fieldsOption.setName(val.get(i).getName());
                    fieldsOption.setTyp(val.get(i).getTyp());

                    // This size test counts only this field's options.
                    if (ownCount == 1) {
                        fieldsOption.setSelected(true);
                    } else {
                        // With stored text, only the option whose name matches is selected, and
                        // the root is made visible again even if setField hid it.
                        if(field.getText().isEmpty()){
                            fieldsOption.setSelected(false);
                        } else {
                            if (fieldsOption.getName().equals(field.getText())) {
                                rootView.setVisibility(VISIBLE);
                                fieldsOption.setSelected(true);
                            }
                        }
                    }
                    fieldsOption.setpId(val.get(i).getpId());
                    fieldsOptions.add(fieldsOption);
                }
            }
            // Example: a list holding no option for this field leaves the previous buttons in
            // place, since the group is emptied only when at least one option was built.
            if (fieldsOptions != null && fieldsOptions.size() > 0) {
                radioGroup.removeAllViews();
            }
            for (FieldsOptions o : fieldsOptions) {
                RadioButton radioButton = new RadioButton(context);
                radioButton.setTextColor(Color.parseColor(textColor));
                // Button text is a fixed 48 pixels; textSize affects only the label.
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48.0F);
                radioButton.setText(o.getName());
                radioButton.setTag(o);
                radioButton.setEnabled(editable);
                radioGroup.addView(radioButton);
                if(o.isSelected){
                    // setChecked fires the group's change listener, which reports this option.
                    radioButton.setChecked(true);
                }
            }
            // Filled only the first time, with a new list of the same option objects, so
            // clearData's deselect also reaches the options tagged on the buttons.
            if(field.getOptions()==null){
                field.setOptions(new ArrayList<>(fieldsOptions));
            }
            radioGroup.setTag(fieldsOptions);
        }
        } catch (Exception e){

        }

    }

    /**
     * Returns true when the field has no stored options or has a modLbl. Otherwise it returns true
     * only if some element of val equals the name of one of the field's stored options.
     */
    public boolean checkIfDepExists(List<FieldsOptions> val) {
        ArrayList<FieldsOptions> options = field.getOptions();
        boolean isAvailable = false;
        if (options != null && field.getModLbl()==null) {
            for(FieldsOptions depOps : field.getOptions()){
                for(FieldsOptions parentOps : val){
                    if(parentOps.equals(depOps.getName())){
                        isAvailable = true;
                        break;
                    }
                }
            }
        } else {
            isAvailable = true;
        }
        return isAvailable;
    }

    public List<FieldsOptions> getFieldsOptions() {
        return fieldsOptions;
    }

    /**
     * Acts only on a field that is listed in selectedDepFnIds and is not hidden. Such a field's
     * root view is shown; options is not read.
     */
    public void setDep(ArrayList<String> selectedDepFnIds, List<FieldsOptions> options) {
        if (selectedDepFnIds != null) {
            if (selectedDepFnIds.contains(field.getId()) && !field.isHide()) {
                if (selectedDepFnIds.size() == 0) {
                    field.getView().setVisibility(View.GONE);
                } else {
                    field.getView().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Each call replaces the group's listener. onItemClear runs before onItemClick so the host can
     * drop whatever depended on the previous choice. clearCheck reports id -1, which findViewById
     * resolves to null, so clearing reports nothing.
     */
    public void setListner(OnItemSelectListner listener) {
        // An option checked while no listener was set (a lone option) is reported once, when
        // the first listener arrives, unless the field is hidden.
        boolean report = onItemSelectListner == null && rootView.getVisibility() == VISIBLE;
        this.onItemSelectListner = listener;
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rButton = findViewById(checkedId);
                if(rButton != null) {
                    if (rButton.isChecked()) {
                        onItemSelectListner.onItemClear(field.getId());
                        FieldsOptions s = (FieldsOptions) rButton.getTag();
                        onItemSelectListner.onItemClick(s, field, false);
                    }
                }
            }
        });
        // getCheckedRadioButtonId is -1 when nothing is checked, giving null here and no report.
        RadioButton checked = findViewById(radioGroup.getCheckedRadioButtonId());
        if (report && checked != null)
            onItemSelectListner.onItemClick((FieldsOptions) checked.getTag(), field, false);
    }
    /**
     * Unchecking fires the group listener with -1, which is ignored, so no onItemClear is sent
     * from here; clearDep sends it itself.
     */
    public void clearData() {
        radioGroup.clearCheck();
        field.setText("");
        radioGroup.clearCheck();
        field.setText("");
        if(field.getOptions()!=null){
            for(FieldsOptions option : field.getOptions()){
                option.setSelected(false);
            }
        }
    }

    /**
     * Accepts a plain string, {"val": {key: {"val": text}}} or {"val": [{"val": text}, ...]}.
     * Example: {"val": [{"val": "Yes"}]} checks the button labelled "Yes", stores "Yes" as the
     * field text and fires the listener if one is set. A value that matches no button changes
     * nothing, and any exception is swallowed.
     */
    public void setSelected(Object value){
        try {
            String s = "";
            if (value instanceof String) {
                s = (String) value;
            } else {
                try {

                    HashMap<String, Object> data = (HashMap<String, Object>) value;

                    HashMap<String, Object> valMap = (HashMap<String, Object>) data.get("val");

                    // only the first entry is used
                    for (Map.Entry<String, Object> mapItem : valMap.entrySet()) {
                        HashMap<String, Object> subMap = (HashMap<String, Object>) mapItem.getValue();
                        s = subMap.get("val").toString();
                        break;
                    }
                } catch (ClassCastException o){
                    // "val" may also be a list of maps
                    try {
                        HashMap<String, Object> data = (HashMap<String, Object>) value;
                        List<Object> valList = (ArrayList<Object>) data.get("val");
                        s = ((HashMap<String, Object>)valList.get(0)).get("val").toString();
                    } catch (Exception e){

                    }
                }

            }
            int cnt = radioGroup.getChildCount();
            for (int i = 0; i < cnt; i++) {
                View child = radioGroup.getChildAt(i);
                if (child instanceof RadioButton) {
                    boolean isSelected = ((RadioButton) child).getText().toString().equals(s.toString());
                    if (isSelected) {
                        field.setText(s.toString());
                        ((RadioButton) child).setChecked(true);
                        FieldsOptions o = (FieldsOptions) ((RadioButton) child).getTag();
                        o.setSelected(true);
                        break;
                    }
                }
            }

            return;
        }catch(Exception e){
        }
    }

    /**
     * Requires setListner first, because the notification goes straight to the listener. It resets
     * the selection, hides the field and reports its id so fields depending on it can be cleared
     * in turn.
     */
    public void clearDep(ArrayList<String> selectedDepFnIds) {
        if (selectedDepFnIds != null) {
            if (selectedDepFnIds.contains(field.getId()) && !field.isHide()) {
                clearData();
                field.getView().setVisibility(View.GONE);
                onItemSelectListner.onItemClear(field.getId());
            }
        }
    }
    /**
     * Reports the clear without touching this field's own selection or visibility.
     */
    public void clearDepByFid() {
        onItemSelectListner.onItemClear(field.getId());
}
}

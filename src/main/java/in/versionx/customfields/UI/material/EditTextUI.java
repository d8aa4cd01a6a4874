/*
 * Shows a form field as a Material floating-label text box, bound to a Fields model. The
 * constructor inflates the layout and reads colours and text size from the shared CustomFieldsUI
 * attributes. setField styles the box and picks its input type, line count and length limit from
 * the field's type, id and name. A TextWatcher set up in initUI copies each edit into the field's
 * text once a field is bound, so the model follows the box. setText takes a String or a map with a
 * "val" entry, and setDep, clearDep and clearData show, hide or empty the field.
 */
package in.versionx.customfields.UI.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptions;
import in.versionx.customfields.R;
import in.versionx.customfields.UI.CustomFieldsUI;
import in.versionx.customfields.Utils.GlobalVal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditTextUI extends LinearLayout {
    private final View rootView;
    private EditText editText;
    private TextInputLayout textInputLayout;
    Fields field;
    EditTextUI editTextUI ;
    /**
     * setField passes hintColor and textColor to Color.parseColor, so they must come from XML or
     * the setters before setField.
     */
    String hintColor, textColor,underlineColor, textSize;

    Object text;
    LinearLayout ll;
    /**
     * Holds the last map given to setText; String calls leave it unchanged.
     */
    HashMap<String,Object> textInHashMap;

    public void setInstance(EditTextUI editTextUI) {
        this.editTextUI = editTextUI;
    }
    public EditTextUI getInstance() {
        return editTextUI;
    }

    public EditTextUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.float_label_edit_text, this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFieldsUI, 0, 0);
        hintColor = a.getString(R.styleable.CustomFieldsUI_hintColor);
        textColor = a.getString(R.styleable.CustomFieldsUI_textColor);
        underlineColor = a.getString(R.styleable.CustomFieldsUI_underlineColor);
        textSize = a.getString(R.styleable.CustomFieldsUI_textSize);
        a.recycle();

        initUI(rootView);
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

    public void setUnderlineColor(String underlineColor) {
        this.underlineColor = underlineColor;
    }
    public String getUnderlineColor() {
        return underlineColor;
    }

    public String getHintColor() {
        return this.hintColor;
    }

    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }

    public void setField(Fields field) {
        field.setUiInstance(this);
        field.setView(rootView);
        textInputLayout.setHint(field.getName());
        // One colour list built from hintColor tints the hint, the layout background and the box.
        ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(hintColor));
        textInputLayout.setDefaultHintTextColor(colorStateList);
        textInputLayout.setBackgroundTintList(colorStateList);
        editText.setTextSize(GlobalVal.getTextSize(textSize).floatValue());
        editText.setTag(field);
        // On a first call this.field is still null until the end of the method, so the watcher
        // skips this change.
        editText.setText(field.getVal());

        editText.setTextColor(Color.parseColor(textColor));
        editText.setHintTextColor(Color.parseColor(hintColor));
        editText.setBackgroundTintList(colorStateList);

        // The field id "veh", in any case, gets the caps-and-digits filter from CustomFieldsUI.
        if(field.getId().equalsIgnoreCase("veh")) {
            editText.setFilters(new InputFilter[] { CustomFieldsUI.getCapsTextNumFilter()});
        }
        // Both number types get a number keypad, and dcml_num adds the decimal flag. setFilters
        // replaces the whole filter array. A field named "count" is limited to 2 characters and
        // any other number field to 10.
        if(field.getType().equalsIgnoreCase("num") || field.getType().equalsIgnoreCase("dcml_num")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            if(field.getType().equalsIgnoreCase("dcml_num")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            if(field.getName().equalsIgnoreCase("count")) {
                editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
            }else {
                editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
            }
        }
        // "tb" is matched in any case and gives one line with sentence caps; "ta" must match
        // exactly.
        if(field.getType().equalsIgnoreCase("tb")) {
            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }else if(field.getType().equals("ta")) {

                editText.setSingleLine(false);
                editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                editText.setGravity(Gravity.TOP | Gravity.LEFT);
                editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                // Each setInputType call sets the whole input type, so this one, text plus
                // multi-line, is what the box ends with.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // The box starts three lines tall and grows to at most five.
                editText.setLines(3);
                editText.setMaxLines(5);

        }

        // The view stays visible only when the field is not hidden and isDsbl returns true.
        if(field.isHide() || !field.isDsbl()){
            rootView.setVisibility(GONE);
        }
        // Dependent fields start GONE, and setDep can show them again.
        if(field.isDep()){
            rootView.setVisibility(GONE);
        }

        field.setFieldView(editText);
        this.field = field;
    }
    public Fields getField() {
        return field;
    }

    private void initUI(View rootView) {
        textInputLayout = rootView.findViewById(R.id.float_label);
        editText = rootView.findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits made before setField are not recorded, because no field is bound yet.
                if(field != null) {
                    field.setText(editText.getText().toString());
                }

            }
        });
    }
    /**
     * A map without "val", or a value that is neither a String nor a HashMap, throws inside the
     * try. The error is swallowed and the box and field stay as they were.
     */
    public void setText(Object objText) {

            try {
                if(objText instanceof String) {
                    this.text = objText;
                    editText.setText((String)objText);
                }else {
                    HashMap hashText = (HashMap)objText;
                    editText.setText(hashText.get("val").toString());
                    this.text = hashText.get("val").toString();
                    this.textInHashMap = (HashMap<String, Object>)objText;
                }
                if(field != null) {
                    // The watcher has already copied the box text; this sets the field text to the
                    // stored value.
                    this.field.setText(this.text.toString());
                }

            }catch (Exception e){

            }


    }
    public HashMap<String,Object> getTextInHashMap(){
        return this.textInHashMap;
    }
    /**
     * Reads the box itself, trimmed.
     */
    public String getText() {
        return editText.getText().toString().trim();
    }

    /**
     * Acts only when deps contains this field's id and the field is not hidden, and then makes the
     * view visible.
     */
    public void setDep(ArrayList<String> deps,List<FieldsOptions> fieldsOptions) {
        if(deps != null && deps.contains(this.field.getId())) {
            if(!field.isHide()) {
                if (deps.size() == 0) {
                    this.setText("");
                    this.field.getView().setVisibility(View.GONE);
                } else {
                    this.field.getView().setVisibility(View.VISIBLE);
                }
            }
        }
    }
    public void clearDep(ArrayList<String> deps){
        if(deps != null&& deps.contains(this.field.getId()) ){
            if(!field.isHide()) {
                // When both the box and the field are already empty, clearData also clears any
                // error. Otherwise the field text and the box are emptied.
                if(this.field.getText().isEmpty() && editText.getText().toString().isEmpty()) {
                    clearData();
                }else {
                    this.field.setText("");
                    this.editText.setText("");
                }
                // In both branches the view is hidden after clearing.
                this.field.getView().setVisibility(View.GONE);
            }
        }
    }
    /**
     * Empties the field text and the box and removes any error shown on the box; needs setField to
     * have run.
     */
    public void clearData() {
        this.field.setText("");
        this.editText.setText("");
        this.editText.setError(null);;
    }
}

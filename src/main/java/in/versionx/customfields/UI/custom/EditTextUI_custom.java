/*
 * A labelled input built by inflating a layout that holds an EditText inside a TextFieldBoxes
 * panel, styled first from XML attributes or setters and then set up from a Fields model. The
 * constructor reads the attributes before initUI applies them. setField must come after the colour
 * setters, because it parses the hint and text colours. It also links the model back to this view
 * and its EditText, and picks input type, filters and line mode from the field's type, id and
 * name. The dependency methods then show, or clear and hide, the inflated view by field id, and
 * getText reads the live text.
 */
package in.versionx.customfields.UI.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptions;
import in.versionx.customfields.R;
import in.versionx.customfields.UI.CustomFieldsUI;
import in.versionx.customfields.Utils.GlobalVal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

/**
 * Custom edit text field built on TextFieldBoxes; multi-line text
 * is handled by setting input flags and ime options
 */

public class EditTextUI_custom extends LinearLayout {

    private EditText editText;
    private final View v;
    private TextFieldBoxes textInputLayout;
    LinearLayout ll_editext;
    String textColor,hintColor,panelColor;
    Drawable drawableright;
    String textSize="L",hintText;
    /**
     * Last value given through the text attribute or setText; getText reads the EditText instead,
     * so this can differ from what the user has since typed.
     */
    Object text;
    Drawable drawable;
    Fields field;
    EditTextUI_custom editTextUI;
    /**
     * Filled only when setText receives a map; a later String call leaves the old map here.
     */
    HashMap<String, Object> textInHashMap;

    public EditTextUI_custom(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditTextUI_custom);
        hintColor = a.getString(R.styleable.EditTextUI_custom_edHintColor);
        textColor = a.getString(R.styleable.EditTextUI_custom_edTextColor);
        panelColor = a.getString(R.styleable.EditTextUI_custom_edPanelColor);
        textSize=a.getString(R.styleable.EditTextUI_custom_edTextSize);
        text = a.getString(R.styleable.EditTextUI_custom_text);
        drawable = a.getDrawable(R.styleable.EditTextUI_custom_drawableRight);
        hintText = a.getString(R.styleable.EditTextUI_custom_edHintText);
        // When these attributes are absent, editable defaults to true and multi-line to false;
        // both fields are declared further down the class.
        editable = a.getBoolean(R.styleable.EditTextUI_custom_edEditable,true);
        multiLine = a.getBoolean(R.styleable.EditTextUI_custom_edMuliLine,false);
        drawableright = a.getDrawable(R.styleable.EditTextUI_custom_drawableRight);
        a.recycle();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.edittext_custom, this);
        // Must run after the attribute reads, because initUI applies the drawable, text, hint and
        // editable values taken from them.
        initUI(v);
    }

    public void setInstance(EditTextUI_custom editTextUI){
        this.editTextUI=editTextUI;
    }

    public EditTextUI_custom getInstance(){
       return editTextUI;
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

    public String getHintColor() {
        return hintColor;
    }

    /**
     * sets all data like tag , name ,val of fields
     *
     *
     * @param field
     */

    public void setField(Fields field) {
        // Gives the model this instance and the inflated layout; setDep and clearDep later hide or
        // show that layout through field.getView().
        field.setUiInstance(this);
        field.setView(v);
        textInputLayout.setLabelText(field.getName());
        editText.setTag(field);
        editText.setText(field.getVal());
        editText.setTextSize(GlobalVal.getTextSize(textSize));
        // Color.parseColor needs hintColor and textColor to hold a colour string such as
        // "#000000", set by attribute or setter before this call; panelColor alone may be left
        // null.
        textInputLayout.setPrimaryColor(Color.parseColor(hintColor));

        if (panelColor != null)
            textInputLayout.setPanelBackgroundColor(Color.parseColor(panelColor));
        editText.setTextColor(Color.parseColor(textColor));

        // A field whose id is "veh" gets the caps text-number filter.
        if (field.getId().equalsIgnoreCase("veh")) {
            editText.setFilters(new InputFilter[]{CustomFieldsUI.getCapsTextNumFilter()});
        }

        // A "dcml_num" field is first set to plain number input, then widened just below to also
        // allow a decimal point.
        if(field.getType().equalsIgnoreCase("num") || field.getType().equalsIgnoreCase("dcml_num")){
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

            if(field.getType().equalsIgnoreCase("dcml_num"))
                editText.setInputType(InputType.TYPE_CLASS_NUMBER
                        |InputType.TYPE_NUMBER_FLAG_DECIMAL);

            // setFilters replaces the whole array, so a numeric field with id "veh" keeps only
            // this length limit; a field named "count" takes 2 characters, any other numeric field
            // 10.
            if(field.getName().equalsIgnoreCase("count")) {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
            }
            else {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            }
        }

        // A "tb" type wins over the multi-line attribute; "ta" is matched case-sensitively, unlike
        // the other type checks.
        if(field.getType().equalsIgnoreCase("tb")){
            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else if(field.getType().equals("ta") || multiLine){
            setMultiline();
        }

        // Hides the whole inflated layout, label included, not just the EditText.
        if (field.isHide()) {
            v.setVisibility(GONE);
        }

        if (field.isDep()) {
            editText.setEnabled(false);
        }

        field.setFieldView(editText);
        this.field = field;
    }

    public Fields getField() {
        return field;
    }

    public void setMultiLine(boolean multiLine){
        // Passing false only records the flag; single-line settings already replaced by
        // setMultiline are not restored.
        if (multiLine)
            setMultiline();
        this.multiLine = multiLine;
    }

    public boolean isMultiLine(){
        return multiLine;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // Disables the TextFieldBoxes panel; dependent fields also get their EditText disabled
        // separately in setField.
        textInputLayout.setEnabled(editable);
    }

    boolean editable, multiLine;

    /**
     * sets multiline for edittext
     */
    private void setMultiline() {
        editText.setSingleLine(false);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        // This call replaces the input type set three lines above, so the final type is text with
        // the multi-line flag only.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Setting lines, minimum and maximum to 4 fixes the box at four lines tall whatever the
        // content.
        editText.setLines(4);
        editText.setMinLines(4);
        editText.setMaxLines(4);
    }

    /**
     * initializes the view
     *
     * @param view
     */
    private void initUI(View view) {
        ll_editext = (LinearLayout) view.findViewById(R.id.ll_editext);
        editText = (EditText) view.findViewById(R.id.editText);
        textInputLayout = (TextFieldBoxes) view.findViewById(R.id.float_label);
        if (drawable != null)
            setDrawableright(drawable);

        // Attribute text shows until setField replaces it with the field's value.
        if (text != null && text instanceof String)
            editText.setText(text.toString());

        if (hintText != null && hintText instanceof String)
            textInputLayout.setLabelText(hintText);
        setEditable(editable);
    }

    public void setDrawableright(Drawable drawableright) {
        this.drawableright = drawableright;
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableright, null);

    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // Padding is mirrored onto the inner layout so it also spaces the field inside its panel.
        ll_editext.setPadding(left, top, right, bottom);
    }

    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }

    /**
     * sets text of edittext from a string or from a hashmap holding "val"
     * @param text
     */
    public void setText(Object text) {
        if (text instanceof String) {
            this.text = text;
            editText.setText(this.text.toString());
        } else {
            // Any non-String argument must be a HashMap with a non-null "val" entry, or a cast or
            // null-pointer exception is thrown.
            HashMap<String, Object> hashMap = (HashMap<String, Object>) text;
            editText.setText(hashMap.get("val").toString());
            this.text = hashMap.get("val").toString();
            textInHashMap = hashMap;
        }
    }

    public HashMap<String, Object> getTextInHashMap() {
        return textInHashMap;
    }

    public Object getText() {
        // Returns the current contents with surrounding spaces removed, e.g. " 12 " gives "12".
        return editText.getText().toString().trim();
    }

    /**
     * function called from main to unhide the view of the field
     * when its id is in the given list
     * @param strings ids of the fields to show
     * @param options Options of the parent view group, i.e rbgrp, ddl, etc
     */
    public void setDep(ArrayList<String> strings, List<FieldsOptions> options) {

        // Requires setField to have run first; a field marked hidden stays hidden, otherwise its
        // layout becomes visible once its id is listed.
        if (strings != null && strings.contains(field.getId())) {
            if (!field.isHide()) {
                if (strings.size() == 0) {
                    this.setText("");
                    field.getView().setVisibility(View.GONE);
                } else
                    field.getView().setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * function called from main to empty and hide the view of the field
     * when its id is in the given list
     * @param strings ids of the fields to hide
     */
    public void clearDep(ArrayList<String> strings) {
        // Empties the text before hiding, so a hidden dependent field never keeps an earlier
        // value; fields marked hidden are left untouched.
        if (strings != null && strings.contains(field.getId())) {
            if (!field.isHide()) {
                setText("");
                field.getView().setVisibility(GONE);
            }
        }
    }

    /**
     * sets error if any validation fails
     * @param error
     */
    public void setError(String error) {
        // A null or empty message clears any shown error.
        if (error != null && !error.isEmpty())
            textInputLayout.setError(error, false);
        else
            textInputLayout.removeError();
    }
}

/*
 * Shows a date field: a labelled text box that opens a date picker when tapped and shows the
 * chosen day. The constructor inflates the layout and reads colours, text size, label text and end
 * icon from XML attributes, then initUI wires the touch handler and the picker callback. A tap
 * hides the soft keyboard and opens a DatePickerDialog at the date held in a shared Calendar. The
 * picked date goes back into that Calendar and is written into the box as dd-MM-yyyy. setField
 * binds a Fields model, setText and getText move the value in and out, and setDep and clearDep
 * show or hide the view by a list of field ids.
 */
package in.versionx.customfields.UI.material;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.R;
import in.versionx.customfields.UI.custom.EditTextUI_custom;
import in.versionx.customfields.Utils.GlobalVal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

public class DatePickerUI extends LinearLayout {
    private final View rootView;
    private EditText editText;
    private TextFieldBoxes textInputLayout;
    /**
     * Starts at the current date when initUI runs; each pick updates it, so the next dialog opens
     * on the last picked day.
     */
    private Calendar calendar;
    private DatePickerDialog.OnDateSetListener date;
    Fields field;
    Context context;
    EditTextUI_custom editTextUI ;
    /**
     * setField parses hintColor and textColor, so both must be set first; panelColor is applied
     * only when non-null.
     */
    String hintColor,textColor,textSize, panelColor;
    Object text;
    Drawable drawableright;
    /**
     * Holds the last map given to setText; a later String call leaves it unchanged.
     */
    HashMap<String,Object> textInHashMap;

    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }
    public void setInstance(EditTextUI_custom editTextUI) {
        this.editTextUI = editTextUI;
    }
    public EditTextUI_custom getInstance() {
        return editTextUI;
    }

    public DatePickerUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.date_picker_ui, this);
        DatePickerUI.this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DatePickerUI, 0, 0);
        hintColor = a.getString(R.styleable.DatePickerUI_dtHintColor);
        textColor = a.getString(R.styleable.DatePickerUI_dtTextColor);
        textSize = a.getString(R.styleable.DatePickerUI_dtTextSize);
        // Used by initUI as the label text when it is a String.
        text = a.getString(R.styleable.DatePickerUI_dtText);
        drawableright = a.getDrawable(R.styleable.DatePickerUI_dtDrawableRight);
        a.recycle();
        // Runs after the attributes are read, since it uses text and drawableright.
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
    public String getHintColor() {
        return this.hintColor;
    }

    /**
     * Writes the field's val into both the text and the hint. Hidden fields and dependent fields
     * both start GONE; for a dependent field setDep can show the view again.
     */
    public void setField(Fields field) {
        field.setUiInstance(this);
        field.setView(rootView);
        textInputLayout.setLabelText(field.getName());
        editText.setTextSize(GlobalVal.getTextSize(textSize).floatValue());
        editText.setTag(field);
        editText.setText(field.getVal());
        editText.setHint(field.getVal());
        textInputLayout.setPrimaryColor(Color.parseColor(hintColor));
        if(panelColor != null)
        textInputLayout.setPanelBackgroundColor(Color.parseColor(panelColor));
        editText.setTextColor(Color.parseColor(textColor));
        if(field.isHide()){
            rootView.setVisibility(GONE);
        }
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
        editText = rootView.findViewById(R.id.editText);
        textInputLayout = rootView.findViewById(R.id.float_label);
        // A label from XML replaces the hint, and the hint is emptied.
        if(text != null){
            if(text instanceof String){
                textInputLayout.setLabelText(text.toString());
                editText.setHint("");
            }
        }
        // The calendar icon is the default when no end icon attribute is given.
        if(this.drawableright == null) {
            textInputLayout.setEndIcon(R.drawable.ic_calender);
        }else {
            textInputLayout.setEndIcon(drawableright);
        }
        calendar = Calendar.getInstance();
        date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // calendar view for manually selected date
                calendar.set(Calendar.YEAR, year);
                // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged.
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }
        };
        editText.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Opens only on ACTION_UP, so a tap opens one dialog and not one each for DOWN and
                // MOVE. Returning false lets the EditText handle the touch as well.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    openDatePickerDialog(v);
                }
                return false;
            }
        });
    }

    private void updateLabel() {
        // Day and month are zero-padded to two digits, for example day 5 becomes "05", with a
        // four-digit year; Locale.US keeps the digits Latin whatever the device locale.
        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        editText.setText(sdf.format(calendar.getTime()));
    }
    /**
     * A String is shown as it is. A map must have a "val" entry: its string is shown and stored,
     * and the whole map is kept. Any other type makes the cast throw.
     */
    public void setText(Object text) {
        if(text instanceof String) {
            this.text = text;
            editText.setText((String)text);
        }else {
            HashMap hashText = (HashMap)text;
            editText.setText(hashText.get("val").toString());
            this.text = hashText.get("val").toString();
            this.textInHashMap = (HashMap<String, Object>)text;
        }

    }
    public HashMap<String,Object> getTextInHashMap(){
        return this.textInHashMap;
    }
    /**
     * Reads the box itself, trimmed, not the stored text value.
     */
    public Object getText() {
        return editText.getText().toString().trim();
    }

    /**
     * Acts only when deps contains this field's id and the field is not hidden, and then makes the
     * view visible.
     */
    public void setDep(ArrayList<String> deps) {
        if(deps != null && deps.contains(this.field.getId())) {
            if(!field.isHide()) {
                if (deps.size() == 0) {
                    this.editText.setText("");
                    this.field.getView().setVisibility(View.GONE);
                } else {
                    this.field.getView().setVisibility(View.VISIBLE);
                }
            }
        }
    }
    public void openDatePickerDialog(View v) {
        // The keyboard is hidden before the dialog opens.
        final InputMethodManager inputMethodManager = (InputMethodManager)
                v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // The dialog starts on the date now held in calendar.
        new DatePickerDialog(context, date, this.calendar
                .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
    /**
     * Empties the box and hides the view; calendar keeps the last picked day for the next dialog.
     */
    public void clearDep(ArrayList<String> deps){
        if(deps != null&& deps.contains(field.getId()) ){
            if(!field.isHide()) {
                this.editText.setText("");
                this.field.getView().setVisibility(View.GONE);
            }
        }
    }
}

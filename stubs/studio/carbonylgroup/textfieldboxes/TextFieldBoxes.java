/*
 * Stacks a label, a panel holding the field and optional end icon, and a helper line vertically,
 * with none of the library's floating-label animation, character counter or helper text. Of the
 * library's XML attributes, it reads only labelText. The label changes colour only: the error
 * colour while an error shows, the primary colour while the field has focus, and otherwise the
 * colour it started with.
 */
package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import versionx.entryTools.R;

/**
 * Stand-in for the TextFieldBoxes library's box (not served by Maven Central): a panel with a
 * label above the field, the field given as its XML child (an ExtendedEditText) with an optional
 * end icon beside it, and a helper line below that shows errors. XML attribute: app:labelText.
 * Only the members the app calls.
 */
public class TextFieldBoxes extends LinearLayout {

    private final TextView label, helper;
    private final LinearLayout panel;
    private final ImageButton endIcon;
    private final int labelColor;
    private int primaryColor = Color.parseColor("#3F51B5");
    private final int errorColor = Color.parseColor("#D32F2F");
    private EditText editText;
    private boolean onError, built;

    public TextFieldBoxes(Context context) {
        this(context, null);
    }

    public TextFieldBoxes(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        labelColor = label.getCurrentTextColor();
        panel = new LinearLayout(context);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        endIcon = new ImageButton(context);
        endIcon.setBackgroundColor(Color.TRANSPARENT);
        endIcon.setVisibility(GONE);
        panel.addView(endIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        helper = new TextView(context);
        helper.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        helper.setTextColor(errorColor);
        helper.setVisibility(GONE);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(helper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextFieldBoxes);
        setLabelText(a.getString(R.styleable.TextFieldBoxes_labelText));
        a.recycle();
        built = true;
    }

    /**
     * Children from XML go into the panel, in front of the end icon. The first EditText is the
     * box's field: editing it clears the error.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!built) {
            super.addView(child, index, params);
            return;
        }
        panel.addView(child, panel.getChildCount() - 1, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (editText == null && child instanceof EditText) {
            editText = (EditText) child;
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (onError) removeError();
                }
            });
        }
    }

    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            updateLabelColor();
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
        super.onDetachedFromWindow();
    }

    private void updateLabelColor() {
        label.setTextColor(onError ? errorColor : editText != null && editText.hasFocus() ? primaryColor : labelColor);
    }

    public void setLabelText(String labelText) {
        label.setText(labelText);
        label.setVisibility(labelText == null || labelText.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Shows the message in the helper line in the error colour (an empty one clears the error);
     * giveFocus also focuses the field.
     */
    public void setError(String errorText, boolean giveFocus) {
        if (errorText == null || errorText.isEmpty()) {
            removeError();
        } else {
            onError = true;
            helper.setText(errorText);
            helper.setVisibility(VISIBLE);
            updateLabelColor();
        }
        if (giveFocus) setHasFocus(true);
    }

    public void removeError() {
        onError = false;
        helper.setText("");
        helper.setVisibility(GONE);
        updateLabelColor();
    }

    /**
     * Colour of the label while the field has focus.
     */
    public void setPrimaryColor(int color) {
        primaryColor = color;
        updateLabelColor();
    }

    public void setPanelBackgroundColor(int color) {
        panel.setBackgroundColor(color);
    }

    public void setHasFocus(boolean hasFocus) {
        if (editText == null) return;
        if (hasFocus) editText.requestFocus();
        else editText.clearFocus();
        updateLabelColor();
    }

    public void setEndIcon(int resId) {
        endIcon.setImageResource(resId);
        endIcon.setVisibility(resId == 0 ? GONE : VISIBLE);
    }

    public void setEndIcon(Drawable drawable) {
        endIcon.setImageDrawable(drawable);
        endIcon.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    /**
     * Enables or disables the whole box, the field included.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (editText != null) editText.setEnabled(enabled);
        endIcon.setEnabled(enabled);
    }
}

/*
 * Shows a form section header that prints a field's name in upper case. The constructor reads the
 * colours from CustomFieldsUI attributes, and getView binds a Fields model to the inflated view
 * and returns the same model.
 */
package in.versionx.customfields.UI.material;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.R;

public class SeperationUI extends LinearLayout {
    Context context;
    String hintColor, textColor;
    private TextView septext;

    View rootView;
    public SeperationUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.separation_layout, this);
        rootView=view;
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFieldsUI, 0, 0);
        hintColor = a.getString(R.styleable.CustomFieldsUI_hintColor);
        textColor = a.getString(R.styleable.CustomFieldsUI_textColor);
        a.recycle();
        initUI(view);
    }

    public void setHintColor(String hintColor) {
        this.hintColor = hintColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    private void initUI(View Vw) {
        septext = Vw.findViewById(R.id.tv_sep);
    }

    /**
     * textColor must hold a colour string before this call. Example: a field named "contact
     * details" shows "CONTACT DETAILS" in the default locale's upper case. A hidden field hides
     * only the text and leaves the root view as it was.
     */
    public Fields getView(Fields field) {
        field.setView(rootView);
        septext.setText(field.getName().toUpperCase());
        septext.setTextColor(Color.parseColor(textColor));
        if(field.isHide()){
            septext.setVisibility(GONE);
        }
        field.setFieldView(septext);
        return field;
    }
}

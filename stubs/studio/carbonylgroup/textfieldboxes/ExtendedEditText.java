package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Stand-in for the TextFieldBoxes library's ExtendedEditText (not served by Maven Central).
 * The app uses it as the text field inside a TextFieldBoxes and, through inherited API only, as an
 * AutoCompleteTextView (setAdapter, setThreshold, showDropDown), so it adds nothing of its own.
 */
public class ExtendedEditText extends AppCompatAutoCompleteTextView {

    public ExtendedEditText(Context context) {
        super(context);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

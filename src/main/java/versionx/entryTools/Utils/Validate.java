/*
 * Reports whether an edit field or auto-complete field has text. An empty field is marked with an
 * error message, and a filled one has its mark cleared.
 */
package versionx.entryTools.Utils;

import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.AppCompatEditText;

public class Validate {
    public boolean isEmptyEditText(AppCompatEditText editText) {
        if (editText.getText().toString().isEmpty()) {
            editText.setError("Can't be empty");
            return false;
        } else {
            // Clearing the error when the check passes removes a mark left by an earlier failed
            // check.
            editText.setError(null);
            return true;
        }
    }

    public boolean isEmptyAutoComplete(AutoCompleteTextView autoCompleteTextView) {
        if (autoCompleteTextView.getText().toString().isEmpty()) {
            autoCompleteTextView.setError("Can't be empty");
            return false;
        } else {
            autoCompleteTextView.setError(null);
            return true;
        }
    }
}

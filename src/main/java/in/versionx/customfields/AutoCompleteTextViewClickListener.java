/*
 * Wraps another item click listener and forwards each click with the AutoCompleteTextView in place
 * of the clicked suggestion row. This lets the wrapped listener tell which text field a choice
 * came from, while the position and id are passed on unchanged.
 */
package in.versionx.customfields;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

public class AutoCompleteTextViewClickListener implements AdapterView.OnItemClickListener {
    AutoCompleteTextView mAutoComplete;
    AdapterView.OnItemClickListener mOriginalListener;


    public AutoCompleteTextViewClickListener(AutoCompleteTextView mAutoComplete,
                                             AdapterView.OnItemClickListener mOriginalListener) {
        this.mAutoComplete = mAutoComplete;
        this.mOriginalListener = mOriginalListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View mview, int position, long id) {
        // Forward the click with the AutoCompleteTextView as the clicked view
        mOriginalListener.onItemClick(parent, mAutoComplete, position, id);

    }

}

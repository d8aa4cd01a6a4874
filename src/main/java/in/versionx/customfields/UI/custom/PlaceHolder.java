/*
 * A LinearLayout that inflates the placeholder layout and lets callers put any view into its inner
 * ll_placeholder container.
 */
package in.versionx.customfields.UI.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import in.versionx.customfields.R;

public class PlaceHolder extends LinearLayout {
    View v;
    LinearLayout ll_placeholder;

    public PlaceHolder(Context context,AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = li.inflate(R.layout.placeholder,this);
        initGUI(v);
    }

    /**
     * This constructor inflates the same layout as the two-argument constructor, so setView
     * works with it too.
     */
    public PlaceHolder(Context context) {
        this(context, null);
    }

    private void initGUI(View v) {
        ll_placeholder = v.findViewById(R.id.ll_placeholder);
    }

    public void setView(View v){
        // Each call appends after the views already there. A view that already has a parent makes
        // addView throw IllegalStateException.
        ll_placeholder.addView(v);
    }
}

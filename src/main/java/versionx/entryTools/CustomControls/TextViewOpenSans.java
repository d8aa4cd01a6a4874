package versionx.entryTools.CustomControls;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * A TextView drawn in the app's Open Sans font (assets/fonts/OpenSans-Regular.ttf).
 */
public class TextViewOpenSans extends TextView {

    public TextViewOpenSans(Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));
    }
}

package versionx.entryTools.GetterSetter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * An image field of a custom form: its ImageView (tagged with the FieldInfo under R.id.fieldInfo),
 * the local path or URL of the picture taken for it (null until one is taken) and the text view
 * that shows its error.
 */
public class CustomImage {
    private ImageView imageView;
    private String path;
    private TextView errorTextView;

    public CustomImage(ImageView imageView, String path, TextView errorTextView) {
        this.imageView = imageView;
        this.path = path;
        this.errorTextView = errorTextView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public TextView getErrorTextView() {
        return errorTextView;
    }
}

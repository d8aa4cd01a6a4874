/*
 * An image-capture form field that shows a placeholder icon with the field name as its label.
 * Tapping the icon starts CameraCustomFieldsActivity for a result and passes it a target file
 * path. Images come back through setImages or setImageVal. They are shown in the single ImageView
 * through Glide, or, when multi is set, in a three-column grid fed by ImageAdapter, which shares
 * the images list. Set multi, hintColor and textSize before setField, and call setField before
 * setImageVal, setImages or clearData, because setField reads those values and builds the grid
 * adapter.
 */
package in.versionx.customfields.UI.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import in.versionx.customfields.Adapter.ImageAdapter;
import in.versionx.customfields.Camera.CameraCustomFieldsActivity;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.Images;
import in.versionx.customfields.R;
import in.versionx.customfields.Utils.GlobalVal;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ImageViewUI_custom extends LinearLayout {
    View v;
    Context context;
    /**
     * Read only from the ivPanelColor XML attribute. When it is null, setField leaves the
     * background as it is.
     */
    private final String panelColor;
    private LinearLayout ll_img;
    private ImageView iv;
    private TextView tv_imgtxt;

    private LinearLayout ll_img_background;
    private ImageAdapter imageAdapter;
    Fields field;
    String alignment, hintColor, textColor;
    String imagePath;
    RecyclerView rv_iv;
    /**
     * multi is read in setField to choose between the grid and the single view, and the grid
     * adapter is created only there.
     */
    boolean multi, editable;
    /**
     * In multi mode, ImageAdapter is built on this same list, so adding to it and calling
     * notifyDataSetChanged updates the grid.
     */
    ArrayList<Images> images;
    HashMap<String, Object> textInHashMap;
    String imageNm;
    boolean isFront;
    String textSize;

    public ImageViewUI_custom(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = li.inflate(R.layout.image_custom, this);
        this.context = context;

        // Styled attributes give the starting values, and the setters below can override them
        // before setField.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ImageViewUI_custom, 0, 0);

        hintColor = a.getString(R.styleable.ImageViewUI_custom_ivHintColor);
        textColor = a.getString(R.styleable.ImageViewUI_custom_ivTextColor);
        alignment = a.getString(R.styleable.ImageViewUI_custom_ivAlign);
        imagePath = a.getString(R.styleable.ImageViewUI_custom_imgPath);
        panelColor = a.getString(R.styleable.ImageViewUI_custom_ivPanelColor);
        multi = a.getBoolean(R.styleable.ImageViewUI_custom_multi, false);
        editable = a.getBoolean(R.styleable.ImageViewUI_custom_ivEditable, false);
        // The TypedArray is recycled once every attribute has been read.
        a.recycle();
        initUI(v);
    }

    public void setFront(boolean front) {
        isFront = front;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }
    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }


    public void setHintColor(String hintColor) {
        this.hintColor = hintColor;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageNm(String imageNm) {
        this.imageNm = imageNm;
    }

    private void initUI(View v) {
        iv = findViewById(R.id.image);
        tv_imgtxt = findViewById(R.id.tv_imgtxt);
        ll_img = findViewById(R.id.ll_img);
        ll_img_background = findViewById(R.id.ll_img_background);
        rv_iv = findViewById(R.id.rv_iv);
        images = new ArrayList<>();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        iv.setEnabled(editable);
        iv.setClickable(editable);
        tv_imgtxt.setEnabled(editable);
    }

    public void setField(Fields f) {
        f.setUiInstance(this);
        f.setView(v);
        // The tag carries the Fields object, so the click listener can read it back from the view
        // it receives.
        iv.setTag(f);

        // hintColor must be a colour string that Color.parseColor accepts, such as "#RRGGBB", or
        // this call throws.
        tv_imgtxt.setTextColor(Color.parseColor(hintColor));
        tv_imgtxt.setHintTextColor(Color.parseColor(hintColor));

        if (panelColor != null)
            ll_img_background.setBackgroundColor(Color.parseColor(panelColor));

        iv.setImageResource(R.drawable.ic_image_custom);
        tv_imgtxt.setTextSize(GlobalVal.getTextSize(textSize).floatValue());
        tv_imgtxt.setText(f.getName());
        if (f.isHide())
            ll_img.setVisibility(GONE);
        if (f.isDep())
            ll_img.setVisibility(GONE);
        f.setFieldView(iv);

        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Fields field = (Fields) v.getTag();
                dispatchCamera(field);
            }
        });
        if (isMulti()) {
            rv_iv.setVisibility(VISIBLE);
            // In multi mode, thumbnails are laid out three per row.
            rv_iv.setLayoutManager(new GridLayoutManager(context, 3));
            imageAdapter = new ImageAdapter(context, images);
            rv_iv.setAdapter(imageAdapter);

        } else {
            rv_iv.setVisibility(GONE);
        }

        this.field = f;
    }

    public Fields getField() {
        return field;
    }


    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }

    public void setImageVal(Object value) {
        // Expected shape is {"val": {key: {"val": path}}}. Each key becomes the image's dt and the
        // inner "val" its file path.
        HashMap<String, Object> data = (HashMap<String, Object>) value;
        HashMap<String, Object> d = (HashMap<String, Object>) data.get("val");
        for (Map.Entry<String, Object> entry : d.entrySet()) {
            HashMap<String, Object> imgData = (HashMap<String, Object>) entry.getValue();
            Images img = new Images();
            img.setDt(entry.getKey());
            img.setFilePath(imgData.get("val").toString());
            // Uses field, so setField must have run.
            img.setId(field.getId());

            // In single mode, only one entry is used: its image goes into iv and the loop stops
            // after adding it.
            if (!isMulti()) {
                // Glide decodes the image as a Bitmap that fits within 200 by 200 pixels and
                // caches the transformed result on disk.
                Glide.with(context).load(imgData.get("val").toString()).asBitmap().override(200,200).fitCenter().diskCacheStrategy(DiskCacheStrategy.RESULT).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        iv.setImageBitmap(resource);
                    }
                });
                images.add(img);
                break;
            }
            images.add(img);
            // In multi mode, every entry is appended and the grid is refreshed each time.
            imageAdapter.notifyDataSetChanged();

        }

    }

    private void dispatchCamera(Fields field) {
        SharedPreferences sp = context.getSharedPreferences("fieldSp", Context.MODE_PRIVATE);
        // The front-camera choice comes from the "cam" preference, which defaults to false, not
        // from the isFront field that setFront sets.
        boolean isFront = sp.getBoolean("cam", false);
        Intent takePictureIntent = new Intent(context, CameraCustomFieldsActivity.class);
        String path = "";
        // With no imageNm, the name is the current time in milliseconds plus ".jpg". With imageNm
        // "doc", it is "doc.jpg" in the same folder.
        if (imageNm == null)
            path = createFileFolder((new Date().getTime() + ".jpg"));
        else
            path = createFileFolder(imageNm + ".jpg");
        takePictureIntent.putExtra("id", field.getId());
        takePictureIntent.putExtra("path", path);
        takePictureIntent.putExtra("front", isFront);
        takePictureIntent.putExtra("textSize", textSize);
        ((Activity) context).startActivityForResult(takePictureIntent, 199);
    }

    public String createFileFolder(String fileNm) {
        File photoFile = null;
        File mainFolder;
        if (imagePath == null)
            mainFolder = new File(getContext().getFilesDir() + File.separator + "Entry" + File.separator + "Images");
        else
            mainFolder = new File(imagePath);

        // Only the folder is created here. The returned absolute path names a file that this
        // method does not create.
        if (!mainFolder.exists())
            mainFolder.mkdirs();
        photoFile = new File(mainFolder, fileNm);
        return photoFile.getAbsolutePath();
    }

    public void setImages(ArrayList<Images> imagesArrayList, boolean showImage) {

        // Only the first element of the list is used, so an empty list throws
        // IndexOutOfBoundsException.
        if (isMulti()) {
            images.add(imagesArrayList.get(0));
            imageAdapter.notifyDataSetChanged();
        } else {
            // When showImage is false, the image is still recorded but iv keeps its current
            // picture.
            if (showImage) {
                Glide.with(context).load(imagesArrayList.get(0).getFilePath()).asBitmap().fitCenter().override(200, 200).fitCenter().diskCacheStrategy(DiskCacheStrategy.RESULT).into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        iv.setImageBitmap(bitmap);
                    }
                });
            }
            // Single mode also appends, so images grows by one with each call.
            images.add(imagesArrayList.get(0));
        }
    }

    public ArrayList<Images> getImages() {
        return images;
    }

    public ImageView getFieldView() {
        return iv;
    }

    public TextView getImgtext() {
        return tv_imgtxt;
    }

    public void clearData() {
        // In single mode, the placeholder icon is restored.
        if (isMulti()) {
            imageAdapter.notifyDataSetChanged();
        } else {
            iv.setImageResource(R.drawable.ic_image_custom);
        }
        // Brings back the hint colour and undoes the red set by setError. Then the images are
        // dropped and the field value is set to an empty string.
        tv_imgtxt.setTextColor(Color.parseColor(hintColor));
        images.clear();
        field.setVal("");
    }

    public void setError(String error) {
        // Only null or non-null matters: any message turns the label red, and the text itself is
        // never shown.
        if (error != null) {
            tv_imgtxt.setTextColor(Color.RED);
        } else
            tv_imgtxt.setTextColor(Color.parseColor(hintColor));
    }
}

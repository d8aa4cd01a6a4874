/*
 * Shows one image field of a form as a label over a tappable thumbnail; a tap opens the camera
 * activity with the path where the photo should be saved. The constructor reads colours and the
 * multi and editable flags from XML attributes. setField then binds a Fields model: it registers
 * this view and its root with the field and picks the placeholder drawable. A stored value reaches
 * the thumbnail through setImage, setImageVal or setImages, which load a 200 by 200 bitmap with
 * Glide and keep the value in image, textInHashMap or images. textColor, and for a field with id
 * "img" also module, must be set before setField, because setField reads both.
 */
package in.versionx.customfields.UI.material;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import in.versionx.customfields.Camera.CameraCustomFieldsActivity;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.Images;
import in.versionx.customfields.R;
import in.versionx.customfields.Utils.GlobalVal;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ImageViewUI extends LinearLayout {
    Context context;
    Images images;
    String alignment, hintColor, textColor,imagePath,imageNm,textSize;
    boolean multi, isFront,editable;
    private ImageView imageView;
    private TextView imgtext;
    RecyclerView rv_iv;
    Fields field;
    private LinearLayout ll_img;
    /**
     * Holds the loaded path or URL string from setImage, whichever input form was used.
     */
    Object image;
    String module;
    View rootView;
    /**
     * Set by setImage to the inner map of the entry it displayed, so callers can read that entry's
     * other keys later.
     */
    HashMap<String, Object> textInHashMap;

    /**
     * multi defaults to false and editable to true when the attribute is absent. Missing colour
     * attributes leave the colours null, so setTextColor must supply a colour string such as
     * "#000000" before setField, clearData or setError parse it.
     */
    public ImageViewUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.customimg_layout, this);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFieldsUI, 0, 0);
        hintColor = a.getString(R.styleable.CustomFieldsUI_hintColor);
        textColor = a.getString(R.styleable.CustomFieldsUI_textColor);
        alignment = a.getString(R.styleable.CustomFieldsUI_align);
        multi = a.getBoolean(R.styleable.ImageViewUI_custom_multi, false);
        editable = a.getBoolean(R.styleable.CustomFieldsUI_editable, true);
        // Returns the TypedArray to the framework once the values are copied into fields; it must
        // not be read after this.
        a.recycle();
        rootView=view;
        // Runs after editable is read, so the setEditable call inside initUI applies the XML flag
        // to the freshly found views.
        initUI(view);
    }

    /**
     * Disabling the thumbnail is what keeps a tap from reaching dispatchCamera. The label is only
     * greyed out.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        imageView.setEnabled(editable);
        imageView.setClickable(editable);
        imgtext.setEnabled(editable);
    }

    public void setFront(boolean front) {
        isFront = front;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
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

    /**
     * Directory for captured photos used by createFileFolder. Null selects Entry/Images under the
     * app's private files directory.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Base name for the next photo, without ".jpg". Null makes dispatchCamera use the current time
     * in milliseconds.
     */
    public void setImageNm(String imageNm) {
        this.imageNm = imageNm;
    }

    private void initUI(View Vw) {
        imgtext = (TextView) Vw.findViewById(R.id.tv_imgtxt);
        imageView =  Vw.findViewById(R.id.iv_img);
        ll_img=Vw.findViewById(R.id.ll_img);
        rv_iv = Vw.findViewById(R.id.rv_iv);
        setEditable(editable);
    }
    public void setModule(String module){
        this.module=module;
    }
    public String getModule(){
        return module;
    }

    /**
     * Besides binding the model, this chooses the layout gravity: centred with the default user
     * picture for an "img" field in the "visitor" module, and left with the generic photo icon
     * otherwise.
     */
    public void setField(final Fields field) {
        field.setUiInstance(ImageViewUI.this);
        field.setView(rootView);
        if (field.getId().equals("idProof")) {
            imageView.setImageResource(R.drawable.ic_id_card);
        } else {
            imageView.setImageResource(R.drawable.ic_photo);
        }
        if(field.getId().equals("img") && module.equals("visitor")){
            ll_img.setGravity(Gravity.CENTER);
            imageView.setImageResource(R.drawable.default_user_picture);
        }else{
            ll_img.setGravity(Gravity.LEFT);
            imageView.setImageResource(R.drawable.ic_photo);
        }
        imgtext.setTextSize(GlobalVal.getTextSize("N"));
        imgtext.setTextColor(Color.parseColor(textColor));
        // The click listener reads the field back from this tag instead of capturing it, so it
        // always gets the field bound here.
        imageView.setTag(field);
        imgtext.setText(field.getName());

        // A hidden or dependent field hides only the label and thumbnail, and the root view keeps
        // its visibility.
        if (field.isHide()) {
            imgtext.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        }
        if(field.isDep()){
            imgtext.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        }
        field.setFieldView(imageView);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Fields f = (Fields) v.getTag();
                dispatchCamera(f);
            }
        });
        this.field = field;
    }

    public Fields getField() {
        return field;
    }
    /**
     * Accepts either a plain path or URL string, or a map of the form {"val": {key: {"val":
     * path}}}. Any other type fails the cast and throws to the caller. An empty inner map loads
     * nothing and leaves image unchanged.
     */
    public void setImage(Object o) {
        if(o instanceof String) {
            image = (String) o;
            // override(200, 200) with fitCenter scales the bitmap to fit inside 200 by 200 pixels.
            // RESULT caches that scaled result on disk, and the SimpleTarget puts the bitmap into
            // the thumbnail itself.
            Glide.with(context)
                    .load(image)
                    .asBitmap()
                    .override(200, 200)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            imageView.setImageBitmap(resource);
                        }
                    });
        } else {

            HashMap<String, Object> data = (HashMap<String, Object>) o;

            HashMap<String, Object> valMap = (HashMap<String, Object>) data.get("val");

            // only the first entry is used
            for(Map.Entry<String,Object> mapItem : valMap.entrySet()){
                HashMap<String,Object> subMap = (HashMap<String, Object>) mapItem.getValue();
                // Example: {"val": {"k1": {"val": "a/b.jpg", "x": 1}}} leaves textInHashMap as
                // {"val": "a/b.jpg", "x": 1} and image as "a/b.jpg".
                textInHashMap=subMap;
                image= subMap.get("val").toString();
                Glide.with(context)
                        .load(subMap.get("val").toString())
                        .asBitmap()
                        .override(200, 200)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                imageView.setImageBitmap(resource);
                            }
                        });
                break;
            }
        }
    }

    public void setTextInHashMap(HashMap<String, Object> textInHashMap) {
        this.textInHashMap = textInHashMap;
    }

    public HashMap<String,Object> getTextInHashMap() {
        return textInHashMap;
    }

    public Object getImage() {
        return image;
    }

    /**
     * The "front" extra comes from the "cam" boolean in the private "fieldSp" preferences,
     * defaulting to false. Example: with imageNm "v1" and imagePath null, "path" becomes the files
     * directory plus /Entry/Images/v1.jpg. context must be an Activity or the cast throws, and the
     * host sees the result under request code 199.
     */
    private void dispatchCamera(Fields field) {
        SharedPreferences pref_field_values = context.getSharedPreferences("fieldSp", context.MODE_PRIVATE);
        boolean val = pref_field_values.getBoolean("cam", false);
        Intent takePictureIntent = new Intent(context, CameraCustomFieldsActivity.class);
        String path;
        if (imageNm == null) {
            Date date = new Date();
            long time = date.getTime();
            String imgPath = time + ".jpg";
            path = createFileFolder(imgPath);
        } else {
            String imgPath = imageNm + ".jpg";
            path = createFileFolder(imgPath);
        }
        takePictureIntent.putExtra("id", field.getId());
        takePictureIntent.putExtra("textSize",textSize);
        takePictureIntent.putExtra("front",val);
        takePictureIntent.putExtra("path", path);
        ((Activity) context).startActivityForResult(takePictureIntent, 199);
    }

    /**
     * Creates any missing directories with mkdirs but not the image file itself, and returns only
     * its absolute path. A file name that already exists in that directory gives the same path
     * again.
     */
    public String createFileFolder(String img_path) {
        File fileFolder;
        if (imagePath == null) {
            String file_name = File.separator + "Entry" + File.separator + "Images";
            fileFolder = new File(getContext().getFilesDir() + file_name);
        } else {
            fileFolder = new File(imagePath);
        }
        if (!fileFolder.exists()) {
            fileFolder.mkdirs();
        }
        File image = new File(fileFolder, img_path);
        return image.getAbsolutePath();
    }

    /**
     * Builds an Images record from the first entry of {"val": {key: {"val": path}}}. The key
     * becomes dt, the inner value the file path, and the id comes from the bound field, so
     * setField must come first. Any exception, from a wrong shape or a null value, is swallowed
     * and leaves images unchanged.
     */
    public void setImageVal(Object o) {

        try {
            HashMap<String, Object> data = (HashMap<String, Object>) o;
            HashMap<String, Object> valMap = (HashMap<String, Object>) data.get("val");

            // only the first entry is used
            for (Map.Entry<String, Object> mapItem : valMap.entrySet()) {
                HashMap<String, Object> subMap = (HashMap<String, Object>) mapItem.getValue();
                Images images = new Images();
                images.setDt(mapItem.getKey());
                images.setFilePath(subMap.get("val").toString());
                images.setId(field.getId());

                Glide.with(context)
                        .load(subMap.get("val").toString())
                        .asBitmap()
                        .override(200, 200)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                imageView.setImageBitmap(resource);
                            }
                        });

                // Replaced only once the load request has been issued, so a failure earlier in the
                // loop keeps the previous record.
                this.images = images;
                break;
            }
        } catch (Exception e) {

        }

    }

    /**
     * The record is stored either way. Passing false records the value without changing what the
     * thumbnail shows.
     */
    public void setImages(Images images, boolean loadImg) {
        if (loadImg) {
                Glide.with(context)
                        .load(images.getFilePath())
                        .asBitmap()
                        .override(200, 200)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                imageView.setImageBitmap(resource);
                            }
                        });
            }
        this.images = images;
    }

    public Images getImages() {
        return images;
    }

    public ImageView getFieldView() {
        return imageView;
    }

    public TextView getImgtext() {
        return imgtext;
    }
    /**
     * Requires setField first, and for an "img" field also setModule. The Images object is kept
     * and only blanked in place, so anyone holding it from getImages sees the empty path and dt.
     * The label colour is reset in case setError turned it red.
     */
    public void clearData() {
        if(field.getId().equals("img") && module.equals("visitor")){
            imageView.setImageResource(0);
            imageView.setImageDrawable(null);
            imageView.setImageResource(R.drawable.default_user_picture);
        }else{
            if (field.getId().equals("idProof")) {
                imageView.setImageResource(R.drawable.ic_id_card);
            } else {
                imageView.setImageResource(0);
                imageView.setImageDrawable(null);
                imageView.setImageResource(R.drawable.ic_photo);
            }
        }
        Glide.clear(imageView);
        imgtext.setTextColor(Color.parseColor(textColor));
        if(images!=null && !images.equals(null)) {
            images.setFilePath("");
            images.setDt("");
        }
        field.setVal("");
    }

    /**
     * A non-null message turns the label red. Null gives it back its text colour.
     */
    public void setError(String msg){
        if(msg!=null){
            imgtext.setTextColor(Color.RED);
        }else{
            imgtext.setTextColor(Color.parseColor(textColor));
        }
    }

    /**
     * Sent only to the camera activity as the "textSize" extra. The label here always uses the "N"
     * size.
     */
    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }
}

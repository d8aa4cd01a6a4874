/*
 * Builds a form of custom fields inside a LinearLayout from FieldInfo records, then fills, reads,
 * saves and validates it. getCustomFields loads field definitions from a Firebase reference, sorts
 * them by order and passes them to addCustomFields. addCustomFields picks a builder by type
 * string; each builder creates the views, tags them with their FieldInfo and appends them to lists
 * the caller supplies. setCustomFieldValues fills those views from a stored map,
 * getCustomFieldData and saveCustomImages turn them back into maps keyed by field key, and
 * validateFields marks empty mandatory fields. Staff and driver pickers read active records under
 * access/BizId/GroupId, and scan results arrive through getStaffDetails and getDriverDetails.
 * Every later call walks the shared lists, so the builders must run first.
 */
package versionx.entryTools.CustomControls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

import versionx.entryTools.Activity.Maintenance.CheckListViewActivity;
import versionx.entryTools.Firebase.PersistentDatabase;
import versionx.entryTools.Fragments.Vehicle.VehicleFragment;
import versionx.entryTools.GetterSetter.Base;
import versionx.entryTools.GetterSetter.CustomImage;
import versionx.entryTools.GetterSetter.FieldInfo;
import versionx.entryTools.GetterSetter.ImagePath;
import versionx.entryTools.GetterSetter.RefTable;
import versionx.entryTools.OfflineDataBase.FirebaseImagePath;
import versionx.entryTools.R;
import versionx.entryTools.Utils.CommonMethods;
import versionx.entryTools.adapter.ImageAdapter;

public class CustomFieldView {
    /**
     * Container that receives every field view in the order addCustomFields is called with.
     */
    private LinearLayout ll_parent;
    /**
     * Used for inflating, preferences and dialogs; several methods cast it to Activity,
     * AppCompatActivity or CheckListViewActivity, so it must be an activity for those paths.
     */
    private Context context;
    /**
     * One entry per tb, num, dtTm, dt or ta field, kept index-for-index with tbTexts;
     * validateFields pairs them by position.
     */
    private ArrayList<ExtendedEditText> editTexts;

    /**
     * One CustomImage per img field; its position in this list is the index handed to the image
     * popup.
     */
    private ArrayList<CustomImage> imageViews;
    /**
     * One grid per mimg field, each tagged with a FieldInfo whose fId is the request code used to
     * route a captured photo back to it.
     */
    private ArrayList<RecyclerView> imageRecyclerViews;
    private ArrayList<TextView> textViews;
    /**
     * Holds dd, st, drv and srch field views, kept index-for-index with tbAutoTexts.
     */
    private ArrayList<ExtendedEditText> autoCompleteTextViews;
    private ArrayList<TextFieldBoxes> tbAutoTexts;
    /**
     * Label boxes for the edit texts, added together with them in addEditText.
     */
    private ArrayList<TextFieldBoxes> tbTexts;

    private ArrayList<Base> staffList;
    /**
     * Created by getDriverList before the driver adapter is built on it, then filled when the
     * database answers.
     */
    private ArrayList<Base> driverList;

    private ArrayAdapter<Base> staffAdapter;
    private ArrayAdapter<Base> driverAdapter;
    /**
     * The "LoginSp" preferences supply BizId and GroupId for every database and storage path, and
     * the "drv" key records which picker started a barcode scan.
     */
    private SharedPreferences loginSP;

    /**
     * Set only by the second constructor; getCustomFields appends loaded definitions to it and
     * sorts it in place.
     */
    private ArrayList<FieldInfo> fieldInfoArrayList;
    /**
     * History key given to each ImageAdapter; saveCustomImages uses its own hisKey parameter
     * instead.
     */
    private String hisKey;
    /**
     * Module segment used in the image adapter and in the storage path of multi-image uploads.
     */
    private String module;

    /**
     * Keeps the given lists by reference, so views added later also appear in the caller's lists;
     * fieldInfoArrayList, module and hisKey stay null with this constructor.
     */
    public CustomFieldView(Context context, LinearLayout parent, ArrayList<ExtendedEditText> editTexts,
                           ArrayList<TextFieldBoxes> textFieldBoxes, ArrayList<TextFieldBoxes> autoCompleteTextFieldBoxes,
                           ArrayList<ExtendedEditText> autoCompleteTextViews, ArrayList<CustomImage> imageViews,
                           ArrayList<TextView> textViews) {
        this.context = context;
        this.ll_parent = parent;
        this.editTexts = editTexts;
        this.tbTexts = textFieldBoxes;
        this.tbAutoTexts = autoCompleteTextFieldBoxes;
        this.autoCompleteTextViews = autoCompleteTextViews;
        this.imageViews = imageViews;
        this.textViews = textViews;
        // The recycler list is always created here, so multi-image grids are reached only through
        // this object's methods.
        this.imageRecyclerViews = new ArrayList<>();
        loginSP = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
    }

    /**
     * Same as the first constructor but also takes the list getCustomFields fills and the module
     * and history key used by image adapters.
     */
    public CustomFieldView(Context context, LinearLayout parent, ArrayList<FieldInfo> fieldInfoArrayList,
                           ArrayList<ExtendedEditText> editTexts,
                           ArrayList<TextFieldBoxes> textFieldBoxes, ArrayList<TextFieldBoxes> autoCompleteTextFieldBoxes,
                           ArrayList<ExtendedEditText> autoCompleteTextViews, ArrayList<CustomImage> imageViews,
                           ArrayList<TextView> textViews, String module, String hisKey) {
        this.context = context;
        this.ll_parent = parent;
        this.fieldInfoArrayList = fieldInfoArrayList;
        this.editTexts = editTexts;
        this.tbTexts = textFieldBoxes;
        this.tbAutoTexts = autoCompleteTextFieldBoxes;
        this.autoCompleteTextViews = autoCompleteTextViews;
        this.imageViews = imageViews;
        this.textViews = textViews;
        this.imageRecyclerViews = new ArrayList<>();
        this.module = module;
        this.hisKey = hisKey;
        loginSP = context.getSharedPreferences("LoginSp", Context.MODE_PRIVATE);
    }

    /**
     * Inflates one labelled text box and sets the inner text's behaviour from the field type; any
     * other type keeps the layout's defaults.
     */
    private void addEditText(FieldInfo fieldInfo) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View floatLabelContainer = layoutInflater.inflate(R.layout.float_label_edit_text, null, false);
        TextFieldBoxes textFieldBoxes = (TextFieldBoxes) floatLabelContainer.findViewById(R.id.float_label);
        textFieldBoxes.setLabelText(fieldInfo.getNm());

        ExtendedEditText editText = (ExtendedEditText) floatLabelContainer.findViewById(R.id.editText);

        // The FieldInfo tag is read back by setCustomFieldValues, getCustomFieldData and
        // validateFields to find the field key, name, order and type.
        editText.setTag(fieldInfo);
        // Type strings are compared ignoring case here, while addCustomFields dispatches on them
        // exactly.
        if (fieldInfo.getTyp().equalsIgnoreCase("tb")) {
            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else if (fieldInfo.getTyp().equalsIgnoreCase("num")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The dcml flag adds the decimal flag to the number keyboard; without it only digits
            // are offered.
            if (fieldInfo.isDcml())
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            else
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        } else if (fieldInfo.getTyp().equalsIgnoreCase("dtTm")) {
            // Date-time fields cannot take focus, so a tap runs the click listener and the text
            // changes only through the picker.
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            // The picker result is written in the same pattern the click handler parses back, so
            // reopening starts at the stored value.
            SlideDateTimeListener listener = new SlideDateTimeListener() {
                @Override
                public void onDateTimeSet(Date date) {
                    editText.setText(CommonMethods.getDate(date.getTime(), "dd-MMM-yyyy h:mm a"));

                }

                @Override
                public void onDateTimeCancel() {
                    super.onDateTimeCancel();
                }
            };

            editText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Date date = new Date();
                    // An empty field opens the picker at the current moment; otherwise the shown
                    // text is parsed with the pattern set in onDateTimeSet.
                    if (!editText.getText().toString().isEmpty()) {
                        date = new Date(CommonMethods.parseDateTime(editText.getText().toString(), "dd-MMM-yyyy h:mm a"));
                    }
                    showDateTimePicker(listener, date);
                }
            });
        } else if (fieldInfo.getTyp().equalsIgnoreCase("dt")) {

            // Date-only fields likewise refuse focus and open a date dialog through
            // showDatePicker.
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);

            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(editText);
                }
            });
        } else if (fieldInfo.getTyp().equalsIgnoreCase("ta")) {
            // Text areas span several lines, the enter key inserts a new line instead of an editor
            // action, and text starts at the top left.
            editText.setSingleLine(false);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            editText.setGravity(Gravity.TOP | Gravity.LEFT);
        }
        // Both lists grow together so index i of editTexts always belongs to index i of tbTexts.
        editTexts.add(editText);
        tbTexts.add(textFieldBoxes);
        ll_parent.addView(floatLabelContainer);

    }


    /**
     * Returns an inflated TextInputLayout with a hint; it is not added to the parent or to any
     * list.
     */
    public TextInputLayout testTextInputLayout() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        TextInputLayout textInputLayout = (TextInputLayout) layoutInflater.inflate(R.layout.text_input_layout, null);
        TextInputEditText editText1 = textInputLayout.findViewById(R.id.test_id);
        // A generated id keeps several inflated copies from sharing the layout's fixed id.
        editText1.setId(View.generateViewId());
        textInputLayout.setHint("Select This");
        editText1.setHintTextColor(Color.RED);

        return textInputLayout;
    }

    /**
     * Separator heading: a centred black label with the field name; getCustomFieldData writes it
     * under "sep" instead of a value.
     */
    private void addTextView(FieldInfo fieldInfo) {
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixel values, not density-scaled.
        params.setMargins(0, 25, 0, 25);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(22.0f);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setText(fieldInfo.getNm());
        textView.setTag(fieldInfo);
        textViews.add(textView);
        ll_parent.addView(textView);
    }

    /**
     * Builds a dropdown field whose choices come from the staff list, the driver list or the
     * field's own options, depending on type and key.
     */
    private void addDropDownSearchable(FieldInfo fieldInfo) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View floatAutoCompleteLayout = layoutInflater.inflate(R.layout.float_label_autocompletetext, null, false);
        TextFieldBoxes textFieldBoxes = (TextFieldBoxes) floatAutoCompleteLayout.findViewById(R.id.autocomplete_floatLable);
        textFieldBoxes.setLabelText(fieldInfo.getNm());

        //getting the auto complete text view to set on it's adapter

        ExtendedEditText autoCompleteTextView = (ExtendedEditText)
                floatAutoCompleteLayout.findViewById(R.id.autocompletetxt);

        // Typing is allowed for srch and st types and for any field whose srch flag is set; every
        // other dropdown is read-only and its list opens only from the touch handler.
        if (!fieldInfo.getTyp().equalsIgnoreCase("srch") &&
                !fieldInfo.getTyp().equalsIgnoreCase("st") &&
                !fieldInfo.isSrch() && !(fieldInfo.getTyp().equalsIgnoreCase("drv") && fieldInfo.isSrch()) &&
                !fieldInfo.getTyp().equals("srch")) {
            autoCompleteTextView.setFocusable(false);
            autoCompleteTextView.setCursorVisible(false);
            // With a threshold of 256 characters, filtering never starts from typing, so only
            // showDropDown displays the list.
            autoCompleteTextView.setThreshold(256);
        } else {
            autoCompleteTextView.setFocusable(true);
            autoCompleteTextView.setCursorVisible(true);
            autoCompleteTextView.setThreshold(0);
        }

        // A st type or a field key of "p" gets the staff picker, whose adapter starts empty and
        // fills when getStaffList gets its answer.
        if (fieldInfo.getTyp().equalsIgnoreCase("st") ||
                fieldInfo.getKey().equalsIgnoreCase("p")) {
            List<Base> staffList = new ArrayList<Base>();
            staffAdapter =
                    new ArrayAdapter<Base>(context, android.R.layout.simple_dropdown_item_1line, staffList);
            getStaffList(staffAdapter, staffList);
            autoCompleteTextView.setAdapter(staffAdapter);

            autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The picked record's key is kept under the pId tag; getCustomFieldData uses
                    // it as the key of the stored value.
                    autoCompleteTextView.setTag(R.id.pId, ((Base) parent.getItemAtPosition(position)).getKey());
                    autoCompleteTextView.setError(null);
                }

            });
            // The right-hand drawable acts as a scan button; the touch handler compares the touch
            // position with its width.
            autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(context, R.drawable.qrrrr), null);
            textFieldBoxes.setHasFocus(true);
        } else if (fieldInfo.getTyp().equalsIgnoreCase("drv")
        ) {
            // getDriverList must run first because it creates driverList, which the adapter on the
            // next line wraps.
            getDriverList();
            driverAdapter =
                    new ArrayAdapter<Base>(context, android.R.layout.simple_dropdown_item_1line, driverList);
            autoCompleteTextView.setAdapter(driverAdapter);
            autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    autoCompleteTextView.setTag(R.id.pId, ((Base) parent.getItemAtPosition(position)).getKey());
                    autoCompleteTextView.setError(null);
                }
            });
            autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(context, R.drawable.qrrrr), null);
            textFieldBoxes.setHasFocus(true);
        } else {
            // Other types list the labels of the options map in the map's own order;
            // getCustomFields builds it sorted ignoring case.
            ArrayList<String> options = new ArrayList<>();
            options.addAll(fieldInfo.getOptions().keySet());
            ArrayAdapter<String> autoCompleteAdapter =
                    new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, options);
            autoCompleteTextView.setAdapter(autoCompleteAdapter);
            autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    autoCompleteTextView.setError(null);
                }
            });
        }

        // The FieldInfo goes in the plain tag while the picked key uses the pId id, so both can be
        // held at once.
        autoCompleteTextView.setTag(fieldInfo);
        autoCompleteTextViews.add(autoCompleteTextView);
        tbAutoTexts.add(textFieldBoxes);

        // On finger lift over the right drawable of a st or drv field, a barcode scan starts; any
        // other touch opens the dropdown and requests focus.
        autoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (fieldInfo.getTyp().equalsIgnoreCase("st") && event.getAction() == MotionEvent.ACTION_UP) {

                    // For example, a 600 pixel wide field with a 48 pixel drawable counts a lift
                    // at x of 552 or more as a tap on the drawable.
                    if (event.getX() >= autoCompleteTextView.getWidth() - autoCompleteTextView.getCompoundDrawables()[2]
                            .getBounds().width()) {
                        CommonMethods.scanBarCode((Activity) context);
                        // Records which picker asked for the scan, "st" for staff and "drv" for
                        // driver, in the same preference key.
                        loginSP.edit().putString("drv", "st").apply();
                    } else {
                        autoCompleteTextView.showDropDown();
                        autoCompleteTextView.requestFocus();
                    }
                } else {
                    autoCompleteTextView.showDropDown();
                    autoCompleteTextView.requestFocus();
                }

                /******** for quick scan *******/
                if (fieldInfo.getTyp().equalsIgnoreCase("drv") && event.getAction() == MotionEvent.ACTION_UP) {

                    if (event.getX() >= autoCompleteTextView.getWidth() - autoCompleteTextView.getCompoundDrawables()[2]
                            .getBounds().width()) {
                        CommonMethods.scanBarCode((Activity) context);
                        new VehicleFragment();
                        loginSP.edit().putString("drv", "drv").apply();
                    } else {
                        autoCompleteTextView.showDropDown();
                        autoCompleteTextView.requestFocus();
                    }
                } else {
                    autoCompleteTextView.showDropDown();
                    autoCompleteTextView.requestFocus();
                }
                // Returning false lets the view also handle the touch in its usual way.
                return false;
            }
        });
        // Focus changes are received but nothing is done with them.
        autoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        ll_parent.addView(floatAutoCompleteLayout);

    }


    /**
     * Asks the input method to show the keyboard for the view, implicitly, so the system may
     * decline.
     */
    private void showKeyBoard(View v) {
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyBoard(View v) {
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the view's window and sets the window to keep it hidden; the cast
        // needs an Activity context.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Adds a row for a single image field: a label taking 0.2 of the width, which also shows
     * errors, and a camera image taking 0.8.
     */
    private void addImage(FieldInfo fieldInfo) {

        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llParams.gravity = Gravity.RIGHT;
        llParams.setMargins(0, 16, 0, 0);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.RIGHT);
        linearLayout.setLayoutParams(llParams);


        LinearLayout.LayoutParams imgSubParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.8f);
        imgSubParam.setMargins(8, 16, 0, 0);
        imgSubParam.gravity = Gravity.END;
        LinearLayout.LayoutParams tvPrams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.2f);
        tvPrams.setMargins(16, 0, 0, 0);
        // This label is the CustomImage error view; validateFields turns it red when a mandatory
        // image is missing.
        TextView errorTextView = new TextViewOpenSans(context);
        errorTextView.setTextColor(Color.parseColor("#404040"));
        errorTextView.setLayoutParams(tvPrams);
        errorTextView.setGravity(Gravity.CENTER);
        errorTextView.setGravity(Gravity.CENTER_VERTICAL);
        errorTextView.setText(fieldInfo.getNm());
        errorTextView.setTextSize(2.1311E09F);

        ImageView appCompatImageView = new ImageView(context);
        // The FieldInfo is stored under the fieldInfo id rather than the plain tag, and every
        // image method reads it from there.
        appCompatImageView.setTag(R.id.fieldInfo, fieldInfo);
        appCompatImageView.setId(View.generateViewId());
        appCompatImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        appCompatImageView.setLayoutParams(imgSubParam);
        appCompatImageView.setImageResource(R.drawable.cam2);
        linearLayout.addView(errorTextView);
        linearLayout.addView(appCompatImageView);
        ll_parent.addView(linearLayout);

        // A new CustomImage starts with a null path, which validateFields treats as no photo and
        // saveCustomImages stores as null.
        CustomImage customImage = new CustomImage(appCompatImageView, null, errorTextView);
        imageViews.add(customImage);
        // This later call sets the final label size of 20 density-independent pixels, replacing
        // the earlier value.
        errorTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                20.0f
        );
    }


    /**
     * Adds a grid of captured photos for one mimg field plus a capture button; the list is owned
     * by the grid's ImageAdapter.
     */
    private void addMultipleImage(FieldInfo fieldInfo) {
        ArrayList<ImagePath> imgList = new ArrayList<>();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View recyclerViewParent = layoutInflater.inflate(R.layout.reservedfield_multiple_images, null, false);

        RecyclerView recyclerView = (RecyclerView) recyclerViewParent.findViewById(R.id.rv_custom_images);
        recyclerView.setHasFixedSize(true);
        recyclerView.setTag(fieldInfo);
        // Four thumbnails per row.
        final RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(layoutManager);

        // multiplePhotoIntent, setCustomFieldValues and saveCustomImages all reach this list
        // through the adapter's imgList field.
        ImageAdapter customImageAdapter = new ImageAdapter(context, imgList, true, hisKey, null, module);
        recyclerView.setAdapter(customImageAdapter);

        ImageView basciImageView = (ImageView) recyclerViewParent.findViewById(R.id.iv_custom_image_capture);


        basciImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capture works only when the host is a CheckListViewActivity; the field's fId
                // becomes the request code that multiplePhotoIntent matches, and in any other host
                // the tap does nothing.
                if (context instanceof CheckListViewActivity) {
                    ((CheckListViewActivity) context).
                            dispatchTakePictureIntent(fieldInfo.getfId(), "multiple_image");
                }
            }
        });
        imageRecyclerViews.add(recyclerView);

        ll_parent.addView(recyclerViewParent);

    }

    /**
     * Adds a captured photo to the grid whose field fId equals the intent's "requestCode" extra; a
     * missing extra reads as 0, the first mimg field.
     */
    public void multiplePhotoIntent(Intent intent) {

        for (RecyclerView recyclerView : imageRecyclerViews) {
            FieldInfo fieldInfo = (FieldInfo) recyclerView.getTag();
            if (fieldInfo.getfId() != intent.getIntExtra("requestCode", 0))
                continue;
            ImageAdapter thumbImageAdapter = (ImageAdapter) recyclerView.getAdapter();
            ArrayList<ImagePath> imgList = thumbImageAdapter.imgList;
            if (intent.getStringExtra("path") != null) {
                String imgStoragePath = intent.getStringExtra("path");
                File file = new File(intent.getStringExtra("path"));
                if (file.exists()) {
                    // Each new photo is keyed by the current time in milliseconds as a string,
                    // with the file path as its value.
                    imgList.add(new ImagePath(System.currentTimeMillis() + "", imgStoragePath));
                    thumbImageAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, "Something went wrong! try again", Toast.LENGTH_SHORT).show();
                }
            }
            // Stops after the matching grid even when the path is missing, since fIds are unique
            // within one addCustomFields call.
            break;
        }
    }

    /*
    Creates the view for each custom field according to its type
     */
    public void addCustomFields(List<FieldInfo> fieldInfo, PopupMenu.OnMenuItemClickListener listener) {
        // Only mimg fields are numbered: three of them get fIds 0, 1 and 2 in list order, and each
        // call starts again at 0.
        int fieldId = 0;
        String category = "";
        for (FieldInfo data : fieldInfo) {
            category = data.getTyp();
            // The switch matches type strings exactly, and an unknown type adds no view.
            switch (category) {
                //dropdown or searchable views
                case "dd":
                case "st":
                case "drv":
                case "srch": {
                    addDropDownSearchable(data);
                    break;
                }
                //edit boxes
                case "ta":
                case "num":
                case "tb":
                case "dtTm":
                case "dt": {
                    addEditText(data);
                    break;
                }

                //single image
                case "img":
                    addImage(data);
                    // Attaches a popup listener to every image built so far, so earlier images get
                    // a fresh listener with the same index.
                    setCustomImageClickListener(listener);
                    break;
                case "sep":
                    addTextView(data);
                    break;
                case "mimg":
                    data.setfId(fieldId);
                    addMultipleImage(data);
                    fieldId++;
                    break;
            }
        }

    }

    /**
     * this will set the values to the custom fields according to the fieldInfo type
     *
     * @param mapValues
     * @param flag      it will indicate if the fields will be editable or not
     */
    public void setCustomFieldValues(HashMap<String, Object> mapValues,
                                     String hisKey,
                                     boolean flag) {
        //set EditText
        for (EditText editText : editTexts) {
            // Each stored entry is a map holding "val"; only fields whose key is present are
            // touched. A map value sets the text once per entry, so the last entry wins, e.g.
            // {"a1": "Blue"} shows "Blue".
            FieldInfo fieldInfo = (FieldInfo) editText.getTag();
            if (mapValues.containsKey(fieldInfo.getKey())) {
                HashMap<String, Object> dbValues = (HashMap<String, Object>) mapValues.get(fieldInfo.getKey());
                if (dbValues.get("val") instanceof HashMap) {
                    HashMap<String, Object> temp = (HashMap<String, Object>) dbValues.get("val");
                    for (Map.Entry<String, Object> eachVal : temp.entrySet()) {
                        editText.setText(eachVal.getValue().toString());
                    }
                } else {
                    // Any other value type is shown through toString.
                    editText.setText(String.valueOf(dbValues.get("val").toString()));
                }
                // flag false disables the field and removes focus; flag true also makes date
                // fields focusable.
                editText.setEnabled(flag);
                editText.setFocusable(flag);
            }
        }

        //set AutoCompleteTextView
        for (AutoCompleteTextView autoCompleteTextView : autoCompleteTextViews) {
            FieldInfo fieldInfo = (FieldInfo) autoCompleteTextView.getTag();
            if (mapValues.containsKey(fieldInfo.getKey())) {
                HashMap<String, Object> dbValues = (HashMap<String, Object>) mapValues.get(fieldInfo.getKey());

                if (dbValues.get("val") instanceof HashMap) {
                    HashMap<String, Object> temp = (HashMap<String, Object>) dbValues.get("val");
                    for (Map.Entry<String, Object> eachval : temp.entrySet()) {
                        autoCompleteTextView.setText(eachval.getValue().toString());
                        // The map key becomes the pId tag, so a loaded st or drv field saves the
                        // same record key back.
                        autoCompleteTextView.setTag(R.id.pId, eachval.getKey());
                    }
                } else if (dbValues.get("val") instanceof String) {
                    autoCompleteTextView.setText(dbValues.get("val").toString());
                } else if (dbValues.get("val") instanceof ArrayList) {
                    // A list value shows its first element, which must be a CharSequence.
                    autoCompleteTextView.setText((CharSequence) (((ArrayList) dbValues.get("val")).get(0)));
                }
                autoCompleteTextView.setEnabled(flag);
                autoCompleteTextView.setFocusable(flag);
            }
        }
        //set imageview
        for (CustomImage customImage : imageViews) {
            // Image fields read their FieldInfo from the fieldInfo id tag set in addImage.
            FieldInfo fieldInfo = (FieldInfo) customImage.getImageView().getTag(R.id.fieldInfo);
            if (mapValues.containsKey(fieldInfo.getKey())) {
                HashMap<String, Object> dbValues = (HashMap<String, Object>) mapValues.get(fieldInfo.getKey());
                String path;
                // Without "val", the path comes from the local FirebaseImagePath store by field
                // key and history key, opened and closed around the lookup.
                if (dbValues.containsKey("val")) {
                    path = dbValues.get("val").toString();
                } else {
                    FirebaseImagePath firebaseImagePath = new FirebaseImagePath(context);
                    firebaseImagePath.open();
                    path = firebaseImagePath.getCustomImagePath(fieldInfo.getKey(), hisKey);
                    firebaseImagePath.close();
                }
                // Glide loads through the application context, scaled to 200 by 200 and fitted,
                // with the add-photo drawable shown while loading.
                Glide.with(context.getApplicationContext())
                        .load(path)
                        .placeholder(R.drawable.add_photo)
                        .override(200, 200)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(customImage.getImageView());
                customImage.setPath(path);
                // Read-only mode removes the click listener so the image popup cannot open.
                if (!flag) {
                    customImage.getImageView().setOnClickListener(null);
                }
            }
        }

        // Multi-image grids append stored images: a map gives one ImagePath per entry, and a
        // single value is keyed by the current time.
        for (RecyclerView recyclerView : imageRecyclerViews) {
            FieldInfo fieldInfo = (FieldInfo) recyclerView.getTag();
            ImageAdapter imageAdapter = (ImageAdapter) recyclerView.getAdapter();
            ArrayList<ImagePath> imgList = imageAdapter.imgList;
            if (mapValues.containsKey(fieldInfo.getKey())) {
                HashMap<String, Object> dbValues = (HashMap<String, Object>) mapValues.get(fieldInfo.getKey());
                if (dbValues.containsKey("val")) {
                    if (dbValues.get("val") instanceof HashMap) {
                        HashMap<String, String> temp = (HashMap<String, String>) dbValues.get("val");
                        for (Map.Entry<String, String> entry : temp.entrySet()) {
                            imgList.add(new ImagePath(entry.getKey(), entry.getValue()));
                        }
                    } else {
                        String path = dbValues.get("val").toString();
                        imgList.add(new ImagePath(System.currentTimeMillis() + "", path));

                    }
                }
            }
            // The adapter is refreshed for every grid, whether or not any data was found.
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Queries records with "act" equal to true under access/BizId/GroupId and adds a Base of
     * record key and f/nm/val for each record that has f/nm.
     */
    private void getStaffList(ArrayAdapter<Base> staffAdapter, List<Base> staffList) {
        DatabaseReference databaseReference = PersistentDatabase.getDatabase().
                getReference("access").child(loginSP.getString("BizId", ""))
                .child(loginSP.getString("GroupId", ""));
        // keepSynced keeps this path's local copy current so the one-time read can be served from
        // it.
        databaseReference.keepSynced(true);

        databaseReference.orderByChild("act").equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot itemSnapshot : dataSnapshot.getChildren()) {
                    if (itemSnapshot.hasChild("f")) {
                        if (itemSnapshot.child("f").hasChild("nm")) {
                            Base base = new Base(itemSnapshot.getKey(),
                                    itemSnapshot.child("f").child("nm").child("val").getValue().toString());
                            staffList.add(base);
                        }
                    }
                }
                // After loading, the staff adapter is set again on every st field.
                for (AutoCompleteTextView autoCompleteTextView : autoCompleteTextViews) {
                    FieldInfo fieldInfo = (FieldInfo) autoCompleteTextView.getTag();
                    if (fieldInfo.getTyp().equalsIgnoreCase("st")) {

                        autoCompleteTextView.setAdapter(staffAdapter);
                    }
                }
                staffAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * Same query as getStaffList, keeping only records whose lbl/driver value equals true.
     */
    private void getDriverList() {
        driverList = new ArrayList<>();

        DatabaseReference databaseReference = PersistentDatabase.getDatabase().
                getReference("access").child(loginSP.getString("BizId", ""))
                .child(loginSP.getString("GroupId", ""));
        databaseReference.keepSynced(true);

        databaseReference.orderByChild("act").equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot itemSnapshot : dataSnapshot.getChildren()) {
                    if (itemSnapshot.child("lbl").hasChild("driver") &&
                            itemSnapshot.child("lbl").child("driver").getValue().equals(true)) {
                        if (itemSnapshot.hasChild("f")) {
                            if (itemSnapshot.child("f").hasChild("nm")) {
                                Base base = new Base(itemSnapshot.getKey(),
                                        itemSnapshot.child("f").child("nm").child("val").getValue().toString());
                                // The id is set to the record key as well as the key passed to the
                                // constructor.
                                base.setId(itemSnapshot.getKey());
                                driverList.add(base);
                            }
                        }
                    }
                }
                // Refreshes the adapter addDropDownSearchable built on driverList.
                driverAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * Each image opens a popup built from its index and current path; the caller's listener
     * handles the menu choice and must map the index back to imageViews.
     */
    private void setCustomImageClickListener(final PopupMenu.OnMenuItemClickListener
                                                     listener) {
        for (int i = 0; i < imageViews.size(); i++) {
            final int finalI = i;
            imageViews.get(i).getImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = CommonMethods.showCustomImagePopUp(context, v, finalI, imageViews.get(finalI).getPath());
                    popupMenu.setOnMenuItemClickListener(listener);
                    popupMenu.show();
                }
            });
        }
    }

    /**
     * Builds key to {"nm", "o", "val"} maps for text and dropdown fields and {"sep", "o"} for
     * separators; an empty field maps its key to null, so the key is still present.
     */
    public HashMap<String, Object> getCustomFieldData() {

        final HashMap<String, Object> customHashMap = new HashMap<>();
        for (EditText editText : editTexts) {

            final FieldInfo fieldInfo = (FieldInfo) editText.getTag();
            if (editText.getText().toString().trim().isEmpty()) {
                customHashMap.put(fieldInfo.getKey(), null);
            } else {
                final String fieldName = fieldInfo.getNm();
                final String val = editText.getText().toString().trim();

                HashMap<String, Object> temp = new HashMap<>();
                temp.put("nm", fieldName);
                temp.put("o", fieldInfo.getOrder());
                if (fieldInfo.getTyp().equalsIgnoreCase("num")) {
                    // The number input type mostly keeps the text numeric. It is stored as a Double,
                    // e.g. "12" becomes 12.0; text that does not parse, e.g. ".", is kept as null.
                    try {
                        temp.put("val", Double.valueOf(val));
                    } catch (NumberFormatException e) {
                        customHashMap.put(fieldInfo.getKey(), null);
                        continue;
                    }
                } else if (fieldInfo.getTyp().equalsIgnoreCase("dt")) {
                    // Date and date-time fields store the untrimmed text, in the patterns the
                    // pickers write.
                    temp.put("val", editText.getText().toString());
                } else if (fieldInfo.getTyp().equalsIgnoreCase("dtTm")) {
                    temp.put("val", editText.getText().toString());
                } else {
                    temp.put("val", val);
                }
                customHashMap.put(fieldInfo.getKey(), temp);
            }

        }


        // Dropdown values are always stored as a one-entry map of record or option key to the
        // shown text.
        for (AutoCompleteTextView autoCompleteTextView : autoCompleteTextViews) {
            final FieldInfo fieldInfo = (FieldInfo) autoCompleteTextView.getTag();
            if (autoCompleteTextView.getText().toString().trim().isEmpty()) {
                customHashMap.put(fieldInfo.getKey(), null);
            } else {
                final String fieldName = fieldInfo.getNm();
                final String fieldVal = autoCompleteTextView.getText().toString().trim();
                HashMap<String, Object> temp = new HashMap<>();
                temp.put("nm", fieldName);
                temp.put("o", fieldInfo.getOrder());
                // st fields take the key from the pId tag, set by a pick from the list, by
                // setCustomFieldValues or by a scan.
                if (fieldInfo.getTyp().equalsIgnoreCase("st")) {
                    final String key = (String) autoCompleteTextView.getTag(R.id.pId);
                    temp.put("val", new HashMap<String, Object>() {
                        {
                            put(key == null ? "0" : key, fieldVal);
                        }
                    });
                } else {
                    final String key = fieldInfo.getOptions().get(fieldVal);
                    temp.put("val", new HashMap<String, Object>() {
                        {
                            put(key == null ? "0" : key, fieldVal);
                        }
                    });
                }

                // For st and drv fields the key is the picked record's key from the pId tag; for
                // other types it comes from the options map, whose lookup ignores case when built by
                // getCustomFields. A missing key is stored as "0" with the text as value, e.g.
                // typed text "abc" gives {"0": "abc"}.
                if (fieldInfo.getTyp().equalsIgnoreCase("drv")) {
                    final String key = (String) autoCompleteTextView.getTag(R.id.pId);
                    temp.put("val", new HashMap<String, Object>() {
                        {
                            put(key == null ? "0" : key, fieldVal);
                        }
                    });
                } else if (!fieldInfo.getTyp().equalsIgnoreCase("st")) {
                    final String key = fieldInfo.getOptions().get(fieldVal);
                    temp.put("val", new HashMap<String, Object>() {
                        {
                            put(key == null ? "0" : key, fieldVal);
                        }
                    });
                }
                customHashMap.put(fieldInfo.getKey(), temp);

            }
        }

        // Separators are written for every separator field, whatever the input.
        for (TextView textView : textViews) {
            final FieldInfo fieldInfo = (FieldInfo) textView.getTag();
            HashMap<String, Object> temp = new HashMap<>();

            temp.put("sep", fieldInfo.getNm());
            temp.put("o", fieldInfo.getOrder());
            customHashMap.put(fieldInfo.getKey(), temp);
        }

        return customHashMap;
    }

    /**
     * Returns a grey 20 dip label with the field name; it is not added to the parent or any list.
     */
    public TextView addErrorTextField(FieldInfo fieldInfo) {

        LinearLayout.LayoutParams tvPrams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvPrams.setMargins(10, 0, 0, 0);

        TextView errorTextView = new TextViewOpenSans(context);
        errorTextView.setTextColor(Color.parseColor("#a8a8a8"));
        errorTextView.setLayoutParams(tvPrams);
        errorTextView.setGravity(Gravity.CENTER);
        errorTextView.setText(fieldInfo.getNm());
        errorTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, 20.0f
        );

        return errorTextView;

    }

    /**
     * Uses one flag slot per edit text, then per dropdown, then per image, filled in that order
     * through a shared index; each failing box requests focus in turn, so the last one ends up
     * focused.
     */
    public boolean validateFields() {

        // Slots start false, so a slot not written in a loop below counts as a failure.
        boolean[] formValidationFlag = new boolean[editTexts.size() + autoCompleteTextViews.size() + imageViews.size()];

        int index = 0;
        for (ExtendedEditText editText : editTexts) {
            final FieldInfo fieldInfo = (FieldInfo) editText.getTag();
            // Relies on tbTexts being index-for-index with editTexts.
            TextFieldBoxes textFieldBoxes = tbTexts.get(index);
            if (fieldInfo.isMandatory() && editText.getText().toString().trim().isEmpty()) {
                textFieldBoxes.requestFocus();
                textFieldBoxes.setError("field is mandatory..."
                        , true);
                formValidationFlag[index] = false;
            } else {
                formValidationFlag[index] = true;
            }
            index++;
        }
        int tmIndex = 0;
        for (ExtendedEditText autoCompleteTextView : autoCompleteTextViews) {
            final FieldInfo fieldInfo = (FieldInfo) autoCompleteTextView.getTag();

            if (fieldInfo.isMandatory() && autoCompleteTextView.getText().toString().trim().isEmpty()) {
                // tmIndex walks tbAutoTexts while index continues past the edit texts into the
                // shared flag array.
                TextFieldBoxes textFieldBoxes = tbAutoTexts.get(tmIndex);
                textFieldBoxes.requestFocus();
                textFieldBoxes.setError("field is mandatory..."
                        , true);
                formValidationFlag[index] = false;
            } else if (fieldInfo.isMandatory() && (fieldInfo.getTyp().equalsIgnoreCase("drv") && fieldInfo.isSrch()) &&
                    !fieldInfo.isEdt() && autoCompleteTextView.getTag(R.id.pId) == null) {
                // A mandatory drv field with srch set and edt unset but no pId tag, such as typed
                // text never matched to a record, shows the error and leaves its slot false.
                TextFieldBoxes textFieldBoxes = tbAutoTexts.get(tmIndex);
                textFieldBoxes.requestFocus();
                textFieldBoxes.setError("field is mandatory..."
                        , true);
            } else {
                TextFieldBoxes textFieldBoxes = tbAutoTexts.get(tmIndex);
                formValidationFlag[index] = true;
            }
            index++;
            tmIndex++;
        }
        for (CustomImage imageView : imageViews) {
            final FieldInfo fieldInfo = (FieldInfo) imageView.getImageView().getTag(R.id.fieldInfo);
            if (fieldInfo.isMandatory() && imageView.getPath() == null) {

                imageView.getErrorTextView().setTextColor(Color.RED);
                formValidationFlag[index] = false;
            } else {
                imageView.getErrorTextView().setTextColor(ContextCompat.getColor(context, R.color.text_color));
                formValidationFlag[index] = true;
            }
            index++;
        }
        // The form is valid only if every slot is true; with no fields at all the result is true.
        boolean val = true;
        for (boolean flag : formValidationFlag) {
            if (!flag)
                val = false;

        }
        return val;
    }

    /**
     * Writes the scanned staff name and record key into every st field, and clears their errors.
     */
    private void updateStaffName(String name, String key) {
        for (AutoCompleteTextView autoCompleteTextView : autoCompleteTextViews) {
            FieldInfo fieldInfo = (FieldInfo) autoCompleteTextView.getTag();
            if (fieldInfo.getTyp().equalsIgnoreCase("st")) {
                autoCompleteTextView.setText(name);
                autoCompleteTextView.setTag(R.id.pId, key);
                autoCompleteTextView.setError(null);
            }
        }
    }

    /**
     * Same as updateStaffName for every drv field.
     */
    private void updateDriverName(String name,String key){
        for (AutoCompleteTextView autoCompleteTextView : autoCompleteTextViews) {
            FieldInfo fieldInfo = (FieldInfo) autoCompleteTextView.getTag();
            if (fieldInfo.getTyp().equalsIgnoreCase("drv")) {
                autoCompleteTextView.setText(name);
                autoCompleteTextView.setTag(R.id.pId, key);
                autoCompleteTextView.setError(null);
            }
        }
    }

    /**
     * Opens the date-time picker through the activity's fragment manager, so the context must be
     * an AppCompatActivity.
     */
    private void showDateTimePicker(SlideDateTimeListener listener, Date date) {
        new SlideDateTimePicker.Builder(((AppCompatActivity) context).getSupportFragmentManager())
                .setListener(listener)
                .setInitialDate(date)
                .build()
                .show();
    }

    /**
     * Opens a date dialog that starts at the shown date, or at today when the field is empty.
     */
    private void showDatePicker(final EditText editText) {
        // The text is parsed even when empty, but the result is used only when there is text.
        Date date = new Date(CommonMethods.parseDateTime(editText.getText().toString(), "dd-MMM-yyyy"));
        Calendar calendar = Calendar.getInstance();
        if (!editText.getText().toString().isEmpty()) {
            calendar.setTime(date);
        }
        // A separate calendar keeps the time of day from when the dialog opened; only the year,
        // month and day are replaced.
        final Calendar cal = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The month from the dialog is zero-based, as Calendar expects.
                cal.set(year, month, dayOfMonth);
                editText.setText(CommonMethods.getDate(cal.getTimeInMillis(), "dd-MMM-yyyy"));

                editText.setError(null);
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT, listener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * Returns key to entry maps for image and multi-image fields and queues local files for upload
     * through fipdb.
     */
    public HashMap<String, Object> saveCustomImages(String hisKey, FirebaseImagePath fipdb,
                                                    String imgStoragePath, List<RefTable> databasePath) {
        HashMap<String, Object> customImageEntry = new HashMap<>();

        for (CustomImage customImage : imageViews) {
            ImagePath imagePath = new ImagePath();
            FieldInfo fieldInfo = (FieldInfo) customImage.getImageView().getTag(R.id.fieldInfo);
            String key = fieldInfo.getKey();
            String fieldName = fieldInfo.getNm();


            imagePath.setKey(key);
            imagePath.setHisKey(hisKey);
            imagePath.setType("custom");
            // The local path is the CustomImage path, which for a local file becomes the upload
            // source.
            imagePath.setLocalPath(customImage.getPath());
            imagePath.setStoragePath(imgStoragePath);
            imagePath.setIs_custom(true);
            imagePath.setMonth(CommonMethods.getOnlyMonth(System.currentTimeMillis()) + "");


            // A null path stores null; a path not starting with "http" is a local file; anything
            // else is treated as an uploaded URL.
            if (customImage.getPath() == null || !customImage.getPath().startsWith("http")
            ) {
                if (customImage.getPath() == null) {
                    customImageEntry.put(key, null);
                } else if (customImage.getPath() != null) {
                    // A local image stores only "nm" and "o" now; its "val" is left to the queued
                    // upload entry.
                    customImageEntry.put(key, new HashMap<String, Object>() {
                        {
                            put("nm", fieldName);
                            put("o", fieldInfo.getOrder());
                        }
                    });

                    // Each given reference is copied with its month, image-update and secondary
                    // flags, then extended with hisKey/key/val/, e.g. "visits/" becomes
                    // "visits/h1/k2/val/".
                    List<RefTable> actualPath = new ArrayList<>();
                    for (int i = 0; i < databasePath.size(); i++) {
                        RefTable dbEntry = new RefTable(databasePath.get(i).getDatabase_ref(),
                                databasePath.get(i).isMonth_ref(), databasePath.get(i).isImg_update(),
                                databasePath.get(i).isSecondryDB());
                        String actualtime = dbEntry.getDatabase_ref()
                                .concat(imagePath.getHisKey()
                                        + "/" + imagePath.getKey()
                                        + "/val" +
                                        "/");
                        dbEntry.setDatabase_ref(actualtime);
                        actualPath.add(dbEntry);
                    }

                    imagePath.setDatabasePath(actualPath);
                    fipdb.createCustomImageEntry(imagePath);
                }

            } else {
                // An uploaded URL is stored directly as "val".
                customImageEntry.put(key, new HashMap<String, Object>() {
                    {
                        put("nm", fieldName);
                        put("o", fieldInfo.getOrder());
                        put("val", customImage.getPath());
                    }
                });

            }
        }
        // Multi-image grids store each image key with its value, local path or URL, and queue only
        // the local ones.
        for (RecyclerView recyclerView : imageRecyclerViews) {
            FieldInfo fieldInfo = (FieldInfo) recyclerView.getTag();
            ImageAdapter imageAdapter = (ImageAdapter) recyclerView.getAdapter();
            ArrayList<ImagePath> imgList = imageAdapter.imgList;
            String key = fieldInfo.getKey();
            String fieldName = fieldInfo.getNm();

            HashMap<String, Object> temp = new HashMap<>();
            for (ImagePath path : imgList) {
                // Storage path is BizId/GroupId/module/hisKey/key, with module from the field and
                // hisKey from the parameter.
                String storagePath = loginSP.getString("BizId", "")
                        + "/" + loginSP.getString("GroupId", "")
                        + "/" + module + "/"
                        + hisKey + "/" + key;
                path.setHisKey(hisKey);
                path.setType("custom");
                // The value doubles as the local path for the upload entry.
                path.setLocalPath(path.getVal());
                path.setStoragePath(storagePath);
                path.setIs_custom(true);
                path.setMonth(CommonMethods.getOnlyMonth(System.currentTimeMillis()) + "");

                temp.put(path.getKey(), path.getVal());

                if (path.getVal() != null && !path.getVal().startsWith("http")) {
                    List<RefTable> actualDbPath = new ArrayList<>();
                    for (int i = 0; i < databasePath.size(); i++) {
                        // This copy carries only the reference and month flag, and the suffix adds
                        // the image key: "visits/" becomes "visits/h1/k2/val/123/".
                        RefTable dbEntry = new RefTable(databasePath.get(i).getDatabase_ref(),
                                databasePath.get(i).isMonth_ref());
                        String actualtime = dbEntry.getDatabase_ref()
                                .concat(path.getHisKey()
                                        + "/" + key
                                        + "/val" +
                                        "/" + path.getKey() +
                                        "/");
                        dbEntry.setDatabase_ref(actualtime);
                        actualDbPath.add(dbEntry);
                    }
                    path.setDatabasePath(actualDbPath);
                    fipdb.createCustomImageEntry(path);
                }
            }
            // All images of the field go under "val" as one map of image key to value.
            customImageEntry.put(key, new HashMap<String, Object>() {
                {
                    put("nm", fieldName);
                    put("o", fieldInfo.getOrder());
                    put("val", temp);
                }
            });

        }
        return customImageEntry;
    }

    /**
     * Reads field definitions once, builds the form, and then fills it with values when a history
     * key is given.
     */
    public void getCustomFields(PopupMenu.OnMenuItemClickListener listener,
                                HashMap<String, Object> customFieldValues, String hisKey, DatabaseReference dbRef, boolean flag) {

        dbRef.keepSynced(true);
        // Only definitions whose "ent" child equals false are read.
        dbRef.orderByChild("ent").equalTo(false).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot itemSnapshot : dataSnapshot.getChildren()) {
                    // A definition with "hide" set to true is skipped entirely.
                    if (itemSnapshot.hasChild("hide")) {
                        boolean hideField = itemSnapshot.child("hide").getValue(Boolean.class);
                        if (hideField)
                            continue;
                    }
                    FieldInfo fieldInfo = new FieldInfo();
                    fieldInfo.setKey(itemSnapshot.getKey());
                    fieldInfo.setNm(itemSnapshot.child("nm").getValue(String.class));
                    fieldInfo.setMandatory(itemSnapshot.child("req").getValue(Boolean.class));
                    // The order is read through toString and parsed, so a stored 3 and a stored
                    // "3" both give 3.
                    int order = Integer.valueOf(
                            itemSnapshot.child("o").getValue().toString());
                    fieldInfo.setOrder(order);
                    fieldInfo.setTyp(itemSnapshot.child("typ").getValue(String.class));
                    if (itemSnapshot.hasChild("srch")) {
                        fieldInfo.setSrch(itemSnapshot.child("srch").getValue(Boolean.class));
                    }
                    if (itemSnapshot.hasChild("edt")) {
                        fieldInfo.setEdt(itemSnapshot.child("edt").getValue(Boolean.class));
                    }
                    if (itemSnapshot.hasChild("dcml")) {
                        fieldInfo.setDcml(itemSnapshot.child("dcml").getValue(Boolean.class));
                    }
                    // Options map each shown label to its option key; the case-insensitive order
                    // makes lookups ignore case, e.g. typed "blue" finds "Blue". An option is
                    // either a plain value or has a "val" child.
                    TreeMap<String, String> options = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (DataSnapshot item : itemSnapshot.child("opt").getChildren()) {
                        if (item.hasChild("val")) {
                            options.put(item.child("val").getValue().toString(), item.getKey());
                        } else {
                            options.put(item.getValue().toString(), item.getKey());
                        }

                    }

                    fieldInfo.setOptions(options);
                    fieldInfoArrayList.add(fieldInfo);
                }
                // Sorts ascending by order through subtraction, e.g. orders 2 and 5 compare as -3,
                // so 2 comes first.
                Collections.sort(fieldInfoArrayList, new Comparator<FieldInfo>() {
                    @Override
                    public int compare(final FieldInfo object1, final FieldInfo object2) {
                        return object1.getOrder() - object2.getOrder();
                    }
                });


                addCustomFields(fieldInfoArrayList, listener);

                // Values are filled only after the views exist, and only when a history key is
                // given.
                if (hisKey != null) {
                    setCustomFieldValues(customFieldValues, hisKey, flag);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Looks up one staff record by the scanned mobile under access/BizId/GroupId, checks its
     * sequence, and puts the name into every st field.
     */
    public void getStaffDetails(final HashMap<String, String> secMap) {

        // A code that was not recognised gives no mobile to look up.
        if (secMap.get("mob") == null) {
            Toast.makeText(context, "Invalid Code", Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseReference databaseReference = PersistentDatabase.getDatabase().
                getReference("access").child(loginSP.getString("BizId", ""))
                .child(loginSP.getString("GroupId", ""));

        databaseReference.keepSynced(true);
        // The scanned sequence number may be absent.
        final String seqNo = secMap.get("seq");

        // Matches f/mob/val exactly and takes at most the first match.
        Query query = databaseReference.orderByChild("f/mob/val").equalTo(secMap.get("mob"))
                .limitToFirst(1);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot valueSnapshot) {
                if (valueSnapshot.exists()) {
                    DataSnapshot shotSnapshot = valueSnapshot.getChildren().iterator().next();
                    // A record with "sNo" needs a scanned seq equal to it ignoring case, e.g. sNo
                    // "4" with seq "4" passes and a missing seq fails; a record without "sNo"
                    // accepts any scan.
                    if ((seqNo == null && shotSnapshot.hasChild("sNo")) ||
                            (seqNo != null && shotSnapshot.hasChild("sNo") &&
                                    !shotSnapshot.child("sNo").getValue().toString().equalsIgnoreCase(seqNo))) {
                        Toast.makeText(context, "Pass Expired...", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A record without f/nm passes silently with no update and no message.
                    if (shotSnapshot.hasChild("f")) {
                        if (shotSnapshot.child("f").hasChild("nm")) {
                            String name = shotSnapshot.child("f").child("nm").child("val").getValue().toString();
                            updateStaffName(name, shotSnapshot.getKey());
                        }
                    }
                } else {
                    Toast.makeText(context, "Invalid Code", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same lookup and sequence check as getStaffDetails, then fills every drv field only if the
     * record is labelled as a driver.
     */
    public void getDriverDetails(final HashMap<String, String> secMap){
        // A code that was not recognised gives no mobile to look up.
        if (secMap.get("mob") == null) {
            Toast.makeText(context, "Invalid Code", Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseReference databaseReference = PersistentDatabase.getDatabase().
                getReference("access").child(loginSP.getString("BizId", ""))
                .child(loginSP.getString("GroupId", ""));

        databaseReference.keepSynced(true);
        final String seqNo = secMap.get("seq");

        Query query = databaseReference.orderByChild("f/mob/val").equalTo(secMap.get("mob"))
                .limitToFirst(1);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot valueSnapshot) {

                if (valueSnapshot.exists()) {

                    DataSnapshot shotSnapshot = valueSnapshot.getChildren().iterator().next();

                    // Same sequence rule as getStaffDetails: a record with "sNo" needs a matching
                    // seq ignoring case.
                    if ((seqNo == null && shotSnapshot.hasChild("sNo")) ||
                            (seqNo != null && shotSnapshot.hasChild("sNo") &&
                                    !shotSnapshot.child("sNo").getValue().toString().equalsIgnoreCase(seqNo))) {
                        Toast.makeText(context, "Pass Expired...", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (shotSnapshot.hasChild("f") ) {
                        if( shotSnapshot.child("f").hasChild("nm")) {
                            String val = shotSnapshot.child("f").child("nm").child("val").getValue(String.class);
                            // A record without lbl/driver equal to true is reported as not found,
                            // even though the mobile matched.
                            if (shotSnapshot.child("lbl").hasChild("driver") &&
                                    shotSnapshot.child("lbl").child("driver").getValue().equals(true)) {
                                updateDriverName(val, shotSnapshot.getKey());
                            } else {
                                Toast.makeText(context, "Record not found", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(context, "Invalid Code", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

}

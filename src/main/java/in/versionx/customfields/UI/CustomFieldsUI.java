/*
 * Builds a form in a LinearLayout from field definitions loaded asynchronously per module and
 * screen, then validates it, gathers its values into nested HashMaps and refills it from such
 * maps. A load runs getDbCustomFields, then CustomFieldAsync, then OnFieldsLoaded, which starts
 * FieldOptionsAsync and either builds screen 1 itself or, in multi-form mode, leaves building to a
 * caller of setUI. OnOptionsLoaded then hands the options to the widgets already built. Option
 * picks go through onItemClick and onItemClear to FieldDepAsync, whose replies refill or clear
 * dependent fields. All of it shares fieldsListOfList, whose Fields carry their widgets, and the
 * "fieldSp" preferences.
 */
package in.versionx.customfields.UI;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import in.versionx.customfields.Database.CustomFieldAsync;
import in.versionx.customfields.Database.FieldDepAsync;
import in.versionx.customfields.Database.FieldOptionsAsync;
import in.versionx.customfields.Interface.FieldsAsyncTaskListner;
import in.versionx.customfields.Interface.OnItemSelectListner;
import in.versionx.customfields.Interface.OnScreenChange;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptDep;
import in.versionx.customfields.Model.FieldsOptions;
import in.versionx.customfields.Model.Images;
import in.versionx.customfields.R;
import in.versionx.customfields.UI.custom.AutoCompleteTextViewUI_custom;
import in.versionx.customfields.UI.custom.EditTextUI_custom;
import in.versionx.customfields.UI.custom.GRIDUI_New;
import in.versionx.customfields.UI.custom.GridUI;
import in.versionx.customfields.UI.custom.ImageViewUI_custom;
import in.versionx.customfields.UI.custom.PlaceHolder;
import in.versionx.customfields.UI.material.AutoCompleteTextViewUI;
import in.versionx.customfields.UI.material.BoxUI;
import in.versionx.customfields.UI.material.CheckBoxUI;
import in.versionx.customfields.UI.material.DatePickerUI;
import in.versionx.customfields.UI.material.EditTextUI;
import in.versionx.customfields.UI.material.ImageViewUI;
import in.versionx.customfields.UI.material.RadioButtonUI;
import in.versionx.customfields.UI.material.SeperationUI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as listener both for its own async loads (FieldsAsyncTaskListner) and for option picks in
 * the widgets it builds (OnItemSelectListner), so every reply comes back into this one view.
 */
public class CustomFieldsUI extends LinearLayout implements FieldsAsyncTaskListner, OnItemSelectListner {
    /**
     * Holds the Fields lists behind the widgets on screen. setUI resets it and adds only the list
     * it was given, so after a build it holds exactly one list. That list also keeps the entries
     * of other screens, which got no widget. Every lookup, validation, data and fill pass below
     * walks it.
     */
    public ArrayList<List<Fields>> fieldsListOfList;
    LinearLayout ll_fields;
    /**
     * Style strings handed unchanged to each widget that setUI builds. textColor is also parsed
     * with Color.parseColor when validation sets a box heading or an image caption back to its
     * normal colour.
     */
    String textSize;
    String hintColor;
    String textColor;
    /**
     * Starts empty, but initUI replaces it with the module attribute, which is null when the
     * layout omits it. That is why the two-argument constructor checks for null before loading.
     */
    String module = "";
    /**
     * isCustom chooses the custom widget family over the material one for text, drop-down and
     * image fields, and every method that casts getUiInstance checks it again. isEditable is
     * passed to widgets when they are built or filled.
     */
    boolean isCustom, isEditable;
    String bizId;
    String grpId;
    /**
     * Underline colour, given only to the material text widget.
     */
    String underline;
    /**
     * Screen number to load: the screen attribute (default 1), or the value given to setScreen.
     */
    int screen = 1;
    /**
     * When true, which is the attribute default, loaded fields go to the host and are not built
     * here, and setUI reports each build to onScreenChange.
     */
    boolean isMultiForm = true;
    /**
     * Screen reported back through onFieldsLoaded and onScreenChange. Only setSelectedScreen
     * changes it, so loading another screen leaves it as it was.
     */
    int selectedScreen = 1;
    /**
     * Number of screens. setUI overwrites it with the "count" value in "fieldSp", which defaults
     * to 1.
     */
    int screenCount = 1;
    /**
     * Last title given to setScreenTitle. getScreenTitle reads the preferences instead of this
     * field.
     */
    String screenTitle = "";

    /**
     * The context and attribute set this CustomFieldsUI was constructed with.
     */
    Context context;
    /**
     * Passed to every widget constructor, so each widget reads the same XML attributes as this
     * view.
     */
    AttributeSet attributeSet;
    FieldsLoaded fieldsLoaded;
    /**
     * Front-camera flag. Image widgets read it only at the moment setUI builds them.
     */
    public boolean isFront;
    OnScreenChange onScreenChange;
    /**
     * The "fieldSp" preferences, opened in initUI. Screen titles are read and written through it.
     */
    private SharedPreferences sp;
    private boolean isFirst;
    /**
     * Flag passed to each grid widget at build time.
     */
    boolean gridCheck;

    /**
     * Only stores the context. Layout inflation, attribute reading, the preferences and
     * fieldsListOfList are all set up only by the two-argument constructor, so any method that
     * uses them needs a view made by that one.
     */
    public CustomFieldsUI(Context context) {
        super(context);
        this.context = context;
    }

    public CustomFieldsUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflater comes from the context so the inflated layout uses the view's theme.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as parent attaches the layout. initUI needs that done first, or
        // it cannot find ll_fields.
        inflater.inflate(R.layout.ll_for_custom_fields, this);
        this.context = context;
        initUI(attrs);
        // With multi-form on, nothing loads here, and loading waits for setScreen or refreshView.
        // With no module there is nothing to query.
        if (!isMultiForm) {
            if (module != null && !module.isEmpty()) {
                getDbCustomFields(context, module, screen);
            }
        }
        // The permissions are requested on every inflation from a layout, whether or not the form
        // has image fields.
        checkPermission();

    }

    /**
     * Reloads the current module and screen. The result arrives in OnFieldsLoaded, which rebuilds
     * the widgets itself only in single-form mode.
     */
    public void refreshView() {
        getDbCustomFields(context, module, screen);
    }

    public void setGrpId(String grpId) {
        this.grpId = grpId;
    }

    public void setGridCheck(boolean gridCheck) {
        this.gridCheck = gridCheck;
    }

    public String getGrpId() {
        return grpId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getBizId() {
        return bizId;
    }

    /**
     * Starts a load at once, using the module held at that moment. setModule must therefore run
     * first, or the new screen queries the old module.
     */
    public void setScreen(int screen) {
        this.screen = screen;
        getDbCustomFields(this.context, module, screen);
    }

    /**
     * Only stores the module. Nothing reloads until setScreen or refreshView is called.
     */
    public void setModule(String module) {
        this.module = module;
    }

    public String getModule() {
        return module;
    }

    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }

    /**
     * Stores the flag under "cam" in "fieldSp" and also in the field. Widgets that are already
     * built keep the value they were given.
     */
    public void setFront(boolean isFront) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fieldSp", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("cam", isFront).apply();
        this.isFront = isFront;
    }

    public boolean isFront() {
        return isFront;
    }

    /**
     * Holds the "count" preference as read by the last setUI, unless setScreenCount changed it
     * since.
     */
    public int getScreenCount() {
        return screenCount;
    }

    public void setScreenCount(int screenCount) {
        this.screenCount = screenCount;
    }

    public int getSelectedScreen() {
        return selectedScreen;
    }

    public void setSelectedScreen(int selectedScreen) {
        this.selectedScreen = selectedScreen;
    }

    /**
     * The key is "screen" plus the number, so screen 2 reads "screen2". When nothing is stored,
     * the empty default comes back. It needs sp, which only initUI sets.
     */
    public String getScreenTitle(int selectedScreen) {
        return sp.getString("screen" + selectedScreen, "");
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so
     * getScreenTitle sees the new title right away.
     */
    public void setScreenTitle(String screenTitle, int selectedScreen) {
        sp.edit().putString("screen" + selectedScreen, screenTitle).apply();
        this.screenTitle = screenTitle;
    }

    /**
     * Reads the view's XML attributes. String attributes that are absent come back null. Flags
     * that are absent default to screen 1, multi-form on, editable on and custom off. The
     * TypedArray is recycled after reading, as the platform requires.
     */
    private void initUI(AttributeSet attrs) {
        ll_fields = findViewById(R.id.ll_fields);
        fieldsListOfList = new ArrayList<>();
        attributeSet = attrs;
        sp = context.getSharedPreferences("fieldSp", Context.MODE_PRIVATE);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFieldsUI, 0, 0);
        // May be null, which the constructor guards against before querying.
        module = typedArray.getString(R.styleable.CustomFieldsUI_module);
        hintColor = typedArray.getString(R.styleable.CustomFieldsUI_hintColor);
        textColor = typedArray.getString(R.styleable.CustomFieldsUI_textColor);
        isCustom = typedArray.getBoolean(R.styleable.CustomFieldsUI_custom, false);
        underline = typedArray.getString(R.styleable.CustomFieldsUI_underlineColor);
        textSize = typedArray.getString(R.styleable.CustomFieldsUI_textSize);
        screen = typedArray.getInteger(R.styleable.CustomFieldsUI_screen, 1);
        isMultiForm = typedArray.getBoolean(R.styleable.CustomFieldsUI_multiForm, true);
        isEditable = typedArray.getBoolean(R.styleable.CustomFieldsUI_editable, true);
        typedArray.recycle();
    }

    /**
     * On API 23 and later, if any one of storage read, storage write or camera is not granted, all
     * three are requested together with request code 401. The answer goes to the hosting Activity.
     * The cast requires the view's context to be an Activity.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 401);
            }
        }
    }

    /**
     * Callbacks that tell the host about a load.
     */
    public interface FieldsLoaded {

        /**
         * Receives the list with untyped fields removed, together with the selected screen rather
         * than the screen that was loaded.
         */
        void onFieldsLoaded(List<Fields> fieldsList, int screen);

        /**
         * Called once the loaded options have been handed to the widgets.
         */
        void onOptionsLoaded();
    }

    /**
     * Must be set before any load finishes, because OnFieldsLoaded and OnOptionsLoaded call it
     * without a null check.
     */
    public void setListner(FieldsLoaded fieldsLoaded) {
        this.fieldsLoaded = fieldsLoaded;
    }

    /**
     * Needed in multi-form mode before setUI runs, because setUI calls it without a null check.
     */
    public void setOnScreenChangeListner(OnScreenChange onScreenChange) {
        this.onScreenChange = onScreenChange;
    }

    /**
     * Affects only widgets that are built or filled after the call.
     */
    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    /**
     * Builds widgets for one screen from fieldsList and writes each widget's Fields back into the
     * list, then makes that list the only entry of fieldsListOfList. Adding views means it has to
     * run on the main thread.
     */
    public void setUI(int screen, List<Fields> fieldsList) {

        fieldsListOfList = new ArrayList<>();
        // Removes the previous widgets so that changing screens does not stack one form on
        // another.
        ll_fields.removeAllViews();
        // Re-reads the screen count on each build, defaulting to 1.
        screenCount = context.getSharedPreferences("fieldSp", Context.MODE_PRIVATE).getInt("count", 1);
        // In multi-form mode the listener learns the screen and the total count before the widgets
        // appear.
        if (isMultiForm)
            onScreenChange.setOnScreenChange(screen, screenCount);

        // Uses an index loop because entries are replaced in place with set.
        for (int i = 0; i < fieldsList.size(); i++) {
            Fields field = fieldsList.get(i);

            // A field is built only once: one that already has a view is skipped, and so are
            // fields of other screens. For example, a call for screen 2 gives a screen-1 field no
            // widget, but that field stays in the list.
            if (field.getView() == null && field.getScreen() == screen) {

                // Text, number, decimal and text-area all use the same text widget. The first
                // three codes match in any letter case, "ta" only in lower case.
                if (field.getType().equalsIgnoreCase("tb") || field.getType().equalsIgnoreCase("num") || field.getType().equalsIgnoreCase("dcml_num") ||
                        field.getType().equals("ta")) {
                    // The custom text widget takes the editable flag, while the material one takes
                    // the underline colour instead.
                    if (isCustom) {
                        EditTextUI_custom editTextUI = new EditTextUI_custom(context, attributeSet);
                        editTextUI.setTextColor(textColor);
                        editTextUI.setHintColor(hintColor);
                        editTextUI.setTextSize(textSize);
                        editTextUI.setField(field);
                        editTextUI.setEditable(isEditable);
                        // From here the list holds the Fields the widget returns. The later
                        // validation, data and fill passes read their getUiInstance and
                        // getFieldView and cast them by type.
                        fieldsList.set(i, editTextUI.getField());
                        ll_fields.addView(editTextUI);
                    } else {
                        EditTextUI editTextUI = new EditTextUI(context, attributeSet);
                        editTextUI.setTextColor(textColor);
                        editTextUI.setHintColor(hintColor);
                        editTextUI.setTextSize(textSize);
                        editTextUI.setField(field);
                        editTextUI.setUnderlineColor(underline);
                        fieldsList.set(i, editTextUI.getField());
                        ll_fields.addView(editTextUI);
                    }
                }
                // Drop-downs. Only the custom one receives bizId and grpId.
                if (field.getType().equalsIgnoreCase("dd")) {
                    if (isCustom) {
                        AutoCompleteTextViewUI_custom autoTextUi = new AutoCompleteTextViewUI_custom(context, attributeSet);
                        autoTextUi.setTextColor(textColor);
                        autoTextUi.setHintColor(hintColor);
                        autoTextUi.setBizId(bizId);
                        autoTextUi.setGrpId(grpId);
                        autoTextUi.setTextSize(textSize);
                        autoTextUi.setField(field);
                        autoTextUi.setEditable(isEditable);
                        fieldsList.set(i, autoTextUi.getField());
                        ll_fields.addView(autoTextUi);
                    } else {
                        // The material drop-down gets neither the editable flag nor the ids.
                        AutoCompleteTextViewUI autoTextUi = new AutoCompleteTextViewUI(context, attributeSet);
                        autoTextUi.setTextColor(textColor);
                        autoTextUi.setHintColor(hintColor);
                        autoTextUi.setTextSize(textSize);
                        autoTextUi.setField(field);
                        fieldsList.set(i, autoTextUi.getField());
                        ll_fields.addView(autoTextUi);
                    }
                }
                // Radio groups take the editable flag. A single RadioButtonUI class serves both
                // the custom and the material mode.
                if (field.getType().equalsIgnoreCase("rb")) {
                    RadioButtonUI radioButtonUI = new RadioButtonUI(context, attributeSet);
                    radioButtonUI.setTextColor(textColor);
                    radioButtonUI.setHintColor(hintColor);
                    radioButtonUI.setTextSize(textSize);
                    radioButtonUI.setEditable(isEditable);
                    radioButtonUI.setField(field);
                    fieldsList.set(i, radioButtonUI.getField());
                    ll_fields.addView(radioButtonUI);
                }
                // Check boxes get no editable flag here. setData sets it when it fills them.
                if (field.getType().equalsIgnoreCase("cb")) {
                    CheckBoxUI checkBoxUI = new CheckBoxUI(context, attributeSet);
                    checkBoxUI.setTextColor(textColor);
                    checkBoxUI.setHintColor(hintColor);
                    checkBoxUI.setTextSize(textSize);
                    checkBoxUI.setField(field);
                    fieldsList.set(i, checkBoxUI.getField());
                    ll_fields.addView(checkBoxUI);
                }
                // Separators return their Fields from getView(field) rather than from getField.
                if (field.getType().equalsIgnoreCase("sep")) {
                    SeperationUI seperationUI = new SeperationUI(context, attributeSet);
                    seperationUI.setTextColor(textColor);
                    seperationUI.setHintColor(hintColor);
                    fieldsList.set(i, seperationUI.getView(field));
                    ll_fields.addView(seperationUI);
                }
                // Images take the multi flag and the alignment from the field and the front-camera
                // flag from this view. Only the material widget also gets the module.
                if (field.getType().equalsIgnoreCase("img")) {
                    if (!isCustom) {
                        ImageViewUI imageViewUI = new ImageViewUI(context, attributeSet);
                        imageViewUI.setTextColor(textColor);
                        imageViewUI.setHintColor(hintColor);
                        imageViewUI.setModule(module);
                        imageViewUI.setFront(isFront);
                        imageViewUI.setTextSize(textSize);
                        imageViewUI.setMulti(field.isMulti);
                        imageViewUI.setAlignment(field.align);
                        imageViewUI.setEditable(isEditable);
                        imageViewUI.setField(field);
                        fieldsList.set(i, imageViewUI.getField());
                        ll_fields.addView(imageViewUI);
                    } else {
                        ImageViewUI_custom imageViewUI_custom = new ImageViewUI_custom(context, attributeSet);
                        imageViewUI_custom.setTextColor(textColor);
                        imageViewUI_custom.setHintColor(hintColor);
                        imageViewUI_custom.setFront(isFront);
                        imageViewUI_custom.setTextSize(textSize);
                        imageViewUI_custom.setMulti(field.isMulti);
                        imageViewUI_custom.setAlignment(field.align);
                        imageViewUI_custom.setField(field);
                        imageViewUI_custom.setEditable(isEditable);
                        fieldsList.set(i, imageViewUI_custom.getField());
                        ll_fields.addView(imageViewUI_custom);
                    }

                }
                // From here on, type codes are compared case-sensitively.
                if (field.getType().equals("box")) {
                    BoxUI boxUI = new BoxUI(context, attributeSet);
                    boxUI.setTextColor(textColor);
                    boxUI.setHintColor(hintColor);
                    boxUI.setTextSize(textSize);
                    boxUI.setField(field);
                    fieldsList.set(i, boxUI.getField());
                    ll_fields.addView(boxUI);
                }
                if (field.getType().equals("dt")) {
                    DatePickerUI datePickerUI = new DatePickerUI(context, attributeSet);
                    datePickerUI.setTextColor(textColor);
                    datePickerUI.setHintColor(hintColor);
                    datePickerUI.setTextSize(textSize);
                    datePickerUI.setField(field);
                    fieldsList.set(i, datePickerUI.getField());
                    ll_fields.addView(datePickerUI);
                }

                // Grids also receive gridCheck, along with the editable flag.
                if (field.getType().equals("grd")) {
                    GRIDUI_New gridui = new GRIDUI_New(context, attributeSet);
                    gridui.setTextColor(textColor);
                    gridui.setHintColor(hintColor);
                    gridui.setTextSize(textSize);
                    gridui.setGridCheck(gridCheck);
                    gridui.setEditable(isEditable);
                    gridui.setField(field);
                    fieldsList.set(i, gridui.getField());
                    ll_fields.addView(gridui);
                }
                // Placeholders add a view but leave their list entry as it was.
                if (field.getType().equals("plc")) {
                    PlaceHolder placeHolder = new PlaceHolder(context, attributeSet);
                    ll_fields.addView(placeHolder);
                }
            }
        }
        // fieldsListOfList was emptied at the top, so the list is always added and becomes its
        // sole entry.
        if (!fieldsListOfList.contains(fieldsList)) {
            fieldsListOfList.add(fieldsList);
        }
    }

    public void getDbCustomFields(Context context, String module, int screen) {
        // Queries fields with the "GETBYSCREEN" operation for module and screen. The reply comes
        // back to OnFieldsLoaded.
        CustomFieldAsync customFieldAsync = new CustomFieldAsync(context, "GETBYSCREEN", module, screen);
        customFieldAsync.setListner(this);
        customFieldAsync.execute();
    }

    /**
     * Receives the loaded fields, starts loading their options, and then either builds the form or
     * passes the fields to the host.
     */
    @Override
    public void OnFieldsLoaded(List<Fields> fieldsList, int screen) {
        // A field stored without a type has no widget, so it is left out.
        for (int i = fieldsList.size() - 1; i >= 0; i--)
            if (fieldsList.get(i).getType() == null)
                fieldsList.remove(i);

        // Fetches options for these fields with "GETALL" for this screen. The reply reaches
        // OnOptionsLoaded, which can only affect widgets built by then.
        FieldOptionsAsync fieldOptionsAsync = new FieldOptionsAsync(context, "GETALL", null, null, screen, fieldsList);
        fieldOptionsAsync.setListner(this);
        fieldOptionsAsync.execute();
        // In multi-form mode the host gets the list and decides when to call setUI.
        if (isMultiForm)
            fieldsLoaded.onFieldsLoaded(fieldsList, getSelectedScreen());
        else {
            // Single-form mode always builds screen 1, whatever screen was loaded.
            setUI(1, fieldsList);
            fieldsLoaded.onFieldsLoaded(fieldsList, getSelectedScreen());
        }
    }

    /**
     * Hands the full options list to the widgets. Passing a null field makes setFieldsOptions
     * treat every entry as eligible.
     */
    @Override
    public void OnOptionsLoaded(List<FieldsOptions> fieldsOptionsList, List<Fields> fieldsList) {
        setFieldsOptions(fieldsOptionsList, null);
        fieldsLoaded.onOptionsLoaded();
    }

    @Override
    public void onDepOptLoaded(List<FieldsOptDep> fieldsOptionsList, ArrayList<String> fIds, Fields field, boolean fValue) {
        // When fIds is null an empty list is passed, and setDepOptions matches no field because it
        // also requires fIds, so the reply changes nothing.
        updateDependency((fIds == null ? new ArrayList<FieldsOptDep>() : fieldsOptionsList), fIds, field, fValue);
    }

    /**
     * Clears every dependent field of a listed type by passing fIds to its widget's clearDep.
     * Number, decimal, image and grid fields are outside the switch and keep their content.
     */
    @Override
    public void onDepClear(ArrayList<String> fIds, String field) {
        for (List<Fields> list : fieldsListOfList) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isDep()) {
                    // The cast follows the type code, so each code must map to the widget class
                    // setUI built for it.
                    switch (list.get(i).getType()) {
                        case "tb":
                        case "ta":
                            if (isCustom)
                                ((EditTextUI_custom) list.get(i).getUiInstance()).clearDep(fIds);
                            else
                                ((EditTextUI) list.get(i).getUiInstance()).clearDep(fIds);
                            break;
                        case "dt":
                            ((DatePickerUI) list.get(i).getUiInstance()).clearDep(fIds);
                            break;
                        case "rb":

                            ((RadioButtonUI) list.get(i).getUiInstance()).clearDep(fIds);
                            break;
                        case "dd":
                            if (isCustom)
                                ((AutoCompleteTextViewUI_custom) list.get(i).getUiInstance()).clearDep(fIds);
                            else
                                ((AutoCompleteTextViewUI) list.get(i).getUiInstance()).clearDep(fIds);
                            break;
                        case "box":
                            ((BoxUI) list.get(i).getUiInstance()).clearDep(fIds);
                            break;
                        case "cb":
                            ((CheckBoxUI) list.get(i).getUiInstance()).clearDep(fIds);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies each dependency row into a FieldsOptions, in the same order: fId, pId, the option id
     * from optId and the name from optNm. It then applies the result through setDepOptions.
     */
    private void updateDependency(List<FieldsOptDep> fieldsOptionsList, ArrayList<String> fIds, Fields fields, boolean fValue) {
        ArrayList<FieldsOptions> fieldsOptionsArrayList = new ArrayList<>();
        for (FieldsOptDep fieldsOptDep : fieldsOptionsList) {
            FieldsOptions fieldsOptions = new FieldsOptions();
            fieldsOptions.setfId(fieldsOptDep.getfId());
            fieldsOptions.setpId(fieldsOptDep.getpId());
            fieldsOptions.setOptionId(fieldsOptDep.getOptId());
            fieldsOptions.setName(fieldsOptDep.getOptNm());
            fieldsOptionsArrayList.add(fieldsOptions);
        }
        setDepOptions(fieldsOptionsArrayList, fIds, fields, fValue);
    }


    /**
     * Gives options to widgets. With fields null every entry qualifies; otherwise only dependent
     * ones do. Radio and box widgets are skipped when the list is null or empty, while drop-downs
     * and check boxes always receive it. Each widget touched gets this class as listener, so a
     * pick calls onItemClick.
     */
    private void setFieldsOptions(List<FieldsOptions> fieldsOptionsList, Fields fields) {
        for (List<Fields> list : fieldsListOfList) {
            for (int i = 0; i < list.size(); i++) {
                if ((list.get(i).isDep()) || fields == null) {
                    switch (list.get(i).getType()) {

                        case "rb":
                            if (fieldsOptionsList != null) {
                                if (fieldsOptionsList.size() > 0) {
                                    ((RadioButtonUI) list.get(i).getUiInstance()).setFieldsOptions(fieldsOptionsList);
                                    ((RadioButtonUI) list.get(i).getUiInstance()).setListner(this);
                                }
                            }
                            break;
                        case "dd":
                            // Custom drop-downs take the list as it is. The material one also
                            // receives false, where setDepOptions passes true.
                            if (isCustom) {
                                ((AutoCompleteTextViewUI_custom) list.get(i).getUiInstance()).setFieldsOptions(fieldsOptionsList);
                                ((AutoCompleteTextViewUI_custom) list.get(i).getUiInstance()).setListner(this);
                            } else {
                                ((AutoCompleteTextViewUI) list.get(i).getUiInstance()).setFieldsOptions(fieldsOptionsList, false);
                                ((AutoCompleteTextViewUI) list.get(i).getUiInstance()).setListner(this);
                            }
                            break;
                        case "box":
                            if (fieldsOptionsList != null) {
                                if (fieldsOptionsList.size() > 0) {
                                    ((BoxUI) list.get(i).getUiInstance()).setFieldsOptions(fieldsOptionsList, false);
                                    ((BoxUI) list.get(i).getUiInstance()).setListner(this);
                                }
                            }
                            break;
                        case "cb":
                            ((CheckBoxUI) list.get(i).getUiInstance()).setFieldsOptions(fieldsOptionsList);
                            ((CheckBoxUI) list.get(i).getUiInstance()).setListner(this);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies dependent options only to fields flagged dependent whose id is in fIds. Radio,
     * material drop-down and box widgets take a non-empty list, or clear their dependent state
     * when the list is empty. Custom drop-downs take the list in either case, check boxes take it
     * only when it is non-empty, and text and date widgets are left as they are.
     */
    private void setDepOptions(List<FieldsOptions> fieldsOptionsList, ArrayList<String> fIds, Fields field, boolean fValue) {
        for (List<Fields> list : fieldsListOfList) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isDep() && fIds != null && fIds.contains(list.get(i).getId())) {
                    switch (list.get(i).getType()) {
                        case "tb":
                        case "ta":
                            if (isCustom) {
                                EditTextUI_custom editTextUI = (EditTextUI_custom) list.get(i).getUiInstance();
                            } else {
                                EditTextUI editTextUI = (EditTextUI) list.get(i).getUiInstance();
                            }
                            break;
                        case "dt":
                            DatePickerUI datePickerUI = (DatePickerUI) list.get(i).getUiInstance();
                            break;
                        case "rb":
                            RadioButtonUI radioButtonUI = (RadioButtonUI) list.get(i).getUiInstance();
                            // A null or empty list clears the radio group's dependent options
                            // instead of setting them.
                            if (fieldsOptionsList != null && fieldsOptionsList.size() > 0) {
                                radioButtonUI.setFieldsOptions(fieldsOptionsList);
                            } else
                                radioButtonUI.clearDepByFid();
                            break;
                        case "dd":
                            if (isCustom) {
                                AutoCompleteTextViewUI_custom autoCompleteTextViewUI_custom = (AutoCompleteTextViewUI_custom) list.get(i).getUiInstance();
                                autoCompleteTextViewUI_custom.setFieldsOptions(fieldsOptionsList);
                            } else {
                                AutoCompleteTextViewUI autoCompleteTextViewUI = (AutoCompleteTextViewUI) list.get(i).getUiInstance();
                                if (fieldsOptionsList != null && fieldsOptionsList.size() > 0) {
                                    autoCompleteTextViewUI.setFieldsOptions(fieldsOptionsList, true);
                                } else
                                    autoCompleteTextViewUI.clearDepByFId();
                            }
                            break;
                        case "box":
                            BoxUI boxUI = (BoxUI) list.get(i).getUiInstance();
                            if (fieldsOptionsList != null && fieldsOptionsList.size() > 0) {
                                boxUI.setFieldsOptions(fieldsOptionsList, true);
                                // The box registers this class again, so a pick among the new
                                // options can trigger a further dependency lookup.
                                boxUI.setListner(this);
                            } else
                                boxUI.clearDepByFid();
                            break;
                        case "cb":
                            CheckBoxUI checkBoxUI = (CheckBoxUI) list.get(i).getUiInstance();
                            if (fieldsOptionsList != null) {
                                if (fieldsOptionsList.size() > 0) {
                                    checkBoxUI.setFieldsOptions(fieldsOptionsList);
                                }
                            }
                            break;
                    }
                    // A matched field is made visible even when its option list was empty and it
                    // was only cleared.
                    if (list.get(i).getView() != null) {
                        list.get(i).getView().setVisibility(VISIBLE);
                    }
                }
            }
        }
    }


    /**
     * Checks every required field not flagged hidden, on all screens, and returns false if any
     * fails. valid only ever changes from true to false, and the loop does not stop at the first
     * failure, so every failing field gets its mark.
     */
    public boolean validateDatafields() {
        boolean valid = true;
        for (List<Fields> list : fieldsListOfList) {
            for (Fields field : list) {
                if (field.isRequired() && !field.isHide()) {
                    // The type is never null here once OnFieldsLoaded has filtered the list. The
                    // cb and dt types always pass.
                    switch (field.getType()) {
                        case "tb":
                        case "ta":
                        case "num":
                        case "dcml_num":
                            EditText editText = (EditText) field.getFieldView();
                            // Whitespace-only text counts as blank.
                            if (editText.getText().toString().trim().isEmpty()) {
                                editText.setError("Can't be blank");
                                if (isCustom)
                                    ((EditTextUI_custom) field.getUiInstance()).setError("Can't be blank");
                                valid = false;
                            } else {
                                editText.setError(null);
                                if (isCustom)
                                    ((EditTextUI_custom) field.getUiInstance()).setError(null);
                                // Leaves valid as it was, so an earlier failure still stands.
                                if (valid)
                                    valid = true;
                            }
                            break;

                        case "rb":
                            // An unchecked group fails without showing any message.
                            RadioGroup radioGroup = (RadioGroup) field.getFieldView();
                            //valid checked radiobutton
                            if (radioGroup.getCheckedRadioButtonId() == -1) {
                                valid = false;
                            } else {
                                if (valid)
                                    valid = true;
                            }
                            break;
                        case "cb":
                            break;
                        case "dd":
                            //valid autocomplete
                            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) field.getFieldView();
                            if (autoCompleteTextView.getText().toString().trim().isEmpty()) {
                                autoCompleteTextView.setError("Can't be blank");
                                if (isCustom) {
                                    ((AutoCompleteTextViewUI_custom) field.getUiInstance()).setError("Can't be blank");
                                }
                                valid = false;
                            } else {
                                // Non-empty text must also name an option, unless
                                // isValidateOptions accepts any text for this field.
                                if (!isValidateOptions(field, autoCompleteTextView.getText().toString().trim())) {
                                    autoCompleteTextView.setError("Select from list");
                                    if (isCustom) {
                                        ((AutoCompleteTextViewUI_custom) field.getUiInstance()).setError("Select from list");
                                    }
                                    valid = false;
                                } else {
                                    autoCompleteTextView.setError(null);
                                    if (isCustom) {
                                        ((AutoCompleteTextViewUI_custom) field.getUiInstance()).setError(null);
                                    }
                                    if (valid)
                                        valid = true;
                                }
                            }
                            break;
                        case "dt":
                            break;
                        case "box":
                            //check name matching
                            boolean isMatched = false;
                            // A box passes only when the field's text equals an option name
                            // exactly, letter case included.
                            for (FieldsOptions options : field.getOptions()) {
                                if (options.getName().equals(field.getText())) {
                                    isMatched = true;
                                    break;
                                }
                            }
                            if (isMatched) {
                                ((TextView) field.getView().findViewById(R.id.box_heading)).setTextColor(Color.parseColor(textColor));
                                if (valid)
                                    valid = true;
                            } else {
                                ((TextView) field.getView().findViewById(R.id.box_heading)).setTextColor(Color.RED);
                                valid = false;
                            }
                            break;
                        case "img":
                            if (isCustom) {
                                ImageViewUI_custom imageViewUI_custom = (ImageViewUI_custom) field.getUiInstance();
                                ArrayList<Images> images = imageViewUI_custom.getImages();
                                // A custom image field is blank when its widget holds no image
                                // list or an empty one.
                                if (images == null || images.size() == 0) {

                                    // The "img" field of the "visitor" module is marked by
                                    // swapping in the red default-user picture instead of showing
                                    // an error text.
                                    if (field.getId().equals("img") && module.equals("visitor")) {
                                        imageViewUI_custom.getFieldView().setImageResource(0);
                                        imageViewUI_custom.getFieldView().setImageResource(R.drawable.default_user_red);
                                        valid = false;
                                    } else {
                                        imageViewUI_custom.getImgtext().setTextColor(Color.RED);
                                        imageViewUI_custom.setError("Can't be blank");
                                        valid = false;
                                    }
                                } else {
                                    imageViewUI_custom.getImgtext().setTextColor(Color.parseColor(textColor));
                                    imageViewUI_custom.setError(null);
                                    if (valid)
                                        valid = true;
                                }
                            } else {
                                ImageViewUI imageViewUI = (ImageViewUI) field.getUiInstance();
                                Images imageLink = imageViewUI.getImages();
                                // The material widget holds a single image. A missing image, or a
                                // missing or empty path, counts as blank.
                                if (imageLink == null || imageLink.getFilePath() == null || imageLink.getFilePath().isEmpty()) {
                                    if (field.getId().equals("img") && module.equals("visitor")) {
                                        imageViewUI.getFieldView().setImageResource(0);
                                        imageViewUI.getFieldView().setImageResource(R.drawable.default_user_red);
                                        valid = false;
                                    } else {
                                        imageViewUI.getImgtext().setTextColor(Color.RED);
                                        valid = false;
                                    }
                                } else {
                                    imageViewUI.getImgtext().setTextColor(Color.parseColor(textColor));
                                    if (valid)
                                        valid = true;
                                }
                            }
                            break;

                        // A grid fails when its widget reports itself empty.
                        case "grd":
                            if (((GRIDUI_New) field.getUiInstance()).isEmpty())
                                valid = false;
                            else {
                                if (valid)
                                    valid = true;
                            }
                            break;
                    }
                }
            }
        }
        return valid;
    }


    /**
     * Works like validateDatafields, but only for screen sc. An empty field fails only while its
     * view is shown, so fields hidden by a dependency pass. Image fields whose id is "img" are not
     * checked.
     */
    public boolean valdiateWithoutImgField(int sc) {
        boolean valid = true;
        for (List<Fields> list : fieldsListOfList) {
            for (Fields field : list) {
                if (field.isRequired() && !field.isHide() && field.getScreen() == sc)
                    switch (field.getType()) {
                        case "tb":
                        case "ta":
                        case "num":
                        case "dcml_num":
                            EditText editText = (EditText) field.getFieldView();
                            // Blank text in a view that is not shown clears the error instead of
                            // failing.
                            if (editText.getText().toString().trim().isEmpty() && editText.isShown()) {
                                editText.setError("Can't be blank");
                                if (isCustom) {
                                    ((EditTextUI_custom) field.getUiInstance()).setError("Can't be blank");
                                }
                                valid = false;
                            } else {
                                editText.setError(null);
                                if (isCustom) {
                                    ((EditTextUI_custom) field.getUiInstance()).setError(null);
                                }
                                if (valid)
                                    valid = true;
                            }
                            break;

                        case "rb":
                            RadioGroup radioGroup = (RadioGroup) field.getFieldView();
                            //valid checked radiobutton
                            if (radioGroup.getCheckedRadioButtonId() == -1 && radioGroup.isShown()) {
                                valid = false;
                            } else {
                                if (valid)
                                    valid = true;
                            }
                            break;

                        case "cb":
                            break;
                        case "dd":
                            //valid autocomplete
                            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) field.getFieldView();
                            if (autoCompleteTextView.getText().toString().trim().isEmpty() && autoCompleteTextView.isShown()) {
                                if (isCustom)
                                    ((AutoCompleteTextViewUI_custom) field.getUiInstance()).setError("Can't be blank");
                                autoCompleteTextView.setError("Can't be blank");

                                valid = false;
                            } else if (!isValidateOptions(field, autoCompleteTextView.getText().toString().trim()) && autoCompleteTextView.isShown()) {
                                autoCompleteTextView.setError("Select from list");
                                if (isCustom) {
                                    ((AutoCompleteTextViewUI_custom) field.getUiInstance()).setError("Select from list");
                                }
                                valid = false;
                            } else {
                                autoCompleteTextView.setError(null);
                                if (isCustom) {
                                    ((AutoCompleteTextViewUI_custom) field.getUiInstance()).setError(null);
                                }
                                if (valid)
                                    valid = true;
                            }
                            break;
                        case "dt":
                            break;
                        case "box":
                            //check name matching
                            boolean isMatched = false;
                            for (FieldsOptions options : field.getOptions()) {
                                // Matches the field's text against option names with exact case,
                                // as in validateDatafields.
                                if (field.getText().equals(options.getName())) {
                                    isMatched = true;
                                    break;
                                }
                            }
                            if (isMatched) {
                                ((TextView) field.getView().findViewById(R.id.box_heading)).setTextColor(Color.parseColor(textColor));
                                if (valid)
                                    valid = true;
                            } else {
                                ((TextView) field.getView().findViewById(R.id.box_heading)).setTextColor(Color.RED);
                                valid = false;
                            }
                            break;
                        case "img":
                            // The "img" id is skipped, so the visitor photo is not required on any
                            // screen here.
                            if (!field.getId().equals("img")) {
                                if (isCustom) {
                                    ImageViewUI_custom imageViewUI_custom = (ImageViewUI_custom) field.getUiInstance();
                                    ArrayList<Images> images = imageViewUI_custom.getImages();
                                    if ((images == null || images.size() == 0) && imageViewUI_custom.isShown()) {

                                        if (field.getId().equals("img") && module.equals("visitor")) {
                                            imageViewUI_custom.getFieldView().setImageResource(0);
                                            imageViewUI_custom.getFieldView().setImageResource(R.drawable.default_user_red);
                                            valid = false;
                                        } else {
                                            imageViewUI_custom.getImgtext().setTextColor(Color.RED);
                                            imageViewUI_custom.setError("");
                                            valid = false;
                                        }
                                    } else {
                                        imageViewUI_custom.setError(null);
                                        imageViewUI_custom.getImgtext().setTextColor(Color.parseColor(textColor));
                                        if (valid)
                                            valid = true;
                                    }
                                } else {
                                    ImageViewUI imageViewUI = (ImageViewUI) field.getUiInstance();
                                    Images imageLink = imageViewUI.getImages();
                                    // An empty image counts only while the widget is shown.
                                    if ((imageLink == null || imageLink.getFilePath() == null || imageLink.getFilePath().isEmpty()) && imageViewUI.isShown()) {
                                        if (field.getId().equals("img") && module.equals("visitor")) {
                                            imageViewUI.getFieldView().setImageResource(0);
                                            imageViewUI.getFieldView().setImageResource(R.drawable.default_user_red);
                                            valid = false;
                                        } else {
                                            imageViewUI.setError("");
                                            valid = false;
                                        }
                                    } else {
                                        imageViewUI.setError(null);
                                        if (valid)
                                            valid = true;
                                    }
                                }
                            }
                            break;

                        // A grid fails when empty, whether it is shown or not.
                        case "grd":
                            if (((GRIDUI_New) field.getUiInstance()).isEmpty())
                                valid = false;
                            else {
                                if (valid)
                                    valid = true;
                            }
                            break;
                    }
            }


        }
        return valid;
    }

    /**
     * Collects entered values into a map keyed by field id, each value held under "val". Plain
     * fields give {"val": value}, option fields {"val": {optionId: {"val": name}}}, images {"val":
     * {timestamp: {"val": url}}}, and grids their own map. Fields with nothing usable are left
     * out, so an empty form gives an empty map.
     */
    public HashMap getData() {
        HashMap hashMap = new HashMap();
        HashMap valHash = null;

        for (List<Fields> list : fieldsListOfList) {

            for (Fields field : list) {
                switch (field.getType()) {
                    case "tb":
                    case "ta":
                    case "num":
                    case "dcml_num":

                        // Material and custom text widgets are read the same way, through the
                        // widget's own Fields.
                        if (!isCustom) {
                            EditText editText = (EditText) ((EditTextUI) field.uiInstance).getField().getFieldView();

                            // "num" goes in as a Long and "dcml_num" as a Double, except the "mob"
                            // field, which stays text. For example "42" in a num field is stored
                            // as {"val": 42}. A "dcml_num" text that does not parse, such as ".",
                            // is left out.
                            if (!editText.getText().toString().trim().isEmpty()) {
                                valHash = new HashMap();
                                if (field.getType().equals("num") && !field.getId().equals("mob"))
                                    valHash.put("val", Long.parseLong(editText.getText().toString()));
                                else if (field.getType().equals("dcml_num") && !field.getId().equals("mob")) {
                                    try {
                                        valHash.put("val", Double.parseDouble(editText.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        // a lone "." holds no number: left out, like an empty field
                                        break;
                                    }
                                } else
                                    valHash.put("val", editText.getText().toString());

                                hashMap.put(field.getId(), valHash);
                            }
                        } else {
                            EditText editText = (EditText) ((EditTextUI_custom) field.uiInstance).getField().getFieldView();

                            if (!editText.getText().toString().trim().isEmpty()) {
                                valHash = new HashMap();
                                if (field.getType().equals("num") && !field.getId().equals("mob"))
                                    valHash.put("val", Long.parseLong(editText.getText().toString()));
                                else if (field.getType().equals("dcml_num") && !field.getId().equals("mob")) {
                                    try {
                                        valHash.put("val", Double.parseDouble(editText.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        // a lone "." holds no number: left out, like an empty field
                                        break;
                                    }
                                } else
                                    valHash.put("val", editText.getText().toString());

                                hashMap.put(field.getId(), valHash);
                            }
                        }

                        break;
                    // When a button is checked, each option whose name matches its label, ignoring
                    // case, goes under its option id. The new valHash is non-empty only after such
                    // a match. For example, label "Yes" with option id "o1" gives {"val": {"o1":
                    // {"val": "Yes"}}}.
                    case "rb":
                        RadioGroup radioGroup = (RadioGroup) field.getFieldView();
                        valHash = new HashMap();
                        HashMap valOpt = new HashMap();
                        // If no button is checked, nothing is stored.
                        if (radioGroup.getCheckedRadioButtonId() != -1) {
                            RadioButton radioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                            for (FieldsOptions options : field.getOptions()) {
                                if (options.getName().equalsIgnoreCase(radioButton.getText().toString())) {
                                    valHash = new HashMap();
                                    valHash.put("val", options.getName());
                                    valOpt.put(options.getOptionId(), valHash);
                                }
                            }
                            if (valHash.size() > 0) {
                                valHash = new HashMap();
                                valHash.put("val", valOpt);
                                hashMap.put(field.getId(), valHash);
                            }
                        }
                        break;
                    // A drop-down stores the first option whose name matches the text, ignoring
                    // case, under its option id and with the option's own spelling.
                    case "dd":
                        if (!isCustom) {
                            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) field.getFieldView();
                            AutoCompleteTextViewUI autoCompleteTextViewUI = (AutoCompleteTextViewUI) field.uiInstance;
                            valOpt = new HashMap();
                            valHash = new HashMap();
                            HashMap values = new HashMap();
                            if (!autoCompleteTextView.getText().toString().isEmpty()) {
                                if (field.getOptions() != null) {
                                    for (FieldsOptions options : field.getOptions()) {
                                        if (options.getName().equalsIgnoreCase(autoCompleteTextView.getText().toString())) {
                                            values.put("val", options.getName());
                                            valOpt.put(options.getOptionId(), values);
                                            break;
                                        }
                                    }
                                }
                                // Text that names no option is kept as typed under key "0", so
                                // free text still goes out in the option shape, for example
                                // {"val": {"0": {"val": "abc"}}}.
                                if (valOpt.size() > 0) {
                                    valHash.put("val", valOpt);
                                    hashMap.put(field.getId(), valHash);
                                } else {
                                    // Whitespace-only text passed the untrimmed check above but is
                                    // dropped here.
                                    if (!autoCompleteTextView.getText().toString().trim().isEmpty()) {
                                        values.put("val", autoCompleteTextView.getText().toString());
                                        valOpt.put("0", values);
                                        valHash.put("val", valOpt);
                                        hashMap.put(field.getId(), valHash);
                                    }


                                }
                            }
                        } else {
                            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) field.getFieldView();
                            valOpt = new HashMap();
                            valHash = new HashMap();
                            HashMap values = new HashMap();
                            if (!autoCompleteTextView.getText().toString().isEmpty()) {
                                if (field.getOptions() != null) {
                                    for (FieldsOptions options : field.getOptions()) {
                                        if (options.getName().equalsIgnoreCase(autoCompleteTextView.getText().toString())) {
                                            values.put("val", options.getName());
                                            valOpt.put(options.getOptionId(), values);
                                            break;
                                        }
                                    }
                                }
                                if (valOpt.size() > 0) {
                                    valHash.put("val", valOpt);
                                    hashMap.put(field.getId(), valHash);
                                } else {
                                    if (!autoCompleteTextView.getText().toString().trim().isEmpty()) {
                                        values.put("val", autoCompleteTextView.getText().toString());
                                        valOpt.put("0", values);
                                        valHash.put("val", valOpt);
                                        hashMap.put(field.getId(), valHash);
                                    }


                                }
                            }
                        }

                        break;
                    // Check box views are looked up by ids 0, 1, 2 and so on, in option order, so
                    // the check box widget must give its boxes those ids. Every checked option is
                    // stored under its option id.
                    case "cb":
                        LinearLayout checkBox = (LinearLayout) field.getFieldView();
                        valOpt = new HashMap();
                        valHash = new HashMap();
                        int i = 0;
                        for (FieldsOptions options : field.getOptions()) {
                            if (((CheckBox) checkBox.findViewById(i)).isChecked()) {
                                valHash = new HashMap();
                                valHash.put("val", options.getName());
                                valOpt.put(options.getOptionId(), valHash);
                            }
                            i++;
                        }
                        // valHash is non-empty only when at least one box was checked.
                        if (valHash.size() > 0) {
                            valHash = new HashMap();
                            valHash.put("val", valOpt);
                            hashMap.put(field.getId(), valHash);
                        }
                        break;
                    // Dates are read as dd-MM-yyyy text and stored as epoch milliseconds through
                    // getDataInMili. Text that does not parse is stored as 0.
                    case "dt":
                        DatePickerUI datePickerUI = (DatePickerUI) field.getUiInstance();

                        EditText editText = (EditText) datePickerUI.getField().getFieldView();
                        if (!datePickerUI.getText().toString().trim().isEmpty()) {
                            valHash = new HashMap();
                            valHash.put("val", getDataInMili(editText.getText().toString()));
                            hashMap.put(field.getId(), valHash);
                        }
                        break;
                    // Stores only the first selected option of a box, and only when the field has
                    // options.
                    case "box":
                        BoxUI boxUI = (BoxUI) field.uiInstance;
                        valOpt = new HashMap();
                        valHash = new HashMap();
                        if (boxUI.getField().getOptions() != null) {
                            // The selected flags come from the widget's option list, not from the
                            // field's.
                            for (FieldsOptions options : boxUI.getFieldsOptions()) {
                                if (options.isSelected) {
                                    valHash = new HashMap();
                                    valHash.put("val", options.getName());
                                    valOpt.put(options.getOptionId(), valHash);
                                    break;
                                }
                            }
                        }
                        if (valHash.size() > 0) {
                            valHash = new HashMap();
                            valHash.put("val", valOpt);
                            hashMap.put(field.getId(), valHash);
                        }
                        break;
                    // Only images whose path contains "http" are stored, keyed by their dt text;
                    // other paths are left out.
                    case "img":

                        if (isCustom) {
                            ImageViewUI_custom imageViewUI = (ImageViewUI_custom) field.getUiInstance();
                            ArrayList<Images> images = imageViewUI.getImages();
                            valOpt = new HashMap();
                            for (Images image : images) {
                                if (image.getFilePath() != null) {
                                    // Any path containing "https" also contains "http", so the
                                    // first test decides.
                                    if (image.getFilePath().contains("http") || image.getFilePath().contains("https")) {
                                        HashMap valIndex = new HashMap();
                                        valIndex.put("val", image.getFilePath());

                                        // The valHash filled after the loop exists whenever valOpt
                                        // is non-empty, because both are set in the same step.
                                        valHash = new HashMap();
                                        valOpt.put(image.getDt() + "", valIndex);
                                    }
                                }
                            }
                            if (valOpt.size() != 0) {
                                valHash.put("val", valOpt);
                                hashMap.put(field.getId(), valHash);
                            }
                        } else {
                            // The material widget holds one image. It builds the same {"val": {dt:
                            // {"val": path}}} shape, working from the inside out.
                            ImageViewUI imageViewUI = (ImageViewUI) field.getUiInstance();
                            Images images = imageViewUI.getImages();
                            if (images != null) {
                                if (images.getFilePath() != null) {
                                    if (images.getFilePath().contains("http")) {
                                        valOpt = new HashMap();
                                        valHash = new HashMap();
                                        valOpt.put("val", images.getFilePath());

                                        valHash.put(images.getDt() + "", valOpt);
                                        valOpt = new HashMap();
                                        valOpt.put("val", valHash);
                                        hashMap.put(field.getId(), valOpt);
                                    }

                                }
                            }
                        }

                        break;
                    // Grid data is stored as the grid returns it, with no "val" wrapper, and only
                    // when it is non-empty.
                    case "grd":
                        GRIDUI_New gridui = (GRIDUI_New) field.getUiInstance();
                        if (gridui.getData() != null && gridui.getData().size() > 0)
                            hashMap.put(field.getId(), gridui.getData());
                        break;

                }
            }
        }
        return hashMap;
    }

    /**
     * Resets fields to their defaults: text, drop-downs and dates go back to field.getVal(), and
     * other widgets clear. An sc of 1 resets every screen; any other number resets only that
     * screen. The screen-change listener is told selectedScreen first, not sc.
     */
    public void clearScreenData(int sc) {
        if (onScreenChange != null)
            onScreenChange.setOnScreenChange(selectedScreen, screenCount);
        for (List<Fields> list : fieldsListOfList) {
            for (Fields field : list) {
                // Without braces, this condition guards only the switch that follows.
                if (field.getScreen() == sc || sc == 1)
                    switch (field.getType()) {
                        case "tb":
                        case "ta":
                        case "dcml_num":
                        case "num":
                            if (isCustom)
                                ((EditTextUI_custom) field.uiInstance).setText(field.getVal());
                            else
                                ((EditTextUI) field.uiInstance).setText(field.getVal());
                            break;
                        case "cb":
                            ((CheckBoxUI) field.uiInstance).clearData();
                            break;
                        case "rb":
                            ((RadioButtonUI) field.uiInstance).clearData();
                            break;
                        case "dd":
                            if (isCustom) {
                                AutoCompleteTextViewUI_custom autoCompleteTextViewUI_custom = (AutoCompleteTextViewUI_custom) field.uiInstance;
                                autoCompleteTextViewUI_custom.setText(field.getVal());
                                autoCompleteTextViewUI_custom.setError(null);
                            } else
                                ((AutoCompleteTextViewUI) field.uiInstance).clearData(field.getVal());
                            break;
                        case "grd":
                            ((GRIDUI_New) field.uiInstance).clearData();
                            break;
                        case "box":
                            ((BoxUI) field.uiInstance).clearData();
                            break;
                        case "dt":
                            ((DatePickerUI) field.uiInstance).setText(field.getVal());
                            break;
                        case "img":
                            if (isCustom)
                                ((ImageViewUI_custom) field.uiInstance).clearData();
                            else
                                ((ImageViewUI) field.uiInstance).clearData();
                            break;
                    }
            }
        }
    }

    /**
     * Finds a field whose id matches, ignoring case, and which also belongs to the current module.
     * Returns null when none does.
     */
    public Fields getField(String id) {
        for (List<Fields> list : fieldsListOfList) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId().equalsIgnoreCase(id) && list.get(i).getMod().equals(module)) {
                    return list.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Input filter that lets through only letters and digits and upper-cases lower-case letters.
     * Returning null keeps the typed text, returning "" drops it, and returning other text
     * replaces it.
     */
    public static InputFilter getCapsTextNumFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
                // The else branch has already checked the characters before the first lower-case
                // one, so once one is found only the rest still need checking.
                for (int i = start; i < end; i++) {
                    // The first lower-case character upper-cases the whole chunk once the rest of
                    // it is checked: "ab1" becomes "AB1", while "a-" and "-a" are dropped.
                    if (Character.isLowerCase(source.charAt(i))) {
                        for (int j = i + 1; j < end; j++) {
                            if (!Character.isLetterOrDigit(source.charAt(j)))
                                return "";
                        }
                        // Copies the whole chunk, not just the part from the lower-case letter on,
                        // because the returned text replaces all of it.
                        char[] v = new char[end - start];
                        TextUtils.getChars(source, start, end, v, 0);
                        String s = new String(v).toUpperCase();

                        // Copies spans, such as those on text being composed, so they survive the
                        // replacement.
                        if (source instanceof Spanned) {
                            SpannableString sp = new SpannableString(s);
                            TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                            return sp;
                        } else {
                            return s;
                        }
                    } else {
                        if (!Character.isLetterOrDigit(source.charAt(i)))
                            return "";
                    }
                }
                // Letters and digits without lower case are kept as typed.
                return null;
            }
        };
    }

    /**
     * A pick in a widget starts a "GETDEPOPT" lookup for options that depend on it. The reply
     * comes to onDepOptLoaded.
     */
    @Override
    public void onItemClick(FieldsOptions fieldsOptions, Fields field, boolean isTrue) {
        FieldDepAsync fieldDepAsync = new FieldDepAsync(context, fieldsOptions, "GETDEPOPT", field, isTrue);
        fieldDepAsync.setListner(this);
        fieldDepAsync.execute();
    }

    /**
     * A cleared widget starts a "CLEARFIELD" lookup, whose reply comes back to this listener.
     */
    @Override
    public void onItemClear(String fieldId) {
        FieldDepAsync fieldDepAsync = new FieldDepAsync(context, fieldId, "CLEARFIELD");
        fieldDepAsync.setListner(this);
        fieldDepAsync.execute();
    }

    /**
     * Puts a picked image into the image field named by the intent's "id" extra. The path comes
     * from "path", and "show", defaulting to true, is passed as the on-server flag. The id must
     * name a field of the current module, because getField returns null otherwise.
     */
    public void setImage(Intent intent) {
        String id = intent.getStringExtra("id");
        String imagePath = intent.getStringExtra("path");
        boolean isOnServer = intent.getBooleanExtra("show", true);
        Fields field = getField(id);

        Images images = new Images();
        // The current time in milliseconds becomes the image's dt, which getData later uses as its
        // key.
        images.setDt(System.currentTimeMillis() + "");
        images.setId(id);
        images.setFilePath(imagePath);
        // The custom widget takes a list, here holding the one image.
        if (isCustom) {
            ArrayList<Images> imagesArrayList = new ArrayList<>();
            imagesArrayList.add(images);
            ((ImageViewUI_custom) field.getUiInstance()).setImages(imagesArrayList, isOnServer);
        }
        else
            ((ImageViewUI) field.getUiInstance()).setImages(images, isOnServer);
    }

    /**
     * Fills widgets from a saved map. Under "f", each field id maps to that field's value map,
     * which goes to the widget with the same id; "mob" is excluded. Every entry scans every field.
     * With noEditable set, fields marked reenter are skipped; otherwise both paths fill the same
     * way.
     */
    public void setData(HashMap<String, Object> fm, boolean noEditable) {
        if (fm.containsKey("f")) {
            HashMap<String, HashMap<String, Object>> fData = (HashMap<String, HashMap<String, Object>>) fm.get("f");
            for (Map.Entry entry : fData.entrySet()) {
                for (List<Fields> list : fieldsListOfList)
                    for (Fields field : list) {
                        if (field.id.equals(entry.getKey()) && !field.id.equals("mob")) {
                            if (noEditable) {
                                // When noEditable is set, re-enter fields keep what they show.
                                if (!field.isReenter()) {
                                    switch (field.getType()) {
                                        case "tb":
                                        case "ta":
                                        case "num":
                                        case "dcml_num":
                                            if (isCustom) {
                                                EditTextUI_custom editTextUI_custom = (EditTextUI_custom) field.getUiInstance();
                                                editTextUI_custom.setText((HashMap<String, Object>) entry.getValue());
                                                // Custom text widgets also receive isEditable; the
                                                // material one gets only the value.
                                                editTextUI_custom.setEditable(isEditable);
                                            } else
                                                ((EditTextUI) field.getUiInstance()).setText((HashMap<String, Object>) entry.getValue());
                                            break;

                                        case "dd":
                                            if (isCustom) {
                                                AutoCompleteTextViewUI_custom autoCompleteTextViewUI_custom = (AutoCompleteTextViewUI_custom) field.getUiInstance();
                                                autoCompleteTextViewUI_custom.setEditable(isEditable);
                                                autoCompleteTextViewUI_custom.setText((HashMap<String, Object>) entry.getValue());
                                            } else
                                                ((AutoCompleteTextViewUI) field.getUiInstance()).setText((HashMap<String, Object>) entry.getValue());
                                            break;
                                        case "rb":
                                            RadioButtonUI rb = (RadioButtonUI) field.getUiInstance();
                                            rb.setEditable(isEditable);
                                            rb.setSelected((HashMap<String, Object>) entry.getValue());
                                            break;
                                        case "cb":
                                            CheckBoxUI cb = (CheckBoxUI) field.getUiInstance();
                                            cb.setEditable(isEditable);
                                            cb.setSelectedCheckBox((HashMap<String, Object>) entry.getValue());
                                            break;
                                        case "box":
                                            ((BoxUI) field.getUiInstance()).setSelectedBox((HashMap<String, Object>) entry.getValue());
                                            break;
                                        case "dt":
                                            // Dates are not filled.
                                            break;
                                        case "img":
                                            if (isCustom) {
                                                ImageViewUI_custom imageViewUI_custom = (ImageViewUI_custom) field.getUiInstance();
                                                imageViewUI_custom.setEditable(isEditable);

                                                imageViewUI_custom.setImageVal((HashMap<String, Object>) entry.getValue());

                                            } else
                                                ((ImageViewUI) field.getUiInstance()).setImageVal((HashMap<String, Object>) entry.getValue());

                                            break;
                                        case "grd":
                                            System.out.println("here robin 1 ");
                                            GRIDUI_New gridui = (GRIDUI_New) field.getUiInstance();
                                            gridui.setEditable(isEditable);
                                            gridui.setData((HashMap<String, Object>) entry.getValue());
                                            break;
                                    }
                                }
                            } else {
                                switch (field.getType()) {
                                    case "tb":
                                    case "ta":
                                    case "num":
                                    case "dcml_num":
                                        if (isCustom) {
                                            EditTextUI_custom editTextUI_custom = (EditTextUI_custom) field.getUiInstance();
                                            editTextUI_custom.setText((HashMap<String, Object>) entry.getValue());
                                            editTextUI_custom.setEditable(isEditable);
                                        } else
                                            ((EditTextUI) field.getUiInstance()).setText((HashMap<String, Object>) entry.getValue());
                                        break;

                                    case "dd":
                                        if (isCustom) {
                                            AutoCompleteTextViewUI_custom autoCompleteTextViewUI_custom = (AutoCompleteTextViewUI_custom) field.getUiInstance();
                                            autoCompleteTextViewUI_custom.setEditable(isEditable);
                                            autoCompleteTextViewUI_custom.setText((HashMap<String, Object>) entry.getValue());
                                        } else
                                            ((AutoCompleteTextViewUI) field.getUiInstance()).setText((HashMap<String, Object>) entry.getValue());
                                        break;

                                    case "rb":
                                        RadioButtonUI rb = (RadioButtonUI) field.getUiInstance();
                                        rb.setEditable(isEditable);
                                        rb.setSelected((HashMap<String, Object>) entry.getValue());
                                        break;
                                    case "cb":
                                        CheckBoxUI cb = (CheckBoxUI) field.getUiInstance();
                                        cb.setEditable(isEditable);
                                        cb.setSelectedCheckBox((HashMap<String, Object>) entry.getValue());
                                        break;
                                    case "box":
                                        ((BoxUI) field.getUiInstance()).setSelectedBox((HashMap<String, Object>) entry.getValue());
                                        break;
                                    case "dt":
                                        break;
                                    case "img":
                                        if (isCustom) {
                                            ImageViewUI_custom imageViewUI_custom = (ImageViewUI_custom) field.getUiInstance();
                                            imageViewUI_custom.setEditable(isEditable);

                                            imageViewUI_custom.setImageVal((HashMap<String, Object>) entry.getValue());
                                        } else
                                            ((ImageViewUI) field.getUiInstance()).setImageVal((HashMap<String, Object>) entry.getValue());

                                        break;
                                    case "grd":
                                        System.out.println("here robin 1 ");
                                        GRIDUI_New gridui = (GRIDUI_New) field.getUiInstance();
                                        gridui.setEditable(isEditable);
                                        gridui.setData((HashMap<String, Object>) entry.getValue());
                                        break;
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Lists every held image that has a path, from all image fields, whether local or remote.
     * getData, by contrast, keeps only "http" paths.
     */
    public ArrayList<Images> getImages() {
        ArrayList<Images> imgList = new ArrayList<>();
        for (List<Fields> list : fieldsListOfList) {
            for (Fields fields : list) {

                if (fields.getType().equals("img")) {
                    if (isCustom) {
                        ImageViewUI_custom imageViewUI = (ImageViewUI_custom) fields.getUiInstance();
                        for (Images images : imageViewUI.getImages()) {
                            if (images != null && images.getFilePath() != null)
                                imgList.add(images);
                        }
                    } else {
                        ImageViewUI imageViewUI = (ImageViewUI) fields.getUiInstance();
                        Images images = imageViewUI.getImages();
                        if (images != null && images.getFilePath() != null)
                            imgList.add(images);
                    }

                }
            }
        }
        return imgList;
    }

    /**
     * Fields with a module label, and editable fields, accept any text. Others pass only when the
     * text equals an option name, trimmed and ignoring case; null options mean no match.
     */
    private boolean isValidateOptions(Fields field, String name) {
        boolean isValid = false;
        if (field.getModLbl() == null && !field.isEdt()) {
            if (!field.isEdt()) {
                if (field.getOptions() != null) {
                    for (FieldsOptions options : field.getOptions()) {
                        if (options.getName().trim().equalsIgnoreCase(name.trim())) {
                            isValid = true;
                            // A match also clears the field's text.
                            field.setText("");
                            break;
                        }
                    }
                }
            }
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Validates screen sn, plus the visitor module's "img" field on whatever screen it lives.
     * Empty widgets fail only while they are shown, except that visitor photo, which fails even
     * when hidden. Unlike the other validators, it sets no errors on custom widgets.
     */
    public boolean validateByScreen(int sn) {
        boolean valid = true;
        for (List<Fields> list : fieldsListOfList) {
            for (Fields field : list) {
                if ((field.getScreen() == sn || (field.getId().equals("img") && module.equals("visitor"))) && field.isRequired() && !field.isHide()) {
                    switch (field.getType()) {
                        case "tb":
                        case "ta":
                        case "num":
                        case "dcml_num":
                            EditText editText = (EditText) field.getFieldView();
                            // Blank text in a hidden view clears the error rather than failing.
                            if (editText.getText().toString().trim().isEmpty() && editText.isShown()) {
                                editText.setError("Can't be blank");
                                valid = false;
                            } else {
                                editText.setError(null);
                                if (valid)
                                    valid = true;
                            }
                            break;

                        case "rb":
                            RadioGroup radioGroup = (RadioGroup) field.getFieldView();
                            //valid checked radiobutton
                            if (radioGroup.getCheckedRadioButtonId() == -1 && radioGroup.isShown()) {
                                valid = false;
                            } else {
                                if (valid)
                                    valid = true;
                            }
                            break;

                        case "cb":
                            break;
                        case "dd":
                            //valid autocomplete
                            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) field.getFieldView();
                            if (autoCompleteTextView.getText().toString().trim().isEmpty() && autoCompleteTextView.isShown()) {
                                autoCompleteTextView.setError("Can't be blank");
                                valid = false;
                            } else if (!isValidateOptions(field, autoCompleteTextView.getText().toString().trim()) && autoCompleteTextView.isShown()) {
                                autoCompleteTextView.setError("Select from list");
                                valid = false;
                            } else {
                                autoCompleteTextView.setError(null);
                                if (valid)
                                    valid = true;
                            }
                            break;
                        case "dt":
                            break;
                        case "box":
                            //check name matching
                            BoxUI boxUI = (BoxUI) field.uiInstance;
                            boolean isMatched = false;
                            for (FieldsOptions options : field.getOptions()) {
                                if (field.getText().equals(options.getName())) {
                                    isMatched = true;
                                    break;
                                }
                            }
                            if (isMatched) {
                                ((TextView) field.getView().findViewById(R.id.box_heading)).setTextColor(Color.parseColor(textColor));
                                if (valid)
                                    valid = true;
                            } else {
                                ((TextView) field.getView().findViewById(R.id.box_heading)).setTextColor(Color.RED);
                                valid = false;
                            }
                            break;
                        case "img":
                            if (isCustom) {
                                ImageViewUI_custom imageViewUI_custom = (ImageViewUI_custom) field.getUiInstance();
                                ArrayList<Images> images = imageViewUI_custom.getImages();
                                if (images == null || images.size() == 0) {

                                    if (field.getId().equals("img") && module.equals("visitor")) {
                                        imageViewUI_custom.getFieldView().setImageResource(0);
                                        imageViewUI_custom.getFieldView().setImageResource(R.drawable.default_user_red);
                                        valid = false;
                                    } else {
                                        // A custom image field other than the visitor photo fails
                                        // only while its widget is shown.
                                        if (imageViewUI_custom.isShown()) {
                                            imageViewUI_custom.getImgtext().setTextColor(Color.RED);
                                            valid = false;

                                        } else if (valid)
                                            valid = true;
                                    }
                                } else {
                                    imageViewUI_custom.getImgtext().setTextColor(Color.parseColor(textColor));
                                    if (valid)
                                        valid = true;
                                }
                            } else {
                                ImageViewUI imageViewUI = (ImageViewUI) field.getUiInstance();
                                Images imageLink = imageViewUI.getImages();

                                if (imageLink == null || imageLink.getFilePath() == null || imageLink.getFilePath().isEmpty()) {
                                    if (field.getId().equals("img") && module.equals("visitor")) {
                                        imageViewUI.getFieldView().setImageResource(0);
                                        imageViewUI.getFieldView().setImageResource(R.drawable.default_user_red);
                                        valid = false;
                                    } else if (imageViewUI.isShown()) {
                                        imageViewUI.getImgtext().setTextColor(Color.RED);
                                        valid = false;
                                    } else if (valid)
                                        valid = true;


                                } else {
                                    imageViewUI.getImgtext().setTextColor(Color.parseColor(textColor));
                                    if (valid)
                                        valid = true;
                                }
                            }
                            break;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Parses dd-MM-yyyy text in the device's default time zone and returns epoch milliseconds at
     * the start of that day. On ParseException it prints the trace and returns 0. SimpleDateFormat
     * is lenient by default, so an out-of-range day rolls over into the next month.
     */
    public long getDataInMili(String str_date) {

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        Date date = null;
        try {
            date = formatter.parse(str_date);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the ids in the first list of fieldsListOfList, which after setUI is the only list.
     * The result therefore includes fields of every screen and placeholders.
     */
    public ArrayList<String> getFieldKeys() {
        ArrayList<String> list = new ArrayList<>();
        for (List<Fields> fields : fieldsListOfList) {
            for (int i = 0; i < fields.size(); i++) {
                list.add(fields.get(i).id);
            }
            // Stops after the first list.
            break;
        }
        return list;
    }
}

/*
 * Shows a field's options as a wrapping row of selectable boxes in a RecyclerView, under a heading
 * that carries the field name. The constructor reads colour and size attributes, and setField
 * binds the Fields model; setField must run before the other calls. setFieldsOptions filters
 * options by field id, makes sure one is marked selected, sorts them and hands them to a
 * BoxesAdapter. The adapter calls onBoxItemSelected back, which writes the chosen name into the
 * field and notifies the OnItemSelectListner. setSelectedBox applies a stored value, and clearData
 * and clearDep reset and hide the field.
 */
package in.versionx.customfields.UI.material;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import in.versionx.customfields.Adapter.BoxesAdapter;
import in.versionx.customfields.Interface.OnItemSelectListner;
import in.versionx.customfields.Model.Fields;
import in.versionx.customfields.Model.FieldsOptions;
import in.versionx.customfields.R;
import in.versionx.customfields.Utils.GlobalVal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements BoxItemSelected so the BoxesAdapter can report taps back to this view.
 */
public class BoxUI extends LinearLayout implements BoxesAdapter.BoxItemSelected{
    private RecyclerView recyclerView;
    private FlexboxLayoutManager layoutManager;
    View v;
    Context context;
    Fields field;
    String hintColor,textColor,textSize;
    OnItemSelectListner onItemSelectListner;
    private TextView box_heading;
    List<FieldsOptions> fieldsOptions;


    public BoxUI(Context context, AttributeSet attr) {
        super(context,attr);
        LayoutInflater layoutInflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = layoutInflate.inflate(R.layout.ll_for_boxes,this);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.CustomFieldsUI, 0, 0);

        hintColor = a.getString(R.styleable.CustomFieldsUI_hintColor);
        textColor = a.getString(R.styleable.CustomFieldsUI_textColor);
        textSize = a.getString(R.styleable.CustomFieldsUI_textSize);
        a.recycle();

        initUI(v);
    }
    public void setTextSize(String size){
        this.textSize = size;
    }

    public void setTextColor(String color){
        this.textColor = color;
    }

    public void setHintColor(String color){
        this.hintColor = color;
    }

    private void initUI(View v){
        recyclerView = v.findViewById(R.id.rv_boxes);
        box_heading = v.findViewById(R.id.box_heading);

        // FlexDirection.ROW with FLEX_START lays boxes left to right from the start edge, so a
        // long set wraps onto further lines.
        layoutManager =new FlexboxLayoutManager(context);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        recyclerView.setLayoutManager(layoutManager);
        fieldsOptions = new ArrayList<>();
    }

    /**
     * The RecyclerView is registered as the field view, and setAdapter reads it back through
     * getFieldView. textColor must parse with Color.parseColor.
     */
    public void setField(Fields field) {
        field.setUiInstance(this);
        field.setView(v);
        field.setFieldView(recyclerView);
        box_heading.setTextSize(GlobalVal.getTextSize(textSize).floatValue());
        box_heading.setText(field.getName());
        box_heading.setTextColor(Color.parseColor(textColor));
        if (field.isHide()||field.isDep()){
            v.setVisibility(GONE);
        }
        this.field = field;
    }

    public Fields getField(){
        return field;
    }

    /**
     * Filters and flags options like the autocomplete field, but also records in flagSelected
     * whether any copy ended up selected. Copies whose source is unselected keep the FieldsOptions
     * default. Exceptions are logged, not rethrown.
     */
    public void setFieldsOptions(List<FieldsOptions> options, boolean flag){
        try {
            if (checkIfDepExists(options)) {
                fieldsOptions.clear();
                boolean flagSelected = false;
                for (int i = 0; i < options.size(); i++) {
                    if (field.getId().equals(options.get(i).getfId())) {
                        FieldsOptions li = new FieldsOptions();
                        li.setfId(options.get(i).getfId());
                        li.setOptionId(options.get(i).getOptionId());
                        li.setName(options.get(i).getName());
                        li.setTyp(options.get(i).getTyp());
                        // Counts the whole incoming list, not only the entries for this field.
                        if (options.size() == 1) {
                            li.setSelected(true);
                            flagSelected = true;
                        } else if (field.getText().isEmpty()) {
                            li.setSelected(false);
                        } else if (li.getName().equals(field.getText())&&flag) {
                            v.setVisibility(VISIBLE);
                            li.setSelected(true);
                            flagSelected = true;
                        } else {
                            if (options.get(i).isSelected()) {
                                li.setSelected(true);
                                flagSelected = true;
                            }
                        }
                        li.setpId(options.get(i).getpId());
                        fieldsOptions.add(li);
                    }
                }
                // Nothing selected yet: preselect the first box
                if (!flagSelected){
                    // Preselection happens before sortList, so the chosen box is the first match
                    // in incoming order. For example, with [Zeta, Alpha] and nothing selected,
                    // Zeta is marked, yet it is drawn after Alpha.
                    if (fieldsOptions.size()>0)
                        fieldsOptions.get(0).setSelected(true);
                }

                sortList(fieldsOptions);
                // Only the first call stores a copy; checkIfDepExists and setSelectedBox work on
                // that copy.
                if (field.getOptions() == null){
                    field.setOptions(new ArrayList<>(fieldsOptions));
                }

                setAdapter(fieldsOptions);

            }
        }catch (Exception e){
            Log.e("BoxUI", "setFieldsOptions failed", e);
        }
    }

    public List<FieldsOptions> getFieldsOptions(){
        return fieldsOptions;
    }

    /**
     * Sorts case-insensitively by name in place; names must be non-null for compareToIgnoreCase.
     */
    public void sortList(List<FieldsOptions> fieldsOptionsList) {
        if (fieldsOptionsList.size() > 0) {
            Collections.sort(fieldsOptionsList, new Comparator<FieldsOptions>() {
                @Override
                public int compare(FieldsOptions a, FieldsOptions b) {
                    return (a.name.compareToIgnoreCase(b.name));
                }
            });
        }
    }

    /**
     * Tests the member list's size rather than the parameter's; setFieldsOptions passes the member
     * list itself. Each call builds a new adapter with this as its callback.
     */
    public void setAdapter(List<FieldsOptions> fieldsOptions){
        if (this.fieldsOptions.size()!=0) {
            BoxesAdapter adapter = new BoxesAdapter(context, fieldsOptions, this, field);
            ((RecyclerView) field.getFieldView()).setAdapter(adapter);
        }
    }

    /**
     * Same check as the autocomplete field but without the modLbl bypass, so an empty incoming
     * list after the first call is ignored.
     */
    public boolean checkIfDepExists(List<FieldsOptions> fieldOptions){
        ArrayList<FieldsOptions> option = field.getOptions();
        if (option == null) return true;
        else {
            boolean flag = false;
            for (FieldsOptions options : field.getOptions()) {
                for (FieldsOptions item : fieldOptions) {
                    if (item.equals(options.getName())) {
                        flag = true;
                        break;
                    }
                }
            }
            return flag;
        }
    }

    /**
     * Parses the value like the autocomplete field's setText, but a String also goes through the
     * matching below. Every stored option is deselected, then the first trimmed, case-insensitive
     * name match is selected and reported with true. With no match and no modLbl, the text is
     * cleared and a clear is reported. The flags change on the field's stored options; no new
     * adapter is built here.
     */
    public void setSelectedBox(Object object) {
        try {
            String text = "";
            boolean flag = false;
            if (object instanceof String){
                text = object.toString();
                field.setText(text.toString());
            }else {
                try {
                    HashMap<String, Object> map = (HashMap<String, Object>) object;
                    HashMap<String, Object> data = (HashMap<String, Object>) map.get("val");
                    Iterator it = data.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        HashMap<String, Object> itemList = (HashMap<String, Object>) pair.getValue();
                        text = itemList.get("val").toString();
                        field.setText(text.toString());
                        break;
                    }
                }catch (ClassCastException e){
                    try {
                        HashMap<String, Object> map = (HashMap<String, Object>) object;
                        ArrayList<HashMap<String, Object>> data1 = (ArrayList<HashMap<String, Object>>) map.get("val");
                        HashMap<String, Object> itemList = data1.get(0);
                        text = itemList.get("val").toString();
                        field.setText(text.toString());
                    }catch (Exception exe){

                    }
                }
            }
            // Deselecting everything first leaves at most one stored option selected afterwards.
            for (FieldsOptions fieldsOptions: field.getOptions()) {
                fieldsOptions.setSelected(false);
            }
            for (FieldsOptions fieldsOptions: field.getOptions()) {
                if (fieldsOptions.getName().trim().equalsIgnoreCase(text.toString().trim())){
                    fieldsOptions.setSelected(true);
                    field.setText(text.toString());
                    flag = true;
                    onItemSelectListner.onItemClick(fieldsOptions,field,true);
                    break;
                }
            }
            if (!flag){
                if (field.getModLbl()==null){
                    field.setText("");
                    onItemSelectListner.onItemClear(field.getId());
                }
            }
        }catch (Exception e){
        }
    }

    @Override
    public void onBoxItemSelected(List<FieldsOptions> fieldsOptions) {
        for (FieldsOptions option: fieldsOptions) {
            if (option.isSelected()){
                field.setText(option.getName());
                onItemSelectListner.onItemClick(option,field,false);
                break;
            }
        }
    }

    public void setListner(OnItemSelectListner onItemSelectListner) {
        this.onItemSelectListner = onItemSelectListner;
    }

    /**
     * Does nothing until a listener is set. It then empties the options and field text, hides the
     * view, restores the heading colour and reports a clear for the field id.
     */
    public void clearData(){
        if(onItemSelectListner!=null) {
            fieldsOptions.clear();
            field.setText("");
            field.getView().setVisibility(GONE);
            box_heading.setTextColor(Color.parseColor(textColor));
            onItemSelectListner.onItemClear(field.getId());
        }
    }

    /**
     * Acts only when deps holds this field's id and the field is not hidden.
     */
    public void clearDep(ArrayList<String> deps){
        if (deps!=null&&deps.contains(field.getId())) {
            if (!field.isHide()) {
                field.getView().setVisibility(GONE);
                clearData();
            }
        }
    }

    /**
     * Needs a listener set through setListner.
     */
    public void clearDepByFid() {
        onItemSelectListner.onItemClear(this.field.getId());
    }
}

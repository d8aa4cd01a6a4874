/*
 * Room entity for one form field definition, plus transient state linking it to the widget that
 * renders it. Stored columns carry the field's configuration: type, label, order, screen number
 * and flags such as hide, required, dep and srch. The @Ignore members hold the runtime binding
 * that a widget such as AutoCompleteTextViewUI_custom fills in through setUiInstance, setView,
 * setFieldView, setText and setOptions. Rows get a generated fId, so the string id alone does not
 * keep two rows apart.
 */
package in.versionx.customfields.Model;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.ArrayList;

/**
 * One form field definition per (id, mod), plus the widget it is bound to while a form is shown.
 * Columns are fixed by AppDatabase_Impl and FieldsDao_Impl, which read and write these fields
 * directly.
 */
@Entity
public class Fields {
    public String filePath;
    public String fieldId;
    public String dt;
    /**
     * Generated surrogate key, separate from the string id. No unique constraint on id is declared
     * here, so inserting the same id twice with fId 0 yields two rows.
     */
    @PrimaryKey(autoGenerate = true)
    public int fId;
    /**
     * Defaults to an empty string so getId().equals(...) in the widgets works on a freshly built
     * object.
     */
    @NonNull
    public String id = "";
    public String name;
    public boolean qr;
    public String type;
    public String fieldGrp;
    public String lbl;
    public String modLbl;
    public int order;
    public String val;
    public boolean hide;
    public boolean reenter;
    public boolean required;
    public String depFids;
    public boolean dep;
    public boolean edt;
    public boolean srch;
    public boolean dsbl;
    public boolean resvd;
    public boolean cmt;
    public boolean img;
    public String pFid;
    /**
     * The column name differs from the Java name, so raw SQL must use mul.
     */
    @ColumnInfo(name = "mul")
    public boolean isMulti;
    public String align;
    public String mod;
    /**
     * Stored in column scrn; it is the number of the screen this field appears on.
     */
    @ColumnInfo(name = "scrn")
    public int screen;
    public String formId;
    public String gridColumn;
    public int gridrows;

    // Runtime binding to the widget; not stored.
    @Ignore
    View view;
    @Ignore
    View fieldView;
    @Ignore
    public Object uiInstance;
    @Ignore
    String text = "";
    @Ignore
    ArrayList<FieldsOptions> options;

    public Fields() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // Never null: callers test getName().isEmpty() on rows stored without a name.
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isQr() {
        return qr;
    }

    public void setQr(boolean qr) {
        this.qr = qr;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLbl() {
        return lbl;
    }

    public void setLbl(String lbl) {
        this.lbl = lbl;
    }

    public String getModLbl() {
        return modLbl;
    }

    public void setModLbl(String modLbl) {
        this.modLbl = modLbl;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isReenter() {
        return reenter;
    }

    public void setReenter(boolean reenter) {
        this.reenter = reenter;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDepFids() {
        return depFids;
    }

    public void setDepFids(String depFids) {
        this.depFids = depFids;
    }

    public boolean isDep() {
        return dep;
    }

    public void setDep(boolean dep) {
        this.dep = dep;
    }

    public boolean isEdt() {
        return edt;
    }

    public void setEdt(boolean edt) {
        this.edt = edt;
    }

    public boolean isSrch() {
        return srch;
    }

    public void setSrch(boolean srch) {
        this.srch = srch;
    }

    public boolean isDsbl() {
        return dsbl;
    }

    public void setDsbl(boolean dsbl) {
        this.dsbl = dsbl;
    }

    public String getpFid() {
        return pFid;
    }

    public void setpFid(String pFid) {
        this.pFid = pFid;
    }

    public boolean isMulti() {
        return isMulti;
    }

    public void setMulti(boolean multi) {
        isMulti = multi;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getMod() {
        return mod;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    public int getScreen() {
        return screen;
    }

    public void setScreen(int screen) {
        this.screen = screen;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getGridColumn() {
        return gridColumn;
    }

    public void setGridColumn(String gridColumn) {
        this.gridColumn = gridColumn;
    }

    public int getGridrows() {
        return gridrows;
    }

    public void setGridrows(int gridrows) {
        this.gridrows = gridrows;
    }

    public View getView() {
        return view;
    }

    /**
     * Set by the widget in setField. The widget's clearDep calls getView() directly, so setField
     * must run before any clear.
     */
    public void setView(View view) {
        this.view = view;
    }

    public View getFieldView() {
        return fieldView;
    }

    public void setFieldView(View fieldView) {
        this.fieldView = fieldView;
    }

    public Object getUiInstance() {
        return uiInstance;
    }

    public void setUiInstance(Object uiInstance) {
        this.uiInstance = uiInstance;
    }

    public String getText() {
        return text;
    }

    /**
     * Only updates the model; widgets set their own displayed text separately.
     */
    public void setText(String text) {
        this.text = text;
    }

    public ArrayList<FieldsOptions> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<FieldsOptions> options) {
        this.options = options;
    }
}

package versionx.entryTools.GetterSetter;

import java.util.TreeMap;

/**
 * One custom field definition (key, nm, typ, order "o", req, srch, edt, dcml, options "opt"),
 * mostly filled by hand. Firebase maps it only from masterData/<BizId>/<GroupId>/vehicle/label/<key>
 * {nm, hide, ...}, so keep the public no-argument constructor.
 */
public class FieldInfo {
    private String key, nm, typ;
    private int order, fId;
    private boolean mandatory, srch, edt, dcml, hide;
    // Option label -> option key.
    private TreeMap<String, String> options;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getNm() {
        return nm;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Number of a multiple-image field, matched against the camera's "requestCode" extra.
     */
    public int getfId() {
        return fId;
    }

    public void setfId(int fId) {
        this.fId = fId;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * Callers pass req as read, which is null when the field has no req: not mandatory.
     */
    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory != null && mandatory;
    }

    public boolean isSrch() {
        return srch;
    }

    public void setSrch(boolean srch) {
        this.srch = srch;
    }

    public boolean isEdt() {
        return edt;
    }

    public void setEdt(boolean edt) {
        this.edt = edt;
    }

    public boolean isDcml() {
        return dcml;
    }

    public void setDcml(boolean dcml) {
        this.dcml = dcml;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public TreeMap<String, String> getOptions() {
        return options;
    }

    public void setOptions(TreeMap<String, String> options) {
        this.options = options;
    }
}

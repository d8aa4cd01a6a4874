package versionx.entryTools.GetterSetter;

import java.io.Serializable;

/**
 * One material line of an entry, filled by hand from .../mat/<i> {nm, qty, a}. "a" is the line's
 * status code; dc_status is the record-level status copied onto each line. Serializable because
 * Vehicle carries a list of it.
 */
public class Material implements Serializable {
    private String nm, qty, key;
    private int a;
    private boolean alreadyReceived;
    private Integer dc_status;

    public String getNm() {
        return nm;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getA() {
        return a;
    }

    public void setA(int a) {
        this.a = a;
    }

    public boolean isAlreadyReceived() {
        return alreadyReceived;
    }

    public void setAlreadyReceived(boolean alreadyReceived) {
        this.alreadyReceived = alreadyReceived;
    }

    public Integer getDc_status() {
        return dc_status;
    }

    public void setDc_status(Integer dc_status) {
        this.dc_status = dc_status;
    }
}

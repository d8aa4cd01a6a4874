/*
 * Holds one materials record as plain fields with a getter and setter each and no other logic or
 * checks, so a string that was never set stays null, dt stays 0 and locIsVendor stays false.
 */
package versionx.entryTools.GetterSetter;

/**
 * One "mats" record, filled by hand from materials/<BizId>/sync/<syncId>/<key>. act is the
 * status code (e.g. "DSP", "REC"); loc and locId name the vendor or transfer location.
 */
public class Materials {
    /**
     * syncId and key are the last two segments of the record's path, so both are needed to address
     * the same node again.
     */
    private String key, syncId, act, dc_no, gpn, type, retType, loc, locId;
    /**
     * Being a primitive, dt cannot tell a missing date from 0.
     */
    private long dt;
    private boolean locIsVendor;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public String getDc_no() {
        return dc_no;
    }

    public void setDc_no(String dc_no) {
        this.dc_no = dc_no;
    }

    public String getGpn() {
        return gpn;
    }

    public void setGpn(String gpn) {
        this.gpn = gpn;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRetType() {
        return retType;
    }

    public void setRetType(String retType) {
        this.retType = retType;
    }

    public String getLoc() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public String getLocId() {
        return locId;
    }

    public void setLocId(String locId) {
        this.locId = locId;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    /**
     * Nothing links this flag to loc or locId; whoever fills the record must set it to match them.
     */
    public boolean isLocIsVendor() {
        return locIsVendor;
    }

    public void setLocIsVendor(boolean locIsVendor) {
        this.locIsVendor = locIsVendor;
    }
}

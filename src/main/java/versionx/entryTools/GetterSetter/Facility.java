package versionx.entryTools.GetterSetter;

/**
 * Mapped from facility/<BizId>/<GroupId>/<key> {nm, gAmt, uAmt}. Keep the public no-argument
 * constructor: Firebase's class mapper needs it. The key is not a child and is set by hand.
 */
public class Facility {
    private String key, nm;
    private double gAmt, uAmt;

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

    /**
     * Amount per guest, mapped by accessor name to the key "gAmt".
     */
    public double getgAmt() {
        return gAmt;
    }

    public void setgAmt(double gAmt) {
        this.gAmt = gAmt;
    }

    /**
     * Amount per user, key "uAmt".
     */
    public double getuAmt() {
        return uAmt;
    }

    public void setuAmt(double uAmt) {
        this.uAmt = uAmt;
    }

    /**
     * The autocomplete field shows this text when a facility is picked.
     */
    @Override
    public String toString() {
        return nm;
    }
}

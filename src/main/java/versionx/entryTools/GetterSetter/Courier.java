package versionx.entryTools.GetterSetter;

import java.util.ArrayList;

/**
 * An incoming courier, mapped by Firebase from courier/<BizId>/<GroupId>/open/in/<key> (nm, mob,
 * dt, pu "f"/"t", rmks, img, sDt seen, pt picked, nDt notified, dest) and from
 * toMeet/<BizId>/<GroupId>/<key> {nm, mob}. Keep the public no-argument constructor. id is set
 * to the node key; the rcvr map, STId and the tokens are filled by hand.
 */
public class Courier {
    private String id, nm, mob, img, pu, rmks, rcvrId, rcvrNm;
    private long dt, sDt, pt, nDt;
    private boolean dest, confirm, undo;
    private boolean STId;
    private ArrayList<String> token;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNm() {
        return nm;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public String getMob() {
        return mob;
    }

    public void setMob(String mob) {
        this.mob = mob;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getPu() {
        return pu;
    }

    public void setPu(String pu) {
        this.pu = pu;
    }

    public String getRmks() {
        return rmks;
    }

    public void setRmks(String rmks) {
        this.rmks = rmks;
    }

    public String getRcvrId() {
        return rcvrId;
    }

    public void setRcvrId(String rcvrId) {
        this.rcvrId = rcvrId;
    }

    public String getRcvrNm() {
        return rcvrNm;
    }

    public void setRcvrNm(String rcvrNm) {
        this.rcvrNm = rcvrNm;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public long getsDt() {
        return sDt;
    }

    public void setsDt(long sDt) {
        this.sDt = sDt;
    }

    public long getPt() {
        return pt;
    }

    public void setPt(long pt) {
        this.pt = pt;
    }

    public long getnDt() {
        return nDt;
    }

    public void setnDt(long nDt) {
        this.nDt = nDt;
    }

    public boolean isDest() {
        return dest;
    }

    public void setDest(boolean dest) {
        this.dest = dest;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public boolean isUndo() {
        return undo;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    /**
     * True when the record has an "id" child, i.e. the addressee is a known person whose device
     * tokens can be looked up. Mapped by accessor name to the key "stid".
     */
    public boolean isSTId() {
        return STId;
    }

    public void setSTId(boolean STId) {
        this.STId = STId;
    }

    public ArrayList<String> getToken() {
        return token;
    }

    public void setToken(ArrayList<String> token) {
        this.token = token;
    }
}

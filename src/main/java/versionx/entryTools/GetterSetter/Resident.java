package versionx.entryTools.GetterSetter;

/**
 * A resident, filled by hand from resident/<BizId>/<GroupId>/<key>: nm, mob, aptNo and img come
 * from the f/<name>/val children, rfId is the open facility history record.
 */
public class Resident {
    private String key, nm, mob, aptNo, img, rfId;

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

    public String getMob() {
        return mob;
    }

    public void setMob(String mob) {
        this.mob = mob;
    }

    public String getAptNo() {
        return aptNo;
    }

    public void setAptNo(String aptNo) {
        this.aptNo = aptNo;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getRfId() {
        return rfId;
    }

    public void setRfId(String rfId) {
        this.rfId = rfId;
    }
}

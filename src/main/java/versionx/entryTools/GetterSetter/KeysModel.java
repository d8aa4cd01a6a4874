package versionx.entryTools.GetterSetter;

/**
 * A key (or bunch of keys), mapped by Firebase from keys/masterData/<BizId>/<GroupId>/<id>
 * {no, area, cnt} and keys/log/<BizId>/<GroupId>/<month>/<hisKey> {dt, no, area, mob}. Keep the
 * public no-argument constructor. The hRef and outSt maps are copied by hand into dt, his_key,
 * outStNm and outStId.
 */
public class KeysModel {
    private String id, no, area, his_key, outStNm, outStId, mob;
    private long dt;
    private int cnt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    /**
     * Key of the open log entry; null while the key is in.
     */
    public String getHis_key() {
        return his_key;
    }

    public void setHis_key(String his_key) {
        this.his_key = his_key;
    }

    public String getOutStNm() {
        return outStNm;
    }

    public void setOutStNm(String outStNm) {
        this.outStNm = outStNm;
    }

    public String getOutStId() {
        return outStId;
    }

    public void setOutStId(String outStId) {
        this.outStId = outStId;
    }

    public String getMob() {
        return mob;
    }

    public void setMob(String mob) {
        this.mob = mob;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public int getCnt() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }
}

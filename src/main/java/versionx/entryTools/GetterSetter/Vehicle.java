/*
 * Holds one vehicle record as a mutable bean: strings, long timestamps, lists of Material, Staff
 * and ImagePath, flags and a map of extra fields, each reached through a plain getter and setter.
 * Identity rests on reg alone through equals and hashCode, so list lookups and hash sets treat two
 * records with the same reg as one. getCustomFieldMap reads a Firebase DataSnapshot and returns
 * the selected children as a new map. It does not store that map, so a caller passes the result to
 * setCustomFields.
 */
package versionx.entryTools.GetterSetter;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Vehicle implements Serializable {

    /**
     * Some accessors are named differently from the field they wrap: getdNm and setdNm use drNm,
     * and getA and setA use available.
     */
    private String nm, id, no, drNm, dc_no, in, out, reg, gpn, givenTo, retType, delBy, mat_nm, toId, frId, toLoc, frLoc, syncId, sNm, rNm;
    /**
     * Plain longs, so an unset value reads 0 rather than null.
     */
    private long eDt, dt, rdt;
    private String note;
    private ArrayList<Material> materialArrayList;
    private List<Staff> staffArrayList, retStaffArrayList;
    private HashMap<String, Object> customFields;
    /**
     * The two vendor flags keep the is prefix in the field but drop it in the setters, setToVendor
     * and setFrVendor.
     */
    private boolean available, isToVendor, isFrVendor;
    private String type;
    private String key;
    private int act;
    private ArrayList<ImagePath> imgList;

    public boolean isFrVendor() {
        return isFrVendor;
    }

    public void setFrVendor(boolean frVendor) {
        isFrVendor = frVendor;
    }

    public boolean isToVendor() {
        return isToVendor;
    }

    public void setToVendor(boolean toVendor) {
        isToVendor = toVendor;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public String getFrId() {
        return frId;
    }

    public void setFrId(String frId) {
        this.frId = frId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public List<Staff> getRetStaffArrayList() {
        return retStaffArrayList;
    }

    public void setRetStaffArrayList(List<Staff> retStaffArrayList) {
        this.retStaffArrayList = retStaffArrayList;
    }

    public List<Staff> getStaffArrayList() {
        return staffArrayList;
    }

    public void setStaffArrayList(List<Staff> staffArrayList) {
        this.staffArrayList = staffArrayList;
    }

    public HashMap<String, Object> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(HashMap<String, Object> customFields) {
        this.customFields = customFields;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGivenTo() {
        return givenTo;
    }

    public void setGivenTo(String givenTo) {
        this.givenTo = givenTo;
    }

    public String getsNm() {
        return sNm;
    }

    public void setsNm(String sNm) {
        this.sNm = sNm;
    }

    public String getDelBy() {
        return delBy;
    }

    public void setDelBy(String delBy) {
        this.delBy = delBy;
    }

    public String getFrLoc() {
        return frLoc;
    }

    public void setFrLoc(String frLoc) {
        this.frLoc = frLoc;
    }

    public String getToLoc() {
        return toLoc;
    }

    public void setToLoc(String toLoc) {
        this.toLoc = toLoc;
    }

    public String getRetType() {
        return retType;
    }

    public void setRetType(String retType) {
        this.retType = retType;
    }

    public String getGpn() {
        return gpn;
    }

    public void setGpn(String gpn) {
        this.gpn = gpn;
    }

    public ArrayList<ImagePath> getImgList() {
        return imgList;
    }

    public void setImgList(ArrayList<ImagePath> imgList) {
        this.imgList = imgList;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getrNm() {
        return rNm;
    }

    public void setrNm(String rNm) {
        this.rNm = rNm;
    }

    public int getAct() {
        return act;
    }

    public void setAct(int act) {
        this.act = act;
    }

    public long getRdt() {
        return rdt;
    }

    public void setRdt(long rdt) {
        this.rdt = rdt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public ArrayList<Material> getMaterialArrayList() {
        return materialArrayList;
    }

    public void setMaterialArrayList(ArrayList<Material> materialArrayList) {
        this.materialArrayList = materialArrayList;
    }

    /**
     * Returns the available flag under the short accessor name getA, paired with setA.
     */
    public boolean getA() {
        return available;
    }

    public void setA(boolean available) {
        this.available = available;
    }

    public String getNm() {
        return nm;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public String getdNm() {
        return drNm;
    }

    public void setdNm(String drNm) {
        this.drNm = drNm;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReg() {
        return reg;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public String getOut() {
        return out;
    }

    public void setOut(String out) {
        this.out = out;
    }

    public String getDc_no() {
        return dc_no;
    }

    public void setDc_no(String dc_no) {
        this.dc_no = dc_no;
    }

    public String getMat_nm() {
        return mat_nm;
    }

    public void setMat_nm(String mat_nm) {
        this.mat_nm = mat_nm;
    }

    public long geteDt() {
        return eDt;
    }

    public void seteDt(long eDt) {
        this.eDt = eDt;
    }

    /**
     * Two Vehicles are equal when their reg values match, with two null regs counted as equal. For
     * example, reg "KA01" equals another record whose reg is "KA01", whatever their other fields
     * hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Vehicle) {
            String otherReg = ((Vehicle) obj).getReg();
            return reg == null ? otherReg == null : reg.equals(otherReg);
        }
        // A String argument matches when this reg is a substring of it, so reg "KA01" against
        // "KA01 at gate" gives true. A null reg never matches a String, and any other argument
        // type gives false.
        return obj instanceof String && reg != null && ((String) obj).contains(reg);
    }

    /**
     * Hashes only reg, with 0 for null, so two Vehicles that are equal under the Vehicle branch of
     * equals share a hash code.
     */
    @Override
    public int hashCode() {
        return reg == null ? 0 : reg.hashCode();
    }

    /**
     * Walks only the direct children of ds and copies each child's raw getValue result under its
     * own key. Nested children come along inside that value rather than as separate entries, and
     * an empty snapshot yields an empty map.
     */
    public HashMap<String, Object> getCustomFieldMap(DataSnapshot ds) {
        HashMap<String, Object> hashMap = new HashMap<>();
        for (DataSnapshot d : ds.getChildren()) {
            // Keeps children whose key is exactly 20 characters long, plus p, veh and st in any
            // letter case, and skips all others. The original key is used, so a child named "ST"
            // is stored under "ST".
            if (d.getKey().length() == 20 || d.getKey().equalsIgnoreCase("p") || d.getKey().equalsIgnoreCase("veh") || d.getKey().equalsIgnoreCase("st")) {
                hashMap.put(d.getKey(), d.getValue());
            }
        }
        return hashMap;
    }
}

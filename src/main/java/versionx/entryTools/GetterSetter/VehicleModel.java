/*
 * Holds a vehicle's settings as a mutable bean made of identifiers, names, long counters and
 * timestamps, flags and a map of extra fields. nm, drvNm and editKM have package access, so other
 * classes in this package can read them directly as well as through the accessors.
 * getCustomFieldMap builds a new map from a Firebase DataSnapshot and leaves customFields
 * untouched until a caller passes the result to setCustomFields.
 */
package versionx.entryTools.GetterSetter;

import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;

public class VehicleModel {
    private String id, reg, hisRef;
    String nm, drvNm;
    /**
     * All these longs default to 0 when unset and are never null.
     */
    private long st, km, stKm, endKm, rTm, dtFC, dtInsur, dtPermit, dtTax, dt;
    boolean editKM;
    private boolean tmp;
    private HashMap<String, Object> customFields;

    private boolean available;
    private String fTyp;

    /**
     * The no-argument constructor lets the bean be built empty and filled through setters, with km
     * starting at 0.
     */
    public VehicleModel(){
        km=0;
    }

    public boolean isTmp() {
        return tmp;
    }

    public void setTmp(boolean tmp) {
        this.tmp = tmp;
    }

    public HashMap<String, Object> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(HashMap<String, Object> customFields) {
        this.customFields = customFields;
    }

    public long getKm() {
        return km;
    }

    public void setKm(long km) {
        this.km = km;
    }

    public long getSt() {
        return st;
    }

    public void setSt(long st) {
        this.st = st;
    }

    public long getStKm() {
        return stKm;
    }

    public void setStKm(long stKm) {
        this.stKm = stKm;
    }

    public long getEndKm() {
        return endKm;
    }

    public void setEndKm(long endKm) {
        this.endKm = endKm;
    }

    public long getrTm() {
        return rTm;
    }

    public void setrTm(long rTm) {
        this.rTm = rTm;
    }

    public long getDtFC() {
        return dtFC;
    }

    public void setDtFC(long dtFC) {
        this.dtFC = dtFC;
    }

    public long getDtInsur() {
        return dtInsur;
    }

    public void setDtInsur(long dtInsur) {
        this.dtInsur = dtInsur;
    }

    public long getDtPermit() {
        return dtPermit;
    }

    public void setDtPermit(long dtPermit) {
        this.dtPermit = dtPermit;
    }

    public long getDtTax() {
        return dtTax;
    }

    public void setDtTax(long dtTax) {
        this.dtTax = dtTax;
    }

    public String getDrvNm() {
        return drvNm;
    }

    public void setDrvNm(String drvNm) {
        this.drvNm = drvNm;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public boolean isEditKM() {
        return editKM;
    }

    public void setEditKM(boolean editKM) {
        this.editKM = editKM;
    }

    public String getfTyp() {
        return fTyp;
    }

    public void setfTyp(String fTyp) {
        this.fTyp = fTyp;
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

    public String getHisRef() {
        return hisRef;
    }

    public void setHisRef(String hisRef) {
        this.hisRef = hisRef;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    /**
     * The accessor pair isA and setA wraps the available field.
     */
    public boolean isA() {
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

    /**
     * Copies each direct child of ds whose key is exactly 20 characters long, or is drv or loc in
     * any letter case, storing the child's raw getValue result under its own key. Vehicle keeps p,
     * veh and st instead of drv and loc. An empty snapshot gives an empty map.
     */
    public HashMap<String, Object> getCustomFieldMap(DataSnapshot ds){
        HashMap<String, Object> hashMap=new HashMap<>();
        for (DataSnapshot d: ds.getChildren()){
            if (d.getKey().length()==20  || d.getKey().equalsIgnoreCase("drv")
                    || d.getKey().equalsIgnoreCase("loc")
                    ){
                hashMap.put(d.getKey(), d.getValue());
            }

        }
        return hashMap;
    }
}

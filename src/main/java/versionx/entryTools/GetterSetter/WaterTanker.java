/*
 * Holds one water tanker entry, which the static getInOutTanker builds from a Firebase
 * DataSnapshot. That method reads named children into the fields, turns the img children into
 * ImagePath objects, records the snapshot's own key and gathers a chosen set of raw children into
 * the custom fields map. The instance methods are plain getters and setters. Fields without the
 * private modifier can also be reached from the rest of the package.
 */
package versionx.entryTools.GetterSetter;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class WaterTanker implements Serializable {
    String nm, id;
    String vNm;
    String tId;
    long dt;
    String vId;
    String reg;
    private HashMap<String, Object> customFields;
    private ArrayList<ImagePath> img;
    int cp;
    String pStaffId;
    String pStaff;
    String key;
    int rs;

    String rmk;

    public String getpStaff() {
        return pStaff;
    }

    public void setpStaff(String pStaff) {
        this.pStaff = pStaff;
    }

    public String getpStaffId() {
        return pStaffId;
    }

    public void setpStaffId(String pStaffId) {
        this.pStaffId = pStaffId;
    }

    public String getRmk() {
        return rmk;
    }

    public void setRmk(String rmk) {
        this.rmk = rmk;
    }

    public HashMap<String, Object> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(HashMap<String, Object> customFields) {
        this.customFields = customFields;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getRs() {
        return rs;
    }

    public void setRs(int rs) {
        this.rs = rs;
    }

    public String getvNm() {
        return vNm;
    }

    public void setvNm(String vNm) {
        this.vNm = vNm;
    }

    public String gettId() {
        return tId;
    }

    public void settId(String tId) {
        this.tId = tId;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public String getvId() {
        return vId;
    }

    public void setvId(String vId) {
        this.vId = vId;
    }

    public String getReg() {
        return reg;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    public String getNm() {
        return nm;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public int getCp() {
        return cp;
    }

    public void setCp(int cp) {
        this.cp = cp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<ImagePath> getImg() {
        return img;
    }

    public void setImg(ArrayList<ImagePath> img) {
        this.img = img;
    }

    /**
     * Expects ds to be one tanker node and reads its cp, nm, reg, rs, vId, tId, rmk, p, dt and img
     * children. A string child that is absent leaves its field null.
     */
    public static WaterTanker getInOutTanker(DataSnapshot ds){
        WaterTanker tanker=new WaterTanker();
        // cp must be present: the Integer from getValue is unboxed into the int setter, so a
        // missing cp fails with a NullPointerException.
        tanker.setCp(ds.child("cp").getValue(Integer.class));
        tanker.setNm(ds.child("nm").getValue(String.class));
        tanker.setReg(ds.child("reg").getValue(String.class));
        // rs is read only when the child exists and holds a value, so a missing rs leaves the
        // field at 0.
        if (ds.hasChild("rs") && ds.child("rs").getValue()!=null){
            tanker.setRs(ds.child("rs").getValue(Integer.class));
        }

        tanker.setvId(ds.child("vId").getValue(String.class));
        tanker.settId(ds.child("tId").getValue(String.class));

        tanker.setRmk(ds.child("rmk").getValue(String.class));

        // The nested p node supplies pStaff from its nm child and pStaffId from its id child.
        if (ds.hasChild("p")){
            tanker.setpStaff(ds.child("p").child("nm").getValue(String.class));
            tanker.setpStaffId(ds.child("p").child("id").getValue(String.class));
        }

        // dt is read only when the child exists, and otherwise stays 0.
        if (ds.hasChild("dt")){
            tanker.setDt(ds.child("dt").getValue(Long.class));

        }
        ArrayList<ImagePath> imgArrayList=new ArrayList<>();
        HashMap<String, Object> hashMap=new HashMap<>();
        // Each img child becomes one ImagePath built from its key and the string form of its
        // value. With no img child the list is empty, not null.
        for (DataSnapshot d: ds.child("img").getChildren()){
            ImagePath imagePath=new ImagePath(d.getKey(), d.getValue().toString());
            imgArrayList.add(imagePath);
        }
        tanker.setImg(imgArrayList);

        // The tanker's key is the snapshot's own key, not a child value.
        tanker.setKey(ds.getKey());
        for (DataSnapshot d:ds.getChildren()){
            // Copies raw values for keys exactly 20 characters long, or named out or p in any
            // letter case. The p node is therefore kept here as a raw value as well as in the two
            // staff fields read above.
            if (d.getKey().length()==20 || d.getKey().equalsIgnoreCase("out") || d.getKey().equalsIgnoreCase("p")){
                hashMap.put(d.getKey(), d.getValue());
            }
        }

        tanker.setCustomFields(hashMap);

        return tanker;
    }
}

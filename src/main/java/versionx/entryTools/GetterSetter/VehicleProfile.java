/*
 * Holds a lookup result for a vehicle: person and vehicle details, a list of type strings, an
 * allow flag and a message. reset clears most of these so the same object can be reused.
 */
package versionx.entryTools.GetterSetter;

import java.util.ArrayList;

public class VehicleProfile {
    String pImg,pNm,mob,reg,ref,vNm, msg;
    ArrayList<String> type;
    boolean allow;

    public String getReg() {
        return reg;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    public boolean isAllow() {
        return allow;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public ArrayList<String> getType() {
        return type;
    }

    public void setType(ArrayList<String> type) {
        this.type = type;
    }

    public void setvNm(String vNm) {
        this.vNm = vNm;
    }

    public String getvNm() {
        return vNm;
    }

    public void setMob(String mob) {
        this.mob = mob;
    }

    public String getMob() {
        return mob;
    }

    public void setpImg(String pImg) {
        this.pImg = pImg;
    }

    public String getpImg() {
        return pImg;
    }

    public void setpNm(String pNm) {
        this.pNm = pNm;
    }

    public String getpNm() {
        return pNm;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }

    /**
     * Equality compares reg only, with two null regs counted as equal, and any argument that is
     * not a VehicleProfile gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VehicleProfile)) return false;
        String otherReg = ((VehicleProfile) obj).getReg();
        return reg == null ? otherReg == null : reg.equals(otherReg);
    }

    /**
     * Sets allow to false and every string field to null, so a reset profile equals any other
     * profile whose reg is null. The type list is left in place.
     */
    public void reset(){
        allow=false;
        msg=null;
        vNm=null;
        pImg=null;
        pNm=null;
        ref=null;
        reg=null;
        mob=null;
    }
}

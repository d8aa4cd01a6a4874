package versionx.entryTools.GetterSetter;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A service of a maintenance asset. Firebase maps it from asset/<BizId>/<GroupId>/<astId> and
 * maintHistory/<BizId>/<GroupId>/open/<key> (srvDt, dt, kpn, adh); the ast, typ and ven children
 * are maps and are copied by hand. Serializable because it travels in the "service" extra.
 */
public class Maintenance implements Serializable {
    private String key, astId, astNm, typId, typNm, venId, venNm;
    private long srvDt, dt;
    private boolean kpn, adh;
    private HashMap<String, Object> customFields;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAstId() {
        return astId;
    }

    public void setAstId(String astId) {
        this.astId = astId;
    }

    public String getAstNm() {
        return astNm;
    }

    public void setAstNm(String astNm) {
        this.astNm = astNm;
    }

    public String getTypId() {
        return typId;
    }

    public void setTypId(String typId) {
        this.typId = typId;
    }

    public String getTypNm() {
        return typNm;
    }

    public void setTypNm(String typNm) {
        this.typNm = typNm;
    }

    public String getVenId() {
        return venId;
    }

    public void setVenId(String venId) {
        this.venId = venId;
    }

    public String getVenNm() {
        return venNm;
    }

    public void setVenNm(String venNm) {
        this.venNm = venNm;
    }

    public long getSrvDt() {
        return srvDt;
    }

    public void setSrvDt(long srvDt) {
        this.srvDt = srvDt;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    /**
     * Keep open: the service stays under open after it is saved.
     */
    public boolean isKpn() {
        return kpn;
    }

    public void setKpn(boolean kpn) {
        this.kpn = kpn;
    }

    /**
     * Ad hoc: saved without rescheduling.
     */
    public boolean isAdh() {
        return adh;
    }

    public void setAdh(boolean adh) {
        this.adh = adh;
    }

    public HashMap<String, Object> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(HashMap<String, Object> customFields) {
        this.customFields = customFields;
    }

    /**
     * Builds a service from one maintHistory/<BizId>/<GroupId>/open/<key> snapshot. Every child
     * also goes into customFields with its raw value, so the form can show the values saved under
     * its field keys (e.g. srv, amt, staff).
     */
    public static Maintenance getMaintenance(DataSnapshot ds) {
        Maintenance maintenance = new Maintenance();
        maintenance.setKey(ds.getKey());
        maintenance.setAstId(ds.child("ast").child("id").getValue(String.class));
        maintenance.setAstNm(ds.child("ast").child("nm").getValue(String.class));
        maintenance.setTypId(ds.child("typ").child("id").getValue(String.class));
        maintenance.setTypNm(ds.child("typ").child("nm").getValue(String.class));
        maintenance.setVenId(ds.child("ven").child("id").getValue(String.class));
        maintenance.setVenNm(ds.child("ven").child("nm").getValue(String.class));
        if (ds.hasChild("srvDt") && ds.child("srvDt").getValue() != null) {
            maintenance.setSrvDt(ds.child("srvDt").getValue(Long.class));
        }
        if (ds.hasChild("dt") && ds.child("dt").getValue() != null) {
            maintenance.setDt(ds.child("dt").getValue(Long.class));
        }
        if (ds.hasChild("kpn")) {
            maintenance.setKpn(ds.child("kpn").getValue(Boolean.class));
        }
        if (ds.hasChild("adh")) {
            maintenance.setAdh(ds.child("adh").getValue(Boolean.class));
        }
        HashMap<String, Object> hashMap = new HashMap<>();
        for (DataSnapshot d : ds.getChildren()) {
            hashMap.put(d.getKey(), d.getValue());
        }
        maintenance.setCustomFields(hashMap);
        return maintenance;
    }
}

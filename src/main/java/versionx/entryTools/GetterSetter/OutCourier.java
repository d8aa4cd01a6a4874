package versionx.entryTools.GetterSetter;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An outgoing courier, built from courier/<BizId>/<GroupId>/open/out/<key>. The record's fixed
 * fields are the sending staff member (p {id, nm}), the addressee (sendTo) and the time (dt);
 * AddOutCourierActivity writes them under these names. Every other child is a custom field
 * value. Serializable because it travels in the "outCourier" extra.
 */
public class OutCourier implements Serializable {
    // Reserved child names of an out-courier record.
    public static final String STAFF = "p";
    public static final String STAFF_ID = "id";
    public static final String STAFF_NM = "nm";
    public static final String SEND_TO = "sendTo";
    public static final String DT = "dt";

    private String key, staffId, staffNm, sendTo;
    private long dt;
    private HashMap<String, Object> customFields;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public String getStaffNm() {
        return staffNm;
    }

    public void setStaffNm(String staffNm) {
        this.staffNm = staffNm;
    }

    public String getSendTo() {
        return sendTo;
    }

    public void setSendTo(String sendTo) {
        this.sendTo = sendTo;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public HashMap<String, Object> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(HashMap<String, Object> customFields) {
        this.customFields = customFields;
    }

    /**
     * True when the record has the fields a list row shows: the staff name, the addressee and
     * the time.
     */
    public static boolean containsReservedFields(DataSnapshot ds) {
        return ds.child(STAFF).hasChild(STAFF_NM) && ds.hasChild(SEND_TO) && ds.hasChild(DT);
    }

    /**
     * Builds an out courier from one record, keyed by the record's own key. Children other than
     * p, sendTo and dt go into customFields with their raw values.
     */
    public static OutCourier getOutCourier(DataSnapshot ds) {
        OutCourier outCourier = new OutCourier();
        outCourier.setKey(ds.getKey());
        outCourier.setStaffId(ds.child(STAFF).child(STAFF_ID).getValue(String.class));
        outCourier.setStaffNm(ds.child(STAFF).child(STAFF_NM).getValue(String.class));
        outCourier.setSendTo(ds.child(SEND_TO).getValue(String.class));
        outCourier.setDt(ds.child(DT).getValue(Long.class));
        HashMap<String, Object> hashMap = new HashMap<>();
        for (DataSnapshot d : ds.getChildren()) {
            if (!d.getKey().equals(STAFF) && !d.getKey().equals(SEND_TO) && !d.getKey().equals(DT)) {
                hashMap.put(d.getKey(), d.getValue());
            }
        }
        outCourier.setCustomFields(hashMap);
        return outCourier;
    }
}

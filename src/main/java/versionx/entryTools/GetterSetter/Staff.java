package versionx.entryTools.GetterSetter;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A person on a material entry. Written to Firebase as part of a list ("p"), which stores the
 * two properties id and nm. Serializable because Vehicle carries lists of it.
 */
public class Staff implements Serializable {
    private String id, nm;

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

    /**
     * Returns the key of the staff member whose name equals the typed name, ignoring case, or
     * null when the name is not in the list.
     */
    public String getStaffId(ArrayList<Base> staffList, String name) {
        for (Base base : staffList) {
            if (base.getNm() != null && base.getNm().equalsIgnoreCase(name.trim())) {
                return base.getKey();
            }
        }
        return null;
    }

    /**
     * The same person scanned twice is equal by id, so contains() finds the earlier entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Staff)) return false;
        Staff staff = (Staff) o;
        return id != null ? id.equals(staff.id) : staff.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}

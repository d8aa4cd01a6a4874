package versionx.entryTools.GetterSetter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A material location (materialLoc/<BizId>/<locId>, materialsLoc/<BizId>/<locId>) or a vendor
 * (vendor/<BizId>/<GroupId>/<id>). Mapped by Firebase from nm, gId and syncP; key and the vendor
 * flag are set by hand. The in, out, ret and lbl children are maps and are left unmapped.
 */
public class LocationVendor {
    private String nm, key, gId;
    private boolean vendor;
    // Other location id -> sync id of the shared material node. Empty when the node has no syncP,
    // so containsKey simply answers false.
    private Map<String, String> syncP = new HashMap<>();

    public LocationVendor() {
    }

    public LocationVendor(String nm, String key, boolean vendor) {
        this.nm = nm;
        this.key = key;
        this.vendor = vendor;
    }

    public String getNm() {
        return nm;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getgId() {
        return gId;
    }

    public void setgId(String gId) {
        this.gId = gId;
    }

    public boolean isVendor() {
        return vendor;
    }

    public void setVendor(boolean vendor) {
        this.vendor = vendor;
    }

    public Map<String, String> getSyncP() {
        return syncP;
    }

    public void setSyncP(Map<String, String> syncP) {
        this.syncP = syncP;
    }

    /**
     * Finds the location or vendor whose name equals the typed name, ignoring case. Returns null
     * when none matches.
     */
    public static LocationVendor getLocId(List<LocationVendor> list, String name) {
        for (LocationVendor locationVendor : list) {
            if (locationVendor.getNm() != null && locationVendor.getNm().equalsIgnoreCase(name)) {
                return locationVendor;
            }
        }
        return null;
    }

    /**
     * Two entries are the same place when their keys match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocationVendor)) return false;
        LocationVendor that = (LocationVendor) o;
        return key != null ? key.equals(that.key) : that.key == null;
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }

    @Override
    public String toString() {
        return nm;
    }
}

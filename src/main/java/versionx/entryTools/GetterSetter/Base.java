package versionx.entryTools.GetterSetter;

/**
 * A key and a display name (staff from access/<BizId>/<GroupId>/<key>/f/nm/val, asset
 * locations), filled by hand. Spinners and autocomplete fields show toString, so it returns the
 * name.
 */
public class Base {
    private String key, nm, id, mob;

    public Base() {
    }

    public Base(String key, String nm) {
        this.key = key;
        this.nm = nm;
    }

    public Base(String key, String nm, String mob) {
        this.key = key;
        this.nm = nm;
        this.mob = mob;
    }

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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMob() {
        return mob;
    }

    public void setMob(String mob) {
        this.mob = mob;
    }

    @Override
    public String toString() {
        return nm;
    }
}

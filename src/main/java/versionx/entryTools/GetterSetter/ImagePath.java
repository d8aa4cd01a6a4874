package versionx.entryTools.GetterSetter;

import java.io.Serializable;
import java.util.List;

/**
 * One photo: key (its position or field key) and val (a local file path or an http URL), plus
 * the upload queue columns of FirebaseImagePath (rowId, hisKey, storagePath, localPath, ...) and
 * the database references its download URL is written to. Serializable because Vehicle and
 * WaterTanker carry lists of it.
 */
public class ImagePath implements Serializable {
    private String key, val, rowId, hisKey, storagePath, localPath, sessionUri, month, year, type;
    private boolean is_custom;
    private List<RefTable> databasePath;

    public ImagePath() {
    }

    public ImagePath(String key, String val) {
        this.key = key;
        this.val = val;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getHisKey() {
        return hisKey;
    }

    public void setHisKey(String hisKey) {
        this.hisKey = hisKey;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getSessionUri() {
        return sessionUri;
    }

    public void setSessionUri(String sessionUri) {
        this.sessionUri = sessionUri;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isIs_custom() {
        return is_custom;
    }

    public void setIs_custom(boolean is_custom) {
        this.is_custom = is_custom;
    }

    public List<RefTable> getDatabasePath() {
        return databasePath;
    }

    public void setDatabasePath(List<RefTable> databasePath) {
        this.databasePath = databasePath;
    }
}

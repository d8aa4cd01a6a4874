package versionx.entryTools.GetterSetter;

import java.io.Serializable;

/**
 * One database reference a queued photo's URL is written to (a row of the RefTable table).
 * month_ref marks the month copy, img_update a reference that gets the upload time instead of the
 * URL, secondryDB a path in the secondary database.
 */
public class RefTable implements Serializable {
    private String database_ref;
    private boolean month_ref, img_update, secondryDB;

    public RefTable(String database_ref, boolean month_ref) {
        this.database_ref = database_ref;
        this.month_ref = month_ref;
    }

    public RefTable(String database_ref, boolean month_ref, boolean img_update) {
        this(database_ref, month_ref);
        this.img_update = img_update;
    }

    public RefTable(String database_ref, boolean month_ref, boolean img_update, boolean secondryDB) {
        this(database_ref, month_ref, img_update);
        this.secondryDB = secondryDB;
    }

    public String getDatabase_ref() {
        return database_ref;
    }

    public void setDatabase_ref(String database_ref) {
        this.database_ref = database_ref;
    }

    public boolean isMonth_ref() {
        return month_ref;
    }

    public boolean isImg_update() {
        return img_update;
    }

    public boolean isSecondryDB() {
        return secondryDB;
    }
}

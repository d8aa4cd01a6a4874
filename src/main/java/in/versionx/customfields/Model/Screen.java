/*
 * Room entity for one form page. Its id is assigned, not generated, so ScreenDao's REPLACE insert
 * overwrites a page stored under the same number.
 */
package in.versionx.customfields.Model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One screen (page) of a form, keyed by its number.
 */
@Entity
public class Screen {
    @PrimaryKey
    public int id;
    public String title;
    public String formId;
    /**
     * Has no accessors; it is read and written directly, as ScreenDao_Impl does.
     */
    public int order;

    public Screen() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}

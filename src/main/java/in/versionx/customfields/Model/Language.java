/*
 * Room entity holding one translated label: the text val for field fId in language langId within
 * module mod, with order kept for sorting. The key id is generated, so nothing here prevents two
 * rows with the same langId, fId and mod.
 */
package in.versionx.customfields.Model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A translated label of field fId in language langId, for one module.
 */
@Entity
public class Language {
    @PrimaryKey(autoGenerate = true)
    public int id;
    /**
     * Empty-string defaults satisfy NonNull before the setters run.
     */
    @NonNull
    public String langId = "";
    @NonNull
    public String fId = "";
    public String val;
    public int order;
    public String mod;

    public String getLangId() {
        return langId;
    }

    public void setLangId(String langId) {
        this.langId = langId;
    }

    public String getfId() {
        return fId;
    }

    public void setfId(String fId) {
        this.fId = fId;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getMod() {
        return mod;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }
}

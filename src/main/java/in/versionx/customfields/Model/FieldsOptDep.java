package in.versionx.customfields.Model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One node of the option dependency tree: option optId of field fId becomes available when the
 * row pId is chosen. Ids come from the server.
 */
@Entity
public class FieldsOptDep {
    @PrimaryKey
    public int id;
    public int pId;
    public String fId;
    public String optId;
    public String optNm;
    public String mod;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getpId() {
        return pId;
    }

    public void setpId(int pId) {
        this.pId = pId;
    }

    public String getfId() {
        return fId;
    }

    public void setfId(String fId) {
        this.fId = fId;
    }

    public String getOptId() {
        return optId;
    }

    public void setOptId(String optId) {
        this.optId = optId;
    }

    public String getOptNm() {
        return optNm;
    }

    public void setOptNm(String optNm) {
        this.optNm = optNm;
    }

    public String getMod() {
        return mod;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }
}

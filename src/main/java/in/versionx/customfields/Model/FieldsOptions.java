package in.versionx.customfields.Model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * One option of a dd, rb, box or cb field. Also carries dependency options (pId) and the
 * selection state of the widget showing it.
 */
@Entity
public class FieldsOptions {
    public String fId;
    @NonNull
    @PrimaryKey
    public String optionId = "";
    public String name;
    public String typ;
    public String mob;
    public String email;
    public String mod;

    @Ignore
    public boolean isSelected;
    @Ignore
    public int pId;

    public FieldsOptions() {
    }

    public String getfId() {
        return fId;
    }

    public void setfId(String fId) {
        this.fId = fId;
    }

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public void setModule(String mod) {
        this.mod = mod;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public int getpId() {
        return pId;
    }

    public void setpId(int pId) {
        this.pId = pId;
    }

    /**
     * Widgets compare an option with a shown text: a String equals the option of that name.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof String)
            return name != null && name.equals(obj);
        return super.equals(obj);
    }
}

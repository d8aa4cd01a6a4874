/*
 * Room access to the Language table, which stores one label per language, field and module; each
 * field's labels are read back sorted by order.
 */
package in.versionx.customfields.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import in.versionx.customfields.Model.Language;

import java.util.List;

@Dao
public interface LanguageDao {

    /**
     * A plain insert aborts on a key clash. LanguageAsync deletes the matching label first, so one
     * label remains per language, field and module.
     */
    @Insert
    void insert(Language language);

    /**
     * The labels of one field in every stored language, in language order.
     */
    @Query("SELECT * FROM Language WHERE fId = :fId AND `mod` = :mod ORDER BY `order` ASC")
    List<Language> getLanguageByfId(String fId, String mod);

    @Query("DELETE FROM Language WHERE langId = :langId AND fId = :fId AND `mod` = :mod")
    void delete(String langId, String fId, String mod);
}

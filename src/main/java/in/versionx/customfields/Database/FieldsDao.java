/*
 * Room access to the Fields table, where one field id can be stored once per module and a module's
 * fields are read back sorted by their order column, either all at once or one screen at a time.
 */
package in.versionx.customfields.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import in.versionx.customfields.Model.Fields;

import java.util.List;

@Dao
public interface FieldsDao {

    /**
     * A plain insert uses ABORT, so a clashing key throws. FieldsAsyncTask looks the row up first
     * and calls update when it is already stored.
     */
    @Insert
    void insertAll(Fields... fields);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(Fields... fields);

    @Query("DELETE  FROM Fields WHERE id = :id")
    void delete(String id);

    @Query("DELETE  FROM Fields WHERE `mod` = :mod")
    void deleteByMod(String mod);

    @Query("DELETE  FROM Fields")
    void deleteAll();

    @Query("SELECT * FROM Fields Where `mod` =:mod ORDER BY `order` ASC")
    List<Fields> getAll(String mod);

    @Query("SELECT * FROM Fields WHERE id = :id AND `mod`= :mod")
    List<Fields> getFieldById(String id, String mod);

    /**
     * Counts the distinct scrn values of one module; for example, fields on screens 1, 1 and 2
     * give 2.
     */
    @Query("SELECT COUNT(DISTINCT `scrn`) FROM Fields Where `mod` =:mod")
    Integer getScreenCount(String mod);

    @Query("SELECT * FROM Fields Where `mod` =:mod AND `scrn` = :screen ORDER BY `order` ASC")
    List<Fields> getFieldsByScreen(String mod, int screen);
}

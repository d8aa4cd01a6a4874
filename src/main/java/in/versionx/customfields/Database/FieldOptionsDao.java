/*
 * Room DAO for the FieldsOptions table. Inserts and updates replace on conflict, and rows can be
 * read by option ids, by field or all at once, and deleted by id list, by module or all at once.
 */
package in.versionx.customfields.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import in.versionx.customfields.Model.FieldsOptions;

import java.util.List;

@Dao
public interface FieldOptionsDao {

    /**
     * A row whose key already exists is replaced instead of causing an error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(FieldsOptions... fieldsOptions);

    /**
     * A single String bound to IN is compared as one value, so "12,34" matches only an option
     * whose id is exactly "12,34". getDependencyOptions takes an array, which Room expands into
     * one placeholder per element.
     */
    @Query("SELECT * from FieldsOptions where optionId in (:optIds)")
    List<FieldsOptions> getItemId(String optIds);

    @Query("SELECT * from FieldsOptions order by `name`")
    List<FieldsOptions> getAll();

    @Update(onConflict = OnConflictStrategy.REPLACE)
     int update(FieldsOptions... fieldsOptions);

    /**
     * Matches whole comma-separated ids. An id string "12,34" deletes options "12" and "34"
     * only.
     */
    @Query("Delete from FieldsOptions where (INSTR(',' || :id || ',', ',' || optionId || ',') > 0)")
    void delete(String id);

    @Query("Delete from FieldsOptions")
    void deleteAll();

    @Query("SELECT * from FieldsOptions where fId = :fId")
    List<FieldsOptions> getOptionsbyField(String fId);

    /**
     * The backticks quote mod, as they quote name in getAll.
     */
    @Query("DELETE FROM FieldsOptions where `mod` = :module")
    void deleteByMod(String module);

    @Query("SELECT * From FieldsOptions where optionId in (:arr)")
    List<FieldsOptions> getDependencyOptions(String[] arr);


}

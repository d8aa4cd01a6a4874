package in.versionx.customfields.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import in.versionx.customfields.Model.FieldsOptDep;

import java.util.List;

@Dao
public interface FieldsOptDepDao {

    /**
     * A row already stored under the same id is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(FieldsOptDep... fieldsOptDeps);

    /**
     * The row(s) of one option of a field under parent row pId.
     */
    @Query("SELECT * FROM FieldsOptDep WHERE fId = :fId AND optId = :optId AND pId = :pId")
    List<FieldsOptDep> getId(String fId, String optId, int pId);

    @Query("SELECT * FROM FieldsOptDep WHERE fId = :fId")
    List<FieldsOptDep> getDatabyFid(String fId);

    /**
     * The children of row id.
     */
    @Query("SELECT * FROM FieldsOptDep WHERE pId = :id")
    List<FieldsOptDep> getDepFieldOpt(int id);

    @Query("DELETE FROM FieldsOptDep WHERE `mod` = :mod")
    void deleteByMod(String mod);
}

package in.versionx.customfields.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import in.versionx.customfields.Model.Screen;

@Dao
public interface ScreenDao {

    /**
     * A screen already stored under the same id is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(Screen... screens);
}

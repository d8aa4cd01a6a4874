/*
 * Implements ScreenDao by writing Screen rows through a single Room insertion adapter, built once
 * in the constructor against the given database. insertAll puts the whole batch in one
 * transaction, so if any row fails, none of the batch is kept.
 */
package in.versionx.customfields.Database;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import in.versionx.customfields.Model.Screen;

/**
 * Room-backed ScreenDao over the Screen table, keyed by the screen number.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ScreenDao_Impl implements ScreenDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Screen> __insertionAdapterOfScreen;

  public ScreenDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScreen = new EntityInsertionAdapter<Screen>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Screen` (`id`,`title`,`formId`,`order`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Screen value) {
        // Placeholders are 1-based and follow the column order in createQuery; id and order are
        // primitives, so they are always bound as numbers.
        stmt.bindLong(1, value.id);
        // Null strings must go through bindNull because bindString does not accept null.
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.formId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.formId);
        }
        stmt.bindLong(4, value.order);
      }
    };
  }

  @Override
  public void insertAll(final Screen... screens) {
    // Fails fast if called from inside a suspending transaction, where a blocking transaction is
    // not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfScreen.insert(screens);
      __db.setTransactionSuccessful();
    } finally {
      // Runs even when insert throws; without setTransactionSuccessful the batch is rolled back.
      __db.endTransaction();
    }
  }
}

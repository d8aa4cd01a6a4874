/*
 * Implements LanguageDao with Room for the Language table. An insert lets SQLite pick the id when
 * the entity's id is 0 and fails on any other key clash. The delete reuses one prepared statement
 * that matches language, field and module together, and the lookup returns one field's labels for
 * a module sorted by order. Each write is one transaction, committed only on success, and every
 * statement and cursor is freed in a finally block.
 */
package in.versionx.customfields.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import in.versionx.customfields.Model.Language;

import java.util.ArrayList;
import java.util.List;

/**
 * Room-backed LanguageDao over the Language table, whose id is autoincremented.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LanguageDao_Impl implements LanguageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Language> __insertionAdapterOfLanguage;

  // Compiled once and reused; delete acquires it and releases it after each run.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public LanguageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLanguage = new EntityInsertionAdapter<Language>(__db) {
      // INSERT OR ABORT: a clash on id or on any unique constraint throws and rolls back the
      // insert's transaction.
      @Override
      public String createQuery() {
        // An id of 0 is written as NULL, so SQLite assigns the next key.
        return "INSERT OR ABORT INTO `Language` (`id`,`langId`,`fId`,`val`,`order`,`mod`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Language value) {
        // The id is always bound as a number, and the nullif in the SQL turns 0 into NULL. For
        // example, id 0 gets the next free key, while id 5 is written as 5 and aborts if 5 is
        // already stored.
        stmt.bindLong(1, value.id);
        if (value.langId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.langId);
        }
        if (value.fId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.fId);
        }
        if (value.val == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.val);
        }
        // order is a primitive int and always bound; it is the sort key of getLanguageByfId.
        stmt.bindLong(5, value.order);
        if (value.mod == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.mod);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Language WHERE langId = ? AND fId = ? AND `mod` = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Language language) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLanguage.insert(language);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String langId, final String fId, final String mod) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    // All three values must match. A null in any of them binds NULL, which equals no stored value,
    // so nothing is deleted.
    int _argIndex = 1;
    if (langId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, langId);
    }
    _argIndex = 2;
    if (fId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fId);
    }
    _argIndex = 3;
    if (mod == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, mod);
    }
    // The delete and its commit share one transaction, and the statement is released in finally
    // even when the delete fails.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<Language> getLanguageByfId(final String fId, final String mod) {
    final String _sql = "SELECT * FROM Language WHERE fId = ? AND `mod` = ? ORDER BY `order` ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (fId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fId);
    }
    _argIndex = 2;
    if (mod == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mod);
    }
    // The assertion comes after binding but before any database access, so calling this from a
    // suspending transaction throws before the query runs.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by name once, before the loop, including the quoted `order` column.
      // A missing column throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLangId = CursorUtil.getColumnIndexOrThrow(_cursor, "langId");
      final int _cursorIndexOfFId = CursorUtil.getColumnIndexOrThrow(_cursor, "fId");
      final int _cursorIndexOfVal = CursorUtil.getColumnIndexOrThrow(_cursor, "val");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
      final int _cursorIndexOfMod = CursorUtil.getColumnIndexOrThrow(_cursor, "mod");
      // The list is sized to the row count. Rows arrive sorted by order ascending, and the order
      // of rows with equal order values is not fixed.
      final List<Language> _result = new ArrayList<Language>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Language _item;
        _item = new Language();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.langId = _cursor.getString(_cursorIndexOfLangId);
        _item.fId = _cursor.getString(_cursorIndexOfFId);
        _item.val = _cursor.getString(_cursorIndexOfVal);
        _item.order = _cursor.getInt(_cursorIndexOfOrder);
        _item.mod = _cursor.getString(_cursorIndexOfMod);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closed and released in finally, so the cursor and the pooled query are freed even if
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}

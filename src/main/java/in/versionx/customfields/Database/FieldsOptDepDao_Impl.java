/*
 * Implements FieldsOptDepDao with Room for the FieldsOptDep table, whose rows point to a parent
 * row through pId. Inserts replace rows by id, and a prepared statement deletes every row of one
 * module. Three lookups read rows by field, by option under a parent, or by parent, and all of
 * them map their rows through the shared query method. Each write is its own transaction,
 * committed only when it reaches setTransactionSuccessful.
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

import in.versionx.customfields.Model.FieldsOptDep;

import java.util.ArrayList;
import java.util.List;

/**
 * Room-backed FieldsOptDepDao over the FieldsOptDep table, keyed by the server's id.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FieldsOptDepDao_Impl implements FieldsOptDepDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FieldsOptDep> __insertionAdapterOfFieldsOptDep;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByMod;

  public FieldsOptDepDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFieldsOptDep = new EntityInsertionAdapter<FieldsOptDep>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: when a row with the same id is already stored it is removed and the new one
        // written, so sending a dependency again overwrites it.
        return "INSERT OR REPLACE INTO `FieldsOptDep` (`id`,`pId`,`fId`,`optId`,`optNm`,`mod`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FieldsOptDep value) {
        // id and pId are primitive ints, so they are always bound as numbers, never as NULL.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.pId);
        if (value.fId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.fId);
        }
        if (value.optId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.optId);
        }
        if (value.optNm == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.optNm);
        }
        if (value.mod == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.mod);
        }
      }
    };
    // Compiled once and reused; deleteByMod acquires it and releases it after each run.
    this.__preparedStmtOfDeleteByMod = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM FieldsOptDep WHERE `mod` = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final FieldsOptDep... fieldsOptDeps) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFieldsOptDep.insert(fieldsOptDeps);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByMod(final String mod) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMod.acquire();
    // A null module binds NULL, and `mod` = NULL matches no row, so nothing is deleted.
    if (mod == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, mod);
    }
    __db.beginTransaction();
    try {
      // The delete and its commit share one transaction, and the statement is released in finally
      // even when the delete fails.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByMod.release(_stmt);
    }
  }

  @Override
  public List<FieldsOptDep> getId(final String fId, final String optId, final int pId) {
    final String _sql = "SELECT * FROM FieldsOptDep WHERE fId = ? AND optId = ? AND pId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // Arguments are bound in placeholder order: fId at 1, optId at 2, pId at 3.
    int _argIndex = 1;
    if (fId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fId);
    }
    _argIndex = 2;
    if (optId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, optId);
    }
    _argIndex = 3;
    // pId is a primitive int, so it is bound as a number; there is no null case.
    _statement.bindLong(_argIndex, pId);
    return query(_statement);
  }

  @Override
  public List<FieldsOptDep> getDatabyFid(final String fId) {
    final String _sql = "SELECT * FROM FieldsOptDep WHERE fId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (fId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, fId);
    }
    return query(_statement);
  }

  @Override
  public List<FieldsOptDep> getDepFieldOpt(final int id) {
    final String _sql = "SELECT * FROM FieldsOptDep WHERE pId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    return query(_statement);
  }

  // Runs a bound SELECT * and maps every row by column name.
  private List<FieldsOptDep> query(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by name once, before the loop. A missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfFId = CursorUtil.getColumnIndexOrThrow(_cursor, "fId");
      final int _cursorIndexOfOptId = CursorUtil.getColumnIndexOrThrow(_cursor, "optId");
      final int _cursorIndexOfOptNm = CursorUtil.getColumnIndexOrThrow(_cursor, "optNm");
      final int _cursorIndexOfMod = CursorUtil.getColumnIndexOrThrow(_cursor, "mod");
      // The list is sized to the row count; no matching rows give an empty list, never null.
      final List<FieldsOptDep> _result = new ArrayList<FieldsOptDep>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FieldsOptDep _item;
        _item = new FieldsOptDep();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.pId = _cursor.getInt(_cursorIndexOfPId);
        _item.fId = _cursor.getString(_cursorIndexOfFId);
        _item.optId = _cursor.getString(_cursorIndexOfOptId);
        _item.optNm = _cursor.getString(_cursorIndexOfOptNm);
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

/*
 * Implements FieldOptionsDao with Room for the FieldsOptions table. The insert, update and delete
 * statements are built once in the constructor and reused. Each write runs in its own transaction
 * and is committed only when setTransactionSuccessful is reached, so an exception rolls it back.
 * Reads bind their arguments into a RoomSQLiteQuery and pass it to the private query method, which
 * maps each row to a FieldsOptions and frees the cursor. Every method asserts that it is not
 * inside a suspending transaction, so calling it from one throws.
 */
package in.versionx.customfields.Database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import in.versionx.customfields.Model.FieldsOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Room-backed FieldOptionsDao over the FieldsOptions table, keyed by optionId.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FieldOptionsDao_Impl implements FieldOptionsDao {
  private final RoomDatabase __db;

  // INSERT OR REPLACE: a row whose key clashes with a stored one replaces it instead of failing.
  private final EntityInsertionAdapter<FieldsOptions> __insertionAdapterOfFieldsOptions;

  // Finds the row by optionId. OR REPLACE settles a clash with another row's unique key by
  // removing that row.
  private final EntityDeletionOrUpdateAdapter<FieldsOptions> __updateAdapterOfFieldsOptions;

  // Each shared statement is compiled once and handed out by acquire. Every acquire must be paired
  // with release so the statement can be used again.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByMod;

  public FieldOptionsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFieldsOptions = new EntityInsertionAdapter<FieldsOptions>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `FieldsOptions` (`fId`,`optionId`,`name`,`typ`,`mob`,`email`,`mod`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FieldsOptions value) {
        bindFieldsOptions(stmt, value);
      }
    };
    this.__updateAdapterOfFieldsOptions = new EntityDeletionOrUpdateAdapter<FieldsOptions>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `FieldsOptions` SET `fId` = ?,`optionId` = ?,`name` = ?,`typ` = ?,`mob` = ?,`email` = ?,`mod` = ? WHERE `optionId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FieldsOptions value) {
        bindFieldsOptions(stmt, value);
        // Position 8 is the WHERE key. A null optionId binds NULL, and `optionId` = NULL is never
        // true in SQL, so such an entity updates nothing.
        if (value.optionId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.optionId);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Wrapping both sides in commas matches whole ids in a comma list. For '7,12' the text
        // ',7,12,' contains ',7,' and ',12,' but not ',1,', so option 1 stays.
        final String _query = "Delete from FieldsOptions where (INSTR(',' || ? || ',', ',' || optionId || ',') > 0)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Delete from FieldsOptions";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByMod = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM FieldsOptions where `mod` = ?";
        return _query;
      }
    };
  }

  // Positions 1 to 7 in column order, shared by the insert and the update.
  private static void bindFieldsOptions(SupportSQLiteStatement stmt, FieldsOptions value) {
    // Each string column is bound as NULL explicitly when the field is null, instead of passing
    // null to bindString.
    if (value.fId == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.fId);
    }
    if (value.optionId == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.optionId);
    }
    if (value.name == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.name);
    }
    if (value.typ == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.typ);
    }
    if (value.mob == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.mob);
    }
    if (value.email == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.email);
    }
    if (value.mod == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, value.mod);
    }
  }

  @Override
  public void insertAll(final FieldsOptions... fieldsOptions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The statement runs once per entity. All entities share one transaction, so a failure
      // leaves none of them stored.
      __insertionAdapterOfFieldsOptions.insert(fieldsOptions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final FieldsOptions... fieldsOptions) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple returns the number of rows changed, summed over the entities; an entity
      // whose optionId matches no row adds 0.
      _total +=__updateAdapterOfFieldsOptions.handleMultiple(fieldsOptions);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String id) {
    executeDelete(__preparedStmtOfDelete, id);
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally, so it goes back
    // even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteByMod(final String module) {
    executeDelete(__preparedStmtOfDeleteByMod, module);
  }

  private void executeDelete(SharedSQLiteStatement statement, String arg) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = statement.acquire();
    // A null argument binds NULL, which makes both `mod` = ? and the INSTR test fail for every
    // row, so nothing is deleted.
    if (arg == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, arg);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      statement.release(_stmt);
    }
  }

  @Override
  public List<FieldsOptions> getItemId(final String optIds) {
    // The whole optIds string is bound as one value, so the IN list holds a single member and a
    // row's optionId must equal that string exactly.
    final String _sql = "SELECT * from FieldsOptions where optionId in (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (optIds == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, optIds);
    }
    return query(_statement);
  }

  @Override
  public List<FieldsOptions> getAll() {
    // Sorted by name using SQLite's default BINARY collation, which puts uppercase letters before
    // lowercase ones.
    final String _sql = "SELECT * from FieldsOptions order by `name`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return query(_statement);
  }

  @Override
  public List<FieldsOptions> getOptionsbyField(final String fId) {
    final String _sql = "SELECT * from FieldsOptions where fId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (fId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, fId);
    }
    return query(_statement);
  }

  @Override
  public List<FieldsOptions> getDependencyOptions(final String[] arr) {
    // One placeholder per array element.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * From FieldsOptions where optionId in (");
    final int _inputSize = arr.length;
    // An array of three ids gives 'in (?,?,?)', bound at positions 1 to 3. An empty array gives
    // 'in ()', which SQLite accepts and which matches no row.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    for (String _item : arr) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    return query(_statement);
  }

  // Runs a bound SELECT * and maps every row by column name.
  private List<FieldsOptions> query(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    // With maybeCopy false the live cursor is returned rather than a copy held in memory; null
    // means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by name once, before the loop. A missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfFId = CursorUtil.getColumnIndexOrThrow(_cursor, "fId");
      final int _cursorIndexOfOptionId = CursorUtil.getColumnIndexOrThrow(_cursor, "optionId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTyp = CursorUtil.getColumnIndexOrThrow(_cursor, "typ");
      final int _cursorIndexOfMob = CursorUtil.getColumnIndexOrThrow(_cursor, "mob");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfMod = CursorUtil.getColumnIndexOrThrow(_cursor, "mod");
      // The list is sized to the row count; no matching rows give an empty list, never null.
      final List<FieldsOptions> _result = new ArrayList<FieldsOptions>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FieldsOptions _item;
        _item = new FieldsOptions();
        _item.fId = _cursor.getString(_cursorIndexOfFId);
        _item.optionId = _cursor.getString(_cursorIndexOfOptionId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.typ = _cursor.getString(_cursorIndexOfTyp);
        _item.mob = _cursor.getString(_cursorIndexOfMob);
        _item.email = _cursor.getString(_cursorIndexOfEmail);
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

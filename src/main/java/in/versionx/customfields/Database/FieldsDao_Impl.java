/*
 * Stores and reads form-field records (the Fields model) in the SQLite table Fields through the
 * shared RoomDatabase handle. Each write (insert, update and the three deletes) opens its own
 * transaction on that handle, marks it successful only after the statement returns, and ends it in
 * a finally block. Each read binds its arguments into a pooled RoomSQLiteQuery, runs it with
 * DBUtil.query, resolves column indexes by name, and copies rows into new Fields objects, turning
 * stored 0/1 integers back into booleans. The insert adapter, the update adapter and all three
 * row-mapping loops use the same 32 columns in the same order, so a column change must be made in
 * the SQL text, the bind indexes and the cursor lookups together. Every method calls
 * assertNotSuspendingTransaction before it touches the database.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import in.versionx.customfields.Model.Fields;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements FieldsDao over a single RoomDatabase, holding one insertion adapter, one update
 * adapter and three reusable delete statements, all built once in the constructor and shared by
 * every call on this instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FieldsDao_Impl implements FieldsDao {
  // Shared database handle; every transaction, statement acquisition and query in this class goes
  // through it, so all methods see the same connection rules and transaction state.
  private final RoomDatabase db;

  // Writes rows with INSERT OR ABORT, so a constraint conflict fails the statement with an
  // exception instead of silently replacing or skipping the row.
  private final EntityInsertionAdapter<Fields> __insertionAdapterOfFields;

  // Writes every column of an existing row, locating that row by its fId value.
  private final EntityDeletionOrUpdateAdapter<Fields> __updateAdapterOfFields;

  // Reusable statement that deletes by the id column; callers must acquire it, bind, execute and
  // then release it so later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Reusable statement that deletes every row whose mod column equals a bound value.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByMod;

  // Reusable statement with no arguments that empties the whole table.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only stores the database and builds the adapter and statement objects with their SQL text; no
  // SQL runs until one of the DAO methods is called.
  public FieldsDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfFields = new EntityInsertionAdapter<Fields>(__db) {
      @Override
      public String createQuery() {
        // fId is passed through nullif(?, 0), so a Java default of 0 is written as NULL rather
        // than 0 and SQLite's own handling of that column applies, while any nonzero fId is stored
        // as given; the other 31 placeholders take bind indexes in the order the column list names
        // them.
        return "INSERT OR ABORT INTO `Fields` (`filePath`,`fieldId`,`dt`,`fId`,`id`,`name`,`qr`,`type`,`fieldGrp`,`lbl`,`modLbl`,`order`,`val`,`hide`,`reenter`,`required`,`depFids`,`dep`,`edt`,`srch`,`dsbl`,`resvd`,`cmt`,`img`,`pFid`,`mul`,`align`,`mod`,`scrn`,`formId`,`gridColumn`,`gridrows`) VALUES (?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Fields value) {
        // Each nullable String is bound with bindNull when it is null, because bindString expects
        // a non-null value; the same pattern repeats for every String column below.
        if (value.filePath == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.filePath);
        }
        if (value.fieldId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.fieldId);
        }
        if (value.dt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.dt);
        }
        // fId is a primitive and is bound as is; the nullif in the SQL is what turns a 0 here into
        // NULL.
        stmt.bindLong(4, value.fId);
        if (value.id == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.id);
        }
        if (value.name == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.name);
        }
        // Booleans have no SQLite type, so each one is stored as the integer 1 for true and 0 for
        // false; the read paths map any nonzero value back to true.
        final int _tmp;
        _tmp = value.qr ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.type == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.type);
        }
        if (value.fieldGrp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.fieldGrp);
        }
        if (value.lbl == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.lbl);
        }
        if (value.modLbl == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.modLbl);
        }
        // order is a primitive int bound as a long; the read methods sort on this column.
        stmt.bindLong(12, value.order);
        if (value.val == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.val);
        }
        final int _tmp_1;
        _tmp_1 = value.hide ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.reenter ? 1 : 0;
        stmt.bindLong(15, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.required ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
        if (value.depFids == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.depFids);
        }
        final int _tmp_4;
        _tmp_4 = value.dep ? 1 : 0;
        stmt.bindLong(18, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.edt ? 1 : 0;
        stmt.bindLong(19, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.srch ? 1 : 0;
        stmt.bindLong(20, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.dsbl ? 1 : 0;
        stmt.bindLong(21, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.resvd ? 1 : 0;
        stmt.bindLong(22, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.cmt ? 1 : 0;
        stmt.bindLong(23, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.img ? 1 : 0;
        stmt.bindLong(24, _tmp_10);
        if (value.pFid == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.pFid);
        }
        final int _tmp_11;
        // The Java field isMulti is written to the column named mul, so renaming either side means
        // updating this index and the "mul" lookup in the read methods.
        _tmp_11 = value.isMulti ? 1 : 0;
        stmt.bindLong(26, _tmp_11);
        if (value.align == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.align);
        }
        if (value.mod == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.mod);
        }
        // The Java field screen is stored in the column scrn, the column that getScreenCount and
        // getFieldsByScreen filter and count on.
        stmt.bindLong(29, value.screen);
        if (value.formId == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.formId);
        }
        if (value.gridColumn == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.gridColumn);
        }
        // gridrows takes index 32, the last placeholder; adding a column means appending a
        // placeholder in the SQL and shifting nothing before it.
        stmt.bindLong(32, value.gridrows);
      }
    };
    this.__updateAdapterOfFields = new EntityDeletionOrUpdateAdapter<Fields>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR REPLACE sets all 32 columns from the object, and if the new values break a
        // uniqueness constraint the conflicting other row is removed instead of the update
        // failing; the 33rd placeholder in the WHERE clause picks the row by fId.
        return "UPDATE OR REPLACE `Fields` SET `filePath` = ?,`fieldId` = ?,`dt` = ?,`fId` = ?,`id` = ?,`name` = ?,`qr` = ?,`type` = ?,`fieldGrp` = ?,`lbl` = ?,`modLbl` = ?,`order` = ?,`val` = ?,`hide` = ?,`reenter` = ?,`required` = ?,`depFids` = ?,`dep` = ?,`edt` = ?,`srch` = ?,`dsbl` = ?,`resvd` = ?,`cmt` = ?,`img` = ?,`pFid` = ?,`mul` = ?,`align` = ?,`mod` = ?,`scrn` = ?,`formId` = ?,`gridColumn` = ?,`gridrows` = ? WHERE `fId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Fields value) {
        // Binds the same 32 SET values at the same indexes as the insert adapter, using the same
        // null handling for String columns.
        if (value.filePath == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.filePath);
        }
        if (value.fieldId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.fieldId);
        }
        if (value.dt == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.dt);
        }
        // Unlike the insert, there is no nullif here, so the SET value of fId is exactly the WHERE
        // value bound at index 33 and the key of the matched row is rewritten with itself.
        stmt.bindLong(4, value.fId);
        if (value.id == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.id);
        }
        if (value.name == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.name);
        }
        final int _tmp;
        _tmp = value.qr ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.type == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.type);
        }
        if (value.fieldGrp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.fieldGrp);
        }
        if (value.lbl == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.lbl);
        }
        if (value.modLbl == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.modLbl);
        }
        stmt.bindLong(12, value.order);
        if (value.val == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.val);
        }
        final int _tmp_1;
        _tmp_1 = value.hide ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.reenter ? 1 : 0;
        stmt.bindLong(15, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.required ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
        if (value.depFids == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.depFids);
        }
        final int _tmp_4;
        _tmp_4 = value.dep ? 1 : 0;
        stmt.bindLong(18, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.edt ? 1 : 0;
        stmt.bindLong(19, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.srch ? 1 : 0;
        stmt.bindLong(20, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.dsbl ? 1 : 0;
        stmt.bindLong(21, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.resvd ? 1 : 0;
        stmt.bindLong(22, _tmp_8);
        final int _tmp_9;
        _tmp_9 = value.cmt ? 1 : 0;
        stmt.bindLong(23, _tmp_9);
        final int _tmp_10;
        _tmp_10 = value.img ? 1 : 0;
        stmt.bindLong(24, _tmp_10);
        if (value.pFid == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.pFid);
        }
        final int _tmp_11;
        _tmp_11 = value.isMulti ? 1 : 0;
        stmt.bindLong(26, _tmp_11);
        if (value.align == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.align);
        }
        if (value.mod == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.mod);
        }
        stmt.bindLong(29, value.screen);
        if (value.formId == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.formId);
        }
        if (value.gridColumn == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.gridColumn);
        }
        stmt.bindLong(32, value.gridrows);
        // fId at index 33 selects the row to change; an object whose fId matches no stored row
        // updates nothing and raises no error.
        stmt.bindLong(33, value.fId);
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on the id String column, not on fId; a null argument binds NULL, and since id =
        // NULL is never true in SQL, nothing is deleted in that case.
        final String _query = "DELETE  FROM Fields WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByMod = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row sharing one mod value; as with delete, binding NULL matches no rows.
        final String _query = "DELETE  FROM Fields WHERE `mod` = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row of the table is removed in one statement.
        final String _query = "DELETE  FROM Fields";
        return _query;
      }
    };
  }

  // All items are inserted inside one transaction, so if any row aborts on a conflict the
  // exception skips setTransactionSuccessful and endTransaction rolls back the rows already
  // inserted in this call; an empty array commits an empty transaction.
  @Override
  public void insertAll(final Fields... items) {
    // Throws if called from inside a suspending transaction, where this blocking call could run on
    // the wrong connection.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      __insertionAdapterOfFields.insert(items);
      // Reached only when every insert returned normally; endTransaction in the finally block then
      // commits, otherwise it rolls back.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // Runs the UPDATE once per item inside one transaction; the count of changed rows from
  // handleMultiple is dropped, so callers cannot tell whether any fId matched.
  @Override
  public void update(final Fields... items) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // If one item fails mid-batch, the exception skips the success mark and the earlier updates
      // in this call are rolled back too.
      __updateAdapterOfFields.handleMultiple(items);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // Binds the argument before opening the transaction, then runs the delete inside it; the number
  // of deleted rows is not reported.
  @Override
  public void delete(final String id_) {
    db.assertNotSuspendingTransaction();
    // acquire hands out the statement shared through __preparedStmtOfDelete; it must be released
    // after use or later calls cannot reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    if (id_ == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, id_);
    }
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      // Release follows endTransaction in the finally block, so the shared statement is returned
      // even when the delete throws.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Same acquire, bind, transact and release sequence as delete, but keyed on the mod column,
  // removing all rows of that module at once.
  @Override
  public void deleteByMod(final String mod) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMod.acquire();
    if (mod == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, mod);
    }
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      // Returned in finally so a failed delete still frees the shared statement for the next
      // caller.
      __preparedStmtOfDeleteByMod.release(_stmt);
    }
  }

  // Needs no binding since the statement has no placeholders; still runs in its own transaction so
  // a failure leaves the table unchanged.
  @Override
  public void deleteAll() {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Returns every row whose mod equals the argument, sorted by order from low to high; rows with
  // equal order come back in no promised sequence, and a null mod returns an empty list because
  // mod = NULL never matches.
  @Override
  public List<Fields> getAll(final String mod) {
    final String _sql = "SELECT * FROM Fields Where `mod` =? ORDER BY `order` ASC";
    // Takes a pooled query object sized for one argument; it is handed back with release in the
    // finally block once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mod == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mod);
    }
    db.assertNotSuspendingTransaction();
    // The false argument asks DBUtil.query not to copy the cursor into memory first, and null
    // means no cancellation signal is used.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column positions are resolved once by name before the loop and reused for every row; a
      // missing column throws here, so a schema without one of these 32 names fails at once rather
      // than returning partial objects.
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfFieldId = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldId");
      final int _cursorIndexOfDt = CursorUtil.getColumnIndexOrThrow(_cursor, "dt");
      final int _cursorIndexOfFId = CursorUtil.getColumnIndexOrThrow(_cursor, "fId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfQr = CursorUtil.getColumnIndexOrThrow(_cursor, "qr");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfFieldGrp = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldGrp");
      final int _cursorIndexOfLbl = CursorUtil.getColumnIndexOrThrow(_cursor, "lbl");
      final int _cursorIndexOfModLbl = CursorUtil.getColumnIndexOrThrow(_cursor, "modLbl");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
      final int _cursorIndexOfVal = CursorUtil.getColumnIndexOrThrow(_cursor, "val");
      final int _cursorIndexOfHide = CursorUtil.getColumnIndexOrThrow(_cursor, "hide");
      final int _cursorIndexOfReenter = CursorUtil.getColumnIndexOrThrow(_cursor, "reenter");
      final int _cursorIndexOfRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "required");
      final int _cursorIndexOfDepFids = CursorUtil.getColumnIndexOrThrow(_cursor, "depFids");
      final int _cursorIndexOfDep = CursorUtil.getColumnIndexOrThrow(_cursor, "dep");
      final int _cursorIndexOfEdt = CursorUtil.getColumnIndexOrThrow(_cursor, "edt");
      final int _cursorIndexOfSrch = CursorUtil.getColumnIndexOrThrow(_cursor, "srch");
      final int _cursorIndexOfDsbl = CursorUtil.getColumnIndexOrThrow(_cursor, "dsbl");
      final int _cursorIndexOfResvd = CursorUtil.getColumnIndexOrThrow(_cursor, "resvd");
      final int _cursorIndexOfCmt = CursorUtil.getColumnIndexOrThrow(_cursor, "cmt");
      final int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
      final int _cursorIndexOfPFid = CursorUtil.getColumnIndexOrThrow(_cursor, "pFid");
      final int _cursorIndexOfIsMulti = CursorUtil.getColumnIndexOrThrow(_cursor, "mul");
      final int _cursorIndexOfAlign = CursorUtil.getColumnIndexOrThrow(_cursor, "align");
      final int _cursorIndexOfMod = CursorUtil.getColumnIndexOrThrow(_cursor, "mod");
      final int _cursorIndexOfScreen = CursorUtil.getColumnIndexOrThrow(_cursor, "scrn");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "formId");
      final int _cursorIndexOfGridColumn = CursorUtil.getColumnIndexOrThrow(_cursor, "gridColumn");
      final int _cursorIndexOfGridrows = CursorUtil.getColumnIndexOrThrow(_cursor, "gridrows");
      // The list capacity comes from the row count; with no matching rows the loop never runs and
      // an empty list, never null, is returned.
      final List<Fields> _result = new ArrayList<Fields>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Fields _item;
        _item = new Fields();
        _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.fieldId = _cursor.getString(_cursorIndexOfFieldId);
        _item.dt = _cursor.getString(_cursorIndexOfDt);
        _item.fId = _cursor.getInt(_cursorIndexOfFId);
        _item.id = _cursor.getString(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfQr);
        // Maps the stored integer back to a boolean: 1 gives true and 0 gives false, as do the
        // other boolean columns below.
        _item.qr = _tmp != 0;
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.fieldGrp = _cursor.getString(_cursorIndexOfFieldGrp);
        _item.lbl = _cursor.getString(_cursorIndexOfLbl);
        _item.modLbl = _cursor.getString(_cursorIndexOfModLbl);
        _item.order = _cursor.getInt(_cursorIndexOfOrder);
        _item.val = _cursor.getString(_cursorIndexOfVal);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHide);
        _item.hide = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfReenter);
        _item.reenter = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfRequired);
        _item.required = _tmp_3 != 0;
        _item.depFids = _cursor.getString(_cursorIndexOfDepFids);
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfDep);
        _item.dep = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfEdt);
        _item.edt = _tmp_5 != 0;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfSrch);
        _item.srch = _tmp_6 != 0;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfDsbl);
        _item.dsbl = _tmp_7 != 0;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfResvd);
        _item.resvd = _tmp_8 != 0;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfCmt);
        _item.cmt = _tmp_9 != 0;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfImg);
        _item.img = _tmp_10 != 0;
        _item.pFid = _cursor.getString(_cursorIndexOfPFid);
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfIsMulti);
        // Reads the mul column into isMulti, the reverse of index 26 in the write adapters.
        _item.isMulti = _tmp_11 != 0;
        _item.align = _cursor.getString(_cursorIndexOfAlign);
        _item.mod = _cursor.getString(_cursorIndexOfMod);
        // Reads the scrn column into screen, the reverse of index 29 in the write adapters.
        _item.screen = _cursor.getInt(_cursorIndexOfScreen);
        _item.formId = _cursor.getString(_cursorIndexOfFormId);
        _item.gridColumn = _cursor.getString(_cursorIndexOfGridColumn);
        _item.gridrows = _cursor.getInt(_cursorIndexOfGridrows);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor before releasing the pooled query, and both run even if mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row matching both id and mod as a list, since nothing here limits the result to
  // one row; there is no ORDER BY, so row order is whatever SQLite returns, and a null in either
  // argument yields an empty list.
  @Override
  public List<Fields> getFieldById(final String id, final String mod) {
    final String _sql = "SELECT * FROM Fields WHERE id = ? AND `mod`= ?";
    // Pooled query sized for two arguments; index 1 takes id and index 2 takes mod, following the
    // placeholder order in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    _argIndex = 2;
    if (mod == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mod);
    }
    db.assertNotSuspendingTransaction();
    // Same non-copying cursor and no cancellation signal as getAll.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Same by-name index lookup as getAll, so the mapping here must stay in step with the other
      // read methods and the write adapters.
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfFieldId = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldId");
      final int _cursorIndexOfDt = CursorUtil.getColumnIndexOrThrow(_cursor, "dt");
      final int _cursorIndexOfFId = CursorUtil.getColumnIndexOrThrow(_cursor, "fId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfQr = CursorUtil.getColumnIndexOrThrow(_cursor, "qr");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfFieldGrp = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldGrp");
      final int _cursorIndexOfLbl = CursorUtil.getColumnIndexOrThrow(_cursor, "lbl");
      final int _cursorIndexOfModLbl = CursorUtil.getColumnIndexOrThrow(_cursor, "modLbl");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
      final int _cursorIndexOfVal = CursorUtil.getColumnIndexOrThrow(_cursor, "val");
      final int _cursorIndexOfHide = CursorUtil.getColumnIndexOrThrow(_cursor, "hide");
      final int _cursorIndexOfReenter = CursorUtil.getColumnIndexOrThrow(_cursor, "reenter");
      final int _cursorIndexOfRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "required");
      final int _cursorIndexOfDepFids = CursorUtil.getColumnIndexOrThrow(_cursor, "depFids");
      final int _cursorIndexOfDep = CursorUtil.getColumnIndexOrThrow(_cursor, "dep");
      final int _cursorIndexOfEdt = CursorUtil.getColumnIndexOrThrow(_cursor, "edt");
      final int _cursorIndexOfSrch = CursorUtil.getColumnIndexOrThrow(_cursor, "srch");
      final int _cursorIndexOfDsbl = CursorUtil.getColumnIndexOrThrow(_cursor, "dsbl");
      final int _cursorIndexOfResvd = CursorUtil.getColumnIndexOrThrow(_cursor, "resvd");
      final int _cursorIndexOfCmt = CursorUtil.getColumnIndexOrThrow(_cursor, "cmt");
      final int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
      final int _cursorIndexOfPFid = CursorUtil.getColumnIndexOrThrow(_cursor, "pFid");
      final int _cursorIndexOfIsMulti = CursorUtil.getColumnIndexOrThrow(_cursor, "mul");
      final int _cursorIndexOfAlign = CursorUtil.getColumnIndexOrThrow(_cursor, "align");
      final int _cursorIndexOfMod = CursorUtil.getColumnIndexOrThrow(_cursor, "mod");
      final int _cursorIndexOfScreen = CursorUtil.getColumnIndexOrThrow(_cursor, "scrn");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "formId");
      final int _cursorIndexOfGridColumn = CursorUtil.getColumnIndexOrThrow(_cursor, "gridColumn");
      final int _cursorIndexOfGridrows = CursorUtil.getColumnIndexOrThrow(_cursor, "gridrows");
      // No match leaves the list empty; a caller expecting one field should check the size before
      // taking the first element.
      final List<Fields> _result = new ArrayList<Fields>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Fields _item;
        _item = new Fields();
        _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.fieldId = _cursor.getString(_cursorIndexOfFieldId);
        _item.dt = _cursor.getString(_cursorIndexOfDt);
        _item.fId = _cursor.getInt(_cursorIndexOfFId);
        _item.id = _cursor.getString(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfQr);
        _item.qr = _tmp != 0;
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.fieldGrp = _cursor.getString(_cursorIndexOfFieldGrp);
        _item.lbl = _cursor.getString(_cursorIndexOfLbl);
        _item.modLbl = _cursor.getString(_cursorIndexOfModLbl);
        _item.order = _cursor.getInt(_cursorIndexOfOrder);
        _item.val = _cursor.getString(_cursorIndexOfVal);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHide);
        _item.hide = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfReenter);
        _item.reenter = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfRequired);
        _item.required = _tmp_3 != 0;
        _item.depFids = _cursor.getString(_cursorIndexOfDepFids);
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfDep);
        _item.dep = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfEdt);
        _item.edt = _tmp_5 != 0;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfSrch);
        _item.srch = _tmp_6 != 0;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfDsbl);
        _item.dsbl = _tmp_7 != 0;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfResvd);
        _item.resvd = _tmp_8 != 0;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfCmt);
        _item.cmt = _tmp_9 != 0;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfImg);
        _item.img = _tmp_10 != 0;
        _item.pFid = _cursor.getString(_cursorIndexOfPFid);
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfIsMulti);
        _item.isMulti = _tmp_11 != 0;
        _item.align = _cursor.getString(_cursorIndexOfAlign);
        _item.mod = _cursor.getString(_cursorIndexOfMod);
        _item.screen = _cursor.getInt(_cursorIndexOfScreen);
        _item.formId = _cursor.getString(_cursorIndexOfFormId);
        _item.gridColumn = _cursor.getString(_cursorIndexOfGridColumn);
        _item.gridrows = _cursor.getInt(_cursorIndexOfGridrows);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor closed and query released in finally, as in the other reads.
      _cursor.close();
      _statement.release();
    }
  }

  // Counts how many distinct scrn values exist among the rows of one mod; for example rows with
  // scrn 1, 1 and 2 give 2, and a mod with no rows gives 0.
  @Override
  public Integer getScreenCount(final String mod) {
    final String _sql = "SELECT COUNT(DISTINCT `scrn`) FROM Fields Where `mod` =?";
    // One argument slot for mod; a null mod binds NULL and so matches no rows.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mod == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mod);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final Integer _result;
      // COUNT always produces exactly one row, so with ordinary results this branch runs and
      // returns a number; null comes back only if no row is read or the value is NULL.
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        // Checks for NULL before getInt so that an absent value stays null in the Integer result
        // instead of turning into 0.
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows of one mod that belong to one screen, sorted by order ascending; for example
  // screen 2 yields only rows stored with scrn 2, and a screen number never written yields an
  // empty list.
  @Override
  public List<Fields> getFieldsByScreen(final String mod, final int screen) {
    final String _sql = "SELECT * FROM Fields Where `mod` =? AND `scrn` = ? ORDER BY `order` ASC";
    // Two argument slots: mod at index 1, then the screen number at index 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (mod == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mod);
    }
    _argIndex = 2;
    // The int screen is widened to a long for binding, so every int value binds exactly and is
    // compared against the scrn column.
    _statement.bindLong(_argIndex, screen);
    db.assertNotSuspendingTransaction();
    // Same cursor options as the other list queries.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Same 32 by-name lookups as getAll and getFieldById; any column rename must be reflected
      // here too.
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfFieldId = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldId");
      final int _cursorIndexOfDt = CursorUtil.getColumnIndexOrThrow(_cursor, "dt");
      final int _cursorIndexOfFId = CursorUtil.getColumnIndexOrThrow(_cursor, "fId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfQr = CursorUtil.getColumnIndexOrThrow(_cursor, "qr");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfFieldGrp = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldGrp");
      final int _cursorIndexOfLbl = CursorUtil.getColumnIndexOrThrow(_cursor, "lbl");
      final int _cursorIndexOfModLbl = CursorUtil.getColumnIndexOrThrow(_cursor, "modLbl");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
      final int _cursorIndexOfVal = CursorUtil.getColumnIndexOrThrow(_cursor, "val");
      final int _cursorIndexOfHide = CursorUtil.getColumnIndexOrThrow(_cursor, "hide");
      final int _cursorIndexOfReenter = CursorUtil.getColumnIndexOrThrow(_cursor, "reenter");
      final int _cursorIndexOfRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "required");
      final int _cursorIndexOfDepFids = CursorUtil.getColumnIndexOrThrow(_cursor, "depFids");
      final int _cursorIndexOfDep = CursorUtil.getColumnIndexOrThrow(_cursor, "dep");
      final int _cursorIndexOfEdt = CursorUtil.getColumnIndexOrThrow(_cursor, "edt");
      final int _cursorIndexOfSrch = CursorUtil.getColumnIndexOrThrow(_cursor, "srch");
      final int _cursorIndexOfDsbl = CursorUtil.getColumnIndexOrThrow(_cursor, "dsbl");
      final int _cursorIndexOfResvd = CursorUtil.getColumnIndexOrThrow(_cursor, "resvd");
      final int _cursorIndexOfCmt = CursorUtil.getColumnIndexOrThrow(_cursor, "cmt");
      final int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
      final int _cursorIndexOfPFid = CursorUtil.getColumnIndexOrThrow(_cursor, "pFid");
      final int _cursorIndexOfIsMulti = CursorUtil.getColumnIndexOrThrow(_cursor, "mul");
      final int _cursorIndexOfAlign = CursorUtil.getColumnIndexOrThrow(_cursor, "align");
      final int _cursorIndexOfMod = CursorUtil.getColumnIndexOrThrow(_cursor, "mod");
      final int _cursorIndexOfScreen = CursorUtil.getColumnIndexOrThrow(_cursor, "scrn");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "formId");
      final int _cursorIndexOfGridColumn = CursorUtil.getColumnIndexOrThrow(_cursor, "gridColumn");
      final int _cursorIndexOfGridrows = CursorUtil.getColumnIndexOrThrow(_cursor, "gridrows");
      // Capacity from the row count; zero matching rows gives an empty list.
      final List<Fields> _result = new ArrayList<Fields>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Fields _item;
        _item = new Fields();
        _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.fieldId = _cursor.getString(_cursorIndexOfFieldId);
        _item.dt = _cursor.getString(_cursorIndexOfDt);
        _item.fId = _cursor.getInt(_cursorIndexOfFId);
        _item.id = _cursor.getString(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfQr);
        _item.qr = _tmp != 0;
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.fieldGrp = _cursor.getString(_cursorIndexOfFieldGrp);
        _item.lbl = _cursor.getString(_cursorIndexOfLbl);
        _item.modLbl = _cursor.getString(_cursorIndexOfModLbl);
        _item.order = _cursor.getInt(_cursorIndexOfOrder);
        _item.val = _cursor.getString(_cursorIndexOfVal);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHide);
        _item.hide = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfReenter);
        _item.reenter = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfRequired);
        _item.required = _tmp_3 != 0;
        _item.depFids = _cursor.getString(_cursorIndexOfDepFids);
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfDep);
        _item.dep = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfEdt);
        _item.edt = _tmp_5 != 0;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfSrch);
        _item.srch = _tmp_6 != 0;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfDsbl);
        _item.dsbl = _tmp_7 != 0;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfResvd);
        _item.resvd = _tmp_8 != 0;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfCmt);
        _item.cmt = _tmp_9 != 0;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfImg);
        _item.img = _tmp_10 != 0;
        _item.pFid = _cursor.getString(_cursorIndexOfPFid);
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfIsMulti);
        // Reads mul into isMulti, mirroring the write adapters.
        _item.isMulti = _tmp_11 != 0;
        _item.align = _cursor.getString(_cursorIndexOfAlign);
        _item.mod = _cursor.getString(_cursorIndexOfMod);
        // Reads scrn back into screen, which will equal the requested screen for every row in this
        // result because of the WHERE clause.
        _item.screen = _cursor.getInt(_cursorIndexOfScreen);
        _item.formId = _cursor.getString(_cursorIndexOfFormId);
        _item.gridColumn = _cursor.getString(_cursorIndexOfGridColumn);
        _item.gridrows = _cursor.getInt(_cursorIndexOfGridrows);
        _result.add(_item);
      }
      // The list belongs to the caller; the cursor and pooled query are freed in the finally block
      // that follows.
      return _result;
    } finally {
      // Closing the cursor first and then releasing the statement matches the order used by every
      // other read in this class.
      _cursor.close();
      _statement.release();
    }
  }
}

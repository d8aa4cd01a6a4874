/*
 * Concrete Room database behind AppDatabase: it creates, drops and checks the five entity tables,
 * builds the SQLite open helper, registers the tables with an invalidation tracker and hands out
 * one lazily created DAO per type. RoomOpenHelper drives the open path: createAllTables on a fresh
 * file, then onCreate callbacks, schema validation of an existing file, and onOpen, which stores
 * the live database and starts invalidation tracking. DAOs share this instance and its open
 * helper, so the table names and column lists here must stay in step with the entity classes and
 * the DAO queries.
 */
package in.versionx.customfields.Database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO field is volatile so the double-checked locking in its accessor publishes a fully
  // built DAO to other threads; each stays null until its accessor is first called.
  private volatile FieldsDao _fieldsDao;

  private volatile FieldOptionsDao _fieldOptionsDao;

  private volatile ScreenDao _screenDao;

  private volatile FieldsOptDepDao _fieldsOptDepDao;

  private volatile LanguageDao _languageDao;

  // Wraps the schema delegate in a RoomOpenHelper callback and builds the platform helper from the
  // supplied configuration's factory, context and database name.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version passed to the delegate must equal the version in the @Database annotation; a
    // mismatch with the file on disk sends Room down its migration path.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only fId is an auto-incremented integer key; id is a separate NOT NULL text column, and
        // every Java primitive field (int or boolean) maps to an INTEGER NOT NULL column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Fields` (`filePath` TEXT, `fieldId` TEXT, `dt` TEXT, `fId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT NOT NULL, `name` TEXT, `qr` INTEGER NOT NULL, `type` TEXT, `fieldGrp` TEXT, `lbl` TEXT, `modLbl` TEXT, `order` INTEGER NOT NULL, `val` TEXT, `hide` INTEGER NOT NULL, `reenter` INTEGER NOT NULL, `required` INTEGER NOT NULL, `depFids` TEXT, `dep` INTEGER NOT NULL, `edt` INTEGER NOT NULL, `srch` INTEGER NOT NULL, `dsbl` INTEGER NOT NULL, `resvd` INTEGER NOT NULL, `cmt` INTEGER NOT NULL, `img` INTEGER NOT NULL, `pFid` TEXT, `mul` INTEGER NOT NULL, `align` TEXT, `mod` TEXT, `scrn` INTEGER NOT NULL, `formId` TEXT, `gridColumn` TEXT, `gridrows` INTEGER NOT NULL)");
        // Options are keyed by the text optionId, so inserting an option with an existing optionId
        // collides on the primary key rather than adding a row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FieldsOptions` (`fId` TEXT, `optionId` TEXT NOT NULL, `name` TEXT, `typ` TEXT, `mob` TEXT, `email` TEXT, `mod` TEXT, PRIMARY KEY(`optionId`))");
        // Dependency rows use a caller-supplied integer id as the key, since AUTOINCREMENT is not
        // declared.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FieldsOptDep` (`id` INTEGER NOT NULL, `pId` INTEGER NOT NULL, `fId` TEXT, `optId` TEXT, `optNm` TEXT, `mod` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Screen` (`id` INTEGER NOT NULL, `title` TEXT, `formId` TEXT, `order` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Language rows get an auto-incremented id, and both langId and fId are mandatory text
        // columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Language` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `langId` TEXT NOT NULL, `fId` TEXT NOT NULL, `val` TEXT, `order` INTEGER NOT NULL, `mod` TEXT)");
        // Room keeps a single row with id 42 in this bookkeeping table and compares its stored
        // hash with the hash handed to RoomOpenHelper when the file is opened, to detect a schema
        // that changed without a version bump.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '715f5643d15a09fc8ba3a14a8e985e49')");
      }

      // Drops every entity table, as Room does for a destructive migration, then notifies
      // registered callbacks after the tables are gone.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Fields`");
        _db.execSQL("DROP TABLE IF EXISTS `FieldsOptions`");
        _db.execSQL("DROP TABLE IF EXISTS `FieldsOptDep`");
        _db.execSQL("DROP TABLE IF EXISTS `Screen`");
        _db.execSQL("DROP TABLE IF EXISTS `Language`");
        // mCallbacks is null when no callback was added to the database builder, so each loop is
        // guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs only after createAllTables on a newly created file, letting callbacks seed or adjust
      // the fresh schema.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // The order matters: mDatabase must be set before invalidation tracking is initialised on
      // this connection, and user callbacks run last so they see a fully usable database.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Called before any migration runs, so sync triggers are removed while tables may be
      // altered.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Rebuilds the expected shape of each table and compares it with what TableInfo.read finds
      // in the file, stopping at the first mismatch; a false result makes Room fail the open and
      // report the message.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Initial capacity 32 matches the 32 columns declared for Fields.
        final HashMap<String, TableInfo.Column> _columnsFields = new HashMap<String, TableInfo.Column>(32);
        _columnsFields.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("fieldId", new TableInfo.Column("fieldId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("dt", new TableInfo.Column("dt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Column arguments are name, type affinity, NOT NULL flag, primary-key position (0 means
        // not in the key, 1 the first key column), default value and origin; so fId here is an
        // INTEGER, NOT NULL, sole primary-key column, matching the CREATE statement.
        _columnsFields.put("fId", new TableInfo.Column("fId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("id", new TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("qr", new TableInfo.Column("qr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("fieldGrp", new TableInfo.Column("fieldGrp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("lbl", new TableInfo.Column("lbl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("modLbl", new TableInfo.Column("modLbl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("order", new TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("val", new TableInfo.Column("val", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("hide", new TableInfo.Column("hide", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("reenter", new TableInfo.Column("reenter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("required", new TableInfo.Column("required", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("depFids", new TableInfo.Column("depFids", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("dep", new TableInfo.Column("dep", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("edt", new TableInfo.Column("edt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("srch", new TableInfo.Column("srch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("dsbl", new TableInfo.Column("dsbl", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("resvd", new TableInfo.Column("resvd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("cmt", new TableInfo.Column("cmt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("img", new TableInfo.Column("img", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("pFid", new TableInfo.Column("pFid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("mul", new TableInfo.Column("mul", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("align", new TableInfo.Column("align", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("mod", new TableInfo.Column("mod", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("scrn", new TableInfo.Column("scrn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("formId", new TableInfo.Column("formId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("gridColumn", new TableInfo.Column("gridColumn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFields.put("gridrows", new TableInfo.Column("gridrows", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indices are declared for any table, so all the sets are empty and any
        // index added to the file by hand would fail validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysFields = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFields = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFields = new TableInfo("Fields", _columnsFields, _foreignKeysFields, _indicesFields);
        final TableInfo _existingFields = TableInfo.read(_db, "Fields");
        // Equality covers column names, types, nullability and key positions; for example an
        // existing Fields table whose order column allowed NULL would fail here.
        if (! _infoFields.equals(_existingFields)) {
          return new RoomOpenHelper.ValidationResult(false, "Fields(in.versionx.customfields.Model.Fields).\n"
                  + " Expected:\n" + _infoFields + "\n"
                  + " Found:\n" + _existingFields);
        }
        final HashMap<String, TableInfo.Column> _columnsFieldsOptions = new HashMap<String, TableInfo.Column>(7);
        _columnsFieldsOptions.put("fId", new TableInfo.Column("fId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // optionId is the only NOT NULL column in FieldsOptions and holds key position 1.
        _columnsFieldsOptions.put("optionId", new TableInfo.Column("optionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFieldsOptions.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFieldsOptions.put("typ", new TableInfo.Column("typ", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFieldsOptions.put("mob", new TableInfo.Column("mob", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFieldsOptions.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFieldsOptions.put("mod", new TableInfo.Column("mod", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFieldsOptions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFieldsOptions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFieldsOptions = new TableInfo("FieldsOptions", _columnsFieldsOptions, _foreignKeysFieldsOptions, _indicesFieldsOptions);
        final TableInfo _existingFieldsOptions = TableInfo.read(_db, "FieldsOptions");
        if (! _infoFieldsOptions.equals(_existingFieldsOptions)) {
          return new RoomOpenHelper.ValidationResult(false, "FieldsOptions(in.versionx.customfields.Model.FieldsOptions).\n"
                  + " Expected:\n" + _infoFieldsOptions + "\n"
                  + " Found:\n" + _existingFieldsOptions);
        }
        final HashMap<String, TableInfo.Column> _columnsFieldsOptDep = new HashMap<String, TableInfo.Column>(6);
        _columnsFieldsOptDep.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFieldsOptDep.put("pId", new TableInfo.Column("pId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFieldsOptDep.put("fId", new TableInfo.Column("fId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFieldsOptDep.put("optId", new TableInfo.Column("optId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFieldsOptDep.put("optNm", new TableInfo.Column("optNm", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFieldsOptDep.put("mod", new TableInfo.Column("mod", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFieldsOptDep = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFieldsOptDep = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFieldsOptDep = new TableInfo("FieldsOptDep", _columnsFieldsOptDep, _foreignKeysFieldsOptDep, _indicesFieldsOptDep);
        final TableInfo _existingFieldsOptDep = TableInfo.read(_db, "FieldsOptDep");
        if (! _infoFieldsOptDep.equals(_existingFieldsOptDep)) {
          return new RoomOpenHelper.ValidationResult(false, "FieldsOptDep(in.versionx.customfields.Model.FieldsOptDep).\n"
                  + " Expected:\n" + _infoFieldsOptDep + "\n"
                  + " Found:\n" + _existingFieldsOptDep);
        }
        final HashMap<String, TableInfo.Column> _columnsScreen = new HashMap<String, TableInfo.Column>(4);
        _columnsScreen.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreen.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreen.put("formId", new TableInfo.Column("formId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScreen.put("order", new TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScreen = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScreen = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScreen = new TableInfo("Screen", _columnsScreen, _foreignKeysScreen, _indicesScreen);
        final TableInfo _existingScreen = TableInfo.read(_db, "Screen");
        if (! _infoScreen.equals(_existingScreen)) {
          return new RoomOpenHelper.ValidationResult(false, "Screen(in.versionx.customfields.Model.Screen).\n"
                  + " Expected:\n" + _infoScreen + "\n"
                  + " Found:\n" + _existingScreen);
        }
        final HashMap<String, TableInfo.Column> _columnsLanguage = new HashMap<String, TableInfo.Column>(6);
        // In Language, id is the key while langId and fId are checked as NOT NULL non-key columns;
        // val and mod may be NULL.
        _columnsLanguage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLanguage.put("langId", new TableInfo.Column("langId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLanguage.put("fId", new TableInfo.Column("fId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLanguage.put("val", new TableInfo.Column("val", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLanguage.put("order", new TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLanguage.put("mod", new TableInfo.Column("mod", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLanguage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLanguage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLanguage = new TableInfo("Language", _columnsLanguage, _foreignKeysLanguage, _indicesLanguage);
        final TableInfo _existingLanguage = TableInfo.read(_db, "Language");
        if (! _infoLanguage.equals(_existingLanguage)) {
          return new RoomOpenHelper.ValidationResult(false, "Language(in.versionx.customfields.Model.Language).\n"
                  + " Expected:\n" + _infoLanguage + "\n"
                  + " Found:\n" + _existingLanguage);
        }
        // Reached only when all five tables match, which lets Room finish opening the file.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "715f5643d15a09fc8ba3a14a8e985e49", "0d9c71a8a5c604614613b2b11f7b676c");
    // Database name and callback come from the builder configuration; the helper itself is
    // produced by whatever factory that configuration carries.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the five tables so that writes through this database notify observers of those tables;
  // there are no FTS shadow tables or views to map.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Fields","FieldsOptions","FieldsOptDep","Screen","Language");
  }

  @Override
  public void clearAllTables() {
    // Room throws here when this runs on the main thread, since the deletes block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes run in one transaction, so either every table is emptied or, on failure,
      // none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Fields`");
      _db.execSQL("DELETE FROM `FieldsOptions`");
      _db.execSQL("DELETE FROM `FieldsOptDep`");
      _db.execSQL("DELETE FROM `Screen`");
      _db.execSQL("DELETE FROM `Language`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if a delete threw: the transaction is closed first, then a full WAL checkpoint
      // writes pending pages into the main file.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so the file is only compacted once no
      // enclosing transaction is still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked locking: the unsynchronised read serves the common case, and the second null
  // check inside the lock stops two threads that both saw null from building two DAOs.
  @Override
  public FieldsDao fieldDao() {
    if (_fieldsDao != null) {
      return _fieldsDao;
    } else {
      synchronized(this) {
        if(_fieldsDao == null) {
          _fieldsDao = new FieldsDao_Impl(this);
        }
        return _fieldsDao;
      }
    }
  }

  // Same lazy, lock-guarded creation as fieldDao, giving one options DAO per database instance.
  @Override
  public FieldOptionsDao fieldOptionsDao() {
    if (_fieldOptionsDao != null) {
      return _fieldOptionsDao;
    } else {
      synchronized(this) {
        if(_fieldOptionsDao == null) {
          _fieldOptionsDao = new FieldOptionsDao_Impl(this);
        }
        return _fieldOptionsDao;
      }
    }
  }

  // Same lazy, lock-guarded creation as fieldDao, giving one screen DAO per database instance.
  @Override
  public ScreenDao screenDao() {
    if (_screenDao != null) {
      return _screenDao;
    } else {
      synchronized(this) {
        if(_screenDao == null) {
          _screenDao = new ScreenDao_Impl(this);
        }
        return _screenDao;
      }
    }
  }

  // Same lazy, lock-guarded creation as fieldDao, giving one dependency DAO per database instance.
  @Override
  public FieldsOptDepDao fieldsDepDao() {
    if (_fieldsOptDepDao != null) {
      return _fieldsOptDepDao;
    } else {
      synchronized(this) {
        if(_fieldsOptDepDao == null) {
          _fieldsOptDepDao = new FieldsOptDepDao_Impl(this);
        }
        return _fieldsOptDepDao;
      }
    }
  }

  // Same lazy, lock-guarded creation as fieldDao, giving one language DAO per database instance.
  @Override
  public LanguageDao languageDao() {
    if (_languageDao != null) {
      return _languageDao;
    } else {
      synchronized(this) {
        if(_languageDao == null) {
          _languageDao = new LanguageDao_Impl(this);
        }
        return _languageDao;
      }
    }
  }
}

/*
 * Backs DealSavedDB for Room. It builds the SQLite open helper whose callback creates, drops,
 * opens and validates save_table, sets up change tracking for that table, empties it on request,
 * and lazily supplies the DAO implementation. Room calls these hooks while opening the database:
 * createAllTables on a fresh file, onValidateSchema when the on-disk table must be checked against
 * the columns expected for DealSaved, and dropAllTables on a destructive migration.
 */
package com.drabelix.aussiebargain.aussiebargain.saveDeal;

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
public final class DealSavedDB_Impl extends DealSavedDB {
  private volatile DealSavedDao _dealSavedDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 must equal the version in DealSavedDB's @Database annotation; the two strings
    // passed after the delegate are the identity hashes Room compares with room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Types and nullability here must agree with onValidateSchema: only saveUUID and
        // saveReminder are NOT NULL, the boolean is stored as INTEGER, and the Date, through
        // Converters, is also stored as INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `save_table` (`saveUUID` TEXT NOT NULL, `saveIcon` TEXT, `saveTitle` TEXT, `saveDealTime` TEXT, `saveCategory` TEXT, `saveOZUrl` TEXT, `saveReminder` INTEGER NOT NULL, `saveTime` INTEGER, PRIMARY KEY(`saveUUID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash so that later opens can detect a schema change.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0dce6949cab45a545b6ae864716746b5')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `save_table`");
        // Registered callbacks hear of the destructive migration after the table is dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened database is stored and invalidation tracking started before the registered
        // callbacks run, so they see a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops full-text sync triggers before migrations run; the schema here has no full-text
        // tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected columns: capacity 8 for eight columns, primary key position 1 only for saveUUID
        // and 0 for the rest, notNull true only for saveUUID and saveReminder.
        final HashMap<String, TableInfo.Column> _columnsSaveTable = new HashMap<String, TableInfo.Column>(8);
        _columnsSaveTable.put("saveUUID", new TableInfo.Column("saveUUID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSaveTable.put("saveIcon", new TableInfo.Column("saveIcon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSaveTable.put("saveTitle", new TableInfo.Column("saveTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSaveTable.put("saveDealTime", new TableInfo.Column("saveDealTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSaveTable.put("saveCategory", new TableInfo.Column("saveCategory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSaveTable.put("saveOZUrl", new TableInfo.Column("saveOZUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSaveTable.put("saveReminder", new TableInfo.Column("saveReminder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSaveTable.put("saveTime", new TableInfo.Column("saveTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSaveTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSaveTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSaveTable = new TableInfo("save_table", _columnsSaveTable, _foreignKeysSaveTable, _indicesSaveTable);
        final TableInfo _existingSaveTable = TableInfo.read(_db, "save_table");
        // Any difference in columns, types, nullability, keys, foreign keys or indices fails
        // validation with an expected-versus-found message, which Room turns into an exception
        // instead of using the database.
        if (! _infoSaveTable.equals(_existingSaveTable)) {
          return new RoomOpenHelper.ValidationResult(false, "save_table(com.drabelix.aussiebargain.aussiebargain.saveDeal.DealSaved).\n"
                  + " Expected:\n" + _infoSaveTable + "\n"
                  + " Found:\n" + _existingSaveTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0dce6949cab45a545b6ae864716746b5", "5b166215f720c596ca570be5dd884ebc");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so the builder, not this class, chooses the SQLite
    // implementation.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only save_table is tracked, with no shadow tables or views, so observers are invalidated by
    // writes to that one table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "save_table");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `save_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint and a VACUUM reclaim space; VACUUM runs
      // only when no outer transaction is open, since SQLite forbids it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DealSavedDao dealSavedDao() {
    // Double-checked creation on a volatile field, so concurrent callers share one
    // DealSavedDao_Impl.
    if (_dealSavedDao != null) {
      return _dealSavedDao;
    } else {
      synchronized(this) {
        if(_dealSavedDao == null) {
          _dealSavedDao = new DealSavedDao_Impl(this);
        }
        return _dealSavedDao;
      }
    }
  }
}

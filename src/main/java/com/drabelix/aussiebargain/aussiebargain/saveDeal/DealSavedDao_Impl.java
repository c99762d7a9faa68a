/*
 * Stores saved deals in the SQLite table save_table through Room, turning DealSaved objects into
 * rows and back. The constructor builds one insert adapter and three reusable write statements on
 * the shared RoomDatabase. delete, deleteAll and updateDealReminder acquire their statement, bind
 * arguments in placeholder order, run it inside a transaction and release it in finally. The three
 * queries take a pooled RoomSQLiteQuery, read the cursor, then close it and release the query.
 * Booleans are stored as 0/1 and dates as Long timestamps through Converters, both ways.
 */
package com.drabelix.aussiebargain.aussiebargain.saveDeal;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class DealSavedDao_Impl implements DealSavedDao {
  /**
   * The database that all seven methods check with assertNotSuspendingTransaction and run their
   * statements against.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DealSaved> __insertionAdapterOfDealSaved;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDealReminder;

  public DealSavedDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDealSaved = new EntityInsertionAdapter<DealSaved>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE, as the DAO declares: a row whose saveUUID is already stored is skipped.
        return "INSERT OR IGNORE INTO `save_table` (`saveUUID`,`saveIcon`,`saveTitle`,`saveDealTime`,`saveCategory`,`saveOZUrl`,`saveReminder`,`saveTime`) VALUES (?,?,?,?,?,?,?,?)";
      }

      // Index 1 to 8 follows the column list in createQuery, so adding or reordering a column
      // means changing both together; null strings are bound as NULL instead of being passed to
      // bindString.
      @Override
      public void bind(SupportSQLiteStatement stmt, DealSaved value) {
        if (value.getSaveUUID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSaveUUID());
        }
        if (value.getSaveIcon() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSaveIcon());
        }
        if (value.getSaveTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSaveTitle());
        }
        if (value.getSaveDealTime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSaveDealTime());
        }
        if (value.getSaveCategory() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSaveCategory());
        }
        if (value.getSaveOZUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSaveOZUrl());
        }
        final int _tmp;
        // true is stored as 1 and false as 0; getSaved reads any nonzero value back as true.
        _tmp = value.isSaveReminder() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final Long _tmp_1;
        // When Converters returns null for the date, the column is bound as NULL rather than
        // unboxing the Long.
        _tmp_1 = Converters.dateToTimestamp(value.getSaveTime());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_1);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM save_table WHERE saveUUID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM save_table";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDealReminder = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE save_table SET saveReminder = ?, saveTime = ? WHERE saveUUID = ? ";
        return _query;
      }
    };
  }

  @Override
  public void save(final DealSaved dealSaved) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With OR IGNORE a duplicate saveUUID leaves the stored row unchanged and throws nothing, so
      // the transaction still commits.
      __insertionAdapterOfDealSaved.insert(dealSaved);
      __db.setTransactionSuccessful();
    } finally {
      // If insert throws, setTransactionSuccessful is skipped and ending the transaction rolls it
      // back.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String saveUUID) {
    __db.assertNotSuspendingTransaction();
    // The acquired statement is shared, so it must go back through release in the finally block or
    // later calls cannot reuse it; binding is done before the transaction opens.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null UUID binds NULL, and "saveUUID = NULL" matches nothing, so no row is deleted.
    if (saveUUID == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, saveUUID);
    }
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
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // No WHERE clause, so every row goes; on an empty table nothing changes and no error is
      // raised.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void updateDealReminder(final String saveUUID, final boolean saveReminder,
      final Date saveTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDealReminder.acquire();
    // The UPDATE lists saveReminder, then saveTime, then saveUUID, so the UUID, though the first
    // method argument, binds last at index 3.
    int _argIndex = 1;
    final int _tmp;
    _tmp = saveReminder ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final Long _tmp_1;
    // A null or unconvertible saveTime stores NULL, which getSaved then places after all dated
    // rows.
    _tmp_1 = Converters.dateToTimestamp(saveTime);
    if (_tmp_1 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 3;
    if (saveUUID == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, saveUUID);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDealReminder.release(_stmt);
    }
  }

  @Override
  public List<DealSaved> getSaved() {
    // Newest saves first; in SQLite NULLs sort last under DESC, so rows without saveTime end up at
    // the bottom.
    final String _sql = "SELECT * FROM save_table ORDER BY saveTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once before the loop; a missing column throws instead of
      // reading the wrong index.
      final int _cursorIndexOfSaveUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "saveUUID");
      final int _cursorIndexOfSaveIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "saveIcon");
      final int _cursorIndexOfSaveTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "saveTitle");
      final int _cursorIndexOfSaveDealTime = CursorUtil.getColumnIndexOrThrow(_cursor, "saveDealTime");
      final int _cursorIndexOfSaveCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "saveCategory");
      final int _cursorIndexOfSaveOZUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "saveOZUrl");
      final int _cursorIndexOfSaveReminder = CursorUtil.getColumnIndexOrThrow(_cursor, "saveReminder");
      final int _cursorIndexOfSaveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "saveTime");
      // Presized from the row count; an empty table yields an empty list, never null.
      final List<DealSaved> _result = new ArrayList<DealSaved>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DealSaved _item;
        final String _tmpSaveUUID;
        _tmpSaveUUID = _cursor.getString(_cursorIndexOfSaveUUID);
        final String _tmpSaveIcon;
        _tmpSaveIcon = _cursor.getString(_cursorIndexOfSaveIcon);
        final String _tmpSaveTitle;
        _tmpSaveTitle = _cursor.getString(_cursorIndexOfSaveTitle);
        final String _tmpSaveDealTime;
        _tmpSaveDealTime = _cursor.getString(_cursorIndexOfSaveDealTime);
        final String _tmpSaveCategory;
        _tmpSaveCategory = _cursor.getString(_cursorIndexOfSaveCategory);
        final String _tmpSaveOZUrl;
        _tmpSaveOZUrl = _cursor.getString(_cursorIndexOfSaveOZUrl);
        final boolean _tmpSaveReminder;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSaveReminder);
        _tmpSaveReminder = _tmp != 0;
        final Date _tmpSaveTime;
        final Long _tmp_1;
        // isNull is checked first so a NULL column becomes a null Long for Converters instead of a
        // number.
        if (_cursor.isNull(_cursorIndexOfSaveTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfSaveTime);
        }
        _tmpSaveTime = Converters.fromTimestamp(_tmp_1);
        // Arguments follow DealSaved's constructor order, which differs from nothing in the table
        // but must change if that constructor does.
        _item = new DealSaved(_tmpSaveUUID,_tmpSaveIcon,_tmpSaveTitle,_tmpSaveDealTime,_tmpSaveCategory,_tmpSaveOZUrl,_tmpSaveReminder,_tmpSaveTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor before releasing the query returns the pooled statement only after its
      // results are no longer read.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean checkDeal(final String saveOZUrl) {
    // A null URL binds as NULL, and "saveOZUrl = NULL" matches no row, so checkDeal returns false;
    // a found row means true.
    final String _sql = "SELECT * FROM save_table WHERE saveOZUrl = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (saveOZUrl == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, saveOZUrl);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // Only whether any row exists is checked; two saved rows with the same URL still give true.
      if(_cursor.moveToFirst()) {
        _result = true;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int noOfDeal() {
    // COUNT(saveUUID) skips rows whose saveUUID is NULL, so three rows with one NULL UUID count as
    // 2.
    final String _sql = "SELECT COUNT(saveUUID) FROM save_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT always returns one row, so the else branch giving 0 is reached only if the cursor
      // comes back empty.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

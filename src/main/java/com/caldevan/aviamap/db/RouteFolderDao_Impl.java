/*
 * Implements RouteFolderDao's storage hooks for the route_folders table using Room's connection
 * API. Insert and update run prepared statements on a writable connection inside a transaction.
 * Each field of a dbRouteFolder is bound to one placeholder, with dates converted to longs and
 * RouteFolder objects to text through DbConverters. Each read hook copies the caller's
 * SupportSQLiteQuery into a raw statement and runs it on a read-only connection. It maps either
 * the first row or every row to an entity, Long, int or String, and entity rows go through
 * readEntity. Every prepared statement is closed in a finally block, whether the read succeeds or
 * throws.
 */
package com.caldevan.aviamap.db;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomRawQuery;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation", "this-escape"})
public final class RouteFolderDao_Impl extends RouteFolderDao {
  // Database that every hook hands to DBUtil.performBlocking to obtain a connection.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every _insertInternal call.
  private final EntityInsertAdapter<dbRouteFolder> __insertAdapterOfdbRouteFolder;

  // Built once in the constructor and reused by every _update call.
  private final EntityDeleteOrUpdateAdapter<dbRouteFolder> __updateAdapterOfdbRouteFolder;

  public RouteFolderDao_Impl(@NonNull final RoomDatabase __db) {
    super(__db);
    this.__db = __db;
    this.__insertAdapterOfdbRouteFolder = new EntityInsertAdapter<dbRouteFolder>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) binds a uid of 0 as NULL, so an entity that still has uid 0 is not stored
        // with the literal key 0. OR ABORT makes a constraint violation abort the statement and
        // throw.
        return "INSERT OR ABORT INTO `route_folders` (`uid`,`syncDbId`,`version`,`parentVersion`,`parentData`,`name`,`data`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final dbRouteFolder entity) {
        // Placeholder numbers follow the column order in createQuery: uid 1, syncDbId 2, version
        // 3, parentVersion 4, parentData 5, name 6, data 7; reordering either side stores values
        // in the wrong columns.
        statement.bindLong(1, entity.uid);
        if (entity.syncDbId == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.syncDbId);
        }
        // The version date is converted to a long by DbConverters, and a null result is stored as
        // SQL NULL rather than a number.
        final Long _tmp = DbConverters.fromDate(entity.version);
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        final Long _tmp_1 = DbConverters.fromDate(entity.parentVersion);
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_1);
        }
        // parentData is serialized to text, so the whole parent folder object is kept in one
        // column.
        final String _tmp_2 = DbConverters.fromRouteFolder(entity.parentData);
        if (_tmp_2 == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmp_2);
        }
        if (entity.name == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.name);
        }
        final String _tmp_3 = DbConverters.fromRouteFolder(entity.data);
        if (_tmp_3 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_3);
        }
      }
    };
    this.__updateAdapterOfdbRouteFolder = new EntityDeleteOrUpdateAdapter<dbRouteFolder>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Every column, uid included, is rewritten and the row is found by uid. If no row has that
        // uid, no row changes and nothing is thrown by the statement itself.
        return "UPDATE OR ABORT `route_folders` SET `uid` = ?,`syncDbId` = ?,`version` = ?,`parentVersion` = ?,`parentData` = ?,`name` = ?,`data` = ? WHERE `uid` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final dbRouteFolder entity) {
        statement.bindLong(1, entity.uid);
        if (entity.syncDbId == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.syncDbId);
        }
        final Long _tmp = DbConverters.fromDate(entity.version);
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        final Long _tmp_1 = DbConverters.fromDate(entity.parentVersion);
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_1);
        }
        final String _tmp_2 = DbConverters.fromRouteFolder(entity.parentData);
        if (_tmp_2 == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmp_2);
        }
        if (entity.name == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.name);
        }
        final String _tmp_3 = DbConverters.fromRouteFolder(entity.data);
        if (_tmp_3 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_3);
        }
        // Placeholder 8 is the WHERE key. It gets the same uid as placeholder 1, so the key itself
        // never changes through this update.
        statement.bindLong(8, entity.uid);
      }
    };
  }

  @Override
  protected long _insertInternal(final dbRouteFolder dbItem) {
    // The false and true arguments ask for a writable connection inside a transaction; the id
    // returned by insertAndReturnId is passed back to the caller.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfdbRouteFolder.insertAndReturnId(_connection, dbItem);
    });
  }

  @Override
  protected void _update(final dbRouteFolder dbItem) {
    // The block must return a value, so it returns null once handle has run the UPDATE.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfdbRouteFolder.handle(_connection, dbItem);
      return null;
    });
  }

  @Override
  protected dbRouteFolder _getItemInternal(final SupportSQLiteQuery query2) {
    final SupportSQLiteQuery _internalQuery = query2;
    // Copying the query into a RoomRawQuery captures its SQL and binding function before the block
    // runs on the connection.
    final RoomRawQuery _rawStmt = RoomSQLiteQuery.copyFrom(_internalQuery).toRoomRawQuery();
    // The true and false arguments ask for a read-only connection without a transaction.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      String _stmtSql = _rawStmt.getSql();
      final SQLiteStatement _stmt = _connection.prepare(_stmtSql);
      try {
        // The caller's bound arguments are applied to the prepared statement before the first
        // step.
        _rawStmt.getBindingFunction().invoke(_stmt);
        final dbRouteFolder _result;
        // Only the first row is read. Extra rows are ignored, and an empty result gives null.
        if (_stmt.step()) {
          _result = readEntity(_stmt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  protected List<dbRouteFolder> _getItemListInternal(final SupportSQLiteQuery query2) {
    final SupportSQLiteQuery _internalQuery = query2;
    final RoomRawQuery _rawStmt = RoomSQLiteQuery.copyFrom(_internalQuery).toRoomRawQuery();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      String _stmtSql = _rawStmt.getSql();
      final SQLiteStatement _stmt = _connection.prepare(_stmtSql);
      try {
        _rawStmt.getBindingFunction().invoke(_stmt);
        final List<dbRouteFolder> _result = new ArrayList<dbRouteFolder>();
        // Every row becomes an entity; an empty result gives an empty list, never null.
        while (_stmt.step()) {
          final dbRouteFolder _item;
          _item = readEntity(_stmt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  protected Long _getLongInternal(final SupportSQLiteQuery query) {
    final SupportSQLiteQuery _internalQuery = query;
    final RoomRawQuery _rawStmt = RoomSQLiteQuery.copyFrom(_internalQuery).toRoomRawQuery();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      String _stmtSql = _rawStmt.getSql();
      final SQLiteStatement _stmt = _connection.prepare(_stmtSql);
      try {
        _rawStmt.getBindingFunction().invoke(_stmt);
        final Long _result;
        if (_stmt.step()) {
          final Long _tmp;
          // A NULL first column and an empty result both give null, so callers cannot tell them
          // apart.
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getLong(0);
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  protected List<Long> _getLongListInternal(final SupportSQLiteQuery query) {
    final SupportSQLiteQuery _internalQuery = query;
    final RoomRawQuery _rawStmt = RoomSQLiteQuery.copyFrom(_internalQuery).toRoomRawQuery();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      String _stmtSql = _rawStmt.getSql();
      final SQLiteStatement _stmt = _connection.prepare(_stmtSql);
      try {
        _rawStmt.getBindingFunction().invoke(_stmt);
        final List<Long> _result = new ArrayList<Long>();
        while (_stmt.step()) {
          final Long _item;
          // A NULL in the first column adds a null element, so the list can hold nulls.
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            _item = _stmt.getLong(0);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  protected int _getIntegerInternal(final SupportSQLiteQuery query) {
    final SupportSQLiteQuery _internalQuery = query;
    final RoomRawQuery _rawStmt = RoomSQLiteQuery.copyFrom(_internalQuery).toRoomRawQuery();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      String _stmtSql = _rawStmt.getSql();
      final SQLiteStatement _stmt = _connection.prepare(_stmtSql);
      try {
        _rawStmt.getBindingFunction().invoke(_stmt);
        final int _result;
        // An empty result gives 0. The long is cast to int, so a value of 4294967297 comes back as
        // 1.
        if (_stmt.step()) {
          final int _tmp;
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  protected String _getStringInternal(final SupportSQLiteQuery query) {
    final SupportSQLiteQuery _internalQuery = query;
    final RoomRawQuery _rawStmt = RoomSQLiteQuery.copyFrom(_internalQuery).toRoomRawQuery();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      String _stmtSql = _rawStmt.getSql();
      final SQLiteStatement _stmt = _connection.prepare(_stmtSql);
      try {
        _rawStmt.getBindingFunction().invoke(_stmt);
        final String _result;
        // A NULL first column and an empty result both give null.
        if (_stmt.step()) {
          final String _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(0);
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  protected List<String> _getStringListInternal(final SupportSQLiteQuery query) {
    final SupportSQLiteQuery _internalQuery = query;
    final RoomRawQuery _rawStmt = RoomSQLiteQuery.copyFrom(_internalQuery).toRoomRawQuery();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      String _stmtSql = _rawStmt.getSql();
      final SQLiteStatement _stmt = _connection.prepare(_stmtSql);
      try {
        _rawStmt.getBindingFunction().invoke(_stmt);
        final List<String> _result = new ArrayList<String>();
        // A NULL in the first column adds a null element; an empty result gives an empty list.
        while (_stmt.step()) {
          final String _item;
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            _item = _stmt.getText(0);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reports an empty list of required converter classes.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Columns are found by name, so a query that selects only some columns still maps. A column that
  // is absent (index -1) leaves that field at whatever new dbRouteFolder() set.
  private dbRouteFolder readEntity(final SQLiteStatement _stmt) {
    final dbRouteFolder _entity = new dbRouteFolder();
    final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndex(_stmt, "uid");
    if (_columnIndexOfUid != -1) {
      // uid is a primitive long, so this reads the column with getLong and no NULL check.
      _entity.uid = (long) (_stmt.getLong(_columnIndexOfUid));
    }
    final int _columnIndexOfSyncDbId = SQLiteStatementUtil.getColumnIndex(_stmt, "syncDbId");
    if (_columnIndexOfSyncDbId != -1) {
      if (_stmt.isNull(_columnIndexOfSyncDbId)) {
        _entity.syncDbId = null;
      } else {
        _entity.syncDbId = (long) (_stmt.getLong(_columnIndexOfSyncDbId));
      }
    }
    final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndex(_stmt, "version");
    if (_columnIndexOfVersion != -1) {
      final Long _tmp;
      if (_stmt.isNull(_columnIndexOfVersion)) {
        _tmp = null;
      } else {
        _tmp = _stmt.getLong(_columnIndexOfVersion);
      }
      // A NULL column passes null to DbConverters.toDate rather than skipping the field.
      _entity.version = DbConverters.toDate(_tmp);
    }
    final int _columnIndexOfParentVersion = SQLiteStatementUtil.getColumnIndex(_stmt, "parentVersion");
    if (_columnIndexOfParentVersion != -1) {
      final Long _tmp_1;
      if (_stmt.isNull(_columnIndexOfParentVersion)) {
        _tmp_1 = null;
      } else {
        _tmp_1 = _stmt.getLong(_columnIndexOfParentVersion);
      }
      _entity.parentVersion = DbConverters.toDate(_tmp_1);
    }
    final int _columnIndexOfParentData = SQLiteStatementUtil.getColumnIndex(_stmt, "parentData");
    if (_columnIndexOfParentData != -1) {
      final String _tmp_2;
      if (_stmt.isNull(_columnIndexOfParentData)) {
        _tmp_2 = null;
      } else {
        _tmp_2 = _stmt.getText(_columnIndexOfParentData);
      }
      // The parentData text is parsed back into a RouteFolder, mirroring fromRouteFolder in the
      // insert and update binds.
      _entity.parentData = DbConverters.toRouteFolder(_tmp_2);
    }
    final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndex(_stmt, "name");
    if (_columnIndexOfName != -1) {
      if (_stmt.isNull(_columnIndexOfName)) {
        _entity.name = null;
      } else {
        _entity.name = _stmt.getText(_columnIndexOfName);
      }
    }
    final int _columnIndexOfData = SQLiteStatementUtil.getColumnIndex(_stmt, "data");
    if (_columnIndexOfData != -1) {
      final String _tmp_3;
      if (_stmt.isNull(_columnIndexOfData)) {
        _tmp_3 = null;
      } else {
        _tmp_3 = _stmt.getText(_columnIndexOfData);
      }
      _entity.data = DbConverters.toRouteFolder(_tmp_3);
    }
    return _entity;
  }
}

/*
 * Stores and reads RouteDao's rows in the "routes" table through Room's connection API, filling in
 * the raw storage hooks that the sync logic in RouteDao and its DbAdapter base call. The
 * constructor builds one insert and one update statement adapter that bind a dbRoute's seven
 * columns in the same order. The update adapter also binds the uid again for its WHERE clause.
 * Each read helper turns a SupportSQLiteQuery into a RoomRawQuery, prepares it on a connection
 * from DBUtil.performBlocking, binds its arguments, steps through the rows and closes the
 * statement in a finally block. Route values cross the column boundary as strings through
 * DbConverters.fromRoute and toRoute, and version values cross as nullable longs through fromDate
 * and toDate.
 */
package com.caldevan.aviamap.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class RouteDao_Impl extends RouteDao {
  // Database that every performBlocking call runs against; it is the same instance handed to the
  // RouteDao constructor, which keeps it as db for the sync code.
  private final RoomDatabase __db;

  // Binds a dbRoute into the INSERT statement below; _insertInternal uses it to write one row and
  // get its row id back.
  private final EntityInsertAdapter<dbRoute> __insertAdapterOfDbRoute;

  // Binds a dbRoute into the UPDATE statement below; _update uses it, and so does
  // RouteDao.handleInsertedItem, which copies the stored uid into data.uid.
  private final EntityDeleteOrUpdateAdapter<dbRoute> __updateAdapterOfDbRoute;

  public RouteDao_Impl(@NonNull final RoomDatabase __db) {
    super(__db);
    this.__db = __db;
    this.__insertAdapterOfDbRoute = new EntityInsertAdapter<dbRoute>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns a bound uid of 0 into NULL, so an entity that was never stored is not
        // written with id 0. OR ABORT makes a constraint violation fail this single statement.
        return "INSERT OR ABORT INTO `routes` (`uid`,`syncDbId`,`version`,`parentVersion`,`parentData`,`name`,`data`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @Nullable final dbRoute entity) {
        // uid is a primitive long and is always bound as a number. The nullable columns that
        // follow each need an explicit bindNull branch, because bindLong and bindText take only
        // non-null values.
        statement.bindLong(1, entity.uid);
        if (entity.syncDbId == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.syncDbId);
        }
        // version is stored as whatever Long DbConverters.fromDate yields; a null result becomes
        // SQL NULL. parentVersion on the next binding follows the same rule.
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
        // parentData and data are both serialized with DbConverters.fromRoute, which is the same
        // format that RouteDao.Data2String produces and String2Data reads back.
        final String _tmp_2 = DbConverters.fromRoute(entity.parentData);
        if (_tmp_2 == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, _tmp_2);
        }
        // name has its own column, separate from the serialized data. RouteDao.getSimilarByData
        // compares this field, read back from each stored row, to match a pulled cloud route to a
        // local one by name.
        if (entity.name == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.name);
        }
        final String _tmp_3 = DbConverters.fromRoute(entity.data);
        if (_tmp_3 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_3);
        }
      }
    };
    this.__updateAdapterOfDbRoute = new EntityDeleteOrUpdateAdapter<dbRoute>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column list and parameter order match the INSERT statement. The two bind methods must be
        // changed together or values will land in the wrong columns.
        return "UPDATE OR ABORT `routes` SET `uid` = ?,`syncDbId` = ?,`version` = ?,`parentVersion` = ?,`parentData` = ?,`name` = ?,`data` = ? WHERE `uid` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @Nullable final dbRoute entity) {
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
        final String _tmp_2 = DbConverters.fromRoute(entity.parentData);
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
        final String _tmp_3 = DbConverters.fromRoute(entity.data);
        if (_tmp_3 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_3);
        }
        // Parameter 8 is the same uid as parameter 1, so an update never moves a row to another
        // id. An entity whose uid matches no row changes nothing.
        statement.bindLong(8, entity.uid);
      }
    };
  }

  @Override
  protected long _insertInternal(@NonNull final dbRoute item) {
    // The flags request a writable connection inside a transaction. insertAndReturnId yields the
    // new row id, which the caller needs for the sync mapping.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfDbRoute.insertAndReturnId(_connection, item);
    });
  }

  @Override
  protected void _update(@NonNull final dbRoute item) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The block has to return a value, so it returns null after the statement has run.
      __updateAdapterOfDbRoute.handle(_connection, item);
      return null;
    });
  }

  @Override
  protected dbRoute _getItemInternal(@NonNull final SupportSQLiteQuery query) {
    // copyFrom carries the SQL and its bound arguments over, so the binding function can be
    // applied to the statement prepared on this connection.
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        // A column missing from the result gives index -1. Such a field is skipped, so a query
        // that selects only uid and name leaves the other fields at the defaults of new dbRoute().
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndex(_stmt, "uid");
        final int _columnIndexOfSyncDbId = SQLiteStatementUtil.getColumnIndex(_stmt, "syncDbId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndex(_stmt, "version");
        final int _columnIndexOfParentVersion = SQLiteStatementUtil.getColumnIndex(_stmt, "parentVersion");
        final int _columnIndexOfParentData = SQLiteStatementUtil.getColumnIndex(_stmt, "parentData");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndex(_stmt, "name");
        final int _columnIndexOfData = SQLiteStatementUtil.getColumnIndex(_stmt, "data");
        final dbRoute _result;
        // Only the first row is read and any further rows are ignored. An empty result returns
        // null, which callers must check for.
        if (_stmt.step()) {
          final dbRoute _tmp = new dbRoute();
          if (_columnIndexOfUid != -1) {
            _tmp.uid = _stmt.getLong(_columnIndexOfUid);
          }
          if (_columnIndexOfSyncDbId != -1) {
            if (_stmt.isNull(_columnIndexOfSyncDbId)) {
              _tmp.syncDbId = null;
            } else {
              _tmp.syncDbId = _stmt.getLong(_columnIndexOfSyncDbId);
            }
          }
          if (_columnIndexOfVersion != -1) {
            final Long _tmp_1;
            if (_stmt.isNull(_columnIndexOfVersion)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _stmt.getLong(_columnIndexOfVersion);
            }
            // A NULL column passes null to toDate, so what an absent version becomes is up to the
            // converter.
            _tmp.version = DbConverters.toDate(_tmp_1);
          }
          if (_columnIndexOfParentVersion != -1) {
            final Long _tmp_2;
            if (_stmt.isNull(_columnIndexOfParentVersion)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _stmt.getLong(_columnIndexOfParentVersion);
            }
            _tmp.parentVersion = DbConverters.toDate(_tmp_2);
          }
          if (_columnIndexOfParentData != -1) {
            final String _tmp_3;
            if (_stmt.isNull(_columnIndexOfParentData)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _stmt.getText(_columnIndexOfParentData);
            }
            // parentData and data are decoded with DbConverters.toRoute, which is the inverse of
            // the fromRoute call used when binding.
            _tmp.parentData = DbConverters.toRoute(_tmp_3);
          }
          if (_columnIndexOfName != -1) {
            if (_stmt.isNull(_columnIndexOfName)) {
              _tmp.name = null;
            } else {
              _tmp.name = _stmt.getText(_columnIndexOfName);
            }
          }
          if (_columnIndexOfData != -1) {
            final String _tmp_4;
            if (_stmt.isNull(_columnIndexOfData)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _stmt.getText(_columnIndexOfData);
            }
            _tmp.data = DbConverters.toRoute(_tmp_4);
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing the statement in finally releases it even when binding or a converter throws.
        _stmt.close();
      }
    });
  }

  @Override
  protected List<dbRoute> _getItemListInternal(@NonNull final SupportSQLiteQuery query) {
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndex(_stmt, "uid");
        final int _columnIndexOfSyncDbId = SQLiteStatementUtil.getColumnIndex(_stmt, "syncDbId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndex(_stmt, "version");
        final int _columnIndexOfParentVersion = SQLiteStatementUtil.getColumnIndex(_stmt, "parentVersion");
        final int _columnIndexOfParentData = SQLiteStatementUtil.getColumnIndex(_stmt, "parentData");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndex(_stmt, "name");
        final int _columnIndexOfData = SQLiteStatementUtil.getColumnIndex(_stmt, "data");
        final List<dbRoute> _result = new ArrayList<dbRoute>();
        // Each row becomes its own dbRoute with the same per-column rules as _getItemInternal. No
        // rows gives an empty list, not null.
        while (_stmt.step()) {
          final dbRoute _item = new dbRoute();
          if (_columnIndexOfUid != -1) {
            _item.uid = _stmt.getLong(_columnIndexOfUid);
          }
          if (_columnIndexOfSyncDbId != -1) {
            if (_stmt.isNull(_columnIndexOfSyncDbId)) {
              _item.syncDbId = null;
            } else {
              _item.syncDbId = _stmt.getLong(_columnIndexOfSyncDbId);
            }
          }
          if (_columnIndexOfVersion != -1) {
            final Long _tmp;
            if (_stmt.isNull(_columnIndexOfVersion)) {
              _tmp = null;
            } else {
              _tmp = _stmt.getLong(_columnIndexOfVersion);
            }
            _item.version = DbConverters.toDate(_tmp);
          }
          if (_columnIndexOfParentVersion != -1) {
            final Long _tmp_1;
            if (_stmt.isNull(_columnIndexOfParentVersion)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _stmt.getLong(_columnIndexOfParentVersion);
            }
            _item.parentVersion = DbConverters.toDate(_tmp_1);
          }
          if (_columnIndexOfParentData != -1) {
            final String _tmp_2;
            if (_stmt.isNull(_columnIndexOfParentData)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _stmt.getText(_columnIndexOfParentData);
            }
            _item.parentData = DbConverters.toRoute(_tmp_2);
          }
          if (_columnIndexOfName != -1) {
            if (_stmt.isNull(_columnIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _stmt.getText(_columnIndexOfName);
            }
          }
          if (_columnIndexOfData != -1) {
            final String _tmp_3;
            if (_stmt.isNull(_columnIndexOfData)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _stmt.getText(_columnIndexOfData);
            }
            _item.data = DbConverters.toRoute(_tmp_3);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reads column 0 of the first row only. A null result covers both "no row" and "NULL value", and
  // callers cannot tell the two apart.
  @Override
  protected Long _getLongInternal(@NonNull final SupportSQLiteQuery query) {
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final Long _result;
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = _stmt.getLong(0);
          }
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
  protected List<Long> _getLongListInternal(@NonNull final SupportSQLiteQuery query) {
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        // One element per row, in query order. A NULL value stays in the list as a null element,
        // so the list can contain nulls.
        final List<Long> _result = new ArrayList<Long>();
        while (_stmt.step()) {
          final Long _item;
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

  // No row yields 0. The long is narrowed by the int cast, which keeps only its low 32 bits, so a
  // count of 3 stays 3.
  @Override
  protected int _getIntegerInternal(@NonNull final SupportSQLiteQuery query) {
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final int _result;
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Same single-value pattern as _getLongInternal, reading text. It returns null for no row or a
  // NULL value.
  @Override
  protected String _getStringInternal(@NonNull final SupportSQLiteQuery query) {
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final String _result;
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = _stmt.getText(0);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Collects column 0 as text for every row. NULL values become null elements, and an empty result
  // becomes an empty list.
  @Override
  protected List<String> _getStringListInternal(@NonNull final SupportSQLiteQuery query) {
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final List<String> _result = new ArrayList<String>();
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

  // Lists no converter classes for the database to supply; the DbConverters methods used above are
  // called directly as static methods.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

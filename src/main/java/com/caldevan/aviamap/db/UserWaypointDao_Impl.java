/*
 * Stores, updates and searches user waypoints in the user_waypoints table through Room's
 * connection API, blocking the calling thread until each database call finishes. Writes go through
 * two statement adapters that the constructor builds once and every call shares: an insert adapter
 * and an update-by-uid adapter, both binding the same eleven columns in the same order. The three
 * fixed queries search by keyword, by a latitude/longitude box, or by a box plus the popup flag,
 * and copy each row into a new dbUserWaypoint field by field. Raw queries handed in by the
 * superclass either run through a row converter that tolerates missing columns or read a single
 * value from the first column.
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
public final class UserWaypointDao_Impl extends UserWaypointDao {
  // Database handle given to the superclass and passed to every performBlocking call, which picks
  // the connection and transaction for each operation.
  private final RoomDatabase __db;

  private final EntityInsertAdapter<dbUserWaypoint> __insertAdapterOfdbUserWaypoint;

  private final EntityDeleteOrUpdateAdapter<dbUserWaypoint> __updateAdapterOfdbUserWaypoint;

  public UserWaypointDao_Impl(@NonNull final RoomDatabase __db) {
    super(__db);
    this.__db = __db;
    // Insert adapter: createQuery supplies the SQL and bind fills its eleven parameters from one
    // entity, in the same order as the column list.
    this.__insertAdapterOfdbUserWaypoint = new EntityInsertAdapter<dbUserWaypoint>() {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint violation, such as a duplicate uid, fail this statement with
        // an exception. nullif(?, 0) turns a uid of 0 into NULL, so a new waypoint with uid 0
        // never stores 0 as its key.
        return "INSERT OR ABORT INTO `user_waypoints` (`lat`,`lng`,`remarks`,`bShowPopup`,`uid`,`syncDbId`,`version`,`parentVersion`,`parentData`,`name`,`data`) VALUES (?,?,?,?,nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final dbUserWaypoint entity) {
        // Parameter positions 1 to 11 must match the column list in createQuery; reordering one
        // without the other writes values into the wrong columns.
        statement.bindDouble(1, entity.lat);
        statement.bindDouble(2, entity.lng);
        if (entity.remarks == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.remarks);
        }
        // The boolean is stored as 1 or 0; the readers below turn any nonzero value back into
        // true.
        final int _tmp = entity.bShowPopup ? 1 : 0;
        statement.bindLong(4, _tmp);
        // The uid is bound unchanged here; the SQL itself does the 0-to-NULL swap.
        statement.bindLong(5, entity.uid);
        if (entity.syncDbId == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.syncDbId);
        }
        // Dates are converted to a Long by DbConverters.fromDate; whenever that returns null, the
        // column gets SQL NULL.
        final Long _tmp_1 = DbConverters.fromDate(entity.version);
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_1);
        }
        final Long _tmp_2 = DbConverters.fromDate(entity.parentVersion);
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_2);
        }
        // The nested waypoint objects are stored as text produced by
        // DbConverters.fromUserWaypoint; a null result binds NULL.
        final String _tmp_3 = DbConverters.fromUserWaypoint(entity.parentData);
        if (_tmp_3 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_3);
        }
        if (entity.name == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.name);
        }
        final String _tmp_4 = DbConverters.fromUserWaypoint(entity.data);
        if (_tmp_4 == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, _tmp_4);
        }
      }
    };
    // Update adapter: it binds the same eleven values in the same order as the insert, plus the
    // uid a second time for the WHERE clause.
    this.__updateAdapterOfdbUserWaypoint = new EntityDeleteOrUpdateAdapter<dbUserWaypoint>() {
      @Override
      protected String createQuery() {
        // The target row is found by uid alone; if no row has that uid, nothing changes. OR ABORT
        // turns a constraint failure into an exception.
        return "UPDATE OR ABORT `user_waypoints` SET `lat` = ?,`lng` = ?,`remarks` = ?,`bShowPopup` = ?,`uid` = ?,`syncDbId` = ?,`version` = ?,`parentVersion` = ?,`parentData` = ?,`name` = ?,`data` = ? WHERE `uid` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final dbUserWaypoint entity) {
        statement.bindDouble(1, entity.lat);
        statement.bindDouble(2, entity.lng);
        if (entity.remarks == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.remarks);
        }
        final int _tmp = entity.bShowPopup ? 1 : 0;
        statement.bindLong(4, _tmp);
        // The uid is also written back into SET, with the same value that the WHERE clause uses,
        // so the row keeps its key.
        statement.bindLong(5, entity.uid);
        if (entity.syncDbId == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.syncDbId);
        }
        final Long _tmp_1 = DbConverters.fromDate(entity.version);
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_1);
        }
        final Long _tmp_2 = DbConverters.fromDate(entity.parentVersion);
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_2);
        }
        final String _tmp_3 = DbConverters.fromUserWaypoint(entity.parentData);
        if (_tmp_3 == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, _tmp_3);
        }
        if (entity.name == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.name);
        }
        final String _tmp_4 = DbConverters.fromUserWaypoint(entity.data);
        if (_tmp_4 == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, _tmp_4);
        }
        // Parameter 12 is the WHERE uid. The row updated is the one whose uid equals entity.uid at
        // the time of the call.
        statement.bindLong(12, entity.uid);
      }
    };
  }

  @Override
  protected long _insertInternal(@NonNull final dbUserWaypoint dbItem) {
    // The flags mean writable and inside a transaction. The result is the row id that
    // insertAndReturnId reports for the new row.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfdbUserWaypoint.insertAndReturnId(_connection, dbItem);
    });
  }

  @Override
  protected void _update(@NonNull final dbUserWaypoint dbItem) {
    // This runs in a writable transaction like the insert. The lambda returns null because the
    // update yields no value for the caller.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfdbUserWaypoint.handle(_connection, dbItem);
      return null;
    });
  }

  @Override
  @NonNull
  public List<dbUserWaypoint> getByKeyword(@Nullable final String keyword, final int maxResults) {
    // A read-only connection with no transaction, as in every read method below.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Substring match on name or remarks. For example, keyword "ridge" matches a waypoint named
      // "Pine Ridge", since SQLite LIKE ignores ASCII case by default. NULL names sort first under
      // ORDER BY name.
      final String _sql = "SELECT * FROM user_waypoints WHERE name LIKE '%' || ? || '%' OR remarks LIKE '%' || ? || '%' ORDER BY name LIMIT ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The keyword is bound twice, once for the name pattern and once for the remarks pattern.
        int _argIndex = 1;
        // A null keyword makes each pattern NULL, so LIKE is never true and the list comes back
        // empty.
        if (keyword == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, keyword);
        }
        _argIndex = 2;
        if (keyword == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, keyword);
        }
        _argIndex = 3;
        // maxResults caps the row count; in SQLite a negative LIMIT, such as -1, means no cap.
        _stmt.bindLong(_argIndex, maxResults);
        // SELECT * must return every entity column, so a missing column throws here rather than
        // leaving a field unset.
        final int _columnIndexOfLat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lat");
        final int _columnIndexOfLng = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lng");
        final int _columnIndexOfRemarks = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remarks");
        final int _columnIndexOfBShowPopup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bShowPopup");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfSyncDbId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncDbId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfParentVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentVersion");
        final int _columnIndexOfParentData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentData");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "data");
        final List<dbUserWaypoint> _result = new ArrayList<dbUserWaypoint>();
        // step() advances one row at a time; when nothing matches, the empty list is returned.
        while (_stmt.step()) {
          final dbUserWaypoint _item;
          _item = new dbUserWaypoint();
          // lat and lng are primitive doubles, so a NULL in the table reads as 0.0.
          _item.lat = _stmt.getDouble(_columnIndexOfLat);
          _item.lng = _stmt.getDouble(_columnIndexOfLng);
          // Nullable text and number columns are checked with isNull first, so NULL maps to a Java
          // null instead of an empty or zero value.
          if (_stmt.isNull(_columnIndexOfRemarks)) {
            _item.remarks = null;
          } else {
            _item.remarks = _stmt.getText(_columnIndexOfRemarks);
          }
          final int _tmp;
          // The popup flag is read as a number, and any nonzero value becomes true.
          _tmp = (int) (_stmt.getLong(_columnIndexOfBShowPopup));
          _item.bShowPopup = _tmp != 0;
          _item.uid = _stmt.getLong(_columnIndexOfUid);
          if (_stmt.isNull(_columnIndexOfSyncDbId)) {
            _item.syncDbId = null;
          } else {
            _item.syncDbId = _stmt.getLong(_columnIndexOfSyncDbId);
          }
          final Long _tmp_1;
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfVersion);
          }
          // The stored Long, or null, goes back through DbConverters.toDate to rebuild the date
          // field.
          _item.version = DbConverters.toDate(_tmp_1);
          final Long _tmp_2;
          if (_stmt.isNull(_columnIndexOfParentVersion)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfParentVersion);
          }
          _item.parentVersion = DbConverters.toDate(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfParentData)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfParentData);
          }
          // The parentData and data text columns go back through DbConverters.toUserWaypoint.
          _item.parentData = DbConverters.toUserWaypoint(_tmp_3);
          if (_stmt.isNull(_columnIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = _stmt.getText(_columnIndexOfName);
          }
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfData)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfData);
          }
          _item.data = DbConverters.toUserWaypoint(_tmp_4);
          _result.add(_item);
        }
        return _result;
      } finally {
        // The statement is closed in finally, so it is released even if binding or mapping throws.
        _stmt.close();
      }
    });
  }

  @Override
  @NonNull
  public List<dbUserWaypoint> getWithinBox(final double maxLat, final double minLat,
      final double maxLng, final double minLng) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // All four bounds are inclusive. For example, maxLat 46, minLat 45, maxLng -122, minLng -123
      // returns the points in that one-degree square. A box with minLng greater than maxLng, as
      // when it crosses the 180th meridian, matches nothing.
      final String _sql = "SELECT * FROM user_waypoints WHERE lat <= ? AND lat >= ? AND lng <= ? AND lng >= ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Bind order follows the SQL: max latitude, min latitude, max longitude, min longitude.
        // Swapping the max and min arguments gives an empty result.
        _stmt.bindDouble(_argIndex, maxLat);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, minLat);
        _argIndex = 3;
        _stmt.bindDouble(_argIndex, maxLng);
        _argIndex = 4;
        _stmt.bindDouble(_argIndex, minLng);
        final int _columnIndexOfLat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lat");
        final int _columnIndexOfLng = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lng");
        final int _columnIndexOfRemarks = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remarks");
        final int _columnIndexOfBShowPopup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bShowPopup");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfSyncDbId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncDbId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfParentVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentVersion");
        final int _columnIndexOfParentData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentData");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "data");
        final List<dbUserWaypoint> _result = new ArrayList<dbUserWaypoint>();
        while (_stmt.step()) {
          final dbUserWaypoint _item;
          _item = new dbUserWaypoint();
          _item.lat = _stmt.getDouble(_columnIndexOfLat);
          _item.lng = _stmt.getDouble(_columnIndexOfLng);
          if (_stmt.isNull(_columnIndexOfRemarks)) {
            _item.remarks = null;
          } else {
            _item.remarks = _stmt.getText(_columnIndexOfRemarks);
          }
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfBShowPopup));
          _item.bShowPopup = _tmp != 0;
          _item.uid = _stmt.getLong(_columnIndexOfUid);
          if (_stmt.isNull(_columnIndexOfSyncDbId)) {
            _item.syncDbId = null;
          } else {
            _item.syncDbId = _stmt.getLong(_columnIndexOfSyncDbId);
          }
          final Long _tmp_1;
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfVersion);
          }
          _item.version = DbConverters.toDate(_tmp_1);
          final Long _tmp_2;
          if (_stmt.isNull(_columnIndexOfParentVersion)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfParentVersion);
          }
          _item.parentVersion = DbConverters.toDate(_tmp_2);
          final String _tmp_3;
          if (_stmt.isNull(_columnIndexOfParentData)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfParentData);
          }
          _item.parentData = DbConverters.toUserWaypoint(_tmp_3);
          if (_stmt.isNull(_columnIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = _stmt.getText(_columnIndexOfName);
          }
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfData)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfData);
          }
          _item.data = DbConverters.toUserWaypoint(_tmp_4);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @NonNull
  protected List<dbUserWaypoint> getWithinBoxForPopup(final double maxLat, final double minLat,
      final double maxLng, final double minLng, final boolean bPopup) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The same inclusive box as getWithinBox, narrowed further to rows whose stored popup flag
      // equals bPopup.
      final String _sql = "SELECT * FROM user_waypoints WHERE lat <= ? AND lat >= ? AND lng <= ? AND lng >= ? AND bShowPopup = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, maxLat);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, minLat);
        _argIndex = 3;
        _stmt.bindDouble(_argIndex, maxLng);
        _argIndex = 4;
        _stmt.bindDouble(_argIndex, minLng);
        _argIndex = 5;
        // bPopup is bound as 1 or 0 to match the way the insert and update adapters store the
        // flag.
        final int _tmp = bPopup ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        final int _columnIndexOfLat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lat");
        final int _columnIndexOfLng = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lng");
        final int _columnIndexOfRemarks = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remarks");
        final int _columnIndexOfBShowPopup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bShowPopup");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfSyncDbId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncDbId");
        final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "version");
        final int _columnIndexOfParentVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentVersion");
        final int _columnIndexOfParentData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentData");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "data");
        final List<dbUserWaypoint> _result = new ArrayList<dbUserWaypoint>();
        while (_stmt.step()) {
          final dbUserWaypoint _item;
          _item = new dbUserWaypoint();
          _item.lat = _stmt.getDouble(_columnIndexOfLat);
          _item.lng = _stmt.getDouble(_columnIndexOfLng);
          if (_stmt.isNull(_columnIndexOfRemarks)) {
            _item.remarks = null;
          } else {
            _item.remarks = _stmt.getText(_columnIndexOfRemarks);
          }
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfBShowPopup));
          _item.bShowPopup = _tmp_1 != 0;
          _item.uid = _stmt.getLong(_columnIndexOfUid);
          if (_stmt.isNull(_columnIndexOfSyncDbId)) {
            _item.syncDbId = null;
          } else {
            _item.syncDbId = _stmt.getLong(_columnIndexOfSyncDbId);
          }
          final Long _tmp_2;
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfVersion);
          }
          _item.version = DbConverters.toDate(_tmp_2);
          final Long _tmp_3;
          if (_stmt.isNull(_columnIndexOfParentVersion)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfParentVersion);
          }
          _item.parentVersion = DbConverters.toDate(_tmp_3);
          final String _tmp_4;
          if (_stmt.isNull(_columnIndexOfParentData)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfParentData);
          }
          _item.parentData = DbConverters.toUserWaypoint(_tmp_4);
          if (_stmt.isNull(_columnIndexOfName)) {
            _item.name = null;
          } else {
            _item.name = _stmt.getText(_columnIndexOfName);
          }
          final String _tmp_5;
          if (_stmt.isNull(_columnIndexOfData)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfData);
          }
          _item.data = DbConverters.toUserWaypoint(_tmp_5);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  protected dbUserWaypoint _getItemInternal(@NonNull final SupportSQLiteQuery query) {
    // The superclass's query is copied into a RoomRawQuery, and its SQL text and binding function
    // are taken out before the connection is acquired.
    final RoomRawQuery _roomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _roomRawQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // This replays the caller's argument bindings onto the statement prepared on this
        // connection.
        _roomRawQuery.getBindingFunction().invoke(_stmt);
        // Only the first row is read; any further rows are ignored, and no row gives null.
        if (_stmt.step()) {
          return __entityStatementConverter_comCaldevanAviamapDbDbUserWaypoint(_stmt);
        } else {
          return null;
        }
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @NonNull
  protected List<dbUserWaypoint> _getItemListInternal(@NonNull final SupportSQLiteQuery query) {
    final RoomRawQuery _roomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _roomRawQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _roomRawQuery.getBindingFunction().invoke(_stmt);
        final List<dbUserWaypoint> _result = new ArrayList<dbUserWaypoint>();
        while (_stmt.step()) {
          final dbUserWaypoint _item;
          // Each row goes through the tolerant converter, so raw queries may select only some of
          // the entity columns.
          _item = __entityStatementConverter_comCaldevanAviamapDbDbUserWaypoint(_stmt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  protected Long _getLongInternal(@NonNull final SupportSQLiteQuery query) {
    final RoomRawQuery _roomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _roomRawQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _roomRawQuery.getBindingFunction().invoke(_stmt);
        final Long _result;
        if (_stmt.step()) {
          final Long _tmp;
          // Scalar reads always use column 0, the first column of the caller's SELECT.
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          // With no row the result is null, the same as a NULL value, so the caller cannot tell
          // those two cases apart.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @NonNull
  protected List<Long> _getLongListInternal(@NonNull final SupportSQLiteQuery query) {
    final RoomRawQuery _roomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _roomRawQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _roomRawQuery.getBindingFunction().invoke(_stmt);
        final List<Long> _result = new ArrayList<Long>();
        while (_stmt.step()) {
          final Long _item;
          // A NULL value becomes a null element in the list rather than being skipped.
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
  protected int _getIntegerInternal(@NonNull final SupportSQLiteQuery query) {
    final RoomRawQuery _roomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _roomRawQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _roomRawQuery.getBindingFunction().invoke(_stmt);
        final Integer _result;
        if (_stmt.step()) {
          final int _tmp;
          // The narrowing cast keeps only the low 32 bits, so values outside the int range wrap. A
          // NULL value reads as 0.
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          // With no row the result is 0, not null, because the method returns a primitive int.
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  protected String _getStringInternal(@NonNull final SupportSQLiteQuery query) {
    final RoomRawQuery _roomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _roomRawQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _roomRawQuery.getBindingFunction().invoke(_stmt);
        final String _result;
        if (_stmt.step()) {
          final String _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            // Text from the first column; a NULL becomes null, as does the no-row case below.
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
  @NonNull
  protected List<String> _getStringListInternal(@NonNull final SupportSQLiteQuery query) {
    final RoomRawQuery _roomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _roomRawQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _roomRawQuery.getBindingFunction().invoke(_stmt);
        final List<String> _result = new ArrayList<String>();
        while (_stmt.step()) {
          final String _item;
          if (_stmt.isNull(0)) {
            _item = null;
          } else {
            // A NULL value becomes a null element in the list rather than being skipped.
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // An empty list: no converter instances have to be supplied for this DAO, because DbConverters
    // is only called through its static methods.
    return Collections.emptyList();
  }

  // Maps the current row of a raw query into a new entity. getColumnIndex returns -1 for a column
  // the query did not select, and that field then keeps the value set by the dbUserWaypoint
  // constructor.
  private dbUserWaypoint __entityStatementConverter_comCaldevanAviamapDbDbUserWaypoint(
      @NonNull final SQLiteStatement statement) {
    final int _columnIndexOfLat = SQLiteStatementUtil.getColumnIndex(statement, "lat");
    final int _columnIndexOfLng = SQLiteStatementUtil.getColumnIndex(statement, "lng");
    final int _columnIndexOfRemarks = SQLiteStatementUtil.getColumnIndex(statement, "remarks");
    final int _columnIndexOfBShowPopup = SQLiteStatementUtil.getColumnIndex(statement, "bShowPopup");
    final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndex(statement, "uid");
    final int _columnIndexOfSyncDbId = SQLiteStatementUtil.getColumnIndex(statement, "syncDbId");
    final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndex(statement, "version");
    final int _columnIndexOfParentVersion = SQLiteStatementUtil.getColumnIndex(statement, "parentVersion");
    final int _columnIndexOfParentData = SQLiteStatementUtil.getColumnIndex(statement, "parentData");
    final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndex(statement, "name");
    final int _columnIndexOfData = SQLiteStatementUtil.getColumnIndex(statement, "data");
    final dbUserWaypoint _result = new dbUserWaypoint();
    // Each field is set only when its column exists in the result; for example, "SELECT uid, name
    // ..." fills just uid and name.
    if (_columnIndexOfLat != -1) {
      _result.lat = statement.getDouble(_columnIndexOfLat);
    }
    if (_columnIndexOfLng != -1) {
      _result.lng = statement.getDouble(_columnIndexOfLng);
    }
    if (_columnIndexOfRemarks != -1) {
      if (statement.isNull(_columnIndexOfRemarks)) {
        _result.remarks = null;
      } else {
        _result.remarks = statement.getText(_columnIndexOfRemarks);
      }
    }
    if (_columnIndexOfBShowPopup != -1) {
      final int _tmp;
      _tmp = (int) (statement.getLong(_columnIndexOfBShowPopup));
      _result.bShowPopup = _tmp != 0;
    }
    if (_columnIndexOfUid != -1) {
      _result.uid = statement.getLong(_columnIndexOfUid);
    }
    if (_columnIndexOfSyncDbId != -1) {
      if (statement.isNull(_columnIndexOfSyncDbId)) {
        _result.syncDbId = null;
      } else {
        _result.syncDbId = statement.getLong(_columnIndexOfSyncDbId);
      }
    }
    // Missing date columns are skipped entirely, so DbConverters.toDate runs only for columns that
    // are present.
    if (_columnIndexOfVersion != -1) {
      final Long _tmp_1;
      if (statement.isNull(_columnIndexOfVersion)) {
        _tmp_1 = null;
      } else {
        _tmp_1 = statement.getLong(_columnIndexOfVersion);
      }
      _result.version = DbConverters.toDate(_tmp_1);
    }
    if (_columnIndexOfParentVersion != -1) {
      final Long _tmp_2;
      if (statement.isNull(_columnIndexOfParentVersion)) {
        _tmp_2 = null;
      } else {
        _tmp_2 = statement.getLong(_columnIndexOfParentVersion);
      }
      _result.parentVersion = DbConverters.toDate(_tmp_2);
    }
    if (_columnIndexOfParentData != -1) {
      final String _tmp_3;
      if (statement.isNull(_columnIndexOfParentData)) {
        _tmp_3 = null;
      } else {
        _tmp_3 = statement.getText(_columnIndexOfParentData);
      }
      _result.parentData = DbConverters.toUserWaypoint(_tmp_3);
    }
    if (_columnIndexOfName != -1) {
      if (statement.isNull(_columnIndexOfName)) {
        _result.name = null;
      } else {
        _result.name = statement.getText(_columnIndexOfName);
      }
    }
    if (_columnIndexOfData != -1) {
      final String _tmp_4;
      if (statement.isNull(_columnIndexOfData)) {
        _tmp_4 = null;
      } else {
        _tmp_4 = statement.getText(_columnIndexOfData);
      }
      _result.data = DbConverters.toUserWaypoint(_tmp_4);
    }
    return _result;
  }
}

/*
 * Runs the SQL for the aircraft_models table over Room's connection API. The constructor builds
 * one insert adapter and one update adapter, and both bind the same seven columns in the same
 * order. _insertInternal and _update run inside a write transaction. Each read method first copies
 * a SupportSQLiteQuery into a raw query and binds its arguments. It then steps the statement and
 * maps the rows, either to whole dbAircraftModel entities through the private row converter or to
 * the first column as Long, int or String. Dates and AircraftModel values pass through
 * DbConverters in both directions, and every read closes its statement in a finally block.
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

import com.caldevan.aviamap.acmodel.AircraftModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AircraftModelDao_Impl extends AircraftModelDao {
  // The same database is also passed to the superclass, and every performBlocking call here takes
  // its connections from it.
  private final RoomDatabase __db;

  // Used only by _insertInternal.
  private final EntityInsertAdapter<dbAircraftModel> __insertAdapterOfdbAircraftModel;

  // Used only by _update.
  private final EntityDeleteOrUpdateAdapter<dbAircraftModel> __updateAdapterOfdbAircraftModel;

  public AircraftModelDao_Impl(@NonNull final RoomDatabase __db) {
    super(__db);
    this.__db = __db;
    this.__insertAdapterOfdbAircraftModel = new EntityInsertAdapter<dbAircraftModel>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL, so SQLite assigns a new key. For example, uid 0
        // gets the next free id, while uid 12 is stored as 12. With OR ABORT, a constraint
        // conflict makes the statement fail instead of replacing the row.
        return "INSERT OR ABORT INTO `aircraft_models` (`uid`,`syncDbId`,`version`,`parentVersion`,`parentData`,`name`,`data`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final dbAircraftModel entity) {
        // Bind indexes 1 to 7 must follow the column order in createQuery. uid is a primitive
        // long, so it has no null branch.
        statement.bindLong(1, entity.uid);
        if (entity.syncDbId == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.syncDbId);
        }
        // version is stored as a Long from DbConverters.fromDate, and a null result becomes SQL
        // NULL.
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
        // fromAircraftModel returns null for a null model, which the NULL branch below covers.
        final String _tmp_2 = DbConverters.fromAircraftModel(entity.parentData);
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
        final String _tmp_3 = DbConverters.fromAircraftModel(entity.data);
        if (_tmp_3 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_3);
        }
      }
    };
    this.__updateAdapterOfdbAircraftModel = new EntityDeleteOrUpdateAdapter<dbAircraftModel>() {
      @Override
      @NonNull
      protected String createQuery() {
        // All seven columns are rewritten, uid included. The eighth placeholder matches the row by
        // the entity's current uid, so uid is set to the value it already had.
        return "UPDATE OR ABORT `aircraft_models` SET `uid` = ?,`syncDbId` = ?,`version` = ?,`parentVersion` = ?,`parentData` = ?,`name` = ?,`data` = ? WHERE `uid` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final dbAircraftModel entity) {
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
        final String _tmp_2 = DbConverters.fromAircraftModel(entity.parentData);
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
        final String _tmp_3 = DbConverters.fromAircraftModel(entity.data);
        if (_tmp_3 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_3);
        }
        // This is the WHERE key. If no row has this uid, the update changes nothing.
        statement.bindLong(8, entity.uid);
      }
    };
  }

  @Override
  protected long _insertInternal(final dbAircraftModel dbItem) {
    // The flags ask for a write connection (isReadOnly false) inside a transaction (inTransaction
    // true). The row id from insertAndReturnId is returned to the caller.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfdbAircraftModel.insertAndReturnId(_connection, dbItem);
    });
  }

  @Override
  protected void _update(final dbAircraftModel dbItem) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The block must return a value, so it returns null after handle runs the update.
      __updateAdapterOfdbAircraftModel.handle(_connection, dbItem);
      return null;
    });
  }

  @Override
  public int getMinId() {
    final String _sql = "SELECT MIN(uid) FROM aircraft_models";
    // Read-only and outside a transaction, unlike the write methods.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _result;
        // An aggregate without GROUP BY yields one row even on an empty table. The else branch
        // covers a statement that yields no row at all, which returns 0.
        if (_stmt.step()) {
          final int _tmp;
          // The column value is narrowed to int by the cast.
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
  protected dbAircraftModel _getItemInternal(final SupportSQLiteQuery query) {
    // Copies the caller's SQL and bound arguments into a RoomRawQuery, so they can be applied to a
    // statement on whatever connection performBlocking hands out.
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Arguments must be bound before the first step.
        _internalQuery.getBindingFunction().invoke(_stmt);
        final dbAircraftModel _result;
        // Only the first row is read and any further rows are ignored. If there is no row, the
        // result is null.
        if (_stmt.step()) {
          _result = __entityStatementConverter_comCaldevanAviamapDbDbAircraftModel(_stmt);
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
  protected List<dbAircraftModel> _getItemListInternal(final SupportSQLiteQuery query) {
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final List<dbAircraftModel> _result = new ArrayList<dbAircraftModel>();
        // Reads every row, so an empty result gives an empty list, never null.
        while (_stmt.step()) {
          final dbAircraftModel _item;
          _item = __entityStatementConverter_comCaldevanAviamapDbDbAircraftModel(_stmt);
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
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final Long _result;
        if (_stmt.step()) {
          final Long _tmp;
          // The isNull check keeps SQL NULL apart from 0. For example, SELECT MAX(uid) on an empty
          // table yields one NULL row and returns null, not 0.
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
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final List<Long> _result = new ArrayList<Long>();
        while (_stmt.step()) {
          final Long _item;
          // NULL cells become null elements, so the list size always equals the row count.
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
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final int _result;
        // Unlike _getLongInternal, there is no null check here, and having no row gives 0.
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
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final String _result;
        if (_stmt.step()) {
          final String _tmp;
          // A NULL cell and a missing row both return null.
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
    final RoomRawQuery _internalQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery();
    final String _sql = _internalQuery.getSql();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _internalQuery.getBindingFunction().invoke(_stmt);
        final List<String> _result = new ArrayList<String>();
        while (_stmt.step()) {
          final String _item;
          // NULL cells are kept as null entries.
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list because every DbConverters call in this class is static, so no
    // converter objects need supplying.
    return Collections.emptyList();
  }

  // Finds each column by name, so any projection of aircraft_models can be mapped. A column that
  // is absent from the result gives index -1, and its field keeps the value set by the no-argument
  // constructor. For example, SELECT uid, name fills only uid and name.
  private dbAircraftModel __entityStatementConverter_comCaldevanAviamapDbDbAircraftModel(
      final SQLiteStatement statement) {
    final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndex(statement, "uid");
    final int _columnIndexOfSyncDbId = SQLiteStatementUtil.getColumnIndex(statement, "syncDbId");
    final int _columnIndexOfVersion = SQLiteStatementUtil.getColumnIndex(statement, "version");
    final int _columnIndexOfParentVersion = SQLiteStatementUtil.getColumnIndex(statement, "parentVersion");
    final int _columnIndexOfParentData = SQLiteStatementUtil.getColumnIndex(statement, "parentData");
    final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndex(statement, "name");
    final int _columnIndexOfData = SQLiteStatementUtil.getColumnIndex(statement, "data");
    final dbAircraftModel _entity = new dbAircraftModel();
    if (_columnIndexOfUid != -1) {
      _entity.uid = statement.getLong(_columnIndexOfUid);
    }
    if (_columnIndexOfSyncDbId != -1) {
      if (statement.isNull(_columnIndexOfSyncDbId)) {
        _entity.syncDbId = null;
      } else {
        _entity.syncDbId = statement.getLong(_columnIndexOfSyncDbId);
      }
    }
    // A NULL version is passed to DbConverters.toDate as null instead of 0.
    if (_columnIndexOfVersion != -1) {
      final Long _tmp_1;
      if (statement.isNull(_columnIndexOfVersion)) {
        _tmp_1 = null;
      } else {
        _tmp_1 = statement.getLong(_columnIndexOfVersion);
      }
      _entity.version = DbConverters.toDate(_tmp_1);
    }
    if (_columnIndexOfParentVersion != -1) {
      final Long _tmp_3;
      if (statement.isNull(_columnIndexOfParentVersion)) {
        _tmp_3 = null;
      } else {
        _tmp_3 = statement.getLong(_columnIndexOfParentVersion);
      }
      _entity.parentVersion = DbConverters.toDate(_tmp_3);
    }
    // Text is read only when the cell is not NULL. Otherwise null goes to toAircraftModel.
    if (_columnIndexOfParentData != -1) {
      final AircraftModel _tmp_4;
      final String _tmp_5;
      if (statement.isNull(_columnIndexOfParentData)) {
        _tmp_5 = null;
      } else {
        _tmp_5 = statement.getText(_columnIndexOfParentData);
      }
      _tmp_4 = DbConverters.toAircraftModel(_tmp_5);
      _entity.parentData = _tmp_4;
    }
    if (_columnIndexOfName != -1) {
      if (statement.isNull(_columnIndexOfName)) {
        _entity.name = null;
      } else {
        _entity.name = statement.getText(_columnIndexOfName);
      }
    }
    // data is converted the same way as parentData.
    if (_columnIndexOfData != -1) {
      final AircraftModel _tmp_6;
      final String _tmp_7;
      if (statement.isNull(_columnIndexOfData)) {
        _tmp_7 = null;
      } else {
        _tmp_7 = statement.getText(_columnIndexOfData);
      }
      _tmp_6 = DbConverters.toAircraftModel(_tmp_7);
      _entity.data = _tmp_6;
    }
    return _entity;
  }
}

/*
 * Backs the app's Room database with four tables: aircraft models, user waypoints, route folders
 * and routes. Each table holds a uid key, sync and version fields, and name and data text, and
 * user waypoints also hold coordinates, remarks and a bShowPopup column. Room drives the open
 * delegate: on a new file it runs createAllTables, on each open it starts change tracking, and for
 * an existing file it checks every table against an expected shape in onValidateSchema. The four
 * table names recur in creation, dropping, validation, tracking and clearing, so adding or
 * renaming a table means changing all five places. Each DAO is built lazily, once per database,
 * behind a double-checked lock.
 */
package com.caldevan.aviamap.db;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field stays null until its getter first runs; volatile lets the getter's unlocked
   * read see a DAO that was fully built inside the synchronized block.
   */
  private volatile AircraftModelDao _aircraftModelDao;

  private volatile UserWaypointDao _userWaypointDao;

  private volatile RouteFolderDao _routeFolderDao;

  private volatile RouteDao _routeDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The 7 is the schema version Room compares with the file's stored version to decide whether
    // migrations must run. The first hash must equal the one written into room_master_table below.
    // Changing any table shape here without raising the version makes Room reject an existing file
    // on open.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(7, "37a13bef6206c7d642f3d78420f3bb87", "60a4b1009aae3c17030a65bab3bb8ead") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // AUTOINCREMENT means SQLite never hands a deleted row's uid to a new row; every column
        // except uid may hold NULL.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `aircraft_models` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `syncDbId` INTEGER, `version` INTEGER, `parentVersion` INTEGER, `parentData` TEXT, `name` TEXT, `data` TEXT)");
        // Non-unique index on name. Each of the four tables gets one, and validation expects it
        // under exactly this name.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_aircraft_models_name` ON `aircraft_models` (`name`)");
        // Only this table has required payload columns: lat, lng and bShowPopup. The other seven
        // columns repeat the shared layout of the other tables.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `user_waypoints` (`lat` REAL NOT NULL, `lng` REAL NOT NULL, `remarks` TEXT, `bShowPopup` INTEGER NOT NULL, `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `syncDbId` INTEGER, `version` INTEGER, `parentVersion` INTEGER, `parentData` TEXT, `name` TEXT, `data` TEXT)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_user_waypoints_name` ON `user_waypoints` (`name`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `route_folders` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `syncDbId` INTEGER, `version` INTEGER, `parentVersion` INTEGER, `parentData` TEXT, `name` TEXT, `data` TEXT)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_route_folders_name` ON `route_folders` (`name`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `routes` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `syncDbId` INTEGER, `version` INTEGER, `parentVersion` INTEGER, `parentData` TEXT, `name` TEXT, `data` TEXT)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_routes_name` ON `routes` (`name`)");
        // room_master_table carries a single row, id 42, holding the identity hash; INSERT OR
        // REPLACE keeps it at one row if this runs again.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '37a13bef6206c7d642f3d78420f3bb87')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Drops only the four entity tables, and SQLite removes their indexes with them;
        // room_master_table is left in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `aircraft_models`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `user_waypoints`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `route_folders`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `routes`");
      }

      // No extra work is done after first creation or after migrations finish; both hooks are
      // empty.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Sets up Room's change tracking on this connection at every open, so observers of the
        // four tables hear about writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes Room's FTS content-sync triggers before any migration runs.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Builds the expected shape of each table and compares it with what TableInfo.read finds
        // in the file. The first mismatch returns a failing result naming the entity class and
        // both shapes, and tables after it are not checked. Column arguments are name, type, NOT
        // NULL flag, primary-key position (1 for uid, 0 otherwise), default value and origin.
        final Map<String, TableInfo.Column> _columnsAircraftModels = new HashMap<String, TableInfo.Column>(7);
        _columnsAircraftModels.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAircraftModels.put("syncDbId", new TableInfo.Column("syncDbId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAircraftModels.put("version", new TableInfo.Column("version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAircraftModels.put("parentVersion", new TableInfo.Column("parentVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAircraftModels.put("parentData", new TableInfo.Column("parentData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAircraftModels.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAircraftModels.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysAircraftModels = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesAircraftModels = new HashSet<TableInfo.Index>(1);
        // Expected index: not unique, on the single column name, ascending; it must agree with the
        // CREATE INDEX in createAllTables.
        _indicesAircraftModels.add(new TableInfo.Index("index_aircraft_models_name", false, Arrays.asList("name"), Arrays.asList("ASC")));
        final TableInfo _infoAircraftModels = new TableInfo("aircraft_models", _columnsAircraftModels, _foreignKeysAircraftModels, _indicesAircraftModels);
        final TableInfo _existingAircraftModels = TableInfo.read(connection, "aircraft_models");
        // The compare covers columns, foreign keys and indexes. For example, a file whose
        // index_aircraft_models_name was dropped by hand fails here even though every column
        // matches.
        if (!_infoAircraftModels.equals(_existingAircraftModels)) {
          return new RoomOpenDelegate.ValidationResult(false, "aircraft_models(com.caldevan.aviamap.db.dbAircraftModel).\n"
                  + " Expected:\n" + _infoAircraftModels + "\n"
                  + " Found:\n" + _existingAircraftModels);
        }
        // Capacity 11 fits this table's eleven columns: the four waypoint fields plus the seven
        // shared ones.
        final Map<String, TableInfo.Column> _columnsUserWaypoints = new HashMap<String, TableInfo.Column>(11);
        // lat and lng are expected as REAL with NOT NULL set, as in the DDL; a file where either
        // allows NULL fails the compare below.
        _columnsUserWaypoints.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserWaypoints.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserWaypoints.put("remarks", new TableInfo.Column("remarks", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserWaypoints.put("bShowPopup", new TableInfo.Column("bShowPopup", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserWaypoints.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserWaypoints.put("syncDbId", new TableInfo.Column("syncDbId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserWaypoints.put("version", new TableInfo.Column("version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserWaypoints.put("parentVersion", new TableInfo.Column("parentVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserWaypoints.put("parentData", new TableInfo.Column("parentData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserWaypoints.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserWaypoints.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysUserWaypoints = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesUserWaypoints = new HashSet<TableInfo.Index>(1);
        _indicesUserWaypoints.add(new TableInfo.Index("index_user_waypoints_name", false, Arrays.asList("name"), Arrays.asList("ASC")));
        final TableInfo _infoUserWaypoints = new TableInfo("user_waypoints", _columnsUserWaypoints, _foreignKeysUserWaypoints, _indicesUserWaypoints);
        final TableInfo _existingUserWaypoints = TableInfo.read(connection, "user_waypoints");
        if (!_infoUserWaypoints.equals(_existingUserWaypoints)) {
          return new RoomOpenDelegate.ValidationResult(false, "user_waypoints(com.caldevan.aviamap.db.dbUserWaypoint).\n"
                  + " Expected:\n" + _infoUserWaypoints + "\n"
                  + " Found:\n" + _existingUserWaypoints);
        }
        // Same seven-column layout and name index as aircraft_models, checked only if both earlier
        // tables matched.
        final Map<String, TableInfo.Column> _columnsRouteFolders = new HashMap<String, TableInfo.Column>(7);
        _columnsRouteFolders.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteFolders.put("syncDbId", new TableInfo.Column("syncDbId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteFolders.put("version", new TableInfo.Column("version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteFolders.put("parentVersion", new TableInfo.Column("parentVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteFolders.put("parentData", new TableInfo.Column("parentData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteFolders.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRouteFolders.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysRouteFolders = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesRouteFolders = new HashSet<TableInfo.Index>(1);
        _indicesRouteFolders.add(new TableInfo.Index("index_route_folders_name", false, Arrays.asList("name"), Arrays.asList("ASC")));
        final TableInfo _infoRouteFolders = new TableInfo("route_folders", _columnsRouteFolders, _foreignKeysRouteFolders, _indicesRouteFolders);
        final TableInfo _existingRouteFolders = TableInfo.read(connection, "route_folders");
        if (!_infoRouteFolders.equals(_existingRouteFolders)) {
          return new RoomOpenDelegate.ValidationResult(false, "route_folders(com.caldevan.aviamap.db.dbRouteFolder).\n"
                  + " Expected:\n" + _infoRouteFolders + "\n"
                  + " Found:\n" + _existingRouteFolders);
        }
        // Last table checked, with the same seven columns and name index.
        final Map<String, TableInfo.Column> _columnsRoutes = new HashMap<String, TableInfo.Column>(7);
        _columnsRoutes.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoutes.put("syncDbId", new TableInfo.Column("syncDbId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoutes.put("version", new TableInfo.Column("version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoutes.put("parentVersion", new TableInfo.Column("parentVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoutes.put("parentData", new TableInfo.Column("parentData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoutes.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoutes.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysRoutes = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesRoutes = new HashSet<TableInfo.Index>(1);
        _indicesRoutes.add(new TableInfo.Index("index_routes_name", false, Arrays.asList("name"), Arrays.asList("ASC")));
        final TableInfo _infoRoutes = new TableInfo("routes", _columnsRoutes, _foreignKeysRoutes, _indicesRoutes);
        final TableInfo _existingRoutes = TableInfo.read(connection, "routes");
        if (!_infoRoutes.equals(_existingRoutes)) {
          return new RoomOpenDelegate.ValidationResult(false, "routes(com.caldevan.aviamap.db.dbRoute).\n"
                  + " Expected:\n" + _infoRoutes + "\n"
                  + " Found:\n" + _existingRoutes);
        }
        // Reached only when all four tables match their expected shapes.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so both maps are empty and tracking covers just the
    // four named tables.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "aircraft_models","user_waypoints","route_folders","routes");
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows of all four tables but keeps their structure. The false is the foreign-key
    // flag, which agrees with the empty foreign-key sets in validation.
    super.performClear(false, "aircraft_models", "user_waypoints", "route_folders", "routes");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports, so Room can
    // check that those converters were supplied when the database was built.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AircraftModelDao.class, AircraftModelDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserWaypointDao.class, UserWaypointDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RouteFolderDao.class, RouteFolderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RouteDao.class, RouteDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No table needs an auto-migration spec, so the set is empty.
    final Set<Class<? extends AutoMigrationSpec>> _requiredAutoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _requiredAutoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Returns an empty list whatever specs are passed in, so no schema upgrade comes from
    // auto-migrations.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public AircraftModelDao aircraftModelDao() {
    // Double-checked locking: once the DAO exists, the unlocked check returns it without a lock.
    // If two threads both see null, the first to take the lock builds the DAO, and the second
    // re-checks, finds it set and returns the same instance.
    if (_aircraftModelDao != null) {
      return _aircraftModelDao;
    } else {
      synchronized(this) {
        if(_aircraftModelDao == null) {
          // Built with this database; from then on one instance serves every caller.
          _aircraftModelDao = new AircraftModelDao_Impl(this);
        }
        return _aircraftModelDao;
      }
    }
  }

  @Override
  public UserWaypointDao userWaypointDao() {
    // Same lazy creation as aircraftModelDao. All four getters lock on this database, so building
    // one DAO briefly blocks first calls to the others.
    if (_userWaypointDao != null) {
      return _userWaypointDao;
    } else {
      synchronized(this) {
        if(_userWaypointDao == null) {
          _userWaypointDao = new UserWaypointDao_Impl(this);
        }
        return _userWaypointDao;
      }
    }
  }

  @Override
  public RouteFolderDao routeFolderDao() {
    // Same lazy, once-only creation under the shared lock on this database.
    if (_routeFolderDao != null) {
      return _routeFolderDao;
    } else {
      synchronized(this) {
        if(_routeFolderDao == null) {
          _routeFolderDao = new RouteFolderDao_Impl(this);
        }
        return _routeFolderDao;
      }
    }
  }

  @Override
  public RouteDao routeDao() {
    // Same pattern again; after the first call the field never returns to null, so the lock is
    // taken at most a few times.
    if (_routeDao != null) {
      return _routeDao;
    } else {
      synchronized(this) {
        if(_routeDao == null) {
          _routeDao = new RouteDao_Impl(this);
        }
        return _routeDao;
      }
    }
  }
}

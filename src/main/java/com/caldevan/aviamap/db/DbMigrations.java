package com.caldevan.aviamap.db;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class DbMigrations {
    /**
     * Adds user_waypoints and rebuilds aircraft_models, because SQLite cannot rename columns in
     * place: build a new table, copy, drop, rename.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // 1. Create the new user_waypoints table
            database.execSQL("CREATE TABLE IF NOT EXISTS `user_waypoints` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `version` INTEGER, `parentVersion` INTEGER, `uniqueName` TEXT, `data` TEXT, `remarks` TEXT, `bShowPopup` INTEGER NOT NULL, `lat` REAL, `lng` REAL)");
            // Drops the old index before the table, because after the rebuild an index named
            // index_aircraft_models_name is created again in 2→5.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_user_waypoints_uniqueName` ON `user_waypoints` (`uniqueName`)");

            // 2. Handle the old AircraftModels table
            database.execSQL("DROP INDEX index_aircraft_models_name");

            // 3. Create a new temporary aircraft_models table with the new schema
            database.execSQL("CREATE TABLE IF NOT EXISTS `aircraft_models_temp` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `version` INTEGER, `parentVersion` INTEGER, `uniqueName` TEXT, `data` TEXT)");

            // 4. Copy data to the new temporary table
            // The old `name` and `aircraft_model` columns become `uniqueName` and `data`
            database.execSQL("INSERT INTO aircraft_models_temp(uid, version, parentVersion, uniqueName, data)" +
                    " SELECT uid, version, parentVersion, name, aircraft_model FROM aircraft_models");

            // 5. Drop the old table
            database.execSQL("DROP TABLE aircraft_models");

            // 6. Rename the temporary table to the original name
            database.execSQL("ALTER TABLE aircraft_models_temp RENAME TO aircraft_models");

            // 7. Recreate the unique index on the new table
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_aircraft_models_uniqueName` ON `aircraft_models` (`uniqueName`)");
        }
    };

    /**
     * Renames uniqueName to name and adds syncDbId, which stays NULL for copied rows. Name indexes
     * become non-unique, and route tables are created.
     */
    public static final Migration MIGRATION_2_5 = new Migration(2, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            // --- 2. Transform aircraft_models table ---
            // Create a new temporary table with the updated schema
            database.execSQL("CREATE TABLE IF NOT EXISTS `aircraft_models_temp` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `syncDbId` INTEGER, `version` INTEGER, `parentVersion` INTEGER, `name` TEXT, `data` TEXT)");

            // Copy data from the old table to the new temporary table
            database.execSQL("INSERT INTO aircraft_models_temp(uid, version, parentVersion, name, data) SELECT uid, version, parentVersion, uniqueName, data FROM aircraft_models");

            // Drop the old table
            database.execSQL("DROP TABLE aircraft_models");

            // Rename the temporary table to the original name
            database.execSQL("ALTER TABLE aircraft_models_temp RENAME TO aircraft_models");

            // Create the new index (without the unique constraint)
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_aircraft_models_name` ON `aircraft_models` (`name`)");

            // Same rebuild for user_waypoints. Dropping the old table also drops its unique
            // uniqueName index.
            database.execSQL("CREATE TABLE IF NOT EXISTS `user_waypoints_temp` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `syncDbId` INTEGER, `version` INTEGER, `parentVersion` INTEGER, `name` TEXT, `data` TEXT, `remarks` TEXT, `bShowPopup` INTEGER NOT NULL, `lat` REAL, `lng` REAL)");
            database.execSQL("INSERT INTO user_waypoints_temp(uid, version, parentVersion, name, data, remarks, bShowPopup, lat, lng) SELECT uid, version, parentVersion, uniqueName, data, remarks, bShowPopup, lat, lng FROM user_waypoints");
            database.execSQL("DROP TABLE user_waypoints");
            database.execSQL("ALTER TABLE user_waypoints_temp RENAME TO user_waypoints");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_user_waypoints_name` ON `user_waypoints` (`name`)");

            // --- 4. Create route_folders table ---
            database.execSQL("CREATE TABLE IF NOT EXISTS `route_folders` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `syncDbId` INTEGER, `version` INTEGER, `parentVersion` INTEGER, `name` TEXT, `data` TEXT)");
            // The name index here is non-unique, so two rows may share a name.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_route_folders_name` ON `route_folders` (`name`)");

            // --- 5. Create routes table ---
            database.execSQL("CREATE TABLE IF NOT EXISTS `routes` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `syncDbId` INTEGER, `version` INTEGER, `parentVersion` INTEGER, `name` TEXT, `data` TEXT)");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_routes_name` ON `routes` (`name`)");
        }
    };

    /**
     * ADD COLUMN leaves parentData NULL on every existing row.
     */
    public static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Add parentData column to all main tables
            database.execSQL("ALTER TABLE aircraft_models ADD COLUMN parentData TEXT");
            database.execSQL("ALTER TABLE user_waypoints ADD COLUMN parentData TEXT");
            database.execSQL("ALTER TABLE route_folders ADD COLUMN parentData TEXT");
            database.execSQL("ALTER TABLE routes ADD COLUMN parentData TEXT");
        }
    };

    /**
     * Rebuilds the table so lat and lng become NOT NULL; the copy aborts the migration if any
     * existing row has a NULL lat or lng.
     */
    public static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // --- Transform user_waypoints table ---

            // 1. Create a new temporary table with the NEW schema.
            database.execSQL("CREATE TABLE IF NOT EXISTS `user_waypoints_temp` (`lat` REAL NOT NULL, `lng` REAL NOT NULL, `remarks` TEXT, `bShowPopup` INTEGER NOT NULL, `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `syncDbId` INTEGER, `version` INTEGER, `parentVersion` INTEGER, `parentData` TEXT, `name` TEXT, `data` TEXT)");

            // 2. Copy data from the old table to the new one.
            database.execSQL("INSERT INTO user_waypoints_temp(uid, syncDbId, version, parentVersion, parentData, name, data, lat, lng, remarks, bShowPopup) " +
                    "SELECT uid, syncDbId, version, parentVersion, parentData, name, data, lat, lng, remarks, bShowPopup " +
                    "FROM user_waypoints");

            // 3. Drop the old table.
            database.execSQL("DROP TABLE user_waypoints");

            // 4. Rename the temporary table to the original name.
            database.execSQL("ALTER TABLE user_waypoints_temp RENAME TO user_waypoints");

            // 5. REBUILD the name index, as it was dropped with the old table.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_user_waypoints_name` ON `user_waypoints` (`name`)");
        }
    };

}

/*
 * Holds Room migrations. The one defined moves a version-1 database to version 2: it adds the user
 * waypoints table and rebuilds the aircraft models table so its columns match the synced-entity
 * layout.
 */
package com.caldevan.aviamap.db;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migrations {
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The new table starts empty, and its unique index rejects two rows with the same
            // uniqueName.
            database.execSQL("CREATE TABLE IF NOT EXISTS `user_waypoints` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `version` INTEGER, `parentVersion` INTEGER, `uniqueName` TEXT, `data` TEXT, `remarks` TEXT, `bShowPopup` INTEGER NOT NULL, `lat` REAL, `lng` REAL)");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_user_waypoints_uniqueName` ON `user_waypoints` (`uniqueName`)");

            // The old index is dropped first. This statement has no IF EXISTS, so a version-1
            // database must contain the index for the migration to run.
            database.execSQL("DROP INDEX index_aircraft_models_name");
            database.execSQL("CREATE TABLE IF NOT EXISTS `aircraft_models_temp` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `version` INTEGER, `parentVersion` INTEGER, `uniqueName` TEXT, `data` TEXT)");
            // Rows are copied with name moved to uniqueName and aircraft_model moved to data; uid,
            // version and parentVersion keep their values.
            database.execSQL("INSERT INTO aircraft_models_temp(uid, version, parentVersion, uniqueName, data) SELECT uid, version, parentVersion, name, aircraft_model FROM aircraft_models");
            database.execSQL("DROP TABLE aircraft_models");
            database.execSQL("ALTER TABLE aircraft_models_temp RENAME TO aircraft_models");
            // If two copied rows share a uniqueName, creating this unique index fails and the
            // migration stops.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_aircraft_models_uniqueName` ON `aircraft_models` (`uniqueName`)");
        }
    };

}

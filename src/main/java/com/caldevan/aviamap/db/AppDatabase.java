/*
 * Abstract Room database that exposes one DAO getter for each of its four item types.
 */
package com.caldevan.aviamap.db;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public abstract AircraftModelDao aircraftModelDao();
    public abstract UserWaypointDao userWaypointDao();
    public abstract RouteFolderDao routeFolderDao();
    public abstract RouteDao routeDao();

}

/*
 * Room type converters that turn the app's stored models into strings and back, added to the
 * converters inherited from the sync library's DbConverters. Each from-method maps a null object
 * to null before converting it. Each to-method hands the string directly to its parser. Route uses
 * its own toJsonString and loadFromString methods instead of oT.Json.
 */
package com.caldevan.aviamap.db;

import androidx.room.TypeConverter;

import co.melvetro.ot.oT;

import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.manager.RouteFolder;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.util.Collections;

public class DbConverters extends co.melvetro.api.sync.DbConverters {

    // Local TypeConverters

    @TypeConverter
    public static String fromAircraftModel(AircraftModel aircraftModel) {
        // Null stays null, so the nullable column receives SQL NULL.
        if (aircraftModel == null) {
            return null;
        }
        return oT.Json.toJson(aircraftModel);
    }

    @TypeConverter
    public static AircraftModel toAircraftModel(String aircraftModelString) {
        return oT.Json.fromJson(aircraftModelString, AircraftModel.class);
    }

    @TypeConverter
    public static String fromUserWaypoint(UserWaypoint userWaypoint) {
        if (userWaypoint == null) {
            return null;
        }
        return oT.Json.toJson(userWaypoint);
    }

    @TypeConverter
    public static UserWaypoint toUserWaypoint(String userWaypointString) {
        return oT.Json.fromJson(userWaypointString, UserWaypoint.class);
    }

    @TypeConverter
    public static String fromRouteFolder(RouteFolder routeFolder) {
        if (routeFolder == null) {
            return null;
        }
        // Sorts routeIds in place, which changes the caller's folder, so the ids are always
        // written in ascending order.
        Collections.sort(routeFolder.routeIds);
        return oT.Json.toJson(routeFolder);
    }

    @TypeConverter
    public static RouteFolder toRouteFolder(String routeFolderString) {
        return oT.Json.fromJson(routeFolderString, RouteFolder.class);
    }

    @TypeConverter
    public static String fromRoute(com.caldevan.aviamap.route.Route route) {
        if (route == null) {
            return null;
        }
        return route.toJsonString();
    }

    @TypeConverter
    public static com.caldevan.aviamap.route.Route toRoute(String routeString) {
        // The null and true arguments are passed unchanged to Route.loadFromString.
        return com.caldevan.aviamap.route.Route.loadFromString(null, routeString, true);
    }

}

/*
 * Configures the EasySync base class for four local tables: aircraft models, routes, route folders
 * and user waypoints, each named by a string constant. The base class gets Room DAOs through
 * getDbAdapter and display texts through the two string getters, and sync is permitted only with a
 * permanent sync license. The listener passed to the constructor keeps dependent data consistent
 * as synced items arrive. Route folders relink their routes, and changes to models, routes and
 * waypoints are pushed into saved routes and into the active route.
 */
package com.caldevan.aviamap.util;

import android.app.Activity;
import android.content.Context;

import co.melvetro.api.sync.DbAdapter;
import co.melvetro.api.sync.EasySync;
import co.melvetro.api.sync.SyncListener;
import co.melvetro.api.sync.SyncableEntity;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftTools;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.route.manager.RouteFolder;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;
import com.caldevan.aviamap.waypoints.user.UserWaypointTools;

import java.util.Arrays;
import java.util.List;

public class Sync extends EasySync {

    @Override
    protected boolean isSyncPermitted(Context context) {
        return Data.Licensing.isPermanentlyPermitted(context, Data.Licensing.pSync);
    }

    @Override
    protected void openLicensingScreen(Activity context) {
        Tools.startLicensingActivity(context);
    }


    public Sync() {
        super(new SyncListener.Full() {
            @Override
            public void onQueryFinished(Context context, List<String> processedTables) {
                // Refreshes the search activity only after a query that processed the user
                // waypoint table.
                if (processedTables.contains(SYNCABLE_USER_WAYPOINT)) {
                    UserWaypointTools.updateSearchActivity(context);
                }
            }

            @Override
            public void onQueryFailed(Context context) {

            }

            @Override
            public void onSyncFinished(Context context, boolean success) {

            }

            @Override
            public void onItemAdded(Context context, String tableName, SyncableEntity<?> item) {
                // A newly added folder carries its route ids, and each of those routes is linked
                // to the folder's uid.
                if (tableName.equals(SYNCABLE_ROUTE_FOLDER)) {
                    //Updated linked routes
                    RouteFolder rf = (RouteFolder) item.data;
                    RouteTools.setRouteFolderForRoutes(context, rf.routeIds, item.uid);
                }
            }

            @Override
            public void onItemUpdated(final Context context, String tableName, SyncableEntity<?> item) {
                ActiveRoute activeRoute = ActiveRoute.getInstance(context);
                // Each case reacts only to its own table, and a route-folder update relinks routes
                // just as an add does.
                switch (tableName) {
                    case SYNCABLE_AC_MODEL:
                        // The aircraft model is reloaded only when the active route uses the
                        // updated model.
                        if (activeRoute.getRoute().getAircraftModelId(context) == item.uid) {
                            activeRoute.getRoute().reloadAircraftModel(context);
                        }
                        break;
                    case SYNCABLE_ROUTE:
                        if (activeRoute.getRoute().uid == item.uid) {
                            Route route = (Route) item.data;
                            // When the updated route is the active one, it replaces the active
                            // route if handleJustLoadedRoute accepts it; otherwise the active
                            // route is reset.
                            if (route.handleJustLoadedRoute(context)) {
                                activeRoute.setRoute(context, route);
                            } else {
                                activeRoute.reset(context);
                            }
                        }
                        break;
                    case SYNCABLE_ROUTE_FOLDER:
                        RouteFolder rf = (RouteFolder) item.data;
                        RouteTools.setRouteFolderForRoutes(context, rf.routeIds, item.uid);
                        break;
                    case SYNCABLE_USER_WAYPOINT:
                        UserWaypoint uwp = (UserWaypoint) item.data;
                        UserWaypointTools.updateRoutesWithUserWaypoint(context, uwp);
                        // The waypoint change goes to saved routes through UserWaypointTools and
                        // separately to the in-memory active route.
                        activeRoute.getRoute().updateUserWaypoint(context, uwp);
                        break;
                }
            }

            @Override
            public void onItemDeleted(Context context, String tableName, long localId) {
                ActiveRoute activeRoute = ActiveRoute.getInstance(context);

                // Deletions carry only the local id, so cleanup works by id: references in routes
                // or folders are removed, and the active route is reset when it is the deleted
                // route itself.
                switch (tableName) {
                    case SYNCABLE_AC_MODEL:
                        AircraftTools.removeAircraftModelFromRoutes(context, localId);
                        break;
                    case SYNCABLE_ROUTE:
                        RouteTools.removeRouteFromFolders(context, localId);
                        if (activeRoute.getRoute().uid == localId) {
                            activeRoute.reset(context);
                        }
                        break;
                    case SYNCABLE_USER_WAYPOINT:
                        UserWaypointTools.removeUserWaypointFromRoutes(context, localId);
                        activeRoute.getRoute().removedUserWaypointFromDatabase(localId);
                        break;
                }
            }
        });
    }

    @Override
    protected int getDataVersion() { return 3; }

    /**
     * These names are the table keys used by the listener, getSyncableName2Display and
     * getDbAdapter, so every switch must use the same strings.
     */
    public static final String SYNCABLE_AC_MODEL		= "ac_model";
    public static final String SYNCABLE_ROUTE_FOLDER	= "route_folder";
    public static final String SYNCABLE_ROUTE		    = "route";
    public static final String SYNCABLE_USER_WAYPOINT	= "user_wp";

    @Override
    protected List<String> getSyncableNames() {
        return Arrays.asList(SYNCABLE_USER_WAYPOINT, SYNCABLE_AC_MODEL, SYNCABLE_ROUTE, SYNCABLE_ROUTE_FOLDER);
    }

    @Override
    protected String getSyncableList2Display(Context context, boolean inline) {
        return context.getString(inline ? R.string.syncables_list_inSentence : R.string.syncables_list);
    }

    @Override
    protected String getSyncableName2Display(Context context, String tableName) {
        switch (tableName) {
            case SYNCABLE_AC_MODEL: return context.getString(R.string.syncable_Aircraft);
            case SYNCABLE_ROUTE: return context.getString(R.string.syncable_Route);
            case SYNCABLE_ROUTE_FOLDER: return context.getString(R.string.syncable_RouteFolder);
            case SYNCABLE_USER_WAYPOINT: return context.getString(R.string.syncable_UserWaypoint);
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T extends SyncableEntity<TData>, TData> DbAdapter<T, TData> getDbAdapter(Context context, String tableName) {
        // Each DAO is cast through the raw DbAdapter type because its concrete type cannot be
        // checked against T and TData at compile time. An unknown table name yields null, as in
        // getSyncableName2Display.
        switch (tableName) {
            case SYNCABLE_AC_MODEL: return (DbAdapter<T, TData>) (DbAdapter) DataTools.getDB(context).aircraftModelDao();
            case SYNCABLE_ROUTE: return (DbAdapter<T, TData>) (DbAdapter) DataTools.getDB(context).routeDao();
            case SYNCABLE_ROUTE_FOLDER: return (DbAdapter<T, TData>) (DbAdapter) DataTools.getDB(context).routeFolderDao();
            case SYNCABLE_USER_WAYPOINT: return (DbAdapter<T, TData>) (DbAdapter) DataTools.getDB(context).userWaypointDao();
        }
        return null;
    }
}

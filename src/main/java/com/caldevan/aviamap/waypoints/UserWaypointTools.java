/*
 * Static helpers that keep routes and the search screen in step with stored user waypoints.
 * Deleting removes the "user_wp" record, strips the uid from every route and refreshes search; an
 * update walks all routes the same way. A route is saved only when its own method reports a
 * change.
 */
package com.caldevan.aviamap.waypoints;

import android.content.Context;

import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.util.Data;

public class UserWaypointTools {
    public static void deleteUserWaypoint( Context context, UserWaypoint uwp )
    {
        // A negative uid returns without touching the database, the routes or search.
        if ( uwp.uid < 0 ) return;

        Data.Sync.delete( context, "user_wp", uwp.uid );
        removeUserWaypointFromRoutes(context, uwp.uid);
        updateSearchActivity(context);
    }

    public static void removeUserWaypointFromRoutes( Context context, long uid )
    {
        for (Route route : RouteTools.getListOfRoutes(context)) {
            if (route.removedUserWaypointFromDatabase(uid))
                route.save(context, null);
        }
    }

    public static void updateRoutesWithUserWaypoint( Context context, UserWaypoint uwp )
    {
        for (Route route : RouteTools.getListOfRoutes(context)) {
            if (route.updateUserWaypoint(context, uwp))
                route.save(context, null);
        }
    }

    public static void updateSearchActivity( Context context )
    {
        // The search refresh runs only while a search activity state exists; otherwise nothing
        // happens.
        if ( Data.searchActivityState != null ) Data.searchActivityState.updateUserWaypointSearch( context );
    }
}

/*
 * Keeps routes and the search screen consistent when user waypoints are deleted or edited.
 * Deletions go through Data.Sync, then the active route and every stored route drop references to
 * the removed uid and are saved only if they report a change, and finally the search results are
 * refreshed.
 */
package com.caldevan.aviamap.waypoints.user;

import android.content.Context;

import com.caldevan.aviamap.db.UserWaypointDao;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;

public class UserWaypointTools
{
    public static void deleteUserWaypoint(Context context, UserWaypoint userWaypoint)
    {
        // Negative uids are treated as not stored and skipped; nothing else is touched.
        if(userWaypoint.uid < 0)//not in db
            return;

        Data.Sync.delete(context, "user_wp", userWaypoint.uid);
        Route activeRoute = ActiveRoute.get(context);
        if(activeRoute.removedUserWaypointFromDatabase(userWaypoint.uid))
        {
            // The active-route holder is persisted first; when getHasBeenSaved reports true, the
            // route's own save is called as well.
            ActiveRoute.getInstance(context).save(context);
            if(activeRoute.getHasBeenSaved())
                activeRoute.save(context, null);
        }
        removeUserWaypointFromRoutes(context, userWaypoint.uid);
        updateSearchActivity(context);
    }

    public static void deleteAllUserWaypoints(Context context)
    {
        Route activeRoute = ActiveRoute.get(context);

        boolean bRouteChanged = false;
        UserWaypointDao userWaypointDao = DataTools.getDB(context).userWaypointDao();
        for(long uid: userWaypointDao.getAllIds())
        {
            // Deletes each record with the extra false argument, and a single syncWithAPI call
            // follows the loop.
            Data.Sync.delete(context, "user_wp", uid, false);

            if(activeRoute.removedUserWaypointFromDatabase(uid))
                bRouteChanged = true;
            removeUserWaypointFromRoutes(context, uid);
        }

        // The active route is saved once after all removals instead of once per waypoint.
        if(bRouteChanged)
        {
            ActiveRoute.getInstance(context).save(context);
            if(activeRoute.getHasBeenSaved())
                activeRoute.save(context, null);
        }
        Data.Sync.syncWithAPI(context, false);

        updateSearchActivity(context);
    }

    public static void removeUserWaypointFromRoutes(Context context, long uid)
    {
        for(Route route : RouteTools.getListOfRoutes(context))
            if(route.removedUserWaypointFromDatabase(uid))
                route.save(context, null);
    }

    public static void updateRoutesWithUserWaypoint(Context context, UserWaypoint userWaypoint)
    {
        for(Route route : RouteTools.getListOfRoutes(context))
            if(route.updateUserWaypoint(context, userWaypoint))
                route.save(context, null);
    }

    public static void updateSearchActivity(Context context)
    {
        if(Data.searchActivityState != null)
            Data.searchActivityState.updateUserWaypointSearch(context);
    }
}

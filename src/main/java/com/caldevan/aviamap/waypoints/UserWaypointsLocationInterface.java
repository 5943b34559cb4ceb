/*
 * Shows a popup for stored user waypoints that are reached while moving faster than the GPS speed
 * threshold. Each popped uid is kept in shownPopups so it is not shown again. A delayed cleanup
 * task, with at most one pending at a time, later drops uids whose waypoint is deleted or at least
 * 7408 m away. Those waypoints can then pop up again on a later approach.
 */
package com.caldevan.aviamap.waypoints;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;

import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.db.UserWaypointDao;
import com.caldevan.aviamap.db.dbUserWaypoint;
import com.caldevan.aviamap.route.mainscreen.RouteLocationInterface;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.LocationHandling;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserWaypointsLocationInterface implements LocationHandling.OnLocationHeadingListener {

    /**
     * Delay in milliseconds (10 s) before the cleanup pass runs.
     */
    private static final long CLEAR_SHOWN_POPUPS_INTERVAL = 10000;
    private final MainActivity context;
    private final List<Long> shownPopups = new ArrayList<>();
    /**
     * Last known position; while it is null, the cleanup removes only deleted waypoints.
     */
    private Coordinates userCoords = null;
    private boolean bShowPoppusForDb = true;
    public UserWaypointsLocationInterface(MainActivity context) {
        this.context = context;
        reloadSettings();
    }

    @Override
    public void onLocationAndHeadingChanged(Location location, double newHeading) {
        if (location != null) {
            userCoords = new Coordinates(location);

            // Slow updates still refresh userCoords but do not check for popups.
            if (bShowPoppusForDb && location.getSpeed() > context.locationHandling.simpleLocation.getGPSSpeedThreshold()) {
                //Search radius of 2 NM
                List<dbUserWaypoint> waypoints = DataTools.getDB(context).userWaypointDao().getWithinBoxForPopup(userCoords, 3704.0, true );
                for (dbUserWaypoint uwp : waypoints)
                    if ( ! shownPopups.contains( uwp.uid ) && RouteLocationInterface.checkIfWaypointIsReached( uwp.data, userCoords, newHeading) ) {
                        showPopup( context, uwp.data );
                        shownPopups.add(uwp.uid);
                    }
            }

            // Schedules a cleanup only if none is pending and there is something to clear.
            if ( ! bClearCallbacksSheduled && shownPopups.size() > 0)
            {
                bClearCallbacksSheduled = true;
                handlerClearShownPopups.postDelayed(rClearShownPopups, CLEAR_SHOWN_POPUPS_INTERVAL);
            }
        }
    }

    boolean bClearCallbacksSheduled = false;
    Handler handlerClearShownPopups = new Handler();
    //Runnable called by a handler to clear shown popup waypoints, when they are no more nearer than 4 NM
    Runnable rClearShownPopups = new Runnable() {
        @Override
        public void run() {
            try {
                // The flag is reset first, so a later update can schedule again even after an
                // early return or an exception.
                bClearCallbacksSheduled = false;
                if (shownPopups.size() == 0) return;
                UserWaypointDao userWaypointDao = DataTools.getDB( context ).userWaypointDao();
                for (Iterator<Long> it = shownPopups.iterator(); it.hasNext(); ) {
                    Long uid = it.next();
                    dbUserWaypoint uwp = userWaypointDao.getById( uid );
                    // Iterator removal lets entries be dropped during the loop; 7408 m is 4 NM.
                    if ( uwp == null || userCoords != null && oT.Geo.getDistance(userCoords, uwp.data) >= 7408.0 ) it.remove();

                }
            } catch (Exception e) {
                // Errors are printed and swallowed, so entries stay until a later pass.
                e.printStackTrace();
            }
        }
    };

    public static void showPopup( Context context, UserWaypoint uwp )
    {
        // The name is put into the title template, and the remarks become the message, which is
        // empty when there are none.
        oT.Alert.OkOnly(context, context.getString(R.string.UserWaypoint_Popup_Title).replace("{wpname}", uwp.getName()), uwp.getRemarks());
    }

    public void reloadSettings() {
        // Only "all" enables popups here; the default "route" and "none" both turn them off.
        this.bShowPoppusForDb = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_UserWaypointsPopup", "route").equals("all");
    }
}

/*
 * Shows en-route popups for stored user waypoints as location updates arrive. Each fix above the
 * GPS speed threshold queries nearby database waypoints and pops up those judged reached,
 * recording their uids so each appears once; a delayed runnable later forgets uids the user has
 * moved well away from, letting them pop up again on a later approach. Popups here run only when
 * the preference is "all".
 */
package com.caldevan.aviamap.waypoints.user;

import android.content.Context;
import android.content.SharedPreferences;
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

public class UserWaypointsLocationInterface implements LocationHandling.OnLocationHeadingListener
{
    private final static long CLEAR_SHOWN_POPUPS_INTERVAL = 10000;

    final private MainActivity context;
    /**
     * Uids already popped; checked before showing and pruned by rClearShownPopups.
     */
    private final List<Long> shownPopups  = new ArrayList<>();
    /**
     * Last known position, read by the clearing runnable for its distance check.
     */
    private Coordinates userCoords = null;
    private boolean bShowPoppusForDb = true;


    public UserWaypointsLocationInterface(MainActivity context)
    {
        this.context = context;

        reloadSettings();
    }

    @Override
    public void onLocationAndHeadingChanged(Location location, double headingDegrees)
    {
        if(location != null)
        {
            this.userCoords = new Coordinates(location);
            if(bShowPoppusForDb && location.getSpeed() > context.locationHandling.simpleLocation.getGPSSpeedThreshold())
                for(dbUserWaypoint dbUWP: DataTools.getDB(context).userWaypointDao().getWithinBoxForPopup(userCoords, 3704.0, true))
                    if(!shownPopups.contains(dbUWP.uid) &&  RouteLocationInterface.checkIfWaypointIsReached(dbUWP.data, userCoords, headingDegrees))
                    {
                        showPopup(context, dbUWP.data);
                        shownPopups.add(dbUWP.uid);
                    }

            // Schedules at most one pending clear; the runnable does not repost itself, so the
            // next fix reschedules it while uids remain.
            if(!bClearCallbacksSheduled && shownPopups.size() > 0)
            {
                bClearCallbacksSheduled = true;
                handlerClearShownPopups.postDelayed(rClearShownPopups, CLEAR_SHOWN_POPUPS_INTERVAL);
            }
        }
    }

    /**
     * The no-argument Handler posts to the looper of the thread that creates this object.
     */
    Handler handlerClearShownPopups = new android.os.Handler();
    boolean bClearCallbacksSheduled = false;
    Runnable rClearShownPopups = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                bClearCallbacksSheduled = false;
                if(shownPopups.size() == 0)
                    return;

                UserWaypointDao userWaypointDao = DataTools.getDB(context).userWaypointDao();
                Iterator<Long> iterator = shownPopups.iterator();
                while(iterator.hasNext())
                {
                    long uid = iterator.next();
                    dbUserWaypoint dbUWP = userWaypointDao.getById(uid);
                    // Forgets a uid once its record is gone or the user is at least 7408.0 away,
                    // twice the 3704.0 used for the search box, so a waypoint is not shown again
                    // while still close.
                    if(dbUWP == null || (userCoords != null && oT.Geo.getDistance(userCoords, dbUWP.data) >= 7408.0))
                        iterator.remove();
                }
            }
            catch(Exception e) {e.printStackTrace();}
        }
    };

    public static void showPopup(Context context, UserWaypoint userWaypoint)
    {
        oT.Alert.OkOnly(context, context.getString(R.string.UserWaypoint_Popup_Title).replace("{wpname}", userWaypoint.getName())
                , userWaypoint.getRemarks());
    }

    public void reloadSettings()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only "all" enables these popups; the default "route" and "none" leave them off.
        bShowPoppusForDb = prefs.getString("pref_UserWaypointsPopup", "route").equals("all");
    }


}

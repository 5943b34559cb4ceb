package com.caldevan.aviamap.route.autorouter;

import co.melvetro.ot.geospatial.ICoordinates;

import com.caldevan.aviamap.waypoints.user.UserWaypoint;

/**
 * A pin waypoint marking an interval point along a path
 */
public class MaxIntervalWaypoint extends UserWaypoint {
    public MaxIntervalWaypoint(ICoordinates coords){

        // Each interval waypoint gets the fixed name "Interval" and a pin icon.
        super(coords, "Interval", eIconType.Pin);
    }
}

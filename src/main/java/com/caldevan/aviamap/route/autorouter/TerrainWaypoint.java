/*
 * A user waypoint with a given position and name, shown with the Warning icon type.
 */
package com.caldevan.aviamap.route.autorouter;

import co.melvetro.ot.geospatial.Coordinates;

import com.caldevan.aviamap.waypoints.user.UserWaypoint;

public class TerrainWaypoint extends UserWaypoint {
    public TerrainWaypoint(Coordinates position, String name) {
        super(position, name, eIconType.Warning);
    }
}

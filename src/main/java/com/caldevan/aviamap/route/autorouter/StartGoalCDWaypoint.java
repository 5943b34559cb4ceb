/*
 * A user waypoint that marks a climb/descent point near the route's start or goal. It is named
 * "Departure" for the start and "Approach" for the goal. Static checks tell whether a coordinate
 * is such a waypoint on a given side.
 */
package com.caldevan.aviamap.route.autorouter;

import co.melvetro.ot.geospatial.ICoordinates;

import com.caldevan.aviamap.waypoints.user.UserWaypoint;

public class StartGoalCDWaypoint extends UserWaypoint {
    public final StartGoalType type;

    public StartGoalCDWaypoint(ICoordinates position, StartGoalType startGoalType) {
        super(position, startGoalType == StartGoalType.start ? "Departure" : "Approach", eIconType.WP);
        type = startGoalType;
    }

    public static boolean isCDWaypointNearStart(ICoordinates wp) {
        return wp instanceof StartGoalCDWaypoint && ((StartGoalCDWaypoint) wp).type == StartGoalType.start;
    }

    public static boolean isCDWaypointNearGoal(ICoordinates wp) {
        return wp instanceof StartGoalCDWaypoint && ((StartGoalCDWaypoint) wp).type == StartGoalType.goal;
    }
}

/*
 * Stores the leg index and item index that locate a climb waypoint, with a copy constructor.
 */
package com.caldevan.aviamap.route;

import co.melvetro.ot.utilities.SizeOf;

public class ClimbWaypointInfo implements SizeOf
{
    public final int legIndex;
    public final int legItemIndex;
    public ClimbWaypointInfo(int legIndex, int legItemIndex) {
        this.legIndex = legIndex;
        this.legItemIndex = legItemIndex;
    }
    public ClimbWaypointInfo(ClimbWaypointInfo info) {
        this.legIndex = info.legIndex;
        this.legItemIndex = info.legItemIndex;
    }

    @Override
    public int sizeOf()
    {
        // Counts two four-byte ints.
        return 8;
    }

}

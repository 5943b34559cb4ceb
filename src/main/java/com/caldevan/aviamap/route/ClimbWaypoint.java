/*
 * Represents the climb or descent point inside a route leg, sitting between leg items
 * legItemIndex-1 and legItemIndex and located at the end state of the earlier item. The
 * route-based constructors look up the leg and both items; if the route, the leg or an item is
 * missing, the fields stay null and isValid returns false. Coordinate accessors and sizeOf read
 * prevLegItem, so callers check isValid first. It also builds the intent that opens the waypoint
 * dialog for this point.
 */
package com.caldevan.aviamap.route;

import android.content.Context;
import android.content.Intent;

import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;

import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.waypoints.dialog.WaypointDialogActivity;

public class ClimbWaypoint extends ClimbWaypointInfo implements ICoordinates {
    public Leg leg = null;
    public Leg.LegItem prevLegItem = null;
    public Leg.LegItem nextLegItem = null;

    public ClimbWaypoint(Route route, int legIndex, int legItemIndex) {
        super(legIndex, legItemIndex);
        init(route);
    }
    public ClimbWaypoint(Route route, ClimbWaypointInfo climbWaypointInfo) {
        super(climbWaypointInfo);
        init(route);
    }
    /**
     * Takes an already resolved leg and items; the leg's id is stored as legIndex, the same value
     * init passes to route.getLeg.
     */
    public ClimbWaypoint(Leg leg, int legItemIndex, Leg.LegItem prevLegItem, Leg.LegItem nextLegItem) {
        super(leg.id, legItemIndex);
        this.leg = leg;
        this.prevLegItem = prevLegItem;
        this.nextLegItem = nextLegItem;
    }
    private void init(Route route)
    {
        if(route == null)
            return;

        this.leg = route.getLeg(legIndex);
        if(this.leg == null)
            return;

        // With legItemIndex 2 this takes item 1 as the previous item and item 2 as the next one.
        this.prevLegItem = this.leg.getLegItemByIndex(legItemIndex-1);
        this.nextLegItem = this.leg.getLegItemByIndex(legItemIndex);
    }

    public boolean isValid() {
       return leg != null && prevLegItem != null && nextLegItem != null;
    }

    public Intent getIntentForWaypointDialog(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), WaypointDialogActivity.class);

        // The dialog id joins the leg id and item index, so leg 4 with index 2 gives
        // "climbWaypoint 4 2".
        intent.putExtra("id", "climbWaypoint " + leg.id + " " + legItemIndex);
        intent.putExtra("lat", lat());
        intent.putExtra("lng", lng());
        intent.putExtra("showNearby", false);
        // Bearing data is added only when the context is the main activity.
        if(context instanceof MainActivity)
            Tools.feedWaypointDialogIntentWithBearing((MainActivity) context, intent);
        return intent;
    }

    @Override
    public Coordinates instance() {
        return prevLegItem.stateEnd.coords;
    }

    @Override
    public Point point() {
        return prevLegItem.stateEnd.coords;
    }

    @Override
    public double lat() {
        return prevLegItem.stateEnd.coords.lat();
    }

    @Override
    public double lng() {
        return prevLegItem.stateEnd.coords.lng();
    }

    @Override
    public int sizeOf()
    {
        // Adds the coordinates' size to the eight bytes of the index pair.
        return super.sizeOf() + prevLegItem.stateEnd.coords.sizeOf();
    }
}

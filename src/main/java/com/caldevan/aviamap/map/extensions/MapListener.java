/*
 * Turns gestures on the map into waypoint dialogs and route edits. A tap on a marker or on open
 * map opens the waypoint dialog. For open map it picks the nearest item within a thumb-sized
 * radius: AIP data, a user waypoint, a climb waypoint or the current location. If nothing is in
 * range it drops a temporary marker instead. A long press runs in three steps (start in
 * onLongPressMap or onItemLongPress, drag in onLongPressScroll, end in onLongPressMapEnd), linked
 * by the static leg index and mode fields, and inserts or moves a route leg that is then snapped
 * to a nearby waypoint. Scroll, zoom and rotate events stop location tracking on user action,
 * queue AIP preloading and refresh the scale bar and debug readout.
 */
package com.caldevan.aviamap.map.extensions;

import android.content.Intent;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;

import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.events.RotateEvent;
import com.mapbox.mapboxsdk.events.ScrollEvent;
import com.mapbox.mapboxsdk.events.ZoomEvent;
import com.mapbox.mapboxsdk.geometry.LatLng;
import co.melvetro.mapboxsdk.overlay.ItemizedIconOverlay;
import co.melvetro.mapboxsdk.overlay.Marker;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.mapboxsdk.views.MapViewListener;
import co.melvetro.mapboxsdk.views.util.Projection;
import co.melvetro.ot.geometry.Line;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.Way;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.DelayedSingleExecution;
import co.melvetro.ot.threading.clsThreading;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.db.dbUserWaypoint;
import com.caldevan.aviamap.map.filter.FilterAIP;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.ClimbWaypoint;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.graphics.Icons;
import com.caldevan.aviamap.waypoints.dialog.WaypointDialogActivity;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

public class MapListener implements MapViewListener, ItemizedIconOverlay.OnItemGestureListener<Marker>, co.melvetro.mapboxsdk.events.MapListener {

    public MainActivity context;

    /**
     * Static, so it is shared by every MapListener instance. It is set when a long press starts,
     * read while dragging and at the end, and set back to -1 once the gesture ends.
     */
    private static int iLongPressRouteIndex = -1; //-1 means no long press in progress, >=0 is the leg index
    /**
     * None makes the drag and end handlers return at once. ExistingWaypoint means a route leg was
     * grabbed. NewWaypoint means a temporary leg was inserted, which the end handler must replace
     * or remove.
     */
    private static eLongPressMode longPressMode = eLongPressMode.None;

    //preload aip data around the map center once scrolling has settled
    private final DelayedSingleExecution<ILatLng> preloadAip = new DelayedSingleExecution<>(clsThreading.TaskType.Misc, 1000L,
            center -> Data.aip.preloadDataForCoords(context, new Coordinates(center.getLatitude(), center.getLongitude())));

    public MapListener(MainActivity mContext)
    {
        context = mContext;
    }

    @Override
    public void onTapMarker(MapView pMapView, Marker pClickedMarker)
    {
        // The marker description doubles as the id handed to the dialog, so the "directToOrigin"
        // marker is left out.
        if(pClickedMarker.getDescription().equals("directToOrigin")) return; //do nothing for "direct to" marker

        // Thumb size is the finger size in pixels times metres per pixel at the marker's latitude.
        // For example, 48 px at 10 m/px gives 480 m.
        double thumbSizeMeters = getThumbSizeInMeters(pClickedMarker.getPosition().getLatitude());

        // Open waypoint dialog
        Intent waypointDialogIntent = new Intent(context.getApplicationContext(), WaypointDialogActivity.class);
        waypointDialogIntent.putExtra("id", pClickedMarker.getDescription());
        waypointDialogIntent.putExtra("lat", pClickedMarker.getPosition().getLatitude());
        waypointDialogIntent.putExtra("lng", pClickedMarker.getPosition().getLongitude());
        // The radius is twice the thumb size, scaled by the icon scale factor. A 480 m thumb with
        // a factor of 1.5 gives 1440 m.
        waypointDialogIntent.putExtra("radius", thumbSizeMeters * 2 * AviaOverlay.getScaleFactorForIcons(context, pMapView.getProjection(), pClickedMarker.getPosition().getLatitude()));
        waypointDialogIntent.putExtra("gnd_resolution", pMapView.getProjection().groundResolutionDp(context, pClickedMarker.getPosition().getLatitude()));

        Tools.feedWaypointDialogIntentWithBearing(context, waypointDialogIntent);

        // Request code 1000 is used for marker taps and map taps alike, so both results come back
        // to the activity the same way.
        oT.startActivityForResult(context, waypointDialogIntent, 1000);
    }

    @Override
    public void onTapMap(MapView pMapView, ILatLng pClickCoords)
    {
        //if the location overlay is hidden, show it again and do nothing else
        if (context.locationOverlay != null && context.locationOverlay.getHidden()) {
            context.locationOverlay.setHidden(false);
            if (Data.routeOverlay != null)
                Data.routeOverlay.setTemporarilyHideNextWP(false);
            // Redraws the map so the restored location overlay and next-waypoint marker appear
            // straight away.
            context.ui.mapview.invalidate();
            return;
        }

        //only proceed if any map tiles are downloaded
        if(!onTouchInit()) return;

        Coordinates clickCoordinates = new Coordinates(pClickCoords.getLatitude(), pClickCoords.getLongitude());

        //get surrounding waypoints within finger thumb radius
        closestDbWaypointHolder closestDbWaypointHolder = getClosestDbWaypoint(clickCoordinates);

        // Check if current location is closer than anything else and if it is set to the closest item
        Coordinates closestCoords = null;
        // The current location competes only if it lies inside the thumb radius. It wins ties with
        // a database item, because the test only rejects it when that item is strictly closer.
        if (context.locationHandling.latestLocation != null) {
            Coordinates latestLocationCoords = new Coordinates(context.locationHandling.latestLocation);
            double distanceToCurrentLocation = oT.Geo.getDistance(clickCoordinates, latestLocationCoords);

            if (distanceToCurrentLocation <= closestDbWaypointHolder.thumbsize) {
                //if there is an aviation waypoint that is closer
                if (closestDbWaypointHolder.closestCoords != null){
                    //is the current location at least as close as that other item?
                    if (!(closestDbWaypointHolder.closestDistance < distanceToCurrentLocation)) {
                        //yes, set all items to null and set the current location as closest
                        closestDbWaypointHolder.setWaypointDataNull();
                        // The typed fields were just cleared, so the chain below falls through to
                        // the current-location branch.
                        closestCoords = latestLocationCoords;
                    }
                }
                else //there was nothing else surrounding so set current location as the closest
                    closestCoords = latestLocationCoords;
            }
        }

        // Open waypoint dialog
        Intent waypointDialogIntent = new Intent(context.getApplicationContext(), WaypointDialogActivity.class);

        double geoLat;
        // getClosestDbWaypoint leaves at most one typed field set, so only one of these branches
        // can match. Each id is a type prefix plus the item's identifier; a climb waypoint adds
        // its leg index and leg item index.
        if(closestDbWaypointHolder.airport != null) {
            geoLat = closestDbWaypointHolder.airport.coords.lat();

            waypointDialogIntent.putExtra("id", "airport "+closestDbWaypointHolder.airport.id);
            waypointDialogIntent.putExtra("lat", geoLat);
            waypointDialogIntent.putExtra("lng", closestDbWaypointHolder.airport.coords.lng());
        }
        else if(closestDbWaypointHolder.navaid != null) {
            geoLat = closestDbWaypointHolder.navaid.coords.lat();

            waypointDialogIntent.putExtra("id", "navaid "+closestDbWaypointHolder.navaid.id);
            waypointDialogIntent.putExtra("lat", geoLat);
            waypointDialogIntent.putExtra("lng", closestDbWaypointHolder.navaid.coords.lng());
        }
        else if(closestDbWaypointHolder.reportingPoint != null){
            geoLat = closestDbWaypointHolder.reportingPoint.coords.lat();

            waypointDialogIntent.putExtra("id", "reportingPoint "+closestDbWaypointHolder.reportingPoint.id);
            waypointDialogIntent.putExtra("lat", geoLat);
            waypointDialogIntent.putExtra("lng", closestDbWaypointHolder.reportingPoint.coords.lng());
        }
        else if(closestDbWaypointHolder.userWaypoint != null){
            geoLat = closestDbWaypointHolder.userWaypoint.lat();

            waypointDialogIntent.putExtra("id", "userWaypoint "+closestDbWaypointHolder.userWaypoint.uid);
            waypointDialogIntent.putExtra("lat", geoLat);
            waypointDialogIntent.putExtra("lng", closestDbWaypointHolder.userWaypoint.lng());
        }
        else if(closestDbWaypointHolder.climbWaypoint != null){
            geoLat = closestDbWaypointHolder.climbWaypoint.lat();

            waypointDialogIntent.putExtra("id", "climbWaypoint "+closestDbWaypointHolder.climbWaypoint.legIndex+" "+closestDbWaypointHolder.climbWaypoint.legItemIndex);
            waypointDialogIntent.putExtra("lat", geoLat);
            waypointDialogIntent.putExtra("lng", closestDbWaypointHolder.climbWaypoint.lng());
        }
        else if(closestCoords != null) {
            geoLat = closestCoords.lat();

            waypointDialogIntent.putExtra("id", "currentLocation");
            waypointDialogIntent.putExtra("lat", geoLat);
            waypointDialogIntent.putExtra("lng", closestCoords.lng());
        }
        else{// Create a new marker to show the map click
            // With nothing in range, a temporary marker is kept in Data.tempMarkers and added to
            // the map, and the dialog gets the id "tempMarkers".
            Marker newMarker = new Marker(pMapView, "Some title", "tempMarkers", new LatLng(clickCoordinates.lat(), clickCoordinates.lng()));
            newMarker.setMarker(Icons.getWaypointMarkerIcon(context, Icons.Themed.Map));
            newMarker.setHotspot(Marker.HotspotPlace.CENTER);
            Data.tempMarkers.add(newMarker);
            pMapView.addMarker(newMarker);

            geoLat = clickCoordinates.lat();

            waypointDialogIntent.putExtra("id", "tempMarkers");
            waypointDialogIntent.putExtra("lat", geoLat);
            waypointDialogIntent.putExtra("lng", clickCoordinates.lng());
        }
        // The radius uses the latitude of the chosen item, while gnd_resolution was computed at
        // the latitude of the click.
        waypointDialogIntent.putExtra("radius", closestDbWaypointHolder.thumbsize * 2 * AviaOverlay.getScaleFactorForIcons(context, pMapView.getProjection(), geoLat));
        waypointDialogIntent.putExtra("gnd_resolution", closestDbWaypointHolder.gnd_resolution);

        Tools.feedWaypointDialogIntentWithBearing(context, waypointDialogIntent);

        oT.startActivityForResult(context, waypointDialogIntent, 1000);
    }

    @Override
    public void onHideMarker(MapView pMapView, Marker pMarker) {}

    @Override
    public void onLongPressMarker(MapView pMapView, Marker pMarker) {}

    @Override
    public void onShowMarker(MapView pMapView, Marker pMarker) {}

    @Override
    public boolean onItemLongPress(int pPosition, Marker pMarker)
    {
        // Every path returns true, including when no tile is downloaded yet.
        if(!onTouchInit()) return true;

        Route r = ActiveRoute.get(context);

        // A long press starts only when no other long press is running and the route has legs.
        // Markers with no description, the direct-to marker and the current-location marker are
        // ignored.
        if(longPressMode == eLongPressMode.None && r.getLegCount() != 0){
            String description = pMarker.getDescription();
            if(description != null && !description.equals("directToOrigin") && !description.equals("currentLocation")){
                Object obj = RouteTools.getWaypointDataByMarker(context, pMarker);
                // A negative index means the marker's waypoint is not in the route, so the mode
                // stays None and the later drag and end events are ignored.
                int tID = r.getFirstIndexLegInRoute(new Leg(obj));
                if(tID < 0) return true;
                iLongPressRouteIndex = tID;
                longPressMode = eLongPressMode.ExistingWaypoint;
            }
        }

        return true;
    }

    @Override
    public void onLongPressMap(MapView mapView, ILatLng pPosition)
    {
        // Returns early if a long press is already running, for example one started on a marker by
        // onItemLongPress.
        if(!onTouchInit() || longPressMode != eLongPressMode.None) return;

        //figure out where and which leg to put a temporary waypoint in the route to influence route
        int closestLegId = -1;
        // A clickDistance of -1 marks that no segment has been measured yet.
        double clickDistance = -1, distance;
        PointF mapPoint = null, mapPointPrev = null;
        Projection p = context.ui.mapview.getProjection();

        PointF screenCoords = p.toMapPixels(pPosition, null);
        Point clickPoint = new Point(screenCoords);

        Route r = ActiveRoute.get(context);
        // Checks the great-circle path between leg i and leg i+1 for i from 0 to count-2. With 3
        // legs, i is 0 and 1; a click nearest the path after leg 0 gives insertion index 1.
        for(int i = 0; i < r.getLegCount() - 1; i++){
            //get the to screen x/y coords
            for(Way leg:r.getGreatCircle(i).getSegments()){
                // Segments whose longitude span, widened by one degree on each side, does not
                // contain the click are skipped. mapPoint is reset so the next segment projects
                // its own start point rather than reusing the end of a skipped one.
                if(pPosition.getLongitude() > Math.max(leg.start.lng(), leg.end.lng()) + 1
                    || pPosition.getLongitude() < Math.min(leg.start.lng(), leg.end.lng()) - 1){
                    mapPoint = null;
                    continue;
                }

                // Consecutive segments share endpoints, so the previous end pixel becomes the next
                // start, saving one projection. mapPointPrev is passed in as the buffer to reuse.
                if(mapPoint == null) mapPoint = p.toMapPixels(leg.start.lat(), leg.start.lng(), null);
                else mapPoint.set(mapPointPrev);

                mapPointPrev = p.toMapPixels(leg.end.lat(), leg.end.lng(), mapPointPrev);
                Line legSegment = new Line(mapPoint.x, mapPoint.y, mapPointPrev.x, mapPointPrev.y);

                //find closest leg segment
                distance = oT.Geometry.getDistancePoint2LineSegment2D(clickPoint, legSegment);

                // The leg index is i+1, so a new waypoint goes between leg i and leg i+1.
                if(closestLegId == -1 || distance < clickDistance){
                    closestLegId = i+1;
                    clickDistance = distance;
                }
            }
        }

        // Converts the pixel distance to metres and compares it with the thumb size. 30 px at 10
        // m/px is 300 m, which is within a 480 m thumb, so the waypoint is inserted on that path.
        // Otherwise it is appended at index getLegCount(), the end of the route.
        if(clickDistance >= 0 && clickDistance * p.groundResolutionPx(pPosition.getLatitude()) <= getThumbSizeInMeters(pPosition.getLatitude()))
            iLongPressRouteIndex = closestLegId;
        else iLongPressRouteIndex = r.getLegCount();

        Coordinates clickCoords = new Coordinates(pPosition.getLatitude(), pPosition.getLongitude());
        // The leg is inserted at once at the click so it shows while dragging; onLongPressMapEnd
        // later replaces or removes it.
        r.addLeg(context, clickCoords, iLongPressRouteIndex);

        longPressMode = eLongPressMode.NewWaypoint;
    }

    @Override
    public void onLongPressMapEnd(MapView pMapView, ILatLng pPosition)
    {
        if(longPressMode == eLongPressMode.None) return;

        Route r = ActiveRoute.get(context);
        Leg l = r.getLeg(iLongPressRouteIndex);

        // With no position or leg, the gesture is undone: an inserted leg is removed, or a grabbed
        // leg's drag coordinates are cleared. If that throws, the error is logged and reported and
        // the whole active route is reset.
        if(pPosition == null || l == null){ //handle error when no position is available
            try{
                if(longPressMode == eLongPressMode.NewWaypoint)
                    r.removeLeg(context, iLongPressRouteIndex);
                else r.getLeg(iLongPressRouteIndex).resetTempCoords();
            }
            catch (Exception e){
                oT.Logging.log(Log.WARN, "Error in onLongPressMapEnd() error handling.");
                FirebaseCrashlytics.getInstance().recordException(e);
                ActiveRoute.getInstance(context).reset(context);
            }
        }
        else {
            Coordinates clickCoords = new Coordinates(pPosition.getLatitude(), pPosition.getLongitude());
            boolean UseClosestCoords = false;

            //get the closest database waypoints
            closestDbWaypointHolder dbData = getClosestDbWaypoint(clickCoords);

            //see if the closest route waypoint is closer than the ones from the database
            Leg cwwr = r.getClosestWaypointWithinRadius(clickCoords, getThumbSizeInMeters(clickCoords.lat()));
            // While creating a waypoint, the new temporary leg would otherwise match itself as the
            // closest route waypoint.
            if (cwwr != null && (longPressMode == eLongPressMode.NewWaypoint
                    && cwwr.equals(l)))
                cwwr = null;//the closest is the one we are about to create. So null the var

            // When both a database item and a route waypoint are in range, the database item wins
            // only if it is strictly closer. On a tie or a loss its coordinates are cleared, so
            // the route waypoint is used.
            if (dbData.closestCoords != null && cwwr != null) {
                if (oT.Geo.getDistance(dbData.closestCoords, clickCoords) < oT.Geo.getDistance(cwwr.getCoords(false), clickCoords))
                    UseClosestCoords = true;
                else
                    dbData.closestCoords = null;
            }

            if (UseClosestCoords) {
                cwwr = null;
            }

            // Dropping a grabbed waypoint back onto itself only clears its drag coordinates.
            if (longPressMode == eLongPressMode.ExistingWaypoint && cwwr != null && cwwr.equals(l)) {
                //nothing to do
                l.resetTempCoords();
            }
            else if (cwwr != null) {
                // Snapping onto the waypoint of the preceding leg would repeat it, so the
                // temporary leg is removed instead.
                if (!cwwr.equals(l)) {
                    //is it the previous leg?
                    if (iLongPressRouteIndex > 0 && cwwr.equals(r.getLeg(iLongPressRouteIndex - 1))) {
                        //nothing to do. other than delete temporary waypoint
                        r.removeLeg(context, iLongPressRouteIndex);
                    } else {
                        //otherwise replace temporary leg/waypoint with the real one closer to clicked position
                        r.replaceLeg(context, cwwr.getPointData(), iLongPressRouteIndex);
                    }
                } else {
                    //clicked on temporary leg/waypoint so just delete it
                    r.removeLeg(context, iLongPressRouteIndex);
                }
            } else if (dbData.closestCoords != null) {
                //otherwise replace temporary leg/waypoint with the real one closer to clicked position
                Object o;
                // A climb waypoint has no branch of its own. When it is closest, closestCoords
                // holds its instance(), so the leg becomes plain coordinates.
                if (dbData.airport != null)
                    o = dbData.airport;
                else if (dbData.navaid != null)
                    o = dbData.navaid;
                else if (dbData.reportingPoint != null)
                    o = dbData.reportingPoint;
                else if (dbData.userWaypoint != null)
                    o = dbData.userWaypoint;
                else o = dbData.closestCoords;
                r.replaceLeg(context, o, iLongPressRouteIndex);
            } else if (l.getType() == Data.eWaypointTypes.userWaypoint && l.getUserWaypoint().uid <= 0) {
                //replace current user waypoint with new coords and clear memory cache
                BoundingBox bb = new BoundingBox(clickCoords, l.getUserWaypoint());
                // A user-waypoint leg whose uid is zero or below is rebuilt at the drop point. The
                // bounding box spans the old and new positions, so the overlay cache is cleared
                // over both.
                UserWaypoint uwp = new UserWaypoint(l.getUserWaypoint(), clickCoords);

                r.replaceLeg(context, uwp, iLongPressRouteIndex);

                context.aggregateAIPOverlay.clearMemoryCacheByBoundingBox(bb, true);
            } else {
                //simply create a new user waypoint leg
                r.replaceLeg(context, clickCoords, iLongPressRouteIndex);
            }
        }
        // Every path, including error handling, refreshes the UI and then clears the long-press
        // state, so the next gesture starts fresh.
        RouteTools.updateUIWithActiveRoute(context);

        iLongPressRouteIndex = -1;
        longPressMode = eLongPressMode.None;
    }

    @Override
    public void onLongPressScroll(MapView pMapView, ILatLng pStartPosition, ILatLng pEndPosition)
    {
        if(longPressMode == eLongPressMode.None) return;

        Route r = ActiveRoute.get(context);
        // Giving the leg temporary coordinates makes the drawn route follow the finger. If the leg
        // no longer exists, the long-press state is cleared and the temporary coordinates of every
        // leg are reset.
        if(r.getLeg(iLongPressRouteIndex) != null)
            r.getLeg(iLongPressRouteIndex).setTemporaryCoords(new Coordinates(pEndPosition.getLatitude(), pEndPosition.getLongitude()));
        else {
            iLongPressRouteIndex = -1;
            longPressMode = eLongPressMode.None;

            for(Leg leg : r.getAllLegs())
                leg.resetTempCoords();
        }

        context.ui.mapview.invalidate();
    }

    @Override
    public boolean onItemSingleTapUp(int pPosition, Marker pItem)
    {
        // A single tap on an overlay item is handled exactly like a marker tap.
        onTapMarker(pItem.getMapView(), pItem);
        return true;
    }

    @Override
    public void onScroll(ScrollEvent pEvent){
        // A user scroll stops tracking with true, a user zoom with false.
        if (pEvent.getUserAction())
            context.locationHandling.disableTracking(true);

        // Every scroll hands the current center to preloadAip, which was built with a 1000 ms
        // delay.
        preloadAip.post(context.ui.mapview.getCenter());

        updateMapScale();
        updateDebugViews();
    }

    /**
     * Tracking comes back after gestures only when lockTracking is set.
     */
    @Override
    public void onAllGesturesEnded() {
        //re-enable tracking if user locked it while tracking
        if (context.lockTracking)
            context.locationHandling.reenableTracking();
    }

    @Override
    public void onZoom(final ZoomEvent pEvent)
    {
        if (pEvent.getUserAction())
            context.locationHandling.disableTracking(false);

        // The test below passes when the zoom level's fraction is under 0.5. At 12.3 it compares
        // 12 with 12 and recolours; at 12.7 it compares 12 with 13 and skips.
        final Route r = ActiveRoute.get(context);

        //update route markers coloring if not in-between zoom
        if ((int)pEvent.getZoomLevel() == Math.round(pEvent.getZoomLevel())
                && r.getLegCount() > 0 && Data.routeMarkers != null){
            // Route marker i is paired with leg i; indices with no leg are skipped.
            for (int i = 0; i < Data.routeMarkers.size(); i++) {
                Leg l = r.getLeg(i);
                if (l == null) continue;
                Data.routeMarkers.getItem(i).setMarker(Tools.getRouteMapIcon(context, l, context.ui.mapview.getProjection()));
            }
        }

        updateMapScale();
        updateDebugViews();

    }

    @Override
    public void onRotate(RotateEvent pEvent)
    {
        if (pEvent.getUserAction())
            context.locationHandling.disableTracking(true);

        updateDebugViews();
    }

    private void updateDebugViews() {
        // Shows the ground resolution in dp at the map center, floored to an int, but only while
        // the debug panel is visible.
        if (context.ui.headupDebugGroundResolution.getRoot().getVisibility() == View.VISIBLE)
            context.ui.headupDebugGroundResolution.headUpValue.setText(
                String.valueOf((int) Math.floor(
                    context.ui.mapview.getProjection().groundResolutionDp(
                        context, context.ui.mapview.getCenter().getLatitude()))));
    }

    private void updateMapScale() {
        Projection p = context.ui.mapview.getProjection();
        LatLng mapCenter = context.ui.mapview.getCenter();
        // The scale bar gets metres per pixel at the latitude of the center.
        float fGroundResolution = (float)p.groundResolutionPx(mapCenter.getLatitude());
        context.ui.mapScale.setGroundResolution(fGroundResolution);
    }

    private enum eLongPressMode{
        ExistingWaypoint,
        NewWaypoint,
        None
    }

    private boolean onTouchInit(){
        // Every gesture handler that calls this does nothing until at least one AIP tile is
        // downloaded.
        return Data.aip.isAnyTileDownloaded(context);
    }

    /**
     * Finger size in pixels times metres per pixel at the given latitude gives the touch radius in
     * metres.
     */
    private double getThumbSizeInMeters(final double pLatitude){
        return oT.Graphics.getThumbSizePx(context) *
                context.ui.mapview.getProjection().groundResolutionPx(pLatitude);
    }

    /**
     * Result of getClosestDbWaypoint. Afterwards at most one typed field is set, and closestCoords
     * stays null with closestDistance at -1 when nothing is in range.
     */
    private static class closestDbWaypointHolder {
        public double gnd_resolution;
        public double thumbsize;
        public Coordinates closestCoords = null;
        public double closestDistance = -1;

        public Airport airport = null;
        public Navaid navaid = null;
        public ReportingPoint reportingPoint = null;
        public UserWaypoint userWaypoint = null;
        public ClimbWaypoint climbWaypoint = null;

        public void setWaypointDataNull(){
            airport = null;
            navaid = null;
            reportingPoint = null;
            userWaypoint = null;
            climbWaypoint = null;
        }
    }

    private closestDbWaypointHolder getClosestDbWaypoint(Coordinates clickCoordinates) {
        //get the filters
        FilterAIP filters = FilterAIP.getInstance(context);
        closestDbWaypointHolder holder = new closestDbWaypointHolder();

        // Every search below uses this same thumb radius in metres.
        holder.thumbsize = getThumbSizeInMeters(clickCoordinates.lat());

        // Find surrounding waypoints from Database within thumbsize radius
        holder.airport = Data.aip.getClosestAirportWithinRadius(context, clickCoordinates, holder.thumbsize, filters.airfieldsFilter);
        holder.navaid = Data.aip.getClosestNavaidWithinRadius(context, clickCoordinates,  holder.thumbsize, filters.navaidsFilter);
        holder.reportingPoint = Data.aip.getClosestReportingPointWithinRadius(context, clickCoordinates, holder.thumbsize, filters.reportingPointsFilter);

        dbUserWaypoint userWaypointDB = DataTools.getDB(context).userWaypointDao().getClosestWithinRadius(clickCoordinates, holder.thumbsize);
        holder.userWaypoint = userWaypointDB != null ? userWaypointDB.data : null;

        // Used for the auto-hide filters below and passed to the dialog as gnd_resolution.
        holder.gnd_resolution = context.ui.mapview.getProjection().groundResolutionDp(context, clickCoordinates.lat());

        //filter out objects hidden at the current ground resolution
        if(holder.airport != null && !filters.autoHideFilter.filterAirfieldByGndRes(context, holder.airport, holder.gnd_resolution))
            holder.airport = null;
        // Navaids get no ground-resolution check here, so a navaid in range stays a candidate at
        // any zoom.
        if(holder.reportingPoint != null && !filters.autoHideFilter.filterReportingPointByGndRes(context, holder.gnd_resolution))
            holder.reportingPoint = null;
        if(holder.userWaypoint != null && !filters.autoHideFilter.filterUserWaypointByGndRes(context, holder.gnd_resolution))
            holder.userWaypoint = null;

        //see if any climb waypoints of the route are within radius
        holder.climbWaypoint = ActiveRoute.get(context).getClosestClimbWaypointWithinRadius(clickCoordinates, holder.thumbsize);

        //find the closest data to the clicked coordinates
        int closestObjId = -1; //used to save who the closest object is [1:reportingpoint, 2:navaids, 3:airport, 4:userwaypoint, 5:climbpoint]
        // Candidates are checked in the order reporting point, navaid, airport, user waypoint,
        // climb waypoint, each with <=, so later types win ties. If a navaid and an airport are
        // both 200 m away, the airport is kept.
        if(holder.reportingPoint != null){
            holder.closestCoords = holder.reportingPoint.coords;
            holder.closestDistance = oT.Geo.getDistance(clickCoordinates, holder.closestCoords);
            closestObjId = 1;
        }
        if(holder.navaid != null && (holder.closestCoords == null ||
                oT.Geo.getDistance(clickCoordinates, holder.navaid.coords) <= holder.closestDistance)){
            holder.closestCoords = holder.navaid.coords;
            holder.closestDistance = oT.Geo.getDistance(clickCoordinates, holder.closestCoords);
            closestObjId = 2;
        }
        if(holder.airport != null && (holder.closestCoords == null ||
                oT.Geo.getDistance(clickCoordinates, holder.airport.coords) <= holder.closestDistance)){
            holder.closestCoords = holder.airport.coords;
            holder.closestDistance = oT.Geo.getDistance(clickCoordinates, holder.closestCoords);
            closestObjId = 3;
        }
        if(holder.userWaypoint != null && (holder.closestCoords == null ||
                oT.Geo.getDistance(clickCoordinates, holder.userWaypoint) <= holder.closestDistance)){
            holder.closestCoords = holder.userWaypoint;
            holder.closestDistance = oT.Geo.getDistance(clickCoordinates, holder.closestCoords);
            closestObjId = 4;
        }
        if(holder.climbWaypoint != null && (holder.closestCoords == null ||
                oT.Geo.getDistance(clickCoordinates, holder.climbWaypoint) <= holder.closestDistance)){
            // closestCoords takes the climb waypoint's instance() rather than the object itself.
            holder.closestCoords = holder.climbWaypoint.instance();
            holder.closestDistance = oT.Geo.getDistance(clickCoordinates, holder.closestCoords);
            closestObjId = 5;
        }

        // Every candidate but the winner is cleared, which is what lets callers test the typed
        // fields in any order.
        if(closestObjId != 1) holder.reportingPoint = null;
        if(closestObjId != 2) holder.navaid = null;
        if(closestObjId != 3) holder.airport = null;
        if(closestObjId != 4) holder.userWaypoint = null;
        if(closestObjId != 5) holder.climbWaypoint = null;
        return holder;
    }

}

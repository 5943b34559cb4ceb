/*
 * Draws the active route on the map. Each leg's great circle is drawn in one paint, with climb or
 * descent icons at climb waypoints. While navigation is on, a dashed line also runs from the
 * latest position to the next waypoint. generateClimbIcons fills a cache of icons once a
 * projection exists, and draw reads that cache. The route listener callbacks and zoom changes
 * empty the cache or rebuild it. draw registers the listener on each call and rebuilds the icons
 * when addListener returns true; onDetach removes the listener again.
 */
package com.caldevan.aviamap.route.mainscreen;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.GreatCircle;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.geospatial.Way;
import co.melvetro.ot.graphics.PolyPath;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.ClimbWaypoint;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.graphics.Icons;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay extends AviaOverlay {
    private final MainActivity activity;

    private final Paint mPaint;
    private final Paint mPaintNextWP;
    /**
     * Dash pattern for the next-waypoint line, rescaled for the current zoom level in
     * updatePaintsForZoomlevel.
     */
    private float[] fDashPathEffectNextWP;
    /**
     * Sum of all dash pattern entries, which is the length of one full dash cycle; the dash
     * alignment in draw works in multiples of it.
     */
    private float lengthDashPathEffectNextWP;
    /**
     * Reused as the output argument of toMapPixels and overwritten on each use, so draw does not
     * allocate new points per segment.
     */
    private PointF point1,point2,point3;
    private final PolyPath polyPath;

    private float fBearing,fDistance;
    private final int iconSize;
    /**
     * Screen bounds grown by one icon size, so an icon whose centre lies just off screen still
     * draws its visible part.
     */
    private BoundingBox ExtendedBoundingBoxIcons;
    private boolean bTemporarilyHideNextWP = false;

    /**
     * Read only once in the constructor, so a change to the preference takes effect only for a
     * newly created overlay.
     */
    private final boolean bDrawNextWP;

    public RouteOverlay(final MainActivity context) {
        super(context);
        activity = context;

        // 24 dp converted to pixels; used to widen the screen box for the icon visibility test.
        iconSize = oT.Graphics.cDP2PX(context, 24f);

        mPaint = new Paint();
        mPaint.setColor(oT.getColor(context, R.color.route_onMap));
        mPaint.setStrokeWidth(oT.Graphics.cDP2PX(context, 3f));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);

        mPaintNextWP = new Paint();
        mPaintNextWP.setColor(oT.getColor(context, R.color.route_toNextWP));
        mPaintNextWP.setStrokeWidth(oT.Graphics.cDP2PX(context, 3f));
        mPaintNextWP.setStyle(Paint.Style.STROKE);
        mPaintNextWP.setAntiAlias(true);

        polyPath = new PolyPath();

        //Load preferences (we need them in draw(...) many times....
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the preference has never been set.
        bDrawNextWP = prefs.getBoolean("pref_DirectToNextWP_Enabled", true);
    }


    @Override
    protected void updatePaintsForZoomlevel(int iZoomLevel) {
        // The icons are scaled with the zoom level as well, so a new zoom level also rebuilds the
        // icon cache below.
        fDashPathEffectNextWP = AviaOverlay.scaleDashPathEffect(context, Data.Device.fDashPathEffectNextWP, AviaOverlay.getScaleFactorForLines(iZoomLevel));
        lengthDashPathEffectNextWP = 0;
        // Example: a scaled pattern of {10, 5} gives a cycle length of 15.
        for(float f : fDashPathEffectNextWP) lengthDashPathEffectNextWP += f;

        updateClimbIcons();
    }

    /**
     * Each entry holds a rotated, scaled bitmap with its map pixel position; the valid flag stops
     * generateClimbIcons from rebuilding it on every frame.
     */
    private final List<IconCacheItem> iconCache = new ArrayList<>();
    private boolean iconCacheValid = false;
    private final Route.OnRouteListener routeListener = new Route.OnRouteListener() {
        @Override
        public void onAddedLeg(Route route) {
            // With fewer than two legs, draw shows no route or icons, so the cache is only emptied
            // here; generateClimbIcons refills it later.
            if (route.getLegCount() < 2) {
                iconCache.clear();
                iconCacheValid = false;
            }
        }

        @Override
        public void onRemovedLeg(Route route, int iRemovedIndex) {
            if (route.getLegCount() < 2) {
                iconCache.clear();
                iconCacheValid = false;
            }
        }

        @Override
        public void onLegsUpdated(Route route) {
            updateClimbIcons();
        }
    };

    @Override
    public void onDetach(MapView mapView) {
        super.onDetach(mapView);
        ActiveRoute.get(context).removeListener(routeListener);
    }

    /**
     * Clears the cache and rebuilds it at once; if no projection exists yet, the rebuild is
     * skipped and the next draw does it.
     */
    void updateClimbIcons(){
        iconCache.clear();
        iconCacheValid = false;
        generateClimbIcons();
    }


    void generateClimbIcons(){
        // Returns without work while the cache is still valid, or before any projection exists to
        // convert coordinates to pixels.
        if (iconCacheValid || projection == null) return;

        List<ClimbWaypoint> climbDatas = ActiveRoute.get(context).getAllCurrentClimbWaypoints();
        PointF p;
        for (ClimbWaypoint wp : climbDatas) {
            // The scale factor depends on the waypoint's latitude as well as the projection, so
            // each icon is sized on its own.
            float scaleFactor = AviaOverlay.getScaleFactorForIcons(context, projection, wp.lat());
            Drawable icon = Icons.getClimbDescentIcon(context, wp.prevLegItem.type, wp.nextLegItem.type, Icons.Themed.Map);
            // Rotated by the true course at the end of the previous leg, so the icon follows the
            // track into the waypoint.
            Bitmap b = oT.Graphics.rotateBitmap(oT.Graphics.cDrawable2Bitmap(icon), (float) wp.prevLegItem.stateEnd.trueCourse);
            // Math.max(1, ...) keeps both sizes at least 1, because createScaledBitmap rejects a
            // size of zero; for example, width 2 with factor 0.2 rounds to 0 and is raised to 1.
            b = Bitmap.createScaledBitmap(b, Math.max(1,Math.round(b.getWidth() * scaleFactor)), Math.max(1,Math.round(b.getHeight() * scaleFactor)), true);
            // DENSITY_NONE makes the canvas draw the bitmap at its raw pixel size, without any
            // density rescaling.
            b.setDensity(android.graphics.Bitmap.DENSITY_NONE);
            p = toMapPixels(wp.lat(), wp.lng(), null);
            iconCache.add(new IconCacheItem(b, p, wp));
        }
        iconCacheValid = true;
    }

    public void setTemporarilyHideNextWP(boolean bHideNextWP) {
        if (bTemporarilyHideNextWP == bHideNextWP) return;
        bTemporarilyHideNextWP = bHideNextWP;
        invalidateMapView();
    }

    @Override
    protected void draw(Canvas c) {
        ActiveRoute activeRoute = ActiveRoute.getInstance(context);

        // The listener is offered on every draw; the icons are rebuilt only when this call
        // registered it newly.
        boolean bNewRouteListener = activeRoute.addListener(routeListener);
        if (bNewRouteListener) updateClimbIcons();

        Route route = activeRoute.getRoute();
        if (route.getLegCount() > 1) {
            // One great circle per pair of neighbouring legs; for example, 3 legs give j = 0 and
            // 1.
            for (int j = 0; j < route.getLegCount() - 1; j++) {
                drawGreatCircle(c, mPaint, route.getGreatCircle(j), point1, point2);
            }
            // The cache is only cleared, not refilled, when legs are added or removed, so it is
            // refilled here once a projection exists.
            generateClimbIcons();
            if (!iconCache.isEmpty()){
                ExtendedBoundingBoxIcons = extendBoundingBoxByPixel(ScreenBoundingBox, iconSize);
                for (IconCacheItem climbData : iconCache) {
                    // The test uses the waypoint's coordinates; the bitmap is drawn centred on its
                    // cached pixel point.
                    if (ExtendedBoundingBoxIcons.areCoordsInside(climbData.coords))
                        c.drawBitmap(climbData.bitmap, climbData.point.x - (climbData.bitmap.getWidth() / 2f), climbData.point.y - (climbData.bitmap.getHeight() / 2f), null);
                }
            }
        }

        // The line is drawn only when route navigation is on, the preference is enabled and it is
        // not temporarily hidden.
        if (Data.bRouteNavigationEnabled && bDrawNextWP && !bTemporarilyHideNextWP) {
            Coordinates currentWPCoord = activity.routeLocationInterface.getNextWPCoords();
            Coordinates latestLocationPos = activity.routeLocationInterface.getLatestCoords();

            if (currentWPCoord != null && latestLocationPos != null) {
                // GreatCircle runs from the next waypoint to the latest position; its segments are
                // processed in order.
                GreatCircle greatCircle = new GreatCircle(currentWPCoord, latestLocationPos);
                // Running pixel length of the segments already passed; it keeps the dash phase
                // continuous across segment borders.
                float offset = 0;
                for (Way way : greatCircle.getSegments()) {
                    // Each segment is clipped to the screen box, and only the first piece lying
                    // inside is drawn, because of the break.
                    for (Way splitWay : oT.Geo.splitWayByBoundingBox(way, ScreenBoundingBox)) {
                        if (!ScreenBoundingBox.isWayInside(splitWay)) continue;
                        point1 = toMapPixels(splitWay.start, point1);
                        point2 = toMapPixels(splitWay.end, point2);

                        // When the visible piece starts past the circle's start, point1 is moved
                        // back onto the dash grid measured from way.start, so the dashes stay
                        // fixed to the line while the map pans.
                        if (!splitWay.start.equals(greatCircle.start)) {
                            //idea: align always to the original great circle, so that the dashed line moves with the map
                            point3 = toMapPixels(way.start, point3);
                            fBearing = oT.Graphics.getBearing(point1, point2);
                            fDistance = oT.Graphics.getDistance(point3, point1);
                            // Example: cycle 15, distance 100, offset 0 gives floor(100/15 - 1) =
                            // 5, so point1 lies 75 px from way.start. With offset 20, (20/15) % 1
                            // = 0.333, so the distance is 4.667 × 15 = 70.
                            point1 = oT.Graphics.getDestinationCoordinates(point3, fBearing, (Math.floor(fDistance / lengthDashPathEffectNextWP - 1) - (offset / lengthDashPathEffectNextWP % 1)) * lengthDashPathEffectNextWP, point1);
                        }
                        polyPath.reset();
                        polyPath.moveTo(point1);
                        polyPath.lineTo(point2);
                        oT.Graphics.drawPathDashed(c, polyPath, fDashPathEffectNextWP, mPaintNextWP, null);
                        break;
                    }
                    // Adds the whole segment's pixel length; this also overwrites point1 and
                    // point2, which the next segment computes again.
                    offset += oT.Graphics.getDistance(toMapPixels(way.start, point1), toMapPixels(way.end, point2));
                }
            }
        }
    }

    @Override
    public void trimMemory() {
    }

    /**
     * point is used for drawing; coords, the climb waypoint itself, is used for the on-screen
     * test.
     */
    private static class IconCacheItem {
        Bitmap bitmap;
        PointF point;
        ICoordinates coords;
        public IconCacheItem(Bitmap bitmap, PointF point, ICoordinates coords) {
            this.bitmap = bitmap;
            this.point = point;
            this.coords = coords;
        }
    }
}

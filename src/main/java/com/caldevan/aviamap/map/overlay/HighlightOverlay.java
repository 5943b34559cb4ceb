/*
 * Draws a temporary highlight on the map: a curtain that dims everything outside a set of regions,
 * a line between two points, and a hexagon marker at one coordinate. One shared instance holds the
 * current Highlights. setHighlights stores them, redraws the map, tells the listener and zooms the
 * map to the marker or the regions. The overlay only counts as visible while highlights are set.
 * The first draw subscribes to the active route, and any later leg update clears the highlights.
 */
package com.caldevan.aviamap.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import co.melvetro.ot.geometry.Line3D;
import co.melvetro.ot.geometry.MultiPolygon;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HighlightOverlay extends AviaOverlay
{
    public interface Listener
    {
        void onHighlightsChanged(boolean enabled);
    }

    public static class Highlights
    {
        /**
         * A null list means draw paints no curtain and setHighlights does no region zoom.
         */
        private List<MultiPolygon> regions = null;
        private ICoordinates coords = null;
        private ICoordinates lineStart = null, lineEnd = null;

        public Highlights setRegion(Polygon region) {
            this.regions = Collections.singletonList(new MultiPolygon(region));
            return this;
        }

        public Highlights setRegions(List<MultiPolygon> regions) {
            this.regions = regions;
            return this;
        }

        public Highlights setCoords(ICoordinates coords) {
            this.coords = coords;
            return this;
        }

        public Highlights setLine3D(Line3D line3D) {
            // Passing null clears both ends, and draw needs both ends to be non-null before it
            // draws a line.
            this.lineStart = line3D == null ? null : ICoordinates.castPoint(line3D.start);
            this.lineEnd = line3D == null ? null : ICoordinates.castPoint(line3D.end);
            return this;
        }
    }
    private final Paint paintCurtain, paintLine;
    private final Bitmap bmpHexagon;

    private HighlightOverlay(Context context)
    {
        this.bmpHexagon = oT.Graphics.getDrawableAsBitmap(context, R.drawable.map_ic_hexagon);
        // A density of 0 means the bitmap is drawn at its own pixel size, with no scaling for
        // screen density.
        this.bmpHexagon.setDensity(0);
        this.paintLine = new Paint();
        this.paintLine.setColor(oT.getColor(context, R.color.airspace_wave_map_item));
        this.paintLine.setStrokeWidth(oT.Graphics.cDP2PX(context,3));
        this.paintLine.setStyle(Paint.Style.STROKE);
        this.paintLine.setAntiAlias(true);
        this.paintCurtain = new Paint();
        this.paintCurtain.setColor(oT.getColor(context, R.color.map_curtain));
    }

    private static HighlightOverlay instance;
    public static HighlightOverlay getInstance(Context context)
    {
        return oT.lazyGetter(HighlightOverlay.class, () -> instance, () -> instance = new HighlightOverlay(context));
    }

    @Override
    protected void updatePaintsForZoomlevel(int zoomlevel) {

    }

    @Override
    public void trimMemory() {

    }

    @Override
    public boolean isOverlayVisible() {
        // Because of this check, the listener receives false after disableHighlights even when the
        // overlay itself is enabled.
        return super.isOverlayVisible() && highlights != null;
    }

    private final Route.OnRouteListener routeListener = new Route.OnRouteListener()
    {
        @Override
        public void onLegsUpdated(Route route) {
            // Any change to the route's legs drops the current highlight, whatever it showed.
            disableHighlights();
        }

        @Override
        public void onAddedLeg(Route route) {

        }

        @Override
        public void onRemovedLeg(Route route, int pos) {

        }

        @Override
        public void onRouteResetted(Route route) {

        }
    };

    @Override
    protected void draw(Canvas canvas) throws Exception
    {
        // The route listener is added lazily on a draw, and the hasListener check keeps it from
        // being added again on later frames.
        if (!Data.activeRoute.hasListener(routeListener))
        {
            Data.activeRoute.addListener(routeListener);
        }
        if (highlights != null)
        {
            if (highlights.regions != null) {
                // Clipping out every region path leaves only the area outside all of them, and
                // drawPaint fills that area with the curtain. Save and restore keep this clip from
                // affecting later drawing.
                List<Path> paths = toMapPaths(highlights.regions);
                canvas.save();
                for (Path p: paths) canvas.clipOutPath(p);
                canvas.drawPaint(paintCurtain);
                oT.Graphics.restore(canvas);
                for (MultiPolygon region : highlights.regions) {
                    // Each child polygon of a region is also filled with the curtain, so the area
                    // inside a child stays dimmed too.
                    for (Polygon innerPolygon: region.getChildren()) {
                        canvas.save();
                        canvas.clipPath(toMapPath(innerPolygon));
                        canvas.drawPaint(paintCurtain);
                        oT.Graphics.restore(canvas);
                    }
                }
            }
            if (highlights.lineStart != null && highlights.lineEnd != null)
            {
                // The results are written back into the point0 and point1 fields, which are reused
                // on every frame.
                point0 = toMapPixels(highlights.lineStart, point0);
                point1 = toMapPixels(highlights.lineEnd, point1);
                // When both ends project to the same pixel, a dot is drawn instead of a
                // zero-length line. Its diameter equals the stroke width, so 3 dp gives a radius
                // of 1.5 dp.
                if (point0.equals(point1))
                    canvas.drawCircle(point0.x, point0.y, paintLine.getStrokeWidth() / 2, paintLine);
                else
                    canvas.drawLine(point0.x,point0.y,point1.x, point1.y, paintLine);
            }
            if (highlights.coords != null)
            {
                point0 = toMapPixels(highlights.coords, point0);
                // Shifting by half the bitmap size centres the hexagon on the coordinate. For
                // example, a 48x48 bitmap is moved 24 px left and 24 px up.
                point0.x -= bmpHexagon.getWidth() / 2f;
                point0.y -= bmpHexagon.getHeight() / 2f;
                canvas.drawBitmap(bmpHexagon, point0.x, point0.y, null);
            }
        }
    }

    /* LISTENER AND STUFF */

    public void setHighlights(Highlights highlights)
    {
        this.highlights = highlights;
        onHighlightsChanged();
        // When both are set, the marker coordinate wins and the regions are not zoomed to.
        if (highlights != null)
        {
            if (highlights.coords != null)
            {
                zoomToHighlightCoords();
            }
            else if (highlights.regions != null)
            {
                zoomToHighlightRegions();
            }
        }
    }

    public void disableHighlights()
    {
        if (highlights != null)
        {
            highlights = null;
            onHighlightsChanged();
        }
    }

    public void zoomToHighlightCoords()
    {
        if (mapView != null && highlights != null && highlights.coords != null)
            mapView.zoomToCoords(highlights.coords, Math.max(mapView.getZoomLevel(),11));
    }

    public void zoomToHighlightRegions()
    {
        if (mapView != null && highlights != null && highlights.regions != null)
        {
            // The first region's box is taken as it is and then widened in place by each later
            // box. For example, northern edges of 50 and 52 give 52. An empty list leaves the box
            // null, and null is what gets passed on.
            BoundingBox newBB = null;
            for (MultiPolygon region: highlights.regions)
            {
                BoundingBox bb = region.getBoundingBox();
                if (newBB == null)
                    newBB = bb;
                else
                {
                    newBB.lat_North = Math.max(newBB.lat_North, bb.lat_North);
                    newBB.lat_South = Math.min(newBB.lat_South, bb.lat_South);
                    newBB.lng_West = Math.min(newBB.lng_West, bb.lng_West);
                    newBB.lng_East = Math.max(newBB.lng_East, bb.lng_East);
                }
            }
            mapView.zoomToBoundingBox(newBB);
        }
    }

    private void onHighlightsChanged()
    {
        invalidateMapView();
        // The callback always runs on the UI thread and reports the visibility, not just whether
        // highlights exist.
        if (listener!=null) oT.Threading.runOnUiThread(()-> listener.onHighlightsChanged(isOverlayVisible()));
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
        // A new listener is told the current state at once.
        onHighlightsChanged();
    }

    private List<Path> toMapPaths(List<MultiPolygon> polygons) {
        List<Path> paths = new ArrayList<>(polygons.size());
        for (MultiPolygon polygon: polygons) {
            paths.add(toMapPath(polygon));
        }
        return paths;
    }

    /**
     * These points are scratch values shared between draw calls.
     */
    private PointF point0 = null, point1 = null;
    private Highlights highlights = null;
    private Listener listener;
}

/*
 * Dims the map outside chosen regions, draws a line between two points, and marks one coordinate
 * with a centred hexagon icon. All state lives in one static Controller shared by every instance.
 * Callers build a Highlights object with chained setters and pass it to setHighlights, which
 * redraws, notifies listeners and zooms to the coordinate or to the regions. The controller only
 * reaches a map through the overlay last registered with it, and draw reads the controller's
 * current highlights on each frame. A legs update on the active route clears the highlights.
 */
package com.caldevan.aviamap.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import co.melvetro.ot.geometry.Line3D;
import co.melvetro.ot.geometry.MultiPolygon;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.graphics.PolyPath;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.ListenerAware;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HighlightsOverlay extends AviaOverlay {

    /**
     * Created on the first getController call and then shared.
     */
    private static Controller controller = null;

    private final Bitmap bmpHexagon;
    private final Paint paintCurtain;
    private final Paint paintLine;
    /**
     * point0 and point1 are reused as output buffers for toMapPixels across frames, so no PointF
     * is allocated per draw.
     */
    private PointF point0 = null;
    private PointF point1 = null;
    public interface Listener
    {
        void onHighlightsChanged(boolean bHighlightsVisible);
    }

    /**
     * Any field left unset stays null and is skipped when drawing; autoZoom starts as true.
     */
    public static class Highlights
    {
        private List<MultiPolygon> regions=null;
        private ICoordinates coords = null;
        private ICoordinates lineStart = null;
        private ICoordinates lineEnd = null;
        private boolean autoZoom = true;
        /**
         * A single polygon is wrapped as a one-element, immutable region list.
         */
        public Highlights setRegion(Polygon polygon) {
            this.regions=Collections.singletonList(new MultiPolygon(polygon));
            return this;
        }
        public Highlights setRegions(List<MultiPolygon> regions) {
            this.regions=regions;
            return this;
        }
        public Highlights setCoords(ICoordinates coords) {
            this.coords=coords;
            return this;
        }
        /**
         * Passing null clears both ends; draw needs both ends set before it draws a line.
         */
        public Highlights setLine3D(Line3D line) {
            this.lineStart=line==null?null:ICoordinates.castPoint(line.start);
            this.lineEnd=line==null?null:ICoordinates.castPoint(line.end);
            return this;
        }
        public Highlights setAutoZoom(boolean autoZoom) {
            this.autoZoom=autoZoom; return this;
        }
    }

    public static class Controller extends ListenerAware<Listener>
    {
        private HighlightsOverlay overlay = null;
        private Highlights highlights = null;

        /**
         * Only a legs update clears highlights; adding or removing a leg leaves them in place.
         */
        private final Route.OnRouteListener routeListener = new Route.OnRouteListener() {
            @Override
            public void onAddedLeg(Route route) {}
            @Override
            public void onRemovedLeg(Route route, int iRemovedIndex) {}
            @Override
            public void onLegsUpdated(Route route) {
                Controller.this.disableHighlights();
            }
        };

        private Controller(){}
        /**
         * Only one overlay is held, and registering replaces the previous one.
         */
        public synchronized Controller register(HighlightsOverlay overlay) {
            this.overlay = overlay;
            return this;
        }
        /**
         * Clears only when the same instance unregisters, so a late unregister from an old overlay
         * does not detach a newer one.
         */
        public synchronized Controller unregister(HighlightsOverlay overlay) {
            if(this.overlay==overlay){
                this.overlay = null;
            }
            return this;
        }

        @Override
        public boolean addListener(Listener MyListener) {
            boolean bAdded = super.addListener(MyListener);
            onHighlightsChanged();
            return bAdded;
        }

        /**
         * Without a registered overlay there is neither a redraw nor a listener callback.
         */
        private synchronized void onHighlightsChanged() {
            if (overlay != null) {
                overlay.invalidateMapView();
                fireListeners(this, myListener -> myListener.onHighlightsChanged(overlay.isOverlayVisible()));
            }
        }

        /**
         * A coordinate wins over regions when choosing where to zoom. Passing null clears the
         * highlights and notifies listeners without zooming.
         */
        public synchronized void setHighlights(Highlights highlights)
        {
            this.highlights = highlights;
            onHighlightsChanged();
            if(highlights!=null){
                if(highlights.coords!=null){
                    zoomToHighlightCoords();
                } else if(highlights.regions!=null){
                    zoomToHighlightRegions();
                }
            }
        }

        public synchronized ICoordinates getHighlightedCoords()
        {
            return oT.fieldOrNull(highlights, h -> h.coords);
        }

        /**
         * Listeners fire only when something was actually cleared, so repeated calls stay silent.
         */
        public synchronized void disableHighlights()
        {
            if (highlights != null)
            {
                highlights = null;
                onHighlightsChanged();
            }
        }

        private void zoomToHighlightCoords() {
            synchronized (this) {
                if(overlay == null || overlay.mapView==null) return;
                if(highlights == null || highlights.coords==null) return;

                // With autoZoom the map zooms in to at least level 11 but never zooms out. A
                // current level of 8 becomes 11, while 14 stays 14. Without autoZoom the map only
                // centres on the point.
                overlay.mapView.zoomToCoords( highlights.coords, highlights.autoZoom ? Math.max(overlay.mapView.getZoomLevel(), 11f) : overlay.mapView.getZoomLevel());
            }
        }

        private synchronized void zoomToHighlightRegions()
        {
            if (overlay == null || overlay.mapView==null) return;
            if (highlights == null || highlights.regions==null) return;

            // Unites the regions' bounding boxes. For example, boxes N50 S48 W5 E7 and N52 S49 W6
            // E9 give N52 S48 W5 E9.
            BoundingBox boundingbox = null;
            for (var polygon : highlights.regions) {
                BoundingBox area = polygon.getBoundingBox();
                if (boundingbox == null) {
                    boundingbox = area;
                } else {
                    boundingbox.lat_North = Math.max(boundingbox.lat_North, area.lat_North);
                    boundingbox.lat_South = Math.min(boundingbox.lat_South, area.lat_South);
                    boundingbox.lng_West = Math.min(boundingbox.lng_West, area.lng_West);
                    boundingbox.lng_East = Math.max(boundingbox.lng_East, area.lng_East);
                }
            }
            overlay.mapView.zoomToBoundingBox(boundingbox);
        }
    }

    public static Controller getController()
    {
        return oT.lazyGetter(HighlightsOverlay.class, ()->controller, () -> controller = new Controller());
    }

    public HighlightsOverlay(Context context) {
        super(context);
        bmpHexagon = oT.Graphics.getDrawableAsBitmap(context, R.drawable.map_ic_hexagon);
        // With DENSITY_NONE, the canvas draws the bitmap at its pixel size instead of rescaling it
        // by screen density.
        bmpHexagon.setDensity(Bitmap.DENSITY_NONE);
        paintLine = new Paint();
        paintLine.setColor(oT.getColor(context, R.color.airspace_wave_map_item));
        paintLine.setStrokeWidth(oT.Graphics.cDP2PX(context, 3f));
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setAntiAlias(true);
        paintCurtain = new Paint();
        paintCurtain.setColor(oT.getColor(context, co.melvetro.ot.R.color.curtain));
    }

    @Override
    public boolean isOverlayVisible()
    {
        //Only visible while highlights are set
        return super.isOverlayVisible() && getController().highlights!=null;
    }

    @Override
    protected void draw(Canvas canvas) throws Exception {
        Controller controller = getController();
        // The route listener is attached from draw on every frame, which is how route leg updates
        // come to clear the highlights.
        ActiveRoute.getInstance(context).addListener(controller.routeListener);

        // Reading the highlights once into a local keeps the whole frame consistent if another
        // thread clears them mid-draw.
        Highlights highlights = controller.highlights;
        if (highlights == null) return;

        if (highlights.regions != null) {
            // The outline of every multipolygon is collected so that everything outside all
            // regions gets the curtain in one pass. Each child polygon is filled with the curtain
            // separately.
            ArrayList<PolyPath> toCurtain = new ArrayList<>(highlights.regions.size());
            for (var multipoly : highlights.regions) {
                toCurtain.add(toMapPath(multipoly));
                for (var poly : multipoly.getChildren()) {
                    PolyPath curtained = toMapPath(poly);
                    oT.Graphics.fillPolygon(canvas, curtained, paintCurtain);
                }
            }
            oT.Graphics.fillOutsidePolygons(canvas, toCurtain, paintCurtain);
        }
        if( highlights.lineStart!=null && highlights.lineEnd!=null){
            point0 = toMapPixels(highlights.lineStart, point0);
            point1 = toMapPixels(highlights.lineEnd, point1);
            if(point0.equals(point1))
                //Start and end fall on the same pixel: draw a dot instead of a line
                canvas.drawCircle(point0.x, point0.y, paintLine.getStrokeWidth()/2f, paintLine);
            else
                canvas.drawLine(point0.x, point0.y, point1.x, point1.y, paintLine);
        }
        if( highlights.coords!=null){
            point0 = toMapPixels(highlights.coords, point0);
            // Shifts by half the bitmap size so the icon is centred on the coordinate; a 48×48
            // icon moves 24 px left and 24 px up.
            point0.x -= bmpHexagon.getWidth()/2f;
            point0.y -= bmpHexagon.getHeight()/2f;
            canvas.drawBitmap(bmpHexagon, point0.x, point0.y, null);
        }
    }

    @Override protected void updatePaintsForZoomlevel(int zoomLevel) {}
    @Override public void trimMemory() {}
}

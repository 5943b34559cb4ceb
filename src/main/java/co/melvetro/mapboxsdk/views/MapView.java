/*
 * Gives the library MapView this package's tile provider and controller. A ProviderLink builds the
 * MultiTileProvider before the view exists and is pointed at the view afterwards, and reflection
 * swaps in the MapController. Touch events go first to an extra GestureDetector that records where
 * a long press began, then to the library. After that, the view reports long-press moves and ends
 * to the MapViewListener, and gesture ends to MapListener instances. Tile source changes are
 * posted to the UI thread before the view takes over the new limits.
 */
package co.melvetro.mapboxsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import co.melvetro.mapboxsdk.events.MapListener;
import co.melvetro.mapboxsdk.overlay.Marker;
import co.melvetro.mapboxsdk.tileprovider.remy.MultiTileProvider;
import co.melvetro.mapboxsdk.tileprovider.remy.OnMapViewUpdateRequiredListener;
import co.melvetro.mapboxsdk.tileprovider.remy.TileSource;
import co.melvetro.mapboxsdk.views.util.Projection;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.ICoordinates;

import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Served map view drawing its base map from a MultiTileProvider, with whole zoom levels on
 * request, and reporting the moves and end of a long press and the end of all gestures.
 */
public class MapView extends com.mapbox.mapboxsdk.views.MapView {
    private final MultiTileProvider multiTileProvider;
    private final GestureDetector longPressDetector;
    /**
     * Kept alongside the library listener so onTouchEvent can call the long-press methods, which
     * the library adapter does not carry.
     */
    private MapViewListener mapViewListener = null;
    /**
     * Where the running long press began, null while there is none.
     */
    private ILatLng longPressStart = null;
    /**
     * Read by setZoomInternal on every zoom change.
     */
    private boolean zoomToEvenOnly = false;
    /**
     * Makes sure the provider is closed at most once, even if onDetach runs again.
     */
    private boolean detached = false;
    /**
     * The cached projection and the library projection it was built from; getProjection compares
     * them by identity.
     */
    private Projection projection = null;
    private com.mapbox.mapboxsdk.views.util.Projection projectionBase = null;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        // Each view gets its own link, which receives the provider's callbacks.
        this(context, attrs, new ProviderLink());
    }

    private MapView(Context context, AttributeSet attrs, ProviderLink link) {
        // 256 is only the starting tile size; updateAfterTileSourcesChanged later sets the
        // provider's size.
        super(context, 256, link.create(context), null, attrs);
        multiTileProvider = link.provider;
        // Until this assignment, the link drops provider callbacks.
        link.mapView = this;
        // The served view keeps its controller in a private final field that its own code uses;
        // the location-following controller takes its place so that both share one state.
        try {
            final java.lang.reflect.Field controller = com.mapbox.mapboxsdk.views.MapView.class.getDeclaredField("mController");
            controller.setAccessible(true);
            // If the field cannot be found or set, construction fails with IllegalStateException
            // rather than running with the library controller.
            controller.set(this, new MapController(this));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Sees the same events as the served detector, so its long press fires at the same moment.
        longPressDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Stores the map position where the press fired; onTouchEvent clears it on up or
                // cancel.
                longPressStart = positionOf(e);
            }
        });
    }

    /**
     * Hands the provider's calls to the map view, which exists only after the provider was given
     * to the served constructor.
     */
    private static class ProviderLink implements OnMapViewUpdateRequiredListener, MultiTileProvider.OnTileSourcesChangedListener {
        /**
         * Volatile, so a callback on another thread sees the view once the constructor has set it.
         */
        private volatile MapView mapView;
        private MultiTileProvider provider;

        MultiTileProvider create(Context context) {
            return provider = new MultiTileProvider(context, this, this);
        }

        @Override
        public void onMapViewUpdateRequired() {
            // postInvalidate may be called from any thread, so the provider need not call from the
            // UI thread.
            if (mapView != null) mapView.postInvalidate();
        }

        @Override
        public void onTileSourcesChanged() {
            // The update changes view state, so it is posted to run on the UI thread.
            if (mapView != null) mapView.post(mapView::updateAfterTileSourcesChanged);
        }
    }

    /**
     * Takes over the zoom range and bounds of the current tile sources, like the served view does
     * after a source change.
     */
    private void updateAfterTileSourcesChanged() {
        Projection.setTileSize(multiTileProvider.getTileSizePixels());
        setScrollableAreaLimit(multiTileProvider.getBoundingBox());
        setMinZoomLevel(multiTileProvider.getMinimumZoomLevel());
        setMaxZoomLevel(multiTileProvider.getMaximumZoomLevel());
        // Reapplies the current zoom through setZoom against the new limits.
        setZoom(getZoomLevel());
        postInvalidate();
    }

    public void setFallbackTileSource(TileSource tileSource) {
        multiTileProvider.setFallbackTileSource(tileSource);
        // Unlike setSingleTileSource, the view takes the new limits at once, on the calling
        // thread.
        updateAfterTileSourcesChanged();
    }

    /**
     * Applied in the background; the zoom range and bounds follow once the source is read.
     */
    public void setSingleTileSource(TileSource tileSource) {
        multiTileProvider.setSingleTileSource(tileSource);
    }

    /**
     * Shows the .mbtiles files of the directory, in the background like setSingleTileSource.
     */
    public void scanDirectoryForMbTiles(java.io.File directory) {
        multiTileProvider.scanDirectoryForMbTiles(directory);
    }

    /**
     * When true every zoom, by pinch or by code, ends on a whole zoom level.
     */
    public void setZoomToEvenOnly(boolean zoomToEvenOnly) {
        this.zoomToEvenOnly = zoomToEvenOnly;
    }

    @Override
    protected com.mapbox.mapboxsdk.views.MapView setZoomInternal(float zoomLevel, ILatLng center, android.graphics.PointF decale) {
        // A zoom of 3.5 ends at 4, and 3.49 at 3.
        return super.setZoomInternal(zoomToEvenOnly ? Math.round(zoomLevel) : zoomLevel, center, decale);
    }

    /**
     * Animates to the coordinates at the given zoom level.
     */
    public void zoomToCoords(ICoordinates coords, float zoomLevel) {
        getController().setZoomAnimated(zoomLevel, new LatLng(coords.lat(), coords.lng()), true, false);
    }

    /**
     * Zooms so that the whole box lies in view.
     */
    public com.mapbox.mapboxsdk.views.MapView zoomToBoundingBox(BoundingBox boundingBox) {
        if (boundingBox == null) return this;
        // The library box takes north, east, south and west in that order; true is passed through
        // to the library's zoomToBoundingBox.
        return zoomToBoundingBox(new com.mapbox.mapboxsdk.geometry.BoundingBox(boundingBox.lat_North, boundingBox.lng_East, boundingBox.lat_South, boundingBox.lng_West), true);
    }

    /**
     * Also tells the orientation listener, which the served view tells only on a rotate gesture.
     */
    @Override
    public void setMapOrientation(float degrees) {
        super.setMapOrientation(degrees);
        // Reports getMapOrientation after the set rather than the argument, so the listener gets
        // the value the library stored.
        if (mOnMapOrientationChangeListener != null) mOnMapOrientationChangeListener.onMapOrientationChange(getMapOrientation());
    }

    @Override
    public MapController getController() {
        // The cast holds because the constructor put a MapController into the library's controller
        // field.
        return (MapController) super.getController();
    }

    /**
     * The served view builds a new projection whenever the map changes; this one follows it.
     */
    @Override
    public Projection getProjection() {
        final com.mapbox.mapboxsdk.views.util.Projection base = super.getProjection();
        // A new library projection, or no cached wrapper yet, makes a new wrapper; otherwise the
        // cached one is reused.
        if (projection == null || base != projectionBase) {
            projectionBase = base;
            projection = new Projection(this);
        }
        return projection;
    }

    public void setMapViewListener(final MapViewListener listener) {
        // Kept even when null, so onTouchEvent stops reporting long-press moves.
        mapViewListener = listener;
        super.setMapViewListener(listener == null ? null : new com.mapbox.mapboxsdk.views.MapViewListener() {
            // Each adapter method casts the marker to this package's Marker and passes this view
            // instead of the library-typed argument.
            @Override public void onShowMarker(com.mapbox.mapboxsdk.views.MapView mapView, com.mapbox.mapboxsdk.overlay.Marker marker) { listener.onShowMarker(MapView.this, (Marker) marker); }
            @Override public void onHideMarker(com.mapbox.mapboxsdk.views.MapView mapView, com.mapbox.mapboxsdk.overlay.Marker marker) { listener.onHideMarker(MapView.this, (Marker) marker); }
            @Override public void onTapMarker(com.mapbox.mapboxsdk.views.MapView mapView, com.mapbox.mapboxsdk.overlay.Marker marker) { listener.onTapMarker(MapView.this, (Marker) marker); }
            @Override public void onLongPressMarker(com.mapbox.mapboxsdk.views.MapView mapView, com.mapbox.mapboxsdk.overlay.Marker marker) { listener.onLongPressMarker(MapView.this, (Marker) marker); }
            @Override public void onTapMap(com.mapbox.mapboxsdk.views.MapView mapView, ILatLng position) { listener.onTapMap(MapView.this, position); }
            @Override public void onLongPressMap(com.mapbox.mapboxsdk.views.MapView mapView, ILatLng position) { listener.onLongPressMap(MapView.this, position); }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fed first, so longPressStart can be set before the library handles the same event.
        longPressDetector.onTouchEvent(event);
        final boolean handled = super.onTouchEvent(event);
        final int action = event.getActionMasked();
        // Reported only after a long press has fired and only when a listener is set; ordinary
        // drags report nothing.
        if (longPressStart != null && mapViewListener != null) {
            if (action == MotionEvent.ACTION_MOVE)
                mapViewListener.onLongPressScroll(this, longPressStart, positionOf(event));
            else if (action == MotionEvent.ACTION_UP)
                mapViewListener.onLongPressMapEnd(this, positionOf(event));
            else if (action == MotionEvent.ACTION_CANCEL)
                mapViewListener.onLongPressMapEnd(this, null);
        }
        // Cleared only after the end was reported, and on every up or cancel whether or not a
        // listener is set.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            longPressStart = null;
            // Only listeners of this package's MapListener type get the end call; plain library
            // listeners are skipped.
            for (com.mapbox.mapboxsdk.events.MapListener listener : mListeners)
                if (listener instanceof MapListener)
                    ((MapListener) listener).onAllGesturesEnded();
        }
        return handled;
    }

    /**
     * Map position under a touch, turned against the map rotation as the served gestures are.
     */
    private ILatLng positionOf(MotionEvent event) {
        final float[] point = {event.getX(), event.getY()};
        // Rotates the touch point in place before fromPixels converts it.
        getProjection().rotatePoints(point);
        return getProjection().fromPixels(point[0], point[1]);
    }

    /**
     * Also closes the tile provider, which otherwise stays registered for network changes.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // The flag makes a repeated onDetach skip close, while the library onDetach still runs
        // each time.
        if (!detached) multiTileProvider.close();
        detached = true;
    }
}

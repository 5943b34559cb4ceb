/*
 * Wraps the library marker overlay for this package's Marker type. The constructor copies the
 * markers into a list of the library type and adapts the gesture listener by casting each item
 * back. Drawing drops the map rotation for markers that keep facing north.
 */
package co.melvetro.mapboxsdk.overlay;

import android.graphics.RectF;

import com.mapbox.mapboxsdk.views.safecanvas.ISafeCanvas;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Served marker overlay for this package's markers.
 */
public class ItemizedIconOverlay extends com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay {

    /**
     * The served overlay reads its context only for clustering, which is not used here.
     */
    public ItemizedIconOverlay(List<Marker> markers, final OnItemGestureListener<Marker> listener) {
        // A List of this package's Marker cannot be passed where the library expects a list of its
        // own marker type, so a new list is built from it.
        super(null, new ArrayList<com.mapbox.mapboxsdk.overlay.Marker>(markers), new OnItemGestureListener<com.mapbox.mapboxsdk.overlay.Marker>() {
            @Override
            public boolean onItemSingleTapUp(int index, com.mapbox.mapboxsdk.overlay.Marker item) {
                // The cast assumes the tapped item is this package's Marker, as every marker given
                // to the constructor is.
                return listener.onItemSingleTapUp(index, (Marker) item);
            }

            @Override
            public boolean onItemLongPress(int index, com.mapbox.mapboxsdk.overlay.Marker item) {
                return listener.onItemLongPress(index, (Marker) item);
            }
        });
    }

    /**
     * The served overlay turns every icon back upright against the map rotation; a marker kept
     * facing north is drawn without that turn, so it rotates with the map.
     */
    @Override
    protected void onDrawItem(ISafeCanvas canvas, com.mapbox.mapboxsdk.overlay.Marker item, Projection projection, float mapOrientation, RectF mapBounds, float mapScale) {
        // The instanceof check lets library markers in the overlay keep the default upright
        // drawing.
        final boolean facingNorth = item instanceof Marker && ((Marker) item).isKeepFacingNorth();
        super.onDrawItem(canvas, item, projection, facingNorth ? 0f : mapOrientation, mapBounds, mapScale);
    }
}

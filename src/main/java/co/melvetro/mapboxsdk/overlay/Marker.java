/*
 * Extends the library marker with a reference to this package's MapView and a facing-north flag.
 * ItemizedIconOverlay reads the flag only while drawing, so a change shows on the next redraw.
 */
package co.melvetro.mapboxsdk.overlay;

import com.mapbox.mapboxsdk.geometry.LatLng;

import co.melvetro.mapboxsdk.views.MapView;

/**
 * Served marker that knows its map view and can turn with the map instead of staying upright.
 */
public class Marker extends com.mapbox.mapboxsdk.overlay.Marker {
    /**
     * Kept separately so callers get this package's MapView type without a cast.
     */
    private final MapView mapView;
    private boolean keepFacingNorth = false;

    public Marker(MapView mapView, String title, String description, LatLng latLng) {
        super(mapView, title, description, latLng);
        this.mapView = mapView;
    }

    public MapView getMapView() {
        return mapView;
    }

    /**
     * When true the icon keeps pointing north as the map rotates, see ItemizedIconOverlay.
     */
    public void setKeepFacingNorth(boolean keepFacingNorth) {
        this.keepFacingNorth = keepFacingNorth;
    }

    public boolean isKeepFacingNorth() {
        return keepFacingNorth;
    }
}

/*
 * Callback contract through which a MapView reports markers being shown or hidden, taps and long
 * presses on markers or on the map, and the drag and release that follow a long press on the map.
 */
package co.melvetro.mapboxsdk.views;

import com.mapbox.mapboxsdk.api.ILatLng;

import co.melvetro.mapboxsdk.overlay.Marker;

/**
 * The served map view listener under this package's map view and markers, plus the moves and the
 * end of a long press.
 */
public interface MapViewListener {
    void onShowMarker(MapView pMapView, Marker pMarker);

    void onHideMarker(MapView pMapView, Marker pMarker);

    void onTapMarker(MapView pMapView, Marker pMarker);

    void onLongPressMarker(MapView pMapView, Marker pMarker);

    void onTapMap(MapView pMapView, ILatLng pPosition);

    /**
     * Opens the long-press gesture that onLongPressScroll then reports while the finger moves, and
     * onLongPressMapEnd reports when it is lifted.
     */
    void onLongPressMap(MapView pMapView, ILatLng pPosition);

    /**
     * The finger that made the long press was lifted; the position is null when the gesture was
     * cancelled.
     */
    void onLongPressMapEnd(MapView pMapView, ILatLng pPosition);

    /**
     * The finger that made the long press moved, from where the press began to where it is now.
     */
    void onLongPressScroll(MapView pMapView, ILatLng pStartPosition, ILatLng pEndPosition);
}

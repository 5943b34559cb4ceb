/*
 * A callback with no arguments; MapView's link answers it with postInvalidate.
 */
package co.melvetro.mapboxsdk.tileprovider.remy;

/**
 * Told by a tile layer when new tiles are ready, so the map view draws again.
 */
public interface OnMapViewUpdateRequiredListener {
    void onMapViewUpdateRequired();
}

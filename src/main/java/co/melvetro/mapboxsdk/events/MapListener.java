/*
 * A library map listener with one more callback, which MapView sends on every touch up or cancel.
 */
package co.melvetro.mapboxsdk.events;

/**
 * The served map listener plus a call once the user has lifted every finger from the map.
 */
public interface MapListener extends com.mapbox.mapboxsdk.events.MapListener {
    void onAllGesturesEnded();
}

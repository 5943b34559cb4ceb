/*
 * Adapts the library overlay's callbacks to this package's MapView: each library-typed draw and
 * onDetach casts the view and forwards it. Subclasses implement only the two-argument draw, which
 * the shadow pass skips. Every map view passed in must be this package's MapView, or the casts
 * throw ClassCastException.
 */
package co.melvetro.mapboxsdk.overlay;

import android.graphics.Canvas;

import co.melvetro.mapboxsdk.views.MapView;

/**
 * Served overlay that hands the calls of the map view on under this package's map view, and
 * draws once per frame, in the pass without shadow.
 */
public abstract class Overlay extends com.mapbox.mapboxsdk.overlay.Overlay {

    @Override
    protected void draw(Canvas canvas, com.mapbox.mapboxsdk.views.MapView mapView, boolean shadow) {
        draw(canvas, (MapView) mapView, shadow);
    }

    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow)
            draw(canvas, mapView);
    }

    protected abstract void draw(Canvas canvas, MapView mapView);

    @Override
    public void onDetach(com.mapbox.mapboxsdk.views.MapView mapView) {
        onDetach((MapView) mapView);
    }

    public void onDetach(MapView mapView) {
        super.onDetach(mapView);
    }
}

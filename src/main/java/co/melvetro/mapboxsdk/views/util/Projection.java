/*
 * Wraps the parent projection for this package's MapView and adds ground-resolution helpers. The
 * dp variant scales the pixel value by the display density, so it needs a Context.
 */
package co.melvetro.mapboxsdk.views.util;

import android.content.Context;

import co.melvetro.mapboxsdk.views.MapView;

/**
 * The served projection with ground resolutions in screen pixels and in density-independent
 * pixels.
 */
public class Projection extends com.mapbox.mapboxsdk.views.util.Projection {

    public Projection(MapView mapView) {
        super(mapView);
    }

    /**
     * Meters covered by one screen pixel at the given latitude and this projection's zoom.
     */
    public double groundResolutionPx(double latitude) {
        // Delegates to the inherited groundResolution, which takes the zoom from this projection.
        return groundResolution(latitude);
    }

    /**
     * Meters covered by one density-independent pixel, so values stay alike across screens.
     */
    public double groundResolutionDp(Context context, double latitude) {
        // One dp spans density pixels, so meters per pixel times density gives meters per dp: 0.5
        // m/px at density 2 gives 1.0 m/dp.
        return groundResolution(latitude) * context.getResources().getDisplayMetrics().density;
    }
}

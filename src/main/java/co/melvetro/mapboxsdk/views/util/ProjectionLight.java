/*
 * Holds a fixed tile size. Its static helper passes an explicit zoom to the served Projection's
 * static groundResolution, so it works without a live view.
 */
package co.melvetro.mapboxsdk.views.util;

import android.content.Context;

/**
 * Projection data that needs no map view: the tile size a tile layer renders at, and ground
 * resolutions for a given zoom level.
 */
public class ProjectionLight {
    private final int tileSize;

    public ProjectionLight(int tileSize) {
        this.tileSize = tileSize;
    }

    public int getTileSize() {
        return tileSize;
    }

    /**
     * Meters covered by one density-independent pixel at the given zoom level and latitude.
     */
    public static double groundResolutionDp(Context context, int zoomLevel, double latitude) {
        // For example, 2 m/px at the given zoom and density 1.5 gives 3 m/dp.
        return Projection.groundResolution(latitude, zoomLevel) * context.getResources().getDisplayMetrics().density;
    }
}

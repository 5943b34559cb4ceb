/*
 * Lets a tiles overlay exist before its provider. The superclass is handed a DeferredTileLayer,
 * and init later points it at the real provider; from then on every provider call the library
 * overlay makes is forwarded. init must run before the first draw or any other provider call,
 * because until then the target is null. drawSafe records the current projection before drawing,
 * so subclasses can read it during and after the frame.
 */
package co.melvetro.mapboxsdk.overlay;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.mapboxsdk.views.util.Projection;

import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.MapTileLayerBase;
import com.mapbox.mapboxsdk.tileprovider.tilesource.ITileLayer;
import com.mapbox.mapboxsdk.views.safecanvas.ISafeCanvas;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Served tiles overlay whose tile provider is given after construction, for subclasses whose
 * provider needs the overlay itself. Keeps the projection of the last frame drawn.
 */
public class TilesOverlay extends com.mapbox.mapboxsdk.overlay.TilesOverlay {
    protected Projection projection = null;

    public TilesOverlay() {
        super(new DeferredTileLayer());
        // Drawn over the base map, which shows its own loading pattern.
        setDrawLoadingTile(false);
    }

    /**
     * The cast holds because the constructor always installs a DeferredTileLayer as mTileProvider;
     * calling init again swaps the provider.
     */
    public void init(MapTileLayerBase tileProvider) {
        ((DeferredTileLayer) mTileProvider).target = tileProvider;
    }

    @Override
    protected void drawSafe(ISafeCanvas canvas, com.mapbox.mapboxsdk.views.MapView mapView, boolean shadow) {
        // Stored before the superclass draws, so code called during the draw sees this frame's
        // projection.
        projection = ((MapView) mapView).getProjection();
        super.drawSafe(canvas, mapView, shadow);
    }

    /**
     * Stands in for the provider given to init, as the served overlay keeps its provider final.
     */
    private static class DeferredTileLayer extends MapTileLayerBase {
        /**
         * Null until init, and every forwarding method dereferences it.
         */
        private MapTileLayerBase target;

        DeferredTileLayer() {
            // Passes neither context nor tile source, since every overridden method forwards to
            // target instead.
            super(null, null);
        }

        @Override public Drawable getMapTile(MapTile tile, boolean allowRemote) { return target.getMapTile(tile, allowRemote); }
        @Override public void detach() { target.detach(); }
        @Override public float getMinimumZoomLevel() { return target.getMinimumZoomLevel(); }
        @Override public float getMaximumZoomLevel() { return target.getMaximumZoomLevel(); }
        @Override public int getTileSizePixels() { return target.getTileSizePixels(); }
        @Override public ITileLayer getTileSource() { return target.getTileSource(); }
        @Override public String getCacheKey() { return target.getCacheKey(); }
        @Override public boolean hasNoSource() { return target.hasNoSource(); }
        @Override public boolean useDataConnection() { return target.useDataConnection(); }
        @Override public void setUseDataConnection(boolean mode) { target.setUseDataConnection(mode); }
        @Override public void memoryCacheNeedsMoreMemory(int numberOfTiles) { target.memoryCacheNeedsMoreMemory(numberOfTiles); }
        @Override public CacheableBitmapDrawable getMapTileFromMemory(MapTile tile) { return target.getMapTileFromMemory(tile); }
        @Override public Bitmap getBitmapFromRemoved(int width, int height) { return target.getBitmapFromRemoved(width, height); }
        @Override public void putExpiredTileIntoCache(MapTile tile, Bitmap bitmap) { target.putExpiredTileIntoCache(tile, bitmap); }
    }
}

/*
 * Supplies map tiles for zooms 9 to 14 from a disk-only bitmap cache, fetching missing tiles
 * through TilesAPIHandler and writing them to the cache on a background executor. A single
 * instance is shared through getInstance. Its constructor picks the tile density, opens the cache,
 * loads the saved version string and starts an asynchronous version check. When the server reports
 * a version other than the saved one, the cache may be purged and the new version is saved. The
 * in-memory version is updated under the instance lock that getVersion also takes.
 */
package com.caldevan.aviamap.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import co.melvetro.api.tiles.OnTilesVersionListener;
import co.melvetro.api.tiles.TilesAPIHandler;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import co.melvetro.mapboxsdk.tileprovider.MapTile;
import co.melvetro.mapboxsdk.tileprovider.remy.TileSource;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.TaskExecutor;

import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class MelvetroTileSource implements TileSource {

    /**
     * 1024³, passed to the cache builder as the disk cache's maximum size.
     */
    public static final int DISK_CACHE_SIZE = 1024 * 1024 * 1024;
    /**
     * Once this many cache writes are waiting, newly fetched tiles are returned without being
     * queued for caching.
     */
    private static final int MAX_CACHE_WRITER_QUEUE_SIZE = 100;

    // Singleton
    private static MelvetroTileSource instance;

    // Fields
    private final BoundingBox boundingBox = new BoundingBox(
            90.0,
            180.0,
            -90.0,
            -180.0
    );
    /**
     * Chosen once in the constructor from the high-DPI setting and sent with every tile and
     * version request.
     */
    private final String density;
    private final TilesAPIHandler apiHandler;
    private final TaskExecutor cacheWriter = new TaskExecutor("Melvetro Tile Cache Writer", 8);
    private final BitmapLruCache cache;
    private final java.io.File cacheDir;
    /**
     * Guarded by the instance lock, since the version callback writes it from another thread.
     */
    private String version;

    // Singleton
    private MelvetroTileSource(Context context) {
        apiHandler = new TilesAPIHandler(context);
        density = DataTools.getHighDPIMapsEnabled() ? "xxhdpi" : "mdpi";

        cacheDir = new java.io.File(context.getFilesDir(), "cache/tiles/melvetro");
        cache = new BitmapLruCache.Builder(context)
                .setMemoryCacheEnabled(false)
                .setDiskCacheEnabled(true)
                .setDiskCacheMaxSize(DISK_CACHE_SIZE)
                .setDiskCacheLocation(cacheDir)
                .build();

        // Starts from the saved version so getVersion has a value before checkVersion's reply
        // arrives.
        version = oT.IO.readAllText(context, "settings/remote_tile_source_version.conf");
        checkVersion(context);
    }
    public static MelvetroTileSource getInstance(Context context) {
        return oT.lazyGetter(MelvetroTileSource.class, () -> instance, () -> instance = new MelvetroTileSource(context));
    }

    @Override
    public String getIdentifier() {
        return "Melvetro API";
    }
    @Override
    public synchronized String getVersion() {
        return this.version;
    }
    @Override
    public NetworkRequirements requiresNetwork() {
        return NetworkRequirements.Maybe;
    }
    @Override
    public boolean isClosed() {
        return false;
    }
    @Override
    public void close() {

    }
    @Override
    public Rect getLimits(int zoomLevel) {
        return new Rect(
                0,
                0,
                (int)Math.pow(2, zoomLevel) - 1,
                (int)Math.pow(2, zoomLevel) - 1
        );
    }
    @Override
    public int getMinimumZoomLevel() {
        return 9;
    }
    @Override
    public int getMaximumZoomLevel() {
        return 14;
    }

    @Override
    public int getTileSizePixels() {
        return 256;
    }
    @Override
    public BoundingBox getBoundingBox() {
        return this.boundingBox;
    }

    @Override
    public Bitmap getBitmapForTile(Context context, MapTile tile, boolean networkAvailable, Bitmap reuse) {
        // Check local map cache (Android storage)
        Bitmap bitmap;
        BitmapDrawable drawableBitmap = this.cache.getFromDiskCache(tile.getCacheKey(), null);
        if(drawableBitmap != null) {
            bitmap = drawableBitmap.getBitmap();
        } else {
            // On a cache miss with no network, no tile is returned.
            if(!networkAvailable) return null;

            // Get from server
            String apiKey = Data.AccountHandler.getUserAccount(context);
            // The row is sent flipped by getMbTilesTileRow, not as tile.getY().
            bitmap = this.apiHandler.getTile(context, apiKey, density, tile.getZ(), tile.getX(), getMbTilesTileRow(tile), reuse);

            // A mutable copy goes to the writer so it works on its own bitmap, not the one
            // returned; getConfig may return null, hence the ARGB_8888 fallback.
            if(bitmap != null && this.cacheWriter.pendingTasksCount() < MAX_CACHE_WRITER_QUEUE_SIZE) {
                // Make a mutable copy for the cache writer
                Bitmap.Config config = bitmap.getConfig();
                if(config == null) config = Bitmap.Config.ARGB_8888;
                Bitmap finalBitmap = bitmap.copy(config, true);

                // Put into cache
                this.cacheWriter.executeTask((BackgroundTask.Pure)() -> this.cache.putInDiskCache(tile.getCacheKey(), finalBitmap));
            }
        }

        // The fetched bitmap is returned even when caching was skipped.
        return bitmap;
    }

    private int getMbTilesTileRow(MapTile tile) {
        // Flips the row within the zoom level: at zoom 9, row 0 becomes 511 and row 511 becomes 0.
        return (int)(Math.pow(2, tile.getZ()) - tile.getY() - 1);
    }

    public long getCacheSize() {
        // Sums the lengths of the entries listed directly in cacheDir, offering an empty array
        // when listFiles returns null, as it does for a missing directory.
        return java.util.Arrays.stream(oT.valOrDef(cacheDir.listFiles(), new java.io.File[0])).mapToLong(java.io.File::length).sum();
    }

    public void clearCache() {
        this.cache.purgeDiskCache();
    }

    private void checkVersion(Context context) {
        // Check network availability
        if(!oT.Device.isNetworkAvailable(context)) return;

        // Check version
        String apiKey = Data.AccountHandler.getUserAccount(context);
        // The reply arrives through the listener; nothing here waits for it.
        this.apiHandler.getVersion(context, apiKey, density, new OnTilesVersionListener() {
            @Override
            public void onVersionResponse(String version) {
                // Update version
                synchronized (MelvetroTileSource.this) {
                    MelvetroTileSource.this.version = version;
                }

                // Compared against the saved file, not the in-memory field just set above.
                String existingVersion = oT.IO.readAllText(context, "settings/remote_tile_source_version.conf");
                if(!version.equals(existingVersion)) {
                    // Tile source has been updated, so we need to clear the cache
                    if(!existingVersion.isEmpty()) clearCache();

                    // Update version
                    oT.IO.writeAllText(context, "settings/remote_tile_source_version.conf", version);
                }
            }
            @Override
            public void onRequestFailed(String code) {
                // A failed request only logs; the version and the cache stay as they were.
                oT.Logging.log(Log.WARN, "Failed to retrieve remote tiles version. Response code: " + code);
            }
        });
    }
}

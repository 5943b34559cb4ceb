/*
 * Composes each map tile by drawing several overlays onto one bitmap, caches the composites in
 * memory, and, for overlays flagged for it, caches each overlay's own drawing in a shared disk
 * store. getMapTile serves the memory copy; on a miss or an invalidated hit it queues a
 * MemoryCacheTask. That task composes the tile, drawing missing disk pieces inline or passing them
 * to DiskCacheTasks, which rebuild the tile once the piece is saved. A version counter and a set
 * of valid tiles let clears invalidate tiles instead of evicting them. Working sets stop duplicate
 * queueing and feed the listener's remaining-tile count.
 */
package com.caldevan.aviamap.map.extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import co.melvetro.mapboxsdk.overlay.TilesOverlay;
import co.melvetro.mapboxsdk.tileprovider.MapTile;
import co.melvetro.mapboxsdk.tileprovider.MapTileLayerBase;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.mapboxsdk.views.util.Projection;
import co.melvetro.mapboxsdk.views.util.ProjectionLight;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.ReadWriteActionLock;
import co.melvetro.ot.threading.TaskExecutor;
import co.melvetro.ot.threading.clsThreading;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Renders several overlays into one 256-pixel tile and keeps the result in memory; overlays marked
 * for disk use are also cached per overlay on disk.
 */
public class AggregateTilesOverlay extends TilesOverlay {
    // Config
    private static final int MAX_MEMORY_QUEUE = 50;

    // Aggregate Listener
    public interface TileProviderListener {
        /**
         * Called on the UI thread right after a disk piece is queued, and 300 ms after a memory
         * tile is queued if work is still pending then.
         */
        void onStartGeneratingNewTiles();
        void onCountRemainingTilesChanged(int count);
        void onStoppedGeneratingNewTiles();
        /**
         * When true, pending memory tiles count toward the remaining total and trigger start
         * notices; disk pieces always count.
         */
        boolean includeMemoryTiles();
    }
    /**
     * Without useDiskCache the overlay is redrawn straight into every composite tile.
     */
    public static class AggregateOverlayItem{
        public final AviaOverlay overlay;
        public final boolean useDiskCache;

        public AggregateOverlayItem(AviaOverlay overlay, boolean useDiskCache) {
            this.overlay = overlay;
            this.useDiskCache = useDiskCache;
        }
    }

    // Fields
    private final MapView mapView;
    private final AggregateTileProvider tileProvider;
    private final TileProviderListener listener;
    private final AggregateOverlayItem[] overlays;

    /**
     * The MemoryCacheTask that leaves MEMORY_WORKING empty performs the deferred clear and resets
     * this flag.
     */
    private final AtomicBoolean clearMemoryWhenIdle = new AtomicBoolean(false);
    public AggregateTilesOverlay(Context ctx, String cacheKey, MapView mapView, TileProviderListener listener, AggregateOverlayItem... overlays) {
        this.mapView = mapView;
        this.listener = listener;
        this.overlays = overlays;
        for(AggregateOverlayItem item : overlays)
            item.overlay.setMapView(mapView);
        // The tile size must match the ProjectionLight and the bitmaps made in getEmptyBitmap, and
        // the map's tile grid (the served tiles overlay lays every layer on 256-pixel tiles).
        tileProvider = new AggregateTileProvider(ctx, cacheKey, 256);
        init(tileProvider);
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled() && Arrays.stream(overlays).anyMatch(t -> t.overlay.isOverlayVisible());
    }
// ----------------------------------- Public Methods -----------------------------------
    public void clearCache(Collection<String> overlayNames){
        this.tileProvider.clearCache(overlayNames);
    }
    public void clearMemoryCache() {
        this.tileProvider.clearMemoryCache();
    }
    public void clearMemoryCacheByBoundingBox(BoundingBox boundingBox, boolean bExtendBoundingBox) {
        this.tileProvider.clearMemoryCacheByBoundingBox(boundingBox, bExtendBoundingBox);
    }
    public void clearMemoryCacheByCoords(Coordinates coords, boolean bClearNeighboringTiles) {
        this.tileProvider.clearMemoryCacheByCoords(coords, bClearNeighboringTiles);
    }
    public void clearMemoryCacheWhenIdle() {
        this.tileProvider.clearMemoryCacheWhenIdle();
    }
    public void trimMemory() {
        this.tileProvider.trimMemory();
        for(AggregateOverlayItem item : this.overlays)
            item.overlay.trimMemory();
    }

    public AggregateOverlayItem getOverlay(int type) {
        if (type >= 0 && type < overlays.length) {
            return overlays[type];
        }
        return null;
    }
// ----------------------------------- Tile Provider -----------------------------------
    private class AggregateTileProvider extends MapTileLayerBase {
        private final int TILE_SIZE;
        /**
         * rwlMem guards MEMORY_WORKING, validMemoryTiles and memory cache access; rwlDisk guards
         * DISK_WORKING and the disk cache. clearCacheInternal takes the disk lock before the
         * memory lock.
         */
        private final ReadWriteActionLock rwlMem = new ReadWriteActionLock();
        private final ReadWriteActionLock rwlDisk = new ReadWriteActionLock();
        /**
         * A tile found in one of these sets is not queued again until its task removes it or a
         * clear empties the set.
         */
        private final HashSet<MapTile> MEMORY_WORKING = new HashSet<>();
        private final HashSet<MapTile> DISK_WORKING = new HashSet<>();

        private final TaskExecutor MEMORY_CACHE_EXECUTOR;
        private final TaskExecutor DISK_CACHE_EXECUTOR;

        /**
         * Raised on every clear. Tasks carry the value from when they were queued, so a tile
         * composed across a clear is stored but not marked valid, and its next request rebuilds
         * it.
         */
        private final AtomicLong memoryVersion = new AtomicLong(0);
        /**
         * Clears remove entries here instead of evicting bitmaps, so getMapTile can keep returning
         * the old image while a new one is queued.
         */
        private final HashSet<MapTile> validMemoryTiles = new HashSet<>();
        private final AggregateCacheStore.AggregateCacheItem dci;
        /**
         * While this is set, getMapTile returns null for every tile.
         */
        private volatile boolean clearingCache = false;

        public AggregateTileProvider(Context aContext, String cacheKey, int tileSize) {
            super(aContext, mapView::postInvalidate);
            this.TILE_SIZE = tileSize;
            this.projection = new ProjectionLight(tileSize);
            MEMORY_CACHE_EXECUTOR = new TaskExecutor("ATP Memory: " + cacheKey, -8);
            DISK_CACHE_EXECUTOR = new TaskExecutor("ATP Disk: " + cacheKey, -2);
            dci = AggregateCacheStore.getInstance().getOrInit(context, cacheKey);
            // Instance field initialisers run before this body even though the field is declared
            // below, so the listener added here is not null.
            dci.addListener(diskCacheItemListener);
        }
        /**
         * Any purge of the shared item, including one started by another provider with the same
         * key, makes this provider run a full clear. clearCacheInternal purges dci.diskCache
         * directly rather than through the item, so that clear does not fire this listener again.
         */
        private final AggregateCacheStore.AggregateCacheItem.Listener diskCacheItemListener = this::clearCache;

        @Override
        protected void finalize() throws Throwable {
            try{
                dci.removeListener(diskCacheItemListener);
            }finally {
                super.finalize();
            }
        }

        @Override
        public void detach() {
            // No need to detach
        }

        @Override
        public int getTileSizePixels() {
            return TILE_SIZE;
        }

        @Override
        public void clearCache() {
            this.clearCache(null);
        }
        public void clearCache(Collection<String> overlayNames){
            clearCacheInternal(true, overlayNames,null, false);
        }

        public void clearMemoryCache() {
            clearCacheInternal(false, null,null, false);
        }

        public void clearMemoryCacheByBoundingBox(BoundingBox boundingBox, boolean bExtendBoundingBox) {
            clearCacheInternal(false, null,boundingBox, bExtendBoundingBox);
        }

        public void clearMemoryCacheByCoords(Coordinates coords, boolean bClearNeighboringTiles) {
            clearCacheInternal(false, null,coords, bClearNeighboringTiles);
        }

        public void clearMemoryCacheWhenIdle() {
            // With nothing composing, the clear runs at once; otherwise it waits for the last
            // running MemoryCacheTask.
            final boolean canClearNowPlease = rwlMem.readAction(MEMORY_WORKING::isEmpty);
            if(canClearNowPlease) clearMemoryCache();
            else clearMemoryWhenIdle.set(true);
        }
        @Override
        public boolean hasNoSource() {
            return false;
        }

        private void clearCacheInternal(boolean bClearDiskCache, Collection<String> overlayNames, Object targetRegion, boolean bExtendTargetRegion) {
            // These are done on the calling thread before the queued work, so tile serving stops
            // and tasks already running count as stale straight away.
            clearingCache = true;
            memoryVersion.incrementAndGet();
            // The clear runs later on a file-IO task that holds both write locks, so no task reads
            // or updates either side partway through.
            oT.Threading.executeOnExecutor(clsThreading.TaskType.FileIO, (BackgroundTask.Pure) () -> rwlDisk.writeAction(() -> {
                rwlMem.writeAction(() -> {

                        // Pending tasks are dropped and the working sets emptied together, so the
                        // dropped tiles can be queued again.
                        DISK_CACHE_EXECUTOR.clearPendingTasks(false);
                        DISK_WORKING.clear();
                        MEMORY_CACHE_EXECUTOR.clearPendingTasks(false);
                        MEMORY_WORKING.clear();
                        if (targetRegion == null) {
                            // Only the validity marks go; the bitmaps stay cached and are shown
                            // until they are rebuilt.
                            validMemoryTiles.clear();
                            if (bClearDiskCache) {
                                // Disk keys are overlayName/dynamicKey/tileKey, so the prefix name
                                // + "/" picks out one overlay: for the name "Weather",
                                // "Weather/3/K" is removed but "WeatherLow/3/K" stays.
                                if(overlayNames == null) dci.diskCache.purgeCache();
                                else dci.diskCache.removeIf(t -> overlayNames.stream().anyMatch(o->t.getCacheKey().startsWith(o + "/")));
                            }
                        } else {
                            List<MapTile> mapTiles;
                            // Regions span the map view's zoom range from minimum to maximum, and
                            // the extend flag is passed on unchanged.
                            if (targetRegion instanceof BoundingBox)
                                mapTiles = getMapTilesByBoundingBox((BoundingBox) targetRegion, mapView.getMinZoomLevel(), mapView.getMaxZoomLevel(), bExtendTargetRegion);
                            else
                                mapTiles = getMapTilesByCoords((Coordinates) targetRegion, mapView.getMinZoomLevel(), mapView.getMaxZoomLevel(), bExtendTargetRegion);

                            mapTiles.forEach(validMemoryTiles::remove);

                            if (bClearDiskCache) {
                                // An entry is removed only when it belongs to a named overlay (any
                                // overlay if the names are null) and ends with "/" plus one of the
                                // region's tile keys.
                                dci.diskCache.removeIf(t -> mapTiles.stream().anyMatch(mt-> (overlayNames == null || overlayNames.stream().anyMatch(o -> t.getCacheKey().startsWith(o + "/"))) && t.getCacheKey().endsWith("/" + mt.getCacheKey())));
                            }
                        }
                        clearingCache = false;
                        mapView.postInvalidate();
                    }
                );
            }));
        }
// ----------------------------------- Memory Cache -----------------------------------
        private void fireListenerForGeneratedTile() {
            // Counts are read when the UI runnable runs; a count of zero reports
            // onStoppedGeneratingNewTiles instead.
            if(listener != null)
                oT.Threading.runOnUiThread(() -> {
                    final int count = getPendingTasksCount4Listener();
                    if (count > 0) listener.onCountRemainingTilesChanged(count);
                    else listener.onStoppedGeneratingNewTiles();
                });
        }
        private int getPendingTasksCount4Listener() {
            // Example: 3 disk and 10 memory tiles pending give 13 with the opt-in and 3 without
            // it.
            return DISK_WORKING.size() + (listener.includeMemoryTiles() ? MEMORY_WORKING.size() : 0);
        }

        @Override
        public Drawable getMapTile(MapTile mapTile, boolean bAllowRemote) {

            // The map gets no tile from here until the clear ends and posts a redraw.
            if (clearingCache) return null;
            Object[] results = rwlMem.tryReadAction(() -> {
                final CacheableBitmapDrawable drawable = mTileCache.getMapTileFromMemory(mapTile);
                return new Object[] {drawable, (drawable == null || !validMemoryTiles.contains(mapTile)) && !MEMORY_WORKING.contains(mapTile)};
            });
            // A null from tryReadAction skips the tile for this pass without queueing it; a later
            // redraw asks again.
            if (results == null) {
                Log.v("Avia", "tryLock returned null");
                return null;
            }
            final CacheableBitmapDrawable drawable = (CacheableBitmapDrawable) results[0];
            final boolean needsGeneration = (boolean) results[1];

            // If the tile is cached and valid, it is returned as is. If it is cached but invalid,
            // the stale image is returned and a rebuild is queued. If it is missing and not
            // queued, null is returned and it is queued. If it is missing but already queued, only
            // its validity mark is dropped.
            if(needsGeneration){
                rwlMem.writeAction(() -> {
                    MEMORY_WORKING.add(mapTile);
                    if (listener != null && listener.includeMemoryTiles()) {
                        // The count is checked again after the delay, so no start is reported if
                        // the work has already finished.
                        oT.Threading.runOnUiThreadDelayed(() -> {
                            final int count = getPendingTasksCount4Listener();
                            if (count > 0){
                                listener.onCountRemainingTilesChanged(count);
                                listener.onStartGeneratingNewTiles();
                            }
                        }, 300);
                    }
                    MEMORY_CACHE_EXECUTOR.executeTaskNext(new MemoryCacheTask(mapTile, AggregateTilesOverlay.this.projection, memoryVersion.get()));
                });
            }else if (drawable == null){
                rwlMem.writeAction(() -> {
                    validMemoryTiles.remove(mapTile);
                });
            }
            return drawable;
        }

        private Bitmap getEmptyBitmap() {
            // Reuses a bitmap evicted from the cache when there is one, which avoids allocating
            // about 256 KiB (256*256*4 bytes) per tile.
            final Bitmap skBmp = mTileCache.getBitmapFromRemoved(TILE_SIZE, TILE_SIZE);
            if(skBmp == null)
                return Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
            return skBmp;
        }

        public void generateMemoryTile(MapTile mapTile, Projection projection, BoundingBox tileBoundingBox, Rect offsetRect, long myMemoryVersion) {
            final Bitmap bitmap = getEmptyBitmap();
            final Canvas canvas = new Canvas(bitmap);

            // Draw the tiles to the canvas
            for (AggregateOverlayItem overlayItem : overlays) {
                if(overlayItem.overlay.isOverlayVisible()) {
                    // The disk key includes the overlay's current dynamic key, so when that key
                    // changes the lookup misses and a new drawing is made.
                    if (overlayItem.useDiskCache) {
                        final DiskMapTile diskCacheMapTile = new DiskMapTile(mapTile, overlayItem.overlay.getOverlayName(), overlayItem.overlay.getDynamicCacheKey());
                        Object[] results2 = rwlDisk.readAction(() -> {
                            final CacheableBitmapDrawable drawable = dci.diskCache.getMapTileFromDisk(diskCacheMapTile);
                            return new Object[] {drawable, drawable == null && !DISK_WORKING.contains(diskCacheMapTile)};
                        });
                        Drawable drawable = (CacheableBitmapDrawable) results2[0];
                        final boolean needsGeneration = (boolean) results2[1];

                        // With fewer than 50 memory tiles pending, the missing piece is drawn
                        // inline. With 12 pending it is drawn here; with 50 it goes to a
                        // DiskCacheTask and the composite is stored without this overlay for now.
                        if (drawable == null && needsGeneration && rwlMem.readAction(()->MEMORY_WORKING.size() < MAX_MEMORY_QUEUE)) {
                            // Draw overlay and save to disk cache
                            drawable = generateDiskTile(overlayItem, diskCacheMapTile, projection, tileBoundingBox, offsetRect);
                        }

                        if (drawable != null) {
                            drawable.setBounds(0, 0, TILE_SIZE, TILE_SIZE);
                            drawable.draw(canvas);
                        } else if(needsGeneration){
                            rwlDisk.writeAction(()->{
                                DISK_WORKING.add(diskCacheMapTile);
                                if (listener != null) {
                                    oT.Threading.runOnUiThread(() -> {
                                        final int count = getPendingTasksCount4Listener();
                                        listener.onCountRemainingTilesChanged(count);
                                        listener.onStartGeneratingNewTiles();
                                    });
                                }
                                DISK_CACHE_EXECUTOR.executeTaskNext(new DiskCacheTask(overlayItem, diskCacheMapTile, mapTile, projection, tileBoundingBox, offsetRect, myMemoryVersion));
                            });
                        }
                    } else {
                        // Draw overlay to the same canvas
                        if (!overlayItem.overlay.draw(canvas, projection, tileBoundingBox, offsetRect)) {
                            // Returning here stores nothing, so the tile stays missing or invalid
                            // and a later getMapTile call queues it again.
                            return; // Overlay requested to abort drawing
                        }
                    }
                }
            }

            // Store the final bitmap in the memory cache
            rwlMem.writeAction(() -> {
                // The bitmap is cached even when it is stale; only the validity mark depends on
                // the version, so it is shown while a fresh one is composed.
                if (myMemoryVersion == memoryVersion.get()) validMemoryTiles.add(mapTile);
                mTileCache.putTileInMemoryCache(mapTile, new BitmapDrawable(context.getResources(), bitmap));
            });
        }
// ----------------------------------- Disk Cache -----------------------------------
        private Drawable generateDiskTile(AggregateOverlayItem overlayItem, DiskMapTile diskCacheMapTile, Projection projection, BoundingBox tileBoundingBox, Rect offsetRect) {
            final Bitmap bitmap = getEmptyBitmap();
            final Canvas canvas = new Canvas(bitmap);

            // A drawing counts only if the overlay is visible, draw succeeds, and the dynamic key
            // matches the tile's key both before and after drawing, so a drawing that raced a key
            // change is not saved under the old key.
            BitmapDrawable bitmapDrawable;
            // Draw the overlay to the canvas
            boolean drawn = overlayItem.overlay.getDynamicCacheKey() == diskCacheMapTile.dynamicCacheKey &&
                            overlayItem.overlay.isOverlayVisible() &&
                            overlayItem.overlay.draw(canvas, projection, tileBoundingBox, offsetRect) &&
                            overlayItem.overlay.getDynamicCacheKey() == diskCacheMapTile.dynamicCacheKey; // Still the same?
            bitmapDrawable = drawn ?  new BitmapDrawable(context.getResources(), bitmap) : null;
            final boolean drawnFinal = drawn;
            final BitmapDrawable bitmapDrawableFinal = bitmapDrawable;
            rwlDisk.writeAction(()->{
                // Store the final bitmap in the disk cache
                if(drawnFinal)
                    dci.diskCache.putTileInDiskCache(diskCacheMapTile, bitmapDrawableFinal);

                // The working entry is removed even when nothing was drawn, so a later composite
                // can queue the piece again.
                DISK_WORKING.remove(diskCacheMapTile);
            });
            return bitmapDrawable;
        }
// ----------------------------------- Tasks -----------------------------------
        private class MemoryCacheTask implements BackgroundTask.Pure {
            private final MapTile mapTile;
            private final Projection projection;
            private final BoundingBox tileBoundingBox;
            private final Rect offsetRect;
            private final long myMemoryVersion;

            public MemoryCacheTask(MapTile mapTile, Projection projection, long myMemoryVersion) {
                this.mapTile = mapTile;
                this.projection = projection;
                this.myMemoryVersion = myMemoryVersion;
                // New bounds and a new Rect are built when the task is made, so the background
                // draw uses fixed values for this tile.
                this.tileBoundingBox = new BoundingBox(mapTile.getTileLatLonBounds().getLatNorth(), mapTile.getTileLatLonBounds().getLatSouth(), mapTile.getTileLatLonBounds().getLonWest(), mapTile.getTileLatLonBounds().getLonEast());
                final Rect tileRect = mapTile.getTileRect();
                this.offsetRect = new Rect(tileRect.left, tileRect.top, tileRect.right, tileRect.bottom);
            }
            @Override
            public void doInBackground() {
                generateMemoryTile(mapTile, projection, tileBoundingBox, offsetRect, myMemoryVersion);
                rwlMem.writeAction(()->{
                    MEMORY_WORKING.remove(mapTile);
                });
                // In the deferred-clear branch no invalidate is posted here, because
                // clearCacheInternal posts one when it finishes.
                if(clearMemoryWhenIdle.get() && rwlMem.readAction(MEMORY_WORKING::isEmpty)){
                    clearMemoryCache();
                    clearMemoryWhenIdle.set(false);
                }
                else {
                    mapView.postInvalidate();
                }
                fireListenerForGeneratedTile();
            }
        }

        private class DiskCacheTask implements BackgroundTask.Pure {
            private final AggregateOverlayItem overlayItem;
            private final DiskMapTile diskCacheMapTile;
            private final MapTile memoryMapTile;
            private final Projection projection;
            private final BoundingBox tileBoundingBox;
            private final Rect offsetRect;
            private final long myMemoryVersion;

            public DiskCacheTask(AggregateOverlayItem overlayItem, DiskMapTile diskCacheMapTile, MapTile memoryMapTile, Projection projection, BoundingBox tileBoundingBox, Rect offsetRect, long myMemoryVersion) {
                this.overlayItem = overlayItem;
                this.diskCacheMapTile = diskCacheMapTile;
                this.memoryMapTile = memoryMapTile;
                this.projection = projection;
                this.tileBoundingBox = tileBoundingBox;
                this.offsetRect = offsetRect;
                this.myMemoryVersion = myMemoryVersion;
            }
            @Override
            public void doInBackground() {
                final Drawable drawable = generateDiskTile(overlayItem, diskCacheMapTile, projection, tileBoundingBox, offsetRect);
                if (drawable != null ){
                    // The composite is rebuilt only if a memory tile exists; the rebuild now finds
                    // the saved piece on disk. Otherwise the next getMapTile composes the tile
                    // from scratch.
                    if(rwlMem.readAction(() -> mTileCache.containsTileInMemoryCache(memoryMapTile))){
                        generateMemoryTile(memoryMapTile, projection, tileBoundingBox, offsetRect, myMemoryVersion);
                        mapView.postInvalidate();
                    }
                }
                else{
                    // Marking the tile invalid makes the next request rebuild it and try the piece
                    // again.
                    rwlMem.writeAction(() -> {
                        validMemoryTiles.remove(memoryMapTile);
                    });
                    mapView.postInvalidate();
                }
                fireListenerForGeneratedTile();
            }
        }
// ----------------------------------- Aux classes -----------------------------------
        private class DiskMapTile extends MapTile {
            private final int dynamicCacheKey;
            public DiskMapTile(MapTile baseMapTile, String overlayName, int dynamicCacheKey) {
                // For example, overlay Weather with dynamic key 3 and tile key K gives
                // "Weather/3/K". The prefix and suffix matches in clearCacheInternal rely on this
                // layout.
                super(baseMapTile, overlayName + "/" + dynamicCacheKey + "/" + baseMapTile.getCacheKey());
                this.dynamicCacheKey = dynamicCacheKey;
            }
        }
    }
}

/*
 * Supplies map tile drawables by combining a list of tile sources with an optional fallback source
 * that all share one tile size. setTileSources validates the sources and builds per-zoom layer
 * infos on background threads, drawing on a metadata cache. Once these are ready it publishes a
 * TilesMap that picks, for each tile, which source serves it. getMapTile returns cached drawables
 * and otherwise queues generation on TileGenerator, moving network-bound sources to
 * NetworkTileGenerator. finalizeTileGenerator caches the result and records failures. Shared state
 * is guarded by the instance lock, and a generation counter keeps results from an older source or
 * network state from marking tiles unavailable.
 */
package co.melvetro.mapboxsdk.tileprovider.remy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import co.melvetro.mapboxsdk.tileprovider.MapTile;
import co.melvetro.mapboxsdk.tileprovider.MapTileLayerBase;
import com.mapbox.mapboxsdk.util.BitmapUtils;
import co.melvetro.mapboxsdk.util.NightTheme;
import co.melvetro.mapboxsdk.views.util.ProjectionLight;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.ITaskExecutor;
import co.melvetro.ot.threading.ParallelTaskExecutor;
import co.melvetro.ot.threading.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class MultiTileProvider extends MapTileLayerBase {

    public interface OnTileSourcesChangedListener{
        void onTileSourcesChanged();
    }

    /**
     * Set by close and checked by background tasks and updateLimits so they stop doing work once
     * the provider is closed.
     */
    private volatile boolean disposing = false;
    /**
     * Replaced as a whole by setTileSources; every entry has the same tile size as the fallback
     * source.
     */
    private List<TileSource> tileSources = new ArrayList<>();
    private TileSource fallbackTileSource = null;
    private volatile int tileSize = 256;
    private volatile int minZoom = 0;
    private volatile int maxZoom = 22;
    private BoundingBox boundingBox = null;

    /**
     * Rectangles of available tiles per source and zoom, keyed by sourceIdentifier; kept across
     * setTileSources so sources that stay in the list are not scanned again.
     */
    private List<TilesMap.LayerInfo> layerInfos = new ArrayList<>();
    /**
     * Null while a new source list is being prepared; getMapTile serves nothing then unless a
     * fallback is set.
     */
    private TilesMap tilesMap = null;
    private HashMap<String, TileSource> tileSourcesMap = null;
    /**
     * Raised whenever sources, the fallback or network state change; a tile task captures it when
     * it starts, so a failure is only recorded if conditions are still the same.
     */
    private volatile int tileSourcesGeneration = 0;
    /**
     * True from setTileSources until its layer infos are published; getMapTile returns null for
     * uncached tiles meanwhile.
     */
    private volatile boolean initializingTileSources = false;

    /**
     * Tiles queued or being generated, so the same tile is not queued twice.
     */
    private final HashSet<MapTile> workingTiles = new HashSet<>();
    /**
     * Tiles whose generation produced no bitmap; they are not requested again until this set is
     * cleared.
     */
    private final HashSet<MapTile> unavailableTiles = new HashSet<>();

    private final ITaskExecutor DirectoryScannerExecutor;
    private final ParallelTaskExecutor LayerInfoGenerator;
    private final ParallelTaskExecutor TileGenerator;
    private final ParallelTaskExecutor NetworkTileGenerator;
    private final OnTileSourcesChangedListener onTileSourcesChangedListener;

    private class NetworkCallback extends ConnectivityManager.NetworkCallback{
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Only on a switch from offline to online: tiles that failed offline are made eligible
            // again, while tiles in progress are left to finish.
            if(!hasNetwork) {
                synchronized (MultiTileProvider.this){
                    unavailableTiles.clear();
                    tileSourcesGeneration++;
                }
            }
            hasNetwork = true;
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // On losing the network, queued work and the working set are dropped too, so tiles
            // that needed the network are requested again later.
            if(hasNetwork) {
                synchronized (MultiTileProvider.this){
                    workingTiles.clear();
                    unavailableTiles.clear();
                    tileSourcesGeneration++;
                    TileGenerator.clearPendingTasks(false);
                    NetworkTileGenerator.clearPendingTasks(false);
                }
            }
            hasNetwork = false;
        }
    }
    private final NetworkCallback networkCallback = new NetworkCallback();
    /**
     * Starts from the device check in the constructor and is then kept up to date by
     * networkCallback.
     */
    private volatile boolean hasNetwork;

   public MultiTileProvider(final Context context, final OnMapViewUpdateRequiredListener onMapViewUpdateRequiredListener, final OnTileSourcesChangedListener onTileSourcesChangedListener) {
       super(context, onMapViewUpdateRequiredListener);
       // Built for the initial 256-pixel size and rebuilt when sources with another tile size are
       // set.
       projection = new ProjectionLight(tileSize);
       this.onTileSourcesChangedListener = onTileSourcesChangedListener;
       // At least 8 threads per pool, more on devices with more cores: 4 cores give 8 and 12 cores
       // give 12.
       final int maxThreads = Math.max(8, Runtime.getRuntime().availableProcessors());
       DirectoryScannerExecutor = new TaskExecutor("MultiTileProvider Directory Scanner");
       LayerInfoGenerator = new ParallelTaskExecutor("MultiTileProvider LayerInfo Generator", maxThreads);
       TileGenerator = new ParallelTaskExecutor("MultiTileProvider Tile Generator", maxThreads);
       NetworkTileGenerator = new ParallelTaskExecutor("MultiTileProvider Network Tile Generator", maxThreads);
       hasNetwork = oT.Device.isNetworkAvailable(this.context);
       final ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
       connectivityManager.registerDefaultNetworkCallback(networkCallback);
   }

    /**
     * Closes the fallback and every source and unregisters the network callback; tasks already
     * running see disposing and stop publishing.
     */
    public synchronized void close() {
        disposing = true;
        if(fallbackTileSource != null) {
            fallbackTileSource.close();
            fallbackTileSource = null;
        }
        for(TileSource tileSource : tileSources)
            tileSource.close();
        tileSources.clear();
        tilesMap = null;
        tileSourcesMap = null;
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    public float getMinimumZoomLevel() {
        return minZoom;
    }

    public float getMaximumZoomLevel() {
        return maxZoom;
    }

    public int getTileSizePixels() {
        return tileSize;
    }

    public synchronized BoundingBox getBoundingBox() {
       return boundingBox;
    }

    public synchronized boolean hasNoSource(){
       return tilesMap == null && fallbackTileSource == null;
    }

    /**
     * A null fallback just removes it and leaves the tile size unchanged. Checking the first
     * source is enough because setTileSources makes all sources share one size. Clearing tile
     * state and raising the generation lets tiles that were unavailable be retried with the new
     * fallback.
     */
    public synchronized void setFallbackTileSource(TileSource fallbackTileSource){
        this.fallbackTileSource = fallbackTileSource;
        if(fallbackTileSource != null) {
            final int newTileSize = fallbackTileSource.getTileSizePixels();
            if (!tileSources.isEmpty() && newTileSize != tileSources.get(0).getTileSizePixels())
                throw new RuntimeException("TileSources use different tile size ("+tileSources.get(0).getTileSizePixels()+") than fallback tilesource (" + newTileSize + ").");
            if (newTileSize != projection.getTileSize())
                projection = new ProjectionLight(newTileSize);
            tileSize = newTileSize;
        }
        workingTiles.clear();
        unavailableTiles.clear();
        tileSourcesGeneration++;
        updateLimits();
    }

    public synchronized void setSingleTileSource(TileSource tileSource) {
        setTileSources(oT.singletonArrayList(tileSource));
    }

    /**
     * A null list counts as empty and an empty list uses 256-pixel tiles. A RuntimeException is
     * thrown if any size differs from the first source or from the fallback.
     */
    public synchronized void setTileSources(List<TileSource> newTileSources){
       initializingTileSources = true;
       if(newTileSources == null)
           newTileSources = new ArrayList<>(0);
        final int newTileSize = newTileSources.isEmpty() ? 256 : newTileSources.get(0).getTileSizePixels();
        if(fallbackTileSource != null && newTileSize != fallbackTileSource.getTileSizePixels())
                throw new RuntimeException("TileSources use different tile size ("+newTileSize+") than fallback tilesource (" + fallbackTileSource.getTileSizePixels() + ").");
        for(TileSource ts : newTileSources)
            if(ts.getTileSizePixels() != newTileSize)
                throw new RuntimeException("All TileSources must use the same tile size. Expected "+ newTileSize+ ", but got " + ts.getTileSizePixels() +".");
        if(newTileSize != projection.getTileSize())
            projection = new ProjectionLight(newTileSize);
        this.tileSize = newTileSize;
        // Sources that are dropped are closed and lose their layer infos; sources that stay keep
        // theirs, so only newly added sources get a background task.
        for(TileSource existingSource: tileSources){
            if(!newTileSources.contains(existingSource)) {
                layerInfos.removeIf((i)-> i.sourceIdentifier.equals(existingSource.getIdentifier()));
                existingSource.close();
            }
        }
        tileSources = newTileSources;
        // Clearing the map, together with initializingTileSources, stops tile requests from using
        // stale lookups until the new map is published.
        tilesMap = null;
        tileSourcesMap = null;
        TileGenerator.clearPendingTasks(false);
        NetworkTileGenerator.clearPendingTasks(false);
       // Background tasks add to this copy in parallel, so they synchronize on it.
       final List<TilesMap.LayerInfo> newLayerInfos = new ArrayList<>(layerInfos);
       final List<BackgroundTask.Pure> backgroundTasks = newTileSources
               .stream()
               .filter((s)-> newLayerInfos.stream().noneMatch((l) -> l.sourceIdentifier.equals(s.getIdentifier())))
               .map(n->(BackgroundTask.Pure)()->{
                    if(disposing)
                        return;
                   final TileSourcesMetaCache metaCache = TileSourcesMetaCache.getInstance();
                   // The metadata is computed only when the cache has none and the source is open.
                   // For example, zooms 3 to 5 give up to three layer infos, one for each zoom
                   // with non-null limits.
                   TileSourcesMetaCache.MetaData metaData = metaCache.get(context, n);
                   if(metaData == null && !n.isClosed()){
                       final int minZoom = n.getMinimumZoomLevel();
                       final int maxZoom = n.getMaximumZoomLevel();
                       final List<TilesMap.LayerInfo> temp = new ArrayList<>();
                       for(int l = minZoom; l <= maxZoom; l++){
                           final Rect limits = n.getLimits(l);
                           if(limits == null)
                               oT.Logging.log(android.util.Log.DEBUG, "LayerLimits are null for zoom " + l + " in " + n.getIdentifier() + ".");
                           else
                               temp.add(new TilesMap.LayerInfo(n.getIdentifier(), l, limits));
                       }
                       metaData = new TileSourcesMetaCache.MetaData(minZoom, maxZoom, n.getBoundingBox(), temp);
                       metaCache.put(context, n, metaData);
                   }
                   if(metaData != null && metaData.isValid()) {
                       synchronized (newLayerInfos) {
                           newLayerInfos.addAll(metaData.layerInfos);
                       }
                   }}
               ).collect(Collectors.toList());
        final List<TileSource> finalNewTileSources = newTileSources;
       // The completion lambda builds the lookup structures outside the lock; when identifiers
       // repeat, the later source wins in the map.
       LayerInfoGenerator.executeTasks(backgroundTasks, ()-> {
           final TilesMap newTilesMap = new TilesMap(newLayerInfos);
           final HashMap<String, TileSource>  newTileSourcesMap = new HashMap<>(finalNewTileSources.size());
           for(TileSource tileSource: finalNewTileSources)
               newTileSourcesMap.put(tileSource.getIdentifier(), tileSource);
            // Called before taking the lock here because it takes its own lock and reads the
            // metadata cache filled by the tasks.
            updateLimits();
           synchronized (this){
               // If the provider was closed while layer infos were being built, the results are
               // dropped.
               if(disposing) return;
               layerInfos = newLayerInfos;
               tilesMap = newTilesMap;
               tileSourcesMap = newTileSourcesMap;
               workingTiles.clear();
               unavailableTiles.clear();
               tileSourcesGeneration++;
               initializingTileSources = false;
               TileGenerator.clearPendingTasks(false);
               NetworkTileGenerator.clearPendingTasks(false);
               // Purges cached tiles so drawables from the previous source list are not shown.
               mTileCache.purgeMemoryCache();
           }
           // Invoked outside the lock so listeners can call back into the provider.
           if(onTileSourcesChangedListener != null)
               onTileSourcesChangedListener.onTileSourcesChanged();
        });
    }

    /**
     * Reuses any current source whose identifier equals a .mbtiles file name, keeping its open
     * archive and layer infos, and creates an MbTilesSource for each other file. Sources whose
     * files are gone are closed by setTileSources. If listFiles returns null, the empty list
     * removes all sources.
     */
    public void scanDirectoryForMbTiles(final File directory) {
       DirectoryScannerExecutor.executeTask((BackgroundTask.Pure) ()->{
           final File[] files = directory.listFiles((parent, name) -> name.endsWith(".mbtiles"));
           final List<TileSource> tileSources = new ArrayList<>();
           if(files != null) {
               synchronized (this) {
                   for (final File f : files)
                       this.tileSources
                               .stream()
                               .filter(p->p.getIdentifier().equals(f.getName()))
                               .findAny()
                               .ifPresent(tileSources::add);
               }
               for (final File file : files)
                   if (tileSources.stream().noneMatch(p -> p.getIdentifier().equals(file.getName())))
                       tileSources.add(new MbTilesSource(file));
           }
           setTileSources(tileSources);
       });
    }

    /**
     * Combines the zoom ranges and bounding boxes of all open sources and the fallback, preferring
     * cached metadata. For example, zoom 5..12 plus a fallback at 0..18 covering the world gives
     * 0..18 and the world. Results are clamped to zoom 0..22 and to valid latitude and longitude.
     */
    private void updateLimits(){
       final TileSourcesMetaCache metaCache = TileSourcesMetaCache.getInstance();
       synchronized (this){
           if(disposing) return;
           // With no open sources these extremes are replaced below, giving zoom 0..22 and the
           // whole world.
           int minZoom = Integer.MAX_VALUE;
           int maxZoom = Integer.MIN_VALUE;
           double minLon = Double.MAX_VALUE;
           double maxLon = -Double.MAX_VALUE;
           double minLat = Double.MAX_VALUE;
           double maxLat = -Double.MAX_VALUE;
           // The fallback may be null; the null check below skips it.
           for(final TileSource s: Stream.concat(tileSources.stream(), Stream.of(fallbackTileSource)).collect(Collectors.toList())){
               if(s != null && !s.isClosed()) {
                   final TileSourcesMetaCache.MetaData metaData = metaCache.get(context, s);
                   minZoom = Math.min(minZoom, (metaData != null) ? metaData.minZoom : s.getMinimumZoomLevel());
                   maxZoom = Math.max(maxZoom, (metaData != null) ? metaData.maxZoom : s.getMaximumZoomLevel());
                   final BoundingBox b = (metaData != null) ? metaData.boundingBox : s.getBoundingBox();
                   minLon = Math.min(minLon, b.getLonWest());
                   maxLon = Math.max(maxLon, b.getLonEast());
                   minLat = Math.min(minLat, b.getLatSouth());
                   maxLat = Math.max(maxLat, b.getLatNorth());
               }
           }
           if(minZoom == Integer.MAX_VALUE){
               minZoom = 0;
               maxZoom = 22;
               minLon = -180.0;
               maxLon = 180.0;
               minLat = -90.0;
               maxLat = 90.0;
           }
           this.minZoom = oT.Geometry.limit(minZoom, 0, 22);
           this.maxZoom = oT.Geometry.limit(maxZoom, 0, 22);
           this.boundingBox =  new BoundingBox(
                   oT.Geometry.limit(maxLat, -90.0, 90.0),
                   oT.Geometry.limit(maxLon, -180.0, 180.0),
                   oT.Geometry.limit(minLat, -90.0, 90.0),
                   oT.Geometry.limit(minLon, -180.0, 180.0));
       }
       metaCache.trimMemory();
    }

    /**
     * A valid, unexpired cached drawable is returned and marked in use. Otherwise generation is
     * queued only when fillWithImperfect is set and the tile is neither in progress nor known
     * unavailable. In that case the cached drawable is returned as a placeholder, even if it is
     * expired or null.
     */
    public synchronized Drawable getMapTile(final MapTile tile, final boolean fillWithImperfect) {
       if(disposing) return null;
        final CacheableBitmapDrawable cachedDrawable = mTileCache.getMapTileFromMemory(tile);
        if(cachedDrawable != null && cachedDrawable.isBitmapValid() && !BitmapUtils.isCacheDrawableExpired(cachedDrawable)) {
            cachedDrawable.setBeingUsed(true);
            return cachedDrawable;
        }
        else if(initializingTileSources || (tilesMap == null && fallbackTileSource == null))
            return null;
        else if (fillWithImperfect && !workingTiles.contains(tile) && !unavailableTiles.contains(tile)){
            workingTiles.add(tile);
            TileGenerator.executeTaskNext((BackgroundTask.Pure) ()-> {
                 // Captured when the task runs, not when it is queued, so changes made while it
                 // waited are not detected.
                 final int currentTileSourceGeneration = this.tileSourcesGeneration;
                 boolean finalizeGenerator = true;
                 boolean fromNightCache = false;
                boolean isInNightMode = oT.Device.isUiNightMode(context);
                Bitmap bmp = null;
                // In night mode an already themed bitmap is reused, and fromNightCache stops the
                // theme from being applied a second time.
                if(isInNightMode){
                    final NightTheme nightTheme = NightTheme.getInstance(context);
                    bmp = nightTheme.getFromCache(tile);
                    fromNightCache = bmp != null;
                }
                if (bmp == null) {
                    TileSource tileSource = null;
                    synchronized (this) {
                        // Uses the source that the map assigns to this tile if it is open and
                        // usable with the current network state; otherwise the fallback is used
                        // under the same network rule.
                        if (tilesMap != null && tileSourcesMap != null) {
                            final String sourceIdentifier = tilesMap.GetSourceIdentifierForTile(tile);
                            if (sourceIdentifier != null) {
                                final TileSource val = tileSourcesMap.getOrDefault(sourceIdentifier, null);
                                if (val != null && !val.isClosed() && (hasNetwork || val.requiresNetwork() != TileSource.NetworkRequirements.Always))
                                    tileSource = val;
                            }
                        }
                        if (tileSource == null && fallbackTileSource != null && (hasNetwork || fallbackTileSource.requiresNetwork() != TileSource.NetworkRequirements.Always))
                            tileSource = fallbackTileSource;
                    }
                    if (tileSource != null && !tileSource.isClosed()) {
                        // Sources that never need the network, or need it only maybe while
                        // offline, decode on this thread. All others go to NetworkTileGenerator so
                        // network waits do not hold up file-backed tiles, and that task finalizes
                        // the tile instead of this one.
                        if ((tileSource.requiresNetwork() == TileSource.NetworkRequirements.Never) || (tileSource.requiresNetwork() == TileSource.NetworkRequirements.Maybe && !hasNetwork))
                            bmp = tileSource.getBitmapForTile(context, tile, false, mTileCache.getBitmapFromRemoved(tileSize, tileSize));
                        else {
                            finalizeGenerator = false;
                            final TileSource finalTileSource = tileSource;
                            final boolean finalIsInNightMode = isInNightMode;
                            NetworkTileGenerator.executeTaskNext((BackgroundTask.Pure) () -> {
                                // hasNetwork is read again when the network task runs, since it
                                // may have changed while the task waited.
                                final Bitmap bitmap = finalTileSource.getBitmapForTile(context, tile, hasNetwork, mTileCache.getBitmapFromRemoved(tileSize, tileSize));
                                finalizeTileGenerator(bitmap, finalIsInNightMode, false, tile, currentTileSourceGeneration);
                            });
                        }
                    }
                }
                if(finalizeGenerator)
                    finalizeTileGenerator(bmp,isInNightMode, fromNightCache, tile, currentTileSourceGeneration);
            });
            return cachedDrawable;
        }
        return fillWithImperfect? cachedDrawable: null;
    }

    /**
     * The night theme is applied only to bitmaps not taken from the night cache. A null result
     * marks the tile unavailable only if the generation is unchanged: a task that captured 4 while
     * a network change raised it to 5 records nothing, so the tile is retried. The map view is
     * asked to redraw only after a successful tile.
     */
    private void finalizeTileGenerator(Bitmap bitmap, boolean isInNightMode, boolean fromNightCache, final MapTile tile, final int currentTileSourceGeneration){
        if(bitmap != null) {
            if(isInNightMode && !fromNightCache) {
                final NightTheme nightTheme = NightTheme.getInstance(context);
                bitmap = nightTheme.apply(context, tile, bitmap);
            }
            mTileCache.putTileInMemoryCache(tile, bitmap);
        }
        synchronized (this){
            workingTiles.remove(tile);
            if(bitmap == null && currentTileSourceGeneration == tileSourcesGeneration)
                unavailableTiles.add(tile);
        }
        if(bitmap != null && onMapViewUpdateRequiredListener != null)
            onMapViewUpdateRequiredListener.onMapViewUpdateRequired();
    }

    public void detach() {
    }

}

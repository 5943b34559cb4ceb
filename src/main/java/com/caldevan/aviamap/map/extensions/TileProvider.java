package com.caldevan.aviamap.map.extensions;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import co.melvetro.mapboxsdk.tileprovider.MapTile;
import co.melvetro.mapboxsdk.tileprovider.MapTileLayerBase;
import com.mapbox.mapboxsdk.tileprovider.tilesource.ITileLayer;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.mapboxsdk.views.util.Projection;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import com.caldevan.aviamap.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Custom tile provider extension to mapbox that generates the tile bitmaps from a TileSource
 **/
public class TileProvider extends MapTileLayerBase {

    /**
     * Defines the way new tiles are generated
     * <p/>
     * "withDiskCache" : tiles are looked up in the disk cache first, missing ones are generated in a background thread
     * "memoryCacheBgThread" : new tiles are generated only into memory, in a background thread
     * "memoryCacheOnUIThread" : new tiles are generated only into memory, directly on the thread requesting the tile
     */
    public enum eModes {
        withDiskCache,
        memoryCacheBgThread,
        memoryCacheOnUIThread

    }
    public MapView mapView;
    private final TileSource source;
    private final eModes mode;

    /**
    Provider listener , get notified of various state of the process
     */
    private final TileProviderListener listener;


    /**
     * Allows an outside class (typically a MapView) to get notified of various stages/progress of the tile generation
     */
    public interface TileProviderListener {

        /**
         * Fired when the new tiles start being generated into memory
         */
        void onStartGeneratingNewTiles();

        /**
         * Fired when all new tiles have been generated into memory
         */
        void onStoppedGeneratingNewTiles();

        /**
         * Fired when the number of remaining tile changes
         * mode: all
         *
         * @param cntRemainingTiles Number of tiles remaining to process
         */
        void onCountRemainingTilesChanged(int cntRemainingTiles);
    }



    /**
     * Both queues are synchronized lists read and changed from the UI thread and the worker threads.
     * Index 0 is always the next tile processed.
     */
    private final List<clsTileProjectionWrapper> mWorking_NewTiles = Collections.synchronizedList(new ArrayList<clsTileProjectionWrapper>());
    private final List<clsTileProjectionWrapper> mWorking_DiskCache = Collections.synchronizedList(new ArrayList<clsTileProjectionWrapper>());


    public TileProvider(final Context context, final ITileLayer pTileSource, MapView mMapView, eModes mode, TileProviderListener listener) {
        super(context, pTileSource);
        source = (TileSource) pTileSource;
        mapView = mMapView;

        this.listener = listener;
        this.mode = mode;

        // The cache key must be set before any tile lookup, because cached tiles are stored under
        // this key.
        setCacheKey(source.getCacheKey());//always set cache key

        // Only withDiskCache turns the disk cache on. This makes the disk worker thread below
        // start only in that mode.
        if (mode == eModes.withDiskCache)
            mTileCache.setDiskCacheEnabled(true);


        //task to check disk cache
        Runnable oRunnable_CheckDiskCache = new Runnable() {
            public void run() {
                do {
                    try {

                        // Tiles stay queued until the disk cache reports it is available, so
                        // lookups made before it is ready are kept, not dropped.
                        if (!mWorking_DiskCache.isEmpty() && mTileCache.isDiskCacheAvailable()) {

                            clsTileProjectionWrapper diskTile = mWorking_DiskCache.get(0);
                            if (diskTile != null) {
                                MapTile tile = diskTile.mapTile;

                                CacheableBitmapDrawable drawable = mTileCache.getMapTileFromDisk(tile);

                                // A disk miss moves the tile to the generation queue. It is added
                                // there before it is removed here, so checkForWorkingTile finds it
                                // in at least one queue at every moment.
                                if (drawable == null) {//tile isnt cached, put it in generation queue
                                    mWorking_NewTiles.add(diskTile);
                                    mWorking_DiskCache.remove(diskTile);

                                    if (listener != null) {
                                        oT.Threading.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onCountRemainingTilesChanged(mWorking_NewTiles.size());
                                                listener.onStartGeneratingNewTiles();


                                            }
                                        });

                                    }
                                }
                                else {//tile was read from disk, remove from queue
                                    // A disk hit needs a redraw so getMapTile is called again and
                                    // can now return the tile.
                                    mWorking_DiskCache.remove(diskTile);
                                    mapView.postInvalidate();//refresh map
                                }

                            }
                            else mWorking_DiskCache.remove(diskTile);

                            //go on with the next tile without waiting
                            continue;
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception skips the sleep. A tile that keeps failing is therefore
                        // retried at once, in a tight loop.
                        continue;
                    }




                    //wait before going again
                    try {
                        Thread.sleep(sleepInterval);
                    } catch (Exception e) {

                    }
                } while (bDoWork);
            }
        };



        //task to generate tiles
        Runnable oRunnable_GenerateTile = new Runnable() {
            public void run() {
                do {
                    try {

                        if (!mWorking_NewTiles.isEmpty()) {
                           clsTileProjectionWrapper newTile = mWorking_NewTiles.get(0);
                           if (newTile != null) {


                               // The tile is removed only after generation succeeds. If generation
                               // throws, the tile stays at the head of the queue and is tried
                               // again.
                               generateNewTile(newTile);
                               mWorking_NewTiles.remove(newTile);
                               mapView.postInvalidate();//refresh map

                           }
                           else mWorking_NewTiles.remove(newTile);

                            // Runs after removal, so the listener sees the new remaining count and
                            // gets the stop event once the queue is empty.
                            fireListenerForGeneratedTile();

                            //go on with the next tile without waiting
                            continue;
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }




                    //wait before going again
                    try {
                        Thread.sleep(sleepInterval);
                    } catch (Exception e) {

                    }
                } while (bDoWork);
            }
        };

        // In memoryCacheOnUIThread mode no generation thread runs; getMapTile generates tiles
        // itself instead.
        if (mode != eModes.memoryCacheOnUIThread)
            new Thread(oRunnable_GenerateTile).start();

        if (mTileCache.isDiskCacheEnabled())
            new Thread(oRunnable_CheckDiskCache).start();
    }



    /* Generate a new tile
    * This method AUTOMATICALLY PUTS the resulting drawable in the cache
     */
    private void generateNewTile(final clsTileProjectionWrapper newTileInfo) {


        Drawable tileBitmap = source.getDrawableFromTile(
                newTileInfo.projection,
                newTileInfo.TileInfo.TileBoundingBox,
                newTileInfo.TileInfo.offsetRect);

        // getDrawableFromTile returns null when drawing fails; nothing is cached then.
        if (tileBitmap == null)
            return;
        Drawable drawable = tileBitmap.getCurrent();


        putTileIntoCache(newTileInfo.mapTile, drawable);
    }


    /**
     * Fires listener for generated tile(s) or stop
     *
     */
    private void fireListenerForGeneratedTile() {

        if (listener != null) {
            oT.Threading.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The size is read when the UI thread runs this, which can differ from the
                    // size at the time it was posted.
                    if (mWorking_NewTiles.size() > 0) {

                        listener.onCountRemainingTilesChanged(mWorking_NewTiles.size());
                    }
                    else {
                        listener.onStoppedGeneratingNewTiles();

                    }


                }
            });

        }
    }





    static private class    clsTileInfo
    {
        public co.melvetro.ot.geospatial.BoundingBox TileBoundingBox;
        public Rect offsetRect;



        /**
         * Copies the tile rect so later changes to the MapTile's rect do not reach the queued job.
         */
        public clsTileInfo(final MapTile mapTile)
        {
            TileBoundingBox= Tools.MapBoxBoundingBox2BoundingBox(mapTile.getTileLatLonBounds());
            Rect r=mapTile.getTileRect();
            this.offsetRect=new Rect(r.left,r.top,r.right,r.bottom);
        }
    }

    /**
     * Contains the MapTile to process combined to the corresponding Projection object and some additional MapTile/Projection related data
     */
    static private class clsTileProjectionWrapper {
        public final MapTile mapTile;
        public final clsTileInfo TileInfo;

        public final Projection projection;

        /**
         * Stores the projection current at enqueue time; a tile is drawn with that projection even
         * if the map has moved since.
         */
        clsTileProjectionWrapper(final MapTile mMapTile, final Projection mProjection) {
            mapTile = mMapTile;

            TileInfo=new clsTileInfo(mapTile);
           projection = mProjection;
        }
    }

    private long sleepInterval = 500L; //#ms to wait between tile processing

    private boolean  bDoWork=true;//set this to false to stop processing the working queue (useful when closing)


    /**
     * Determines if the "new tiles generation" process will use high-cpu performance
     *
     * @param bHighPerformance
     */
    public void setHighPerformanceEnabled(boolean bHighPerformance)
    {
        // Takes effect at the next sleep of each worker. clearCache's wait loop uses the same
        // interval.
        if (bHighPerformance) sleepInterval=10;//fast thread
        else sleepInterval=500;//slow thread
    }



/**
 * This method purges the entire tile cache (memory + disk)
 *
 */
	@Override
	public void clearCache() {

        // A disk purge waits in a background thread until the disk cache is available, so the
        // caller is never blocked.
        if (mTileCache.isDiskCacheEnabled())
        {

            //Do it in another thread
            Runnable oRunnable_PurgeCache = new Runnable() {
                public void run() {
                    try {
                        while (!mTileCache.isDiskCacheAvailable()) {//wait for the disk cache to be ready
                            Thread.sleep(sleepInterval);
                        }

                        mTileCache.purgeCache();
                        mWorking_DiskCache.clear();
                        mWorking_NewTiles.clear();

                        // Runs on the purge thread, not the UI thread.
                        mapView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            new Thread(oRunnable_PurgeCache).start();
        }
        else
        {
            mTileCache.purgeMemoryCache();
            mWorking_NewTiles.clear();

            mapView.invalidate();
        }

	}



    /** Removes the tiles in memory that intersect the given bounding box : the ones in the disk cache are left there
     *
     */
    public void clearMemoryCacheByBoundingBox(final co.melvetro.ot.geospatial.BoundingBox boundingBox, boolean bExtendBoundingBox)
    {
        // The minimum zoom is rounded, but the loop runs while zoomLevel is at most the maximum
        // zoom as a float. For example, min 2.6 and max 5.5 give levels 3, 4 and 5.
        for (int zoomLevel = Math.round(mapView.getMinZoomLevel()); zoomLevel <= mapView.getMaxZoomLevel(); zoomLevel++)
        {
            removeBoundingBoxFromMemory(boundingBox, zoomLevel, bExtendBoundingBox);
        }

        // Only the generation queue is cleared; tiles still waiting for the disk lookup stay
        // queued.
        mWorking_NewTiles.clear();
        mapView.invalidate();
    }


	/**
     * This method is called whenever we need a new Tile
     * 
     * First we check if the tile is in memory
     * if not, if the disk cache is enabled, we queue the tile to be checked on disk in a separate thread
     * if not, we put the tile in the tile generation queue, and return null
     *
     */
	@Override
	public Drawable getMapTile(final MapTile mapTile,boolean allowDownload) {


        CacheableBitmapDrawable foundTile = mTileCache.getMapTileFromMemory(mapTile);


        if (foundTile == null) {//this tile is not in memory cache

            // Generates the tile synchronously and reads it back from memory, so this mode can
            // return the tile on the first call.
            if (mode == eModes.memoryCacheOnUIThread)//generate it right now, on the calling thread
            {
                clsTileProjectionWrapper newTileInfo=new clsTileProjectionWrapper(mapTile, mapView.getProjection());

                generateNewTile(newTileInfo);
                fireListenerForGeneratedTile();
                foundTile = mTileCache.getMapTileFromMemory(mapTile);
            }
            else {

                // have a look if this tile is not already in the generation queue
                boolean bWorkingTileFound = checkForWorkingTile(mapTile);
                // Skips tiles already queued, so repeated redraws do not queue the same tile
                // twice.
                if (bWorkingTileFound) {//this tile is already in the working queue : do nothing
                }
                else//put in the working queue
                {
                    clsTileProjectionWrapper newTileInfo=new clsTileProjectionWrapper(mapTile, mapView.getProjection());
                    if (mTileCache.isDiskCacheEnabled())//check on the disk
                    {
                        mWorking_DiskCache.add(newTileInfo);
                    }
                    else
                        mWorking_NewTiles.add(newTileInfo);//process it directly
                }
            }
        }



        // Returns null for any tile still queued; the map shows it after the worker's
        // postInvalidate.
        return foundTile;
    }
	
	//Stops the worker threads
	 @Override
	 public void detach() {

         
         // Only signals the worker loops to stop; the queues are not cleared.
         bDoWork=false;
    }



/**
 * Check if a given maptile is in one of the working queues
 *
 */

private boolean checkForWorkingTile(final MapTile mapTile) {


    // A null tile is never reported as queued.
    if (mapTile != null)
    try {
        if (mTileCache.isDiskCacheEnabled())
            if(mWorking_DiskCache.size() > 0)
            {

                for (int i=0; i < mWorking_DiskCache.size(); i++) {
                    if (mWorking_DiskCache.get(i).mapTile.equals(mapTile))
                        return true;
                }
            }

        if(mWorking_NewTiles.size() > 0)
        for (int j=0; j < mWorking_NewTiles.size(); j++) {
            if (mWorking_NewTiles.get(j).mapTile.equals(mapTile))
                return true;
        }

        }
    catch (Exception e) {}//just in case

    return false;
}


}

/*
 * Keeps a registry of installed gridded elevation tiles, answers point, circle and polygon
 * elevation queries, and builds terrain outline polygons per tile and altitude level. Queries go
 * through lruValues, which opens tiles through lruGDF and aggregates the grid samples it reads.
 * Polygon requests go through lruPolygons, whose create step first tries the remote cache, then
 * generates locally from the tile padded with its neighbors, and pushes the result back. The
 * tileIds set is guarded by rwl: install and delete run as write actions and evict every cache
 * that depends on the tiles, while queries run as read actions. Listeners are notified after a
 * tile file is installed.
 */
package com.caldevan.aviamap.terrain;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Range;

import clipper2.offset.JoinType;

import co.melvetro.aip.PolygonDataType;
import co.melvetro.api.APIHandler;
import co.melvetro.api.dem.TerrainAPIHandler;
import co.melvetro.griddeddataformat.GriddedDataFile;
import co.melvetro.griddeddataformat.Layer;
import co.melvetro.griddeddataformat.PaddedLayer;
import co.melvetro.ot.geometry.Circle;
import co.melvetro.ot.geometry.LineStringType;
import co.melvetro.ot.geometry.MultiPolygon;
import co.melvetro.ot.geometry.MultiPolygonBundle;
import co.melvetro.ot.geometry.MultiPolygonBundleLruCache;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.ReadWriteActionLock;
import co.melvetro.ot.utilities.ListenerAware;
import co.melvetro.ot.utilities.SizeOf;
import co.melvetro.ot.utilities.cache.ContextAwareLru;

import com.caldevan.aviamap.util.Data;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Singleton reached through getInstance; listeners registered here receive onNewDataFileInstalled
 * once installDataFile has released the write lock.
 */
public class TerrainModel extends ListenerAware<TerrainModel.TerrainModelListener> {
    /**
     * Area limit, in the units of Polygon.getAreaCoords, above which a GND height limit is
     * returned without adding terrain elevation in getAltitudeByHeightLimit.
     */
    public static final double MAX_POLYGON_SIZE_FOR_GND_HEIGHT_RESOLUTION = 2.5E09;
    /**
     * Radius of the circle drawn around a small polygon's center; a polygon is dropped when that
     * circle holds a higher value than the polygon itself.
     */
    public static final double POLYGON_EXCESS_VALUE_DISTANCE = 1852;
    /**
     * Tolerance passed to reduceSelfCoordinates when locally generated polygons with more than 8
     * points are simplified.
     */
    public static final double POLYGON_RAMER_TOLERANCE = 200;

    /**
     * Area of a circle of radius 50 (about 7854); generated polygons at or below this area are
     * dropped outright.
     */
    public static final double POLYGON_AREA_THRESHOLD = Math.pow(50,2) * Math.PI;
    /**
     * Area of a circle of radius 750 (about 1,767,146); polygons between the two thresholds only
     * survive the extra checks in createPolygonsLocally.
     */
    public static final double POLYGON_AREA_FILTER_THRESHOLD = Math.pow(750,2) * Math.PI;
    /**
     * 50 ft in meters (about 15.24); a small polygon is kept only if its maximum sample reaches
     * the target altitude plus this margin.
     */
    public static final double POLYGON_EXCESS_VALUE_THRESHOLD = oT.Conversion.convert(50,"ft","m");

    /**
     * 500 ft in meters (about 152.4); in getAltitudeByHeightLimit, GND values for which oT.eqst
     * against this holds are returned without terrain.
     */
    public static final double MIN_HEIGHT_FOR_GND_HEIGHT_RESOLUTION = oT.Conversion.convert(500,"ft","m");
    /**
     * Altitude returned for UNL height limits; it is not final, so any code can reassign it.
     */
    public static double MAX_ALTITUDE = 100000;
    /**
     * Shared by every call to the remote cache; each call passes TERRAIN_CACHE_VERSION and runs in
     * Synchronous mode.
     */
    private static final TerrainAPIHandler apiHandler = new TerrainAPIHandler();
    /**
     * Cache ids known to exist remotely, shared across threads. An id is added after a successful
     * fetch, a positive existence check or a push, and removed when a fetch returns no JSON;
     * uploadPolygonCache skips ids found here.
     */
    private static final Set<String> remoteCacheIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Volatile, so the unsynchronized first read in getInstance sees a fully constructed instance.
     */
    private static volatile TerrainModel instance = null;
    /**
     * Dimension key and value passed to openLayer to select the elevation layer of a tile file.
     */
    public static final String GDF_DIMENSION = "ELEVATION";
    public static final String GDF_DIMENSION_VALUE = "VALUE";
    /**
     * Sent with every remote get, post and existence check.
     */
    private static final int TERRAIN_CACHE_VERSION = 1;
    /**
     * Set only inside the write action in init, so a second init call returns early.
     */
    private volatile boolean bInitialized=false;
    /**
     * Guards tileIds and groups multi-step cache updates; installs and deletes are write actions,
     * queries and polygon generation are read actions.
     */
    private final ReadWriteActionLock rwl=new ReadWriteActionLock();
    /**
     * Ids of installed tiles, each taken from a .gdf file name up to its first dot; lruGDF only
     * opens files whose id is listed here.
     */
    private final HashSet<String> tileIds=new HashSet<>(0);

    /**
     * Memory cache of opened tile files keyed by tile id. create returns null for tiles not in
     * tileIds and for any exception while opening, so callers must handle null.
     */
    private final ContextAwareLru<String,GDFLayerBundle> lruGDF=new ContextAwareLru<>(9) {
        @Override
        protected GDFLayerBundle create(Context context, String key) {
            if(tileIds.contains(key)) {
                try {
                    var options = new HashMap<String,String>();
                    options.put(GDF_DIMENSION, GDF_DIMENSION_VALUE);
                    var gdf=new GriddedDataFile(new File(context.getFilesDir(), TerrainModel.getFilePath(key, false)));
                    var layer=gdf.openLayer(options);
                    // The bounding box is parsed from the tile id string and later serves as the
                    // usable extent for clipping and boundary detection.
                    return new GDFLayerBundle(gdf, layer, new BoundingBox(key));
                } catch (Exception ignored) {
                    return null;
                }
            } else
                return null;
        }

        // Reports availability from tileIds alone, without opening the file, so callers can check
        // cheaply before doing heavier work.
        @Override
        public boolean canGet(Context context, String key) {
            return tileIds.contains(key);
        }
    };
    /**
     * Memory cache of aggregated elevation results keyed by ValueRequest; sizeOf makes the
     * capacity a byte estimate rather than an entry count.
     */
    private final ContextAwareLru<ValueRequest,float[]> lruValues=new ContextAwareLru<>((int)Math.round(2.62144E06)){
        @Override
        protected float[] create(Context context, ValueRequest valueRequest) {
            // No installed tiles, or no tile covering the request, gives null, which the public
            // getters turn into 0 or null.
            if(tileIds.isEmpty()||valueRequest.tileIds.isEmpty()) return null;
            var minVal=Float.POSITIVE_INFINITY;
            var maxVal=Float.NEGATIVE_INFINITY;
            var count=0;
            for(String tileId:valueRequest.tileIds) {
                // Tiles listed by the index but not installed, or failing to open, are skipped.
                GDFLayerBundle bundle=lruGDF.get(context, tileId);
                if(bundle==null) continue;
                // An ExactCoords request lists at most one tile, so the value comes from the first
                // tile that opens.
                if(valueRequest.searchMode==ValueRequest.SearchMode.ExactCoords)
                    return new float[]{bundle.layer.getValue(valueRequest.coords, 0)};
                // Grid samples inside the bounding box are filtered by distance for Circle
                // requests and by containment for Polygon requests; a Polygon request still reads
                // every sample of its bounding box.
                for (Map.Entry<Coordinates, Float> entry : bundle.layer.getValue(valueRequest.boundingBox, 0).entrySet())
                    if (
                            (valueRequest.searchMode!=ValueRequest.SearchMode.Circle||oT.Geo.getDistance(valueRequest.coords, entry.getKey()) <= valueRequest.radius)
                            &&
                            (
                                    valueRequest.searchMode!=ValueRequest.SearchMode.Polygon||valueRequest.polygon.isInside(entry.getKey())
                            )
                    ) {
                        // Minimum, Maximum and Range all track both extremes. Average keeps a
                        // running mean in minVal: samples 100, 200, 300 give 100, then
                        // (200+1·100)/2=150, then (300+2·150)/3=200.
                        switch (valueRequest.aggregationMethod) {
                            case Maximum:
                            case Minimum:
                            case Range:minVal=Math.min(minVal, entry.getValue());
                                       maxVal=Math.max(maxVal, entry.getValue()); break;
                            case Average:minVal=count>0? ((entry.getValue() + (count * minVal)) / (count + 1)):entry.getValue(); break;
                        }
                        count++;
                    }
            }
            // No sample fell inside a circle or polygon smaller than the grid spacing, so the
            // center is queried instead as an ExactCoords request through lruValues, which caches
            // that answer too.
            if(count==0) {
                if(valueRequest.searchMode!=ValueRequest.SearchMode.ExactCoords) {
                    // Circle requests carry coords; Polygon requests fall back to the center of
                    // the polygon's bounding box.
                    var centerCoords=valueRequest.coords!=null?valueRequest.coords:valueRequest.polygon.getBoundingBox().getCenter();
                    // A radius of -1 makes the constructor pick ExactCoords, so this fallback
                    // yields a single-element array even for Range.
                    var valueRequest2=new ValueRequest(context, centerCoords, -1, valueRequest.aggregationMethod);
                    return lruValues.get(context, valueRequest2);
                } else
                    return null;
            } else {
                // Range returns [min, max]; every other method returns one element.
                return switch (valueRequest.aggregationMethod) {
                      case Maximum -> new float[]{maxVal};
                      case Average,Minimum -> new float[]{minVal};
                      case Range -> new float[]{minVal,maxVal};
                };
            }
        }

        @Override
        protected int sizeOf(ValueRequest valueRequest, float[] floats) {
            // Byte estimate: the key's own estimate plus 4 bytes per float.
            return valueRequest.sizeOf() + floats.length * 4;
        }
    };
    /**
     * Memory and disk cache of polygon bundles stored under "cache/dem/", built with two byte
     * limits. Misses are produced by createPolygons as a non-dependency call.
     */
    private final MultiPolygonBundleLruCache<TerrainModel.PolygonRequest> lruPolygons = new MultiPolygonBundleLruCache<>(TerrainModel.PolygonRequest.class, "cache/dem/", 10L * 1024 * 1024 * 1024, 50 * 1024 * 1024) {
        @Override
        protected MultiPolygonBundle create(Context context, PolygonRequest key) {
            return createPolygons(context, key, false);
        }

        @Override
        protected int sizeOfCachedItem(PolygonRequest key, MultiPolygonBundle bundle) {
            // Charged size is the key estimate plus the bundle's own estimate.
            return key.sizeOf() + bundle.sizeOf();
        }
    };

    /**
     * Construction scans the terrain directory once, so tiles already on disk are known before the
     * first query.
     */
    private TerrainModel (Context context) {
        init(context);
    }

    /**
     * Double-checked locking; the context of the first call is the one used to scan the terrain
     * directory.
     */
    public static TerrainModel getInstance(Context context) {
        if(instance!=null) return instance;
        synchronized(TerrainModel.class){
            if (instance==null)
                instance=new TerrainModel(context);
            return instance;
        }
    }

    /**
     * Rebuilds tileIds from the .gdf files in the terrain directory under the write lock.
     */
    private void init(Context context) {
        if(bInitialized) return;
        rwl.writeAction(()->{
            tileIds.clear();
            // listFiles returns null when the directory is missing, which leaves tileIds empty.
            var terrainFiles=new File(context.getFilesDir(),oT.IO.getDirectoryPathString(Data.Directories.Terrain(false))).listFiles((dir, filename) -> filename.endsWith(".gdf"));
            if(terrainFiles!=null)
                for(var file:terrainFiles) {
                    // The id is the name up to the first dot, so a file named X.gdf registers tile
                    // X.
                    var tileid=file.getName().substring(0, file.getName().indexOf("."));
                    tileIds.add(tileid);
                }
            bInitialized=true;
        });
    }

    public boolean hasAnyData() {
        return rwl.readAction(()->!tileIds.isEmpty());
    }

    /**
     * Drops every memory cache; polygon bundles already written to disk stay available.
     */
    public void trimMemory() {
        lruGDF.evictAll();
        lruValues.evictAll();
        lruPolygons.evictAllFromMemory();
    }

    /**
     * Also deletes the polygon bundles on disk, after emptying the memory caches.
     */
    public void clearCache(Context context) {
        trimMemory();
        lruPolygons.evictAll(context);
    }

    public long getDiskCacheSize(Context context) {
        return lruPolygons.getDiskCacheSize(context);
    }

    /**
     * Steps run in order: a tile check, an optional gate from the developer preference, a remote
     * fetch, and only then local generation followed by a push. With the preference on, tiles
     * lacking an installed neighbor are skipped, and so are bundles already held remotely unless
     * dependencyCall is set. dependencyCall marks a base bundle needed locally to derive another
     * request.
     */
    private MultiPolygonBundle createPolygons(Context context, PolygonRequest polygonRequest, boolean dependencyCall){
        return rwl.readAction(()->{
            if (!lruGDF.canGet(context,polygonRequest.tileId)) return null;

            var cacheSuitableOnly=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_dev_DemCacheSuitableOnly", false);
            if(cacheSuitableOnly&&!hasDataForTileAndAllNeighbors(context,polygonRequest.tileId)) {
                oT.Logging.log(android.util.Log.VERBOSE, "Skipping DEM because it would be unsuitable for r/cache: " + lruPolygons.getCacheId(polygonRequest));
                return null;
            } else if (cacheSuitableOnly && !dependencyCall && isInRemoteCache(context, polygonRequest)) {
                oT.Logging.log(android.util.Log.VERBOSE, "Skipping DEM because it is already in r/cache: " + lruPolygons.getCacheId(polygonRequest));
                return null;
            }

            // Returns null when offline, when the remote cache has nothing, or when
            // deserialization fails.
            var multiPolygonBundle = loadPolygonsFromRemoteCache(context, polygonRequest);
            if(multiPolygonBundle ==null) {
                oT.Logging.log(android.util.Log.VERBOSE, "Generating DEM: " + lruPolygons.getCacheId(polygonRequest));
                multiPolygonBundle = createPolygonsLocally(context, polygonRequest);
                // Only locally generated bundles are pushed; pushPolygonsToRemoteCache checks
                // again that all neighbors are installed before uploading.
                if (multiPolygonBundle!=null)
                    pushPolygonsToRemoteCache(context, polygonRequest, (multiPolygonBundle), false);
            }
            return multiPolygonBundle;
        });
    }

    /**
     * Derived requests are built from their base bundle. Base requests trace contours on the tile
     * padded with its neighbors' layers, filter out small or minor polygons, and then simplify the
     * rest.
     */
    private MultiPolygonBundle createPolygonsLocally(final Context context, PolygonRequest polygonRequest) {
        return rwl.readAction(()->{
            if(polygonRequest.isDerivedRequest()) //if we have a non-null offset or reduce tolerance we need to first create the base bundle
                return createDerivedPolygonsLocally(context, polygonRequest);

            GDFLayerBundle bundle=lruGDF.get(context,polygonRequest.tileId);
            if(bundle==null) return null;

            // Neighbor layers let outlines crossing the tile edge be traced with data beyond it;
            // neighbors that are not installed are left out of the padding.
            PaddedLayer paddedLayer;
            {
                var layers=new ArrayList<Layer>();
                for(var neighborTileId:getNeighborTileIds(context,polygonRequest.tileId)) {
                    var neighborBundle=lruGDF.get(context,neighborTileId);
                    if(neighborBundle!=null)
                        layers.add(neighborBundle.layer);
                };
                paddedLayer=new PaddedLayer(bundle.layer,layers);
            }

            // Returning null drops a polygon. Anything at or below about 7854 is dropped. Up to
            // about 1,767,146, counterclockwise rings are dropped, as are polygons whose maximum
            // stays below target+15.24, and polygons where the circle around their center holds a
            // higher value.
            var ml = paddedLayer.getMultiPolygons(bundle.usableBoundingBox, 0, polygonRequest.altitudeLevels.levels, (layer1, targetAltitude, p) -> {
                var areaCoords = p.getAreaCoords();
                if(areaCoords <= POLYGON_AREA_THRESHOLD) return null;
                if (areaCoords <= POLYGON_AREA_FILTER_THRESHOLD) {
                    if (p.getDirection() == LineStringType.ePolygonDirections.counterclockwise) return null;
                    var maxval = layer1.getMaxValuesForPolygon(p)[0];
                    if (maxval < targetAltitude + POLYGON_EXCESS_VALUE_THRESHOLD) return null;
                    var centerPolygon = Circle.around(p.getBoundingBox().getCenter(), POLYGON_EXCESS_VALUE_DISTANCE, 30);
                    if (layer1.getMaxValuesForPolygon(centerPolygon)[0] > maxval) return null;
                }
                return p;
            });
            // Polygons with more than 8 points are simplified with POLYGON_RAMER_TOLERANCE; points
            // lying on the tile's usable bounding box are collected and passed to
            // reduceSelfCoordinates as a separate set.
            ml.modifyAll((p) -> {
                if (p.getPointCount() > 8) {
                    var excessPoints = new HashSet<Point>();
                    // The stream is parallel, so additions to the shared HashSet are synchronized
                    // on it.
                    p.getPoints().parallelStream().unordered().forEach(dp -> {
                        final ICoordinates c = dp instanceof ICoordinates ? (ICoordinates) dp : new Coordinates(dp);
                        if (bundle.usableBoundingBox.areCoordsOnBounds(c)) {
                            synchronized (excessPoints) {
                                excessPoints.add((Point) c);
                            }
                        }
                    });
                    p.reduceSelfCoordinates(POLYGON_RAMER_TOLERANCE, excessPoints);
                }
            });
            return ml;
        });
    }

    /**
     * The base bundle (same tile and levels, no offset or tolerance) comes from lruPolygons if
     * cached, otherwise from createPolygons as a dependency call. Each polygon is then offset with
     * a Miter join when a tolerance is also set, or a Square join otherwise. The offset result is
     * clipped to the tile's usable box and finally reduced.
     */
    private MultiPolygonBundle createDerivedPolygonsLocally(Context context,PolygonRequest polygonRequest) {
        final MultiPolygonBundle multiPolygonBundle;
        var baseRequest = polygonRequest.getBaseRequest();

        if(lruPolygons.isCached(context,baseRequest))
            multiPolygonBundle=lruPolygons.get(context,baseRequest);
        else
            multiPolygonBundle=createPolygons(context, baseRequest,true);
        // Without a base bundle nothing can be derived, so the derived request is also null.
        if(multiPolygonBundle ==null) return null;

        var multiPolygonSpecificTransformed=new MultiPolygonBundle(multiPolygonBundle,(targetAltitude, p) -> {
            List<MultiPolygon> mls=null;
            if (polygonRequest.offset !=null) {
                var bundle=lruGDF.get(context, polygonRequest.tileId);
                // If the tile cannot be opened, the polygon is kept without an offset, because
                // clipping needs the tile box.
                if(bundle==null)
                    mls= new ArrayList<>(Collections.singletonList(p));
                else
                    mls = p.offsetCoordinates(polygonRequest.offset,polygonRequest.reduceTolerance!=null? JoinType.Miter:JoinType.Square).stream()
                                      .map(offsetPolygon -> offsetPolygon.clipCoordinates(bundle.usableBoundingBox.toPolygon()))
                                      .flatMap(clipped -> clipped.stream().map(clippedPolygon -> (MultiPolygon) clippedPolygon))
                                      .collect(Collectors.toList());
            } else
                mls= new ArrayList<>(Collections.singletonList(p));
            if(polygonRequest.reduceTolerance!=null)
                mls.replaceAll(m->m.reduceCoordinates(polygonRequest.reduceTolerance));
            return mls;
        });
        return multiPolygonSpecificTransformed;
    }

    /**
     * Widens the tile box by half a grid step on every side and asks the index for the tiles it
     * touches, the tile itself excluded. With deltaLat 1, the north edge moves up by 0.5. The
     * result is empty when the index has no grid.
     */
    private List<String> getNeighborTileIds(Context context, String tileId) {
        var neighborTileIds=new ArrayList<String>();
        var index=TerrainIndex.getInstance(context);
        if(index.grid!=null) {
            var boundingBox=new BoundingBox(tileId);
            var surroundingBoundingBox=new BoundingBox(
                    boundingBox.lat_North+index.grid.deltaLat/2,
                    boundingBox.lat_South-index.grid.deltaLat/2,
                    boundingBox.lng_West-index.grid.deltaLng/2,
                    boundingBox.lng_East+index.grid.deltaLng/2
            );
            for (var neighborTileId : index.getTileIdentifiersByBoundingBox(surroundingBoundingBox))
                if(!neighborTileId.equals(tileId))
                    neighborTileIds.add(neighborTileId);
        }
        return neighborTileIds;
    }
    /**
     * True when the tile is installed and every neighbor known to the index is installed too;
     * neighbors the index does not know are not required.
     */
    private boolean hasDataForTileAndAllNeighbors(Context context, String tileId) {
        if(!lruGDF.canGet(context,tileId)) return false;
        for(var neighborTileId:getNeighborTileIds(context,tileId))
            if(TerrainIndex.getInstance(context).hasTile(neighborTileId) && !lruGDF.canGet(context,neighborTileId))
                return false;
        return true;
    }

    /**
     * Copies the keys under the read lock so callers iterate a snapshot while the cache changes.
     */
    private HashSet<TerrainModel.PolygonRequest> getCachedPolygonRequests(Context context) {
        return new HashSet<>(rwl.readAction(()->lruPolygons.getKeys(context)));
    }

    public interface TerrainModelListener {
        void onNewDataFileInstalled();
    }

    /**
     * Terrain directory (temporary or final) followed by "<tileid>.gdf".
     */
    public static String getFilePath(String tileid, boolean temp) {
        return Data.Directories.Terrain(temp)+getFileName(tileid);
    }

    public static String getFileName(String tileid) {
        return "{tileid}.gdf".replace("{tileid}",tileid);
    }

    /**
     * Stops the populator service before taking the write lock. Each tile is then closed in
     * lruGDF, its file deleted and its id unregistered; the value cache is cleared and polygon
     * entries keyed on these tiles are evicted. The parameter shadows the field, so the field is
     * reached through this.tileIds.
     */
    public void deleteDataForTiles(Context context, List<String> tileIds) {
        oT.Logging.log(android.util.Log.INFO, "Deleting DEM for tiles: "+oT.StringList2String(tileIds));
        TerrainPolygonPopulator.stopService(context);
        rwl.writeAction(()->{
            tileIds.forEach(tileId->{
                lruGDF.remove(tileId);
                oT.IO.deleteFile(context, getFilePath(tileId, false));
                this.tileIds.remove(tileId);
            });
            lruValues.evictAll();
            evictPolygonsForTiles(context, tileIds);
        });
    }

    /**
     * The tile id comes from the new file's name up to its first dot. Under the write lock any
     * existing file is closed, evicted and deleted before the new file is renamed into place.
     */
    public void installDataFile(Context context, File newTerrainFile) {
        var tileId=newTerrainFile.getName().substring(0, newTerrainFile.getName().indexOf("."));
        oT.Logging.log(android.util.Log.INFO, "Installing DEM for tile: "+tileId);
        TerrainPolygonPopulator.stopService(context);
        rwl.writeAction(()->{
            var oldTerrainFile=new File(context.getFilesDir(), getFilePath(tileId, false));
            var cachePurges=new ArrayList<String>();
            if(oldTerrainFile.exists()) {
                lruGDF.remove(tileId);
                lruValues.evictAll();
                cachePurges.add(tileId);
                oldTerrainFile.delete();
            }
            // The rename's boolean result is not checked; the id is registered either way.
            newTerrainFile.renameTo(oldTerrainFile);
            tileIds.add(tileId);

            //If a new tile data is added then we need to evict all neighbors which might have requested data from the tile to complete the border
            cachePurges.addAll(getNeighborTileIds(context,tileId));
            evictPolygonsForTiles(context, cachePurges);
        });
        // Runs after the lock is released, so listeners can query the model without waiting on it;
        // the upload flag is reset so uploadPolygonCache runs again.
        TerrainSettings.getInstance(context).setCacheUploaded(context, false);
        fireListeners(TerrainModelListener::onNewDataFileInstalled);
    }

    /**
     * Removes the polygon entry for every installed tile combined with each populate request, in
     * memory and on disk.
     */
    public void deleteDataForPopulateRequests(Context context, Collection<PopulateRequest> populateRequests) {
        rwl.readAction(()->{
            for(var tileId:tileIds) {
                for(PopulateRequest pr:populateRequests) {
                    var polygonRequest=new PolygonRequest(tileId,pr.altitudeLevels,pr.offset,pr.reduceTolerance);
                    lruPolygons.remove(context, polygonRequest);
                }
            }
        });
    }

    /**
     * Evicts every cached polygon request whose tileId is in the list; offset and reduced variants
     * go too, because only the tile is compared.
     */
    private void evictPolygonsForTiles(Context context, List<String> tileIds) {
        rwl.readAction(()->{
            for(var polygonRequest:lruPolygons.getKeys(context))
                if(tileIds.contains(polygonRequest.tileId))
                    lruPolygons.remove(context, polygonRequest);
        });
    }

    /**
     * Returns 0 for a null polygon or when no elevation data is found.
     */
    public float getMinimumElevation(Context context, Polygon polygon) {
        if(polygon==null) return 0;
        return rwl.readAction(()->{
            var values=lruValues.get(context, new ValueRequest(context, polygon, ValueRequest.AggregationMethod.Minimum));
            return values!=null?values[0]:0;
        });
    }
    public float getMaximumElevation(Context context, Polygon polygon) {
        if(polygon==null) return 0;
        return rwl.readAction(()->{
            var values=lruValues.get(context, new ValueRequest(context, polygon, ValueRequest.AggregationMethod.Maximum));
            return values!=null?values[0]:0;
        });
    }

    /**
     * Returns null when no tile covers the circle. When the single-sample fallback answered, the
     * array has one element, so the range becomes [v, v].
     */
    public Range<Float> getElevationRange(Context context, Coordinates coords, double radius) {
        return rwl.readAction(()->{
            var values=lruValues.get(context, new ValueRequest(context, coords, radius, ValueRequest.AggregationMethod.Range));
            return values!=null?new Range<>(values[0], values[values.length>1?1:0]):null;
        });
    }

    /**
     * Radius -1 selects an exact lookup in the one tile containing the coordinates; returns 0 when
     * no tile does.
     */
    public float getElevation(Context context, ICoordinates coords) {
        return rwl.readAction(()->{
            var values=lruValues.get(context, new ValueRequest(context, coords, -1, ValueRequest.AggregationMethod.Average));
            return values!=null?values[0]:0;
        });
    }

    /**
     * UNL gives MAX_ALTITUDE and other references give the value in meters. GND 0 stays 0; small
     * GND values, and polygons over the area limit, keep the raw value. Otherwise the polygon's
     * maximum terrain is added when maxval is set, else its minimum clamped at 0. For example,
     * 304.8 m GND over a minimum terrain of 200 m gives 504.8.
     */
    public double getAltitudeByHeightLimit(Context context,PolygonDataType.HeightLimit heightLimit, Polygon p, boolean maxval) {
        return switch (heightLimit.reference) {
            case UNL -> MAX_ALTITUDE;
            case GND -> {
                var value = heightLimit.getValueAsMeter();
                if(oT.eq(value,0.0))
                    yield 0;
                if(oT.eqst(value,MIN_HEIGHT_FOR_GND_HEIGHT_RESOLUTION)||oT.gt(p.getAreaCoords(), MAX_POLYGON_SIZE_FOR_GND_HEIGHT_RESOLUTION))
                    yield value;
                else {
                    // For a lower bound the terrain is added only when the GND value is positive,
                    // and negative terrain minima count as 0.
                    value += (maxval ? getMaximumElevation(context, p) : value > 0 ? Math.max(0, getMinimumElevation(context, p)) : 0);
                    yield value;
                }
            }
            default -> heightLimit.getValueAsMeter();
        };
    }

    /**
     * Tile ids are looked up before the read lock is taken; each tile's bundle, possibly null, is
     * merged and filtered to the box.
     */
    public MultiPolygonBundle getTerrainPolygons(Context context, BoundingBox boundingBox, RequestedAltitudeLevels altitudeLevels, Double clipOffset, Double reduceCoordinatesTolerance) {
        List<String> tileIdentifiers = TerrainIndex.getInstance(context).getTileIdentifiersByBoundingBox(boundingBox);
        return rwl.readAction(()->{
            var mb=new MultiPolygonBundle();
            for (String tileid : tileIdentifiers)
                mb.mergeAndFilterPolygons(lruPolygons.get(context, new TerrainModel.PolygonRequest(tileid, altitudeLevels, clipOffset, reduceCoordinatesTolerance)), boundingBox);
            return mb;
        });
    }
    /**
     * Single-altitude convenience; the levels array holds only that altitude, so index 0 is the
     * only level.
     */
    public List<MultiPolygon> getTerrainPolygons(Context context, BoundingBox boundingBox, double targetAltitude, Double clipOffset, Double reduceCoordinatesTolerance) {
        return getTerrainPolygons(context, boundingBox, new RequestedAltitudeLevels(targetAltitude),clipOffset, reduceCoordinatesTolerance).getPolygons(0);
    }

    /**
     * Base requests only: there is no offset or reduction, and results are filtered by the polygon
     * instead of a box.
     */
    public MultiPolygonBundle getTerrainPolygons(Context context, Polygon p, RequestedAltitudeLevels requestedAltitudeLevels) {
        final List<String> tileIdentifiers = TerrainIndex.getInstance(context).getTileIdentifiersByBoundingBox(p.getBoundingBox());
        return rwl.readAction(()->{
            var mb=new MultiPolygonBundle();
            for(var tileid:tileIdentifiers)
                mb.mergeAndFilterPolygons(lruPolygons.get(context, new TerrainModel.PolygonRequest(tileid, requestedAltitudeLevels)),p);
            return mb;
        });
    }
    public List<MultiPolygon> getTerrainPolygons(Context context, Polygon p, double targetAltitude) {
        return getTerrainPolygons(context,p,new RequestedAltitudeLevels(targetAltitude)).getPolygons(0);
    }

    /**
     * Builds the combination of every installed tile with each populate request, keeps only those
     * absent from the polygon cache, and hands them to the populator service. Returns false,
     * starting nothing, when all are cached.
     */
    public boolean populatePolygons(Context context, Collection<PopulateRequest> populateRequests) {
        return rwl.readAction(()->{
            var cachedPolygonRequests=getCachedPolygonRequests(context);
            var missingPolygonRequests=new ArrayList<PolygonRequest>();

            for(var tileId:tileIds)
                for(PopulateRequest pr:populateRequests) {
                    var polygonRequest=new PolygonRequest(tileId,pr.altitudeLevels,pr.offset,pr.reduceTolerance);
                    if(!cachedPolygonRequests.contains(polygonRequest))
                        missingPolygonRequests.add(polygonRequest);
                }

            if(missingPolygonRequests.isEmpty()) return false;
            TerrainPolygonPopulator.startService(context, missingPolygonRequests);
            return true;
        });
    }

    /**
     * Generates and stores a bundle on disk only when it is not cached yet; generation goes
     * through the same remote-first path as a cache miss.
     */
    void populatePolygonCacheForRequest(Context context, PolygonRequest polygonRequest) {
        rwl.readAction(()->{
            if(!lruPolygons.isCached(context,polygonRequest))
                lruPolygons.putToDisk(context, polygonRequest,createPolygons(context, polygonRequest,false));
        });
    }

    /**
     * Does nothing when already uploaded, after 3 recorded attempts, or when offline. Each run
     * counts as an attempt before it starts, so a run that fails still uses one up.
     */
    public void uploadPolygonCache(Context context) {
        final var terrainSettings=TerrainSettings.getInstance(context);
        if(terrainSettings.isCacheUploaded()||terrainSettings.getCacheUploadRetries()>=3||!oT.Device.isNetworkAvailable(context)) return;
        BackgroundTask.Pure bt= () -> {
            oT.Logging.log(android.util.Log.INFO, "Checking DEM cache for r/cache suitability.");
            rwl.readAction(()->{
                var polygonRequests=getCachedPolygonRequests(context);
                var userAccount= Data.AccountHandler.getUserAccount(context);
                var allPosted=new AtomicBoolean(true);
                var newItems=new AtomicInteger(0);

                // The counter rises even if the run later succeeds; success instead sets the
                // uploaded flag, which stops further runs.
                terrainSettings.increaseCacheUploadRetries(context);
                for (var polygonRequest : polygonRequests) {
                    var cacheId = lruPolygons.getCacheId(polygonRequest);
                    if (!remoteCacheIds.contains(cacheId)) {
                        // Only bundles whose tile and known neighbors are all installed qualify,
                        // and each one's remote existence is checked synchronously.
                        if (hasDataForTileAndAllNeighbors(context, polygonRequest.tileId)) {
                            apiHandler.isCached(context, APIHandler.ExecutionMode.Synchronous, userAccount, cacheId, TERRAIN_CACHE_VERSION, exists -> {
                                if (!exists) {
                                    // Pushes with bForce set. Once any push fails allPosted stays
                                    // false, and later successful pushes are neither added to
                                    // remoteCacheIds nor counted in newItems.
                                    allPosted.set(pushPolygonsToRemoteCache(context, polygonRequest, lruPolygons.get(context, polygonRequest), true) && allPosted.get());
                                    if (allPosted.get()) {
                                        remoteCacheIds.add(cacheId);
                                        newItems.incrementAndGet();
                                    }
                                } else
                                    remoteCacheIds.add(cacheId);
                            });
                        }
                    }
                }

                // The upload is marked complete only if no push in this run failed.
                if (allPosted.get())
                    terrainSettings.setCacheUploaded(context, true);

                oT.Logging.log(android.util.Log.INFO, "Finished DEM r/cache suitability check with" + (allPosted.get() ? "out" : "") + " errors. Provided " + newItems.get() + " new items.");
            });
        };
        // Network work is moved off the UI thread; on any other thread it runs inline.
        if(oT.Threading.isUiThread())
            oT.Threading.executeInThread(bt);
        else
            bt.doInBackground();
    }

    /**
     * Returns false when offline. The flag starts as true, so the answer stays true unless the
     * synchronous callback reports otherwise.
     */
    private boolean isInRemoteCache(Context context, PolygonRequest polygonRequest) {
        if(!oT.Device.isNetworkAvailable(context)) return false;
        final AtomicBoolean doesExist = new AtomicBoolean(true);
        String userAccount= Data.AccountHandler.getUserAccount(context);
        String cacheId = lruPolygons.getCacheId(polygonRequest);
        apiHandler.isCached(context, APIHandler.ExecutionMode.Synchronous, userAccount, cacheId, TERRAIN_CACHE_VERSION, doesExist::set);
        return doesExist.get();
    }
    /**
     * Fetches synchronously with the request serialized as JSON. A non-null reply records the id
     * and is deserialized, and failures are logged, leaving null. A null reply removes the id from
     * remoteCacheIds.
     */
    private MultiPolygonBundle loadPolygonsFromRemoteCache(Context context, PolygonRequest polygonRequest) {
        if(!oT.Device.isNetworkAvailable(context)) return null;

        final var cacheId = lruPolygons.getCacheId(polygonRequest);
        final var deserializedMultiPolygonBundle=new AtomicReference<MultiPolygonBundle>();
        String userAccount= Data.AccountHandler.getUserAccount(context);
        apiHandler.getCache(context, APIHandler.ExecutionMode.Synchronous, userAccount, cacheId, oT.Json.toJson(polygonRequest),TERRAIN_CACHE_VERSION, (success,json)->{
            if (json != null) {
                remoteCacheIds.add(cacheId);
                var polygons=json;
                try {
                    deserializedMultiPolygonBundle.set(MultiPolygonBundle.deserialize(polygons));
                } catch (Exception e) {
                    oT.Logging.recordException(e);
                }
                if(deserializedMultiPolygonBundle.get()!=null)
                    oT.Logging.log(android.util.Log.VERBOSE, "Pulled DEM from r/cache: " + cacheId);
                else
                    oT.Logging.log(android.util.Log.WARN, "Could not deserialize DEM from r/cache: " + cacheId);
            } else {
                oT.Logging.log(android.util.Log.VERBOSE, "DEM not available in r/cache: " + cacheId);
                remoteCacheIds.remove(cacheId);
            }
        });

        return deserializedMultiPolygonBundle.get();
    }
    /**
     * Returns true when the upload is skipped because a neighbor is missing and bForce is off, and
     * also when serialization fails, so callers treat both as not failed. Otherwise the result is
     * the synchronous post's success; it stays true if the callback never runs.
     */
    private boolean pushPolygonsToRemoteCache(Context context, PolygonRequest polygonRequest, MultiPolygonBundle multiPolygonBundle, boolean bForce) {
        String cacheId = lruPolygons.getCacheId(polygonRequest);
        if(!bForce&&!hasDataForTileAndAllNeighbors(context,polygonRequest.tileId)) {
            oT.Logging.log(android.util.Log.VERBOSE, "DEM unsuitable for r/cache: " + cacheId);
            return true;
        } else {
            String polygons = null;
            try {
                polygons = multiPolygonBundle.serialize();
            } catch (Exception e) {
                oT.Logging.recordException(e);
            }
            if (polygons == null) {
                oT.Logging.log(android.util.Log.WARN, "Serialization of DEM for r/cache failed: " + cacheId);
                return true;
            }

            AtomicBoolean b=new AtomicBoolean(true);
            String userAccount= Data.AccountHandler.getUserAccount(context);
            apiHandler.postCache(context, APIHandler.ExecutionMode.Synchronous, userAccount, cacheId, oT.Json.toJson(polygonRequest), TERRAIN_CACHE_VERSION, polygons, success->{
                oT.Logging.log(android.util.Log.INFO, (success ? "Put" : "Failed to put") + " DEM into r/cache: " + cacheId);
                b.set(success);
            });
            return b.get();
        }
    }

    /**
     * Altitude levels of a polygon request: a primary altitude and the levels traced. The
     * single-altitude constructors use that altitude as the only level. notificationDescription
     * takes no part in equality, hashing or size.
     */
    public static class RequestedAltitudeLevels implements SizeOf {
        public final double primaryAltitude;
        public final float[] levels;
        public transient final String notificationDescription;
        public RequestedAltitudeLevels(double primaryAltitude, float[] levels, String notificationDescription) {
            this.primaryAltitude = primaryAltitude;
            this.levels = levels;
            this.notificationDescription = notificationDescription;
        }
        public RequestedAltitudeLevels(double primaryAltitude, float[] levels) {
            this(primaryAltitude,levels,null);
        }
        public RequestedAltitudeLevels(double primaryAltitude, String notificationDescription) {
            this(primaryAltitude, new float[]{(float)primaryAltitude},notificationDescription);
        }
        public RequestedAltitudeLevels(double primaryAltitude) {
            this(primaryAltitude, new float[]{(float)primaryAltitude},null);
        }

        @Override
        public int sizeOf() {
            // Byte estimate of 4 per level plus 8 for the double; three levels give 20.
            return levels.length * 4 + 8;
        }
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof RequestedAltitudeLevels)) return false;
            return equals((RequestedAltitudeLevels) other);
        }
        public boolean equals(RequestedAltitudeLevels other) {
            return other != null && Double.compare(other.primaryAltitude, primaryAltitude) == 0 && Arrays.equals(levels, other.levels);
        }
        @Override
        public int hashCode() {
            int result = Objects.hash(primaryAltitude);
            result = 31 * result + Arrays.hashCode(levels);
            return result;
        }
    }

    /**
     * Altitude levels with an optional offset and reduce tolerance; null means the step is not
     * applied, and any non-null value makes the request derived.
     */
    @SuppressWarnings("WeakerAccess")
    public static class PopulateRequest implements SizeOf {
        public final RequestedAltitudeLevels altitudeLevels;
        public final Double offset;
        public final Double reduceTolerance;
        public PopulateRequest(RequestedAltitudeLevels altitudeLevels, Double offset, Double reduceTolerance) {
            this.altitudeLevels=altitudeLevels;
            this.offset=offset;
            this.reduceTolerance =reduceTolerance;
        }
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof PopulateRequest)) return false;
            return equals((PopulateRequest) other);
        }
        public boolean equals(PopulateRequest other) {
            return other != null && altitudeLevels.equals(other.altitudeLevels) && oT.eq(offset, other.offset) && oT.eq(reduceTolerance, other.reduceTolerance);
        }
        @Override
        public int hashCode() {
            // When both optional values are null they are left out of the hash.
            return offset==null&&reduceTolerance==null?Objects.hash(altitudeLevels):Objects.hash(altitudeLevels, offset, reduceTolerance);
        }
        @Override
        public int sizeOf() {
            // Adds 8 bytes for each optional value that is set.
            return altitudeLevels.sizeOf() + (offset !=null? 8:0)+(reduceTolerance ==null? 0:8);
        }
        public boolean isDerivedRequest() {
            return offset !=null||reduceTolerance !=null;
        }
    }

    /**
     * Adds the tile id; it keys lruPolygons, provides the remote cache id, and is sent as JSON
     * with remote fetches and posts.
     */
    static class PolygonRequest extends PopulateRequest implements SizeOf {
        public final String tileId;
        public PolygonRequest(String tileId, RequestedAltitudeLevels altitudeLevels,Double offset,Double reduceTolerance) {
            super(altitudeLevels,offset, reduceTolerance);
            this.tileId=tileId;
        }
        public PolygonRequest(String tileId, RequestedAltitudeLevels altitudeLevels) {
            this(tileId,altitudeLevels,null,null);
        }
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof PolygonRequest)) return false;
            return equals((PolygonRequest) other);
        }
        public boolean equals(PolygonRequest other) {
            return other != null && super.equals(other)&&tileId.equals(other.tileId);
        }
        @Override
        public int hashCode() {
            return offset==null&&reduceTolerance ==null?Objects.hash(tileId,altitudeLevels):Objects.hash(tileId,altitudeLevels,offset, reduceTolerance);
        }
        @Override
        public int sizeOf() {
            // Adds an estimate of 4 bytes per tile id character.
            return super.sizeOf()+tileId.length()*4;
        }

        /**
         * Same tile and levels with no offset or tolerance; derived bundles are computed from this
         * one.
         */
        public PolygonRequest getBaseRequest() {
            return new PolygonRequest(tileId,altitudeLevels);
        }
    }

    /**
     * Key for lruValues. The constructors resolve the covering tile ids at construction, so two
     * requests are equal only when the same tiles were listed.
     */
    private static class ValueRequest implements SizeOf {
        public final ICoordinates coords;
        public final float radius;
        public final BoundingBox boundingBox;
        public final Polygon polygon;
        public final List<String> tileIds;
        public final AggregationMethod aggregationMethod;
        public final SearchMode searchMode;

        /**
         * A radius of zero or less selects ExactCoords with at most one tile, or none when the
         * index knows no tile there. A positive radius selects Circle, with the bounding box built
         * from the coordinates and twice the radius.
         */
        public ValueRequest(Context context, ICoordinates coordinates, double radius, AggregationMethod aggregationMethod) {
            polygon=null;
            coords=coordinates;
            this.radius = (float)radius;
            this.aggregationMethod=aggregationMethod;
            if(radius<=0) {
                searchMode=SearchMode.ExactCoords;
                boundingBox=null;
                var tileId=TerrainIndex.getInstance(context).getTileIdentifierByCoords(coordinates);
                this.tileIds=tileId==null?Collections.emptyList():Collections.singletonList(tileId);
            } else {
                searchMode=SearchMode.Circle;
                boundingBox=new BoundingBox(coordinates,2*radius);
                this.tileIds= TerrainIndex.getInstance(context).getTileIdentifiersByBoundingBox(boundingBox);
            }
        }
        /**
         * Polygon search: the bounding box comes from the polygon, and the tiles are those the
         * index lists for that box.
         */
        public ValueRequest(Context context, Polygon polygon, AggregationMethod aggregationMethod) {
            coords=null;
            radius=0f;
            this.polygon=polygon;
            boundingBox=polygon.getBoundingBox();
            this.aggregationMethod=aggregationMethod;
            searchMode=SearchMode.Polygon;
            tileIds= TerrainIndex.getInstance(context).getTileIdentifiersByBoundingBox(boundingBox);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ValueRequest)) return false;
            return equals((ValueRequest) other);
        }
        /**
         * Compares every field; hashCode uses a subset of them, so equal requests still hash
         * equally.
         */
        public boolean equals(ValueRequest other) {
            return other != null && searchMode==other.searchMode && Objects.equals(coords, other.coords)
                    && radius==other.radius && Objects.equals(polygon, other.polygon)
                    && Objects.equals(boundingBox, other.boundingBox) && tileIds.equals(other.tileIds) && aggregationMethod.equals(other.aggregationMethod);
        }
        @Override
        public int hashCode() {
            return Objects.hash(coords, boundingBox, tileIds, aggregationMethod);
        }

        @Override
        public int sizeOf() {
            // Estimates the tile ids as 4 bytes per character of the first id times their count,
            // plus the sizes of the coordinates, box and polygon, plus 12.
            return (tileIds.isEmpty()?0:tileIds.get(0).length()*4)*tileIds.size()
                    +(coords!=null?coords.sizeOf():0)
                    +(boundingBox!=null?boundingBox.sizeOf():0)
                    +(polygon!=null?polygon.sizeOf():0)
                    +12;
        }

        public enum SearchMode {
            ExactCoords,
            Circle,
            Polygon
        }
        public enum AggregationMethod {
            Average,
            Maximum,
            Minimum,
            Range
        }
    }

    /**
     * An opened tile file and its elevation layer, together with the tile's bounding box, which
     * later serves for clipping and for spotting boundary points.
     */
    private static class GDFLayerBundle {
        public final GriddedDataFile gdf;
        public final Layer layer;
        public final BoundingBox usableBoundingBox;

        public GDFLayerBundle(GriddedDataFile gdf, Layer layer, BoundingBox usableBoundingBox) {
            this.gdf = gdf;
            this.layer = layer;
            this.usableBoundingBox = usableBoundingBox;
        }
    }
}

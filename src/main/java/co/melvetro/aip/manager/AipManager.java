/*
 * Serves aviation map data (airports, airspaces, navaids, reporting points and traffic patterns)
 * that is stored on disk in grid tiles, and keeps the list of downloaded tiles and the data cycle.
 * Every public entry point first calls init, which copies the bundled data, loads or rebuilds the
 * downloaded-tiles list and builds the index and grid. Queries turn coordinates, a bounding box, a
 * polygon or a radius into tile ids through the grid. For each tile id they load that tile's
 * per-type data through a size-bounded LRU cache and merge the results. Queries run under the read
 * side of one lock, while changes to the index, tile list or cache run under the write side.
 */
package co.melvetro.aip.manager;

import android.content.Context;
import android.util.Log;

import co.melvetro.aip.CommonData;
import co.melvetro.aip.Data;
import co.melvetro.aip.DataType;
import co.melvetro.aip.IDataFilter;
import co.melvetro.aip.PointDataType;
import co.melvetro.aip.PolygonDataType;
import co.melvetro.aip.Tools;
import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.airport.AirportData;
import co.melvetro.aip.airport.AirportFilter;
import co.melvetro.aip.airspace.Airspace;
import co.melvetro.aip.airspace.AirspaceData;
import co.melvetro.aip.airspace.AirspaceFilter;
import co.melvetro.aip.airspace.AirspaceTools;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.aip.navaid.NavaidData;
import co.melvetro.aip.navaid.NavaidFilter;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.aip.reportingpoint.ReportingPointData;
import co.melvetro.aip.reportingpoint.ReportingPointFilter;
import co.melvetro.aip.trafficpattern.TrafficPattern;
import co.melvetro.aip.trafficpattern.TrafficPatternData;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.GridDefinition;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.ReadWriteActionLock;
import co.melvetro.ot.threading.TaskExecutor;
import co.melvetro.ot.utilities.SizeOf;
import co.melvetro.ot.utilities.cache.ContextAwareLru;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class AipManager {

    /**
     * Radius used by the ID-based best-fit lookups when the exact ID is not found; the ident-based
     * ones take the radius from the caller.
     */
    public static final double DEFAULT_SEARCH_RADIUS_M = 5000.0;
    /**
     * Volatile so the unlocked check in init sees the value written by the thread that finished
     * initialisation.
     */
    private volatile boolean bInitialized = false;
    /**
     * Built from the index metadata in resetMetaDataIndex and used to map coordinates and areas to
     * tile ids; it is replaced together with aipIndex so the two always match.
     */
    private GridDefinition gridDefinition = null;

    private final TaskExecutor preloadExecutor = new TaskExecutor("AipManager Preloader");
    private final ReadWriteActionLock rwl = new ReadWriteActionLock();
    /**
     * Replaced as a whole by resetMetaDataIndex; doWithIndex and getTileInfo rebuild it when it is
     * null.
     */
    private AipIndex aipIndex = null;
    /**
     * Kept in memory and written back to the downloaded-index JSON file on every register or
     * delete, so the file and the list stay the same.
     */
    private List<String> downloadedTiles = null;
    /**
     * Cache of loaded tile data keyed by (type, tile), with a budget of 15 * 1024 * 1024 units as
     * counted by sizeOf below; a miss loads the tile through create.
     */
    private final ContextAwareLru<DataRequest<?>, CommonData<?>> lruData = new ContextAwareLru<DataRequest<?>, CommonData<?>>(15 * 1024 * 1024) {

        @Override
        protected CommonData<?> create(Context context, DataRequest<?> dataRequest) {
            // Chooses the loader by exact class match. A class not listed here yields null, and
            // every caller skips a null entry.
            if (dataRequest.dataClass.equals(Airport.class)) {
                return new AirportData(context, dataRequest.tileId);
            } else if (dataRequest.dataClass.equals(Airspace.class)) {
                return new AirspaceData(context, dataRequest.tileId);
            } else if (dataRequest.dataClass.equals(Navaid.class)) {
                return new NavaidData(context, dataRequest.tileId);
            } else if (dataRequest.dataClass.equals(ReportingPoint.class)) {
                return new ReportingPointData(context, dataRequest.tileId);
            } else if (dataRequest.dataClass.equals(TrafficPattern.class)) {
                return new TrafficPatternData(context, dataRequest.tileId);
            }
            return null;
        }

        @Override
        protected int sizeOf(DataRequest<?> dataRequest, CommonData<?> commonData) {
            // DataRequest.sizeOf is 0, so only the loaded data counts against the cache budget.
            return dataRequest.sizeOf() + commonData.sizeOf();
        }
    };

    /**
     * This is double-checked initialisation. The volatile flag lets the fast path return without
     * taking the lock, and the flag is tested again under the write lock so only one thread does
     * the work. The flag is set last so no thread sees a half-built state. The order is: copy the
     * bundled AIP, load the downloaded-tiles list, then build the index and grid.
     */
    private void init(Context context) {
        if (bInitialized)
            return;
        // Runs resetCacheAndData and resetMetaDataIndex while this write action is held; their own
        // writeAction calls are therefore nested on the same thread.
        rwl.writeAction(() -> {
            if (bInitialized)
                return;
            oT.Logging.log(Log.DEBUG, "Initializing aipManager.");
            Tools.copyInitialAIPFromAssets(context);
            // Loads the downloaded-tiles list first; building it from the directories may call
            // getTileInfo, which builds the index itself if it is still null.
            resetCacheAndData(context);
            resetMetaDataIndex(context);
            bInitialized = true;
        });
    }

    public void trimMemory() {
        // Drops every cached tile; later queries reload tiles from disk on demand.
        lruData.evictAll();
    }

    /**
     * Cache key for one data type in one tile. equals and hashCode use both fields, so two
     * separate requests for the same type and tile find the same cache entry.
     */
    private static class DataRequest<T extends DataType<?>> implements SizeOf {
        Class<T> dataClass;
        String tileId;

        public DataRequest(Class<T> dataClass, String tileId) {
            this.dataClass = dataClass;
            this.tileId = tileId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof DataRequest))
                return false;
            @SuppressWarnings("unchecked") DataRequest<T> that = (DataRequest<T>) o;
            return dataClass.equals(that.dataClass) && tileId.equals(that.tileId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataClass, tileId);
        }

        @Override
        public int sizeOf() {
            // Keys count as zero, leaving the cache size to the loaded data alone.
            return 0;
        }
    }

    /**
     * Callback that receives the live index while the write lock is held.
     */
    public interface DoWithIndexAction {
        void execute(AipIndex aipIndex);
    }

    /**
     * Callback that receives the live downloaded-tiles list (not a copy) while the write lock is
     * held, so changes it makes change the manager's state.
     */
    public interface DoWithDownloadedTilesAction {
        void execute(List<String> list);
    }

    public void doWithIndex(Context context, DoWithIndexAction action) {
        init(context);
        // Uses the write side because the index may need rebuilding here and the action may change
        // shared state.
        rwl.writeAction(() -> {
            if (aipIndex == null) {
                resetMetaDataIndex(context);
            }
            action.execute(aipIndex);
        });
    }

    public void doWithDownloadedTiles(Context context, DoWithDownloadedTilesAction action) {
        init(context);
        rwl.writeAction(() -> {
            if (downloadedTiles == null) {
                init(context);
            }
            action.execute(downloadedTiles);
        });
    }

    /**
     * Empties the tile cache, then reloads the downloaded-tiles list from its JSON file. If that
     * file is missing, the list is rebuilt by scanning the tile directories, which also writes the
     * file and the cycle.
     */
    public void resetCacheAndData(Context context) {
        rwl.writeAction(() -> {
            lruData.evictAll();
            File downloadFile = new File(context.getFilesDir(), Data.Filenames.downloadedIndex);
            if (!downloadFile.isFile()) {
                downloadedTiles = generateDownloadedTilesIndex(context);
            } else {
                downloadedTiles = oT.Json.getListFromFile(downloadFile, String.class);
            }
        });
    }

    public void resetMetaDataIndex(Context context) {
        rwl.writeAction(() -> {
            aipIndex = new AipIndex(context);
            // The grid depends on the index metadata (bounds and lat/lng steps), so both are
            // rebuilt together under one write action.
            gridDefinition = new GridDefinition(aipIndex.meta.boundingBox, aipIndex.meta.deltaLat, aipIndex.meta.deltaLng);
        });
    }

    /**
     * Returns at once. A background task loads all five data types for the tile holding the
     * coordinates into the cache, so later queries there find them without reading from disk.
     */
    public void preloadDataForCoords(Context context, ICoordinates coordinates) {
        preloadExecutor.executeTask((BackgroundTask.Pure) () -> {
            init(context);
            rwl.readAction(() -> {
                String tileId = gridDefinition.getTileIdentifierByCoords(coordinates);
                lruData.get(context, new DataRequest<>(Airport.class, tileId));
                lruData.get(context, new DataRequest<>(Airspace.class, tileId));
                lruData.get(context, new DataRequest<>(Navaid.class, tileId));
                lruData.get(context, new DataRequest<>(ReportingPoint.class, tileId));
                lruData.get(context, new DataRequest<>(TrafficPattern.class, tileId));
            });
        });
    }

    /**
     * Gathers matches from every tile the box touches. An item stored in several tiles appears
     * once, because results are merged into a map keyed by item id.
     */
    private <T extends DataType<?>> List<T> getDataByBoundingBox(Context context, Class<T> type, BoundingBox boundingBox, IDataFilter<T> filter) {
        init(context);
        return rwl.readAction(() -> {
            List<T> result;
            ConcurrentHashMap<Object, T> orderedResult = new ConcurrentHashMap<>();
            List<String> tileIds = gridDefinition.getTileIdentifiersByBoundingBox(boundingBox);
            for (String id : tileIds) {
                DataRequest<T> request = new DataRequest<>(type, id);
                @SuppressWarnings("unchecked") CommonData<T> dataInfo = (CommonData<T>) lruData.get(context, request);
                if (dataInfo == null)
                    continue;
                result = dataInfo.getByBoundingBox(boundingBox, filter);
                // With one tile there is nothing to merge, so that tile's list is returned as it
                // is. If that single tile is not loaded, the loop ends and an empty list is
                // returned.
                if (tileIds.size() == 1)
                    return result;
                // The parallel stream puts entries from several threads at once, hence the
                // concurrent map; the output order follows map iteration, not tile order.
                result.parallelStream().forEach(e -> orderedResult.put(e.id, e));
            }
            return new ArrayList<>(orderedResult.values());
        });
    }

    public List<Airport> getAirportsByBoundingBox(Context context, BoundingBox boundingBox, AirportFilter filter) {
        return getDataByBoundingBox(context, Airport.class, boundingBox, filter);
    }

    public List<Navaid> getNavaidsByBoundingBox(Context context, BoundingBox boundingBox, NavaidFilter filter) {
        return getDataByBoundingBox(context, Navaid.class, boundingBox, filter);
    }

    public List<ReportingPoint> getReportingPointsByBoundingBox(Context context, BoundingBox boundingBox, ReportingPointFilter filter) {
        return getDataByBoundingBox(context, ReportingPoint.class, boundingBox, filter);
    }

    public List<Airspace> getAirspacesByBoundingBox(Context context, BoundingBox boundingBox, AirspaceFilter filter) {
        return getDataByBoundingBox(context, Airspace.class, boundingBox, filter);
    }


    public List<TrafficPattern> getTrafficPatternsByBoundingBox(Context context, BoundingBox boundingBox) {
        return getDataByBoundingBox(context, TrafficPattern.class, boundingBox, null);
    }

    /**
     * Same tile walk and id-based merge as getDataByBoundingBox. Tiles are chosen by the polygon's
     * bounding box, and each tile's data then tests against the polygon itself.
     */
    private <T extends DataType<?>> List<T> getDataByPolygon(Context context, Class<T> type, Polygon polygon, IDataFilter<T> filter) {
        init(context);
        return rwl.readAction(() -> {
            List<T> result;
            ConcurrentHashMap<Object, T> orderedResult = new ConcurrentHashMap<>();
            List<String> tileIds = gridDefinition.getTileIdentifiersByBoundingBox(polygon.getBoundingBox());
            for (String id : tileIds) {
                DataRequest<T> request = new DataRequest<>(type, id);
                @SuppressWarnings("unchecked") CommonData<T> dataInfo = (CommonData<T>) lruData.get(context, request);
                if (dataInfo == null)
                    continue;
                result = dataInfo.getByPolygon(polygon, filter);
                if (tileIds.size() == 1)
                    return result;
                result.parallelStream().forEach(e -> orderedResult.put(e.id, e));
            }
            return new ArrayList<>(orderedResult.values());
        });
    }

    public List<Airport> getAirportsByPolygon(Context context, Polygon polygon, AirportFilter filter) {
        return getDataByPolygon(context, Airport.class, polygon, filter);
    }

    public List<Navaid> getNavaidsByPolygon(Context context, Polygon polygon, NavaidFilter filter) {
        return getDataByPolygon(context, Navaid.class, polygon, filter);
    }

    public List<ReportingPoint> getReportingPointsByPolygon(Context context, Polygon polygon, ReportingPointFilter filter) {
        return getDataByPolygon(context, ReportingPoint.class, polygon, filter);
    }

    /**
     * Concatenates airports, navaids and reporting points in that order, with no merging across
     * types.
     */
    public List<PointDataType<?>> getAllWaypointsByPolygon(Context context, Polygon polygon, AirportFilter airportFilter, NavaidFilter navaidFilter, ReportingPointFilter vrpFilter) {
        ArrayList<PointDataType<?>> result = new ArrayList<>();
        result.addAll(getAirportsByPolygon(context, polygon, airportFilter));
        result.addAll(getNavaidsByPolygon(context, polygon, navaidFilter));
        result.addAll(getReportingPointsByPolygon(context, polygon, vrpFilter));
        return result;
    }

    public List<Airspace> getAirspacesByPolygon(Context context, Polygon polygon, AirspaceFilter filter) {
        return getDataByPolygon(context, Airspace.class, polygon, filter);
    }

    public List<TrafficPattern> getTrafficPatternsByPolygon(Context context, Polygon polygon) {
        return getDataByPolygon(context, TrafficPattern.class, polygon, null);
    }

    /**
     * Tiles come from the grid's coordinate-plus-radius lookup. Each tile is asked for no more
     * than the results still wanted. Example: with maxResults 10 and 4 distinct items already
     * merged, the next tile is asked for 6.
     */
    private <T extends PointDataType<?>> List<T> getDataWithinRadius(Context context, Class<T> type, ICoordinates position, double radiusM, IDataFilter<T> filter, int maxResults) {
        init(context);
        return rwl.readAction(() -> {
            List<T> result;
            ConcurrentHashMap<Object, T> orderedResult = new ConcurrentHashMap<>();
            List<String> tileIds = gridDefinition.getTileIdentifiersByCoordsNRadius(position, radiusM);
            for (String id : tileIds) {
                DataRequest<T> request = new DataRequest<>(type, id);
                @SuppressWarnings("unchecked") CommonData<T> dataInfo = (CommonData<T>) lruData.get(context, request);
                if (dataInfo == null)
                    continue;
                result = dataInfo.getWithinRadius(position, radiusM, filter, maxResults - orderedResult.size());
                if (tileIds.size() == 1)
                    return result;
                result.parallelStream().forEach(e -> orderedResult.put(e.id, e));
            }
            return new ArrayList<>(orderedResult.values());
        });
    }

    public List<Airport> getAirportsWithinRadius(Context context, ICoordinates position, double radiusM, AirportFilter filter, int maxResults) {
        return getDataWithinRadius(context, Airport.class, position, radiusM, filter, maxResults);
    }

    public List<Navaid> getNavaidsWithinRadius(Context context, ICoordinates position, double radiusM, NavaidFilter filter, int maxResults) {
        return getDataWithinRadius(context, Navaid.class, position, radiusM, filter, maxResults);
    }

    public List<ReportingPoint> getReportingPointsWithinRadius(Context context, ICoordinates position, double radiusM, ReportingPointFilter filter, int maxResults) {
        return getDataWithinRadius(context, ReportingPoint.class, position, radiusM, filter, maxResults);
    }

    public List<PointDataType<?>> getAllWaypointsWithinRadius(Context context, ICoordinates position, double radiusM, AirportFilter airportFilter, NavaidFilter navaidFilter, ReportingPointFilter vrpFilter) {
        ArrayList<PointDataType<?>> result = new ArrayList<>();
        // A maxResults of -1 is passed for each of the three types.
        result.addAll(getAirportsWithinRadius(context, position, radiusM, airportFilter, -1));
        result.addAll(getNavaidsWithinRadius(context, position, radiusM, navaidFilter, -1));
        result.addAll(getReportingPointsWithinRadius(context, position, radiusM, vrpFilter, -1));
        return result;
    }

    /**
     * Loads every candidate within the radius with maxResults -1, then picks the one with the
     * smallest distance to coords. If two candidates are equally close, the unordered parallel min
     * may return either.
     */
    private <T extends PointDataType<?>> T getClosestDataWithinRadius(Context context, Class<T> type, ICoordinates coords, double maximalDistanceM, IDataFilter<T> filter) {
        init(context);
        return rwl.readAction(() -> {
            List<T> candidates = getDataWithinRadius(context, type, coords, maximalDistanceM, filter, -1);
            // Returns null when nothing matches; the min below would also give null.
            if (candidates.isEmpty()) return null;
            return candidates
                    .parallelStream()
                    .unordered()
                    .min(Comparator.comparingDouble(a -> oT.Geo.getDistance(a.coords, coords)))
                    .orElse(null);
        });
    }

    public Airport getClosestAirportWithinRadius(Context context, ICoordinates coords, double maximalDistanceM, AirportFilter filter) {
        return getClosestDataWithinRadius(context, Airport.class, coords, maximalDistanceM, filter);
    }

    public Navaid getClosestNavaidWithinRadius(Context context, ICoordinates coords, double maximalDistanceM, NavaidFilter filter) {
        return getClosestDataWithinRadius(context, Navaid.class, coords, maximalDistanceM, filter);
    }

    public ReportingPoint getClosestReportingPointWithinRadius(Context context, ICoordinates coords, double maximalDistanceM, ReportingPointFilter filter) {
        return getClosestDataWithinRadius(context, ReportingPoint.class, coords, maximalDistanceM, filter);
    }

    /**
     * Shared walk for lookups by ID or ident. With coordinates, only the tile holding them is
     * searched. With null coordinates, every downloaded tile is searched in list order, and the
     * first non-null result from lookup wins.
     */
    private <T extends DataType<?>> T findInTiles(Context context, Class<T> dataClass, ICoordinates coords, Function<CommonData<T>, T> lookup) {
        init(context);
        return rwl.readAction(() -> {
            List<String> tileIds = (coords != null) ? Collections.singletonList(gridDefinition.getTileIdentifierByCoords(coords)) : downloadedTiles;
            for (String tileId : tileIds) {
                DataRequest<T> request = new DataRequest<>(dataClass, tileId);
                @SuppressWarnings("unchecked") CommonData<T> dataInfo = (CommonData<T>) lruData.get(context, request);
                if (dataInfo == null)
                    continue;
                T result = lookup.apply(dataInfo);
                if (result != null)
                    return result;
            }
            return null;
        });
    }

    private <T extends DataType<?>> T getDataByID(Context context, Class<T> dataClass, Object id, ICoordinates coords) {
        // Lookup by the item's ID within the tiles chosen by findInTiles.
        return findInTiles(context, dataClass, coords, dataInfo -> dataInfo.getByID(id));
    }

    public Airport getAirportByID(Context context, String airportID, ICoordinates coords) {
        return getDataByID(context, Airport.class, airportID, coords);
    }

    public Navaid getNavaidByID(Context context, String navaidID, ICoordinates coords) {
        return getDataByID(context, Navaid.class, navaidID, coords);
    }

    public ReportingPoint getReportingPointByID(Context context, String vrpID, ICoordinates coords) {
        return getDataByID(context, ReportingPoint.class, vrpID, coords);
    }

    public Airspace getAirspaceByID(Context context, int airspaceID, ICoordinates coords) {
        return getDataByID(context, Airspace.class, airspaceID, coords);
    }

    private <T extends PointDataType<?>> T getDataByIdent(Context context, Class<T> dataClass, String ident, ICoordinates coords) {
        // Lookup by ident. The same coordinates go both to tile selection and to the per-tile
        // getByIdent.
        return findInTiles(context, dataClass, coords, dataInfo -> dataInfo.getByIdent(ident, coords));
    }

    public Airport getAirportByIdent(Context context, String airportID) {
        // No coordinates are passed, so every downloaded tile is searched until the first match.
        return getDataByIdent(context, Airport.class, airportID, null);
    }

    public Navaid getNavaidByIdent(Context context, String navaidID) {
        return getDataByIdent(context, Navaid.class, navaidID, null);
    }

    public ReportingPoint getReportingPointByIdent(Context context, String vrpID) {
        return getDataByIdent(context, ReportingPoint.class, vrpID, null);
    }

    /**
     * Tries an exact match first, by ID or by ident depending on isID, in the tile at coords. Only
     * on a miss does it fall back to the nearest item of the type within maximalDistanceM, with no
     * filter applied.
     */
    private <T extends PointDataType<?>> T getDataByBestFit(Context context, Class<T> dataClass, Object id, ICoordinates coords, double maximalDistanceM, boolean isID) {
        init(context);
        return rwl.readAction(() -> {
            T result;
            if (isID)
                result = getDataByID(context, dataClass, id, coords);
            else
                result = getDataByIdent(context, dataClass, (String) id, coords);
            if (result == null)
                result = getClosestDataWithinRadius(context, dataClass, coords, maximalDistanceM, null);
            return result;
        });
    }

    public Airport getAirportByIdBestFit(Context context, String airportID, ICoordinates coords) {
        return getDataByBestFit(context, Airport.class, airportID, coords, DEFAULT_SEARCH_RADIUS_M, true);
    }

    public Navaid getNavaidByIdBestFit(Context context, String navaidID, ICoordinates coords) {
        return getDataByBestFit(context, Navaid.class, navaidID, coords, DEFAULT_SEARCH_RADIUS_M, true);
    }

    public ReportingPoint getReportingPointByIdBestFit(Context context, String vrpID, ICoordinates coords) {
        return getDataByBestFit(context, ReportingPoint.class, vrpID, coords, DEFAULT_SEARCH_RADIUS_M, true);
    }

    public Airport getAirportByIdentBestFit(Context context, String airportIdent, ICoordinates coords, double radius) {
        return getDataByBestFit(context, Airport.class, airportIdent, coords, radius, false);
    }

    public Navaid getNavaidByIdentBestFit(Context context, String navaidIdent, ICoordinates coords, double radius) {
        return getDataByBestFit(context, Navaid.class, navaidIdent, coords, radius, false);
    }

    public ReportingPoint getReportingPointByIdentBestFit(Context context, String pointIdent, ICoordinates coords, double radius) {
        return getDataByBestFit(context, ReportingPoint.class, pointIdent, coords, radius, false);
    }

    /**
     * Runs the ident best-fit for all three point types and keeps the one closest to coords.
     * Example: airport 3 km, navaid 1 km and reporting point 2 km away gives the navaid. Because
     * the comparisons are strict, equal distances keep the airport over the navaid and the navaid
     * over the reporting point.
     */
    public PointDataType<String> getPointByIdentBestFit(Context context, String ident, ICoordinates coords, double radius) {
        init(context);
        return rwl.readAction(() -> {
            PointDataType<String> resultAirport = getAirportByIdentBestFit(context, ident, coords, radius);
            PointDataType<String> resultNavaid = getNavaidByIdentBestFit(context, ident, coords, radius);
            PointDataType<String> resultRP = getReportingPointByIdentBestFit(context, ident, coords, radius);
            if (resultNavaid != null && (resultAirport == null || oT.Geo.getDistance(coords, resultNavaid.coords) < oT.Geo.getDistance(coords, resultAirport.coords))) {
                resultAirport = resultNavaid;
            }
            if (resultRP != null && (resultAirport == null || oT.Geo.getDistance(coords, resultRP.coords) < oT.Geo.getDistance(coords, resultAirport.coords))) {
                resultAirport = resultRP;
            }
            return resultAirport;
        });
    }

    /**
     * Looks only in the tile that holds the airport's coordinates, and returns an empty list if
     * that tile's traffic patterns are not loaded.
     */
    public List<TrafficPattern> getTrafficPatternsByAirport(Context context, Airport airport) {
        init(context);
        return rwl.readAction(() -> {
            String tileId = gridDefinition.getTileIdentifierByCoords(airport.coords);
            DataRequest<TrafficPattern> request = new DataRequest<>(TrafficPattern.class, tileId);
            TrafficPatternData dataInfo = (TrafficPatternData) lruData.get(context, request);
            if (dataInfo == null)
                return new ArrayList<>(0);
            return dataInfo.getByAirportID(airport.id);
        });
    }

    /**
     * Searches every downloaded tile in list order. Each tile is asked for the remaining count:
     * with a maximum of 20 and 12 already found, the next tile is asked for 8. The loop stops once
     * the maximum is reached.
     */
    private <T extends DataType<?>> List<T> getDataByKey(Context context, Class<T> dataClass, String key, int maximumResultCount, IDataFilter<T> filter) {
        init(context);
        List<T> result = new ArrayList<>();
        rwl.readAction(() -> {
            for (String tileId : downloadedTiles) {
                DataRequest<T> request = new DataRequest<>(dataClass, tileId);
                @SuppressWarnings("unchecked") CommonData<T> dataInfo = (CommonData<T>) lruData.get(context, request);
                if (dataInfo == null)
                    continue;
                result.addAll(dataInfo.getByKey(key, filter, maximumResultCount - result.size()));
                // With a maximum of zero or less this test never passes, so every downloaded tile
                // is searched.
                if (maximumResultCount > 0 && result.size() >= maximumResultCount)
                    return;
            }
        });
        // Sorting by the items' natural order happens after the read lock is released, on this
        // call's own list.
        Collections.sort(result, Comparable::compareTo);
        return result;
    }

    public List<Airport> getAirportsByKey(Context context, String key, int maximumResultCount, AirportFilter filter) {
        return getDataByKey(context, Airport.class, key, maximumResultCount, filter);
    }

    public List<Navaid> getNavaidsByKey(Context context, String key, int maximumResultCount, NavaidFilter filter) {
        return getDataByKey(context, Navaid.class, key, maximumResultCount, filter);
    }

    public List<ReportingPoint> getReportingPointsByKey(Context context, String key, int maximumResultCount, ReportingPointFilter filter) {
        return getDataByKey(context, ReportingPoint.class, key, maximumResultCount, filter);
    }

    /**
     * Uses only the tile that holds the coordinates. Each polygon item that tile returns for the
     * point is included.
     */
    private <T extends PolygonDataType> List<T> getPolyDataByCoords(Context context, Class<T> dataClass, ICoordinates coords) {
        init(context);
        return rwl.readAction(() -> {
            String tileId = gridDefinition.getTileIdentifierByCoords(coords);
            DataRequest<T> request = new DataRequest<>(dataClass, tileId);
            @SuppressWarnings("unchecked") CommonData<T> dataInfo = (CommonData<T>) lruData.get(context, request);
            if (dataInfo == null)
                return new ArrayList<>(0);
            return dataInfo.getByCoords(coords);
        });
    }

    public List<Airspace> getAirspacesByCoords(Context context, ICoordinates coords, boolean descendingAltitudeOrder) {
        List<Airspace> airspaceList = getPolyDataByCoords(context, Airspace.class, coords);
        // Unsorted by default; the descending sort is left to AirspaceTools.
        if (descendingAltitudeOrder)
            airspaceList = AirspaceTools.sortAirspaces(airspaceList, oTD.sortDirections.descending);
        return airspaceList;
    }

    public boolean isTileDownloaded(Context context, String tileId) {
        init(context);
        return rwl.readAction(() -> downloadedTiles.contains(tileId));
    }

    public boolean isTileDownloaded(Context context, ICoordinates coordinates) {
        init(context);
        // The nested isTileDownloaded takes the read action again inside this one.
        return rwl.readAction(() -> isTileDownloaded(context, gridDefinition.getTileIdentifierByCoords(coordinates)));
    }

    public boolean isAnyTileDownloaded(Context context) {
        init(context);
        return rwl.readAction(() -> !downloadedTiles.isEmpty());
    }

    /**
     * Treats each subdirectory of the AIP directory as a downloaded tile named after the
     * directory. The cycle is read from the data file of the first tile that has any data. Within
     * that tile, files are tried in this order: airports, navaids, airspaces, reporting points,
     * traffic patterns. If no tile yields a cycle, the current UTC time is used. The list and the
     * cycle are both written to their files.
     */
    private List<String> generateDownloadedTilesIndex(Context context) {
        return rwl.writeAction(() -> {
            oT.Logging.log(Log.DEBUG, "AIP Manager: Generating downloaded tiles index.");
            List<String> tiles = new ArrayList<>();
            Date cycle = null;
            String filenameTemplate;
            File aipDir = new File(context.getFilesDir(), Data.Directories.aip(false));
            File[] aipIndexDir = aipDir.listFiles();
            if (aipIndexDir != null)
                for (File index : aipIndexDir)
                    if (index.isDirectory()) {
                        tiles.add(index.getName());
                        // Once a cycle is found, later tiles are only added to the list. A tile
                        // with no data files leaves cycle null, so the next tile is tried.
                        if (cycle == null) {
                            AipIndex.TileInfo tileInfo = getTileInfo(context, index.getName());
                            if (tileInfo.hasAirports)
                                filenameTemplate = Data.Filenames.airports(false);
                            else if (tileInfo.hasNavaids)
                                filenameTemplate = Data.Filenames.navaids(false);
                            else if (tileInfo.hasAirspaces)
                                filenameTemplate = Data.Filenames.airspaces(false);
                            else if (tileInfo.hasReportingPoints)
                                filenameTemplate = Data.Filenames.vrp(false);
                            else if (tileInfo.hasTrafficPatterns)
                                filenameTemplate = Data.Filenames.trafficPatterns(false);
                            else filenameTemplate = "";
                            if (!filenameTemplate.isEmpty()) {
                                // The template's {tileid} placeholder is replaced by the directory
                                // name to get that tile's file.
                                String filename = filenameTemplate.replace("{tileid}", index.getName());
                                cycle = Tools.getCycleFromDataString(oT.IO.readAllText(context, filename));
                            }
                        }
                    }
            if (cycle == null)
                cycle = oT.DateTime.getUTCdatetimeAsDate();
            oT.Json.toJsonFile(context, Data.Filenames.downloadedIndex, tiles);
            setCycle(context, cycle);
            return tiles;
        });
    }

    public String getTileIdentifierByCoords(Context context, ICoordinates coordinates) {
        init(context);
        return rwl.readAction(() -> gridDefinition.getTileIdentifierByCoords(coordinates));
    }

    public AipIndex.TileInfo getTileInfo(Context context, String tileId) {
        // One-element holder so the lambda can hand back its result.
        final Object[] result = new Object[1];
        Runnable action = () -> {
            // Linear search over the first tileCount index entries by tile ID. A tile that is not
            // in the index gets a TileInfo with all flags false.
            for (int i = 0; i < aipIndex.meta.tileCount; i++) {
                if (aipIndex.tiles.get(i).ID.equals(tileId)) {
                    result[0] = aipIndex.tiles.get(i);
                    return;
                }
            }
            result[0] = new AipIndex.TileInfo(false, false, false, false, false, false);
        };
        // Tries the read side first. Only when the index is still null does it take the write
        // side, check again and build the index there before searching.
        if (!rwl.readAction(() -> {
            if (aipIndex != null) {
                action.run();
                return true;
            }
            return false;
        })) {
            rwl.writeAction(() -> {
                if (aipIndex == null) {
                    resetMetaDataIndex(context);
                }
                action.run();
            });
        }
        return (AipIndex.TileInfo) result[0];
    }

    public void deleteEntireAIP(Context context) {
        // Runs under the write lock with the live tile list. deleteAIPForTile removes each tile
        // from this same list, so walking from the end keeps the indices of unvisited entries
        // valid.
        doWithDownloadedTiles(context, list -> {
            for (int i = list.size() - 1; i >= 0; i--) {
                deleteAIPForTile(context, list.get(i), false);
            }
            // Each tile deletion skips the cache reset; a single reset afterwards empties the
            // cache and reloads the now-empty list from its file.
            resetCacheAndData(context);
        });
    }

    public void deleteAIPForTile(Context context, String tileId, boolean triggerCacheReset) {
        init(context);
        rwl.writeAction(() -> {
            oT.Logging.log(Log.DEBUG, "Deleting AIP for Tile " + tileId);
            // Deletes the direct entries of the tile directory and then the directory itself.
            File aipTileDir = new File(context.getFilesDir(), "aip/" + tileId);
            if (aipTileDir.isDirectory()) {
                File[] files = aipTileDir.listFiles();
                if (files != null)
                    for (File file : files) {
                        file.delete();
                    }
                aipTileDir.delete();
            }
            // Removes the tile from the list and rewrites the index file. When the list is null or
            // already empty it is left as it is.
            if (downloadedTiles != null && !downloadedTiles.isEmpty()) {
                downloadedTiles.remove(tileId);
                oT.Json.toJsonFile(context, Data.Filenames.downloadedIndex, downloadedTiles);
            }
            // Callers deleting several tiles pass false and reset once at the end, as
            // deleteEntireAIP does.
            if (triggerCacheReset) resetCacheAndData(context);
        });
    }

    public void registerAIPForTile(Context context, String tileId) {
        init(context);
        rwl.writeAction(() -> {
            oT.Logging.log(Log.DEBUG, "AIP-Manager: Registering AIP for tile.");
            if (downloadedTiles == null) {
                init(context);
            }
            // Adding only when absent keeps the list free of duplicates. The file is rewritten
            // only when the list changed.
            if (!downloadedTiles.contains(tileId)) {
                downloadedTiles.add(tileId);
                oT.Json.toJsonFile(context, Data.Filenames.downloadedIndex, downloadedTiles);
            }
        });
    }

    /**
     * Reads the stored cycle. If it is missing, the tile index is rebuilt, which also writes a
     * cycle (from a tile's data or the current UTC time), and the file is read again.
     */
    public Date getCycle(Context context) {
        oT.Logging.log(Log.DEBUG, "AIP-Manager: Getting cycle");
        Date value = oT.Json.getDateFromFile(context, Data.Filenames.downloadedCycle);
        if (value == null) {
            generateDownloadedTilesIndex(context);
            return oT.Json.getDateFromFile(context, Data.Filenames.downloadedCycle);
        }
        return value;
    }

    /**
     * Writes the given date to the cycle file; the index rebuild calls this too.
     */
    public void setCycle(Context context, Date value) {
        oT.Logging.log(Log.DEBUG, "AIP-Manager: Setting cycle");
        oT.Json.writeDateToFile(context, Data.Filenames.downloadedCycle, value);
    }
}

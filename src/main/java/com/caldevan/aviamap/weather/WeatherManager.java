/*
 * Keeps locally stored gridded weather archives for each data provider, answers map and point
 * queries from them, and drives background downloads of newer data. init builds the per-provider
 * maps (service area, cycle, tile IDs, forecast times) from disk under rwl, and the data queries
 * call init before they read those maps under the read lock. Query results come through caches
 * keyed by request objects: archives are opened per provider and tile, and a Layer read from them
 * feeds the polygon, value and wind caches. Update runs go through the shared executor under
 * rwlUpdate and reschedule themselves through a main-thread Handler. Finished downloads are moved
 * from the temporary into the permanent directory, and reInit then reloads everything.
 */
package com.caldevan.aviamap.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import co.melvetro.aip.WeatherDefinitions;
import co.melvetro.griddeddataformat.GriddedDataArchive;
import co.melvetro.griddeddataformat.GriddedDataFile;
import co.melvetro.griddeddataformat.Layer;
import co.melvetro.ot.arrays.Float2D;
import co.melvetro.ot.datetime.DateInterval;
import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.downloadmanager.DownloadReferencesStore;
import co.melvetro.ot.downloadmanager.DownloadTask;
import co.melvetro.ot.geometry.MultiPolygonBundle;
import co.melvetro.ot.geometry.MultiPolygonBundleLruCache;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geometry.Point3D;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.GridDefinition;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.ReadWriteActionLock;
import co.melvetro.ot.threading.TaskExecutor;
import co.melvetro.ot.utilities.PairList;
import co.melvetro.ot.utilities.SizeOf;
import co.melvetro.ot.utilities.cache.ContextAwareLru;

import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.MyApplication;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.manager.MapSettings;
import com.caldevan.aviamap.util.Data;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class WeatherManager {
    /**
     * Names of the files inside each archive. Parameter.getAssociatedGDFContentName picks one of
     * these three, and initDataProvider reads the forecast times from the 2D one.
     */
    private static final String GDF_WEATHER_2D = "WEATHER DATA 2D";
    private static final String GDF_WEATHER_3D = "WEATHER DATA 3D LOW RES";
    private static final String GDF_WEATHER_3D_WIND = "WEATHER DATA 3D WIND";
    /**
     * Format of the values in the time dimension. initDataProvider parses them into Dates and also
     * keeps each original string, so getLayerDimensions can pass the exact file string back when
     * it selects a layer.
     */
    private static final clsDateFormat GDF_DATETIME_FORMAT = new clsDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Dimension keys that getLayerDimensions uses to select one layer from a file.
     */
    private static final String DIMENSION_TIME = "TIME";
    private static final String DIMENSION_SURFACE = "SURFACE";
    private static final String DIMENSION_PARAMETER = "PARAMETER";
    /**
     * A missing-WiFi toast is shown at most once in this many minutes, measured from lastToast.
     */
    private static final int TOAST_MINIMUM_INTERVAL_MINUTES = 3;
    /**
     * An update check that comes within this many minutes of lastUpdateCheck is skipped and
     * rescheduled, unless a forced run cleared lastUpdateCheck first.
     */
    private static final int UPDATE_CHECK_MINIMUM_INTERVAL_MINUTES = 15;
    /**
     * Key under which download IDs and their requests are stored in DownloadReferencesStore, so
     * later download callbacks can be matched to this manager.
     */
    public static final String DOWNLOAD_HANDLER_ID = "Weather Manager";
    /**
     * Posts delayed retries on the main looper. runUpdate holds the one pending retry, so
     * scheduleUpdate can cancel it before it posts a new one.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable runUpdate = null;

    /**
     * Set only after an update run without index errors. A null value switches the rate limit off
     * for the next run.
     */
    private Date lastUpdateCheck = null;
    /**
     * Set by checkDownloadReferencesAsync when a download failed. The next update run turns it
     * into updateRetryCount and then clears it.
     */
    private boolean bLastUpdateHadDownloadError = false;
    private int updateRetryCount = 0;  // Counter for consecutive update runs after download errors

    private Date lastToast = null;
    /**
     * rwl guards the per-provider maps and the weather files on disk. rwlUpdate lets only one
     * update run, download completion or map-change reset proceed at a time.
     */
    private final ReadWriteActionLock rwl = new ReadWriteActionLock();
    private final ReadWriteActionLock rwlUpdate = new ReadWriteActionLock();  // Lock for the update process

    /**
     * Checked once outside and once inside the write action in init, so the maps are built once.
     * reInit sets it back to false to force a rebuild.
     */
    private boolean bInitialized = false;
    /**
     * One downloader per provider. The constructor creates all of them, and nothing replaces them
     * later.
     */
    private final HashMap<DataProvider, WeatherDownloader> downloaders;
    /**
     * Filled by initDataProvider: service area and cycle come from the provider's index file, and
     * tile IDs come from the .gda file names in its data directory.
     */
    private final HashMap<DataProvider, GridDefinition> serviceAreas = new HashMap<>();
    private final HashMap<DataProvider, Date> cycles = new HashMap<>();
    private final HashMap<DataProvider, Set<String>> tileIds = new HashMap<>();
    /**
     * Each entry pairs a parsed Date with its original time string, in the order of the file's
     * time dimension. getDateInterval uses the first and last entries as the range.
     */
    private final HashMap<DataProvider, PairList<Date, String>> dates = new HashMap<>();

    /**
     * One static executor shared by every instance. It runs init, update runs and download
     * handling in the background.
     */
    private static final TaskExecutor EXECUTOR = new TaskExecutor("WeatherManager");

    //A global tile definition for all archives, so not each archive must be loaded to gain that information
    private final GridDefinition gridDefinition = new GridDefinition(90,-90, -180, 180, 5, 5);

    //An LRU cache holding up to 4 opened weather data archives.
    private final ContextAwareLru<GDARequest, GriddedDataArchive> lruGDA = new ContextAwareLru<>(4) {
        // Returns null without opening a file when the tile is not among the provider's known tile
        // IDs. A failure to open the archive also ends in null, so callers treat both cases as "no
        // data".
        @Override
        protected GriddedDataArchive create(Context context, GDARequest request) {
            // tileIds must already hold this provider's set, which is why initDataProvider stores
            // the set before it opens its first archive through this cache.
            Set<String> requestedTileIds = tileIds.get(request.dataProvider);
            if (requestedTileIds == null || !requestedTileIds.contains(request.tileID))
                return null;

            try {
                return new GriddedDataArchive(context, Data.Filenames.weatherDataFile(
                        request.dataProvider, false, request.tileID));
            } catch (Exception e) {
                //TODO: Handle exception (maybe a warning or something for the user).
            }
            return null;
        }

        // Each archive that leaves the cache, whether evicted, replaced or cleared by trimMemory,
        // is closed here. The next get for the same key opens it again through create.
        @Override
        protected void entryRemoved(boolean evicted, GDARequest key,
                                    GriddedDataArchive oldValue, GriddedDataArchive newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            //Close the archive to free its resources; it is recreated again when needed.
            oldValue.close();
        }
    };

    //The CTOR calls all the downloaders Ctors. Don't make this call anything with the context.
    public WeatherManager() {
        //Set up downloaders for each data provider.
        downloaders = new HashMap<>();
        // Creates a downloader for every DataProvider value, so downloaders.get returns a
        // downloader for every provider.
        for (DataProvider dataProvider : DataProvider.values()) {
            downloaders.put(dataProvider, new WeatherDownloader(dataProvider));
        }
    }

    /**
     * Runs init in the background only when consent and license allow weather. Otherwise the maps
     * stay empty until a query calls init directly.
     */
    public void initAsync(Context context) {
        EXECUTOR.executeTask((BackgroundTask.Pure) () -> {
            if (WeatherManager.this.useWeather(context))
                WeatherManager.this.init(context);
        });
    }

    /**
     * The unlocked check keeps the lock off the common path. The repeated check inside the write
     * action covers two threads that start initializing at the same time. Each provider is then
     * reloaded from disk in turn, and a provider without files ends up with an empty tile set and
     * an empty date list.
     */
    private void init(Context context) {
        if (bInitialized)
            return;

        rwl.writeAction(() -> {
            //In the meantime, someone else might have been faster. So check again.
            if (bInitialized)
                return;

            serviceAreas.clear();
            cycles.clear();
            tileIds.clear();
            dates.clear();

            for (DataProvider dataProvider : DataProvider.values()) {
                initDataProvider(context, dataProvider);
            }

            // Set only after every provider is loaded, so a caller that returns early from the
            // unlocked check finds complete maps.
            bInitialized = true;
        });
    }

    /**
     * Drops every cached archive, value, wind result and disk polygon before rebuilding the maps.
     * This keeps results computed from replaced or deleted files from being served for the same
     * request keys. The selected provider is then applied again and listeners are told the data
     * changed.
     */
    private void reInit(Context context) {
        rwl.writeAction(() -> {
            clearCache(context);
            //reInit needs to reinitialize, even if initialized already.
            bInitialized = false;
            init(context);

            //Reapply the selected data provider and notify listeners about the changed data.
            WeatherSettings settings = WeatherSettings.getInstance(context);
            settings.setSelectedDataProvider(context, settings.getSelectedDataProvider());
            settings.fireDataChangedListener();
        });
    }

    /**
     * The index file supplies the grid and the cycle. Tile IDs are the .gda file names with the
     * last four characters cut off, so a file named "abc.gda" yields the tile ID "abc". Files with
     * any other ending are ignored.
     */
    private void initDataProvider(Context context, DataProvider dataProvider) {
        rwl.writeAction(() -> {
            WeatherIndex index = new WeatherIndex(context, Data.Filenames.weatherIndex(dataProvider, false));
            serviceAreas.put(dataProvider, index.grid);
            cycles.put(dataProvider, index.cycle);

            //Initialize locally available tile IDs from the downloaded archives.
            File dir = new File(context.getFilesDir(), Data.Directories.WeatherDataDir(dataProvider, false));
            File[] files = dir.listFiles();
            Set<String> tileIDs = new HashSet<>();
            // Forecast times are read from only one archive, the first .gda file in the listing,
            // so all tiles of a provider share a single date list.
            String anyID = null;
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".gda")) {
                        String tileID = file.getName().substring(0, file.getName().length() - 4);
                        tileIDs.add(tileID);
                        if (anyID == null)
                            anyID = tileID;
                    }
                }
            }
            tileIds.put(dataProvider, tileIDs);

            //Initialize locally available dates.
            PairList<Date, String> foundDates = new PairList<>();
            if (anyID != null) {
                // Goes through lruGDA, whose create accepts only tile IDs in tileIds, so the put
                // above must come first.
                GriddedDataArchive gda = lruGDA.get(context, new GDARequest(dataProvider, anyID));
                if (gda != null) {
                    GriddedDataFile gdf = gda.getFile(GDF_WEATHER_2D);
                    if (gdf != null) {
                        for (String timeStamp : gdf.getDimension(DIMENSION_TIME)) {
                            // Each time string is parsed into a Date and stored next to the
                            // original, so a Date can later be turned back into the exact string
                            // the file uses.
                            Date time = oT.DateTime.StringDateToDate(timeStamp, GDF_DATETIME_FORMAT);
                            foundDates.add(time, timeStamp);
                        }
                    }
                }
            }
            // A provider with no archive, no 2D file or an archive that failed to open gets an
            // empty list, so getDateCount returns 0 for it.
            dates.put(dataProvider, foundDates);
        });
    }

    /**
     * Empties only the in-memory caches. Polygons stay in the disk cache and are read from there
     * on the next request.
     */
    public void trimMemory() {
        //TODO: Check timeline handling. Perhaps it's better to only hold new things in the cache,
        //and if not, kick them out earlier, even if the capacity isn't full yet.
        lruGDA.evictAll();
        lruValues.evictAll();
        lruPolygons.evictAllFromMemory();  // Polygons stay in the disk cache.
        lruWind.evictAll();
    }

    /**
     * Also wipes the polygon disk cache, which trimMemory keeps.
     */
    public void clearCache(Context context) {
        trimMemory();
        lruPolygons.evictAll(context);
    }

    /**
     * Needs both user consent and the weather license. initAsync and updateWeatherDataAsync do
     * nothing when this returns false, while the queries call init whether it is true or not.
     */
    public boolean useWeather(Context context) {
        if (!oT.Legal.isConsentGiven(context))
            return false;

        if (!Data.Licensing.isPermitted(context, Data.Licensing.pWeather))
            return false;

        return true;
    }

    /**
     * Empties the "weather/" directory under the write lock, then rebuilds the state through
     * reInit. reInit also clears the caches, so nothing computed from the deleted files survives.
     */
    public void deleteWeatherData(Context context) {
        rwl.writeAction(() -> {
            oT.IO.emptyDirectory(context, "weather/");
            reInit(context);
        });
    }

    /**
     * Turns a request into one layer in three steps: the archive for its provider and tile, the
     * file chosen by its parameter, and the layer for its parameter, time and surface. Any step
     * that finds nothing makes the result null. Because a LayerRequest is a GDARequest, the same
     * object serves as the archive cache key.
     */
    private Layer getLayerForLayerRequest(Context context, LayerRequest request) {
        GriddedDataArchive gda = lruGDA.get(context, request);
        if (gda == null)
            return null;

        GriddedDataFile gdf = gda.getFile(request.parameter.getAssociatedGDFContentName());
        if (gdf == null)
            return null;

        return gdf.readLayer(getLayerDimensions(context, request));
    }

    /**
     * 2D parameters select by PARAMETER and TIME only, and the rest also select by SURFACE, using
     * an empty string when the surface is null. For example, Wind at FL50 selects PARAMETER
     * "WIND", SURFACE "FLIGHT LEVEL 50" and the file's own time string for the date.
     */
    private HashMap<String, String> getLayerDimensions(Context context, LayerRequest request) {
        HashMap<String, String> dimensions = new HashMap<>();
        dimensions.put(DIMENSION_PARAMETER, request.parameter.toValueString());
        dimensions.put(DIMENSION_TIME, getDateString(context, request.dataProvider, request.time));
        if (!request.parameter.is2DParameter())
            dimensions.put(DIMENSION_SURFACE, request.surface != null ? request.surface.toValueString() : "");

        return dimensions;
    }

    //Caches values computed from a weather layer.
    private abstract class LayerRequestLru<K extends LayerRequest, V> extends ContextAwareLru<K, V> {
        public LayerRequestLru(int maxSize) {
            super(maxSize);
        }

        /**
         * The value and wind caches share this first step: load the layer, return null when it is
         * missing, and otherwise hand the layer to the subclass.
         */
        @Override
        protected V create(Context context, K request) {
            //The layer can be null, if the request was invalid.
            Layer layer = getLayerForLayerRequest(context, request);
            if (layer == null)
                return null;

            return create(context, request, layer);
        }

        /**
         * Subclasses compute the cached result from a layer that is never null here.
         */
        protected abstract V create(Context context, K request, Layer layer);
    }

    //Polygon cache, kept in memory and on disk in "cache/weather/".
    private final MultiPolygonBundleLruCache<PolygonRequest> lruPolygons =
            new MultiPolygonBundleLruCache<>(PolygonRequest.class,"cache/weather/",
                    1024*1024*1024, 6553600 * 8) {
                // Builds the polygons for the whole tile at the requested value levels, clipped to
                // the tile's bounding box. getWeatherPolygons filters them to the caller's area
                // afterwards.
                @Override
                protected MultiPolygonBundle create(Context context, PolygonRequest request) {
                    //The layer can be null, if the request was invalid.
                    Layer layer = getLayerForLayerRequest(context, request);
                    if (layer == null)
                        return null;

                    return layer.getMultiPolygons(new BoundingBox(request.tileID), 0, request.valueLevels);
                }

                // Cost of an entry: the request's size estimate plus the bundle's own size,
                // counted against the cache limits.
                @Override
                protected int sizeOfCachedItem(PolygonRequest request, MultiPolygonBundle multiPolygonBundle) {
                    return request.sizeOf() + multiPolygonBundle.sizeOf();
                }
            };


    //Cache of values read at single coordinates, sized by the estimated bytes of request and values.
    private final LayerRequestLru<ValueRequest, float[]> lruValues = new LayerRequestLru<ValueRequest, float[]>((int) Math.round(4096 * 640)) {
        // Reads the layer's values at the exact requested coordinates. Because ValueRequest
        // compares coordinates, each distinct point becomes its own cache entry.
        @Override
        protected float[] create(Context context, ValueRequest request, Layer layer) {
            return layer.getValues(request.coords);
        }

        // Counts 4 bytes per float. Example: a request with a 7-character tile ID is sized
        // 4+28+16+16 = 64, and two values add 8, so the entry costs 72.
        @Override
        protected int sizeOf(ValueRequest valueRequest, float[] floats) {
            return valueRequest.sizeOf() + floats.length * 4;
        }
    };

    //Cache of computed wind values.
    //For computing wind speed and direction, the values of the 4 surrounding grid points are interpolated.
    private final LayerRequestLru<WindRequest, WeatherDefinitions.clsWind> lruWind = new LayerRequestLru<WindRequest, WeatherDefinitions.clsWind>((int) Math.round(4096 * 640)) {
        // When the coordinates resolve to a single grid point, the two values are read directly.
        // Otherwise the four surrounding points are read, and values[0] (speed) and values[1]
        // (direction in degrees) are turned into vector components. Interpolating the components
        // avoids the wraparound of angles: averaging 350 and 10 degrees directly would give 180.
        @Override
        protected WeatherDefinitions.clsWind create(Context context, WindRequest request, Layer layer) {
            ICoordinates[] area = layer.getGridDefinition().getSurroundingGridCoords(request.coords);
            // Single grid point: no interpolation is needed, and the stored speed and direction
            // are used as they are.
            if (area.length == 1) {
                float[] values = layer.getValues(request.coords);
                return new WeatherDefinitions.clsWind(values[0], values[1]);
            } else {
                // Four rows for the corner points and two columns: column 0 holds u and column 1
                // holds v.
                Float2D uvLayer = new Float2D(4, 2);
                //x = position, y = u or v
                for (int i = 0; i < 4; i++) {
                    float[] values = layer.getValues(area[i]);
                    //Create u and v components from the lookup at each corner
                    //of the grid's area around the target coords.
                    double d = values[1] / 180.0f * Math.PI;
                    uvLayer.set(i, 0, (float) (values[0] * Math.sin(d)));
                    uvLayer.set(i, 1, (float) (values[0] * Math.cos(d)));
                }

                //Now interpolate u and v to the requested coords.
                double u = oT.Geometry.interpolateBiLinear(new Point3D(area[0].point(), uvLayer.get(0, 0)),
                        new Point3D(area[1].point(), uvLayer.get(1, 0)),
                        new Point3D(area[2].point(), uvLayer.get(2, 0)),
                        new Point3D(area[3].point(), uvLayer.get(3, 0)),
                        request.coords);
                // Interpolates v in the same way as u, from the same four corner points.
                double v = oT.Geometry.interpolateBiLinear(new Point3D(area[0].point(), uvLayer.get(0, 1)),
                        new Point3D(area[1].point(), uvLayer.get(1, 1)),
                        new Point3D(area[2].point(), uvLayer.get(2, 1)),
                        new Point3D(area[3].point(), uvLayer.get(3, 1)),
                        request.coords);
                Point uv = new Point(u, v);

                // Speed is the length of the interpolated vector, and direction is the bearing
                // from the origin to it. Example: four corners of 10 at 90 degrees give u = 10 and
                // v = 0, so the speed is 10.
                return new WeatherDefinitions.clsWind(uv.getLength(), oT.Geometry.getBearingD(new Point(0,0), uv));
            }
        }

        // Cost of an entry: the request's size estimate plus the wind object's own size.
        @Override
        protected int sizeOf(WindRequest windRequest, WeatherDefinitions.clsWind clsWind) {
            return windRequest.sizeOf() + clsWind.sizeOf();
        }
    };

    /**
     * Returns the requested provider if it is available. Otherwise it returns the first available
     * one, in the order DWD, DWD_EU, NOAA that getSelectedDataProviders builds. If none is
     * available it returns NOAA, whether or not NOAA has data.
     */
    public DataProvider verifyDataProvider(Context context, DataProvider provider) {
        init(context);
        List<DataProvider> providers = getAvailableDataProviders(context );
        if (providers.contains(provider))
            return provider;

        if (!providers.isEmpty()) {
            return providers.get(0);
        }

        return DataProvider.NOAA;
    }

    /**
     * Only 3D parameters are checked, and a surface the provider does not offer is replaced by the
     * first one listed. Example: Wind at FL10 with DWD becomes Surface. For 2D parameters the
     * surface is returned unchanged.
     */
    public static Surface verifySurface(DataProvider dataProvider, Parameter parameter, Surface surface) {
        if (!parameter.is2DParameter()) {
            List<Surface> surfaces = getAvailableSurfaces(dataProvider, parameter);
            if (!surfaces.contains(surface))
                return surfaces.get(0);
        }
        return surface;
    }

    /**
     * Returns the parameter unchanged for every provider.
     */
    public static Parameter verifyParameter(DataProvider dataProvider, Parameter parameter) {
        return parameter;
    }

    /**
     * Reads three boolean preferences in a fixed order. DWD defaults to on and the others to off,
     * so without saved preferences the list is just DWD.
     */
    public static List<DataProvider> getSelectedDataProviders(Context context) {
        List<DataProvider> providers = new ArrayList<>();

        //Check the users preferences
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref.getBoolean("pref_WeatherProvider_DWD_ICON", true))
            providers.add(DataProvider.DWD);
        if (sharedPref.getBoolean("pref_WeatherProvider_DWD_ICON_EU", false))
            providers.add(DataProvider.DWD_EU);
        if (sharedPref.getBoolean("pref_WeatherProvider_NOAA_GFS", false))
            providers.add(DataProvider.NOAA);

        return providers;
    }

    /**
     * Lists providers that have at least one tile on disk. The order follows the HashMap's
     * iteration, not the enum order.
     */
    public List<DataProvider> getLocalDataProviders(Context context) {
        init(context);
        return rwl.readAction(() -> {
            List<DataProvider> providers = new ArrayList<>();
            for (DataProvider dataProvider : tileIds.keySet()) {
                Set<String> tilids = tileIds.get(dataProvider);
                if (tilids != null && !tilids.isEmpty())
                    providers.add(dataProvider);
            }
            return providers;
        });
    }

    /**
     * Return a list of all data providers that are selected by the user
     * AND ready for use (files present).
     * @param context The context.
     * @return The list of data providers that are available.
     */
    public List<DataProvider> getAvailableDataProviders(Context context) {
        // Walks the selected list, so the result keeps the selection order that verifyDataProvider
        // relies on when it takes the first entry. Example: selected DWD and NOAA, local NOAA
        // only, gives NOAA.
        init(context);
        List<DataProvider> localProviders = getLocalDataProviders(context);
        List<DataProvider> selectedProviders = getSelectedDataProviders(context);

        // The smaller of the two sizes is an upper bound for the number of providers in both
        // lists.
        List<DataProvider> weatherModels = new ArrayList<>(Math.min(localProviders.size(), selectedProviders.size()));
        for (DataProvider localProvider : selectedProviders) {
            if (localProviders.contains(localProvider))
                weatherModels.add(localProvider);
        }

        return weatherModels;
    }

    /**
     * Compares the two lists in both directions. A difference either way starts a forced update,
     * which deletes unselected data and downloads missing data. Returns true when that update was
     * started. Example: selected DWD with local DWD and NOAA passes the first loop, but the second
     * loop finds NOAA.
     */
    public boolean updateLocalDataProviders(Context context) {
        //Checks if the selected data providers differ from the local ones and starts an update when out of sync.
        init(context);
        oT.Logging.log(Log.INFO, "Updating local weather data providers.");
        List<DataProvider> localProviders = getLocalDataProviders(context);
        List<DataProvider> selectedProviders = getSelectedDataProviders(context);
        boolean bUpdate = false;
        for (DataProvider selectedProvider : selectedProviders) {
            if (!localProviders.contains(selectedProvider)) {
                bUpdate = true;
                break;
            }
        }

        // The second direction is checked only when the first found no difference.
        if (!bUpdate) {
            for (DataProvider dataProvider : localProviders) {
                if (!selectedProviders.contains(dataProvider)) {
                    bUpdate = true;
                    break;
                }
            }
        }
        if (bUpdate)
            updateWeatherDataAsync(context, true);
        return bUpdate;
    }

    /**
     * The area is the grid read from the provider's index file. It is null when no index was
     * loaded for that provider.
     */
    public BoundingBox getServiceArea(Context context, DataProvider dataProvider) {
        init(context);
        return rwl.readAction(() -> serviceAreas.get(dataProvider));
    }

    /**
     * Returns false when the provider has no service area.
     */
    public boolean isInServiceArea(Context context, DataProvider dataProvider, Coordinates coordinates) {
        BoundingBox boundingBox = getServiceArea(context, dataProvider);
        if (boundingBox == null)
            return false;

        return boundingBox.areCoordsInside(coordinates);
    }

    public Date getCycle(Context context, DataProvider dataProvider) {
        init(context);
        return rwl.readAction(() -> cycles.get(dataProvider));
    }

    /**
     * The three providers offer the same five parameters. Any other value gets an empty list.
     */
    public static List<Parameter> getAvailableParameters(DataProvider dataProvider) {
        if (dataProvider == DataProvider.NOAA || dataProvider == DataProvider.DWD || dataProvider == DataProvider.DWD_EU)
            return Arrays.asList(Parameter.Precipitation, Parameter.Ceiling, Parameter.CloudCover, Parameter.Wind, Parameter.WindSpeedGusts);

        return new ArrayList<>(0);
    }

    /**
     * For wind, NOAA offers FL10 and FL25 on top of the DWD levels. The cloud layers are the same
     * for both.
     */
    public static List<Surface> getAvailableSurfaces(DataProvider dataProvider, Parameter parameter) {
        if (dataProvider == DataProvider.NOAA) {
            if (parameter.is2DParameter()) {
                return Collections.singletonList(Surface.SingleSurface);
            } else {
                if (parameter == Parameter.Wind)
                    return Arrays.asList(Surface.Surface, Surface.FL10, Surface.FL20, Surface.FL25, Surface.FL30, Surface.FL50, Surface.FL65, Surface.FL100);
                else
                    return Arrays.asList(Surface.EntireAtmosphere, Surface.WMOLow, Surface.WMOMedium, Surface.WMOHigh);
            }
        } else if (dataProvider == DataProvider.DWD || dataProvider == DataProvider.DWD_EU) {
            if (parameter.is2DParameter()) {
                return Collections.singletonList(Surface.SingleSurface);
            } else {
                if (parameter == Parameter.Wind)
                    return Arrays.asList(Surface.Surface, Surface.FL20, Surface.FL30, Surface.FL50, Surface.FL65, Surface.FL100);
                else
                    return Arrays.asList(Surface.EntireAtmosphere, Surface.WMOLow, Surface.WMOMedium, Surface.WMOHigh);
            }
        }

        return new ArrayList<>(0);
    }

    /**
     * Returns 0 when the provider has no date list.
     */
    public int getDateCount(Context context, DataProvider dataProvider) {
        init(context);
        return rwl.readAction(() -> {
            PairList<Date, String> dateStrings = dates.get(dataProvider);
            return (dateStrings != null) ? dateStrings.size() : 0;
        });
    }

    /**
     * Negative indices return null before init runs. Indices past the end, or a provider without
     * dates, also give null.
     */
    public Date getDate(Context context, DataProvider dataProvider, int index) {
        if (index < 0)
            return null;

        init(context);
        return rwl.readAction(() -> {
            PairList<Date, String> dateStrings = dates.get(dataProvider);
            if (dateStrings != null && index < dateStrings.size())
                return dateStrings.getKey(index);

            return null;
        });
    }

    /**
     * Uses the first and last entries in file order as the bounds, not a computed minimum and
     * maximum. Returns null when there are no dates.
     */
    public DateInterval getDateInterval(Context context, DataProvider dataProvider) {
        init(context);
        return rwl.readAction(() -> {
            PairList<Date, String> dateStrings = dates.get(dataProvider);
            if (dateStrings != null && !dateStrings.isEmpty())
                return new DateInterval(dateStrings.getKey(0), dateStrings.getKey(dateStrings.size() - 1));

            return null;
        });
    }

    /**
     * Looks the date up by key to get back the time string stored for it in initDataProvider. A
     * null date or a provider without a list gives an empty string.
     */
    private String getDateString(Context context, DataProvider dataProvider, Date date) {
        if (date == null)
            return "";

        init(context);
        return rwl.readAction(() -> {
            PairList<Date, String> dateStrings = dates.get(dataProvider);
            return (dateStrings != null)
                    ? dateStrings.get(date)
                    : "";
        });
    }

    /**
     * Scans every date for the smallest absolute difference. Because of <=, a tie goes to the
     * later index. Example: 00:00, 03:00 and 06:00 queried at 04:30 give deltas 4.5h, 1.5h and
     * 1.5h, so index 2 wins. Returns -1 when there are no dates. date must not be null.
     */
    public int getClosestDateIndex(Context context, DataProvider dataProvider, Date date) {
        init(context);
        return rwl.readAction(() -> {
            PairList<Date, String> dateStrings = dates.get(dataProvider);
            if (dateStrings != null && !dateStrings.isEmpty()) {
                int currentMinimumIndex = 0;
                long currentMinimumDelta = Math.abs(dateStrings.getKey(0).getTime() - date.getTime());
                for (int k = 1; k < dateStrings.size(); k++) {
                    long delta = Math.abs(dateStrings.getKey(k).getTime() - date.getTime());
                    if (delta <= currentMinimumDelta) {
                        currentMinimumDelta = delta;
                        currentMinimumIndex = k;
                    }
                }
                return currentMinimumIndex;
            }

            return -1;
        });
    }

    public MultiPolygonBundle getWeatherPolygons(Context context, DataProvider dataProvider, Date date, Parameter parameter, Surface surface, BoundingBox boundingBox, float[] levels) {
        init(context);
        // Splits the bounding box into the tiles of the global grid, so one box may span several
        // archives.
        List<String> tileIds = gridDefinition.getTileIdentifiersByBoundingBox(boundingBox);
        MultiPolygonBundle polygons = new MultiPolygonBundle();
        // The whole loop runs under the read lock, so files cannot be swapped or deleted while
        // tiles are being computed.
        rwl.readAction(() -> {
            for (String tileId : tileIds) {
                PolygonRequest polygonRequest = new PolygonRequest(dataProvider, tileId, date, parameter, surface, levels);
                //This can take a while, because the polygons must be computed.
                //TODO: Possibly implement a push listener, so the app can respond in the callback, when polygons are available.
                MultiPolygonBundle tilePolygons = lruPolygons.get(context, polygonRequest);

                //filter the result after retrieving, so the cache does not hold manifold copies
                polygons.mergeAndFilterPolygons(tilePolygons, boundingBox);
            }
        });
        // polygons was filled inside the lambda. It is empty when no tile produced any polygons.
        return polygons;
    }

    /**
     * Only the tile that contains the coordinates is consulted. The cache key includes the exact
     * coordinates, and the result is null when no layer matches.
     */
    public float[] getWeatherValues(Context context, DataProvider dataProvider, Date date, Parameter parameter, Surface surface, Coordinates coordinates) {
        init(context);
        String tileId = gridDefinition.getTileIdentifierByCoords(coordinates);
        return rwl.readAction(() -> lruValues.get(context, new ValueRequest(dataProvider, tileId, date, parameter, surface, coordinates)));
    }

    /**
     * index must lie within the returned array, and the array must not be null.
     */
    public float getWeatherValue(Context context, DataProvider dataProvider, Date date, Parameter parameter, Surface surface, Coordinates coordinates, int index) {
        float[] tileValues = getWeatherValues(context, dataProvider, date, parameter, surface, coordinates);
        return tileValues[index];
    }

    /**
     * Uses the same tile lookup as getWeatherValues, but goes through the wind cache, which
     * interpolates between grid points.
     */
    public WeatherDefinitions.clsWind getWind(Context context, DataProvider dataProvider, Date date, Surface surface, Coordinates coordinates) {
        init(context);
        String tileId = gridDefinition.getTileIdentifierByCoords(coordinates);
        return rwl.readAction(() -> lruWind.get(context, new WindRequest(dataProvider, tileId, date, surface, coordinates)));
    }

    /**
     * Update the weather data in the background. Removes data of data providers that are no longer
     * selected and starts the downloads of available weather updates.
     *
     * @param context           the context.
     * @param bForceUpdateCheck if true, the minimum interval between update checks is ignored,
     *                          unless downloads failed repeatedly.
     */
    public void updateWeatherDataAsync(Context context, boolean bForceUpdateCheck) {
        // The whole run happens on the executor and returns at once without consent or license.
        EXECUTOR.executeTask((BackgroundTask.Pure) () -> {
            if (!useWeather(context))
                return;

            init(context);

            // Holding rwlUpdate for the whole run keeps it from overlapping a download completion
            // or a map-change reset.
            rwlUpdate.writeAction(() -> {
                //Count consecutive update runs following download errors.
                if (bLastUpdateHadDownloadError) {
                    updateRetryCount++;
                } else {
                    updateRetryCount = 0;
                }
                // Cleared so that only failures reported during or after this run count toward the
                // next one.
                bLastUpdateHadDownloadError = false;

                // A forced check bypasses the rate limit by clearing lastUpdateCheck, but only
                // while fewer than three retries have followed errors.
                if (bForceUpdateCheck) {
                    if (updateRetryCount < 3) {
                        lastUpdateCheck = null;
                    } else {
                        oT.Logging.log(Log.WARN, "Skipping forced update due to recurring download errors.");
                    }
                }

                //Perform deletion of unused data
                List<DataProvider> localDataProviders = getLocalDataProviders(context);
                List<DataProvider> selectedDataProviders = getSelectedDataProviders(context);
                boolean dataProvidersUpdated = false;
                for (DataProvider dataProvider : localDataProviders) {
                    if (!selectedDataProviders.contains(dataProvider)) {
                        if (!dataProvidersUpdated)
                            rwl.writeLock().lock();

                        oT.IO.deleteDirectory(context, Data.Directories.WeatherDataDir(dataProvider, false));
                        dataProvidersUpdated = true;
                    }
                }
                if (dataProvidersUpdated) {
                    try {
                        reInit(context);
                    } finally {
                        rwl.writeLock().unlock();
                    }
                }

                // The checks below run in order, and each one that fails reschedules with its own
                // delay in seconds: rate limit 60 (only while the overlay is visible), background
                // 60, busy download manager 5, no network 15, no WiFi 15.
                Date now = oT.DateTime.getUTCdatetimeAsDate();
                // Example: last check at 10:00 and now 10:12 gives 12, which is at most 15, so
                // this run is skipped.
                if (lastUpdateCheck != null && oT.DateTime.getMinutesDiff(now, lastUpdateCheck) <= UPDATE_CHECK_MINIMUM_INTERVAL_MINUTES) {
                    // When the overlay is hidden, nothing is rescheduled, and the next update
                    // waits for another caller.
                    if (WeatherSettings.getInstance(context).isOverlayVisible())
                        scheduleUpdate(context, bForceUpdateCheck, 60, "Weather downloads skipped because of rate limiter.");

                    return;
                }

                if (!MyApplication.getInstance().isAppInForeground()) {
                    scheduleUpdate(context, bForceUpdateCheck, 60, "Weather downloads skipped because app is in background.");
                    return;
                }

                if (oT.DownloadManager.downloadsRunning(context)) {
                    scheduleUpdate(context, bForceUpdateCheck, 5, "Weather downloads skipped because download manager is busy.");
                    return;
                }

                if (!oT.Device.isNetworkAvailable(context)) {
                    scheduleUpdate(context, bForceUpdateCheck, 15, "Weather downloads skipped because of missing network.");
                    return;
                }

                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                boolean downloadOverWiFiOnly = sharedPref.getBoolean("pref_Weather_DownloadOverWiFiOnly", false);
                // Applies only when the WiFi-only preference is set. The second, stricter network
                // check must then pass as well.
                if (downloadOverWiFiOnly && !oT.Device.isNetworkAvailable(context, true)) {
                    // The toast is throttled by lastToast, but the retry is scheduled every time.
                    if (lastToast == null || oT.DateTime.getMinutesDiff(now, lastToast) >= TOAST_MINIMUM_INTERVAL_MINUTES) {
                        oT.Threading.runOnUiThread(() -> Toast.makeText(context, R.string.weather_noWiFi, Toast.LENGTH_LONG).show());
                        lastToast = now;
                    }
                    scheduleUpdate(context, bForceUpdateCheck, 15, "Weather downloads skipped because of missing WiFi.");
                    return;
                }

                List requests = new ArrayList<>();
                List noUpdateRequests = new ArrayList<>();
                // Captured now and stored only when downloads start, so downloadWeatherForNewMaps
                // can compare later map selections against it.
                Collection<String> currentTileIds = MapSettings.getInstance(context).getSelectedTileIds();
                boolean hasError = false;

                for (DataProvider dataProvider : getSelectedDataProviders(context)) {
                    WeatherDownloader downloader = downloaders.get(dataProvider);
                    if (downloader == null)
                        continue;

                    // Up to date: collect requests for the permanent directory. Out of date: empty
                    // the temporary directory, fetch the index again with true, and collect
                    // requests for the temporary directory if that index is current. Error: mark
                    // the run as failed. Other results add nothing.
                    WeatherDownloader.ensureIndexResult result = downloader.ensureUpToDateIndex(context, false);
                    if (result == WeatherDownloader.ensureIndexResult.UpToDate) {
                        noUpdateRequests.addAll(downloader.getDownloadRequests(context, false));
                    } else if (result == WeatherDownloader.ensureIndexResult.OutOfDate) {
                        downloader.emptyTempDir(context);  //Data in the temp dir will be replaced by the new downloads anyways.

                        if (downloader.ensureUpToDateIndex(context, true) == WeatherDownloader.ensureIndexResult.UpToDate) {
                            requests.addAll(downloader.getDownloadRequests(context, true));
                        }
                    } else if (result == WeatherDownloader.ensureIndexResult.Error) {
                        hasError = true;
                    }
                }

                if (!noUpdateRequests.isEmpty()) {
                    //Requests for up-to-date indices take precedence.
                    requests = noUpdateRequests;
                } else if (requests.isEmpty()) {
                    //Nothing to download.
                    requests = null;
                }

                // An index error leaves lastUpdateCheck unchanged, so the next run is not rate
                // limited.
                if (!hasError) {
                    lastUpdateCheck = oT.DateTime.getUTCdatetimeAsDate();
                }

                // IDs and requests are stored under DOWNLOAD_HANDLER_ID so the finished downloads
                // can later be matched to this manager. The map tile IDs are recorded before the
                // downloads start.
                if (requests != null) {
                    //Request the download manager to download the weather files.
                    oT.Logging.log(Log.INFO, "Starting weather downloads.");
                    WeatherSettings settings = WeatherSettings.getInstance(context);
                    settings.setDownloadedForMapTileIds(context, currentTileIds);
                    List<Long> downloadIds = oT.DownloadManager.startManagedDownloads(context, requests, downloadOverWiFiOnly, R.drawable.ic_notification_silhouette, 0, MainActivity.class);
                    DownloadReferencesStore.getInstance(context).store(context, DOWNLOAD_HANDLER_ID, downloadIds, requests);
                } else {
                    // With nothing to download, another check is scheduled in 60 seconds, this
                    // time not forced.
                    scheduleUpdate(context, false, 60, "No weather updates available.");
                }
            });
        });
    }

    /**
     * Keeps at most one pending retry by removing the previous runnable first. The delay is in
     * seconds, so 15 becomes 15000 ms. The runnable fires on the main thread, and
     * updateWeatherDataAsync then moves the work onto the executor.
     */
    private void scheduleUpdate(Context context, boolean bForceUpdateCheck, int delay, String message) {
        oT.Logging.log(Log.INFO, message + " Rescheduling update in " + delay + " seconds.");
        if (runUpdate != null)
            handler.removeCallbacks(runUpdate);

        runUpdate = () -> updateWeatherDataAsync(context, bForceUpdateCheck);
        handler.postDelayed(runUpdate, delay * 1000L);
    }

    /**
     * Compares the current map tile IDs with those recorded at the last download, in both
     * directions. Example: current A and B against recorded A finds B missing and starts an
     * update. Matching sets do nothing.
     */
    public void downloadWeatherForNewMaps(Context context) {
        Collection<String> currentOfflineTileIds = MapSettings.getInstance(context).getSelectedTileIds();
        Collection<String> lastDownloadedTileIds = WeatherSettings.getInstance(context).getDownloadedForMapTileIds();

        //Only update if the offline map tiles changed since the last weather download
        if (currentOfflineTileIds.stream().anyMatch(s -> !lastDownloadedTileIds.contains(s))
                || lastDownloadedTileIds.stream().anyMatch(s -> !currentOfflineTileIds.contains(s))) {
            EXECUTOR.executeTask((BackgroundTask.Pure) () -> {
                // Takes rwlUpdate before rwl, the same order as onDownloadsFinishedAsync.
                rwlUpdate.writeAction(() -> {
                    rwl.writeAction(() -> {
                        // Reset the flags, so a new download can be started
                        lastUpdateCheck = null;
                        bLastUpdateHadDownloadError = false;
                        updateRetryCount = 0;

                        // Update the local data providers, or start a full update if they are in sync
                        if (!updateLocalDataProviders(context)) {
                            updateWeatherDataAsync(context, true);
                        }
                    });
                });
            });
        }
    }

    /**
     * Deletes the file of each failed task and sets the error flag, which the next update run
     * counts as a retry.
     */
    public void checkDownloadReferencesAsync(Context context, List<DownloadTask> references) {
        EXECUTOR.executeTask((BackgroundTask.Pure) () -> {
            for (DownloadTask task : references) {
                if (task.state == DownloadTask.eDownloadStates.Failed) {
                    oT.IO.deleteFile(context, task.sDestination);
                    bLastUpdateHadDownloadError = true;
                    oT.Logging.log(Log.ERROR, "Download failed for weather data: " + task.sDestination);
                }
            }
        });
    }

    /**
     * On cancel, the temporary directories of all providers are deleted on the calling thread.
     * Otherwise, on the executor, each provider that has a temporary directory gets its permanent
     * directory replaced by it, and reInit then reloads maps and caches from the new files.
     */
    public void onDownloadsFinishedAsync(Context context, boolean bUserCancelled, boolean bForceUpdateCheck) {
        oT.Logging.log(Log.INFO, "Checking finished weather downloads. User canceled: " + bUserCancelled + "; Force Update: " + bForceUpdateCheck);

        if (bUserCancelled) {
            rwlUpdate.writeAction(() -> {
                rwl.writeAction(() -> {
                    //User cancelled all downloads
                    for (DataProvider dataProvider : DataProvider.values()) {
                        oT.IO.deleteDirectory(context, Data.Directories.WeatherDataDir(dataProvider, true));
                    }
                });
            });
        } else {
            EXECUTOR.executeTask((BackgroundTask.Pure) () -> {
                rwlUpdate.writeAction(() -> {
                    rwl.writeAction(() -> {
                        for (DataProvider dataProvider : DataProvider.values()) {
                            String downloadDirname = Data.Directories.WeatherDataDir(dataProvider, true);
                            // Providers without a temporary directory keep their permanent data
                            // untouched.
                            if (oT.IO.doesDirectoryExist(context, downloadDirname)) {
                                String permDirname = Data.Directories.WeatherDataDir(dataProvider, false);
                                oT.IO.deleteDirectory(context, permDirname);
                                oT.IO.moveDirectory(context, downloadDirname, permDirname);
                            }
                        }
                        // Must follow the moves so the maps and caches match the new files before
                        // any further check.
                        reInit(context);
                        //1. Configure for a retry
                        if (bForceUpdateCheck) {
                            lastUpdateCheck = null;
                            bLastUpdateHadDownloadError = false;
                            updateRetryCount = 0;
                        }
                        //2. Reload everything
                        if (!updateLocalDataProviders(context)) {
                            updateWeatherDataAsync(context, bForceUpdateCheck);
                        }
                    });
                });
            });
        }
    }

    /**
     * fromInt maps an unknown ordinal to the first value. Example: fromInt(5) returns DWD.
     */
    public enum DataProvider {
        DWD,
        DWD_EU,
        NOAA;

        public static DataProvider fromInt(int ordinal) {
            for (DataProvider enumValue : DataProvider.values()) {
                if (enumValue.ordinal() == ordinal)
                    return enumValue;
            }

            return DataProvider.values()[0];
        }

        /**
         * Unknown values fall through the default label to the DWD string.
         */
        public String toValueString() {
            switch (this) {
                default:
                case DWD:
                    return "DWD_ICON";
                case DWD_EU:
                    return "DWD_ICON_EU";
                case NOAA:
                    return "NOAA_GFS";
            }
        }

        public String toWeatherModelDisplayString() {
            switch (this) {
                default:
                case DWD:
                    return "ICON Global";
                case DWD_EU:
                    return "ICON EU";
                case NOAA:
                    return "GFS";
            }
        }

        /**
         * DWD and DWD_EU share one provider string.
         */
        public String toDataProviderDisplayString(Context context) {
            switch (this) {
                default:
                case DWD:
                case DWD_EU:
                    return context.getString(R.string.weather_info_provider_DWD);
                case NOAA:
                    return context.getString(R.string.weather_info_provider_NOAA);
            }
        }

        public String toResolutionDisplayString(Context context) {
            switch (this) {
                default:
                case DWD:
                    return context.getString(R.string.weather_info_resolution_DWD_ICON);
                case DWD_EU:
                    return context.getString(R.string.weather_info_resolution_DWD_ICON_EU);
                case NOAA:
                    return context.getString(R.string.weather_info_resolution_NOAA_GFS);
            }
        }
    }

    /**
     * SingleSurface is the first value, so Surface.fromInt falls back to it for an unknown
     * ordinal.
     */
    public enum Surface {
        //SingleSurface is used for 2D parameters, the others for 3D parameters.
        SingleSurface,
        EntireAtmosphere,
        WMOLow,
        WMOMedium,
        WMOHigh,
        Surface,
        FL10,
        FL20,
        FL25,
        FL30,
        FL50,
        FL65,
        FL100;

        public static Surface fromInt(int ordinal) {
            for (Surface surface : Surface.values()) {
                if (surface.ordinal() == ordinal)
                    return surface;
            }

            return Surface.values()[0];
        }

        /**
         * These strings are used as the SURFACE dimension value in getLayerDimensions, so they
         * must match the names stored in the files.
         */
        public String toValueString() {
            switch (this) {
                case EntireAtmosphere:
                    return "ENTIRE ATMOSPHERE";
                case WMOLow:
                    return "WMO LOW LAYER";
                case WMOMedium:
                    return "WMO MEDIUM LAYER";
                case WMOHigh:
                    return "WMO HIGH LAYER";
                case Surface:
                    return "SURFACE";
                case FL10:
                    return "FLIGHT LEVEL 10";
                case FL20:
                    return "FLIGHT LEVEL 20";
                case FL25:
                    return "FLIGHT LEVEL 25";
                case FL30:
                    return "FLIGHT LEVEL 30";
                case FL50:
                    return "FLIGHT LEVEL 50";
                case FL65:
                    return "FLIGHT LEVEL 65";
                case FL100:
                    return "FLIGHT LEVEL 100";
                default:
                case SingleSurface:
                    return "SINGLE SURFACE FOR 2D DATA";
            }
        }
    }

    /**
     * Weather parameters that can be displayed, each stored in one of the weather data files.
     */
    public enum Parameter {
        Precipitation,
        Ceiling,
        CloudCover,
        Wind,
        WindSpeedGusts;

        /**
         * An unknown ordinal returns Precipitation, the first value.
         */
        public static Parameter fromInt(int ordinal) {
            for (Parameter parameter : Parameter.values()) {
                if (parameter.ordinal() == ordinal)
                    return parameter;
            }

            return Parameter.values()[0];
        }

        public String toValueString() {
            switch (this) {
                case Ceiling:
                    return "CEILING AGL";
                case CloudCover:
                    return "CLOUD COVER";
                case Wind:
                    return "WIND";
                case WindSpeedGusts:
                    return "WIND SPEED GUSTS";
                default:
                case Precipitation:
                    return "PRECIPITATION";
            }
        }

        /**
         * Only CloudCover and Wind are 3D and need a surface. Every other parameter selects by
         * PARAMETER and TIME only.
         */
        public boolean is2DParameter() {
            switch (this) {
                case CloudCover:
                case Wind:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * 2D parameters read the 2D file, Wind reads the wind file, and CloudCover reads the
         * low-resolution 3D file.
         */
        public String getAssociatedGDFContentName() {
            if (is2DParameter())
                return GDF_WEATHER_2D;
            else if (this == Parameter.Wind)
                return GDF_WEATHER_3D_WIND;
            else
                return GDF_WEATHER_3D;
        }
    }

    /**
     * Key for the archive cache: two requests are equal when provider and tile ID match. The size
     * estimate is 4 plus 4 per character, so a 7-character tile ID gives 32.
     */
    private static class GDARequest implements SizeOf {
        public final DataProvider dataProvider;
        public final String tileID;

        public GDARequest(DataProvider dataProvider, String tileID) {
            this.dataProvider = dataProvider;
            this.tileID = tileID;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof GDARequest)) return false;
            return equals((GDARequest) o);
        }

        /**
         * The typed overload does the comparison. tileID must not be null.
         */
        public boolean equals(GDARequest that) {
            return dataProvider == that.dataProvider &&
                    tileID.equals(that.tileID);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataProvider, tileID);
        }

        @Override
        public int sizeOf() {
            return 4 + tileID.length() * 4;
        }
    }

    /**
     * Adds time, parameter and surface to the key. time must not be null for equals, and the
     * surface is compared by identity, so two null surfaces are equal.
     */
    private static class LayerRequest extends GDARequest {
        public final Date time;
        public final Parameter parameter;
        public final Surface surface;

        public LayerRequest(DataProvider dataProvider, String tileID, Date time, Parameter parameter, Surface surface) {
            super(dataProvider, tileID);
            this.time = time;
            this.parameter = parameter;
            this.surface = surface;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LayerRequest)) return false;
            // Calling super.equals with an Object reaches GDARequest.equals(Object), which
            // compares provider and tile ID.
            if (!super.equals(o)) return false;
            LayerRequest that = (LayerRequest) o;
            return time.equals(that.time) &&
                    parameter == that.parameter &&
                    surface == that.surface;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), time, parameter, surface);
        }

        @Override
        public int sizeOf() {
            // Adds a flat 16 for the three extra fields.
            return super.sizeOf() + 16;
        }
    }

    /**
     * Adds the coordinates to the key, so the value and wind caches hold one entry per point.
     */
    private static class ValueRequest extends LayerRequest {
        public final Coordinates coords;

        public ValueRequest(DataProvider dataProvider, String tileID, Date time, Parameter parameter, Surface surface, Coordinates coords) {
            super(dataProvider, tileID, time, parameter, surface);
            this.coords = coords;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ValueRequest)) return false;
            return equals((ValueRequest) o);
        }

        public boolean equals(ValueRequest that) {
            // super.equals((Object) that) here resolves to LayerRequest.equals(Object), so all
            // layer fields are compared before the coordinates.
            return super.equals((Object) that) &&
                    coords.equals(that.coords);
        }

        @Override
        public int hashCode() {
            // Adds latitude and longitude to the layer's hash.
            return Objects.hash(super.hashCode(), coords.lat(), coords.lng());
        }

        @Override
        public int sizeOf() {
            // Adds a flat 16 for the coordinates.
            return super.sizeOf() + 16;
        }
    }

    /**
     * Fixes the parameter to Wind. Equality is inherited from ValueRequest, and the wind results
     * live in their own cache.
     */
    private static class WindRequest extends ValueRequest {
        public WindRequest(DataProvider dataProvider, String tileID, Date time, Surface surface, Coordinates coords) {
            super(dataProvider, tileID, time, Parameter.Wind, surface, coords);
        }
    }

    /**
     * The levels array is kept as passed, not copied, and compared by content. A new array with
     * the same levels therefore hits the same cache entry.
     */
    private static class PolygonRequest extends LayerRequest {
        public final float[] valueLevels;

        public PolygonRequest(DataProvider dataProvider, String tileID, Date time, Parameter parameter, Surface surface, float[] valueLevels) {
            super(dataProvider, tileID, time, parameter, surface);
            this.valueLevels = valueLevels;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PolygonRequest)) return false;
            return equals((PolygonRequest) o);
        }

        public boolean equals(PolygonRequest that) {
            return super.equals((Object) that) &&
                    Arrays.equals(valueLevels, that.valueLevels);
        }

        @Override
        public int hashCode() {
            // Combines the layer hash with the content hash of the levels, consistent with the
            // content comparison in equals.
            return super.hashCode() * 31 + Arrays.hashCode(valueLevels);
        }

        @Override
        public int sizeOf() {
            // Adds 4 per level on top of the layer request's estimate.
            return super.sizeOf() + valueLevels.length * 4;
        }
    }
}

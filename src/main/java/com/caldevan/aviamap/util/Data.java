/*
 * Holds the app-wide shared objects and settings as static members of nested classes. The manager
 * instances are created when the class is first loaded and serve the whole app, while the main
 * screen state is plain mutable statics with no synchronization. Directories and Filenames build
 * paths relative to the files directory; Maps is the exception and is absolute, based on a storage
 * path saved in a settings file. Cloud turns a relative data path into a download URL on either
 * the own server or the Firebase Storage bucket, and a system property forces every download to
 * the own server.
 */
package com.caldevan.aviamap.util;

import android.content.Context;
import android.os.Environment;

import co.melvetro.aip.manager.AipManager;
import co.melvetro.gdl90.GDL90Receiver;
import com.mapbox.mapboxsdk.geometry.LatLng;
import co.melvetro.mapboxsdk.overlay.ItemizedIconOverlay;
import co.melvetro.mapboxsdk.overlay.Marker;
import co.melvetro.ot.account.AccountHandler;
import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.logging.Logger;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.SearchWaypointActivity;
import com.caldevan.aviamap.licensing.Licensing;
import com.caldevan.aviamap.route.mainscreen.RouteOverlay;
import com.caldevan.aviamap.weather.WeatherManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Constants (directories, file names, server addresses, defaults) and the state shared across the
 * app: the AIP, weather, licensing, sync, account and traffic receiver instances and the route and
 * search state of the main screen.
 */
public class Data {

    //region Shared instances
    public static final AipManager aip = new AipManager();
    /**
     * Created once, on first use of Data. Being static final, none of them is ever replaced.
     */
    public static final WeatherManager Weather = new WeatherManager();
    public static final Licensing Licensing = new Licensing();
    public static final Sync Sync = new Sync();
    public static final AccountHandler AccountHandler = new AccountHandler();
    public static final GDL90Receiver GDL90Receiver = new GDL90Receiver();
    //endregion

    //region Main screen state
    /** True while the active route is navigated; nextWaypointIndex is the leg flown to. */
    public static boolean bRouteNavigationEnabled = false;
    public static int nextWaypointIndex = 0;
    /**
     * Both are null until they are set from outside this class.
     */
    public static RouteOverlay routeOverlay = null;
    public static ItemizedIconOverlay routeMarkers = null;
    /** Markers placed on map taps that are not (yet) part of the route. */
    public static final List<Marker> tempMarkers = new ArrayList<>();
    /** Last search of the waypoint search screen, restored when the screen is opened again. */
    public static SearchWaypointActivity.SearchStateHolder searchActivityState = null;
    //endregion

    public static class Default {
        /**
         * Latitude 50°, longitude 10°.
         */
        public static final LatLng MapCenter = new LatLng(50.0, 10.0);
    }

    public static class Device {
        /**
         * Day, month and four-digit year separated by dots; the second format adds 24-hour time.
         */
        public static final clsDateFormat dateFormat2Display = new clsDateFormat("dd.MM.yyyy");
        public static final clsDateFormat dateTimeFormat2Display = new clsDateFormat("dd.MM.yyyy HH:mm");
        // Dash patterns in dp (on, off, ...), scaled with the zoom level by the overlays.
        public static final float[] fDashPathEffectG = {8f, 4f};
        public static final float[] fDashPathEffectCTR = {12f, 4f};
        /**
         * Four values give a long dash, a gap, a short dash and a gap before the pattern repeats.
         */
        public static final float[] fDashPathEffectPQRMZ = {6f, 3f, 1.5f, 3f};
        public static final float[] fDashPathEffectATZ = {6f, 4f};
        public static final float[] fDashPathEffectTMZ = {2f, 3f};
        public static final float[] fDashPathEffectAWY = {10f, 6f};
        public static final float[] fDashPathEffectFIR = {14f, 4f, 2f, 4f};
        public static final float[] fDashPathEffectNextWP = {10f, 10f};
    }

    public static class Preferences {
        public static class Defaults {
            /** Ordinal of eAircraftIconVariants. */
            public static final int AircraftIcon = 0;
            /** Ordinal of TrafficOverlay.TrafficSources, stored as a string by the list preference. */
            public static final String TrafficSource = "0";
            /** Ordinal of TrafficOverlay.AltitudeModes, stored as a string by the list preference. */
            public static final String TrafficAltitudeMode = "0";
        }
    }

    /**
     * Directories relative to the files directory unless noted. Maps live on the storage chosen in
     * the map manager (settings/externalStoragePath.conf), by default the primary external files
     * directory.
     */
    public static class Directories {
        private static final String externalStoragePathFile = "settings/externalStoragePath.conf";

        private static String externalStoragePath(Context context) {
            // A stored path is used as it is, with surrounding whitespace and a trailing newline
            // trimmed.
            String path = oT.IO.readAllText(context, externalStoragePathFile).trim();
            if (path.isEmpty()) {
                // With nothing stored, the primary external files directory is used and written to
                // the file, so later calls read it back. If that directory path is empty as well,
                // nothing is written and the empty path is returned.
                path = oT.IO.getPrimaryExternalFilesDir(context);
                if (!path.isEmpty()) {
                    oT.IO.createDirectory(context, "settings/");
                    oT.IO.writeAllText(context, externalStoragePathFile, path);
                }
            }
            return path;
        }

        public static boolean isExternalStorageAvailable(Context context) {
            String path = externalStoragePath(context);
            // Needs a non-empty path and the storage holding it in state MEDIA_MOUNTED; a
            // read-only mount reports a different state and fails.
            return !path.isEmpty() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(new File(path)));
        }

        /** Absolute path, ending with a slash. */
        public static String Maps(Context context, boolean temp) {
            // For a storage path P the result is P/maps/, or P/maps_tmp/ with temp.
            return externalStoragePath(context) + "/maps" + (temp ? "_tmp" : "") + "/";
        }

        public static String Terrain(boolean temp) {
            // Relative to the files directory: "terrain/" or "terrain_tmp/".
            return "terrain" + (temp ? "_tmp" : "") + "/";
        }

        public static String WeatherDataDir(WeatherManager.DataProvider dataProvider, boolean temp) {
            // Each provider has its own folder named by toValueString(), such as weather/X/ and
            // weather/X_tmp/.
            return "weather/" + dataProvider.toValueString() + (temp ? "_tmp" : "") + "/";
        }

        public static class Obsolete {
            /** Absolute path of the download folder of the old map manager. */
            public static String TemporaryAIPDownloads(Context context) {
                // Absolute, like Maps and unlike the other Directories paths.
                return context.getFilesDir().getAbsolutePath() + "/aip_downloads/";
            }
        }
    }

    public static class Filenames {
        /**
         * Resolves to "terrain/index.json", always in the non-temp folder.
         */
        public static final String terrainIndex = Directories.Terrain(false) + "index.json";

        public static String weatherIndex(WeatherManager.DataProvider dataProvider, boolean temp) {
            return Directories.WeatherDataDir(dataProvider, temp) + "index.json";
        }

        public static String weatherDataFile(WeatherManager.DataProvider dataProvider, boolean temp, String tileId) {
            // One file per tile: the tile id plus ".gda" in the provider's folder, temp or not.
            return Directories.WeatherDataDir(dataProvider, temp) + tileId + ".gda";
        }

        public static class Obsolete {
            /** Absolute path of the log file older versions wrote to external storage. */
            public static String LOGCAT(Context context) {
                // Uses the primary external files directory directly, not the path stored for
                // maps.
                return oT.IO.getPrimaryExternalFilesDir(context) + "/" + Logger.LOG_FILE_NAME;
            }
        }
    }

    /**
     * Data server addresses. Files have the same path on the own server ("remy") and in the Firebase
     * Storage bucket: aip/, maps/, terrain/ (each with index.json and index.json.md5) and
     * weather/{provider}/. The own server defaults to the example host; the system property
     * "aviamap.dataserver" points it elsewhere, and then every download uses that server.
     */
    public static class Cloud {
        private static final String DATA_SERVER_PROPERTY = "aviamap.dataserver";
        /**
         * Object URLs are this prefix, the URL-encoded path and "?alt=media".
         */
        private static final String firebaseBase = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/";
        private static final String aipPath = "aip/", mapsPath = "maps/", terrainPath = "terrain/", weatherPath = "weather/";
        private static final String index = "index.json", indexHash = "index.json.md5";

        private static boolean isDataServerOverridden() {
            // Only whether the property is set counts, not its value.
            return System.getProperty(DATA_SERVER_PROPERTY) != null;
        }

        /** Base URL of the own data server, ending with a slash. */
        public static String remyBase() {
            String base = System.getProperty(DATA_SERVER_PROPERTY, "https://data.service.example/");
            // A value without a trailing slash gets one, so paths like "aip/index.json" can be
            // appended directly.
            return base.endsWith("/") ? base : base + "/";
        }

        private static String url(String path, boolean google) {
            // The own server is used when Firebase is not asked for or when the property is set.
            if (!google || isDataServerOverridden())
                return remyBase() + path;
            try {
                // The whole path is a single object name, so its slashes are encoded:
                // "aip/index.json" becomes "aip%2Findex.json". URLEncoder also turns spaces into
                // "+".
                return firebaseBase + URLEncoder.encode(path, "UTF-8") + "?alt=media";
            } catch (Exception e) {
                // URLEncoder.encode with a charset name declares a checked exception, so on any
                // failure the own server URL is returned instead.
                return remyBase() + path;
            }
        }

        /**
         * Each index has an .md5 file in the same folder, fetched from the same source as the
         * index.
         */
        public static String aipIndexURL(Context context, boolean google) { return url(aipPath + index, google); }
        public static String aipIndexHashURL(Context context, boolean google) { return url(aipPath + indexHash, google); }
        public static String mapsIndexURL(Context context, boolean google) { return url(mapsPath + index, google); }
        public static String mapsIndexHashURL(Context context, boolean google) { return url(mapsPath + indexHash, google); }
        public static String terrainIndexURL(Context context, boolean google) { return url(terrainPath + index, google); }
        public static String terrainIndexHashURL(Context context, boolean google) { return url(terrainPath + indexHash, google); }

        /** Remote folders of the data files, relative to remyBase() or the Firebase bucket. */
        public static String aipExtension(Context context) { return aipPath; }
        /**
         * The same folder names as in the index URLs, for building file URLs under either base.
         */
        public static String mapsExtension(Context context, boolean remy) { return mapsPath; }
        public static String terrainExtension(Context context) { return terrainPath; }

        /** With the data server pointed elsewhere, Firebase is not used at all. */
        public static boolean forceDownloadFromRemyAIP(Context context) { return isDataServerOverridden(); }
        /**
         * The same rule holds for all three kinds of data.
         */
        public static boolean forceDownloadFromRemyMaps(Context context) { return isDataServerOverridden(); }
        public static boolean forceDownloadFromRemyTerrain(Context context) { return isDataServerOverridden(); }

        /** Weather data is only served by the own server. */
        public static String weatherBase(WeatherManager.DataProvider dataProvider) {
            // Built on remyBase() directly, not through url(), so Firebase is never used for
            // weather.
            return remyBase() + weatherPath + dataProvider.toValueString() + "/";
        }
        public static String weatherIndexURL(WeatherManager.DataProvider dataProvider) { return weatherBase(dataProvider) + index; }
        public static String weatherIndexHashURL(WeatherManager.DataProvider dataProvider) { return weatherBase(dataProvider) + indexHash; }
    }

    //region Enums
    public enum eWaypointTypes {
        /**
         * Each type carries an explicit int, 0 to 5 in declaration order, which getValue()
         * returns.
         */
        waypoint(0),
        airport(1),
        navaid(2),
        reportingPoint(3),
        userWaypoint(4),
        directToOrigin(5);

        private final int value;

        eWaypointTypes(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Where an icon is shown: on the map or in a list item. */
    public enum eIconDisplayTypes {
        Map,
        Item
    }

    /** Stored by ordinal in pref_AircraftIcon, so the order must not change. */
    public enum eAircraftIconVariants {
        /**
         * Aircraft is ordinal 0, the value of Preferences.Defaults.AircraftIcon.
         */
        Aircraft,
        Balloon,
        Helicopter
    }
    //endregion
}

/*
 * Static helpers shared across the app: a lazily built Room database, the cached map viewport with
 * its load, apply and save steps, a few limited preferences, and Firebase sign-in and
 * remote-config helpers. The viewport comes from settings/viewport.json into the volatile
 * mapViewport field. setCachedMapViewport applies it to the map, and saveMapViewport replaces it
 * and writes it back through a delayed file-IO task. Reads and writes of mapViewport, including
 * that background write, synchronize on DataTools.class.
 */
package com.caldevan.aviamap.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Room;

import com.mapbox.mapboxsdk.geometry.LatLng;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.DelayedSingleExecution;
import co.melvetro.ot.threading.clsThreading;

import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.db.AppDatabase;
import com.caldevan.aviamap.db.DbMigrations;
import com.caldevan.aviamap.map.extensions.MapViewport;
import com.caldevan.aviamap.map.manager.MapSettings;

import java.util.Collection;

public class DataTools {

    public static boolean isEndOfSupport(Context context) {
        return oT.isEndOfSupport(context, 26);
    }

    private static AppDatabase db;

    /**
     * Built once from the application context, so the cached instance does not keep the passed
     * Activity alive. Migrations cover schema steps 1→2, 2→5, 5→6 and 6→7, and main-thread queries
     * are allowed.
     */
    public static AppDatabase getDB(Context c) {
        if (db != null) return db;

        Context appContext = c.getApplicationContext();
        db = Room.databaseBuilder(appContext,
                        AppDatabase.class, "db")
                .allowMainThreadQueries()
                .addMigrations(
                        DbMigrations.MIGRATION_1_2, DbMigrations.MIGRATION_2_5,
                        DbMigrations.MIGRATION_5_6,DbMigrations.MIGRATION_6_7)
                .build();

        return db;
    }


    /**
     * Guarded by the DataTools.class lock and null until the first load. After that it holds the
     * value read from the file, or the default center at zoom 9 when that read gives null, so the
     * getter never returns null.
     */
    private static volatile MapViewport mapViewport;
    public static MapViewport getCachedMapViewport(Context context) {
        synchronized (DataTools.class) {
            if (mapViewport == null) {
                mapViewport = oT.Json.fromJsonFile(context, "settings/viewport.json", MapViewport.class);
                if (mapViewport == null) {
                    //Default Location/ViewPoint
                    mapViewport = new MapViewport(Data.Default.MapCenter, 9f);
                }
            }
            return mapViewport;
        }
    }



    public static void setCachedMapViewport(final MainActivity context) {
        if (!MapSettings.getInstance(context).hasAnyTileSelected() || !Data.Directories.isExternalStorageAvailable(context)) return;

        final MapViewport vp = DataTools.getCachedMapViewport(context);
        final Collection<String> tileIds = MapSettings.getInstance(context).getSelectedTileIds();
        BoundingBox bbox = new BoundingBox(tileIds);
        ICoordinates coords = vp.getCenterCoords();
        //Move the center into the selected tiles if it lies outside of them and preload data for it
        if (!bbox.areCoordsInside(coords)) coords = bbox.getCenter();
        // The map center and the preload use the same, possibly corrected, coords, while the zoom
        // is taken unchanged from the cached viewport.
        context.ui.mapview.setCenter(new LatLng(coords.lat(), coords.lng()));
        Data.aip.preloadDataForCoords(context,coords);
        context.ui.mapview.setZoom(vp.ZoomLevel);
    }


    /**
     * True when the stable device density is at least xhdpi (320 dpi): a 480 dpi device gives
     * true, a 240 dpi one false.
     */
    public static boolean getHighDPIMapsEnabled() {
        return DisplayMetrics.DENSITY_DEVICE_STABLE >= DisplayMetrics.DENSITY_XHIGH;
    }


    /**
     * Returns early before the UI exists, and ignores a center of exactly 0,0 so it never replaces
     * the stored viewport. Otherwise the cache is replaced at once and only the file write is
     * deferred.
     */
    public static void saveMapViewport(final MainActivity context) {
        if (context.ui == null) return;
        LatLng lat = context.ui.mapview.getCenter();
        if (lat.getLatitude() == 0 && lat.getLongitude() == 0) return;
        synchronized (DataTools.class) {
            mapViewport = new MapViewport(lat, context.ui.mapview.getZoomLevel());
            saveMapViewportDelayed.post(context);
        }
    }

    /**
     * Runs as a file-IO task and writes whatever mapViewport holds at that moment, under the same
     * lock used by saveMapViewport.
     */
    private final static DelayedSingleExecution<Context> saveMapViewportDelayed
            = new DelayedSingleExecution<>(clsThreading.TaskType.FileIO, ctx -> {
        synchronized (DataTools.class) {
            oT.Json.toJsonFile(ctx, "settings/viewport.json", mapViewport);
        }
    });

    /** Speed threshold, below which is considered ground speed */
    public static float getGPSSpeedThreshold(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        float fSpeed = sp.getFloat("pref_GPSSpeedThreshold", 6);
        return oT.Geometry.limit(fSpeed, 1, 15);
    }


    public static int getAirspacesFilterAltitude_FT(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        float fDisplay = sp.getFloat("pref_FilterAirspaces_Altitude_Value", 100);
        // The stored value is in hundreds of feet. It is cast to int before multiplying, so a
        // limited value of 35.7 becomes 35 and then 3500 ft, and the default 100 gives 10000 ft.
        return (int) oT.Geometry.limit(fDisplay, 10, 200) * 100;
    }


    public static class Firebase {
        /**
         * An existing user is only reloaded. Otherwise an anonymous sign-in starts, and both a
         * failed task and an exception thrown while starting it are passed to
         * handleFirebaseSignInException.
         */
        public static void signIn(final Context context) {
            final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            if (firebaseAuth.getCurrentUser() != null) {
                oT.Logging.log(Log.DEBUG, "Firebase Anonymous: User available. Reloading.");
                // reload the user if exists
                firebaseAuth.getCurrentUser().reload();
                return;
            }
            oT.Logging.log(Log.DEBUG, "Firebase Anonymous: Signing in new anonymous user.");
            // try to sign in
            try {
                firebaseAuth.signInAnonymously().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        oT.Logging.log(Log.DEBUG, "Firebase Anonymous: Signed in successfully.");
                    } else {
                        handleFirebaseSignInException(context, task.getException());
                    }
                });
            } catch (Exception e) {
                handleFirebaseSignInException(context, e);
            }
        }

        private static void handleFirebaseSignInException(Context context, Exception e) {
            String errorMsg = "Firebase Anonymous: Sign in failed";
            if (e != null && e.getMessage() != null) {
                oT.Logging.log(Log.DEBUG, errorMsg + ". Error message: " + e.getMessage());
            } else {
                oT.Logging.log(Log.DEBUG, errorMsg + ".");
            }
            if (e instanceof FirebaseNetworkException || e instanceof NullPointerException || e == null) {
                // signing failed because of connection problems or Firebase is not initialized. Do nothing
            } else {
                // error was caused by something else. Record it.
                oT.Logging.recordException(e);
            }
        }

        /**
         * Fetches with a one-hour (3600 s) minimum interval and cache expiry. Fetched values apply
         * only after activate runs on success, so a failed fetch leaves the active values
         * unchanged.
         */
        public static void fetchFirebaseRemoteConfig(@NonNull final Context context) {
            signIn(context);
            final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60 * 60).build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            mFirebaseRemoteConfig.fetch(60 * 60).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    mFirebaseRemoteConfig.activate();
                }
            });
        }

        /**
         * Defaults from the XML resource are set on every call, so getBoolean falls back to them
         * for keys with no fetched value.
         */
        private static FirebaseRemoteConfig getRemoteConfig() {
            FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
            rc.setDefaultsAsync(R.xml.firebase_remote_settings);
            return rc;
        }


        /**
         * Checks whether the Google Cloud servers should be used for the given try,
         * based on the remote config and the IPv6 connectivity.
         */
        public static boolean useGoogleServers(int amountOfErrors) {
            boolean isAllowed = getRemoteConfig().getBoolean("allow_google_cloud");
            if (!isAllowed) return false;
            boolean preferEipv4 = getRemoteConfig().getBoolean("prioritize_google_cloud_IPv4");
            boolean preferEipv6 = getRemoteConfig().getBoolean("prioritize_google_cloud_IPv6");
            // When the two priority flags disagree and the IPv6 check passes, the IPv6 flag
            // decides; otherwise the IPv4 flag stands.
            if (preferEipv4 != preferEipv6 && oT.Network.hasIPv6Connectivity("server.example")) {
                 preferEipv4 = preferEipv6;
            }
            //Alternate every second Try
            boolean bFallout = amountOfErrors >= 2 && amountOfErrors % 2 == 0;
            // bFallout is true for error counts 2, 4, 6 and so on, and flips the preferred answer:
            // with preferEipv4 true, counts 0, 1 and 3 give true, while 2 and 4 give false.
            return bFallout != preferEipv4;
        }

    }

}

/*
 * Points a MapView at a world MBTiles file in the app's files directory, first copying it from the
 * bundled assets in the background when it is not there yet.
 */
package com.caldevan.aviamap.map;

import android.content.Context;
import android.util.Log;

import co.melvetro.mapboxsdk.tileprovider.remy.MbTilesSource;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;

import java.io.File;

public class WorldMap {
    public static void setWorldMapTileSource(Context context, MapView map) {
        try {
            File mbTilesFile = new File(context.getFilesDir(), "world/world.mbtiles");
            // When the file exists, the fallback source is cleared and the MBTiles file becomes
            // the map's single tile source.
            if(mbTilesFile.exists()) {
                map.setFallbackTileSource(null);
                map.setSingleTileSource(new MbTilesSource(mbTilesFile));
            }
            else oT.Threading.executeInThread(-8, new BackgroundTask.Void() {
                @Override
                public void doInBackground() {
                    oT.IO.copyAsset(context, "world.mbtiles", context.getFilesDir().getPath() + "/world/world.mbtiles");
                }

                @Override
                public void onTaskFinished() {
                    // Runs the method again after the copy, so this time the file exists and the
                    // source is set.
                    setWorldMapTileSource(context, map);
                }
            });

        } catch (Exception e) {
            // Any exception during setup is logged at debug level instead of being thrown to the
            // caller.
            oT.Logging.log(Log.DEBUG, "Could not set world map tile source.", e);
        }
    }
}

/*
 * Upgrades data left by older releases of the app. Each static IMigrateSettings step pairs a
 * migrate(Context) body with the level returned by getMigrationLevel, and migrateSettings passes
 * them all to oT.migrateSettings together with the file name settings_migration.conf. The steps
 * rewrite preferences, delete or move obsolete files under the app files directory, convert legacy
 * map-tile selections into MapSettings, and re-save aircraft models and routes through Data.Sync.
 * The private route helpers at the end read and write the older layout, where each route is a JSON
 * .route file in files/routes/ or one folder below it, and the empty name stands for the root. Two
 * steps extend ClearMapTilesCache, which empties cache/tiles/; MIGRATE_215 calls it before
 * converting its map settings.
 */
package com.caldevan.aviamap.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import co.melvetro.mapboxsdk.tileprovider.MapTileCache;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.clsThreading;

import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.acmodel.AircraftTools;
import com.caldevan.aviamap.db.dbAircraftModel;
import com.caldevan.aviamap.db.dbRoute;
import com.caldevan.aviamap.db.dbRouteFolder;
import com.caldevan.aviamap.map.manager.MapIndex;
import com.caldevan.aviamap.map.manager.MapSettings;
import com.caldevan.aviamap.map.manager.MapSettings.SelectedTileMode;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.manager.RouteFolder;
import com.caldevan.aviamap.terrain.TerrainModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Migrations {
  /**
   * Removes the stored tile selection file. Then, for each of the world/ and aip/ folders that
   * already exists on disk, it deletes that folder's index.xml and copies the bundled asset folder
   * of the same name over it. A folder that does not exist is not created.
   */
  private static final oTD.IMigrateSettings MIGRATE_83 = new oTD.IMigrateSettings(){
    public void migrate(Context ctx) {
      oT.IO.deleteFile(ctx, "world/selected_tiles.json");
      if(new File(ctx.getFilesDir(), "world/").isDirectory()){
        oT.IO.deleteFile(ctx, "world/index.xml");
        oT.IO.copyAssetFolder(ctx.getAssets(), "world", ctx.getFilesDir().getPath()+"/world/");
      }
      if(new File(ctx.getFilesDir(), "aip/").isDirectory()){
        oT.IO.deleteFile(ctx, "aip/index.xml");
        oT.IO.copyAssetFolder(ctx.getAssets(), "aip", ctx.getFilesDir().getPath()+"/aip/");
      }
    }
    @Override public int getMigrationLevel() { return 83; }
  };
  private static final oTD.IMigrateSettings MIGRATE_120 = new oTD.IMigrateSettings(){
    public void migrate(Context ctx) {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
      SharedPreferences.Editor shaPrefEdit = pref.edit();

      // The defaults of 100 and 6 lie outside 0..1, so an absent key is left alone. Old 0..1
      // values map linearly: 0 becomes 50, 0.5 becomes round(75+50)=125, and 1 becomes 200.
      float minAspcAlt = pref.getFloat("pref_FilterAirspaces_Altitude_Value",100);
      // Only values from 0 to 1 belong to the old scale; map them to the new range
      if (minAspcAlt <= 1 && minAspcAlt >= 0)
        shaPrefEdit.putFloat("pref_FilterAirspaces_Altitude_Value" ,(float) Math.round((minAspcAlt*150)+50));

      // Same approach on a 1..15 range: 0 becomes 1, 0.5 becomes round(7+1)=8, and 1 becomes 15.
      float gpsSpeedTh = pref.getFloat("pref_GPSSpeedThreshold",6);
      // Only values from 0 to 1 belong to the old scale; map them to the new range
      if (gpsSpeedTh <= 1 && gpsSpeedTh >= 0)
        shaPrefEdit.putFloat("pref_GPSSpeedThreshold" ,(float) Math.round((gpsSpeedTh*14)+1));
      // Both rewrites share one editor and are applied in a single apply call; a key that is not
      // in the old range is not written at all.
      shaPrefEdit.apply();
    }
    @Override public int getMigrationLevel() { return 120; }
  };
  private static final oTD.IMigrateSettings MIGRATE_121 = new oTD.IMigrateSettings() {
    public void migrate(Context ctx) {
      // The wifi-only flag is read from its conf file and handed to the download manager before
      // the next line removes that file. The remaining deletes drop download and cache bookkeeping
      // files that have no replacement.
      oT.DownloadManager.setUseWiFiOnly(ctx, oT.readYN(ctx, "settings/wifi_only.conf"));
      oT.IO.deleteFile(ctx, "settings/wifi_only.conf");
      oT.IO.deleteFile(ctx, "settings/autorestarteddownloadscounter.conf");
      oT.IO.deleteFile(ctx, "settings/bypass_verificationforaip.conf");
      oT.IO.deleteFile(ctx, "settings/hint_downloadsfailed.conf");
      oT.IO.deleteFile(ctx, "settings/hint_downloads_successful.conf");
      oT.IO.deleteFile(ctx, "settings/downloads_finished.conf");
      oT.IO.deleteFile(ctx, "settings/mapschanged_updatesourcespending.conf");
      oT.IO.deleteFile(ctx, "settings/downloads_inprogress.conf");
      oT.IO.deleteFile(ctx, "settings/clearCacheAfterDownloadsFinished.conf");
      oT.IO.deleteFile(ctx, "settings/clearcachepending_silent.conf");
      oT.IO.deleteFile(ctx, "settings/clearcachepending.conf");
    }
    @Override public int getMigrationLevel() { return 121; }
  };
  private static final oTD.IMigrateSettings MIGRATE_133 = new oTD.IMigrateSettings() {
    public void migrate(Context ctx) {
      // Removed route, reset active route...
      oT.IO.deleteFile(ctx, "routes/activeRoute.json");
      ActiveRoute.getInstance(ctx).reset(ctx);

      // The legacy aircraft settings become an aircraft model only when at least one of the four
      // preferences differs from its default string. An absent key reads as its default, so
      // untouched installs skip the insert. The comparison is by string, so a stored "70.0" counts
      // as changed.
      AircraftTools.addMissingAircraftModel(ctx, () -> {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (!"70".equals(sp.getString("pref_DefaultVelocity", "70")) ||
            !"35".equals(sp.getString("pref_DefaultFuelCosumption", "35")) ||
            !"200".equals(sp.getString("pref_DefaultFuelMax", "200")) ||
            !"0.721".equals(sp.getString("pref_DefaultFuelDensity", "0.721")))
        {
          // In this branch the routes are re-saved inside the insert callback, using the
          // callback's context. This happens after the new model id is set as the default and the
          // six legacy keys are removed.
          Data.Sync.insert(ctx, "ac_model", AircraftTools.getLegacySettingsAircraft(ctx), (dacCtx, iAircraftId) -> {
            AircraftTools.setDefaultAircraftId(dacCtx, iAircraftId);
            SharedPreferences.Editor edit = sp.edit();
            edit.remove("pref_DefaultVelocity");
            edit.remove("pref_DefaultFuelCosumption");
            edit.remove("pref_DefaultFuelMax");
            edit.remove("pref_DefaultFuelDensity");

            edit.remove("pref_FuelDensity");
            edit.remove("pref_FuelConsumption");

            edit.apply();

            // Each legacy route is reloaded, has getTotalETE and getTotalDistance called on it,
            // and is written back to its own .route path by saveRouteAsFile.
            for (LegacyRoute curRoute : getListOfRoutes(dacCtx)) {
              curRoute.route.handleJustLoadedRoute(dacCtx);
              curRoute.route.getTotalETE();
              curRoute.route.getTotalDistance();
              saveRouteAsFile(dacCtx, curRoute);
            }
          });
        }else{
          // With default settings no model is inserted, and the routes are re-saved straight away
          // with the outer context.
          for (LegacyRoute curRoute : getListOfRoutes(ctx)) {
            curRoute.route.handleJustLoadedRoute(ctx);
            curRoute.route.getTotalETE();
            curRoute.route.getTotalDistance();
            saveRouteAsFile(ctx, curRoute);
          }
        }
        oT.Alert.OkOnly(ctx, co.melvetro.ot.R.string.promo_Title_NewFunction, com.caldevan.aviamap.R.string.promo_dialog_acmodels);
      });
    }

    @Override public int getMigrationLevel() { return 133; }
  };
  private static final oTD.IMigrateSettings MIGRATE_146 = new oTD.IMigrateSettings() {
    public void migrate(Context ctx) {
      // The empty name at index 0 stands for the routes/ root. This list comes from this step's
      // own getRouteFolderNames, which reads the subdirectories of routes/.
      List<String> folders = getRouteFolderNames(ctx);
      folders.add(0, "");
      for (String sFolder : folders){
        // folder stays null for the root pass, so root routes are inserted without joining any
        // RouteFolder.
        RouteFolder folder = null;
        if(!sFolder.isEmpty())
          folder = new RouteFolder(sFolder);
        for(LegacyRoute curRoute : getListOfRoutes(ctx, sFolder)) {
          // The lambda needs an effectively final copy of folder. Each insert callback appends the
          // new route id to that folder's routeIds.
          final RouteFolder finalFolder = folder;
          Data.Sync.insert(ctx, "route", curRoute.route, (txCtx, _routeId) -> { if(finalFolder!=null)finalFolder.routeIds.add(_routeId); });
          // The .route file is deleted after the insert call. Its path is rebuilt from the route's
          // name, and getRouteFilePath adds the extension.
          new File(getRouteFilePath(ctx, curRoute.sFolderName, curRoute.route.getName(ctx))).delete();
        }
        // The folder record is inserted only after the loop over its routes, whose callbacks fill
        // routeIds. The directory is then removed with File.delete, which does nothing to a
        // directory that still holds files.
        if(folder!=null) {
          Data.Sync.insert(ctx, "route_folder", folder, null);
          new File(ctx.getFilesDir(), "routes/" + sFolder).delete();
        }
      }
      // The alert's button handler opens the licensing activity.
      oT.Alert.OkOnly(ctx, co.melvetro.ot.R.string.promo_Title_NewFunction, com.caldevan.aviamap.R.string.promo_dialog_sync, (d,w)-> { Tools.startLicensingActivity(ctx); });
    }
    private List<String> getRouteFolderNames(Context ctx) {
      List<String> list = new ArrayList<>();
      File routesDirectory = new File(ctx.getFilesDir() + File.separator + "routes/");
      File[] folders = routesDirectory.listFiles();
      if (folders != null) {
        for (File folder : folders)
          if (folder.isDirectory())
            list.add(folder.getName());
      }
      return oT.sortListOfStrings(list, false);
    }
    @Override public int getMigrationLevel() { return 146; }
  };
  private static final oTD.IMigrateSettings MIGRATE_150 = new oTD.IMigrateSettings() {
    public void migrate(Context ctx) {
      // The {days_total} placeholder in the promo text is replaced with
      // Data.Licensing.pWeather.TrialDays written as a decimal number.
      oT.Alert.OkOnly(ctx, ctx.getString(co.melvetro.ot.R.string.promo_Title_NewFunction),
          ctx.getString(com.caldevan.aviamap.R.string.promo_dialog_weather).
          replace("{days_total}", String.valueOf(Data.Licensing.pWeather.TrialDays)));
    }
    @Override public int getMigrationLevel() { return 150; }
  };
  private static final oTD.IMigrateSettings MIGRATE_152 = new oTD.IMigrateSettings(){
    public void migrate(Context ctx){ oT.Hints.resetHint(ctx, "firsttime_navigatin_auto_enabled"); }
    @Override public int getMigrationLevel() { return 152; }
  };
  private static final oTD.IMigrateSettings MIGRATE_159 = new oTD.IMigrateSettings() {
    public void migrate(Context ctx) {
      // When minZoomLevel.conf exists, the value read from maxZoomLevel.conf becomes the selected
      // zoom level; if cInt cannot use that text, 11 is used instead.
      if (oT.IO.doesFileExist(ctx, "settings/minZoomLevel.conf")) {
        int minZoom = oT.cInt(oT.IO.readAllText(ctx, "settings/maxZoomLevel.conf"), Integer.valueOf(11));
        MapSettings.getInstance(ctx).setSelectedZoomLevel(ctx, minZoom);
      }
      // The zoom conf files are deleted whether or not a value was carried over.
      oT.IO.deleteFile(ctx, "settings/minZoomLevel.conf");
      oT.IO.deleteFile(ctx, "settings/maxZoomLevel.conf");
      oT.IO.deleteFile(ctx, "settings/minZoomLevel_next.conf");
      oT.IO.deleteFile(ctx, "settings/maxZoomLevel_next.conf");
      oT.IO.deleteFile(ctx, "settings/maxZoomLevel_4download.cong");


      // Migrate which mbtiles the user selected
      if (oT.IO.doesFileExist(ctx, "world/selected_tiles.json")) {
        // Every tile ID listed in the old JSON is selected in Full mode. A null result or an empty
        // list leaves MapSettings unchanged, but the JSON file is deleted in either case.
        SelectedMbTilesInfo mbTilesInfo = getSelectedMbTiles(ctx);
        if (mbTilesInfo != null && !mbTilesInfo.tiles.isEmpty()) {
          MapSettings mapSettings = MapSettings.getInstance(ctx);
          HashMap<String, MapSettings.SelectedTileMode> selectedTiles = new HashMap<>();
          for (TileInfo info : mbTilesInfo.tiles) {
            selectedTiles.put(info.ID, MapSettings.SelectedTileMode.Full);
          }
          mapSettings.setSelectedTiles(ctx, selectedTiles);
        }
        oT.IO.deleteFile(ctx, "world/selected_tiles.json");
      }

      // These leftovers from the old download handling are deleted without being read first.
      oT.IO.deleteDirectory(new File(Data.Directories.Obsolete.TemporaryAIPDownloads(ctx)));
      oT.IO.deleteFile(ctx, "settings/cached_update_info.json");
      oT.IO.deleteFile(ctx, "settings/download_status.json");
      oT.IO.deleteFile(ctx, "settings/verifiedmbtiles.json");
      oT.IO.deleteFile(ctx, "settings/verifiedjustdownloadedmbtiles.json");
      oT.IO.deleteFile(ctx, "settings/mbtiles2BeRenamed.json");
      oT.IO.deleteFile(ctx, "settings/mbtilesFailed2Update.json");

      // The path stored in externalStoragePath.conf is read to locate the old world.mbtiles dump,
      // which is deleted only if it exists.
      File mbtilesDump = new File(oT.IO.readAllText(ctx, "settings/externalStoragePath.conf") + "/world.mbtiles");
      if (mbtilesDump.exists()) mbtilesDump.delete();
      oT.IO.deleteFile(ctx, "routeupdateversion.conf");
    }

    // Parses world/selected_tiles.json into SelectedMbTilesInfo. Of its content, migrate uses only
    // the tiles list and each entry's ID.
    private SelectedMbTilesInfo getSelectedMbTiles(Context ctx) {
      oT.Logging.log(Log.DEBUG, "Getting user selected tiles");
      return oT.Json.fromJsonFile(ctx, "world/selected_tiles.json", SelectedMbTilesInfo.class);
    }

    // Used only to deserialize the old selection file; the no-argument constructor starts with an
    // empty tiles list.
    class SelectedMbTilesInfo {
      public List<TileInfo> tiles;
      public SelectedMbTilesInfo() { tiles = new ArrayList<>(); }
    }
    class TileInfo {
      public String ID;
      public Date cycle;
      public List<TileFileInfo> mbFiles;
      /**
       * Builds an entry from the map index: the tile's cycle plus the mbtiles files covering
       * minZoom..maxZoom. Each file is stored without its .mbtiles suffix, so "x.mbtiles" becomes
       * "x", together with the MD5 looked up under that shortened name.
       */
      public TileInfo(Context ctx, String tileId, int minZoom, int maxZoom) {
        MapIndex mapIndex = MapIndex.getInstance(ctx);
        this.ID = tileId;
        MapIndex.MapTile tile = mapIndex.getMapTile(tileId);
        this.cycle = tile.getCycle();
        List<String> fileNames = mapIndex.getFileNamesByTileAndZoomLevel(tile, minZoom, maxZoom);
        this.mbFiles = new ArrayList<>(fileNames.size());
        for (String fileName : fileNames) {
          fileName = fileName.replace(".mbtiles", "");
          TileFileInfo tileFileInfo = new TileFileInfo(fileName, tile.getFileInfoByName(fileName).getMD5());
          this.mbFiles.add(tileFileInfo);
        }
      }
    }
    class TileFileInfo {
      public String fileName;
      public String MD5;
      public TileFileInfo(String fileName, String md5) { this.fileName = fileName; this.MD5 = md5; }
    }

    @Override public int getMigrationLevel() { return 159; }
  };
  private static final oTD.IMigrateSettings MIGRATE_164 = new oTD.IMigrateSettings() {
    // Renames the MD5 cache file from its mbtiles-specific name to md5Cache.json.
    public void migrate(Context ctx) { oT.IO.moveFile(ctx, "settings/mbtilesMd5Cache.json", "settings/md5Cache.json"); }
    @Override public int getMigrationLevel() { return 164; }
  };
  private static final oTD.IMigrateSettings MIGRATE_178 = new oTD.IMigrateSettings() {
    public void migrate(Context ctx) {
      // Only models that support climb and descent and use the Advanced climb mode are recomputed.
      // estimateCoefficients reports failure by returning an exception, and the model is synced
      // back to ac_model only when it returns null. Any returned or thrown exception is printed,
      // and the loop goes on with the next model.
      for(dbAircraftModel curModel : DataTools.getDB(ctx).aircraftModelDao().getAll()) {
        if(curModel.data.supportsClimbAndDescent() && curModel.data.getClimbCalcMode() == AircraftModel.eClimbCalcMode.Advanced)
          try {
            Exception ex = curModel.data.estimateCoefficients();
            if(ex == null)
              Data.Sync.update(ctx, "ac_model", curModel.uid, curModel.data);
            else
              ex.printStackTrace();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
      }
    }
    @Override public int getMigrationLevel() { return 178; }
  };
  private static final oTD.IMigrateSettings MIGRATE_191 = new oTD.IMigrateSettings() {
    public void migrate(Context ctx) {
      // Deletes the legacy tile disk cache directory and the clearcacheversion.conf file.
      oT.IO.deleteDirectory(MapTileCache.getLegacyDiskCacheDir(ctx));
      oT.IO.deleteFile(ctx, "clearcacheversion.conf");
    }
    @Override public int getMigrationLevel() { return 191; }
  };

  private static final oTD.IMigrateSettings MIGRATE_193 = new oTD.IMigrateSettings() {
    public void migrate(Context ctx)
    {
      // The active route is converted in memory only, with bSave false, while every route stored
      // in the database is saved after conversion.
      migrateRoute(ctx, ActiveRoute.get(ctx), false);
      for(dbRoute curRoute  : DataTools.getDB(ctx).routeDao().getAll())
        migrateRoute(ctx, curRoute.data, true);
    }

    // Moves a legacy first-leg altitude into the route-wide cruise altitude. A route with no legs,
    // or with no planned altitude on leg 0, returns unchanged. Only the fromHere type copies its
    // value, so fromHere 4500 makes 4500 the cruise altitude; any other type is dropped. In both
    // cases leg 0's altitude is then set to null before the optional save.
    public void migrateRoute(Context ctx, Route r, boolean bSave){
      if(r.getLegCount() == 0)
        return;
      Leg.PlannedAltitude.eAltitudeTypes oldAltType;

      Leg.PlannedAltitude oldAlt = r.getLeg(0).plannedAltitude;

      if(oldAlt == null) return;
      oldAltType = oldAlt.type;
      if(oldAltType == Leg.PlannedAltitude.eAltitudeTypes.fromHere)
        r.setCruiseAltitude(ctx, oldAlt.value);
      r.setAltitudeForLeg(ctx, null, 0);
      if(bSave)r.save(ctx, null);
    }
    @Override public int getMigrationLevel() { return 193; }
  };

  /**
   * Empties cache/tiles/ with the notice turned off.
   */
  private static final oTD.IMigrateSettings MIGRATE_196 = new ClearMapTilesCache(false) {
    @Override public int getMigrationLevel() { return 196; }
  };

  private static final oTD.IMigrateSettings MIGRATE_199 = new oTD.IMigrateSettings() {
    public void migrate(Context ctx)
    {
      // firstlaunch.conf is simply removed. An existing welcomeshown.conf is replaced by
      // oT/first_launch_flag.conf, and the new file is created before the old one is deleted.
      oT.IO.deleteFile(ctx, "firstlaunch.conf");
      if(oT.IO.doesFileExist(ctx, "welcomeshown.conf")){
        oT.IO.createFile(ctx, "oT/first_launch_flag.conf");
        oT.IO.deleteFile(ctx, "welcomeshown.conf");
      }
    }
    @Override public int getMigrationLevel() { return 199; }
  };

  private static final oTD.IMigrateSettings MIGRATE_204 = new oTD.IMigrateSettings() {
    public void migrate(Context ctx)
    {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
      // The old value, true when the key is absent, is copied to the new Optional key; the old key
      // stays in place.
      boolean bOldValue = pref.getBoolean("pref_FilterNavaids_ReportingPoints", true);
      SharedPreferences.Editor shaPrefEdit = pref.edit();
      shaPrefEdit.putBoolean("pref_FilterNavaids_ReportingPoints_Optional" ,bOldValue);
      shaPrefEdit.apply();
    }
    @Override public int getMigrationLevel() { return 204; }
  };
  private static final oTD.IMigrateSettings MIGRATE_205 = new oTD.IMigrateSettings() {
    public void migrate(Context ctx) {
      try {
        // Deletes the obsolete log file and its backup sibling, so a path ending in log.txt also
        // removes log_backup.txt. Any exception while resolving or deleting is printed and
        // swallowed.
        String logFile = Data.Filenames.Obsolete.LOGCAT(ctx);
        new File(logFile).delete();
        new File(logFile.replace(".txt", "_backup.txt")).delete();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    @Override public int getMigrationLevel() { return 205; }
  };
  private static final oTD.IMigrateSettings MIGRATE_207 = new oTD.IMigrateSettings() {
    public void migrate(Context ctx) {
      // Removes the phd/ directory, then asks TerrainModel to delete data for the altitude levels
      // built below, each paired with the empty string resource.
      oT.IO.deleteDirectory(ctx, "phd/");
      String sEmpty = ctx.getString(co.melvetro.views.R.string.empty);
      // The request list covers both the feet-based and the metre-based altitude grids.
      List<TerrainModel.PopulateRequest> requests =
          Stream.concat(generateTerrainAltitudes(true).stream(), generateTerrainAltitudes(false).stream()).map(a -> {
            TerrainModel.RequestedAltitudeLevels levels =  new TerrainModel.RequestedAltitudeLevels(a, sEmpty);
            return new TerrainModel.PopulateRequest(levels, null, null);
          }).collect(Collectors.toList());
      TerrainModel.getInstance(ctx).deleteDataForPopulateRequests(ctx, requests);
    }
    // Builds altitudes from 0 up to about 9000 m at a fixed step. In feet the step is 100 ft =
    // 30.48 m, so count = round(9000/30.48)+1 = 296 levels, the last at 8991.6 m. In metres the
    // step is 50, giving 181 levels from 0 to 9000. Together they make 477 requests.
    private List<Double> generateTerrainAltitudes(boolean bIsFeet) {
      double altInterval = bIsFeet ? oT.Conversion.convert(100, "ft", "m") : 50;
      double altCeiling = 9000;
      int count = (int) Math.round(altCeiling / altInterval) + 1;
      List<Double> result = new ArrayList<>(count);
      for (int i = 0; i < count; ++i) result.add(i * altInterval);
      return result;
    }
    @Override public int getMigrationLevel() { return 207; }
  };

  private static final oTD.IMigrateSettings MIGRATE_215 = new ClearMapTilesCache(false) {
    @Override public int getMigrationLevel() { return 215; }
    // super first empties the cache. Then the old settings/mapSettings.json, read into the nested
    // MapSettings below, is converted into the current MapSettings singleton and deleted. When the
    // file is absent or unreadable, nothing else happens.
    public void migrate(Context ctx) {
      super.migrate(ctx);
      MapSettings settings = oT.Json.fromJsonFile(ctx,  "settings/mapSettings.json", MapSettings.class);
      if(settings != null) {
        oT.IO.deleteFile(ctx, "settings/mapSettings.json");
        // Fully qualified because the nested MapSettings class shadows the imported one inside
        // this anonymous class.
        com.caldevan.aviamap.map.manager.MapSettings newSettings = com.caldevan.aviamap.map.manager.MapSettings.getInstance(ctx);
        newSettings.setSelectedZoomLevel(ctx, settings.maxSelectedZoomLevel);
        // The old maximum zoom decides the mode of every previously selected tile: above 11 gives
        // Full, otherwise BaseZoomLevels, so the field's initial value of 11 yields
        // BaseZoomLevels.
        SelectedTileMode mode = settings.maxSelectedZoomLevel > 11 ? SelectedTileMode.Full : SelectedTileMode.BaseZoomLevels;
        if (settings.selectedTiles != null) {
          HashMap<String, SelectedTileMode> selectedTiles = new HashMap<>();
          for (String sTile : settings.selectedTiles) selectedTiles.put(sTile, mode);
          // Grid tiles inside the bounding box of the old selection that were not selected
          // themselves are added as DataOnly. Selected tiles keep the mode set above.
          for (String sTile : MapIndex.getInstance(ctx).getGridDefinition().getTileIdentifiersByBoundingBox(new BoundingBox(settings.selectedTiles))) {
            if (!selectedTiles.containsKey(sTile)) selectedTiles.put(sTile, SelectedTileMode.DataOnly);
          }
          newSettings.setSelectedTiles(ctx, selectedTiles);
        }
      }
    }

    // Holds the two fields read from the old settings file.
    class MapSettings {
      private int maxSelectedZoomLevel = 11;
      private HashSet<String> selectedTiles = new HashSet<>();
    }
  };
  /**
   * Base step that empties cache/tiles/ and can show an update notice. messageShown is static, so
   * the notice appears at most once per process across all instances. Both subclasses here pass
   * false, so they only clear the cache. Subclasses supply getMigrationLevel.
   */
  private abstract static class ClearMapTilesCache implements oTD.IMigrateSettings {
    private static boolean messageShown = false;
    private final boolean showMessage;
    public ClearMapTilesCache(boolean showMessage){ this.showMessage = showMessage; }
    @Override public void migrate(Context ctx) {
      oT.IO.emptyDirectory(ctx, "cache/tiles/");
      if(showMessage && !messageShown) {
        oT.Alert.OkOnly(ctx, com.caldevan.aviamap.R.string.hint_UpdateInstalled_Title, com.caldevan.aviamap.R.string.hint_UpdateInstalled_CacheAutoCleared);
        messageShown = true;
      }
    }
  }
  public static void migrateSettings(Context ctx)
  {
    // The steps are passed in ascending order of their levels, from 83 to 215.
    oT.migrateSettings(ctx, false, "settings_migration.conf",
        MIGRATE_83, MIGRATE_120, MIGRATE_121,
        MIGRATE_133, MIGRATE_146, MIGRATE_150, MIGRATE_152, MIGRATE_159, MIGRATE_164,  MIGRATE_178,
        MIGRATE_191, MIGRATE_193, MIGRATE_196, MIGRATE_199, MIGRATE_204, MIGRATE_205, MIGRATE_207, MIGRATE_215
        );
  }

  /**
   * Pairs a route loaded from a .route file with the folder it came from (the empty string for the
   * routes/ root), so it can be written back to or deleted from the same place.
   */
  private static class LegacyRoute {
    Route route;
    String sFolderName;
    public LegacyRoute(Route route, String sFolderName){
      this.route = route;
      this.sFolderName = sFolderName;
    }
  }

  private static final String ROUTE_FILE_ENDING = ".route";
  /**
   * Collects the root's routes first, then each subfolder's in the order returned by
   * getRouteFolderNames. Only one level of subfolders is scanned.
   */
  private static List<LegacyRoute> getListOfRoutes(Context ctx)
  {
    List<LegacyRoute> list = new ArrayList<>();
    List<String> folders = getRouteFolderNames(ctx);
    folders.add(0, "");
    for (String sFolder : folders)
      list.addAll(getListOfRoutes(ctx, sFolder));
    return list;
  }
  /**
   * A file that cannot be parsed gives null from loadRouteFromFile and is skipped, so the result
   * can be shorter than the number of .route files.
   */
  private static List<LegacyRoute> getListOfRoutes(Context ctx, String sFolder) {
    List<String> routeNames = getListOfRouteNames(ctx, sFolder);
    List<LegacyRoute> list = new ArrayList<>(routeNames.size());
    if (!routeNames.isEmpty()) {
      for (String curRouteName : routeNames) {
        Route route = loadRouteFromFile(ctx, sFolder, curRouteName);
        if (route != null)
          list.add(new LegacyRoute(route, sFolder));
      }
    }
    return list;
  }
  /**
   * Lists only regular files ending in .route and keeps the extension in each name. When listFiles
   * returns null, for a missing or unreadable folder, the list is empty.
   */
  private static List<String> getListOfRouteNames(Context ctx, String sFolder) {
    List<String> list = new ArrayList<>();
    File routeFolder = getRouteFolder(ctx, sFolder);
    File[] files = routeFolder.listFiles();
    if (files != null) {
      for (File file : files)
        if (file.isFile() && file.getName().endsWith(ROUTE_FILE_ENDING))
          list.add(file.getName());
    }
    return oT.sortListOfStrings(list, false);
  }
  /**
   * Lists only the subdirectory names directly under routes/; deeper folders are not listed.
   */
  private static List<String> getRouteFolderNames(Context ctx)
  {
    List<String> list = new ArrayList<>();
    // Folder names come from directories on disk, not from the database.
    File[] folders = getRouteFolder(ctx, "").listFiles();
    if (folders != null) {
      for (File folder : folders)
        if (folder.isDirectory())
          list.add(folder.getName());
    }
    return oT.sortListOfStrings(list, false);
  }
  /**
   * Returns files/routes/ for a null or empty name, and files/routes/<name>/ otherwise.
   */
  private static File getRouteFolder(Context ctx, String sFolderName) {
    String sRoutesDir = ctx.getFilesDir() + File.separator + "routes/";
    if (sFolderName != null && !sFolderName.isEmpty())
      sRoutesDir += sFolderName + File.separator;
    return new File(sRoutesDir);
  }
  /**
   * The route is flagged, and handleJustLoadedRoute is queued on the file-IO executor, so that
   * call may still be pending when the route is returned. A null parse result is returned as it
   * is.
   */
  private static Route loadRouteFromFile(Context ctx, String sFolderName, String sRouteName) {
    String sFullPath = getRouteFilePath(ctx, sFolderName, sRouteName);
     File file = new File(sFullPath);
    Route route = oT.Json.fromJsonFile(file, Route.class);
    if (route != null) {
      route.setMustCallHandleLoadedRoute();
      oT.Threading.executeOnExecutor(clsThreading.TaskType.FileIO, (BackgroundTask.Pure) ()-> route.handleJustLoadedRoute(ctx));
    }
    return route;
  }

  /**
   * Writes the route's JSON to the path built from its folder and the name returned by getName.
   */
  private static void saveRouteAsFile(Context ctx, LegacyRoute route){
    oT.Logging.log(Log.DEBUG, "Saving route as file (backwards compatibility during migration).");
    String sFullPath = getRouteFilePath(ctx, route.sFolderName, route.route.getName(ctx));
    oT.IO.writeAllText(sFullPath, route.route.toJsonString());
  }
  /**
   * Adds .route only when it is missing, so a file name from getListOfRouteNames and a bare route
   * name map to the same path. For example, folder "Alps" and name "Trip" give
   * files/routes/Alps/Trip.route, and a null or empty folder gives files/routes/Trip.route.
   */
  private static String getRouteFilePath(Context ctx, String sFolderName, String sFileNameName){
    String sFullPath = ctx.getFilesDir() + File.separator + "routes/";
    if (sFolderName == null) sFolderName = "";
    if (!sFileNameName.endsWith(ROUTE_FILE_ENDING))
      sFileNameName = sFileNameName + ROUTE_FILE_ENDING;
    sFullPath += (sFolderName.isEmpty() ? "" :
        sFolderName + File.separator) + sFileNameName;
    return sFullPath;
  }
}

/*
 * Works out once, in the constructor, which AIP, terrain and map files the selected tiles need and
 * their combined size, then turns that into download requests. The constructor reads the AIP, map
 * and terrain indexes, the tile selection from MapSettings and the stored checksums from Md5Cache.
 * It fills the flags, cycle dates, size and two file lists, which the getters only report.
 * getDownloadRequests reuses the lists and the AIP flag to build requests, choosing for each data
 * kind between a Firebase Storage URL and the Data.Cloud base URL.
 */
package com.caldevan.aviamap.map.manager;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import co.melvetro.aip.manager.AipIndex;
import co.melvetro.ot.downloadmanager.DownloadRequest;
import co.melvetro.ot.oT;

import com.google.firebase.storage.FirebaseStorage;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.terrain.TerrainIndex;
import com.caldevan.aviamap.terrain.TerrainModel;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class DownloadInfo {
    /**
     * bAppUpdate blocks all data work; the other three mark which data kinds have something to
     * fetch.
     */
    private boolean
            bAppUpdate = false,
            bAIPUpdate = false,
            bMapsUpdate = false,
            bTerrainUpdate = false;
    /**
     * Cycle dates of the indexed AIP data, of the newest map tile with a queued file, and of the
     * terrain index; any of them may stay null.
     */
    private Date
            cycleAip = null,
            cycleMbtiles = null,
            cycleTerrain = null;
    /**
     * Sum of the approximate AIP tile sizes (only while an AIP update is pending), the queued
     * terrain sizes and the queued map file sizes.
     */
    private long downloadSize = 0;
    /**
     * Holds map file names; terrain2Download below holds terrain tile ids. The getters hand out
     * both lists directly.
     */
    private final List<String> mbtiles2Download = new ArrayList<>(0);
    private final List<String> terrain2Download = new ArrayList<>(0);

    public DownloadInfo(Context context) {
        try {
            // Without external storage the constructor returns at once, every flag stays false and
            // nothing is queued.
            if (!Data.Directories.isExternalStorageAvailable(context))
                return;
            // The AtomicInteger only carries the version out of the lambda; it stays -1 if the
            // callback is not run.
            AtomicInteger aip_version = new AtomicInteger(-1);
            Data.aip.doWithIndex(context, index -> aip_version.set(index.meta.version));
            MapIndex mapIndex = MapIndex.getInstance(context);
            TerrainIndex terrainIndex = TerrainIndex.getInstance(context);
            // Index format versions above 18 (AIP), 5 (maps) or 1 (terrain) mark the app as out of
            // date. The constructor then stops, so no data flag is set and getDownloadRequests
            // returns an empty list.
            bAppUpdate = (aip_version.get() > 18 || mapIndex.getMeta().version > 5 || terrainIndex.version > 1);
            if (bAppUpdate)
                return;
            MapSettings mapSettings = MapSettings.getInstance(context);
            Md5Cache md5Cache = Md5Cache.getInstance(context);
            Data.aip.doWithIndex(context, index -> cycleAip = index.meta.cycle);
            // AIP counts as outdated when getDaysDiff, called with the indexed cycle first and
            // Data.aip.getCycle second, is positive in UTC.
            bAIPUpdate = oT.DateTime.getDaysDiff(cycleAip, Data.aip.getCycle(context), "UTC") > 0;
            cycleTerrain = terrainIndex.cycle;
            // For each selected tile, the AIP size is added only while an AIP update is pending;
            // terrain and map files are compared with the cached checksums.
            for (Map.Entry<String, MapSettings.SelectedTileMode> selectedTile : mapSettings.getSelectedTiles().entrySet()) {
                String tileID = selectedTile.getKey();
                MapSettings.SelectedTileMode tileMode = selectedTile.getValue();
                //AIP
                if (bAIPUpdate)
                    downloadSize += Data.aip.getTileInfo(context, tileID).getApproxSize();
                //Terrain
                TerrainIndex.TileInfo terrainTile = terrainIndex.getTileInfo(tileID);
                // A terrain tile is queued when the cached value does not equal the index md5,
                // which also covers a null from the cache. A tile without terrain info is skipped.
                if (terrainTile != null && !terrainTile.md5.equals(md5Cache.getTerrain(context, terrainTile.id))) {
                    terrain2Download.add(terrainTile.id);
                    downloadSize += terrainTile.size;
                }
                //Mbtiles
                if (tileMode == MapSettings.SelectedTileMode.DataOnly)
                    continue;
                MapIndex.MapTile mapTile = mapIndex.getMapTile(tileID);
                // A missing map tile is skipped, and later tiles are still counted.
                if (mapTile == null)
                    continue;
                // BaseZoomLevels caps files at zoom 11, and other modes use the maximum selected
                // zoom. DataOnly tiles never reach this point.
                int zoomLimit = (tileMode == MapSettings.SelectedTileMode.BaseZoomLevels) ? 11 : mapSettings.getMaxSelectedZoomLevel();
                for (MapIndex.FileInfo fileInfo : mapTile.getFiles()) {
                    // A file is skipped when its layer's zoomMax is above the cap or its checksum
                    // already matches the cache. Example: with a cap of 11, a layer with zoomMax
                    // 13 is skipped even if its checksum differs.
                    if (mapIndex.getLayer(fileInfo.getLayerID()).zoomMax > zoomLimit || fileInfo.getMD5().equals(md5Cache.getMbtiles(context, fileInfo.getFileName())))
                        continue;
                    mbtiles2Download.add(fileInfo.getFileName());
                    downloadSize += fileInfo.getSize();
                    // cycleMbtiles ends as the latest cycle among the tiles that queued at least
                    // one file.
                    if (cycleMbtiles == null || mapTile.getCycle().getTime() > cycleMbtiles.getTime())
                        cycleMbtiles = mapTile.getCycle();
                }
            }
            // The developer switch empties the map list, which leaves bMapsUpdate false.
            if (!mbtiles2Download.isEmpty() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_dev_downloadNoMaps", false))
                mbtiles2Download.clear();
            bMapsUpdate = !mbtiles2Download.isEmpty();
            bTerrainUpdate = !terrain2Download.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the three data flags go false, so isAnyDataUpdate reports nothing.
            // bAppUpdate, the size, the cycles and the lists keep whatever was set before the
            // exception.
            bAIPUpdate = bMapsUpdate = bTerrainUpdate = false;
        }
    }

    public boolean isAppUpdate() {
        return bAppUpdate;
    }

    public boolean isAIPUpdate() {
        return bAIPUpdate;
    }

    public boolean isMbtilesUpdate() {
        return bMapsUpdate;
    }

    public boolean isTerrainUpdate() {
        return bTerrainUpdate;
    }

    public boolean isAnyDataUpdate() {
        return bAIPUpdate || bMapsUpdate || bTerrainUpdate;
    }

    public Date getCycleAip() {
        return cycleAip;
    }

    public Date getCycleMbtiles() {
        return cycleMbtiles;
    }

    public Date getCycleTerrain() {
        return cycleTerrain;
    }

    /**
     * Returns the latest non-null of the three cycles, starting from the AIP cycle; the result is
     * null only when all three are null.
     */
    public Date getLatestCycle() {
        Date latest = cycleAip;
        if (cycleMbtiles != null && (latest == null || cycleMbtiles.getTime() > latest.getTime()))
            latest = cycleMbtiles;
        if (cycleTerrain != null && (latest == null || cycleTerrain.getTime() > latest.getTime()))
            latest = cycleTerrain;
        return latest;
    }

    /**
     * An AIP update combined with any other update reports the latest of all three cycles.
     * Otherwise maps take precedence over terrain, and with no update at all the AIP cycle is
     * returned.
     */
    public Date getLatestUpdateCycle() {
        if (isAIPUpdate() && (isMbtilesUpdate() || isTerrainUpdate()))
            return getLatestCycle();
        else if (isMbtilesUpdate())
            return getCycleMbtiles();
        else if (isTerrainUpdate())
            return getCycleTerrain();
        else
            return getCycleAip();
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter what
     * getMbtilesDownloadRequests builds.
     */
    public List<String> getMbtiles2Download() {
        return mbtiles2Download;
    }

    public List<String> getTerrain2Download() {
        return terrain2Download;
    }

    /**
     * Builds AIP, then terrain, then map requests. Firebase is used for a data kind only when
     * useGoogleServers accepts this try number and that kind is not forced to the Data.Cloud
     * server; forcing all three also turns Firebase off. Example: forcing only AIP sends AIP to
     * the Data.Cloud server and the other two to Firebase.
     */
    public List<DownloadRequest> getDownloadRequests(Context context, int iTry) {
        List<DownloadRequest> downloadRequests = new ArrayList<>();
        if (bAppUpdate)
            return downloadRequests;
        boolean useGoogle = true;
        boolean forceOwnServerAIP = Data.Cloud.forceDownloadFromRemyAIP(context);
        boolean forceOwnServerMaps = Data.Cloud.forceDownloadFromRemyMaps(context);
        boolean forceOwnServerTerrain = Data.Cloud.forceDownloadFromRemyTerrain(context);
        if ((forceOwnServerAIP && forceOwnServerMaps && forceOwnServerTerrain) || !DataTools.Firebase.useGoogleServers(iTry))
            useGoogle = false;
        downloadRequests.addAll(getAipDownloadRequests(context, useGoogle && !forceOwnServerAIP));
        downloadRequests.addAll(getTerrainDownloadRequests(context, useGoogle && !forceOwnServerTerrain));
        downloadRequests.addAll(getMbtilesDownloadRequests(context, useGoogle && !forceOwnServerMaps));
        return downloadRequests;
    }

    /**
     * Re-reads the AIP index version on every call. From version 18 on, one archive is requested
     * per tile; below it, one request is made per tile file that is missing or outdated.
     */
    private List<DownloadRequest> getAipDownloadRequests(Context context, boolean bGoogle) {
        AtomicInteger aip_version = new AtomicInteger(-1);
        Data.aip.doWithIndex(context, index -> aip_version.set(index.meta.version));
        List<DownloadRequest> downloadRequests = new ArrayList<>();
        for (String tileID : MapSettings.getInstance(context).getSelectedTileIds()) {
            AipIndex.TileInfo tileInfo = Data.aip.getTileInfo(context, tileID);
            for (String path : tileInfo.getFilePaths(false)) {
                // A file is requested while an AIP update is pending or when it is missing
                // locally, so a partly deleted tile is fetched again even without a new cycle.
                if (bAIPUpdate || !oT.IO.doesFileExist(context, path)) {
                    if (aip_version.get() >= 18) {
                        // For the archive format the whole tile comes as one tileID.aia file, so
                        // the first path that triggers is enough, and the break stops further
                        // requests for that tile.
                        String remotePath = "{tileid}.aia".replace("{tileid}", tileID);
                        String remoteFile = Data.Cloud.aipExtension(context) + remotePath;
                        String url = bGoogle ? getFirebaseUrl(remoteFile) : getRemyUrl(remoteFile);
                        String destinationPath = context.getFilesDir().getAbsolutePath() + "/" + co.melvetro.aip.Data.Directories.aip(true) + remotePath;
                        String description = context.getString(R.string.MapManager_DownloadDescription_AIP).replace("{id}", tileID);
                        downloadRequests.add(new DownloadRequest(url, destinationPath, description));
                        break;
                    } else {
                        // The tile-relative path is the local path with the aip(false) directory
                        // prefix cut off, and it must look like id/type.ext. The part before the
                        // slash fills {id}, and the name before the first dot selects the type
                        // description.
                        String tilePath = path.substring(co.melvetro.aip.Data.Directories.aip(false).length());
                        String remoteFile = Data.Cloud.aipExtension(context) + tilePath;
                        String url = bGoogle ? getFirebaseUrl(remoteFile) : getRemyUrl(remoteFile);
                        String destinationPath = context.getFilesDir().getAbsolutePath() + "/" + co.melvetro.aip.Data.Directories.aip(true) + tilePath;
                        String description = context
                                .getString(R.string.MapManager_DownloadDescription_AIP_Legacy)
                                .replace("{id}", tilePath.split("/")[0])
                                .replace("{type}", getTileTypeDescription(context, tilePath.split("/")[1].split("\\.")[0]));
                        downloadRequests.add(new DownloadRequest(url, destinationPath, description));
                    }
                }
            }
        }
        return downloadRequests;
    }

    /**
     * Derives a readable zoom label from each file name, which needs at least one underscore after
     * the id. Example: ABC_z8_z11.mbtiles gives ABC (Z8 - 11), and ABC_z8_x gives ABC (Z8/x); once
     * the name has four or more parts the slashes are spaced.
     */
    private List<DownloadRequest> getMbtilesDownloadRequests(Context context, boolean bGoogle) {
        List<DownloadRequest> downloadRequests = new ArrayList<>();
        for (String file : mbtiles2Download) {
            // mapsExtension is told whether the Data.Cloud server is used, so the remote prefix is
            // chosen per source.
            String remoteFile = Data.Cloud.mapsExtension(context, !bGoogle) + file;
            String url = bGoogle ? getFirebaseUrl(remoteFile) : getRemyUrl(remoteFile);
            String filePath = Data.Directories.Maps(context, true) + file;
            String[] fileNameArray = file.split("\\.")[0].split("_");
            StringBuilder zoomLevel = new StringBuilder();
            zoomLevel.append((fileNameArray[1]).replace("z", "(Z"));
            for (int i = 2; i < fileNameArray.length; i++) {
                if (fileNameArray[i].contains("z")) {
                    zoomLevel.append(" - ");
                    zoomLevel.append(fileNameArray[i].replace("z", ""));
                } else {
                    if (fileNameArray.length > 3)
                        zoomLevel.append(" / ");
                    else
                        zoomLevel.append("/");
                    zoomLevel.append(fileNameArray[i]);
                }
            }

            zoomLevel.append(")");
            String description = context.getString(R.string.MapManager_DownloadDescription_BaseMap).replace("{id}", file.split("_")[0] + " " + zoomLevel);
            downloadRequests.add(new DownloadRequest(url, filePath, description));
        }
        return downloadRequests;
    }

    private List<DownloadRequest> getTerrainDownloadRequests(Context context, boolean bGoogle) {
        List<DownloadRequest> downloadRequests = new ArrayList<>();
        for (String tileID : terrain2Download) {
            // The remote name and the local path both come from TerrainModel for the same tile id.
            String remoteFile = Data.Cloud.terrainExtension(context) + TerrainModel.getFileName(tileID);
            String url = bGoogle ? getFirebaseUrl(remoteFile) : getRemyUrl(remoteFile);
            String destinationPath = context.getFilesDir().getAbsolutePath() + "/" + TerrainModel.getFilePath(tileID, true);
            String description = context.getString(R.string.MapManager_DownloadDescription_Terrain).replace("{id}", tileID);
            downloadRequests.add(new DownloadRequest(url, destinationPath, description));
        }
        return downloadRequests;
    }

    private String getRemyUrl(String remoteFile) {
        return Data.Cloud.remyBase() + remoteFile;
    }

    /**
     * Asks Firebase Storage for a download URL and blocks for up to 2000 ms. A success stores the
     * URL; a failure stores the Data.Cloud URL and records the exception; no answer in time leaves
     * null and falls through to that same URL. The listeners are added without an executor, so
     * they run on the main thread, and a call made from the main thread always waits out the
     * timeout and returns the fallback.
     */
    private String getFirebaseUrl(String remoteFile) {
        try {
            final AtomicReference<String> firebaseRemoteFile = new AtomicReference<>(null);
            final CountDownLatch latch = new CountDownLatch(1);
            FirebaseStorage.getInstance().getReferenceFromUrl("gs://YOUR_FIREBASE_PROJECT_ID.appspot.com/" + remoteFile).getDownloadUrl()
                    .addOnSuccessListener(downloadUrl -> {
                        oT.Logging.log(Log.DEBUG, remoteFile + " found on Google Firebase.");
                        firebaseRemoteFile.set(downloadUrl.toString());
                        latch.countDown();
                    })
                    .addOnFailureListener(e -> {
                        oT.Logging.log(Log.WARN, remoteFile + " not found on Google Firebase.");
                        firebaseRemoteFile.set(getRemyUrl(remoteFile));
                        latch.countDown();
                        oT.Logging.recordException(e);
                    });
            // The await result is not checked; only the stored value decides, so an answer
            // arriving after the timeout has no effect.
            latch.await(2000, TimeUnit.MILLISECONDS);
            if (firebaseRemoteFile.get() == null || firebaseRemoteFile.get().isEmpty()) {
                oT.Logging.log(Log.WARN, "No response from Firebase for " + remoteFile + ".");
            } else {
                return firebaseRemoteFile.get();
            }
        } catch (Exception e) {
            oT.Logging.log(Log.WARN, "Firebase error for " + remoteFile + ".");
            oT.Logging.recordException(e);
        }
        // Fallback to this if Firebase is not working with requested URL
        return getRemyUrl(remoteFile);
    }

    /**
     * Looks up the string resource named MapManager_DownloadType_ plus sType through oT.getResId,
     * so each legacy type name maps to one such resource.
     */
    private String getTileTypeDescription(Context context, String sType) {
        return context.getString(oT.getResId("MapManager_DownloadType_" + sType, R.string.class));

    }

}

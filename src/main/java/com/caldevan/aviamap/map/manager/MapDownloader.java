/*
 * Manages the lifecycle of downloaded map data. applyMapChanges deletes local AIP, terrain and
 * mbtiles data for tiles that are no longer selected and starts managed downloads into temporary
 * directories. checkDownloadReferencesAsync checks finished downloads against the MD5 in the
 * relevant index and installs them into the data directories. onDownloadsFinishedAsync then either
 * restarts the download run or reports the result. checkForUpdates refreshes the indices and posts
 * an update notification. MapDownloadStatus carries the error flag and restart count between these
 * steps, and DownloadReferencesStore keeps the outstanding requests under DOWNLOAD_HANDLER_ID.
 */
package com.caldevan.aviamap.map.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import co.melvetro.aip.Data;
import co.melvetro.ot.oT;
import co.melvetro.ot.downloadmanager.DownloadReferencesStore;
import co.melvetro.ot.downloadmanager.DownloadRequest;
import co.melvetro.ot.downloadmanager.DownloadTask;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.TaskExecutor;

import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.overlay.TerrainOverlay;
import com.caldevan.aviamap.route.autorouter.NavigationMap;
import com.caldevan.aviamap.terrain.TerrainIndex;
import com.caldevan.aviamap.terrain.TerrainModel;
import com.caldevan.aviamap.util.DataTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapDownloader
{
    /**
     * This is the key under which request references are stored when downloads start and read back
     * when checking which AIP and terrain requests remain.
     */
    public static final String DOWNLOAD_HANDLER_ID = "Map Downloader";

    public interface OnDownloadsFinishedListener
    {
        void onFinished(boolean success);
    }
    public interface OnCheckDownloadReferencesListener
    {
        void onDownloadedNewMbTiles(boolean replacedExistingFile);
        void onFinishedAipDownloads();
        void onFinishedTerrainDownloads();
    }

    public static class ApplyMapChangesResult
    {
        public final boolean deletedSomeAip;
        public final boolean deletedSomeMbtiles;
        public final boolean deletedSomeTerrain;
        public final boolean startedDownloads;
        public ApplyMapChangesResult(boolean deletedSomeAip, boolean deletedSomeMbtiles, boolean deletedSomeTerrain, boolean startedDownloads)
        {
            this.deletedSomeAip = deletedSomeAip;
            this.deletedSomeMbtiles = deletedSomeMbtiles;
            this.deletedSomeTerrain = deletedSomeTerrain;
            this.startedDownloads = startedDownloads;
        }
    }

    private static final TaskExecutor EXECUTOR = new TaskExecutor("MapDownloader");

    /**
     * Runs after a download run ends, including a user cancel, so no temporary AIP, map or terrain
     * data is left behind.
     */
    private static void deleteTempDirs(Context context)
    {
        oT.IO.deleteDirectory(context, Data.Directories.aip(true));
        oT.IO.deleteDirectory(new File(com.caldevan.aviamap.util.Data.Directories.Maps(context,true)));
        oT.IO.deleteDirectory(context, com.caldevan.aviamap.util.Data.Directories.Terrain(true));
    }
    /**
     * Runs only just before new downloads start, so files left by an earlier run are not mixed
     * with the new ones.
     */
    private static void ensureEmptyTempDirs(Context context)
    {
        oT.IO.emptyDirectory(context, Data.Directories.aip(true));
        oT.IO.emptyDirectory(new File(com.caldevan.aviamap.util.Data.Directories.Maps(context,true)));
        oT.IO.emptyDirectory(context, com.caldevan.aviamap.util.Data.Directories.Terrain(true));
    }
    private static void ensureDataDirs(Context context)
    {
        oT.IO.createDirectory(context, Data.Directories.aip(false));
        oT.IO.createDirectory(new File(com.caldevan.aviamap.util.Data.Directories.Maps(context,false)));
        oT.IO.createDirectory(context, com.caldevan.aviamap.util.Data.Directories.Terrain(false));
    }



    /**
     * An attemptNo of 0 resets the error flag and restart counter. Restarts from
     * onDownloadsFinishedAsync pass the current counter (1 or 2), which keeps the counter and is
     * also handed to getDownloadRequests. The three deletion flags report whether anything was
     * removed, and startedDownloads reports whether a non-empty request list was handed to the
     * download manager.
     */
    public static ApplyMapChangesResult applyMapChanges(Context context, DownloadInfo downloadInfo, int attemptNo)
    {
        if (attemptNo == 0)
            MapDownloadStatus.getInstance(context).reset(context);

        MapSettings mapSettings = MapSettings.getInstance(context);
        HashMap<String, MapSettings.SelectedTileMode> selectedTiles = mapSettings.getSelectedTiles();

        ensureDataDirs(context);

        // Remove the "update available" notification
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);

        boolean deletedSomeAip = false;
        boolean deletedSomeTerrain = false;
        boolean deletedSomeMbtiles = false;


        // Delete aip data that's no longer needed...
        File[] aipFiles = new File(context.getFilesDir(), oT.IO.getDirectoryPathString(Data.Directories.aip(false))).listFiles();
        if (aipFiles != null)
        {
            for (File file : aipFiles)
            {
                // Each AIP tile lives in a subdirectory named by its tile id. Plain files in the
                // AIP directory are ignored.
                if (file.isDirectory() && !selectedTiles.containsKey(file.getName()))
                {
                    com.caldevan.aviamap.util.Data.aip.deleteAIPForTile(context, file.getName(), false);
                    deletedSomeAip = true;
                }
            }
            // The cache and data reset runs once after the loop rather than once per deleted tile.
            if (deletedSomeAip)
                com.caldevan.aviamap.util.Data.aip.resetCacheAndData(context);
        }


        // Delete terrain data that's no longer needed...
        File[] terrainFiles = new File(context.getFilesDir(),oT.IO.getDirectoryPathString(com.caldevan.aviamap.util.Data.Directories.Terrain(false)))
                .listFiles((dir,name)->name.endsWith(".gdf"));
        if (terrainFiles != null)
        {
            TerrainModel model = TerrainModel.getInstance(context);
            List<String> tiles = new ArrayList<>();
            for (File file : terrainFiles)
            {
                // The tile id is the name up to the first dot, e.g. "abc.gdf" gives "abc". The
                // listFiles filter guarantees every name ends in ".gdf", so a dot is always found.
                String tile = file.getName().substring(0,file.getName().indexOf("."));
                if (!selectedTiles.containsKey(tile))
                {
                    Md5Cache.getInstance(context).removeTerrain(context, file.getName());
                    tiles.add(tile);
                    deletedSomeTerrain = true;
                }
            }
            // Terrain data is removed in one batched call to the model, while each file's MD5
            // cache entry was dropped inside the loop.
            if (!tiles.isEmpty())
                model.deleteDataForTiles(context, tiles);
        }


        // Delete mbtiles that are no longer needed
        File[] mapFiles = new File(com.caldevan.aviamap.util.Data.Directories.Maps(context, false)).listFiles();
        if (mapFiles != null)
        {
            MapIndex mapIndex = MapIndex.getInstance(context);
            for (File file : mapFiles)
            {
                // Every file in the maps directory is deleted unless all of these hold: its layer
                // is in the map index, its tile is selected, the mode is not DataOnly, it ends in
                // ".mbtiles", and its layer's zoomMin is within the allowed level. With
                // BaseZoomLevels the cap is 11, so a layer with zoomMin 12 is deleted and one with
                // zoomMin 10 is kept. Other modes use the maximum selected zoom level instead.
                boolean deleteFile = true;
                String tileId = MapIndex.getMapTileId(file.getName());
                MapIndex.Layer layerInfo = mapIndex.getLayer(file.getName());
                MapSettings.SelectedTileMode selectedTile = selectedTiles.getOrDefault(tileId, null);

                if (layerInfo != null && selectedTile != null && selectedTile != MapSettings.SelectedTileMode.DataOnly && file.getName().endsWith(".mbtiles"))
                {
                    int maxAllowedZoomLevel = selectedTile == MapSettings.SelectedTileMode.BaseZoomLevels ? 11 : mapSettings.getMaxSelectedZoomLevel();
                    if (layerInfo.zoomMin <= maxAllowedZoomLevel)
                        deleteFile = false;
                }

                if (deleteFile)
                {
                    Md5Cache.getInstance(context).removeMbtiles(context, file.getName());
                    // The delete is posted to the UI thread, so it may run after this method
                    // returns. deletedSomeMbtiles is set without checking whether the delete
                    // succeeded.
                    oT.Threading.runOnUiThread(file::delete);
                    deletedSomeMbtiles = true;
                }
            }
        }


        // Kick off downloads if we have some pending requests
        boolean startedDownloads = false;
        List<DownloadRequest> downloadRequests = downloadInfo.getDownloadRequests(context, attemptNo);
        // Temporary directories are emptied only when downloads actually start. The returned
        // download ids are stored together with their requests for the later check.
        if (downloadRequests != null && !downloadRequests.isEmpty())
        {
            ensureEmptyTempDirs(context);
            List<Long> downloadIds = oT.DownloadManager.startManagedDownloads(
                    context, downloadRequests, R.drawable.ic_notification_silhouette, R.string.notification_DownloadManager_Msg, MainActivity.class);
            DownloadReferencesStore.getInstance(context).store(context, DOWNLOAD_HANDLER_ID, downloadIds , downloadRequests);
            startedDownloads = true;
        }
        return new ApplyMapChangesResult(deletedSomeAip, deletedSomeMbtiles, deletedSomeTerrain, startedDownloads);
    }

    /**
     * Processes each task by its destination extension. A finished .mbtiles, .gdf (only inside the
     * temporary terrain directory) or .aia file is checked against the MD5 in the matching index
     * and then installed. A checksum mismatch or a Failed state deletes the destination and sets
     * the persisted error flag. Every task's reference is removed from the store whatever its
     * state. AIP tiles and terrain are installed as a group only after the last request of that
     * kind is gone.
     */
    public static void checkDownloadReferencesAsync(Context context, List<DownloadTask> downloadTasks, OnCheckDownloadReferencesListener listener)
    {
        EXECUTOR.executeTask((BackgroundTask.Pure)() ->
        {
            boolean finishedAIPDownloads = false;
            boolean finishedTerrainDownloads = false;
            DownloadReferencesStore downloadReferencesStore = DownloadReferencesStore.getInstance(context);
            for (DownloadTask downloadTask : downloadTasks)
            {
                boolean operationFailed = false;
                if (downloadTask.state == DownloadTask.eDownloadStates.Finished)
                {
                    if (downloadTask.sDestination.endsWith(".mbtiles"))
                    {
                        File destFile = new File(downloadTask.sDestination);
                        // The expected MD5 comes from the map index entry for this file name, so a
                        // file the index does not list cannot be verified here.
                        String fileMd5 = MapIndex.getInstance(context).getMapTile(destFile.getName()).getFileInfoByName(destFile.getName()).getMD5();
                        String destFileMd5 = oT.IO.getMd5OfFile(destFile);
                        if (!fileMd5.equals(destFileMd5))
                        {
                            operationFailed = true;
                            oT.Logging.log(Log.WARN, "Checksum failure for .mbtiles file: " + destFile.getName());
                        }
                        else
                        {
                            Md5Cache.getInstance(context).putMbtiles(context, destFile.getName(), fileMd5);
                            boolean replacedExistingFile;
                            {
                                File newFile = new File(com.caldevan.aviamap.util.Data.Directories.Maps(context,false) + destFile.getName());
                                // This is true only when an older file with the same name existed
                                // and was deleted, and the listener receives this value.
                                replacedExistingFile = newFile.exists() && newFile.delete();
                                destFile.renameTo(newFile);
                            }
                            if (listener != null)
                                oT.Threading.runOnUiThread(()->listener.onDownloadedNewMbTiles(replacedExistingFile));
                        }
                    }
                    else if (downloadTask.sDestination.endsWith(".gdf") && downloadTask.sDestination.contains(com.caldevan.aviamap.util.Data.Directories.Terrain(true)))
                    {
                        File destFile = new File(downloadTask.sDestination);
                        String fileMd5 = TerrainIndex.getInstance(context).getTileInfo(destFile.getName()).md5;
                        String destFileMd5 = oT.IO.getMd5OfFile(destFile);
                        if (!fileMd5.equals(destFileMd5))
                        {
                            operationFailed = true;
                            oT.Logging.log(Log.WARN, "Checksum failure for .gdf file: " + destFile.getName());
                        }
                        else
                        {
                            // Set when at least one terrain file in this batch passes its check,
                            // which is one of the conditions for the terrain completion step
                            // below.
                            finishedTerrainDownloads = true;
                            Md5Cache.getInstance(context).putTerrain(context, destFile.getName(), fileMd5);
                            TerrainModel.getInstance(context).installDataFile(context, destFile);
                        }
                    }
                    else if (downloadTask.sDestination.endsWith(".aia"))
                    {
                        File destFile = new File(downloadTask.sDestination);
                        // Check the checksum...
                        String fileMd5 = com.caldevan.aviamap.util.Data.aip.getTileInfo(context, oT.trimEnd(destFile.getName(), ".aia"))
                                .MD5;
                        String destFileMd5 = oT.IO.getMd5OfFile(destFile);
                        if (!fileMd5.equals(destFileMd5))
                        {
                            operationFailed = true;
                            oT.Logging.log(Log.WARN, "Checksum failure for .aia file: " + destFile.getName());
                        }
                        else
                        {
                            finishedAIPDownloads = true;
                            // The archive is unpacked into a directory at the same path minus
                            // ".aia", inside the temporary AIP directory. It stays there until
                            // every .aia request has been handled, and then the block below moves
                            // it.
                            oT.IO.unzip(destFile, new File(oT.trimEnd(destFile.getAbsolutePath(),".aia")),true);
                            destFile.delete();
                        }
                    }
                }

                // The error flag is persisted, so it also blocks installation in later batches and
                // triggers the retry logic in onDownloadsFinishedAsync.
                if (operationFailed || downloadTask.state == DownloadTask.eDownloadStates.Failed)
                {
                    oT.IO.deleteFile(context, downloadTask.sDestination);
                    MapDownloadStatus.getInstance(context).setError(context);
                    oT.Logging.log(Log.ERROR, "Download failed for map data: " + downloadTask.sDestination);
                }
                // Removing each task keeps the store's remaining requests equal to the downloads
                // not yet processed, which the checks below rely on.
                downloadReferencesStore.removeRequest(context, downloadTask);
            }


            // The flag is read from the shared status, so a failure recorded by an earlier batch
            // also stops installation now.
            boolean anyDownloadedDataError = MapDownloadStatus.getInstance(context).hasError();
            // AIP data is installed only when this batch finished at least one .aia and no .aia
            // request remains stored. For example, with three tiles requested across two batches,
            // the move happens in the second batch.
            boolean allAIPDownloadsDone    = !anyDownloadedDataError &&
                    finishedAIPDownloads &&
                         downloadReferencesStore.getRequests(DOWNLOAD_HANDLER_ID)
                                 .stream()
                                 .noneMatch(request -> request.sDestination.endsWith(".aia"));
            boolean allTerrainDownloadsDone= !anyDownloadedDataError &&
                    finishedTerrainDownloads &&
                         downloadReferencesStore.getRequests(DOWNLOAD_HANDLER_ID)
                                 .stream()
                                 .noneMatch(request -> request.sDestination.endsWith(".gdf"));



            if (allAIPDownloadsDone)
            {
                // Move new aip data, but replace any existing ones (if any)
                File[] downloadedAipDirs = new File(
                        context.getFilesDir(), oT.IO.getDirectoryPathString(Data.Directories.aip(true)))
                        .listFiles();
                if (downloadedAipDirs != null)
                {
                    for (File downloadDir : downloadedAipDirs)
                    {
                        String tileName = downloadDir.getName();
                        // An existing tile directory is deleted first, then the downloaded one is
                        // renamed into its place.
                        File existingDir = new File(context.getFilesDir(), Data.Directories.aip(false) + tileName);

                        if (existingDir.exists())
                            oT.IO.deleteDirectory(existingDir);

                        downloadDir.renameTo(existingDir);
                        com.caldevan.aviamap.util.Data.aip.registerAIPForTile(context, tileName);
                    }

                    // After all tiles are registered, the stored cycle is set from the index
                    // metadata and the caches are reset once.
                    com.caldevan.aviamap.util.Data.aip.doWithIndex(context, index
                            ->com.caldevan.aviamap.util.Data.aip.setCycle(context, index.meta.cycle));

                    com.caldevan.aviamap.util.Data.aip.resetCacheAndData(context);
                }


                // The temporary AIP directory is removed even when listing it returned null.
                oT.IO.deleteDirectory(context, Data.Directories.aip(true));

                if (listener != null)
                    oT.Threading.runOnUiThread(listener::onFinishedAipDownloads);
            }

            if (allTerrainDownloadsDone)
            {
                // Both terrain model caches are repopulated asynchronously once all terrain files
                // are installed.
                TerrainOverlay.populateTerrainModelCacheAsync(context);
                NavigationMap.populateTerrainModelCacheAsync(context);

                if (listener != null)
                    oT.Threading.runOnUiThread(listener::onFinishedTerrainDownloads);
            }
        });
    }

    /**
     * Temporary directories are always removed first. After a user cancel nothing else happens and
     * the listener is not called. With an error, the counter increases (which also clears the
     * error) and the run restarts while the counter is below 3. For example, the first failure
     * takes 0 to 1 and retries with attemptNo 1, the second takes it to 2 and retries with 2, and
     * the third reaches 3 and reports Failure. No error means Success.
     */
    public static void onDownloadsFinishedAsync(Context context, boolean calledByUserCancel, OnDownloadsFinishedListener listener)
    {
        EXECUTOR.executeTask((BackgroundTask.Pure)() ->
        {
            MapDownloadStatus downloadStatus = MapDownloadStatus.getInstance(context);
            oT.Logging.log(Log.INFO, "Checking finished map downloads. User canceled: " + calledByUserCancel);
            deleteTempDirs(context);

            // A user cancel is reported neither as success nor as failure
            if (!calledByUserCancel)
            {
                if (downloadStatus.hasError())
                {
                    downloadStatus.increaseAutoRestartCounter(context);

                    if (downloadStatus.getAutoRestartedCounter() < 3)
                    {
                        // A fresh DownloadInfo recomputes the pending requests. The return here
                        // skips the listener, so only the final outcome of the retries is
                        // reported.
                        applyMapChanges(context, new DownloadInfo(context), downloadStatus.getAutoRestartedCounter());
                        return;
                    }
                    else
                    {
                        downloadStatus.setMessage2Display(context, MapDownloadStatus.Message2DisplayType.Failure);
                        oT.Threading.runOnUiThread(()->listener.onFinished(false));
                    }
                }
                else
                {
                    downloadStatus.setMessage2Display(context, MapDownloadStatus.Message2DisplayType.Success);
                    oT.Threading.runOnUiThread(()->listener.onFinished(true));
                }
            }
        });
    }

    /**
     * Does nothing without a network. Otherwise it refreshes the indices first, builds
     * DownloadInfo in the background from the updated files, and decides in onTaskFinished whether
     * to notify.
     */
    public static void checkForUpdates(final Context context)
    {
        if (!oT.Device.isNetworkAvailable(context))
            return;

        IndicesUpdater.updateIndices(context,
                (aipMetadataIndexUpdated, mapIndexUpdated, terrainIndexUpdated) ->
                EXECUTOR.executeTask(
                        new BackgroundTask.For<DownloadInfo>()
                        {
                            @Override
                            public DownloadInfo doInBackground()
                            {
                                return new DownloadInfo(context);
                            }

                            @Override
                            public void onTaskFinished(DownloadInfo info)
                            {
                                // Data updates are announced only when external storage is
                                // available, while an app update is announced regardless.
                                if (info.isAppUpdate() || (info.isAnyDataUpdate() && com.caldevan.aviamap.util.Data.Directories.isExternalStorageAvailable(context)))
                                {
                                    final PendingIntent pendingIntent
                                            = oT.getPendingIntent(context,
                                            new Intent(context, UpdateDialogActivity.class));
                                    // For data updates, the message is the combined one when AIP
                                    // plus maps or terrain changed, otherwise maps, then terrain,
                                    // then AIP. For example, AIP and terrain give Msg_All, and
                                    // maps alone gives Msg_Maps. The {cycle} placeholder becomes
                                    // the latest cycle date in the display format.
                                    String text;

                                    if (info.isAppUpdate()) {
                                        // Past end of support, the incompatibility notice is shown
                                        // once, recorded by a flag file. Later checks produce
                                        // empty text and therefore no notification.
                                        if (!DataTools.isEndOfSupport(context))
                                            text = context.getString(R.string.notification_UpdateAvailable_Msg_App);
                                        else if (!oT.readYN(context,"oT/end_of_support_notice_shown.conf")) {
                                            text = context.getString(co.melvetro.ot.R.string.version_end_of_life_update_incompatible);
                                            oT.writeYN(context,"oT/end_of_support_notice_shown.conf",true);
                                        }
                                        else
                                            text = "";
                                    }
                                    else
                                        text = context.getString(info.isAIPUpdate() && (info.isMbtilesUpdate() || info.isTerrainUpdate()) ? R.string.notification_UpdateAvailable_Msg_All
                                                          :   info.isMbtilesUpdate() ? R.string.notification_UpdateAvailable_Msg_Maps
                                                          :   info.isTerrainUpdate() ? R.string.notification_UpdateAvailable_Msg_Terrain
                                                          : R.string.notification_UpdateAvailable_Msg_AIP)
                                                .replace("{cycle}",
                                                oT.DateTime.getDateAsString(
                                                        info.getLatestUpdateCycle(),
                                                        com.caldevan.aviamap.util.Data.Device.dateFormat2Display));

                                    // Empty text skips the notification. The notification uses ID
                                    // 2, which applyMapChanges cancels, cancels itself when
                                    // tapped, and opens UpdateDialogActivity.
                                    if (!text.isEmpty()) {
                                        String channelId = oT.Device.getDefaultNotificationChannelID();
                                        NotificationCompat.Builder mBuilder =
                                                new NotificationCompat.Builder(context, channelId);
                                        mBuilder.setSmallIcon(R.drawable.ic_notification_silhouette)
                                                .setContentTitle(context.getString(R.string.notification_UpdateAvailable_Title))
                                                .setContentText(text)
                                                .setContentIntent(pendingIntent)
                                                .setAutoCancel(true);

                                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                                                .notify(2, mBuilder.build());
                                    }
                                }
                                else
                                {
                                    // When there is nothing to announce, both index singletons are
                                    // disposed.
                                    MapIndex.dispose();
                                    TerrainIndex.dispose();
                                }
                            }
                        }));
    }
}

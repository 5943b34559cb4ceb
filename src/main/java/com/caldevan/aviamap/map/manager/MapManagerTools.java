/*
 * Downloads, verifies and installs offline map files (.mbtiles) and AIP files for the selected
 * tiles, then loads the verified maps into the map view. gatherFiles2Download lists the names
 * still missing. gatherURLsAndStartDownloads resolves each name to a Firebase Storage URL or a
 * fallback base URL. startDownloads saves the update flags to settings/cached_update_info.json and
 * queues the downloads. When downloads complete, checkDownloadReference reads those flags back to
 * verify, rename or discard each file. updateMapTileSources installs pending map updates and
 * rebuilds the tile sources. File name suffixes carry state across these steps: "part" marks a
 * first-time map download, "Update" an update download and "X" an AIP file not yet activated; one
 * static progress dialog with two request counters is shared by all steps.
 */
package com.caldevan.aviamap.map.manager;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;

import co.melvetro.aip.manager.AipIndex;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.ot.downloadmanager.DownloadRequest;
import co.melvetro.ot.downloadmanager.DownloadTask;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.LegacyAsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.MapViewport;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapManagerTools {

    /**
     * The single progress dialog shared by every method here; it is null whenever no dialog is
     * showing, and it is assigned only inside the delayed UI-thread runnable posted by
     * showPleaseWaitDialog.
     */
    private static ProgressDialog PleaseWaitDialog;
    /**
     * Each show request increments the show counter and captures the new value. Each close copies
     * the show counter into the close counter, so any pending delayed show whose captured ID is
     * not greater than it is dropped. Example: a show captures 3, a close within 500 ms sets the
     * close counter to 3, and the runnable then sees 3 > 3 as false and creates no dialog.
     */
    private static int PleaseWaitDialogShowRequest, PleaseWaitDialogCloseRequest;

    /**
     * Runs checkDownloadReference for each completed task off the UI thread and advances the
     * dialog by one per task. It then marks the failure message if no download is still running
     * and at least one tile ID has failed an update.
     */
    private static class AsyncCheckDownloadReference extends LegacyAsyncTask<Context, Void, Context> {


        List<DownloadTask> downloadTasks;

        AsyncCheckDownloadReference(List<DownloadTask> mDownloadTasks) {
            downloadTasks = mDownloadTasks;
        }

        @Override
        protected Context doInBackground(Context... params) {

            // The context arrives as the first execute() argument (see
            // checkDownloadReferencesAsync) and is handed on to onPostExecute.
            Context context = params[0];

            for (DownloadTask task : downloadTasks) {

                MapManagerTools.checkDownloadReference(context, task.state, task.sUrl, task.sDestination);
                MapManagerTools.increasePleaseWaitDialogCounter();

            }

            // The failure message is set only once the download manager reports nothing running,
            // so a batch that finishes while others are still downloading does not raise it early.
            if (!oT.DownloadManager.downloadsRunning(context)) {
                if (DataTools.getMbtilesFailed2Update(context).size() > 0)  //done downloading and some update files couldn't be downloaded
                    DownloadStatus.getInstance(context).setShowMessage(DownloadStatus.eShowMessage.ShowFailed).save(context);
            }

            return context;
        }

        @Override
        protected void onPostExecute(Context context) {
            super.onPostExecute(context);

            // The dialog is closed after every batch, whether or not a verification dialog was
            // shown for it.
            MapManagerTools.closePleaseWaitDialog();
        }
    }

    /**
     * Expects params to hold {Context, MapView}. It copies the bundled world map asset to the
     * cache path and then calls setWorldMapTileSource again, which this time finds the file and
     * sets it directly.
     */
    private static class AsyncCopyWorldMapAsset extends LegacyAsyncTask<Object, Void, Object[]> {

        @Override
        protected Object[] doInBackground(Object... params) {

            Context context = (Context) params[0];

            oT.IO.copyAsset(context, "world.mbtiles", Data.Filenames.worldMap_Cache(context));

            // The whole params array is passed through so onPostExecute can still reach the
            // MapView at index 1.
            return params;
        }

        @Override
        protected void onPostExecute(Object[] params) {
            super.onPostExecute(params);

            Context context = (Context) params[0];
            MapView mapView = (MapView) params[1];

            closePleaseWaitDialog();
            setWorldMapTileSource(context, mapView);
        }
    }

    /**
     * Makes AIP files for a tile live by dropping a trailing "X" from each file name in aip/<sID>,
     * e.g. "airports.aipX" becomes "airports.aip". It then applies pending update files and
     * registers the tile with the AIP data.
     */
    public static void activateAIP(Context context, String sID) {

        File path = new File(context.getFilesDir(), "aip/" + sID);

        if (path.isDirectory()) {

            File[] files = path.listFiles();

            if (files != null) {
                for (File file : files) {
                    // Any file whose name ends in "X" is renamed; the renameTo result is not
                    // checked, so a failed rename leaves the X copy in place.
                    if (file.getName().endsWith("X")) {
                        String sFileName = file.getName();
                        sFileName = sFileName.substring(0, sFileName.length() - 1);
                        file.renameTo(new File(context.getFilesDir(), "aip/" + sID + "/" + sFileName));
                    }
                }
            }

        }

        // Updates are applied after the rename, so an "Update" copy in the temporary folder
        // overwrites the file that was just activated.
        activateAIPUpdate(context, sID);
        Data.aip.registerAIPForTile(context, sID);

    }

    /**
     * Installs pending AIP update files for one tile. Each file ending in "Update" in the tile's
     * temporary download folder has that 6-letter suffix stripped, e.g. "navaids.aipUpdate"
     * becomes aip/<sID>/navaids.aip. The old file and its "X" variant are deleted, the update is
     * copied over and then deleted. Returns true if at least one file was installed.
     */
    private static boolean activateAIPUpdate(Context context, String sID) {

        boolean bUpdateApplied = false;

        // The directory string is joined straight to the ID with no separator, the same way every
        // other temporary AIP path in this class is built.
        File dir = new File(Data.Directories.TemporaryAIPDownloads(context) + sID);

        if (dir.isDirectory()) {

            File[] files = dir.listFiles();

            if (files != null && files.length > 0) {

                for (File file : files) {

                    if (file.getName().endsWith("Update")) {

                        String sFileName = file.getName();
                        sFileName = sFileName.substring(0, sFileName.length() - 6);

                        String sPath = "aip/" + sID + "/" + sFileName;

                        File file_Current = new File(context.getFilesDir(), sPath);
                        if (file_Current.exists()) file_Current.delete();

                        File file_Current_Appended = new File(context.getFilesDir(), sPath + "X");
                        // Removing the X variant too means a later activateAIP has no stale
                        // unactivated copy to rename onto the newly installed file.
                        if (file_Current_Appended.exists()) file_Current_Appended.delete();

                        oT.IO.copyFile(file, file_Current);
                        file.delete();

                        bUpdateApplied = true;
                    }
                }

            }

        }

        return bUpdateApplied;
    }

    /**
     * Records a map file as verified-but-not-yet-installed by appending its name to
     * verifiedjustdownloadedmbtiles.json, with no duplicate check. It then marks the tile's map as
     * available through enableMbTiles.
     */
    private static void addMbTiles2VerifiedJustDownloaded(Context context, String sID, File mbTilesFile) {
        Tools.logcat(context, Log.DEBUG, "Adding tile to verified just downloaded list: " + sID + "; " + mbTilesFile.getName());
        Gson gson = oT.getGson();
        List<String> verifiedJustDownloaded = DataTools.getVerifiedJustDownloadedMbtiles(context);
        verifiedJustDownloaded.add(mbTilesFile.getName());
        oT.IO.writeAllText(context, "settings/verifiedjustdownloadedmbtiles.json", gson.toJson(verifiedJustDownloaded));

        //enable the tile
        enableMbTiles(context, sID);
    }

    /**
     * Handles one completed download task. The update flags come from the JSON that startDownloads
     * wrote before queueing, so the update-or-not decision matches the one used to pick the
     * destination suffix. A failed task is cleaned up by handleFailedDownload. A finished .mbtiles
     * file is verified by MD5 and recorded. A finished AIP file is moved into aip/<ID> unless this
     * is an AIP update run.
     */
    private static void checkDownloadReference(Context context, DownloadTask.eDownloadStates state, String sURL, String sDestination) {

        Tools.logcat(context, Log.DEBUG, "Checking download reference.");

        Gson gson = oT.getGson();

        // Gson returns null for empty input, so a missing or empty cache file falls back to a
        // default clsUpdateInfo and the null check below keeps updateInfo non-null for
        // handleFailedDownload.
        defsMapManager.clsUpdateInfo updateInfo = gson.fromJson(oT.IO.readAllText(context, "settings/cached_update_info.json"), defsMapManager.clsUpdateInfo.class);
        if (updateInfo == null) {
            updateInfo = new defsMapManager.clsUpdateInfo();
        }

        List<String> mbtilesFailed2Update = DataTools.getMbtilesFailed2Update(context);

        // Signed URLs carry a query string, which would hide the ".mbtiles" ending; e.g.
        // ".../ID_z5.mbtiles?token=abc" becomes ".../ID_z5.mbtiles".
        if (sURL.contains("?"))
            sURL = sURL.split("\\?")[0];

        File file_downloaded;

        switch (state) {

            case Failed: {

                try {
                    // A null destination makes the File constructor throw; file_downloaded is then
                    // null, which handleFailedDownload accepts.
                    file_downloaded = new File(sDestination);
                }
                catch (Exception e) {
                    file_downloaded = null;
                    e.printStackTrace();
                }

                String sID = handleFailedDownload(context, file_downloaded, sURL, updateInfo, mbtilesFailed2Update);

                Tools.logcat(context, Log.ERROR, "Download failed for tile ID: " + sID + ", uri: " + sURL);
                break;
            }
            case Finished:

                file_downloaded = new File(sDestination);

                // The URL ending alone decides the file kind: anything not ending in ".mbtiles" is
                // treated as an AIP file.
                if (sURL.endsWith(".mbtiles")) { //mbtiles file

                    // The destination name still carries the suffix chosen in startDownloads, e.g.
                    // "ID_z5.mbtilesUpdate" or "ID_z5.mbtilespart"; the ID is the text before the
                    // first "_".
                    String sFileName = sDestination.substring(sDestination.lastIndexOf("/") + 1);
                    String sID_maps = getIDFromMbTilesFileName(sFileName);

                    // Once any update file for a tile ID has failed, later update files for that
                    // same ID are deleted unverified, so that tile keeps its current maps.
                    if (mbtilesFailed2Update.contains(sID_maps) && doesMbTilesUpdateApply(updateInfo, DataTools.getVerifiedMbtiles(context), sFileName)) {

                        //this mbtiles_update should not get applied to this tile
                        Tools.logcat(context, Log.DEBUG, "Deleting mbtiles update for failed tile: " + file_downloaded.getName());
                        file_downloaded.delete();

                    } else {

                        // A maxValue of -1 selects the spinner style, since verification has no
                        // known step count.
                        showPleaseWaitDialog(context, -1, R.string.MapManager_hint_Verifying_DownloadedFile);

                        // verifyMbTiles compares the file's MD5 with the map index entry for this
                        // name; a mismatch routes the file through the same cleanup as a failed
                        // download.
                        if (verifyMbTiles(context, file_downloaded)) {

                            // Only first-time downloads are renamed, by cutting the 4-letter
                            // "part" suffix, e.g. ".../ID_z5.mbtilespart" becomes
                            // ".../ID_z5.mbtiles". "Update" files keep their suffix until they are
                            // installed.
                            if (file_downloaded.getName().endsWith("part")) {
                                File file_renamed = new File(file_downloaded.getAbsolutePath().substring(0, file_downloaded.getAbsolutePath().length() - 4));
                                if (file_renamed.exists())
                                    file_renamed.delete();
                                file_downloaded.renameTo(file_renamed);
                                file_downloaded = file_renamed;
                            }

                            // Update files are recorded under their "...Update" name;
                            // gatherFiles2Download looks up exactly that name to avoid downloading
                            // them again.
                            addMbTiles2VerifiedJustDownloaded(context, sID_maps, file_downloaded);

                        } else {
                            sID_maps = handleFailedDownload(context, file_downloaded, sURL, updateInfo, mbtilesFailed2Update);
                        }

                    }

                } else { //aip file

                    // AIP update files stay under the temporary folder with their "Update" suffix
                    // until updateMapTileSources calls activateAIPUpdate.
                    if (updateInfo.bAIPUpdate) {
                        //update files stay in the temporary download folder

                    } else {

                        // The tile ID is the destination's parent folder name, e.g.
                        // ".../ID7/airports.aipX" gives ID "ID7" and file name "airports.aipX".
                        String sID = sDestination.substring(0, sDestination.lastIndexOf("/"));
                        sID = sID.substring(sID.lastIndexOf("/") + 1);

                        // The name keeps its "X" suffix, so the copy lands as
                        // aip/<ID>/airports.aipX and stays inactive until activateAIP strips it.
                        String sFileName = sDestination.substring(sDestination.lastIndexOf("/") + 1);

                        File dir = new File(context.getFilesDir(), "aip/" + sID);
                        if (!dir.isDirectory())
                            dir.mkdirs();

                        String sPath = "aip/" + sID + "/" + sFileName;
                        File file_Current = new File(context.getFilesDir(), sPath);
                        if (file_Current.exists())
                            file_Current.delete();

                        oT.IO.copyFile(file_downloaded, file_Current);
                        file_downloaded.delete();

                        // With verification bypassed, the tile is activated as soon as each file
                        // arrives; otherwise the X files wait for a later activateAIP call.
                        if (DownloadStatus.getInstance(context).isBypassVerificationForAIP())
                            activateAIP(context, sID);
                    }
                }
                break;
        }
    }

    /**
     * Checks completed download tasks on a background task; see AsyncCheckDownloadReference for
     * the follow-up on the progress dialog and failure message.
     */
    public static void checkDownloadReferencesAsync(final Context context, List<DownloadTask> downloadsCompleted) {
        new MapManagerTools.AsyncCheckDownloadReference(downloadsCompleted).execute(context);
    }

    public static void clearDownloadCompletedNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(1);
    }

    public static void clearUpdatesAvailableNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(2);
    }

    /**
     * The close counter is set first, even when no dialog exists yet, so a show that is still
     * within its 500 ms delay is cancelled as well.
     */
    private static void closePleaseWaitDialog() {

        PleaseWaitDialogCloseRequest = PleaseWaitDialogShowRequest;

        if (PleaseWaitDialog != null) {
            oT.Threading.runOnUiThread(() -> {

                // The field is checked again on the UI thread because it may have changed between
                // posting and running.
                if (PleaseWaitDialog != null) {
                    Log.d("Avia", "Closing please wait dialog.");

                    try {
                        PleaseWaitDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    Log.d("Avia", "Please wait dialog not set. No need to close.");

                // The field is cleared even when dismiss throws, so the next showPleaseWaitDialog
                // can create a fresh dialog.
                PleaseWaitDialog = null;

            });
        }
    }

    /**
     * Removes the installed AIP data and any temporary download files for each tile ID, then
     * resets the AIP cache once at the end. It loops over a copy of IDs, so changes to the
     * caller's list during the loop do not affect the iteration.
     */
    public static void deleteAIP(Context context, List<String> IDs) {

        List<String> tileIDs = new ArrayList<>(IDs.size());
        tileIDs.addAll(IDs);

        for (String sID : tileIDs) {

            Data.aip.deleteAIPForTile(context, sID, false);

            File tempDownloads = new File(Data.Directories.TemporaryAIPDownloads(context) + sID);
            if (tempDownloads.isDirectory()) {

                File[] files = tempDownloads.listFiles();
                if (files != null) {

                    // Files are deleted before the folder because File.delete fails on a non-empty
                    // directory; only one folder level is emptied.
                    for (File file : files) file.delete();
                }

                tempDownloads.delete();
            }

        }

        Data.aip.resetCacheAndData(context);

    }

    /**
     * For each map file name, deletes the installed file and its "X" and "Update" variants from
     * the maps directory.
     */
    public static void deleteTileSources(Context context, List<String> mbTiles_FileNames) {

        for (String FileName : mbTiles_FileNames) {
            Tools.logcat(context, Log.DEBUG, "Deleting all tile sources for: " + FileName);
            String sPath = Data.Directories.Maps(context) + FileName;
            File file_Current = new File(sPath);
            File file_Current_Old = new File(sPath + "X");
            File file_Update = new File(sPath + "Update");
            if (file_Current.exists())
                file_Current.delete();
            if (file_Current_Old.exists())
                file_Current_Old.delete();
            if (file_Update.exists())
                file_Update.delete();
        }

    }

    /**
     * Decides whether a map file name refers to an update. Every "Update" in the name is removed
     * and the ID is the text before the first "_". The result is true only when a maps update is
     * flagged, the ID is listed in MapsUpdate_IDs and the base file is already verified. Example:
     * "ID_z5.mbtilesUpdate" becomes "ID_z5.mbtiles" with ID "ID", so a tile that was never
     * verified is always treated as a first download.
     */
    private static boolean doesMbTilesUpdateApply(defsMapManager.clsUpdateInfo updateInfo, List<String> verifiedMbTiles, String sFileName) {
        sFileName = sFileName.replace("Update", "");
        String ID = sFileName.split("_")[0];

        return (updateInfo != null && updateInfo.bMapsUpdate && updateInfo.MapsUpdate_IDs.contains(ID) && verifiedMbTiles.contains(sFileName));
    }

    /**
     * Writes "true" to aip/<sID>/mapavailable.conf. mkdir creates only the last folder level, so
     * the aip folder itself must already exist for the write to land.
     */
    private static void enableMbTiles(Context context, String sID) {

        File dir = new File(context.getFilesDir(), "aip/" + sID);
        if (!dir.isDirectory())
            dir.mkdir();

        oT.IO.writeAllText(context, "aip/" + sID + "/mapavailable.conf", "true");
    }

    /**
     * Builds the list of names still to download for every selected tile. .mbtiles names have no
     * "/" and AIP names have the form "ID/file.aip"; gatherURLsAndStartDownloads uses the "/" to
     * tell them apart. Without external storage the list is empty.
     */
    static List<String> gatherFiles2Download(Context context, int minZoomLevel, int maxZoomLevel, boolean bCheckForAppendedX_AIP, defsMapManager.clsUpdateInfo updateInfo) {

        List<String> lstFiles2Download = new ArrayList<String>();

        if (!Data.Directories.isExternalStorageAvailable(context))
            return lstFiles2Download;

        defsMapManager.SelectedMbTilesInfo selectedMbTiles = DataTools.getSelectedMbTiles(context);

        List<String> verifiedMbTiles = DataTools.getVerifiedMbtiles(context);
        List<String> verifiedJustDownloadedMbTiles = DataTools.getVerifiedJustDownloadedMbtiles(context);
        List<String> mbtiles2BeRenamed = DataTools.getMbtiles2BeRenamed(context);

        List<String> mbtilesFailed2Update = DataTools.getMbtilesFailed2Update(context);

        for (int i = 0; i < selectedMbTiles.tiles.size(); i++) {

            String ID = selectedMbTiles.tiles.get(i).ID;

            DataTools.mapIndex.get(context, (c, mapIndex) -> {
                List<String> lstMbTiles = mapIndex.getFileNamesByTileAndZoomLevel(ID, minZoomLevel, maxZoomLevel);

                for (String sMbTiles : lstMbTiles) {

                    boolean bAdd = false;

                    // An update file is needed unless its "Update" copy was already verified, is
                    // waiting to be renamed, or this tile ID has already failed an update.
                    if (doesMbTilesUpdateApply(updateInfo, verifiedMbTiles, sMbTiles)) {
                        if (!verifiedJustDownloadedMbTiles.contains(sMbTiles + "Update") && !mbtiles2BeRenamed.contains(sMbTiles + "Update") && !mbtilesFailed2Update.contains(ID))
                            bAdd = true;

                    } else {
                        // A first-time file is needed unless it is already verified or was
                        // verified in the current run.
                        if (!verifiedMbTiles.contains(sMbTiles) && !verifiedJustDownloadedMbTiles.contains(sMbTiles))
                            bAdd = true;
                    }

                    if (bAdd)
                        lstFiles2Download.add(sMbTiles);
                }
            });

            AipIndex.TileInfo tileInfo = Data.aip.getTileInfo(context, ID);

            List<String> lstAIPFiles = new ArrayList<>(4);

            // Only the AIP layers the tile info flags as present are requested, so a tile with
            // none of the six flags adds no AIP files.
            if (tileInfo.hasAirports) lstAIPFiles.add(ID + "/airports.aip");
            if (tileInfo.hasRunways) lstAIPFiles.add(ID + "/runways.aip");
            if (tileInfo.hasNavaids) lstAIPFiles.add(ID + "/navaids.aip");
            if (tileInfo.hasReportingPoints) lstAIPFiles.add(ID + "/vrp.aip");

            if (tileInfo.hasAirspaces) lstAIPFiles.add(ID + "/airspaces.aip");
            if (tileInfo.hasTrafficPatterns) lstAIPFiles.add(ID + "/patterns.aip");

            for (String sFileName : lstAIPFiles) {

                // In an AIP update run, a file is needed only when its "Update" copy is not yet in
                // the temporary folder.
                if (updateInfo != null && updateInfo.bAIPUpdate) {
                    File file = new File(Data.Directories.TemporaryAIPDownloads(context) + sFileName + "Update");
                    if (!file.exists())
                        lstFiles2Download.add(sFileName);

                } else {

                    File file = new File(context.getFilesDir() + "/aip/" + sFileName);
                    if (!file.exists()) {

                        File file2 = null;

                        if (!bCheckForAppendedX_AIP) {

                            // Without the X check, a missing AIP file is inserted at the front of
                            // the list instead of appended.
                            lstFiles2Download.add(0, sFileName);

                        } else {

                            // With the check enabled, an unactivated "X" copy in aip/ also counts
                            // as present and prevents a new download.
                            file2 = new File(context.getFilesDir() + "/aip/" + sFileName + "X");
                            if (!file2.exists())
                                lstFiles2Download.add(sFileName);
                        }

                    }
                }
            }

        }

        return lstFiles2Download;
    }

    /**
     * Turns each name from gatherFiles2Download into exactly one entry in URLs2Download: a
     * Firebase Storage download URL, a fallback URL, or the "already_downloaded" placeholder.
     * Firebase URLs arrive in asynchronous callbacks, so startDownloads runs from whichever path
     * first makes the list as long as files2Download: the end of this loop if nothing is pending,
     * otherwise the last callback. An empty files2Download therefore starts nothing and leads
     * straight to onDownloadReferencesEmpty.
     */
    static void gatherURLsAndStartDownloads(Context context, List<String> files2Download, defsMapManager.OnDownloadsStartedListener onDownloadsStartedListener
            , boolean bBypassVerificationForAIP, defsMapManager.clsUpdateInfo updateInfo) {

        boolean bAIPDownloads = false;

        final DownloadStatus DS = DownloadStatus.getInstance(context);

        boolean bPrioritizeGoogle = DataTools.Firebase.getPrioritizeGoogleServers(DS.getAutoRestartedDownloadsCounter());

        boolean bForceDownloadAIPFromFallback = Data.Cloud.forceDownloadFromRemyAIP(context);
        boolean bForceDownloadMapsFromFallback = Data.Cloud.forceDownloadFromRemyMaps(context);

        String sMapsBase_Fallback = Data.Cloud.mapsBaseRemy(context);
        String sAIPBase_Fallback = Data.Cloud.aipBaseRemy(context);
        String sMapsBase_Firebase = Data.Cloud.mapsBaseFirebaseReference(context);
        String sAIPBase_Firebase = Data.Cloud.aipBaseFirebaseReference(context);

        List<String> verifiedMbTiles = DataTools.getVerifiedMbtiles(context);

        // Firebase sign-in and the storage instance are set up only when Google is prioritized;
        // Data.firebaseStorage is dereferenced only in branches gated by that same flag.
        if (bPrioritizeGoogle) {

            DataTools.Firebase.signIn(context);

            if (Data.firebaseStorage == null) Data.firebaseStorage = FirebaseStorage.getInstance();
        }

        int iNumberofURLs = files2Download.size();
        List<String> URLs2Download = new ArrayList<String>(iNumberofURLs);

        for (String tileName : files2Download) {

            if (!tileName.contains("/")) {

                StorageReference mbTilesRef = null;

                boolean bUpdate = doesMbTilesUpdateApply(updateInfo, verifiedMbTiles, tileName);

                boolean bAddToDownloads = true;

                if (!bUpdate) {

                    // For a first-time file, any leftover "part" file from an earlier attempt is
                    // removed before the complete file is checked.
                    File file_failedDownload = new File(Data.Directories.Maps(context) + tileName + "part");
                    if (file_failedDownload.exists())
                        file_failedDownload.delete();

                    file_failedDownload = new File(Data.Directories.Maps(context) + tileName);

                    if (file_failedDownload.exists()) {

                        bAddToDownloads = false;

                        // An existing complete file that passes MD5 is recorded without
                        // downloading, and an invalid one is deleted and downloaded again.
                        if (verifyMbTiles(context, file_failedDownload)) {

                            // The placeholder keeps the list length equal to files2Download, and
                            // startDownloads skips it.
                            URLs2Download.add("already_downloaded");
                            addMbTiles2VerifiedJustDownloaded(context, getIDFromMbTilesFileName(tileName), file_failedDownload);
                        } else {

                            Tools.logcat(context, Log.DEBUG, "Deleting existing mbtiles before download because of invalid MD5: " + file_failedDownload.getName());

                            file_failedDownload.delete();
                            bAddToDownloads = true;
                        }
                    }

                } else {
                    //there is an update. delete the old temporary update file if it exists
                    File file = new File(Data.Directories.Maps(context) + tileName + "Update");
                    if (file.exists())
                        file.delete();

                    // Update files never take the existing-file path above; the bUpdate flag alone
                    // sends them on to URL resolution.
                    bAddToDownloads = false;
                }

                if (bAddToDownloads || bUpdate) {

                    if (bPrioritizeGoogle && !bForceDownloadMapsFromFallback) {

                        final String fileName = tileName;
                        final List<String> lstURLs = URLs2Download;

                        try {
                            mbTilesRef = Data.firebaseStorage.getReferenceFromUrl(sMapsBase_Firebase + fileName);

                            // Both callbacks add exactly one URL: the resolved one on success or
                            // the fallback base plus the name on failure. Each then checks whether
                            // it was the last entry needed.
                            mbTilesRef.getDownloadUrl().addOnSuccessListener(uri -> {
                                Tools.logcat(context, Log.DEBUG, fileName + " found on Google Firebase. Downloading from there.");

                                lstURLs.add(uri.toString());

                                if (lstURLs.size() == files2Download.size())
                                    startDownloads(context, lstURLs, updateInfo, onDownloadsStartedListener);

                            }).addOnFailureListener(exception -> {

                                Tools.logcat(context, Log.WARN, fileName + " not found on Google Firebase. Downloading from backup server.");

                                FirebaseCrashlytics.getInstance().recordException(exception);
                                exception.printStackTrace();

                                lstURLs.add(sMapsBase_Fallback + fileName);

                                if (lstURLs.size() == files2Download.size())
                                    startDownloads(context, lstURLs, updateInfo, onDownloadsStartedListener);
                            });

                            // The continue skips the fallback add below, because a callback will
                            // add this name's entry; if getReferenceFromUrl throws, control falls
                            // through to the fallback URL.
                            continue;

                        } catch (Exception e) {
                        }

                        Tools.logcat(context, Log.WARN, "Firebase error. Downloading " + fileName + " from backup server.");

                        URLs2Download.add(sMapsBase_Fallback + fileName);

                    } else {

                        Tools.logcat(context, Log.DEBUG, "Downloading " + tileName + " from backup server.");

                        URLs2Download.add(sMapsBase_Fallback + tileName);
                    }

                }

            } else {

                // The stale file deleted depends on the mode: the "Update" copy during an AIP
                // update, the temporary "X" copy during a normal run, or the installed file when
                // verification is bypassed.
                File file = null;

                if (updateInfo != null && updateInfo.bAIPUpdate) {  //there is an update. delete the old temporary update file if it exists
                    file = new File(Data.Directories.TemporaryAIPDownloads(context) + tileName + "Update");

                } else if (!bBypassVerificationForAIP) {

                    file = new File(Data.Directories.TemporaryAIPDownloads(context) + tileName + "X");

                } else {

                    file = new File(context.getFilesDir() + "/aip/" + tileName);
                }

                if (file.exists())
                    file.delete();

                bAIPDownloads = true;

                if (bPrioritizeGoogle && !bForceDownloadAIPFromFallback) {

                    StorageReference mbTilesRef = null;

                    try {
                        mbTilesRef = Data.firebaseStorage.getReferenceFromUrl(sAIPBase_Firebase + tileName);

                        final String fileName = tileName;
                        final List<String> lstURLs = URLs2Download;
                        // Copied into a final local so the failure callback can capture it.
                        final String sBaseAIP = sAIPBase_Fallback;

                        mbTilesRef.getDownloadUrl().addOnSuccessListener(uri -> {
                            Tools.logcat(context, Log.DEBUG, fileName + " found on Google Firebase. Downloading from there.");

                            lstURLs.add(uri.toString());

                            if (lstURLs.size() == files2Download.size())
                                startDownloads(context, lstURLs, updateInfo, onDownloadsStartedListener);

                        }).addOnFailureListener(exception -> {

                            Tools.logcat(context, Log.WARN, fileName + " not found on Google Firebase. Downloading from backup server.");

                            FirebaseCrashlytics.getInstance().recordException(exception);

                            lstURLs.add(sBaseAIP + fileName);

                            if (lstURLs.size() == files2Download.size())
                                startDownloads(context, lstURLs, updateInfo, onDownloadsStartedListener);
                        });

                        continue;

                    } catch (Exception e) {
                    }

                    Tools.logcat(context, Log.WARN, "Firebase error. Downloading " + tileName + " from backup server.");

                    URLs2Download.add(sAIPBase_Fallback + tileName);

                } else {

                    Tools.logcat(context, Log.DEBUG, "Downloading " + tileName + " from backup server.");

                    URLs2Download.add(sAIPBase_Fallback + tileName);
                }

            }

        }

        if (bAIPDownloads) {

            // Any AIP download schedules a cache clear, which updateMapTileSources carries out
            // when it next processes updated map sources.
            DS.setClearCache(DownloadStatus.eClearCache.AfterDownloadsFinished).save(context);
        }

        // When any Firebase lookup is still pending the sizes differ here, and the last callback
        // starts the downloads instead.
        if (URLs2Download.size() == files2Download.size()) //all URLs are known already. Download right away
            startDownloads(context, URLs2Download, updateInfo, onDownloadsStartedListener);

    }

    /**
     * Rebuilds world/selected_tiles.json from the tiles marked as downloaded when the file reads
     * as empty or bForce is set. Zoom bounds are read first so each TileInfo is built with the
     * current Data.Device.MinZoom and MaxZoom.
     */
    public static void generateDownloadedTilesIndex(Context context, boolean bForce) {

        if (oT.IO.readAllText(context, "world/selected_tiles.json").equals("") || bForce) {

            Tools.logcat(context, Log.DEBUG, "Generating downloaded .mbtiles index. Forced: " + oT.YN(bForce));

            DataTools.readZoomLevelBounds(context);

            defsMapManager.SelectedMbTilesInfo selectedMbTilesInfo = new defsMapManager.SelectedMbTilesInfo();

            Data.aip.doWithDownloadedTiles(context, downloadedTiles -> {
                for (String sMbTileID : downloadedTiles) {

                    defsMapManager.TileInfo ti = new defsMapManager.TileInfo(context, sMbTileID, Data.Device.MinZoom, Data.Device.MaxZoom);
                    selectedMbTilesInfo.tiles.add(ti);
                }
            });


            DataTools.saveSelectedMbTiles(context, selectedMbTilesInfo);

        }
    }

    /**
     * Takes the last path segment and returns the text before its first "_", e.g.
     * "maps/ID_z5.mbtiles" gives "ID"; a name with no "_" is returned whole.
     */
    private static String getIDFromMbTilesFileName(String sFileName) {
        if (sFileName.contains("/"))
            sFileName = sFileName.substring(sFileName.lastIndexOf("/") + 1);
        return sFileName.split("_")[0];
    }

    private static String getTileTypeDescription(Context context, String sType) {

        // Looks up a string resource by built name, e.g. type "airports" resolves
        // MapManager_DownloadType_airports.
        return context.getString(oT.getResId("MapManager_DownloadType_" + sType, R.string.class));
    }

    /**
     * Removes every file a failed download may have left and returns the tile ID taken from the
     * URL. For a failed update it deletes the "Update" copy and, for maps, adds the ID once to
     * mbtilesFailed2Update.json. For any other failure it deletes the installed map and its "part"
     * file, or the temporary AIP file and its "X" copy. updateInfo must be non-null;
     * checkDownloadReference always passes one.
     */
    private static String handleFailedDownload(Context context, File file_downloaded, String URL, defsMapManager.clsUpdateInfo updateInfo, List<String> mbtilesFailed2Update) {

        // Encoded storage paths are decoded first, e.g. ".../o/aip%2FID7%2Fairports.aip" becomes
        // ".../o/aip/ID7/airports.aip", giving ID "ID7" and file name "airports.aip".
        URL = URL.replace("%2F", "/");

        Gson gson = oT.getGson();

        String sID;
        String sFileName;

        if (URL.endsWith(".mbtiles")) {

            sFileName = URL.substring(URL.lastIndexOf("/") + 1);
            sID = sFileName.split("_")[0];

        } else {
            sID = URL.substring(0, URL.lastIndexOf("/"));
            sID = sID.substring(sID.lastIndexOf("/") + 1);
            sFileName = URL.substring(URL.lastIndexOf("/") + 1);
        }

        // The same tests that chose the "Update" destination in startDownloads decide here whether
        // the failed file was an update.
        if ((updateInfo.bAIPUpdate && !URL.endsWith(".mbtiles")) || (URL.endsWith(".mbtiles") && updateInfo.bMapsUpdate && updateInfo.MapsUpdate_IDs.contains(sID))) { //file was an update file that failed

            if (URL.endsWith(".mbtiles")) {

                // The URL-derived name has no suffix, so appending "Update" rebuilds the
                // destination that startDownloads used for map updates.
                File file_FailedUpdate = new File(Data.Directories.Maps(context) + sFileName + "Update");
                if (file_FailedUpdate.exists()) {
                    Tools.logcat(context, Log.DEBUG, "Deleting failed mbtiles update file: " + file_FailedUpdate.getName());
                    file_FailedUpdate.delete();
                }

                // The ID is stored only once, and only the failed-update list is persisted here.
                if (!mbtilesFailed2Update.contains(sID)) {
                    mbtilesFailed2Update.add(sID);
                    oT.IO.writeAllText(context, "settings/mbtilesFailed2Update.json", gson.toJson(mbtilesFailed2Update));
                }

            } else {

                File file_FailedUpdate = new File(Data.Directories.TemporaryAIPDownloads(context) + sID + "/" + sFileName + "Update");
                if (file_FailedUpdate.exists()) file_FailedUpdate.delete();
            }


        } else {

            if (URL.endsWith(".mbtiles")) {

                File file_Current = new File(Data.Directories.Maps(context) + sFileName);
                File file_Continue = new File(Data.Directories.Maps(context) + sFileName + "part");

                if (file_Current.exists()) {
                    Tools.logcat(context, Log.DEBUG, "Deleting .mbtiles after failed download. File: " + sFileName);
                    file_Current.delete();
                }
                if (file_Continue.exists())
                    file_Continue.delete();

            } else {

                // A normal AIP download targets the "X" name in the temporary folder, so both that
                // and the plain name are removed.
                File file_Current = new File(Data.Directories.TemporaryAIPDownloads(context) + sID + "/" + sFileName);
                File file_Current_Old = new File(Data.Directories.TemporaryAIPDownloads(context) + sID + "/" + sFileName + "X");
                if (file_Current.exists())
                    file_Current.delete();
                if (file_Current_Old.exists())
                    file_Current_Old.delete();
            }
        }

        // The task's own destination is deleted last, which also covers "part" paths the checks
        // above do not build.
        if (file_downloaded != null && file_downloaded.exists())
            file_downloaded.delete();

        return sID;
    }

    /**
     * Undoes a cancelled download run. It resets the auto-restart counter and the user-cancel
     * flag. Each selected tile whose AIP is not downloaded loses its AIP data and its selection,
     * and all of its map file names over the index's full zoom range are collected. Those files
     * are then deleted and removed from the rename and verified lists.
     */
    private static void handleUserCanceledDownloads(Context context) {

        DownloadStatus.getInstance(context).setAutoRestartedDownloadsCounter(0).setUserCanceled(false).save(context);

        List<String> mbTilesFile_Names = new ArrayList<>();

        DataTools.mapIndex.get(context, (c, mapIndex) -> {

            List<defsMapManager.TileInfo> selectedTiles = DataTools.getSelectedMbTiles(c).tiles;

            for (defsMapManager.TileInfo tileInfo : selectedTiles) {

                if (!Data.aip.isTileDownloaded(c, tileInfo.ID)) {

                    deleteAIP(c, Collections.singletonList(tileInfo.ID));

                    DataTools.removeTileFromSelectedMbTiles(c, tileInfo.ID);

                    mbTilesFile_Names.addAll(mapIndex.getFileNamesByTileAndZoomLevel(tileInfo.ID, mapIndex.meta.zoomMin, mapIndex.meta.zoomMax));
                }
            }
        });

        if (mbTilesFile_Names.size() > 0) {
            deleteTileSources(context, mbTilesFile_Names);
            DataTools.removeTilesFromRenameAndVerifiedLists(context, mbTilesFile_Names);
        }
    }

    /**
     * Advances the dialog by one step; exceptions are printed and swallowed so a progress failure
     * never stops the caller's file loop.
     */
    private static void increasePleaseWaitDialogCounter() {

        if (PleaseWaitDialog != null)
            try {
                PleaseWaitDialog.incrementProgressBy(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public static void onDownloadReferencesEmpty(final Context context) {

        // The file presence check is started on the UI thread; showDownloadsFinishedMsg uses this
        // path to restart downloads.
        oT.Threading.runOnUiThread(() -> new defsMapManager.checkIfAllFilesArePresent(false, true).execute(context));

    }

    /**
     * Uses the cached world map file when it exists. Otherwise it shows a spinner and copies the
     * asset in the background, and the copy task calls this method again on completion. If
     * anything throws, the map layer is built from the bundled asset by name instead.
     */
    public static void setWorldMapTileSource(Context context, MapView mapView) {

        try {
            File mbTiles = new File(Data.Filenames.worldMap_Cache(context));

            if (mbTiles.exists()) {
                mapView.setTileSource(new MBTilesLayer(mbTiles));
            } else {
                showPleaseWaitDialog(context, -1, R.string.MapManager_hint_LoadingDummyWorldMap);

                new MapManagerTools.AsyncCopyWorldMapAsset().execute(context, mapView);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mapView.setTileSource(new MBTilesLayer(context, "world.mbtiles"));
        }

    }

    /**
     * Shows the world map as a placeholder, restores the cached center only when it differs from
     * the default center, and zooms out to level 0.
     */
    private static void loadDummyWorldMap (MainActivity mainActivity) {

        setWorldMapTileSource(mainActivity, mainActivity.mapView);

        MapViewport mapViewport = DataTools.getCachedMapViewport(mainActivity);
        if (!mapViewport.Center.equals(Data.Default.MapCenter)) {
            mainActivity.mapView.setCenter(mapViewport.Center);
        }

        mainActivity.mapView.setZoom(0);

    }

    /**
     * Shows the pending end-of-download message once and then resets it to None. On ShowFailed the
     * user chooses between a restart, which zeroes the auto-restart counter and re-runs the file
     * check, and cleanup through handleUserCanceledDownloads. ShowCanceled cleans up directly.
     * Exceptions are printed and swallowed.
     */
    public static void showDownloadsFinishedMsg(final Context context) {

        try {

            final DownloadStatus DS = DownloadStatus.getInstance(context);

            // With no pending message, the progress dialog is left untouched.
            if (DS.getShowMessage() != DownloadStatus.eShowMessage.None) {

                closePleaseWaitDialog();

                switch (DS.getShowMessage()) {

                    case ShowSuccess:

                        oT.Alert.OkOnlyNoTitle(context, R.string.notification_DownloadsCompleted_Title);
                        break;
                    case ShowFailed:

                        oT.Alert.TwoButtonsNoTitleNotCancelable(context, R.string.hint_DownloadsFailed, R.string.hint_DownloadsFailed_Restart, R.string.cancel
                                , (dialog, id) -> { //restart
                                    DS.setAutoRestartedDownloadsCounter(0).save(context);
                                    onDownloadReferencesEmpty(context);
                                },
                                (dialog, id) -> {

                                    //remove tiles whose AIP has not been downloaded

                                    handleUserCanceledDownloads(context);
                                });

                        // The status is set without its own save call; the save chained after the
                        // switch comes next.
                        DS.setStatus(DownloadStatus.eStatus.Idle);
                        break;
                    case ShowCanceled:

                        handleUserCanceledDownloads(context);

                        DS.setStatus(DownloadStatus.eStatus.Idle);
                        break;
                    case None:
                    default:
                        break;
                }

                // The message is cleared right after the failure dialog opens, before the user
                // answers, so a repeat call does not show it twice.
                DS.setShowMessage(DownloadStatus.eShowMessage.None).save(context);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests the progress dialog only when none exists, and shows it after 500 ms unless a close
     * happened in between. A maxValue above 0 gives a horizontal bar from 0 to maxValue, e.g. 3
     * pending renames give steps of 1/3. Any other value gives a spinner. The dialog cannot be
     * cancelled by the user.
     */
    private static void showPleaseWaitDialog(final Context context, final int maxValue, final int sMessageID) {

        // While a dialog is showing, a new request is ignored, including its message.
        if (PleaseWaitDialog == null) {

            final int requestID = ++PleaseWaitDialogShowRequest;

            // Because of the delay, work that closes the dialog within 500 ms never shows it.
            oT.Threading.runOnUiThreadDelayed(() -> {

                try {
                    if (PleaseWaitDialog == null && requestID > PleaseWaitDialogCloseRequest) {

                        Log.d("Avia", "Showing please wait dialog.");

                        PleaseWaitDialog = new ProgressDialog(context);
                        PleaseWaitDialog.setCancelable(false);
                        PleaseWaitDialog.setMessage(context.getString(sMessageID));

                        if (maxValue > 0) {
                            PleaseWaitDialog.setIndeterminate(false);
                            PleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            PleaseWaitDialog.setMax(maxValue);
                            PleaseWaitDialog.setProgress(0);
                        } else {
                            PleaseWaitDialog.setIndeterminate(true);
                            PleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        }

                        PleaseWaitDialog.show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }, 500L);

        } else Log.d("Avia", "Please wait dialog already set.");

    }

    /**
     * Saves updateInfo (or a default) to settings/cached_update_info.json for
     * checkDownloadReference, then builds one DownloadRequest per real URL. Map files go to the
     * maps directory with an "Update" or "part" suffix. AIP files go to the temporary folder as
     * "ID/file" with an "Update" or "X" suffix. It then sets the status to InProgress, queues the
     * requests, notifies the listener, and runs the file check when nothing was queued.
     */
    private static void startDownloads(Context context, List<String> URLs2Download, defsMapManager.clsUpdateInfo updateInfo, defsMapManager.OnDownloadsStartedListener onDownloadsStartedListener) {

        Tools.logcat(context, Log.DEBUG, "Starting downloads.");

        List<DownloadRequest> downloadRequests = new ArrayList<>();

        DownloadStatus DS = DownloadStatus.getInstance(context);

        Gson gson = oT.getGson();

        // The flags are written before any download is queued, so completion handling reads the
        // same update state that chose these destinations.
        if (updateInfo != null)
            oT.IO.writeAllText(context, "settings/cached_update_info.json", gson.toJson(updateInfo));
        else
            oT.IO.writeAllText(context, "settings/cached_update_info.json", gson.toJson(new defsMapManager.clsUpdateInfo()));

        List<String> verifiedMbtiles = DataTools.getVerifiedMbtiles(context);

        for (String sURL : URLs2Download) {

            if (!sURL.equals("already_downloaded")) {

                String sURL_Clean = sURL;

                if (sURL_Clean.contains("?"))
                    sURL_Clean = sURL_Clean.split("\\?")[0];

                String sDestination;
                String sDescription;

                if (sURL_Clean.endsWith(".mbtiles")) {

                    // Decoding %2F makes the last "/" mark the file name in storage URLs whose
                    // path is encoded.
                    sURL_Clean = sURL_Clean.replace("%2F", "/");

                    String sFileName = sURL_Clean.substring(sURL_Clean.lastIndexOf("/") + 1);
                    String sID = sFileName.split("_")[0];

                    sDestination = Data.Directories.Maps(context) + sFileName;

                    if (doesMbTilesUpdateApply(updateInfo, verifiedMbtiles, sFileName)) {

                        sDestination = sDestination + "Update";
                    } else {
                        sDestination = sDestination + "part";
                    }

                    File file = new File(sDestination);

                    if (file.exists())
                        file.delete();

                    // Example: "ID_z5_8.mbtiles" gives parts {"ID","z5","8"}, so the prefix
                    // becomes "(Z5 - 8)", while "ID_z5" gives "(Z5)". A name with no "_" makes
                    // strings[1] throw.
                    String[] strings = sFileName.split("\\.");
                    strings = strings[0].split("_");

                    String sCustomPrefix = strings[1].replace("z", "(Z");

                    if (strings.length > 2)
                        sCustomPrefix += " - " + strings[2].replace("z", "");

                    sCustomPrefix += ")";

                    sDescription = context.getString(R.string.MapManager_DownloadDescription_BaseMap).replace("{id}", sID + " " + sCustomPrefix);

                } else {

                    // For storage URLs the encoded path is the last segment, e.g.
                    // "aip%2FID7%2Fairports.aip" becomes "aip/ID7/airports.aip". The last two
                    // parts then give sType "ID7/airports.aip".
                    if (sURL_Clean.contains("%2F") || sURL_Clean.contains("firebase"))
                        sURL_Clean = sURL_Clean.substring(sURL_Clean.lastIndexOf("/") + 1).replace("%2F", "/");

                    String[] strings = sURL_Clean.split("/");

                    String sType = strings[strings.length - 2];

                    sType = sType + "/" + strings[strings.length - 1];

                    sDestination = Data.Directories.TemporaryAIPDownloads(context) + sType;

                    if (updateInfo != null && updateInfo.bAIPUpdate)
                        sDestination = sDestination + "Update";
                    else sDestination = sDestination + "X";

                    File file = new File(sDestination);

                    if (file.exists())
                        file.delete();

                    File dir = new File(Data.Directories.TemporaryAIPDownloads(context) + strings[strings.length - 2]);

                    if (!dir.exists()) {

                        // A failed mkdirs is logged and recorded in Crashlytics, but the request
                        // is still queued.
                        if (!dir.mkdirs()) {
                            Tools.logcat(context, Log.ERROR, "Failed creating AIP download directory for tile ID: " + strings[strings.length - 2]);
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Avia Maps: Failed creating AIP download directory"));
                        } else
                            Tools.logcat(context, Log.INFO, "Created AIP download directory for tile ID: " + strings[strings.length - 2]);
                    }

                    // The {type} text uses the file name before its first ".", e.g. "airports"
                    // from "airports.aip".
                    sDescription = context.getString(R.string.MapManager_DownloadDescription_AIP).replace("{id}", sType.split("/")[0]).replace("{type}", MapManagerTools.getTileTypeDescription(context, sType.split("/")[1].split("\\.")[0]));
                }


                // The original URL, query string included, is downloaded; the cleaned form is used
                // only to build the path and the description.
                downloadRequests.add(new DownloadRequest(sURL, sDestination, sDescription));
            }
        }

        // The status becomes InProgress even when no request was queued.
        DS.setStatus(DownloadStatus.eStatus.InProgress).save(context);

        if (!downloadRequests.isEmpty())
            oT.DownloadManager.startManagedDownloads(context, downloadRequests, Tools.getNotificationIcon(), R.string.notification_DownloadManager_Msg, MainActivity.class);

        if (onDownloadsStartedListener != null)
            onDownloadsStartedListener.onDownloadsStarted();


        if (downloadRequests.isEmpty())
            onDownloadReferencesEmpty(context);
    }

    /**
     * Rebuilds the map view from the installed files. Pending map renames are first installed on a
     * worker thread, which then calls this method again on the UI thread. With no storage, no
     * selected tile, or no downloaded tile outside an update pass, it falls back to the world map.
     * Otherwise it loads every verified .mbtiles file as a tile source and limits panning to the
     * downloaded tiles. During an update pass it also promotes the next zoom limits, clears the
     * cache if scheduled, installs AIP updates and finally returns the status to Idle.
     */
    public static void updateMapTileSources(final MainActivity context, final boolean bOnInitialStartup) {

        Tools.logcat(context, Log.WARN, "Updating map tile sources.");

        if (context.mapView == null || context.aggregateTilesOverlay == null)
            return;

        final DownloadStatus DS = DownloadStatus.getInstance(context);

        // A pending update becomes an active one here and is saved, so the check below sees
        // UpdateMapSources.
        if (DS.getStatus() == DownloadStatus.eStatus.UpdateMapSourcesPending)
            DS.setStatus(DownloadStatus.eStatus.UpdateMapSources).save(context);

        boolean bUpdatingMapSources = DS.getStatus() == DownloadStatus.eStatus.UpdateMapSources;

        boolean bExternalStorageAvailable = Data.Directories.isExternalStorageAvailable(context);

        Gson gson = oT.getGson();

        if (bExternalStorageAvailable) {

            final File dir_maps = new File(Data.Directories.Maps(context));

            if (!dir_maps.isDirectory()) {
                try {
                    // mkdirs reports failure by returning false, which is ignored here; only a
                    // thrown exception makes the method return.
                    dir_maps.mkdirs();
                } catch (Exception e) {
                    return;
                }
            }

            List<String> mbtiles2BeRenamed = DataTools.getMbtiles2BeRenamed(context);

            if (!mbtiles2BeRenamed.isEmpty()) {
                // The rename count sets the bar maximum, and the worker advances it once per
                // listed name.
                showPleaseWaitDialog(context, mbtiles2BeRenamed.size(), R.string.MapManager_hint_InstallingUpdates);

                Runnable runnable = () -> {

                    List<String> verifiedMbtiles = DataTools.getVerifiedMbtiles(context);
                    defsMapManager.SelectedMbTilesInfo selectedMbTilesInfo = DataTools.getSelectedMbTiles(context);

                    boolean bVerifiedListChanged = false;

                    for (String sFileName : mbtiles2BeRenamed) {

                        File file = new File(dir_maps.getAbsolutePath() + "/" + sFileName);

                        if (file.exists()) {

                            // Example: ".../ID_z5.mbtilesUpdate" becomes ".../ID_z5.mbtiles"; the
                            // old file is deleted first so the rename can take its place.
                            File file_New = new File(file.getAbsolutePath().replace(".mbtilesUpdate", ".mbtiles"));
                            if (file_New.exists()) {
                                Tools.logcat(context, Log.DEBUG, "Deleting mbtiles to install update: " + file_New.getName());
                                file_New.delete();
                            }

                            file.renameTo(file_New);

                            if (!verifiedMbtiles.contains(file_New.getName())) {
                                verifiedMbtiles.add(file_New.getName());
                                bVerifiedListChanged = true;
                            }

                            final String sID = file_New.getName().split("_")[0];

                            // The selected-tile record takes its MD5 from the map index entry for
                            // the new file name.
                            DataTools.mapIndex.get(context, (c, mapIndex) -> DataTools.updateCycleMD5OfSelectedMbTiles(selectedMbTilesInfo, mapIndex.getMapTile(sID), file_New.getName()));

                        }

                        // The counter advances even for names whose file is gone, so the bar still
                        // reaches its maximum.
                        MapManagerTools.increasePleaseWaitDialogCounter();
                    }

                    Gson g = oT.getGson();

                    if (bVerifiedListChanged)
                        oT.IO.writeAllText(context, "settings/verifiedmbtiles.json", g.toJson(verifiedMbtiles));

                    DataTools.saveSelectedMbTiles(context, selectedMbTilesInfo);

                    mbtiles2BeRenamed.clear();

                    // Empty content is written to the rename list before this method is called
                    // again, so the repeat call does not take this branch a second time.
                    oT.IO.writeAllText(context, "settings/mbtiles2BeRenamed.json", "");

                    // The map index is disposed only after its last use in this runnable.
                    DataTools.mapIndex.dispose();

                    context.runOnUiThread(() -> {
                        closePleaseWaitDialog();
                        updateMapTileSources(context, bOnInitialStartup);
                    });
                };

                Thread downloadThread = new Thread(runnable);
                downloadThread.start();

                // The rest of the work runs in the repeat call after the renames finish.
                return;
            }
        }

        final defsMapManager.SelectedMbTilesInfo selectedMbTiles = DataTools.getSelectedMbTiles(context);

        // Without storage, without selected tiles, or outside an update pass with no tile
        // downloaded, the aggregate overlay is removed and the world map is shown.
        if (!bExternalStorageAvailable || (!bUpdatingMapSources && !Data.aip.isAnyTileDownloaded(context)) || selectedMbTiles.tiles.size() == 0) {

            context.mapView.removeOverlay(context.aggregateTilesOverlay);

            loadDummyWorldMap(context);

            context.findViewById(R.id.Generating_Tiles_Container).setVisibility(View.GONE);

            return;
        }

        context.aggregateTilesOverlay.setOverlayIndex(20);
        context.mapView.addOverlay(context.aggregateTilesOverlay);

        // Any pending finished or failed message is shown once the map overlay is in place.
        showDownloadsFinishedMsg(context);

        // The viewport is saved before the tile sources are replaced, except on initial startup.
        if (!bOnInitialStartup)
            DataTools.saveMapViewport(context);

        List<String> verifiedMbtiles = DataTools.getVerifiedMbtiles(context);

        if (!verifiedMbtiles.isEmpty()) {

            boolean bFirstSource = true;

            // Existing sources are removed only when at least one verified file exists. The first
            // loadable file then replaces the source and the others are added to it.
            context.mapView.removeAllTileSources();

            String mapDir = Data.Directories.Maps(context);
            List<String> lstFileNames_RemoveFromList = new ArrayList<>();

            for (String verifiedMbTile : verifiedMbtiles) {

                File file = new File(mapDir + verifiedMbTile);

                if (!file.exists()) {
                    lstFileNames_RemoveFromList.add(verifiedMbTile);
                    Tools.logcat(context, Log.WARN, "Verified tile does not exist and will be removed from list: " + verifiedMbTile);
                } else {

                    try {
                        // If the first file throws, bFirstSource stays true, so the next file
                        // still calls setTileSource.
                        if (!bFirstSource) {
                            context.mapView.addTileSource(new MBTilesLayer(new File(Data.Directories.Maps(context) + file.getName())));
                        } else {
                            context.mapView.setTileSource(new MBTilesLayer(new File(Data.Directories.Maps(context) + file.getName())));
                            bFirstSource = false;
                        }
                    } catch (Exception e) {
                        // A file that fails to load is only logged and stays in the verified list.
                        Tools.logcat(context, Log.WARN, "Unexpected error while loading verified map: " + (DataTools.getHighDPIMapsEnabled(context) ? "hdpi" : "mdpi") + " " + file.getName());
                    }
                }
            }

            // Missing files are collected during the loop and removed afterwards, so the list is
            // not changed while it is being iterated.
            if (!lstFileNames_RemoveFromList.isEmpty()) {
                verifiedMbtiles.removeAll(lstFileNames_RemoveFromList);
                oT.IO.writeAllText(context, "settings/verifiedmbtiles.json", gson.toJson(verifiedMbtiles));
            }

            if (bUpdatingMapSources) {

                // The "_next" zoom limits become the active ones, and readZoomLevelBounds loads
                // them into the device settings.
                oT.IO.writeAllText(context, "settings/minZoomLevel.conf", oT.IO.readAllText(context, "settings/minZoomLevel_next.conf"));
                oT.IO.writeAllText(context, "settings/maxZoomLevel.conf", oT.IO.readAllText(context, "settings/maxZoomLevel_next.conf"));

                DataTools.readZoomLevelBounds(context);

                if (DS.getClearCache() == DownloadStatus.eClearCache.AfterDownloadsFinished) {

                    // A successful clear resets the flag to None and a failed one sets Silent;
                    // both are saved by the Idle save at the end of the update pass.
                    if (Tools.clearCache(context))
                        DS.setClearCache(DownloadStatus.eClearCache.None);
                    else
                        DS.setClearCache(DownloadStatus.eClearCache.Silent);
                }

            }
        }

        //setting the bounding box for panning
        final Object[] objects = new Object[1];
        // A one-element array lets the lambda hand back the downloaded tile list, which is cast
        // back to List<String> for the bounding box.
        Data.aip.doWithDownloadedTiles(context, downloadedTiles -> objects[0] = downloadedTiles);
        BoundingBox boundingBox = new BoundingBox((List<String>) objects[0]);
        // The library box takes north, east, south, west in that order.
        context.mapView.setScrollableAreaLimit(new com.mapbox.mapboxsdk.geometry.BoundingBox(boundingBox.lat_North, boundingBox.lng_East, boundingBox.lat_South, boundingBox.lng_West));

        DataTools.readZoomLevelBounds(context);
        context.mapView.setMinZoomLevel(Data.Device.MinZoom);
        context.mapView.setMaxZoomLevel(Data.Device.MaxZoom);

        if (!bOnInitialStartup) {
            DataTools.setCachedMapViewport(context);
        }

        //handling updates for AIP
        if (bUpdatingMapSources) {

            boolean bAIPUpdateApplied = false;

            for (defsMapManager.TileInfo tileInfo : selectedMbTiles.tiles) {
                // Every selected tile is processed; the result only records whether any update was
                // installed.
                if (activateAIPUpdate(context, tileInfo.ID))
                    bAIPUpdateApplied = true;
            }

            final boolean bUpdateApplied = bAIPUpdateApplied;

            // The AIP cycle is set from the index metadata after updates are installed.
            Data.aip.doWithIndex(context, index -> Data.aip.setCycle(context, index.meta.cycle));

            if (bUpdateApplied) {

                try {
                    // If the route check throws, the completion alert is skipped, but the route UI
                    // is still refreshed.
                    Tools.checkActiveRouteAgainstUpdatedAIP(context);
                    oT.Alert.OkOnly(context, R.string.Update_completed, R.string.Update_AIP_updated);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                RouteTools.updateUIWithActiveRoute(context);
            }
        }

        // Only an update pass returns the status to Idle.
        if (bUpdatingMapSources)
            DS.setStatus(DownloadStatus.eStatus.Idle).save(context);

    }

    /**
     * Verifies a map file by looking up the expected MD5 for its exact name under its ID in the
     * map index. An empty expected MD5 or a mismatch both count as failure. The result starts true
     * and is cleared only inside the index callback.
     */
    private static boolean verifyMbTiles(Context context, File mbTiles_Destination) {

        final boolean[] bSuccess = {true};

        DataTools.mapIndex.get(context, (c, mapIndex) -> {

            String sName = mbTiles_Destination.getName();
            String sMD5 = mapIndex.getMapTile(getIDFromMbTilesFileName(sName)).getFileInfoByName(sName).MD5;

            if (sMD5.equals("") || !oT.IO.getMd5OfFile(mbTiles_Destination).equals(sMD5))
                bSuccess[0] = false;

            if (!bSuccess[0])
                Tools.logcat(c, Log.WARN, "Checksum failure for .mbtiles file: " + mbTiles_Destination.getName());

        });

        return bSuccess[0];
    }

}

/*
 * Lets the user choose which map tiles to keep offline and up to which zoom level, shows the
 * resulting storage and download sizes, can move the stored data to another storage volume, and
 * applies the choice through MapDownloader on a background thread. The working selection is held
 * in selectedTiles and the zoom slider, and DeltaStorageInfo compares them with what MapSettings
 * has saved to compute every size shown or checked. downloadInfo is filled on a background thread
 * and read from the UI thread, so both sides lock on the activity. STORAGE_BUFFER_FOR_CACHES must
 * be computed before updateAvailableStorage runs, because bytesAvailable subtracts it.
 */
package com.caldevan.aviamap.map.manager;

import static com.caldevan.aviamap.util.Data.aip;
import static com.caldevan.aviamap.util.Data.Device.dateFormat2Display;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;

import co.melvetro.api.dem.TerrainAPIHandler;
import com.mapbox.mapboxsdk.geometry.LatLng;
import co.melvetro.mapboxsdk.util.NightTheme;
import co.melvetro.ot.core.clsPermissions;
import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.LegacyAsyncTask;
import co.melvetro.ot.views.EdgeToEdgeActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ActivityMapsBinding;
import com.caldevan.aviamap.databinding.DialogMapsConfirmBinding;
import com.caldevan.aviamap.databinding.DialogMapsExternalStorageBinding;
import com.caldevan.aviamap.databinding.DialogMapsInfoBinding;
import com.caldevan.aviamap.map.MelvetroTileSource;
import com.caldevan.aviamap.map.WorldMap;
import com.caldevan.aviamap.map.extensions.AggregateCacheStore;
import com.caldevan.aviamap.map.extensions.AggregateTilesOverlay;
import com.caldevan.aviamap.terrain.TerrainIndex;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.Tools;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Screen for editing the offline map selection; it also handles insets itself so the bottom system
 * bar inset is not applied by the base class.
 */
public class MapManagerActivity extends EdgeToEdgeActivity implements  EdgeToEdgeActivity.ApplyInsetsListener {
    private ActivityMapsBinding ui;
    /**
     * Always this activity; kept as a field so lambdas, anonymous listeners and the static task
     * can pass it as a Context.
     */
    private MapManagerActivity context;

    /**
     * Holds the saved selection and zoom level, which serve as the "before" state whenever sizes
     * are compared.
     */
    MapSettings mapSettings;
    /**
     * Working selection, keyed by tile ID; it is compared with mapSettings.getSelectedTiles() to
     * detect changes and is written back only in applyMapChanges.
     */
    HashMap<String, MapSettings.SelectedTileMode> selectedTiles;
    /**
     * Created on the first call to updateTilesOverlay and reused afterwards; null until then.
     */
    AggregateTilesOverlay aggregateTilesOverlay = null;


    /**
     * Both lists stay null unless the pref_dev_showDemCache preference is on and the cache listing
     * callback has run.
     */
    List<String> demCacheAvailable = null;
    List<String> demCacheRequested = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, ToolbarMode.NoShadow);

        ui = ActivityMapsBinding.inflate(getLayoutInflater());
        setContentView(ui.getRoot());
        setTitle(R.string.MapManager);

        context = this;

        //cancel notification
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification with id 2 when the manager is opened.
        nMgr.cancel(2);

        AggregateCacheStore acs = AggregateCacheStore.getInstance();
        // Space held back on the internal volume for caches: fixed byte figures minus what the
        // tile source, the night theme and the two aggregated overlay disk caches already occupy
        // on disk.
        STORAGE_BUFFER_FOR_CACHES=1598029824L - MelvetroTileSource.getInstance(context).getCacheSize() -
                NightTheme.getInstance(context).getCacheSize() +
                524288000L -
                acs.getDiskCacheSize("Aggregated AIP Overlay") -
                acs.getDiskCacheSize("Aggregated Data Overlay");

        // Uses STORAGE_BUFFER_FOR_CACHES, so it must follow the line above.
        updateAvailableStorage();

        mapSettings = MapSettings.getInstance(context);
        selectedTiles = mapSettings.getSelectedTiles();

        // The slider's progress is the working maximum zoom level; it starts from the saved value,
        // and the minimum of 11 means no lower level can be chosen.
        ui.zoomLevelsSlider.setMin(11);
        ui.zoomLevelsSlider.setMax(14); //will be changed once indices are loaded.
        ui.zoomLevelsSlider.setProgress(mapSettings.getMaxSelectedZoomLevel());

        // Restricts map zooming to even levels; the start zoom of 6 below is one of them.
        ui.mapview.setZoomToEvenOnly(true);
        WorldMap.setWorldMapTileSource(context, ui.mapview);

        ui.mapview.setMapViewListener(new MapManagerListener(this));
        Intent ip = getIntent();

        //get starting position of map from intent parameters or last used viewport
        double dLat = ip.getDoubleExtra("dLat", -500), dLng = ip.getDoubleExtra("dLng", -500);
        LatLng StartPos;
        if (dLat != -500 && dLng != -500) {
            StartPos = new LatLng(dLat, dLng);
        } else {
            StartPos = DataTools.getCachedMapViewport(context).Center;
        }

        ui.mapview.setCenter(StartPos);
        ui.mapview.setZoom(6);

        // With a local index already present the UI is filled at once; otherwise it waits for the
        // IndicesUpdater callback below.
        if (oT.IO.doesFileExist(context, "world/index.json")) {
            updateDownloadInfo();
            updateStorageTextViews();
            updateTilesOverlay();
            updateUpdateTextViews(ui.mapsLayout, R.id.maps_UpdateContainer);
            updateZoomLevelsSlider();
            updateZoomLevelsTextViews();
            showUIForAppUpdate();
        }
        // The callback reads downloadInfo under the same lock the background thread in
        // updateDownloadInfo uses to write it; a refresh runs when no info or no cycle is known
        // yet, or when any of the three update flags is set.
        IndicesUpdater.updateIndices(context, (aipUpdate, mbtilesUpdate, terrainUpdate) -> {
            synchronized (MapManagerActivity.this) {
                if (downloadInfo == null || downloadInfo.getLatestCycle() == null ||
                        aipUpdate || mbtilesUpdate || terrainUpdate) { //handle if no info is known yet or an update is available
                    handleOnTilesInfoUpdated();
                }
            }
        });

        boolean showDemCache = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_dev_showDemCache", false);
        if (showDemCache) {
            // Turns both arrays into lists and redraws the overlay once the listing is known.
            new TerrainAPIHandler().listCache(context, (available, requested) -> {
                demCacheAvailable = Arrays.asList(available);
                demCacheRequested = Arrays.asList(requested);
                updateTilesOverlay();
            });
        }

        // Each of the three refreshes reads the current slider value through
        // getMaxSelectedZoomLevel, so moving the slider updates sizes and texts live.
        ui.zoomLevelsSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateZoomLevelsTextViews();
                updateStorageTextViews();
                updateUpdateTextViews(ui.mapsLayout, R.id.maps_UpdateContainer);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ui.mapsInfo.setOnClickListener(view -> {
            DialogMapsInfoBinding binding = DialogMapsInfoBinding.inflate(getLayoutInflater());

            updateUpdateTextViews(binding.mapsUpdateContainer, null);


            if (!showDemCache) {
                binding.mapsDemCacheInfoContainer.setVisibility(View.GONE);
            } else {
                // Entries present in both lists count as incomplete and are removed from the other
                // two figures; e.g. 5 available and 3 requested with 2 shared show 3 available, 2
                // incomplete and 1 requested.
                int incomplete = 0;
                if (demCacheAvailable != null && demCacheRequested != null) {
                    for (String s : demCacheAvailable) {
                        if (demCacheRequested.contains(s)) {
                            incomplete++;
                        }
                    }
                }
                binding.mapsDemCacheInfoValue.setText(context.getString(R.string.MapManager_DemCacheInfo)
                        .replace("{available}", demCacheAvailable == null ? "0" : String.valueOf((demCacheAvailable.size() - incomplete)))
                        .replace("{incomplete}", String.valueOf(incomplete))
                        .replace("{requested}", demCacheRequested == null ? "0" : String.valueOf((demCacheRequested.size() - incomplete))));
            }

            // The negative button asks for confirmation and then forces the AIP data to be fetched
            // again.
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context, co.melvetro.ot.R.style.ThemeAlertDialog)
                    .setView(binding.getRoot())
                    .setTitle(R.string.MapManager_InfoDialog_Title)
                    .setPositiveButton(co.melvetro.ot.R.string.ok, (dialogInterface, i) -> {
                    })
                    .setNegativeButton(R.string.MapManager_InfoDialog_RedownloadAIP, (dialog1, which) -> {
                        oT.Alert.TwoButtonsNoTitle(context, R.string.MapManager_RedownloadAIP_ConfirmationQuestion,
                                co.melvetro.ot.R.string.yes, co.melvetro.ot.R.string.no, (dialog11, which1) -> {
                                    // Sets the stored AIP cycle to a fixed early date, then
                                    // rebuilds the download info, overlay and slider so the new
                                    // cycle is taken into account.
                                    aip.setCycle(context, oT.DateTime.StringDateToDate("2000/01/01", new clsDateFormat("yyyy/MM/dd")));
                                    handleOnTilesInfoUpdated();
                                }, (dialog12, which1) -> {
                                });
                    });
            dialog.create().show();
        });

        //show introducing dialog on first use or if no maps are selected
        if (!oT.Hints.wasHintShown(context, "map_management_introduction") ||
                !mapSettings.hasAnyTileSelected()) {
            // Reuses the info layout but hides the update and DEM cache parts, leaving only the
            // introductory text.
            DialogMapsInfoBinding binding = DialogMapsInfoBinding.inflate(getLayoutInflater());
            binding.mapsUpdateContainer.setVisibility(View.GONE);
            binding.mapsDemCacheInfoContainer.setVisibility(View.GONE);
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context, co.melvetro.ot.R.style.ThemeAlertDialog)
                    .setView(binding.getRoot())
                    .setTitle(co.melvetro.ot.R.string.hint)
                    .setCancelable(false)
                    .setPositiveButton(co.melvetro.ot.R.string.ok, (dialogInterface, i) -> oT.Hints.setHintShown(context, "map_management_introduction"));
            dialog.create().show();
        }

        // Signs in to Firebase for this screen.
        DataTools.Firebase.signIn(context);

    }

    @Override
    public InsetsHandled onApplyInsets(Insets systemBars, InsetsHandled inHandled) {
        // Reports the bottom inset as handled and returns the same object.
        inHandled.bottom = true;
        return inHandled;
    }

    @Override
    protected void onDestroy() {
        // When applyMapChanges started downloads, the map and terrain indices are kept in memory
        // rather than disposed.
        if (!bDownloadsStarted) {
            MapIndex.dispose();
            TerrainIndex.dispose();
        }
        dismissPleaseWaitDialog();
        super.onDestroy();
    }

    /**
     * Refreshes everything that depends on the indices; errors are logged rather than thrown so
     * the index callback cannot crash the screen. updateDownloadInfo runs asynchronously, so the
     * storage and update texts follow later from its onTaskFinished.
     */
    private void handleOnTilesInfoUpdated() {
        try {
            updateDownloadInfo();
            updateTilesOverlay();
            updateZoomLevelsSlider();
        } catch (Exception e) {
            oT.Logging.log(Log.WARN, "Failed to handle updated tiles index in MapManagerActivity.");
            oT.Logging.recordException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_map_management, menu);

        //providers of external storage
        File[] fs = context.getExternalFilesDirs(null);
        // The storage location item is shown only when there is more than one external files
        // directory and the first one exists.
        if (fs.length <= 1 || fs[0] == null) {
            menu.findItem(R.id.action_storage_location).setVisible(false);
        }

        return true;
    }

    @Override
    public synchronized boolean onOptionsItemSelected(MenuItem item) {
        // Builds one radio button per existing external files directory, labelled with its name
        // and its free and total space.
        if (item.getItemId() == R.id.action_storage_location) {
            DialogMapsExternalStorageBinding binding = DialogMapsExternalStorageBinding.inflate(getLayoutInflater());

            // The path of the directory currently holding the data; it preselects the matching
            // button and is the source of any move.
            String previousDataPath = oT.IO.readAllText(context, "settings/externalStoragePath.conf");

            File[] fs = context.getExternalFilesDirs(null);
            for (int i = 0; i < fs.length; i++) {
                File f = fs[i];
                if (f == null) continue;
                String s;
                String DeviceName;
                // Index 0 is labelled as internal storage; for the others the third path segment
                // is used, e.g. "/storage/sdcard1/Android/data" splits into "", "storage",
                // "sdcard1", … and gives "sdcard1".
                if (i == 0) {
                    DeviceName = context.getString(R.string.MapManager_ExternalStorage_Internal);
                } else {
                    String p = f.getAbsolutePath();
                    String[] pathparts = p.split("/");
                    if (pathparts.length >= 3) {
                        DeviceName = pathparts[2];
                    } else {
                        DeviceName = p;
                    }
                }
                // Free space shown is reduced by the minimum buffer and, on index 0 only, by the
                // cache buffer, and is clamped at zero.
                s = context.getString(R.string.MapManager_ExternalStorage_RadioButton)
                        .replace("{device_name}", DeviceName)
                        .replace("{available_space}", oT.Conversion.formatDataSizeBytes(Math.max(0L, f.getFreeSpace() - STORAGE_BUFFER_MINIMUM - (i == 0 ? STORAGE_BUFFER_FOR_CACHES : 0L))))
                        .replace("{total_space}", oT.Conversion.formatDataSizeBytes(f.getTotalSpace()));
                RadioButton rb = (RadioButton) View.inflate(context, R.layout.dialog_maps_external_storage_radiobutton, null);
                rb.setText(s);
                // The tag keeps the index in fs, which can differ from the child position because
                // null entries are skipped.
                rb.setTag(i);
                binding.mapsStorageLocationRadiogroup.addView(rb);
                if (previousDataPath.equals(f.getAbsolutePath())) {
                    binding.mapsStorageLocationRadiogroup.check(rb.getId());
                }
            }

            // Before and after are the same saved selection and zoom, so mbtilesSize is the size
            // of the map files currently kept, which is what would be moved.
            DeltaStorageInfo dsi = new DeltaStorageInfo(context, mapSettings.getSelectedTiles(), mapSettings.getSelectedTiles(),
                    mapSettings.getMaxSelectedZoomLevel(), mapSettings.getMaxSelectedZoomLevel());

            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context, co.melvetro.ot.R.style.ThemeAlertDialog)
                    .setView(binding.getRoot())
                    .setTitle(R.string.MapManager_ExternalStorage_Title)
                    .setPositiveButton(R.string.MapManager_ExternalStorage_OK, (dialog1, which) -> {
                        for (int i = 0; i < binding.mapsStorageLocationRadiogroup.getChildCount(); i++) {
                            // Radio buttons were added only for non-null entries in fs, so each
                            // carries its index in fs as its tag. Picking the location that is
                            // already current does nothing.
                            int idx = (Integer) binding.mapsStorageLocationRadiogroup.getChildAt(i).getTag();
                            if (((RadioButton) binding.mapsStorageLocationRadiogroup.getChildAt(i)).isChecked() && !fs[idx].getAbsolutePath().equals(previousDataPath)) {
                                // The same buffers as in the labels apply; the message shows the
                                // map file size plus this buffer as the space needed.
                                long storagebuffer = STORAGE_BUFFER_MINIMUM + (idx == 0 ? STORAGE_BUFFER_FOR_CACHES : 0);
                                long freeStorageAfter = fs[idx].getFreeSpace() - storagebuffer;
                                if (freeStorageAfter < dsi.mbtilesSize) {
                                    oT.Alert.OkOnly(context, "", context.getString(R.string.MapManager_ExternalStorage_InsufficientStorage)
                                            .replace("{space_needed}", oT.Conversion.formatDataSizeBytes(dsi.mbtilesSize + storagebuffer)));
                                } else {
                                    // A horizontal dialog from 0 to 100 that AsyncTask_moveData
                                    // advances and dismisses when the move ends.
                                    PleaseWaitDialog = new ProgressDialog(context);
                                    PleaseWaitDialog.setMessage(context.getString(R.string.MapManager_ExternalStorage_Copying));
                                    PleaseWaitDialog.setCancelable(false);
                                    PleaseWaitDialog.setIndeterminate(false);
                                    PleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    PleaseWaitDialog.setMax(100);
                                    PleaseWaitDialog.setProgress(0);
                                    PleaseWaitDialog.show();

                                    // The new path is saved before the move so
                                    // updateAvailableStorage, which reads this setting, measures
                                    // the new volume.
                                    oT.IO.writeAllText(context, "settings/externalStoragePath.conf", fs[idx].getAbsolutePath());
                                    updateAvailableStorage();


                                    // Moves every entry of the old directory into the new one in
                                    // the background.
                                    new AsyncTask_moveData().execute(context, new File(previousDataPath), fs[idx]);

                                    // Same result code that applyMapChanges and the move task set
                                    // when they finish.
                                    context.setResult(100);
                                }
                            }

                        }
                    })
                    .setNegativeButton(co.melvetro.ot.R.string.cancel, (dialog12, i) -> {
                    });
            dialog.create().show();

        } else if (item.getItemId() == R.id.action_apply_changes || item.getItemId() == android.R.id.home) {
            // This alert closes the activity when dismissed, and nothing else is done meanwhile.
            if (oT.DownloadManager.downloadsRunning(context)) {
                // While downloads are running no changes are applied.
                oT.Alert.OkOnlyNoTitleNotCancelable(context, R.string.MapManager_alert_downloadsAlreadyStarted, (dialog, which) -> context.finish());
                return true;
            }

            // Before is the saved state, after is the working selection and the slider's zoom
            // level.
            DeltaStorageInfo dsi = new DeltaStorageInfo(context, mapSettings.getSelectedTiles(), selectedTiles,
                    mapSettings.getMaxSelectedZoomLevel(), this.getMaxSelectedZoomLevel());

            // Only the growth over the current size must fit; the message shows free space plus
            // the current usage, e.g. 1 GB free and 2 GB in use shows 3 GB. "Try again" keeps the
            // screen open, while "Discard" closes it without saving.
            if (dsi.additionallyRequiredSize > bytesAvailable) {
                String msg = context.getString(R.string.MapManager_InsufficentStorage)
                        .replace("{storage_available}", oT.Conversion.formatDataSizeBytes(bytesAvailable + dsi.requiredStorageBefore));
                oT.Alert.TwoButtonsNoTitle(context, msg, context.getString(R.string.MapManager_InsufficentStorage_TryAgain), context.getString(R.string.MapManager_InsufficentStorage_Discard),
                        (dialog, which) -> {
                        },
                        (dialog, which) -> context.finish());
                return true;
            }


            int maxZoom = this.getMaxSelectedZoomLevel();
            // Nothing would be downloaded or deleted and the size is unchanged; if the zoom level
            // was raised, the user is told the change has no effect: one button's listener is
            // null, the other runs applyMapChanges.
            if (dsi.downloadSize == 0 && dsi.toBeDeletedSize == 0 && dsi.requiredStorage == dsi.requiredStorageBefore) { //nothing to download or delete
                if (maxZoom > mapSettings.getMaxSelectedZoomLevel()) {
                    oT.Alert.TwoButtons(context, R.string.MapManager_alert_changeHasNoEffect_Title, R.string.MapManager_alert_changeHasNoEffect, co.melvetro.ot.R.string.edit, co.melvetro.ot.R.string.discard, null,
                            (dialog, which) -> applyMapChanges());
                    return true;
                } else {
                    applyMapChanges();
                }
            } else {
                // Sizes differ but the selection, zoom level and data are all unchanged, so the
                // changes are applied without asking.
                if (selectedTiles.equals(mapSettings.getSelectedTiles()) && maxZoom == mapSettings.getMaxSelectedZoomLevel() &&
                        (downloadInfo == null || !downloadInfo.isAnyDataUpdate())) { //no changes were done
                    applyMapChanges();
                } else { //something was changed and/or something needs to be updated

                    DialogMapsConfirmBinding binding = DialogMapsConfirmBinding.inflate(getLayoutInflater());


                    String msg;
                    // The message text depends on which sizes are non-zero; when both are
                    // positive, the combined download-and-delete text is used.
                    if (dsi.downloadSize > 0 && dsi.toBeDeletedSize == 0) {
                        msg = context.getString(R.string.MapManager_Confirm_Message_Download);
                    } else if (dsi.downloadSize == 0 && dsi.toBeDeletedSize > 0) {
                        msg = context.getString(R.string.MapManager_Confirm_Message_Delete);
                    } else {
                        msg = context.getString(R.string.MapManager_Confirm_Message_DownloadNDelete);
                    }
                    // The Wi-Fi-only checkbox is shown only when something will be downloaded,
                    // preset from the stored preference.
                    if (dsi.downloadSize > 0) {
                        msg = msg.replace("{download_size}", oT.Conversion.formatDataSizeBytes(dsi.downloadSize));
                        binding.downloadConfirmWifi.setVisibility(View.VISIBLE);
                        binding.downloadConfirmWifi.setChecked(oT.DownloadManager.getUseWiFiOnly(context));
                    } else {
                        binding.downloadConfirmWifi.setVisibility(View.GONE);
                    }
                    if (dsi.toBeDeletedSize > 0) {
                        msg = msg.replace("{delete_size}", oT.Conversion.formatDataSizeBytes(dsi.toBeDeletedSize));
                    }


                    binding.downloadConfirmMsg.setText(msg);
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context, co.melvetro.ot.R.style.ThemeAlertDialog)
                            .setView(binding.getRoot())
                            .setTitle(R.string.MapManager_Confirm_Title)
                            .setPositiveButton(R.string.MapManager_Confirm_OK, (dialog1, which) -> {
                                // A denied permission runs the same path as a granted one, so the
                                // changes are applied either way.
                                oT.Permissions.requestNotificationsPermission(context, true, co.melvetro.ot.R.string.permission_Notifications, new clsPermissions.OnPermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        PleaseWaitDialog = new ProgressDialog(context);
                                        PleaseWaitDialog.setMessage(context.getString(R.string.hint_pleaseWait_PreparingDownloads));
                                        PleaseWaitDialog.setCancelable(false);
                                        PleaseWaitDialog.setIndeterminate(true);
                                        PleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        PleaseWaitDialog.show();

                                        // The Wi-Fi choice is stored before applyMapChanges, which
                                        // may start the downloads.
                                        oT.DownloadManager.setUseWiFiOnly(context, binding.downloadConfirmWifi.isChecked());
                                        applyMapChanges();
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        onPermissionGranted();
                                    }
                                });
                            })
                            .setNegativeButton(R.string.MapManager_Confirm_Cancel, (dialog12, i) -> context.finish());
                    dialog.create().show();
                    return true;
                }
            }
        }

        // Other items, and branches above that do not return, fall through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on to the library helper, which uses the given string when
        // notifications are denied.
        oT.Permissions.handleRequestNotificationsPermissionResult(context, co.melvetro.ot.R.string.permission_Notifications_denied, requestCode, permissions, grantResults);
    }

    /**
     * Saves the working state and applies it on a background thread, then closes the screen on the
     * result.
     */
    private void applyMapChanges() {

        oT.Threading.executeInThread(0, new BackgroundTask.For<MapDownloader.ApplyMapChangesResult>() {
            @Override
            public MapDownloader.ApplyMapChangesResult doInBackground() {


                //use the selected zoom level only if any tile is fully selected
                boolean bAllDownloadOnly = selectedTiles.entrySet().stream().anyMatch(next -> next.getValue() == MapSettings.SelectedTileMode.Full);
                // The slider value is saved only if at least one tile is in Full mode; otherwise
                // 11 is stored, e.g. slider 14 with only BaseZoomLevels tiles saves 11.
                mapSettings.setSelectedZoomLevel(MapManagerActivity.this.context, bAllDownloadOnly ? getMaxSelectedZoomLevel() : 11);

                //save selected tiles to file
                mapSettings.setSelectedTiles(context, selectedTiles);


                /* ==========================================================
                    Apply configuration changes in any case!
                   ========================================================== */

                return MapDownloader.applyMapChanges(context, new DownloadInfo(context), 0);
            }


            @Override
            public void onTaskFinished(MapDownloader.ApplyMapChangesResult amcr) {
                // Deleting AIP, map or terrain data may affect the active route, so it is checked
                // again.
                if (amcr.deletedSomeAip || amcr.deletedSomeMbtiles || amcr.deletedSomeTerrain) {
                    Tools.checkActiveRouteAgainstUpdatedAIP(context);
                }

                dismissPleaseWaitDialog();
                // Read by onDestroy to keep the indices loaded while downloads run.
                bDownloadsStarted = amcr.startedDownloads;
                setResult(100);
                context.finish();
            }


        });
    }

    /**
     * Shared by the move and download flows; null whenever no dialog is showing.
     */
    ProgressDialog PleaseWaitDialog = null;
    /**
     * Set only from the result of applyMapChanges.
     */
    boolean bDownloadsStarted = false;


    /**
     * Does nothing once the activity is destroyed; dismiss errors are ignored and the field is
     * cleared so later progress updates skip it.
     */
    private void dismissPleaseWaitDialog() {
        if (context.isDestroyed()) {
            return;
        }
        if (PleaseWaitDialog != null) {
            try {
                PleaseWaitDialog.dismiss();
            } catch (Exception ignored) {
            }
            PleaseWaitDialog = null;
        }
    }


    /**
     * Static so it holds no implicit reference; parameters are [activity, source dir, target dir]
     * and the result is [activity, success flag].
     */
    private static class AsyncTask_moveData extends LegacyAsyncTask<Object, Object, Object[]> {
        @Override
        protected Object[] doInBackground(Object... objects) {
            MapManagerActivity context = (MapManagerActivity) objects[0];
            File fromDir = (File) objects[1];
            File toDir = (File) objects[2];
            boolean bSuccess = false;
            // Missing directories or an unreadable listing end the move as failed without touching
            // anything.
            if (fromDir == null || toDir == null)
                return new Object[]{context, bSuccess};
            File[] filestomove = fromDir.listFiles();
            if (filestomove == null)
                return new Object[]{context, bSuccess};
            bSuccess = true;
            double progress = 0D;
            // Progress is counted in units: each file or directory counts 1, a directory whose
            // name contains "maps" counts 20; the maximum of count plus 19 matches the total when
            // exactly one such directory exists, e.g. 5 entries give 24.
            double maxprogress = Math.max(1d, filestomove.length + 20d - 1);
            for (File f : filestomove) {
                File newf = new File(toDir.getAbsolutePath() + "/" + f.getName());
                if (f.isDirectory()) {
                    double add = f.getName().contains("maps") ? 20d : 1d;
                    final double progressBefore = progress;
                    // The callback value is scaled by the directory's weight and added to the
                    // units finished so far, e.g. 3 done, weight 20 and 0.5 give (3 + 10) / 24.
                    bSuccess = bSuccess && oT.IO.copyDirectory(f, newf, progressPercent ->
                            publishProgress(context, (progressBefore + (progressPercent * add)) / maxprogress));
                    progress += add;
                    // Because of &&, the source is deleted only when its copy succeeded, and once
                    // any step fails later copies and deletes are skipped while the loop still
                    // runs.
                    bSuccess = bSuccess && oT.IO.deleteDirectory(f);
                } else {
                    bSuccess = bSuccess && oT.IO.copyFile(f, newf);
                    bSuccess = bSuccess && f.delete();
                    // Pre-increment counts the file as finished before the fraction is published.
                    publishProgress(context, ++progress / maxprogress);
                }
            }
            return new Object[]{context, bSuccess};
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            super.onProgressUpdate(objects);
            MapManagerActivity context = (MapManagerActivity) objects[0];
            Double progress = (Double) objects[1];
            if (context.PleaseWaitDialog != null) {
                try {
                    // The fraction from 0 to 1 is turned into the dialog's 0–100 scale; errors
                    // from a closed dialog are ignored.
                    context.PleaseWaitDialog.setProgress((int) Math.round((progress * 100)));
                } catch (Exception e) {/* Ignored */}
            }
        }

        @Override
        protected void onPostExecute(Object[] objects) {
            MapManagerActivity context = (MapManagerActivity) objects[0];
            Boolean bSuccess = (Boolean) objects[1];
            // Reports success or failure, logging failures; then closes the progress dialog and
            // resets the world map's tile source.
            oT.Alert.OkOnlyNoTitle(context, (bSuccess) ?
                    R.string.MapManager_ExternalStorage_Copying_Finished : R.string.MapManager_ExternalStorage_Copying_Error);
            if (!bSuccess) {
                oT.Logging.log(Log.WARN, "Moving data to external storage failed for some files.");
                oT.Logging.recordException(new Exception("Moving data to external storage failed."));
            }
            context.dismissPleaseWaitDialog();
            context.setResult(100);
            WorldMap.setWorldMapTileSource(context, context.ui.mapview);

        }
    }

    private void updateZoomLevelsSlider() {
        MapIndex.MetaData meta = MapIndex.getInstance(context).getMeta();
        // Once the index is loaded, its highest zoom level replaces the placeholder maximum of 14.
        ui.zoomLevelsSlider.setMax(meta.zoomMax);
    }

    public void updateTilesOverlay() {
        // The overlay is added to the map only once; later calls just clear its memory cache so
        // tiles are drawn again.
        if (aggregateTilesOverlay == null) {
            aggregateTilesOverlay = new AggregateTilesOverlay(context, "Map Manager Overlay",
                    ui.mapview, null,
                    new AggregateTilesOverlay.AggregateOverlayItem(new MapManagerOverlay(context), false));
            ui.mapview.addOverlay(aggregateTilesOverlay);
        } else {
            aggregateTilesOverlay.clearMemoryCache();
        }
    }

    public void updateTilesOverlayByBoundingBox(BoundingBox bb) {
        if (aggregateTilesOverlay != null) {
            // Clears only tiles inside the box; before the overlay exists it is created instead.
            aggregateTilesOverlay.clearMemoryCacheByBoundingBox(bb,false);
        } else {
            updateTilesOverlay();
        }
    }

    private void updateDownloadInfoContainerVisibility() {
        // The info container is visible when either the update or the download-size container is;
        // each branch sets the opposite state first, then starts the animation, then sets the
        // final state.
        if (ui.mapsUpdateContainer.getVisibility() == View.GONE && ui.mapsSize2DownloadContainer.getVisibility() == View.GONE) {
            ui.mapsDownloadInfoContainer.setVisibility(View.VISIBLE);
            oT.Views.beginAnimation(ui.getRoot());
            ui.mapsDownloadInfoContainer.setVisibility(View.GONE);
        } else {
            ui.mapsDownloadInfoContainer.setVisibility(View.GONE);
            oT.Views.beginAnimation(ui.getRoot());
            ui.mapsDownloadInfoContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updateZoomLevelsTextViews() {
        // The lower bound shown is the constant 9; the upper one is the slider's current value.
        String s = context.getString(R.string.MapManager_ZoomLevels_Value)
                .replace("{min}", String.valueOf(9))
                .replace("{max}", String.valueOf(getMaxSelectedZoomLevel()));

        ui.mapsZoomLevelsDisplay.setText(s);
    }


    /**
     * The working maximum, which may differ from the saved one until applyMapChanges runs.
     */
    private int getMaxSelectedZoomLevel() {
        return ui.zoomLevelsSlider.getProgress();
    }


    public void updateStorageTextViews() {

        // Sizes for the saved versus the working state; a required size of zero or less shows "-".
        DeltaStorageInfo dsi = new DeltaStorageInfo(context, mapSettings.getSelectedTiles(), selectedTiles,
                mapSettings.getMaxSelectedZoomLevel(), this.getMaxSelectedZoomLevel());

        oT.Views.beginAnimation(ui.getRoot());


        ui.mapsSizeOnDevice.setText((dsi.requiredStorage <= 0) ? "-" : oT.Conversion.formatDataSizeBytes(dsi.requiredStorage));

        if (dsi.downloadSize > 0) {
            ui.mapsSize2Download.setText(oT.Conversion.formatDataSizeBytes(dsi.downloadSize));
            ui.mapsSize2DownloadContainer.setVisibility(View.VISIBLE);
        } else {
            ui.mapsSize2DownloadContainer.setVisibility(View.GONE);
        }
        updateDownloadInfoContainerVisibility();
    }

    /**
     * Written on a background thread under the activity lock; null until the first load finishes.
     */
    DownloadInfo downloadInfo = null;

    private void updateDownloadInfo() {
        // Builds DownloadInfo off the main thread and refreshes the views on completion; view
        // errors are logged instead of thrown.
        oT.Threading.executeInThread(new BackgroundTask.Void() {
            @Override
            public void doInBackground() {
                DownloadInfo info = new DownloadInfo(context);
                synchronized (MapManagerActivity.this) {
                    downloadInfo = info;
                }
            }

            @Override
            public void onTaskFinished() {
                try {
                    updateStorageTextViews();
                    updateUpdateTextViews(ui.mapsLayout, R.id.maps_UpdateContainer);
                    showUIForAppUpdate();
                } catch (Exception e) {
                    oT.Logging.log(Log.WARN, "Failed to handle updated download info in MapManagerActivity.");
                    oT.Logging.recordException(e);
                }
            }
        });
    }


    /**
     * With an update container id the views live in the activity layout and the container
     * visibility is updated as well; with null they live in the info dialog and only the two texts
     * are set.
     */
    private synchronized void updateUpdateTextViews(ViewGroup container, Integer idUpdateContainer) {
        TextView tvTitle = container.findViewById(R.id.maps_UpdateTitle);
        TextView tvValue = container.findViewById(R.id.maps_UpdateValue);
        if (idUpdateContainer != null) {
            oT.Views.beginAnimation(container);
        }
        if (downloadInfo == null) {
            tvTitle.setVisibility(View.GONE);
            tvValue.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvValue.setVisibility(View.VISIBLE);
            // AIP plus map or terrain updates give "All"; otherwise maps win over terrain, and AIP
            // alone is the last case, e.g. maps and terrain without AIP show the maps text.
            tvTitle.setText(
                    !downloadInfo.isAnyDataUpdate() ? R.string.MapManager_AllUp2Date :
                            downloadInfo.isAIPUpdate() && (downloadInfo.isMbtilesUpdate() || downloadInfo.isTerrainUpdate()) ? R.string.MapManager_UpdateAvailable_All :
                                    downloadInfo.isMbtilesUpdate() ? R.string.MapManager_UpdateAvailable_Maps :
                                            downloadInfo.isTerrainUpdate() ? R.string.MapManager_UpdateAvailable_Terrain :
                                                    R.string.MapManager_UpdateAvailable_AIP);
            tvValue.setText(oT.DateTime.getDateAsString(downloadInfo.getLatestUpdateCycle(), dateFormat2Display));
        }
        if (idUpdateContainer != null) {
            LinearLayout layout = container.findViewById(R.id.maps_UpdateContainer);
            layout.setVisibility(downloadInfo != null && downloadInfo.isAnyDataUpdate() ? View.VISIBLE : View.GONE);
            updateDownloadInfoContainerVisibility();
        }
    }


    /* ===== Storage ===== */
    long STORAGE_BUFFER_FOR_CACHES;
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes kept free on any volume.
     */
    long STORAGE_BUFFER_MINIMUM = 5 * 1024 * 1024;
    /**
     * Free bytes on the current data volume after buffers, never negative; compared against
     * additionallyRequiredSize.
     */
    long bytesAvailable;

    private void updateAvailableStorage() {
        // With this developer preference on, the limit becomes Long.MAX_VALUE so the size check
        // never blocks.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_dev_downloadNoMaps", false)) {
            bytesAvailable = Long.MAX_VALUE;
            return;
        }

        String dir = oT.IO.readAllText(context, "settings/externalStoragePath.conf");
        File internalStorageDir = context.getExternalFilesDir(null);
        // The data path counts as internal when there is no external files directory or the path
        // equals it; only then is the cache buffer subtracted.
        boolean internal = internalStorageDir == null || dir.equals(internalStorageDir.getAbsolutePath());
        File f = new File(dir);
        bytesAvailable = Math.max(0L, f.getFreeSpace() - STORAGE_BUFFER_MINIMUM - (internal ? STORAGE_BUFFER_FOR_CACHES : 0L));
    }

    /* ===== Update ====== */
    boolean bShowedMsgAppUpdate = false;

    /**
     * On an app update, opens a non-cancellable update dialog and closes this screen.
     */
    private synchronized void showUIForAppUpdate() {
        if (!bShowedMsgAppUpdate && downloadInfo != null) {
            if (downloadInfo.isAppUpdate()) {
                bShowedMsgAppUpdate = true;
                Intent i = new Intent(context, UpdateDialogActivity.class);
                i.putExtra("bDialogCancelable", false);
                context.startActivity(i);
                context.finish();
            }
        }
    }

    /**
     * Non-static so it can read downloadInfo under the activity lock; every size it computes is in
     * bytes.
     */
    private class DeltaStorageInfo {
        public long requiredStorage, requiredStorageBefore, additionallyRequiredSize, downloadSize, toBeDeletedSize, mbtilesSize;

        /**
         * @param selectedTilesBefore The selected tiles prior to the update
         * @param selectedTilesAfter  The selected tiles after the update
         * @param maxZoomAfter        The maximum zoom-level of the offline tiles after the update
         * @param maxZoomBefore       The maximum zoom-level of the offline tiles prior to the update
         */
        public DeltaStorageInfo(Context context, HashMap<String, MapSettings.SelectedTileMode> selectedTilesBefore, HashMap<String, MapSettings.SelectedTileMode> selectedTilesAfter, int maxZoomBefore, int maxZoomAfter) {
            MapIndex mi = MapIndex.getInstance(context);
            TerrainIndex ti = TerrainIndex.getInstance(context);
            Md5Cache md5Cache = Md5Cache.getInstance(context);
            boolean updateAip = false;
            // A pending AIP update makes every tile kept after the change count its AIP data as a
            // download.
            synchronized (MapManagerActivity.this) {
                updateAip = downloadInfo != null && downloadInfo.isAIPUpdate();
            }

            // Walks the union of tile IDs, so tiles that were only added or only removed are both
            // counted.
            final Set<String> tileIDs = Stream.concat(selectedTilesBefore.keySet().stream(), selectedTilesAfter.keySet().stream())
                    .collect(Collectors.toSet());
            for (String next : tileIDs) {
                boolean deleteAIP = updateAip,
                        before = selectedTilesBefore.containsKey(next),
                        after = selectedTilesAfter.containsKey(next);
                TerrainIndex.TileInfo terrainTileInfo = ti.getTileInfo(next);
                // The on-device terrain size is taken as 3.7 times the terrain download size, e.g.
                // 100 MB gives 370 MB; tiles missing from the terrain index count 0.
                long terrainTilesSize = terrainTileInfo == null ? 0 : terrainTileInfo.size,
                        rasterTerrainTileSize = Math.round((double) terrainTilesSize * 3.7);
                long aipTileSize = aip.getTileInfo(context, next).getApproxSize();
                if (after) {
                    this.requiredStorage += aipTileSize + rasterTerrainTileSize;
                    // AIP data is downloaded for a newly added tile or on an AIP update; terrain
                    // for a newly added tile or when its MD5 differs from the cached one.
                    if (!before || deleteAIP) {
                        downloadSize += aipTileSize;
                    }

                    if (!before || (terrainTileInfo != null && !terrainTileInfo.md5.equals(md5Cache.getTerrain(context, next)))) {
                        downloadSize += terrainTilesSize;
                    }
                } else if (before) {
                    toBeDeletedSize += aipTileSize + rasterTerrainTileSize;
                }

                if (before) {
                    this.requiredStorageBefore += aipTileSize + rasterTerrainTileSize;
                }

                MapIndex.MapTile mapTileInfo = mi.getMapTile(next);
                if (mapTileInfo != null) {
                    // A tile missing from a selection is treated as DataOnly, so it contributes no
                    // map files on that side.
                    MapSettings.SelectedTileMode dataCheckboxSelectedBefore = before ? selectedTilesBefore.get(next) : MapSettings.SelectedTileMode.DataOnly,
                            dataCheckboxSelectedAfter = after ? selectedTilesAfter.get(next) : MapSettings.SelectedTileMode.DataOnly;
                    // BaseZoomLevels caps the map layers at zoom 11; other modes use the given
                    // maximum, e.g. a layer with zoomMax 12 counts for Full at 14 but not for
                    // BaseZoomLevels.
                    int maxLevelForBasemapSelectionBefore = (dataCheckboxSelectedBefore == MapSettings.SelectedTileMode.BaseZoomLevels) ? 11 : maxZoomBefore,
                            maxLevelForBasemapSelectionAfter = (dataCheckboxSelectedAfter == MapSettings.SelectedTileMode.BaseZoomLevels) ? 11 : maxZoomAfter;
                    for (MapIndex.FileInfo fileInfo : mapTileInfo.getFiles()) {
                        MapIndex.Layer l = mi.getLayer(fileInfo.getLayerID());
                        long mbTilesLayerSize = fileInfo.getSize();

                        //before: part of required storage
                        if (dataCheckboxSelectedBefore != MapSettings.SelectedTileMode.DataOnly && l.zoomMax <= maxLevelForBasemapSelectionBefore) {
                            requiredStorageBefore += mbTilesLayerSize;

                            //toBeDeleted
                            if ((dataCheckboxSelectedAfter == MapSettings.SelectedTileMode.DataOnly || l.zoomMax > maxLevelForBasemapSelectionAfter)) {
                                toBeDeletedSize += mbTilesLayerSize;
                            }
                        }

                        //after: part of required storage
                        if (dataCheckboxSelectedAfter != MapSettings.SelectedTileMode.DataOnly && l.zoomMax <= maxLevelForBasemapSelectionAfter) {
                            requiredStorage += mbTilesLayerSize;
                            mbtilesSize += mbTilesLayerSize;

                            //to be downloaded
                            if (dataCheckboxSelectedBefore == MapSettings.SelectedTileMode.DataOnly || l.zoomMax > maxLevelForBasemapSelectionBefore ||
                                    !fileInfo.getMD5().equals(md5Cache.getMbtiles(context, fileInfo.getFileName()))) {
                                downloadSize += mbTilesLayerSize;
                            }
                        }
                    }
                }
            }
            // Clamped at zero so a smaller selection never needs space, e.g. 3 GB before and 2 GB
            // after gives 0.
            additionallyRequiredSize = Math.max(0L, this.requiredStorage - this.requiredStorageBefore);
        }
    }
}

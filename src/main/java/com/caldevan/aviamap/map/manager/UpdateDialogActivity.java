/*
 * Shows a one-off confirmation dialog for a pending app or data update and finishes the activity
 * as soon as the dialog is answered or nothing is pending. It reads a DownloadInfo once, picks a
 * message template by update type and fills in cycle dates and the download size. For an app
 * update the positive button opens the Play Store. Otherwise it requests the notifications
 * permission and then starts the map download on a background thread. The bAwaitingPermission flag
 * is shared by the button handler and the dismiss listener, and keeps the activity alive until the
 * permission callback has run.
 */
package com.caldevan.aviamap.map.manager;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.melvetro.ot.core.clsPermissions;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;

public class UpdateDialogActivity extends AppCompatActivity {
    /**
     * Kept so that the lambdas and the anonymous permission listener below refer to the activity
     * explicitly.
     */
    UpdateDialogActivity context;
    /**
     * Set once a permission request has started. While it is true, neither the positive button nor
     * the dismiss listener calls finish(), so the activity can still receive
     * onRequestPermissionsResult.
     */
    boolean bAwaitingPermission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        DownloadInfo downloadInfo = new DownloadInfo(context);
        // With nothing to offer, the activity closes before any view is inflated.
        if (!downloadInfo.isAppUpdate() && !downloadInfo.isAnyDataUpdate())
        {
            context.finish();
            return;
        }

        // Callers may pass "bDialogCancelable"; it defaults to true, so back or an outside tap can
        // dismiss the dialog.
        boolean bCancelable = getIntent().getBooleanExtra("bDialogCancelable", true);

        View vAlertDownload = View.inflate(context, R.layout.dialog_maps_confirm, null);
        // The checkbox only starts from the stored preference; its state is written back solely on
        // the download path in onPermissionGranted.
        boolean useWiFiOnly = oT.DownloadManager.getUseWiFiOnly(context);
        ((CheckBox)vAlertDownload.findViewById(R.id.download_confirm_wifi)).setChecked(useWiFiOnly);

        String text;
        // An app update takes precedence over any data update. At end of support, an
        // incompatibility text replaces the normal message and the notice is recorded as shown.
        if(downloadInfo.isAppUpdate()) {
            if( ! DataTools.isEndOfSupport(context))
                text = context.getString(R.string.Update_Confirm_Msg_App);
            else {
                text = context.getString(co.melvetro.ot.R.string.version_end_of_life_update_incompatible);
                //Remember that the end-of-support notice was shown
                oT.writeYN(context, "oT/end_of_support_notice_shown.conf", true);
            }

            // The Wi-Fi option matters only for map downloads, so it is hidden for app updates.
            vAlertDownload.findViewById(R.id.download_confirm_wifi).setVisibility(View.GONE);
        } else if (downloadInfo.isAIPUpdate()) {
            // When an AIP update comes with a maps or terrain update, one combined message shows
            // the latest cycle. Otherwise neither flag is set, so the nested choice below always
            // falls through to the AIP-only text.
            if (downloadInfo.isMbtilesUpdate() || downloadInfo.isTerrainUpdate())
                text = context.getString(R.string.Update_Confirm_Msg_All).replace("{cycle_latest}", oT.DateTime.getDateAsString(downloadInfo.getLatestCycle(), Data.Device.dateFormat2Display));
            else {
                text = downloadInfo.isMbtilesUpdate()
                        ? context.getString(R.string.Update_Confirm_Msg_Maps).replace("{cycle_mb}", oT.DateTime.getDateAsString(downloadInfo.getCycleMbtiles(), Data.Device.dateFormat2Display))
                        : downloadInfo.isTerrainUpdate() ?
                        context.getString(R.string.Update_Confirm_Msg_Terrain).replace("{cycle_terrain}", oT.DateTime.getDateAsString(downloadInfo.getCycleTerrain(), Data.Device.dateFormat2Display))
                        : context.getString(R.string.Update_Confirm_Msg_AIP).replace("{cycle_aip}", oT.DateTime.getDateAsString(downloadInfo.getCycleAip(), Data.Device.dateFormat2Display));
            }
        } else {
            // Without an AIP update, maps take precedence over terrain, with the AIP text as the
            // last fallback.
            text = downloadInfo.isMbtilesUpdate()
                    ? context.getString(R.string.Update_Confirm_Msg_Maps).replace("{cycle_mb}", oT.DateTime.getDateAsString(downloadInfo.getCycleMbtiles(), Data.Device.dateFormat2Display))
                    : downloadInfo.isTerrainUpdate() ?
                    context.getString(R.string.Update_Confirm_Msg_Terrain).replace("{cycle_terrain}", oT.DateTime.getDateAsString(downloadInfo.getCycleTerrain(), Data.Device.dateFormat2Display))
                    : context.getString(R.string.Update_Confirm_Msg_AIP).replace("{cycle_aip}", oT.DateTime.getDateAsString(downloadInfo.getCycleAip(), Data.Device.dateFormat2Display));
        }
        // Templates without {size} are left unchanged by this replace.
        text = text.replace("{size}", oT.Conversion.formatDataSizeBytes(downloadInfo.getDownloadSize()));
        oT.Views.setFieldText(vAlertDownload, R.id.download_confirm_msg, text);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, co.melvetro.ot.R.style.ThemeAlertDialog);

        // The negative button reads "OK" only for an end-of-support app update and "Cancel"
        // otherwise; both finish the activity.
        builder.setView(vAlertDownload)
                .setTitle(R.string.Update_Confirm_Title)
                .setNegativeButton(downloadInfo.isAppUpdate() && DataTools.isEndOfSupport(context) ? co.melvetro.ot.R.string.ok : co.melvetro.ot.R.string.cancel, (dialog, which) -> context.finish())
                .setCancelable(bCancelable);
        // For an end-of-support app update no positive button is added, so OK is the only choice.
        if(!downloadInfo.isAppUpdate() || !DataTools.isEndOfSupport(context) )
            builder.setPositiveButton(downloadInfo.isAppUpdate() ? co.melvetro.ot.R.string.open_PlayStore : R.string.Update_Confirm_OK, (dialog, which) -> {
                if (downloadInfo.isAppUpdate())
                    oT.Intent.openGooglePlayForApp(context);
                else {
                    //Nothing is started while downloads are already running
                    if (!oT.DownloadManager.downloadsRunning(context)) {
                        bAwaitingPermission = true;
                        oT.Permissions.requestNotificationsPermission(context, true, co.melvetro.ot.R.string.permission_Notifications, new clsPermissions.OnPermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                oT.DownloadManager.setUseWiFiOnly(context, ((CheckBox) vAlertDownload.findViewById(R.id.download_confirm_wifi)).isChecked());
                                // The download runs off the UI thread, and the activity finishes
                                // at once without waiting for it.
                                oT.Threading.executeInThread(0, (BackgroundTask.Pure) () -> MapDownloader.applyMapChanges(context, downloadInfo, 0));
                                context.finish();
                            }

                            @Override
                            public void onPermissionDenied() {
                                //Do the download anyway
                                onPermissionGranted();
                            }
                        });
                    }
                }
                //This will finish the activity unless a permission result is still awaited
                if (!bAwaitingPermission)
                    context.finish();
            });

        AlertDialog dialog = builder.create();
        //Finish the activity when the dialog is dismissed, unless a permission result is still awaited
        dialog.setOnDismissListener(d -> { if (!bAwaitingPermission) context.finish(); });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The result is forwarded together with the text resource for a denial, so the pending
        // request is resolved there.
        oT.Permissions.handleRequestNotificationsPermissionResult(context, co.melvetro.ot.R.string.permission_Notifications_denied, requestCode, permissions, grantResults);
    }
}

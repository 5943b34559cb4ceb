/*
 * Shows the download status dialog; the activity has no layout of its own and exists only to host
 * the dialog. onCreate inflates the status view, binds the WiFi-only checkbox to the shared
 * setting and shows the dialog. onStart registers a status listener that repaints the labels and
 * bars on each broadcast, and onStop removes it. The activity finishes when the dialog is
 * dismissed, the close button is pressed, a cancel is confirmed, or no downloads remain when it
 * starts.
 */
package co.melvetro.ot.downloadmanager;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DownloadStatusActivity extends AppCompatActivity {
    /**
     * Holds this activity for the lambdas and the anonymous listener. It is set at the start of
     * onCreate, before onStart registers the listener.
     */
    DownloadStatusActivity context;
    AlertDialog dialog;
    TextView txtFileName, txtFiles, txtStatusType, txtSpeed, txtOverallData;
    ProgressBar pOverall, pTask;
    CheckBox cbWiFiOnly;
    Button pbCancel = null;//the dialog's cancel button, set once the dialog is shown
    OnDownloadStatusListener onDownloadStatusListener = new OnDownloadStatusListener() {
        @Override
        public void onStatusUpdate(DownloadService.eNotificationType type, int speedInBytesPerSecond, long overallBytesLoaded, long overallBytesTotal, int iCurrentFile, int iTotalFiles, String currentFile, long taskBytesLoaded, long taskBytesTotal) {
            txtFileName.setText(currentFile);

            //Only update the file count if it is known
            if (iTotalFiles > 0)
                txtFiles.setText(context.getString(R.string.download_manager_dialog_files).replace("{current_file}", String.valueOf(iCurrentFile)).replace("{total_files}", String.valueOf(iTotalFiles)));

            //Only update the data sizes if they are known
            if (overallBytesTotal > 0) {
                String dataLoaded = oT.Conversion.formatDataSizeBytes(overallBytesLoaded) + " / " + oT.Conversion.formatDataSizeBytes(overallBytesTotal);
                txtOverallData.setText(dataLoaded);
            }

            // A zero or negative speed clears the label instead of showing a rate of 0.
            if (speedInBytesPerSecond > 0)
                txtSpeed.setText(oT.Conversion.formatDataSizeBytes(speedInBytesPerSecond) + "/s");
            else
                txtSpeed.setText("");

            switch (type) {
                case waitingForNetwork:
                    // The waiting text follows the checkbox: unchecking WiFi-only switches it from
                    // waiting for WiFi to waiting for any network at the next update.
                    txtStatusType.setText(cbWiFiOnly.isChecked() ? R.string.download_manager_waiting_for_wifi : R.string.download_manager_waiting_for_network);
                    pTask.setIndeterminate(true);
                    break;
                case indeterminateDownload:
                    txtStatusType.setText(R.string.download_manager_downloading_general);
                    pOverall.setIndeterminate(false);
                    pOverall.setMax(iTotalFiles);
                    pOverall.setProgress(iCurrentFile);
                    pTask.setIndeterminate(true);
                    break;
                case queryingFileSize:
                    txtStatusType.setText(R.string.download_manager_dialog_querying_size);
                    pOverall.setIndeterminate(true);
                    pTask.setIndeterminate(false);
                    // While sizes are queried, the task bar shows files checked so far,
                    // iCurrentFile of iTotalFiles, and the overall bar stays indeterminate.
                    pTask.setMax(iTotalFiles);
                    pTask.setProgress(iCurrentFile);
                    break;
                case progress:
                    txtStatusType.setText(R.string.download_manager_downloading_general);
                    pOverall.setIndeterminate(false);
                    // For example, 3,000,000,000 bytes becomes 3,000,000, well inside int range,
                    // and 1,499 bytes rounds to 1. Loaded and total are scaled alike, so the ratio
                    // is kept.
                    pOverall.setMax((int) Math.round(overallBytesTotal / 1E3));//scaled to KB so sizes over 2GB fit into an int
                    pOverall.setProgress((int) Math.round(overallBytesLoaded / 1E3));
                    pTask.setIndeterminate(false);
                    pTask.setMax((int) Math.round(taskBytesTotal / 1E3));
                    pTask.setProgress((int) Math.round(taskBytesLoaded / 1E3));
                    break;
            }
        }

        @Override
        public void onAllDownloadsFinished() {
            txtStatusType.setText(R.string.download_manager_finished_downloads);
            txtSpeed.setText("");
            pOverall.setIndeterminate(false);
            // A max and progress of 1 draw both bars full, whatever the last byte counts were.
            pOverall.setMax(1);
            pOverall.setProgress(1);
            pTask.setIndeterminate(false);
            pTask.setMax(1);
            pTask.setProgress(1);

            //Hide the button to cancel
            if (pbCancel != null) pbCancel.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        View view = View.inflate(this, R.layout.dialog_download_status, null);
        txtStatusType = view.findViewById(R.id.oT_downloads_status);
        txtFiles = view.findViewById(R.id.oT_downloads_overall_files);
        txtOverallData = view.findViewById(R.id.oT_downloads_overall_data);
        txtFileName = view.findViewById(R.id.oT_downloads_task_filename);
        txtSpeed = view.findViewById(R.id.oT_downloads_task_speed);
        pOverall = view.findViewById(R.id.oT_downloads_overall_progressbar);
        pTask = view.findViewById(R.id.oT_downloads_task_progressbar);
        cbWiFiOnly = view.findViewById(R.id.oT_downloads_wifi_only);

        cbWiFiOnly.setChecked(oT.DownloadManager.getUseWiFiOnly(context));

        cbWiFiOnly.setOnCheckedChangeListener((buttonView, isChecked) -> oT.DownloadManager.setUseWiFiOnly(context, isChecked));

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.ThemeAlertDialog);

        builder.setView(view)
                .setTitle(R.string.download_manager_status_dialog_title)
                .setPositiveButton(R.string.close, (dialog, which) -> context.finish())
                .setNegativeButton(R.string.download_manager_dialog_cancel_downloads, null);

        dialog = builder.create();

        // Any dismissal of the dialog ends the activity, so no empty activity is left on screen.
        dialog.setOnDismissListener(dialog -> context.finish());

        // The negative button exists only once the dialog is shown, so its click listener is
        // replaced here. The new listener keeps a tap from dismissing the dialog and asks for
        // confirmation first. Only a confirmed yes sets the canceled flag and closes the activity.
        dialog.setOnShowListener(dialogInterface -> {
            pbCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            pbCancel.setOnClickListener(v1 -> oT.Alert.TwoButtonsNoTitle(context, R.string.download_manager_dialog_cancel_downloads_confirm, R.string.yes, R.string.no, (dialog1, which) -> {
                oT.DownloadManager.cancelManagedDownloads(context);

                context.finish();
            }, (dialog1, which) -> {
            }));
        });
        dialog.show();

        oT.Permissions.requestNotificationsPermission(context, true, R.string.permission_Notifications, null);

        // Until the first status broadcast arrives, the labels are blank and both bars are
        // indeterminate.
        setViewIndeterminate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        oT.Permissions.handleRequestNotificationsPermissionResult(context, R.string.permission_Notifications_denied, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();

        //If the activity is started and there are no downloads running, close self.
        if (!oT.DownloadManager.downloadsRunning(context) || !dialog.isShowing()) {
            // Also finishes when the dialog is no longer showing, such as after it was dismissed,
            // so a returning activity does not sit empty.
            finish();
            return;
        }

        // Registered in onStart and removed in onStop, so updates reach the views only while they
        // are visible. The manager drops its shared receiver once no listeners remain.
        oT.DownloadManager.registerStatusListener(context, onDownloadStatusListener);
    }


    @Override
    protected void onStop() {
        super.onStop();
        oT.DownloadManager.unregisterStatusListener(context, onDownloadStatusListener);
    }

    private void setViewIndeterminate() {
        txtStatusType.setText(R.string.download_manager_dialog_waiting_for_status);
        txtFiles.setText("");
        txtOverallData.setText("");
        txtFileName.setText("");
        txtSpeed.setText("");
        pOverall.setIndeterminate(true);
        pTask.setIndeterminate(true);
    }
}

/*
 * Relays download status broadcasts to in-process listeners. onReceive switches on the intent
 * action: "status_update" unpacks the progress extras into one onStatusUpdate call per listener,
 * and "all_downloads_finished" calls onAllDownloadsFinished on each listener. Listeners are held
 * in one shared list, changed only through register and unregister.
 */
package co.melvetro.ot.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class StatusReceiver extends BroadcastReceiver {

    /**
     * Listeners are called in the order they were registered; the list holds no duplicates because
     * registration checks contains first.
     */
    private final List<OnDownloadStatusListener> onDownloadStatusListeners = new ArrayList<>();

    public StatusReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent with no action, or with an action other than the two handled ones, is ignored.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "status_update":
                    // The extras are parsed only when someone is listening, so a broadcast with no
                    // listeners costs nothing beyond the checks.
                    if (onDownloadStatusListeners.size() > 0) {
                        // The type extra holds the enum ordinal; a missing extra defaults to 0,
                        // which is the first constant.
                        DownloadService.eNotificationType notificationType = DownloadService.eNotificationType.values()[intent.getIntExtra("download_service_status_type", 0)];
                        int downloadSpeed = intent.getIntExtra("download_service_status_speed", 0);
                        long downloadProgress = intent.getLongExtra("download_service_status_progress", 0);
                        long downloadProgressTotal = intent.getLongExtra("download_service_status_progress_total", 0);
                        int downloadServiceStatusFileNumber = intent.getIntExtra("download_service_status_file_number", 0);
                        int downloadServiceStatusFilesTotal = intent.getIntExtra("download_service_status_files_total", 0);
                        long downloadProgressFile = intent.getLongExtra("download_service_status_file_progress", 0);
                        long downloadProgressFileTotal = intent.getLongExtra("download_service_status_file_progress_total", 0);
                        String fileName = intent.getStringExtra("download_service_status_file_name");
                        // A missing file name is passed on as an empty string, so listeners never
                        // receive null here.
                        if (fileName == null) fileName = "";
                        // Each listener runs inside its own try, so an exception in one is printed
                        // and the later listeners are still called.
                        for (OnDownloadStatusListener listener : onDownloadStatusListeners)
                            try {
                                listener.onStatusUpdate(
                                        notificationType,
                                        downloadSpeed,
                                        downloadProgress, downloadProgressTotal,
                                        downloadServiceStatusFileNumber, downloadServiceStatusFilesTotal,
                                        fileName,
                                        downloadProgressFile, downloadProgressFileTotal
                                );
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                    }
                    break;
                case "all_downloads_finished":
                    for (OnDownloadStatusListener listener : onDownloadStatusListeners)
                        try {
                            listener.onAllDownloadsFinished();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    break;
            }
        }
    }

    /**
     * Registering the same listener twice (by equals) keeps a single entry, so it is not notified
     * twice.
     */
    public void registerStatusListener(OnDownloadStatusListener listener) {
        if (!onDownloadStatusListeners.contains(listener))
            onDownloadStatusListeners.add(listener);
    }

    /**
     * Removing a listener that was never registered leaves the list unchanged.
     */
    public void unregisterStatusListener(OnDownloadStatusListener listener) {
        onDownloadStatusListeners.remove(listener);
    }

    public int getStatusListenerCount() {
        return onDownloadStatusListeners.size();
    }

}

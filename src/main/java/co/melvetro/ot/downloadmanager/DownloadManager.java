package co.melvetro.ot.downloadmanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.melvetro.ot.oT;

import java.util.ArrayList;
import java.util.List;

/**
 * Front end for managed downloads: it records tasks, starts the download service and relays its
 * broadcasts to listeners; it keeps at most one download receiver and one status receiver at a
 * time.
 */
public class DownloadManager {
    private DownloadReceiver mDownloadReceiver = null;
    private StatusReceiver mStatusReceiver = null;

    /**
     * Enqueues a resource for download
     *
     * @param requests             A list of Download Requests to perform.
     * @param bUseWiFiOnly         Whether to use only WIFI
     * @param iNotificationIcon    Resource id of the icon to show in notifications
     * @param iCompletedMsgResId   Id of the string to show on notifications when the downloads finish.
     * @param launchActivityOnFail The class of the activity passed to the {@link DownloadService} to launch from its notification.
     * @return A list of references for the requested downloads
     */
    public List<Long> startManagedDownloads(Context context, @NonNull List<DownloadRequest> requests, boolean bUseWiFiOnly, @DrawableRes int iNotificationIcon, @StringRes int iCompletedMsgResId,
                                            @NonNull Class<?> launchActivityOnFail) {
        //Ensure the folders exist
        oT.setupFolders(context);

        // Both lists are sized up front and filled in the same order, so references.get(i) belongs
        // to requests.get(i).
        List<Long> references = new ArrayList<>(requests.size());
        List<DownloadTask> downloadTasks = new ArrayList<>(requests.size());

        // The counter lives in a file and the next reference is one above the highest ever handed
        // out, so references stay unique across calls and restarts; a missing or unreadable file
        // yields the value that oT.cLong gives for it, plus one.
        long reference = oT.cLong(oT.IO.readAllText(context, "oT/DownloadManager/max_used_download_reference.conf")) + 1;

        for (DownloadRequest req : requests) {
            // Each request gets the current value and the counter moves on, so after the loop
            // reference is one past the last one used.
            DownloadTask task = new DownloadTask(req, reference++);
            references.add(task.reference);
            downloadTasks.add(task);
        }

        //Saving the max used reference
        oT.IO.writeAllText(context, "oT/DownloadManager/max_used_download_reference.conf", String.valueOf((reference - 1)));

        //Save the new tasks so the download service can load them
        Tools.addNewDownloadTasks(context, downloadTasks);

        //Start the download service with the new tasks and settings
        Intent newTasksIntent = new Intent(context, DownloadService.class);
        // This flag tells the service that new tasks were saved and should be loaded; the other
        // extras carry the settings to use for this run.
        newTasksIntent.putExtra("download_tasks", true);
        newTasksIntent.putExtra("download_wifi_only", bUseWiFiOnly);
        newTasksIntent.putExtra("download_service_notification_icon", iNotificationIcon);
        newTasksIntent.putExtra("download_service_notification_completed_msg", iCompletedMsgResId);
        newTasksIntent.putExtra("download_service_launch_activity_class", launchActivityOnFail.getName());

        //If the download service can't be started, at least save the settings so when it's resumed it uses the correct values.
        if (!oT.Device.startForegroundService(context, newTasksIntent) && !oT.Device.isServiceRunning(context, DownloadService.class))
            DownloadSettings.getInstance(context).setWiFiOnly(newTasksIntent.getBooleanExtra("download_wifi_only", true))
                    .setLaunchActivityClassName(newTasksIntent.getStringExtra("download_service_launch_activity_class"))
                    .setNotificationIcon(newTasksIntent.getIntExtra("download_service_notification_icon", 0))
                    .setNotificationDownloadsCompletedMsg(newTasksIntent.getIntExtra("download_service_notification_completed_msg", 0))
                    .save(context);

        // Returned in the same order as the requests; an empty request list yields an empty list,
        // though the counter file is still rewritten.
        return references;
    }

    /**
     * Enqueues a resource for download, using the saved WiFi-only setting
     *
     * @param requests                   A list of Download Requests to perform.
     * @param iNotificationIcon          Resource id of the icon to show in notifications
     * @param iNotificationCompletedResId   Id of the string to show on notifications when the downloads finish.
     * @param launchActivityOnFail       The class of the activity passed to the {@link DownloadService} to launch from its notification.
     * @return A list of references for the requested downloads
     */
    public List<Long> startManagedDownloads(Context context, @NonNull List<DownloadRequest> requests, @DrawableRes int iNotificationIcon, @StringRes int iNotificationCompletedResId,
                                            @NonNull Class<?> launchActivityOnFail) {
        // Uses the stored WiFi-only setting, which defaults to true when nothing has been saved.
        return startManagedDownloads(context, requests, getUseWiFiOnly(context), iNotificationIcon, iNotificationCompletedResId, launchActivityOnFail);
    }

    /**
     * Cancels all running managed downloads
     */
    public void cancelManagedDownloads(Context context) {
        // Nothing is saved when no task is pending or in progress, so a stale cancel flag is not
        // left behind.
        if (!downloadsRunning(context)) return;

        oT.Logging.log(Log.DEBUG, "Download Manager: User canceled downloads.");

        // Cancelling only persists a flag; the service is expected to read it, so downloads stop
        // only when it checks.
        DownloadSettings.getInstance(context).setCanceled(true).save(context);
    }

    /**
     * Notifies the download manager that your app has started and wants to be notified of any downloads completed.
     *
     * @param context                The context
     * @param onDownloadReceivedListener The listener where you will receive the info on the resource downloaded.
     */
    public void handleOnStart(Context context, OnDownloadReceivedListener onDownloadReceivedListener) {
        // Calling this twice would otherwise register a second receiver and deliver each file
        // twice.
        handleOnStop(context);//unregister if needed

        //if downloads completed while we were away, fire the handlers first
        Tools.firePendingListenersForFinishedDownloads(context, onDownloadReceivedListener);

        mDownloadReceiver = new DownloadReceiver(onDownloadReceivedListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction("file_finished");
        filter.addAction("all_downloads_finished");
        LocalBroadcastManager.getInstance(context).registerReceiver(mDownloadReceiver, filter);
        
        // Runs after the receiver is registered so broadcasts from a restarted service are not
        // missed.
        startPendingDownloads(context);
    }


    /**
     * Ensures to start the service if needed in case there are pending downloads when the app goes
     * into foreground.
     */
    public void startPendingDownloads(Context context){
        //if we have any pending downloads, and the service is not running attempt to restart it.
        if (downloadsRunning(context) && !oT.Device.isServiceRunning(context, DownloadService.class))
        {
            // The start is delayed by one second and runs on the UI thread.
            oT.Threading.runOnUiThreadDelayed(() -> oT.Device.startForegroundService(context, new Intent(context, DownloadService.class)), 1000L);
        }
    }

    /**
     * Notifies the download manager that your app no longer requires to be notified of any downloads completed.
     *
     */
    public void handleOnStop(Context context) {
        // Safe to call when never started; the field is cleared so a later call does nothing.
        if (mDownloadReceiver == null) return;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mDownloadReceiver);
        mDownloadReceiver = null;
    }

    /**
     * Tells if there are one or more downloads that are neither finished nor failed.
     */
    public boolean downloadsRunning(Context context) {
        // Empty task list means nothing is running; Pending and InProgress both count as running.
        for (DownloadTask task : Tools.getListOfDownloadTasks(context))
            if (task.state != DownloadTask.eDownloadStates.Finished && task.state != DownloadTask.eDownloadStates.Failed) return true;

        return false;
    }

    /**
     * @return wether it should use WiFi Internet only to download files or allow cellular data as well.
     */
    public boolean getUseWiFiOnly(Context context) {
        return DownloadSettings.getInstance(context).isWiFiOnly();
    }

    public void setUseWiFiOnly(Context context, boolean value) {
        DownloadSettings.getInstance(context).setWiFiOnly(value).save(context);
    }

    /**
     * In case you showed a notification to the user so they know downloads are running, you can
     * dismiss it once they enter your app once again.
     */
    public void dismissNotification(Context context) {
        // Id 10002 is the completed notification and 10001 the progress one, as the comments below
        // state; they must match the ids the service posts with.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //close the completed notification
        notificationManager.cancel(10002);

        //close the progress notification only if there are no downloads currently running
        if (!downloadsRunning(context))
            notificationManager.cancel(10001);
    }

    /**
     * Register a new status listener.
     */
    public void registerStatusListener(@NonNull Context context,@NonNull OnDownloadStatusListener listener) {
        // One shared receiver serves all status listeners; it is registered only for the first
        // listener.
        if(mStatusReceiver == null) {
            mStatusReceiver = new StatusReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("status_update");
            filter.addAction("all_downloads_finished");
            LocalBroadcastManager.getInstance(context).registerReceiver(mStatusReceiver, filter);
        }

        mStatusReceiver.registerStatusListener(listener);
    }

    /**
     * Removes a status listener
     */
    public void unregisterStatusListener(@NonNull Context context,@NonNull OnDownloadStatusListener listener) {
        if(mStatusReceiver != null) {
            mStatusReceiver.unregisterStatusListener(listener);

            // The receiver is unregistered once the last listener leaves, so it does not outlive
            // its users.
            if(mStatusReceiver.getStatusListenerCount() == 0) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mStatusReceiver);
                mStatusReceiver = null;
            }
        }
    }

    /**
     * Will show a dialog with the status of the ongoing downloads (all of them, not just those started by the current context)
     * And a button to cancel the download.
     */
    public void showStatusDialog(Context activity) {
        // Without running downloads the activity would finish itself in onStart anyway, so it is
        // not opened.
        if (!downloadsRunning(activity)) return;
        startPendingDownloads(activity);
        activity.startActivity(new Intent(activity, DownloadStatusActivity.class));
    }
}

/*
 * Downloads a stored queue of download tasks, one at a time, inside a foreground IntentService,
 * resuming partly written files with HTTP Range requests. onHandleIntent drives the whole run: it
 * shows the foreground notification, stores the intent's options in DownloadSettings, loads the
 * tasks through Tools, holds a partial wake lock, fills in missing sizes, then streams each
 * pending or in-progress task to its destination file and saves the list after each one.
 * showNotification updates the notification and, through fireExternalStatusUpdate, sends local
 * status broadcasts. The canceled flag in DownloadSettings is shared by onTimeout,
 * waitForSuitableNetwork and the download loops, which stop at their next check of it.
 */
package co.melvetro.ot.downloadmanager;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.melvetro.ot.R;
import co.melvetro.ot.device.clsDevice;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.AsyncBufferedInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class DownloadService extends IntentService {
    // ====================================
    // Service Invocation Settings
    // ====================================
    private boolean bCalledStartForeground = false;
    /**
     * Fifteen seconds, applied to connect and read timeouts only when the connection reports 0,
     * meaning no timeout is set.
     */
    private static final int NETWORK_TIMEOUT = 1000 * 15;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms; waitForSuitableNetwork gives up once a single wait lasts
     * longer than this.
     */
    private static final long MAX_WAIT_FOR_NETWORK = 30 * 60 * 1000; // 30 minutes
    /**
     * These extras are read only when EXTRA_DOWNLOAD_TASKS is present; Wi-Fi only defaults to
     * true, icon and completed message to 0, and a message of 0 suppresses the completed alert.
     */
    public static final String EXTRA_DOWNLOAD_TASKS = "download_tasks";
    public static final String EXTRA_SET_WIFI_ONLY = "download_wifi_only";
    public static final String EXTRA_LAUNCH_ACTIVITY_CLASS = "download_service_launch_activity_class";
    public static final String EXTRA_NOTIFICATION_ICON = "download_service_notification_icon";
    public static final String EXTRA_NOTIFICATION_COMPLETED_MSG = "download_service_notification_completed_msg";

    /**
     * Loaded from resources when the notification builder is first created; the templates hold
     * {current_file}, {total_files}, {progress} and {speed} placeholders that showNotification
     * replaces.
     */
    private String sDownloadingGeneral;
    private String sDownloadingProgressWithSpeed;
    private String sDownloadingFileWithSpeed;
    private String sQueryingFileSize;
    private String sWaitingForWiFi;
    private String sWaitingForNetwork;

    // ====================================
    // Notification
    // ====================================
    private NotificationCompat.Builder mNotificationBuilder = null;
    private NotificationManager mNotifyMgr = null;
    /**
     * Set only when a notification is posted through the NotificationManager, not on the
     * startForeground call, so it stays null until the second notification; it drives both the 250
     * ms throttle and the speed calculation.
     */
    private Date mLastNotificationUpdate = null;
    /**
     * Overall byte count at the last progress notification, used as the start of the speed
     * measurement.
     */
    private long previousProgress = 0;
    /**
     * The ordinal is broadcast as EXTRA_STATUS_TYPE, so reordering these constants changes the
     * numbers receivers see.
     */
    public enum eNotificationType {
        queryingFileSize,
        waitingForNetwork,
        progress,
        indeterminateDownload;
    }

    /**
     * Assigned in onHandleIntent, so it is null before the first intent is handled, which is why
     * onTimeout falls back to the application context.
     */
    private Context context;

    // ====================================
    // Listener
    // ====================================
    private LocalBroadcastManager mLocalBroadcastManager = null;
    public static final String BROADCAST_FILE_FINISHED = "file_finished";
    public static final String BROADCAST_ALL_FINISHED = "all_downloads_finished";
    public static final String EXTRA_DOWNLOAD_REFERENCE = "download_reference";
    public static final String EXTRA_STATUS_FILE_NAME = "download_service_status_file_name";
    public static final String EXTRA_STATUS_FILES_TOTAL = "download_service_status_files_total";
    public static final String EXTRA_STATUS_FILE_NUMBER = "download_service_status_file_number";
    public static final String EXTRA_STATUS_PROGRESS = "download_service_status_progress";
    public static final String EXTRA_STATUS_PROGRESS_TOTAL = "download_service_status_progress_total";
    public static final String EXTRA_STATUS_FILE_PROGRESS = "download_service_status_file_progress";
    public static final String EXTRA_STATUS_FILE_PROGRESS_TOTAL = "download_service_status_file_progress_total";
    public static final String EXTRA_STATUS_SPEED = "download_service_status_speed";
    public static final String EXTRA_STATUS_TYPE = "download_service_status_type";
    public static final String BROADCAST_STATUS_UPDATE = "status_update";

    /**
     * Last status reported for a non-waiting notification, replayed while waiting for network so
     * receivers keep seeing the last known progress.
     */
    private String statusCache_fileName;
    private int statusCache_filesTotal;
    private int statusCache_fileNumber;
    private long statusCache_progress;
    private long statusCache_progressTotal;




    /**
     * The name is passed to IntentService, which handles intents one after another on a worker
     * thread.
     */
    public DownloadService() {
        super("Download Service");
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Called when the foreground service exceeded its allowed runtime
        super.onTimeout(startId, fgsType);
        // With a context, only the canceled flag is set and the running download loop winds down
        // and stops the foreground state itself; without one, the service stops here directly.
        Context timeoutContext = context;
        if (timeoutContext == null) timeoutContext = getApplicationContext();
        if (timeoutContext != null) {
            // The service gets cancelled
            DownloadSettings downloadSettings = DownloadSettings.getInstance(timeoutContext);
            downloadSettings.setCanceled(true);
        } else {
            oT.Logging.log(Log.WARN, "DownloadService.onTimeout() has no context.");
            this.stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            oT.Device.trackForegroundServiceRuntime(clsDevice.ForegroundServiceTypes.DataSync,false);
        }
    }
    /**
     * Runs on the IntentService worker thread; every exit path after the wake lock is acquired
     * releases it in the finally block.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        context = this;
        // Reset per intent so the first showNotification of this run calls startForeground again.
        bCalledStartForeground = false;
        oT.Device.trackForegroundServiceRuntime(clsDevice.ForegroundServiceTypes.DataSync,true);

        DownloadSettings downloadSettings;
        try {
            // This line shows the notification as early as possible (which is **IMPORTANT** for a foreground service)
            oT.Device.setupNotificationChannel(context);
            // All-zero arguments give the general title with an indeterminate bar, because
            // queryingFileSize needs currentFile and totalFiles above 0 for its numbered title.
            showNotification(eNotificationType.queryingFileSize,0,0,0,0,"",0,0);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // In finally so the settings are reset and saved even if notification setup throws;
            // clearing the canceled flag keeps an earlier cancel from stopping this run.
            downloadSettings = DownloadSettings.getInstance(context);
            downloadSettings.setCanceled(false);
            // Without EXTRA_DOWNLOAD_TASKS the previously saved options stay in effect; only the
            // canceled flag is reset.
            if (intent != null)
            if (intent.hasExtra(EXTRA_DOWNLOAD_TASKS)){
                downloadSettings
                    .setWiFiOnly(intent.getBooleanExtra(EXTRA_SET_WIFI_ONLY, true))
                    .setLaunchActivityClassName(intent.getStringExtra(EXTRA_LAUNCH_ACTIVITY_CLASS))
                    .setNotificationIcon(intent.getIntExtra(EXTRA_NOTIFICATION_ICON, 0))
                    .setNotificationDownloadsCompletedMsg(intent.getIntExtra(EXTRA_NOTIFICATION_COMPLETED_MSG,0 ));
            }
            downloadSettings.save(context);
        }

        // got an Intent, now fetch from queue
        List<DownloadTask> listOfDownloadTasks = Tools.getListOfDownloadTasks(context);

        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().getName());

        try {
            wl.acquire();

            // Must be assigned before any status broadcast; fireExternalStatusUpdate returns early
            // while it is null, so the notification shown above sends none.
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
            // Wait for a suitable network (respecting the Wi-Fi only setting)
            if(!waitForSuitableNetwork()){
                // If the wait ended by cancellation, every task not yet Finished or Failed becomes
                // Failed and is saved; if it ended by the 30-minute limit, the tasks keep their
                // states for a later run.
                if (downloadSettings.isCanceled()){
                    for(DownloadTask dt : listOfDownloadTasks)
                        if (dt.state != DownloadTask.eDownloadStates.Finished && dt.state != DownloadTask.eDownloadStates.Failed)
                            dt.state = DownloadTask.eDownloadStates.Failed;
                   Tools.saveDownloadTasks(context,listOfDownloadTasks);
                }
                // The all-finished broadcast is sent even on this early exit, but no completed
                // alert is shown; waitForSuitableNetwork has already left the foreground state.
                fireAllDownloadsFinishedListener();
                return;
            }

            // Query the content length of all files (if content-length is not provided in first instance)
            long bytesLoadedAll=0;
            long bytesTotalAll=0;
            // Becomes indeterminateDownload when any task size is unknown, which switches the
            // notification from byte progress to a file count.
            eNotificationType nType = eNotificationType.progress;
            boolean bFileSizeQueried =false;
            boolean bQueryFileSizeUnknown =false;
            for(int i=0;i<listOfDownloadTasks.size();i++) {
                DownloadTask downloadTask = listOfDownloadTasks.get(i);
                // Passes the zero-based index, so the first task gets the general title and later
                // ones the numbered querying title.
                showNotification(eNotificationType.queryingFileSize,0,0,i,listOfDownloadTasks.size(),"",0,0);
                // Only tasks with bytesTotal of 0 are queried; a server without a Content-Length
                // gives -1, which sets the unknown flag on the next line.
                if (queryMissingFileLength(downloadTask)) bFileSizeQueried=true;
                if (downloadTask.bytesTotal<0) bQueryFileSizeUnknown=true;
                // The flag never clears, so sums stop at the first unknown size: totals 100, -1,
                // 200 leave bytesTotalAll at 100, and the notification then shows file counts
                // instead.
                if (!bQueryFileSizeUnknown) {
                    bytesLoadedAll += downloadTask.bytesLoaded;
                    bytesTotalAll += downloadTask.bytesTotal;
                }
            }
            // The list is saved only when a query stored a new length.
            if (bFileSizeQueried)
                Tools.saveDownloadTasks(context,listOfDownloadTasks);
            if (bQueryFileSizeUnknown) nType=eNotificationType.indeterminateDownload;

            for (int i=0 ;i<listOfDownloadTasks.size();i++){
                DownloadTask downloadTask = listOfDownloadTasks.get(i);

                // Cancel if the foreground service runtime is no longer allowed
                if (oT.Device.trackForegroundServiceRuntime(clsDevice.ForegroundServiceTypes.DataSync,true)!=true)
                    downloadSettings.setCanceled(true);

                // if downloads were canceled, mark the remaining tasks as failed
                if (downloadSettings.isCanceled()) {
                    // After a cancel, every remaining task is marked Failed whatever its state;
                    // these changes are saved after the loop.
                    downloadTask.state = DownloadTask.eDownloadStates.Failed;
                    continue;
                }
                // Finished and Failed tasks are skipped without a save or a per-file broadcast.
                if (downloadTask.state != DownloadTask.eDownloadStates.Pending && downloadTask.state != DownloadTask.eDownloadStates.InProgress)
                    continue;

                // Stays true only when an IOException happens without network, so the do-while
                // retries the same task, waiting for network at the top.
                boolean bNeedsDownload = true;
                // Stays -1 in the log message when the failure happens before a response arrives.
                int responseCode = -1;

               do {
                   try {
                       // wait for network connectivity
                       if (!waitForSuitableNetwork()) {
                           downloadTask.state = DownloadTask.eDownloadStates.Failed;
                           downloadSettings.setCanceled(true);
                           break;
                       }

                       downloadTask.state = DownloadTask.eDownloadStates.InProgress;
                       // One-based file number; the per-file byte counts are 0 until the first 1
                       // MiB is read.
                       showNotification(nType, bytesLoadedAll, bytesTotalAll, i+1, listOfDownloadTasks.size(), downloadTask.sDisplayName, 0, 0);

                       // create URL object for this task
                       URL urlRequest = new URL(downloadTask.sUrl);
                       HttpURLConnection urlConnection = (HttpURLConnection) urlRequest.openConnection();
                       urlConnection.setRequestProperty("User-Agent", oT.USER_AGENT);
                       // The defaults are kept when the connection already has a non-zero timeout.
                       if (urlConnection.getConnectTimeout() == 0) urlConnection.setConnectTimeout(NETWORK_TIMEOUT);
                       if (urlConnection.getReadTimeout() == 0) urlConnection.setReadTimeout(NETWORK_TIMEOUT);
                       File privateFileName = new File(downloadTask.sDestination);
                       // Resuming: with 4,194,304 bytes on disk and a 10 MiB total, the request
                       // carries "bytes=4194304-"; when the total is unknown or 0 the completeness
                       // check is skipped and a range is always requested.
                       if (privateFileName.exists()) {
                           downloadTask.bytesLoaded = privateFileName.length();
                           if (downloadTask.bytesTotal > 0 && downloadTask.bytesLoaded >= downloadTask.bytesTotal) {
                               // file is already complete
                               downloadTask.state = DownloadTask.eDownloadStates.Finished;
                               // Leaves the do-while at once; the task is still saved and reported
                               // below.
                               break;
                           }
                           // Request only the missing part of the file.
                           // Identity encoding keeps the server from compressing the content, so the content length stays valid.
                           urlConnection.setRequestProperty("Range", "bytes=" + downloadTask.bytesLoaded + "-");
                           urlConnection.setRequestProperty("Accept-Encoding", "identity");
                       } else {
                           downloadTask.bytesLoaded = 0;
                           if (privateFileName.getParentFile() != null)
                               privateFileName.getParentFile().mkdirs();
                           // An empty file is created so a later retry takes the resume branch
                           // even when nothing was written yet.
                           privateFileName.createNewFile();
                       }

                       urlConnection.connect();
                       responseCode = urlConnection.getResponseCode();
                       // A 200 instead of 206 means the server ignored Range; the counted bytes
                       // are taken back out of the overall progress and the task restarts at zero,
                       // so the file below is opened without append and truncated.
                       if (downloadTask.bytesLoaded > 0 && responseCode == HttpURLConnection.HTTP_OK) {
                           bytesLoadedAll -= downloadTask.bytesLoaded;
                           downloadTask.bytesLoaded = 0;
                       }

                       // Reads go through a 256 KiB AsyncBufferedInputStream while the loop copies
                       // with a buffer of the same size.
                       InputStream inputStream = new AsyncBufferedInputStream(urlConnection.getInputStream(), 256 * 1024);
                       // The file is opened in append mode only when resuming. A server that
                       // ignores Range and answers 200 with the full body restarts the file
                       // from zero instead.
                       FileOutputStream fileOutputStream = new FileOutputStream(privateFileName, downloadTask.bytesLoaded > 0);

                       int read;
                       int updateCounter = 0;
                       // Reset every 10 MiB, so this int count stays small for files of any size.
                       int newTaskReadBytes = 0; // Reset any 10 MB
                       byte[] buffer = new byte[256 * 1024];
                       while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
                           fileOutputStream.write(buffer, 0, read);
                           downloadTask.bytesLoaded += read;
                           updateCounter += read;
                           newTaskReadBytes += read;
                           bytesLoadedAll += read;
                           // Every 10 MB, check that a suitable network is still available
                           if (newTaskReadBytes >= (10 * 1024*1024)) {
                               // A failed wait fails this task and cancels the run, ending the
                               // read loop.
                               if (!waitForSuitableNetwork()) {
                                   downloadTask.state = DownloadTask.eDownloadStates.Failed;
                                   downloadSettings.setCanceled(true);
                                   break;
                               }
                               newTaskReadBytes=0;
                           }

                           // Roughly one notification per MiB read; showNotification throttles
                           // further to at most one update per 250 ms.
                           if (updateCounter >= 1024 * 1024) {
                               showNotification(nType, bytesLoadedAll, bytesTotalAll, i + 1, listOfDownloadTasks.size(), downloadTask.sDisplayName, downloadTask.bytesLoaded, downloadTask.bytesTotal);
                               updateCounter = 0;
                           }
                           // The cancel flag is checked after every buffer, so a cancel stops the
                           // download within one read.
                           if (downloadSettings.isCanceled()) {
                               downloadTask.state = DownloadTask.eDownloadStates.Failed;
                               break;
                           }
                       }

                       // Reached after end of stream or a break; the task counts as Finished
                       // unless marked Failed, without a comparison against bytesTotal.
                       fileOutputStream.flush();
                       fileOutputStream.close();
                       if (downloadTask.state != DownloadTask.eDownloadStates.Failed)
                           downloadTask.state = DownloadTask.eDownloadStates.Finished;
                       // A completed pass, failed or not, is not retried.
                       bNeedsDownload = false;
                       inputStream.close();
                       urlConnection.disconnect();
                   } catch (IOException e) {
                       // With a suitable network the error is permanent and the task fails;
                       // without one, bNeedsDownload stays true and the next pass waits for
                       // network and resumes from the file's length.
                       if (oT.Device.isNetworkAvailable(context, downloadSettings.isWiFiOnly())) {
                           downloadTask.state = DownloadTask.eDownloadStates.Failed;
                           oT.Logging.log(Log.DEBUG, "Download Service. Http response: " + responseCode +". Error: "+ e.getMessage());
                           // The network is available, so the error is not caused by missing connectivity: do not retry
                           bNeedsDownload = false;
                       }
                   } catch (Exception e) {
                       // Other exceptions, such as a malformed URL, fail the task without a retry.
                       downloadTask.state = DownloadTask.eDownloadStates.Failed;
                       e.printStackTrace();
                       bNeedsDownload = false;
                   }
               }while (bNeedsDownload);
               // Saved after each processed task so progress survives a restart; listeners then
               // get the task's reference.
               Tools.saveDownloadTasks(context, listOfDownloadTasks);
               fireFileFinishedListener(downloadTask);

            } // for each task

            // if program reach here, all downloads are finished, or cancelled,
            // notify the listener and update notification of the service
            if (downloadSettings.isCanceled()) {
                Tools.saveDownloadTasks(context, listOfDownloadTasks);
            }

            // Order matters: listeners learn of completion, the completed alert replaces progress
            // notification 10001, and only then is the foreground state removed.
            fireAllDownloadsFinishedListener();
            showFinishedNotification();
            stopForeground(STOP_FOREGROUND_REMOVE);
            oT.Device.trackForegroundServiceRuntime(clsDevice.ForegroundServiceTypes.DataSync,false);

        } finally {
            // Released on every path after acquire, including the early return.
            wl.release();
        }
    }

    // ====================================
    // Notification
    // ====================================


    private void showNotification(eNotificationType nType, long readTotal, long contentLengthTotal, int currentFile, int totalFiles, String displayName, long bytesRead, long bytesTotal) {
        // Builds or updates the ongoing notification for the given phase, calls startForeground on
        // the first call of a run and posts later ones through the NotificationManager, then
        // broadcasts the same status; speed stays 0 except in the progress phases.
        int speed=0;

        // Once foreground has started and a notification was posted, calls within 250 ms are
        // dropped without a broadcast; only waitingForNetwork is re-posted 250 ms later so the
        // wait state still shows.
        if (bCalledStartForeground)
            if (mLastNotificationUpdate != null)
                if (new Date().getTime() - mLastNotificationUpdate.getTime() < 250) {
                    // Throttle notification updates to one per 250 ms
                    if (nType== eNotificationType.waitingForNetwork){
                        // After 250 ms, the timespan check in the routine itself will be above and it will be executed
                        new Handler().postDelayed(()->{
                            showNotification(nType, readTotal, contentLengthTotal, currentFile, totalFiles, displayName, bytesRead, bytesTotal);
                        }, 250);
                    }
                    return;
                }

        // The builder and strings are created once per service instance and reused for every later
        // update.
        if (mNotificationBuilder == null) {
            sDownloadingGeneral = context.getString(R.string.download_manager_downloading_general);
            sDownloadingProgressWithSpeed = context.getString(R.string.download_manager_downloading_progress);
            sDownloadingFileWithSpeed = context.getString(R.string.download_manager_downloading_file);
            sQueryingFileSize = context.getString(R.string.download_manager_querying_size);
            sWaitingForWiFi = context.getString(R.string.download_manager_waiting_for_wifi);
            sWaitingForNetwork = context.getString(R.string.download_manager_waiting_for_network);

            mNotificationBuilder = new NotificationCompat.Builder(context, oT.Device.getDefaultNotificationChannelID());
            mNotificationBuilder.setContentTitle(sDownloadingGeneral)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);  // show the notification immediately

            // Launch the new activity when tapping the alert
            Intent notificationIntent = new Intent(context, DownloadStatusActivity.class);
            // Tapping the ongoing notification opens DownloadStatusActivity.
            PendingIntent pendingIntent = oT.getPendingIntent(context, notificationIntent);
            mNotificationBuilder.setContentIntent(pendingIntent);
        }

        switch (nType) {
            case queryingFileSize:
                // With a zero currentFile, as for the first task, the general title is shown
                // instead of the numbered one.
                if (totalFiles>0 && currentFile>0) {
                    String sTitle = sQueryingFileSize.replace("{current_file}", String.valueOf(currentFile)).replace("{total_files}", String.valueOf(totalFiles));
                    mNotificationBuilder.setProgress(totalFiles, currentFile, true)
                            .setContentTitle(sTitle);
                }else{
                    mNotificationBuilder.setProgress(0,0,true).setContentTitle(sDownloadingGeneral);
                }
                mNotificationBuilder.setContentText("").setSmallIcon(android.R.drawable.stat_sys_download);
                break;
            case waitingForNetwork:
                DownloadSettings downloadSettings = DownloadSettings.getInstance(context);
                // The wait state uses the icon from the settings instead of the system download
                // icon.
                mNotificationBuilder.setContentText("").setProgress(0,0,true).setSmallIcon(downloadSettings.getNotificationIcon(context));
                if (downloadSettings.isWiFiOnly())
                    mNotificationBuilder.setContentTitle(sWaitingForWiFi);
                else
                    mNotificationBuilder.setContentTitle(sWaitingForNetwork);
                break;
            case progress:
            case indeterminateDownload:
                boolean bShowSubFileProgress = (nType== eNotificationType.progress);
                long timeSpan;
                String sDownload;
                if (bShowSubFileProgress) {
                    // Both values are divided by 1000 so large files fit the int progress range: a
                    // 3,000,000,000-byte total becomes a maximum of 3,000,000.
                    mNotificationBuilder.setProgress((int) Math.round(contentLengthTotal / 1000d), (int) Math.round(readTotal / 1000d), false);
                    sDownload = sDownloadingProgressWithSpeed;
                    String sCurrent = oT.Conversion.formatDataSizeBytes(readTotal);
                    String sTotal = oT.Conversion.formatDataSizeBytes(contentLengthTotal);
                    sDownload = sDownload.replace("{progress}", sCurrent + " / " + sTotal);
                } else {
                    // In indeterminate mode the bar shows files done, such as 2 of 5, because the
                    // byte total is unknown.
                    mNotificationBuilder.setProgress(totalFiles, currentFile, false);
                    sDownload = sDownloadingFileWithSpeed;
                    String sCurrent = String.valueOf(currentFile);
                    String sTotal = String.valueOf(totalFiles);
                    sDownload = sDownload.replace("{current_file}", sCurrent).replace("{total_files}", sTotal);
                }

                // Bytes since the last progress notification divided by milliseconds since the
                // last posted notification, times 1000: 1,048,576 bytes over 500 ms gives
                // 2,097,152 bytes per second.
                timeSpan = (new Date().getTime() - mLastNotificationUpdate.getTime());
                long bytes_update = readTotal - previousProgress;
                speed = (int) Math.round((bytes_update / (double) timeSpan) * 1000d);
                String sSpeed = oT.Conversion.formatDataSizeBytes(speed) + "/s";
                sDownload = sDownload.replace("{speed}", sSpeed);
                previousProgress = readTotal;

                mNotificationBuilder.setContentTitle(sDownload)
                        .setContentText(displayName)
                        .setSmallIcon(android.R.drawable.stat_sys_download);
                break;
        }

        // The first call of a run uses startForeground with id 10001 and leaves
        // mLastNotificationUpdate untouched, so the next call is not throttled.
        if (!bCalledStartForeground) {
            startForeground(10001,mNotificationBuilder.build());
            bCalledStartForeground = true;
        }
        else {
            if (mNotifyMgr==null) mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.notify(10001, mNotificationBuilder.build());
            mLastNotificationUpdate = new Date();
        }
        // Every notification that is shown is also broadcast; throttled calls send nothing.
        fireExternalStatusUpdate(nType, speed, readTotal, contentLengthTotal, currentFile, totalFiles, displayName, bytesRead, bytesTotal);
    }

    /**
     * The completed alert uses id 10002, so it stays visible when progress notification 10001 is
     * cancelled at the end.
     */
    private void showFinishedNotification(){
        if (mNotifyMgr == null) mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Show an explicit "downloads completed" alert after everything finished
        DownloadSettings downloadSettings = DownloadSettings.getInstance(context);
        // Shown only when the run was not canceled and a completed-message resource id other than
        // 0 was given.
        if (!downloadSettings.isCanceled() && downloadSettings.getNotificationDownloadsCompletedMsg()!=0) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, oT.Device.getDefaultNotificationChannelID());
            notificationBuilder
                    .setSmallIcon(downloadSettings.getNotificationIcon(context))
                    .setContentTitle(context.getString(R.string.download_manager_finished_downloads))
                    .setProgress(0, 0, false)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOnlyAlertOnce(true)
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
            String sFinishedMsg;
            // If the resource lookup throws, the alert shows an empty text.
            try{
                sFinishedMsg = context.getString(downloadSettings.getNotificationDownloadsCompletedMsg());
            }catch (Exception e){
                sFinishedMsg="";
            }
            notificationBuilder.setContentText(sFinishedMsg);

            // Launch the new activity when tapping the alert
            if (!downloadSettings.getLaunchActivityClassName().isEmpty()) {
                final Intent notificationIntent = new Intent();
                notificationIntent.setClassName(context, downloadSettings.getLaunchActivityClassName());
                final PendingIntent pendingIntent = oT.getPendingIntent(context, notificationIntent);
                notificationBuilder.setContentIntent(pendingIntent);
            }
            mNotifyMgr.notify(10002, notificationBuilder.build());
        }
        // The ongoing progress notification is removed whether or not the completed alert was
        // shown.
        mNotifyMgr.cancel(10001);
    }


    private void fireFileFinishedListener(DownloadTask downloadTask) {
        Intent intent = new Intent(BROADCAST_FILE_FINISHED);
        // The task's reference lets receivers match the broadcast to their own task.
        intent.putExtra(EXTRA_DOWNLOAD_REFERENCE, downloadTask.reference);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void fireAllDownloadsFinishedListener() {
        Intent intent = new Intent(BROADCAST_ALL_FINISHED);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void fireExternalStatusUpdate(eNotificationType nType, int speed, long readTotal, long contentLengthTotal, int currentFile, int totalFiles, String displayName, long bytesRead, long bytesTotal){
        // return when the broadcast manager is not yet initialized
        if (mLocalBroadcastManager == null) return;

        // While waiting for network, report the last known progress
        if (nType != eNotificationType.waitingForNetwork){
            // Only non-waiting states update the cache, so a wait never overwrites the last real
            // progress.
            statusCache_progress = readTotal;
            statusCache_progressTotal = contentLengthTotal;
            statusCache_fileNumber = currentFile;
            statusCache_filesTotal = totalFiles;
            statusCache_fileName = displayName;
        }else{
            // While waiting, the cached overall values replace the zeros the wait notification
            // passes; the per-file byte counts are still sent as given.
            readTotal = statusCache_progress;
            contentLengthTotal = statusCache_progressTotal;
            currentFile = statusCache_fileNumber;
            totalFiles = statusCache_filesTotal;
            displayName = statusCache_fileName;
        }
        Intent intent = new Intent(BROADCAST_STATUS_UPDATE);
        // Sent as the enum ordinal, so receivers must map the number back with the same constant
        // order.
        intent.putExtra(EXTRA_STATUS_TYPE, nType.ordinal());
        intent.putExtra(EXTRA_STATUS_SPEED, speed);
        intent.putExtra(EXTRA_STATUS_PROGRESS, readTotal);
        intent.putExtra(EXTRA_STATUS_PROGRESS_TOTAL, contentLengthTotal);
        intent.putExtra(EXTRA_STATUS_FILE_NUMBER, currentFile);
        intent.putExtra(EXTRA_STATUS_FILES_TOTAL, totalFiles);
        intent.putExtra(EXTRA_STATUS_FILE_NAME, displayName);
        intent.putExtra(EXTRA_STATUS_FILE_PROGRESS, bytesRead);
        intent.putExtra(EXTRA_STATUS_FILE_PROGRESS_TOTAL, bytesTotal);

        mLocalBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Polls every 250 ms; returns true as soon as a network allowed by the Wi-Fi only setting is
     * available, and false on cancel, on exhausted runtime or after 30 minutes.
     */
    private boolean waitForSuitableNetwork() {
        DownloadSettings downloadSettings = DownloadSettings.getInstance(context);
        long timeStart = new Date().getTime();
        while (true){
            if (oT.Device.isNetworkAvailable(context, downloadSettings.isWiFiOnly())) return true;
            // Exhausted foreground runtime is turned into a cancel, which ends the wait on the
            // next line.
            if (oT.Device.trackForegroundServiceRuntime(clsDevice.ForegroundServiceTypes.DataSync,true)!=true)
                downloadSettings.setCanceled(true);
            if (downloadSettings.isCanceled()) break;
            if (new Date().getTime() - timeStart > MAX_WAIT_FOR_NETWORK) break;
            try {
                // Exceptions from the notification or the sleep are ignored and polling continues.
                showNotification(eNotificationType.waitingForNetwork, 0, 0, 0, 0, "", 0, 0);
                Thread.sleep(250);
            } catch (Exception e) {
            }
        }
        // On false the foreground state and the runtime tracking end here, so callers treat false
        // as the end of the run.
        stopForeground(STOP_FOREGROUND_REMOVE);
        oT.Device.trackForegroundServiceRuntime(clsDevice.ForegroundServiceTypes.DataSync,false);
        return false;
    }

    private boolean queryMissingFileLength(DownloadTask task) {
        // Only a total of exactly 0 triggers a query; known sizes and the -1 unknown marker are
        // left as they are.
        if (task.bytesTotal != 0) return false;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(task.sUrl).openConnection();
            // Identity encoding makes the reported length match the raw bytes the download loop
            // writes.
            con.setRequestProperty("Accept-Encoding", "identity"); // see code in download thread
            con.setRequestProperty("User-Agent", oT.USER_AGENT);
            if (con.getConnectTimeout()==0) con.setConnectTimeout(NETWORK_TIMEOUT);
            if (con.getReadTimeout()==0) con.setReadTimeout(NETWORK_TIMEOUT);
            con.connect();
            // Gives -1 when the server sends no Content-Length, which marks the size as unknown.
            task.bytesTotal = con.getContentLengthLong();
            con.disconnect();
            return true;
        } catch (Exception e) {
            // On failure the total goes back to 0, so the next run queries again; only a
            // successful connection returns true.
            task.bytesTotal = 0;
        }
        return false;
    }
}

/*
 * Stores download tasks as a JSON list in an app file, and the references of finished tasks
 * already reported in a second file. Reads and writes of the task file share one static lock.
 * firePendingListenersForFinishedDownloads reads both files and passes finished, not yet reported
 * tasks to the listener. It then deletes both files once no task is pending or in progress, and
 * otherwise saves the updated reference list.
 */
package co.melvetro.ot.downloadmanager;

import android.content.Context;
import android.util.Log;

import co.melvetro.ot.oT;

import java.util.ArrayList;
import java.util.List;

class Tools {

    /**
     * This lock guards only the task status file, not the reported-references file.
     */
    private final static Object DownloadTasksLock = new Object();


    static List<DownloadTask> getListOfDownloadTasks(Context context)
    {
            synchronized (DownloadTasksLock) {
                return oT.Json.getListFromFile(context, "oT/DownloadManager/download_status.json", DownloadTask.class);
            }
    }

    static void saveDownloadTasks(Context context, List<DownloadTask> downloadTasks){
            synchronized (DownloadTasksLock) {
                oT.Json.toJsonFile(context, "oT/DownloadManager/download_status.json", downloadTasks);
            }
    }


    /**
     * Read, append and save happen under a single hold of the lock, so concurrent additions cannot
     * overwrite each other; the nested synchronized calls re-enter the same monitor.
     */
    static void addNewDownloadTasks(Context context, List<DownloadTask> newTasks){
        synchronized (DownloadTasksLock) {
            List<DownloadTask> downloadTasks = getListOfDownloadTasks(context);
            downloadTasks.addAll(newTasks);
            saveDownloadTasks(context,downloadTasks);
        }
    }

    /**
     * Rereads the whole file on each call and returns the first task with a matching reference, or
     * null.
     */
    public static DownloadTask getDownloadTask(Context context, long reference) {
        List<DownloadTask> tasks = getListOfDownloadTasks(context);
        for(DownloadTask task : tasks)
            if(task.reference == reference ){
                return task;
            }
        return null;
    }

    public static List<Long> getListOfFinishedDownloadReferences(Context context) {
        return oT.Json.getListFromFile(context, "oT/DownloadManager/download_references_reported.json", Long.class);
    }

    public static void saveListOfFinishedDownloadReferences(Context context, List<Long> references){
            oT.Json.toJsonFile(context, "oT/DownloadManager/download_references_reported.json", references);
    }

    /**
     * Reports each finished task once, and runs the cleanup after the last task is done.
     */
    public static void firePendingListenersForFinishedDownloads(Context context, OnDownloadReceivedListener listener) {

        List<DownloadTask> downloadTasks = getListOfDownloadTasks(context);
        if (!downloadTasks.isEmpty()) {
            List<Long> finishedDownloadReference = Tools.getListOfFinishedDownloadReferences(context);

            List<DownloadTask> downloadTasksReportable = new ArrayList<>();
            int downloadTasksNotFinished = 0;

            for (DownloadTask task : downloadTasks) {
                // Finished here means any state other than InProgress and Pending, so failed or
                // canceled tasks are reported too.
                if (task.state != DownloadTask.eDownloadStates.InProgress && task.state != DownloadTask.eDownloadStates.Pending) {
                    if (!finishedDownloadReference.contains(task.reference)) {
                        downloadTasksReportable.add(task);
                        // Adding the reference at once also stops a duplicate task entry from
                        // being reported twice in the same pass.
                        finishedDownloadReference.add(task.reference);
                    }
                } else {
                    downloadTasksNotFinished++;
                }
            }

            try {
                // The listener is called even when the reportable list is empty.
                listener.onDownloadReceived(context, downloadTasksReportable);
            } catch (Exception ex) {
                oT.Logging.log(Log.WARN, "Download Manager. Error on firing onDownloadReceivedListener for pending listeners.");
                oT.Logging.recordException(ex);
            }

            // Example: task A is finished and task B is in progress, so A is reported and the list
            // with A is saved. On a later call after B finishes, only B is reported, the count is
            // 0, and the files are removed.
            if (downloadTasksNotFinished == 0) {
                oT.IO.deleteFile(context, "oT/DownloadManager/download_references_reported.json");
                oT.IO.deleteFile(context, "oT/DownloadManager/download_status.json");
                oT.DownloadManager.dismissNotification(context);
                // This runs after the files are deleted and the notification is dismissed. Unlike
                // onDownloadReceived, it is not wrapped in a try.
                listener.onAllDownloadsFinished(context, DownloadSettings.getInstance(context).isCanceled());
            } else
                Tools.saveListOfFinishedDownloadReferences(context, finishedDownloadReference);
        }
    }
}

package co.melvetro.ot.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import co.melvetro.ot.oT;

import java.util.Collections;
import java.util.List;

/**
 * Relays service broadcasts to one listener, delivering each finished download reference at most
 * once.
 */
class DownloadReceiver extends BroadcastReceiver {
    @NonNull private final OnDownloadReceivedListener onDownloadReceivedListener;

    public DownloadReceiver(@NonNull OnDownloadReceivedListener onDownloadReceivedListener) {
        this.onDownloadReceivedListener = onDownloadReceivedListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) return;

        switch (intent.getAction()) {
            //A single file finished the download. The extra in the intent will hold the download reference ID.
            case "file_finished":
                //get the download reference id from the intent, and get the task for that reference. If null or already received, discard and exit.
                List<Long> completedDownloads = Tools.getListOfFinishedDownloadReferences(context);//References of downloads already received, so they
                // aren't received more than once
                long reference = intent.getLongExtra("download_reference", -1);

                // A negative value means the extra was missing, since -1 is the default.
                if (reference < 0 || completedDownloads.contains(reference)) return;

                DownloadTask task = Tools.getDownloadTask(context, reference);

                if (task == null) return;

                try {
                    // The listener receives a one-element list here, whereas the pending path may
                    // pass several tasks.
                    onDownloadReceivedListener.onDownloadReceived(context, Collections.singletonList(task));
                } catch (Exception e) {//An exception in the listener must not keep the download from being saved as completed.
                    oT.Logging.log(Log.WARN, "Download Manager. Error on firing onDownloadReceivedListener.");
                    oT.Logging.recordException(e);
                }

                // Saved after the listener call so this reference is not delivered twice, even if
                // the listener throws.
                completedDownloads.add(reference);
                Tools.saveListOfFinishedDownloadReferences(context, completedDownloads);
                break;
            case "all_downloads_finished":
                // Covers any finished downloads whose single broadcasts were missed.
                Tools.firePendingListenersForFinishedDownloads(context, onDownloadReceivedListener);
                break;
        }
    }
}

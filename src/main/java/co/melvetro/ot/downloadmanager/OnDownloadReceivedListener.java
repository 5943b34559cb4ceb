package co.melvetro.ot.downloadmanager;

import android.content.Context;

import java.util.List;

/**
 * Receives finished downloads; may be called for the same task only once, as delivered references
 * are recorded.
 */
public interface OnDownloadReceivedListener {
    /**
     * Listener for downloaded resources
     *
     * @param context The context
     * @param tasks   list of downloaded task
     */
    void onDownloadReceived(Context context, List<DownloadTask> tasks);

    /**
     * @param context        The context
     * @param bDownloadError Tells if there was an error on the downloads or not.
     */
    void onAllDownloadsFinished(Context context, boolean bDownloadError);
}

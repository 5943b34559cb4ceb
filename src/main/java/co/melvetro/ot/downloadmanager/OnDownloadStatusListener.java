package co.melvetro.ot.downloadmanager;

/**
 * Receives progress from the download service; sizes and counts are zero or less when unknown.
 */
public interface OnDownloadStatusListener {
    /**
     * Updates you on the current status of our downloads.
     *
     * @param speedInBytesPerSecond Overall download speed
     * @param overallBytesLoaded    The number of bytes downloaded of all the resources to download
     * @param overallBytesTotal     The number of overall bytes from all the files to download
     * @param iCurrentFile          The number of the file being downloaded
     * @param iTotalFiles           The number of total files to download
     * @param currentFile           The name of the current file being downloaded
     * @param taskBytesLoaded       The number of bytes downloaded of the current file
     * @param taskBytesTotal        The number of bytes of the current file
     */
    void onStatusUpdate(DownloadService.eNotificationType notificationType, int speedInBytesPerSecond, long overallBytesLoaded, long overallBytesTotal, int iCurrentFile, int iTotalFiles, String currentFile, long taskBytesLoaded, long taskBytesTotal);

    /**
     * Called when all downloads have finished.
     */
    void onAllDownloadsFinished();
}

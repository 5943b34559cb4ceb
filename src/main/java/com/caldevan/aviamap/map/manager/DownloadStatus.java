/*
 * Keeps one shared, process-wide record of download state: the current phase, a pending result
 * message, a cache-clear request, an auto-restart counter, a user-cancel flag and an AIP
 * verification bypass flag. The record is rebuilt from the JSON in settings/download_status.json
 * the first time getInstance is called, and every later call gets that same object. Setters change
 * only memory and return the instance, so calls can be chained before a final save(context) writes
 * all fields back. If save is not called, changes are lost when the process ends.
 */
package com.caldevan.aviamap.map.manager;

import android.content.Context;

import co.melvetro.ot.oT;

public class DownloadStatus {
    /**
     * Null until the first getInstance call; after that, every caller shares this object.
     */
    private static DownloadStatus downloadStatus;
    /**
     * Changes only through increment or set; nothing in this class resets it.
     */
    private int autoRestartedDownloadsCounter = 0;
    private boolean bUserCanceled = false;
    private boolean bypassVerificationForAIP = false;
    private eStatus status = eStatus.Idle;
    private eShowMessage showMessage = eShowMessage.None;
    private eClearCache clearCache = eClearCache.None;
    private DownloadStatus() {}
    public enum eStatus { Idle, InProgress, UpdateMapSources, UpdateMapSourcesPending }
    public enum eShowMessage {None, ShowSuccess, ShowFailed, ShowCanceled}
    public enum eClearCache { None, UserInitiated, AfterDownloadsFinished, Silent }


    /**
     * Locks on the class, not the instance, so two threads racing on the first call cannot create
     * separate instances.
     */
    public static synchronized DownloadStatus getInstance(Context context) {
        if (downloadStatus == null) {
            // Restore the persisted state, falling back to defaults if nothing was saved
            downloadStatus = oT.getGson().fromJson(oT.IO.readAllText(context, "settings/download_status.json"), DownloadStatus.class);
            // Covers the case where reading the file yields null, so callers never get null.
            if (downloadStatus == null) downloadStatus = new DownloadStatus();
        }
        return downloadStatus;
    }

    public synchronized int getAutoRestartedDownloadsCounter() {
        return autoRestartedDownloadsCounter;
    }

    public synchronized eClearCache getClearCache() {
        return clearCache;
    }

    public synchronized eShowMessage getShowMessage() {
        return showMessage;
    }

    public synchronized eStatus getStatus() {
        return status;
    }

    public synchronized DownloadStatus incrementAutoRestartedDownloadsCounter() {
        autoRestartedDownloadsCounter++;
        return this;
    }

    public synchronized boolean isBypassVerificationForAIP() {
        return bypassVerificationForAIP;
    }

    public synchronized boolean isUserCanceled() {
        return bUserCanceled;
    }

    /**
     * Serializes every field with Gson and replaces the file's contents; the next process restores
     * from it in getInstance.
     */
    public synchronized void save(Context context){
        oT.IO.writeAllText(context, "settings/download_status.json",oT.getGson().toJson(this));
    }

    public synchronized DownloadStatus setAutoRestartedDownloadsCounter(int autoRestartedDownloadsCounter) {
        this.autoRestartedDownloadsCounter = autoRestartedDownloadsCounter;
        return this;
    }

    public synchronized DownloadStatus setBypassVerificationForAIP(boolean bypassVerificationForAIP) {
        this.bypassVerificationForAIP = bypassVerificationForAIP;
        return this;

    }

    public synchronized DownloadStatus setClearCache(eClearCache clearCache) {
        this.clearCache = clearCache;
        return this;
    }

    public synchronized DownloadStatus setShowMessage(eShowMessage showMessage) {
        this.showMessage = showMessage;
        return this;
    }

    public synchronized DownloadStatus setStatus(eStatus status) {
        this.status = status;
        return this;
    }

    public synchronized DownloadStatus setUserCanceled(boolean bUserCanceled) {
        this.bUserCanceled = bUserCanceled;
        return this;

    }
}

/*
 * Holds download settings in one cached instance shared by the whole process. The instance is read
 * lazily from a JSON file and written back only when save is called. Setters return the instance,
 * so callers chain them and finish with save, as DownloadManager does. Without save, a change
 * lives only in memory until the next write. Every accessor locks the instance, so the service and
 * UI threads see consistent values.
 */
package co.melvetro.ot.downloadmanager;

import android.content.Context;

import co.melvetro.ot.oT;

class DownloadSettings {
    private static DownloadSettings instance;
    /**
     * These defaults apply when no settings file exists or it fails to load: not canceled, and
     * WiFi only.
     */
    private boolean bCanceled = false, bWiFiOnly = true;
    private String sLaunchActivityClassName = "";
    private int iNotificationIcon = 0, iNotificationDownloadsCompletedMsg = 0;

    private DownloadSettings() {
        //private default constructor
    }

    public static synchronized DownloadSettings getInstance(Context context) {
        if (instance == null) {
            // Any read or parse failure is ignored; the null check below then supplies a fresh
            // default instance.
            try {
                instance = oT.Json.fromJsonFile(context, "oT/DownloadManager/download_service_settings_cache.json", DownloadSettings.class);
            } catch (Exception ignore) {
            }

            if (instance == null) instance = new DownloadSettings();
        }

        return instance;
    }

    public synchronized void save(Context context) {
        oT.Json.toJsonFile(context, "oT/DownloadManager/download_service_settings_cache.json", this);
    }

    public synchronized boolean isCanceled() {
        return bCanceled;
    }

    public synchronized DownloadSettings setCanceled(boolean canceled) {
        bCanceled = canceled;
        return this;
    }

    public synchronized boolean isWiFiOnly() {
        return bWiFiOnly;
    }

    public synchronized DownloadSettings setWiFiOnly(boolean wiFiOnly) {
        bWiFiOnly = wiFiOnly;
        return this;
    }

    public synchronized String getLaunchActivityClassName() {
        return sLaunchActivityClassName;
    }

    public synchronized DownloadSettings setLaunchActivityClassName(String launchActivityClassName) {
        sLaunchActivityClassName = launchActivityClassName;
        return this;
    }

    /**
     * Returns the stored icon only if the resources resolve it as a drawable. A zero id, an
     * unknown id or a resource of another type, such as a string, falls back to the system
     * download icon.
     */
    public int getNotificationIcon(Context context) {
        synchronized (this) {
            try {
                //Fall back to the system download icon if the stored resource is not a valid drawable.
                String iconTypeName = context.getResources().getResourceTypeName(iNotificationIcon);

                if (!iconTypeName.equals("drawable")) {
                    return android.R.drawable.stat_sys_download;
                }
                return iNotificationIcon;
            } catch (Exception e) {
                return android.R.drawable.stat_sys_download;
            }
        }
    }

    public synchronized DownloadSettings setNotificationIcon(int notificationIcon) {
        iNotificationIcon = notificationIcon;
        return this;
    }

    public synchronized int getNotificationDownloadsCompletedMsg() {
        return iNotificationDownloadsCompletedMsg;
    }

    public synchronized DownloadSettings setNotificationDownloadsCompletedMsg(int notificationDownloadsCompletedMsg) {
        iNotificationDownloadsCompletedMsg = notificationDownloadsCompletedMsg;
        return this;
    }
}

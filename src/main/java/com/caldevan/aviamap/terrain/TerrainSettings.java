/*
 * Holds terrain overlay and cache settings as a lazily loaded singleton backed by a JSON settings
 * file. Each setter changes its field under the instance lock and returns early when nothing
 * changes; otherwise it posts a delayed file write, except for altitude changes in auto mode. The
 * visibility, auto-altitude and altitude setters then notify listeners outside the lock, and a
 * hash over the selected altitude changes whenever that value does.
 */
package com.caldevan.aviamap.terrain;

import android.content.Context;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.DelayedSingleExecution;
import co.melvetro.ot.threading.clsThreading;
import co.melvetro.ot.utilities.ListenerAware;

import java.util.Objects;

public class TerrainSettings extends ListenerAware<TerrainSettings.OnTerrainSettingsListener>
{
    private volatile boolean navigationCachePopulated=false;
    private volatile boolean overlayCachePopulated=false;

    private volatile boolean overlayVisible=false;
    private volatile boolean autoAltitude=true;
    private volatile double selectedAltitude=0;

    private volatile boolean cacheUploaded=false;
    private volatile int cacheUploadRetries=0;

    private static volatile TerrainSettings instance;

    private TerrainSettings(){}

    //Get the singleton instance, loading it from the settings file on first use.
    public static TerrainSettings getInstance(Context context)
    {
        // Double-checked locking: the volatile field lets callers skip the lock once the instance
        // exists.
        if (instance != null) return instance;
        synchronized (TerrainSettings.class)
        {
            if (instance == null)
            {
                // Values read from the file replace the defaults; when loading gives null,
                // defaults are used, and the hash is then computed from the resulting altitude.
                instance= oT.Json.fromJsonFile(context, "settings/terrainSettings.json", TerrainSettings.class);
                if (instance == null)
                {
                    instance=new TerrainSettings();
                }
                instance.updateUserVisibleSettingsHash();
            }
        }
        return instance;
    }

    /**
     * A hashcode that changes when user visible settings change, so we can signal and invalidate
     * caches and re-render the map as needed.
     */
    private transient volatile int userVisibleSettingsHash=0;

    public int getUserVisibleSettingsHashcode() {return userVisibleSettingsHash;}
    /**
     * Only selectedAltitude feeds the hash, so visibility and cache flags never change it.
     */
    private synchronized void updateUserVisibleSettingsHash() {
        userVisibleSettingsHash=Objects.hash(selectedAltitude);
    }

    // Persist after changes as a delayed single file I/O task.
    private transient final DelayedSingleExecution<Context> save = new DelayedSingleExecution<>(clsThreading.TaskType.FileIO, context -> {
        // Locks the instance while writing so the file sees fields consistent with any setter
        // running at the same time.
        synchronized (TerrainSettings.this){oT.Json.toJsonFile(context, "settings/terrainSettings.json", TerrainSettings.this);}
    });

    public boolean isNavigationCachePopulated() {return navigationCachePopulated;}
    public synchronized void setNavigationCachePopulated(Context context,boolean populated) { if(navigationCachePopulated==populated)return;navigationCachePopulated=populated;save.post(context);}

    public boolean isOverlayCachePopulated() {return overlayCachePopulated;}
    public synchronized void setOverlayCachePopulated(Context context,boolean populated) { if(overlayCachePopulated==populated)return;overlayCachePopulated=populated;save.post(context);}

    public boolean isCacheUploaded() {return cacheUploaded;}
    /**
     * Any call while retries are above zero writes and resets the count. Example: uploaded true
     * with 2 retries, then setCacheUploaded(true) sets retries to 0 and saves; the same call with
     * 0 retries does nothing.
     */
    public synchronized void setCacheUploaded(Context context,boolean uploaded) { if(cacheUploaded==uploaded && cacheUploadRetries==0)return;cacheUploaded=uploaded;cacheUploadRetries=0;save.post(context);}

    public int getCacheUploadRetries(){return cacheUploadRetries;}
    public synchronized void increaseCacheUploadRetries(Context context){cacheUploadRetries++;save.post(context);}

    public boolean isOverlayVisible() {return overlayVisible;}
    /**
     * Listeners fire after the lock is released, so listener code runs without holding the
     * settings lock.
     */
    public void setOverlayVisible(Context context,boolean visible) { synchronized (this){if(overlayVisible==visible)return;overlayVisible=visible;save.post(context);} fireListeners(l->l.onOverlayVisibilityChanged(visible));}

    public boolean isAutoAltitude() {return autoAltitude;}
    public void setAutoAltitude(Context context,boolean auto) {synchronized (this){if(autoAltitude==auto)return;autoAltitude=auto;save.post(context);} fireListeners(l->l.onAutoAltitudeChanged(auto));}

    public double getSelectedAltitude() {return selectedAltitude;}
    public void setSelectedAltitude(Context context,double selected) {
        synchronized (this){
            if(selectedAltitude==selected)return;

            // Negative altitudes are stored as 0.
            selectedAltitude=Math.max(0,selected);
            // Saved only when the altitude is chosen manually; in auto mode the value changes
            // without a file write, while the hash and listeners still update.
            if(!autoAltitude)save.post(context);
            updateUserVisibleSettingsHash();
        }

        fireListeners(l->l.onSelectedAltitudeChanged(selected));
    }

    public interface OnTerrainSettingsListener{
        void onOverlayVisibilityChanged(boolean visible);
        void onAutoAltitudeChanged(boolean auto);
        void onSelectedAltitudeChanged(double newAltitude);
    }
}

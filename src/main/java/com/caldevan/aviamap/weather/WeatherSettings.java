/*
 * Holds the user's weather overlay choices (overlay visibility, provider, time, parameter, surface
 * and downloaded map tile ids) as one process-wide instance that is loaded lazily from a JSON
 * file. Each persisted setter updates its field under the instance lock and posts a delayed save,
 * then notifies listeners outside the lock. Setters cascade: a provider change re-validates the
 * parameter, and a parameter change re-validates the surface. Normally only the last setter in the
 * chain that changes something fires onSettingsChanged, so listeners get one notification per
 * cascade. The selected time is session state: it changes the hash but never triggers a save.
 */
package com.caldevan.aviamap.weather;

import android.content.Context;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.DelayedSingleExecution;
import co.melvetro.ot.threading.clsThreading;
import co.melvetro.ot.utilities.ListenerAware;

import com.caldevan.aviamap.util.Data;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

public class WeatherSettings extends ListenerAware<WeatherSettings.OnWeatherSettingsListener> {
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully built instance
     * published by another thread.
     */
    private static volatile WeatherSettings instance = null;
    private volatile boolean overlayVisible = false;
    private WeatherManager.DataProvider selectedDataProvider = WeatherManager.DataProvider.NOAA;
    /**
     * Marked transient, so a serializer that honours the modifier leaves the selected time out of
     * the saved file.
     */
    private transient Date selectedTime = null;
    private WeatherManager.Parameter selectedParameter= WeatherManager.Parameter.Precipitation;
    private WeatherManager.Surface selectedSurface= WeatherManager.Surface.SingleSurface;
    private Collection<String> downloadedForMapTileIds = Collections.emptyList();

    /**
     * Cached by updateHash after each change to provider, time, parameter or surface; hashCode
     * just returns it.
     */
    private transient volatile int hash = 0;
    /**
     * Each persisted setter posts this with a Context for file I/O; the writer is the only place
     * the settings are written to disk.
     */
    private final transient DelayedSingleExecution<Context> save = new DelayedSingleExecution<>(clsThreading.TaskType.FileIO, context ->
    {
        // Locks the instance so the JSON snapshot is not taken in the middle of a synchronized
        // setter.
        synchronized (WeatherSettings.this) {
            oT.Json.toJsonFile(context, "weather/weatherSettings.json", this);
        }
    });


    private WeatherSettings()
    {

    }

    public static WeatherSettings getInstance(Context context)
    {
        // Double-checked locking: the fast path skips the lock once the instance exists, and the
        // second check inside stops two threads from both loading the file.
        if (instance != null)
            return instance;
        synchronized (WeatherSettings.class)
        {
            if (instance != null)
                return instance;

            // If the file cannot be read into settings (the null branch), a default instance is
            // created with NOAA, Precipitation and SingleSurface.
            var weatherSettings = oT.Json.fromJsonFile(context, "weather/weatherSettings.json", WeatherSettings.class);
            if (weatherSettings==null)
                weatherSettings=new WeatherSettings();

            weatherSettings.setSelectedDataProvider(context, weatherSettings.selectedDataProvider); //This will force selecting a provider that exists
            // Called explicitly because the transient cached hash is not restored from the file.
            weatherSettings.updateHash();
            instance = weatherSettings;
        }
        return instance;
    }


    public interface OnWeatherSettingsListener {
        void onSettingsChanged();
        void onDataChanged();
        void onSelectedTimeChanged(Date selectedTime);
        void onOverlayVisibilityChanged(boolean overlayVisible);
    }

    /**
     * Compares the same fields as updateHash plus overlayVisible, under the instance lock.
     */
    @Override
    public synchronized boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WeatherSettings)) return false;
        WeatherSettings that = (WeatherSettings) o;
        return overlayVisible == that.overlayVisible && selectedDataProvider  == that.selectedDataProvider  && Objects.equals(selectedTime, that.selectedTime) && selectedParameter  == that.selectedParameter  && selectedSurface  == that.selectedSurface ;
    }
    @Override
    public int hashCode() {
        return hash;
    }
    /**
     * Synchronized so the four fields are read as one consistent set.
     */
    private synchronized void updateHash() {
        hash =  Objects.hash(selectedDataProvider, selectedTime, selectedParameter, selectedSurface);
    }


    /**
     * Lets data loaders tell views that data for the current selection has changed, without
     * changing any setting.
     */
    public void fireDataChangedListener() {fireListeners(OnWeatherSettingsListener::onDataChanged);}


    public synchronized Collection<String> getDownloadedForMapTileIds() {
        return downloadedForMapTileIds;
    }
    public synchronized void setDownloadedForMapTileIds(Context context, Collection<String> downloadedForMapTileIds) {
        this.downloadedForMapTileIds = downloadedForMapTileIds;
        // Only stores and persists the collection; no listener is told.
        save.post(context);
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }
    /**
     * Returns early when nothing changes, so a repeated call neither saves nor notifies.
     */
    public void setOverlayVisible(Context context, boolean overlayVisible) {
        synchronized (this) {
            if (this.overlayVisible == overlayVisible)
                return;
            this.overlayVisible = overlayVisible;
            save.post(context);
        }
        // Listeners run outside the lock and receive the value passed in.
        fireListeners(listener -> listener.onOverlayVisibilityChanged(overlayVisible));
    }
    public synchronized WeatherManager.DataProvider getSelectedDataProvider() {
        return selectedDataProvider;
    }
    /**
     * The provider is first mapped to one that exists, and that validated value is what gets
     * compared and stored.
     */
    public void setSelectedDataProvider(Context context, WeatherManager.DataProvider selectedDataProvider) {
        selectedDataProvider = Data.Weather.verifyDataProvider(context, selectedDataProvider);
        synchronized (this) {
            if (selectedDataProvider.equals(this.selectedDataProvider))
                return;
            this.selectedDataProvider = selectedDataProvider;
            save.post(context);
            updateHash();
        }
        // The current parameter may not be offered by the new provider; if it is replaced,
        // setSelectedParameter continues the cascade and fires the notification itself.
        var parameter = WeatherManager.verifyParameter(selectedDataProvider, selectedParameter);
        if (parameter!=selectedParameter)
            setSelectedParameter(context, parameter);
        else
            fireListeners(OnWeatherSettingsListener::onSettingsChanged);
    }
    public synchronized Date getSelectedTime() {
        return selectedTime;
    }
    /**
     * Not persisted, unlike the other setters; it only updates the hash and notifies.
     */
    public void setSelectedTime(Date selectedTime) {
        synchronized (this) {
            // Null-safe equality: two nulls or equal dates count as unchanged and return without
            // notifying.
            if (selectedTime != null && selectedTime.equals(this.selectedTime) || selectedTime == null && this.selectedTime == null)
                return;
            this.selectedTime = selectedTime;
            updateHash();
        }
        fireListeners(listener -> listener.onSelectedTimeChanged(selectedTime));
    }
    public synchronized WeatherManager.Parameter getSelectedParameter() {
        return selectedParameter;
    }
    /**
     * The argument must not be null, because equals is called on it.
     */
    public void setSelectedParameter(Context context, WeatherManager.Parameter selectedParameter) {
        synchronized (this) {
            if (selectedParameter.equals(this.selectedParameter))
                return;
            this.selectedParameter = selectedParameter;
            save.post(context);
            updateHash();
        }
        // Checks the current surface against the new provider and parameter pair; a replacement is
        // applied through setSelectedSurface, which sends the single onSettingsChanged.
        var surface = WeatherManager.verifySurface(selectedDataProvider, selectedParameter, selectedSurface);
        if (surface!=selectedSurface)
            setSelectedSurface(context, surface);
        else
            fireListeners(OnWeatherSettingsListener::onSettingsChanged);
    }
    public synchronized WeatherManager.Surface getSelectedSurface() {
        return selectedSurface;
    }
    /**
     * The end of the cascade, so it always fires onSettingsChanged after a real change.
     */
    public void setSelectedSurface(Context context, WeatherManager.Surface selectedSurface) {
        synchronized (this) {
            if (selectedSurface.equals(this.selectedSurface))
                return;
            this.selectedSurface = selectedSurface;
            save.post(context);
            updateHash();
        }
        fireListeners(OnWeatherSettingsListener::onSettingsChanged);
    }
}

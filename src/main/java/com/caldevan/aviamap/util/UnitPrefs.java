/*
 * Holds the user's chosen display units and coordinate format, read from default shared
 * preferences, behind a lazily created process-wide instance. Values are read once, when built or
 * when reload is called, so changed preferences show up only after reload. reload and all getters
 * lock the same instance monitor, so a getter waits for a running reload to finish.
 */
package com.caldevan.aviamap.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.melvetro.ot.geospatial.GeoEnum;
import co.melvetro.ot.oT;

public class UnitPrefs
{
    private String unitDistance;
    private String unitHeightAndAltitude;
    private String unitDimensions;
    private String unitSpeedAircraft;
    private String unitSpeedAircraftVertical;
    private String unitSpeedWind;
    private String unitPrecipitation;
    private String unitFuel;
    private String unitMass;
    private String unitTemperature;
    private GeoEnum.eCoordsFormats coordsFormat;
    private boolean alwaysShowSeconds;

    /**
     * Volatile so that the lock-free read in getInstance sees a fully constructed object.
     */
    private static volatile UnitPrefs instance = null;

    /**
     * Uses double-checked locking. The volatile field is read once into a local for the fast path,
     * and the null test is repeated under the class lock so only one instance is created. The
     * context given on the first call is the one used for the initial read; later contexts are
     * ignored.
     */
    public static UnitPrefs getInstance(Context context)
    {
        UnitPrefs localInstance = instance;
        if (localInstance != null)
            return localInstance;

        synchronized (UnitPrefs.class) {
            if (instance == null) {
                instance = new UnitPrefs(context);
            }
            return instance;
        }
    }

    /**
     * Public, so callers can build separate instances that are not shared through getInstance.
     */
    public UnitPrefs(Context context)
    {
        reload(context);
    }
    
    /**
     * Each missing preference falls back to its hard-coded default, for example "NM" for distance
     * and "ft" for height.
     */
    public synchronized void reload(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        alwaysShowSeconds = prefs.getBoolean("pref_ETE_ShowSeconds", false);
        unitDistance = prefs.getString("pref_Distance", "NM");
        unitHeightAndAltitude = prefs.getString("pref_HeightAndAltitude", "ft");
        unitDimensions = prefs.getString("pref_Dimensions", "m");
        unitSpeedAircraft = prefs.getString("pref_Speed_Aircraft", "kt");
        unitSpeedAircraftVertical = prefs.getString("pref_Speed_Aircraft_Vertical", "ft/min");
        unitSpeedWind = prefs.getString("pref_Speed_Wind", "kt");
        unitPrecipitation = prefs.getString("pref_Precipitation", "l/h");
        unitFuel = prefs.getString("pref_Fuel", "l");
        unitMass = prefs.getString("pref_Mass", "kg");
        unitTemperature = prefs.getString("pref_Temperatur", "\u00b0C");
        coordsFormat = oT.Geo.getDefaultCoordsFormat(context);
    }

    public synchronized boolean isAlwaysShowSeconds() {
        return alwaysShowSeconds;
    }

    public synchronized String getUnitDistance() {
        return unitDistance;
    }

    public synchronized String getUnitHeightAndAltitude() {
        return unitHeightAndAltitude;
    }

    public synchronized String getUnitDimensions() {
        return unitDimensions;
    }

    public synchronized String getUnitSpeedAircraft() {
        return unitSpeedAircraft;
    }

    public synchronized String getUnitSpeedAircraftVertical() {
        return unitSpeedAircraftVertical;
    }

    public synchronized String getUnitSpeedWind() {
        return unitSpeedWind;
    }

    public synchronized String getUnitPrecipitation() {
        return unitPrecipitation;
    }

    public synchronized String getUnitFuel() {
        return unitFuel;
    }

    public synchronized String getUnitMass() {
        return unitMass;
    }

    public synchronized String getUnitTemperature() {
        return unitTemperature;
    }

    public synchronized GeoEnum.eCoordsFormats getCoordsFormat() {
        return coordsFormat;
    }
}

/*
 * Holds one process-wide set of map filters built from shared preferences: the airspace, airfield,
 * navaid and reporting-point filters, ground-resolution thresholds, the auto-hide filter and a
 * traffic-pattern switch. getInstance builds the set lazily from the first context it receives.
 * reInit later rebuilds each filter from current preferences, swaps in only those that changed and
 * tells the caller whether a redraw is needed.
 */
package com.caldevan.aviamap.map.filter;

import android.content.Context;
import android.preference.PreferenceManager;

public class FilterAIP {
    /**
     * volatile makes the fully built instance visible to threads that read it outside the lock in
     * getInstance.
     */
    private static volatile FilterAIP instance;
    public FilterAirspaces airspacesFilter;
    public FilterAirfields airfieldsFilter;
    public FilterNavaids navaidsFilter;
    public FilterReportingPoints reportingPointsFilter;
    public GNDResolutions gndResolutions;
    public AutoHideFilter autoHideFilter;
    public boolean bTrafficPatternsEnabled;

    /**
     * Once the instance exists, later contexts are ignored. The lock is taken only while instance
     * is still null, and the second null check stops two racing threads from building two
     * instances.
     */
    public static FilterAIP getInstance(Context context) {
        // Double checked locking
        if (instance != null) {
            return instance;
        }

        synchronized (FilterAIP.class) {
            if (instance == null) {
                instance = new FilterAIP(context);
            }
            return instance;
        }
    }

    // private constructor
    private FilterAIP(Context context) {
        // AutoHideFilter's constructor only reads preferences, so building it here does not
        // re-enter getInstance.
        airspacesFilter = new FilterAirspaces(context);
        airfieldsFilter = new FilterAirfields(context);
        navaidsFilter = new FilterNavaids(context);
        reportingPointsFilter = new FilterReportingPoints(context);
        // Threshold ground resolutions for auto-hiding some waypoints
        gndResolutions = new GNDResolutions(context);
        autoHideFilter = new AutoHideFilter(context);
        bTrafficPatternsEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_FilterAirfields_TrafficPatterns", true);
    }

    /**
     * Returns false without building anything when getInstance has not run yet. It shares the
     * FilterAIP.class lock with the slow path of getInstance. gndResolutions is not rebuilt here.
     */
    public synchronized static boolean reInit(Context context)
    {
        if (instance == null) return false;

        boolean bNeedToRedraw = false;

        FilterAirspaces filterAirspaces = new FilterAirspaces(context);
        // Each filter's equals decides whether it is replaced, so an unchanged filter keeps its
        // existing object.
        if (!instance.airspacesFilter.equals(filterAirspaces))
        {
            instance.airspacesFilter = filterAirspaces;
            bNeedToRedraw = true;
        }
        FilterAirfields filterAirfields = new FilterAirfields(context);
        if (!instance.airfieldsFilter.equals(filterAirfields))
        {
            instance.airfieldsFilter = filterAirfields;
            bNeedToRedraw = true;
        }
        FilterNavaids filterNavaids = new FilterNavaids(context);
        if (!instance.navaidsFilter.equals(filterNavaids))
        {
            instance.navaidsFilter = filterNavaids;
            bNeedToRedraw = true;
        }
        FilterReportingPoints filterReportingPoints = new FilterReportingPoints(context);
        if (!instance.reportingPointsFilter.equals(filterReportingPoints))
        {
            instance.reportingPointsFilter = filterReportingPoints;
            bNeedToRedraw = true;
        }
        AutoHideFilter autoHideFilterOther = new AutoHideFilter(context);
        if (!instance.autoHideFilter.equals(autoHideFilterOther))
        {
            instance.autoHideFilter = autoHideFilterOther;
            bNeedToRedraw = true;
        }
        boolean bTrafficPatternsEnabledOther = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_FilterAirfields_TrafficPatterns", true);
        if (instance.bTrafficPatternsEnabled != bTrafficPatternsEnabledOther) {
            instance.bTrafficPatternsEnabled = bTrafficPatternsEnabledOther;
            bNeedToRedraw = true;
        }

        // True when at least one filter or the traffic-pattern switch changed.
        return bNeedToRedraw;
    }

}

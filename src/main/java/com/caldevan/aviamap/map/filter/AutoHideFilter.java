/*
 * Decides, for a map item at a given ground resolution, whether airfields, reporting points and
 * user waypoints stay visible under auto-hide. The constructor reads a master switch and eleven
 * category switches from default shared preferences once, all defaulting to true. The filter
 * methods return true when auto-hide is off or the item's category is not filtered. Otherwise they
 * return true only while the ground resolution is at or below one of the thresholds in
 * FilterAIP.getInstance(context).gndResolutions. The Projection overloads first turn the item's
 * latitude into a ground resolution.
 */
package com.caldevan.aviamap.map.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.melvetro.aip.Tools;
import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.airport.Runway;
import co.melvetro.aip.airport.RunwayTools;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.mapboxsdk.views.util.Projection;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.util.ArrayList;
import java.util.List;

public class AutoHideFilter {

    /**
     * Master switch. It is not final because the constructor clears it when every category switch
     * is off.
     */
    private boolean bEnabled;

    private final boolean bFilterPrivate;
    private final boolean bFilterClosed;
    private final boolean bFilterNoRwy;
    private final boolean bFilterUnpaved;
    private final boolean bFilterGlider;
    private final boolean bFilterUltralight;
    private final boolean bFilterBalloonport;
    private final boolean bFilterHeliport;
    private final boolean bFilterHeliClinic;
    private final boolean bFilterVRP;
    private final boolean bFilterUserWaypoints;
 
    public AutoHideFilter(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        bEnabled = prefs.getBoolean("pref_AutoHideWaypoints", true);

        bFilterPrivate = prefs.getBoolean("pref_AutoHideWaypoints_Private", true);
        bFilterClosed = prefs.getBoolean("pref_AutoHideWaypoints_Closed", true);
        bFilterNoRwy = prefs.getBoolean("pref_AutoHideWaypoints_NoRWY", true);
        bFilterUnpaved = prefs.getBoolean("pref_AutoHideWaypoints_Unpaved", true);
        bFilterGlider = prefs.getBoolean("pref_AutoHideWaypoints_Glider", true);
        bFilterUltralight = prefs.getBoolean("pref_AutoHideWaypoints_Ultralight", true);
        bFilterBalloonport = prefs.getBoolean("pref_AutoHideWaypoints_Balloonports", true);
        bFilterHeliport = prefs.getBoolean("pref_AutoHideWaypoints_Heliports", true);
        bFilterHeliClinic = prefs.getBoolean("pref_AutoHideWaypoints_HeliClinic", true);
        bFilterVRP = prefs.getBoolean("pref_AutoHideWaypoints_VRP", true);
        bFilterUserWaypoints = prefs.getBoolean("pref_AutoHideWaypoints_UserWaypoints", true);
        
        // With no category selected there is nothing to hide, so the master switch is forced off.
        // isEnabled, equals and isDefault all see the forced value.
        if (!(bFilterPrivate || bFilterClosed || bFilterNoRwy || bFilterUnpaved || bFilterGlider || bFilterUltralight || bFilterBalloonport || bFilterHeliport || bFilterHeliClinic || bFilterVRP || bFilterUserWaypoints)) bEnabled = false;

    }

    public boolean isEnabled()
    {
        return bEnabled;
    }

    /**
     * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
     * static type is AutoHideFilter, as in FilterAIP.reInit. A null argument throws
     * NullPointerException.
     */
    public boolean equals(AutoHideFilter otherAutoHideWaypoints)
    {
        return bEnabled == otherAutoHideWaypoints.bEnabled &&
                bFilterPrivate == otherAutoHideWaypoints.bFilterPrivate &&
                bFilterClosed == otherAutoHideWaypoints.bFilterClosed &&
                bFilterNoRwy == otherAutoHideWaypoints.bFilterNoRwy &&
                bFilterUnpaved == otherAutoHideWaypoints.bFilterUnpaved &&
                bFilterGlider == otherAutoHideWaypoints.bFilterGlider &&
                bFilterUltralight == otherAutoHideWaypoints.bFilterUltralight &&
                bFilterBalloonport == otherAutoHideWaypoints.bFilterBalloonport &&
                bFilterHeliport == otherAutoHideWaypoints.bFilterHeliport &&
                bFilterHeliClinic == otherAutoHideWaypoints.bFilterHeliClinic &&
                bFilterVRP == otherAutoHideWaypoints.bFilterVRP &&
                bFilterUserWaypoints == otherAutoHideWaypoints.bFilterUserWaypoints;
    }

    /**
     * True only when the master switch and every category switch are on, which matches the
     * preference defaults.
     */
    public boolean isDefault()
    {
        return bEnabled &&
                bFilterPrivate &&
                bFilterClosed &&
                bFilterNoRwy &&
                bFilterUnpaved &&
                bFilterGlider &&
                bFilterUltralight &&
                bFilterBalloonport &&
                bFilterHeliport &&
                bFilterHeliClinic &&
                bFilterVRP &&
                bFilterUserWaypoints;
    }

    /**
     * Lists the titles of the switched-off categories in fixed field order, formatted by
     * Tools.ListOfFilterTypes2String. It ignores the master switch.
     */
    public String getDisabledCategories(Context context)
    {
        List<String> categories = new ArrayList<>();
        if (!bFilterPrivate) categories.add(context.getString(R.string.prefTitle_FilterAirfields_Private));
        if (!bFilterClosed) categories.add(context.getString(R.string.prefTitle_FilterAirfields_ClosedAirfields));
        if (!bFilterNoRwy) categories.add(context.getString(R.string.prefTitle_AutoHideWaypoints_NoRwy));
        if (!bFilterUnpaved) categories.add(context.getString(R.string.prefTitle_AutoHideWaypoints_Unpaved));
        if (!bFilterGlider) categories.add(context.getString(R.string.prefTitle_FilterAirfields_GliderAirfields));
        if (!bFilterUltralight) categories.add(context.getString(R.string.prefTitle_FilterAirfields_UltralightAirfields));
        if (!bFilterBalloonport) categories.add(context.getString(R.string.prefTitle_FilterAirfields_Balloonports));
        if (!bFilterHeliport) categories.add(context.getString(R.string.prefTitle_FilterAirfields_Heliports));
        if (!bFilterHeliClinic) categories.add(context.getString(R.string.prefTitle_FilterAirfields_HeliClinic));
        if (!bFilterVRP) categories.add(context.getString(R.string.prefTitle_FilterNavaids_VRP));
        if (!bFilterUserWaypoints) categories.add(context.getString(R.string.prefTitle_AutoHideWaypoints_UserWaypoints));
        return Tools.ListOfFilterTypes2String(context, categories);
    }

    /**
     * Military airfields are always shown. After that, non-public airfields and all helicopter
     * types are resolved first, then seaplanes, then closed or runway-less fields, then
     * ultralight, balloon and glider fields, and finally unpaved minor fields. The first group
     * that matches decides, and later rules are not consulted.
     */
    public boolean filterAirfieldByGndRes(Context context, Airport airport, double gnd_resolution)
    {
        if (!isEnabled()) return true;
        if (airport.type == Airport.AirportTypes.military) return true;

        FilterAIP filters = FilterAIP.getInstance(context);

        //Non-public airfields and heliports are handled separately
        if (airport.map.usage != Airport.UsageTypes.Public || airport.type == Airport.AirportTypes.heliport || airport.type == Airport.AirportTypes.heli_military || airport.type == Airport.AirportTypes.heli_clinic)
        {
            // Heli clinics use the Panhandle threshold, and public heliports and public military
            // heliports use Scandinavia. Every other non-public airfield, including a non-public
            // heliport, uses Canada under the private switch. A switched-off category falls
            // through to true.
            if (airport.type == Airport.AirportTypes.heli_clinic)
                return !bFilterHeliClinic || gnd_resolution <= filters.gndResolutions.Panhandle;
            else if (airport.map.usage == Airport.UsageTypes.Public) {
                if (bFilterHeliport)
                    return gnd_resolution <= filters.gndResolutions.Scandinavia;
            } else {
                if (bFilterPrivate)
                    return gnd_resolution <= filters.gndResolutions.Canada;
            }
            return true;
        }
        else if (airport.type == Airport.AirportTypes.seaplane)
            return true;

        // Only the surface of the longest runway is used by the runway-based rules below.
        Runway.RunwayTypes longestRunwayType = airport.map.getLongestRunway().surface;

        boolean bActionTaken = false;

        // Closed is checked before no-runway, so a closed field without a runway follows only the
        // closed switch. If that switch is off, the field is shown without any further checks.
        if (airport.type == Airport.AirportTypes.closed) {
            if (!bFilterClosed) return true;
            bActionTaken = true;
        } else if (longestRunwayType == Runway.RunwayTypes.NoRunway) {
            if (!bFilterNoRwy) return true;
            bActionTaken = true;
        }

        if (bActionTaken)
            return gnd_resolution <= filters.gndResolutions.Scandinavia;

        // For an ultralight, balloon or glider field whose switch is on, the threshold depends on
        // paving: unpaved uses Scandinavia and paved uses Panhandle.
        if (airport.type == Airport.AirportTypes.ultralight) {
            if (!bFilterUltralight) return true;
            bActionTaken = true;
        }
        else if (airport.type == Airport.AirportTypes.balloonport) {
            if (!bFilterBalloonport) return true;
            bActionTaken = true;
        }
        else if (airport.type == Airport.AirportTypes.glider) {
            if (!bFilterGlider) return true;
            bActionTaken = true;
        }

        // Example: a paved glider field with its switch on is shown only while gnd_resolution <=
        // Panhandle. Any other type reaches the last rule, which applies Panhandle only to unpaved
        // fields that have an empty ICAO code or are small_airport, and only when the unpaved
        // switch is on.
        boolean bPaved = RunwayTools.isPaved(longestRunwayType);
        if (bActionTaken)
        {
            if (!bPaved)
                return gnd_resolution <= filters.gndResolutions.Scandinavia;
            else
                return gnd_resolution <= filters.gndResolutions.Panhandle;
        }
        else if (!bPaved && (airport.icao.isEmpty() || airport.type == Airport.AirportTypes.small_airport) && bFilterUnpaved)
            return gnd_resolution <= filters.gndResolutions.Panhandle;

        return true;
    }

    /**
     * Ground resolution varies with latitude, so it is computed at the airport's own latitude from
     * the current projection.
     */
    public boolean filterAirfieldByGndRes(Context context, Airport airport, Projection projection)
    {
        return filterAirfieldByGndRes(context, airport, projection.groundResolutionDp(context, airport.coords.lat()));
    }

    /**
     * Reporting points use the Scandinavia threshold when the VRP switch is on.
     */
    public boolean filterReportingPointByGndRes(Context context, double gnd_resolution)
    {
        if (!isEnabled()) return true;
        if (bFilterVRP) {
            FilterAIP filters = FilterAIP.getInstance(context);
            return gnd_resolution <= filters.gndResolutions.Scandinavia;
        }
        return true;
    }

    public boolean filterReportingPointByGndRes(Context context, ReportingPoint reportingPoint, Projection projection)
    {
        return filterReportingPointByGndRes(context, projection.groundResolutionDp(context, reportingPoint.coords.lat()));
    }

    /**
     * User waypoints use the Panhandle threshold when their switch is on.
     */
    public boolean filterUserWaypointByGndRes(Context context, double gnd_resolution)
    {
        if (!isEnabled()) return true;
        if (bFilterUserWaypoints)
        {
            FilterAIP filters = FilterAIP.getInstance(context);
            return gnd_resolution <= filters.gndResolutions.Panhandle;
        }
        return true;
    }

    /**
     * Uses the same latitude-based conversion as the airfield overload, taken at the waypoint's
     * latitude.
     */
    public boolean filterUserWaypointByGndRes(Context context, UserWaypoint userWaypoint, Projection projection)
    {
        return filterUserWaypointByGndRes(context, projection.groundResolutionDp(context, userWaypoint.lat()));
    }
}

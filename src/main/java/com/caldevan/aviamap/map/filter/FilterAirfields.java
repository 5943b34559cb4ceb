/*
 * Builds an airport filter from the app's default shared preferences, setting the inherited
 * airfield type flags, the private-usage flag and the runway mode once, in the constructor, so
 * later preference changes reach only a newly built instance.
 */
package com.caldevan.aviamap.map.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.melvetro.aip.airport.AirportFilter;

public class FilterAirfields extends AirportFilter {
    public FilterAirfields(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Every type flag and the private flag default to true when its key is absent, so on a
		// fresh install all of them are set.
		bType_Closed = sharedPref.getBoolean ("pref_FilterAirfields_ClosedAirfields",true);
        bType_Water = sharedPref.getBoolean ("pref_FilterAirfields_WaterAirports",true);
        bType_Glider = sharedPref.getBoolean ("pref_FilterAirfields_GliderAirfields",true);
        bType_Ultralight = sharedPref.getBoolean ("pref_FilterAirfields_UltralightAirfields",true);
        bType_Balloonport = sharedPref.getBoolean ("pref_FilterAirfields_Balloonports",true);
        bType_Heliport = sharedPref.getBoolean ("pref_FilterAirfields_Heliports",true);
        bType_HeliClinic = sharedPref.getBoolean ("pref_FilterAirfields_HeliClinic",true);
        bType_HeliMilitary = sharedPref.getBoolean ("pref_FilterAirfields_HeliMilitary",true);
        bUsage_ShowPrivate = sharedPref.getBoolean ("pref_FilterAirfields_Private",true);
        // The stored string picks the runway mode: "paved_only" gives paved and "with_info" gives
        // withInfo. Any other value, including the "all" default used for a missing key, falls
        // through to all.
        switch (sharedPref.getString ("pref_FilterAirfields_RunwayTypes","all")) {
            case "paved_only":
                eRunwayFilter = AirportFilter.RunwayFilterTypes.paved;
                break;
            case "with_info":
                eRunwayFilter = AirportFilter.RunwayFilterTypes.withInfo;
                break;
            default:
                eRunwayFilter = AirportFilter.RunwayFilterTypes.all;
        }
    }

}

/*
 * Fills an airspace filter from default shared preferences with four things: an optional lower
 * altitude bound, one flag per airspace class, the altitude unit and the label switch. All of them
 * are read once, when the filter is constructed.
 */
package com.caldevan.aviamap.map.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.melvetro.aip.PolygonDataType;
import co.melvetro.aip.airspace.AirspaceFilter;

import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.UnitPrefs;

public class FilterAirspaces extends AirspaceFilter {
    public FilterAirspaces(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The altitude switch defaults to false, so without it BottomLimit stays null. With it,
        // each construction builds a fresh HeightLimit.
        if (sharedPref.getBoolean("pref_FilterAirspaces_Altitude",false)) {
            BottomLimit=new PolygonDataType.HeightLimit();
            BottomLimit.reference = PolygonDataType.HeightLimitReference.MSL;
            BottomLimit.unit= PolygonDataType.HeightLimitUnit.FT;
            // Reference and unit are fixed to MSL and FT here. The number from
            // DataTools.getAirspacesFilterAltitude_FT is stored without any conversion, whatever
            // unit is chosen for display.
            BottomLimit.value = DataTools.getAirspacesFilterAltitude_FT(context);
        } else {
            BottomLimit = null;
        }
       	// Every class flag defaults to true when its key is missing. Each key is the class suffix
       	// appended to pref_FilterAirspaces_Class_.
       	bClass_A = sharedPref.getBoolean("pref_FilterAirspaces_Class_A", true);
        bClass_B = sharedPref.getBoolean("pref_FilterAirspaces_Class_B", true);
        bClass_C = sharedPref.getBoolean("pref_FilterAirspaces_Class_C", true);
        bClass_D = sharedPref.getBoolean("pref_FilterAirspaces_Class_D", true);
        bClass_E = sharedPref.getBoolean("pref_FilterAirspaces_Class_E", true);
        bClass_F = sharedPref.getBoolean("pref_FilterAirspaces_Class_F", true);
        bClass_G = sharedPref.getBoolean("pref_FilterAirspaces_Class_G", true);
        bClass_R = sharedPref.getBoolean("pref_FilterAirspaces_Class_R", true);
        bClass_Q = sharedPref.getBoolean("pref_FilterAirspaces_Class_Q", true);
        bClass_P = sharedPref.getBoolean("pref_FilterAirspaces_Class_P", true);
        bClass_GP = sharedPref.getBoolean("pref_FilterAirspaces_Class_GP", true);
        bClass_HP = sharedPref.getBoolean("pref_FilterAirspaces_Class_HP", true);
        bClass_W = sharedPref.getBoolean("pref_FilterAirspaces_Class_W", true);
        bClass_ATZ = sharedPref.getBoolean("pref_FilterAirspaces_Class_ATZ", true);
        bClass_CTR = sharedPref.getBoolean("pref_FilterAirspaces_Class_CTR", true);
        bClass_RMZ = sharedPref.getBoolean("pref_FilterAirspaces_Class_RMZ", true);
        bClass_TMZ = sharedPref.getBoolean("pref_FilterAirspaces_Class_TMZ", true);
        bClass_AWY = sharedPref.getBoolean("pref_FilterAirspaces_Class_AWY", true);
        bClass_FIR = sharedPref.getBoolean("pref_FilterAirspaces_Class_FIR", true);
        bClass_ADIZ = sharedPref.getBoolean("pref_FilterAirspaces_Class_ADIZ", true);
        bClass_NRA = sharedPref.getBoolean("pref_FilterAirspaces_Class_NRA", true);
        bClass_Unknown = sharedPref.getBoolean("pref_FilterAirspaces_Class_Unknown", true);
        // The unit comes from UnitPrefs rather than the shared preferences read above. The label
        // flag uses a key outside the FilterAirspaces prefix and also defaults to true.
        sAltitudeUnit = UnitPrefs.getInstance(context).getUnitHeightAndAltitude();
        bAirspaceLabels = sharedPref.getBoolean("pref_Airspaces_Labels", true);
    }

}

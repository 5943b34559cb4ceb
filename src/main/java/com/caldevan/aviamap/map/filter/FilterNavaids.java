/*
 * Sets the inherited type flags of a navaid filter from default shared preferences, one key per
 * navaid type, each true when unset. They are read once, in the constructor.
 */
package com.caldevan.aviamap.map.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.melvetro.aip.navaid.NavaidFilter;

public class FilterNavaids extends NavaidFilter {
    public FilterNavaids(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        bType_DME = sharedPref.getBoolean ("pref_FilterNavaids_Type_DME",true);
        bType_NDB = sharedPref.getBoolean ("pref_FilterNavaids_Type_NDB",true);
        bType_VOR = sharedPref.getBoolean ("pref_FilterNavaids_Type_VOR",true);
        // The combined types NDB_DME and VOR_DME, like TACAN and VORTAC, have their own keys,
        // independent of the single NDB, VOR and DME flags.
        bType_NDB_DME = sharedPref.getBoolean ("pref_FilterNavaids_Type_NDB_DME",true);
        bType_VOR_DME = sharedPref.getBoolean ("pref_FilterNavaids_Type_VOR_DME",true);
        bType_TACAN = sharedPref.getBoolean ("pref_FilterNavaids_Type_TACAN",true);
        bType_VORTAC = sharedPref.getBoolean ("pref_FilterNavaids_Type_VORTAC",true);
    }
}

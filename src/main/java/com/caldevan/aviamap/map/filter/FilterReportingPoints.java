/*
 * Sets the mandatory and optional flags of a reporting point filter from default shared
 * preferences, both true when unset.
 */
package com.caldevan.aviamap.map.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.melvetro.aip.reportingpoint.ReportingPointFilter;

public class FilterReportingPoints extends ReportingPointFilter {
    public FilterReportingPoints(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Both keys use the pref_FilterNavaids prefix rather than a reporting-point prefix.
        bMandatory = sharedPref.getBoolean ("pref_FilterNavaids_ReportingPoints",true);
        bOptional = sharedPref.getBoolean ("pref_FilterNavaids_ReportingPoints_Optional",true);
    }
}

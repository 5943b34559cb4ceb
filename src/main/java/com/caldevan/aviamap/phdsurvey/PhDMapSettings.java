/*
 * Holds one airspace, airfield, navaid and reporting-point map filter each, all built from the
 * given Context; the first three fields are typed by their library filter types, while reporting
 * points keep the app's own filter class.
 */
package com.caldevan.aviamap.phdsurvey;

import android.content.Context;

import co.melvetro.aip.airport.AirportFilter;
import co.melvetro.aip.airspace.AirspaceFilter;
import co.melvetro.aip.navaid.NavaidFilter;

import com.caldevan.aviamap.map.filter.FilterAirfields;
import com.caldevan.aviamap.map.filter.FilterAirspaces;
import com.caldevan.aviamap.map.filter.FilterNavaids;
import com.caldevan.aviamap.map.filter.FilterReportingPoints;

//Map filter settings
public class PhDMapSettings {
    public AirspaceFilter airspaces;
    public AirportFilter airports;
    public NavaidFilter navaids;
    public FilterReportingPoints reportingPoints;

    public PhDMapSettings(Context context) {
        this.airspaces = new FilterAirspaces(context);
        this.airports = new FilterAirfields(context);
        this.navaids = new FilterNavaids(context);
        this.reportingPoints = new FilterReportingPoints(context);
    }

}

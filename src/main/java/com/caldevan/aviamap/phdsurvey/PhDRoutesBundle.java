/*
 * Packs a list of routes with a fixed format version tag and the survey aircraft model fetched at
 * construction; the analysis activity serializes it to JSON as a participation's routes.
 */
package com.caldevan.aviamap.phdsurvey;

import android.content.Context;

import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.route.Route;

import java.util.List;

public class PhDRoutesBundle {
    public String version;
    public AircraftModel aircraftModel;
    public List<Route> routes;

    public PhDRoutesBundle(Context context, List<Route> routes) {
        version = "Avia Maps Route Bundle v2";
        aircraftModel = PhDSurvey.getSurveyAircraft(context);
        this.routes = routes;
    }
}

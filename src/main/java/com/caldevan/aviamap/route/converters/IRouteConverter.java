/*
 * Adds stream import, reported through a callback listener, to route export, and declares the
 * default point-matching search radius in metres.
 */
package com.caldevan.aviamap.route.converters;

import android.content.Context;

import com.caldevan.aviamap.route.Route;

import java.io.InputStream;

public interface IRouteConverter extends IRouteExporter{

    public double DEFAULT_SEARCH_RADIUS_M = 500d;

    public interface OnImportFinishedListener{
        public void onImportFinished(Route route);
    }
    /**
     * Imports the Route.
     */
    public void importRoute(Context c, InputStream isRoute, OnImportFinishedListener listener);
}

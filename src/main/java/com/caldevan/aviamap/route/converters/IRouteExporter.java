/*
 * Declares converting a route to text and naming its file extension.
 */
package com.caldevan.aviamap.route.converters;

import android.content.Context;

import com.caldevan.aviamap.route.Route;

public interface IRouteExporter {
    public String getFileEnding();
    public String export(Context c, Route route);
}

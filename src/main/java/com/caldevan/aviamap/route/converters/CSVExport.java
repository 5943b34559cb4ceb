/*
 * Builds a semicolon-separated table of a route: a title line, a header row, then one row per leg
 * with its name and coordinates. Between one waypoint and the next, each leg item adds a row
 * holding only distance and course. Each item after the first is preceded by a row for the climb
 * or descent point at the end of the previous item. Coordinates follow the user's coordinate
 * format preference.
 */
package com.caldevan.aviamap.route.converters;

import android.content.Context;

import co.melvetro.ot.geospatial.GeoEnum;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.route.ClimbWaypoint;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.UnitPrefs;

public class CSVExport implements IRouteExporter {
    @Override
    public String getFileEnding() {
        return ".csv";
    }

    @Override
    public String export(Context context, Route route) {
        // A route with fewer than two legs has no segment to list, so the result is an empty
        // string.
        if (route.getLegCount() < 2)
            return "";

        StringBuilder sb = new StringBuilder();

        sb.append("Route ").append(route.getName(context)).append('\n');
        sb.append("#; Waypoint Name; Latitude; Longitude; Leg [NM]; CRS [deg]\n");
        GeoEnum.eCoordsFormats format = UnitPrefs.getInstance(context).getCoordsFormat();

        for (int i = 0; i < route.getLegCount(); i++) {
            Leg leg = route.getLeg(i);
            sb.append(i + 1).append("; ");

            // Airports get their ICAO code, or their national ID when there is no ICAO code,
            // before the name; plain waypoints are numbered from listSameWaypointIndex, so index 0
            // shows as WP1.
            switch (leg.getType()) {
                case airport:
                    if (!leg.getAirport().icao.isEmpty())
                        sb.append(leg.getAirport().icao).append(" - ");
                    else if (!leg.getAirport().nationalID.isEmpty())
                        sb.append(leg.getAirport().nationalID).append(" - ");
                    sb.append(oT.encodeCSV(leg.getAirport().name));
                    break;
                case navaid:
                    sb.append(leg.getNavaid().getTypeString()).append(" ").append(leg.getNavaid().ident);
                    if (!leg.getNavaid().name.isEmpty())
                        sb.append(" - ").append(oT.encodeCSV(leg.getNavaid().name));
                    break;
                case waypoint:
                    sb.append("WP").append(leg.listSameWaypointIndex + 1);
                    break;
                default:
                    sb.append(oT.encodeCSV(leg.getName(context, true)));
                    break;
            }

            sb.append("; ").append(oT.Geo.formatLat(leg.getCoords().lat(), format)).append("; ").append(oT.Geo.formatLng(leg.getCoords().lng(), format)).append('\n');

            // The last leg gets no segment rows because nothing follows it.
            if (i < (route.getLegCount() - 1)) {
                for (int l = 0; l < leg.getLegItemCount(); l++) {
                    Leg.LegItem li = leg.getLegItemByIndex(l);

                    // For a leg with two items the order is: distance row for item 0, the
                    // climb/descent row at item 0's end coordinates, then the distance row for
                    // item 1, then the next waypoint row.
                    if (l > 0) {
                        Leg.LegItem prevLI = leg.getLegItemByIndex(l - 1);
                        sb.append("; ").append(oT.encodeCSV(Tools.getClimbDescentWPName(context, route, new ClimbWaypoint(route, i, l), false))).append("; ").append(oT.Geo.formatLat(prevLI.stateEnd.coords.lat(), format)).append("; ").append(oT.Geo.formatLng(prevLI.stateEnd.coords.lng(), format)).append('\n');
                    }

                    // The four leading separators leave number, name and both coordinates empty,
                    // so distance (metres shown as NM) and rounded true course fall under the last
                    // two header columns.
                    sb.append(";;;;").append(oT.Conversion.format(context, li.stateEnd.distance, "m", "NM", 0, false)).append("; ").append(Math.round(li.stateEnd.trueCourse)).append('\n');
                }
            }

        }

        return sb.toString();
    }
}

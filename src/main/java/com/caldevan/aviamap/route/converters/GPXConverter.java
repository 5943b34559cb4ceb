/*
 * Converts routes to and from GPX. Export writes metadata and one rte with an rtept per leg,
 * naming each point by the kind of leg. Import reads the first rte, or if there is none the first
 * trk, and turns its points into GPXWaypoint objects carrying name, desc and cmt. Tracks and
 * routes of more than 100 points are thinned out first. Each point then becomes a point found by
 * Data.aip.getPointByIdentBestFit or else a new user waypoint. The listener is called once at the
 * end of import, with null when no leg was built or an exception was thrown.
 */
package com.caldevan.aviamap.route.converters;

import android.content.Context;

import co.melvetro.aip.PointDataType;
import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.geometry.LineString;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class GPXConverter implements IRouteConverter {
    /**
     * Holds the coordinates plus the GPX name, desc and cmt texts of one point; ident stays
     * writable because unnamed points get a "WP n" name during import.
     */
    private static class GPXWaypoint extends Coordinates {
        public String ident;
        public final String description;
        public final String comment;

        public GPXWaypoint(Point c, String name, String desc, String cmt)  {
            super(c);
            ident = name;
            description = desc;
            comment = cmt;
        }
    }
    @Override
    public String getFileEnding() {
        return ".gpx";
    }

    @Override
    public String export(Context context, Route route) {
        if (route.getLegCount() < 2)
            return "";

        String name = oT.XML_Handling.encodeXML(route.getName(context));

        StringBuilder sb = new StringBuilder();
        // The time element holds the current UTC time in the form yyyy-MM-ddTHH:mm:ssZ.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<gpx version=\"1.1\" creator=\"Avia Maps\">")
                .append("<metadata><name>").append(name).append("</name>")
                .append("<desc>Route exported from Avia Maps on Android.</desc>")
                .append("<time>").append(oT.DateTime.getDateAsString(oT.DateTime.getUTCdatetimeAsDate(), new clsDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"))).append("</time>")
                .append("</metadata>")
                .append("<rte><name>").append(name).append("</name>")
                .append("<cmt>Created with Avia Maps.</cmt>");

        // Counts only legs that fall into the default case, so WP1, WP2 and so on stay consecutive
        // even with airports or navaids in between.
        int userWaypoints = 0;
        for (int i = 0; i < route.getLegCount(); i++) {
            Leg leg = route.getLeg(i);
            sb.append("<rtept lat=\"").append(leg.getCoords().lat()).append("\" lon=\"").append(leg.getCoords().lng()).append("\">");

            switch (leg.getType()) {
                case airport:
                    // The ident falls back from ICAO code to national ID to name; the name goes
                    // into cmt only when it is not already the ident.
                    String airportIdent = !leg.getAirport().icao.isEmpty() ? leg.getAirport().icao : !leg.getAirport().nationalID.isEmpty() ? leg.getAirport().nationalID : leg.getAirport().name;
                    sb.append("<name>").append(oT.XML_Handling.encodeXML(airportIdent)).append("</name>");
                    if (!airportIdent.equals(leg.getAirport().name))
                        sb.append("<cmt>").append(oT.XML_Handling.encodeXML(leg.getAirport().name)).append("</cmt>");
                    break;
                case navaid:
                    sb.append("<name>").append(leg.getNavaid().ident).append("</name>");
                    sb.append("<cmt>").append(leg.getNavaid().getTypeString());
                    if (!leg.getNavaid().name.isEmpty())
                        sb.append(" ").append(oT.XML_Handling.encodeXML(leg.getNavaid().name));
                    sb.append("</cmt>");
                    break;
                case reportingPoint:
                    sb.append("<name>").append(oT.XML_Handling.encodeXML(leg.getReportingPoint().ident)).append("</name>");
                    sb.append("<cmt>Reporting Point</cmt>");
                    break;
                case userWaypoint:
                    sb.append("<name>").append(oT.XML_Handling.encodeXML(leg.getUserWaypoint().getName())).append("</name>");
                    sb.append("<cmt>").append(oT.XML_Handling.encodeXML(leg.getUserWaypoint().getRemarks())).append("</cmt>");
                    break;
                default:
                    userWaypoints++;
                    sb.append("<name>WP").append(userWaypoints).append("</name>");
                    sb.append("<cmt>User Waypoint ").append(userWaypoints).append("</cmt>");
                    break;
            }

            sb.append("</rtept>");
        }

        sb.append("</rte>").append("</gpx>");
        return sb.toString();
    }

    @Override
    public void importRoute(Context context, InputStream isRoute, OnImportFinishedListener listener) {
        Route route = null;
        try {
                Element doc =  oT.XML_Handling.createElementFromString(oT.IO.convertStreamToString(isRoute));
                if (doc != null) {
                    //Check first for rtes
                    List<Element> elements = oT.XML_Handling.getDirectChildsByTag(doc, "rte");
                    // When there is no rte, the trk is read instead; the flag then switches
                    // reading to trkseg and trkpt elements and forces simplification.
                    boolean isFlightRadarRoute = false;
                    if (elements.isEmpty()) {
                        //If there are no rtes delivered, are there trks?
                        elements = oT.XML_Handling.getDirectChildsByTag(doc, "trk");
                        isFlightRadarRoute = true;
                    }

                    if (!elements.isEmpty()) {
                        Element routenElement = elements.get(0);
                        Route newRoute = new Route(context);

                        //Read just first rte/trk, we do not support multiple
                        String packageName = oT.XML_Handling.getTextFromFirstChild(routenElement, "name");
                        if (packageName.isEmpty()) {
                            //Try to get name from metadata
                            elements = oT.XML_Handling.getDirectChildsByTag(doc, "metadata");
                            if (elements != null && !elements.isEmpty()) {
                                packageName = oT.XML_Handling.getTextFromFirstChild(elements.get(0), "name");
                            }
                        }
                        // The name comes from the rte or trk, else from metadata, else
                        // "GPX-Route".
                        newRoute.setName(packageName.isEmpty() ? "GPX-Route" : packageName);

                        //Tracks keep their points in the first trkseg
                        if (isFlightRadarRoute) {
                            elements = oT.XML_Handling.getDirectChildsByTag(routenElement, "trkseg");
                            // Only the first track segment is read; if the track has none, get(0)
                            // throws, the catch below handles it, and the listener receives null.
                            routenElement = elements.get(0);
                        }
                        elements = oT.XML_Handling.getDirectChildsByTag(routenElement, isFlightRadarRoute ? "trkpt" : "rtept");
                        List<Point> points = new ArrayList<>(elements.size());
                        for (Element rtept : elements) {
                            double lat = oT.cDbl(rtept.getAttribute("lat"));
                            double lng = oT.cDbl(rtept.getAttribute("lon"));
                            GPXWaypoint gpxWaypoint = new GPXWaypoint(new Coordinates(lat, lng), oT.XML_Handling.getTextFromFirstChild(rtept, "name"), oT.XML_Handling.getTextFromFirstChild(rtept, "desc"), oT.XML_Handling.getTextFromFirstChild(rtept, "cmt"));
                            points.add(gpxWaypoint);
                        }

                        //Tracks and long routes get reduced first
                        if (isFlightRadarRoute || points.size() > 100) {
                            //Cleanup points by line simplification
                            LineString ls = new LineString(points);
                            // The simplified line's vertices need not coincide with the original
                            // points, so the loop below maps them back to keep names and remarks.
                            ls = ls.reduceCoordinates(1000);

                            //Adjust points to coordinates we got and assign names if possible
                            //do So by checking for close points
                            List<Point> newPoints = new ArrayList<>();
                            // Each vertex is matched to the first remaining original within 10 by
                            // oT.Geo.getDistance. That original is reused, and it and every
                            // original before it are removed, so later vertices only search
                            // further along. For example, with originals [a,b,c,d] and the first
                            // vertex near b, newPoints becomes [b] and [c,d] is left. A vertex
                            // with no match becomes an unnamed GPXWaypoint, which keeps the cast
                            // below valid.
                            for (Point p : ls.getPoints()) {
                                boolean found = false;
                                for (int i = 0; i < points.size(); i++) {
                                    if (oT.Geo.getDistance(ICoordinates.castPoint(p), ICoordinates.castPoint(points.get(i))) < 10) {
                                        found = true;
                                        newPoints.add(points.get(i));
                                        points.subList(0, i + 1).clear();
                                        break;
                                    }
                                }
                                if (!found)
                                    newPoints.add(new GPXWaypoint(p, "", "", ""));
                            }
                            points = newPoints;
                        }

                        // Only points that need a generated name advance this counter, so the
                        // first one is "WP 1".
                        int userWaypoints = 1;
                        for(Point p : points) {
                            //First check if we can find matching waypoint
                            GPXWaypoint gpxWP = (GPXWaypoint) p;
                            // A point found for this ident near this position, with 500 passed as
                            // the limit, is used as the leg; otherwise a user waypoint is built
                            // from the GPX data.
                            PointDataType<String> pdt = Data.aip.getPointByIdentBestFit(context, gpxWP.ident, gpxWP, 500);
                            if (pdt != null)
                                newRoute.addLeg(context, pdt);
                            else {
                                if (gpxWP.ident.isEmpty()) gpxWP.ident = "WP " + userWaypoints++;

                                UserWaypoint newUWP = new UserWaypoint(gpxWP, gpxWP.ident, UserWaypoint.eIconType.WP);
                                String remarks = gpxWP.comment;
                                // Remarks prefer cmt and fall back to desc; if both are empty,
                                // setRemarks is not called.
                                if (remarks.isEmpty()) remarks = gpxWP.description;
                                if (!remarks.isEmpty()) newUWP.setRemarks(remarks);
                                newRoute.addLeg(context, newUWP);
                            }
                        }
                        //If nothing useful was found on importing, return null as result
                        route = newRoute.getLegCount() != 0 ? newRoute : null;
                    }
                }
            } catch (Exception e) {
                // Any exception, such as unparsable input or a track without segments, leaves
                // route null for the listener.
                e.printStackTrace();
            }

        listener.onImportFinished(route);
    }
}

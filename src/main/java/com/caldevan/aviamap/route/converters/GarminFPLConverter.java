/*
 * Converts routes to and from an XML flight-plan format with a .fpl ending. Export writes a
 * header, then walks the legs once, filling a waypoint table with each distinct identifier and
 * type pair and a route list with one point per leg, and joins the two. Import reverses this: it
 * reads the table into holders, each resolved against the AIP data or falling back to bare
 * coordinates, then links every route point to a holder by identifier and type. The import result
 * goes to the listener, and is null on failure.
 */
package com.caldevan.aviamap.route.converters;

import android.content.Context;

import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class GarminFPLConverter implements IRouteConverter {
    /**
     * Pairs an upper-cased identifier and type from the waypoint table with the resolved point,
     * which is an AIP object, a UserWaypoint or plain Coordinates.
     */
    private static class clsWaypointHolder{
        public String sID;
        public String sType;
        public Object data;

        public clsWaypointHolder(){

        }

    }

    @Override
    public String getFileEnding(){
        return ".fpl";
    }

    @Override
    public String export(Context context, Route route) {
        // Fewer than two legs make no route, so an empty string is returned instead of a document.
        if(route.getLegCount() < 2) return "";
        StringBuilder b = new StringBuilder();
        b.append("<flight-plan xmlns=\"https://www8.garmin.com/xmlschemas/FlightPlanv1.xsd\">");
        b.append("<author>Avia Maps</author>");
        b.append("<created>");
        b.append(oT.DateTime.getDateAsString(oT.DateTime.getUTCdatetimeAsDate(), new clsDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")));
        b.append("</created>");

        //Create unique waypoints table
        //While we iterate through the legs, save the unique waypoints and store an ID with the leg
        List<String> aWaypointIDs = new ArrayList<>(route.getLegCount());
        // The table and the route are filled in separate buffers during one loop, because the
        // table is written before the route in the output.
        StringBuilder bWaypoints = new StringBuilder("<waypoint-table>");
        StringBuilder bRoute = new StringBuilder();
        bRoute.append("<route>").append("<route-name>");
        bRoute.append(escapeXml(route.getName(context)));
        bRoute.append("</route-name>");
        bRoute.append("<flight-plan-index>1</flight-plan-index>");
        for(int i=0;i<route.getLegCount();i++){
            Leg o = route.getLeg(i);
            String sID = getWaypointIdentifier(context, o);
            //Check, if the waypoint has been added yet
            if(!aWaypointIDs.contains(sID + "\n" + getWaypointType(o))) {
                // The key joins identifier and type with a newline. The same name used by two
                // kinds of point is therefore kept twice, while a point visited twice, e.g. the
                // start and end airport of a round trip, appears once in the table but twice in
                // the route.
                aWaypointIDs.add(sID + "\n" + getWaypointType(o));
                //Waypoint table
                bWaypoints.append("<waypoint>");
                    bWaypoints.append("<identifier>").append(escapeXml(sID)).append("</identifier>");
                    bWaypoints.append("<type>").append(getWaypointType(o)).append("</type>");
                    bWaypoints.append("<country-code/>");
                    bWaypoints.append("<lat>").append(o.getCoords().lat()).append("</lat>");
                    bWaypoints.append("<lon>").append(o.getCoords().lng()).append("</lon>");
                    switch (o.getType()){
                        case navaid:
                            bWaypoints.append("<comment>").append(escapeXml(o.getNavaid().name)).append("</comment>");
                            break;
                        case airport:
                            // An airport without an ICAO code gets an empty comment rather than
                            // its name.
                            if(o.getAirport().icao.isEmpty())
                                bWaypoints.append("<comment />");
                            else
                                bWaypoints.append("<comment>").append(escapeXml(o.getAirport().name)).append("</comment>");
                            break;
                        default:
                            bWaypoints.append("<comment />");
                            break;
                    }
                bWaypoints.append("</waypoint>");

            }
            //Route point
            bRoute.append("<route-point>");
                // Each leg adds a route point, duplicates included, which refers to its table
                // entry by the same identifier and type.
                bRoute.append("<waypoint-identifier>").append(escapeXml(sID)).append("</waypoint-identifier>");
                bRoute.append("<waypoint-type>").append(getWaypointType(o)).append("</waypoint-type>");
                bRoute.append("<waypoint-country-code/>");
            bRoute.append("</route-point>");
        }

        bWaypoints.append("</waypoint-table>");
        bRoute.append("</route>");
        b.append(bWaypoints);
        b.append(bRoute);

        b.append("</flight-plan>");
        return b.toString();
    }

    /** Escapes the characters that are not allowed in XML text content */
    private static String escapeXml(String s){
        if(s == null)
            return null;
        // The ampersand is replaced first; replacing it later would turn the entities made by the
        // other replacements into double-escaped text such as &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private String getWaypointIdentifier(Context c, Leg o){
        // User waypoints are named from listSameWaypointIndex plus one, so index 0 gives WP1; all
        // other legs use their name from getName.
        if(o.getType() == Data.eWaypointTypes.waypoint){
            return "WP" + (o.listSameWaypointIndex+1);
        }
        return o.getName(c, true);
    }

    private String getWaypointType(Leg o){
        switch (o.getType()){
            case navaid:
                // Only the VOR and NDB families map to their own types. Any other navaid kind,
                // like the default case, is exported as a user waypoint, which import recreates as
                // a UserWaypoint at its coordinates instead of looking it up.
                switch (o.getNavaid().type){
                    case VOR_DME:
                    case VOR:
                    case VORTAC:
                        return "VOR";
                    case NDB_DME:
                    case NDB:
                        return "NDB";
                }
                return "USER WAYPOINT";
            case airport:
                return "AIRPORT";
            case reportingPoint:
                return "INT-VRP";
        }
        return "USER WAYPOINT";
    }

    @Override
    public void importRoute(Context c, InputStream isRoute, OnImportFinishedListener listener) {
        try {
            //Read the whole stream
            String sXML = oT.IO.convertStreamToString(isRoute);
            // The whole stream is parsed at once; a null element means the text was not readable
            // XML.
            Element xmlData = oT.XML_Handling.createElementFromString(sXML);
            if(xmlData == null){
                //Can't read xml ...
                listener.onImportFinished(null);
                return;
            }
            //First, read the waypoint table
            List<clsWaypointHolder> aWaypoints = new ArrayList<>();
            // A missing waypoint-table makes get(0) throw, and the catch below turns that into a
            // null result.
            Element waypointtable = (Element)oT.XML_Handling.getDirectChildsByTag(xmlData, "waypoint-table").get(0);
            for( Element e : oT.XML_Handling.getDirectChildsByTag(waypointtable, "waypoint")){
                clsWaypointHolder o = new clsWaypointHolder();
                String rawID = oT.XML_Handling.getTextFromFirstChild(e, "identifier");
                // Identifiers and types are upper-cased here and in the route points, so matching
                // ignores case; the raw identifier is still kept as a user waypoint's name.
                o.sID = rawID.toUpperCase();
                o.sType = oT.XML_Handling.getTextFromFirstChild(e, "type").toUpperCase();
                Coordinates coords = new Coordinates(oT.cDbl(oT.XML_Handling.getTextFromFirstChild(e, "lat")), oT.cDbl(oT.XML_Handling.getTextFromFirstChild(e, "lon")));
                // Types other than these four leave data null, so they fall back to coordinates
                // below.
                switch (o.sType){
                    case "VOR":
                    case "NDB":
                        // AIP lookups search by identifier around the stored position with a 5000
                        // m radius, wider than DEFAULT_SEARCH_RADIUS_M.
                        o.data = Data.aip.getNavaidByIdentBestFit(c, o.sID, coords, 5000.0);
                        break;
                    case "AIRPORT":
                        o.data = Data.aip.getAirportByIdentBestFit(c, o.sID, coords, 5000.0);
                        break;
                    case "INT-VRP":
                        o.data = Data.aip.getReportingPointByIdentBestFit(c, o.sID, coords, 5000.0);
                        break;
                    case "USER WAYPOINT":
                        o.data = new UserWaypoint(coords, rawID, UserWaypoint.eIconType.WP);
                        break;
                }
                //If we got no data, just use the coordinates
                if(o.data == null)
                    o.data = coords;
                aWaypoints.add(o);
            }
            //Without waypoints there is no route
            if(aWaypoints.isEmpty()) {
                listener.onImportFinished(null);
                return;
            }
            //Now go through the route and reference the waypoints from the table
            Route route = new Route(c);
            Element routeElement = (Element) oT.XML_Handling.getDirectChildsByTag(xmlData, "route").get(0);
            String name = oT.XML_Handling.getTextFromFirstChild(routeElement, "route-name");
            // An empty route-name leaves the route's existing name unchanged.
            if(!name.isEmpty())
                route.setName(name);
            for( Element e : oT.XML_Handling.getDirectChildsByTag(routeElement, "route-point")){
                String sID = oT.XML_Handling.getTextFromFirstChild(e, "waypoint-identifier").toUpperCase();
                String sType = oT.XML_Handling.getTextFromFirstChild(e, "waypoint-type").toUpperCase();
                boolean bFound = false;
                for(clsWaypointHolder o : aWaypoints){
                    // The first table entry matching both identifier and type supplies the leg's
                    // point, and the same holder data is reused for every visit.
                    if(o.sID.equals(sID) && o.sType.equals(sType)){
                        route.addLeg(c, o.data);
                        bFound = true;
                        break;
                    }
                }
                if(!bFound){
                    //We can't find point -> abort route creation
                    route = null;
                    break;
                }
            }

            // route is null here when any route point had no table entry.
            listener.onImportFinished(route);
        } catch (Exception e) {
            // Any parse or lookup failure, including a missing route element, ends as a null
            // result.
            e.printStackTrace();
            listener.onImportFinished(null);
        }
    }
}

/*
 * Converts routes to and from a single-line text flight-plan format with a .gfp ending. Export
 * writes a fixed header and, for each leg, an optional airport or navaid ident followed by a
 * 13-character coordinate token built by formatCoords. Import checks the header and splits the
 * text into leg tokens. It rebuilds each leg preferring coordinates read by readCoords and matched
 * against the AIP, and otherwise looks up the bare ident. The route, or null on failure, goes to
 * the listener.
 */
package com.caldevan.aviamap.route.converters;

import android.content.Context;

import co.melvetro.aip.PointDataType;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;

import java.io.InputStream;

public class GarminGFPConverter implements IRouteConverter {

	@Override
	public String getFileEnding(){
		return ".gfp";
	}
	@Override
	public String export(Context c, Route route) {
        // Fewer than two legs produce an empty string instead of a plan.
        if(route.getLegCount() < 2) return "";
        StringBuilder b = new StringBuilder();
        b.append("FPN/RI");
        for(int i=0;i<route.getLegCount();i++){
            Leg o = route.getLeg(i);

            // Every leg starts with the :F: separator, which import splits on.
            b.append(":F:");
            switch (o.getType()){
                case airport:
                    // An airport without an ICAO code, and every leg type other than airport and
                    // navaid, writes only coordinates.
                    if(!o.getAirport().icao.isEmpty()) {
                        b.append(o.getAirport().icao);
                        b.append(",");
                    }
                    break;
                case navaid:
                    b.append(o.getNavaid().ident);
                    b.append(",");
                    break;
            }
            b.append(formatCoords(o.getCoords()));
        }
        return b.toString();
    }

    /** Returns the Leg Coordinates in the Garmin BFP Format */
    private String formatCoords(Coordinates coordinates) {
	    //Example: N50262E008400 (degrees, then minutes in tenths)
	    StringBuilder b = new StringBuilder(13);
	    //LAT
	    if(coordinates.lat() >= 0)
	        b.append("N");
	    else
            b.append("S");
	    // Worked example for latitude 50.4367: the whole part is 50, and the fraction 0.4367 times
	    // 600 tenths of a minute per degree is 262.02, rounded to 262, giving N50262. Longitude
	    // 8.6667 gives 008 and 400, so E008400.
	    int nfullLat = (int) Math.floor(Math.abs(coordinates.lat()));
	    b.append(oT.padStringLeft(String.valueOf(nfullLat), 2, "0"));
        long lLat = Math.round(((double)Math.abs(coordinates.lat()) - nfullLat)  * 60d  * 10);
        b.append(oT.padStringLeft(String.valueOf(lLat), 3, "0"));
	    //LON
        if(coordinates.lng() >= 0)
            b.append("E");
        else
            b.append("W");
        int nfullLon = (int) Math.floor(Math.abs(coordinates.lng()));
        // Longitude degrees are padded to three digits against two for latitude, which gives the
        // 13 characters readCoords expects.
        b.append(oT.padStringLeft(String.valueOf(nfullLon), 3, "0"));
        long lLon = Math.round(((double)Math.abs(coordinates.lng()) - nfullLon)  * 60d  * 10);
        b.append(oT.padStringLeft(String.valueOf(lLon), 3, "0"));
		return b.toString();
    }

    /** Parses coordinates in the 13 character format written by formatCoords, null if the length doesn't match */
    private Coordinates readCoords(String sPart){
	    if(sPart.length() != 13)
	        return null;
	    //LAT
	    double lat = (sPart.startsWith("N") ? 1 : -1) * (oT.cDbl(sPart.substring(1, 3)) + (oT.cDbl(sPart.substring(3, 6)) / 600d));
	    //LON
        double lon = (sPart.startsWith("E", 6) ? 1 : -1) * (oT.cDbl(sPart.substring(7, 10)) + (oT.cDbl(sPart.substring(10, 13)) / 600d));
        // The three-digit minute fields are tenths, hence the division by 600: N50262 becomes 50 +
        // 262/600 = 50.4367. Any letter other than N or E gives a negative value.
        return new Coordinates(lat, lon);
    }
    @Override
    public void importRoute(Context c, InputStream isRoute, OnImportFinishedListener listener) {
        try{
            String sLine = oT.IO.convertStreamToString(isRoute);
            // Text without the FPN/RI header is rejected; after the check the six header
            // characters are cut off.
            if(!sLine.startsWith("FPN/RI")) {
                listener.onImportFinished(null);
                return;
            }
            sLine = sLine.substring(6);

            Route route = new Route(c);

            // For text shaped like export output, the first part is empty because the text starts
            // with the separator, and the empty check skips it.
            String[] aParts = sLine.split(":F:");
            for (String sPart : aParts){
                sPart = sPart.trim();
                if(sPart.isEmpty())
                    continue;
                String sID = "";
                String sCoords = "";

                //Now decide if we got:
                //ID,coords -> ID and coords
                //only coords with length 13
                //only ID
                if(sPart.contains(",")) {
                    // Only the first two comma pieces are used: the ident before the comma and the
                    // coordinates after it.
                    String[] aTmp = sPart.split(",");
                    sID = aTmp[0];
                    sCoords = aTmp[1];
                }else if(sPart.length() != 13){
                    sID = sPart;
                }else{
                    sCoords = sPart;
                }

                //Check if we got coords and prio those
                Coordinates coords = readCoords(sCoords);
                if(coords != null){
                    //Got coords
                    PointDataType p = Data.aip.getPointByIdentBestFit(c, sID, coords, DEFAULT_SEARCH_RADIUS_M);
                    route.addLeg(c, oT.valOrDef(p, coords ));
                }
                else if(!sID.isEmpty()){
                    //Got no coords but we have an id
                    PointDataType o = Data.aip.getAirportByIdent(c, sID);
                    Navaid navaid = Data.aip.getNavaidByIdent(c, sID);
                    PointDataType reportingPoint = Data.aip.getReportingPointByIdent(c, sID);
                    // Without coordinates, airports win over navaids and navaids over reporting
                    // points; all three lookups run regardless.
                    o = (o == null ?  navaid : o);
                    o = (o == null ?  reportingPoint : o);

                    if(o != null){
                        //We found the id in our AIP
                        route.addLeg(c, o);
                    }else {
                        //The id remained unknown -> abort
                        route = null;
                        break;
                    }
                }
            }
            // route is null if an ident was unknown; parts with neither readable coordinates nor
            // an ident were skipped without aborting.
            listener.onImportFinished(route);
        }catch (Exception e){
            // Any exception while reading or parsing ends as a null result.
            e.printStackTrace();
            listener.onImportFinished(null);
        }
    }

}

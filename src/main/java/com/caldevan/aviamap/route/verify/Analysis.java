/*
 * Summarises a Route: total distance, time and fuel, whether fuel stays within the maximum,
 * distinct cruise altitudes, the highest altitude, counts of climb and descent phases, shortest,
 * longest and average leg lengths, and waypoint counts by leg type. The constructor fills every
 * field in one pass over the legs. serialize and deserialize write and read the public fields as
 * JSON through the oT Json helpers. isRouteValid tests whether a route differs from the default
 * template, and the constructor stores its negation as isTemplateRoute.
 */
package com.caldevan.aviamap.route.verify;

import android.content.Context;

import co.melvetro.ot.json.JsonParser;
import co.melvetro.ot.oT;

import com.fasterxml.jackson.core.JsonGenerator;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Analysis {

    public LegLengthInfo minLegLength = null;
    public LegLengthInfo maxLegLength = null;
    public List<Double> cruiseAltitudes = new ArrayList<>();
    /**
     * Starts at -1 so Math.max takes the first non-negative leg altitude.
     */
    public double maxAltitude = -1;
    public int climbCount = 0;
    public int descentCount = 0;
    public int legCount;
    public int wpCountAirport = 0;
    public int wpCountNavaid = 0;
    public int wpCountReportingPoint = 0;
    public int wpCountArea = 0;
    public RouteVerifier.Results routeVerifierResult = null;
    public boolean fuelOk;
    public AircraftModel aircraftModel;
    public double fuelUsed;
    public double length;
    public double duration;
    public LegLengthInfo avgLegLength;
    public boolean isTemplateRoute;

    /**
     * 5000 ft in metres, compared by exact inequality in isRouteValid.
     */
    public static final double PRESELECTED_CRUISE_ALTITUDE = oT.Conversion.convert(5000, "ft", "m");


    public Analysis(Context ctx, Route route) {
        isTemplateRoute = !isRouteValid(ctx, route);
        length = route.getTotalDistance();
        duration = route.getTotalETE();
        legCount = route.getLegCount();
        // Divides by legCount - 1; for example 3 legs and 120000 m total give 60000 m per leg.
        avgLegLength = new LegLengthInfo(length / (legCount - 1), route.getTotalETE() / (double) (legCount - 1));
        aircraftModel = route.getAircraftModel(ctx);
        fuelUsed = route.getTotalFuel(ctx);
        fuelOk = route.isMaxFuelOK(ctx);
        {
            boolean wasClimbing = false;
            boolean wasDescending = false;
            for (var leg: route.getAllLegs())
            {
                maxAltitude = Math.max(maxAltitude, leg.getMaxAltitude());

                Leg.LegItem cruiseLegItem = leg.getCruiseLegItem();
                // Only the first of several cruise altitudes that oT.eq treats as equal is stored,
                // so the list holds distinct values.
                if (cruiseLegItem != null && cruiseAltitudes.stream().noneMatch(x -> oT.eq(x, cruiseLegItem.stateEnd.altitude) ))
                    cruiseAltitudes.add(cruiseLegItem.stateEnd.altitude);


                // Counts runs of consecutive climb or descent items rather than items, so climb,
                // climb, cruise, climb counts 2 climbs. The flags persist across legs, so a climb
                // continuing into the next leg is not counted again.
                for (var legItem:leg.getLegItems())
                {
                    if (legItem.type == Leg.LegItem.eLegItemType.climb)
                    {
                        if (!wasClimbing)
                            climbCount++;
                        wasClimbing = true;
                    }
                    else
                        wasClimbing = false;

                    if (legItem.type == Leg.LegItem.eLegItemType.descent)
                    {
                        if (!wasDescending)
                            descentCount++;
                        wasDescending = true;
                    }
                    else
                        wasDescending = false;
                }



                double distance = leg.getTotalDistance();
                double time = leg.getTotalTime();
                // Zero-length legs are ignored, so minLegLength and maxLegLength stay null if
                // every leg has zero length.
                if (oT.gt(distance, 0)){
                    // Strict comparisons keep the earlier leg when lengths tie.
                    if (minLegLength == null || oT.st(distance, minLegLength.distance))
                        minLegLength = new LegLengthInfo(distance, time);

                    if (maxLegLength == null || oT.gt(distance, maxLegLength.distance))
                        maxLegLength = new LegLengthInfo(distance, time);
                }

                // skip the first and the last leg
                if (leg.id == 0 || leg.id == route.getLegCount() - 1 )
                    continue;

                switch (leg.getType()) {
                    case airport -> wpCountAirport++;
                    case navaid -> wpCountNavaid++;
                    case reportingPoint -> wpCountReportingPoint++;
                    // Any leg type other than the three listed is counted as an area.
                    default -> wpCountArea++;
                }
            }
        }
    }


    public void serialize(Writer writer) throws Exception{
        JsonGenerator generator= oT.Json.getGenerator(writer);
        // Serializes this object's public fields.
        generator.writeObject(this);
        generator.close();
    }


    static public Analysis deserialize(Reader reader) throws Exception {
        JsonParser parser = oT.Json.getParser(reader);
        // Reads the next JSON value as an Analysis.
        Analysis truct = parser.nextValueAs(Analysis.class);
        parser.close();
        return truct;
    }


    public static boolean isRouteValid(Context ctx, Route route) {
        // A route counts as a template only when it has at most two legs, its cruise altitude
        // equals the preselected value, and no leg has a planned altitude differing from it. A
        // null route is not valid.
        return route != null && (route.getLegCount() > 2 || route.getCruiseAltitude(ctx) != PRESELECTED_CRUISE_ALTITUDE || route.getAllLegs().stream().anyMatch(x -> x.plannedAltitude != null && x.plannedAltitude.value != PRESELECTED_CRUISE_ALTITUDE));
    }


    public static class LegLengthInfo{
        /**
         * Distance is in metres and time in seconds.
         */
        public LegLengthInfo(double distanceInMeters, double timeInSecs){
            distance = distanceInMeters;
            time = timeInSecs;
        }
        public double distance;
        public double time;
    }
}

/*
 * Builds a traffic pattern from typed fields passed one at a time to readNonStandardDataField,
 * producing line, arc and circle segments plus class, height limit and associated airport and
 * runway IDs. The fields depend on their order: a "V " field sets the arc centre or arc direction
 * used by later arc and circle fields, and consecutive point fields chain into lines. Three
 * private fields carry this parsing state between calls, and getClassFromString, getGeoAngle and
 * getEndAngle turn raw values into class and angles.
 */
package co.melvetro.aip.trafficpattern;

import co.melvetro.aip.PolygonDataType;
import co.melvetro.ot.geometry.LineStringType;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

import java.util.ArrayList;
import java.util.List;

public class TrafficPattern extends PolygonDataType {

    public String AssociatedAirportID;
    public String AssociatedRunwayID;

    public enum eClass {Motor, Glider, UltraLight, MotorArrow, GliderArrow, UltraLightArrow}

    public eClass Class;
    public HeightLimit Altitude;
    public List<clsSegment> Segments = new ArrayList<clsSegment>();

    /**
     * Parsing state shared across calls: the current arc direction, the arc centre, and the last
     * point that the next DP or DY field joins to.
     */
    private LineStringType.ePolygonDirections arcDirection = LineStringType.ePolygonDirections.clockwise;
    private Coordinates arcCoords = null;
    private Coordinates lineStartCoords = null;

    @Override
    public int sizeOf() {
        int r = super.sizeOf();
        // A fixed 4 on top of the inherited size, then the altitude size and 4 per character of
        // the airport and runway IDs, each skipped when null.
        r += 4;
        r += ((Altitude != null) ? Altitude.sizeOf() : 0) +
                (((AssociatedAirportID != null) ? AssociatedAirportID.length() : 0) + ((AssociatedRunwayID != null) ? AssociatedRunwayID.length() : 0)) * 4;

        for (clsSegment s : Segments) r += s.sizeOf();
        return r;
    }

    @Override
    protected void readNonStandardDataField(String ftype, String fval) {

        switch (ftype) {
            // Each point closes a line from the previous point, if there is one, and then becomes
            // the new start. For example, points A, B, C give lines A-B and B-C.
            case "DP":
            case "DY":
                Coordinates tmp = getCoordinates(fval);
                if (lineStartCoords != null) {
                    clsSegment s = new clsSegment();
                    s.type = SegmentTypes.Line;
                    s.coordsStart = lineStartCoords;
                    s.coordsEnd = tmp;
                    Segments.add(s);
                }
                lineStartCoords = tmp;
                break;

            case "DA":
                // Arc and circle fields are ignored until a "V X" field has set a centre.
                if ((arcCoords == null)) return;
                clsSegment sA = new clsSegment();
                sA.type = SegmentTypes.Arc;
                sA.coordsCenter = arcCoords;
                // fval holds five comma-separated values: north, east and south radius points,
                // then a start angle and a sweep.
                sA.coordsRadiusNorth = getCoordinates(fval.split(",")[0]);
                sA.coordsRadiusEast = getCoordinates(fval.split(",")[1]);
                sA.coordsRadiusSouth = getCoordinates(fval.split(",")[2]);
                // The start angle is shifted by 90 degrees and the end angle is start plus sweep,
                // each wrapped once by 360. For example, 350 becomes 80, and a sweep of 300 gives
                // 380, which becomes 20.
                double cwadA = getGeoAngle(oT.cFloat(fval.split(",")[3]));
                double arcaA = oT.cDbl(fval.split(",")[4]);
                // The radius is the distance from the centre to the east radius point; the start
                // and end points are projected from the centre at that distance.
                double rA = oT.Geo.getDistance(sA.coordsCenter, sA.coordsRadiusEast);
                sA.coordsStart = oT.Geo.getDestination(sA.coordsCenter, cwadA, rA);
                sA.coordsEnd = oT.Geo.getDestination(sA.coordsCenter, getEndAngle(cwadA, arcaA), rA);
                sA.arcDirection = arcDirection;
                Segments.add(sA);
                // Clearing the line start keeps the next point from forming a line across the arc.
                lineStartCoords = null;
                break;
            case "DB":
                if ((arcCoords == null)) return;
                clsSegment sB = new clsSegment();
                sB.type = SegmentTypes.Arc;
                sB.coordsCenter = arcCoords;
                sB.coordsRadiusNorth = getCoordinates(fval.split(",")[0]);
                sB.coordsRadiusEast = getCoordinates(fval.split(",")[1]);
                sB.coordsRadiusSouth = getCoordinates(fval.split(",")[2]);
                // DB gives the start and end points directly instead of deriving them from angles.
                sB.coordsStart = getCoordinates(fval.split(",")[3]);
                sB.coordsEnd = getCoordinates(fval.split(",")[4]);
                sB.arcDirection = arcDirection;
                Segments.add(sB);
                lineStartCoords = null;
                break;
            case "DC":
                if ((arcCoords == null)) return;
                clsSegment sC = new clsSegment();
                // A circle gets only its centre and radius points, with no start, end or
                // direction.
                sC.type = SegmentTypes.Circle;
                sC.coordsCenter = arcCoords;
                sC.coordsRadiusNorth = getCoordinates(fval.split(",")[0]);
                sC.coordsRadiusEast = getCoordinates(fval.split(",")[1]);
                sC.coordsRadiusSouth = getCoordinates(fval.split(",")[2]);
                Segments.add(sC);
                lineStartCoords = null;
                break;
            case "V ":
                // "D" ending in "-" means counterclockwise, otherwise clockwise; for "X" the first
                // two characters are skipped to reach the centre coordinates.
                if (fval.startsWith("D")) {
                    if (fval.endsWith("-"))
                        arcDirection = LineStringType.ePolygonDirections.counterclockwise;
                    else
                        arcDirection = LineStringType.ePolygonDirections.clockwise;
                } else if (fval.startsWith("X")) arcCoords = getCoordinates(fval.substring(2));
                break;
            case "TC":
                Class = getClassFromString(fval);
                break;
            case "TH":
                Altitude = getHeightLimit(fval);
                break;
            case "TA":
                AssociatedAirportID = fval;
                break;
            case "TR":
                AssociatedRunwayID = fval;
                break;
            default:
                break;
        }
    }

    /**
     * Unrecognised class strings fall back to Motor.
     */
    private eClass getClassFromString(String c) {
        switch (c) {
            case "UL":
                return eClass.UltraLight;
            case "UL ARROW":
                return eClass.UltraLightArrow;
            case "MOT":
                return eClass.Motor;
            case "MOT ARROW":
                return eClass.MotorArrow;
            case "GLD":
                return eClass.Glider;
            case "GLD ARROW":
                return eClass.GliderArrow;
        }
        return eClass.Motor;
    }


    /**
     * Applies a single 360 correction, e.g. 80 + -100 = -20, which becomes 340.
     */
    private double getEndAngle(double startAngle, double arSwipeArc) {
        double r = startAngle + arSwipeArc;
        if (r < 0) r += 360;
        if (r >= 360) r -= 360;
        return r;
    }

    // Shifts the angle by 90 degrees, wrapping at 360
    private double getGeoAngle(double geometricalCoords) {
        // Only one wrap is applied, e.g. 300 gives 390, which becomes 30.
        double r = geometricalCoords + 90;
        return (r >= 360) ? r - 360 : r;
    }

}

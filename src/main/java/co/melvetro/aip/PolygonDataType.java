/*
 * Holds the parsed state of a map polygon and fills it one named column at a time through
 * readDataField. That state is its id, bounding box, outline points, winding direction and label
 * placements. Column codes the base class does not handle go to readNonStandardDataField, which
 * subclasses implement for their own fields. Nested types describe height limits, outline segments
 * and label anchors. getHeightLimit turns text such as "3500 FT MSL" into a HeightLimit for
 * subclasses. Instances order by id, and sizeOf adds up an estimated RAM footprint from the parts.
 */
package co.melvetro.aip;

import android.content.Context;

import co.melvetro.ot.geometry.LineStringType;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class PolygonDataType extends DataType<Integer> {

    public Polygon Polygon;
    public BoundingBox BoundingBox;
    public List<Point> PolygonPoints = new ArrayList<>();
    public LineStringType.ePolygonDirections PolygonDirection;
    public List<clsLabelCoordinate> LabelCoordinates = new ArrayList<>();

    /**
     * Returns the size of this instance in Bytes (RAM)
     */
    @Override
    public int sizeOf() {
        // A base of 4 bytes, plus the bounding box, the polygon if one is built, and every label
        // coordinate.
        int returnValue = 4;
        returnValue += BoundingBox.sizeOf();
        if (Polygon != null) returnValue += Polygon.sizeOf();
        for (clsLabelCoordinate coords: LabelCoordinates)
            returnValue+= coords.sizeOf();
        return returnValue;
    }

    /**
     * Called for every column code other than AT, TT, ID, PB, PD and PP, so subclasses can read
     * their own fields.
     */
    protected abstract void readNonStandardDataField(String columnName, String columnValue);

    public void readDataField(String columnName, String columnValue) {
        String[] Values;
        clsLabelCoordinate lblcoords;

        switch (columnName) {
            // AT and TT are parsed alike as "lat lng, maxGroundResolution, angle, referencePoint";
            // a value that does not split into exactly four parts is dropped without error.
            case "AT":
            case "TT":
                Values = columnValue.split(",");
                if (Values.length == 4) {
                    lblcoords = new clsLabelCoordinate();
                    lblcoords.coords = getCoordinates(Values[0]);
                    lblcoords.maxGroundResolution = oT.cDbl(Values[1].trim());
                    lblcoords.dRotateAngle = oT.cFloat(Values[2].trim());
                    lblcoords.ReferencePoint = getLabelCoordinateReferencePoint(Values[3].trim());
                    LabelCoordinates.add(lblcoords);
                }
                break;
            case "ID":
                id = oT.cInt(columnValue);
                break;
            // The value holds two "lat lng" pairs split by a comma: north-west first, then
            // south-east, e.g. "48.2 11.1, 47.9 11.6" gives North 48.2, West 11.1, South 47.9,
            // East 11.6.
            case "PB":
                Values = columnValue.split(",");
                BoundingBox = new BoundingBox();
                BoundingBox.lat_North = oT.cDbl(Values[0].trim().split(" ")[0]);
                BoundingBox.lng_West = oT.cDbl(Values[0].trim().split(" ")[1]);
                BoundingBox.lat_South = oT.cDbl(Values[1].trim().split(" ")[0]);
                BoundingBox.lng_East = oT.cDbl(Values[1].trim().split(" ")[1]);
                break;
            case "PD":
                // Only a trailing "-" means counterclockwise; any other value, including an empty
                // one, gives clockwise.
                PolygonDirection = columnValue.endsWith("-") ?
                        LineStringType.ePolygonDirections.counterclockwise : LineStringType.ePolygonDirections.clockwise;
                break;
            case "PP":
                Coordinates coords = getCoordinates(columnValue);
                if (coords != null) {
                    // A point equal to the last one stored is skipped, so repeated consecutive
                    // rows add one point; an equal point that is not adjacent is still added.
                    // Values with fewer than two tokens give null and are ignored.
                    if (!PolygonPoints.isEmpty() && coords.equals(PolygonPoints.get(PolygonPoints.size() - 1))) {
                        break;
                    }
                    PolygonPoints.add(coords);
                }
                break;
            default:
                readNonStandardDataField(columnName, columnValue);
        }
    }

    /**
     * Position, rotation and reference point of a label
     */
    public static class clsLabelCoordinate implements SizeOf {
        public Coordinates coords;
        public double maxGroundResolution;
        public float dRotateAngle;
        public LabelCoordinateReferencePoint ReferencePoint;

        @Override
        public int sizeOf() {
            // A fixed 16 bytes for the resolution, angle and reference fields, plus the
            // coordinate's own size.
            int returnValue = 16;
            returnValue += coords.sizeOf();
            return returnValue;
        }
    }


    public enum HeightLimitReference {
        STD,
        GND,
        MSL,
        UNL
    }

    public enum HeightLimitUnit {
        FL,
        FT
    }

    public static class HeightLimit implements SizeOf {
        public HeightLimitReference reference;
        public HeightLimitUnit unit;
        public int value;

        public HeightLimit() {
        }

        public HeightLimit(int value, HeightLimitReference reference, HeightLimitUnit unit) {
            this.value = value;
            this.reference = reference;
            this.unit = unit;
        }

        public String toString(Context context, String targetUnitSystem, boolean shortVersion) {
            // UNL returns the localized "unlimited" text, and a zero GND or MSL limit returns just
            // "GND" or "MSL", before any number is formatted.
            if (reference == HeightLimitReference.UNL) return context.getString(R.string.sHeightLimitUnlimited);
            if (value == 0 && (reference == HeightLimitReference.GND || reference == HeightLimitReference.MSL))
                return HeightLimitReference2String();

            String valueref;

            // Flight levels are always shown as "FL" plus the value, e.g. FL 95 gives "FL95". Feet
            // are shown raw when the target system is "ft", and otherwise go through
            // oT.Conversion.format from "ft" with 0 as the last argument.
            if (unit == HeightLimitUnit.FL)
                valueref = "FL" + value;
            else if (targetUnitSystem.equals("ft"))
                valueref = String.valueOf(value);
            else
                valueref = oT.Conversion.format(context, value, "ft", targetUnitSystem, 0);

            // Flight levels never get a suffix. For feet, the short form omits STD and MSL and the
            // long form omits only STD: 1500 FT GND gives "1500 AGL" either way, and 3500 FT MSL
            // gives "3500" short but "3500 MSL" long.
            if (unit != HeightLimitUnit.FL) {
                if (shortVersion && reference != HeightLimitReference.STD && reference != HeightLimitReference.MSL
                        || !shortVersion && reference != HeightLimitReference.STD)
                    valueref = valueref + " " + HeightLimitReference2String();
            }

            return valueref;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof HeightLimit) {
                HeightLimit a = (HeightLimit) obj;
                return this.value == (a.value) && this.reference == a.reference && this.unit == a.unit;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, reference, unit);
        }

        private String HeightLimitReference2String() {
            switch (this.reference) {
                case GND:
                    // A ground reference reads "GND" only at zero; any other value is height above
                    // ground, hence "AGL". Every reference other than GND and MSL falls to "STD".
                    return value == 0 ? "GND" : "AGL";
                case MSL:
                    return "MSL";
                default:
                    return "STD";
            }
        }

        public double getValueAsMeter() {
            double valueref;

            // A flight level counts hundreds of feet, so FL 95 becomes 9500 ft before conversion
            // to meters.
            if (unit == HeightLimitUnit.FL)
                valueref = 100.0 * value;
            else
                valueref = value;

            return oT.Conversion.convert(valueref, "ft", "m");
        }

        @Override
        public int sizeOf() {
            return 12;
        }
    }

    public static class clsSegment implements SizeOf {
        public SegmentTypes type;
        public LineStringType.ePolygonDirections arcDirection;
        public Coordinates coordsStart, coordsEnd;
        public Coordinates coordsCenter, coordsRadiusNorth, coordsRadiusEast, coordsRadiusSouth;

        @Override
        public int sizeOf() {
            // A fixed 8 bytes for type and direction, plus each coordinate that is set, since a
            // segment fills only the points its type uses.
            int returnValue = 8;
            if(coordsStart!=null) returnValue+=coordsStart.sizeOf();
            if(coordsEnd!=null)returnValue+=coordsEnd.sizeOf();
            if(coordsCenter!=null)returnValue+=coordsCenter.sizeOf();
            if(coordsRadiusNorth!=null)returnValue+=coordsRadiusNorth.sizeOf();
            if(coordsRadiusEast!=null)returnValue+=coordsRadiusEast.sizeOf();
            if(coordsRadiusSouth!=null)returnValue+=coordsRadiusSouth.sizeOf();
            return returnValue;
        }
    }

    public enum SegmentTypes {
        Line,
        Circle,
        Arc
    }


    private HeightLimitReference getHeightLimitReference(String HeightLimitReferenceString) {
        // Matching ignores case, and any unknown text maps to STD.
        switch (HeightLimitReferenceString.toUpperCase()) {
            case "GND":
                return HeightLimitReference.GND;
            case "MSL":
                return HeightLimitReference.MSL;
            case "STD":
                return HeightLimitReference.STD;
            default:
                return HeightLimitReference.STD;
        }
    }

    private HeightLimitUnit getHeightLimitUnit(String HeightLimitUnitString) {
        // Matching ignores case, and any unknown unit maps to FT.
        switch (HeightLimitUnitString.toUpperCase()) {
            case "FL":
                return HeightLimitUnit.FL;
            case "FT":
                return HeightLimitUnit.FT;
            default:
                return HeightLimitUnit.FT;
        }
    }

    protected HeightLimit getHeightLimit(String HeightLimitString) {
        HeightLimit returnValue = new HeightLimit();
        String[] valueAndUnit;
        // Exact matches: "GND" gives 0 FT GND, and "UNL" gives -1 FT UNL, the value that toString
        // never shows.
        switch (HeightLimitString) {
            case "GND":
                returnValue.reference = HeightLimitReference.GND;
                returnValue.value = 0;
                returnValue.unit = HeightLimitUnit.FT;
                return returnValue;
            case "UNL":
                returnValue.reference = HeightLimitReference.UNL;
                returnValue.value = -1;
                returnValue.unit = HeightLimitUnit.FT;
                return returnValue;
            default:
                valueAndUnit = HeightLimitString.split(" ");
                // Three tokens are read as value, unit, reference, e.g. "5000 FT STD". This parse
                // is outside the try, so a non-numeric value here throws to the caller.
                if (valueAndUnit.length == 3) {
                    returnValue.value = Integer.parseInt(valueAndUnit[0]);
                    returnValue.unit = getHeightLimitUnit(valueAndUnit[1]);
                    returnValue.reference = getHeightLimitReference(valueAndUnit[2]);
                    return returnValue;
                }

                try {
                    // With fewer or more tokens the reference is always MSL: "3500 FT" gives 3500
                    // FT MSL, "2000" gives 2000 FT MSL.
                    returnValue.value = valueAndUnit.length >= 1 ? Integer.parseInt(valueAndUnit[0]) : 0;
                    returnValue.unit = valueAndUnit.length >= 2 ? getHeightLimitUnit(valueAndUnit[1]) : HeightLimitUnit.FT;
                    returnValue.reference = HeightLimitReference.MSL;
                    return returnValue;
                } catch (Exception e) {
                    // Unparsable text such as "" or "abc" ends here as 0 FT MSL rather than
                    // failing.
                    e.printStackTrace();
                    returnValue.value = 0;
                    returnValue.unit = HeightLimitUnit.FT;
                    returnValue.reference = HeightLimitReference.MSL;
                    return returnValue;
                }
        }
    }

    private LabelCoordinateReferencePoint getLabelCoordinateReferencePoint(String ReferencePoint) {
        // Exact, case-sensitive match: only "C" and "B" are recognized, and anything else anchors
        // at Top.
        switch (ReferencePoint) {
            case "C":
                return LabelCoordinateReferencePoint.Center;
            case "B":
                return LabelCoordinateReferencePoint.Bottom;
            default:
                return LabelCoordinateReferencePoint.Top;
        }
    }

    protected Coordinates getCoordinates(String lat_Lng) {
        String[] coords;
        // The first two space-separated tokens are latitude then longitude, and any further tokens
        // are ignored. With fewer than two tokens the result is null.
        coords = lat_Lng.trim().split(" ");
        if (coords.length >= 2)
            return new Coordinates(oT.cDbl(coords[0]), oT.cDbl(coords[1]));
        return null;
    }

    @Override
    public int compareTo(final DataType<?> item) {
        // Comparing with any other DataType kind throws ClassCastException; polygons are ordered
        // by their Integer id.
        if (!(item instanceof PolygonDataType))
            throw new ClassCastException();
        return id.compareTo(((PolygonDataType) item).id);
    }

    public enum LabelCoordinateReferencePoint {
        Top,
        Bottom,
        Center
    }
}

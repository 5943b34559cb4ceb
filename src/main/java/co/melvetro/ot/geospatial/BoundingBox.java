/*
 * Represents a latitude/longitude rectangle as four public edge values. It can be built from
 * explicit edges, a center and side length, two corner points, a text label, or the union of other
 * boxes, and all non-default constructors end in init. Corner coordinates and the four edge lines
 * are built lazily and cached in transient fields, and only reset clears those caches. Queries
 * test points, ways and other boxes against the edges; point tests treat edges as inside, while
 * box overlap is strict, and intersection combines that overlap test with sorting of the edges.
 */
package co.melvetro.ot.geospatial;

import co.melvetro.ot.geometry.Line;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

public class BoundingBox implements SizeOf {
    public double lat_North, lat_South;
    public double lng_West, lng_East;
    //Internal use
    private transient Coordinates coords_NorthWest = null;
    private transient Coordinates coords_NorthEast = null;
    private transient Coordinates coords_SouthWest = null;
    private transient Coordinates coords_SouthEast = null;
    /**
     * Edge lines in west, north, east, south order, filled on first call to getBoundsArray.
     */
    private transient Line[] bounds = null;

    public BoundingBox() {

    }

    /**
     * Empties the box (all edges 0, as after the default constructor) and drops the cached
     * corners and edges, so new edge values can be set.
     */
    public void reset() {
        lat_North = lat_South = lng_West = lng_East = 0;
        coords_NorthWest = coords_NorthEast = coords_SouthWest = coords_SouthEast = null;
        bounds = null;
    }

    /**
     * Each edge is passed through oT.Geometry.limit with the latitude range -90..90 or the
     * longitude range -180..180; the caches are not touched.
     */
    private void init(double north, double south, double west, double east) {
        //Limits
        lat_North = oT.Geometry.limit(north, -90, 90);
        lat_South = oT.Geometry.limit(south, -90, 90);
        lng_West = oT.Geometry.limit(west, -180, 180);
        lng_East = oT.Geometry.limit(east, -180, 180);
    }

    public BoundingBox(double north, double south, double west, double east) {
        init(north, south, west, east);
    }

    public BoundingBox(BoundingBox bb) {
        init(bb.lat_North, bb.lat_South, bb.lng_West, bb.lng_East);
    }

    public BoundingBox(ICoordinates center, double side) {
        double north, south, west, east;
        // The destination distance is half the side, so the box spans the full side across its
        // center in each direction.
        side /= 2;//Radius...
        clsGeo geo = oT.Geo;
        // Latitude offset of the point reached by going half the side due north (bearing 0); the
        // next line does the same due east (bearing 90) for the longitude offset.
        double latRad = geo.getDestination(center, 0, side).lat() - center.lat();
        double lngRad = oT.Geo.getDestination(center, 90, side).lng() - center.lng();

        north = center.lat() + latRad;
        south = center.lat() - latRad;
        east = center.lng() + lngRad;
        west = center.lng() - lngRad;
        // If a computed offset came out negative, the edges arrive reversed; swapping keeps north
        // >= south and east >= west before init.
        if (north < south) {
            double tmp = north;
            north = south;
            south = tmp;
        }
        if (east < west) {
            double tmp = east;
            east = west;
            west = tmp;
        }
        init(north, south, west, east);
    }

    public BoundingBox(ICoordinates NW, ICoordinates SE) {
        // The two corners may be given in either order; max and min pick north, south, west and
        // east from them.
        init(
                Math.max(NW.lat(), SE.lat()),
                Math.min(NW.lat(), SE.lat()),
                Math.min(NW.lng(), SE.lng()),
                Math.max(NW.lng(), SE.lng())
        );
    }

    public BoundingBox(String lbl) {
        // Label layout: {N|S}north{W|E}west{S|N}south{W|E}east
        int m, k;
        double lt, ls, lw, le;
        // Worked example "N10W20S5E30": any first letter other than N makes the first latitude
        // negative; here the sign is 1 and the rest is "10W20S5E30".
        double sign = lbl.startsWith("N") ? 1 : -1;
        double lngSign = 1;
        lbl = lbl.substring(1);
        // The first W is at index 2, so north reads "10" and the west value will be negated; the
        // rest becomes "20S5E30". With no W, E is searched and the sign stays positive.
        m = lbl.indexOf("W");
        if (m < 0) {
            m = lbl.indexOf("E");
        } else
            lngSign = -1;

        lt = sign * oT.cDbl((lbl.substring(0, m)));
        lbl = lbl.substring(m + 1);
        sign = 1;
        // S at index 2 gives west -20 and a negative sign for south; the rest becomes "5E30".
        m = lbl.indexOf("S");
        if (m < 0) {
            m = lbl.indexOf("N");
        } else
            sign = -1;

        lw = lngSign * oT.cDbl((lbl.substring(0, m)));
        lbl = lbl.substring(m + 1);
        lngSign = 1;
        k = lbl.indexOf("W");
        if (k < 0) {
            k = lbl.indexOf("E");
        } else
            lngSign = -1;

        // With no W, k is the E at index 1, so south is -5 and east is 30, and the call is
        // init(10, -5, -20, 30).
        ls = sign * oT.cDbl((lbl.substring(0, k)));
        le = lngSign * oT.cDbl((lbl.substring(k + 1)));

        init(lt, ls, lw, le);

    }

    public BoundingBox(Collection<String> labels) {
        double max = -90, min = 90, east = 180, west = -180;
        for (String lbl : labels) {
            BoundingBox b = new BoundingBox(lbl);
            max = Math.max(max, b.lat_North);
            min = Math.min(min, b.lat_South);
            west = Math.max(west, b.lng_East);
            east = Math.min(east, b.lng_West);

        }
        init(max, min, east, west);
    }

    public BoundingBox(BoundingBox... bounds) {
        double north = -Double.MAX_VALUE, south = Double.MAX_VALUE, west = Double.MAX_VALUE, east = -Double.MAX_VALUE;
        for (BoundingBox bound : bounds) {
            // Null entries are skipped; each edge takes the outermost value over all boxes, so the
            // result is their union.
            if (bound != null) {
                north = Math.max(north, bound.lat_North);
                south = Math.min(south, bound.lat_South);
                west = Math.min(west, bound.lng_West);
                east = Math.max(east, bound.lng_East);
            }
        }
        init(north, south, west, east);
    }

    @Override
    public boolean equals(Object another) {
        if (this == another)
            return true;
        else if (another instanceof BoundingBox)
            return equals((BoundingBox) another);
        else
            return false;
    }

    /**
     * Double.compare treats NaN as equal to NaN and 0.0 as distinct from -0.0, matching the boxed
     * Double equality that Objects.hash uses in hashCode, so equal boxes hash alike. A null
     * argument throws NullPointerException.
     */
    public boolean equals(BoundingBox another) {
        return Double.compare(another.lat_North, lat_North) == 0 && Double.compare(another.lat_South, lat_South) == 0 && Double.compare(another.lng_West, lng_West) == 0 && Double.compare(another.lng_East, lng_East) == 0;

    }

    @Override
    public int hashCode() {
        return Objects.hash(lat_North, lat_South, lng_West, lng_East);
    }

    /**
     * Created on the first call and then returned as the same instance; later changes to the edge
     * fields are not reflected until reset.
     */
    public Coordinates getNorthWestCoords() {
        return coords_NorthWest != null ? coords_NorthWest : (coords_NorthWest = new Coordinates(lat_North, lng_West));
    }

    public Coordinates getNorthEastCoords() {
        return coords_NorthEast != null ? coords_NorthEast : (coords_NorthEast = new Coordinates(lat_North, lng_East));
    }

    public Coordinates getSouthEastCoords() {
        return coords_SouthEast != null ? coords_SouthEast : (coords_SouthEast = new Coordinates(lat_South, lng_East));
    }

    public Coordinates getSouthWestCoords() {
        return coords_SouthWest != null ? coords_SouthWest : (coords_SouthWest = new Coordinates(lat_South, lng_West));
    }

    /**
     * Key 0 is the center, a new object each call; keys 1 to 4 are the corners NW, NE, SW, SE; any
     * other key gives null.
     */
    public Coordinates getKeyCoords(int key) {
        switch (key) {
            case 0:
                return getCenter();
            case 1:
                return getNorthWestCoords();
            case 2:
                return getNorthEastCoords();
            case 3:
                return getSouthWestCoords();
            case 4:
                return getSouthEastCoords();
        }
        return null;
    }

    public Coordinates getCenter() {
        // Plain averages of the edges, e.g. longitudes -20 and 30 give 5.
        return new Coordinates((lat_North + lat_South) / 2, (lng_East + lng_West) / 2);
    }

    public double getDiameter() {
        return oT.Geo.getDistance(getNorthWestCoords(), getSouthEastCoords());
    }

    /**
     * Multiplies the NW-to-NE distance by the NW-to-SW distance from oT.Geo.getDistance, treating
     * the box as a flat rectangle.
     */
    public double getArea() {
        double height = oT.Geo.getDistance(getNorthWestCoords(), getNorthEastCoords());
        double width = oT.Geo.getDistance(getNorthWestCoords(), getSouthWestCoords());
        return height * width;
    }

    public Line[] getBoundsArray() {
        if (bounds == null) {
            // Ends are (lng, lat) pairs, and each edge ends where the next starts: SW to NW to NE
            // to SE and back to SW. The cached array itself is returned, so writing into it
            // changes what later calls see.
            bounds = new Line[4];
            // West side
            bounds[0] = new Line(lng_West, lat_South, lng_West, lat_North);
            // North side
            bounds[1] = new Line(lng_West, lat_North, lng_East, lat_North);
            // East side
            bounds[2] = new Line(lng_East, lat_North, lng_East, lat_South);
            // South side
            bounds[3] = new Line(lng_East, lat_South, lng_West, lat_South);
        }
        return bounds;
    }

    public Polygon toPolygon() {
        // Corners in NW, SW, SE, NE order as (lng, lat) points; a new polygon is built on each
        // call.
        return new Polygon(Arrays.asList(new Point(lng_West, lat_North), new Point(lng_West, lat_South), new Point(lng_East, lat_South), new Point(lng_East, lat_North)));
    }

    @Override
    public String toString() {
        return "clsBoundingBox{" +
                "lat_North=" + lat_North +
                ", lat_South=" + lat_South +
                ", lng_West=" + lng_West +
                ", lng_East=" + lng_East +
                '}';
    }

    public boolean areCoordsInside(ICoordinates coords) {
        // A point lying exactly on any edge counts as inside.
        if (coords.lat() > lat_North) return false;
        if (coords.lat() < lat_South) return false;
        if (coords.lng() > lng_East) return false;
        return !(coords.lng() < lng_West);

    }

    public boolean areCoordsOnBounds(ICoordinates coords) {
        return getBoundsBorderByPoint(coords) != GeoEnum.CardinalDirections.Unknown;
    }

    public boolean isWayInside(Way way) {
        return areCoordsInside(way.start) && areCoordsInside(way.end);
    }

    public boolean doesWayIntersect(Way way) {
        return doesWayIntersect(way.start, way.end);

    }

    public boolean doesWayIntersect(ICoordinates a, ICoordinates b) {
        // Only the rectangle spanned by the two endpoints is compared with the box, not the
        // segment between them.
        return checkOverlap(Math.max(a.lat(), b.lat()), Math.min(a.lat(), b.lat()), Math.min(a.lng(), b.lng()), Math.max(a.lng(), b.lng()));
    }

    public boolean overlapsBoundingBox(BoundingBox b) {
        return checkOverlap(b.lat_North, b.lat_South, b.lng_West, b.lng_East);
    }

    private boolean checkOverlap(double w_North, double w_South, double w_West, double w_East) {
        // Strict comparisons: boxes that only share an edge do not overlap, e.g. longitudes -10..0
        // and 0..10 fail here because 0 <= 0.
        if (lng_East <= w_West) return false;
        if (w_East <= lng_West) return false;

        if (lat_North <= w_South) return false;
        return !(w_North <= lat_South);
    }

    public boolean intersectsBoundingBox(BoundingBox bb) {
        //Count the corners (keys 1 to 4) of each box lying inside the other one
        int i = 0, j = 0;
        for (int key = 1; key <= 4; key++) {
            if (bb.areCoordsInside(getKeyCoords(key))) i++;
            if (areCoordsInside(bb.getKeyCoords(key))) j++;
            // Example: A spans 0..10 in both lat and lng, B spans 5..15. At key 2, A's NE corner
            // (10,10) lies in B, so i becomes 1; at key 3, B's SW corner (5,5) lies in A, so j
            // becomes 1 and true is returned.
            if (i > 0 && j > 0) return true;
        }
        // Otherwise one box must hold some but not all of the other's corners, or hold none while
        // still overlapping (a cross shape); all four means plain containment, which does not count here.
        return (i > 0 && i < 4) || (j > 0 && j < 4) || (i == 0 && j == 0 && overlapsBoundingBox(bb));
    }

    /**
     * Finds the intersection between this bounding box and the given BB
     *
     * @param bounds Bounding box to intersect with
     * @return The intersection area as a single Bounding Box, null if they do not intersect
     */
    public BoundingBox intersection(BoundingBox bounds) {
        if (!overlapsBoundingBox(bounds)) return null;

        // Sorting each axis's four edges leaves the overlap between the second and third values:
        // longitudes -10..0 and -5..20 sort to [-10, -5, 0, 20], giving -5..0. The overlap check
        // above guarantees these middle values bound a real range.
        double[] x = new double[]{lng_West, lng_East, bounds.lng_West, bounds.lng_East};
        Arrays.sort(x);
        double[] y = new double[]{lat_South, lat_North, bounds.lat_South, bounds.lat_North};
        Arrays.sort(y);

        return new BoundingBox(y[2], y[1], x[1], x[2]);

    }

    public GeoEnum.CardinalDirections getBoundsBorderByPoint(ICoordinates point) {
        // Uses exact double comparisons. North and south are tested first, so a corner point
        // reports North or South, never West or East.
        if (point.lat() == lat_North) {
            return point.lng() >= lng_West && point.lng() <= lng_East ? GeoEnum.CardinalDirections.North : GeoEnum.CardinalDirections.Unknown;
        } else if (point.lat() == lat_South) {
            return point.lng() >= lng_West && point.lng() <= lng_East ? GeoEnum.CardinalDirections.South : GeoEnum.CardinalDirections.Unknown;
        } else if (point.lng() == lng_West) {
            return point.lat() >= lat_South && point.lat() <= lat_North ? GeoEnum.CardinalDirections.West : GeoEnum.CardinalDirections.Unknown;
        } else if (point.lng() == lng_East) {
            return point.lat() >= lat_South && point.lat() <= lat_North ? GeoEnum.CardinalDirections.East : GeoEnum.CardinalDirections.Unknown;
        }
        return GeoEnum.CardinalDirections.Unknown;
    }

    @Override
    public int sizeOf() {
        // Counts the four edge doubles at 8 bytes each; the cached corners and lines are not
        // included.
        return 8 * 4;
    }
}

/*
 * A value-type point with immutable double coordinates. Equality is tolerant through oT.eq, and
 * the hash rounds values to match. getDistance switches to the geographic distance when both
 * points implement ICoordinates. Otherwise it stays planar.
 */
package co.melvetro.ot.geometry;

import android.graphics.PointF;

import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;

import java.util.Objects;

/**
 * Planar 2D point. Base of Point3D and of the geographic Coordinates
 * (x = longitude, y = latitude).
 */
public class Point implements SizeOf {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point(int x, int y) {
        // The casts select the double constructor. Without them, this(x, y) would call this
        // constructor itself.
        this((double) x, (double) y);
    }

    public Point(Point p) {
        this(p.x, p.y);
    }

    public Point(PointF p) {
        // The float fields of PointF widen to double.
        this(p.x, p.y);
    }

    /**
     * Returns the point behind the coordinates (Coordinates and Coordinates3D are points already).
     */
    public static Point castCoordinates(ICoordinates coordinates) {
        // Delegates to the ICoordinates implementation, which decides what Point it returns.
        return coordinates.point();
    }

    @Override
    public int sizeOf() {
        // Counts only the two double fields: 16 bytes.
        return Double.BYTES * 2;
    }

    /**
     * Distance to the other point. Between two geographic points (ICoordinates) it is the
     * great-circle distance in metres, otherwise the planar euclidean distance.
     */
    public double getDistance(Point other) {
        // Both sides must implement ICoordinates. A geographic point paired with a plain point
        // falls back to the euclidean formula.
        if (this instanceof ICoordinates && other instanceof ICoordinates)
            return oT.Geo.getDistance((ICoordinates) this, (ICoordinates) other);
        return Math.hypot(x - other.x, y - other.y);
    }

    /**
     * Length of the point taken as a vector from the origin.
     */
    public double getLength() {
        return Math.hypot(x, y);
    }

    /**
     * Points are equal when both axes match within the tolerance of oT.eq.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Point))
            return false;
        Point that = (Point) obj;
        // Any non-Point object, including null, was already rejected above.
        return oT.eq(x, that.x) && oT.eq(y, that.y);
    }

    /**
     * Hashes the values rounded to 1e-7, so points equal within the tolerance mostly share a
     * bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(hashValue(x), hashValue(y));
    }

    private static long hashValue(double v) {
        // Scales to seven decimal places and rounds: 12.345678912 becomes 123456789.
        return Math.round(v * 1e7);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}

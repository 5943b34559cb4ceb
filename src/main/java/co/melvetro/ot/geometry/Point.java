package co.melvetro.ot.geometry;

import android.graphics.PointF;

import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;

import java.util.Objects;

/**
 * Planar 2D point, also used as a 2D vector. Base of Point3D and of the geographic Coordinates
 * (x = longitude, y = latitude).
 */
public class Point implements Vector, SizeOf {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point(int x, int y) {
        this((double) x, (double) y);
    }

    public Point(Point p) {
        this(p.x, p.y);
    }

    public Point(PointF p) {
        this(p.x, p.y);
    }

    /**
     * Returns the point behind the coordinates (Coordinates and Coordinates3D are points already).
     */
    public static Point castCoordinates(ICoordinates coordinates) {
        return coordinates.point();
    }

    @Override
    public int sizeOf() {
        return Double.BYTES * 2;
    }

    /**
     * Distance to the other point. Between two geographic points (ICoordinates) it is the
     * great-circle distance in metres, otherwise the planar euclidean distance.
     */
    public double getDistance(Point other) {
        if (this instanceof ICoordinates && other instanceof ICoordinates)
            return oT.Geo.getDistance((ICoordinates) this, (ICoordinates) other);
        return Math.hypot(x - other.x, y - other.y);
    }

    /// region @ VECTOR @
    @Override
    public Point multiplyScalar(double a) {
        return new Point(x * a, y * a);
    }

    @Override
    public Point addVector(Vector b) {
        Point p = (Point) b;
        return new Point(x + p.x, y + p.y);
    }

    @Override
    public Point subtractVector(Vector b) {
        Point p = (Point) b;
        return new Point(x - p.x, y - p.y);
    }

    @Override
    public double scalarProduct(Vector b) {
        Point p = (Point) b;
        return x * p.x + y * p.y;
    }

    /**
     * The cross product of two vectors in the plane points along z.
     */
    @Override
    public Vector crossProduct(Vector other) {
        Point p = (Point) other;
        return new Point3D(0, 0, x * p.y - y * p.x);
    }

    @Override
    public double getLength() {
        return Math.hypot(x, y);
    }
    /// endregion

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

    protected static long hashValue(double v) {
        return Math.round(v * 1e7);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}

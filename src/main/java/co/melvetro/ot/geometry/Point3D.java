/*
 * A Point with a z axis that also implements the Vector arithmetic. Every operation returns a new
 * instance. The vector methods cast their Vector argument to Point3D, so they accept only Point3D
 * operands. getLength is overridden to include z, while the inherited planar getDistance is not.
 */
package co.melvetro.ot.geometry;

import co.melvetro.ot.geospatial.Coordinates3D;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

/**
 * 3D point, also used as a 3D vector. getDistance stays planar (x/y), getDistance3D uses all axes.
 */
public class Point3D extends Point implements Vector {
    public final double z;

    public Point3D(double x, double y, double z) {
        super(x, y);
        this.z = z;
    }

    public Point3D(int x, int y, double z) {
        // Casting x and y to double selects the all-double constructor instead of calling itself
        // again.
        this((double) x, (double) y, z);
    }

    public Point3D(int x, int y, int z) {
        this((double) x, (double) y, (double) z);
    }

    public Point3D(Point p, double z) {
        this(p.x, p.y, z);
    }

    /**
     * A Point3D is returned as is, any other point is lifted to z = 0 (coordinates stay
     * coordinates).
     */
    public static Point3D castPoint(Point point) {
        // A Point3D is returned as the same instance. An ICoordinates becomes a Coordinates3D so
        // it keeps its geographic type. Anything else becomes a plain Point3D, so (3, 4) becomes
        // (3, 4, 0).
        if (point instanceof Point3D)
            return (Point3D) point;
        if (point instanceof ICoordinates)
            return new Coordinates3D((ICoordinates) point, 0);
        return new Point3D(point, 0);
    }

    @Override
    public int sizeOf() {
        return Double.BYTES * 3;
    }

    public double getDistance3D(Point3D other) {
        // A plain euclidean distance over all three axes, with no tolerance and no geographic
        // case.
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /// region @ VECTOR @
    @Override
    public Point3D multiplyScalar(double a) {
        return new Point3D(x * a, y * a, z * a);
    }

    @Override
    public Point3D addVector(Vector b) {
        // Throws ClassCastException when b is a Vector other than a Point3D; the same holds for
        // the methods below.
        Point3D p = (Point3D) b;
        return new Point3D(x + p.x, y + p.y, z + p.z);
    }

    @Override
    public Point3D subtractVector(Vector b) {
        Point3D p = (Point3D) b;
        return new Point3D(x - p.x, y - p.y, z - p.z);
    }

    @Override
    public double scalarProduct(Vector b) {
        Point3D p = (Point3D) b;
        return x * p.x + y * p.y + z * p.z;
    }

    @Override
    public Point3D crossProduct(Vector other) {
        Point3D p = (Point3D) other;
        // Right-handed cross product: (1,0,0) × (0,1,0) gives (0,0,1).
        return new Point3D(y * p.z - z * p.y, z * p.x - x * p.z, x * p.y - y * p.x);
    }

    @Override
    public double getLength() {
        // Unlike Point.getLength, this includes z: (1, 2, 2) has length 3.
        return Math.sqrt(x * x + y * y + z * z);
    }
    /// endregion

    /**
     * Against another Point3D the z values must match as well; against a 2D point only x/y count.
     * hashCode stays the planar one of Point, so it agrees with this in both cases.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        // A plain Point argument passes the check on x and y alone. Only a Point3D argument has
        // its z compared too.
        return !(obj instanceof Point3D) || oT.eq(z, ((Point3D) obj).z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}

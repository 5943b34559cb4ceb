/*
 * Models a bounded planar face: a plane with an in-plane 2D frame (origin p, unit xAxis and yAxis)
 * and a perimeter polygon expressed in that frame. Constructors either take the frame and
 * perimeter directly or derive both from 3D vertices projected onto the plane. Queries convert 3D
 * points into frame coordinates with pointInPlaneTo2D, test or clamp them against the perimeter,
 * and map 2D results back with point2DTo3D. The frame must therefore be set before the perimeter
 * is built from it.
 */
package co.melvetro.ot.geometry;

import co.melvetro.ot.oT;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class Surface extends Plane {
    public final Polygon perimeter;
    public final Point3D xAxis, yAxis;

    /**
     * Each axis is the in-plane part of the given vector: p plus the vector is projected with the
     * plane's closest-point method, p is subtracted back, and the result is scaled to unit length.
     * The perimeter is stored as given, so it must already be in these axes' coordinates.
     */
    public Surface(Point3D p, Point3D n, Polygon perimeter, Point3D xAxisVector, Point3D yAxisVector) {
        super(p, n);
        this.perimeter = perimeter;
        Point3D XVC = super.getClosestPoint(p.addVector(xAxisVector)).subtractVector(p);
        this.xAxis = XVC.multiplyScalar(1f / XVC.getLength());
        Point3D YVC = super.getClosestPoint(p.addVector(yAxisVector)).subtractVector(p);
        this.yAxis = YVC.multiplyScalar(1f / YVC.getLength());
    }

    /**
     * The normal is (v1 − v0) × (v2 − v0), so at least three vertices are needed and the first
     * three fix its direction; vertex 0 becomes the plane origin. Example: (0,0,0), (1,0,0),
     * (0,1,0) give normal (0,0,1).
     */
    public Surface(Point3D... vertices) {
        this(vertices[1].subtractVector(vertices[0]).crossProduct(vertices[2].subtractVector(vertices[0])), Arrays.asList(vertices));
    }

    public Surface(Point3D n, List<Point3D> vertices) {
        this(vertices.get(0), n, vertices);
    }

    /**
     * Projects the vertices onto the plane and drops duplicates the projection creates. xAxis
     * points from p to the first projected vertex that is not p, and yAxis is xAxis × n
     * normalized, perpendicular to both. The perimeter is the projected vertices in that frame, in
     * their original order.
     */
    public Surface(Point3D p, Point3D n, List<Point3D> vertices) {
        super(p, n);
        //Check whether p is on a vertex before any mapping
        boolean originIsPoint = vertices.get(0).equals(p);
        List<Point3D> projectedToPlane = vertices.stream().map(v -> super.getClosestPoint(v)).distinct().collect(Collectors.toList());
        // Fewer than three distinct projected points cannot enclose an area; vertices that project
        // onto two points give size 2 and the exception.
        if (projectedToPlane.size() < 3) {
            throw new RuntimeException("Invalid Polygon. At least three distinct points (" + projectedToPlane.size() + ") required.");
        }
        // Index 1 is taken when vertex 0 coincides with p, because a vector from p to itself has
        // zero length and could not be normalized.
        Point3D XVC = projectedToPlane.get((originIsPoint || projectedToPlane.get(0).equals(p)) ? 1 : 0).subtractVector(p);
        this.xAxis = XVC.multiplyScalar(1f / XVC.getLength());
        Point3D YVC = XVC.crossProduct(n);
        this.yAxis = YVC.multiplyScalar(1f / YVC.getLength());
        List<Point> projectedToSurfacePlane = projectedToPlane.stream().map(this::pointInPlaneTo2D).collect(Collectors.toList());
        this.perimeter = new Polygon(projectedToSurfacePlane);
    }

    @Override
    public int sizeOf() {
        // yAxis is counted by doubling xAxis's size.
        return super.sizeOf() + 2 * xAxis.sizeOf() + perimeter.sizeOf();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Surface)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        Surface surface = (Surface) o;
        return java.util.Objects.equals(perimeter, surface.perimeter) && java.util.Objects.equals(xAxis, surface.xAxis) && java.util.Objects.equals(yAxis, surface.yAxis);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), perimeter, xAxis, yAxis);
    }

    /**
     * Coordinates are the dot products of (p3 − p) with the unit axes, so any offset along the
     * normal is dropped. castReturn keeps the ICoordinates type of the origin.
     */
    private Point pointInPlaneTo2D(Point3D p3) {
        Point3D r = p3.subtractVector(p);
        return oT.Geometry.castReturn(p, new Point(xAxis.scalarProduct(r), yAxis.scalarProduct(r)));
    }

    /**
     * Inverse of pointInPlaneTo2D: origin plus x times xAxis plus y times yAxis; this.p is needed
     * because the parameter hides the field.
     */
    private Point3D point2DTo3D(Point p) {
        return this.p.addVector(xAxis.multiplyScalar(p.x)).addVector(yAxis.multiplyScalar(p.y));
    }

    public boolean isInSurface(Point3D p) {
        // The point must lie on the plane and its frame coordinates must be inside or on the
        // perimeter.
        return isInPlane(p) && perimeter.isPointInsideOrOnPerimeter(pointInPlaneTo2D(super.getClosestPoint(p)));
    }

    @Override
    public Point3D getClosestPoint(Point3D p) {
        // Projects onto the plane first; if the projection falls outside the perimeter, the
        // nearest perimeter point in 2D is lifted back to 3D. Example: origin (0,0,0), axes along
        // x and y, unit-square perimeter: (2,0.5,3) projects to (2,0.5), outside, so the result is
        // (1,0.5,0).
        Point3D pointOnPlane = super.getClosestPoint(p);
        Point pc = pointInPlaneTo2D(pointOnPlane);
        if (perimeter.isPointInsideOrOnPerimeter(pc)) {
            return pointOnPlane;
        } else {
            return point2DTo3D(perimeter.getClosestPoint(pc));
        }
    }

    @Override
    public Point3D getClosestPoint(Line3D l) {
        // The plane's closest point for the line is kept when it is inside the perimeter;
        // otherwise the line is expressed in the surface frame and the perimeter finds its closest
        // point to it.
        Point3D intersection = super.getClosestPoint(l);
        Point pc = pointInPlaneTo2D(intersection);
        if (perimeter.isPointInsideOrOnPerimeter(pc)) {
            return intersection;
        } else {
            //Transform the line into the local coordinates of the surface
            Point3D start = l.start.subtractVector(p);
            // The third coordinate is the offset along n, so the line passed on keeps its height
            // above the plane as well as its in-plane track.
            Point3D localStart = oT.Geometry.castReturn(p, new Point3D(xAxis.scalarProduct(start), yAxis.scalarProduct(start), n.scalarProduct(start)));
            Point3D end = l.end.subtractVector(p);
            Point3D localEnd = oT.Geometry.castReturn(p, new Point3D(xAxis.scalarProduct(end), yAxis.scalarProduct(end), n.scalarProduct(end)));
            // The infinite flag is carried over so a segment stays a segment in local coordinates.
            return point2DTo3D(perimeter.getClosestPoint(new Line3D(localStart, localEnd, l.infinite)));
        }
    }

}

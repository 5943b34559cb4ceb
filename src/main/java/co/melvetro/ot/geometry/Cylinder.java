package co.melvetro.ot.geometry;

import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.Coordinates3D;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.geospatial.projection.LambertConformalConic;
import co.melvetro.ot.geospatial.projection.MapProjection;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A vertical prism: a 2D contour extruded from bottom to top.
 */
public class Cylinder implements SizeOf {
    protected final Polygon polygon;
    protected final double bottom;
    protected final double top;
    /**
     * Projection and surfaces are lazily built caches; transient keeps them out of serialization,
     * and volatile makes the double-checked locking below publish them correctly.
     */
    transient private volatile MapProjection projection = null;
    transient private volatile List<Surface> surfaces = null;

    public Cylinder(Polygon polygon, double bottom, double top) {
        this.polygon = polygon;
        this.bottom = bottom;
        this.top = top;
    }

    @Override
    public int sizeOf() {
        // Sixteen bytes are counted for the two doubles.
        return polygon.sizeOf()  + 16;
    }



    protected MapProjection getProjection() {
        if(projection != null)
            return projection;
        synchronized (this) {
            if(this.projection == null)
                this.projection = new LambertConformalConic(this.getShape().getBoundingBox());
            return this.projection;
        }
    }

    /**
     * Surfaces are built once. Later calls return the cached list whatever projection they pass,
     * so the first caller's projection wins.
     */
    public List<Surface> getSurfaces(MapProjection projection) {
        if(this.surfaces != null) return this.surfaces;
        synchronized (this) {
            if(this.surfaces == null){
                // Only the first point is checked to decide whether the shape uses coordinates.
                // Coordinates fall back to this cylinder's own projection, while plain points must
                // not be given one.
                if(polygon.getPoint(0) instanceof  ICoordinates){
                    if(projection == null)
                        projection = getProjection();
                }
                else if (projection != null)
                    throw new IllegalArgumentException("Cylinder of plain points but map projection != null");

                surfaces = buildSurfaces(projection);
            }
        return this.surfaces;
        }
    }

    protected List<Surface> buildSurfaces(MapProjection projection) {
        Polygon polygon = this.polygon;
        if(projection != null)
            polygon = this.polygon.projectToMap(projection);

        List<Surface> list = new ArrayList<>();
        // Top and bottom caps share the projected contour, with normals +z and -z.
        list.add(new Surface(
                new Point3D(0,0, top),
                new Point3D(0,0,1),
                polygon,
                new Point3D(1,0,0), new Point3D(0,1,0)
        ));
        list.add(new Surface(
                new Point3D(0,0, bottom),
                new Point3D(0,0,-1),
                polygon,
                new Point3D(1,0,0), new Point3D(0,1,0)
        ));

        // A flat cylinder gets no side faces, since they would have zero height.
        if(!oT.eq(top, bottom))
        for(Line line : polygon.getSegments())
            list.add(
                    new Surface(
                            new Point3D(line.start,top),
                            new Point3D(line.start,bottom),
                            new Point3D(line.end, bottom),
                            new Point3D(line.end, top)
                    )
            );


        return list;
    }


    public Polygon getShape() {
        return polygon;
    }

    public double getBottom() {
        return bottom;
    }

    public double getTop() {
        return top;
    }

    /**
     * Checks whether the given point is inside this cylinder or not.
     *
     * @param point to be checked
     * @return true for the point being inside the cylinder or on the surface, false otherwise.
     */
    public boolean isPointInside(Point3D point) {
        return isPointVerticalMatch(point) && polygon.isInside(point);
    }

    /**
     * Checks whether the height of the given point lies between the bottom and the top of this cylinder.
     *
     * @param point to be checked
     * @return true if the height of the point is above the bottom and below the top, false otherwise.
     */
    public boolean isPointVerticalMatch(Point3D point) {
        // Strict comparisons mean a point exactly at bottom or top is not a vertical match, even
        // though isPointInside's doc mentions the surface.
        return oT.gt(point.z, bottom) && oT.st(point.z, top);
    }

    /**
     * <p>Checks whether the given line is inside this cylinder or not without intersecting with an edge
     * or a face.</p>
     *
     * @param start is one point of the line
     * @param end   is the other end
     * @return true if the line is inside without intersecting, false otherwise
     */
    public boolean isLineEntirelyInside(Point3D start, Point3D end) {
        return isPointInside(start) &&
                isPointInside(end) &&
                polygon.getIntersectionsWithLine(start, end) == null;
    }

    /**
     * <p>Checks whether the given line is contained in this cylinder, i.e. it does not cross a side face
     * but intersects with the cylinder.</p>
     *
     * @param start is one point of the line
     * @param end   is the other end
     * @return true if the line is contained, false otherwise
     */
    protected boolean isLineContained(Point3D start, Point3D end) {
        // Index 2 of the result means a side face is crossed.
        return !checkFaceIntersections(start, end)[2] && doesLineIntersect(start, end);
    }


    /**
     * <p>Checks whether the given line does enter this cylinder or edges or a face
     * thereof or not.</p>
     *
     * @param start is one point of the line
     * @param end   is the other end
     * @return true if the line is intersecting with anything of the cylinder, false otherwise
     */
    public boolean doesLineIntersect(Point3D start, Point3D end) {

        // Heights within this tolerance of top or bottom count as on that face, so touching a cap
        // is not an intersection.
        final double overlapTolerance = oT.epsilon(top, bottom);

        final double topLim = top - overlapTolerance;
        final double bottomLim = bottom + overlapTolerance;

        // A line lying wholly above or wholly below the cylinder cannot hit it.
        if ((start.z >= topLim && end.z >= topLim)|| (start.z <= bottomLim && end.z <= bottomLim))
            return false;


        boolean startInside = polygon.isInsideContour(start);
        if (startInside && start.z > bottomLim && start.z < topLim) return true;

        boolean endInside = polygon.isInsideContour(end);
        if (endInside && end.z > bottomLim && end.z < topLim) return true;

        // With both ends inside the contour, the line passes through the vertical span, because
        // the case of both ends above or both below was already excluded.
        if (startInside && endInside)
            return true;

        boolean crossTop, crossBottom, crossSides, crossContour;
        boolean[] booleans = checkFaceIntersections(start, end);
        crossTop = booleans[0];
        crossBottom = booleans[1];
        crossSides = booleans[2];
        crossContour = booleans[3];

        if (crossContour)
            return true;

        if (crossTop && crossBottom)
            return true;

        // With one end inside the contour, a side crossing or a cap crossing toward the interior
        // height means the line enters.
        if (startInside || endInside) {
            if(crossSides)
                return true;
            if (crossTop || crossBottom) {
                double inside;
                if (startInside)
                    inside = start.z;
                else
                    inside = end.z;
                if ((crossTop && inside < topLim) || (crossBottom && inside > bottomLim))
                    return true;
            }
        }

        return false;
    }

    /**
     * @param start is one point of the line
     * @param end   is the other end
     * @return a set of booleans with first if crossing the top face, second if crossing the bottom face, third if crossing a side face, fourth if crossing the contour at least twice between bottom and top
     */
    private boolean[] checkFaceIntersections(Point3D start, Point3D end) {
        boolean crossTop = false;
        boolean crossBottom = false;
        boolean crossSides = false;
        boolean crossContour = false;

        HashSet<Point> crossContourPoints = polygon.getIntersectionsWithLine(start, end);
        boolean startInside = polygon.isInsideContour(start);
        boolean endInside = polygon.isInsideContour(end);

        //it crosses somewhere!
        if (crossContourPoints != null) {
            //Is one of the intersections being between the top and the bottom? Then it is side-crossing.
            for (Point crossPoint : crossContourPoints) {
                // The crossing's height is found by interpolating z along the line by distance
                // from start. For geographic points the crossing is wrapped as Coordinates so the
                // distance uses the same metric.
                double z = oT.Geometry.interpolateLinear(0, start.z, Line.length(start, end), end.z, start.getDistance((start instanceof  ICoordinates) ? new Coordinates(crossPoint) : crossPoint));
                if (oT.gt(z, bottom) && oT.st(z, top)) {
                    crossSides = true;
                    if (crossContourPoints.size() >= 2) {
                        crossContour = true;
                        // Two or more crossings, with one of them between the caps, are enough to
                        // set every flag needed; the loop stops early.
                        break;
                    }
                }
                //is it hitting the bottom?
                else if (oT.st(z, bottom)) {
                    if (startInside) {
                        if (oT.gt(start.z, bottom))
                            crossBottom = true;
                        if (oT.gt(start.z, top))
                            crossTop = true;
                    }
                    if (endInside) {
                        if (oT.gt(end.z, bottom))
                            crossBottom = true;
                        if (oT.gt(end.z, top))
                            crossTop = true;
                    }
                }
                //is it hitting the top?
                else if (oT.gt(z, top)) {
                    if (startInside) {
                        if (oT.st(start.z, bottom))
                            crossBottom = true;
                        if (oT.st(start.z, top))
                            crossTop = true;
                    }
                    if (endInside) {
                        if (oT.st(end.z, bottom))
                            crossBottom = true;
                        if (oT.st(end.z, top))
                            crossTop = true;
                    }
                }
                //exactly on top or bottom?
                else if (oT.eq(z, bottom) || oT.eq(z, top)) {
                    // A crossing exactly at cap height is assigned to the nearer cap.
                    if (Math.abs(z - top) < Math.abs(z - bottom))
                        crossTop = true;
                    else
                        crossBottom = true;
                }
            }
        }
        return new boolean[]{crossTop, crossBottom, crossSides, crossContour};
    }

    /**
     * <p>Creates and returns the point with the shortest distance to the given point.
     * If the given point is inside the cylinder, the given point is returned since it is already closest. Otherwise, it
     * searches for the shortest distance nearby surfaces according to the principals of "perpendicaularity"
     * which also means if the shortest distance from a point to a line hits it within the line, it is that
     * point. If not, the point with the shortest distance to the nearby edge being inside on one side and
     * infinitely above/below/left/right on the other, is chosen.</p>
     *
     * @param point to find the shortest distance to
     * @return the point with the shortest distance to the given point.
     */
    public Point3D getClosestPoint(Point3D point){
        // Points inside are already closest and are returned unchanged.
        if (isPointInside(point)) return point;
        Point3D closest = null;
        double closestDistance = Double.MAX_VALUE;

        MapProjection projection = null;
        if(point instanceof ICoordinates)
            projection = this.getProjection();
        if(projection != null)
            point = new Point3D(projection.toMap((ICoordinates)point), point.z);

        for(Surface surface : getSurfaces(projection)){
            Point3D closestCandidate = surface.getClosestPoint(point);
            double candidateDistance = closestCandidate.getDistance3D(point);
            if(candidateDistance < closestDistance) {
                closest = closestCandidate;
                closestDistance = candidateDistance;
            }
        }

        if(closest != null && projection != null)
            closest = new Coordinates3D(projection.fromMap(closest), closest.z);

        return closest;
    }

    public Point3D getClosestPoint(Line3D line) {
        return getShortestConnection(line).start;
    }

    public Line3D getShortestConnection(Line3D line) {
        Line3D shortest = null;

        MapProjection projection = null;
        if(line.start instanceof ICoordinates)
            projection = this.getProjection();
        // Both ends are projected with the same projection; the infinite flag is kept.
        if(projection != null)
            line = new Line3D(
                    new Point3D(projection.toMap((ICoordinates) line.start), line.start.z),
                    new Point3D(projection.toMap((ICoordinates) line.end),line.end.z), line.infinite);

        for(Surface surface : getSurfaces(projection)){

            Line3D connection = surface.getShortestConnection(line);
            if(shortest == null || connection.getLength() < shortest.getLength())
                shortest = connection;

        }
        if(shortest != null && projection != null)
            shortest = new Line3D(new Coordinates3D(projection.fromMap(shortest.start), shortest.start.z), new Coordinates3D(projection.fromMap(shortest.end),shortest.end.z), shortest.infinite);
        return  shortest;

    }
}

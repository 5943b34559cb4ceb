package co.melvetro.ot.geometry;

import android.graphics.PointF;

import androidx.core.util.Pair;

import clipper2.core.ClipType;
import clipper2.core.FillRule;
import clipper2.core.PathType;
import clipper2.engine.Clipper64;
import clipper2.engine.PolyTree64;
import clipper2.offset.JoinType;

import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.geospatial.Way;
import co.melvetro.ot.geospatial.projection.LambertConformalConic;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.IntegerList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Planar polygon (2D geometry in projected coordinates) built on LineStringType.
 */
public class Polygon extends LineStringType<Polygon> {
    @Override
    public Polygon newInstance(List<Point> points) {
        return new Polygon(points);
    }

    private transient Point centroid = null;
    private transient ePolygonDirections direction;

    ///region $ CONSTRUCTORS $

    protected Polygon(Polygon oldPolygon) {
        super(oldPolygon);
        // The cached direction is carried over because the copied points are the same ring.
        direction = oldPolygon.direction;
    }

    private Polygon(List<Point> pointList, List<Line> sideList) {
        super(pointList, sideList, true);
    }

    public Polygon(Point... points) {
        this(List.of(points));
    }

    public Polygon(List<Point> pointList) {
        this(pointList, null);
    }

    public static Polygon fromPointFs(List<PointF> array) {
        return new Polygon(pointListFromPointFs(array));
    }

    public static Polygon fromSegments(List<Line> sideList) {
        return new Polygon(null, sideList);
    }

    public static boolean isValidPointFList(List<PointF> list) {
        return isValidPointFList(list, true);
    }

    /**
     * Creates a flat rectangle polygon around a {@link Way} (planar).
     *
     * @param way         the way to create the polygon around (from {@link Way#start} to {@link
     *                    Way#end}).
     * @param lengthRight the distance from the way to each long side of the rectangle.
     * @return new polygon.
     */
    public static Polygon aroundWayFlat(Way way, double lengthRight) {
        // Corners go start-left, start-right, end-right, end-left so the ring does not cross
        // itself; the rectangle ends exactly at the way's end points.
        double bearing = way.getBearing();
        return new Polygon(Arrays.asList(
                oT.Geo.getDestination(way.start, bearing + 90, lengthRight),
                oT.Geo.getDestination(way.start, bearing - 90, lengthRight),
                oT.Geo.getDestination(way.end, bearing - 90, lengthRight),
                oT.Geo.getDestination(way.end, bearing + 90, lengthRight)
        ));
    }

    /**
     * Creates a flat rectangle polygon around a {@link Way} (planar) that also extends beyond both
     * ends of the way.
     *
     * @param way                                the way to create the polygon around (from {@link
     *                                           Way#start} to {@link Way#end}).
     * @param distanceToMiddleOfSquareInPolygons the distance between the way and each of the 4
     *                                           sides of the polygon.
     * @return new polygon.
     */
    public static Polygon aroundWay(Way way, double distanceToMiddleOfSquareInPolygons) {
        // The corners lie on the diagonals, so sqrt(2) times the distance puts each side that
        // distance from the way; for 10 the corners are about 14.14 away at 45 degrees off the
        // bearing.
        double bearing = way.getBearing(),
                d = distanceToMiddleOfSquareInPolygons * Math.sqrt(2);
        return new Polygon(Arrays.asList(
                oT.Geo.getDestination(way.start, bearing + 135, d),
                oT.Geo.getDestination(way.start, bearing - 135, d),
                oT.Geo.getDestination(way.end, bearing - 45, d),
                oT.Geo.getDestination(way.end, bearing + 45, d)
        ));
    }

    /**
     * Creates a flat rectangle polygon around the way from {@code start} to {@code end} (planar)
     * that also extends beyond both ends of the way.
     *
     * @param distanceToMiddleOfSquareInPolygons the distance between the way and each of the 4
     *                                           sides of the polygon.
     * @return new polygon.
     */
    public static Polygon aroundWay(ICoordinates start, ICoordinates end,
            double distanceToMiddleOfSquareInPolygons) {
        return aroundWay(new Way(start, end), distanceToMiddleOfSquareInPolygons);
    }

    ///endregion

    ///region $ GEOMETRIC PROPERTIES $

    @Override
    protected void updatePoints(List<Point> newPoints) {
        rwl.writeAction(() -> {
            super.updatePoints(newPoints);
            // Changing the points invalidates the cached direction and centroid so the next
            // getDirection and getCentroid recompute them.
            direction = null;
            centroid = null;
        });
    }

    /**
     * Gets the direction of the polygon.
     *
     * @return clockwise or counterclockwise depending on whether the polygon is defined clockwise
     * or counterclockwise
     * (respectively). If the polygon's direction is zero it is considered clockwise.
     */
    public ePolygonDirections getDirection() {
        return rwl.readAction(() -> {
            if (direction != null) {
                return direction;
            }
            // Double-checked under the synced read so only one thread computes and stores the
            // cached direction.
            return rwl.syncedReadAction(() -> {
                if (direction == null) {
                    direction = getGaussArea() > 0
                            ? ePolygonDirections.counterclockwise
                            : ePolygonDirections.clockwise;
                }
                return direction;
            });
        });
    }

    /**
     * Gets the polygon's area in projected coordinates.
     * Depending on your application, this might not be enough and LambertConformalConic distances
     * might be needed.
     *
     * @return positive number (see {@link #getGaussArea()}).
     */
    public double getArea() {
        return Math.abs(getGaussArea());
    }

    public double getAreaCoords() {
        return projectToMap(new LambertConformalConic(getBoundingBox())).getArea();
    }

    /**
     * Gets the Gauss area and hence the polygon's direction. You should normally use @link{getArea}
     * or @link{getDirection}.
     *
     * @return A positive value if the polygon is counterclockwise. A negative number if the
     * polygon is clockwise.
     */
    private double getGaussArea() {
        return rwl.readAction(() -> {
            boolean openWay = true;
            // An explicitly closed ring repeats its first point at the end, so one fewer distinct
            // vertex is needed and the duplicate is skipped as the last index.
            if (points.get(0).equals(points.get(points.size() - 1))) {
                openWay = false;
            }
            // Fewer than three distinct vertices have no area; the zero result makes getDirection
            // report clockwise.
            if (points.size() < (openWay ? 3 : 4)) {
                return 0.0;
            }
            double sum = 0.0;
            int lastPointIndex = points.size() - (openWay ? 1 : 2);
            // Shoelace form x_i * (y_next - y_prev), wrapping at both ends; for (0,0),(1,0),(0,1)
            // the sum is 1 and the area 0.5, positive for counterclockwise.
            for (int idx = 0; idx <= lastPointIndex; ++idx) {
                double sx1 = points.get(idx).x;
                double sy2 = points.get(idx + 1 <= lastPointIndex ? idx + 1 : 0).y;
                double sy0 = points.get(idx - 1 >= 0 ? idx - 1 : lastPointIndex).y;
                double v = sx1 * (sy2 - sy0);
                sum += v;
            }
            return sum / 2.0;
        });
    }

    /**
     * Computes the centroid of the polygon from its points. The result is cached.
     *
     * @return the centroid
     */
    public Point getCentroid() {
        return rwl.readAction(() -> {
            if (centroid != null) {
                return centroid;
            }
            return rwl.syncedReadAction(() -> {
                double xSum = 0;
                double ySum = 0;
                // getPoint(i + 1) is expected to wrap to the first point for the last index,
                // closing the ring for the centroid sum.
                for (int i = 0; i < points.size(); i++) {
                    Point p = getPoint(i),
                            pNext = getPoint(i + 1);
                    xSum += (p.x + pNext.x) * (p.x * pNext.y - pNext.x * p.y);
                    ySum += (p.y + pNext.y) * (p.x * pNext.y - pNext.x * p.y);
                }

                double area = getGaussArea();
                // The centroid formula divides by 6 times the signed area; a degenerate polygon
                // gives area 0 and thus an infinite or NaN centroid that is still cached.
                area = 6 * area;
                centroid = new Point(xSum / area, ySum / area);
                return centroid;
            });
        });
    }

    ///endregion

    /// region @ COMPARISON @
    /**
     * Determines if the specified polygon is in contour
     *
     * @param polygon the polygon to check if it is in contour
     * @return true if is the specified polygon is included in the current in contour
     */
    public boolean isInsideContour(Polygon polygon) {
        if (!getBoundingRect().overlapsRect(polygon.getBoundingRect())) {
            return false;
        }
        // Any vertex of the other polygon that is not on this perimeter decides containment; if
        // every vertex is on the perimeter the polygon counts as inside.
        Point p = polygon.rwl.readAction(() -> {
            for (Point point : polygon.points) {
                if (!isPointOnPerimeter(point)) {
                    return point;
                }
            }
            return null;
        });
        if (p != null) {
            return isInsideContour(p);
        }
        return true;
    }

    /**
     * Returns true if the current polygon's contour overlaps the specified's contour.
     *
     * @param polygon the polygon to check if this instance overlaps
     */
    public boolean overlapsContour(Polygon polygon) {
        return rwl.readAction(() -> {
            if (!getBoundingRect().overlapsRect(polygon.getBoundingRect())) {
                return false;
            }
            return polygon.rwl.readAction(() -> {
                // Either inside
                for (Point point : polygon.points) {
                    if (isInsideContour(point)) {
                        return true;
                    }
                }
                for (Point point : this.points) {
                    if (polygon.isInsideContour(point)) {
                        return true;
                    }
                }
                // OR crossing
                for (int i = 0; i < points.size(); i++) {
                    for (int j = 0; j < polygon.points.size(); j++) {
                        if (oT.Geometry.getIntersectionOfLineSegments2D(points.get(i),
                                oT.wrapGet(points, i + 1), polygon.points.get(j),
                                oT.wrapGet(polygon.points, j + 1)) != null) {
                            return true;
                        }
                    }
                }
                // Or totally equal
                return isCongruent(polygon);
            });
        });

    }

    @Override
    public boolean isCongruent(LineStringType<Polygon> polyOrLine) {
        if (!getBoundingRect().overlapsRect(polyOrLine.getBoundingRect())) {
            return false;
        }
        final double targetArea = getArea();
        return polyOrLine.rwl.readAction(() -> {
            // Areas within 0.1 percent of this area are treated as equal before checking that
            // every vertex lies on this perimeter.
            if (Math.abs(targetArea - ((Polygon) polyOrLine).getArea()) < targetArea * 0.001) {
                for (Point p : polyOrLine.points) {
                    if (!isPointOnPerimeter(p)) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        });
    }

    public boolean isLineEntirelyInside(Point p1, Point p2) {
        return this.rwl.readAction(() -> isInside(p1) && isInside(p2) &&
                this.getIntersectionsWithLine(p1, p2) == null);
    }

    @Override
    public boolean doesLineIntersect(Point p1, Point p2) {
        return this.rwl.readAction(() -> isInsideContour(p1)
                || isInsideContour(p2) || super.doesLineIntersect(p1, p2));
    }

    public IntersectionType getLineIntersectionType(Point p1, Point p2) {
        if (getBoundingRect().overlapsRect(p1, p2)) {
            return this.rwl.readAction(() -> {
                boolean p1InPoly = isInsideContour(p1),
                        p2InPoly = isInsideContour(p2), lineIntersects = getIntersectionsWithLine(p1,
                        p2) != null;
                if (p1InPoly && p2InPoly && !lineIntersects) {
                    return IntersectionType.entirelyInside;
                }
                if (!p1InPoly && !p2InPoly && !lineIntersects) {
                    return IntersectionType.noIntersection;
                }
                return IntersectionType.intersecting;
            }
            );
        } else {
            return IntersectionType.noIntersection;
        }
    }

    @Override
    public HashSet<Point> getIntersectionsWithLine(Point p1, Point p2) {
        if (!getBoundingRect().overlapsRect(p1, p2)) {
            return null;
        }
        return rwl.readAction(() -> {
            // Intersections located on a vertex
            HashSet<Point> multiInts = new HashSet<>(0),
                    // Intersections located inside an edge
                    singleInts = new HashSet<>(0);
            for (int i = 0, prevIndex = points.size() - 1; i < points.size();
                    prevIndex = i++) {
                Point pi = points.get(i),
                        pPrev = points.get(prevIndex),
                        t = oT.Geometry.getIntersectionOfLineSegments2D(p1, p2, pPrev, pi);
                if (t != null) {
                    if (t.equals(pPrev) || t.equals(pi)) {
                        multiInts.add(t);
                    } else {
                        singleInts.add(t);
                    }
                }
            }
            // Vertex hits on consecutive vertices are dropped; if two or more vertex hits remain,
            // they are kept only if the segment between them crosses an edge or lies inside
            if (multiInts.size() > 1) {
                // 1. Get the points in the order of appearance.
                List<Pair<Integer, Point>> ints = new ArrayList<>();
                for (Point p : multiInts) {
                    ints.add(new Pair<>(points.indexOf(p), p));
                }
                // Sorting by vertex index lets neighbouring indices reveal hits along one polygon
                // edge.
                ints.sort(Comparator.comparingInt(pair -> pair.first));
                // 2. Find out which are touching
                IntegerList overlapIndices = new IntegerList();
                // The first and the last point of the polygon are consecutive as well
                if (ints.get(0).first == 0) {
                    if (ints.get(ints.size() - 1).first == getPointCount() - 1) {
                        overlapIndices.add(0);
                        overlapIndices.add(ints.size() - 1);
                    }
                }
                for (int i = 1; i < ints.size(); ++i) {
                    if (ints.get(i).first - ints.get(i - 1).first == 1) {
                        if (!overlapIndices.contains(i - 1)) {
                            overlapIndices.add(i - 1);
                        }
                        if (!overlapIndices.contains(i)) {
                            overlapIndices.add(i);
                        }
                    }
                }
                // 3. Remove them
                for (int index : overlapIndices) {
                    multiInts.remove(ints.get(index).second);
                }
                if (multiInts.size() > 1) {
                    // Check whether the segment between two remaining hits crosses an edge
                    Iterator<Point> it = multiInts.iterator();
                    Point a1 = it.next(), a2 = it.next();
                    boolean crosses = false;
                    for (int i = 0; i < points.size(); ++i) {
                        if (!oT.Geometry.checkIfLinesShareStartOrEnd(points.get(i),
                                oT.wrapGet(points, i + 1), a1, a2)) {
                            if (oT.Geometry.getIntersectionOfLineSegments2D(points.get(i),
                                    oT.wrapGet(points, i + 1), a1, a2) != null) {
                                crosses = true;
                                break;
                            }
                        }
                    }
                    // If it doesn't cross and lies outside, discard the vertex hits
                    if (!crosses) {
                        if (!isInsideContour(Line.getMidPoint(a1, a2))) {
                            multiInts.clear();
                        }
                    }
                }
            }
            singleInts.addAll(multiInts);
            // A single crossing with both ends outside only grazes the polygon, so it is not
            // reported.
            if (singleInts.size() == 1 && !isInsideContour(p1) && !isInsideContour(p2)) {
                singleInts.clear();
            }
            return singleInts.isEmpty() ? null : singleInts;
        });
    }

    public boolean isInside(Point p) {
        return isInsideContour(p);
    }

    /**
     * Tests if the Euclidean point is in the contour of the polygon (ray casting).
     * A point equal to one of the polygon's points is not considered inside.
     *
     * @param pt Point to test for.
     * @return true if the point is inside the contour.
     */
    public boolean isInsideContour(Point pt) {
        if (!getBoundingRect().isInside(pt)) {
            return false;
        }
        return rwl.readAction(() -> {
            boolean j = false;
            Point previous = points.get(points.size() - 1);
            for (int i = 0; i < points.size(); previous = points.get(i), i++) {
                Point p = points.get(i);
                // A point equal to a vertex is reported as outside.
                if (p.equals(pt)) {
                    return false;
                }
                // Half-open test on x counts a vertex shared by two edges only once, and the
                // vertical edge case never divides by zero here because the x values differ.
                if ((p.x < pt.x && previous.x >= pt.x) || (previous.x < pt.x && p.x >= pt.x)) {               // The y-coordinate of the intersection of the ray with the edge pi pi-1 needs to be lower
                    if (p.y + (pt.x - p.x) / (previous.x - p.x) * (previous.y - p.y) < pt.y) {
                        j = !j;
                    }
                }
            }
            return j;
        });
    }

    public boolean isPointInsideOrOnPerimeter(Point point) {
        return isInside(point) || isPointOnPerimeter(point);
    }

    /// endregion

    /// region @ TRANSFORMS @
    @Override
    public List<MultiPolygon> offset(double distance, int precision, JoinType joinType) {
        // A zero offset skips clipping and returns the polygon unchanged as one multipolygon.
        if (distance == 0) {
            return rwl.readAction(() -> oT.singletonArrayList(new MultiPolygon(points)));
        } else {
            return super.offset(distance, precision, joinType);
        }
    }

    @Override
    public List<MultiPolygon> offsetCoordinates(double distanceInCoordinates, JoinType joinType) {
        if (distanceInCoordinates == 0) {
            return rwl.readAction(() -> oT.singletonArrayList(new MultiPolygon(points)));
        } else {
            return super.offsetCoordinates(distanceInCoordinates, joinType);
        }
    }

    @Override
    public List<Polygon> clip(Polygon otherPolygon, int precision) {
        if (otherPolygon == null) {
            return oT.singletonArrayList(this);
        }
        // Without overlap the intersection is empty, so the clipper is not run.
        if (!overlapsContour(otherPolygon)) {
            return Collections.emptyList();
        }
        // Both read locks are held so neither polygon changes while its paths are copied into the
        // clipper.
        return rwl.readAction(() -> otherPolygon.rwl.readAction(() -> {// Init
            PolyTree64 solution = new PolyTree64();
            Clipper64 clipper = new Clipper64();
            // Push paths to clipper
            addPolygonToClipper(clipper, PathType.Subject, this, precision, true);
            addPolygonToClipper(clipper, PathType.Clip, otherPolygon, precision, true);
            // Clip
            clipper.Execute(ClipType.Intersection, FillRule.EvenOdd, solution);
            ArrayList<Polygon> result = new ArrayList<>(solution.getCount());
            ePolygonDirections direction = getDirection();
            // Convert back to polygons
            for (int i = 0; i < solution.getCount(); i++) {
                // Results take this polygon's direction so output rings are oriented like the
                // input.
                result.add(fromPolyTree(solution.get(i), precision, direction));
            }
            return result;
        }));
    }

    @Override
    public Polygon join(Polygon mergePolygon, int precision) {
        if (mergePolygon == null || !overlapsContour(mergePolygon)) {
            return this;
        }
        return rwl.readAction(() -> mergePolygon.rwl.readAction(() -> {
            // Init
            PolyTree64 solution = new PolyTree64();
            Clipper64 clipper = new Clipper64();
            // Push paths to clipper
            addPolygonToClipper(clipper, PathType.Subject, this, precision, true);
            addPolygonToClipper(clipper, PathType.Clip, mergePolygon, precision, true);
            // Clip
            clipper.Execute(ClipType.Union, FillRule.EvenOdd, solution);
            // Convert back to Polygon
            return fromPolyTree(solution.get(0), precision, getDirection());
        }));
    }

    public List<MultiPolygon> subtract(Polygon polygonToSubstract, int precision) {
        if (polygonToSubstract == null || !overlapsContour(polygonToSubstract)) {
            return oT.singletonArrayList(MultiPolygon.castPolygon(this));
        }
        return rwl.readAction(() -> polygonToSubstract.rwl.readAction(() -> {
            // Init
            PolyTree64 solution = new PolyTree64();
            Clipper64 clipper = new Clipper64();
            // Push paths to clipper
            addPolygonToClipper(clipper, PathType.Subject, this, precision, true);
            addPolygonToClipper(clipper, PathType.Clip, polygonToSubstract, precision, true);
            // Clip
            clipper.Execute(ClipType.Difference, FillRule.EvenOdd, solution);
            ArrayList<MultiPolygon> result = new ArrayList<>(solution.getCount());
            ePolygonDirections direction = getDirection();
            // Convert back to polygons
            for (int i = 0; i < solution.getCount(); i++) {
                result.add(fromPolyTree(solution.get(i), precision, direction));
            }
            return result;
        }));
    }

    public List<MultiPolygon> subtractCoordinates(Polygon polygonToSubstract) {
        // Coordinate variant uses a fixed precision of 6.
        return subtract(polygonToSubstract, 6);
    }

    /// endregion

}

package co.melvetro.ot.geometry;

import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;

/**
 * Represents a 2D Line
 */
public class Line implements SizeOf {
    public final Point start;
    public final Point end;

    /**
     * Represents a 2D Line segment with a start and an end point.
     *
     * @param start is the starting point of this Line.
     * @param end   is the ending point of this Line.
     */
    public Line(Point start, Point end) {
        this.start = start;
        this.end = end;
    }

    public Line(double startX, double startY, double endX, double endY) {
        this(new Point(startX, startY), new Point(endX, endY));
    }

    @Override
    public int sizeOf() {
        // Both end points are assumed to be the same size.
        return start.sizeOf() * 2;
    }

    /**
     * @return the length of this Line within euclidean space
     */
    public double length() {
        return length(start, end);
    }

    /**
     * Determines the length of the Line.
     *
     * @param start start of the Line
     * @param end   end of the Line
     * @return the length of this Line
     */
    public static double length(Point start, Point end) {
        return start.getDistance(end);
    }

    /**
     * @return the gradient (=opposite/adjacent) of the Line for y=m*x+b. Returns infinity if vertical (adjacent side=0)
     */
    public double getGradient() {
        // Vertical lines give an infinite gradient; a zero-length line gives NaN.
        return (end.y - start.y) / (end.x - start.x);
    }

    /**
     * @return the distance from the line to the given point.
     */
    public double getDistance(Point point) {
        return oT.Geometry.getDistancePoint2LineSegment2D(point, this);
    }


    /**
     * returns a point where two line segments cross.
     *
     * @param other is the other Line.
     * @return the crossing point if the instances cross each other. Otherwise, null!
     */
    public Point getIntersection(Line other) {
        return oT.Geometry.getIntersectionOfLines2D(this, other);
    }


    /**
     * Find the point on the Line segment, nearest to the point.
     *
     * @param point a point
     * @return the point being on the line segment of this line that is closest to the given point
     */
    public Point getClosestPoint(Point point) {
        return oT.Geometry.getClosestPointOnLineSegment2Point2D(point, this);
    }

    /**
     * Finds the closest point between this line segment and the other one.
     *
     * @param otherLine the line to search for the closest point
     * @return the intersection if both segments cross, otherwise the end of the shortest connection found between both segments
     */
    public Point getClosestPoint(Line otherLine) {

        // An intersection is the closest point at distance zero. Otherwise the minimum is taken
        // over the four endpoint-to-segment projections.
        Point intersection = this.getIntersection(otherLine);
        if (intersection != null)
            return intersection;

        Point closest = otherLine.getClosestPoint(start);
        double distance = closest.getDistance(start);

        Point candidate = otherLine.getClosestPoint(end);
        double candidateDistance = candidate.getDistance(end);
        // Candidates from the first two checks lie on the other line, while those from the last
        // two lie on this one, so the result can belong to either segment.
        if (candidateDistance < distance) {
            closest = candidate;
            distance = candidateDistance;
        }

        candidate = getClosestPoint(otherLine.start);
        candidateDistance = candidate.getDistance(otherLine.start);
        if (candidateDistance < distance) {
            closest = candidate;
            distance = candidateDistance;
        }

        candidate = getClosestPoint(otherLine.end);
        candidateDistance = candidate.getDistance(otherLine.end);
        if (candidateDistance < distance) {
            closest = candidate;
        }

        return closest;
    }

    /**
     * Checks whether the point p is on the line segment with start a and end b.
     *
     * @param a start of the line segment
     * @param b end of the line segment
     * @return true if the point p is inside the line segment. false otherwise.
     */
    public static boolean isPointOnLineSegment2D(Point p, Point a, Point b) {
        // Uses the tolerant equality of oT.eq, so points within epsilon of the segment count as on
        // it.
        return oT.eq(oT.Geometry.getDistancePoint2LineSegment2D(p, a, b), 0);
    }

    /**
     * @return true if the ponit p is on this line.
     */
    public boolean isPointOnLineSegment(Point p) {
        return isPointOnLineSegment2D(p, start, end);
    }

    /**
     * @return the mid point of this Line.
     */
    public Point getMidPoint() {
        return getMidPoint(start, end);
    }

    /**
     * @param start of the line segment.
     * @param end   of the line segment.
     * @return the mid point of this Line.
     */
    public static Point getMidPoint(Point start, Point end) {
        return new Point((start.x + end.x) / 2.0, (start.y + end.y) / 2.0);
    }


}

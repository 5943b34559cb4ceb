package co.melvetro.ot.geometry;

import co.melvetro.ot.oT;

import java.util.HashSet;

/**
 * Planar rectangle (extends Polygon).
 */
public class Rect extends Polygon {
    private final double bottom, right, top, left;

    /// region $ CONSTRUCTORS $

    private Rect(Point... points) {
        super(points);
        // Points are ordered top-left, top-right, bottom-right, bottom-left, so index 0 holds top
        // and left and index 2 bottom and right.
        top = points[0].y;
        bottom = points[2].y;
        left = points[0].x;
        right = points[2].x;
    }

    public Rect(Rect copy) {
        this(copy.top, copy.bottom, copy.left, copy.right);
    }

    public Rect(double top, double bottom, double left, double right) {
        this(new Point[] {new Point(left, top), new Point(right, top), new Point(right, bottom),
                new Point(left, bottom),});
    }

    public Rect(Point pt1, Point pt2) {
        // Any two opposite corners give the same rect because min and max are taken per axis.
        this(Math.max(pt1.y, pt2.y), Math.min(pt1.y, pt2.y), Math.min(pt1.x, pt2.x), Math.max(pt1.x, pt2.x));
    }

    ///endregion

    /// region @ PROPERTIES @

    @Override
    public int sizeOf() {
        return super.sizeOf() + Double.BYTES * 4;
    }

    public double height() {
        return top - bottom;
    }

    public double width() {
        return right - left;
    }

    public double left() {
        return left;
    }

    public double right() {
        return right;
    }

    public double top() {
        return top;
    }

    public double bottom() {
        return bottom;
    }

    public Point getCenter() {
        return new Point((right + left) / 2, (top + bottom) / 2);
    }

    ///endregion

    @Override
    public void reduceSelf(double maxDistanceToLineInCoordsForPointToBeRemoved,
            HashSet<Point> doNotReduce) {
        // do not reduce rect
    }

    @Override
    public void reduceSelfCoordinates(double maxDistanceToLineInCoordsForPointToBeRemoved,
            HashSet<Point> doNotReduce) {
        // do not reduce rect
    }

    /// region @ COMPARISON @

    /**
     * Returns true if the current rectangle's contour overlaps the specified's in any way.
     *
     * @param rectangle the rectangle to check if this instance overlaps
     */
    public boolean overlapsRect(Rect rectangle) {
        // Touching edges count as not overlapping, because eqst also rejects equal bounds.
        return !(oT.eqst(right, rectangle.left) || oT.eqst(rectangle.right, left) || oT.eqst(top,
                rectangle.bottom) || oT.eqst(rectangle.top, bottom));
    }

    public boolean overlapsRect(Point p1, Point p2) {
        return !(oT.eqst(right, Math.min(p1.x, p2.x)) || oT.eqst(Math.max(p1.x, p2.x), left) || oT.eqst(top,
                Math.min(p1.y, p2.y)) || oT.eqst(Math.max(p1.y, p2.y), bottom));
    }

    /**
     * Checks whether the point is strictly inside the rect, not considering a possible altitude.
     *
     * @param p The point to test
     */
    @Override
    public boolean isInside(Point p) {
        // Points on the border are not inside; use isPointOnPerimeter for those.
        return oT.gt(p.y, bottom) && oT.st(p.y, top) && oT.gt(p.x, left) && oT.st(p.x, right);
    }

    /**
     * Determines if the specified point lies on the perimeter of the rectangle.
     *
     * @param pt the point to check
     * @return true if the point pt lies on the perimeter of the rectangle.
     */
    @Override
    public boolean isPointOnPerimeter(Point pt) {
        return ((oT.eq(pt.y, bottom) || oT.eq(pt.y, top)) && oT.eqgt(pt.x, left) && oT.eqst(pt.x,
                right)) || ((oT.eq(pt.x, left) || oT.eq(pt.x, right)) && oT.eqgt(pt.y, bottom) && oT.eqst(pt.y,
                top));
    }

    /// endregion
}

/*
 * Collects planar geometry helpers on one instance: angle wrapping and clamping, line and segment
 * intersection, point-to-line distances and closest points, bearings, linear interpolation, and
 * splitting a self-intersecting polygon into simple loops. The polygon split builds on the segment
 * intersection and endpoint-sharing tests, and the segment distance builds on the closest-point
 * search. castReturn is applied to computed points so a result derived from an ICoordinates input
 * comes back as an ICoordinates. clipAngleD, getBearingD, getDeltaAngleD and getDestination work
 * in degrees; the other angle methods in radians.
 */
package co.melvetro.ot.geometry;

import co.melvetro.ot.geospatial.ICoordinates;

import java.util.ArrayList;
import java.util.List;

public class clsGeometry {


    public double TWO_PI = 2 * Math.PI;
    public MarchingSquares MarchingSquares = new MarchingSquares();
    public RamerDouglasPeucker RamerDouglasPeucker = new RamerDouglasPeucker();

    <T> T castReturn(T in, Point toBeReturned) {
        // Converts a newly built plain Point into an ICoordinates when the input it came from is
        // one; otherwise the point is returned unchanged. The unchecked cast relies on T being a
        // Point type.
        if (in instanceof ICoordinates && !(toBeReturned instanceof ICoordinates)) {
            return (T) ICoordinates.castPoint(toBeReturned);
        }
        return (T) toBeReturned;
    }

    public double clipAngleD(double a) {
        return clip(a, 0, 360);
    }

    public double clipAngle(double a) {
        return clip(a, 0, 2 * Math.PI);
    }

    public double clip(double a, double min, double max) {
        // Wraps a into [min, max] by adding or subtracting the range width; a value equal to max
        // is kept. Example: clip(725, 0, 360) goes 725 → 365 → 5. The loop count grows with how
        // far a lies outside the range.
        double delta = Math.abs(max - min);
        while (a > max) {
            a = a - delta;
        }
        while (a < min) {
            a = a + delta;
        }
        return a;
    }

    public double limit(double a, double min, double max) {
        // Clamps instead of wrapping; if min exceeds max the result is min.
        return Math.max(Math.min(a, max), min);
    }

    public float limit(float a, float min, float max) {
        return Math.max(Math.min(a, max), min);
    }

    public int limit(int a, int min, int max) {
        return Math.max(Math.min(a, max), min);
    }


    public double vectorLength(double x, double y) {
        return Math.sqrt(x * x + y * y);
    }


    /**
     * Solves P1 + s·(P2 − P1) = P3 + r·(P4 − P3) with 2D cross products: s = (V3×V2)/(V1×V2), r =
     * (V3×V1)/(V1×V2). With segments set both must be in [0,1], or the open range when endpoints
     * are excluded; otherwise the lines are infinite. Example: P1(0,0), P2(2,0), P3(1,−1), P4(1,1)
     * give V1×V2 = 4, r = s = 0.5 and the point (1,0).
     */
    public Point getIntersectionOfLines2D(Point P1, Point P2, Point P3, Point P4, boolean segments, boolean includeEndPoints) {
        double xV1 = P2.x - P1.x;
        double yV1 = P2.y - P1.y;
        double xV2 = P4.x - P3.x;
        double yV2 = P4.y - P3.y;
        double xV3 = P3.x - P1.x;
        double yV3 = P3.y - P1.y;

        double dot = crossProduct2D(xV1, yV1, xV2, yV2);
        double dot1 = crossProduct2D(xV3, yV3, xV1, yV1);

        // Parallel lines; they only meet if also collinear (V3 × V1 = 0), and that case is only
        // answered when endpoints are included.
        if (dot == 0) {
            if (dot1 == 0 && includeEndPoints) {
                //OverLapping lines
                if (segments) {
                    // end1 and end2 place P3 and P4 along the first segment: 0 at P1, 1 at P2. The
                    // first of them lying on the segment is returned; if neither does but one is
                    // before P1 and the other past P2, the second segment covers the first and P1
                    // is returned.
                    double LengthS = scalarProduct(xV1, yV1, xV1, yV1);
                    double end1 = scalarProduct(xV3, yV3, xV1, yV1) / LengthS;
                    double end2 = scalarProduct(xV2, yV2, xV1, yV1) / LengthS + end1;
                    if (end1 >= 0 && end1 <= 1) {
                        return castReturn(P1, new Point(P1.x + end1 * xV1, P1.y + end1 * yV1));
                    } else if (end2 >= 0 && end2 <= 1) {
                        return castReturn(P1, new Point(P1.x + end2 * xV1, P1.y + end2 * yV1));
                    } else if ((end1 < 0) != (end2 < 0)) {
                        return castReturn(P1, new Point(P1.x, P1.y));
                    } else {
                        return null;
                    }
                } else {
                    // For infinite collinear lines any point is shared; P2 is returned as a new
                    // Point without castReturn.
                    return new Point(P2);
                }
            } else {
                return null;
            }
        } else {
            double r = dot1 / dot;
            double s = crossProduct2D(xV3, yV3, xV2, yV2) / dot;
            if (!segments || ((includeEndPoints && r >= 0 && r <= 1 && s >= 0 && s <= 1) || (!includeEndPoints && r > 0 && r < 1 && s > 0 && s < 1))) {
                return castReturn(P1, new Point(P1.x + xV1 * s, P1.y + s * yV1));
            } else {
                return null;
            }
        }
    }

    public Point getIntersectionOfLines2D(Line l1, Line l2) {
        // Infinite lines, so collinear input yields a copy of l1.end.
        return getIntersectionOfLines2D(l1.start, l1.end, l2.start, l2.end, false, true);
    }

    public Point getIntersectionOfLineSegments2D(Point A, Point B, Point C, Point D) {
        // Closed segments: touching at an endpoint counts as an intersection.
        return getIntersectionOfLines2D(A, B, C, D, true, true);
    }

    public Point getIntersectionOfLineSegments2D(Line l1, Line l2) {
        return getIntersectionOfLineSegments2D(l1.start, l1.end, l2.start, l2.end);
    }

    public double getDistancePoint2Line2D(Point point, Line line) {
        // Distance to the infinite line through start and end, the cross-product magnitude divided
        // by the line's length; start equal to end makes the denominator zero.
        return Math.abs(
                (line.end.y - line.start.y) * point.x
                        - (line.end.x - line.start.x) * point.y
                        + line.end.x * line.start.y
                        - line.end.y * line.start.x)
                / Math.sqrt(Math.pow(line.end.y - line.start.y, 2) + Math.pow(line.end.x - line.start.x, 2));
    }


    public double getDistancePoint2LineSegment2D(Point point, Point A, Point B) {
        // A point equal to an endpoint short-circuits to 0 without projecting.
        if (!point.equals(A) && !point.equals(B)) {
            return point.getDistance(getClosestPointOnLineSegment2Point2D(point, A, B));
        } else {
            return 0.0D;
        }
    }

    public double getDistancePoint2LineSegment2D(Point point, Line line) {
        return getDistancePoint2LineSegment2D(point, line.start, line.end);
    }

    /**
     * Projects the point onto the line using the unit direction, then keeps the foot F only if it
     * lies strictly between the endpoints, tested by (A − F)·(B − F) < 0; otherwise the nearer
     * endpoint wins, linePoint2 on a tie. Example: A(0,0), B(4,0), point (1,3) give F = (1,0) and
     * (−1)(3) = −3 < 0, so (1,0).
     */
    public Point getClosestPointOnLineSegment2Point2D(Point point, Point linePoint1, Point linePoint2) {
        if (!point.equals(linePoint1) && !point.equals(linePoint2)) {
            double dX = linePoint2.x - linePoint1.x;
            double dY = linePoint2.y - linePoint1.y;
            double mag = vectorLength(dX, dY);
            double magInv = 1D / mag;
            double dXV = dX * magInv;
            double dYV = dY * magInv;
            double vLPPX = linePoint1.x - point.x;
            double vLPPY = linePoint1.y - point.y;
            double t = scalarProduct(vLPPX, vLPPY, dXV, dYV);
            double x = point.x + (vLPPX - dXV * t);
            double y = point.y + (vLPPY - dYV * t);
            if (scalarProduct(linePoint1.x - x, linePoint1.y - y, linePoint2.x - x, linePoint2.y - y) < 0.0D) {
                return castReturn(linePoint1, new Point(x, y));
            } else {
                // Returns the endpoint object itself, not a copy. A zero-length segment also ends
                // here, because its NaN projection fails the test above.
                return point.getDistance(linePoint1) < point.getDistance(linePoint2) ? linePoint1 : linePoint2;
            }
        } else {
            return point;
        }
    }

    public Point getClosestPointOnLineSegment2Point2D(Point point, Line line) {
        return getClosestPointOnLineSegment2Point2D(point, line.start, line.end);
    }


    public double getDistancePoint2Point(Point a, Point b) {
        return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    public double getDeltaAngle(double sourceAngle, double targetAngle) {
        // Signed turn from source to target, shifting target by 2π when the direct difference
        // exceeds π. Example: source 0.1, target 6.2 exceeds 0.1 + π, so target becomes about
        // −0.083 and the result about −0.183. A source of exactly π is never adjusted.
        if (sourceAngle + Math.PI < TWO_PI) {
            if (targetAngle > sourceAngle + Math.PI) {
                targetAngle -= TWO_PI;
            }
        } else if (sourceAngle + Math.PI > TWO_PI) {
            if (targetAngle < sourceAngle - Math.PI) {
                targetAngle += TWO_PI;
            }
        }
        return targetAngle - sourceAngle;
    }

    public double getVectorLength(double x, double y) {
        return Math.sqrt(x * x + y * y);
    }

    public double crossProduct2D(double x1, double y1, double x2, double y2) {
        return x1 * y2 - y1 * x2;
    }

    public List<Polygon> splitSelfIntersectingPolygon(Polygon polygon) {

        List<Polygon> returnValue = new ArrayList<>();
        List<Line> lines = new ArrayList<>(polygon.getSegments());

        boolean breaks = false;


        for (int start = 0; start < lines.size(); start++) {
            if (start <= lines.size() - 3) {
                for (int end = start + 2; end < lines.size(); end++) {
                    // Segments sharing an endpoint, such as the first and last, would meet at that
                    // vertex and are skipped.
                    if (!checkIfLinesShareStartOrEnd(lines.get(start), lines.get(end))) {
                        Point I = getIntersectionOfLineSegments2D(lines.get(start), lines.get(end));
                        if (I != null) {
                            Line nL1 = new Line(I, new Point(lines.get(start).end));
                            Line nL2 = new Line(I, new Point(lines.get(end).end));
                            lines.set(start, new Line(lines.get(start).start, I));
                            lines.set(end, new Line(lines.get(end).start, I));
                            lines.add(end + 1, nL2);
                            lines.add(start + 1, nL1);
                            breaks = true;
                        }
                    }
                }
            }
        }
        if (!breaks) {
            // Without any crossing the original polygon is the only element returned.
            returnValue.add(polygon);
        } else {
            while (!lines.isEmpty()) {

                Line lineNow = lines.get(0);
                List<Line> newPolygon = new ArrayList<>();
                newPolygon.add(lineNow);

                lines.remove(0);

                boolean found = false;
                int gradI = newPolygon.size() - 1;
                int countSkip = 0;
                while (true) {
                    // Stops once the loop closes back at the first piece's start.
                    if (newPolygon.get(gradI).end.equals(lineNow.start)) {
                        break;
                    }
                    for (int remI = 0; remI < lines.size(); remI++) {
                        if (lines.get(remI).start.equals(newPolygon.get(gradI).end)) {
                            // Gradients are compared exactly; countSkip, set after a pass finds
                            // nothing, lets a same-gradient piece through once.
                            if (lines.get(remI).getGradient() != newPolygon.get(gradI).getGradient() || countSkip != 0) {
                                newPolygon.add(lines.get(remI));
                                lines.remove(remI);
                                countSkip = 0;
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        countSkip = 1;
                    } else {
                        gradI = newPolygon.size() - 1;
                        found = false;
                    }
                }
                // Loops of fewer than three pieces are dropped.
                if (newPolygon.size() >= 3) {
                    returnValue.add(Polygon.fromSegments(newPolygon));
                }
            }
        }
        return returnValue;
    }

    public boolean checkIfLinesShareStartOrEnd(Point lp1, Point lp2, Point lp3, Point lp4) {
        return lp1.equals(lp3) || lp1.equals(lp4) || lp2.equals(lp4) || lp2.equals(lp3);
    }

    public boolean checkIfLinesShareStartOrEnd(Line line_1, Line line_2) {
        return checkIfLinesShareStartOrEnd(line_1.start, line_1.end, line_2.start, line_2.end);
    }

    public double getBearing(Point FirstLocation, Point SecondLocation) {
        double lfxmod = FirstLocation.x;
        double lfymod = FirstLocation.y;
        double ltxmod = SecondLocation.x;
        double ltymod = SecondLocation.y;
        double dx = ltxmod - lfxmod;
        double dy = ltymod - lfymod;

        // atan2 gives the counter-clockwise angle from +x; 5π/2 − θ makes it clockwise from +y,
        // then one 2π is removed if needed. Example: due east (dx 1, dy 0) gives 5π/2, minus 2π is
        // π/2.
        double bearingTo = Math.atan2(dy, dx);
        bearingTo = -1 * bearingTo;
        bearingTo = (5 * Math.PI / 2) + bearingTo;

        if (bearingTo > TWO_PI) {
            bearingTo = bearingTo - TWO_PI;
        }
        return bearingTo;
    }

    public double getBearingD(Point FirstLocation, Point SecondLocation) {
        return (getBearing(FirstLocation, SecondLocation) / Math.PI) * 180;
    }


    public double interpolateLinear(double x1, double y1, double x2, double y2, double x) {
        // Equal y values return y1 directly, which also avoids dividing by zero when both points
        // coincide. Example: (0,10), (4,30) at x = 1 gives 1·20/4 + 10 = 15.
        if (y1 == y2) {
            return y1;
        } else {
            return (x - x1) * (y2 - y1) / (x2 - x1) + y1;
        }
    }

    public double interpolateLinear(Point from, Point to, double value) {
        return interpolateLinear(from.x, from.y, to.x, to.y, value);
    }

    public double interpolateBiLinear(Point3D pA, Point3D pB, Point3D pC, Point3D pD, Point point) {
        // Interpolates z along x on edge A–B and on edge C–D, then between those results along y,
        // using A's and C's y as the edges' positions.
        double edge1 = interpolateLinear(pA.x, pA.z, pB.x, pB.z, point.x);
        double edge2 = interpolateLinear(pC.x, pC.z, pD.x, pD.z, point.x);
        return interpolateLinear(pA.y, edge1, pC.y, edge2, point.y);
    }


    public Point getDestination(Point location, double brng, double distInMeters) {
        // The bearing is in degrees, clockwise from +y as in getBearing: x grows with sin and y
        // with cos. A distance of zero or less returns a copy of location.
        brng = deg2rad(brng);
        if (distInMeters > 0) {
            return new Point(location.x + Math.sin(brng) * distInMeters, location.y + distInMeters * Math.cos(brng));
        } else {
            return new Point(location);
        }
    }

    public double deg2rad(double deg) {
        return (deg / 180.0 * Math.PI);
    }

    public double rad2deg(double rad) {
        return (rad / Math.PI * 180.0);
    }

    public double getDeltaAngleD(double sourceAngle, double targetAngle) {
        // Degree form of getDeltaAngle with the same shifting rule, using 180 and 360.
        if (sourceAngle + 180 < 360) {
            if (targetAngle > sourceAngle + 180) {
                targetAngle -= 360;
            }
        } else if (sourceAngle + 180 > 360) {
            if (targetAngle < sourceAngle - 180) {
                targetAngle += 360;
            }
        }
        return targetAngle - sourceAngle;
    }

    public boolean isPointLeftOfLine(Line line, Point point) {
        // A positive cross product of the line direction and start-to-point means left when y
        // points up; points on the line are neither left nor right.
        return crossProduct2D(line.end.x - line.start.x, line.end.y - line.start.y, point.x - line.start.x, point.y - line.start.y) > 0;
    }

    public boolean isPointRightOfLine(Line line, Point point) {
        return crossProduct2D(line.end.x - line.start.x, line.end.y - line.start.y, point.x - line.start.x, point.y - line.start.y) < 0;
    }

    public double scalarProduct(double x1, double y1, double x2, double y2) {
        return x1 * x2 + y1 * y2;
    }
}

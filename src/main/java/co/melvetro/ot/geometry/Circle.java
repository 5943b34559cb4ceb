package co.melvetro.ot.geometry;

import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon approximating a circle by points at fixed bearing steps.
 */
public class Circle extends Polygon {

    private Circle(List<Point> points) {
        super(points);
    }

    private static<T> void assertCenter(T center){
        // A center that is neither ICoordinates nor Point is rejected before any points are built.
        if(!(center instanceof ICoordinates)
                && !(center instanceof Point))
            throw new IllegalArgumentException("center must either extend a Point or ICoordinates.");
    }

    /**
     * <p>Creates a circle as polygon around the given center with the given radius.</p>
     * <p>The number of points is determined by the angle, e.g. an {@code angle} of 2 leads to 180 points
     * and an {@code angle} of 1 leads to 360 points per circle.</p>
     * <p>If your center T extends ICoordinates then a coordinates grid is used, otherwise the metric system is used.</p>
     *
     * @param center is the center with or without coordinates
     * @param radius of the circle
     * @param angle  of rotation
     * @return a circle
     */
    public static<T> Circle around(T center, double radius, double angle)  {
        assertCenter(center);
        // Capacity only; for angle 2 this is 180.
        List<Point> points = new ArrayList<>((int) Math.round(360 / angle));
        // The strict comparison leaves out 360 so the first point is not repeated; angle 90 gives
        // bearings 0, 90, 180 and 270.
        for (double bearing = 0; oT.st(bearing, 360); bearing += angle)
            if(center instanceof ICoordinates)
                points.add(oT.Geo.getDestination((ICoordinates)center, bearing, radius));
            else
                points.add(oT.Geometry.getDestination((Point)center,bearing,radius));
        return new Circle(points);
    }

    /**
     * <p>Creates a half circle as polygon around the given center with the given radius.</p>
     * <p>The number of points is determined by the angle, e.g. an {@code angle} of 2 leads to 180 points
     * and an {@code angle} of 1 leads to 360 points per circle.</p>
     * <p>If your center T extends ICoordinates then a coordinates grid is used, otherwise the metric system is used.</p>
     *
     * @param center is the center with or without coordinates
     * @param radius   of the half circle
     * @param start is the starting bearing / direction
     * @param angle   of rotation
     * @return a half circle
     */
    public static<T> Polygon half(T center, double radius, double start, double angle) {
        assertCenter(center);
        // For angle 2 this is 90; the loop below adds one more point because both ends are
        // included.
        final int count = (int) Math.round(180 / angle);
        final List<Point> points = new ArrayList<>(count);
        double end = start + 90;
        double bearing;
        // Spans start-90 to start+90 inclusive. For example, with start 0 and angle 2 the bearings
        // run -90, -88, ... 90, giving 91 points.
        for (bearing = start - 90; oT.eqst(bearing, end); bearing += angle)
            if (center instanceof ICoordinates)
                points.add(oT.Geo.getDestination((ICoordinates) center, bearing, radius));
            else
                points.add(oT.Geometry.getDestination((Point) center, bearing, radius));
        // If the step does not land on the end bearing, the end point is added explicitly so the
        // half circle always closes on start+90.
        if (!oT.eq(bearing, end))
            if (center instanceof ICoordinates)
                points.add(oT.Geo.getDestination((ICoordinates) center, end, radius));
            else
                points.add(oT.Geometry.getDestination((Point) center, end, radius));
        return new Polygon(points);
    }

    /**
     * <p>Creates a circle as polygon around the given center with a right radius in the given direction
     * and another radius in the opposite direction. The number of points is determined by the angle,
     * e.g. an {@code angle} of 2 leads to 180 points
     * and an {@code angle} of 1 leads to 360 points per circle.</p>
     * <p>If your center T extends ICoordinates then a coordinates grid is used, otherwise the metric system is used.</p>
     *
     * @param center is the center with or without coordinates
     * @param startRadius  of the first half
     * @param endRadius  of the second half
     * @param start is the starting bearing / direction
     * @param angle of rotation
     * @return a circle
     */
    public static<T> Polygon twoHalfs(T center, double startRadius, double endRadius, double start, double angle) {
        assertCenter(center);
        final int count = (int) Math.round(360 / angle);
        final List points = new ArrayList<Point>(count);
        points.addAll(half(center, startRadius, start, angle).getPoints());
        // The second half begins where the first ends, at start+90, so that point can appear
        // twice.
        points.addAll(half(center, endRadius, start + 180, angle).getPoints());
        return new Polygon(points);
    }
}

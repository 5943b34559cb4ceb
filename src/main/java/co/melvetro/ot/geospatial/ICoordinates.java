/*
 * Gives the latitude/longitude view of a point, and castPoint adapts a geometry Point: one that
 * already implements this interface is returned unchanged, a Point3D becomes Coordinates3D, and
 * any other becomes Coordinates.
 */
package co.melvetro.ot.geospatial;

import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geometry.Point3D;
import co.melvetro.ot.utilities.SizeOf;

public interface ICoordinates extends SizeOf {
    static ICoordinates castPoint(final Point point) {
        if (point instanceof ICoordinates) {
            return (ICoordinates) point;
        } else if (point instanceof Point3D) {
            return new Coordinates3D((Point3D) point);
        }
        return new Coordinates(point);
    }

    double lat();

    double lng();

    Point point();

    Coordinates instance();
}

/*
 * Geographic point with altitude, kept in Point3D's fields as x longitude, y latitude and z
 * altitude.
 */
package co.melvetro.ot.geospatial;

import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geometry.Point3D;

public class Coordinates3D extends Point3D implements ICoordinates {


    public Coordinates3D(double lat, double lng, double alt) {
        // Arguments are reordered to (lng, lat, alt) for Point3D's x, y, z, with no range
        // limiting.
        super(lng, lat, alt);
    }
    public Coordinates3D(ICoordinates c, double alt) {
        this(c.lat(), c.lng(), alt);
    }


    public Coordinates3D(Point3D point3D) {
        this(point3D.y, point3D.x, point3D.z);
    }

    public boolean equals(Coordinates3D coordinates3D) {
        return super.equals(coordinates3D);
    }

    @Override
    public double lat() {
        return y;
    }

    @Override
    public double lng() {
        return x;
    }

    public double altitude() {
        return z;
    }

    @Override
    public Coordinates instance() {
        // Builds a new Coordinates from this point on every call, unlike Coordinates.instance,
        // which returns itself.
        return new Coordinates((Point) this);
    }

    @Override
    public Point point() {
        return this;
    }


}

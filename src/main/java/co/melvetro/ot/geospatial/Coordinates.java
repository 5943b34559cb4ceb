/*
 * Geographic point stored in Point's fields with longitude as x and latitude as y; lat() and lng()
 * read them back, while instance() and point() return this same object rather than a copy.
 */
package co.melvetro.ot.geospatial;

import android.location.Location;

import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.oT;

public class Coordinates extends Point implements ICoordinates {




    public static final int COORDINATES_DECIMAL_PRECISION = 6;
    /**
     * Equals 1e-6, the spacing of six decimal places.
     */
    public static final double COORINATES_STEP_SIZE = 1 / Math.pow(10, COORDINATES_DECIMAL_PRECISION);

    public Coordinates(double latitude, double longitude) {
        // Longitude goes first because Point's x holds it; each value goes through
        // oT.Geometry.clip with its range.
        super(oT.Geometry.clip(longitude, -180, 180), oT.Geometry.clip(latitude, -90, 90));
    }

    public Coordinates(Point p) {
        // Takes the point's x and y as given, without the clip call used by the lat/lng
        // constructor.
        super(p);
    }

    public Coordinates(Coordinates p) {
        this((Point) p);
    }

    public Coordinates(ICoordinates c) {
        this(c.lat(), c.lng());
    }

    public Coordinates(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }


    @Override
    public String toString() {
        return oT.Geo.formatCoords(this);
    }

    public boolean equals(Coordinates coordinates) {
        return super.equals(coordinates);
    }

    @Override
    public double lat() {
        return y;
    }

    @Override
    public double lng() {
        return x;
    }

    @Override
    public Coordinates instance() {
        return this;
    }

    @Override
    public Point point() {
        return this;
    }


}

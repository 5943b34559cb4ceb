/*
 * Spherical-Earth geography helpers: initial bearing, haversine distance, destination point and
 * great-circle interpolation, all in degrees and metres. It also turns coordinates, bearings,
 * variations and compass sectors into display strings, using Android string resources and a stored
 * preference for the default format. It can split a straight Way where it crosses a BoundingBox
 * and push point lists through a MapProjection. Geocoding runs in LegacyAsyncTask subclasses that
 * hand their result to a listener. The only shared state is EARTH_RADIUS, which every distance and
 * angle calculation reads.
 */
package co.melvetro.ot.geospatial;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import co.melvetro.ot.R;
import co.melvetro.ot.geometry.Line;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geospatial.GeoEnum.CardinalDirectionResolution;
import co.melvetro.ot.geospatial.GeoEnum.CardinalDirections;
import co.melvetro.ot.geospatial.projection.MapProjection;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import co.melvetro.ot.threading.LegacyAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static co.melvetro.ot.geospatial.GeoEnum.CardinalDirections.North;
import static co.melvetro.ot.geospatial.GeoEnum.CardinalDirections.West;
import static co.melvetro.ot.geospatial.GeoEnum.eCoordsFormats.DegreesMinutes;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.round;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/**
 * Holds no state apart from EARTH_RADIUS. formatCoords(Context, ICoordinates) and
 * getSplitCoordinates call through oT.Geo rather than through this object.
 */
public class clsGeo {

    /**
     * Mean Earth radius in metres, so every distance passed in or returned by this class is in
     * metres. It is public and not final, so changing it rescales getDistance, getDestination,
     * getIntermediateCoords and distance2GreatCircleAngle together.
     */
    public int EARTH_RADIUS = 6371000;

    public boolean isLocationPermissionGranted(Context context) {
        // Only the fine-location permission is checked, so an app holding just coarse location
        // gets false here.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void getAddressFromCoords(Context context, Coordinates coords, oTD.onAddressRetrievedListener onAddressRetrievedListener) {
        // The context is handed to the thread-pool helper together with the task. doInBackground
        // reads it back as contexts[0], and the listener receives the Address, or null, once the
        // task finishes.
        oT.Threading.executeLegacyAsyncTaskOnThreadPool(new GetAddressFromLocationTask(coords, onAddressRetrievedListener), context);
    }


    public String getCountryByISOCode(Context context, String isoCode) {
        try {
            // An empty language plus the upper-cased code builds a country-only Locale, and its
            // name comes back in the device's default language. Java returns the code itself when
            // it knows no name, so only a thrown exception, such as a null isoCode, reaches the
            // UnknownCountry fallback.
            return new Locale("", isoCode.toUpperCase()).getDisplayCountry();
        } catch (Exception e) {
            return context.getString(R.string.UnknownCountry);
        }
    }

//region "Ways / Bounds"

    @Deprecated
    public boolean checkIfBoundsOverlap(BoundingBox boundingBox1, BoundingBox boundingBox2) {
        // These deprecated helpers only forward to the matching BoundingBox method, with the first
        // argument as receiver, so a null box throws NullPointerException.
        return boundingBox1.overlapsBoundingBox(boundingBox2);
    }

    @Deprecated
    public boolean checkIfBoundsIntersect(BoundingBox boundingBox1, BoundingBox boundingBox2) {
        return boundingBox1.intersectsBoundingBox(boundingBox2);
    }

    @Deprecated
    public boolean checkIfWayIsInBounds(BoundingBox boundingBox, Way way) {
        return boundingBox.isWayInside(way);
    }


    @Deprecated
    public boolean checkIfPointIsInBounds(BoundingBox boundingBox, Coordinates p) {
        return boundingBox.areCoordsInside(p);
    }

    @Deprecated
    public boolean checkIfPointIsOnBounds(BoundingBox boundingBox, Coordinates pt) {
        return boundingBox.areCoordsOnBounds(pt);
    }


    @Deprecated
    public CardinalDirections getBoundsBorderByPoint(BoundingBox boundingBox, Coordinates p) {
        return boundingBox.getBoundsBorderByPoint(p);
    }


    @Deprecated
    public boolean checkIfWayIntersectsBounds(BoundingBox boundingBox, Way w) {
        return boundingBox.doesWayIntersect(w);
    }

    @Deprecated
    public boolean checkIfWayIntersectsBounds(BoundingBox boundingBox, Coordinates pt1, Coordinates pt2) {
        // The two points are wrapped in a new straight Way before the same intersection test is
        // run.
        return boundingBox.doesWayIntersect(new Way(pt1, pt2));
    }


//endregion


    public double getBearing(ICoordinates startPoint, ICoordinates endPoint) {
        // Degrees are converted to radians for the standard initial-bearing formula. The result is
        // the bearing at the start point, which changes along a great circle.
        final double lat1 = startPoint.lat() / 180 * Math.PI;
        final double lon1 = startPoint.lng() / 180 * Math.PI;
        final double lat2 = endPoint.lat() / 180 * Math.PI;
        final double lon2 = endPoint.lng() / 180 * Math.PI;

        final double y = sin(lon2 - lon1) * cos(lat2);
        final double x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(lon2 - lon1);

        // atan2 returns an angle in (-π, π]. After converting to degrees, negative values are
        // shifted by 360 so callers get [0, 360). Example: (0,0) to (0,1) gives y = sin 1°, x = 0,
        // which yields 90.
        final double fi2 = atan2(y, x);

        double result = fi2 / Math.PI * 180;

        if (result < 0) result += 360;

        return result;
    }


    public String getBearingString(ICoordinates startPoint, ICoordinates endPoint) {
        return getBearingString(getBearing(startPoint, endPoint));
    }


    public String getBearingString(double bearing) {
        // The clipped bearing is rounded to whole degrees before being turned into text, so 0.4
        // becomes "0".
        String result = String.valueOf(round(oT.Geometry.clipAngleD(bearing)));

        // North is shown as 360 rather than 0, so 0.4 ends up as "360°".
        if (result.equals("0"))
            result = "360";

        return result + '\u00B0'; //degree
    }


    public String getCardinalDirectionString(Context app, double azimuth, CardinalDirectionResolution resolution) {
        azimuth = oT.Geometry.clipAngleD(azimuth);

        double tolerance;
        int step;
        // MainCardinals tests every fourth of the sixteen sectors and IntermdiatePoints16 tests
        // every one. Any other resolution falls to the default and tests every second sector.
        switch (resolution) {
            case MainCardinals:
                step = 4;
                break;
            default:
                step = 2;
                break;
            case IntermdiatePoints16:
                step = 1;
                break;
        }
        // The tolerance is half the width of one sector at the chosen resolution. With step 4 that
        // is 180/4 = 45°, with step 2 it is 22.5°, and with step 1 it is 11.25°.
        tolerance = 180.0 / (16 / step);

        // Sector i is centred on i × 22.5°. Because the test uses <=, an azimuth exactly between
        // two sectors goes to the lower index: 45° at MainCardinals matches North first.
        for (int i = 0; i < 16; i += step) {
            if (abs(oT.Geometry.getDeltaAngleD(azimuth, i * 22.5)) <= tolerance) {
                // CardinalDirections.values()[i] picks the i-th enum constant, so the enum's
                // declaration order must run clockwise from North in 22.5° steps.
                return getCardinalDirectionString(app, CardinalDirections.values()[i]);
            }
        }
        // Reached only when no sector's absolute delta from getDeltaAngleD fell within the
        // tolerance.
        return "";
    }


    public String getCardinalDirectionString(Context context, CardinalDirections direction) {
        switch (direction) {
            case North:
                return context.getString(R.string.cardinal_directions_north);
            case NorthNorthEast:
                // Each sixteen-point name is built from resources as main direction + linker +
                // intercardinal, so it follows whatever the linker string holds for the current
                // locale.
                return context.getString(R.string.cardinal_directions_north)
                        + context.getString(R.string.cardinal_directions_linker)
                        + (context.getString(R.string.cardinal_directions_northeast));
            case NorthEast:
                return context.getString(R.string.cardinal_directions_northeast);
            case EastNorthEast:
                return context.getString(R.string.cardinal_directions_east)
                        + context.getString(R.string.cardinal_directions_linker)
                        + (context.getString(R.string.cardinal_directions_northeast));
            case East:
                return context.getString(R.string.cardinal_directions_east);
            case EastSouthEast:
                return context.getString(R.string.cardinal_directions_east)
                        + context.getString(R.string.cardinal_directions_linker)
                        + (context.getString(R.string.cardinal_directions_southeast));
            case SouthEast:
                return context.getString(R.string.cardinal_directions_southeast);
            case SouthSouthEast:
                return context.getString(R.string.cardinal_directions_south)
                        + context.getString(R.string.cardinal_directions_linker)
                        + (context.getString(R.string.cardinal_directions_southeast));
            case South:
                return context.getString(R.string.cardinal_directions_south);
            case SouthSouthWest:
                return context.getString(R.string.cardinal_directions_south)
                        + context.getString(R.string.cardinal_directions_linker)
                        + (context.getString(R.string.cardinal_directions_southwest));
            case SouthWest:
                return context.getString(R.string.cardinal_directions_southwest);
            case WestSouthWest:
                return context.getString(R.string.cardinal_directions_west)
                        + context.getString(R.string.cardinal_directions_linker)
                        + (context.getString(R.string.cardinal_directions_southwest));
            case West:
                return context.getString(R.string.cardinal_directions_west);
            case WestNorthWest:
                return context.getString(R.string.cardinal_directions_west)
                        + context.getString(R.string.cardinal_directions_linker)
                        + (context.getString(R.string.cardinal_directions_northwest));
            case NorthWest:
                return context.getString(R.string.cardinal_directions_northwest);
            case NorthNorthWest:
                return context.getString(R.string.cardinal_directions_north)
                        + context.getString(R.string.cardinal_directions_linker)
                        + (context.getString(R.string.cardinal_directions_northwest));
            default:
                // Any constant not listed above gets null, not an empty string, so callers that
                // concatenate the result must handle it.
                return null;
        }
    }


    public double getDistance(ICoordinates startPoint, ICoordinates endPoint) {

        // No elevation is added; the name notwithstanding, this is the plain EARTH_RADIUS.
        final double radiusWithElevation = EARTH_RADIUS;

        final double lat1 = startPoint.lat() / 180.0 * PI;
        final double lat2 = endPoint.lat() / 180.0 * PI;
        final double dLat = (endPoint.lat() - startPoint.lat()) / 180.0 * PI;
        final double dLng = (endPoint.lng() - startPoint.lng()) / 180.0 * PI;

        final double latSin = sin(dLat / 2);
        final double lngSin = sin(dLng / 2);

        // This is the haversine term: a is the squared half-chord between the points, and c is the
        // central angle in radians.
        final double a = (latSin * latSin) + (lngSin * lngSin) * cos(lat1) * cos(lat2);
        final double c = 2 * atan2(sqrt(a), sqrt(1 - a));

        // Example: one degree of latitude gives c ≈ 0.017453, and 0.017453 × 6371000 ≈ 111195 m.
        return radiusWithElevation * c;
    }


    public Coordinates getDestination(ICoordinates startPoint, double bearing, double distance) {

        // A zero or negative distance returns a new Coordinates at the start, so callers always
        // get a fresh object.
        if (distance <= 0)
            return new Coordinates(startPoint.lat(), startPoint.lng());

        final double b = bearing / 180 * Math.PI;
        final double lat1 = startPoint.lat() / 180 * Math.PI;
        final double lng1 = startPoint.lng() / 180 * Math.PI;
        // The distance in metres divided by the radius gives the angular distance in radians that
        // the spherical formulas need.
        final double d = distance / EARTH_RADIUS;

        final double sinLat1 = sin(lat1);
        final double cosLat1 = cos(lat1);
        final double cosDivEarthRadius = cos(d);
        final double sinDivEarthRadius = sin(d);

        // Standard destination formulas on a sphere. Latitude comes from asin, and longitude is
        // the start longitude plus the atan2 offset.
        final double lat2Rad = asin(sinLat1 * cosDivEarthRadius + cosLat1 * sinDivEarthRadius * cos(b));
        final double lng2Rad = lng1 + atan2(sin(b) * sinDivEarthRadius * cosLat1, cosDivEarthRadius - sinLat1 * sin(lat2Rad));

        final double lat2 = (lat2Rad / PI) * 180;
        final double lng2 = (lng2Rad / PI) * 180;

        // Example: start (0,0), bearing 90, distance 111195 m gives d ≈ 0.017453. lat2 = asin(0) =
        // 0 and lng2 = atan2(sin d, cos d) = d, which is one degree east.
        return new Coordinates(lat2, lng2);
    }


    public ICoordinates getIntermediateCoords(ICoordinates startPoint, ICoordinates endPoint, double fraction) {
        // Computes the distance once and passes it on. Callers that already know the distance can
        // use the four-argument overload to avoid a second haversine.
        return getIntermediateCoords(startPoint, endPoint, fraction, getDistance(startPoint, endPoint));
    }


    public ICoordinates getIntermediateCoords(ICoordinates startPoint, ICoordinates endPoint,
                                              double fraction, double distance) {

        // At the ends of the range the caller's own start or end object is returned, not a copy or
        // a new Coordinates.
        if (oT.eqst(fraction, 0)) return startPoint;
        if (oT.eqgt(fraction, 1)) return endPoint;

        // φ: latitude, λ: longitude, f: fraction_along_great_circle, δ: angular_distance in radians, R: earth_radius, d: distance_between_points

        final double lat1 = startPoint.lat() / 180 * Math.PI;
        final double lng1 = startPoint.lng() / 180 * Math.PI;
        final double lat2 = endPoint.lat() / 180 * Math.PI;
        final double lng2 = endPoint.lng() / 180 * Math.PI;

        // The distance must belong to this pair of points, because a and b below are the slerp
        // weights for exactly that angle.
        final double angularDistance = distance / EARTH_RADIUS;   //δ = d/R

        final double cosLat1 = cos(lat1);
        final double sinLat2 = sin(lat2);
        final double cosLat2 = cos(lat2);
        final double sinAD = sin(angularDistance);
        // Coincident points give sin(δ) = 0, which would divide by zero in a and b, so the start
        // object is returned instead.
        if (sinAD == 0) return startPoint;

        final double a = sin((1 - fraction) * angularDistance) / sinAD; // sin((1-f)*δ)/sin(δ)
        final double b = sin(fraction * angularDistance) / sinAD; // sin(f*δ)/sin(δ)

        // Both points are turned into unit vectors, weighted by a and b, and added together to get
        // the interpolated direction.
        final double x = a * cosLat1 * cos(lng1) + b * cosLat2 * cos(lng2);
        final double y = a * cosLat1 * sin(lng1) + b * cosLat2 * sin(lng2);
        final double z = a * sin(lat1) + b * sinLat2;

        final double latIntermediate = atan2(z, sqrt(x * x + y * y));
        // Example: fraction 0.5 between (0,0) and (0,2) gives a = b, y = b·sin 2° and x = a +
        // b·cos 2°. atan2 then yields 1° longitude at 0° latitude.
        final double lngIntermediate = atan2(y, x);

        final double lat = (latIntermediate / Math.PI) * 180;
        final double lng = (lngIntermediate / Math.PI) * 180;

        return new Coordinates(lat, lng);
    }

    public String formatCoords(double lat, double lng, GeoEnum.eCoordsFormats coordsFormat) {
        // North and West here only select which branch formatDegrees uses, N/S or E/W. The signed
        // format joins the two values with a comma, and every other format uses a space.
        return formatDegrees(lat, North, coordsFormat) + (coordsFormat == GeoEnum.eCoordsFormats.DegreesSigned ? ", " : " ") + formatDegrees(lng, West, coordsFormat);
    }

    public String formatCoords(ICoordinates c, GeoEnum.eCoordsFormats coordsFormat) {
        return formatCoords(c.lat(), c.lng(), coordsFormat);
    }

    public String formatCoords(ICoordinates c) {
        return formatCoords(c, DegreesMinutes);
    }

    public String formatCoords(Context context, ICoordinates c) {
        // Reads the user's preferred format, then formats through oT.Geo rather than through this
        // instance.
        return oT.Geo.formatCoords(c, getDefaultCoordsFormat(context));
    }

    public GeoEnum.eCoordsFormats getDefaultCoordsFormat(Context context) {
        String val = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "pref_CoordsFormat", String.valueOf(oTD.Preferences.Defaults.CoordsFormat.getValue())
        );
        // The preference is stored as a string holding the enum's int value. Text that cannot be
        // read goes through oT.cInt as -1 before eCoordsFormats.fromInt.
        return GeoEnum.eCoordsFormats.fromInt(oT.cInt(val, -1));
    }

    public String formatLat(double lat, GeoEnum.eCoordsFormats coordsFormat) {
        return formatDegrees(lat, North, coordsFormat);
    }

    public String formatLng(double lng, GeoEnum.eCoordsFormats coordsFormat) {
        return formatDegrees(lng, West, coordsFormat);
    }

    @SuppressLint("DefaultLocale")
    private String formatDegrees(double degrees, CardinalDirections xAxis, GeoEnum.eCoordsFormats coordsFormat) {
        String result;
        // Stays empty for DegreesSigned, where the sign is kept and no hemisphere letter is added.
        String sInitial = "";

        if (coordsFormat != GeoEnum.eCoordsFormats.DegreesSigned) {
            switch (xAxis) {
                case North:
                case South:
                    // Negative latitude is made positive and marked S. Zero counts as N.
                    if (degrees < 0) {
                        degrees *= -1;
                        sInitial = "S";
                    } else
                        sInitial = "N";
                    break;
                default:
                case West:
                case East:
                    // Only a strictly positive longitude is E, so exactly zero gets W. The sign
                    // flip here makes every later floor act on a non-negative value.
                    if (degrees > 0)
                        sInitial = "E";
                    else {
                        degrees *= -1;
                        sInitial = "W";
                    }
                    break;
            }
        }

        switch (coordsFormat) {
            default:
            case DegreesMinutes:
                // Example: 48.8566 gives 48 whole degrees, and 0.8566 × 60 = 51.396 rounds to
                // 51.4, producing "48° 51.4' N". %.1f uses the default locale's decimal separator.
                result = (int) (Math.floor(degrees)) + "° "
                        + String.format("%.1f", (Math.round((degrees - Math.floor(degrees)) * 60 * 10) / 10.0))
                        + "' " + sInitial;
                break;
            case DegreesMinutesPrecise:
                result = (int) (Math.floor(degrees)) + "° "
                        + String.format("%.3f", (Math.round((degrees - Math.floor(degrees)) * 60 * 1000) / 1000.0))
                        + "' " + sInitial;
                break;
            case DegreesMinutesSeconds:
                // Example: 48.8566 gives d = 48 and m = floor(51.396) = 51. The 0.0066° left over
                // is 23.76 s, which rounds to 24, producing "48° 51' 24'' N".
                int d = (int) Math.floor(degrees);
                degrees -= d;
                int m = (int) (Math.floor(degrees * 60));
                degrees -= m / 60.0;
                long s = Math.round(degrees * 60 * 60);
                result = d + "° " + m + "' " + s + "'' " + sInitial;
                break;
            case DegreesSigned:
                // Locale.US forces a dot as decimal separator, so a negative value keeps its minus
                // sign, for example "-33.870".
                result = String.format(Locale.US, "%.3f", degrees);
                break;
            case DegreesOnly:
                // Unlike the signed format, this uses the default locale, so the decimal separator
                // can be a comma on some devices.
                result = (String.format("%.3f", degrees)) + "° " + sInitial;
                break;
        }
        return result;
    }


    @SuppressLint("DefaultLocale")
    public String formatVariation(double variation) {
        String sInitial;
        if (variation < 0) {
            variation *= -1;
            sInitial = "W";
        } else {
            sInitial = "E";
        }

        // Negative variation is west. Example: -3.6 gives magnitude 3.6, which rounds to "4° W".
        // Zero is shown as E.
        return Math.round(variation) + "° " + sInitial;
    }


    @SuppressLint("DefaultLocale")
    public String formatLatDegreesOnlyShort(ICoordinates coords) { //TODO: simplify (int) (abs(coords.lat()) etc...

        String result;

        // Example: 48.8566 gives "48", then "N", then 85 from the first two decimals, producing
        // "48N85". Zero latitude counts as N.
        String s = String.valueOf((int) (abs(coords.lat())));

        if (coords.lat() >= 0) s += "N";
        else s += "S";

        // The fractional part is scaled by 100 and truncated, not rounded, and there is no zero
        // padding, so hundredths below ten show as a single digit.
        s += String.valueOf((int) abs((coords.lat() - (int) (coords.lat())) * 100));

        result = s;

        return result;
    }

    @SuppressLint("DefaultLocale")
    public String formatLngDegreesOnlyShort(ICoordinates coords) { //TODO: simplify (int) (abs(coords.lng()) etc...

        String result;

        // Same layout as the latitude version, but with E for zero or positive values and W for
        // negative ones.
        String s = String.valueOf((int) (abs(coords.lng())));

        if (coords.lng() >= 0) s += "E";
        else s += "W";

        s += String.valueOf((int) abs((coords.lng() - (int) (coords.lng())) * 100));

        result = s;

        return result;
    }


    /**
     * @throws IllegalArgumentException - Great Circles not supported! Use Line slicing instead
     */
    public List<Way> splitWayByBoundingBox(Way way, BoundingBox boundingBox) {

        // Splitting uses straight-line intersections in degree space, which do not match a great
        // circle's path.
        if (way instanceof GreatCircle)
            throw new IllegalArgumentException("Not supported for Great Circle.");

        final List<Way> result = new ArrayList<>(1);
        result.add(way);

        // The list works as a queue: result.size() is re-read on each pass, so halves appended
        // below are examined in later iterations.
        for (int i = 0; i < result.size(); i++) {
            if (!boundingBox.isWayInside(result.get(i))) {
                final Coordinates splitCoords = getSplitCoordinates(result.get(i), boundingBox);

                if (splitCoords != null) {
                    Way leftway = new Way(result.get(i).start, splitCoords);
                    Way rightway = new Way(leftway.end, result.get(i).end);

                    // The split segment is replaced by its two halves at the end of the list. i--
                    // makes the loop look again at whatever has moved into index i. The list
                    // therefore ends up in processing order, not along the way.
                    result.remove(i);
                    result.add(leftway);
                    result.add(rightway);
                    i--;
                }

                //Stop splitting once there are more than 4 segments
                if (result.size() > 4)
                    return result;
            }
        }
        // A segment for which getSplitCoordinates found nothing stays in the list unsplit.
        return result;
    }


    private Coordinates getSplitCoordinates(Way way, BoundingBox boundingBox) {

        // Line uses x = longitude and y = latitude, so results are swapped back when Coordinates
        // are built from a Point.
        final Line line = new Line(way.start.lng(), way.start.lat(), way.end.lng(), way.end.lat());

        //Look for intersection and for closest points to the 4 boundingBox.
        Point closestPoint = null;
        final Line[] boundsArray = boundingBox.getBoundsArray();
        // Takes the first border whose intersection with the way is not one of the way's own
        // endpoints. Intersections at an endpoint would yield a zero-length piece.
        for (int i = 0; i < 4; i++) {
            //Intersection
            closestPoint = oT.Geometry.getIntersectionOfLineSegments2D(boundsArray[i], line);
            if (closestPoint != null && !closestPoint.equals(line.start) && !closestPoint.equals(line.end))
                break;
        }

        // If the loop ends without a break, closestPoint holds only the fourth border's result.
        // The fallback below runs only when that border has no intersection; an endpoint hit there
        // returns null.
        if (closestPoint != null) {
            if (!closestPoint.equals(line.start) && !closestPoint.equals(line.end))
                return new Coordinates(closestPoint.y, closestPoint.x);
        } else {
            //No intersection and both ends outside the boundingBox,
            //so we search for the closest point on the boundingBox
            if (!boundingBox.areCoordsInside(way.start) && !boundingBox.areCoordsInside(way.end)) {

                //I only want the closest point that is far enough away from the existing nodes.

                double minDistance = 0.0;
                int shortestLine = -1;

                for (int i = 0; i < 4; i++) {
                    //Look for the 4 closest points on the 4 borders for this way.
                    final Point closest = oT.Geometry.getClosestPointOnLineSegment2Point2D(boundsArray[i].start, line);
                    final double distance1 = boundsArray[i].start.getDistance(closest);

                    // The shortestLine == -1 test makes the first border's start corner the
                    // initial candidate, whatever its distance.
                    if (shortestLine == -1 || distance1 < minDistance) {
                        shortestLine = i;
                        closestPoint = closest;
                        minDistance = distance1;
                    }
                    final Point closest2 = oT.Geometry.getClosestPointOnLineSegment2Point2D(boundsArray[i].end, line);
                    final double distance2 = boundsArray[i].end.getDistance(closest2);
                    if (distance2 < minDistance) {
                        shortestLine = i;
                        closestPoint = closest2;
                        minDistance = distance2;
                    }
                }

                if (closestPoint != null) {
                    final Coordinates result = new Coordinates(closestPoint.y, closestPoint.x);

                    //Check distance to the existing nodes
                    final double distance1 = oT.Geo.getDistance(result, way.start);
                    final double distance2 = oT.Geo.getDistance(result, way.end);

                    // getDistance returns metres, so a candidate closer than 100 m to either end
                    // is rejected. This keeps the split from producing tiny pieces.
                    if (distance1 < 100 || distance2 < 100) {
                        return null;
                    } else return result;
                }
            }
        }
        return null;
    }


    public double distance2GreatCircleAngle(double distance) {
        // Converts metres of arc into degrees of central angle as 360 · d / (TWO_PI · R), treating
        // TWO_PI · R as the circumference.
        return (distance * 360.0) / (oT.Geometry.TWO_PI * EARTH_RADIUS);
    }


    public List<Point> projectToMap(MapProjection mapProjection, List<Point> ll) {
        final List<Point> result = new ArrayList<>(ll.size());

        for (Point item : ll) {
            // Points that already implement ICoordinates are passed straight to toMap. Others are
            // wrapped in a new Coordinates. Output order and size match the input.
            result.add(mapProjection.toMap(item instanceof ICoordinates
                    ? (ICoordinates) item
                    : new Coordinates(item))
            );
        }

        return result;
    }

    public List<Point> projectFromMap(MapProjection mapProjection, List<Point> coords) {

        final List<Point> result = new ArrayList<>(coords.size());
        for (Point coord : coords) {
            // Whatever instance() returns for each fromMap result is stored, in input order.
            result.add(mapProjection.fromMap(coord).instance());
        }
        return result;
    }


//region "Legacy AsyncTasks"

    public static class GetAddressFromLocationTask extends LegacyAsyncTask<Context, Void, Address> {

        /**
         * Both fields are set once in the constructor. listener must not be null, since
         * onPostExecute calls it without a check.
         */
        oTD.onAddressRetrievedListener listener;
        Coordinates coords;

        public GetAddressFromLocationTask(Coordinates coords, oTD.onAddressRetrievedListener listener) {
            this.coords = coords;
            this.listener = listener;
        }


        @Override
        protected Address doInBackground(Context... contexts) {

            // Only the first context is used, so the task must be executed with at least one
            // Context argument.
            Context context = contexts[0];

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());

            // Address found using the Geocoder.

            // Let's try to get the address for the lat, lng! The geocoder can return
            // an address or nothing.
            List<Address> resultBackup;
            try {
                // Asks for at most one result for the exact coordinates, with address text in the
                // default locale.
                resultBackup = geocoder.getFromLocation(
                        coords.lat(), coords.lng(),
                        1
                );
            } catch (IOException e) {
                oT.Logging.log(Log.ERROR, "GetAddressFromLocationTask: IO Exception in getFromLocation()");
                e.printStackTrace();
                // Failures are logged and mapped to null, so the listener cannot tell a failed
                // lookup from a location with no address.
                return null;
            } catch (IllegalArgumentException e2) {
                // Catch invalid latitude or longitude values.
                final String errorString = "Illegal arguments " + coords.lat() + " , "
                        + coords.lng() + " passed to address service";
                oT.Logging.log(Log.ERROR, "LocationSampleActivity: " + errorString);
                e2.printStackTrace();
                return null;
            }

            // The geocoder may return null or an empty list. Both become null, and otherwise the
            // single requested address is returned.
            if (resultBackup != null && !resultBackup.isEmpty()) {
                Address address = resultBackup.get(0);
                return address;
            } else {
                return null;
            }
        }


        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            // Passes the address, which may be null, to the listener after the base class has run
            // its own post-execute step.
            listener.onAddressRetrieved(address);
        }
    }


    public static class GetLocationFromAddressTask extends LegacyAsyncTask<Context, Void, Address> {

        String sAddress;

        public GetLocationFromAddressTask(String sAddress) {
            super();
            this.sAddress = sAddress;
        }

        @Override
        protected Address doInBackground(Context... contexts) {
            Context context = contexts[0];
            try {
                Geocoder gCoder = new Geocoder(context);
                // Integer.MAX_VALUE puts no limit on the matches, but only the first is kept
                // below.
                List<Address> addresses = gCoder.getFromLocationName(sAddress, Integer.MAX_VALUE);

                if (addresses != null && !addresses.isEmpty()) {
                    return addresses.get(0);
                }
            } catch (Exception ignored) {
            }
            // Reached when there is no match or any exception occurred, since every exception is
            // swallowed by the empty catch. Null is the only failure signal.
            return null;
        }
    }


//endregion


}

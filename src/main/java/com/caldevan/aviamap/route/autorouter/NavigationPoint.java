/*
 * Wraps a waypoint of type T as a 3D position at a chosen altitude. Each point is either a plain
 * waypoint or a first or second climb/descent point that leads on to a next grid point. Points can
 * be compared exactly with equals or loosely with similar. logcatName builds a readable label that
 * depends on what kind of waypoint is wrapped.
 */
package com.caldevan.aviamap.route.autorouter;

import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.ot.geospatial.Coordinates3D;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.LogcatName;

import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.util.Objects;

public class NavigationPoint<T extends ICoordinates> extends Coordinates3D implements LogcatName {

    /**
     * logcatName labels FirstClimbDescent as FC and SecondClimbDescent as SC. Both of these kinds
     * need a next grid point, which the constructor enforces.
     */
    public enum eType { Waypoint, FirstClimbDescent, SecondClimbDescent }

    eType type;
    /** The actual waypoint */
    T wp;
    /**
     * The grid point this climb/descent point leads to. It is required unless type is Waypoint,
     * and may be null in that case.
     */
    GridPoint<?> next;
    /**
     * The altitude shown after next's label in logcatName. When it is null, no altitude is
     * appended to that label.
     */
    Double nextAltitude;

    public NavigationPoint(eType type, T wp, double altitude, GridPoint<?> next, Double nextAltitude) {
        super(wp, altitude);
        // Rejecting a missing next here keeps logcatName from reading next.wp on a null reference
        // for FC and SC points.
        if (type != eType.Waypoint && next == null)
            throw new RuntimeException("NavigationPoint != Waypoint requires next waypoint.");
        this.type = type;
        this.wp = wp;
        this.next = next;
        this.nextAltitude = nextAltitude;
    }

    public NavigationPoint(eType type, T wp, double altitude, GridPoint<?> next) {
        this(type, wp, altitude, next, null);
    }

    public NavigationPoint(eType type, T wp, double altitude) {
        this(type, wp, altitude, null, null);
    }

    /**
     * An airport leg gets leg.getGndAltitude() when the model supports climb and descent. Every
     * other leg, or an airport leg with a model lacking that support, gets cruiseAlt. The result
     * is always of type Waypoint, so it needs no next.
     */
    public static NavigationPoint<?> forRouteWaypoint(Leg leg, AircraftModel model, double cruiseAlt) {
        // Airports get their ground altitude if the aircraft model supports climb and descent
        NavigationPoint<?> p = new NavigationPoint<>(eType.Waypoint, leg.getPointData(),
                model.supportsClimbAndDescent() && leg.getType() == Data.eWaypointTypes.airport
                        ? leg.getGndAltitude() : cruiseAlt);
        return p;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NavigationPoint)) return false;
        if (!super.equals(o)) return false;
        NavigationPoint<?> that = (NavigationPoint<?>) o;
        // Because of the cast, this call resolves to the NavigationPoint overload below rather
        // than recursing into equals(Object).
        return equals(that);
    }

    /**
     * Altitudes are compared with oT.eq rather than exact equality. next and nextAltitude may be
     * null on either side.
     */
    public boolean equals(NavigationPoint<?> that) {
        return type == that.type &&
               wp.equals(that.wp) &&
               java.util.Objects.equals(next, that.next) &&
               java.util.Objects.equals(nextAltitude, that.nextAltitude) &&
               oT.eq(altitude(), that.altitude());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(super.hashCode(), type, wp, next, nextAltitude);
    }

    /**
     * This is looser than equals: it ignores the wrapped waypoint object, next and nextAltitude.
     * Two points match only if both are of type Waypoint and their altitude, latitude and
     * longitude agree under oT.eq. A climb/descent point is never similar to anything, not even to
     * itself.
     */
    public boolean similar(NavigationPoint<?> that) {
        return type == eType.Waypoint && type == that.type &&
               oT.eq(altitude(), that.altitude()) &&
               oT.eq(lat(), that.lat()) &&
               oT.eq(lng(), that.lng());
    }

    @Override
    public String logcatName() {
        // Altitudes are converted from m to ft with no decimals. A FirstClimbDescent point gives a
        // label of the form "FC @ <ft> to <next label> @ <ft>".
        if (type == eType.Waypoint)
            return logcatNameOfWp(wp, altitude());
        else
            return new StringBuilder(type == eType.FirstClimbDescent ? "FC" : "SC")
                    .append(" @ ").append(oT.Conversion.format(altitude(), "m", "ft", 0))
                    .append(" to ").append(logcatNameOfWp(next.wp, nextAltitude)).toString();
    }

    /**
     * StartGoalCDWaypoint is tested before its superclass UserWaypoint, so climb/descent waypoints
     * get the "CD" prefix plus coordinates rather than their user-waypoint name. Airports show
     * their ICAO code, or their name when the ICAO code is empty.
     */
    private String logcatNameOfWp(ICoordinates wp, Double wpAltitude) {
        StringBuilder wpName = new StringBuilder();

        if (wp instanceof Airport) {
            Airport ap = (Airport) wp;
            wpName.append(ap.icao.isEmpty() ? ap.name : ap.icao);
        }
        else if (wp instanceof Navaid)
            wpName.append(((Navaid)wp).ident);
        else if (wp instanceof ReportingPoint)
            wpName.append(((ReportingPoint) wp).ident);
        else if (wp instanceof StartGoalCDWaypoint)
            wpName.append("CD ").append(oT.Geo.formatCoords(wp));
        else if (wp instanceof UserWaypoint)
            wpName.append(((UserWaypoint) wp).getName());
        else
            wpName.append(oT.Geo.formatCoords(wp));

        if (wpAltitude != null)
            wpName.append(" @ ").append(oT.Conversion.format(wpAltitude, "m", "ft", 0));

        return wpName.toString();
    }
}

/*
 * Plans one leg of a flight route, from this waypoint to the next, as up to three simulated
 * sections: a first altitude change, a cruise, and a second altitude change towards the next
 * waypoint's altitude. update() takes its start state from the route (first leg) or from the
 * previous leg's end state. It then tries updateSimpleCase(), then updateDeltaH(), and as a last
 * resort records a requiredAltitude and returns false. Sections no longer used are marked
 * inactive, not dropped, so that their user overrides survive until cleanupLegItems() runs. Most
 * state is read and written under the Leg's own monitor.
 */
package com.caldevan.aviamap.route;

import android.content.Context;
import android.hardware.GeomagneticField;

import co.melvetro.aip.WeatherDefinitions;
import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.json.JsonFilter;
import co.melvetro.ot.oT;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.annotation.JsonView;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.acmodel.AircraftState;
import com.caldevan.aviamap.acmodel.SimulationEngine;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Leg {
    /**
     * Tolerance used at the end of update() to decide whether the leg's end altitude counts as
     * reached; 100 ft is 30.48 m, and altitudes here are in metres, the unit getGndAltitude() and
     * GeomagneticField also use.
     */
    private static final double MAX_ALTITUDE_ERROR = oT.Conversion.convert(100, "ft", "m");

    /**
     * Position of the leg in the route: 0 makes update() take the route's start state, and id >=
     * legCount - 1 makes it the last leg with no sections. update() and getAltitudeForLeg() look
     * up neighbours as id - 1 and id + 1, so the value must match the route's ordering.
     */
    @JsonView(JsonFilter.Ignore.class)
    public int id = -1;                                                         // 0, 1, 2, 3, ...

    /**
     * getName() shows this value plus one, so 0 is rendered as "1" in the generic waypoint name.
     */
    @JsonView(JsonFilter.Ignore.class)
    public int listSameWaypointIndex = -1;                                      // When waypoints are the same, the second has this value set to identify.

    /**
     * The five waypoint fields below are kept mutually exclusive by the setters. getType() reads
     * them in the order airport, navaid, reportingPoint, userWaypoint, and only then the
     * coordinate waypoint.
     */
    private Airport airport;
    private Navaid navaid;
    private ReportingPoint reportingPoint;
    private CoordsWaypoint waypoint;
    private UserWaypoint userWaypoint;

    /**
     * When set, this fuel mass replaces the previous leg's end fuel in update(). It also makes
     * getSaveAltitudeForEndOfPreviousLeg() demand the ground altitude, and it stops an airport
     * from inheriting the previous leg's altitude.
     */
    public Double Fuel_Leaving = null;

    /**
     * User-planned altitude, serialized as "alt". requiredAltitude is computed by update() when
     * the planned target cannot be reached, takes precedence in getAltitudeForLeg(), and is
     * excluded from the serialized view.
     */
    @JsonProperty("alt")
    public PlannedAltitude plannedAltitude = null;

    @JsonProperty("req_alt")
    @JsonView(JsonFilter.Ignore.class)
    public PlannedAltitude requiredAltitude = null;

    /**
     * Set by every update(); LegClimbInfoBundle reads and may adjust its altitude, so update()
     * must run before any section is built.
     */
    @JsonView(JsonFilter.Ignore.class)
    public AircraftState stateStart = null;

    /**
     * Distance from this leg's coordinates to the next leg's coordinates; 0 for the last leg. The
     * section logic spends it section by section.
     */
    @JsonView(JsonFilter.Ignore.class)
    private double totalDistance = 0;

    /**
     * Set when any section simulation ends invalid. It is inherited from the previous leg at the
     * start of update(), so a failure stays visible further along the route.
     */
    @JsonView(JsonFilter.Ignore.class)
    private boolean bUpdateFailed = false;

    /**
     * The three sections, serialized as sec1, sec2 and sec3 so that their velocity, fuel-flow and
     * wind overrides persist. A section counts only while its active flag is true.
     */
    @JsonProperty("sec1")
    private LegItem legFirstAlt = null;

    @JsonProperty("sec2")
    private LegItem legCruise = null;

    @JsonProperty("sec3")
    private LegItem legSecondAlt = null;

    /**
     * Overrides the waypoint's position in getCoords(true) while set, which also changes the
     * bearing and distance that update() computes. getPointData() ignores it.
     */
    private transient Coordinates tempCoords = null;

    /**
     * Dispatches on the waypoint's runtime type through init().
     */
    public Leg(Object waypoint) {
        init(waypoint);
    }

    /*
    Copy Constructor
     */
    public Leg(Leg other) {
        /*
        Shallow copy of the waypoint objects.
         */
        this.id = other.id;
        this.listSameWaypointIndex = other.listSameWaypointIndex;

        this.airport = other.airport;
        this.navaid = other.navaid;
        this.reportingPoint = other.reportingPoint;
        this.waypoint = other.waypoint;
        this.userWaypoint = other.userWaypoint;

        this.Fuel_Leaving = other.Fuel_Leaving;
        this.plannedAltitude = other.plannedAltitude;
        this.requiredAltitude = other.requiredAltitude;
        this.stateStart = other.stateStart != null ? new AircraftState(other.stateStart) : null;
        this.totalDistance = other.totalDistance;

        this.bUpdateFailed = other.bUpdateFailed;

        this.legFirstAlt = other.legFirstAlt != null ? new LegItem(other.legFirstAlt) : null;
        this.legCruise = other.legCruise != null ? new LegItem(other.legCruise) : null;
        this.legSecondAlt = other.legSecondAlt != null ? new LegItem(other.legSecondAlt) : null;
    }

    /**
     * Compares the waypoint and the planning inputs only: id, requiredAltitude, the start state
     * and computed results are left out. Section equality covers only their velocity, fuel-flow
     * and wind overrides. Calls made with a static type of Leg select the equals(Leg) overload
     * further down instead.
     */
    @Override
    public synchronized boolean equals(Object o) {
        if (!(o instanceof Leg)) return false;
        Leg leg = (Leg) o;
        return Objects.equals(airport, leg.airport) &&
                Objects.equals(navaid, leg.navaid) &&
                Objects.equals(reportingPoint, leg.reportingPoint) &&
                Objects.equals(waypoint, leg.waypoint) &&
                Objects.equals(userWaypoint, leg.userWaypoint) &&
                Objects.equals(Fuel_Leaving, leg.Fuel_Leaving) &&
                Objects.equals(plannedAltitude, leg.plannedAltitude) &&
                Objects.equals(legFirstAlt, leg.legFirstAlt) &&
                Objects.equals(legCruise, leg.legCruise) &&
                Objects.equals(legSecondAlt, leg.legSecondAlt);
    }

    @Override
    public synchronized int hashCode() {
        // Hashes the same fields that equals(Object) compares, which keeps the two methods
        // consistent.
        return Objects.hash(airport,
                navaid,
                reportingPoint,
                waypoint,
                userWaypoint,
                Fuel_Leaving,
                plannedAltitude,
                legFirstAlt,
                legCruise,
                legSecondAlt);
    }

    /**
     * Picks the setter by runtime type. CoordsWaypoint is tested before Coordinates because it is
     * a subclass of Coordinates and would otherwise be wrapped again and lose its directToOrigin
     * flag. ClimbWaypoint and plain Coordinates are wrapped as CoordsWaypoint without
     * direct-to-origin. Any other type leaves the fields untouched.
     */
    public synchronized void init(Object waypoint) {
        if (waypoint instanceof Airport) setAirport((Airport) waypoint);
        else if (waypoint instanceof Navaid) setNavaid((Navaid) waypoint);
        else if (waypoint instanceof ReportingPoint) setReportingPoint((ReportingPoint) waypoint);
        else if (waypoint instanceof UserWaypoint) setUserWaypoint((UserWaypoint) waypoint);
        else if (waypoint instanceof CoordsWaypoint) setWaypoint((CoordsWaypoint) waypoint);
        else if (waypoint instanceof ClimbWaypoint)
            setWaypoint(new CoordsWaypoint(((ClimbWaypoint) waypoint).instance(),false));
        else if (waypoint instanceof Coordinates) setWaypoint(new CoordsWaypoint((Coordinates) waypoint, false));
    }

    //Requires:
    //  this.stateStart
    private class LegClimbInfoBundle {
        boolean bThisWPAltitudeChange;
        boolean bNextWPAltitudeChange;
        double altitudeThisLeg;
        double altitudeAtEndOfLeg;

        public LegClimbInfoBundle(Context c, Route route, Leg nextLeg) {
            AircraftModel am = route.getAircraftModel(c);
            if (am.supportsClimbAndDescent()) {
                //First compute the altitude at which we reach our destination
                PlannedAltitude nextWaypointReqAltitude = nextLeg.getAltitudeForEndOfPreviousLeg(c, route);
                // When a required altitude exists, the leg holds its start altitude, so no first
                // altitude change is planned.
                if (requiredAltitude != null) {
                    altitudeThisLeg = stateStart.altitude;
                } else {
                    altitudeThisLeg = getAltitudeForLeg(c, route).value;
                }

                // 0.1 m tolerance. For example, a start of 1000.05 against a leg altitude of 1000
                // counts as no change, and the next step snaps the start to exactly 1000 so that
                // later equality checks match.
                bThisWPAltitudeChange = Math.abs(stateStart.altitude - altitudeThisLeg) > 0.1;

                if (!bThisWPAltitudeChange)
                    stateStart.altitude = altitudeThisLeg;

                // A fromHere altitude on the next waypoint applies only after that waypoint, so
                // this leg ends at its own altitude; only reachedHere moves the end target.
                altitudeAtEndOfLeg = nextWaypointReqAltitude.type == PlannedAltitude.eAltitudeTypes.reachedHere ? nextWaypointReqAltitude.value : altitudeThisLeg;

                bNextWPAltitudeChange = Math.abs(altitudeAtEndOfLeg - altitudeThisLeg) > 0.1;

                if (!bNextWPAltitudeChange)
                    altitudeAtEndOfLeg = altitudeThisLeg;

            } else {
                altitudeThisLeg = stateStart.altitude;
                altitudeAtEndOfLeg = altitudeThisLeg;

                bThisWPAltitudeChange = false;
                bNextWPAltitudeChange = false;
            }
        }
    }


    /*
    Returns TRUE when the leg was resolved without estimating the achievable altitude change.
    Returns FALSE when the update failed or the altitude change has to be estimated.
     */
    private boolean updateSimpleCase(Context c, Route route, Leg nextLeg) {
        synchronized (this) {
            LegClimbInfoBundle bundle = new LegClimbInfoBundle(c, route, nextLeg);

            // Running cursor over distance, start state and altitude as the sections are placed
            // one after another.
            double distanceRemaining = totalDistance;
            // Not a copy: LegItem.update writes VTAS and fuel flow into the state it is given, so
            // the first section writes them into this.stateStart.
            AircraftState stateAtEndOfLeft = stateStart;
            double altitudeAtEndOfLeft = stateStart.altitude;

            if (bundle.bThisWPAltitudeChange) {
                legFirstAlt = getNewOrUpdateLegItem(c, legFirstAlt, route, stateAtEndOfLeft, bundle.altitudeThisLeg, distanceRemaining);
                if (!legFirstAlt.isValid()) {
                    bUpdateFailed = true;
                    return false;
                }

                // Spend the first section's distance; the simulation may stop at the distance
                // limit before reaching the altitude, which the altitude comparison below detects.
                distanceRemaining -= legFirstAlt.stateEnd.distance;
                // Copied because the next LegItem.update writes VTAS and fuel flow into its start
                // state, which would otherwise alter the first section's end state.
                stateAtEndOfLeft = new AircraftState(legFirstAlt.stateEnd);
                altitudeAtEndOfLeft = legFirstAlt.stateEnd.altitude;
            }

            // The second section is first placed directly after the first one, only to measure how
            // much distance the end altitude change needs; oT.gt keeps a remainder that is
            // effectively zero from starting a section.
            if (bundle.bNextWPAltitudeChange && oT.gt(distanceRemaining, 0.0)) {
                legSecondAlt = getNewOrUpdateLegItem(c, legSecondAlt, route, stateAtEndOfLeft, bundle.altitudeAtEndOfLeg, distanceRemaining);
                if (!legSecondAlt.isValid()) {
                    bUpdateFailed = true;
                    return false;
                }

                // stateAtEndOfLeft is left at the first section's end on purpose, because the
                // cruise inserted below starts there, not after the trial second section.
                distanceRemaining -= legSecondAlt.stateEnd.distance;
                altitudeAtEndOfLeft = legSecondAlt.stateEnd.altitude;
            } else {
                if (legSecondAlt != null)
                    legSecondAlt.active = false;
            }

            // The end altitude is met, so whatever distance remains becomes cruise. Example: total
            // 50, climb 10, trial descent 8, leaving 32; the cruise flies 32 from the climb's end,
            // and the descent is then simulated again from the cruise end over 50 - 32 - 10 = 8.
            if (oT.eq(altitudeAtEndOfLeft, bundle.altitudeAtEndOfLeg)) {
                //Main cruise at altitudeAtEndOfLeft should finish the leg.
                if (oT.gt(distanceRemaining, 0.0)) {
                    legCruise = getNewOrUpdateLegItem(c, legCruise, route, stateAtEndOfLeft, bundle.altitudeThisLeg, distanceRemaining);
                    if (!legCruise.isValid()) {
                        bUpdateFailed = true;
                        return false;
                    }

                    if (bundle.bNextWPAltitudeChange) {
                        // The re-simulation moves the second section to start where the cruise
                        // ends, so fuel and time carry over from the cruise.
                        legSecondAlt.update(c, route, new AircraftState(legCruise.stateEnd), bundle.altitudeAtEndOfLeg, totalDistance - legCruise.stateEnd.distance - (bundle.bThisWPAltitudeChange ? legFirstAlt.stateEnd.distance : 0));
                        if (!legSecondAlt.isValid()) {
                            bUpdateFailed = true;
                            return false;
                        }
                    } else if (legSecondAlt != null) {
                        legSecondAlt.active = false;
                    }

                    if (!bundle.bThisWPAltitudeChange && legFirstAlt != null)
                        legFirstAlt.active = false;
                } else {
                    // No distance is left for a cruise, so it is discarded outright rather than
                    // just deactivated.
                    legCruise = null;

                    if (!bundle.bThisWPAltitudeChange && legFirstAlt != null)
                        legFirstAlt.active = false;
                    if (!bundle.bNextWPAltitudeChange && legSecondAlt != null)
                        legSecondAlt.active = false;
                }

                return true;
            } else {
                //This is not a simple case: The second section does not take us to the end.
                if (bundle.bNextWPAltitudeChange) {
                    // A second section that covers no distance is deactivated; otherwise, when the
                    // first section was not wanted, it is switched off so that updateDeltaH() can
                    // rebuild the profile.
                    if (bundle.bThisWPAltitudeChange || legFirstAlt == null) {
                        //The second section should have at least some distance otherwise deactivate
                        if (legSecondAlt != null && (legSecondAlt.stateEnd == null || oT.eq(legSecondAlt.stateEnd.distance, 0)))
                            legSecondAlt.active = false;
                    } else {
                        //Deactivate first and check DeltaH instead
                        legFirstAlt.active = false;
                    }
                    if (legCruise != null)
                        legCruise.active = false;
                    // false with bUpdateFailed unset tells update() to try updateDeltaH().
                    return false;
                } else {
                    //First cancel the cruise item.
                    if (legCruise != null)
                        legCruise.active = false;
                    //And finally the second section
                    if (legSecondAlt != null)
                        legSecondAlt.active = false;
                }

                // No end change is wanted, so the leg just ends inside the first section's
                // altitude change; update() later checks how far it missed the target.
                return true;
            }
        }
    }

    /**
     * Handles legs whose own altitude lies beyond the start-to-end path, for example start 1000,
     * leg 3000, end 2000. It first checks whether the net altitude change fits in the leg. It then
     * asks the simulation engine how far the aircraft can go beyond that in the remaining
     * distance, and flies up or down to that turning altitude and on to the end altitude.
     */
    private boolean updateDeltaH(Context c, Route route, Leg nextLeg) {
        synchronized (this) {
            LegClimbInfoBundle bundle = new LegClimbInfoBundle(c, route, nextLeg);

            // An end change without a change at this waypoint is a plain second section, already
            // handled, so this method does not apply.
            if (!bundle.bThisWPAltitudeChange && bundle.bNextWPAltitudeChange) {
                return false;
            }

            //Not applicable when the altitude of this leg lies between the start and the end altitude.
            if (oT.eqgt(bundle.altitudeAtEndOfLeg, bundle.altitudeThisLeg) && oT.gt(bundle.altitudeThisLeg, stateStart.altitude) ||
                    oT.eqst(bundle.altitudeAtEndOfLeg, bundle.altitudeThisLeg) && oT.st(bundle.altitudeThisLeg, stateStart.altitude)) {
                return false;
            }

            //Solve by simulating max achievable altitude
            boolean bClimbItem;
            double distanceRemaining;
            // No net change, so the whole distance is available for going out to the turning
            // altitude and coming back.
            if (oT.eq(stateStart.altitude, bundle.altitudeAtEndOfLeg)) {
                legFirstAlt = null;
                legSecondAlt = null;
                distanceRemaining = totalDistance;
                bClimbItem = false;
            } else {
                // A positive ratio means the leg altitude and the end altitude lie on the same
                // side of the start. Example: start 1000, leg 3000, end 2000 gives 2000/1000 > 0,
                // so one segment, and the first section goes to 2000. With end 500 it gives
                // 2000/-500 < 0, so two segments, and the second section measures the descent to
                // 500.
                int nSegmentCount = ((bundle.altitudeThisLeg - stateStart.altitude) / (bundle.altitudeAtEndOfLeg - stateStart.altitude)) > 0.0 ? 1 : 2;

                bClimbItem = nSegmentCount == 1;

                if (bClimbItem) {
                    //Update the first section to target the end altitude
                    legFirstAlt = getNewOrUpdateLegItem(c, legFirstAlt, route, stateStart, bundle.altitudeAtEndOfLeg, totalDistance);
                    if (!legFirstAlt.isValid()) {
                        bUpdateFailed = true;
                        return false;
                    }
                } else {
                    //Update the second section to target the end altitude
                    legSecondAlt = getNewOrUpdateLegItem(c, legSecondAlt, route, stateStart, bundle.altitudeAtEndOfLeg, totalDistance);
                    if (!legSecondAlt.isValid()) {
                        bUpdateFailed = true;
                        return false;
                    }
                }

                // The net altitude change cannot be reached even over the full leg distance, so
                // the leg cannot be planned this way.
                if ((nSegmentCount == 1 && !oT.eq(legFirstAlt.stateEnd.altitude, bundle.altitudeAtEndOfLeg)) ||
                        (nSegmentCount == 2 && !oT.eq(legSecondAlt.stateEnd.altitude, bundle.altitudeAtEndOfLeg))) {
                    return false;
                }

                distanceRemaining = totalDistance - (bClimbItem ? legFirstAlt.stateEnd.distance : legSecondAlt.stateEnd.distance); //Can't be negative
                // The net change uses the whole leg, so only the section that made it stays
                // active.
                if (oT.eq(distanceRemaining, 0.0)) {
                    if (legCruise != null)
                        legCruise.active = false;
                    if (nSegmentCount == 1 && legSecondAlt != null)
                        legSecondAlt.active = false;
                    if (nSegmentCount != 1 && legFirstAlt != null)
                        legFirstAlt.active = false;
                    return true;
                }
            }

            //Now simulate and compute deltaH achievable with distanceRemaining
            SimulationEngine se = route.getAircraftModel(c).getSimulationEngine();
            Double firstAltVelocity = null;
            Double secondaryVelocity = null;
            WeatherDefinitions.clsWind firstAltWind;
            WeatherDefinitions.clsWind secondAltWind;
            if (legFirstAlt != null) {
                firstAltWind = legFirstAlt.getWind(route);
                firstAltVelocity = legFirstAlt.getVelocity(c, route);
            } else {
                firstAltWind = new WeatherDefinitions.clsWind(route.getWindSpeed(), route.getWindDirection());
            }
            if (legSecondAlt != null) {
                secondAltWind = legSecondAlt.getWind(route);
                secondaryVelocity = legSecondAlt.getVelocity(c, route);
            } else {
                secondAltWind = new WeatherDefinitions.clsWind(route.getWindSpeed(), route.getWindDirection());
            }
            // In the one-segment case the turning point is measured from the end altitude already
            // reached, for example 2000 rather than the start of 1000.
            AircraftState clbState = new AircraftState(stateStart);
            if (bClimbItem) {
                //Set the altitude to the end of the climb.
                clbState.altitude = bundle.altitudeAtEndOfLeg;
            }
            double deltaH = se.estimateMaxDeltaH(clbState,
                    bundle.altitudeThisLeg,
                    distanceRemaining,
                    firstAltVelocity,
                    secondaryVelocity,
                    null,
                    firstAltWind,
                    null,
                    secondAltWind);


            // The turning altitude; the first section is rebuilt to climb or descend to it from
            // the true start over the full leg distance.
            double maxAlt = clbState.altitude + deltaH;

            legFirstAlt = getNewOrUpdateLegItem(c, legFirstAlt, route, stateStart, maxAlt, totalDistance);
            if (!legFirstAlt.isValid()) {
                bUpdateFailed = true;
                return false;
            }

            if (legCruise != null)
                legCruise.active = false;
            // The second section then returns from the turning altitude to the end altitude on the
            // distance the first section left over.
            legSecondAlt = getNewOrUpdateLegItem(c, legSecondAlt, route, new AircraftState(legFirstAlt.stateEnd), bundle.altitudeAtEndOfLeg, totalDistance - legFirstAlt.stateEnd.distance);
            if (!legSecondAlt.isValid()) {
                bUpdateFailed = true;
                return false;
            }

            // Distance that is still left is flown as cruise at the end altitude and folded into
            // the second section's end state, in distance, elapsed time and fuel on board.
            double remainingDistance = totalDistance - (legFirstAlt.stateEnd.distance + legSecondAlt.stateEnd.distance);
            if (oT.gt(remainingDistance, 0)) {
                SimulationEngine.SimState endState = se.cruise(legSecondAlt.stateEnd,
                        remainingDistance,
                        null,
                        legSecondAlt.wind,
                        null);
                legSecondAlt.stateEnd.distance += endState.distance;
                legSecondAlt.stateEnd.tElapsed += endState.tElapsed;
                legSecondAlt.stateEnd.mFuelOnBoard = endState.mFuelOnBoard;
            }

            return true;
        }
    }

    /**
     * Recomputes the whole leg. The previous leg must already be up to date, because its end state
     * becomes this leg's start. Returns false on a simulation failure, or when a new
     * requiredAltitude was stored.
     */
    public synchronized boolean update(Context c, Route route) {
        if (id == 0) {
            //This is the first leg
            stateStart = route.getAircraftStateStart(c);
            bUpdateFailed = false;
        } else {
            //This is not the first leg.  We take off from the previous leg's end state.
            Leg prevLeg = route.getLeg(id - 1);
            // Copied so that this leg's changes, including the coordinate replacement below, never
            // write into the previous leg's end state.
            stateStart = new AircraftState(prevLeg.getStateEnd());
            stateStart.coords = getCoords();

            if (Fuel_Leaving != null) {
                //We will ignore the end fuel of the previous leg.
                stateStart.mFuelOnBoard = this.Fuel_Leaving;
            }

            bUpdateFailed = prevLeg.getLastUpdateFailed();
        }

        // The last leg flies nowhere; stateStart is still set so that getStateEnd() and
        // getFuelAtEnd() report the arrival state.
        if (id >= route.getLegCount() - 1) {
            //This is the last leg
            totalDistance = 0;
            legFirstAlt = null;
            legCruise = null;
            legSecondAlt = null;
            return true;
        }

        Leg nextLeg = route.getLeg(id + 1);

        // Both the bearing and the distance use getCoords(), so temporary coordinates move the leg
        // as well.
        stateStart.trueCourse = oT.Geo.getBearing(stateStart.coords, nextLeg.getCoords());
        totalDistance = oT.Geo.getDistance(getCoords(), nextLeg.getCoords());

        // Two waypoints at the same place give a leg without any sections.
        if (oT.eq(totalDistance, 0.0)) {
            //This leg has no length
            legFirstAlt = null;
            legCruise = null;
            legSecondAlt = null;
            return true;
        }

        if (updateSimpleCase(c, route, nextLeg)) {
            //If we took care of the simple case
            return true;
        }

        // Both helpers return false both for "does not apply" and for failure, so bUpdateFailed is
        // checked after each to tell the two apart.
        if (bUpdateFailed) {
            return false;
        }

        if (updateDeltaH(c, route, nextLeg)) {
            //If we resolved that case using deltaH.
            return true;
        }

        if (bUpdateFailed) {
            return false;
        }

        // Fallback: a new bundle is built from the sections that are now in place, and the end
        // altitude actually reached is compared with the target.
        LegClimbInfoBundle bISD = new LegClimbInfoBundle(c, route, nextLeg);

        double stateAtEndOfLeftAltitude = getStateEnd().altitude;
        double stateAtEndVersusGoalDelta = bISD.altitudeAtEndOfLeg - stateAtEndOfLeftAltitude;
        boolean bGoalReached = Math.abs(stateAtEndVersusGoalDelta) < MAX_ALTITUDE_ERROR;

        // Not for the first leg, and not for a fuel-stop airport, whose altitude is not inherited.
        // The stored value is the altitude this waypoint would need so that the end target is met.
        // Example: start 1000, reached 1800, goal 2500, delta 700, required altitude 1700.
        if (!bGoalReached && id > 0 && (getType() != Data.eWaypointTypes.airport || Fuel_Leaving == null)) {
            double saveAltitude = nextLeg.requiredAltitude != null ? nextLeg.requiredAltitude.displayValue : bISD.altitudeAtEndOfLeg;
            PlannedAltitude newAltitude = new PlannedAltitude(stateStart.altitude + stateAtEndVersusGoalDelta, saveAltitude);
            // PlannedAltitude equality ignores displayValue, so an unchanged result falls through
            // to true, and repeated updates stop returning false.
            if (!newAltitude.equals(requiredAltitude)) {
                requiredAltitude = newAltitude;
                // The new required altitude also becomes what the previous leg must reach, through
                // getAltitudeForEndOfPreviousLeg().
                return false;
            }
        }

        // Within 100 ft of the goal, the active end state is snapped to the exact goal so that the
        // next leg starts on it.
        if (bGoalReached) {
            getStateEnd().altitude = bISD.altitudeAtEndOfLeg;
        }
        return true;
    }

    public synchronized boolean getLastUpdateFailed() {
        return bUpdateFailed;
    }

    /**
     * Reusing an existing section keeps its velocity, fuel-flow and wind overrides, because
     * LegItem.update recomputes only the simulated results.
     */
    private synchronized LegItem getNewOrUpdateLegItem(Context context, LegItem considered, Route route, AircraftState start, double altitude, double maxDistance) {
        if (considered == null) {
            considered = new LegItem(context, route, start, altitude, maxDistance);
        } else {
            considered.update(context, route, start, altitude, maxDistance);
        }
        return considered;
    }

    /**
     * Inactive sections are kept through updates so that their overrides return if they are
     * reactivated; this discards them for good.
     */
    public synchronized void cleanupLegItems() {
        if (legFirstAlt != null && legFirstAlt.active == false)
            legFirstAlt = null;
        if (legCruise != null && legCruise.active == false)
            legCruise = null;
        if (legSecondAlt != null && legSecondAlt.active == false)
            legSecondAlt = null;
    }


    public synchronized AircraftState getStateStart() {
        return stateStart;
    }

    /**
     * The latest active section holds the leg's end state. Without any section the start state is
     * wrapped in a new SimState, and only a leg that has never been updated returns null.
     */
    public synchronized SimulationEngine.SimState getStateEnd() {
        if (legSecondAlt != null && legSecondAlt.active) {
            return legSecondAlt.stateEnd;
        }
        if (legCruise != null && legCruise.active) {
            return legCruise.stateEnd;
        }
        if (legFirstAlt != null && legFirstAlt.active) {
            return legFirstAlt.stateEnd;
        }
        if (stateStart != null) {
            return new SimulationEngine.SimState(stateStart, null, null);
        }
        return null;
    }

    /**
     * Inactive sections are ignored, so a leg with no active sections counts as valid.
     */
    public synchronized boolean isValid() {
        if (legFirstAlt != null && legFirstAlt.active) {
            if (!legFirstAlt.isValid()) {
                return false;
            }
        }

        if (legCruise != null && legCruise.active) {
            if (!legCruise.isValid()) {
                return false;
            }
        }

        if (legSecondAlt != null && legSecondAlt.active) {
            if (!legSecondAlt.isValid()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sums mFuelBurned over the active sections only.
     */
    public synchronized double getFuelBurned() {
        double fuelBurned = 0;
        if (legFirstAlt != null && legFirstAlt.active) {
            fuelBurned += legFirstAlt.mFuelBurned;
        }
        if (legCruise != null && legCruise.active) {
            fuelBurned += legCruise.mFuelBurned;
        }
        if (legSecondAlt != null && legSecondAlt.active) {
            fuelBurned += legSecondAlt.mFuelBurned;
        }
        return fuelBurned;
    }

    /**
     * 0 before the first update, when there is neither a section nor a start state.
     */
    public synchronized double getFuelAtEnd() {
        return getStateEnd() != null ? getStateEnd().mFuelOnBoard : 0;
    }

    /**
     * Adds each active section's stateEnd.tElapsed, which the code treats as per-section time.
     */
    public synchronized double getTotalTime() {
        double totalTime = 0;
        if (legFirstAlt != null && legFirstAlt.active) {
            totalTime += legFirstAlt.stateEnd.tElapsed;
        }
        if (legCruise != null && legCruise.active) {
            totalTime += legCruise.stateEnd.tElapsed;
        }
        if (legSecondAlt != null && legSecondAlt.active) {
            totalTime += legSecondAlt.stateEnd.tElapsed;
        }
        return totalTime;
    }

    public synchronized double getTotalDistance() {
        return totalDistance;
    }

    /**
     * -1 before any update. Only section end altitudes are considered, which in updateDeltaH()
     * include the turning altitude, the end of the first section.
     */
    public synchronized double getMaxAltitude() {
        double maxAltitude = stateStart != null ? stateStart.altitude : -1;
        if (legFirstAlt != null && legFirstAlt.active) {
            maxAltitude = Math.max(maxAltitude, legFirstAlt.stateEnd.altitude);
        }
        if (legCruise != null && legCruise.active) {
            maxAltitude = Math.max(maxAltitude, legCruise.stateEnd.altitude);
        }
        if (legSecondAlt != null && legSecondAlt.active) {
            maxAltitude = Math.max(maxAltitude, legSecondAlt.stateEnd.altitude);
        }
        return maxAltitude;
    }

    /**
     * Precedence: required altitude, then planned altitude, then the previous leg's altitude,
     * found recursively back along the route, and finally the route's cruise altitude as fromHere.
     * The recursion stops at the first leg or at a fuel-stop airport.
     */
    public synchronized PlannedAltitude getAltitudeForLeg(Context c, Route route) {
        // Use the required altitude first
        PlannedAltitude retVal = requiredAltitude;

        // Otherwise use the planned altitude of this waypoint
        if (retVal == null)
            retVal = plannedAltitude;

        // Otherwise, use the same altitude as the previous waypoint
        if (retVal == null) {
            if (id > 0 && (getType() != Data.eWaypointTypes.airport || Fuel_Leaving == null))
                retVal = route.getLeg(id - 1).getAltitudeForLeg(c, route);
            else
                // Otherwise just use the cruise altitude.
                retVal = new PlannedAltitude(route.getCruiseAltitude(c), PlannedAltitude.eAltitudeTypes.fromHere);
        }

        // If only the last section is active and the next waypoint requests a 'reachedHere' altitude, display that altitude.
        if (retVal.displayValue == null && route.getLegCount() > id + 1) {
            if ((legFirstAlt == null || !legFirstAlt.active) &&
                    (legCruise == null || !legCruise.active) &&
                    (legSecondAlt != null && legSecondAlt.active)) {
                PlannedAltitude nextAltRequest = route.getLeg(id + 1).getSaveAltitudeForEndOfPreviousLeg(route);
                if (nextAltRequest != null && nextAltRequest.type == PlannedAltitude.eAltitudeTypes.reachedHere) {
                    retVal = new PlannedAltitude(retVal, nextAltRequest.getDisplayValue());
                }
            }
        }

        return retVal;
    }

    /**
     * The altitude the previous leg must end at when it arrives here, falling back to this leg's
     * own altitude when nothing specific is requested.
     */
    public synchronized PlannedAltitude getAltitudeForEndOfPreviousLeg(Context c, Route route) {
        PlannedAltitude retVal = getSaveAltitudeForEndOfPreviousLeg(route);
        if (retVal != null)
            return retVal;
        return getAltitudeForLeg(c, route);
    }

    /**
     * Returns null when no altitude is set here, so the caller can fall back. Example: a last-leg
     * airport with no reachedHere plan, or any fuel stop, yields its ground elevation converted to
     * metres as reachedHere.
     */
    private PlannedAltitude getSaveAltitudeForEndOfPreviousLeg(Route route) {
        synchronized (this) {
            if (Fuel_Leaving == null &&
                    (!(id == route.getLegCount() - 1 && getType() == Data.eWaypointTypes.airport) ||
                            (plannedAltitude != null && plannedAltitude.type == PlannedAltitude.eAltitudeTypes.reachedHere))) {
                if (requiredAltitude != null)
                    return requiredAltitude;
                if (plannedAltitude != null)
                    return plannedAltitude;
                return null;
            } else {
                // The ground altitude has to be reached here.
                return new PlannedAltitude(getGndAltitude(), PlannedAltitude.eAltitudeTypes.reachedHere);
            }
        }
    }

    /**
     * directToOrigin is a Boolean that is null unless set, hence the explicit null test before
     * unboxing.
     */
    public synchronized Data.eWaypointTypes getType() {
        if (airport != null) return Data.eWaypointTypes.airport;
        if (navaid != null) return Data.eWaypointTypes.navaid;
        if (reportingPoint != null) return Data.eWaypointTypes.reportingPoint;
        if (userWaypoint != null) return Data.eWaypointTypes.userWaypoint;
        if (waypoint.directToOrigin != null && waypoint.directToOrigin) return Data.eWaypointTypes.directToOrigin;
        return Data.eWaypointTypes.waypoint;
    }

    public synchronized Coordinates getCoords() {
        return getCoords(true);
    }

    /**
     * Airports, navaids and reporting points expose a coords field, while user and coordinate
     * waypoints are returned themselves, since both are Coordinates.
     */
    public synchronized Coordinates getCoords(boolean bUseTempCoords) {
        if (bUseTempCoords && tempCoords != null) return tempCoords;

        switch (getType()) {
            case airport:
                return airport.coords;
            case navaid:
                return navaid.coords;
            case reportingPoint:
                return reportingPoint.coords;
            case userWaypoint:
                return userWaypoint;
            default:
                return waypoint;
        }
    }

    /**
     * Returns the waypoint object itself rather than its position; temporary coordinates do not
     * apply here.
     */
    public synchronized ICoordinates getPointData() {
        switch (getType()) {
            case airport:
                return airport;
            case navaid:
                return navaid;
            case reportingPoint:
                return reportingPoint;
            case userWaypoint:
                return userWaypoint;
            default:
                return waypoint;
        }
    }

    /**
     * Each setter clears the other four fields so that getType() and getCoords() see a single
     * waypoint kind.
     */
    public synchronized void setAirport(Airport airport) {
        this.airport = airport;
        this.navaid = null;
        this.reportingPoint = null;
        this.waypoint = null;
        this.userWaypoint = null;
    }

    public synchronized void setNavaid(Navaid navaid) {
        this.airport = null;
        this.navaid = navaid;
        this.reportingPoint = null;
        this.waypoint = null;
        this.userWaypoint = null;
    }

    public synchronized void setReportingPoint(ReportingPoint reportingPoint) {
        this.airport = null;
        this.navaid = null;
        this.reportingPoint = reportingPoint;
        this.waypoint = null;
        this.userWaypoint = null;
    }

    public synchronized void setWaypoint(CoordsWaypoint waypoint) {
        this.airport = null;
        this.navaid = null;
        this.reportingPoint = null;
        this.waypoint = waypoint;
        this.userWaypoint = null;
    }

    public synchronized void setUserWaypoint(UserWaypoint userWaypoint) {
        this.airport = null;
        this.navaid = null;
        this.reportingPoint = null;
        this.waypoint = null;
        this.userWaypoint = userWaypoint;
    }

    public synchronized Airport getAirport() {
        return airport;
    }

    public synchronized Navaid getNavaid() {
        return navaid;
    }

    public synchronized ReportingPoint getReportingPoint() {
        return reportingPoint;
    }

    public synchronized CoordsWaypoint getWaypoint() {
        return waypoint;
    }

    public synchronized UserWaypoint getUserWaypoint() {
        return userWaypoint;
    }

    /**
     * Only airports and navaids carry an elevation, in feet; every other type yields 0. A zero
     * elevation skips the conversion because it is 0 in metres too.
     */
    public synchronized double getGndAltitude() {
        double retVal = 0;
        if (getAirport() != null) {
            retVal = (double) getAirport().ele_ft;
        } else if (getNavaid() != null) {
            retVal = (double) getNavaid().elevation_ft;
        }

        if (retVal != 0 ) {
            retVal = oT.Conversion.convert(retVal, "ft", "m");
        }
        return retVal;
    }


    /**
     * Active sections in flight order; null when none is active.
     */
    public LegItem getFirstLegItem() {
        synchronized (this) {
            if (legFirstAlt != null && legFirstAlt.active) {
                return legFirstAlt;
            }
            if (legCruise != null && legCruise.active) {
                return legCruise;
            }
            if (legSecondAlt != null && legSecondAlt.active) {
                return legSecondAlt;
            }
            return null;
        }
    }

    /**
     * Same search in reverse order, so that the section ending the leg comes first.
     */
    public LegItem getLastLegItem() {
        synchronized (this) {
            if (legSecondAlt != null && legSecondAlt.active) {
                return legSecondAlt;
            }
            if (legCruise != null && legCruise.active) {
                return legCruise;
            }
            if (legFirstAlt != null && legFirstAlt.active) {
                return legFirstAlt;
            }
            return null;
        }
    }

    /**
     * Returned whether or not it is active; callers must check active themselves.
     */
    public synchronized LegItem getCruiseLegItem() {
        return legCruise;
    }

    /**
     * Includes inactive sections, so its size can differ from getLegItemCount().
     */
    synchronized public List<LegItem> getLegItems() {
        List<LegItem> list = new ArrayList<>();
        if (legFirstAlt != null) {
            list.add(legFirstAlt);
        }
        if (legCruise != null) {
            list.add(legCruise);
        }
        if (legSecondAlt != null) {
            list.add(legSecondAlt);
        }
        return list;
    }

    /**
     * Cruise stands in when no section is active, for example on the last leg.
     */
    public synchronized LegItem.eLegItemType getSaveFirstLegItemType() {
        LegItem firstLegItem = getFirstLegItem();
        if (firstLegItem != null) {
            return firstLegItem.type;
        }
        return LegItem.eLegItemType.cruise;
    }

    public synchronized LegItem.eLegItemType getSaveLastLegItemType() {
        LegItem lastLegItem = getLastLegItem();
        if (lastLegItem != null) {
            return lastLegItem.type;
        }
        return LegItem.eLegItemType.cruise;
    }

    /**
     * i is a position among the active sections only. Example: first and second sections active
     * gives a count of 2, and i = 1 returns the second section. i = 2 passes the range check only
     * when all three are active.
     */
    public LegItem getLegItemByIndex(int i) {
        synchronized (Leg.this) {
            int legItemCount = getLegItemCount();
            if (i < 0 || i >= legItemCount) {
                return null;
            }

            if (i == 2) {
                return legSecondAlt;
            }

            if (i == 1) {
                if (legItemCount == 3) {
                    return legCruise;
                } else {
                    if (legFirstAlt != null && legFirstAlt.active) {
                        if (legCruise != null && legCruise.active) {
                            return legCruise;
                        } else {
                            return legSecondAlt;
                        }
                    } else {
                        return legSecondAlt;
                    }
                }
            }

            return getFirstLegItem();
        }
    }

    /**
     * Counts active sections only, from 0 to 3.
     */
    public synchronized int getLegItemCount() {
        int nRetVal = 0;
        if (legFirstAlt != null && legFirstAlt.active)
            nRetVal++;
        if (legCruise != null && legCruise.active)
            nRetVal++;
        if (legSecondAlt != null && legSecondAlt.active)
            nRetVal++;
        return nRetVal;
    }

    /**
     * Until resetTempCoords() runs, getCoords() and the next update() use these coordinates
     * instead of the waypoint's.
     */
    public synchronized void setTemporaryCoords(Coordinates tempCoords) {
        this.tempCoords = tempCoords;
    }

    public synchronized void resetTempCoords() {
        this.tempCoords = null;
    }

    /**
     * The directToOrigin and waypoint cases fall through on purpose: with
     * bOverrideUserWaypointName set, both end in the default case and show the latitude and
     * longitude. Airports without an ICAO code show their name.
     */
    public String getName(Context c, boolean bOverrideUserWaypointName) {
        synchronized (this) {
            switch (getType()) {
                case airport:
                    return (airport.icao.isEmpty()) ? airport.name : airport.icao;
                case navaid:
                    return navaid.ident;
                case reportingPoint:
                    return reportingPoint.ident;
                case userWaypoint:
                    return userWaypoint.getName();
                case directToOrigin:
                    if (!bOverrideUserWaypointName) {
                        return c.getString(R.string.directToOrigin);
                    }
                case waypoint:
                    if (!bOverrideUserWaypointName) {
                        return c.getString(R.string.waypoint) + " " + (listSameWaypointIndex + 1);
                    }
                default:
                    return oT.Geo.formatLatDegreesOnlyShort(waypoint) + " " + oT.Geo.formatLngDegreesOnlyShort(waypoint);
            }
        }
    }

    /**
     * Overload reached only with a static Leg argument. Two legs of the same type are equal if
     * their ids match, even when the waypoints differ; otherwise waypoint ids or waypoint equality
     * decide.
     */
    public boolean equals(Leg leg) {
        synchronized (this) {
            if (leg.getType() != getType()) return false;
            if (leg.id == id) return true;
            switch (leg.getType()) {
                case airport:
                    return leg.airport.id.equals(airport.id);
                case navaid:
                    return leg.navaid.id.equals(navaid.id);
                case reportingPoint:
                    return leg.reportingPoint.id.equals(reportingPoint.id);
                case userWaypoint:
                    return leg.userWaypoint.equals(userWaypoint);

                default:
                    return leg.waypoint.equals(waypoint);
            }
        }
    }

    /**
     * Waypoint given only by coordinates, optionally marked as the direct-to-origin point.
     */
    public static class CoordsWaypoint extends Coordinates {
        /**
         * Stays null rather than false when not marked, because the constructor only ever stores
         * true; equals() distinguishes null from false.
         */
        public Boolean directToOrigin = null;

        public CoordsWaypoint(Coordinates coords, boolean bDirectToOrigin) {
            super(coords);
            if (bDirectToOrigin)
                this.directToOrigin = true;
        }

        @Override
        public synchronized boolean equals(Object obj) {
            if (!(obj instanceof CoordsWaypoint)) return false;
            if (!super.equals(obj)) return false;
            CoordsWaypoint other = (CoordsWaypoint) obj;
            return Objects.equals(directToOrigin, other.directToOrigin);
        }

        @Override
        public synchronized int hashCode() {
            return Objects.hash(super.hashCode(), directToOrigin);
        }
    }

    /**
     * Immutable altitude request. value is the altitude used for planning, and displayValue can
     * override what is shown without affecting equality, hashing or serialization.
     */
    public static class PlannedAltitude {
        public final double value;
        public final eAltitudeTypes type;

        @JsonView(JsonFilter.Ignore.class)
        private final Double displayValue;

        public PlannedAltitude(PlannedAltitude other, double displayValue) {
            this.value = other.value;
            this.type = other.type;
            this.displayValue = displayValue;
        }

        public PlannedAltitude(double value, eAltitudeTypes type) {
            this.value = value;
            this.type = type;
            this.displayValue = null;
        }

        /**
         * Always of type reachedHere; update() uses it when it stores a required altitude.
         */
        public PlannedAltitude(double value, double displayValue) {
            this.value = value;
            this.type = eAltitudeTypes.reachedHere;
            this.displayValue = displayValue;
        }

        @Override
        public synchronized boolean equals(Object obj) {
            if (!(obj instanceof PlannedAltitude)) return false;
            PlannedAltitude other = (PlannedAltitude) obj;
            return type == other.type && oT.eq(value, other.value);
        }

        @Override
        public synchronized int hashCode() {
            return Objects.hash(value, type);
        }

        public synchronized double getDisplayValue() {
            return displayValue != null ? displayValue : value;
        }

        public enum eAltitudeTypes {
            fromHere(0),                    //The altitude applies from this waypoint
            reachedHere(1);                 //The altitude will be reached by this waypoint

            @JsonValue
            private final int type;

            eAltitudeTypes(int type) {
                this.type = type;
            }

            public int getValue() {
                return type;
            }

            /**
             * Unknown integers map to fromHere instead of raising an error.
             */
            public static eAltitudeTypes fromInt(int value) {
                for (eAltitudeTypes ip : eAltitudeTypes.values()) {
                    if (ip.getValue() == value) {
                        return ip;
                    }
                }
                return fromHere;    // Default value if the integer doesn't match any enum value
            }
        }
    }

    /**
     * One simulated section of a leg. velocity, fuelFlow and wind are user overrides that are
     * serialized; every other field is a result of update() and is excluded from the serialized
     * view.
     */
    public static class LegItem {
        @JsonView(JsonFilter.Ignore.class)
        public boolean active = true;

        @JsonView(JsonFilter.Ignore.class)
        public eLegItemType type;

        @JsonProperty("v")
        private Double velocity = null;

        @JsonProperty("ff")
        private Double fuelFlow = null;

        private WeatherDefinitions.clsWind wind = null;

        @JsonView(JsonFilter.Ignore.class)
        private double declination = 0;

        @JsonView(JsonFilter.Ignore.class)
        public SimulationEngine.SimState stateEnd = null;

        @JsonView(JsonFilter.Ignore.class)
        public double mFuelBurned = 0;

        @JsonView(JsonFilter.Ignore.class)
        public double averageTrueCourse = 0;

        @JsonView(JsonFilter.Ignore.class)
        public double averageTrueHeading = 0;

        @JsonView(JsonFilter.Ignore.class)
        public double averageVTAS = 0;

        @JsonView(JsonFilter.Ignore.class)
        public double averageGroundSpeed = 0;

        @JsonView(JsonFilter.Ignore.class)
        public double averageWg = 0;

        public LegItem(Context c, Route route, AircraftState stateStart, double nextAltitude, double totalDistanceRemainingAfterThis) {
            update(c, route, stateStart, nextAltitude, totalDistanceRemainingAfterThis);
        }

        /**
         * stateEnd and wind are copied by reference and stay shared with the source section.
         */
        public LegItem(LegItem other) {
            this.active = other.active;

            this.type = other.type;
            this.velocity = other.velocity;
            this.fuelFlow = other.fuelFlow;
            this.wind = other.wind;
            this.declination = other.declination;
            this.stateEnd = other.stateEnd;
            this.mFuelBurned = other.mFuelBurned;
            this.averageTrueCourse = other.averageTrueCourse;
            this.averageTrueHeading = other.averageTrueHeading;
            this.averageVTAS = other.averageVTAS;
            this.averageGroundSpeed = other.averageGroundSpeed;
            this.averageWg = other.averageWg;
        }

        /**
         * Only the overrides take part in equality, so two sections with different simulated
         * results but the same overrides compare equal.
         */
        @Override
        public synchronized boolean equals(Object object) {
            if (!(object instanceof LegItem)) return false;
            LegItem other = (LegItem) object;
            return Objects.equals(velocity, other.velocity) &&
                    Objects.equals(fuelFlow, other.fuelFlow) &&
                    Objects.equals(wind, other.wind);
        }

        @Override
        public synchronized int hashCode() {
            return Objects.hash(velocity, fuelFlow, wind);
        }

        /**
         * Resimulates the section and reactivates it. The section type follows from comparing
         * start and target altitude. The state passed in is changed: its VTAS and fuel flow are
         * overwritten before the simulation starts.
         */
        public synchronized void update(Context c, Route route, AircraftState stateStart, double nextAltitude, double totalDistanceRemainingAfterThis) {
            active = true;

            AircraftModel am = route.getAircraftModel(c);

            if (am.supportsClimbAndDescent()) {

                if (stateStart.altitude < nextAltitude) {
                    type = eLegItemType.climb;
                } else if (stateStart.altitude > nextAltitude) {
                    type = eLegItemType.descent;
                } else {
                    type = eLegItemType.cruise;
                }
            } else {
                // An aircraft model without climb data always cruises at the start altitude,
                // whatever target was requested.
                type = eLegItemType.cruise;
                nextAltitude = stateStart.altitude;
            }

            stateStart.VTAS = getVelocity(c, route);
            stateStart.fuelFlow = getFuelFlow4Calc(c, route);

            SimulationEngine se = am.getSimulationEngine();
            SimulationEngine.SimState averageStates = new SimulationEngine.SimState(stateStart, null, null);
            // The listener keeps copying reported states until it holds one with nonzero elapsed
            // time, so averageStates ends up as the first state with nonzero elapsed time; the
            // averages below take the midpoint between it and the end state.
            SimulationEngine.SimListener simListener = simState -> {
                if (averageStates.tElapsed == 0) {
                    averageStates.copyValues(simState);
                }
            };
            if (nextAltitude != stateStart.altitude) {
                stateEnd = se.smartAltitude(stateStart,
                        nextAltitude,
                        totalDistanceRemainingAfterThis,
                        null,
                        getWind(route),
                        simListener);
            } else {
                stateEnd = se.cruise(stateStart,
                        totalDistanceRemainingAfterThis,
                        null,
                        getWind(route),
                        simListener);
            }

            // Fuel burned is the difference in fuel on board across the section.
            mFuelBurned = stateStart.mFuelOnBoard - stateEnd.mFuelOnBoard;

            if (averageStates.tElapsed == 0) {
                averageStates.copyValues(stateEnd);
            }
            // Angles are averaged through their signed difference so that the average does not
            // break at north. Example: 350 and 10 give 350 + 20/2, which is 0 once clipped, rather
            // than the plain mean of 180.
            averageTrueCourse = oT.Geometry.clipAngleD(averageStates.trueCourse + oT.Geometry.getDeltaAngleD(averageStates.trueCourse, stateEnd.trueCourse) / 2.0);
            averageTrueHeading = oT.Geometry.clipAngleD(averageStates.trueHeading + oT.Geometry.getDeltaAngleD(averageStates.trueHeading, stateEnd.trueHeading) / 2.0);
            averageVTAS = (averageStates.VTAS + stateEnd.VTAS) / 2.0;
            averageGroundSpeed = (averageStates.groundSpeed + stateEnd.groundSpeed) / 2.0;
            averageWg = (averageStates.wg + stateEnd.wg) / 2.0;

            ICoordinates midCoords = oT.Geo.getIntermediateCoords(stateStart.coords, stateEnd.coords, 0.5);
            // Declination is evaluated at the section midpoint, at its mean altitude in metres,
            // and at the current time.
            GeomagneticField gmf = new GeomagneticField((float) midCoords.lat(), (float) midCoords.lng(), (float) (stateStart.altitude + stateEnd.altitude) / 2.0f, System.currentTimeMillis());
            declination = gmf.getDeclination();
        }

        public synchronized boolean isValid() {
            // A section without a result, or with a ground speed below 0.25, is treated as a
            // failed simulation.
            return stateEnd != null && stateEnd.groundSpeed >= 0.25;
        }

        public synchronized boolean hasVelocity() {
            return velocity != null && velocity > 0;
        }

        /**
         * Override first; a climb in the Simple climb mode uses the model's constant climb speed,
         * and everything else uses the route's cruise velocity.
         */
        public synchronized double getVelocity(Context c, Route r) {
            if (hasVelocity()) {
                return velocity;
            } else {
                if (type == eLegItemType.climb && r.getAircraftModel(c).getClimbCalcMode() == AircraftModel.eClimbCalcMode.Simple) {
                    return r.getAircraftModel(c).getConstantClimbSpeed();
                }
                return r.getCruiseVelocity(c);
            }
        }

        /**
         * Zero or negative values clear the override. Returns true only when the stored value
         * actually changed.
         */
        boolean setVelocity(Double velocity) {
            synchronized (this) {
                if (velocity != null && velocity <= 0)
                    velocity = null;

                if ((this.velocity == null && velocity != null) || (this.velocity != null && !this.velocity.equals(velocity))) {
                    this.velocity = velocity;
                    return true;
                } else {
                    return false;
                }
            }
        }

        public synchronized boolean hasFuelFlow() {
            return fuelFlow != null && fuelFlow > 0;
        }

        /**
         * Override first, then the route's cruise fuel flow for cruise sections, or for sections
         * the model has no consumption data for; -1 means no fuel flow is fixed.
         */
        public double getFuelFlow4Calc(Context c, Route r) {
            synchronized (this) {
                if (hasFuelFlow()) {
                    return fuelFlow;
                } else {
                    if (r.hasCruiseFuelFlow() && (type == eLegItemType.cruise || !r.getAircraftModel(c).hasFuelConsumption(type.toFlightSegment()))) {
                        return r.getCruiseFuelFlow(c);
                    }
                    return -1;
                }
            }
        }

        /**
         * Falls back to the model's fuel flow for this section's segment when no fuel flow is
         * fixed for the calculation.
         */
        public synchronized double getFuelFlow4Display(Context c, Route r) {
            double retVal = getFuelFlow4Calc(c, r);
            if (retVal <= 0) {
                retVal = r.getAircraftModel(c).getFuelFlow(type.toFlightSegment());
            }
            return retVal;
        }

        /**
         * NaN, zero and negative values clear the override. Returns true only on an actual change.
         */
        boolean setFuelFlow(Double fuelFlow) {
            synchronized (this) {
                if (fuelFlow != null && (fuelFlow.isNaN() || fuelFlow <= 0))
                    fuelFlow = null;

                if ((this.fuelFlow == null && fuelFlow != null) || (this.fuelFlow != null && !this.fuelFlow.equals(fuelFlow))) {
                    this.fuelFlow = fuelFlow;
                    return true;
                } else {
                    return false;
                }
            }
        }

        public synchronized boolean hasWind() {
            return wind != null;
        }

        /**
         * Without an override, a new wind built from the route's speed and direction is returned
         * on each call.
         */
        public synchronized WeatherDefinitions.clsWind getWind(Route r) {
            if (!hasWind()) {
                return new WeatherDefinitions.clsWind(r.getWindSpeed(), r.getWindDirection());
            } else {
                return wind;
            }
        }

        /**
         * Passing null clears the override; returns true only when the wind actually changed.
         */
        boolean setWind(WeatherDefinitions.clsWind wind) {
            synchronized (this) {
                if ((this.wind == null && wind != null) ||
                        (this.wind != null && !this.wind.equals(wind))) {
                    this.wind = wind;
                    return true;
                } else {
                    return false;
                }
            }
        }

        public synchronized double getDeclination() {
            return declination;
        }

        /**
         * Subtracts the declination (positive east) from the true heading. Example: true 100 with
         * 3 east gives magnetic 97.
         */
        public synchronized int getAverageHeadingAC() {
            return (int) Math.round(oT.Geometry.clipAngleD(averageTrueHeading - getDeclination()));
        }

        public synchronized int getAverageMagneticCourse() {
            return (int) Math.round(oT.Geometry.clipAngleD(averageTrueCourse - getDeclination()));
        }

        public enum eLegItemType {
            climb,
            cruise,
            descent;

            /**
             * Cruise is the default for any value other than climb and descent.
             */
            public AircraftModel.eFlightSegment toFlightSegment() {
                switch (this) {
                    case climb:
                        return AircraftModel.eFlightSegment.climb;
                    case descent:
                        return AircraftModel.eFlightSegment.descent;
                }

                return AircraftModel.eFlightSegment.cruise;
            }
        }
    }
}

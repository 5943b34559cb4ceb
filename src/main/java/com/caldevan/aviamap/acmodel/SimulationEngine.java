/*
 * Steps an aircraft's state forward in time to produce climb, descent and cruise end states, and
 * ceilings from climb performance. Each run copies the input into a SimState and lets the
 * AircraftModel set speed, vertical rate and fuel flow. It then calls step until the altitude or
 * distance goal is met or ground speed gets too low. updateFinalState trims the last step's
 * overshoot, notifies the SimListener and moves the coordinates along the course by the distance
 * flown. WindInfluence turns wind and true course into ground speed and heading, and
 * estimateMaxDeltaH runs one simulation inside another's listener.
 */
package com.caldevan.aviamap.acmodel;

import co.melvetro.aip.WeatherDefinitions.clsWind;
import co.melvetro.aip.WeatherDefinitions.eWindTypes;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import co.melvetro.ot.oTD.AtmosphereDefinition;
import co.melvetro.ot.oTD.AtmosphereDeviation;
import co.melvetro.ot.utilities.SizeOf;
import com.caldevan.aviamap.acmodel.AircraftModel.eFlightSegment;

import java.util.Arrays;
import java.util.List;

/**
 * Simulates flight profiles: climb, cruise and descent, plus ceiling estimation.
 */
public class SimulationEngine {

    /**
     * Ground-speed floor for step: once the oT.st test of ground speed against this value holds,
     * step returns false and every stepping loop stops.
     */
    public static final double MINIMUM_GROUND_SPEED = 0.25;
    private static final double SIMULATION_DT = 1.0;

    /**
     * Called after each accepted step, and once more from updateFinalState when the last step was
     * trimmed, with the live state, not a copy.
     */
    public interface SimListener {
        void OnSimulationStep(SimState state);
    }

    /**
     * Wind triangle for one fixed true course; rGamma is the angle between the wind and the
     * course, kept in radians so speed and heading can be worked out for any VTAS.
     */
    public static class WindInfluence extends clsWind implements SizeOf {
        double rTrueCourse;
        double rGamma = 0.0;

        public WindInfluence(clsWind wind, AircraftState aircraftState) {
            super(wind);
            rTrueCourse = oT.Geometry.deg2rad(aircraftState.trueCourse);
            // For a calm wind rGamma stays 0 and both getters return VTAS and the course
            // unchanged.
            if (wind.type != eWindTypes.Calm)
                rGamma = oT.Geometry.deg2rad(wind.Direction) + Math.PI - rTrueCourse;
        }

        public WindInfluence(WindInfluence w) {
            super(w);
            this.rTrueCourse = w.rTrueCourse;
            this.rGamma = w.rGamma;
        }

        @Override
        public int sizeOf() {
            // Adds the two double fields, 8 bytes each.
            return super.sizeOf() + 2 * 8;
        }

        /**
         * Wind correction angle from the sine rule; when Speed/VTAS times sin(rGamma) leaves [-1,
         * 1], asin gives NaN.
         */
        private double getLuvAngle(double VTAS) {
            return Math.asin((Speed / VTAS) * Math.sin(rGamma));
        }

        public double getGroundSpeed(double VTAS) {
            if (type == eWindTypes.Calm) return VTAS;
            // Example: wind Direction equal to the course gives rGamma = PI, so the correction
            // angle is 0 and VTAS 50 with Speed 10 yields 50 - 10 = 40.
            double rFinal = Math.cos(getLuvAngle(VTAS)) * VTAS + Math.cos(rGamma) * Speed;
            // A NaN or infinite result, for instance wind stronger than the airspeed can correct
            // for, becomes 0, which makes step end the run.
            return Double.isNaN(rFinal) || Double.isInfinite(rFinal) ? 0.0 : rFinal;
        }

        public double getTrueHeading(double VTAS) {
            double rResult = type == eWindTypes.Calm ? rTrueCourse : rTrueCourse - getLuvAngle(VTAS);
            return oT.Geometry.clipAngleD(oT.Geometry.rad2deg(rResult));
        }
    }

    /**
     * Running simulation state; distance and tElapsed count from the start of this run, not from
     * the source AircraftState.
     */
    public static class SimState extends AircraftState implements SizeOf {
        public double tElapsed = 0.0;
        public double groundSpeed = 0.0;
        public double wg = 0.0; // vertical speed, positive when descending
        public double distance = 0.0;
        public double trueHeading = 0.0;

        public AtmosphereDeviation atmDeviation;
        public oTD.clsAtmosphere atm;
        public WindInfluence windInfluence;

        /**
         * Must run after super(state) so the WindInfluence sees the copied true course; a null
         * deviation or a null or negative wind is replaced by a default object.
         */
        public SimState(AircraftState state, AtmosphereDeviation atmDeviation, clsWind wind) {
            super(state);
            if (atmDeviation == null) atmDeviation = new AtmosphereDeviation();
            this.atmDeviation = atmDeviation;
            this.atm = oT.Aviation.ISA.getAtm(new AtmosphereDefinition(atmDeviation, altitude));

            if (wind == null || wind.Speed < 0 || wind.Direction < 0) wind = new clsWind();
            this.windInfluence = new WindInfluence(wind, this);
        }

        public void copyValues(SimState state) {
            super.copyValues(state);
            tElapsed = state.tElapsed;
            // Creates new deviation, atmosphere and wind objects so the copy does not share these
            // with the source.
            atmDeviation = new AtmosphereDeviation(state.atmDeviation);
            atm = new oTD.clsAtmosphere(state.atm);
            windInfluence = new WindInfluence(state.windInfluence);
            groundSpeed = state.groundSpeed;
            wg = state.wg;
            distance = state.distance;
            trueHeading = state.trueHeading;
        }

        @Override
        public int sizeOf() {
            // Five own doubles of 8 bytes plus the three owned objects.
            return super.sizeOf() + 5 * 8 + atmDeviation.sizeOf() + atm.sizeOf() + windInfluence.sizeOf();
        }

        boolean step() {
            // The step length depends on the ground speed just computed, so slow flight takes
            // longer steps.
            double deltaT = getSafeSimulationDt(groundSpeed = windInfluence.getGroundSpeed(VTAS));
            distance += groundSpeed * deltaT;
            trueHeading = windInfluence.getTrueHeading(VTAS);
            tElapsed += deltaT;
            // wg is positive when descending, so subtracting it lowers altitude on descent and
            // raises it on climb.
            altitude -= (wg * deltaT);
            mFuelOnBoard -= (fuelFlow * deltaT);
            // Fuel never goes below zero.
            mFuelOnBoard = Math.max(0.0, mFuelOnBoard);
            // Atmosphere is recomputed at the new altitude so the next climb-rate and speed
            // lookups use it.
            atm = oT.Aviation.ISA.getAtm(new AtmosphereDefinition(atmDeviation, altitude));
            return !oT.st(groundSpeed, MINIMUM_GROUND_SPEED);
        }

        /**
         * Trims the overshoot of the last step so the end state lands exactly on the target, then
         * places the end position. deltaT is at least 1, so the tolerance is at least one step's
         * altitude or distance change.
         */
        void updateFinalState(Double targetAltitude, Double targetDistance, SimListener listener) {
            boolean bNotify = false;
            double deltaT = Math.max(1.0, getSafeSimulationDt(groundSpeed));

            // Example: climbing with wg = -5, ending at 1003 with target 1000 gives ang = -3, adt
            // = -3 / 5 = -0.6, so distance and time are wound back by 0.6 of a step.
            if (targetAltitude != null && oT.eqst(Math.abs(altitude - targetAltitude), Math.abs(wg * deltaT))) {
                double ang = targetAltitude - altitude;
                altitude = targetAltitude;
                if (!oT.eq(ang, 0.0)) {
                    bNotify = true;
                    double adt = ang / -wg;
                    distance += groundSpeed * adt;
                    tElapsed += adt;
                }
            }

            // Runs after the altitude trim, which may already have moved distance; altitude is not
            // adjusted for this distance trim.
            if (targetDistance != null && oT.eqst(Math.abs(distance - targetDistance), Math.abs(groundSpeed * deltaT))) {
                double ang = targetDistance - distance;
                distance = targetDistance;
                if (!oT.eq(ang, 0.0)) {
                    bNotify = true;
                    tElapsed += ang / groundSpeed;
                }
            }

            // The listener hears about the trimmed state only if one of the two trims changed a
            // value.
            if (bNotify && listener != null) listener.OnSimulationStep(this);

            if (coords != null) {
                Coordinates coor = coords;
                // distance here is the whole run's distance, so the position moves once from the
                // start point along the start course.
                this.coords = oT.Geo.getDestination(coords, trueCourse, distance);
                // Back-bearing from the new point to the old one, turned by 180, gives the course
                // at arrival, and wind, heading and ground speed are rebuilt for that course.
                this.trueCourse = oT.Geometry.clipAngleD(oT.Geo.getBearing(this.coords, coor) + 180.0);
                this.windInfluence = new WindInfluence(this.windInfluence, this);
                this.trueHeading = this.windInfluence.getTrueHeading(VTAS);
                this.groundSpeed = this.windInfluence.getGroundSpeed(VTAS);
            }
        }

        void setSettingsForClimb(AircraftModel model) {
            // Keeps a positive fuel flow from the input state and only fills in the model's climb
            // value otherwise.
            if (fuelFlow <= 0.0) fuelFlow = model.getFuelFlow(eFlightSegment.climb);
        }

        void updateSettingsForClimbStep(AircraftModel model) {
            // Climb rate and airspeed are read again every step from the current atmosphere; the
            // sign flip makes wg negative so step raises altitude.
            wg = model.getClimbrate(this, atm) * -1.0;
            VTAS = model.getClimbVTAS(this, atm);
        }

        void setSettingsForDescent(AircraftModel model) {
            // Descent keeps a positive input VTAS and uses a single descent rate for the whole
            // run.
            if (VTAS <= 0.0) VTAS = model.getCruiseSpeed();
            wg = model.getDescentRate();
            if (fuelFlow <= 0.0) fuelFlow = model.getFuelFlow(eFlightSegment.descent);
        }
    }

    private final AircraftModel aircraftModel;

    public SimulationEngine(AircraftModel aircraftModel) {
        this.aircraftModel = aircraftModel;
    }

    public SimState deltaAltitude(AircraftState fromState, double targetAltitude, AtmosphereDeviation atmDeviation, clsWind wind, SimListener listener) {
        return smartAltitude(fromState, targetAltitude, null, atmDeviation, wind, listener);
    }

    /**
     * A null target, or one equal to the current altitude, returns the start state without
     * stepping, even when targetDistance is given.
     */
    public SimState smartAltitude(AircraftState fromState, Double targetAltitude, Double targetDistance, AtmosphereDeviation atmDeviation, clsWind wind, SimListener listener) {
        aircraftModel.assertSupportsClimbDescent();
        if (targetAltitude != null && !oT.eq(targetAltitude, fromState.altitude)) {
            return targetAltitude > fromState.altitude ?
                    smartClimb(fromState, targetAltitude, targetDistance, atmDeviation, wind, listener) :
                    smartDescent(fromState, targetAltitude, targetDistance, atmDeviation, wind, listener);
        }
        return new SimState(fromState, atmDeviation, wind);
    }

    public SimState deltaClimb(AircraftState fromState, double targetAltitude, AtmosphereDeviation atmDeviation, clsWind wind, SimListener listener) {
        return smartClimb(fromState, targetAltitude, null, atmDeviation, wind, listener);
    }

    public SimState deltaDescent(AircraftState fromState, double targetAltitude, AtmosphereDeviation atmDeviation, clsWind wind, SimListener listener) {
        return smartDescent(fromState, targetAltitude, null, atmDeviation, wind, listener);
    }

    public SimState distanceClimb(AircraftState fromState, double targetDistance, AtmosphereDeviation atmDeviation, clsWind wind, SimListener listener) {
        return smartClimb(fromState, null, targetDistance, atmDeviation, wind, listener);
    }

    public SimState distanceDescent(AircraftState fromState, double targetDistance, AtmosphereDeviation atmDeviation, clsWind wind, SimListener listener) {
        return smartDescent(fromState, null, targetDistance, atmDeviation, wind, listener);
    }

    public SimState smartClimb(AircraftState fromState, Double targetAltitude, Double targetDistance, AtmosphereDeviation atmDeviation, clsWind wind, SimListener listener) {
        aircraftModel.assertSupportsClimbDescent();
        SimState state = new SimState(fromState, atmDeviation, wind);
        state.setSettingsForClimb(aircraftModel);

        // The climb never aims above the model's best ceiling.
        double endAlt = aircraftModel.getBestCeiling();
        if (targetAltitude != null) endAlt = Math.min(targetAltitude, endAlt);

        // Besides endAlt and the distance goal, the loop is also bounded by the fixed 11000
        // altitude test.
        while (oT.st(state.altitude, endAlt) && oT.st(state.altitude, 11000.0) && (targetDistance == null || oT.st(state.distance, targetDistance))) {
            state.updateSettingsForClimbStep(aircraftModel);
            if (!state.step()) break;
            if (listener != null) listener.OnSimulationStep(state);
        }
        // The trim aims at endAlt, not targetAltitude, so a target above the best ceiling ends at
        // the ceiling.
        state.updateFinalState(endAlt, targetDistance, listener);
        return state;
    }

    public SimState smartDescent(AircraftState fromState, Double targetAltitude, Double targetDistance, AtmosphereDeviation atmDeviation, clsWind wind, SimListener listener) {
        aircraftModel.assertSupportsClimbDescent();
        SimState state = new SimState(fromState, atmDeviation, wind);
        state.setSettingsForDescent(aircraftModel);

        // Null or negative targets descend to 0.
        double endAlt = targetAltitude == null ? 0.0 : Math.max(0.0, targetAltitude);
        while (oT.gt(state.altitude, endAlt) && (targetDistance == null || oT.st(state.distance, targetDistance))) {
            if (!state.step()) break;
            if (listener != null) listener.OnSimulationStep(state);
        }
        state.updateFinalState(endAlt, targetDistance, listener);
        return state;
    }

    /**
     * Skips the climb/descent support check; wg stays at its initial 0, so altitude does not
     * change.
     */
    public SimState cruise(AircraftState fromState, double targetDistance, AtmosphereDeviation atmDeviation, clsWind wind, SimListener listener) {
        SimState state = new SimState(fromState, atmDeviation, wind);
        if (state.VTAS <= 0.0) state.VTAS = aircraftModel.getCruiseSpeed();
        if (state.fuelFlow <= 0.0) state.fuelFlow = aircraftModel.getFuelFlow(eFlightSegment.cruise);

        // Short-circuit order matters: step runs only while the distance goal is unmet.
        while (oT.st(state.distance, targetDistance) && state.step()) {
            if (listener != null) listener.OnSimulationStep(state);
        }
        state.updateFinalState(null, targetDistance, listener);
        return state;
    }

    /**
     * Finds how far the altitude can change during the first section while the second section,
     * over the remaining distance, can still return to the start altitude; returns that change, or
     * 0.
     */
    public double estimateMaxDeltaH(AircraftState fromState, double targetAltitude, double targetDistance, Double VTAS_First, Double VTAS_Second, AtmosphereDeviation atmDeviationSec1, clsWind windSec1, final AtmosphereDeviation atmDeviationSec2, final clsWind windSec2) {
        aircraftModel.assertSupportsClimbDescent();
        if (oT.eq(targetAltitude, fromState.altitude) || oT.st(targetAltitude, 0.0) || oT.eqst(targetDistance, 0.0)) return 0.0;

        double initAlt = fromState.altitude;
        AircraftState state_mod = new AircraftState(fromState);
        // -1 means unset, so the descent setup puts in the cruise speed; climbs replace VTAS every
        // step anyway.
        state_mod.VTAS = (VTAS_First != null) ? VTAS_First : -1.0;

        // Stops the first section as soon as the second section can no longer return to the initial altitude
        SimListener listener = state -> {
            AircraftState cState = new AircraftState(state);
            cState.VTAS = (VTAS_Second != null) ? VTAS_Second : -1.0;
            SimState cSimState = smartAltitude(cState, initAlt, targetDistance - state.distance, atmDeviationSec2, windSec2, null);
            // Exact comparison works because updateFinalState sets altitude to the target exactly
            // when it is reached.
            if (cSimState.altitude != initAlt) {
                // Setting distance to the target fails the loop's distance test, and the altitude
                // change of the step just taken is undone with the same step length.
                state.distance = targetDistance;
                state.altitude += (state.wg * getSafeSimulationDt(state.groundSpeed));
            }
        };

        SimState simState = smartAltitude(state_mod, targetAltitude, targetDistance, atmDeviationSec1, windSec1, listener);
        // If the first section ended farther from the target than it started, no usable change
        // exists and the result becomes 0.
        if (Math.abs(targetAltitude - simState.altitude) > Math.abs(targetAltitude - initAlt)) simState.altitude = initAlt;
        return simState.altitude - initAlt;
    }

    /**
     * Climbs from a fresh state at rate-per-step increments in the standard atmosphere, ignoring
     * deviation and wind, until the rate test with 0.1 holds, the 11000 bound is reached or, when
     * fuel burn is counted, fuel runs out.
     */
    public List<AircraftModel.Ceiling> estimateCeilings(double mass, boolean bAccountFuelBurn) {
        aircraftModel.assertSupportsClimbDescent();
        SimState simState = new SimState(new AircraftState(aircraftModel, 0.0, mass), null, null);
        double rAbsoluteCeiling = -1.0;
        double dt = SIMULATION_DT;

        while (oT.st(simState.altitude, 11000.0)) {
            if (bAccountFuelBurn && oT.gt(simState.mFuelOnBoard, 0.0) == false) break;
            double wg = aircraftModel.getClimbrate(simState, oT.Aviation.ISA.getISA(simState.altitude));
            simState.altitude += wg * dt;
            if (bAccountFuelBurn) simState.mFuelOnBoard -= aircraftModel.getFuelFlow(eFlightSegment.climb) * dt;

            // The first altitude where the climb-rate test against 0.5 holds is kept and reported
            // as the service value.
            if (oT.eqst(wg, 0.5) && rAbsoluteCeiling < 0.0) rAbsoluteCeiling = simState.altitude;
            if (oT.eqst(wg, 0.1)) break;
        }

        // Without such a point the service value equals the altitude where climbing stopped, which
        // is always reported as absolute.
        double rServiceCeiling = (rAbsoluteCeiling < 0.0) ? simState.altitude : rAbsoluteCeiling;
        return Arrays.asList(new AircraftModel.Ceiling(AircraftModel.eCeilingType.service, rServiceCeiling), new AircraftModel.Ceiling(AircraftModel.eCeilingType.absolute, simState.altitude));
    }

    public double estimateCeiling(AircraftModel.eCeilingType ceilingType, double mass, boolean bAccountFuelBurn) {
        aircraftModel.assertSupportsClimbDescent();
        List<AircraftModel.Ceiling> ceilings = estimateCeilings(mass, bAccountFuelBurn);
        for (AircraftModel.Ceiling ceiling : ceilings) if (ceiling.ceilingType == ceilingType) return ceiling.value;
        // Reached only for a type other than service or absolute, since both are always in the
        // list.
        return Double.NaN;
    }

    /**
     * Example: ground speed 20 gives a step of 1, 10 gives 10, and 3 gives 20, so slow states
     * still cover distance per step.
     */
    private static double getSafeSimulationDt(double groundspeed) {
        if (groundspeed > 15.0) return SIMULATION_DT;
        if (groundspeed > 5.0) return SIMULATION_DT * 10.0;
        return SIMULATION_DT * 20.0;
    }
}

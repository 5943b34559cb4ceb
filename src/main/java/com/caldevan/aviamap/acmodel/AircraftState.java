/*
 * Holds an aircraft's momentary flight state: altitude, position, true airspeed, course, and its
 * mass split into fuel and zero-fuel parts. The constructors seed it from explicit values, from a
 * model's maximum fuel and MTOM, or from a given total mass. copyValues duplicates another state,
 * giving it its own Coordinates object.
 */
package com.caldevan.aviamap.acmodel;

import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.utilities.SizeOf;

public class AircraftState implements SizeOf {
    public double altitude;                         // Geometric altitude of the aircraft in meters AMSL
    public Coordinates coords;                      // Coordinates of the aircraft
    /**
     * Starts at -1 until a speed is assigned or copied in.
     */
    public double VTAS=-1;                             // TAS of the aircraft in m/s
    public double trueCourse;                       // True Course of the aircraft in degrees
    public double mFuelOnBoard;                     // Fuel mass of the aircraft
    public double mZeroFuel;                        // Zero Fuel mass of the aircraft
    public double fuelFlow=-1;                         // Fuel flow in kg/s

    public AircraftState(double altitude, Coordinates coords, double mFuelOnBoard, double mZeroFuel) {
        this.altitude = altitude;
        if (coords != null)
            this.coords = new Coordinates(coords);
        this.mFuelOnBoard = mFuelOnBoard;
        this.mZeroFuel = mZeroFuel;
    }

    public AircraftState(AircraftModel aircraft, double altitude) {
        this.altitude = altitude;
        trueCourse = 0;
        mFuelOnBoard = aircraft.getMaxFuelMass();
        // Fills the tanks completely, so the total mass equals MTOM.
        mZeroFuel = aircraft.getMTOM() - mFuelOnBoard;
    }

    public AircraftState(AircraftModel aircraft, double altitude, double mass) {
        this.altitude = altitude;
        trueCourse = 0;
        mZeroFuel = aircraft.getMTOM() - aircraft.getMaxFuelMass();
        mFuelOnBoard = mass - mZeroFuel;
        // A mass below zero-fuel mass takes the shortfall from zero-fuel mass, so getMass still
        // returns the given mass. E.g. zero-fuel 900, mass 850: fuel -50 becomes zero-fuel 850,
        // fuel 0.
        if (mFuelOnBoard < 0){
            mZeroFuel += mFuelOnBoard;
            mFuelOnBoard = 0;
        }
    }

    public AircraftState(AircraftState AS){
        copyValues(AS);
    }

    public void copyValues(AircraftState AS){
        // A negative altitude is clamped to 0 in the copy.
        altitude = Math.max(0, AS.altitude);
        if (AS.coords != null)
            this.coords = new Coordinates(AS.coords);
        VTAS = AS.VTAS;
        trueCourse = AS.trueCourse;
        mFuelOnBoard = AS.mFuelOnBoard;
        mZeroFuel = AS.mZeroFuel;
        fuelFlow = AS.fuelFlow;
    }

    public double getMass(){
        return (mZeroFuel + mFuelOnBoard);
    }

    @Override
    public int sizeOf() {
        return Double.BYTES * 6 + coords.sizeOf();
    }
}

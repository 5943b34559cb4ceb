package com.caldevan.aviamap.acmodel;

import co.melvetro.ot.json.SerializableInterface;
import co.melvetro.ot.oTD;

/*
 * Estimates climb parameters and provides access to the results of the estimation.
 */
public interface ICoeffEngine extends SerializableInterface {

    /**
     * Fulcrum sections expected for this aircraft; estimateCoefficients needs at least this many.
     */
    int getClimbFulcrumSectionsCount(AircraftModel aircraftModel);          // return 1 for GA, Prop and Turboprop, return 2 for Turbo
    /**
     * Minimum fulcrums per section for a fit to proceed.
     */
    int getMinimumClimbFulcrumsPerSection();
    double getClimbrate(AircraftState aircraftState, oTD.clsAtmosphere atm);            // returns climbrate or Descentrate at the provided atmosphere in m/s
    double getClimbVEAS(AircraftState aircraftState, oTD.clsAtmosphere atm);            // returns climb speed in m/s
    /**
     * Returns the error instead of throwing, and null on success.
     */
    Exception estimateCoefficients(AircraftModel aircraftModel);             // estimates the coefficients that are needed to provide climbrate and climb speed at any altitude / atmosphere.

    /**
     * Returned, not thrown, when there are too few sections or fulcrums.
     */
    class InsufficientFulcrumsException extends Exception {
        public InsufficientFulcrumsException() {
            this("Insufficient number of fulcrums.");
        }
        public InsufficientFulcrumsException(String message) {
            super(message);
        }
        public InsufficientFulcrumsException(String message, Throwable cause) {
            super(message, cause);
        }
        public InsufficientFulcrumsException(Throwable cause) {
            super(cause);
        }
    }
}

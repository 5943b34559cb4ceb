/*
 * Pairs a waypoint with an optional altitude band and a flag allowing a second climb or descent,
 * for use as an autorouter grid node. Equality and hashing cover all three fields, so the same
 * waypoint with a different band or flag counts as a separate node. The altitude checks treat a
 * null band as unrestricted and a band whose ends match as one fixed altitude.
 */
package com.caldevan.aviamap.route.autorouter;

import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

import java.util.Objects;

/**
 * A waypoint with an optional altitude restriction
 *
 * @param <T> Type of waypoint
 */
public class GridPoint<T extends ICoordinates> {
    public final T wp;
    public final PermittedAltitude permittedAltitude;

    /**
     * Part of equals and hashCode, so two points that differ only in this flag are distinct keys.
     */
    public final boolean allowSecondClimbDescent;

    /**
     * @param wp                    Waypoint
     * @param permittedAltitude     Allowed altitude at this point
     */
    public GridPoint(T wp, boolean allowSecondClimbDescent, PermittedAltitude permittedAltitude) {
        this.wp = wp;
        this.permittedAltitude = permittedAltitude;
        this.allowSecondClimbDescent = allowSecondClimbDescent;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GridPoint)) return false;
        GridPoint<?> gridPoint = ( GridPoint<?>) o;
        return  wp.equals(gridPoint.wp) &&
                Objects.equals(permittedAltitude, gridPoint.permittedAltitude) && this.allowSecondClimbDescent == gridPoint.allowSecondClimbDescent ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(wp, permittedAltitude, allowSecondClimbDescent);
    }

    /**
     * Returns true for any altitude when there is no band. Otherwise the band is inclusive at both
     * ends: min 3000, max 5000 accepts 3000 and 5000 but rejects 5001.
     */
    public boolean isAltitudePermitted(double z) {
        if (permittedAltitude == null) return true;
        // For a fixed altitude, z must match the minimum under oT.eq rather than fall in a range.
        if (isAltitudeStrictlyLimitted())
            return oT.eq(z, permittedAltitude.minAltitude);
        return oT.eqgt(z, permittedAltitude.minAltitude) && oT.eqst(z, permittedAltitude.maxAltitude);
    }

    /**
     * @return True if the minimum and maximum permitted altitude are equal
     */
    public boolean isAltitudeStrictlyLimitted(){
        // Uses oT.eq, so ends that are nearly but not exactly equal still count as one fixed
        // altitude.
        return permittedAltitude != null && oT.eq(permittedAltitude.maxAltitude , permittedAltitude.minAltitude);
    }

    /**
     * Null means the point has no band or has a true range; only a fixed altitude gives a value.
     */
    public Double getStrictAltitudeRequirement() {
        if(isAltitudeStrictlyLimitted())
            return permittedAltitude.minAltitude;
        return null;
    }

    public static class PermittedAltitude {
        public final double minAltitude;
        public final double maxAltitude;

        public PermittedAltitude(double minAltitude, double maxAltitude) {
            this.minAltitude = minAltitude;
            this.maxAltitude = maxAltitude;
        }

        /**
         * Sets both ends to one value, so a point built with it is always strictly limited.
         */
        public PermittedAltitude(double altitude) {
            this.minAltitude = altitude;
            this.maxAltitude = altitude;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PermittedAltitude)) return false;
            PermittedAltitude that = (PermittedAltitude) o;
            // Exact Double.compare here, while the strictness check uses oT.eq.
            return Double.compare(that.minAltitude, minAltitude) == 0 &&
                    Double.compare(that.maxAltitude, maxAltitude) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(minAltitude, maxAltitude);
        }
    }

}

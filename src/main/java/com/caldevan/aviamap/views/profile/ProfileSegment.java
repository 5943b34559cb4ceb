/*
 * Describes one leg of an elevation profile: its way, an indexed list of terrain samples and the
 * airspaces crossed along it. The nested value classes compare by value and report an approximate
 * byte size through SizeOf, which implementations add up for the whole leg.
 */
package com.caldevan.aviamap.views.profile;

import co.melvetro.aip.airspace.Airspace;
import co.melvetro.ot.geospatial.Way;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public interface ProfileSegment extends SizeOf {
    /**
     * One terrain sample: its distance along the leg, the elevation there and the highest
     * elevation in the wider corridor around it.
     */
    public static class TerrainElement implements SizeOf {
        public final double distanceFromStart;
        public final double elevation;
        public final double maxElevationInCorridor;

        public TerrainElement(double distanceFromStart, double elevation, double maxElevationInCorridor) {
            this.distanceFromStart = distanceFromStart;
            this.elevation = elevation;
            this.maxElevationInCorridor = maxElevationInCorridor;
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof TerrainElement)) return false;
            TerrainElement other = (TerrainElement)o;
            return oT.eq(this.distanceFromStart, other.distanceFromStart) &&
                    oT.eq(this.elevation, other.elevation) &&
                    oT.eq(this.maxElevationInCorridor, other.maxElevationInCorridor);
        }

        @Override
        public int hashCode() {
            return Objects.hash(distanceFromStart, elevation, maxElevationInCorridor);
        }

        /**
         * Counts only the three double fields: 3 × 64 bits / 8 = 24 bytes.
         */
        public int sizeOf() { return (Double.SIZE +Double.SIZE + Double.SIZE)/8; }
    }

    public static class AirspaceEncounter implements SizeOf{
        /**
         * Negative markers for an encounter that begins before this segment or runs on past its
         * end, kept apart from measured distances from the segment start.
         */
        public static final double START_IN_PREVIOUS_SEGMENT = -1;
        public static final double END_IN_NEXT_SEGMENT = -2;

        public final double start;
        public final double end;

        public AirspaceEncounter(double start, double end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof AirspaceEncounter)) return false;
            AirspaceEncounter other = (AirspaceEncounter)o;
            // Double.compare matches exactly, so NaN equals NaN and 0.0 differs from -0.0.
            return Double.compare(this.start, other.start)==0 && Double.compare(this.end, other.end)==0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(start, end);
        }

        /**
         * Two doubles, 16 bytes.
         */
        public int sizeOf() { return (Double.SIZE +Double.SIZE)/8; }
    }

    public static class AirspaceElement implements SizeOf {
        public final Airspace airspace;
        /**
         * Mutable although the field is final; encounters can be appended after construction.
         */
        public final List<ProfileSegment.AirspaceEncounter> encounters = new ArrayList<>(1);

        public AirspaceElement(Airspace airspace, ProfileSegment.AirspaceEncounter... encounters) {
            this.airspace = airspace;
            // A null varargs array leaves the list empty, as does passing no encounters.
            if(encounters!=null) this.encounters.addAll(Arrays.asList(encounters));
        }

        @Override
        public int sizeOf() {
            // Assumes every encounter has the size of the first, so three encounters add 3 × 16 =
            // 48 bytes to the airspace size.
            return airspace.sizeOf() +(encounters.isEmpty() ? 0 : encounters.size()*encounters.get(0).sizeOf());
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof AirspaceElement)) return false;
            AirspaceElement other = (AirspaceElement)o;
            return Objects.equals(this.airspace, other.airspace) &&
                    Objects.deepEquals(this.encounters, other.encounters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(airspace, encounters);
        }
    }

    Way getWay();

    int getTerrainSize();
    TerrainElement getTerrain(int index);

    List<AirspaceElement> getAirspaces();
}

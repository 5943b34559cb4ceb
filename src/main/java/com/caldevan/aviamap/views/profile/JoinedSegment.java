/*
 * Wraps a center segment between optional previous and next segments so the profile joins at the
 * ends. Only the first and last terrain samples change, each merged with the touching sample of
 * its neighbour. Way, sample count and airspaces come from the center alone, while size, equality
 * and hash include all three segments.
 */
package com.caldevan.aviamap.views.profile;

import co.melvetro.ot.geospatial.Way;

import java.util.List;
import java.util.Objects;

public class JoinedSegment implements ProfileSegment {
    private final ProfileSegment center;
    private final ProfileSegment prevSegment;
    private final ProfileSegment nextSegment;

    public JoinedSegment(ProfileSegment center, ProfileSegment prevSegment, ProfileSegment nextSegment) {
        this.center = center;
        this.prevSegment = prevSegment;
        this.nextSegment = nextSegment;
    }

    @Override
    public int sizeOf() {
        // A missing neighbour adds nothing to the size.
        return
                center.sizeOf() +
                (prevSegment == null ? 0 : prevSegment.sizeOf())+
                (nextSegment == null ? 0 : nextSegment.sizeOf());
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof JoinedSegment)) return false;
        JoinedSegment other = (JoinedSegment)o;
        return Objects.equals(prevSegment, other.prevSegment) &&
                Objects.equals(center, other.center)&&
                Objects.equals(nextSegment, other.nextSegment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prevSegment, center, nextSegment);
    }

    @Override
    public Way getWay() {
        return center.getWay();
    }

    @Override
    public int getTerrainSize() {
        return center.getTerrainSize();
    }

    @Override
    public TerrainElement getTerrain(int index) {
        // A center with only one sample is merged with the previous neighbour alone, since the
        // first branch wins.
        if(index == 0 && prevSegment != null)
            return joinTerrainElements(center.getTerrain(index), prevSegment.getTerrain(prevSegment.getTerrainSize()-1));
        else if(index == getTerrainSize()-1 && nextSegment != null)
            return joinTerrainElements(center.getTerrain(index), nextSegment.getTerrain(0));
        else
            return center.getTerrain(index);
    }

    /**
     * Keeps the center sample's distance so the point stays on the center's axis, and takes the
     * higher of each elevation, so 300 and 450 give 450.
     */
    private TerrainElement joinTerrainElements(TerrainElement a, TerrainElement b) {
        TerrainElement result = new TerrainElement(
                a.distanceFromStart,
                Math.max(a.elevation, b.elevation),
                Math.max(a.maxElevationInCorridor, b.maxElevationInCorridor));
        return result;
    }

    @Override
    public List<AirspaceElement> getAirspaces() {
        return center.getAirspaces();
    }
}

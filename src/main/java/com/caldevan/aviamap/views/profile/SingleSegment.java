/*
 * Builds one profile leg from a way entirely in the constructor and afterwards only serves the
 * results. Terrain is sampled by splitting the way into pieces no longer than the lateral
 * resolution and asking TerrainModel for the highest elevation around each piece, in a center area
 * and, when wider, a corridor. Airspaces found by bounding box and filter are then intersected
 * with the straight line from start to end and turned into entry and exit distances.
 */
package com.caldevan.aviamap.views.profile;

import android.content.Context;

import co.melvetro.aip.airspace.Airspace;
import co.melvetro.ot.geometry.Circle;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.geospatial.Way;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.map.filter.FilterAIP;
import com.caldevan.aviamap.terrain.TerrainModel;
import com.caldevan.aviamap.util.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class SingleSegment implements ProfileSegment {
    public static final double MINIMUM_TERRAIN_RESOLUTION = 500; //Lower values are raised to this minimum
    private final Way way;
    private final List<TerrainElement> terrain;
    private final List<AirspaceElement> airspaces = new ArrayList<>();

    public SingleSegment(Context context, Way way, double lateralTerrainResolution, double centerArea, double corridorArea) {
        this.way = way;
        // All three sizes are raised to at least 500, so a corridor of 200 is treated as 500.
        lateralTerrainResolution = Math.max(MINIMUM_TERRAIN_RESOLUTION, lateralTerrainResolution);
        centerArea = Math.max(MINIMUM_TERRAIN_RESOLUTION, centerArea);
        corridorArea = Math.max(MINIMUM_TERRAIN_RESOLUTION, corridorArea);
        // The corridor is queried separately only when wider than the center area; otherwise its
        // elevation copies the center one.
        final boolean needsCorridor = oT.gt(corridorArea, centerArea);

        TerrainModel terrainModel = TerrainModel.getInstance(context);
        List<Way> ways = way.splitForMaxLength(lateralTerrainResolution);
        // At least two slots, since the short case below always adds two samples.
        terrain = new ArrayList<>(Math.max(2, ways.size()));

        // With fewer than two pieces, only the start and end points are sampled, each with circles
        // around it built from half the area size.
        if(ways.size()<2){
            for(ICoordinates point : List.of(way.start, way.end)) {
                double elevation_location = terrainModel.getMaximumElevation(context, Circle.around(point, centerArea/2, 25));
                double elevation_corridor = needsCorridor ? terrainModel.getMaximumElevation(context, Circle.around(point, corridorArea/2, 25)) : elevation_location;
                // The start gets distance 0 and the end the way length; if start equals end, both
                // get 0.
                terrain.add(new TerrainElement((point.equals(way.start)) ? 0 : way.getLength(), elevation_location, elevation_corridor));
            }
        }else{
            for(int i=0; i<ways.size(); i++) {
                Way w = ways.get(i);
                double elevation_location = terrainModel.getMaximumElevation(context, Polygon.aroundWayFlat(w, centerArea /2));
                double elevation_corridor = needsCorridor ? terrainModel.getMaximumElevation(context, Polygon.aroundWayFlat(w, corridorArea /2)) : elevation_location;
                // The first piece sits at 0, the last at the full length and the others at the
                // distance from the way start to their center, so three pieces give 0, the middle
                // piece's center distance, and the length.
                terrain.add(new TerrainElement((i == 0) ? 0 : ((i==ways.size()-1) ? way.getLength() : oT.Geo.getDistance(way.start, w.getCenter())), elevation_location, elevation_corridor));
            }
        }

        var boundingBox = way.getBoundingBox();

        var filter = FilterAIP.getInstance(context).airspacesFilter;
        for(Airspace airspace : Data.aip.getAirspacesByBoundingBox(context, boundingBox, filter)) {
            final var intersection = airspace.Polygon.getIntersectionsWithLine(way.start.instance(), way.end.instance());
            if(intersection==null){ //No intersection with outer contours, includes either the entire segment inside, or no parts of the segments at all
                if(airspace.Polygon.isInside(way.start.instance())) //start into the airspace -> through the airspace
                    airspaces.add(new AirspaceElement(airspace, new AirspaceEncounter(AirspaceEncounter.START_IN_PREVIOUS_SEGMENT, AirspaceEncounter.END_IN_NEXT_SEGMENT)));
                continue;
            }

            //Now the segment intersect the airspace contours
            List<Double> distances = intersection.stream()
                    .map(point -> oT.Geo.getDistance(way.start.instance(), ICoordinates.castPoint(point)))
                    .sorted()
                    .collect(Collectors.toList());

            //Segment ends lying inside the contour are marked as continuing from the previous or into the next segment
            if(airspace.Polygon.isInsideContour(way.start.instance())) distances.add(0, AirspaceEncounter.START_IN_PREVIOUS_SEGMENT);
            // Adding the markers makes the list alternate entry and exit: a start inside with one
            // crossing at 1200 gives [-1, 1200], an encounter from the previous segment to 1200.
            if(airspace.Polygon.isInsideContour(way.end.instance())) distances.add(AirspaceEncounter.END_IN_NEXT_SEGMENT);

            AirspaceElement airspaceElement = new AirspaceElement(airspace);
            // Consecutive distances are paired as entry and exit, so crossings at 300 and 900
            // become one encounter from 300 to 900.
            for(int i=0; i<distances.size(); i+=2) airspaceElement.encounters.add(new AirspaceEncounter(distances.get(i), distances.get(i+1)));
            airspaces.add(airspaceElement);
        }
    }

    @Override
    public int sizeOf() {
        // Way size plus 24 bytes per terrain sample.
        return
                way.sizeOf() +
                (terrain.isEmpty() ? 0 : terrain.size()* terrain.get(0).sizeOf());
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof SingleSegment)) return false;
        SingleSegment other = (SingleSegment)o;
        // Equality and hash look only at the way and the terrain samples.
        return Objects.equals(this.way, other.way) &&
                Objects.equals(this.terrain, other.terrain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(way, terrain);
    }

    @Override
    public Way getWay() {
        return way;
    }
    @Override
    public int getTerrainSize() {
        return terrain.size();
    }
    @Override
    public TerrainElement getTerrain(int index) {
        return terrain.get(index);
    }

    @Override
    public List<AirspaceElement> getAirspaces() {
        // Returns the internal list itself.
        return airspaces;
    }
}

package com.caldevan.aviamap.route.autorouter;

import android.content.Context;

import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.airspace.Airspace;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.ot.geometry.Circle;
import co.melvetro.ot.geometry.MultiPolygon;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.Coordinates3D;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.terrain.TerrainModel;
import com.caldevan.aviamap.util.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** Area around the start or goal of a route within which climb and descent take place,
 together with the climb/descent waypoints and the reporting points of an airport. */
public class StartGoalArea {
    /** The permitted circle for climb/descent around start/goal, joined with reducedTerrainAvoidance */
    public final Polygon area;
    /** The area around start/goal and its reporting points with reduced terrain avoidance; null without terrain safety buffer */
    public final Polygon reducedTerrainAvoidance;
    /** The area within climb/descent distance between start/goal and noBufferAltitude; null without terrain safety buffer */
    public final Polygon noTerrainAvoidance;
    /** Permitted circle around start/goal with three times the lateral safety buffer; null without lateral safety buffer */
    public final Polygon permittedWithinAirspaceOffset;
    /** The Control Zone of the Airport, if this is an airport */
    public final Airspace CTR;
    /** Reporting points of the airport with their permitted altitudes */
    public final List<GridPoint<ReportingPoint>> reportingPoints;
    /** Distinct, sorted list of the non-null permitted altitude limits of reportingPoints */
    public final List<Double> reportingPointAltitudes;
    /** Altitude at which area was defined */
    public final double altitude;
    /** Next higher even altitude above the altitude allowed over the highest terrain around start/goal; 0 without terrain safety buffer */
    public final double noBufferAltitude;
    /** The list of navigation points around the start/goal. Each has its own PermittedAltitude */
    public final List<GridPoint<StartGoalCDWaypoint>> navPoints;
    /** True when reportingPoints is not empty */
    public final boolean hasReportingPoints;

    /**
     * Field order matters: climb/descent distances are computed first, because navPoints,
     * reporting point altitudes and area all depend on them.
     */
    public StartGoalArea(Context context, NavigationMap grid, StartGoalType startGoalType) {
        boolean start = startGoalType == StartGoalType.start;
        Coordinates3D startGoal = start ? grid.getStart() : grid.getGoal();
        TerrainModel terrainModel = TerrainModel.getInstance(context);
        // Terrain is sampled within 500 m of start/goal and never taken below the start/goal
        // altitude itself.
        double maxTerrain = Math.max(startGoal.altitude(), terrainModel.getMaximumElevation(context, PermittedCircleAround(grid, startGoal, 500, 25)));

        // Climb/descent distance between start/goal and noBufferAltitude
        double cdDistance;
        // Climb/descent distance between start/goal and the area's altitude
        double minAltAreaDistance;
        double minAltitude;
        Polygon reportiontPointsCD;
        // With a terrain buffer, noBufferAltitude is one terrain interval above the allowed
        // altitude over the highest terrain, rounded up to an even altitude.
        if (grid.TERRAIN_SAFETY_BUFFER > 0) {
            noBufferAltitude = grid.getNextHigherEvenAltitude(grid.getAllowedAltAboveAirport(maxTerrain) + grid.getTerrainInterval());
            // For the start the task climbs from the field; for the goal it descends to it, so the
            // same distance serves both directions.
            NavigationMap.ClimbDescentTask task = new NavigationMap.ClimbDescentTask(start ? startGoal.altitude() : noBufferAltitude,
                    start ? noBufferAltitude : startGoal.altitude());
            cdDistance = getClimbDescentDistance(grid, task);
            noTerrainAvoidance = PermittedCircleAround(grid, startGoal, grid.HORIZONTAL_TOLERANCE + cdDistance, getAngle(cdDistance, grid.HORIZONTAL_TOLERANCE));

            // The area altitude is never below noBufferAltitude.
            minAltitude = Math.max(grid.getAllowedAltAboveTerrain(maxTerrain), noBufferAltitude);
            altitude = minAltitude;

            // Remaining altitude to reach the minimum altitude area from start/goal
            NavigationMap.ClimbDescentTask taskm = new NavigationMap.ClimbDescentTask(start ? startGoal.altitude() : minAltitude,
                    start ? minAltitude : startGoal.altitude());
            minAltAreaDistance = getClimbDescentDistance(grid, taskm);

            // Distance to reach the next higher cruise altitude from start/goal
            double minAltitudeAltitthigher = grid.getNextHigherCruiseAltitude(minAltitude);
            double minAltitudeAltAreaDistance;
            // When minAltitude is already a cruise altitude no extra distance is needed, so maxCD
            // equals minAltAreaDistance.
            if (oT.eqst(minAltitudeAltitthigher, minAltitude)) // Already at a cruise altitude
                minAltitudeAltAreaDistance = 0D;
            else {
                NavigationMap.ClimbDescentTask taskAlt = new NavigationMap.ClimbDescentTask(start ? startGoal.altitude() : minAltitudeAltitthigher,
                        start ? minAltitudeAltitthigher : startGoal.altitude());
                minAltitudeAltAreaDistance = getClimbDescentDistance(grid, taskAlt);
            }

            double maxCD = Math.max(minAltAreaDistance, minAltitudeAltAreaDistance);
            reportiontPointsCD = PermittedCircleAround(grid, startGoal, grid.HORIZONTAL_TOLERANCE + maxCD, getAngle(maxCD, grid.HORIZONTAL_TOLERANCE));
        } else {
            noBufferAltitude = 0;
            noTerrainAvoidance = null;
            // Without a terrain buffer the area sits ten terrain intervals above the highest
            // terrain, and no reporting point area is built.
            minAltitude = grid.getNextHigherEvenAltitude(maxTerrain + grid.getTerrainInterval() * 10);
            altitude = minAltitude;

            NavigationMap.ClimbDescentTask task = new NavigationMap.ClimbDescentTask(start ? startGoal.altitude() : minAltitude,
                    start ? minAltitude : startGoal.altitude());
            minAltAreaDistance = getClimbDescentDistance(grid, task);
            cdDistance = minAltAreaDistance;
            reportiontPointsCD = null;
        }

        ICoordinates airport = (start ? grid.getStart() : grid.getGoal()).wp;
        navPoints = new ArrayList<>();
        if (airport instanceof Airport) {
            // Candidate climb/descent points lie on the circle at minAltAreaDistance, 25 degrees
            // apart; only those where minAltitude clears the allowed terrain altitude are kept.
            List<Point> circle = PermittedCircleAround(grid, startGoal, minAltAreaDistance, 25).getPoints();
            for (Point c : circle) {
                double groundAlt = grid.getAllowedAltAboveTerrain(terrainModel.getElevation(context, ICoordinates.castPoint(c)));
                if (oT.eqgt(minAltitude, groundAlt)) {
                    StartGoalCDWaypoint wpCD = new StartGoalCDWaypoint(ICoordinates.castPoint(c), startGoalType);
                    GridPoint.PermittedAltitude permittedAltitude = new GridPoint.PermittedAltitude(minAltitude);
                    // !start is passed to GridPoint, so goal points get true and start points
                    // false.
                    GridPoint<StartGoalCDWaypoint> gridPoint = new GridPoint<>(wpCD, !start, permittedAltitude);
                    navPoints.add(gridPoint);
                }
            }
        }

        Airport ap = null;
        GridPoint.PermittedAltitude permittedAltitude = null;
        List<GridPoint<ReportingPoint>> rps = Collections.emptyList();
        // Reporting points and the CTR are looked up by ICAO code, so airports without one get
        // neither.
        if (airport instanceof Airport && !(ap = (Airport) airport).icao.isEmpty()) {
            CTR = Data.aip.getAirspacesByCoords(context, airport, true).stream().filter(a -> a.Class == Airspace.AirspaceClasses.CTR).findFirst().orElse(null);
            if (CTR != null) {
                // The CTR top converted to an altitude bounds permittedAltitude from the field
                // altitude upward.
                double agl = terrainModel.getAltitudeByHeightLimit(context, CTR.Top, CTR.Polygon, true);
                permittedAltitude = new GridPoint.PermittedAltitude(startGoal.altitude(), agl);
            }
            // Reporting points of the airport
            double finalCdDistance = cdDistance;
            Airspace finalCtrAsp = CTR;
            GridPoint.PermittedAltitude finalPermittedAltitude = permittedAltitude;
            rps = Data.aip.getReportingPointsByKey(context, ap.icao, -1, null).stream()
                    .filter(r -> r.ident.startsWith(((Airport) airport).icao))
                    // Keep only reporting points numbered at most 1
                    .filter(r -> oT.cInt(oT.stripNonDigits(r.ident), 0) <= 1)
                    // Only reporting points inside the permitted space
                    .filter(r -> grid.PERMITTED_SPACE.isInside(r.coords))
                    // Combine each reporting point with its permitted altitude range
                    .map(rp -> {
                        // Within climb/descent distance of start/goal the CTR's altitude range applies
                        if (oT.eqst(oT.Geo.getDistance(airport, rp), finalCdDistance))
                            return new GridPoint<>(rp, true, finalPermittedAltitude);
                        double rpAltitude = grid.getAllowedAltAboveAirport(terrainModel.getElevation(context, rp));
                        // Without a CTR the range reaches MAX_CRUISE_ALTITUDE; when terrain forces
                        // the point above the CTR top only a minimum is set.
                        GridPoint.PermittedAltitude permittedAltitude1 = finalCtrAsp == null ? new GridPoint.PermittedAltitude(rpAltitude, grid.MAX_CRUISE_ALTITUDE)
                                : oT.gt(rpAltitude, finalPermittedAltitude.maxAltitude) ? new GridPoint.PermittedAltitude(rpAltitude)
                                : new GridPoint.PermittedAltitude(rpAltitude, finalPermittedAltitude.maxAltitude);
                        return new GridPoint<>(rp, true, permittedAltitude1);
                    })
                    .collect(Collectors.toList());

            reportingPoints = rps;
            reportingPointAltitudes = rps.stream().map(rp -> {
                        if (rp.permittedAltitude == null) return null;
                        // With a CTR the upper limits are collected, otherwise the lower ones.
                        return CTR == null ? rp.permittedAltitude.minAltitude : rp.permittedAltitude.maxAltitude;
                    }).filter(Objects::nonNull).distinct().sorted().collect(Collectors.toList());

            if (reportiontPointsCD != null) {
                // Corridors are at least 0.5 NM wide even when the lateral buffer is smaller.
                double safetyBuffer = Math.max(grid.LATERAL_SAFETY_BUFFER, oT.Conversion.convert(0.5D, "NM", "m"));
                for (GridPoint<?> rp : rps) {
                    reportiontPointsCD = reportiontPointsCD.joinCoordinates(Polygon.aroundWay(startGoal, rp.wp, safetyBuffer));

                    // Add a climb/descent area around reporting points whose safe cruise altitude is above their maximum altitude
                    if (rp.permittedAltitude != null) {
                        double rpElevation = grid.getNextHigherCruiseAltitude(
                                grid.getAllowedAltAboveTerrain(terrainModel.getElevation(context, rp.wp)));
                        if (oT.gt(rpElevation, rp.permittedAltitude.maxAltitude)) {
                            NavigationMap.ClimbDescentTask taskm_ = new NavigationMap.ClimbDescentTask(
                                    start ? rp.permittedAltitude.maxAltitude : rpElevation,
                                    start ? rpElevation : rp.permittedAltitude.maxAltitude);
                            double rpsDistance = getClimbDescentDistance(grid, taskm_);
                            reportiontPointsCD = reportiontPointsCD.joinCoordinates(PermittedCircleAround(grid, rp.wp, rpsDistance, getAngle(rpsDistance, grid.HORIZONTAL_TOLERANCE)));
                        }
                    }

                    // Connect to the other reporting points
                    for (GridPoint<ReportingPoint> rp1 : rps) {
                        if (rp == rp1)
                            continue;
                        reportiontPointsCD = reportiontPointsCD.joinCoordinates(Polygon.aroundWay(rp.wp, rp1.wp, safetyBuffer));
                    }
                }
                // A join that yields several pieces is reduced to a single polygon from its
                // points.
                if (reportiontPointsCD instanceof MultiPolygon) {
                    List<Point> reportiontPointsCDOuter = reportiontPointsCD.getPoints();
                    reportiontPointsCD = new Polygon(reportiontPointsCDOuter);
                }
            }
        } else {
            reportingPoints = Collections.emptyList();
            reportingPointAltitudes = Collections.emptyList();
            CTR = null;
        }
        hasReportingPoints = !reportingPoints.isEmpty();
        // Joining with a null reportiontPointsCD is done whenever no terrain buffer or no
        // reporting points apply.
        area = PermittedCircleAround(grid, startGoal, minAltAreaDistance + grid.HORIZONTAL_TOLERANCE, getAngle(minAltAreaDistance, grid.HORIZONTAL_TOLERANCE))
                .joinCoordinates(reportiontPointsCD);
        reducedTerrainAvoidance = reportiontPointsCD;

        if (grid.LATERAL_SAFETY_BUFFER > 0)
            permittedWithinAirspaceOffset = PermittedCircleAround(grid, startGoal, 3 * grid.LATERAL_SAFETY_BUFFER, 25);
        else
            permittedWithinAirspaceOffset = null;
    }

    /**
     * Clips the circle to the permitted space and keeps the piece containing the centre; if none
     * does, the unclipped circle is returned.
     */
    private Polygon PermittedCircleAround(NavigationMap grid, ICoordinates point, double radius, double degreesStepping) {
        Circle start_ = Circle.around(point, radius, degreesStepping);
        return (Polygon) start_.clipCoordinates(grid.PERMITTED_SPACE).stream()
                .filter(p -> p.isInsideContour(point.instance())).findAny().orElse(start_);
    }

    /**
     * Step angle whose chord sag stays within half the grid width, limited to 1..25 degrees; e.g.
     * width 100 m at 1000 m gives about 18 degrees.
     */
    private double getAngle(double distance, double gridWidth) {
        double angle = oT.Geometry.rad2deg(Math.acos(1 - gridWidth / 2 / distance));
        return oT.Geometry.limit(angle, 1, 25);
    }

    private double getClimbDescentDistance(NavigationMap grid, NavigationMap.ClimbDescentTask task) {
        if (grid.ALLOW_CLIMB_DESCENT)
            return grid.lruClimbDescent.get(task).distance;
        // Assume a climb/descent rate of 500 ft/min at cruise speed
        double deltaAlt = task.targetAltitude - task.startAltitude;
        double speedMS = oT.Conversion.convert(500, "ft/min", "m/s");
        double descentMins = Math.abs(deltaAlt) / speedMS;
        return grid.aircraftModel.getCruiseSpeed() * descentMins;
    }

    /**
     * Only ReportingPoint instances can match, compared with equals against this area's points.
     */
    public boolean isAssociatedReportingPoint(ICoordinates wp) {
        if (!(wp instanceof ReportingPoint))
            return false;
        return reportingPoints.stream().anyMatch(r -> r.wp.equals(wp));
    }
}

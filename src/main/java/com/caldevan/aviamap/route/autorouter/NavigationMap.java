/*
 * Builds the search graph for an automatic flight route between a start and a goal point. It
 * supplies NavigationMesh with neighbour lookup, step cost, heuristic and open-set pruning for
 * NavigationPoint nodes. lookupNeighbors gathers candidate GridPoints: AIP waypoints, buffered
 * airspace corners, terrain contour points, sector fill points, and departure and approach points.
 * getNavigationPointsForNextGridPoint turns each candidate into level or climb/descent nodes that
 * pass isPathViable and findObstacle. Costs come from cruise distance weighted by altitude
 * deviation plus simulated climbs and descents cached in lruClimbDescent. Obstacle checks share
 * lruBlockedCylinders and blockedSectorsForWp, which the parallel neighbour evaluation both reads
 * and grows.
 */
package com.caldevan.aviamap.route.autorouter;

import android.content.Context;
import android.util.Log;

import clipper2.offset.JoinType;

import co.melvetro.aip.PointDataType;
import co.melvetro.aip.PolygonDataType;
import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.airspace.Airspace;
import co.melvetro.aip.airspace.AirspaceTools;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.ot.geometry.Circle;
import co.melvetro.ot.geometry.Cylinder;
import co.melvetro.ot.geometry.LineStringType;
import co.melvetro.ot.geometry.MultiCylinder;
import co.melvetro.ot.geometry.MultiPolygon;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.Coordinates3D;
import co.melvetro.ot.geospatial.GreatCircle;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.geospatial.Way;
import co.melvetro.ot.oT;
import co.melvetro.ot.pathfinding.NavigationMesh;
import co.melvetro.ot.pathfinding.Node;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.clsThreading;
import co.melvetro.ot.utilities.EqDouble;
import co.melvetro.ot.utilities.SizeOf;
import co.melvetro.ot.utilities.UpdatablePriorityQueue;
import co.melvetro.ot.utilities.cache.LruCache;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.acmodel.AircraftState;
import com.caldevan.aviamap.acmodel.SimulationEngine;
import com.caldevan.aviamap.map.filter.FilterAIP;
import com.caldevan.aviamap.map.manager.MapSettings;
import com.caldevan.aviamap.terrain.TerrainModel;
import com.caldevan.aviamap.terrain.TerrainSettings;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Start and goal are handed to super and read back through getStart and getGoal by the cache
 * builders, the heuristic and the neighbour search, so they must describe the same route for the
 * whole life of the map.
 */
public class NavigationMap extends NavigationMesh<NavigationPoint<?>> {
    public static final int DEFAULT_TERRAIN_BUFFER_FEET = 1000;
    /**
     * Both values go into every terrain polygon request. populateTerrainModelCache prepares each
     * altitude level twice, once with tolerance 0.0 and once with
     * TERRAIN_NAVIGATION_RAMER_TOLERANCE. These are the same two variants that getTerrain later
     * asks for, for avoidance and for navigation.
     */
    public static final double TERRAIN_NAVIGATION_OFFSET = 600;
    public static final double TERRAIN_NAVIGATION_RAMER_TOLERANCE = 1000;
    /**
     * Radius of the smaller search shape for terrain candidates in lookupNeighbors. It replaces
     * MAX_LEG_LENGTH there unless the current point is in the approach area, TerrainFullDistance
     * is requested, or MAX_LEG_LENGTH is not larger than this value.
     */
    public static final double TERRAIN_REDUCED_LEG_LENGTH = oT.Conversion.convert(15, "NM", "m");
    /**
     * Upper end of the shared even-altitude list. With the metric interval of 50 the list holds
     * round(9000 / 50) + 1 = 181 altitudes, from 0 to 9000. Altitudes above it are never even in
     * isEvenAltitude, and no terrain level above it is requested.
     */
    public static final double MAX_TERRAIN_ALTITUDE = 9000;
    /**
     * Besides being a default, this value bounds the cruise altitude list from below: the
     * constructor keeps only altitudes at or above the larger of it and the terrain safety buffer.
     */
    public static final double DEFAULT_VERTICAL_SAFETY_BUFFER = oT.Conversion.convert(500, "ft", "m");
    public static final double DEFAULT_LATERAL_SAFETY_BUFFER = oT.Conversion.convert(1, "NM", "m");
    public static final double DEFAULT_MIN_LEG_LENGTH = 0;
    public static final double DEFAULT_MAX_LEG_LENGTH = oT.Conversion.convert(50, "NM", "m");
    /**
     * Cost weight per metre of deviation from CRUISE_ALTITUDE, used by calculateCruiseCost as
     * distance * (deviation * ALTITUDE_PENALTY + 1). A leg flown 1000 ft off the cruise altitude
     * costs 1.03 times its length, so a 10000 m leg costs 10300.
     */
    private static final double ALTITUDE_PENALTY = 0.03 / oT.Conversion.convert(1000, "ft", "m");
    /**
     * One of three upper bounds on the cruise altitude list, next to the aircraft's best ceiling
     * and CRUISE_ALTITUDE plus CRUISE_ALTITUDE_MAX_VARIATION. The constructor takes the smallest
     * of the three.
     */
    private static final double CRUISE_ALTITUDES_LIMIT = oT.Conversion.convert(10000, "ft", "m");
    private static final double MIN_CRUISE_AFTER_CLIMB_FACTOR = 1;
    /**
     * Largest turn, in degrees between the incoming course and the course to a candidate, that
     * lookupNeighbors accepts outside the approach area. A candidate needing a 120 degree turn is
     * dropped; one needing 90 is kept.
     */
    private static final double MAX_COURSE_VARIATION = 100;
    private static final double CRUISE_ALTITUDE_MAX_VARIATION = oT.Conversion.convert(3000, "ft", "m");
    /**
     * Multiplied with TERRAIN_INTERVAL into TAKE_OFF_LANDING_SAFETY_BUFFER, so the buffer follows
     * the unit system: 5 x 50 = 250 with metric altitudes, and five 100 ft steps with imperial
     * ones.
     */
    private static final int TAKE_OFF_LANDING_SAFETY_BUFFER_FACTOR = 5;
    /**
     * Degrees used for the Circle.twoHalfs search shapes, for the chord deviation in
     * getReductionTolerance, and for the sector count in neighboringMaxIntervalWaypoints.
     */
    public static final double ANGLE_RESOLUTION = 25;
    static final int START_GOAL_PERMITTED_FACTOR = 3;
    /**
     * These unit-dependent values are shared by every instance and rewritten together by
     * updateUnits under the class lock. TERRAIN_INTERVAL must be set before
     * generateTerrainAltitudes runs. Instance code reads them all without taking the lock.
     */
    private static volatile double TERRAIN_INTERVAL = 0;
    private static volatile List<Double> terrainAltitudes = null;
    private static boolean UNITS_ARE_IMPERIAL;
    private static volatile double TAKE_OFF_LANDING_SAFETY_BUFFER;
    private static volatile double CRUISE_ALTITUDES_INTERVAL;
    /**
     * Corridor width passed to Polygon.aroundWay for terrain lookups along a leg. It is also the
     * lower bound of the corner tolerance for airspace sectors and a candidate for
     * OBSTACLE_SEARCH_WIDTH. It is derived from the cruise speed and is never below 1.
     */
    final double HORIZONTAL_TOLERANCE;
    /**
     * Width of the corridor around a leg whose clipped bounding box selects the airspaces that
     * isAnyPathClear and findObstacle test.
     */
    final double OBSTACLE_SEARCH_WIDTH;
    /**
     * Cache of simulated altitude changes keyed by start and target altitude. Each result holds
     * the horizontal distance flown and the accumulated cost. getCost, the heuristic, candidate
     * placement and the level-by-level terrain checks all use it, so a search reuses a small
     * number of simulations many times.
     */
    final LruCache<ClimbDescentTask, ClimbDescentResult> lruClimbDescent = new LruCache<ClimbDescentTask, ClimbDescentResult>(5242880) {
        @Override
        protected ClimbDescentResult create(ClimbDescentTask climbDescentTask) {
            // Equal altitudes need no simulation and cost nothing.
            if (oT.eq(climbDescentTask.startAltitude, climbDescentTask.targetAltitude))
                return new ClimbDescentResult(0, 0);
            // The lambda below can only capture effectively final variables, so the running
            // distance and cost are kept in holders.
            AtomicReference<Double> lastDistance = new AtomicReference<>(0.0);
            AtomicReference<Double> cost = new AtomicReference<>(0.0);
            // The simulation starts from a state at the start altitude whose fuel comes from
            // lruFuellLeft, and reports intermediate states to the callback.
            aircraftModel.getSimulationEngine().
                    deltaAltitude(getAircraftSateForAltitude(climbDescentTask.startAltitude),
                            climbDescentTask.targetAltitude,
                            null,
                            null,
                            (state) -> {
                                // Each callback prices only the ground covered since the previous
                                // state, at the altitude of the current state. Summing these steps
                                // weights the path by how far each part lies from CRUISE_ALTITUDE.
                                double deltaDistance = state.distance - lastDistance.get();
                                double temp = calculateCruiseCost(deltaDistance, state.altitude);
                                // Only climbs are scaled by CLIMB_PENALTY. Descent steps are
                                // priced like cruise at the altitude being passed.
                                if (climbDescentTask.targetAltitude > climbDescentTask.startAltitude)
                                    temp *= CLIMB_PENALTY;
                                cost.set(cost.get() + temp);
                                lastDistance.set(state.distance);
                            });

            // The distance is the one reported by the last state. If the callback never runs, both
            // distance and cost stay 0.
            return new ClimbDescentResult(lastDistance.get(), cost.get());
        }

        @Override
        protected int sizeOf(ClimbDescentTask climbDescentTask, ClimbDescentResult climbDescentResult) {
            // Both key and result report a fixed 16, so every entry counts 32 against the cache
            // limit.
            return climbDescentTask.sizeOf()+climbDescentResult.sizeOf();
        }
    };
    private final Context context;
    private final UnitPrefs unitPrefs;
    private final FilterAIP aipFilters;
    /**
     * With these three values, only targets that are StartGoalCDWaypoint instances add to a step's
     * cost, by 1. getWaypointPenalty returns 0 for plain waypoints and for climb/descent points.
     */
    private final double CLIMB_DESCENT_WAYPOINT_PENALTY = 0;
    private final double WAYPOINT_PENALTY = 0;
    private final double START_GOAL_CD_PENALTY = 1;
    private final double MIN_PERMITTED_SPACE_WIDTH = 60000;
    private final double DEFAULT_PERMITTED_SPACE_WIDTH = oT.Conversion.convert( 50, "NM", "m");
    /**
     * Bearing sectors known to be blocked when leaving a waypoint. Airspace corners, terrain
     * points, first climb/descent points and checkObstacle fill it; lookupNeighbors and
     * findObstacle read it. Writes come from the parallel stream in lookupNeighbors, hence the
     * concurrent map. Entries are never removed, not even by cleanup.
     */
    private final ConcurrentHashMap<ICoordinates, BlockedSectors> blockedSectorsForWp = new ConcurrentHashMap<>();
    /**
     * Turns an airspace or terrain polygon into the cylinders that block flight, with safety
     * buffers applied; the key's type picks the recipe. An empty array means the shape blocks
     * nothing, for example an airspace that contains the start or the goal.
     */
    private final LruCache<CylinderKey, Cylinder[]> lruBlockedCylinders = new LruCache<CylinderKey, Cylinder[]>(104857600) {
        @Override
        protected Cylinder[] create(CylinderKey cylinderKey) {
            List<Cylinder> cylinders = new ArrayList<>();
            switch (cylinderKey.type) {
                // Both airspace kinds share the vertical handling and differ only in the lateral
                // offset chosen below.
                case AirspaceNavigation:
                case AirspaceAvoidance:
                    // The terrain model turns the height limits into altitudes over the airspace's
                    // shape, called with false for the bottom and true for the top.
                    TerrainModel terrainModel = TerrainModel.getInstance(context);
                    Cylinder airspaceCylinder = new Cylinder(cylinderKey.shape,
                            terrainModel.getAltitudeByHeightLimit(context,
                                    cylinderKey.bottom,
                                    cylinderKey.shape,
                                    false),
                            terrainModel.getAltitudeByHeightLimit(context,
                                    cylinderKey.top,
                                    cylinderKey.shape,
                                    true));

                    //Airspaces containing the start or the goal are not treated as obstacles
                    if (airspaceCylinder.isPointInside(getStart()) || airspaceCylinder.isPointInside(getGoal()))
                        break;

                    //Extend the cylinder by the vertical safety buffer, keeping the bottom where start or goal lie just below it
                    boolean bBottomHasCruiseEvenBuffer = airspaceCylinder.getShape().isInsideContour(getStart())
                            && oT.eqst(
                            Math.abs(airspaceCylinder.getBottom() - getStart().altitude()),
                            TERRAIN_SAFETY_BUFFER + CRUISE_ALTITUDES_INTERVAL + VERTICAL_SAFETY_BUFFER)
                            ||
                            airspaceCylinder.getShape().isInsideContour(getGoal())
                                    && oT.eqst(
                                    Math.abs(airspaceCylinder.getBottom() - getGoal().altitude()),
                                    TERRAIN_SAFETY_BUFFER + CRUISE_ALTITUDES_INTERVAL + VERTICAL_SAFETY_BUFFER);

                    // Worked example, with terrain buffer 300, cruise interval 250 and vertical
                    // buffer 150 (a sum of 700). A start inside the contour 600 below the floor
                    // leaves the floor where it is. A start 800 below sees the floor lowered by
                    // 150. The top is raised by 150 in both cases.
                    airspaceCylinder = new Cylinder(cylinderKey.shape,
                            airspaceCylinder.getBottom() - (bBottomHasCruiseEvenBuffer ? 0 : VERTICAL_SAFETY_BUFFER),
                            airspaceCylinder.getTop() + VERTICAL_SAFETY_BUFFER);

                    // Lateral offsetting needs the permitted offset areas of both departure and
                    // approach. Without them, the vertically buffered cylinder is used as it is.
                    if (DEPARTURE.permittedWithinAirspaceOffset != null && APPROACH.permittedWithinAirspaceOffset != null) {
                        // Avoidance cylinders, and any airspace overlapping the departure or
                        // approach area, grow by the plain lateral buffer. Navigation cylinders
                        // elsewhere use getLateralOffsetForAirspaceNavigation, which depends on
                        // the shape's size and on MIN_LEG_LENGTH.
                        double lateralOffset = cylinderKey.type == CylinderKey.CylinderType.AirspaceAvoidance
                                        || DEPARTURE.area.overlapsContour(cylinderKey.shape)
                                        || APPROACH.area.overlapsContour(cylinderKey.shape) ? LATERAL_SAFETY_BUFFER
                                        : getLateralOffsetForAirspaceNavigation(cylinderKey.shape);

                        // The two permitted offset areas are the zones in which the lateral buffer
                        // is removed again.
                        cylinders.addAll(applyLateralOffset(airspaceCylinder, lateralOffset, getReductionTolerance(cylinderKey.shape), DEPARTURE.permittedWithinAirspaceOffset, APPROACH.permittedWithinAirspaceOffset));
                    } else
                        cylinders.add(airspaceCylinder);
                    break;
                // Terrain keys carry a MultiPolygon at one terrain level in top and have no
                // bottom. Every cylinder built here reaches from 0 up to that level plus a buffer.
                case Terrain:
                    if (DEPARTURE.reducedTerrainAvoidance != null && APPROACH.reducedTerrainAvoidance != null) {
                        // In this branch only the no-terrain-avoidance areas are cut out, and
                        // everything else keeps the full terrain buffer. The reduced-buffer split
                        // below is not done.
                        if (oT.eqst(DEPARTURE.altitude, DEPARTURE.noBufferAltitude)) {
                            List<MultiPolygon> nondeparturePolygons = subtract(cylinderKey.shape,
                                    DEPARTURE.noTerrainAvoidance, APPROACH.noTerrainAvoidance);
                            for (MultiPolygon nondeparturePolygon : nondeparturePolygons)
                                cylinders.add(new MultiCylinder(nondeparturePolygon, 0, getAllowedAltAboveTerrain(cylinderKey.top.getValueAsMeter())));
                        } else {
                            //Create cylinders for reduced-terrain zones of the departure and approach navigation areas
                            List<Polygon> terrainPolygons = clip((MultiPolygon) cylinderKey.shape, DEPARTURE.reducedTerrainAvoidance, APPROACH.reducedTerrainAvoidance);
                            // Pieces inside a reduced-terrain-avoidance area, minus the
                            // no-terrain-avoidance areas, only need the take-off and landing
                            // buffer above the level, through getAllowedAltAboveAirport.
                            for (Polygon terrain : terrainPolygons) {
                                List<MultiPolygon> polygons = subtract(terrain, DEPARTURE.noTerrainAvoidance, APPROACH.noTerrainAvoidance);
                                for (MultiPolygon polygon : polygons)
                                    cylinders.add(new MultiCylinder(polygon, 0, getAllowedAltAboveAirport(cylinderKey.top.getValueAsMeter())));
                            }
                            if (terrainPolygons.isEmpty())
                                //The terrain lies outside the reduced terrain avoidance areas
                                cylinders.add(new MultiCylinder((MultiPolygon) cylinderKey.shape, 0, getAllowedAltAboveTerrain(cylinderKey.top.getValueAsMeter())));
                            else {
                                // Parts outside both reduced areas keep the full terrain buffer.
                                // Each terrain polygon ends up covered by reduced-buffer
                                // cylinders, full-buffer cylinders or no cylinders, depending on
                                // where its pieces lie.
                                List<MultiPolygon> nondeparturePolygons = subtract(cylinderKey.shape,
                                        DEPARTURE.reducedTerrainAvoidance, APPROACH.reducedTerrainAvoidance);
                                for (MultiPolygon nondeparturePolygon : nondeparturePolygons)
                                    cylinders.add(new MultiCylinder(nondeparturePolygon, 0, getAllowedAltAboveTerrain(cylinderKey.top.getValueAsMeter())));
                            }
                        }
                    } else
                        //No reduced terrain avoidance areas
                        cylinders.add(new MultiCylinder((MultiPolygon) cylinderKey.shape, 0, getAllowedAltAboveTerrain(cylinderKey.top.getValueAsMeter())));
                    break;
            }
            // A skipped airspace yields an empty array, which callers simply loop over.
            return cylinders.toArray(new Cylinder[0]);
        }

        @Override
        protected int sizeOf(CylinderKey cylinderKey, Cylinder[] cylinders) {
            // 4 is counted for the array itself, on top of the key and each cylinder.
            int iRet = cylinderKey.sizeOf()+4;
            for (Cylinder cylinder:cylinders)
                iRet+=cylinder.sizeOf();
            return iRet;
        }

        // Chord deviation for a circle of radius diameter/2/sqrt(2). For a 20000 m bounding box
        // diameter that radius is about 7071. With 25 degrees the half angle is 12.5 degrees and 1
        // - cos(12.5 degrees) is about 0.0237, which gives a tolerance of about 168.
        private double getReductionTolerance(Polygon shape) {
            //Deviation of a chord spanning ANGLE_RESOLUTION from the circle around the shape
            double angleInRadian = oT.Geometry.deg2rad(ANGLE_RESOLUTION);

            double reductionTolerance = (shape.getBoundingBox().getDiameter() / 2 / Math.sqrt(2) * (1 - Math.cos(angleInRadian / 2)));

            // When a lateral buffer is set, the tolerance is limited to the range 0 to
            // LATERAL_SAFETY_BUFFER; otherwise it is only kept from going negative.
            if (oT.gt(LATERAL_SAFETY_BUFFER, 0))
                return oT.Geometry.limit(reductionTolerance, 0, LATERAL_SAFETY_BUFFER);
            else
                return Math.max(0, reductionTolerance);
        }

        // Subtracts each subtractor in turn from every piece left over from the previous step.
        // When a step leaves nothing, the result is an empty list at once and the remaining
        // subtractors are not applied. With no subtractors, the whole shape comes back as a single
        // MultiPolygon.
        private List<MultiPolygon> subtract(Polygon shape, Polygon... subtractors) {
            List<MultiPolygon> aiRet = Collections.singletonList(new MultiPolygon(shape));

            for (Polygon subtractor : subtractors) {
                List<MultiPolygon> temp = null;
                for (MultiPolygon multiPolygon : aiRet)
                    if (temp == null)
                        temp = multiPolygon.subtractCoordinates(subtractor);
                    else
                        temp.addAll(multiPolygon.subtractCoordinates(subtractor));

                if (temp == null || temp.isEmpty()) {
                    aiRet = Collections.emptyList();
                    break;
                } else
                    aiRet = temp;
            }

            return aiRet;
        }

        // Appends the pieces of shape inside each clipper in clipper order, without merging them.
        // Where departure and approach overlap, the same piece can appear twice.
        private List<Polygon> clip(MultiPolygon shape, Polygon... clippers) {
            List<Polygon> aiRet = new ArrayList<>(clippers.length);
            for (Polygon clipper : clippers)
                aiRet.addAll(shape.clipCoordinates(clipper));
            return aiRet;
        }

        // Offsets the cylinder's shape outward with miter joins and keeps the vertical limits.
        // Offset pieces overlapping a departure or approach area have those areas cut out. Each
        // cut returns the unbuffered shape inside the areas as extra cylinders.
        private List<Cylinder> applyLateralOffset(Cylinder cylinder, double lateralOffset, double reductionTolerance, Polygon... departureAndApproach) {

            List<Cylinder> aiRet = new ArrayList<>();
            boolean bHasSplits=false;

            List<MultiPolygon> offsetCoordinates = cylinder.getShape().offsetCoordinates(lateralOffset, JoinType.Miter);

            //Offset shapes overlapping the departure or approach areas exclude those areas
            for (int iShape = 0; iShape < offsetCoordinates.size(); iShape++) {
                // This simplified copy serves both for the overlap test and, when nothing
                // overlaps, as the cylinder's shape.
                Polygon polygon = offsetCoordinates.get(iShape).reduceCoordinates(reductionTolerance);
                if (Arrays.stream(departureAndApproach).anyMatch(polygon::overlapsContour)) {
                    // Subtraction works on the unsimplified offset piece; each remainder is
                    // simplified afterwards.
                    for (MultiPolygon remainder : subtract(offsetCoordinates.get(iShape), departureAndApproach))
                        aiRet.add(new MultiCylinder((MultiPolygon) remainder.reduceCoordinates(reductionTolerance), cylinder.getBottom(), cylinder.getTop()));
                    bHasSplits = true;
                } else
                    aiRet.add(new Cylinder(polygon, cylinder.getBottom(), cylinder.getTop()));
            }


            if (bHasSplits) {
                //Within the departure and approach areas, only the unbuffered shape blocks
                List<Polygon> pAirspace = clip(MultiPolygon.castPolygon(cylinder.getShape()), departureAndApproach);
                // Each piece of the original, unbuffered shape that lies inside an area becomes
                // its own cylinder. Inside those areas the airspace still blocks, just without the
                // lateral buffer.
                for (Polygon shaded : pAirspace)
                    aiRet.add(new Cylinder(shaded, cylinder.getBottom(), cylinder.getTop()));
            }

            return aiRet;
        }
    };
    /**
     * Cache keyed by altitude that holds the fuel on board after a simulated altitude change from
     * the start altitude. getAircraftSateForAltitude uses it, so every climb or descent simulation
     * starts with that fuel.
     */
    private final LruCache<EqDouble, Double> lruFuellLeft = new LruCache<EqDouble, Double>(5242880) {
        @Override
        protected Double create(EqDouble altitude) {
            // Every simulation starts from a copy of stateStart placed at the start altitude, so
            // the cached value depends only on the requested altitude.
            AircraftState state = new AircraftState(stateStart);
            state.altitude = getStart().altitude();

            SimulationEngine.SimState result = aircraftModel.getSimulationEngine().
                    deltaAltitude(state, altitude.value, null, null, null);
            result.VTAS = 0;

            return result.mFuelOnBoard;
        }

        @Override
        protected int sizeOf(EqDouble altitude, Double fuelLeft) {
            // 8 bytes are counted for the Double value, on top of the key.
            return altitude.sizeOf()+8;
        }
    };
    /**
     * Template state copied by getAircraftSateForAltitude and lruFuellLeft. The constructor
     * assigns it before getClimbPenaltyFactor runs its first simulation.
     */
    private final AircraftState stateStart;
    public final AircraftModel aircraftModel;
    private final double VERTICAL_SAFETY_BUFFER;
    final double LATERAL_SAFETY_BUFFER;
    final double TERRAIN_SAFETY_BUFFER;
    private final Set<WaypointType> waypointTypes;
    /**
     * Airspace classes treated as obstacles. When the set is empty, no airspace corners are
     * generated and all airspace checks are skipped.
     */
    private final Set<Airspace.AirspaceClasses> blockedAirspaces;
    private final double goalAltitude;
    /**
     * Added to the candidates by lookupNeighbors once the goal is within MAX_LEG_LENGTH and no
     * approach reporting point is still pending.
     */
    private final GridPoint<?> goalGridPoint;
    /**
     * Requested cruise altitude rounded to the nearest TERRAIN_INTERVAL multiple. Costs are
     * measured against it, and cruise altitude rounds in getMinimumCost skip anything above it.
     */
    private final double CRUISE_ALTITUDE;
    final boolean ALLOW_CLIMB_DESCENT;
    /**
     * Ascending list of altitudes the route may cruise at, with MIN_CRUISE_ALTITUDE and
     * MAX_CRUISE_ALTITUDE as its ends. With climbs disabled it holds CRUISE_ALTITUDE alone.
     */
    private final List<Double> cruiseAltitudes;
    private final double MIN_CRUISE_ALTITUDE;
    public final double MAX_CRUISE_ALTITUDE;
    /**
     * Multiplier on climb cost in lruClimbDescent. It is 1 when the aircraft model does not
     * support climbs and descents.
     */
    private final double CLIMB_PENALTY;
    private final double MIN_LEG_LENGTH;
    private final double MAX_LEG_LENGTH;
    /**
     * Corridor between start and goal, cut to the selected map tiles when a piece of it lies
     * inside them. clipToPermitted limits all search shapes to it, and max-interval waypoints
     * outside it are dropped.
     */
    public final Polygon PERMITTED_SPACE;
    public final StartGoalArea DEPARTURE;
    public final StartGoalArea APPROACH;
    /**
     * Variants of cruiseAltitudes for waypoints inside the approach and departure areas, which add
     * reporting point altitudes and, for the approach, lower even altitudes.
     * getCruiseAltitudesForWaypoint picks one of the three lists.
     */
    private final List<Double> cruiseAltitudesApproach;
    private final List<Double> cruiseAltitudesDeparture;


    /**
     * The order of statements matters. updateUnits runs before TERRAIN_INTERVAL is read, and
     * stateStart is set before getClimbPenaltyFactor simulates. MIN_LEG_LENGTH and
     * HORIZONTAL_TOLERANCE are set before getObstacleSearchWidth reads them, and the departure and
     * approach areas exist before their reporting altitudes feed the per-area lists.
     */
    public NavigationMap(
            Context context,
            AircraftModel aircraftModel,
            AircraftState stateStart,
            double cruiseAltitude,
            double verticalSafetyBuffer,
            double lateralSafetyBuffer,
            double maxLegLength,
            double minLegLength,
            Set<WaypointType> waypointTypes,
            HashSet<Airspace.AirspaceClasses> blockedAirspaces,
            double terrainSafetyBuffer,
            NavigationPoint<?> start,
            NavigationPoint<?> goal,
            NavigationMap.Listener listener) {
        // From here on, getStart and getGoal return these two points.
        super(start, goal);

        if (listener != null)
            super.addListener(listener);

        // Passing true lets a first call, or a change of altitude unit, also start filling the
        // terrain cache in the background.
        updateUnits(context, true);

        this.context = context;
        this.unitPrefs = UnitPrefs.getInstance(context);
        this.aipFilters = FilterAIP.getInstance(context);
        this.aircraftModel = aircraftModel;
        this.stateStart = stateStart;
        VERTICAL_SAFETY_BUFFER = verticalSafetyBuffer;
        LATERAL_SAFETY_BUFFER = lateralSafetyBuffer;
        TERRAIN_SAFETY_BUFFER = terrainSafetyBuffer;
        // A null set enables every type, including TerrainFullDistance, so terrain candidates are
        // then searched over the full leg length.
        this.waypointTypes = waypointTypes != null ? waypointTypes : new HashSet<>(Arrays.asList(WaypointType.values()));
        // A null set becomes an empty set, which switches off airspace corners and airspace
        // checks.
        this.blockedAirspaces = blockedAirspaces != null ? blockedAirspaces : Collections.emptySet();
        goalAltitude = goal.altitude();
        // The goal grid point gets the goal's own altitude as its permitted altitude.
        goalGridPoint = new GridPoint<>(goal.wp, true, new GridPoint.PermittedAltitude(goalAltitude));

        // Example with metric units: a requested 1530 divided by 50 is 30.6, which rounds to 31,
        // so CRUISE_ALTITUDE becomes 1550.
        CRUISE_ALTITUDE = Math.round(cruiseAltitude / TERRAIN_INTERVAL) * TERRAIN_INTERVAL;

        ALLOW_CLIMB_DESCENT = aircraftModel.supportsClimbAndDescent();
        if (ALLOW_CLIMB_DESCENT) {
            cruiseAltitudes = new ArrayList<>();

            // Cruise altitudes below the larger of the terrain safety buffer and
            // DEFAULT_VERTICAL_SAFETY_BUFFER are not kept.
            double bufferAltitude = Math.max(terrainSafetyBuffer, DEFAULT_VERTICAL_SAFETY_BUFFER);
            // The highest allowed cruise altitude is the smallest of CRUISE_ALTITUDE plus the
            // maximum variation, the fixed limit and the aircraft's best ceiling.
            double maxPermitted = Math.min(CRUISE_ALTITUDE + CRUISE_ALTITUDE_MAX_VARIATION, Math.min(CRUISE_ALTITUDES_LIMIT, aircraftModel.getBestCeiling()));
            int iStep = 0;
            double command = CRUISE_ALTITUDE;
            // Worked trace with CRUISE_ALTITUDE 1550, interval 250, maxPermitted 2100 and
            // bufferAltitude 300. The upward loop keeps 1550, 1800 and 2050, then stops at 2300.
            while (oT.eqst(command, maxPermitted)) {
                if (oT.eqgt(command, bufferAltitude))
                    cruiseAltitudes.add(command);
                iStep++;
                command =  CRUISE_ALTITUDE + iStep * CRUISE_ALTITUDES_INTERVAL;
            }

            // Continuing the trace, the downward loop adds 1300, 1050, 800, 550 and 300, then
            // stops at 50. After sorting, the list runs from 300 to 2050.
            iStep = -1;
            command = CRUISE_ALTITUDE + CRUISE_ALTITUDES_INTERVAL * iStep;
            while (oT.eqgt(command, bufferAltitude)) {
                if (oT.eqst(command, maxPermitted))
                    cruiseAltitudes.add(command);
                iStep--;
                command = CRUISE_ALTITUDE + CRUISE_ALTITUDES_INTERVAL * iStep;
            }

            cruiseAltitudes.sort(Double::compareTo);
            // The list needs at least one entry. It is empty only when no step lies between
            // bufferAltitude and maxPermitted, and then get(0) throws IndexOutOfBoundsException.
            MIN_CRUISE_ALTITUDE = cruiseAltitudes.get(0);
            MAX_CRUISE_ALTITUDE = cruiseAltitudes.get(cruiseAltitudes.size() - 1);
            // This call needs CRUISE_ALTITUDE, the static cruise interval and stateStart, which
            // are all set by now.
            CLIMB_PENALTY = getClimbPenaltyFactor();
            oT.Logging.log(Log.VERBOSE, "Path finding: Using a climb penalty factor of " + CLIMB_PENALTY);

        } else {
            // Without climb and descent support, all three altitudes are the rounded cruise
            // altitude and the list holds only that value.
            cruiseAltitudes = Collections.singletonList(MAX_CRUISE_ALTITUDE = MIN_CRUISE_ALTITUDE = CRUISE_ALTITUDE);
            CLIMB_PENALTY = 1;
        }
        MIN_LEG_LENGTH = minLegLength;
        MAX_LEG_LENGTH = maxLegLength;


        // The tolerance is taken from the cruise speed reported by the model, rounded up and never
        // below 1.
        HORIZONTAL_TOLERANCE = Math.max(1, oT.ceil(aircraftModel.getCruiseSpeed()));

        // This must come after MIN_LEG_LENGTH and HORIZONTAL_TOLERANCE are assigned, because
        // getObstacleSearchWidth reads them.
        OBSTACLE_SEARCH_WIDTH = getObstacleSearchWidth();

        // The corridor runs along the direct way from start to goal, using half of the larger of
        // the two width constants.
        Polygon corridor = Polygon.aroundWay(new Way(getStart(), getGoal()), Math.max(MIN_PERMITTED_SPACE_WIDTH, DEFAULT_PERMITTED_SPACE_WIDTH) / 2);

        Polygon selectedTiles = new BoundingBox(MapSettings.getInstance(context).getSelectedTileIds()).toPolygon();

        // Any clipped piece whose contour lies inside the selected tiles' bounding polygon is
        // used. Otherwise the full corridor is kept.
        PERMITTED_SPACE = corridor.clipCoordinates(selectedTiles).stream().filter(coordinates -> selectedTiles.isInsideContour(coordinates)).findAny().orElse(corridor);

        // Both areas receive this map, so they are built only after the fields above are set.
        DEPARTURE = new StartGoalArea(context, this, StartGoalType.start);
        APPROACH = new StartGoalArea(context, this, StartGoalType.goal);

        if (ALLOW_CLIMB_DESCENT) {
            // Example with the goal at 0, a take-off buffer of 250 and MIN_CRUISE_ALTITUDE 800.
            // The even altitudes 250 to 750 are added, and a reporting altitude of 1020 becomes
            // 1000 unless 1000 is already a cruise altitude. The merge is deduplicated and sorted
            // in ascending order.
            cruiseAltitudesApproach = Stream.concat(
                            Stream.concat(
                                    // Add reporting point altitudes (a minimum of TAKE_OFF_LANDING_SAFETY_BUFFER above the goal and above the lowest cruise altitude)
                                    APPROACH.reportingPointAltitudes.stream()
                                            .filter(altitude -> oT.eqgt(altitude, goalAltitude + TAKE_OFF_LANDING_SAFETY_BUFFER) && oT.gt(altitude, MIN_CRUISE_ALTITUDE))
                                            .map(this::getEvenAltitudeBelow)
                                            .filter(altitude -> cruiseAltitudes.stream().noneMatch(alt2 -> oT.eq(altitude, alt2))),
                                    // Add even altitudes between the goal and the lowest cruise altitude
                                    terrainAltitudes.stream().filter(altitude -> oT.st(altitude, MIN_CRUISE_ALTITUDE) && oT.eqgt(altitude, goalAltitude + TAKE_OFF_LANDING_SAFETY_BUFFER))
                                            .filter(altitude -> cruiseAltitudes.stream().noneMatch(alt2 -> oT.eq(altitude, alt2)))),
                            cruiseAltitudes.stream())
                    .distinct().sorted().collect(Collectors.toList());

            // Reporting point altitudes at least the take-off buffer above the start are rounded
            // down to an even altitude and merged. Unlike the approach list, no even altitudes
            // below the lowest cruise altitude are added.
            cruiseAltitudesDeparture = Stream.concat(
                            // Add reporting point altitudes (must be a minimum of TAKE_OFF_LANDING_SAFETY_BUFFER above the start)
                            DEPARTURE.reportingPointAltitudes.stream()
                                    .filter(altitude -> oT.eqgt(altitude, getStart().altitude() + TAKE_OFF_LANDING_SAFETY_BUFFER))
                                    .map(this::getEvenAltitudeBelow)
                                            .filter(altitude -> cruiseAltitudes.stream().noneMatch(alt2 -> oT.eq(altitude, alt2))),
                            cruiseAltitudes.stream()).distinct().sorted().collect(Collectors.toList());
        } else
            cruiseAltitudesApproach = cruiseAltitudesDeparture = cruiseAltitudes;

    }

    /**
     * Linear scan, so altitudes outside the list, including reporting altitudes merged only into
     * the per-area lists, are not cruise altitudes.
     */
    private boolean isCruiseAltitude(double altitude) {
        return cruiseAltitudes.stream().anyMatch(alt -> oT.eq(alt, altitude));
    }

    /**
     * True only for multiples of TERRAIN_INTERVAL from 0 up to the end of terrainAltitudes.
     */
    private boolean isEvenAltitude(double altitude) {
        return terrainAltitudes.stream().anyMatch(alt -> oT.eq(alt, altitude));
    }

    /**
     * Static and synchronized so that only one thread rebuilds the shared values. It runs on the
     * first call, when terrainAltitudes is still null, and again whenever the imperial/metric
     * choice for heights changes.
     */
    public static synchronized void updateUnits(Context context, boolean bPopulateTerrain) {
        //Recalculate the unit dependent intervals on first use or when the altitude unit has changed
        UnitPrefs unitPrefs = UnitPrefs.getInstance(context);

        boolean bUseImperialUnits = oT.Conversion.ImperialUnit(unitPrefs.getUnitHeightAndAltitude());

        if (terrainAltitudes == null || UNITS_ARE_IMPERIAL != bUseImperialUnits) {
            UNITS_ARE_IMPERIAL = bUseImperialUnits;
            // Metric units give terrain steps of 50, a take-off/landing buffer of 250 and cruise
            // steps of 250. Imperial units give 100 ft, five 100 ft steps and 1000 ft.
            TERRAIN_INTERVAL = bUseImperialUnits ? oT.Conversion.convert(100, "ft", "m") : 50;

            // generateTerrainAltitudes reads TERRAIN_INTERVAL, so it must run after the line
            // above.
            terrainAltitudes = generateTerrainAltitudes();

            TAKE_OFF_LANDING_SAFETY_BUFFER = TERRAIN_INTERVAL * TAKE_OFF_LANDING_SAFETY_BUFFER_FACTOR;

            CRUISE_ALTITUDES_INTERVAL = bUseImperialUnits ? oT.Conversion.convert(1000, "ft", "m") : 250;

            // The constructor passes true. getTerrainInterval and populateTerrainModelCache pass
            // false, which keeps the cache fill from scheduling itself again.
            if (bPopulateTerrain)
                populateTerrainModelCacheAsync(context);
        }
    }

    /**
     * Makes sure the static values exist before returning the interval, even when no map has been
     * built yet.
     */
    public static double getTerrainInterval(Context context) {
        updateUnits(context, false);
        return TERRAIN_INTERVAL;
    }

    public double getTerrainInterval() {
        return TERRAIN_INTERVAL;
    }

    /**
     * With a metric interval of 50 this yields 0, 50, ..., 9000, which is 181 values. When the
     * interval does not divide 9000, the last value is the rounded step count times the interval
     * and can lie a little off MAX_TERRAIN_ALTITUDE.
     */
    public static List<Double> generateTerrainAltitudes() {
        int iSteps = (int) Math.round(MAX_TERRAIN_ALTITUDE / TERRAIN_INTERVAL) + 1; //+1 as we include MAX_TERRAIN_ALTITUDE and 0
        List<Double> aiRet = new ArrayList<>(iSteps);
        for (int ii = 0; ii < iSteps; ii++)
            aiRet.add(ii * TERRAIN_INTERVAL);

        return aiRet;
    }

    /**
     * Returns 1 to 3 terrain levels in ascending order that could block a leg at desiredAltitude,
     * based on how the leg meets the no-terrain-avoidance and reduced-terrain-avoidance areas.
     * Callers use the first and last entries as the altitude range for getTerrain.
     */
    private double[] getBlockingTerrainAltitudes(double desiredAltitude, ICoordinates start, ICoordinates end) {
        boolean bCylinderIntersects = false;
        boolean bReducedCylinderIntersects = false;
        boolean bNoTerrainAvoidanceFullContour = false;
        // Without both reduced areas, every flag stays false and the result is the single level
        // desiredAltitude minus the larger buffer.
        if (DEPARTURE.reducedTerrainAvoidance != null && APPROACH.reducedTerrainAvoidance != null) {
            LineStringType.IntersectionType noTerrainAvoidanceIntr = DEPARTURE.noTerrainAvoidance.getLineIntersectionType(start.point(), end.point());
            bCylinderIntersects = noTerrainAvoidanceIntr != LineStringType.IntersectionType.noIntersection;
            bNoTerrainAvoidanceFullContour = noTerrainAvoidanceIntr == LineStringType.IntersectionType.entirelyInside;
            // The approach area is checked unless the leg both touches the departure area and lies
            // entirely inside it.
            if (!bCylinderIntersects || !bNoTerrainAvoidanceFullContour) {
                noTerrainAvoidanceIntr = APPROACH.noTerrainAvoidance.getLineIntersectionType(start.point(), end.point());
                bCylinderIntersects = bCylinderIntersects || noTerrainAvoidanceIntr != LineStringType.IntersectionType.noIntersection;
                bNoTerrainAvoidanceFullContour = bNoTerrainAvoidanceFullContour || noTerrainAvoidanceIntr == LineStringType.IntersectionType.entirelyInside;
            }

            // A leg wholly inside a no-terrain-avoidance area skips the reduced-area tests.
            if (!bNoTerrainAvoidanceFullContour) {
                LineStringType.IntersectionType intr = DEPARTURE.reducedTerrainAvoidance.getLineIntersectionType(start.point(), end.point());
                bReducedCylinderIntersects = intr != LineStringType.IntersectionType.noIntersection;
                bNoTerrainAvoidanceFullContour = intr == LineStringType.IntersectionType.entirelyInside;
                if (!bReducedCylinderIntersects || !bNoTerrainAvoidanceFullContour) {
                    intr = APPROACH.reducedTerrainAvoidance.getLineIntersectionType(start.point(), end.point());
                    bReducedCylinderIntersects = bReducedCylinderIntersects || intr != LineStringType.IntersectionType.noIntersection;
                    bNoTerrainAvoidanceFullContour = bNoTerrainAvoidanceFullContour || intr == LineStringType.IntersectionType.entirelyInside;
                }
            }
        }

        // A leg touching a no-terrain-avoidance area must clear terrain up to desiredAltitude
        // itself. One touching only a reduced area subtracts the smaller buffer, and any other leg
        // subtracts the larger one.
        double terrainAltitude = bCylinderIntersects
                ? desiredAltitude
                : desiredAltitude - (bReducedCylinderIntersects ? Math.min(TAKE_OFF_LANDING_SAFETY_BUFFER, TERRAIN_SAFETY_BUFFER)
                : Math.max(TAKE_OFF_LANDING_SAFETY_BUFFER, TERRAIN_SAFETY_BUFFER));

        // The middle level is dropped (-1) when neither area is touched. It uses the smaller
        // buffer when both are touched.
        double reducedTerrainAltitude = !bNoTerrainAvoidanceFullContour
                ? desiredAltitude - Math.max(TAKE_OFF_LANDING_SAFETY_BUFFER, TERRAIN_SAFETY_BUFFER)
                : -1;
        if (bCylinderIntersects && bReducedCylinderIntersects)
            reducedTerrainAltitude = desiredAltitude - Math.min(TAKE_OFF_LANDING_SAFETY_BUFFER, TERRAIN_SAFETY_BUFFER);
        else if (!bCylinderIntersects && !bReducedCylinderIntersects)
            reducedTerrainAltitude = -1;

        // The lowest level exists only when both areas are touched and the leg is not wholly
        // inside one of them.
        double noTerrainAltitude = bCylinderIntersects && bReducedCylinderIntersects && !bNoTerrainAvoidanceFullContour
                ? desiredAltitude - Math.max(TAKE_OFF_LANDING_SAFETY_BUFFER, TERRAIN_SAFETY_BUFFER)
                : -1;

        // Example with desired altitude 1000, take-off buffer 250 and terrain buffer 300, for a
        // leg crossing both areas. The levels are 700, 750 and 1000. For a leg touching neither
        // area the result is just 700.
        int iCount = oT.eqgt(noTerrainAltitude, 0) ? 3 : (oT.eqgt(reducedTerrainAltitude, 0) ? 2 : 1);
        double[] aRet = new double[iCount];
        // Each level is rounded down to a terrainAltitudes entry and its index is clamped to the
        // list. A negative result such as -200 maps to 0, and values above the top map to the last
        // entry.
        aRet[iCount - 1] = terrainAltitudes.get((int) oT.Geometry.limit(oT.floor(terrainAltitude / TERRAIN_INTERVAL), 0.0, terrainAltitudes.size() - 1));
        if (iCount > 1)
            aRet[iCount - 2] = terrainAltitudes.get((int) oT.Geometry.limit(oT.floor(reducedTerrainAltitude / TERRAIN_INTERVAL), 0.0, terrainAltitudes.size() - 1));
        if (iCount > 2)
            aRet[iCount - 3] = terrainAltitudes.get((int) oT.Geometry.limit(oT.floor(noTerrainAltitude / TERRAIN_INTERVAL), 0.0, terrainAltitudes.size() - 1));
        return aRet;
    }

    /**
     * Requests two polygon variants for every terrain altitude and records the outcome in
     * TerrainSettings. The navigation-cache flag is set to false when populatePolygons returns
     * true, and to true otherwise.
     */
    public static boolean populateTerrainModelCache(Context context) {

        updateUnits(context, false);

        String message = context.getString(R.string.notification_prepareTerrainFor_Navigation);

        List<TerrainModel.PopulateRequest> requestList = terrainAltitudes.stream
                (). map(altInMeter -> {
                    TerrainModel.RequestedAltitudeLevels levels = new TerrainModel.RequestedAltitudeLevels(altInMeter, message);
                    return List.of(
                            new TerrainModel.PopulateRequest(levels, TERRAIN_NAVIGATION_OFFSET, 0.0),
                            new TerrainModel.PopulateRequest(levels, TERRAIN_NAVIGATION_OFFSET, TERRAIN_NAVIGATION_RAMER_TOLERANCE)
                    );
                }).flatMap(Collection::stream).collect(Collectors.toList());

        TerrainSettings terrainSettings = TerrainSettings.getInstance(context);


        // terrainAltitudes always holds at least the 0 level, so this list is empty only if that
        // list is.
        if (!requestList.isEmpty()) {
            if (TerrainModel.getInstance(context).populatePolygons(context, requestList)) {
                terrainSettings.setNavigationCachePopulated(context, false);
                return true;
            }
        }
        terrainSettings.setNavigationCachePopulated(context, true);
        return false;
    }

    /**
     * Runs populateTerrainModelCache on the Misc executor so the caller does not wait for it.
     */
    public static void populateTerrainModelCacheAsync(Context context) {
        oT.Threading.executeOnExecutor(clsThreading.TaskType.Misc, (BackgroundTask.Pure) () -> NavigationMap.populateTerrainModelCache(context));
    }

    public Polygon getPermittedSpace() {
        return PERMITTED_SPACE;
    }

    /**
     * Returns the first cruise altitude at or above the given one. Non-positive input and input
     * above the top of the list both give MIN_CRUISE_ALTITUDE. With cruise altitudes 300 to 2050
     * in steps of 250, an input of 900 gives 1050 and 2500 gives 300.
     */
    public double getNextHigherCruiseAltitude(double altitude) {
        if (altitude > 0)
            for (double cruiseAltitude : cruiseAltitudes)
                if (oT.eqgt(cruiseAltitude, altitude))
                    return cruiseAltitude;

        return MIN_CRUISE_ALTITUDE;
    }

    public double getMaxCruiseAltitude() {
        return MAX_CRUISE_ALTITUDE;
    }

    public double getCruiseAltitude() {
        return CRUISE_ALTITUDE;
    }

    /**
     * Logs size, miss, eviction and create counts of the three caches, then empties them.
     * blockedSectorsForWp is not touched.
     */
    @Override
    protected void cleanup() {
        oT.Logging.log(Log.VERBOSE, "Path finding: lruBlockedCylinders(" + oT.Conversion.formatDataSizeBytes(lruBlockedCylinders.size()) + "): " + lruBlockedCylinders.missCount() + " - " + lruBlockedCylinders.evictionCount() + " - " + lruBlockedCylinders.createCount());
        oT.Logging.log(Log.VERBOSE, "Path finding: lruFuelLeft(" + oT.Conversion.formatDataSizeBytes(lruFuellLeft.size()) + "): " + lruFuellLeft.missCount() + " - " + lruFuellLeft.evictionCount() + " - " + lruFuellLeft.createCount());
        oT.Logging.log(Log.VERBOSE, "Path finding: lruClimb/Descent(" + oT.Conversion.formatDataSizeBytes(lruClimbDescent.size()) + "): " + lruClimbDescent.missCount() + " - " + lruClimbDescent.evictionCount() + " - " + lruClimbDescent.createCount());
        lruBlockedCylinders.evictAll();
        lruFuellLeft.evictAll();
        lruClimbDescent.evictAll();
    }

    /**
     * Called with a node that is closer to the goal than any before it.
     */
    @Override
    protected void filterOpenSetOnNewMinimum(UpdatablePriorityQueue<Node<NavigationPoint<?>>> openSet, Node<NavigationPoint<?>> closestNode) {
        //Delete any nodes from the open set that are much farther from the goal than the new closest node
        double currentDistanceToGoal = oT.Geo.getDistance(closestNode.data, getGoal());

        // Example: with the closest node 40 km from the goal and MAX_LEG_LENGTH 90 km, open nodes
        // farther than 40 + 67.5 = 107.5 km from the goal are removed.
        double nonsensicallyFarDistance = currentDistanceToGoal + MAX_LEG_LENGTH * 0.75;
        openSet.removeIf(node -> {
            double distance = oT.Geo.getDistance(node.data, getGoal());
            return oT.gt(distance, nonsensicallyFarDistance);
        });
    }

    /**
     * The StartGoalCDWaypoint test comes first, so such a point gets START_GOAL_CD_PENALTY
     * whatever its node type.
     */
    protected double getWaypointPenalty(NavigationPoint<?> point) {
        if (point.wp instanceof StartGoalCDWaypoint)
            return START_GOAL_CD_PENALTY;
        if (point.type == NavigationPoint.eType.Waypoint)
            return WAYPOINT_PENALTY;
        else
            return CLIMB_DESCENT_WAYPOINT_PENALTY;
    }

    /**
     * A level step is priced as cruise over its ground distance. An altitude change takes only the
     * cached climb/descent cost, which already covers the ground flown during the change, because
     * climb/descent nodes are placed that far along the leg.
     */
    @Override
    protected double getCost(NavigationPoint<?> start, NavigationPoint<?> target) {
        double distance, penalty;
        if (oT.eq(start.altitude(), target.altitude())) {
            distance = calculateCruiseCost(oT.Geo.getDistance(start, target), start.altitude());
            penalty = getWaypointPenalty(target);
        } else {
            distance = lruClimbDescent.get(new ClimbDescentTask(start.altitude(), target.altitude())).cost;
            penalty = getWaypointPenalty(target);
        }

        return distance + penalty;
    }

    @Override
    protected double getHeuristic(NavigationPoint<?> navigationPoint) {
        // Estimates the remaining cost from a node to the goal with getMinimumCost, ignoring
        // obstacles.
        return getMinimumCost(navigationPoint, getGoal());
    }

    /**
     * Tries several intermediate altitudes and returns the cheapest combination of climb or
     * descent, cruise and final climb or descent, plus waypoint penalties. isPathViable also uses
     * it to bound the cost of reaching a node.
     */
    private double getMinimumCost(NavigationPoint<?> fromPoint, NavigationPoint<?> goalPoint) {
        //Estimates the cheapest cost of reaching goalPoint without regard to obstacles

        if (fromPoint.equals(goalPoint))
            return 0;

        // A second climb/descent point is already committed to reach fromPoint.next at
        // nextAltitude. Its estimate is that fixed change plus, unless that waypoint is the
        // target, a recursive estimate from a level point placed there.
        if (fromPoint.type == NavigationPoint.eType.SecondClimbDescent) {
            double costToGoal = lruClimbDescent.get(new ClimbDescentTask(fromPoint.altitude(), fromPoint.nextAltitude)).cost;
            if (fromPoint.next.wp.equals(goalPoint.wp))
                return costToGoal;
            else
                return costToGoal + getMinimumCost(new NavigationPoint<>(NavigationPoint.eType.Waypoint, fromPoint.next.wp, fromPoint.nextAltitude), goalPoint);
        }

        // For points with a next waypoint, as first climb/descent points have, the distance to the
        // goal is measured through that waypoint.
        double distanceToNext = fromPoint.next == null
                ? 0
                : oT.Geo.getDistance(fromPoint, fromPoint.next.wp);

        double distanceToGoal = fromPoint.next == null
                ? oT.Geo.getDistance(fromPoint, goalPoint)
                : oT.Geo.getDistance(fromPoint.next.wp, goalPoint) + distanceToNext;

        // When climbs are not supported the list is empty. That leaves the current-altitude round
        // and, if that round is skipped or yields no finite cost, the goal-altitude round.
        List<Double> cruiseAltitudes = ALLOW_CLIMB_DESCENT ? getCruiseAltitudesForWaypoint(goalPoint) : Collections.emptyList();
        int iAltitudeSearchCount = cruiseAltitudes.size() + 1;//cruiseAltitudes + FromPoint's altitude

        //The current altitude is only tested when it lies within the cruise altitude range and has not been tested as a cruise altitude
        boolean bSkipCurrentAltitude = oT.gt(fromPoint.altitude(), CRUISE_ALTITUDE) || oT.st(fromPoint.altitude(), MIN_CRUISE_ALTITUDE);

        // prevCost holds the previous round's cost so the loop can stop once costs begin to rise.
        double minCost = Double.MAX_VALUE;
        double prevCost = Double.MAX_VALUE;

        // Round order for a list of 300 to 2050 and CRUISE_ALTITUDE 1550: 2050 and 1800 are
        // skipped, then 1550, 1300 and so on down to 300 are tried. The current altitude comes
        // next, and the goal altitude is tried last, only if no round produced a finite cost.
        for (int iComputation = 0; iComputation <= iAltitudeSearchCount; iComputation++) {

            double targetAltitude;
            if (iComputation == cruiseAltitudes.size()) {
                if (bSkipCurrentAltitude)
                    continue;
                targetAltitude = fromPoint.altitude();
            } else if (iComputation != iAltitudeSearchCount) {
                targetAltitude = cruiseAltitudes.get(cruiseAltitudes.size() - 1 - iComputation);
                if (oT.gt(targetAltitude, CRUISE_ALTITUDE))
                    continue;
                if (oT.eq(fromPoint.altitude(), targetAltitude))
                    bSkipCurrentAltitude = true;
            } else {
                if (minCost != Double.MAX_VALUE)
                    break;
                targetAltitude = goalPoint.altitude();//ensure the goal altitude
            }


            double cost, startStraightCruiseDistance, goalClimbDistance, climbToCruiseDistance;

            // Cost and distance of changing from the current altitude to the round's target
            // altitude.
            if (!oT.eq(fromPoint.altitude(), targetAltitude)) {
                ClimbDescentResult startClimbTask = lruClimbDescent.get(new ClimbDescentTask(fromPoint.altitude(), targetAltitude));
                climbToCruiseDistance = startClimbTask.distance;
                cost = startClimbTask.cost;
            } else {
                climbToCruiseDistance = 0;
                cost = 0;
            }

            // Cost and distance of the final change from the target altitude to the goal altitude.
            if (!oT.eq(targetAltitude, goalPoint.altitude())) {
                ClimbDescentResult goalDescentTask = lruClimbDescent.get(new ClimbDescentTask(targetAltitude, goalPoint.altitude()));
                goalClimbDistance = goalDescentTask.distance;
                cost += goalDescentTask.cost;
            } else goalClimbDistance = 0;

            // A first climb/descent point that still has to change altitude first cruises the part
            // of its way to the next point that the change does not cover. Example: with 12 km to
            // the next point and a 5 km climb, 7 km are cruised at the current altitude.
            startStraightCruiseDistance = fromPoint.type == NavigationPoint.eType.FirstClimbDescent && oT.gt(climbToCruiseDistance, 0)
                    ? Math.max(0, distanceToNext - climbToCruiseDistance)
                    : 0;

            if (oT.gt(startStraightCruiseDistance, 0)) {
                cost += calculateCruiseCost(startStraightCruiseDistance, fromPoint.altitude()); //Must cruise at the current altitude to get to the climb/descent point
                if (oT.gt(climbToCruiseDistance, 0))
                    cost += WAYPOINT_PENALTY;
            }

            double climbDescentDistance = startStraightCruiseDistance + climbToCruiseDistance + goalClimbDistance;
            // Example: 40 km to go, with a 5 km climb, an 8 km descent and no straight part,
            // leaves 27 km of cruise costed at the target altitude. If the climb and descent
            // together need more than 40 km, the round's cost becomes Double.MAX_VALUE.
            if (oT.gt(distanceToGoal, climbDescentDistance))
                cost += calculateCruiseCost(distanceToGoal - startStraightCruiseDistance - climbToCruiseDistance - goalClimbDistance, targetAltitude);
            else if (oT.st(distanceToGoal, climbDescentDistance))
                cost = Double.MAX_VALUE;//The plane cannot reach goal at target altitude

            minCost = Math.min(minCost, cost);
            // Once a finite minimum exists and the cost rises, the loop ends when the current
            // altitude is not closer to CRUISE_ALTITUDE than the target. Otherwise the index jumps
            // so that the next round is the goal-altitude round, which ends the loop at once
            // because minCost is already finite.
            if (oT.gt(cost, prevCost) && minCost != Double.MAX_VALUE) {
                if (iComputation == iAltitudeSearchCount || !oT.st(
                        Math.abs(fromPoint.altitude() - CRUISE_ALTITUDE),
                        Math.abs(targetAltitude - CRUISE_ALTITUDE)))
                    break;
                else
                    iComputation = cruiseAltitudes.size();//Continue with the goal altitude
            }
            prevCost = cost;

        }

        // The target's penalty is always added. The real goal's penalty is added too, unless
        // fromPoint's next waypoint is the goal.
        return minCost + getWaypointPenalty(goalPoint) + (fromPoint.next != null && fromPoint.next.wp.equals(getGoal().wp) ? 0 : getWaypointPenalty(getGoal()));
    }

    /**
     * Example: 10000 m flown 1000 ft away from CRUISE_ALTITUDE costs 10300; at CRUISE_ALTITUDE it
     * costs exactly the distance.
     */
    private double calculateCruiseCost(double distance, double altitude) {
        return distance * (Math.abs(altitude - CRUISE_ALTITUDE) * ALTITUDE_PENALTY + 1);
    }

    /**
     * Produces the successors of a node. Climb/descent nodes continue to their fixed next point.
     * Waypoint nodes gather candidate grid points, filter them by path history, turn angle and leg
     * length, expand them into NavigationPoints in parallel and drop near-duplicates.
     */
    @Override
    protected List<NavigationPoint<?>> lookupNeighbors(Node<NavigationPoint<?>> currentNode) {

        NavigationPoint<?> currentNavPoint = currentNode.data;


        List<NavigationPoint<?>> nextNavPoints = new ArrayList<>();

        //Lock guarding nextNavPoints during the parallel evaluation below
        final Object synchronizedMethods = new Object();


        // A first climb/descent node may only continue to its own next grid point, with no further
        // first climb/descent. A second climb/descent node must arrive at its next waypoint at
        // nextAltitude.
        if (currentNavPoint.type != NavigationPoint.eType.Waypoint) {
            if (currentNavPoint.type == NavigationPoint.eType.FirstClimbDescent)
                nextNavPoints.addAll(getNavigationPointsForNextGridPoint(currentNode, currentNavPoint.next, false));
            else if (currentNavPoint.type == NavigationPoint.eType.SecondClimbDescent)
                nextNavPoints.add(new NavigationPoint<>(NavigationPoint.eType.Waypoint, currentNavPoint.next.wp, currentNavPoint.nextAltitude));
            return nextNavPoints;
        }

        // Where the current point lies decides the search shape and the later area rules.
        boolean bStartIsInApproach = APPROACH.area.isInside(currentNavPoint);
        boolean bStartIsInDeparture = DEPARTURE.area.isInside(currentNavPoint);

        //Reporting points must be passed before leaving the departure area and before entering the approach area
        boolean bDestinationDepartureReportingPoints = DEPARTURE.hasReportingPoints && !DEPARTURE.isAssociatedReportingPoint(currentNavPoint.wp);
        // Each flag is cleared below if the path to this node already passed an associated
        // reporting point.
        boolean bDestinationApproachReportingPoints = APPROACH.hasReportingPoints && !APPROACH.isAssociatedReportingPoint(currentNavPoint.wp);
        Set<ICoordinates> vias = new HashSet<>();

        // Walks the whole chain back to the start. Waypoints already on the path become vias and
        // are never offered again, which keeps routes free of loops.
        if (currentNode.data.type == NavigationPoint.eType.Waypoint) {
            Node<NavigationPoint<?>> previousNode = currentNode;
            while ((previousNode = previousNode.cameFrom) != null) {
                if (previousNode.data.type == NavigationPoint.eType.Waypoint)//skip over climb/descent waypoints
                    vias.add(previousNode.data.wp);

                if (bDestinationDepartureReportingPoints && DEPARTURE.isAssociatedReportingPoint(previousNode.data.wp))
                    bDestinationDepartureReportingPoints = false;
                if (bDestinationApproachReportingPoints && APPROACH.isAssociatedReportingPoint(previousNode.data.wp))
                    bDestinationApproachReportingPoints = false;
            }
        }

        // Candidate grid points before filtering and expansion.
        List<GridPoint<?>> lGrid = new ArrayList<>();

        // While no departure reporting point has been passed, candidates come only from the
        // departure area and its reporting and navigation points.
        if (bDestinationDepartureReportingPoints) {
            //Stay within the departure area until one of its reporting points has been passed
            if (!shouldAbort())
                lGrid.addAll(neighboringWaypoints(DEPARTURE.area));
            if (!shouldAbort() && waypointTypes.contains(WaypointType.Airspaces))
                lGrid.addAll(neighboringAirspaceCorners(DEPARTURE.area));
            if (!shouldAbort() && waypointTypes.contains(WaypointType.Terrain))
                lGrid.addAll(neighboringTerrain(currentNavPoint, DEPARTURE.area));

            // Reporting points are added unless an equal grid point is already in the list.
            for (GridPoint<ReportingPoint> rp : DEPARTURE.reportingPoints)
                if (!lGrid.contains(rp))
                    lGrid.add(rp);

            // Departure navigation points are withheld when the current waypoint is a
            // climb/descent waypoint near the start.
            if (!StartGoalCDWaypoint.isCDWaypointNearStart(currentNavPoint.wp))
                lGrid.addAll(DEPARTURE.navPoints);
        } else {
            // Outside the departure phase the search shape follows the course to the goal. Inside
            // the approach area the approach area itself is the search shape.
            double courseToGoal = oT.Geo.getBearing(currentNode.data, getGoal());

            // clipToPermitted can return null. The neighboring methods then return no candidates.
            Polygon pClippedCylinder = bStartIsInApproach
                    ? APPROACH.area
                    : clipToPermitted(Circle.twoHalfs(currentNavPoint, MAX_LEG_LENGTH, MAX_LEG_LENGTH / 2, courseToGoal, ANGLE_RESOLUTION));

            // Terrain candidates use the smaller TERRAIN_REDUCED_LEG_LENGTH shape unless the point
            // is in the approach area or full-distance terrain search is enabled.
            Polygon pTerrainCylinder;
            if (!bStartIsInApproach && !waypointTypes.contains(WaypointType.TerrainFullDistance))
                pTerrainCylinder = !oT.eqst(MAX_LEG_LENGTH, TERRAIN_REDUCED_LEG_LENGTH)
                        ? clipToPermitted(Circle.twoHalfs(currentNavPoint, TERRAIN_REDUCED_LEG_LENGTH, TERRAIN_REDUCED_LEG_LENGTH / 2, courseToGoal, ANGLE_RESOLUTION))
                        : pClippedCylinder;
            else
                pTerrainCylinder = pClippedCylinder;

            if (!shouldAbort())
                lGrid.addAll(neighboringWaypoints(pClippedCylinder));
            if (!shouldAbort() && waypointTypes.contains(WaypointType.Airspaces))
                lGrid.addAll(neighboringAirspaceCorners(pClippedCylinder));
            if (!shouldAbort() && waypointTypes.contains(WaypointType.Terrain))
                lGrid.addAll(neighboringTerrain(currentNavPoint, pTerrainCylinder));

            // Runs after the other candidate sources because it fills only the sectors that have
            // no candidate yet.
            if (!shouldAbort())
                lGrid.addAll(neighboringMaxIntervalWaypoints(lGrid, currentNavPoint));

            // Departure and approach reporting and navigation points that lie inside the search
            // shape.
            if (!shouldAbort())
                lGrid.addAll(neighboringStartGoal(currentNavPoint, pClippedCylinder));

            // A candidate inside the approach area survives only if it is one of the approach
            // reporting points.
            if (bDestinationApproachReportingPoints)
                //Inside the approach area, only its reporting points may be entered first
                lGrid.removeIf(gridPoint ->
                        !APPROACH.isAssociatedReportingPoint(gridPoint.wp)
                                && APPROACH.area.isInside(gridPoint.wp.instance()));

            // The goal itself is offered once it is within MAX_LEG_LENGTH and no approach
            // reporting point is still required.
            if (!bDestinationApproachReportingPoints
                    && oT.eqst(oT.Geo.getDistance(currentNavPoint, getGoal()), MAX_LEG_LENGTH))
                lGrid.add(goalGridPoint);
        }


        if (!shouldAbort()) {
            // -1 marks a node without predecessor. The turn filter below only runs when a
            // predecessor exists, so -1 is never compared.
            double previousCourse = currentNode.cameFrom == null
                    ? -1
                    : oT.Geo.getBearing(currentNode.cameFrom.data, currentNode.data);

            // Candidates are evaluated concurrently. Additions to nextNavPoints are guarded by
            // synchronizedMethods, while the shared caches and blockedSectorsForWp are used from
            // all threads.
            lGrid.parallelStream().forEach((GridPoint<?> nextPoint) -> {

                if (!shouldAbort() && !nextPoint.wp.equals(currentNavPoint.wp) && !vias.contains(nextPoint.wp)) {
                    double nextPointAndNavPointCourse = oT.Geo.getBearing(currentNode.data, nextPoint.wp);

                    // A candidate whose course lies in a sector already blocked at the current
                    // waypoint is dropped before any expensive check, tested with distance 0 at
                    // the current altitude.
                    BlockedSectors blockedSectors = blockedSectorsForWp.get(currentNavPoint.wp);
                    if (blockedSectors != null && blockedSectors.isInBlockedSector(nextPointAndNavPointCourse, 0, currentNavPoint.altitude()))
                        return;

                    // A leg counts as in the departure or approach area when either end lies
                    // inside it.
                    boolean bWaypointIsInDeparture = bStartIsInDeparture || DEPARTURE.area.isInside(nextPoint.wp.point());

                    boolean bWaypointIsInApproach = bStartIsInApproach || APPROACH.area.isInside(nextPoint.wp.point());

                    if (!bWaypointIsInApproach && currentNode.cameFrom != null && oT.gt(Math.abs(oT.Geometry.getDeltaAngleD(previousCourse, nextPointAndNavPointCourse)), MAX_COURSE_VARIATION))
                        //Drop paths that go too far from the current bearing
                        return;

                    // Legs touching the departure or approach areas ignore the minimum leg length.
                    // Elsewhere, a candidate closer than a positive MIN_LEG_LENGTH is dropped.
                    if (
                            bWaypointIsInDeparture ||
                            bWaypointIsInApproach ||
                            (!(MIN_LEG_LENGTH > 0) || !oT.st(oT.Geo.getDistance(currentNavPoint, nextPoint.wp), MIN_LEG_LENGTH))
                    ) {
                        // Without climbs, each candidate becomes one level node at the current
                        // altitude, kept only if it is viable and clear.
                        if (!ALLOW_CLIMB_DESCENT) {
                            NavigationPoint<?> navigationPoint = new NavigationPoint<>(NavigationPoint.eType.Waypoint, nextPoint.wp, currentNavPoint.altitude());
                            if (isPathViableAndClear(currentNode, navigationPoint)) {
                                synchronized (synchronizedMethods) {
                                    nextNavPoints.add(navigationPoint);
                                }
                            }
                        } else if (isAnyPathClear(currentNavPoint, nextPoint.wp)) {
                            // isAnyPathClear has already rejected candidates that no reachable
                            // altitude could get to, before this costlier per-altitude expansion.
                            List<NavigationPoint<?>> navigationPoints =
                                    getNavigationPointsForNextGridPoint(
                                            currentNode,
                                            nextPoint,
                                            true);
                            synchronized (synchronizedMethods) {
                                nextNavPoints.addAll(navigationPoints);
                            }
                        }
                    }
                }
            });
            // The filter runs against the list before anything is removed. A point is therefore
            // removed whenever some other entry is similar to it, and removeAll then removes every
            // equal entry.
            nextNavPoints.removeAll(
                    nextNavPoints
                            .parallelStream()
                            .filter(nextPoint ->
                                    nextNavPoints.stream().anyMatch(
                                            nextPoint2 -> nextPoint != nextPoint2 && nextPoint.similar(nextPoint2)))
                            .collect(Collectors.toList()));
        }

        return nextNavPoints;
    }

    /**
     * Expands one grid point into concrete nodes: an airport link, a level node, a climb to the
     * highest reachable altitude, and per altitude a first climb/descent (change, then cruise) or
     * second climb/descent (cruise, then change on arrival). Level-path results are kept for
     * reuse; -1 means not yet computed.
     */
    private List<NavigationPoint<?>> getNavigationPointsForNextGridPoint(Node<NavigationPoint<?>> currentNode, GridPoint<?> nextGridPoint, boolean bAllowFirstClimbDescent) {
        NavigationPoint<?> currentNavPoint = currentNode.data;

        List<NavigationPoint<?>> nextNavPoints = new ArrayList<>();

        // Nothing is produced unless at least one permitted altitude at the grid point could
        // improve on an existing node.
        if (isAnyPathViable(currentNode, nextGridPoint)) {
            // Links from the start airport to its start-type climb/descent waypoint, or from a
            // goal-type one to the goal airport, use only the grid point's strict altitude
            // requirement. No other altitude is tried.
            if ((nextGridPoint.wp instanceof StartGoalCDWaypoint && ((StartGoalCDWaypoint) nextGridPoint.wp).type == StartGoalType.start && isStartAirport(currentNavPoint.wp)) ||
                    (currentNavPoint.wp instanceof StartGoalCDWaypoint && ((StartGoalCDWaypoint) currentNavPoint.wp).type == StartGoalType.goal && isGoalAirport(nextGridPoint.wp))) {
                //Direct connection between an airport and its climb/descent waypoint at the required altitude
                NavigationPoint<?> endNavigationPoint = new NavigationPoint<>(NavigationPoint.eType.Waypoint, nextGridPoint.wp, nextGridPoint.getStrictAltitudeRequirement());
                if (isPathClear(currentNavPoint, endNavigationPoint))
                    nextNavPoints.add(endNavigationPoint);
                return nextNavPoints;
            }

            double directPathLength = -1;
            double clearPathLength = -1;
            ObstacleAhead closestObstacleAhead = null;
            // A level node is tried only when the grid point permits the current altitude and that
            // altitude is one of the even altitudes.
            if (nextGridPoint.isAltitudePermitted(currentNavPoint.altitude()) && isEvenAltitude(currentNavPoint.altitude())) {
                //Cruise at the current altitude
                NavigationPoint<?> navigationPoint = new NavigationPoint<>(NavigationPoint.eType.Waypoint, nextGridPoint.wp, currentNavPoint.altitude());
                if (isPathViable(currentNode, navigationPoint)) {
                    closestObstacleAhead = findObstacle(currentNavPoint, navigationPoint, true);
                    // With findClosest the obstacle carries a distance, which the second
                    // climb/descent checks reuse. An UndefinedObstacle has no distance and is
                    // reset to null, so later code runs its own check instead.
                    if (closestObstacleAhead == null) {
                        directPathLength = oT.Geo.getDistance(currentNavPoint, nextGridPoint.wp);
                        nextNavPoints.add(navigationPoint);
                        clearPathLength = directPathLength;
                    } else if (closestObstacleAhead == ObstacleAhead.UndefinedObstacle)
                        closestObstacleAhead = null;
                }
            }

            // Altitudes already expanded for this grid point, compared through EqDouble. The loop
            // below skips the reachable altitude and any altitude that appears both in the list
            // and as the strict requirement.
            Set<EqDouble> testedAltitudes = new HashSet<>();

            // Here both ends must lie inside the area, unlike the one-end test in lookupNeighbors.
            boolean bStartIsInApproach = APPROACH.area.isInside(currentNavPoint) && APPROACH.area.isInside(nextGridPoint.wp.point());
            boolean bStartIsInDeparture = DEPARTURE.area.isInside(currentNavPoint) && DEPARTURE.area.isInside(nextGridPoint.wp.point());

            // The climb-as-far-as-possible node is tried only for the start airport, or for points
            // below CRUISE_ALTITUDE that are not on a cruise altitude. It also needs a grid point
            // that allows a second climb/descent, and it is never tried from a first climb/descent
            // point.
            if ((bStartIsInDeparture || !bStartIsInApproach) && nextGridPoint.allowSecondClimbDescent && currentNavPoint.type != NavigationPoint.eType.FirstClimbDescent
                    && (isStartAirport(currentNavPoint.wp) || (oT.st(currentNavPoint.altitude(), CRUISE_ALTITUDE) && !isCruiseAltitude(currentNavPoint.altitude())))) {
                //Climb as far as possible on the way to the next grid point
                if (directPathLength < 0)
                    directPathLength = oT.Geo.getDistance(currentNavPoint, nextGridPoint.wp);
                // A zero-length leg gets no reachable altitude. A null result from
                // getReachableAltitude means the maximum cruise altitude is reachable within the
                // leg, and that case adds nothing here.
                Double reachableAltitude = oT.eq(directPathLength, 0) ? null : getReachableAltitude(currentNavPoint.altitude(), directPathLength, MAX_CRUISE_ALTITUDE);
                if (reachableAltitude != null && (oT.eqst(reachableAltitude, CRUISE_ALTITUDE) && nextGridPoint.isAltitudePermitted(reachableAltitude))) {
                    NavigationPoint<?> navigationPoint = new NavigationPoint<>(NavigationPoint.eType.Waypoint, nextGridPoint.wp, reachableAltitude);
                    if (isPathViableAndClear(currentNode, navigationPoint))
                        nextNavPoints.add(navigationPoint);

                    testedAltitudes.add(new EqDouble(reachableAltitude));
                }
            }

            // A strict requirement is tried as an extra last round after the altitude list.
            Double strictAltitude = nextGridPoint.getStrictAltitudeRequirement();
            boolean bIncludesStrict = strictAltitude != null;
            List<Double> altitudes = getCruiseAltitudesForWaypoint(nextGridPoint.wp);
            BlockedSectors blockedSectors = blockedSectorsForWp.get(currentNavPoint.wp);
            // 500 is beyond any bearing and marks a course that has not been computed; each course
            // is computed on first use only.
            double courseToStart = 500;
            double courseToEnd = 500;
            // These values carry over between rounds and steer the order and the shortcuts traced
            // below.
            int ignoredAltitudeCount = 0;
            Double nextHigherPermitted = null;
            Double nextLowerPermitted = null;

            // Order for list [300, 550, 800, 1050, 1300] at current altitude 800: 300, 550 and 800
            // (the last skipped as equal), then 1300 and 1050. Each direction thus starts with the
            // largest change, and the strict altitude comes last.
            for (int iAltitude = 0; iAltitude < altitudes.size() + (bIncludesStrict ? 1 : 0); iAltitude++) {
                double cruiseAltitude;
                if (iAltitude < altitudes.size()) {
                    if (oT.eqst(altitudes.get(iAltitude), currentNavPoint.altitude())) {
                        ignoredAltitudeCount++;
                        cruiseAltitude = altitudes.get(iAltitude);
                    } else
                        cruiseAltitude = altitudes.get(altitudes.size() - 1 - (iAltitude - ignoredAltitudeCount));
                } else
                    cruiseAltitude = strictAltitude;

                // Altitudes the grid point does not permit are still expanded when both first and
                // second climb/descent are allowed. The second climb/descent branch below checks
                // permission itself.
                if ((!bAllowFirstClimbDescent || !nextGridPoint.allowSecondClimbDescent) && !nextGridPoint.isAltitudePermitted(cruiseAltitude))
                    continue;

                if (oT.eq(cruiseAltitude, currentNavPoint.altitude()) ||
                        (bStartIsInDeparture && !bStartIsInApproach && oT.st(cruiseAltitude, currentNavPoint.altitude())) ||//No descent within the departure area
                        (bStartIsInApproach && !bStartIsInDeparture && oT.gt(cruiseAltitude, currentNavPoint.altitude())) ||//No climb within the approach area
                        !testedAltitudes.add(new EqDouble(cruiseAltitude)))
                    continue;


                if (courseToStart == 500)
                    courseToStart = oT.Geo.getBearing(nextGridPoint.wp, currentNavPoint);
                if (directPathLength < 0)
                    directPathLength = oT.Geo.getDistance(currentNavPoint, nextGridPoint.wp);
                // Ground distance the aircraft needs to reach this altitude from the current one.
                double distanceToFinishingCruiseAlt = lruClimbDescent.get(new ClimbDescentTask(currentNavPoint.altitude(), cruiseAltitude)).distance;

                // Only altitude changes that finish before the grid point is reached are expanded.
                if (oT.st(distanceToFinishingCruiseAlt, directPathLength)) {
                    //Climb or descend first, then cruise to the next grid point
                    if (bAllowFirstClimbDescent) {
                        if (courseToEnd == 500)
                            courseToEnd = oT.Geo.getBearing(currentNavPoint, nextGridPoint.wp);

                        // The first climb/descent point lies on the course to the grid point,
                        // where the change ends. It is at the new altitude and keeps the grid
                        // point as its next target.
                        NavigationPoint<?> firstCDPoint = new NavigationPoint<>(
                                NavigationPoint.eType.FirstClimbDescent,
                                oT.Geo.getDestination(
                                        currentNavPoint,
                                        courseToEnd,
                                        distanceToFinishingCruiseAlt),
                                cruiseAltitude,
                                nextGridPoint);

                        // The first clear point found in each direction is recorded in
                        // nextHigherPermitted or nextLowerPermitted.
                        boolean bClimbing = oT.gt(cruiseAltitude, currentNavPoint.altitude());

                        //A clear path towards a farther altitude in the same direction implies a clear path here
                        boolean bSelectPoint = bClimbing
                                ? nextHigherPermitted != null && oT.eqst(cruiseAltitude, nextHigherPermitted)
                                : nextLowerPermitted != null && oT.eqgt(cruiseAltitude, nextLowerPermitted);

                        // Later altitudes between the current one and a recorded clear one are
                        // accepted without a check. An altitude is checked only when no clear
                        // altitude is recorded yet in its direction, or when it is the strict
                        // altitude outside the list's range.
                        if (!bSelectPoint && (bClimbing && (nextHigherPermitted == null
                                || bIncludesStrict && oT.eq(cruiseAltitude, strictAltitude)
                                && oT.gt(cruiseAltitude, altitudes.get(altitudes.size() - 1)))
                                || !bClimbing && (nextLowerPermitted == null
                                || bIncludesStrict && oT.eq(cruiseAltitude, strictAltitude)
                                && oT.st(cruiseAltitude, altitudes.get(0))))) {
                            bSelectPoint = isPathClear(currentNavPoint, firstCDPoint);

                            if (bSelectPoint) {
                                if (bClimbing)
                                    nextHigherPermitted = cruiseAltitude;
                                else
                                    nextLowerPermitted = cruiseAltitude;
                            }
                        }
                        if (bSelectPoint) {
                            if (blockedSectors != null) {
                                // Sectors blocked at the current waypoint are moved along the
                                // course to the new point, so the new point inherits them. If
                                // advanceAlongBearing returns null, nothing is stored.
                                BlockedSectors futureBlockedSectors = blockedSectors.advanceAlongBearing(courseToEnd, distanceToFinishingCruiseAlt);
                                if (futureBlockedSectors != null)
                                    blockedSectorsForWp.put(firstCDPoint.wp, futureBlockedSectors);
                            }

                            //The cruise leg must leave room for a later climb or descent to the next grid point
                            double longestCD2DistRequired = getLongestCD2DistRequired(cruiseAltitude, nextGridPoint);
                            // Example: a 30 km leg with a 6 km climb and up to 5 km for a later
                            // change leaves 19 km, so the cruise to 5 km before the grid point is
                            // checked. When nothing is left, the point is added unchecked; with a
                            // strict altitude, only for that altitude.
                            if (oT.gt(directPathLength - distanceToFinishingCruiseAlt - longestCD2DistRequired, 0)) {
                                NavigationPoint<?> endCD2Point = new NavigationPoint<>(NavigationPoint.eType.Waypoint,
                                        oT.Geo.getDestination(
                                                nextGridPoint.wp,
                                                courseToStart,
                                                longestCD2DistRequired),
                                        cruiseAltitude);

                                if (isPathClear(firstCDPoint, endCD2Point))
                                    nextNavPoints.add(firstCDPoint);
                            } else if (!bIncludesStrict || oT.eq(cruiseAltitude, strictAltitude))//At most add one cruise altitude for strict value points
                                nextNavPoints.add(firstCDPoint);
                        }
                    }

                    //Cruise at the current altitude, then climb or descend to reach the next grid point at the cruise altitude
                    if (nextGridPoint.allowSecondClimbDescent && nextGridPoint.isAltitudePermitted(cruiseAltitude) && isEvenAltitude(currentNavPoint.altitude())) {
                        // A level target at the new altitude, used for the viability test and as
                        // the end of the final change.
                        NavigationPoint<?> directSecondCDpoint = new NavigationPoint<>(NavigationPoint.eType.Waypoint, nextGridPoint.wp, cruiseAltitude);
                        if (isPathViable(currentNode, directSecondCDpoint)) {
                            // The change point lies the change distance before the grid point on
                            // the course back from it, at the current altitude, and continues to
                            // the grid point at the new altitude.
                            NavigationPoint<?> secondCDpoint = new NavigationPoint<>(NavigationPoint.eType.SecondClimbDescent, oT.Geo.getDestination(nextGridPoint.wp, courseToStart, distanceToFinishingCruiseAlt), currentNavPoint.altitude(), nextGridPoint, cruiseAltitude);
                            // Example: a 30 km leg with an 8 km change leaves 22 km to cruise
                            // first.
                            double cruiseDistance = directPathLength - distanceToFinishingCruiseAlt;
                            boolean bCruiseClear = oT.eqgt(clearPathLength, cruiseDistance);
                            // A level path found clear far enough earlier needs no new check. A
                            // known obstacle closer than the cruise distance blocks without one.
                            // Otherwise a fresh closest-obstacle search also updates
                            // clearPathLength and closestObstacleAhead for later rounds.
                            if (!bCruiseClear && (closestObstacleAhead == null || oT.eqgt(closestObstacleAhead.distance, cruiseDistance))) {
                                ObstacleAhead obstacleAhead = findObstacle(currentNavPoint, secondCDpoint, true);
                                if (obstacleAhead == null) {
                                    clearPathLength = Math.max(clearPathLength, cruiseDistance);
                                    bCruiseClear = true;
                                } else if (obstacleAhead != ObstacleAhead.UndefinedObstacle
                                        && (closestObstacleAhead == null || oT.st(obstacleAhead.distance, closestObstacleAhead.distance)))
                                    closestObstacleAhead = obstacleAhead;
                            }

                            // Both the cruise to the change point and the change itself must be
                            // clear.
                            if (bCruiseClear && isPathClear(secondCDpoint, directSecondCDpoint))
                                nextNavPoints.add(secondCDpoint);
                        }
                    }
                }
            }
        }

        return nextNavPoints;
    }

    /**
     * Approach is tested first, so a waypoint inside both areas gets the approach list.
     */
    private List<Double> getCruiseAltitudesForWaypoint(ICoordinates waypoint) {
        return APPROACH.area.isInside(waypoint.point())
                ? cruiseAltitudesApproach
                : (DEPARTURE.area.isInside(waypoint.point()) ? cruiseAltitudesDeparture : cruiseAltitudes);
    }

    /**
     * Longest distance needed to change from cruiseAltitude to any other permitted altitude at the
     * grid point, or only to its strict altitude when it has one. Returns 0 when the grid point
     * allows no second climb/descent.
     */
    private double getLongestCD2DistRequired(double cruiseAltitude, GridPoint<?> nextGridPoint) {
        double iRet = 0;

        if (!nextGridPoint.allowSecondClimbDescent)
            return iRet;

        Double strictAltitude = nextGridPoint.getStrictAltitudeRequirement();
        List<Double> cruiseAltitudes = strictAltitude != null
                ? Collections.singletonList(strictAltitude)
                : getCruiseAltitudesForWaypoint(nextGridPoint.wp);
        for (Double altitude : cruiseAltitudes) {
            if (nextGridPoint.isAltitudePermitted(altitude) && !oT.eq(altitude, cruiseAltitude)) {
                ClimbDescentTask task = new ClimbDescentTask(cruiseAltitude, altitude);
                ClimbDescentResult rez = lruClimbDescent.get(task);
                iRet = Math.max(rez.distance, iRet);
            }
        }
        return iRet;
    }

    /**
     * Both points must be Airport instances as well as equal, so non-Airport waypoints never
     * match.
     */
    private boolean isStartAirport(ICoordinates waypoint) {
        return getStart().wp instanceof Airport && waypoint instanceof Airport && getStart().wp.equals(waypoint);
    }

    private boolean isGoalAirport(ICoordinates s) {

        return getGoal().wp instanceof Airport && s instanceof Airport && getGoal().wp.equals(s);
    }

    private boolean isGoal(ICoordinates s) {
        return getGoal().wp.equals(s);
    }

    /**
     * Picks the clipped piece that is really inside the permitted space, or else the first piece
     * lying wholly on its perimeter.
     */
    private Polygon clipToPermitted(Polygon cylinder) {
        List<Polygon> clippedCircles = cylinder.clipCoordinates(PERMITTED_SPACE);
        // Prefer a clipped part having a point inside the permitted space
        for (Polygon circle : clippedCircles) {
            for (Point point : circle.getPoints())
                if (PERMITTED_SPACE.isInside(point))
                    return circle;
        }
        // Otherwise, return the first clipped part lying entirely on the perimeter of the permitted space
        for (Polygon circle : clippedCircles) {
            boolean bAllPointsOnPerimeter = true;
            for (Point point : circle.getPoints())
                if (!PERMITTED_SPACE.isPointOnPerimeter(point)) {
                    bAllPointsOnPerimeter = false;
                    break;
                }

            if (bAllPointsOnPerimeter)
                return circle;
        }


        // null is returned when no piece qualifies. Every caller checks for it before use.
        oT.Logging.log(Log.ERROR, "Path finding: Clip to permitted returned null.");
        return null;
    }

    /**
     * AIP airfields, navaids and reporting points inside the shape, with the user's AIP filters
     * applied.
     */
    private List<GridPoint<? extends ICoordinates>> neighboringWaypoints(Polygon neighboringSpace) {
        if (neighboringSpace != null) {

            List<? extends PointDataType> waypoints = Data.aip.getAllWaypointsByPolygon(context,
                    neighboringSpace,
                    aipFilters.airfieldsFilter,
                    aipFilters.navaidsFilter,
                    aipFilters.reportingPointsFilter);

            List<GridPoint<? extends ICoordinates>> grid = new ArrayList<>(waypoints.size());
            for (PointDataType waypoint : waypoints)
                if (!isGoal(waypoint)) {
                    // Non-airports pass; airports must not be heliports and must have a pseudo
                    // ICAO. The goal and reporting points associated with either area are left out
                    // here, because they are added through other paths.
                    if (!(waypoint instanceof Airport) || !((Airport) waypoint).type.isHeliport() && ((Airport) waypoint).hasPseudoICAO())
                        if (!APPROACH.isAssociatedReportingPoint(waypoint)
                                && !DEPARTURE.isAssociatedReportingPoint(waypoint))
                            grid.add(new GridPoint<>(waypoint, true, null));
                }

            return grid;
        }
        return new ArrayList<>(0);
    }

    /**
     * Turns corners of buffered blocked airspaces into candidate waypoints. Each new corner gets
     * the sectors that the airspace blocks from it, and runs only when some airspace classes are
     * blocked.
     */
    private Collection<GridPoint<UserWaypoint>> neighboringAirspaceCorners(Polygon neighboringSpace) {
        List<GridPoint<UserWaypoint>> grid = new ArrayList<>();
        if (neighboringSpace != null && !blockedAirspaces.isEmpty()) {

            List<Airspace> airspaces = Data.aip.getAirspacesByBoundingBox(context, neighboringSpace.getBoundingBox(), aipFilters.airspacesFilter);

            for (Airspace airspace : airspaces) {
                if (shouldAbort())
                    continue;

                // Airspaces whose class is not in blockedAirspaces yield no corners.
                if (!blockedAirspaces.contains(airspace.Class))
                    continue;

                //Airspaces reaching only up to the take-off / landing safety buffer above ground are ignored
                if (airspace.Top.reference == PolygonDataType.HeightLimitReference.GND) {
                    if (oT.eqst(airspace.Top.getValueAsMeter(), TAKE_OFF_LANDING_SAFETY_BUFFER))
                        continue;
                }

                // lower is the avoidance version, which defines what blocks. higher is the
                // navigation version, whose corners become waypoints.
                Cylinder[] lower = lruBlockedCylinders.get(CylinderKey.forAirspaceAvoidance(airspace));
                Cylinder[] higher = lruBlockedCylinders.get(CylinderKey.forAirspaceNavigation(airspace));


                // The permitted altitude of each corner is the band between that cylinder's bottom
                // and top.
                for (Cylinder cylinder : higher) {
                    Polygon shape = cylinder.getShape();
                    for (int iCorner = 0; iCorner < shape.getPointCount(); iCorner++) {
                        ICoordinates corner = ICoordinates.castPoint(shape.getPoint(iCorner));
                        if (neighboringSpace.isInside(corner.point())) {

                            GridPoint<UserWaypoint> point = new GridPoint<>(
                                    new UserWaypoint(
                                            corner,
                                            AirspaceTools.AirspaceClass2String(context, airspace.Class) + " " + airspace.Name,
                                            UserWaypoint.eIconType.WP),
                                    true,
                                    new GridPoint.PermittedAltitude(cylinder.getBottom(), cylinder.getTop())
                            );

                            grid.add(point);

                            // Sectors are computed once per corner waypoint; an existing entry,
                            // for example from a neighbouring airspace, is kept.
                            if (!blockedSectorsForWp.containsKey(point.wp)) {

                                // Corners inside a permitted offset area take the sectors of the
                                // nearest avoidance corner; others take the sectors of every
                                // avoidance cylinder seen from the corner.
                                if (
                                        (APPROACH.permittedWithinAirspaceOffset != null && APPROACH.permittedWithinAirspaceOffset.isPointInsideOrOnPerimeter(corner.point()))
                                                || (DEPARTURE.permittedWithinAirspaceOffset != null && DEPARTURE.permittedWithinAirspaceOffset.isPointInsideOrOnPerimeter(corner.point()))
                                ) {

                                    //Block the sector of the closest avoidance corner within the tolerance
                                    double cornerTolerance = Math.max(
                                            HORIZONTAL_TOLERANCE,
                                            getLateralOffsetForAirspaceNavigation(airspace.Polygon) - LATERAL_SAFETY_BUFFER);

                                    // Only avoidance corners within the larger of
                                    // HORIZONTAL_TOLERANCE and the extra navigation offset beyond
                                    // LATERAL_SAFETY_BUFFER qualify; the nearest one wins.
                                    Point closest = null;
                                    Cylinder closestCylinder = null;
                                    double closestDistance = Double.MAX_VALUE;
                                    for (Cylinder c1 : lower) {
                                        Point limit = c1.getShape().getClosestCorner(corner.point());
                                        if (limit != null) {
                                            double distance = limit.getDistance(corner.point());
                                            if (oT.eqst(distance, cornerTolerance) && oT.st(distance, closestDistance)) {
                                                closest = limit;
                                                closestDistance = distance;
                                                closestCylinder = c1;
                                            }
                                        }
                                    }

                                    // With no corner in tolerance, an empty sector list is stored,
                                    // so the corner still counts as processed.
                                    if (closest != null) {
                                        Polygon cornerShape = closestCylinder.getShape() instanceof MultiPolygon ? ((MultiPolygon) closestCylinder.getShape()).getShapeForCorner(closest) : closestCylinder.getShape();
                                        int cornerIndex = cornerShape.getPointIndex(closest);
                                        blockedSectorsForWp.put(point.wp, new BlockedSectors(BlockedSectors.getBlockedSectorItems(cornerShape, cornerIndex, closestCylinder.getBottom(), closestCylinder.getTop())));
                                    } else
                                        blockedSectorsForWp.put(point.wp, new BlockedSectors(Collections.emptyList()));

                                }else {

                                    // Sector items from every avoidance cylinder as seen from the
                                    // corner, with distance 0.
                                    List<BlockedSectors.Item> sectors = new ArrayList<>();
                                    for (Cylinder c1 : lower)
                                        sectors.addAll(BlockedSectors.getBlockedSectorItems(c1, corner, 0d));
                                    blockedSectorsForWp.put(point.wp, new BlockedSectors(sectors));
                                }
                            }


                        }
                    }
                }
            }
        }

        return grid;
    }

    /**
     * Offers vertices of navigation terrain contours as waypoints at the altitude that clears that
     * terrain level. Each one records the sectors the contour blocks at that vertex.
     */
    private Collection<GridPoint<UserWaypoint>> neighboringTerrain(NavigationPoint<?> currentNavPoint, Polygon neighboringSpace) {
        List<GridPoint<UserWaypoint>> aRet = new ArrayList<>();
        if (neighboringSpace != null) {

            // getTerrain limits Navigation requests to levels whose waypoint altitude is a cruise
            // altitude.
            Map<Double, List<MultiPolygon>> terrainAltitudePolygons = getTerrain(context, neighboringSpace.getBoundingBox(), 0, Double.MAX_VALUE, TerrainType.Navigation);

            for (Map.Entry<Double, List<MultiPolygon>> group : terrainAltitudePolygons.entrySet()) {
                // Example with terrain buffer 300 and interval 50: level 700 gives waypoint
                // altitude 1000, and with buffer 320 the sum 1020 rounds down to 1000 as well.
                double terrainAltitude = getTerrainWaypointAltitude(group.getKey());

                double delta = Math.abs(terrainAltitude - currentNavPoint.altitude());

                //From terrain waypoints, only stay at the same altitude; otherwise skip terrain waypoints below the current altitude
                if (currentNavPoint.wp instanceof TerrainWaypoint) {
                    // From a terrain waypoint, only levels at exactly its altitude are used; from
                    // other points, levels below the current altitude are skipped.
                    if (!oT.eq(delta, 0))
                        continue;
                } else if (oT.st(terrainAltitude, currentNavPoint.altitude()))
                    continue;


                // Ground needed to change to the level's altitude. Vertices closer than this are
                // skipped below.
                double climbDescentDistance = 0;
                if (!oT.eq(delta, 0)) {
                    ClimbDescentResult temp = lruClimbDescent.get(new ClimbDescentTask(
                            currentNavPoint.altitude(),
                            terrainAltitude));
                    climbDescentDistance = temp.distance;
                }

                for (MultiPolygon terrainPolygon : group.getValue()) {
                    List<Point> points = terrainPolygon.getPoints();
                    // The last point of each polygon's point list is not used.
                    for (int iPoint = 0; iPoint < points.size() - 1; iPoint++) {
                        Coordinates coordinates = (Coordinates) points.get(iPoint);
                        if (!oT.eq(delta, 0) && oT.gt(climbDescentDistance, 0))
                            //Terrain points closer than the climb or descent to their altitude cannot be reached
                            if (oT.gt(climbDescentDistance, oT.Geo.getDistance(currentNavPoint, coordinates)))
                                continue;
                        if (neighboringSpace.isInside(coordinates)) {
                            // A vertex is offered only when the straight line to it does not cross
                            // its own contour.
                            if (!terrainPolygon.doesLineIntersect(currentNavPoint, coordinates)) {
                                GridPoint<UserWaypoint> terrainPoint = new GridPoint<>(
                                        new TerrainWaypoint(coordinates, "Terrain " + oT.Conversion.format(context, terrainAltitude, "m", unitPrefs.getUnitHeightAndAltitude(), 0)), false,
                                        new GridPoint.PermittedAltitude(terrainAltitude));
                                aRet.add(terrainPoint);

                                // Sectors are stored once per terrain waypoint, from the contour
                                // at this vertex, with no altitude limits.
                                if (!blockedSectorsForWp.containsKey(terrainPoint.wp))
                                    blockedSectorsForWp.put(terrainPoint.wp, new BlockedSectors(BlockedSectors.getBlockedSectorItems(terrainPolygon, iPoint, null, null)));
                            }
                        }
                    }
                }
            }
        }

        oT.Logging.log(Log.VERBOSE, "Terrain Nav-Point count: " + aRet.size());

        return aRet;
    }

    private Collection<GridPoint<MaxIntervalWaypoint>> neighboringMaxIntervalWaypoints(List<GridPoint<?>> lGrid, NavigationPoint<?> currentNavPoint) {
        //Sectors of half the angle resolution around the current point; sectors without any waypoint get a waypoint at MAX_LEG_LENGTH
        double sectorAngle = 360.0 / (int) Math.round(2 * 360 / ANGLE_RESOLUTION);

        List<BlockedSectors.Item> aBlockedDegrees = new ArrayList<>((int) Math.round(360.0 / sectorAngle));

        // ANGLE_RESOLUTION 25 gives round(720 / 25) = 29, so sectorAngle is about 12.41 degrees.
        // With integer steps of 12, the loop makes 30 slightly overlapping sectors from 0 to 360,
        // each reaching 0.75 * MAX_LEG_LENGTH.
        for (int i = 0; i < 360; i += (int) Math.round(sectorAngle))
            aBlockedDegrees.add(new BlockedSectors.Item(0.75 * MAX_LEG_LENGTH, oT.Geometry.limit(i, 0, 360), oT.Geometry.limit(i + sectorAngle, 0.0, 360.0), null, null));

        BlockedSectors blockedDegrees = new BlockedSectors(aBlockedDegrees);

        // User waypoints, which include airspace corners and terrain points, do not fill a sector;
        // only AIP-type candidates do.
        for (GridPoint<?> gridPoint : lGrid) {

            if (gridPoint.wp instanceof UserWaypoint)
                continue;

            BlockedSectors.Item blockingZone = blockedDegrees.getBlockingSector(
                    oT.Geo.getBearing(currentNavPoint.wp, gridPoint.wp),
                    oT.Geo.getDistance(currentNavPoint.wp, gridPoint.wp), 0);
            if (blockingZone != null) {
                blockedDegrees.removeSector(blockingZone);

                // When every sector holds a candidate, no extra waypoints are needed.
                if (!blockedDegrees.hasBlockedSectors())
                    return Collections.emptyList();
            }
        }

        List<GridPoint<MaxIntervalWaypoint>> gridPoints = new ArrayList<>();
        // Each empty sector gets a waypoint at MAX_LEG_LENGTH on its middle bearing, for example
        // 354 degrees for the 348 to 360 sector. Points outside PERMITTED_SPACE are dropped.
        for (BlockedSectors.Item blockingZone : blockedDegrees.getSectors()) {
            Coordinates candidate = oT.Geo.getDestination(
                    currentNavPoint,
                    (blockingZone.leftBearing + blockingZone.rightBearing) / 2,
                    MAX_LEG_LENGTH);

            if (!PERMITTED_SPACE.isInside(candidate))
                continue;

            gridPoints.add(new GridPoint<>(new MaxIntervalWaypoint(candidate), true, null));
        }

        return gridPoints;
    }

    /**
     * Reporting points of both areas are always offered. Navigation points are withheld next to
     * the matching climb/descent waypoint. A null search shape yields nothing.
     */
    private Collection<GridPoint<?>> neighboringStartGoal(NavigationPoint<?> current, Polygon neighboringSpace) {
        Stream<GridPoint<?>> streamRet = Stream.concat(DEPARTURE.reportingPoints.stream(), APPROACH.reportingPoints.stream());

        if (!StartGoalCDWaypoint.isCDWaypointNearStart(current.wp))
            streamRet = Stream.concat(streamRet, DEPARTURE.navPoints.stream());

        if (!StartGoalCDWaypoint.isCDWaypointNearGoal(current.wp))
            streamRet = Stream.concat(streamRet, APPROACH.navPoints.stream());

        return streamRet.filter(
                gridPoint -> neighboringSpace != null && neighboringSpace.isInside(gridPoint.wp.point())
        )
                .collect(Collectors.toList());
    }

    /**
     * Quick rejection before full expansion. It returns false only when the straight line crosses
     * an airspace reaching from near the ground above the reachable altitude, or terrain whose
     * cylinder reaches that altitude. It also returns false when the corridor cannot be clipped to
     * the permitted space.
     */
    private boolean isAnyPathClear(NavigationPoint<?> start, ICoordinates wp) {
        Way way = new Way(start, wp);

        Polygon permitted = clipToPermitted(Polygon.aroundWay(way, OBSTACLE_SEARCH_WIDTH));

        if (permitted != null) {
            TerrainModel terrainModel = TerrainModel.getInstance(context);

            // A null result means the maximum cruise altitude is reachable within the leg, so it
            // is used directly.
            Double climbAltitude = getReachableAltitude(start.altitude(), oT.Geo.getDistance(start, wp), MAX_CRUISE_ALTITUDE);

            if (climbAltitude == null)
                climbAltitude = MAX_CRUISE_ALTITUDE;

            //Airspaces avoidance

            if (!blockedAirspaces.isEmpty()) {
                List<Airspace> airspaces = Data.aip.getAirspacesByBoundingBox(context, permitted.getBoundingBox(), aipFilters.airspacesFilter);
                for (Airspace airspace : airspaces) {
                    // Airspaces of unblocked classes, and those with a ground-referenced bottom or
                    // top above zero, are not considered here.
                    if (!blockedAirspaces.contains(airspace.Class)
                            || (airspace.Bottom.reference == PolygonDataType.HeightLimitReference.GND && airspace.Bottom.value > 0)
                            || (airspace.Top.reference == PolygonDataType.HeightLimitReference.GND && airspace.Top.value > 0))
                        continue;

                    //Only airspaces starting near the ground and reaching above the reachable altitude block every path

                    if (oT.st(
                            terrainModel.getAltitudeByHeightLimit(context, airspace.Bottom, airspace.Polygon, false),
                            TAKE_OFF_LANDING_SAFETY_BUFFER) &&
                            oT.gt(
                                    terrainModel.getAltitudeByHeightLimit(context, airspace.Top, airspace.Polygon, true) + VERTICAL_SAFETY_BUFFER,
                                    climbAltitude)) {

                        // Only the straight line is tested against each avoidance cylinder's
                        // shape; altitudes are not compared at this point.
                        Cylinder[] cylinders = lruBlockedCylinders.get(CylinderKey.forAirspaceAvoidance(airspace));
                        for (Cylinder cylinder : cylinders)
                            if (cylinder.getShape().doesLineIntersect(start.point(), wp.point()))
                                return false;
                    }
                }
            }

            //Terrain avoidance
            if (TERRAIN_SAFETY_BUFFER > 0) {
                // Terrain levels relevant at the reachable altitude, searched in a narrow box
                // around the leg.
                double[] altitudes = getBlockingTerrainAltitudes(climbAltitude, start, wp);
                Map<Double, List<MultiPolygon>> terrainPolygons = getTerrain(context, (Polygon.aroundWay(way, HORIZONTAL_TOLERANCE)).getBoundingBox(), altitudes[0], altitudes[altitudes.length - 1], TerrainType.Avoidance);
                for (Map.Entry<Double, List<MultiPolygon>> data : terrainPolygons.entrySet()) {
                    for (MultiPolygon clip : data.getValue()) {
                        Cylinder[] cylinders = lruBlockedCylinders.get(CylinderKey.forTerrain(clip, data.getKey()));
                        for (Cylinder cylinder : cylinders) {
                            if (oT.eqgt(cylinder.getTop(), climbAltitude) && cylinder.getShape().doesLineIntersect(start.point(), wp.point()))
                                return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True as soon as one permitted altitude at the grid point (its strict one, or the matching
     * cruise list) could improve on an existing node.
     */
    private boolean isAnyPathViable(Node<NavigationPoint<?>> currentNode, GridPoint<?> neighboringGridPoint) {
        Double strictAltitude = neighboringGridPoint.getStrictAltitudeRequirement();
        List<Double> cruiseAltitudes = strictAltitude != null
                ? Collections.singletonList(strictAltitude)
                : getCruiseAltitudesForWaypoint(neighboringGridPoint.wp);

        for (double cruiseAltitude : cruiseAltitudes) {
            if (!neighboringGridPoint.isAltitudePermitted(cruiseAltitude))
                continue;
            if (isPathViable(currentNode, new NavigationPoint<>(NavigationPoint.eType.Waypoint, neighboringGridPoint.wp, cruiseAltitude)))
                return true;
        }

        return false;
    }

    /**
     * Compares the cost so far plus the optimistic estimate from getMinimumCost with the existing
     * node's cost. Only a strictly lower total counts; a tie is not viable.
     */
    private boolean isPathViable(Node<NavigationPoint<?>> currentNode, NavigationPoint<?> targetNode) {
        //A path is viable if the target has not been reached yet or could be reached more cheaply through the current node
        oT.assertion(targetNode.type == NavigationPoint.eType.Waypoint);

        Node<NavigationPoint<?>> closedSetNode = getExistingNode(targetNode);

        return closedSetNode == null
                || currentNode.g +
                getMinimumCost(currentNode.data, targetNode)
                < closedSetNode.g;
    }

    private boolean isPathViableAndClear(Node<NavigationPoint<?>> currentNode, NavigationPoint<?> undertestPoint) {
        return isPathViable(currentNode, undertestPoint) && isPathClear(currentNode.data, undertestPoint);
    }

    /**
     * findClosest is false, so the first obstacle ends the check.
     */
    private boolean isPathClear(NavigationPoint<?> navPoint1, NavigationPoint<?> navPoint2) {
        return findObstacle(navPoint1, navPoint2, false) == null;
    }

    /**
     * Returns null when the leg from start to non1 is clear. It returns UndefinedObstacle when the
     * leg is blocked without a usable distance, and an ObstacleAhead with distance and limits when
     * a level segment is searched with findClosest.
     */
    private ObstacleAhead findObstacle(NavigationPoint<?> start, NavigationPoint<?> non1, boolean findClosest) {

        //Points below the minimum cruise altitude are only permitted within the departure or approach areas
        if ((oT.st(start.altitude(), MIN_CRUISE_ALTITUDE) && !DEPARTURE.area.isInside(start) && !APPROACH.area.isInside(start)) ||
                (oT.st(non1.altitude(), MIN_CRUISE_ALTITUDE) && !DEPARTURE.area.isInside(non1) && !APPROACH.area.isInside(non1)))
            return ObstacleAhead.UndefinedObstacle;

        //Check the sectors already known to be blocked at either end
        BlockedSectors blockedSectorsAtStart = blockedSectorsForWp.get(start.wp);
        // Known blocked sectors at either end can reject the leg without any geometry.
        BlockedSectors blockedSectorsAtNon1 = blockedSectorsForWp.get(non1.wp);
        if (blockedSectorsAtStart != null || blockedSectorsAtNon1 != null) {
            boolean sameAltitude = oT.eq(start.altitude(), non1.altitude());
            double distanceStartEnd = oT.Geo.getDistance(start, non1);
            double courseStartToEnd = oT.Geo.getBearing(start, non1);
            double courseFromEndToStart = oT.Geo.getBearing(non1, start);

            // A level leg is blocked when its course lies in a sector at the start, or the reverse
            // course lies in a sector at the end, at the leg's altitude.
            if (sameAltitude) {
                if (blockedSectorsAtStart != null && blockedSectorsAtStart.isInBlockedSector(courseStartToEnd, distanceStartEnd, start.altitude())
                        || blockedSectorsAtNon1 != null && blockedSectorsAtNon1.isInBlockedSector(courseFromEndToStart, distanceStartEnd, non1.altitude()))
                    return ObstacleAhead.UndefinedObstacle;
            } else {
                // Climbs and descents compare each sector with the altitude the straight altitude
                // profile has at that sector's distance.
                boolean isClimbing = oT.gt(non1.altitude(), start.altitude());
                if (blockedSectorsAtStart != null) {
                    List<BlockedSectors.Item> aBlockedSectors = blockedSectorsAtStart.getSectorsForBearing(courseStartToEnd, distanceStartEnd);
                    BlockedSectors.Item item = aBlockedSectors.stream().filter(blockedSectors -> {
                        //Altitude along the straight climb or descent at the distance of the blocked sector
                        double distanceToBlockedSector = blockedSectors.distance;
                        // Example: from 1000 to 1500 over 10000, a sector at 4000 is passed at
                        // 1000 + 0.05 * 4000 = 1200. A sector with bottom 1100 and top 1600 blocks
                        // the climb, because its top reaches 1500 and its bottom lies under 1200.
                        double destinationAltToBlockedAltDistance = (non1.altitude() - start.altitude());
                        double gradient = destinationAltToBlockedAltDistance / distanceStartEnd;
                        double otherLocationAltitude = gradient * (distanceToBlockedSector) + start.altitude();
                        return (blockedSectors.top == null || oT.eqgt(blockedSectors.top, isClimbing ? non1.altitude() : otherLocationAltitude)) &&
                                (blockedSectors.bottom == null || oT.eqst(blockedSectors.bottom, !isClimbing ? non1.altitude() : otherLocationAltitude));
                    }).findAny().orElse(null);
                    if (item != null)
                        return ObstacleAhead.UndefinedObstacle;
                }
                if (blockedSectorsAtNon1 != null) {
                    List<BlockedSectors.Item> aBlockedSectors = blockedSectorsAtNon1.getSectorsForBearing(courseFromEndToStart, distanceStartEnd);
                    BlockedSectors.Item item = aBlockedSectors.stream().filter(blockedSectors -> {
                        //Altitude along the straight climb or descent at the distance of the blocked sector, seen from the end point
                        double distanceToBlockedSector = blockedSectors.distance;
                        double destinationAltToBlockedAltDistance = (start.altitude() - non1.altitude());
                        double gradient = destinationAltToBlockedAltDistance / distanceStartEnd;
                        double otherLocationAltitude = gradient * (distanceToBlockedSector) + non1.altitude();
                        return (blockedSectors.top == null || oT.eqgt(blockedSectors.top, !isClimbing ? non1.altitude() : otherLocationAltitude)) &&
                                (blockedSectors.bottom == null || oT.eqst(blockedSectors.bottom, isClimbing ? non1.altitude() : otherLocationAltitude));
                    }).findAny().orElse(null);
                    if (item != null)
                        return ObstacleAhead.UndefinedObstacle;
                }
            }

        }


        //Cruise legs follow the great circle in segments; climbs and descents are checked as a single way
        List<Way> ways;
        // Level legs are split into great-circle segments; a leg that changes height stays one
        // way.
        if (oT.eq(start.z, non1.z))
            ways = new GreatCircle(start, non1).getSegments();
        else
            ways = Collections.singletonList(new Way(start, non1));


        for (Way way : ways) {

            Coordinates3D p1 = new Coordinates3D(way.start, start.z);
            Coordinates3D p2 = new Coordinates3D(way.end, non1.z);

            // A segment whose corridor cannot be clipped to the permitted space is not checked.
            Polygon permitted = clipToPermitted(Polygon.aroundWay(way, OBSTACLE_SEARCH_WIDTH));

            if (permitted == null)
                continue;

            //Airspaces avoidance
            if (!blockedAirspaces.isEmpty()) {
                List<Airspace> airspaces = Data.aip.getAirspacesByBoundingBox(context, permitted.getBoundingBox(), aipFilters.airspacesFilter);
                for (Airspace airspace : airspaces) {
                    if (blockedAirspaces.contains(airspace.Class)) {
                        Cylinder[] cylinders = lruBlockedCylinders.get(CylinderKey.forAirspaceAvoidance(airspace));
                        for (Cylinder cylinder : cylinders) {
                            ObstacleAhead obstacleAhead = checkObstacle(cylinder, p1, p2, findClosest, start);
                            if (obstacleAhead != null)
                                return obstacleAhead;
                        }
                    }
                }
            }

            // Terrain is checked only when a terrain safety buffer is set.
            if (TERRAIN_SAFETY_BUFFER > 0) {
                //Terrain avoidance, level by level for climbs and descents

                double lowerAltitude = Math.min(p1.altitude(), p2.altitude());
                // Example: 1000 to 1500 with an interval of 50 gives 11 terrain levels.
                double higherAltitude = Math.max(p1.altitude(), p2.altitude());

                int terrainLevels = (int) Math.round((higherAltitude - lowerAltitude) / TERRAIN_INTERVAL) + 1;

                //Checks run from p1 to p2 unless a climb or descent without closest intersection search is checked backwards
                boolean bLevel1Checks = findClosest || terrainLevels == 1 || oT.eqst(p1.altitude(), p2.altitude());

                // Descents without a closest search are walked backwards from their low end, so
                // both they and climbs step upward. Only descents with findClosest step downward
                // from p1.
                boolean bHigherAltitudeOnlyAltitudes = terrainLevels > 1 && oT.eqst((bLevel1Checks ? p1 : p2).altitude(), (bLevel1Checks ? p2 : p1).altitude());

                // Reversing the way keeps positions along it measured from the chosen starting
                // end.
                if (!bLevel1Checks)
                    way = way.reverse();

                Coordinates3D startPoint = bLevel1Checks ? p1 : p2;
                double endCruiseAltitude = (bLevel1Checks ? p2 : p1).altitude();

                // When the lowest relevant terrain level holds no terrain in the corridor, the
                // level checks for this segment are skipped and the next segment is tested.
                if (terrainLevels > 1 && oT.gt(lowerAltitude, TERRAIN_SAFETY_BUFFER)) {
                    //Skip the level checks if there is no terrain at the lowest blocking altitude
                    double[] altitudes = getBlockingTerrainAltitudes(lowerAltitude, p1, p2);
                    if (getTerrain(context, permitted.getBoundingBox(), altitudes[0], altitudes[0], TerrainType.Avoidance).isEmpty())
                        continue;
                }

                // cumulatedDistance is the ground covered by the altitude change so far, measured
                // from the starting end.
                int iCurrentLevelCheck = 0;
                double cumulatedDistance = 0;
                while (iCurrentLevelCheck < terrainLevels) {
                    Polygon searchArea;
                    double[] altitudes;
                    Coordinates3D endPoint;

                    if (terrainLevels == 1) {
                        searchArea = Polygon.aroundWay(way, HORIZONTAL_TOLERANCE);
                        altitudes = getBlockingTerrainAltitudes(startPoint.altitude(), startPoint, p2);
                        endPoint = p2;
                    } else {
                        // Stepping ends once the end altitude is reached.
                        if (oT.eq(startPoint.altitude(), endCruiseAltitude))
                            break;

                        //Next even altitude towards the end altitude
                        double cruiseAltitude = bHigherAltitudeOnlyAltitudes
                                ? Math.min((oT.floor(startPoint.altitude() / TERRAIN_INTERVAL) + 1) * TERRAIN_INTERVAL, endCruiseAltitude)//for climbs
                                : Math.max((oT.ceil(startPoint.altitude() / TERRAIN_INTERVAL) - 1) * TERRAIN_INTERVAL, endCruiseAltitude);//for descents

                        // The climb/descent distance of this step is taken in the real flight
                        // direction: a backward walk looks up the descent from the higher level to
                        // the lower one.
                        cumulatedDistance += lruClimbDescent.get(new ClimbDescentTask(
                                bLevel1Checks ? startPoint.altitude() : cruiseAltitude,
                                bLevel1Checks ? cruiseAltitude : startPoint.altitude())
                        ).distance;

                        // Position of the next level along the way, as a fraction of its length;
                        // the subway between the two points is what gets tested.
                        ICoordinates cruiseStartPoint = way.getIntermediateCoords(cumulatedDistance / way.getLength());

                        endPoint = new Coordinates3D(cruiseStartPoint, cruiseAltitude);
                        Way subway = way.subway(startPoint, endPoint);

                        searchArea = Polygon.aroundWay(subway, HORIZONTAL_TOLERANCE);

                        // The lower of the two step altitudes decides which terrain levels can
                        // block this step.
                        altitudes = getBlockingTerrainAltitudes(Math.min(startPoint.altitude(), endPoint.altitude()), startPoint, endPoint);
                    }


                    Map<Double, List<MultiPolygon>> terrainPolygons = getTerrain(context, searchArea.getBoundingBox(), altitudes[0], altitudes[altitudes.length - 1], TerrainType.Avoidance);
                    for (Map.Entry<Double, List<MultiPolygon>> data : terrainPolygons.entrySet()) {
                        for (MultiPolygon clip : data.getValue()) {
                            Cylinder[] cylinders = lruBlockedCylinders.get(CylinderKey.forTerrain(clip, data.getKey()));
                            for (Cylinder cylinder : cylinders) {
                                ObstacleAhead obstacleAhead = checkObstacle(
                                        cylinder,
                                        startPoint,
                                        endPoint,
                                        findClosest,
                                        start);
                                if (obstacleAhead != null)
                                    return obstacleAhead;
                            }
                        }
                    }

                    // The next step starts where this one ended.
                    startPoint = endPoint;
                    iCurrentLevelCheck++;
                }
            }
        }
        return null;
    }

    /**
     * Tests one cylinder against a 3D segment. For level segments it also stores the sectors that
     * the cylinder blocks at the leg's starting waypoint, so later legs in those directions are
     * rejected early.
     */
    private ObstacleAhead checkObstacle(Cylinder cylinder, Coordinates3D start, Coordinates3D end, boolean findClosest, NavigationPoint<?> blockingPoint) {
        boolean bIntersect = cylinder.doesLineIntersect(start, end);
        if (!bIntersect)
            return null;

        if (oT.eq(start.z, end.z)) {
            //Remember the blocked sector at the blocking waypoint
            List<BlockedSectors.Item> sectors = BlockedSectors.getBlockedSectorItems(cylinder, blockingPoint.wp, null);
            // computeIfAbsent creates the entry once, and further sectors are added to it.
            blockedSectorsForWp.computeIfAbsent(blockingPoint.wp, blockedSectors -> new BlockedSectors()).addSectors(sectors);

            if (findClosest) {
                HashSet<Point> intersections = cylinder.getShape().getIntersectionsWithLine(start, end);
                // The nearest intersection other than the segment's start gives the distance. If
                // all intersections equal the start, the distance stays Double.MAX_VALUE.
                if (intersections != null) {
                    double shortestDistance = Double.MAX_VALUE;
                    for (Point intersection : intersections) {
                        if (intersection.equals(start))
                            continue;
                        double distance = oT.Geo.getDistance(start, new Coordinates(intersection));
                        shortestDistance = Math.min(shortestDistance, distance);
                    }
                    ObstacleAhead rez = new ObstacleAhead(shortestDistance, cylinder.getBottom(), cylinder.getTop());
                    return rez;
                }
            }
        }
        // A non-level intersection, or a level one without a closest search or without
        // intersection points, reports no distance.
        return ObstacleAhead.UndefinedObstacle;
    }

    /**
     * Without a minimum leg length, the width is the larger of HORIZONTAL_TOLERANCE and
     * LATERAL_SAFETY_BUFFER.
     */
    private double getObstacleSearchWidth() {
        if (MIN_LEG_LENGTH <= 0)
            return Math.max(HORIZONTAL_TOLERANCE, LATERAL_SAFETY_BUFFER);

        double maxDeviationAngle = oT.Geometry.deg2rad(90);
        double angleInRadian = oT.Geometry.deg2rad(8);
        // The result grows linearly with MIN_LEG_LENGTH. For 10000 the formula gives about 15094 /
        // 1.9805, or roughly 7621, which is used when it exceeds LATERAL_SAFETY_BUFFER.
        return Math.max(
                LATERAL_SAFETY_BUFFER,
                -(
                        MIN_LEG_LENGTH * (
                                Math.sqrt(-1 * (Math.cos(maxDeviationAngle) - 1) * (Math.cos(angleInRadian) + 1)) + Math.cos(maxDeviationAngle / 2) * 2 * Math.sin(angleInRadian / 2)
                        )
                ) / (2 * (Math.cos(maxDeviationAngle) - Math.cos(angleInRadian)))
        );
    }

    /**
     * Lateral offset for navigation cylinders, from the shape's size, the lateral buffer and
     * MIN_LEG_LENGTH. A non-positive buffer is returned unchanged.
     */
    private double getLateralOffsetForAirspaceNavigation(Polygon safetyZone) {
        if (LATERAL_SAFETY_BUFFER <= 0)
            return LATERAL_SAFETY_BUFFER;

        double safetyZoneRedius = safetyZone.getBoundingBox().getDiameter() / 2 / Math.sqrt(2);
        double maxOffset = Math.sqrt(2) * (LATERAL_SAFETY_BUFFER + safetyZoneRedius);

        double angleInRadian = oT.Geometry.deg2rad(8);

        // With MIN_LEG_LENGTH 0 this reduces to (radius + buffer) / cos(4 degrees). Example with
        // buffer 1000, radius 5000 and MIN_LEG_LENGTH 10000: b is about 8093.5 and maxOffset about
        // 8485.3.
        double b = 1 / (Math.cos(angleInRadian / 2) * 2 * Math.sqrt(1 / (
                Math.pow(MIN_LEG_LENGTH, 2) +
                        4 * Math.sin(angleInRadian / 2) * MIN_LEG_LENGTH * safetyZoneRedius +
                        4 * Math.sin(angleInRadian / 2) * MIN_LEG_LENGTH * LATERAL_SAFETY_BUFFER +
                        4 * Math.pow(safetyZoneRedius, 2) +
                        8 * safetyZoneRedius * LATERAL_SAFETY_BUFFER +
                        4 * Math.pow(LATERAL_SAFETY_BUFFER, 2)
        )));

        // In that example b stays below maxOffset, so the result is min(2000, 3093.5) = 2000. With
        // MIN_LEG_LENGTH 0 it would be min(2000, 1014.7) = 1014.7.
        if (oT.eqst(maxOffset, b))
            return maxOffset - safetyZoneRedius;
        else
            return Math.min(2 * LATERAL_SAFETY_BUFFER, b - safetyZoneRedius);
    }

    /**
     * Maps each terrain level in [minAltitude, maxAltitude] to its polygons in the box. The map is
     * empty when no terrain safety buffer is set. Equal bounds fetch a single level, which
     * findObstacle uses as a presence test.
     */
    private HashMap<Double, List<MultiPolygon>> getTerrain(Context context, BoundingBox boundingBox, double minAltitude, double maxAltitude, TerrainType cacheType) {
        HashMap<Double, List<MultiPolygon>> aRet = new HashMap<>();

        if (TERRAIN_SAFETY_BUFFER > 0) {
            TerrainModel terrainModel = TerrainModel.getInstance(context);
            for (Double altitude : terrainAltitudes) {
                // Navigation requests keep only levels whose waypoint altitude is a cruise
                // altitude, and use the simplification tolerance.
                if (oT.st(altitude, minAltitude) || oT.gt(altitude, maxAltitude) || (cacheType == TerrainType.Navigation && !isCruiseAltitude(getTerrainWaypointAltitude(altitude))))
                    continue;
                aRet.put(altitude, terrainModel.getTerrainPolygons(context, boundingBox, altitude, TERRAIN_NAVIGATION_OFFSET, cacheType == TerrainType.Navigation ? TERRAIN_NAVIGATION_RAMER_TOLERANCE : 0.0));
            }
        }
        return aRet;
    }

    /**
     * Always strictly above: 1000 gives 1050, and so does 1020, with an interval of 50.
     */
    double getNextHigherEvenAltitude(double altitude) {
        return (oT.floor(altitude / TERRAIN_INTERVAL) + 1) * TERRAIN_INTERVAL;
    }

    /**
     * With an interval of 50, 1020 gives 1000 and 1000 stays 1000.
     */
    double getEvenAltitudeBelow(double altitude) {
        return oT.floor(altitude / TERRAIN_INTERVAL) * TERRAIN_INTERVAL;
    }

    /**
     * Example: level 700 with buffer 300 gives 1000.
     */
    private double getTerrainWaypointAltitude(double altitude) {
        return oT.floor((altitude + TERRAIN_SAFETY_BUFFER) / TERRAIN_INTERVAL) * TERRAIN_INTERVAL;
    }

    /**
     * The top of full-buffer terrain cylinders. Level 700 with buffer 300 gives 1050, which lies
     * strictly above the level plus the buffer.
     */
    double getAllowedAltAboveTerrain(double altitudeInM) {
        return getNextHigherEvenAltitude(altitudeInM + TERRAIN_SAFETY_BUFFER);
    }

    /**
     * The top of reduced-buffer terrain cylinders. With the metric buffer of 250, level 700 gives
     * 1000.
     */
    double getAllowedAltAboveAirport(double altitudeInM) {
        return getNextHigherEvenAltitude(altitudeInM + TAKE_OFF_LANDING_SAFETY_BUFFER);
    }

    /**
     * A copy of the start state moved to the given altitude, carrying the fuel that lruFuellLeft
     * gives for it.
     */
    private AircraftState getAircraftSateForAltitude(double altitudeInMeter) {
        AircraftState rez = new AircraftState(stateStart);
        rez.altitude = altitudeInMeter;
        rez.mFuelOnBoard = lruFuellLeft.get(new EqDouble(altitudeInMeter));
        return rez;
    }

    /**
     * Returns null when the change to altitudeGoal fits within distance. Otherwise it simulates
     * over the distance and returns the altitude reached.
     */
    private Double getReachableAltitude(double altitude, double distance, double altitudeGoal) {
        ClimbDescentTask distanceToMax = new ClimbDescentTask(altitude, altitudeGoal);
        ClimbDescentResult rez = lruClimbDescent.get(distanceToMax);
        if (!oT.eqst(rez.distance, distance))
            return aircraftModel.getSimulationEngine().
                    smartAltitude(getAircraftSateForAltitude(altitude),
                            altitudeGoal,
                            distance,
                            null,
                            null,
                            null)
                    .altitude;
        return null;
    }

    /**
     * Builds the climb penalty from one simulated climb through the cruise interval just below
     * CRUISE_ALTITUDE, together with the model's cruise speed and descent rate.
     * climbState.tElapsed must be nonzero.
     */
    private double getClimbPenaltyFactor() {
        //Penalty factor derived from a climb through one cruise altitude interval below the cruise altitude
        double altitudePenalty = ALTITUDE_PENALTY;
        double interval = CRUISE_ALTITUDES_INTERVAL;
        double upperAltitude = CRUISE_ALTITUDE;
        double lowerAltitude = upperAltitude - interval;
        double cruiseSpeed = aircraftModel.getCruiseSpeed();
        double descentRate = aircraftModel.getDescentRate();
        double descentCruiseSpeed = aircraftModel.getCruiseSpeed();
        SimulationEngine.SimState climbState = aircraftModel.getSimulationEngine()
                .deltaClimb(getAircraftSateForAltitude(lowerAltitude), upperAltitude, null, null, null);
        double climbGroundSpeed = climbState.distance / climbState.tElapsed;
        double negativeClimbRate = -1.0 * interval / climbState.tElapsed;
        double intervalPenalty = altitudePenalty * interval;
        double doublePenalty = altitudePenalty * 2.0;
        double lowerAltitudeTerm = lowerAltitude * doublePenalty;
        double upperAltitudeTerm = upperAltitude * doublePenalty;
        // lowerAltitudeTerm minus upperAltitudeTerm equals -doublePenalty * interval, so
        // CRUISE_ALTITUDE enters only through the simulated climb. With imperial units
        // intervalPenalty is 0.03, and the denominator's last factor becomes -2.03.
        return -(climbGroundSpeed * 2.0 * descentRate - descentCruiseSpeed * intervalPenalty * negativeClimbRate
                - lowerAltitudeTerm * climbGroundSpeed * descentRate + upperAltitudeTerm * climbGroundSpeed * descentRate
                + doublePenalty * interval * 1.0 * cruiseSpeed * descentRate)
                / (climbGroundSpeed * descentRate * (intervalPenalty + lowerAltitudeTerm - upperAltitudeTerm - 2.0));
    }

    /**
     * When a listener is passed to the constructor, it is registered with the mesh before any
     * other setup.
     */
    public interface Listener extends NavigationMesh.Listener<NavigationPoint<?>> {

    }

    /**
     * Airspaces and Terrain switch on corner and terrain candidates. TerrainFullDistance makes the
     * terrain search use the full leg length.
     */
    public enum WaypointType {
        Airspaces,
        Terrain,
        TerrainFullDistance
    }

    /**
     * Avoidance requests use tolerance 0 on every level in range. Navigation requests use
     * TERRAIN_NAVIGATION_RAMER_TOLERANCE and only levels mapping to cruise altitudes.
     */
    public enum TerrainType {
        Avoidance,
        Navigation
    }

    /**
     * Cache key for lruBlockedCylinders, equal on type, shape and both limits. The same airspace
     * yields separate entries for avoidance and navigation.
     */
    private static class CylinderKey implements SizeOf {
        public final CylinderType type;
        public final Polygon shape;
        public final PolygonDataType.HeightLimit bottom;
        public final PolygonDataType.HeightLimit top;

        private CylinderKey(CylinderType type,
                            Polygon shape,
                            PolygonDataType.HeightLimit bottom,
                            PolygonDataType.HeightLimit top) {
            this.type = type;
            this.shape = shape;
            this.bottom = bottom;
            this.top = top;
        }

        public static CylinderKey forAirspaceAvoidance(Airspace airspace) {
            return new CylinderKey(CylinderType.AirspaceAvoidance,
                    airspace.Polygon,
                    airspace.Bottom,
                    airspace.Top);
        }

        public static CylinderKey forAirspaceNavigation(Airspace airspace) {
            return new CylinderKey(CylinderType.AirspaceNavigation,
                    airspace.Polygon,
                    airspace.Bottom,
                    airspace.Top);
        }

        /**
         * The level is stored as whole feet above MSL, so the cylinder built from it reads back
         * the rounded value in metres.
         */
        public static CylinderKey forTerrain(MultiPolygon terrainPolygon, double altitude) {
            return new CylinderKey(CylinderType.Terrain,
                    terrainPolygon,
                    null,
                    new PolygonDataType.HeightLimit(
                            (int) Math.round(oT.Conversion.convert(altitude, "m", "ft")),
                            PolygonDataType.HeightLimitReference.MSL,
                            PolygonDataType.HeightLimitUnit.FT));

        }

        @Override
        public int sizeOf() {
            // Counts the top's size twice instead of reading the bottom, which is null for terrain
            // keys.
            return shape.sizeOf()+4+top.sizeOf()*2;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CylinderKey that = (CylinderKey) o;
            return type == that.type &&
                    Objects.equals(shape, that.shape) &&
                    Objects.equals(bottom, that.bottom) &&
                    Objects.equals(top, that.top);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, shape, bottom, top);
        }

        private enum CylinderType {
            AirspaceAvoidance, AirspaceNavigation, Terrain
        }
    }

    /**
     * Key of lruClimbDescent. equals compares both altitudes through oT.eq, and hashCode uses the
     * altitudes rounded to whole numbers.
     */
    static class ClimbDescentTask implements SizeOf {
        public final double startAltitude;
        public final double targetAltitude;

        public ClimbDescentTask(double startAltitude, double targetAltitude) {
            this.startAltitude = startAltitude;
            this.targetAltitude = targetAltitude;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof ClimbDescentTask))
                return false;

            ClimbDescentTask o = (ClimbDescentTask) obj;
            return oT.eq(o.startAltitude, startAltitude) &&
                    oT.eq(o.targetAltitude, targetAltitude);

        }

        @Override
        public int hashCode() {
            return Objects.hash(Math.round(startAltitude), Math.round(targetAltitude));
        }

        @Override
        public int sizeOf() {
            return 16;
        }
    }

    /**
     * Distance and cost of one simulated altitude change. equals compares both fields exactly.
     */
    static class ClimbDescentResult implements SizeOf {
        public final double distance;
        public final double cost;

        public ClimbDescentResult(double distance, double cost) {
            this.distance = distance;
            this.cost = cost;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof ClimbDescentResult))
                return false;

            ClimbDescentResult o = (ClimbDescentResult) obj;

            return Double.compare(o.distance, distance) == 0 &&
                    Double.compare(o.cost, cost) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(distance, cost);
        }

        @Override
        public int sizeOf() {
            return 16;
        }
    }

}

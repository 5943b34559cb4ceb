package com.caldevan.aviamap.route.verify;

import android.content.Context;
import android.util.Pair;

import clipper2.offset.JoinType;

import co.melvetro.aip.airspace.Airspace;
import co.melvetro.ot.geometry.Cylinder;
import co.melvetro.ot.geometry.Line3D;
import co.melvetro.ot.geometry.MultiCylinder;
import co.melvetro.ot.geometry.MultiPolygon;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geometry.Point3D;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.Coordinates3D;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.geospatial.Way;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.utilities.FinalGeneric;
import co.melvetro.ot.utilities.ListenerAware;
import co.melvetro.ot.utilities.PairList;
import co.melvetro.ot.utilities.SizeOf;
import co.melvetro.ot.utilities.cache.ContextAwareLru;
import co.melvetro.ot.utilities.cache.LruCache;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.acmodel.AircraftState;
import com.caldevan.aviamap.acmodel.SimulationEngine;
import com.caldevan.aviamap.map.filter.FilterAIP;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.autorouter.NavigationMap;
import com.caldevan.aviamap.route.autorouter.NavigationPoint;
import com.caldevan.aviamap.terrain.TerrainModel;
import com.caldevan.aviamap.util.Data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class RouteVerifier extends ListenerAware<RouteVerifier.Listener>
{

    private static final double                                                                  CHECK_OBSTACLE_WIDTH        = oT.Conversion.convert(5, "NM", "m");
    private static final double                                                                  CHECK_TERRAIN_SAFETY_BUFFER = oT.Conversion.convert(2000,"ft","m");

    private final Context context;
    private final Route   route;
    private final boolean applyAipFilters;
    private volatile boolean shouldAbort = false;

    private static volatile double terrainInterval = 0;

    public static synchronized void trimMemory()
    {
        // Drops the analysis and both geometry caches. These can be rebuilt, so memory can be
        // released at any time.
        RouteVerifier.Cache.clear();
        lruAirspaceCylinder.evictAll();
        lruTerrainCylinder.evictAll();
    }

    public static synchronized void updateUnits(Context context)
    {
        double value = NavigationMap.getTerrainInterval(context);
        // A changed terrain interval makes cached terrain cylinders wrong, because their ceiling
        // includes the interval. They are evicted, while airspace cylinders are kept.
        if (value != terrainInterval)
        {
            terrainInterval = value;
            lruTerrainCylinder.evictAll();
        }
    }

    /**
     applyAipFilters: whether only airspaces enabled in the AIP filter are checked
     */
    public RouteVerifier(Context context, Route route, boolean applyAipFilters)
    {
        super(true);
        this.context = context;
        this.route = route;
        this.applyAipFilters= applyAipFilters;
    }

    public Route getRoute()
    {
        return route;
    }

    public void abort()
    {
        this.shouldAbort = true;
    }

    public void start()
    {
        // The abort flag is reset on start, so an abort called before start has no effect.
        shouldAbort = false;
        // The analysis is built in the background and handed to the callback. Listeners are not
        // told when the run was aborted.
        oT.Threading.executeInThread(new BackgroundTask.For<Analysis>() //Create an analysis as the result of the background task, so we can pass it to the callback
        {
            @Override public void onTaskFinished(Analysis analysis)
            {
                //Notify the listeners unless the verification was aborted
                if (!shouldAbort) fireListeners((Listener l)-> l.finished(analysis));
            }

            @Override public Analysis doInBackground()
            {
                //Use a cached analysis if the route was not changed from last time
                fireListeners((Listener l)-> l.onStatusUpdate(context.getString(R.string.route_verify_initializing)));
                // A cached analysis is returned before the units are refreshed, so a unit change
                // alone does not invalidate it.
                Analysis cached = RouteVerifier.Cache.getCached(route);
                if (cached != null) return cached;

                //Update the units used for this verification
                updateUnits(context);
                Results RV = null;
                Analysis analysis = null;

                //Split the route by trips
                int tripStartLeg=0;
                for (int i = 1; i < route.getLegCount(); i++)
                {
                    // A trip ends at the last leg or at any stopover airport. The stopover leg
                    // both closes one trip and opens the next, so consecutive trips share that leg
                    // index. With 5 legs and a stopover at leg 2, the trips are legs 0..2 and
                    // 2..4.
                    if (i == route.getLegCount() - 1 || route.isStopOverAirport(route.getLeg(i)))
                    {
                        //Route Verify the current trip only
                        Results current = runForTrip(tripStartLeg, i);
                        if (current != null)
                        {
                            if (RV == null) RV = current;
                            else RV.join(current);
                        }
                        //Start next trip if there is one
                        tripStartLeg = i;
                    }
                }
                // An aborted run returns null and caches nothing, so a partial result never
                // reaches the cache. When every trip yields null, nothing is cached either.
                if (!shouldAbort && RV != null)
                {
                    analysis = new Analysis(context,route);
                    analysis.routeVerifierResult = RV;
                    Cache.fillCache(route, analysis);
                }
                return analysis;
            }

            private Results runForTrip(int tripStartLegIndex, int tripEndLegIndex)
            {
                fireListeners((Listener l)-> l.onStatusUpdate(context.getString(R.string.route_verify_initializing)));
                boolean supportsAltitude = route.getAircraftModel(context).supportsClimbAndDescent();

                // Create a multipolygon that contains the polygon of the route, enlarged by the obstacle check width
                MultiPolygon routePolygon = (MultiPolygon) route.toLineString().offsetCoordinates(CHECK_OBSTACLE_WIDTH, JoinType.Miter).get(0);

                //Calculate the Sections for this trip (departure and approach only where applicable, enroute always)
                TerrainAvoidanceAreas accountTerrain = new TerrainAvoidanceAreas(context, route, tripStartLegIndex, tripEndLegIndex);

                //Cut the trip into lines at the borders of the departure and approach areas
                List<Line3D> cutLines = splitRoute(accountTerrain, tripStartLegIndex, tripEndLegIndex);

                // One TerrainEncounter is created per section up front. Sections that receive no
                // encounter are removed before the results are returned.
                Results results = new Results(accountTerrain);

                List<Airspace> airspaces = Data.aip.getAirspacesByPolygon(context, routePolygon, null);
                FilterAIP filterAIP = FilterAIP.getInstance(context);

                //Iterate all airspace types, and for each one, investigate all items
                for (Airspace.AirspaceClasses classe : Airspace.AirspaceClasses.values())
                {
                    if (shouldAbort) return null;
                    fireListeners((Listener l)-> l.onStatusUpdate(context.getString(R.string.route_verify_airspaces).replace("{class}",classe.name())));
                    // crossedAirspaces is a synchronized set because this parallel stream adds to
                    // it. The second pass below reads it only after this pass has finished.
                    airspaces.parallelStream().filter((Airspace a) -> a.Class == classe && (!applyAipFilters || filterAIP.airspacesFilter.isItemEnabled(a))).forEach((Airspace airspace) ->
                    {
                        Cylinder airspaceCylinder = lruAirspaceCylinder.get(context, airspace);

                        for (Line3D line : cutLines)
                        {
                            //Find the first line crossing the airspace. Use only the shape if the aircraft does not support climb and descent
                            if (supportsAltitude? airspaceCylinder.doesLineIntersect(line.start, line.end) : airspaceCylinder.getShape().doesLineIntersect(line.start, line.end))
                            {
                                results.crossedAirspaces.add(airspace);
                                break;
                            }
                        }
                    });

                    //For the airspaces not crossed, find the shortest connection from the route
                    FinalGeneric<Pair<Airspace, Line3D>> closest = new FinalGeneric(null);
                    airspaces.parallelStream().filter((Airspace a) -> a.Class == classe && !results.crossedAirspaces.contains(a) && (!applyAipFilters || filterAIP.airspacesFilter.isItemEnabled(a))).forEach((Airspace airspace) ->
                    {
                        Cylinder airspaceCylinder = lruAirspaceCylinder.get(context, airspace);
                        for (Line3D line : cutLines)
                        {
                            //Keep the shortest line encountered for the current Airspace class
                            //Use only the shape if the aircraft does not support climb and descent
                            Line3D connection = supportsAltitude? airspaceCylinder.getShortestConnection(line) : airspaceCylinder.getShape().getShortestConnection(line);
                            synchronized (closest)
                            {
                                // The parallel stream shares one holder, so the compare and the
                                // set must happen under the same lock. Otherwise a shorter
                                // connection could be overwritten by a longer one.
                                if (closest.get()==null || connection.getLength() < closest.get().second.getLength()) closest.set(new Pair<Airspace,Line3D>(airspace,connection));
                            }
                        }
                    });
                    // Only one closest airspace is kept per class, not one per airspace.
                    if (closest.get() != null) results.closestAirspaceEncounters.add(closest.get());
                }

                // Investigate most restrictive Terrain crossings for each section
                if (supportsAltitude) //Only if AC supports ALT
                {
                    //Find the terrain encounter with the smallest height above terrain
                    fireListeners((Listener l)-> l.onStatusUpdate(context.getString(R.string.route_verify_terrain)));
                    TerrainModel terrain = TerrainModel.getInstance(context);
                    cutLines.parallelStream().forEach((Line3D line) ->
                    {
                        if (!shouldAbort)
                        {
                            //Find the section we are in
                            int iSection = -1;
                            for (int i = 0; i < accountTerrain.Sections.size(); i++)
                            {
                                Pair<SectionType, List<MultiPolygon>> section = accountTerrain.Sections.get(i);
                                if (section.second.stream().anyMatch((MultiPolygon p) -> p.doesLineIntersect(line.start, line.end)))
                                {
                                    iSection = i;
                                    break;
                                }
                            }
                            // Lines outside every section are skipped, for example those that fall
                            // entirely inside an area without terrain avoidance. The first
                            // matching section is taken, in Departure, Enroute, Approach order.
                            if (iSection < 0) return;
                            // The lower end of the line is used as the altitude for every segment.
                            // This is the worst case for a straight climb or descent, so clearance
                            // is never overestimated.
                            double firstPointAlt = Math.min(line.start.z, line.end.z);
                            Way way = new Way(ICoordinates.castPoint(line.start), ICoordinates.castPoint(line.end));
                            double aroundWidth = 500; //Width in meters of the area searched for terrain around each segment
                            // The line is cut into pieces no longer than the search width. Each
                            // piece is checked in a flat corridor of half that width on each side,
                            // so long crossings do not hide a narrow peak. With 500 m, a 2 km line
                            // gives 4 pieces, each checked 250 m either side.
                            for (Way w : way.splitForMaxLength(aroundWidth))//Perform obstacle check on segments, to make sure not to miss any point on longer crossings
                            {
                                double checkCylinderAlt = terrain.getMaximumElevation(context, Polygon.aroundWayFlat(w, aroundWidth / 2));
                                double deltaTerrain = firstPointAlt - checkCylinderAlt;
                                synchronized (results)
                                {
                                    Line3D closestEncounter = results.closestTerrain.get(iSection).encounter;
                                    // The stored encounter runs from terrain elevation up to route
                                    // altitude, so end minus start equals the deltaTerrain it was
                                    // created with. The comparison therefore compares like with
                                    // like.
                                    double closestDelta = closestEncounter==null? 0 : closestEncounter.end.z - closestEncounter.start.z;
                                    // The smallest clearance wins, including negative values,
                                    // where the route lies below terrain. Writes are serialized on
                                    // results because several lines are processed in parallel.
                                    if (closestEncounter == null || deltaTerrain < closestDelta)
                                    {
                                        //Place the encounter at the lowest point of the segment
                                        ICoordinates encounterPoint;
                                        // For a level line the encounter is placed at the piece's
                                        // midpoint. Otherwise it goes to the lower end, which is
                                        // the start when climbing and the end when descending.
                                        if (oT.eq(line.start.z, line.end.z)) encounterPoint = w.getIntermediateCoords(0.5);
                                        else if (line.start.z < line.end.z) encounterPoint = w.start;
                                        else encounterPoint = w.end;

                                        results.closestTerrain.get(iSection).encounter = new Line3D(
                                                new Coordinates3D(encounterPoint, checkCylinderAlt),
                                                new Coordinates3D(encounterPoint, firstPointAlt),false);
                                    }
                                }
                            }
                        }
                    });
                }
                //Remove the sections without any terrain encounter
                results.closestTerrain.removeIf((TerrainEncounter te) -> te.encounter == null);
                return results;
            }
        });
    }

    private List<Line3D> splitRoute(TerrainAvoidanceAreas terrainAvoidanceAreas, int startLeg, int endLeg)
    {
        List<Line3D> ways = new ArrayList<>();

        //Get the lines of the trip
        List<Line3D> lines = route.toLine3Ds(context, startLeg, endLeg);

        //Split the lines at intersections with areas
        List<MultiPolygon> terrainAreas = new ArrayList<>();
        terrainAvoidanceAreas.Sections.forEach(section->{
            //Only for departure and approach sections, add the areas and their children for matching with segments
            if (section.first != SectionType.Enroute)
            {
                terrainAreas.addAll(section.second);
                for (MultiPolygon polygon : section.second) terrainAreas.addAll(polygon.getChildren());
            }
        });
        //Split the lines at intersections with any of these areas
        for (Line3D line : lines)
        {
            //Find and sort intersections by increasing distance from start of line
            List<Point> intersections = terrainAreas.stream()
                    .map((MultiPolygon p) -> p.getIntersectionsWithLine(line.start, line.end))
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .sorted(Comparator.comparingDouble((Point in) -> oT.Geo.getDistance(ICoordinates.castPoint(line.start), ICoordinates.castPoint(in))))
                    .collect(Collectors.toList());

            if (intersections.isEmpty()) ways.add(line);
            else
            {
                //Add a subdivision point with its altitude at EVERY intersection point on the line
                List<Point3D> subdivPoints = new ArrayList<>(intersections.size()+2);
                subdivPoints.add(line.start);
                double levelAlt = line.start.z;
                // This assumes every line either holds a level or climbs or descends from start to
                // end. The end altitude is used as the simulation target.
                double topOfClimbAlt = line.end.z;
                if (oT.eq(levelAlt,topOfClimbAlt))
                {
                    //Set each altitude for all points on same level alt (easy)
                    for (Point intersection : intersections)
                    {
                        subdivPoints.add(new Coordinates3D(ICoordinates.castPoint(intersection), levelAlt));
                    }
                }
                else
                {
                    //Simulate the altitude reached at each point when climbing or descending from the start of the line
                    ICoordinates start = ICoordinates.castPoint(line.start);
                    SimulationEngine engine = route.getAircraftModel(context).getSimulationEngine();
                    AircraftState toc = route.getAircraftStateStart(context);//Used as a dummy carrier for climb characteristics
                    toc.altitude = levelAlt;
                    for (Point intersection : intersections)
                    {
                        ICoordinates p = ICoordinates.castPoint(intersection);
                        double distanceToPoint = oT.Geo.getDistance(start,p);
                        // The altitude at each intersection is simulated from the line start using
                        // the distance along the ground. toc only carries the climb
                        // characteristics, and its altitude is set to the line's start altitude
                        // before each simulation.
                        AircraftState step = engine.smartAltitude(toc,topOfClimbAlt, distanceToPoint,null,null,null);
                        subdivPoints.add(new Coordinates3D(p,step.altitude));
                    }

                }
                subdivPoints.add(line.end);

                //Create lines between the subdivision points... if the distance between points is not 0
                for (int i=0; i<subdivPoints.size()-1;)
                {
                    // The index is advanced inside the get call, so each pass builds a line from
                    // point i to point i+1 and the loop header needs no increment. Zero-length
                    // pieces are dropped; they occur when an intersection falls exactly on a line
                    // end.
                    Line3D subLine = new Line3D(subdivPoints.get(i),subdivPoints.get(++i),false);
                    if (oT.gt(subLine.getLength(),0)) ways.add(subLine);
                }
            }
        }
        return ways;
    }

    //
    //
    // CACHING SYSTEM
    //
    //
    private static final ContextAwareLru<Airspace,Cylinder> lruAirspaceCylinder = new ContextAwareLru<Airspace,Cylinder>(104857600)
    {
        @Override //The cylinder is created with the minimum floor alt / maximum ceiling alt type of handling MSL (vs terrain reference / FL)
        protected Cylinder create(Context context, Airspace key)
        {
            TerrainModel terrain = TerrainModel.getInstance(context);
            double minAirspaceFloor = terrain.getAltitudeByHeightLimit(context,key.Bottom,key.Polygon,false);
            double maxAirspaceCeiling = terrain.getAltitudeByHeightLimit(context,key.Top,key.Polygon,true);
            return new Cylinder(key.Polygon,minAirspaceFloor,maxAirspaceCeiling);
        }
        @Override protected int sizeOf(Airspace key, Cylinder value) {return key.sizeOf()+value.sizeOf();}
    };

    private static final LruCache<TerrainCylinderKey,MultiCylinder> lruTerrainCylinder = new LruCache<TerrainCylinderKey,MultiCylinder>(104857600)
    {
        @Override //The cylinder reaches from just below zero up to the terrain altitude plus the terrain interval
        protected MultiCylinder create(TerrainCylinderKey key)
        {
            // The interval is read when the cylinder is created, not stored in the key. That is
            // why updateUnits must evict this cache whenever the interval changes.
            return new MultiCylinder(key.polygon,-0.1,key.altitude+terrainInterval);
        }
        @Override protected int sizeOf(TerrainCylinderKey key, MultiCylinder value) {return key.sizeOf()+value.sizeOf();}
    };

    private static class TerrainCylinderKey implements SizeOf
    {
        public final MultiPolygon polygon;
        public final double altitude;
        public TerrainCylinderKey(MultiPolygon terrainPolygon, double terrainAlt)
        {
            polygon= terrainPolygon;
            altitude = terrainAlt;
        }
        @Override public int sizeOf(){return polygon.sizeOf()+Double.BYTES;}
        @Override public boolean equals(Object o)
        {if (this==o) return true;if (!(o instanceof TerrainCylinderKey)) return false;TerrainCylinderKey that=(TerrainCylinderKey)o;return Double.compare(altitude,that.altitude)==0&&Objects.equals(polygon,that.polygon);}
        @Override public int hashCode() {return Objects.hash(polygon,altitude);}
    }

    public static class Cache
    {
        public static Route     route;
        public static int       cachedHash;
        public static Analysis analysis;

        static synchronized public Analysis getCached(Route route)
        {
            //If a cache is available for the specified route, retrieve the route verifier analysis result
            if (Cache.route != route || cachedHash!=route.hashCode())
            {
                //Non persistent cache, kept in memory only
                Cache.clear();
                return null;
            }
            else return analysis;
        }

        static synchronized public void fillCache(Route route, Analysis analysis)
        {
            Cache.route = route;
            Cache.cachedHash = route.hashCode();
            Cache.analysis = analysis;
        }

        static synchronized public void clear()
        {
            // After a clear the stored route is null, so the identity check fails for any later
            // route until fillCache runs again.
            Cache.route = null;
            Cache.analysis = null;
        }
    };

    public interface Listener
    {
        public void finished(Analysis analysis);
        public void onStatusUpdate(String statusText);
    }

    public enum SectionType{Departure,Enroute,Approach}

    public static class TerrainEncounter
    {
        final public SectionType            sectionType;
        final public List<MultiPolygon>     checkRegions;
        public        Line3D                encounter= null;

        public TerrainEncounter(SectionType sectionType, List<MultiPolygon> checkRegions)
        {
            this.sectionType = sectionType;
            this.checkRegions = checkRegions;
        }
    }

    public static class Results
    {
        final public Set<Airspace>                                       crossedAirspaces         = Collections.synchronizedSet(new HashSet<Airspace>());
        final public PairList<Airspace,Line3D>                           closestAirspaceEncounters= new PairList<>();
        final public ArrayList<TerrainEncounter>                         closestTerrain           = new ArrayList<>();

        private Results(TerrainAvoidanceAreas terrainAvoidanceAreas)
        {
            for (Pair<SectionType,List<MultiPolygon>> section : terrainAvoidanceAreas.Sections)
                closestTerrain.add(new TerrainEncounter(section.first, section.second));
        }

        private void join(Results other)
        {
            crossedAirspaces.addAll(other.crossedAirspaces);

            //Add only the shortest difference for each airspace class
            other.closestAirspaceEncounters.forEach(thatPair ->
            {
                // Keeps at most one encounter per airspace class across trips, replacing it only
                // with a strictly shorter one. When the class is new, remove is called with null.
                Pair<Airspace, Line3D> thisAirspace = closestAirspaceEncounters.stream().filter(p -> p.first.Class == thatPair.first.Class).findFirst().orElse(null);
                if (thisAirspace == null || thatPair.second.getLength() < thisAirspace.second.getLength())
                {
                    closestAirspaceEncounters.remove(thisAirspace);
                    closestAirspaceEncounters.add(thatPair);
                }
            });

            //Add all terrain encounters for all sections (closest 3D line or none)
            closestTerrain.addAll(other.closestTerrain);
        }
    }

    private static class TerrainAvoidanceAreas
    {
        final public PairList<SectionType,List<MultiPolygon>> Sections = new PairList<>();

        //The enroute section is always present, departure and approach sections only for airports
        public TerrainAvoidanceAreas(Context context, Route route, int tripStartLegIndex, int tripEndLegIndex)
        {
            AircraftModel aircraft = route.getAircraftModel(context);
            Leg tripStart = route.getLeg(tripStartLegIndex);
            Leg tripEnd   = route.getLeg(tripEndLegIndex);

            //Takeoff and landing airports get a departure / approach area with reduced or no terrain avoidance
            List<Polygon> noTerrainClimbAreas = new ArrayList<>();
            Polygon takeoffReducedLosPoly=null;
            Polygon approachReducedLosPoly=null;
            if (tripStart.getType() == Data.eWaypointTypes.airport || tripEnd.getType() == Data.eWaypointTypes.airport)
            {
                //Find start and end avoidance (bounded) areas
                Polygon takeoffRawLosPoly=null, approachRawLosPoly=null;
                //Calculate the approach and departure polygons (areas where we may avoid terrain)
                double distanceMultiplicator = CHECK_TERRAIN_SAFETY_BUFFER*2;
                NavigationPoint apNP = NavigationPoint.forRouteWaypoint(tripStart, aircraft, distanceMultiplicator);
                NavigationPoint destNP = NavigationPoint.forRouteWaypoint(tripEnd, aircraft, distanceMultiplicator);
                NavigationMap map = new NavigationMap(context,aircraft,tripStart.getStateStart(),distanceMultiplicator,0,0,
                        30,0,null,null,CHECK_TERRAIN_SAFETY_BUFFER,apNP,destNP,null);

                if (tripStart.getType() == Data.eWaypointTypes.airport)
                {
                    takeoffRawLosPoly = map.DEPARTURE.noTerrainAvoidance;
                    // Raw areas with no terrain avoidance are collected so they can be cut out of
                    // every section afterwards.
                    if (takeoffRawLosPoly!=null) noTerrainClimbAreas.add(takeoffRawLosPoly);
                    takeoffReducedLosPoly = map.DEPARTURE.reducedTerrainAvoidance;
                }
                if (tripEnd.getType() == Data.eWaypointTypes.airport)
                {
                    approachRawLosPoly = map.APPROACH.noTerrainAvoidance;
                    if (approachRawLosPoly!=null) noTerrainClimbAreas.add(approachRawLosPoly);
                    approachReducedLosPoly = map.APPROACH.reducedTerrainAvoidance;
                }
            }
            //Offset the route by the obstacle check width, with round joins
            List<MultiPolygon> enroute_climb = route.toLineString().offsetCoordinates(CHECK_OBSTACLE_WIDTH,JoinType.Round);

            //Cut the departure avoidance area from the enroute section
            if (takeoffReducedLosPoly!=null) enroute_climb = subtractPolygonFromPolygons(enroute_climb,takeoffReducedLosPoly);
            //Cut the approach avoidance area from the enroute section
            if (approachReducedLosPoly!=null) enroute_climb = subtractPolygonFromPolygons(enroute_climb,approachReducedLosPoly);
            //Keep the reduced polygon, but substract the raw area, for the trip takeoff and landing
            List<MultiPolygon> departureClimb = takeoffReducedLosPoly==null? null : Collections.singletonList(MultiPolygon.castPolygon(takeoffReducedLosPoly));
            List<MultiPolygon> approachClimb = approachReducedLosPoly==null? null : Collections.singletonList(MultiPolygon.castPolygon(approachReducedLosPoly));

            //Remove all the areas without terrain avoidance
            for (Polygon area : noTerrainClimbAreas)
            {
                enroute_climb = subtractPolygonFromPolygons(enroute_climb,area);
                if (departureClimb!=null) departureClimb = subtractPolygonFromPolygons(departureClimb,area);
                if (approachClimb!=null) approachClimb = subtractPolygonFromPolygons(approachClimb,area);
            }
            //Register the departure section (if present)
            if (departureClimb!=null) Sections.add(SectionType.Departure,departureClimb);
            //Register the enroute section
            Sections.add(SectionType.Enroute,enroute_climb);
            //Register the approach section (if present)
            if (approachClimb!=null) Sections.add(SectionType.Approach,approachClimb);
        }

        private List<MultiPolygon> subtractPolygonFromPolygons(List<MultiPolygon> polyList, Polygon polygon)
        {
            List<MultiPolygon> result = new ArrayList<>();
            // Each subtraction may split a polygon into several pieces or remove it entirely, so
            // the resulting list may be longer, shorter or empty.
            for (MultiPolygon p : polyList) result.addAll(p.subtractCoordinates(polygon));
            return result;
        }
    }
}

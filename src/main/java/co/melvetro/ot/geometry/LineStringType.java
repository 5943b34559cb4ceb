package co.melvetro.ot.geometry;

import android.graphics.PointF;
import android.os.Build;

import clipper2.core.Path64;
import clipper2.core.PathType;
import clipper2.core.Paths64;
import clipper2.core.Point64;
import clipper2.engine.Clipper64;
import clipper2.engine.PolyPath64;
import clipper2.engine.PolyTree64;
import clipper2.offset.ClipperOffset;
import clipper2.offset.EndType;
import clipper2.offset.JoinType;

import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.geospatial.projection.LambertConformalConic;
import co.melvetro.ot.geospatial.projection.MapProjection;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;
import co.melvetro.ot.utilities.SizeOf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

public abstract class LineStringType<T extends LineStringType<T>> implements SizeOf
{
	/**
	 * Classifies how a shape relates to another geometry: no contact, crossing the boundary, or
	 * fully contained.
	 */
	public enum IntersectionType {noIntersection, intersecting, entirelyInside}
	public enum ePolygonDirections{clockwise, counterclockwise}

	/**
	 * Fixed at construction; it decides whether getSegments adds the closing segment from the last
	 * point back to the first.
	 */
	private final boolean isClosed;
	protected final List<Point> points;
	protected final transient ReadWriteActionLock rwl = new ReadWriteActionLock();

	/**
	 * These caches are built lazily under the lock and cleared by updatePoints, so any code that
	 * edits points directly must also reset them.
	 */
	private transient List<Line> segments;
	private transient BoundingBox boundingBox;
	private transient Rect boundingRect;
	/**
	 * A value of 0 means "not computed yet", so a shape whose real hash is 0 recomputes it on
	 * every call.
	 */
	private transient int hash = 0;
	/**
	 * Holds the largest tolerance already applied by reduce (or reduceCoordinates below), so a
	 * request for an equal or smaller tolerance can skip the work. -1 means no reduction has been
	 * done.
	 */
	protected transient double reducedTolerance = -1;
	protected transient double reducedCoordsTolerance = -1;

	/**
	 * A line string (closed=polygon or open=polyline) that is built from unique points.
	 * Dependent on the subclass, some validation rules are applied.
	 * Any trailing points being equal to the first point will be automatically removed.
	 * 
	 * @param source A line string to copy
	 */
	protected LineStringType(LineStringType<T> source)
	{
		this.isClosed = source.isClosed;
		// The cached bounds are copied as well, so the copy does not have to rebuild them.
		this.boundingBox = oT.fieldOrNull(source.boundingBox, BoundingBox::new);
		this.boundingRect = oT.fieldOrNull(source.boundingRect, Rect::new);
		this.points = new ArrayList<>(source.points.size());
		// Copies each point and keeps its kind: coordinate points stay Coordinates, so subclasses
		// that check for ICoordinates behave the same on the copy.
		source.points.forEach(s->points.add(s instanceof ICoordinates ? new Coordinates((Point)s) : new Point (s)));
	}

	/**
	 * A line string (closed=polygon or open=polyline) that is built from unique points.
	 * Dependent on the subclass, some validation rules are applied.
	 * Any trailing points being equal to the first point will be automatically removed.
	 * 
	 * @param pointList A list of points (closed=polygon, open=polyline)
	 * @param segmentList An alternative list of segments (closed=polygon, open=polyline)
	 * @param isClosed True, if the last point connects with the first point (polygon)
	 */
	protected LineStringType(List<Point> pointList, List<Line> segmentList, boolean isClosed)
	{
		this.isClosed = isClosed;
		if (pointList==null && segmentList==null)
			throw new RuntimeException("Invalid Polygon. Either points or segments must be supplied.");
		if (pointList!=null)
		{
			// When the list is mutable, this may remove its last element, so the caller's list can
			// change.
			this.points = verifyPointList(pointList, isClosed);
			if (this.points==null)
				throw new RuntimeException("Invalid Polygon. At least "+(isClosed?3:2)+" distinct points ("+pointList.size()+") required.");
		}
		else 
		{
			// The segment path does not check for distinct or duplicate points. It only counts
			// segments, and takes the start of each segment, plus the last end when open, as a point.
			if (segmentList.size() < (isClosed ? 3 : 1))
				throw new RuntimeException("Invalid Polygon. At least "+(isClosed?3:1)+" segments ("+segmentList.size()+") required.");
			this.points = new ArrayList<>(segmentList.size());
			for (Line seg : segmentList)
				points.add(seg.start);	
			if (!isClosed)
				points.add(segmentList.get(segmentList.size() - 1).end);
		}
	}

	protected static List<Point> pointListFromPointFs(List<PointF> points)
	{
		var l = new ArrayList<Point>(points.size());
		for (PointF pt : points)
			l.add(new Point(pt));
		return l;
	}

	/**
	 * Returns the list, minus one trailing copy of the first point, once at least 3 (closed) or 2
	 * (open) distinct points are found. Otherwise it returns null. Only a single trailing
	 * duplicate is removed: [A,B,C,A,A] becomes [A,B,C,A].
	 */
	private static List<Point> verifyPointList(List<Point> points, boolean isClosed)
	{
		int minPoints = isClosed ? 3 : 2;
		//Removes any redundant trailing point
		if (points.size() < minPoints) return null;
		HashSet<Point> set = new HashSet<>(minPoints);
		for (Point point : points)
		{
			set.add(point);
			if (set.size() >= minPoints)
			{
				// The distinct-point check runs first, so the trailing duplicate is removed only
				// from lists that are valid anyway.
				if (points.get(0).equals(points.get(points.size() - 1)))
				{
					try {
						points.remove(points.size() - 1);
					}
					catch (UnsupportedOperationException ex)
					{
						// An immutable list falls back to a sublist view that leaves the trailing
						// point out. That view stays backed by the original list.
						points = points.subList(0, points.size() - 1);
					}
				}
				return points;
			}
		}
		return null;
	}

	/**
	 * Same distinct-point rule as verifyPointList, but it only checks and never changes the list.
	 */
	protected static boolean isValidPointFList(List<PointF> points, boolean isClosed)
	{
		int minPoints = isClosed ? 3 : 2;
		if (points.size() < minPoints) return false;
		HashSet<Point> set = new HashSet<>(minPoints);
		for (PointF point : points)
		{
			set.add(new Point(point));
			if (set.size() >= minPoints)
				return true;
		}
		return false;
	}

	public abstract T newInstance(List<Point> pointList);
	public abstract boolean isCongruent(LineStringType<T> other);
	public abstract HashSet<Point> getIntersectionsWithLine(Point startPoint, Point endPoint);
	public abstract List<T> clip(Polygon subject, int pointPrecision);
	public abstract T join(T other, int pointPrecision);

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) //reference equality.
			return true;
		if (!(obj instanceof LineStringType)) //type and null check
			return false;
		var that = (LineStringType)obj;
		// Compares the point lists in order. The same ring starting at a different point, or
		// running the other way, is not equal.
		return rwl.readAction(() -> this.points.equals(that.points)); //value equality check of the points
	}

	@Override
	public int hashCode() 
	{
		// Double-checked lazy hash. The plain read avoids the synchronized path once the hash is
		// set. The second check inside the synced block stops two threads from both computing it.
		return rwl.readAction(() -> hash==0 ? 
				rwl.syncedReadAction(() -> { if (hash==0) hash = Objects.hash(points); return hash; }) : hash);
	}

	@Override
	public int sizeOf() { return rwl.readAction(()-> this.points.size() * this.points.get(0).sizeOf());}	

	@SuppressWarnings("unchecked")
	public void ensureCoordinates()
	{
		// Replaces every point with its coordinate form, under the write lock, so readers never
		// see a half-converted list.
		rwl.writeAction(() -> this.points.replaceAll(p->(Point)ICoordinates.castPoint(p).point()));
	}

	/**
	 * Determines, if the line string describes a loop (true) or a polyline (false)
	 */
	public boolean isClosed() { return isClosed; }

	/**
	 * Gets the list of all keypoints of the shape
	 */
	public List<Point> getPoints() { return points; }

	/**
	 * Gets the respective point of the index. Out of bounds values are calculated from the start of the point list; 
	 * i.e. getPoint(size) == getFirst() 
	 */
	public Point getPoint(int index) { return rwl.readAction(() -> isClosed ? oT.wrapGet(points, index) : points.get(index)); }

	/**
	 * Returns the last point in the line string point list
	 */
	public Point getLastPoint() { return rwl.readAction(() -> points.get(points.size()-1)); }

	/**
	 * Gets the index of the respective point. Point with the index -1, if not found.
	 */
	public int getPointIndex(Point point) { return getPointIndex(point, 0); }
	public int getPointIndex(Point point, int startIndex) { return rwl.readAction(() -> {
		// The list is scanned in parallel only above 100 points. findAny then returns some
		// matching index, not always the first one after startIndex.
		if (getPointCount()>100)
			return IntStream.range(startIndex, getPointCount()).parallel().unordered().filter(i -> points.get(i).equals(point)).findAny().orElse(-1);
		else for (int i = startIndex; i < getPointCount(); i++)
			if (points.get(i).equals(point)) return i;
		return -1;
	});}

	/**
	 * Gets the number of corners of the shape, aka number of points in the point list
	 */
	public int getPointCount() { return rwl.readAction(() ->points.size()); }
	
	protected void updatePoints(List<Point> newPoints)
	{
		rwl.writeAction(() ->
		{
			// Cached segments and bounds come from the old points, so they are cleared together
			// with the list under the same write lock.
			points.clear();
			points.addAll(newPoints);
			segments = null;
			boundingBox = null;
			boundingRect = null;
			hash = 0;
		});
	}

	/**
	 * The line segments between all points.
	 */
	public List<Line> getSegments() { return rwl.readAction(() -> 
	{ 
		var s = this.segments;
		if (s!=null) return s;
		return rwl.syncedReadAction(() -> {
			if (segments == null)
			{
				List<Line> list = new ArrayList<>();
				// An open string of n points gives n-1 segments. A closed one gives n, where the
				// last segment wraps from the final point back to point 0.
				for (int p = 0; p < points.size() - (isClosed ? 0 : 1); p++)
				{
					list.add(new Line(points.get(p), oT.wrapGet(points, p + 1)));
				}
				segments = list; 
			}
			return segments; 
		});
	}); }

	/**
	 * The rectangular bounding box containing the entire shape
	 */
	public BoundingBox getBoundingBox() { return rwl.readAction(() -> {
		var b = boundingBox;
		if (b!=null) return b;
		return rwl.syncedReadAction(() -> {
			if (boundingBox==null)
			{
				// Starting from the opposite extremes of the latitude/longitude range means the
				// first point always sets both the min and the max.
				double maxLatitude = -90, minLatitude = 90, maxLongitude = -180, minLongitude = 180;
				for (Point coord : points)
				{
					maxLatitude = Math.max(maxLatitude, coord.y);
					minLatitude = Math.min(minLatitude, coord.y);
					maxLongitude = Math.max(maxLongitude, coord.x);
					minLongitude = Math.min(minLongitude, coord.x);
				}
				// Make sure the BB has an area > 0.
				if (oT.eq(maxLatitude,minLatitude)) {maxLatitude=(maxLatitude+minLatitude)/2+oT.epsilon(maxLatitude, minLatitude); minLatitude=(maxLatitude+minLatitude)/2-oT.epsilon(maxLatitude, minLatitude);}
				if (oT.eq(minLongitude,maxLongitude)) {minLongitude=(minLongitude+maxLongitude)/2-oT.epsilon(minLongitude, maxLongitude); maxLongitude=(minLongitude+maxLongitude)/2+oT.epsilon(minLongitude, maxLongitude);}
				return boundingBox = new BoundingBox(maxLatitude, minLatitude, minLongitude, maxLongitude);
			} 
			else return boundingBox;
		});
	}); }

	/**
	 * The rectangular bounding box containing the entire shape
	 */
	public Rect getBoundingRect() { return rwl.readAction(() -> {
		var b = boundingRect;
		if (b!=null) return b;
		return rwl.syncedReadAction(() -> {
			if (boundingRect==null)
			{
				// Infinite start values are used here because planar points are not limited to the
				// geographic range.
				double maxLatitude = Double.NEGATIVE_INFINITY, minLatitude = Double.POSITIVE_INFINITY, 
						maxLongitude = Double.NEGATIVE_INFINITY, minLongitude = Double.POSITIVE_INFINITY;
				for (Point coord : points)
				{
					maxLatitude = Math.max(maxLatitude, coord.y);
					minLatitude = Math.min(minLatitude, coord.y);
					maxLongitude = Math.max(maxLongitude, coord.x);
					minLongitude = Math.min(minLongitude, coord.x);
				}
				// Make sure the BB has an area > 0.
				if (oT.eq(maxLatitude,minLatitude)) {maxLatitude=(maxLatitude+minLatitude)/2+oT.epsilon(maxLatitude, minLatitude); minLatitude=(maxLatitude+minLatitude)/2-oT.epsilon(maxLatitude, minLatitude);}
				if (oT.eq(minLongitude,maxLongitude)) {minLongitude=(minLongitude+maxLongitude)/2-oT.epsilon(minLongitude, maxLongitude); maxLongitude=(minLongitude+maxLongitude)/2+oT.epsilon(minLongitude, maxLongitude);}
				return boundingRect = new Rect(maxLatitude, minLatitude, minLongitude, maxLongitude);
			} 
			else return boundingRect;
		});
	}); }

	/**
	 * When the line strings is closed, returns true if the line intersects anywhere the polygon with a finite value
	 * When the line strings is open, returns true if the line intersects the polyline with a finite value.
	 */
	public boolean doesLineIntersect(Point start, Point end)
	{
		return rwl.readAction(() -> getIntersectionsWithLine(start, end)!=null);
	}

	/**
	 * When the line strings is closed, true if the point is on the perimeter of the polygon
	 * When the line strings is open, true if the point is on the polyline
	 */
	public boolean isPointOnPerimeter(Point point) { return rwl.readAction(() ->
	{
		// The cheap bounding-rectangle test rejects far points before any segment is checked.
		if (!getBoundingRect().isPointInsideOrOnPerimeter(point)) return false;
		for (Line seg : getSegments())
			if (seg.isPointOnLineSegment(point)) return true;
		return false;
	});}

	/**
     * Determines the nearest corner of the line string referencing a specific point
     */
    public Point getClosestCorner(Point point) { return rwl.readAction(() ->
    {
        double shortestDistance = Double.MAX_VALUE;
        Point closestPoint = null;
        for (Point P: this.points)
        {
            double distance = P.getDistance(point);
            if (distance<shortestDistance)
            {
                shortestDistance = distance;
                closestPoint = P;
            }
        }
        return closestPoint;
    });}

	/**
     * Determines the nearest point on the line string perimeter referencing a specific point
     */
    public Point getClosestPoint(Point point) { return rwl.readAction(() ->
    {
        double shortestDistance = Double.MAX_VALUE;
        Point closestPoint = null;
        for (Line L : getSegments())
        {
            Point P = L.getClosestPoint(point);
            double distance = P.getDistance(point);
            if (distance<shortestDistance)
            {
                shortestDistance = distance;
                closestPoint = P;
            }
        }
        return closestPoint;
    });}

	/**
     * Determines the nearest point on the line string perimeter referencing a specific point
     */
    public Point getClosestPointCoordinates(ICoordinates point) { return rwl.readAction(() ->
    {
    	// The conic projection is centred on this shape's bounds, so the planar nearest-point
    	// search stays accurate locally. The result is then projected back to coordinates.
    	LambertConformalConic projection = new LambertConformalConic(getBoundingBox());	//project to local map coordinates
        LineStringType<?> polygon2D = this.projectToMap(projection);
        return projection.fromMap(polygon2D.getClosestPoint(projection.toMap(point))).instance();
    });}

    public Point getClosestPoint(Line3D line) { return getShortestConnection(line).start; }

    /**
     * Determines the shortest connection between the line string and a 3d line
     */
    public Line3D getShortestConnection(Line3D line) { return rwl.readAction(() ->
    {
        double shortestDistance = Double.MAX_VALUE;
        Line3D shortestLine = null;
        for (Line L : getSegments())
        {
            // Each 2D segment is lifted to 3D, and the shortest of the per-segment connections is
            // kept. The start of the result lies on this line string.
            Line3D newLine = new Line3D(Point3D.castPoint(L.start),Point3D.castPoint(L.end),false).getShortestConnection(line);
            double distance = newLine.getLength();
            if (distance<shortestDistance)
            {
                shortestDistance = distance;
                shortestLine = newLine;
            }
        }
        return shortestLine;
    }); }

	/**
	 * Returns a new instance of the line string but with reversed point list
	 */
	public T reverse() { return newInstance(reversedPoints()); }

	public List<Point> reversedPoints() { return rwl.readAction(() ->
	{
		// List.reversed is only used on API levels where it exists. Older devices build the
		// reversed copy by hand.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM)
			return new ArrayList<>(com.google.common.collect.Lists.reverse(points));
		else
		{
			List<Point> reversed = new ArrayList<>(points.size());
			for (int i=points.size()-1; i>=0; i--)
				reversed.add(points.get(i));
			return reversed;
		}
	});}

	/**
	 * Returns a copied line string anywhere within the tolerance (meters) 
	 */
	public T reduce(double epsilonTolerance, HashSet<Point> mustKeepPoints)
	{
		// Asking for a tolerance at or below one already applied returns a plain copy, because
		// reducing again could not remove anything more.
		if (rwl.readAction(() -> reducedTolerance) >= epsilonTolerance)
			return rwl.readAction(() -> newInstance(new ArrayList<>(points))); // already reduced to this tolerance or more 
		var result = oT.Geometry.RamerDouglasPeucker.apply((T) this, epsilonTolerance, mustKeepPoints);
		result.reducedTolerance = epsilonTolerance;
		return result;
	}

	public T reduce(double epsilonTolerance)
	{
		return reduce(epsilonTolerance, null);
	}

	/**
	 * Returns a copied line string anywhere within the tolerance (coordinates) 
	 */
	public T reduceCoordinates(double epsilonTolerance, HashSet<Point> mustKeepPoints)
	{
		if (rwl.readAction(() -> reducedCoordsTolerance) >= epsilonTolerance)
			return rwl.readAction(() -> newInstance(new ArrayList<>(getPoints()))); // already reduced to this tolerance or more
		//projects the line string to a local map and perform planar reduction, then project back
		LambertConformalConic projection = new LambertConformalConic(getBoundingBox());
		T polygon2D = projectToMap(projection);
		// Points that must be kept are projected the same way, so they match the projected
		// vertices during reduction. Plain points are treated as coordinates first.
		HashSet<Point> mustKeepPoints2D = null;
		if (mustKeepPoints!=null)
		{
			mustKeepPoints2D = new HashSet<>();
			for (Point point : mustKeepPoints)
				mustKeepPoints2D.add(projection.toMap(point instanceof ICoordinates ? (ICoordinates)point : new Coordinates(point)));
		}
		var result = projectFromMap(projection, polygon2D.reduce(epsilonTolerance, mustKeepPoints2D));
		result.reducedCoordsTolerance = epsilonTolerance;
		return result;
	}

	public T reduceCoordinates(double toleranceInMeters)
	{
		return reduceCoordinates(toleranceInMeters, null);
	}

	/**
	 * Reduces the line string to the respective tolerance.
	 */
	public void reduceSelf(double epsilonTolerance, HashSet<Point> mustKeepPoints)
	{
		// The check is repeated inside the write lock because another thread may have reduced
		// further between the read and the write.
		if (epsilonTolerance>rwl.readAction(() -> reducedTolerance))
			rwl.writeAction(() -> {
				if (epsilonTolerance>reducedTolerance)
			{
				updatePoints(reduce(epsilonTolerance, mustKeepPoints).points);
				reducedTolerance = epsilonTolerance;
			}				});
	}

	/**
	 * Reduces the line string to the respective tolerance.
	 */
	public void reduceSelf(double toleranceInMeters)
	{
		reduceSelf(toleranceInMeters, null);
	}

	/**
	 * Reduces the line string to the respective tolerance.
	 */
	public void reduceSelfCoordinates(double epsilonTolerance, HashSet<Point> mustKeepPoints)
	{
		if (epsilonTolerance>rwl.readAction(() -> reducedCoordsTolerance))
			rwl.writeAction(() -> {
				if (epsilonTolerance>reducedCoordsTolerance)
			{
				updatePoints(reduceCoordinates(epsilonTolerance, mustKeepPoints).points);
				reducedCoordsTolerance = epsilonTolerance;
			}				});
	}

	/**
	 * Reduces the line string to the respective tolerance.
	 */
	public void reduceSelfCoordinates(double toleranceInMeters)
	{
		reduceSelfCoordinates(toleranceInMeters, null);
	}

	/**
	 * Applies the Clipper.offset algorithm to inflate / deflate the line string entity.
	 * Strongly convex or concave joins may result in polygons that overlap themselves...
	 * Input can have both positive and negative (ie donuts) ring arrangements.
	 * Output will be ordered with child polygons coming directly after their parents.
	 * @param delta Positive or negative offset in floating point numbers
	 * @param joinType 
	 */
	public List<MultiPolygon> offset(double delta, int pointPrecision, JoinType joinType)
	{
		Paths64 input = new Paths64();
		// Polygons that run counter-clockwise are passed with the flag false, and any other shape
		// with true. The orientation of the children is worked out in addToClipperPaths.
		addToClipperPaths(input, this, pointPrecision, !(this instanceof Polygon) || ((Polygon)this).getDirection()==ePolygonDirections.clockwise);
		PolyTree64 polytree = new PolyTree64();
		// Closed shapes are offset as rings. Open ones get round caps with round joins and square
		// caps otherwise.
		final var etType = 
				isClosed ? EndType.Polygon :
				joinType==JoinType.Round ? EndType.Round :
				EndType.Square;
		ClipperOffset clipper = new ClipperOffset();
		clipper.AddPaths(input, joinType, etType);
		// Clipper works on integers, so the delta is scaled the same way as the points. For
		// example, delta 5.0 at precision 1 becomes 50.
		clipper.Execute((int)Math.round(delta*Math.pow(10,pointPrecision)), polytree);
		final var multiPolygons = new ArrayList<MultiPolygon>(polytree.getCount());
		// Output polygons are turned to match this polygon's direction. Open shapes (null) keep
		// Clipper's orientation.
		ePolygonDirections direction = this instanceof Polygon ? ((Polygon)this).getDirection() : null;
		for (int i=0; i<polytree.getCount(); i++)
			multiPolygons.add(fromPolyTree(polytree.get(i), pointPrecision, direction));
		return multiPolygons;
	}

	public List<MultiPolygon> offset(double delta, int pointPrecision)
	{
		return offset(delta, pointPrecision, JoinType.Round);
	}
	
	/**
	 * Offsets the line string by projecting it to a local map and back
	 */
	@SuppressWarnings("unchecked")
	public List<MultiPolygon> offsetCoordinates(double deltaInMeters, JoinType joinType)
	{
		// Only the first point is checked, on the assumption that all points are of the same kind.
		if (!(rwl.readAction(() -> (Point)points.get(0)) instanceof ICoordinates)) 
			throw new RuntimeException("Coordinates offset is only possible for line strings of coordinates.");
		LambertConformalConic projection = new LambertConformalConic(getBoundingBox());
		// Precision 1 on the projected map keeps offsets to 0.1 map units (metres, according to
		// the parameter name).
		var offsetMap = this.projectToMap(projection).offset(deltaInMeters, 1, joinType);
		var offsetCoords = new ArrayList<MultiPolygon>(offsetMap.size());
		for (MultiPolygon mp : offsetMap)
			offsetCoords.add(this.projectMultiPolygonFromMap(projection, mp));
		return offsetCoords;
	}
	
	/**
	 * Returns a new polygon with the map projected points of this polygon
	 */
	public T projectToMap(MapProjection projection)
	{
		return newInstance(rwl.readAction(() -> oT.Geo.projectToMap(projection, this.points)));
	}

	protected MultiPolygon projectMultiPolygonFromMap(LambertConformalConic projection, MultiPolygon multiPolygon2D)
	{
		MultiPolygon parent = (MultiPolygon) projectFromMap(projection, multiPolygon2D);
    	for (var child : multiPolygon2D.getChildren())
    		parent.addChild(projectMultiPolygonFromMap(projection, child));
		return parent;
	}

	protected <T2 extends LineStringType<T2>> T2 projectFromMap(LambertConformalConic projection, T2 polygon2D)
	{
		return polygon2D.newInstance(polygon2D.rwl.readAction(() -> oT.Geo.projectFromMap(projection, polygon2D.points)));
	}

    /**
     * Clips its own subject polygon with a border polygons, passing coordinates for coordinate based line strings.
     * @param clip
     */
    public List<T> clipCoordinates(Polygon clip)
    {
        // Precision 6 keeps about 1e-6 degrees after the coordinates are scaled to integers.
        return clip(clip, 6);
    }

    /**
     * Joins with another line string, passing coordinates for coordinate based line strings.
     * @param shape
     */
    public T joinCoordinates(T shape)
    {
        return join(shape, 6);
    }

	protected void addPolygonToClipper(Clipper64 clipper, PathType pathType, Polygon polygon, int pointPrecision, boolean counterClockWise)
	{
		// Decides whether the path is reversed for Clipper, based on this polygon's direction. The
		// flag flips at each nesting level, so holes are oriented opposite to their parent.
		clipper.addPath(polygon.<Path64>toClipperPath(pointPrecision, !(counterClockWise 
				? polygon.getDirection()==ePolygonDirections.counterclockwise 
				: polygon.getDirection()==ePolygonDirections.clockwise)), pathType, false);
		if (polygon instanceof MultiPolygon)
		{
			var multiPolygon = (MultiPolygon)polygon;
			for (var child : multiPolygon.getChildren())
				addPolygonToClipper(clipper, pathType, child, pointPrecision, !counterClockWise);
		}
	}

	protected void addToClipperPaths(Paths64 target, LineStringType<?> shape, int pointPrecision, boolean counterClockWise)
	{
		target.add(shape.<Path64>toClipperPath(pointPrecision, counterClockWise));
		if (shape instanceof MultiPolygon)
		{
			var multiPolygon = (MultiPolygon)shape;
			for (var child : multiPolygon.getChildren())
				addToClipperPaths(target, child, pointPrecision, !(child.getDirection()==multiPolygon.getDirection()==counterClockWise));
		}
	}

	@SuppressWarnings("unchecked")
	protected Path64 toClipperPath(int pointPrecision, boolean clockWise)
	{
		return rwl.readAction(() -> {
    		var path = new Path64(points.size());
    		// Scale factor for the integer grid. For example, precision 6 maps x = 12.3456789 to
    		// 12345679.
    		int length = (int)Math.pow(10, pointPrecision);
    		for (int i=clockWise ? 0 : points.size()-1; clockWise ? i<points.size() : i>=0; i+=clockWise ? 1 : -1)
    			path.add(new Point64(Math.round(points.get(i).x*length), Math.round(points.get(i).y*length)));
    		return (Path64)path;
    	});
	}

	/**
	 * Each level of the Clipper tree becomes a nested child, and the direction alternates for each
	 * level so holes run opposite to their outer ring.
	 */
	protected MultiPolygon fromPolyTree(PolyPath64 polyTree, int pointPrecision, ePolygonDirections direction)
	{
		MultiPolygon polygon = new MultiPolygon(this.<Polygon>fromClipperPath(polyTree.getPolygon(), pointPrecision, Polygon::new, direction));
		if (polyTree.getCount()==0) return polygon;
		for (int i=0; i<polyTree.getCount(); i++)
			polygon.addChild(fromPolyTree(polyTree.get(i), pointPrecision, direction==ePolygonDirections.clockwise ? ePolygonDirections.counterclockwise : ePolygonDirections.clockwise));
		return polygon;
	}

	protected <T2 extends LineStringType<T2>> T2 fromClipperPath(Path64 path64, int pointPrecision, LineTypeInstantiator<T2> instantiator, ePolygonDirections direction)
	{
		int length = (int)Math.pow(10, pointPrecision);
		// Results take the point kind of this shape. Coordinates are built as (latitude = y,
		// longitude = x), which undoes the x/y order used in toClipperPath.
		final boolean isCoordinatesPolygon = points.get(0) instanceof ICoordinates;
		var l =  new ArrayList<Point>(path64.size());
		for (Point64 p : path64)
		{
			double x = p.x, y = p.y;
			l.add(isCoordinatesPolygon ? new Coordinates(y/length, x/length) : new Point(x/length,y/length));
		}
		var result = instantiator.instantiate(l);
		// A polygon whose direction differs from the one requested is rebuilt from its reversed
		// points.
		return direction != null && result instanceof Polygon && ((Polygon)result).getDirection() != direction
				? instantiator.instantiate(result.reversedPoints())
						: result;
	}

	protected interface LineTypeInstantiator<T2>
	{
		T2 instantiate(List<Point> points);
	}
}

package co.melvetro.ot.geometry;

import android.graphics.PointF;

import clipper2.core.ClipType;
import clipper2.core.FillRule;
import clipper2.core.PathType;
import clipper2.core.Paths64;
import clipper2.engine.Clipper64;
import clipper2.offset.JoinType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class LineString extends LineStringType<LineString> {

	public LineString(Point... points) {
		this(List.of(points));
	}

	public LineString(List<Point> points) {
		this(points, null);
	}

	@Override
	public LineString newInstance(List<Point> points) {
		return new LineString(points);
	}

	public static LineString fromPointFs(List<PointF> pointFList) {
		return new LineString(pointListFromPointFs(pointFList));
	}

	public static LineString fromSegments(List<Line> segments) {
		return new LineString(null, segments);
	}

	/**
	 * @param points   Construct the LineString from this list of points
	 * @param segments Construct the LineString from this list of segments
	 */
	public LineString(List<Point> points, List<Line> segments) {
		super(points, segments, false);
	}

	public static boolean isValidPointFList(List<PointF> pointFList) {
		return LineStringType.isValidPointFList(pointFList, false);
	}

	/**
	 * Checks whether both LineStrings consist of the same points in the same order.
	 *
	 * @param that the other LineString
	 * @return TRUE if the point lists are equal
	 */
	@Override
	public boolean isCongruent(LineStringType<LineString> that) {
		if (!getBoundingRect().overlapsRect(that.getBoundingRect()))
			return false;
		// Takes this read lock, then the other's. Two threads comparing the same pair in opposite
		// order hold the locks in opposite order.
		return rwl.readAction(() -> {
			return that.rwl.readAction(() -> {
				return points.equals(that.points);
			});
		});
	}

	@Override
	public HashSet<Point> getIntersectionsWithLine(Point p1, Point p2) {
		// Returns null, not an empty set, when the bounding rectangles do not overlap, so callers
		// must handle both.
		if (!getBoundingRect().overlapsRect(p1, p2))
			return null;
		HashSet<Point> intersections = new HashSet<>(0);
		Line l = new Line(p1, p2);
		rwl.readAction(() -> {
			for (Line s : getSegments()) {
				Point intersection = s.getIntersection(l);
				if (intersection != null)
					intersections.add(intersection);
			}
		});
		return intersections;
	}

	@Override
	public List<MultiPolygon> offset(double delta, int significantDigits, JoinType joinType) {
		// A negative offset would shrink an area that a line does not have, so it is rejected.
		if (delta < 0)
			throw new IllegalArgumentException("LineStrings cannot be deflated.");
		// A zero offset returns the line as a degenerate polygon instead of calling Clipper.
		if (delta == 0)
			return Collections.singletonList(toPolygon());
		return super.offset(delta, significantDigits, joinType);
	}

	@Override
	public List<MultiPolygon> offsetCoordinates(double delta, JoinType joinType) {
		if (delta == 0)
			return Collections.singletonList(toPolygon());
		return super.offsetCoordinates(delta, joinType);
	}


	@Override
	public List<LineString> clip(Polygon polygon, int significantDigits) {
		if (polygon == null)
			return Collections.singletonList(this);
		if (!getBoundingRect().overlapsRect(polygon.getBoundingRect()))
			return Collections.EMPTY_LIST;
		return rwl.readAction(() -> polygon.rwl.readAction(() -> {
			Paths64 solution = new Paths64();
			Paths64 o = new Paths64();

			Clipper64 c = new Clipper64();
			// The last argument marks the subject as an open path.
			c.addPath(toClipperPath(significantDigits, true), PathType.Subject, true);
			addPolygonToClipper(c, PathType.Clip, polygon, significantDigits, true);
			// The subject is an open path, so the result ends up in the open solution.
			c.Execute(ClipType.Intersection, FillRule.EvenOdd, o, solution);
			return solution
					.stream()
					.map(p -> fromClipperPath(p, significantDigits, LineString::new, null))
					.collect(Collectors.toList());
		}));
	}

	/**
	 * When this LineString's end and the LineString parameter's start match, then that shared point
	 * appears only once.
	 *
	 * @param lineString        The LineString to join
	 * @param significantDigits Not used by this implementation.
	 * @return This LineString joined by lineString at the end
	 */
	@Override
	public LineString join(LineString lineString, int significantDigits) {
		if (lineString == null)
			return this;
		List<Point> thisList = new ArrayList<>(points.size() + lineString.points.size());
		rwl.readAction(() -> {
			lineString.rwl.readAction(() -> {
				thisList.addAll(points);
				// Drops this line's last point when it equals the next line's first point, so the
				// shared vertex is not duplicated. An empty point list here would throw.
				if (thisList.get(thisList.size() - 1).equals(lineString.points.get(0)))
					thisList.remove(thisList.size() - 1);
				thisList.addAll(lineString.points);
			});
		});
		return new LineString(thisList);
	}

	/**
	 * When this LineString's end and the LineString parameter's start match, then that shared point
	 * appears only once.
	 *
	 * @param lineString The LineString to join
	 * @return This LineString joined by lineString at the end
	 */
	public LineString join(LineString lineString) {
		return join(lineString, 0);
	}

	/**
	 * Gets a polygon that corresponds to this LineString. A two-point LineString yields a closed
	 * polygon through its start, midpoint and end; otherwise the LineString is joined with its reverse.
	 *
	 * @return the polygon
	 */
	private MultiPolygon toPolygon() {
		return rwl.readAction(() -> {
			// A two-point line goes through its midpoint to give the polygon three distinct
			// vertices before it closes back at the start.
			if (points.size() == 2)
				return new MultiPolygon(points.get(0), getSegments().get(0).getMidPoint(), points.get(1), points.get(0));
			else
				return new MultiPolygon(join(reverse()).points);
		});
	}
}

package co.melvetro.ot.geometry;

import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;

import java.util.Objects;

public class Line3D implements SizeOf{

	public final Point3D start, end;
	/**
	 * When this property is true, the line is treated as if its length was infinite. Its length is then reported as
	 * positive infinity.
	 * However, getClosest..() methods return a point on the infinite line, even if it is beyond the segment start and
	 * end.
	 */
	public final boolean infinite;
	/**
	 * Lazily computed caches; volatile so the double-checked locking below publishes a fully built
	 * value to other threads. Transient, so they are recomputed after deserialization.
	 */
	private transient volatile Point3D direction = null;
	private transient volatile Double length = null;

	@Override
	public int sizeOf() {
		// Size estimate counts the two endpoints as equal-sized points plus one unit for the
		// infinite flag.
		return start.sizeOf() * 2 + 1;
	}
	
	public Line3D(final Point3D start, final Point3D end, final boolean infinite) {
		super();
		this.start = start;
		this.end = end;
		this.infinite = infinite;
	}

	@Override
	public boolean equals(Object other) {
		if (other == this)
			return true;
		if (!(other instanceof Line3D otherLine))
			return false;
		return (infinite == otherLine.infinite) && (Objects.equals(start, otherLine.start)) && (Objects.equals(end, otherLine.end));
	}

	@Override
	public int hashCode() {
		return Objects.hash(start, end, infinite);
	}

	@Override
	public String toString() {
		return "start = " + start.toString() + ", end = " + end.toString() + (infinite ? "infinite" : "");
	}

	/**
	 * Returns the unit vector from start to end, computed once under the instance lock.
	 */
	public Point3D getDirection() {
		if (direction == null)
			synchronized (this) {
				if (direction == null) {
					// A degenerate line (start equals end) has no direction; an arbitrary x-axis
					// unit vector is used instead of dividing by a zero length.
					if (start.equals(end)) {
						direction = new Point3D(1.0, 0.0, 0.0);
					} else {
						Point3D difference = end.subtractVector(start);
						// Normalizes the difference, e.g. start (0,0,0) and end (3,4,0) give
						// length 5 and direction (0.6,0.8,0).
						direction = difference.multiplyScalar(1.0 / difference.getLength());
					}
				}
			}
		return direction;
	}

	/**
	 * Returns the length of the segment.
	 * 
	 * @return The length of the segment.
	 */
	public double getLength() {
		// Checked before the cache, so an infinite line never stores its finite segment length.
		if (infinite)
			return Double.POSITIVE_INFINITY;
		if (length == null)
			synchronized (this) {
				if (length == null)
					length = start.getDistance3D(end);
			}
		return length;
	}

	/**
	 * Is this Line3D horizontal (parallel to the XY2DPlane)?
	 * 
	 * @return TRUE when this Line3D is horizontal.
	 */
	public boolean isHorizontal() {
		return oT.eq(start.z, end.z);
	}

	/**
	 * Determines whether the Line3D is parallel to a given Line3D
	 * 
	 * @param other The other Line3D
	 * @return TRUE if the Line3Ds are parallel
	 */
	public boolean isParallel(Line3D other) {
		// Unit directions have a scalar product of 1 when equal and -1 when opposite, so the
		// absolute value treats opposite lines as parallel.
		return oT.eq(Math.abs(getDirection().scalarProduct(other.getDirection())), 1.0);
	}

	/**
	 * Determines if the Line3D is colinear to another
	 * 
	 * @param other The other Line3D
	 * @return TRUE if the Line3Ds are colinear
	 */
	public boolean isColinear(Line3D other) {
		if (!isParallel(other))
			return false;
		Point3D connection = other.start.subtractVector(start);
		// The offset between the starts lies along the direction only when its projection length
		// equals its full length.
		return oT.eq(Math.abs(connection.scalarProduct(getDirection())), connection.getLength());

	}

	/**
	 * Is a given point on this line?
	 * 
	 * @param p The Point to check
	 * @return True if the Point lies on this line
	 */
	public boolean isPointOnLine(Point3D p) {
		boolean isCongruent = false;
		final Point3D startVector = p.subtractVector(start);
		double scalarProduct = startVector.scalarProduct(getDirection());
		// The point is on the carrier line when its offset from start projects fully onto the
		// direction. A finite segment also needs that projection within [0, segment length].
		if (oT.eq(Math.abs(scalarProduct), startVector.getLength()) && (infinite
				|| (oT.eqgt(scalarProduct, 0.0) && oT.eqst(scalarProduct, end.subtractVector(start).getLength()))))
			isCongruent = true;
		return isCongruent;
	}

	/**
	 * Gets the Point on this line which is closest to the point provided
	 * 
	 * @param p The subject Point
	 * @return The Point on the line which is closest to the subject Point.
	 */
	public Point3D getClosestPoint(Point3D p) {
		Point3D direction = getDirection();
		// lambda is the signed distance along the unit direction from start to the foot of the
		// perpendicular.
		final double lambda = p.subtractVector(start).scalarProduct(direction);
		// A foot outside a finite segment clamps to whichever endpoint lies on that side.
		if (infinite || (oT.eqgt(lambda, 0.0) && oT.eqst(lambda, getLength())))
			return start.addVector(direction.multiplyScalar(lambda));
		else
			return oT.st(lambda, 0.0) ? start : end;
	}

	/**
	 * Gets the Point3D on the current Line3D which is closest to the given Line3D
	 * 
	 * @param line3D The given Line3D
	 * @return The Point3D on the current Line3D which is closest to the given Line3D
	 */
	public Point3D getClosestPoint(Line3D line3D) {
		return getShortestConnection(line3D).start;
	}

	/**
	 * Creates the shortest connection between the current Line3D and a given Line3D
	 * 
	 * @param other The given Line3D
	 * @return A zero length Line3D when one of the Line3Ds contains the other, otherwise a Line3D connecting the two
	 *         Line3Ds
	 */
	public Line3D getShortestConnection(Line3D other) {
		// Parallel lines have a zero cross product and a zero determinant, so they are handled
		// apart. When both are parallel and finite, control falls through to the endpoint search
		// below.
		if (isParallel(other)) {
			if (other.infinite) {
				// See, if the start of this is on the other. If it is, connect to self.
				if (other.isPointOnLine(start))
					return new Line3D(start, start, false);
				else
					// No, it isn't so, one end of the connection will be this' start.
					// It's other end lies on the other line. Go and find it...
					return new Line3D(start, other.getClosestPoint(start), false);

			} else if (infinite) {
				// Just check, if the other's start lies on this. If it does, connect to self.
				if (isPointOnLine(other.start))
					return new Line3D(other.start, other.start, false);
				else {
					Point3D closest = getClosestPoint(other.start);
					return new Line3D(closest, other.start, false);
				}
			}
		} else {
			// Solve start + lambda * u + k * n = otherStart + mu * v for lambda and mu,
			// where n is perpendicular to both directions u and v.
			Point3D thisDirection = getDirection();
			Point3D otherStart = other.start;
			Point3D otherDirection = other.getDirection();
			Point3D normal = thisDirection.crossProduct(otherDirection);
			// Determinant of the 3x3 system with columns u, v and n. It is non-zero while the
			// directions are not parallel.
			double determinant = thisDirection.x * otherDirection.y * normal.z - thisDirection.x * normal.y * otherDirection.z
					- otherDirection.x * thisDirection.y * normal.z + otherDirection.x * normal.y * thisDirection.z
					+ normal.x * thisDirection.y * otherDirection.z - normal.x * otherDirection.y * thisDirection.z;
			// lambda and mu come from solving the system by Cramer's rule for the parameters of
			// the closest points on each line.
			double lambda = -(otherDirection.x * normal.y * start.z - otherDirection.x * normal.z * start.y
					- normal.x * otherDirection.y * start.z + normal.x * otherDirection.z * start.y
					+ otherDirection.y * normal.z * start.x - normal.y * otherDirection.z * start.x
					- otherDirection.x * normal.y * otherStart.z + otherDirection.x * normal.z * otherStart.y
					+ normal.x * otherDirection.y * otherStart.z - normal.x * otherDirection.z * otherStart.y
					- otherDirection.y * normal.z * otherStart.x + normal.y * otherDirection.z * otherStart.x)
					/ determinant;
			double mu = -(thisDirection.x * normal.y * start.z - thisDirection.x * normal.z * start.y
					- normal.x * thisDirection.y * start.z + normal.x * thisDirection.z * start.y
					+ thisDirection.y * normal.z * start.x - normal.y * thisDirection.z * start.x
					- thisDirection.x * normal.y * otherStart.z + thisDirection.x * normal.z * otherStart.y
					+ normal.x * thisDirection.y * otherStart.z - normal.x * thisDirection.z * otherStart.y
					- thisDirection.y * normal.z * otherStart.x + normal.y * thisDirection.z * otherStart.x)
					/ determinant;
			Point3D closestOnThis = start.addVector(thisDirection.multiplyScalar(lambda));
			Point3D closestOnOther = otherStart.addVector(otherDirection.multiplyScalar(mu));
			// The analytic solution is used only when both feet lie within their finite segments.
			// Otherwise the endpoint search below gives the closest pair.
			if ((infinite || isPointOnLine(closestOnThis)) && (other.infinite || other.isPointOnLine(closestOnOther))) {
				if (closestOnThis.equals(closestOnOther))
					// Crossing Lines3D
					return new Line3D(closestOnThis, closestOnThis, false);
				else
					return new Line3D(closestOnThis, closestOnOther, false);
			}
		}

		// Find the end point of either segment that lies closest to the other segment.
		Point3D closestPointToTheOtherLine = start;
		// For non-crossing finite segments the minimum is reached at an endpoint of one of them,
		// so all four endpoint projections are compared.
		double mininimumDistance = other.getClosestPoint(start).getDistance3D(start);
		double distanceToEnd = other.getClosestPoint(end).getDistance3D(end);
		if (distanceToEnd < mininimumDistance) {
			mininimumDistance = distanceToEnd;
			closestPointToTheOtherLine = end;
		}

		// Our start and end may be closer to other.start and other.end. We
		// will find out.
		Point3D closestOfThisToOtherStart = getClosestPoint(other.start);
		double distanceToOtherStart = closestOfThisToOtherStart.getDistance3D(other.start);
		if (distanceToOtherStart < mininimumDistance) {
			mininimumDistance = distanceToOtherStart;
			closestPointToTheOtherLine = closestOfThisToOtherStart;
		}

		Point3D closestOfThisToOtherEnd = getClosestPoint(other.end);
		if (closestOfThisToOtherEnd.getDistance3D(other.end) < mininimumDistance)
			closestPointToTheOtherLine = closestOfThisToOtherEnd;

		// if it happens that they connect in the points of this or other
		if (other.isPointOnLine(closestPointToTheOtherLine))
			return new Line3D(closestPointToTheOtherLine, closestPointToTheOtherLine, false);
		Point3D closestPointOnTheOtherLine = other.getClosestPoint(closestPointToTheOtherLine);
		if (isPointOnLine(closestPointOnTheOtherLine))
			return new Line3D(closestPointOnTheOtherLine, closestPointOnTheOtherLine, false);

		return new Line3D(closestPointToTheOtherLine, closestPointOnTheOtherLine, false);
	}

}

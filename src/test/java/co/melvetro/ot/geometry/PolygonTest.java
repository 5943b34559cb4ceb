/*
 * Checks Polygon geometry on shapes with round numbers. It tests the area, winding direction and
 * point and contour containment of an L-shaped polygon. It then runs subtract, clip, join and
 * offset, whose MultiPolygon results list holes as children.
 */
package co.melvetro.ot.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import clipper2.offset.JoinType;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Planar polygons: area and containment, and the boolean operations run by the clipper. */
@RunWith(RobolectricTestRunner.class)
public class PolygonTest {

	/** An L: the 10 x 10 square without its north-east quarter (counterclockwise). */
	static Polygon ell() {
		// The points first run east along y = 0, so with y pointing up the ring turns
		// counterclockwise. The area is 100 − 25 = 75.
		return new Polygon(new Point(0, 0), new Point(10, 0), new Point(10, 5), new Point(5, 5), new Point(5, 10), new Point(0, 10));
	}

	static Polygon square(double x, double y, double size) {
		return new Polygon(new Point(x, y), new Point(x + size, y), new Point(x + size, y + size), new Point(x, y + size));
	}

	@Test
	public void areaAndContainmentOfAConcavePolygon() {
		Polygon ell = ell();
		assertEquals(75, ell.getArea(), 1e-9);
		assertEquals(LineStringType.ePolygonDirections.counterclockwise, ell.getDirection());
		Polygon reversed = new Polygon(ell.reversedPoints());
		// Reversing the points flips the direction but leaves the area unchanged.
		assertEquals(LineStringType.ePolygonDirections.clockwise, reversed.getDirection());
		assertEquals(75, reversed.getArea(), 1e-9);

		assertTrue(ell.isInside(new Point(2, 8)));
		assertTrue(ell.isInside(new Point(8, 2)));
		assertFalse(ell.isInside(new Point(8, 8)));          // the cut-out quarter
		// The square from (1, 1) to (3, 3) lies wholly in the L, and the one from (6, 6) to (8, 8)
		// lies wholly in the cut-out.
		assertTrue(ell.isInsideContour(square(1, 1, 2)));
		assertFalse(ell.isInsideContour(square(6, 6, 2)));
		// The square from (4, 4) to (7, 7) covers part of the L and part of the cut-out, so it
		// overlaps without lying inside.
		assertTrue(ell.overlapsContour(square(4, 4, 3)));
		assertFalse(ell.overlapsContour(square(6, 6, 2)));
	}

	@Test
	public void subtractsAndOffsetsThroughTheClipper() {
		// Overlapping corner: the L of the brief's input is what remains.
		List<MultiPolygon> rest = square(0, 0, 10).subtract(square(5, 5, 10), 3);
		assertEquals(1, rest.size());
		assertEquals(75, rest.get(0).getArea(), 1e-9);
		assertTrue(rest.get(0).isInside(new Point(2, 8)));
		assertFalse(rest.get(0).isInside(new Point(8, 8)));
		assertEquals(LineStringType.ePolygonDirections.counterclockwise, rest.get(0).getDirection());

		// A hole: the outer ring stays, the hole becomes a child running the other way.
		List<MultiPolygon> holed = square(0, 0, 10).subtract(square(4, 4, 2), 3);
		assertEquals(1, holed.size());
		// The outer ring reports its full 100, with the hole not subtracted, and the 2 × 2 hole
		// reports its own area of 4.
		assertEquals(100, holed.get(0).getArea(), 1e-9);
		assertEquals(1, holed.get(0).getChildren().size());
		MultiPolygon hole = holed.get(0).getChildren().get(0);
		assertEquals(4, hole.getArea(), 1e-9);
		assertEquals(LineStringType.ePolygonDirections.clockwise, hole.getDirection());

		assertEquals(25, square(0, 0, 10).clip(square(5, 5, 10), 3).get(0).getArea(), 1e-9);
		// The intersection is the shared 5 × 5 corner; the union is 100 + 100 − 25 = 175.
		assertEquals(175, square(0, 0, 10).join(square(5, 5, 10), 3).getArea(), 1e-9);

		// Mitred offset of a square by 1 on each side; a negative one shrinks it.
		assertEquals(144, square(0, 0, 10).offset(1, 2, JoinType.Miter).get(0).getArea(), 1e-6);
		assertEquals(64, square(0, 0, 10).offset(-1, 2, JoinType.Miter).get(0).getArea(), 1e-6);
	}
}

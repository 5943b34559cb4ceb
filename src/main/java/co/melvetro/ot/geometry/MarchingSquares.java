/*
 * Traces iso-contour polygons through a 2D float grid at one or more thresholds using marching
 * squares. calculateIsoCellPolygons walks closed loops of boundary cells over the grid plus a
 * one-cell padding ring, and sorts them by whether they touch a saddle cell (category 5 or 10).
 * fixAmbiguousIsoCellPolygons then splits or merges loops at those saddles. doCalculatePolygons
 * turns each loop of cells into contour points interpolated on cell borders, optionally scaled
 * into an output coordinate range. The multi-threshold entry point runs this pipeline once per
 * threshold in parallel and collects the results in a PolygonBundle.
 */
package co.melvetro.ot.geometry;

import android.util.Log;

import co.melvetro.ot.arrays.Float2D;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

/**
 * Instances carry no fields; every step works on data created inside the call.
 */
public class MarchingSquares
{
	MarchingSquares()
	{
	}

	// region PUBLIC INTERFACE
	public static class Field2OutputRange
	{
		double rowLowerBound;
		double rowUpperBound;
		double colLowerBound;
		double colUpperBound;

		public Field2OutputRange(double rowLowerBound, double rowUpperBound, double colLowerBound, double colUpperBound)
		{
			this.rowLowerBound = rowLowerBound;
			this.rowUpperBound = rowUpperBound;
			this.colLowerBound = colLowerBound;
			this.colUpperBound = colUpperBound;
		}
	}

	// region Generate
	public PolygonBundle calculatePolygons(Float2D field, float[] thresholds, Field2OutputRange field2OutputRange, int minimumPointCount)
	{
		// Each threshold writes only its own array slot, so the parallel unordered stream needs no
		// locking. The bundle is then filled sequentially, in the order of the thresholds array.
		Object[] bundleItems = new Object[thresholds.length];
		IntStream.range(0, thresholds.length).parallel().unordered().forEach(i -> bundleItems[i] = calculatePolygons(field, thresholds[i], field2OutputRange, minimumPointCount));

		PolygonBundle bundle = new PolygonBundle();
		for (int i = 0; i < thresholds.length; i++)
			bundle.add(thresholds[i], (List<Polygon>) bundleItems[i]);
		return bundle;
	}

	public List<Polygon> calculatePolygons(Float2D field, float threshold, Field2OutputRange field2OutputRange, int minimumPointCount)
	{
		// The order matters: cell loops are traced first, then saddle cells are resolved on those
		// loops, and only then are cells turned into contour points. minimumPointCount is
		// therefore compared against cell counts, not output point counts.
		return doCalculatePolygons(field, threshold, fixAmbiguousIsoCellPolygons(calculateIsoCellPolygons(field, threshold, minimumPointCount), minimumPointCount), field2OutputRange);
	}
	// endregion
	// endregion

	// region HELPER CLASSES
	private static class OutputPointList
	{
		/**
		 * Collects the contour points of one polygon, scaling them into the output range on
		 * insertion and dropping a point equal to the one just added.
		 */
		protected final List<Point> points;
		private final Field2OutputRange field2OutputRange;
		private final double dX;
		private final double dY;

		public OutputPointList(Float2D field, int capacity, Field2OutputRange field2OutputRange)
		{
			this.points = new ArrayList<>(capacity);
			this.field2OutputRange = field2OutputRange;
			if (field2OutputRange != null)
			{
				// The step is the output span divided by the number of index intervals. For
				// example, 11 rows over 0..100 give dY = 10, so grid row 3.5 maps to 35.
				this.dY = (field2OutputRange.rowUpperBound - field2OutputRange.rowLowerBound) / (field.getRowCount() - 1);
				this.dX = (field2OutputRange.colUpperBound - field2OutputRange.colLowerBound) / (field.getColumnCount() - 1);
			}
			else
			{
				// Left at zero because add does not scale points when no range is given.
				this.dY = 0;
				this.dX = 0;
			}
		}

		public void add(Point point)
		{
			if (field2OutputRange != null)
				point = new Point(point.x * dX + field2OutputRange.colLowerBound, point.y * dY + field2OutputRange.rowLowerBound);
			// Scaling happens before the duplicate check, so points that only coincide after
			// scaling are also collapsed.
			if (!points.isEmpty() && point.equals(points.get(points.size() - 1)))
				return;

			points.add(point);
		}
	}

	/**
	 * Loops are split by whether any of their cells is a saddle; only the ambiguous ones need the
	 * split/merge pass.
	 */
	static class PolygonContainer
	{
		public List<Polygon> ambiguousPolygons = new ArrayList<>();
		public List<Polygon> unambiguousPolygons = new ArrayList<>();

		private PolygonContainer()
		{
		}
	}

	/**
	 * A cell stored as a Point so that a loop of cells can be held in a Polygon and searched with
	 * getPointIndex. Its x/y are cell coordinates, where cell (x, y) spans grid columns x-1..x and
	 * rows y-1..y.
	 */
	static class IsoCell extends Point
	{
		/**
		 * Four-bit corner mask: 8 top-left, 4 top-right, 2 bottom-right, 1 bottom-left.
		 */
		int category;
		boolean bDiagonalConnected;

		public IsoCell(Float2D field, Point origin, float threshold)
		{
			super(origin.x, origin.y);
			category = getCategoryOfCell(field, origin.y, origin.x, threshold);
			// For saddles, a cell average at or above the threshold means the two solid corners
			// are joined through the centre.
			bDiagonalConnected = category == 5 || category == 10 ? getAverageOfCell(field, origin.y, origin.x) >= threshold : false;
		}

		public Point getStart(Float2D field, float threshold, boolean bFirstAvailable)
		{
			CellBorder cellBorder = getStartBorder(bFirstAvailable);
			return interpolateIntersection(field, threshold, cellBorder);
		}

		/**
		 * The border where the contour enters this cell. For saddles, the flag picks one of the
		 * cell's two segments, and the same flag passed to getEndBorder gives that segment's other
		 * end.
		 */
		public CellBorder getStartBorder(boolean bFirstAvailable)
		{
			switch (category)
			{
				case 1:
				case 9:
				case 13:
					return CellBorder.bottom;
				case 2:
				case 3:
				case 11:
					return CellBorder.right;
				case 4:
				case 6:
				case 7:
					return CellBorder.top;
				case 5:
					return bFirstAvailable ? CellBorder.top : CellBorder.bottom;
				case 8:
				case 12:
				case 14:
					return CellBorder.left;
				case 10:
					return bFirstAvailable ? CellBorder.left : CellBorder.right;
				default:
					throw new RuntimeException("Invalid category for start border.");
			}
		}

		public Point getEnd(Float2D field, float threshold, boolean bFirstAvailable)
		{
			CellBorder cellBorder = getEndBorder(bFirstAvailable);
			return interpolateIntersection(field, threshold, cellBorder);
		}

		public CellBorder getEndBorder(boolean bFirstAvailable)
		{
			switch (category)
			{
				case 1:
				case 3:
				case 7:
					return CellBorder.left;
				case 2:
				case 6:
				case 14:
					return CellBorder.bottom;
				case 4:
				case 12:
				case 13:
					return CellBorder.right;
				// When the centre is solid, the segments cut off the empty corners (top–left,
				// bottom–right); otherwise they cut off the solid ones (top–right, bottom–left).
				case 5:
					if (bDiagonalConnected)
						return bFirstAvailable ? CellBorder.left : CellBorder.right;
					else
						return bFirstAvailable ? CellBorder.right : CellBorder.left;
				case 8:
				case 9:
				case 11:
					return CellBorder.top;
				// When the centre is solid, the segments are left–bottom and right–top; otherwise
				// they are left–top and right–bottom.
				case 10:
					if (bDiagonalConnected)
						return bFirstAvailable ? CellBorder.bottom : CellBorder.top;
					else
						return bFirstAvailable ? CellBorder.top : CellBorder.bottom;
				default:
					throw new RuntimeException("Invalid category for end border.");
			}
		}

		/**
		 * Returns the crossing point on one border in cell coordinates. Each endpoint pairs a
		 * corner value with its position 0 or 1 along the border; corners in the padding read as
		 * negative infinity.
		 */
		public Point interpolateIntersection(Float2D field, float threshold, CellBorder border)
		{
			Point p1;
			Point p2;
			switch (border)
			{
				case top:
					p1 = new Point(getPixelValue(field, y - 1, x - 1), 0.0);
					p2 = new Point(getPixelValue(field, y - 1, x), 1.0);
					break;
				case left:
					p1 = new Point(getPixelValue(field, y - 1, x - 1), 0.0);
					p2 = new Point(getPixelValue(field, y, x - 1), 1.0);
					break;
				case right:
					p1 = new Point(getPixelValue(field, y - 1, x), 0.0);
					p2 = new Point(getPixelValue(field, y, x), 1.0);
					break;
				default:
					p1 = new Point(getPixelValue(field, y, x - 1), 0.0);
					p2 = new Point(getPixelValue(field, y, x), 1.0);
					break;
			}

			// interpolate intersection and clamp between 0.3 and 0.7
			double xIntersection = Math.max(0.3, Math.min(0.7, oT.Geometry.interpolateLinear(p1, p2, threshold)));
			// Shifts the fraction back onto the chosen border: top and bottom vary in x, left and
			// right vary in y. A raw fraction of 0.25 on the top border of cell (4, 2) becomes 0.3
			// and yields (3.3, 1).
			switch (border)
			{
				case top:
					return new Point(x - 1.0 + xIntersection, y - 1.0);
				case left:
					return new Point(x - 1.0, y - 1.0 + xIntersection);
				case right:
					return new Point(x, y - 1.0 + xIntersection);
				default:
					return new Point(x - 1.0 + xIntersection, y);
			}
		}
	}
	// endregion

	// region CORE METHODS
	private static List<Polygon> doCalculatePolygons(Float2D field, float threshold, List<Polygon> polygons, Field2OutputRange field2OutputRange)
	{
		// Results are stored by index, so output order matches input order even though the loops
		// are processed in parallel.
		Polygon[] scaledPolygons = new Polygon[polygons.size()];

		IntStream.range(0, polygons.size()).parallel().forEach(i ->
		{
			Polygon isoCellPolygon = polygons.get(i);
			OutputPointList localPolygonList = new OutputPointList(field, isoCellPolygon.getPointCount(), field2OutputRange);

			for (int j = 0; j < isoCellPolygon.getPointCount(); j++)
			{
				IsoCell currentCell = (IsoCell) isoCellPolygon.getPoint(j);
				// A saddle has two possible segments, so pick the one whose end lies closest to
				// where the next cell's contour starts.
				if (currentCell.category == 5 || currentCell.category == 10)
				{ // create a connection to the next cell
					IsoCell nextIsoCell = (IsoCell) isoCellPolygon.getPoint(j + 1);
					boolean bUseStart1 = true;
					double distance = Double.MAX_VALUE;
					double lowestDistance = Double.MAX_VALUE;

					// find connection with shortest distance
					for (int k = 0; k < (nextIsoCell.category == 5 || nextIsoCell.category == 10 ? 2 : 1); k++)
					{
						// Only a saddle neighbour has a second start candidate to try.
						Point startPoint = nextIsoCell.getStart(field, threshold, k == 0);
						for (int l = 0; l < 2; l++)
							if ((distance = oT.Geometry.getDistancePoint2Point(startPoint, currentCell.getEnd(field, threshold, l == 0))) < lowestDistance)
							{
								lowestDistance = distance;
								// A start and an end requested with the same flag belong to the
								// same segment, so the chosen end fixes which start to emit.
								bUseStart1 = l == 0;
							}
					}

					localPolygonList.add(currentCell.getStart(field, threshold, bUseStart1));
				}
				else if (isCellInPaddingArea(field, currentCell))
				{
					// Padding cells have their outer corners outside the grid, so only categories
					// 1, 2, 3, 4, 6, 8, 9 and 12 occur here. Instead of interpolating toward
					// negative-infinity corners, they emit fixed half-cell points, giving
					// right-angled edges along the grid boundary.
					switch (currentCell.category)
					{
						case 1:
							localPolygonList.add(new Point(currentCell.x - 0.5, currentCell.y));
							localPolygonList.add(new Point(currentCell.x - 0.5, currentCell.y - 0.5));
							localPolygonList.add(new Point(currentCell.x - 1.0, currentCell.y - 0.5));
							break;
						case 2:
							localPolygonList.add(new Point(currentCell.x, currentCell.y - 0.5));
							localPolygonList.add(new Point(currentCell.x - 0.5, currentCell.y - 0.5));
							localPolygonList.add(new Point(currentCell.x - 0.5, currentCell.y));
							break;
						case 3:
							localPolygonList.add(new Point(currentCell.x, currentCell.y - 0.5));
							localPolygonList.add(new Point(currentCell.x - 1.0, currentCell.y - 0.5));
							break;
						case 4:
							localPolygonList.add(new Point(currentCell.x - 0.5, currentCell.y - 1.0));
							localPolygonList.add(new Point(currentCell.x - 0.5, currentCell.y - 0.5));
							localPolygonList.add(new Point(currentCell.x, currentCell.y - 0.5));
							break;
						case 6:
							localPolygonList.add(new Point(currentCell.x - 0.5, currentCell.y - 1.0));
							localPolygonList.add(new Point(currentCell.x - 0.5, currentCell.y));
							break;
						case 8:
							localPolygonList.add(new Point(currentCell.x - 1.0, currentCell.y - 0.5));
							localPolygonList.add(new Point(currentCell.x - 0.5, currentCell.y - 0.5));
							localPolygonList.add(new Point(currentCell.x - 0.5, currentCell.y - 1.0));
							break;
						case 9:
							localPolygonList.add(new Point(currentCell.x - 0.5, currentCell.y));
							localPolygonList.add(new Point(currentCell.x - 0.5, currentCell.y - 1.0));
							break;
						case 12:
							localPolygonList.add(new Point(currentCell.x - 1.0, currentCell.y - 0.5));
							localPolygonList.add(new Point(currentCell.x, currentCell.y - 0.5));
							break;
					}
				}
				else
					localPolygonList.add(currentCell.getStart(field, threshold, true));
			}

			// Loops that collapse to fewer than three points after duplicate removal leave a null
			// entry in the result.
			if (localPolygonList.points.size() >= 3)
				scaledPolygons[i] = new Polygon(localPolygonList.points);
		});

		return Arrays.asList(scaledPolygons);
	}

	/**
	 * Resolves saddle cells by rewriting the ambiguous loops in place. A loop that passes through
	 * the same saddle twice may be split in two, and two loops sharing a saddle may be joined into
	 * one. The loop is chosen by the diagonal connection and the winding of both loops. The
	 * resulting ambiguous list is reused as the return value, with the unambiguous loops appended.
	 */
	private static List<Polygon> fixAmbiguousIsoCellPolygons(PolygonContainer container, int minimumPointCount)
	{
		List<Polygon> ambiguousPolygons = container.ambiguousPolygons;
		for (int i = 0; i < ambiguousPolygons.size(); i++)
		{
			Polygon isoCellPolygon = ambiguousPolygons.get(i);
			for (int j = 0; j < isoCellPolygon.getPointCount(); j++)
			{
				IsoCell isoCell = (IsoCell) isoCellPolygon.getPoint(j);
				// only ambiguous cells need fixing
				if (isoCell.category != 5 && isoCell.category != 10)
					continue;

				// isoCell is in scope only while this j loop iterates, and the indices here refer
				// to positions within the current polygons.
				int polygon1PointIndex = j;
				int polygon2PointIndex;
				Polygon polygon1InCWOrder;
				Polygon polygon2InCWOrder;

				boolean bSplitAlreadyExists = false;
				Polygon polygon2;
				int toBeRemoved = -1;
				int index;
				// A second occurrence of the same cell after j means this loop crosses itself at
				// the saddle.
				if ((index = isoCellPolygon.getPointIndex(isoCell, j + 1)) != -1)
				{ // split polygon
					// points1 keeps the path around the outside of the crossing, and points2 is
					// the inner excursion between the two visits.
					List<Point> points1 = new ArrayList<>(j);
					for (int k = 0; k <= j; k++)
						points1.add(isoCellPolygon.getPoint(k));
					for (int k = index + 1; k < isoCellPolygon.getPointCount(); k++)
						points1.add(isoCellPolygon.getPoint(k));
					List<Point> points2 = new ArrayList<>(index - j);
					for (int k = j + 1; k <= index; k++)
						points2.add(isoCellPolygon.getPoint(k));
					polygon1InCWOrder = new Polygon(points1);
					polygon2 = new Polygon(points2);
					polygon2PointIndex = -1;

					bSplitAlreadyExists = true;
				}
				else
				{ // find a polygon that contains isoCell and stitch
					toBeRemoved = -1;
					AtomicInteger localIndex = new AtomicInteger(-1);
					// Only later polygons are searched, since earlier ones have already been
					// processed. The matching polygon's index is returned, and the cell's position
					// inside it is passed out through localIndex.
					if ((toBeRemoved = IntStream.range(i + 1, ambiguousPolygons.size()).parallel().unordered().filter(l ->
					{
						int k;
						if ((k = ambiguousPolygons.get(l).getPointIndex(isoCell)) != -1)
						{
							localIndex.set(k);
							return true;
						}
						return false;
					}).findAny().orElse(-1)) != -1)
					{
						polygon2 = ambiguousPolygons.get(toBeRemoved);

						polygon1InCWOrder = isoCellPolygon;
						polygon2PointIndex = localIndex.get();
					}
					else
					{
						polygon2 = null;
						toBeRemoved = -1;
						polygon1InCWOrder = null;
						polygon2PointIndex = -1;
					}

					if (polygon2 == null)
						continue;
				}

				// if the directions differ and polygon1 lies inside polygon2, swap both polygons
				boolean bH = polygon1InCWOrder.getDirection() == LineStringType.ePolygonDirections.clockwise;
				boolean bH2 = polygon2.getDirection() == LineStringType.ePolygonDirections.clockwise;
				// With opposite windings, one loop may be a hole inside the other. A point of
				// polygon1 that polygon2 lacks decides whether polygon1 lies inside; if so, the
				// roles and indices are swapped so the rule below sees the outer loop first.
				if (bH != bH2)
				{
					Point pIntersection = null;
					for (Point p2 : polygon1InCWOrder.getPoints())
						if (!polygon2.getPoints().contains(p2))
						{
							pIntersection = p2;
							break;
						}

					if (pIntersection != null && polygon2.isInside(pIntersection))
					{
						oT.Logging.log(Log.DEBUG, "Marching Squares: Switching polygons");

						bH = !bH;
						bH2 = !bH2;
						Polygon polygon = polygon1InCWOrder;
						polygon1InCWOrder = polygon2;
						polygon2 = polygon;
						int l = polygon1PointIndex;
						polygon1PointIndex = polygon2PointIndex;
						polygon2PointIndex = l;
					}
				}

				// Joining is chosen when the windings and the diagonal connection agree: both
				// clockwise and connected, both counter-clockwise and not connected, or mixed with
				// the first loop's winding deciding. In every other case the loops stay separate.
				if (bH && bH2 && isoCell.bDiagonalConnected || !bH && !bH2 && !isoCell.bDiagonalConnected || bH && !bH2 && !isoCell.bDiagonalConnected || !bH && bH2 && isoCell.bDiagonalConnected)
				{// merge polygons
					// A self-crossing loop that should stay joined is left as it is.
					if (bSplitAlreadyExists)
						continue;
					List<Point> newPoints = new ArrayList<>(polygon1InCWOrder.getPointCount() + polygon2.getPointCount());
					// Splices polygon2 into polygon1 at the shared cell, so the cell appears twice
					// in the joined loop. For example, A0..A3 joined at A1 with B0..B2 at B1 gives
					// A0 A1 B2 B0 B1 A2 A3.
					for (int k = 0; k <= polygon1PointIndex; k++)
						newPoints.add(polygon1InCWOrder.getPoint(k));
					for (int k = polygon2PointIndex + 1; k < polygon2.getPointCount(); k++)
						newPoints.add(polygon2.getPoint(k));
					for (int k = 0; k <= polygon2PointIndex; k++)
						newPoints.add(polygon2.getPoint(k));
					for (int k = polygon1PointIndex + 1; k < polygon1InCWOrder.getPointCount(); k++)
						newPoints.add(polygon1InCWOrder.getPoint(k));

					polygon1InCWOrder = new Polygon(newPoints);
					ambiguousPolygons.set(i, polygon1InCWOrder);
					// toBeRemoved is always greater than i, so slot i is unaffected by the
					// removal.
					ambiguousPolygons.remove(toBeRemoved);
				}
				else
				{
					if (!bSplitAlreadyExists)
						continue;
					// The inner part is appended to the end of the list, so the outer i loop
					// visits it later and can resolve its own saddles.
					ambiguousPolygons.set(i, polygon1InCWOrder);
					ambiguousPolygons.add(polygon2);
				}

				// Continues scanning from j in the rewritten loop; the cells before j are kept at
				// the same positions in every rewrite.
				isoCellPolygon = polygon1InCWOrder;
			}
		}

		// Runs backwards so that removals do not shift indices that have not been checked yet.
		if (minimumPointCount > 0)
			for (int k = ambiguousPolygons.size() - 1; k >= 0; k--)
				if (ambiguousPolygons.get(k).getPointCount() < minimumPointCount)
					ambiguousPolygons.remove(k);

		// append unambiguous polygons
		ambiguousPolygons.addAll(container.unambiguousPolygons);
		return ambiguousPolygons;
	}

	/**
	 * Cell coordinates run from 0 to rowCount and 0 to columnCount, one more than the grid in each
	 * direction. This adds a padding ring that closes contours touching the grid edge.
	 */
	private static PolygonContainer calculateIsoCellPolygons(Float2D field, float threshold, int minimumPointCount)
	{
		int height = field.getRowCount() + 1;
		int width = field.getColumnCount() + 1;

		ReadWriteActionLock lock = new ReadWriteActionLock();
		// Holds every cell already placed on a loop, so each loop is traced only from the first of
		// its cells reached.
		HashSet<Point> stopPoints = new HashSet<>(field.getLength());
		PolygonContainer container = new PolygonContainer();

		IntStream.range(0, height).parallel().forEach(y ->
		{
			for (int x = 0; x < width; x++)
			{
				Point startPoint = new Point(x, y);

				int category = getCategoryOfCell(field, y, x, threshold);
				// A cheap read-locked check filters visited cells. The write lock then rechecks,
				// because another row may have traced the same loop between the two locks.
				if (category != 0 && category != 15 && !(boolean) lock.readAction(() -> stopPoints.contains(startPoint)))
				{
					int finalCategory = category;
					final int yy = y;
					final int xx = x;
					lock.writeAction(() ->
					{
						if (stopPoints.contains(startPoint))
							return;

						int localCategory = finalCategory;
						int localY = yy;
						int localX = xx;

						List<Point> linePoints = new ArrayList<>();
						boolean bAmbiguousCell = false;

						// Only matters when the start cell is a saddle, where the step depends on
						// the previous direction.
						StepDirection lastStepDirection = StepDirection.right;

						Point isoCell = startPoint;
						do
						{
							linePoints.add(new IsoCell(field, isoCell, threshold));
							bAmbiguousCell = bAmbiguousCell || localCategory == 5 || localCategory == 10;
							// Saddle cells can lie on two loops; marking them here does not stop a
							// later trace from walking through them again.
							stopPoints.add(isoCell);

							lastStepDirection = getPerimeterStepDirection(localCategory, lastStepDirection);
							// step around the polygon by incrementing the coordinates
							switch (lastStepDirection)
							{
								case down:
									localY++;
									break;
								case up:
									localY--;
									break;
								case right:
									localX++;
									break;
								case left:
									localX--;
									break;
								default:
									throw new RuntimeException("None step.");
							}

							// For example, a single solid point at row 2, column 3 is traced as
							// cells (3,2) category 2 down, (3,3) category 4 right, (4,3) category
							// 8 up, and (4,2) category 1 left, returning to (3,2).
							isoCell = new Point(localX, localY);
							localCategory = getCategoryOfCell(field, localY, localX, threshold);
						} while (!isoCell.equals(startPoint));

						// The cells of a dropped loop stay in stopPoints, so the loop is not
						// traced again.
						if (minimumPointCount > 0 && linePoints.size() < minimumPointCount)
							return;
						Polygon polygon = new Polygon(linePoints);

						if (bAmbiguousCell)
							container.ambiguousPolygons.add(polygon);
						else
							container.unambiguousPolygons.add(polygon);
					});
				}
			}
		});

		return container;
	}

	/**
	 * Cell (x, y) uses grid corners at rows y-1..y and columns x-1..x. For example, if only the
	 * top-left and bottom-right corners are solid, the category is 8 | 2 = 10.
	 */
	private static int getCategoryOfCell(Float2D field, int y, int x, float threshold)
	{
		int category = 0;

		x--;
		y--;

		if (isPixelSolid(field, y, x, threshold))
			category = 8;
		if (isPixelSolid(field, y, x + 1, threshold))
			category |= 4;
		if (isPixelSolid(field, y + 1, x + 1, threshold))
			category |= 2;
		if (isPixelSolid(field, y + 1, x, threshold))
			category |= 1;

		return category;
	}

	private static int getCategoryOfCell(Float2D field, double y, double x, float threshold)
	{
		return getCategoryOfCell(field, (int) y, (int) x, threshold);
	}

	private static float getAverageOfCell(Float2D field, int y, int x)
	{
		x--;
		y--;

		return (getPixelValue(field, y, x) + getPixelValue(field, y, x + 1) + getPixelValue(field, y + 1, x + 1) + getPixelValue(field, y + 1, x)) / 4;
	}

	private static float getAverageOfCell(Float2D field, double y, double x)
	{
		return getAverageOfCell(field, (int) y, (int) x);
	}

	/**
	 * Grid points in the padding ring are never solid, so contours close along the grid boundary.
	 */
	private static boolean isPixelSolid(Float2D field, int y, int x, float threshold)
	{
		if (isGridPointInPaddingArea(field, y, x))
			return false;
		return field.get(y, x) >= threshold;
	}

	/**
	 * Returns negative infinity in the padding ring, which places a padding value below every
	 * finite threshold.
	 */
	private static float getPixelValue(Float2D field, int y, int x)
	{
		if (isGridPointInPaddingArea(field, y, x))
			return Float.NEGATIVE_INFINITY;
		return field.get(y, x);
	}

	private static float getPixelValue(Float2D field, double y, double x)
	{
		return getPixelValue(field, (int) y, (int) x);
	}

	private static boolean isGridPointInPaddingArea(Float2D field, int y, int x)
	{
		return y < 0 || y >= field.getRowCount() || x < 0 || x >= field.getColumnCount();
	}

	private static boolean isCellInPaddingArea(Float2D field, IsoCell isoCell)
	{
		// Cells with index 0 or equal to the count lie on the padding ring, since cell
		// coordinates are offset by one.
		return isoCell.y == 0 || isoCell.x == 0 || isoCell.y >= field.getRowCount() || isoCell.x >= field.getColumnCount();
	}

	/**
	 * noPolygons is the cell category. The step leaves through the cell's end border, e.g.
	 * category 2 ends on the bottom border and steps down. Categories 0 and 15 return none.
	 */
	private static StepDirection getPerimeterStepDirection(int noPolygons, StepDirection lastStep)
	{
		switch (noPolygons)
		{
			case 1:
			case 3:
			case 7:
				return StepDirection.left;
			case 2:
			case 6:
			case 14:
				return StepDirection.down;
			case 4:
			case 12:
			case 13:
				return StepDirection.right;
			case 8:
			case 9:
			case 11:
				return StepDirection.up;
			case 5:
				// ambiguous cases, what to return depends on where we came from
				return lastStep == StepDirection.up ? StepDirection.left : StepDirection.right;
			case 10:
				// ambiguous cases, what to return depends on where we came from
				return lastStep == StepDirection.right ? StepDirection.up : StepDirection.down;
		}
		return StepDirection.none;
	}
	// endregion

	// region Enums
	private enum StepDirection
	{
		up,
		left,
		right,
		down,
		none
	}

	/**
	 * The four sides of a cell where a contour can enter or leave.
	 */
	private enum CellBorder
	{
		left,
		top,
		right,
		bottom
	}
	// endregion
}

/*
 * Presents a center layer as a grid grown by one data point on each side where a suitable neighbor
 * layer touches it. The constructor sorts the given neighbors into eight directions by comparing
 * each neighbor's center and edges with the center grid. It keeps a corner only when both sides
 * next to it were found, then widens the box to build paddedGrid. getRawField assembles the whole
 * padded field from south to north, and getValueByIndex maps one flat index back to the center
 * layer or a neighbor. Padding with no neighbor behind it reads as 0f.
 */
package co.melvetro.griddeddataformat;

import co.melvetro.ot.arrays.Float2D;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.GeoEnum.CardinalDirections;
import co.melvetro.ot.geospatial.GridDefinition;

import java.util.HashMap;
import java.util.List;

public class PaddedLayer extends LayerBase
{

	/**
	 * At most one neighbor per direction: a later neighbor matching the same direction replaces
	 * the earlier one.
	 */
	private final HashMap<CardinalDirections, Layer> neighbors = new HashMap<>(8);
	private final Layer centerLayer;
	private final GridDefinition paddedGrid;

	public PaddedLayer(Layer centerLayer, List<Layer> neighbors)
	{
		// Element length and dimensions come from the center layer, so the padded layer reports
		// the same per-point layout.
		super(centerLayer.elementLengthFloats, centerLayer.dimensions);

		this.centerLayer = centerLayer;
		var centerGrid = centerLayer.getGridDefinition();
		// Starts as the center's own extent and is only widened below, by the kept neighbors.
		var paddedArea = new BoundingBox(centerLayer.getGridDefinition());
		for (var neighbor : neighbors)
		{
			var z = neighbor.getGridDefinition();
			Coordinates zc = z.getCenter();

			// Direction is chosen by where the neighbor's center falls: north of the center's
			// north edge, south of its south edge, or else within the center's latitude span.
			if (zc.lat() > centerGrid.lat_North)
			{// North
				// The neighbor's facing edge must be no more than one deltaLat from the center's
				// edge, so tiles further off are ignored.
				if (Math.abs(z.lat_South - centerGrid.lat_North) <= centerGrid.deltaLat)
				{
					if (zc.lng() < centerGrid.lng_West)
					{
						if (Math.abs(z.lng_East - centerGrid.lng_West) <= centerGrid.deltaLng) //TODO: use epsilon in the difference check
							this.neighbors.put(CardinalDirections.NorthWest, neighbor);
					}
					else if (zc.lng() > centerGrid.lng_East)
					{
						if (Math.abs(z.lng_West - centerGrid.lng_East) <= centerGrid.deltaLng) //TODO: use epsilon in the difference check
							this.neighbors.put(CardinalDirections.NorthEast, neighbor);
					}
					else if (centerGrid.dataPointColCount== z.dataPointColCount)
						this.neighbors.put(CardinalDirections.North, neighbor);
				}
			}
			else if (zc.lat() < centerGrid.lat_South)
			{// South
				if (Math.abs(z.lat_North - centerGrid.lat_South) <= centerGrid.deltaLat)
				{
					if (zc.lng() < centerGrid.lng_West)
					{
						if (Math.abs(z.lng_East - centerGrid.lng_West) <= centerGrid.deltaLng) //TODO: use epsilon in the difference check
							this.neighbors.put(CardinalDirections.SouthWest, neighbor);

					}
					else if (zc.lng() > centerGrid.lng_East)
					{
						if (Math.abs(z.lng_West - centerGrid.lng_East) <= centerGrid.deltaLng) //TODO: use epsilon in the difference check
							this.neighbors.put(CardinalDirections.SouthEast, neighbor);
					}
					else if (centerGrid.dataPointColCount== z.dataPointColCount)
						this.neighbors.put(CardinalDirections.South, neighbor);
				}
			}
			else if (centerGrid.dataPointRowCount== z.dataPointRowCount)
			{// Center LAT
				// This branch is reached only when the row counts match, so a West or East
				// neighbor's row r lines up with center row r in getPaddedSideValue.
				if (zc.lng() < centerGrid.lng_West)
				{
					if (Math.abs(z.lng_East - centerGrid.lng_West) <= centerGrid.deltaLng) //TODO: use epsilon in the difference check
						this.neighbors.put(CardinalDirections.West, neighbor);
				}
				else if (zc.lng() > centerGrid.lng_East)
				{
					if (Math.abs(z.lng_West - centerGrid.lng_East) <= centerGrid.deltaLng) //TODO: use epsilon in the difference check
						this.neighbors.put(CardinalDirections.East, neighbor);
				}
			}
		}
		// Each flag records whether one edge neighbor was found; the corner removals below test
		// them in pairs.
		boolean horizontal = this.neighbors.containsKey(CardinalDirections.North);
		boolean vertical = this.neighbors.containsKey(CardinalDirections.South);
		boolean dexter = this.neighbors.containsKey(CardinalDirections.West);
		boolean sinister = this.neighbors.containsKey(CardinalDirections.East);

		// corners are only kept when both adjacent sides are present
		if (!(horizontal && dexter))
			this.neighbors.remove(CardinalDirections.NorthWest);
		if (!(horizontal && sinister))
			this.neighbors.remove(CardinalDirections.NorthEast);
		if (!(vertical && dexter))
			this.neighbors.remove(CardinalDirections.SouthWest);
		if (!(vertical && sinister))
			this.neighbors.remove(CardinalDirections.SouthEast);

		//Normalize the paddedArea
		double north = paddedArea.lat_North;
		// Each kept neighbor widens the extent by one step. For example, with center north 50.0,
		// deltaLat 0.25 and a North neighbor whose lat_South is 50.0, north becomes 50.25.
		double south = paddedArea.lat_South;
		double west = paddedArea.lng_West;
		double east = paddedArea.lng_East;
		for (var neighbor : this.neighbors.values())
		{
			var z = neighbor.getGridDefinition();
			north = Math.max(north, z.lat_South + centerGrid.deltaLat); //TODO: use epsilon in the difference check
			south = Math.min(south, z.lat_North - centerGrid.deltaLat);
			east = Math.max(east, z.lng_West + centerGrid.deltaLng); //TODO: use epsilon in the difference check
			west = Math.min(west, z.lng_East - centerGrid.deltaLng);

		}
		// Uses the center's deltas, so the padded grid keeps the center's spacing and gains at
		// most one row or column per side.
		paddedGrid = new GridDefinition(north, south, west, east, centerGrid.deltaLat, centerGrid.deltaLng);
	}

	/**
	 * Only the center layer's memory is managed here; the neighbors' memory is not touched.
	 */
	@Override
	public void trimMemory()
	{
		centerLayer.trimMemory();
	}

	@Override
	public void loadToMemory()
	{
		centerLayer.loadToMemory();
	}

	/**
	 * Callers see the enlarged extent, and both getRawField and getValueByIndex index against it.
	 */
	@Override
	public GridDefinition getGridDefinition()
	{
		return paddedGrid;
	}

	/**
	 * Output row 0 is the southern pad row when one exists, then the center rows in order, then
	 * the northern pad row last.
	 */
	@Override
	public Float2D getRawField(int sliceIndex)
	{
		var centerGrid = centerLayer.getGridDefinition();

		var output = new Float2D(paddedGrid.dataPointRowCount, paddedGrid.dataPointColCount);

		var zt1 = centerLayer.getRawField(sliceIndex);
		// Each of cOffset and cTail is 1 when the padded grid reaches past that side of the
		// center, which adds one column on that side.
		int cOffset = paddedGrid.lng_West < centerGrid.lng_West ? 1 : 0;
		int cTail = paddedGrid.lng_East > centerGrid.lng_East ? 1 : 0;

		int rOffset = 0;

		if (paddedGrid.lat_South < centerGrid.lat_South)
		{
			var row = new float[zt1.getColumnCount() + cOffset + cTail];
			int offset = 0;

			if (neighbors.containsKey(CardinalDirections.SouthWest))
			{
				var southWest = getPaddedCornerValue(CardinalDirections.SouthWest, sliceIndex);
				row[offset] = southWest;
				offset++;
			}

			// Resetting to cOffset puts the South values right after the corner slot. If there is
			// no SouthWest neighbor, that slot keeps the array's default 0f.
			offset = cOffset;
			var south = neighbors.get(CardinalDirections.South);
			if (south != null)
			{
				// Row count minus 2 is one row below the neighbor's northernmost row, matching the
				// padded south edge set as lat_North - deltaLat. The constructor's equal column
				// count check keeps this copy within the row.
				var southVal = south.getRowValues(south.getGridDefinition().dataPointRowCount - 2, sliceIndex);
				System.arraycopy(southVal, 0, row, offset, southVal.length);
				offset += southVal.length;
			}

			if (neighbors.containsKey(CardinalDirections.SouthEast))
			{
				var southEast = getPaddedCornerValue(CardinalDirections.SouthEast, sliceIndex);
				row[offset] = southEast;
			}
			output.setRow(0, row);
			rOffset = 1;
		}

		// Each center row gets a West and an East value where the padded grid has those columns.
		// Absent neighbors yield 0f.
		for (int r = 0; r < zt1.getRowCount(); r++)
		{
			var row = new float[zt1.getColumnCount() + cOffset + cTail];
			int offset = 0;

			if (cOffset != 0)
			{
				var west = getPaddedSideValue(CardinalDirections.West, r, sliceIndex);
				row[offset] = west;
				offset++;
			}

			var target = zt1.getRowArray(r);
			System.arraycopy(target, 0, row, offset, target.length);
			offset += target.length;

			if (cTail != 0)
			{
				var east = getPaddedSideValue(CardinalDirections.East, r, sliceIndex);
				row[offset] = east;
			}

			output.setRow(r + rOffset, row);
		}

		if (paddedGrid.lat_North > centerGrid.lat_North)
		{
			var row = new float[zt1.getColumnCount() + cOffset + cTail];
			int offset = 0;

			if (neighbors.containsKey(CardinalDirections.NorthWest))
			{
				var northWest = getPaddedCornerValue(CardinalDirections.NorthWest, sliceIndex);
				row[offset] = northWest;
				offset++;
			}

			offset = cOffset;
			var north = neighbors.get(CardinalDirections.North);
			if (north != null)
			{
				// Row 1 is one row above the North neighbor's southernmost row, mirroring the
				// South case.
				var northVal = north.getRowValues(1, sliceIndex); //TODO: check if the first row is truly and edge one (can this be a corner.grd)?
				System.arraycopy(northVal, 0, row, offset, northVal.length);
				offset += northVal.length;
			}

			if (neighbors.containsKey(CardinalDirections.NorthEast))
			{
				var northEast = getPaddedCornerValue(CardinalDirections.NorthEast, sliceIndex);
				row[offset] = northEast;
			}

			// The northern row always goes last, after all center rows and the optional southern
			// row.
			output.setRow(zt1.getRowCount() + rOffset, row);
		}

		return output;
	}

	//Slow version: use sparingly
	@Override
	protected float getValueByIndex(int locationIndex, int sliceIndex)
	{
		// r is the padded column and q the padded row. For example, with 12 padded columns, index
		// 27 gives r = 3 and q = 2, and with both offsets at 1 this becomes center column 2, row
		// 1.
		int r = locationIndex % paddedGrid.dataPointColCount;
		int d = locationIndex - r;
		int q = d / paddedGrid.dataPointColCount;

		int cOffset = paddedGrid.lng_West < centerLayer.getGridDefinition().lng_West ? 1 : 0;
		int rOffset = paddedGrid.lat_South < centerLayer.getGridDefinition().lat_South ? 1 : 0;

		r -= cOffset;
		q -= rOffset;

		//Extra row on the south
		if (q < 0)
		{
			//on the left
			if (r < 0)
				return getPaddedCornerValue(CardinalDirections.SouthWest, sliceIndex);
			//on the right
			else if (r >= centerLayer.getGridDefinition().dataPointColCount)
				return getPaddedCornerValue(CardinalDirections.SouthEast, sliceIndex);
			//in the middle
			else
				return getPaddedSideValue(CardinalDirections.South, r, sliceIndex);
		}
		//Center rows
		else if (q < centerLayer.getGridDefinition().dataPointRowCount)
		{
			//on the left
			if (r < 0)
				return getPaddedSideValue(CardinalDirections.West, q, sliceIndex);
			//on the right
			else if (r >= centerLayer.getGridDefinition().dataPointColCount)
				return getPaddedSideValue(CardinalDirections.East, q, sliceIndex);
			//in the middle
			else
			{
				// After the offsets are removed, the index is rebuilt in the center grid's own
				// column count, not the padded one.
				int index = q * centerLayer.getGridDefinition().dataPointColCount + r;
				return centerLayer.getValueByIndex(index, sliceIndex);
			}
		}
		//Extra row on the north
		else
		{
			//on the left
			if (r < 0)
				return getPaddedCornerValue(CardinalDirections.NorthWest, sliceIndex);
			//on the right
			else if (r >= centerLayer.getGridDefinition().dataPointColCount)
				return getPaddedCornerValue(CardinalDirections.NorthEast, sliceIndex);
			//in the middle
			else
				return getPaddedSideValue(CardinalDirections.North, r, sliceIndex);
		}
	}

	/**
	 * Reads the neighbor at the padded grid's matching corner coordinate through getValue. A
	 * corner dropped by the constructor returns 0f.
	 */
	private float getPaddedCornerValue(CardinalDirections cornerDirection, int sliceIndex)
	{
		var n = neighbors.get(cornerDirection);
		if (n == null)
			return 0f;
		switch (cornerDirection)
		{
			case NorthWest:
				return n.getValue(paddedGrid.getNorthWestCoords(), sliceIndex);
			case NorthEast:
				return n.getValue(paddedGrid.getNorthEastCoords(), sliceIndex);
			case SouthWest:
				return n.getValue(paddedGrid.getSouthWestCoords(), sliceIndex);
			case SouthEast:
				return n.getValue(paddedGrid.getSouthEastCoords(), sliceIndex);
			default:
				return 0f;
		}
	}

	/**
	 * For North and South, rowOrCol is a column. For West and East, it is a center row, which is
	 * valid for the neighbor because the row counts matched.
	 */
	private float getPaddedSideValue(CardinalDirections direction, int rowOrCol, int sliceIndex)
	{
		var n = neighbors.get(direction);
		if (n == null)
			return 0f;//TODO: should we interpolate here?
		switch (direction)
		{
			case North:
				// Row 1 of the North neighbor at column rowOrCol, the same row getRawField copies.
				return n.getValueByIndex(n.getGridDefinition().dataPointColCount + rowOrCol, sliceIndex);
			case South:
				int rows = n.getGridDefinition().dataPointRowCount - 2; //TODO: this is such a hack
				return n.getValueByIndex(rows * n.getGridDefinition().dataPointColCount + rowOrCol, sliceIndex);
			case West:
				// Row rowOrCol, second to last column. With 10 columns and row 3, the index is 4 *
				// 10 - 2 = 38, which is row 3, column 8.
				return n.getValueByIndex((rowOrCol + 1) * n.getGridDefinition().dataPointColCount - 2, sliceIndex);
			case East:
				// Row rowOrCol, column 1, which is one column east of the East neighbor's
				// westernmost column.
				return n.getValueByIndex(rowOrCol * n.getGridDefinition().dataPointColCount + 1, sliceIndex);
			default:
				return 0f;
		}
	}

}

/*
 * Builds point lookups, area queries and contour polygons on top of a layer that only has to
 * supply its grid, whole fields per element and single values by row-major index. Point queries
 * map coordinates to the surrounding grid points and interpolate between them. Area queries walk
 * the grid points in a bounding box. Contours run marching squares over a raw field and clip the
 * result to a bounding box, with an optional filter per polygon.
 */
package co.melvetro.griddeddataformat;

import co.melvetro.ot.arrays.Float2D;
import co.melvetro.ot.geometry.MarchingSquares;
import co.melvetro.ot.geometry.MultiPolygonBundle;
import co.melvetro.ot.geometry.Point3D;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geometry.PolygonBundle;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.GridDefinition;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public abstract class LayerBase {
    protected final int elementLengthFloats;

    protected final Map<String, String> dimensions;

    public LayerBase(int elementLengthFloats, Map<String, String> dimensions) {
        this.elementLengthFloats = elementLengthFloats;
        this.dimensions = dimensions;
    }

    public Map<String, String> getDimensions() {return dimensions;}

    public abstract GridDefinition getGridDefinition();

    public abstract Float2D getRawField(int elementIndex);

    protected abstract float getValueByIndex(int rowMajorIndex, int elementIndex);

    public abstract void loadToMemory();

    public abstract void trimMemory();

    /**
     * Interpolates at arbitrary coordinates for a single element; getValues does the same for
     * every element, reusing one lookup of the surrounding grid points.
     */
    public float getValue(ICoordinates coords, int elementIndex) {
        return getValueForSurroundingGridCoords(coords, getGridDefinition().getSurroundingGridCoords(coords), elementIndex);
    }

    /**
     * Returns raw grid values, without interpolation, for each grid point the grid definition
     * finds in the box.
     */
    public Hashtable<Coordinates, Float> getValue(BoundingBox bb, int elementIndex) {
        List<Coordinates> coords = getGridDefinition().getCoordsByBoundingBox(bb);
        Hashtable<Coordinates, Float> ret = new Hashtable<>(coords.size());
        for (Coordinates c : coords)
            ret.put(c, getValueForGridCoords(c, elementIndex));
        return ret;
    }

    public float[] getValues(ICoordinates coords) {
        ICoordinates[] surroundingCoords = getGridDefinition().getSurroundingGridCoords(coords);
        float[] ret = new float[elementLengthFloats];
        for (int i = 0; i < elementLengthFloats; i++)
            ret[i] = getValueForSurroundingGridCoords(coords, surroundingCoords, i);
        return ret;
    }

    public Dictionary<Coordinates, float[]> getValues(BoundingBox bb) {
        List<Coordinates> coords = getGridDefinition().getCoordsByBoundingBox(bb);
        Dictionary<Coordinates, float[]> ret = new Hashtable<>(coords.size());
        for (Coordinates c : coords) {
            float[] line = new float[elementLengthFloats];
            for (int i = 0; i < elementLengthFloats; i++)
                line[i] = getValueForGridCoords(c, i);
            ret.put(c, line);
        }
        return ret;
    }

    public float[] getMaxValuesForPolygon(Polygon polygon) {
        float[] ret = new float[elementLengthFloats];
        // Because the maxima start at negative infinity, an element stays negative infinity when
        // no grid point lies inside or on the polygon.
        Arrays.fill(ret, Float.NEGATIVE_INFINITY);

        List<Coordinates> coords = getGridDefinition().getCoordsByBoundingBox(polygon.getBoundingBox(), true);
        for (Coordinates c : coords)
            if (polygon.isPointInsideOrOnPerimeter(c)) {
                float[] pointValues = getValues(c);
                for (int i = 0; i < elementLengthFloats; i++)
                    ret[i] = Math.max(ret[i], pointValues[i]);
            }
        return ret;
    }

    public MultiPolygonBundle getMultiPolygons(BoundingBox bb, int elementIndex, float[] levels) {
        return getMultiPolygons(bb, elementIndex, levels, null);
    }

    public MultiPolygonBundle getMultiPolygons(BoundingBox bb, int elementIndex, float[] levels, FilterPolygon filter) {
        // Marching squares output is scaled onto the grid's own latitude and longitude extent.
        MarchingSquares.Field2OutputRange out = new MarchingSquares.Field2OutputRange(
                getGridDefinition().lat_South, getGridDefinition().lat_North,
                getGridDefinition().lng_West, getGridDefinition().lng_East);
        PolygonBundle polysRaw = oT.Geometry.MarchingSquares.calculatePolygons(getRawField(elementIndex),
                levels, out, 0);
        Polygon bbPoly = bb.toPolygon();
        // Each contour polygon is passed through the optional filter, which may replace it or drop
        // it by returning null, and is then clipped to the box.
        return new MultiPolygonBundle(polysRaw, (level, poly) -> {
            poly.ensureCoordinates();
            List<Polygon> ret = new ArrayList<>();
            if (filter != null) {
                poly = filter.apply(this, level, poly);
                if (poly == null)
                    return ret;
            }
            for (Polygon piece : poly.clipCoordinates(bbPoly)) {
                // A clipped piece is kept only when the centre of its own bounding box is inside
                // the box, and it is reversed when clipping changed its winding, so it matches the
                // source polygon.
                if (bb.areCoordsInside(piece.getBoundingBox().getCenter())) {
                    if (piece.getDirection() != poly.getDirection())
                        piece = piece.reverse();
                    ret.add(piece);
                }
            }
            return ret;
        });
    }

    private float getValueForSurroundingGridCoords(ICoordinates coords, ICoordinates[] surroundingCoords, int elementIndex) {
        // When the lookup yields a single grid coordinate, its value is used directly; otherwise
        // the four corner values are combined by bilinear interpolation at the requested point.
        if (surroundingCoords.length == 1)
            return getValueForGridCoords(surroundingCoords[0], elementIndex);
        return (float) oT.Geometry.interpolateBiLinear(
                new Point3D(surroundingCoords[0].point(), getValueByIndex(getGridDefinition().getDataIndexByCoords(surroundingCoords[0]), elementIndex)),
                new Point3D(surroundingCoords[1].point(), getValueByIndex(getGridDefinition().getDataIndexByCoords(surroundingCoords[1]), elementIndex)),
                new Point3D(surroundingCoords[2].point(), getValueByIndex(getGridDefinition().getDataIndexByCoords(surroundingCoords[2]), elementIndex)),
                new Point3D(surroundingCoords[3].point(), getValueByIndex(getGridDefinition().getDataIndexByCoords(surroundingCoords[3]), elementIndex)),
                coords.point());
    }

    private float getValueForGridCoords(ICoordinates coords, int elementIndex) {
        return getValueByIndex(getGridDefinition().getDataIndexByCoords(coords), elementIndex);
    }

    /**
     * Lets callers change or discard each contour polygon for a given level before clipping;
     * returning null removes it.
     */
    public interface FilterPolygon {
        Polygon apply(LayerBase sender, float level, Polygon poly);
    }
}

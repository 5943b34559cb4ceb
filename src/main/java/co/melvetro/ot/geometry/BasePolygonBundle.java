/*
 * Holds polygons grouped by level, as an ordered list of (level value, polygon list) pairs
 * addressed by index. The merge methods match levels by position, not by value. They append a
 * level taken from the other bundle when this one has fewer, then copy either all polygons or only
 * those that pass an overlap test.
 */
package co.melvetro.ot.geometry;

import android.util.Pair;

import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.utilities.PairList;
import co.melvetro.ot.utilities.SizeOf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BasePolygonBundle<T extends Polygon> implements SizeOf {
    /**
     * The pair's first is the level value, second its polygons; the list index is the level number
     * used by every accessor.
     */
    protected final PairList<Float, List<T>> data = new PairList<>();


    @Override
    public int sizeOf() {
        // Sums each polygon's own size, plus 4 per level for the float level value.
        int size = 0;
        Iterator<Pair<Float, List<T>>> iterator = data.iterator();
        while (iterator.hasNext()) {
            Pair<Float, List<T>> pair = iterator.next();
            for (Polygon polygon : pair.second)
                size += polygon.sizeOf();
            size += 4;
        }
        return size;
    }


    public void add(float number, List<T> list) {
        data.add(new Pair<>(number, list));
    }


    public boolean isEmpty() {
        return data.isEmpty();
    }


    public int getLevelCount() {
        return data.size();
    }


    public float getLevel(int index) {
        return data.get(index).first;
    }


    /**
     * An empty bundle yields a fresh empty list for any level; otherwise the stored list itself is
     * returned, so adding to it changes the bundle.
     */
    public List<T> getPolygons(int level) {
        if (data.isEmpty())
            return new ArrayList<>(0);
        else
            return data.get(level).second;
    }

    /**
     * Compiles and returns the total number of polygons in all levels.
     *
     * @return the total number of polygons in all levels
     */
    public int getTotalPolygonCount() {
        int count = 0;
        for (int level = 0; level < data.size(); level++) {
            count += getPolygons(level).size();
        }
        return count;
    }

    public List<Pair<Float, List<T>>> getPairs() {
        // Returns the internal pair list, not a copy, so changes made through it alter this
        // bundle.
        return data;
    }

    public void merge(BasePolygonBundle<T> other) {
        // The null bounding box selects the copy-all branch of the bounding-box overload.
        mergeAndFilterPolygons(other, (BoundingBox) null);
    }

    public void mergeAndFilterPolygons(BasePolygonBundle<T> other, Polygon masterOverlapPolygon) {
        if (other != null)
            for (int levIndex = 0; levIndex < other.getLevelCount(); levIndex++) {

                // Example: this bundle has 1 level and other has 3. Levels 1 and 2 are created
                // with other's level values, and level 0 keeps this bundle's own value even if
                // other's differs.
                if (data.size() <= levIndex)
                    data.add(new Pair<>(other.getLevel(levIndex), new ArrayList<T>()));

                for (T polygon : other.getPolygons(levIndex)) {
                    // A polygon is kept only when its contour overlaps the master polygon's
                    // contour.
                    if (masterOverlapPolygon.overlapsContour(polygon))
                        data.get(levIndex).second.add(polygon);
                }
            }
    }

    public void mergeAndFilterPolygons(BasePolygonBundle<T> other, BoundingBox masterBB) {
        if (other != null)
            for (int levIndex = 0; levIndex < other.getLevelCount(); levIndex++) {

                if (data.size() <= levIndex)
                    data.add(new Pair<>(other.getLevel(levIndex), new ArrayList<T>()));

                if (masterBB == null) {
                    //no master BB given, simply copy all.
                    data.get(levIndex).second.addAll(other.getPolygons(levIndex));
                    continue;
                }

                for (T polygon : other.getPolygons(levIndex)) {
                    // This is a coarse filter: it compares only the bounding boxes, so a polygon
                    // whose box overlaps is kept even if its shape does not.
                    if (polygon.getBoundingBox().overlapsBoundingBox(masterBB))
                        data.get(levIndex).second.add(polygon);
                }
            }
    }
}

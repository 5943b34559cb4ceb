/*
 * Each MultiPolygon keeps its own outer ring through Polygon and holds a list of nested
 * MultiPolygons. Every geometric operation handles the outer ring first and then repeats on each
 * child, so the whole tree comes back with the same shape. Corner queries search the tree
 * depth-first. Children are added only through addChild, which drops duplicates. getChildren
 * returns the live list.
 */
package co.melvetro.ot.geometry;

import co.melvetro.ot.geospatial.projection.MapProjection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Polygon with nested child polygons (holes, and islands inside holes). The direction of the
 * children alternates per nesting level; clipping, offsetting and projecting pass the children on.
 */
public class MultiPolygon extends Polygon {
    /**
     * Not serialized: MultiPolygonBundle stores the parent links separately as its tree.
     */
    private final transient List<MultiPolygon> children = new ArrayList<>(0);

    public MultiPolygon(List<Point> points) {
        super(points);
    }

    public MultiPolygon(Point... points) {
        super(points);
    }

    /**
     * Copies the polygon; the children of a MultiPolygon are copied as well.
     */
    public MultiPolygon(Polygon polygon) {
        super(polygon);
        // The copy is deep: each child is rebuilt through this constructor, which copies its own
        // children in turn.
        if (polygon instanceof MultiPolygon)
            for (MultiPolygon child : ((MultiPolygon) polygon).getChildren())
                addChild(new MultiPolygon(child));
    }

    /**
     * Returns the polygon itself when it is a MultiPolygon already, otherwise a copy without
     * children.
     */
    public static MultiPolygon castPolygon(Polygon polygon) {
        // The MultiPolygon case returns the same instance, so changes to the result also change
        // the argument.
        return polygon instanceof MultiPolygon ? (MultiPolygon) polygon : new MultiPolygon(polygon);
    }

    @Override
    public MultiPolygon newInstance(List<Point> points) {
        // Overridden so that callers who build new shapes through newInstance get a MultiPolygon,
        // which keeps the type.
        return new MultiPolygon(points);
    }

    @Override
    public int sizeOf() {
        // Sums the outer ring and every child recursively, so the result covers the whole tree.
        int size = super.sizeOf();
        for (MultiPolygon child : getChildren())
            size += child.sizeOf();
        return size;
    }

    public List<MultiPolygon> getChildren() {
        return children;
    }

    /**
     * Duplicate children are ignored; synchronized since the bundle tree is built in parallel.
     */
    public synchronized void addChild(MultiPolygon child) {
        // Duplicates are judged by equals, which is a linear scan of the list.
        if (!children.contains(child))
            children.add(child);
    }

    /**
     * The nearest corner of the outer ring or of any child.
     */
    @Override
    public Point getClosestCorner(Point point) {
        Point closest = super.getClosestCorner(point);
        // A null corner on the outer ring starts the search at Double.MAX_VALUE, so any child
        // corner beats it.
        double shortestDistance = closest == null ? Double.MAX_VALUE : closest.getDistance(point);
        for (MultiPolygon child : getChildren()) {
            Point candidate = child.getClosestCorner(point);
            // The strict less-than keeps the earlier candidate on ties: the outer ring wins, then
            // the first child.
            if (candidate != null && candidate.getDistance(point) < shortestDistance) {
                closest = candidate;
                shortestDistance = candidate.getDistance(point);
            }
        }
        return closest;
    }

    /**
     * Returns the ring (this polygon or a child at any depth) that has the corner among its
     * points; this polygon if none has.
     */
    public Polygon getShapeForCorner(Point corner) {
        Polygon shape = findShapeForCorner(corner);
        return shape == null ? this : shape;
    }

    private Polygon findShapeForCorner(Point corner) {
        // A pre-order search: the ring that holds the corner is checked before its children, so
        // the first match in tree order is returned.
        if (getPointIndex(corner) >= 0)
            return this;
        for (MultiPolygon child : getChildren()) {
            Polygon shape = child.findShapeForCorner(corner);
            if (shape != null)
                return shape;
        }
        return null;
    }

    @Override
    public MultiPolygon projectToMap(MapProjection projection) {
        // The cast requires the inherited projectToMap to return a MultiPolygon for a MultiPolygon
        // receiver, otherwise a ClassCastException is thrown. The children are then projected one
        // by one and attached to the result.
        MultiPolygon result = (MultiPolygon) super.projectToMap(projection);
        for (MultiPolygon child : getChildren())
            result.addChild(child.projectToMap(projection));
        return result;
    }

    @Override
    public MultiPolygon reduce(double epsilonTolerance, HashSet<Point> mustKeepPoints) {
        // The same mustKeepPoints set is passed to every child, so a point protected in one ring
        // is protected in all of them.
        MultiPolygon result = (MultiPolygon) super.reduce(epsilonTolerance, mustKeepPoints);
        for (MultiPolygon child : getChildren())
            result.addChild(child.reduce(epsilonTolerance, mustKeepPoints));
        return result;
    }

    @Override
    public MultiPolygon reduceCoordinates(double epsilonTolerance, HashSet<Point> mustKeepPoints) {
        MultiPolygon result = (MultiPolygon) super.reduceCoordinates(epsilonTolerance, mustKeepPoints);
        for (MultiPolygon child : getChildren())
            result.addChild(child.reduceCoordinates(epsilonTolerance, mustKeepPoints));
        return result;
    }

    @Override
    public MultiPolygon reduceCoordinates(double toleranceInMeters) {
        // Delegates with null as the set of points that must be kept.
        return reduceCoordinates(toleranceInMeters, null);
    }
}

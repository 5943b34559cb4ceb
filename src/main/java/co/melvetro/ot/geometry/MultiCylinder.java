/*
 * Builds a solid from a MultiPolygon and two heights, and recursively gives each child polygon its
 * own MultiCylinder with the same heights. Children act as holes: their surfaces join the parent's
 * with reversed normals, and the line tests reject any line that meets a child.
 */
package co.melvetro.ot.geometry;

import co.melvetro.ot.geospatial.projection.MapProjection;
import co.melvetro.ot.utilities.SizeOf;

import java.util.ArrayList;
import java.util.List;

public class MultiCylinder extends Cylinder implements SizeOf
{
    private final transient List<MultiCylinder> children;

    public MultiCylinder(MultiPolygon polygon, double topZ, double bottomZ)
    {
        super(polygon, topZ, bottomZ);
        children = new ArrayList<>(polygon.sizeOf());
        for (var child : polygon.getChildren())
            addChild(new MultiCylinder(child, topZ, bottomZ));
    }

    @Override
    public int sizeOf()
    {
        return super.sizeOf() + 4;
    }

    public List<MultiCylinder> getChildren() { return children; }
    /**
     * Synchronized so concurrent adds can't both pass the contains check; a child equal to an
     * existing one is ignored.
     */
    public synchronized void addChild(MultiCylinder child) { if (!children.contains(child)) children.add(child); }

    @Override
    protected List<Surface> buildSurfaces(MapProjection projection)
    {
        var surfaces = super.buildSurfaces(projection);
        for (var child : children)
        {
            var childSurfaces = child.getSurfaces(projection);
            // Starts at 2, so the child's first two surfaces are left out; the rest are copied
            // with the normal negated so they face the other way.
            for (int index=2; index < childSurfaces.size(); index++)
            {
                var childSurface = childSurfaces.get(index);
                surfaces.add(new Surface(childSurface.p, childSurface.n.multiplyScalar(-1), childSurface.perimeter, childSurface.xAxis, childSurface.yAxis));
            }
        }
        return surfaces;
    }

    @Override
    public boolean isLineEntirelyInside(Point3D start, Point3D end)
    {
        if (!super.isLineEntirelyInside(start, end)) return false;
        for (var child : children)
            if (child.doesLineIntersect(start, end)) return false; 
        return true;
    }

    @Override
    protected boolean isLineContained(Point3D start, Point3D end)
    {
        if (!super.isLineContained(start, end)) return false;
        for (var child : children)
            if (child.doesLineIntersect(start, end)) return false; 
        return true;
    }

    @Override
    public boolean doesLineIntersect(Point3D start, Point3D end)
    {
        // A line that misses the outer solid returns false without checking any children.
        if (!super.doesLineIntersect(start, end)) return false;
        for (var child : children)
            if (child.isLineContained(start, end)) return false; 
        return true;
    }
}

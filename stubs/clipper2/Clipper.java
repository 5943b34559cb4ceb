// Stand-in for clipper2.Clipper (Clipper2 Java port, not served by any registry): path helpers.
// The stand-in clipper hands its real work to JTS; this class also holds the conversions between
// Clipper paths and JTS geometries that the engine, offset and rectclip stand-ins share.
package clipper2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.util.LineStringExtracter;
import org.locationtech.jts.geom.util.PolygonExtracter;
import org.locationtech.jts.operation.overlayng.UnaryUnionNG;
import org.locationtech.jts.operation.polygonize.Polygonizer;

import clipper2.core.Path64;
import clipper2.core.Paths64;
import clipper2.core.Point64;
import clipper2.core.Rect64;
import clipper2.engine.PolyPath64;

/**
 * Only GetBounds imitates a Clipper2 method here. GRID, FACTORY and the JTS conversions have no
 * counterpart in Clipper2's Clipper, which does not use JTS.
 */
public final class Clipper {
    /** Clipper works on whole numbers, so JTS computes on the unit grid (snap-rounding overlays). */
    public static final PrecisionModel GRID = new PrecisionModel(1.0);
    public static final GeometryFactory FACTORY = new GeometryFactory(GRID);

    private Clipper() {
    }

    /** Bounds of the path; an empty path gives an empty rectangle. */
    public static Rect64 GetBounds(Path64 path) {
        Rect64 r = new Rect64(Long.MAX_VALUE, Long.MAX_VALUE, Long.MIN_VALUE, Long.MIN_VALUE);
        for (Point64 p : path) {
            r.left = Math.min(r.left, p.x);
            r.top = Math.min(r.top, p.y);
            r.right = Math.max(r.right, p.x);
            r.bottom = Math.max(r.bottom, p.y);
        }
        return r;
    }

    /** JTS coordinates of a path; a ring repeats its first point at the end. */
    public static Coordinate[] toCoordinates(Path64 path, boolean ring) {
        Coordinate[] c = new Coordinate[path.size() + (ring ? 1 : 0)];
        for (int i = 0; i < path.size(); i++)
            c[i] = new Coordinate(path.get(i).x, path.get(i).y);
        if (ring) c[path.size()] = c[0].copy();
        return c;
    }

    /**
     * The area the closed paths fill under the even-odd rule: their lines are noded and split into
     * faces, and a face is kept when an odd number of paths surround it.
     */
    public static Geometry toRegion(List<Path64> paths) {
        List<LineString> rings = new ArrayList<>();
        for (Path64 p : paths)
            if (p.size() >= 3) rings.add(FACTORY.createLinearRing(toCoordinates(p, true)));
        Polygonizer polygonizer = new Polygonizer();
        polygonizer.add(UnaryUnionNG.union(FACTORY.buildGeometry(rings), GRID));
        List<Geometry> filled = new ArrayList<>();
        for (Object face : polygonizer.getPolygons()) {
            Coordinate inner = ((Geometry) face).getInteriorPoint().getCoordinate();
            int n = 0;
            for (LineString ring : rings)
                if (PointLocation.isInRing(inner, ring.getCoordinates())) n++;
            if (n % 2 == 1) filled.add((Geometry) face);
        }
        return filled.isEmpty() ? FACTORY.createPolygon() : UnaryUnionNG.union(filled, FACTORY, GRID);
    }

    /** A ring as a Clipper path without the repeated end point, turned counter-clockwise or clockwise. */
    private static Path64 toPath(LineString ring, boolean counterClockwise) {
        Coordinate[] c = ring.getCoordinates();
        boolean reverse = Orientation.isCCW(c) != counterClockwise;
        Path64 path = new Path64(c.length - 1);
        for (int i = 0; i < c.length - 1; i++) {
            Coordinate p = c[reverse ? c.length - 1 - i : i];
            path.add(new Point64(Math.round(p.x), Math.round(p.y)));
        }
        return path;
    }

    /**
     * Adds the polygons of a region under a tree node: outer rings counter-clockwise (positive
     * area), their holes clockwise as children, and islands under the hole that holds them.
     */
    public static void addToTree(PolyPath64 root, Geometry region) {
        List<Polygon> polygons = new ArrayList<>();
        for (Object p : PolygonExtracter.getPolygons(region))
            if (!((Polygon) p).isEmpty()) polygons.add((Polygon) p);
        // Larger polygons first, so a hole is known before the islands inside it.
        polygons.sort(Comparator.comparingDouble(Geometry::getArea).reversed());
        List<PolyPath64> holes = new ArrayList<>();
        List<Coordinate[]> holeRings = new ArrayList<>();
        for (Polygon polygon : polygons) {
            Coordinate inner = polygon.getInteriorPoint().getCoordinate();
            PolyPath64 parent = root;
            // The last hole found holding the island is the innermost one.
            for (int h = 0; h < holes.size(); h++)
                if (PointLocation.isInRing(inner, holeRings.get(h))) parent = holes.get(h);
            PolyPath64 outer = parent.AddChild(toPath(polygon.getExteriorRing(), true));
            for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                holes.add(outer.AddChild(toPath(polygon.getInteriorRingN(h), false)));
                holeRings.add(polygon.getInteriorRingN(h).getCoordinates());
            }
        }
    }

    /** The lines of a geometry as open paths, in their own direction; a piece starting where the previous one ends is joined to it. */
    public static Paths64 toOpenPaths(Geometry lines) {
        Paths64 result = new Paths64();
        for (Object l : LineStringExtracter.getLines(lines)) {
            Path64 path = new Path64();
            for (Coordinate c : ((LineString) l).getCoordinates())
                path.add(new Point64(Math.round(c.x), Math.round(c.y)));
            if (path.size() < 2) continue;
            Path64 last = result.isEmpty() ? null : result.get(result.size() - 1);
            if (last != null && last.get(last.size() - 1).equals(path.get(0)))
                last.addAll(path.subList(1, path.size()));
            else
                result.add(path);
        }
        return result;
    }
}

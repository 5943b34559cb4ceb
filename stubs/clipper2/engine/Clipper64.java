// Stand-in for clipper2.engine.Clipper64 (Clipper2 Java port, not served by any registry):
// boolean operations on integer paths, handed on to JTS overlays on the unit grid.
package clipper2.engine;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.overlayng.OverlayNG;

import clipper2.Clipper;
import clipper2.core.ClipType;
import clipper2.core.FillRule;
import clipper2.core.Path64;
import clipper2.core.PathType;
import clipper2.core.Paths64;

public class Clipper64 {
    private final Paths64 subjects = new Paths64();
    private final Paths64 openSubjects = new Paths64();
    private final Paths64 clips = new Paths64();

    /** Open paths are only taken as subjects; a clip path is always closed. */
    public void addPath(Path64 path, PathType polytype, boolean isOpen) {
        (polytype == PathType.Clip ? clips : isOpen ? openSubjects : subjects).add(path);
    }

    /** The closed result as a tree of outer rings, holes and islands. */
    public boolean Execute(ClipType clipType, FillRule fillRule, PolyTree64 polytree) {
        // fillRule is ignored here: both sides are always filled by the even-odd rule of
        // Clipper.toRegion, unlike Clipper2, which applies the rule it is given. The return value
        // is always true.
        polytree.Clear();
        Clipper.addToTree(polytree, OverlayNG.overlay(Clipper.toRegion(subjects), Clipper.toRegion(clips), opCode(clipType), Clipper.GRID));
        return true;
    }

    /**
     * The closed result as flat rings, and the open subjects clipped: the parts inside the clip
     * area for an intersection, the parts outside it for a difference, and the parts outside both
     * areas for a union.
     */
    public boolean Execute(ClipType clipType, FillRule fillRule, Paths64 solutionClosed, Paths64 solutionOpen) {
        PolyTree64 tree = new PolyTree64();
        Execute(clipType, fillRule, tree);
        solutionClosed.clear();
        addRings(tree, solutionClosed);
        solutionOpen.clear();
        if (openSubjects.isEmpty()) return true;
        Geometry area = Clipper.toRegion(clips);
        if (clipType == ClipType.Union)
            area = OverlayNG.overlay(area, Clipper.toRegion(subjects), OverlayNG.UNION, Clipper.GRID);
        int op = clipType == ClipType.Intersection ? OverlayNG.INTERSECTION : OverlayNG.DIFFERENCE;
        for (Path64 path : openSubjects)
            if (path.size() >= 2)
                solutionOpen.addAll(Clipper.toOpenPaths(OverlayNG.overlay(
                        Clipper.FACTORY.createLineString(Clipper.toCoordinates(path, false)), area, op, Clipper.GRID)));
        return true;
    }

    private static int opCode(ClipType clipType) {
        return clipType == ClipType.Intersection ? OverlayNG.INTERSECTION
                : clipType == ClipType.Union ? OverlayNG.UNION : OverlayNG.DIFFERENCE;
    }

    private static void addRings(PolyPath64 node, Paths64 out) {
        for (int i = 0; i < node.getCount(); i++) {
            out.add(node.get(i).getPolygon());
            addRings(node.get(i), out);
        }
    }
}

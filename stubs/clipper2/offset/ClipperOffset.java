// Stand-in for clipper2.offset.ClipperOffset (Clipper2 Java port, not served by any registry):
// inflates or deflates integer paths, handed on to the JTS buffer.
package clipper2.offset;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.locationtech.jts.operation.overlayng.UnaryUnionNG;

import clipper2.Clipper;
import clipper2.core.Path64;
import clipper2.core.Paths64;
import clipper2.engine.PolyTree64;

public class ClipperOffset {
    /** Arcs are flattened to 25 segments a quarter circle, within 1/500 of the offset distance. */
    private static final int QUADRANT_SEGMENTS = 25;
    /** How far a mitred corner may reach, in multiples of the offset distance, before it is cut. */
    private static final double MITER_LIMIT = 2.0;

    private final List<Paths64> groups = new ArrayList<>();
    private final List<JoinType> joinTypes = new ArrayList<>();
    private final List<EndType> endTypes = new ArrayList<>();

    public void AddPaths(Paths64 paths, JoinType joinType, EndType endType) {
        groups.add(paths);
        joinTypes.add(joinType);
        endTypes.add(endType);
    }

    /**
     * Offsets every added group by delta and puts their union in the tree. Closed groups (EndType
     * Polygon) fill by the even-odd rule and shrink for a negative delta; open paths get round or
     * square caps, and a single point becomes a circle or square.
     */
    public void Execute(double delta, PolyTree64 polytree) {
        polytree.Clear();
        List<Geometry> parts = new ArrayList<>();
        for (int g = 0; g < groups.size(); g++) {
            BufferParameters params = new BufferParameters();
            params.setQuadrantSegments(QUADRANT_SEGMENTS);
            JoinType jt = joinTypes.get(g);
            params.setJoinStyle(jt == JoinType.Round ? BufferParameters.JOIN_ROUND
                    : jt == JoinType.Bevel ? BufferParameters.JOIN_BEVEL : BufferParameters.JOIN_MITRE);
            // A square corner is a mitre cut at the offset distance itself.
            params.setMitreLimit(jt == JoinType.Square ? 1.0 : MITER_LIMIT);
            Geometry source;
            if (endTypes.get(g) == EndType.Polygon) {
                source = Clipper.toRegion(groups.get(g));
            } else {
                params.setEndCapStyle(endTypes.get(g) == EndType.Round ? BufferParameters.CAP_ROUND : BufferParameters.CAP_SQUARE);
                List<Geometry> lines = new ArrayList<>();
                for (Path64 path : groups.get(g))
                    if (path.size() == 1)
                        lines.add(Clipper.FACTORY.createPoint(Clipper.toCoordinates(path, false)[0]));
                    else if (path.size() > 1)
                        lines.add(Clipper.FACTORY.createLineString(Clipper.toCoordinates(path, false)));
                source = Clipper.FACTORY.buildGeometry(lines);
            }
            parts.add(BufferOp.bufferOp(source, delta, params));
        }
        if (!parts.isEmpty())
            Clipper.addToTree(polytree, UnaryUnionNG.union(parts, Clipper.FACTORY, Clipper.GRID));
    }
}

// Stand-in for clipper2.engine.PolyPath64 (Clipper2 Java port, not served by any registry): one
// closed path of a result tree. Children of an outer ring are its holes, children of a hole are
// the islands inside it.
package clipper2.engine;

import java.util.ArrayList;
import java.util.List;

import clipper2.core.Path64;

/**
 * Unlike Clipper2's PolyPath64, a node here keeps no link to its parent, so it cannot tell its
 * level or whether it is a hole.
 */
public class PolyPath64 {
    private final Path64 polygon;
    private final List<PolyPath64> children = new ArrayList<>();

    PolyPath64(Path64 polygon) {
        this.polygon = polygon;
    }

    public Path64 getPolygon() {
        return polygon;
    }

    public int getCount() {
        return children.size();
    }

    public PolyPath64 get(int index) {
        return children.get(index);
    }

    public PolyPath64 AddChild(Path64 p) {
        PolyPath64 child = new PolyPath64(p);
        children.add(child);
        return child;
    }

    public void Clear() {
        children.clear();
    }
}

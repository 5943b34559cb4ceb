// Stand-in for clipper2.engine.PolyTree64 (Clipper2 Java port, not served by any registry): the
// root of a result tree; it holds no path itself, its children are the outer rings.
package clipper2.engine;

import clipper2.core.Path64;

public class PolyTree64 extends PolyPath64 {
    public PolyTree64() {
        super(new Path64());
    }
}

// Stand-in for clipper2.core.Path64 (Clipper2 Java port, not served by any registry): one open or
// closed path; a closed path does not repeat its first point at the end.
package clipper2.core;

import java.util.ArrayList;

public class Path64 extends ArrayList<Point64> {
    public Path64() {
    }

    public Path64(int n) {
        super(n);
    }
}

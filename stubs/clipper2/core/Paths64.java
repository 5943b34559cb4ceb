// Stand-in for clipper2.core.Paths64 (Clipper2 Java port, not served by any registry): a list of
// paths.
package clipper2.core;

import java.util.ArrayList;

public class Paths64 extends ArrayList<Path64> {
}

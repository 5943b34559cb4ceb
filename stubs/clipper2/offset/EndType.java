// Stand-in for clipper2.offset.EndType (Clipper2 Java port, not served by any registry): how
// ClipperOffset treats path ends. Polygon: the path is a closed ring; Round / Square: the path is
// open and its ends get round or square caps.
package clipper2.offset;

/**
 * Clipper2 also has Joined and Butt, which this stub leaves out.
 */
public enum EndType {
    Polygon, Round, Square
}

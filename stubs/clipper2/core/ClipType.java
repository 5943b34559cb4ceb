// Stand-in for clipper2.core.ClipType (Clipper2 Java port, not served by any registry): the
// boolean operation Clipper64.Execute applies to subject and clip paths.
package clipper2.core;

/**
 * Clipper2 also has Xor, which this stub leaves out.
 */
public enum ClipType {
    Intersection, Union, Difference
}

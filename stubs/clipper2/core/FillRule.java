// Stand-in for clipper2.core.FillRule (Clipper2 Java port, not served by any registry): which
// parts of a set of closed paths count as filled. EvenOdd: a point is inside when an odd number of
// paths surround it.
package clipper2.core;

/**
 * Clipper2 also has NonZero, Positive and Negative, which this stub leaves out.
 */
public enum FillRule {
    EvenOdd
}

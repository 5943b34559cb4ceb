// Stand-in for clipper2.rectclip.OutPt2 (Clipper2 Java port, not served by any registry): a node of
// a circular doubly linked output path built by RectClip64.add.
package clipper2.rectclip;

import clipper2.core.Point64;

/**
 * Clipper2's OutPt2 also carries an owner index and an edge list, which this stub leaves out.
 */
public class OutPt2 {
    public OutPt2 next;
    public OutPt2 prev;
    public Point64 pt;
}

// Stand-in for clipper2.rectclip.Location (Clipper2 Java port, not served by any registry): where a
// point lies relative to the clipping rectangle of RectClip64.
package clipper2.rectclip;

public enum Location {
    left, top, right, bottom, inside
}

// Stand-in for clipper2.core.PathType (Clipper2 Java port, not served by any registry): whether a
// path added to Clipper64 is a subject or a clip path.
package clipper2.core;

public enum PathType {
    Subject, Clip
}

// Stand-in for tangible.RefObject (helper of the C#-to-Java converted Clipper2 library, not served
// by any registry): a mutable box that lets a method hand a value back through its argument.
package tangible;

public final class RefObject<T> {
    public T argValue;

    public RefObject(T refArg) {
        argValue = refArg;
    }
}

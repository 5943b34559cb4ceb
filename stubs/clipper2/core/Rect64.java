// Stand-in for clipper2.core.Rect64 (Clipper2 Java port, not served by any registry): an integer
// rectangle; top is the smaller y and bottom the larger one.
package clipper2.core;

public class Rect64 {
    public long left;
    public long top;
    public long right;
    public long bottom;

    public Rect64(long left, long top, long right, long bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean IsEmpty() {
        return bottom <= top || right <= left;
    }

    public boolean Intersects(Rect64 rec) {
        return Math.max(left, rec.left) <= Math.min(right, rec.right)
                && Math.max(top, rec.top) <= Math.min(bottom, rec.bottom);
    }
}

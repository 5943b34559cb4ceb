// Stand-in for clipper2.core.Point64 (Clipper2 Java port, not served by any registry): a point on
// the 64-bit integer grid the clipper works on.
package clipper2.core;

public class Point64 {
    public long x;
    public long y;

    public Point64() {
    }

    public Point64(long x, long y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point64 && ((Point64) o).x == x && ((Point64) o).y == y;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(x) * 31 + Long.hashCode(y);
    }

    @Override
    public String toString() {
        return x + "," + y;
    }
}

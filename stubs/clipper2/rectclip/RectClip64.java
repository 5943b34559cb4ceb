// Stand-in for clipper2.rectclip.RectClip64 (Clipper2 Java port, not served by any registry):
// clips closed paths to a rectangle, and gives RectClipLines64 (the project's own open-path
// subclass) the location, intersection and output helpers it walks its paths with.
package clipper2.rectclip;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.overlayng.OverlayNG;

import clipper2.Clipper;
import clipper2.core.Path64;
import clipper2.core.Paths64;
import clipper2.core.Point64;
import clipper2.core.Rect64;
import clipper2.engine.PolyTree64;
import tangible.RefObject;

public class RectClip64 {
    protected final Rect64 rect_;
    /** Corners of rect_: top left, top right, bottom right, bottom left. */
    protected final Path64 rectPath_;
    protected Rect64 pathBounds_;
    /** One entry per output path: its last point, whose next is the first. */
    protected final List<OutPt2> results_ = new ArrayList<>();
    /**
     * Per-side point lists (each side in both directions) of the path being clipped. The closed
     * clip here is done by JTS and fills none; subclasses reset them per path.
     */
    @SuppressWarnings("unchecked")
    protected final List<OutPt2>[] edges_ = new List[8];

    public RectClip64(Rect64 rect) {
        rect_ = rect;
        rectPath_ = new Path64(4);
        rectPath_.add(new Point64(rect.left, rect.top));
        rectPath_.add(new Point64(rect.right, rect.top));
        rectPath_.add(new Point64(rect.right, rect.bottom));
        rectPath_.add(new Point64(rect.left, rect.bottom));
        for (int i = 0; i < edges_.length; i++) edges_[i] = new ArrayList<>();
    }

    /** The parts of the closed paths inside the rectangle, each path clipped on its own. */
    public Paths64 Execute(Paths64 paths) {
        Paths64 result = new Paths64();
        if (rect_.IsEmpty()) return result;
        for (Path64 path : paths) {
            if (path.size() < 3 || !rect_.Intersects(pathBounds_ = Clipper.GetBounds(path))) continue;
            // Every path that passes the bounds test goes through the JTS overlay, even one wholly
            // inside the rectangle. Such a path comes back rebuilt and counter-clockwise, where
            // Clipper2 returns a path whose bounds the rectangle contains as it is.
            executeInternal(path);
            for (OutPt2 last : results_) {
                Path64 p = new Path64();
                OutPt2 op = last;
                do {
                    op = op.next;
                    p.add(op.pt);
                } while (op != last);
                if (p.size() >= 3) result.add(p);
            }
            results_.clear();
        }
        return result;
    }

    /** Clips one closed path, leaving each output ring in results_. */
    protected void executeInternal(Path64 path) {
        results_.clear();
        List<Path64> rect = new ArrayList<>();
        rect.add(rectPath_);
        List<Path64> subject = new ArrayList<>();
        subject.add(path);
        Geometry inside = OverlayNG.overlay(Clipper.toRegion(subject), Clipper.toRegion(rect), OverlayNG.INTERSECTION, Clipper.GRID);
        PolyTree64 tree = new PolyTree64();
        Clipper.addToTree(tree, inside);
        addRings(tree);
    }

    private void addRings(clipper2.engine.PolyPath64 node) {
        for (int i = 0; i < node.getCount(); i++) {
            boolean first = true;
            for (Point64 p : node.get(i).getPolygon()) {
                add(p, first);
                first = false;
            }
            addRings(node.get(i));
        }
    }

    protected OutPt2 add(Point64 pt) {
        return add(pt, false);
    }

    /** Appends pt to the current output path, or starts a new one; a repeat of the last point is skipped. */
    protected OutPt2 add(Point64 pt, boolean startingNewPath) {
        OutPt2 op = new OutPt2();
        op.pt = pt;
        if (results_.isEmpty() || startingNewPath) {
            op.next = op;
            op.prev = op;
            results_.add(op);
            return op;
        }
        OutPt2 last = results_.get(results_.size() - 1);
        if (last.pt.equals(pt)) return last;
        op.next = last.next;
        op.prev = last;
        last.next.prev = op;
        last.next = op;
        results_.set(results_.size() - 1, op);
        return op;
    }

    /**
     * Where pt lies; returns false for a point on a side of the rectangle, with loc set to that
     * side, since such a point decides neither inside nor outside.
     */
    protected static boolean getLocation(Rect64 rec, Point64 pt, RefObject<Location> loc) {
        boolean withinX = pt.x >= rec.left && pt.x <= rec.right, withinY = pt.y >= rec.top && pt.y <= rec.bottom;
        Location side = pt.x == rec.left && withinY ? Location.left : pt.x == rec.right && withinY ? Location.right
                : pt.y == rec.top && withinX ? Location.top : pt.y == rec.bottom && withinX ? Location.bottom : null;
        if (side != null) {
            loc.argValue = side;
            return false;
        }
        loc.argValue = outside(rec, pt);
        return true;
    }

    /** The side pt lies beyond, or inside when it lies within the rectangle or on its border. */
    private static Location outside(Rect64 rec, Point64 pt) {
        return pt.x < rec.left ? Location.left : pt.x > rec.right ? Location.right
                : pt.y < rec.top ? Location.top : pt.y > rec.bottom ? Location.bottom : Location.inside;
    }

    /**
     * Moves i on from the point at i to the first point whose location differs from loc, and sets
     * loc to it; i ends past highI when none does. Points passed while inside are added to the
     * output, starting with the one before i: after a crossing RectClipLines64 steps past the
     * point that entered (a repeat of the last output point is skipped). A point outside stays
     * with its side until it has left that side's half-plane, border included.
     */
    protected void getNextLocation(Path64 path, RefObject<Location> loc, RefObject<Integer> i, int highI) {
        int j = i.argValue;
        if (loc.argValue == Location.inside) {
            // Unlike Clipper2, whose inside walk adds only the points from i on, this stub first
            // adds the point before i when it lies inside.
            if (j > 0 && outside(rect_, path.get(j - 1)) == Location.inside) add(path.get(j - 1));
            for (; j <= highI; j++) {
                Location l = outside(rect_, path.get(j));
                if (l != Location.inside) {
                    loc.argValue = l;
                    break;
                }
                add(path.get(j));
            }
        } else {
            for (; j <= highI && beyond(loc.argValue, path.get(j)); j++) ;
            if (j <= highI) {
                Point64 p = path.get(j);
                loc.argValue = p.x <= rect_.left ? Location.left : p.x >= rect_.right ? Location.right
                        : p.y <= rect_.top ? Location.top : p.y >= rect_.bottom ? Location.bottom : Location.inside;
            }
        }
        i.argValue = j;
    }

    private boolean beyond(Location side, Point64 p) {
        switch (side) {
            case left: return p.x <= rect_.left;
            case right: return p.x >= rect_.right;
            case top: return p.y <= rect_.top;
            default: return p.y >= rect_.bottom;
        }
    }

    /**
     * The point where the segment p to p2 crosses the border of the rectangle given by rectPath
     * (corners as in rectPath_), nearest to p; loc is set to the side crossed. Returns false when
     * the segment does not cross the border.
     */
    protected static boolean getIntersection(Path64 rectPath, Point64 p, Point64 p2, RefObject<Location> loc, Point64 ip) {
        double dx = p2.x - p.x, dy = p2.y - p.y;
        double[] towards = {-dx, dx, -dy, dy};
        double[] room = {p.x - rectPath.get(0).x, rectPath.get(2).x - p.x, p.y - rectPath.get(0).y, rectPath.get(2).y - p.y};
        Location[] sides = {Location.left, Location.right, Location.top, Location.bottom};
        // The part of the segment within the rectangle runs from t0 to t1 (0 at p, 1 at p2).
        double t0 = 0, t1 = 1;
        Location enter = null, exit = null;
        for (int k = 0; k < 4; k++) {
            if (towards[k] == 0) {
                if (room[k] < 0) return false;
                continue;
            }
            double t = room[k] / towards[k];
            if (towards[k] < 0 && t > t0) {
                t0 = t;
                enter = sides[k];
            } else if (towards[k] > 0 && t <= t1) {
                t1 = t;
                exit = sides[k];
            }
        }
        if (t0 > t1) return false;
        double t;
        if (enter != null) {
            t = t0;
            loc.argValue = enter;
        } else if (exit != null) {
            t = t1;
            loc.argValue = exit;
        } else {
            return false;
        }
        ip.x = Math.round(p.x + t * dx);
        ip.y = Math.round(p.y + t * dy);
        return true;
    }
}

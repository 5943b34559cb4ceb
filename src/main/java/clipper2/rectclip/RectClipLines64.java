/*
 * Clips open polylines against a rectangle, turning each input path into zero or more pieces that
 * lie within it. Execute skips paths with fewer than two points or whose bounds miss the
 * rectangle, and runs executeInternal on each remaining path. It then turns each circular result
 * ring into a path through getPath. After each path it clears results_ and the eight edges_ lists,
 * which it shares with the base class, so nothing carries over to the next path.
 */
package clipper2.rectclip;

import java.util.Iterator;

import clipper2.Clipper;
import clipper2.core.Path64;
import clipper2.core.Paths64;
import clipper2.core.Point64;
import clipper2.core.Rect64;

import tangible.RefObject;

public class RectClipLines64 extends RectClip64 {
    public RectClipLines64(Rect64 rect) {
        super(rect);
    }

    /**
     * Returns an empty list when the rectangle is empty; empty pieces from getPath are dropped, so
     * the result holds only non-empty paths.
     */
    public Paths64 Execute(Paths64 paths) {
        Paths64 result = new Paths64();
        if (rect_.IsEmpty()) return result;
        Iterator<Path64> pathIter = paths.iterator();
        while (pathIter.hasNext()) {
            Path64 path = pathIter.next();
            if (path.size() < 2) {
                continue;
            }
            pathBounds_ = Clipper.GetBounds(path);
            if (!rect_.Intersects(pathBounds_)) {  //the path bounds is entirely outside the clipping rect
                continue;
            }

            executeInternal(path);
            for (OutPt2 op2 : results_) {
                Path64 resultPath = getPath(op2);
                if (!resultPath.isEmpty()) {
                    result.add(resultPath);
                }
            }
            results_.clear();
            // All eight edge lists are reset so the next path starts from empty base-class state.
            for (int i = 0; i < 8; ++i) {
                edges_[i].clear();
            }
        }
        return result;
    }

    /**
     * Walks the circular ring starting at op.next until it returns to that node, so each node is
     * added once; a null ring or a single self-linked node yields an empty path.
     */
    private static Path64 getPath(OutPt2 op) {
        Path64 result = new Path64();

        if (op == null || op == op.next) return result;

        op = op.next;
        result.add(op.pt);
        OutPt2 op2 = op.next;
        while (op2 != op) {
            result.add(op2.pt);
            op2 = op2.next;
        }
        return result;
    }

    @Override
    protected void executeInternal(Path64 path) {
        results_.clear();

        if (path.size() < 2 || rect_.IsEmpty()) {
            return;
        }

        // When getLocation fails for the first point, the loop scans forward for the first point
        // it succeeds on, to decide how the path starts.
        int i = 1;
        int highI = path.size() - 1;
        RefObject<Location> prev = new RefObject<>(Location.inside);
        if (!getLocation(rect_, path.get(0), prev)) {
            RefObject<Location> loc = new RefObject<>(prev.argValue);
            while (i <= highI && !getLocation(rect_, path.get(i), loc)) {
                ++i;
            }
            // If getLocation failed for every point, the path is emitted unchanged.
            if (i > highI) {
                for (Point64 p : path) {
                    add(p);
                }
                return;
            }
            // If the first point that gets a location is inside, the start is treated as inside so
            // path[0] is emitted below.
            if (loc.argValue == Location.inside) {
                prev.argValue = Location.inside;
            }
            // The scan only chose the starting state; the main loop still walks from the second
            // vertex.
            i = 1;
        }
        if (prev.argValue == Location.inside) {
            add(path.get(0));
        }

        while (i <= highI) {
            Location prev2 = prev.argValue;
            RefObject<Integer> iRef = new RefObject<>(i);
            // getNextLocation advances i and updates prev through RefObject holders, since Java
            // has no out parameters; an i beyond highI ends the walk.
            getNextLocation(path, prev, iRef, highI);
            i = iRef.argValue;
            if (i > highI) {
                break;
            }
            // The segment from prevPt to path[i] is the one where the location changed, so it is
            // the one intersected with the rectangle.
            Point64 prevPt = path.get(i - 1);
            Location crossingLoc = prev.argValue;
            Point64 ip = new Point64();
            boolean isInteracted = getIntersection(rectPath_, path.get(i), prevPt, new RefObject<>(crossingLoc), ip);
            if (isInteracted) {
                if (prev.argValue == Location.inside) {//moving inwards
                    add(ip, true);
                } else if (prev2 != Location.inside) {//passing through
                    Point64 ip2 = new Point64();
                    getIntersection(rectPath_, prevPt, path.get(i), new RefObject<>(prev2), ip2);
                    add(ip2, true);
                    add(ip, true);
                } else {//moving outwards
                    add(ip);
                }
            } else {
                // No intersection for this segment, so the walk moves to the next vertex.
                ++i;
            }
        }
    }
}

package co.melvetro.ot.geometry;

import android.util.Log;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.IntStream;

// Ramer-Douglas-Peucker line simplification. The search for the farthest point runs in parallel
// for larger point lists.
public class RamerDouglasPeucker
{
    public <T extends LineStringType<T>> T apply(T lineOrPolygon, double epsilon, HashSet<Point> doNotReduce)
    {
        List<Point> reducedList = apply(lineOrPolygon.getPoints(), epsilon,doNotReduce);
        // For closed line strings, the first and last points are always kept by the recursion.
        //   To correct this, the two points before and the two points after the joint are
        //   reduced again as one list and replace the original points around the joint.
        if (lineOrPolygon.isClosed() && reducedList.size() >= 4) {
            List<Point> joinedSubList = apply(Arrays.asList(
                    reducedList.get(reducedList.size() - 2),
                    reducedList.get(reducedList.size() - 1),
                    reducedList.get(0),
                    reducedList.get(1)), epsilon,doNotReduce);
            List<Point> newCombination = new ArrayList<>(reducedList.size() - 4 + joinedSubList.size());
            // With exactly four points the whole list is replaced by the re-reduced joint.
            if (reducedList.size() > 4) {
                // Exclude the last 2 and first 2
                newCombination.addAll(reducedList.subList(2, reducedList.size() - 2));
            }
            newCombination.addAll(joinedSubList);
            reducedList = newCombination;
        }
        try {
            return lineOrPolygon.newInstance(reducedList);
        } catch (Exception e) {
            oT.Logging.log(Log.DEBUG, "Polygon cannot be further reduced without degrading to a point or line." +
                    " Points: " +
                    lineOrPolygon.getPointCount());
            return lineOrPolygon.newInstance(lineOrPolygon.points);
        }

    }

    public <T extends LineStringType<T>> T apply(T lineOrPolygon, double epsilon)
    {
        return apply(lineOrPolygon,epsilon,null);
    }
    private List<Point> apply(List<Point> pointList, double epsilon,HashSet<Point> doNotReduce)
    {
        // Trivial
        if (epsilon <= 0) {
            return pointList;
        }
        // Find the point with the maximum distance
        double dmax = Double.NEGATIVE_INFINITY;
        final int[] index = {-1};
        Line line = new Line(pointList.get(0), pointList.get(pointList.size() - 1));
        // Run in parallel (no sense creating threads for small lists)
        final double[] finalDmax = {dmax};
        if (pointList.size() < 50) {
            for (int i = 1; i < pointList.size() - 1; ++i) {
                final boolean keep = doNotReduce != null && doNotReduce.contains(pointList.get(i));
                final double d;
                if (keep) {
                    // Protected points get infinite distance so they are always chosen as a split
                    // point and thus kept.
                    d = Double.POSITIVE_INFINITY;
                } else {
                    d = oT.Geometry.getDistancePoint2Line2D(pointList.get(i), line);
                }
                if (d > finalDmax[0]) {
                    finalDmax[0] = d;
                    index[0] = i;
                    if (keep) {
                        // No point can beat infinity, so the scan may stop.
                        break;
                    }
                }
            }
        } else {
            ReadWriteActionLock actionLock = new ReadWriteActionLock();
            final int[] indexArray = index;
            IntStream.range(1, pointList.size() - 1).parallel().unordered().forEach(i -> {
                // The read lock only guards reading the shared maximum; the write below rechecks
                // it because another thread may have raised it meanwhile.
                double dd = actionLock.readAction(() -> finalDmax[0]);
                if (dd != Double.POSITIVE_INFINITY) {
                    final double d;
                    if (doNotReduce != null && doNotReduce.contains(pointList.get(i))) {
                        d = Double.POSITIVE_INFINITY;
                    } else {
                        d = oT.Geometry.getDistancePoint2Line2D(pointList.get(i), line);
                    }
                    if (d > dd) {
                        actionLock.writeAction(() -> {
                            if (d > finalDmax[0]) {
                                finalDmax[0] = d;
                                indexArray[0] = i;
                            }
                        });
                    }
                }
            });
        }

        if (finalDmax[0] <= epsilon) {
            // There is no other point to keep than the first and the last of this cluster of points
            List<Point> groupMax = new ArrayList<>(2);
            groupMax.add(line.start);
            groupMax.add(line.end);
            return groupMax;
        } else {
            // Recursively reduce
            List<Point> recResults1 = apply(
                    pointList.subList(0, index[0] + 1), epsilon,doNotReduce),
                    recResults2 = apply(pointList.subList(
                            index[0],
                            pointList.size()), epsilon,doNotReduce);
            // Build the result list
            recResults1.remove(recResults1.size() - 1);
            List<Point> result = new ArrayList<>(recResults1.size() + recResults2.size());
            result.addAll(recResults1);
            result.addAll(recResults2);
            return result;
        }
    }

    public List<Point> apply(List<Point> pointList, double epsilon)
    {
        return apply(pointList, epsilon,null);
    }

}

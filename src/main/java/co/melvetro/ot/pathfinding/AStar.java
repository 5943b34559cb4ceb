package co.melvetro.ot.pathfinding;

import android.util.Log;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;
import co.melvetro.ot.utilities.FinalGeneric;
import co.melvetro.ot.utilities.LogcatName;
import co.melvetro.ot.utilities.UpdatablePriorityQueue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AStar {
    /**
     * Finds a path from start to goal using the A* algorithm using the supplied mesh implementation to generate
     * Nodes and estimate and return the distances between them.
     *
     * @param mesh The mesh to search.
     * @param <T>   The type of data associated with the Nodes.
     * @return A result containing the path and cost found, or null if none
     * exists or the search was aborted.
     */
    public <T> Result<T> findPath(NavigationMesh<T> mesh, Listener<T> listener, Mode mode) {
        // Distance from start to goal, fixed for the whole search and used by the targeted
        // ordering.
        final double startGoalDistance = mesh.getHeuristic(mesh.start.data);
        // Holds the node with the smallest heuristic seen so far; a holder is used because the
        // comparator lambda must read its current value.
        FinalGeneric<Node<T>> minNode = new FinalGeneric<>(mesh.start);
        // Optimum modes order by f; targeted modes order by a value that also depends on the
        // current minimum node, so their order can shift as the search goes on.
        Comparator<Node<T>> c = mode == Mode.Optimum || mode == Mode.OptimumFiltered ?
                Comparator.comparingDouble(Node::f) :
                Comparator.comparingDouble(n -> n.fTargeted(startGoalDistance, minNode.get().h));
        UpdatablePriorityQueue<Node<T>> openSet = new UpdatablePriorityQueue<>(c);
        openSet.add(mesh.start);
        Set<Node<T>> closedSet = new HashSet<>();
        final ReadWriteActionLock l = new ReadWriteActionLock();
        // When the mesh drops nodes, they are taken out of the open set under the same lock the
        // search uses for polling and adding.
        NavigationMesh.Listener<T> l1 = NavigationMesh.FilterNodesListener((nodes) -> l.writeAction(() -> openSet.removeAll(nodes)));
        mesh.addListener(l1);
        // Lets the mesh ask the caller whether to stop, through the same shouldAbort query.
        if (listener != null)
            mesh.addListener(new NavigationMesh.AbortListener<>(listener::shouldAbort));
        int exloredNodes = 0;
        while (true) {
            Node<T> current = l.writeAction(openSet::poll);
            // An empty open set means every reachable node was expanded without reaching the goal,
            // so the result is null.
            if (current == null)
                break;//This mean there is no path to be found so we bail out
            closedSet.add(current);
            // The goal is matched by data equality, not node identity, since the mesh makes its
            // own node objects per data item.
            if (current.data.equals(mesh.goal.data)) {
                oT.Logging.log(Log.VERBOSE, "Path finding: Reached goal.");
                mesh.cleanup();
                return new Result<>(
                        reconstructPath(current), current.f());
            }
            if (current.data instanceof LogcatName)
                oT.Logging.log(Log.VERBOSE, "Path finding: Expanding " + ((LogcatName)current.data).logcatName());
            exloredNodes++;
            // Only a strictly smaller h counts as a new minimum, so ties keep the earlier node.
            if (current.h < minNode.get().h) {
                minNode.set(current);
                oT.Logging.log(Log.VERBOSE, "Path finding: New minimum: " + current.h);
                // Filtered modes let the mesh prune the open set each time the minimum improves.
                if (mode == Mode.OptimumFiltered || mode == Mode.TargetedFiltered)
                    mesh.filterOpenSetOnNewMinimum(openSet, minNode.get());
                if (listener != null)
                    listener.onNewMinimum(current.h, current.data, reconstructPath(current));
            }
            if (listener != null) {
                // Abort is checked once per expanded node, after the minimum update, and returns
                // null after cleanup.
                if (listener.shouldAbort()) {
                    mesh.cleanup();
                    oT.Logging.log(Log.VERBOSE, "Path finding: Aborted.");
                    return null;
                }
                listener.onExpandingNode(exloredNodes, l.readAction(openSet::size), current.data, current.h, reconstructPath(current));
            }

            for (Node<T> neighbor : mesh.getNeighbors(current)) {
//                 Only consider non-visited neighbors
                if (closedSet.contains(neighbor))
                    continue;

//                 g value for neighbor is g value for current plus distance from current to neighbor
//                 Since we may have seen this neighbor previously, take the minimum of the previs g score and the new score
                double gScore = current.g + mesh.getCost(current.data, neighbor.data);

                /*
                If this is a new entry or if we found a more optimal way to reach neighbor,
                record the current node as neighbors 'cameFrom' value and update neighbors g score.
                 */
                if (gScore < neighbor.g) {
                    // Setting cameFrom and g before the queue check keeps path reconstruction and
                    // ordering consistent with the better route.
                    neighbor.cameFrom = current;
                    neighbor.g = gScore;
                    l.writeAction(() -> {
                        // A node already queued is not added again, so each node appears in the
                        // open set at most once.
                        if (!openSet.contains(neighbor))
                            openSet.add(neighbor);
                    });
                }
            }
        }

        return null;
    }

    /**
     * Reconstructs the path from start to goal traversing cameFrom node data from last (goal) to first (start).
     *
     * @param goal The goal Node.
     * @param <T>  The type of data associated with the Nodes.
     * @return The list of path data items, from first (start) to last (goal).
     */
    private <T> List<T> reconstructPath(Node<T> goal) {
        List<T> path = new ArrayList<>();
        Node<T> current = goal;

        // Walks back from the given node to the node with no predecessor, which is the start;
        // inserting at index 0 leaves the list ordered start to end.
        while (current.cameFrom != null) {
            path.add(0, current.data);
            current = current.cameFrom;
        }
        path.add(0, current.data);

        return path;
    }

    /**
     * The encapsulated result of an A* search containing the sequence of data items from start to goal
     * and the total cost.
     *
     * @param <T> The type of data associated with the Nodes of this result.
     */
    @SuppressWarnings("WeakerAccess")
    public static class Result<T> {
        public final List<T> path;
        public final double totalCost;

        public Result(List<T> path, double totalCost) {
            this.path = path;
            this.totalCost = totalCost;
        }
    }

    /**
     * Callbacks run on the search thread on every expansion, so slow ones slow the search.
     */
    public interface Listener<T> {
        void onExpandingNode(int num, int openSetSize, T current, double minH, List<T> minNodePath);

        void onNewMinimum(double minH, T current, List<T> minNodePath);

        boolean shouldAbort();
    }

    public enum Mode {Optimum, OptimumFiltered, Targeted, TargetedFiltered}
}

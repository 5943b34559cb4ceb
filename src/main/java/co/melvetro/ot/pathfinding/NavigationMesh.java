/*
 * Abstract base for the graph that AStar searches. Subclasses supply the neighbor lookup,
 * heuristic, step cost and cleanup. This class turns neighbor data into Node objects, which it
 * caches in a map keyed by data and reuses on later lookups. The map is guarded by a read/write
 * lock. Listeners are told about each newly created node and about nodes removed by filtering.
 * AbortListener lets a caller's abort query be consulted through shouldAbort.
 */
package co.melvetro.ot.pathfinding;

import co.melvetro.ot.oTD;
import co.melvetro.ot.threading.ReadWriteActionLock;
import co.melvetro.ot.utilities.ListenerAware;
import co.melvetro.ot.utilities.UpdatablePriorityQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class NavigationMesh<T> extends ListenerAware<NavigationMesh.Listener<T>> {
    protected final ReadWriteActionLock rwl = new ReadWriteActionLock();
    /**
     * Holds only nodes created by getNeighbors; start and goal live in their own fields and are
     * not put here.
     */
    private final HashMap<T, Node<T>> nodes = new HashMap<>();
    final Node<T> goal;
    final Node<T> start;

    public NavigationMesh(T start, T goal) {
        super(false);
        this.goal = new Node<>(goal, Double.MAX_VALUE, 0);
        // The start node has g 0 and h MAX_VALUE, so the first expanded node with any finite h
        // becomes AStar's new minimum.
        this.start = new Node<>(start, 0, Double.MAX_VALUE);
    }

    protected abstract double getHeuristic(T t);

    protected abstract List<T> lookupNeighbors(Node<T> currentNode);

    @Deprecated
    protected abstract void filterOpenSetOnNewMinimum(UpdatablePriorityQueue<Node<T>> openSet, Node<T> minNode);

    protected abstract double getCost(T from, T to);

    protected abstract void cleanup();

    /**
     * Adapts a task to the Listener interface by forwarding only onFilterNodes; AStar uses it to
     * drop filtered nodes from its open set.
     */
    static <T> Listener<T> FilterNodesListener(OnFilterNodesTask<T> task) {
        return new Listener<T>() {
            @Override
            public void onFilterNodes(List<Node<T>> nodes) {
                task.onFilterNodes(nodes);
            }

            @Override
            public void onNewNode(T data) {

            }
        };
    }

    /**
     * Listeners that are not AbortListeners answer false, so this is true only if some abort query
     * returns true, and false when there are no listeners.
     */
    protected boolean shouldAbort() {
        return queryListeners(l -> {
            if (l instanceof AbortListener)
                return ((AbortListener) l).shouldAbort();
            return false;
        }).stream().anyMatch(t -> t);
    }

    /**
     * lookupNeighbors runs outside the lock; only the map lookups and inserts are done under the
     * write lock.
     */
    public Node<T>[] getNeighbors(Node<T> currentNode) {
        List<T> neighbors = lookupNeighbors(currentNode);
        Node<T>[] x1 = new Node[neighbors.size()];
        rwl.writeAction(() -> {
            for (int i = 0; i < neighbors.size(); i++) {
                T neighbor = neighbors.get(i);
                Node<T> xx = this.nodes.get(neighbor);
                if (xx == null) {
                    // New nodes start with g MAX_VALUE, so the first real path cost AStar computes
                    // always passes its gScore < neighbor.g test.
                    xx = new Node<>(neighbor, Double.MAX_VALUE, getHeuristic(neighbor));
                    this.nodes.put(neighbor, xx);
                    // Listeners are notified while the write lock is still held.
                    this.fireListeners(l -> l.onNewNode(neighbor));
                }
                x1[i] = xx;
            }
        });
        return x1;
    }

    public T getStart() {
        return start.data;
    }

    public T getGoal() {
        return goal.data;
    }

    /**
     * Returns null for data that no getNeighbors call has produced.
     */
    protected Node<T> getExistingNode(T data) {
        return rwl.readAction(() -> this.nodes.get(data));
    }

    @Deprecated
    protected void filterNodes(NodeFilter<T> filter) {
        List<Node<T>> nodesToRemove = new ArrayList<>();
        // The filter is evaluated in parallel under the read lock, so additions to the shared list
        // are synchronized.
        rwl.readAction(() -> {
            this.nodes.values().parallelStream().unordered().forEach(x -> {
                if (filter.shouldBeRemoved(x))
                    synchronized (nodesToRemove) {
                        nodesToRemove.add(x);
                    }
            });

        });
        // Listeners are not notified when nothing was selected for removal.
        if (nodesToRemove.isEmpty())
            return;
        // Removal takes the write lock only after the read lock has been released; listeners are
        // notified after both locks are free.
        rwl.writeAction(() -> nodesToRemove.forEach(x -> this.nodes.remove(x.data)));
        this.fireListeners(l -> l.onFilterNodes(nodesToRemove));
    }

    public interface OnFilterNodesTask<T> {
        void onFilterNodes(List<Node<T>> nodes);
    }

    protected interface NodeFilter<T> {
        boolean shouldBeRemoved(Node<T> node);
    }

    public interface Listener<T> {
        void onFilterNodes(List<Node<T>> nodes);

        void onNewNode(T data);
    }

    /**
     * Ignores both events; it exists only so that shouldAbort can find it among the listeners.
     */
    static class AbortListener<T> implements Listener<T> {
        protected oTD.Query<Boolean> query;

        public AbortListener(oTD.Query<Boolean> query) {
            this.query = query;
        }

        boolean shouldAbort() {
            return this.query.get();
        }

        @Override
        public void onFilterNodes(List<Node<T>> nodes) {

        }

        @Override
        public void onNewNode(T data) {

        }
    }
}

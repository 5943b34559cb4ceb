/*
 * A search node for A*: g can be lowered when a cheaper path is found, while data and h stay
 * fixed. Equality and hashing depend only on data, so changing g or cameFrom does not disturb a
 * node already held in a hash set or map.
 */
package co.melvetro.ot.pathfinding;

import java.util.Objects;

/**
 * A* search node: g is the cost from the start found so far, h the heuristic estimate to the goal
 * and cameFrom the predecessor on the cheapest known path. Nodes are equal when their data is.
 */
public class Node<T> {
    public final T data;
    /**
     * Not final, so it can be lowered in place together with cameFrom.
     */
    public double g;
    public final double h;
    public Node<T> cameFrom = null;

    public Node(T data, double g, double h) {
        this.data = data;
        this.g = g;
        this.h = h;
    }

    /**
     * Estimated total cost of a path through this node.
     */
    public double f() {
        return g + h;
    }

    /**
     * Like f, but the heuristic weighs more while the best node found so far (minH) is still far
     * from the goal compared to the start-goal distance, so the search heads for the goal first
     * and becomes plain A* as it gets close.
     */
    public double fTargeted(double startGoalDistance, double minH) {
        if (startGoalDistance <= 0) return f();
        // The weight on h runs from 1 to 2, capped at 2: with a distance of 100, minH 100 gives g
        // + 2h, minH 25 gives g + 1.25h and minH 0 gives plain f.
        return g + h * (1 + Math.min(minH, startGoalDistance) / startGoalDistance);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Node)) return false;
        // The data must implement equals and hashCode for two nodes that hold the same state to
        // match.
        return Objects.equals(data, ((Node<?>) o).data);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(data);
    }
}

/*
 * Records an obstacle ahead as a distance plus the bottom and top altitudes it spans. Equality and
 * hashing are value-based over all three fields.
 */
package com.caldevan.aviamap.route.autorouter;

import java.util.Objects;

public class ObstacleAhead {
    /**
     * Spans altitudes from 0 up to Double.MAX_VALUE, at distance 0.
     */
    public static ObstacleAhead UndefinedObstacle = new ObstacleAhead(0, 0, Double.MAX_VALUE);

    double distance;
    double bottom;
    double top;

    public ObstacleAhead(double distance, double bottomAltitude, double topAltitude) {
        // A negative distance is clamped to 0, so -5 becomes 0.
        this.distance = Math.max(0, distance);
        this.bottom = bottomAltitude;
        this.top = topAltitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ObstacleAhead)) return false;
        ObstacleAhead that = (ObstacleAhead) o;
        return Double.compare(that.distance, distance) == 0 && Double.compare(that.bottom, bottom) == 0 && Double.compare(that.top, top) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(distance, bottom, top);
    }
}

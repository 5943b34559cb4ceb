package com.caldevan.aviamap.route.autorouter;

import co.melvetro.ot.geometry.Cylinder;
import co.melvetro.ot.geometry.LineStringType;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;
import co.melvetro.ot.utilities.SizeOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Angular sectors around a point which should not be crossed, each limited by a distance and
 * optionally by a bottom and top altitude.
 */
public class BlockedSectors implements SizeOf {
    private final ReadWriteActionLock readWriteLock = new ReadWriteActionLock();
    private final List<BlockedSectors.Item> sectors;
    public BlockedSectors() {
        sectors = new ArrayList<>();
    }
    public BlockedSectors(List<BlockedSectors.Item> sectors) {
        this.sectors = new ArrayList<>(sectors);
    }
    @Override
    public int sizeOf() {
        return readWriteLock.readAction(() -> {
            if (sectors.isEmpty())
                return 0;
            // An estimate that assumes every item has the same fixed size.
            return sectors.size() * sectors.get(0).sizeOf();
        });
    }

    /**
     * Get the sectors blocked by the polygon at one of its points
     *
     * @param pointIndex Index of the polygon point the sectors are computed for
     * @return One or two sector items
     */
    public static List<BlockedSectors.Item> getBlockedSectorItems(Polygon polygon, int pointIndex, Double bottom, Double top) {
        int nPoints = polygon.getPointCount();
        ICoordinates pt = ICoordinates.castPoint(polygon.getPoint(pointIndex));
        // Neighbours wrap around, so point 0 pairs with the last point and the last point with
        // point 0.
        ICoordinates prevPt = ICoordinates.castPoint(polygon.getPoint(pointIndex == 0 ? nPoints - 1 : pointIndex - 1));
        ICoordinates nextPt = ICoordinates.castPoint(polygon.getPoint(pointIndex == nPoints - 1 ? 0 : pointIndex + 1));
        double bearing1 = oT.Geo.getBearing(pt, prevPt);
        double bearing2 = oT.Geo.getBearing(pt, nextPt);
        boolean clockwise = polygon.getDirection() == LineStringType.ePolygonDirections.clockwise;
        // The sector runs clockwise from the left bearing to the right one, so which neighbour
        // gives the left edge depends on the polygon's winding direction.
        return transformBearingsToSectors(clockwise ? bearing2 : bearing1, clockwise ? bearing1 : bearing2, bottom, top, 0);
    }

    public static List<BlockedSectors.Item> getBlockedSectorItems(Cylinder cylinder, ICoordinates p, Double maxDistance) {
        // With no maximum given, the distance becomes that of the farthest shape point from p.
        double distance = maxDistance == null ? 0 : maxDistance;
        double prevBearing = -1;
        double leftBearing = -1;
        double rightBearing = -1;
        for (Point pt0 : cylinder.getShape().getPoints()) {
            ICoordinates pt = ICoordinates.castPoint(pt0);
            if (maxDistance == null)
                distance = Math.max(distance, oT.Geo.getDistance(p, pt));
            double bearing = oT.Geo.getBearing(p, pt);
            // -1 marks that no point has been seen yet, since real bearings are never negative.
            if (prevBearing == -1)
                leftBearing = rightBearing = bearing; // First point assigned to both
            else if (oT.eq(rightBearing, leftBearing) // We have only ever had a single point so far
                    // Otherwise the bearing has to lie outside the current sector
                    || (leftBearing < rightBearing ?
                    !oT.eqgt(bearing, leftBearing) || !oT.eqst(bearing, rightBearing) :
                    !oT.eqgt(bearing, leftBearing) && !oT.eqst(bearing, rightBearing))) {
                // A signed angle change from the previous point decides which edge grows: positive
                // widens the right edge, negative the left.
                double extent = oT.Geometry.getDeltaAngleD(prevBearing, bearing);
                // Repeated bearings would not widen the sector, so they are skipped and
                // prevBearing is left as it was.
                if (oT.eq(extent, 0)) continue;
                if (extent > 0)
                    rightBearing = bearing;
                else
                    leftBearing = bearing;
            }
            prevBearing = bearing;
        }
        return transformBearingsToSectors(leftBearing, rightBearing, cylinder.getBottom(), cylinder.getTop(), distance);
    }

    private static List<BlockedSectors.Item> transformBearingsToSectors(double leftBearing, double rightBearing,
                                                                        Double bottom, Double top, double distance) {
        // When the right bearing is not greater than the left one, the sector wraps through north
        // and is split in two, e.g. left 350 and right 20 become 350..360 and 0..20. Equal
        // bearings also take this branch.
        if (rightBearing > leftBearing)
            return Collections.singletonList(new BlockedSectors.Item(distance, leftBearing, rightBearing,
                    bottom, top));
        // A sector that ends exactly at north is not split; its upper edge stays just below 360, so
        // north remains its exclusive edge.
        else if (oT.eq(rightBearing, 0))
            return Collections.singletonList(new BlockedSectors.Item(distance, leftBearing, 360 - 1e-6,
                    bottom, top));
        else
            return Arrays.asList(
                    new BlockedSectors.Item(distance, leftBearing, 360, bottom, top),
                    new BlockedSectors.Item(distance, 0, rightBearing, bottom, top));
    }

    public boolean hasBlockedSectors() {
        return readWriteLock.readAction(() -> !sectors.isEmpty());
    }

    public boolean isInBlockedSector(double bearing, double distance, double altitude) {
        return readWriteLock.readAction(() -> getBlockingSector(bearing, distance, altitude) != null);
    }


    /**
     * Does a sector lie before the supplied distance
     *
     * @param bearing  Bearing
     * @param distance Distance
     * @param altitude Altitude
     * @return Any sector blocking the supplied bearing, distance and altitude, or null
     */
    public BlockedSectors.Item getBlockingSector(double bearing, double distance, double altitude) {
        return readWriteLock.readAction(() -> {
            // Read actions are nested here; the lock has to allow the same thread to take the read
            // lock again.
            if (!hasBlockedSectors()) return null;
            return sectors.stream()
                    .filter(s -> oT.eqst(s.distance, distance) && isBearingInSector(s, bearing) &&
                            (s.top == null || oT.st(altitude, s.top)) &&
                            (s.bottom == null || oT.gt(altitude, s.bottom)))
                    .findAny().orElse(null);
        });
    }

    public List<BlockedSectors.Item> getSectorsForBearing(double bearing, double maxDistance) {
        return readWriteLock.readAction(() -> sectors.stream()
                .filter(s -> oT.eqst(s.distance, maxDistance) && isBearingInSector(s, bearing))
                .collect(Collectors.toList()));
    }

    /**
     * The live list is returned without the lock, so callers see later changes.
     */
    public List<BlockedSectors.Item> getSectors() {
        return sectors;
    }


    /**
     * @param blockedSector The sector to remove
     */
    public void removeSector(BlockedSectors.Item blockedSector) {
        readWriteLock.writeAction(() -> sectors.remove(blockedSector));
    }

    /**
     * @param sectors Sectors to add
     */
    public void addSectors(List<BlockedSectors.Item> sectors) {
        // The parameter hides the field, so forEach iterates the argument and addSector then takes
        // the write lock again inside this write action.
        readWriteLock.writeAction(() -> sectors.forEach(this::addSector));
    }

    /**
     * @param item Sector to add
     */
    public void addSector(BlockedSectors.Item item) {

        readWriteLock.writeAction(() -> {
            // Duplicates are decided by Item.equals, which compares with oT.eq tolerance.
            if (!sectors.contains(item)) {
                sectors.add(item);
            }
        });

    }

    /**
     * Whether a sector contains a specific bearing
     *
     * @param s       The sector
     * @param bearing THe bearing
     * @return True or false
     */
    private static boolean isBearingInSector(BlockedSectors.Item s, double bearing) {
        // Both ends are exclusive, so a bearing exactly on a sector edge is not in it. The 360 end
        // only comes from splitting a sector through north, so north itself lies inside that half.
        return (oT.gt(bearing, s.leftBearing) && oT.st(bearing, s.rightBearing)) ||
                (oT.eq(s.rightBearing, 360) && oT.st(s.leftBearing, 360) &&
                        (oT.eq(bearing, 0) || oT.eq(bearing, 360)));
    }

    /**
     * @param travelBearing Bearing of travel; only sectors containing it are kept
     * @param advanceDelta  Distance travelled along the bearing
     * @return Sectors with reduced distances, or null if none remain
     */
    public BlockedSectors advanceAlongBearing(double travelBearing, double advanceDelta) {
        return readWriteLock.readAction(() -> {
            if (sectors.isEmpty()) return null;
            List<BlockedSectors.Item> copyOfSectors = sectors.stream()
                    .filter(sector -> isBearingInSector(sector, travelBearing))
                    .map(item -> new BlockedSectors.Item(Math.max(0, item.distance - advanceDelta), item.leftBearing, item.rightBearing,
                            item.bottom, item.top))
                    .collect(Collectors.toList());
            if (copyOfSectors.isEmpty()) return null;
            return new BlockedSectors(copyOfSectors);
        });

    }

    /**
     * Specifies an area to avoid.
     */
    public static class Item implements SizeOf {
        public final double distance;
        public final double leftBearing; // Degrees
        public final double rightBearing; // Degrees
        public final Double bottom;
        public final Double top;

        /**
         * @param distance    Distance from the point
         * @param leftBearing Bearing in degrees
         */
        public Item(double distance, double leftBearing, double rightBearing, Double bottom, Double top) {

            // Sectors never wrap: a range through north has to be passed as two items, as
            // transformBearingsToSectors does.
            if (leftBearing < 0 || leftBearing > 360 || rightBearing < 0 || rightBearing > 360 || leftBearing > rightBearing)
                throw new IllegalArgumentException("leftBearing >= rightBearing or one of them is out of range.");
            if (bottom != null && top != null && oT.gt(bottom, top))
                throw new IllegalArgumentException("bottom > top");
            this.distance  = distance;
            this.leftBearing = leftBearing;
            this.rightBearing = rightBearing;
            this.bottom = bottom;
            this.top = top;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BlockedSectors.Item)) return false;
            BlockedSectors.Item item = (BlockedSectors.Item) o;
            return oT.eq(distance, item.distance) &&
                    oT.eq(leftBearing, item.leftBearing) &&
                    oT.eq(rightBearing, item.rightBearing) &&
                    oT.eq(bottom, item.bottom) &&
                    oT.eq(top, item.top);
        }

        @Override
        public int hashCode() {
            // Hashes the exact values, while equals compares with tolerance, so nearly equal items
            // may hash differently.
            return Objects.hash(distance, leftBearing, rightBearing, bottom, top);
        }

        @Override
        public int sizeOf() {
            // A fixed per-item size estimate used by BlockedSectors.sizeOf.
            return 41;
        }
    }
}

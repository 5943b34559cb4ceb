/*
 * Represents a directed segment between two coordinates. Its length, bearing and bounding box are
 * computed on first use and then cached, and reverse and subway pass cached values into the new
 * Way to avoid recomputing them.
 */
package co.melvetro.ot.geospatial;

import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Way implements SizeOf {
    public final ICoordinates start;
    public final ICoordinates end;
    private transient volatile BoundingBox boundingBox = null;
    private transient Double length;
    private transient Double bearing;

    /**
     * A null length or bearing means it is computed on first request.
     */
    private Way(final ICoordinates start, final ICoordinates end, final Double length, final Double bearing) {
        this.start = start;
        this.end = end;
        this.length = length;
        this.bearing = bearing;
    }

    public Way(final ICoordinates start, final ICoordinates end) {
        this(start, end, null, null);
    }

    @Override
    public int sizeOf() {
        // The start's size is counted twice, so the end is assumed to cost the same.
        final int size = this.start.sizeOf();
        return size * 2;
    }

    @Override
    public boolean equals(final Object o) {
        // Only the endpoints count, in order, so a way and its reverse are not equal.
        if (!(o instanceof Way)) return false;
        final Way way = (Way) o;
        return Objects.equals(this.start, way.start) && Objects.equals(this.end, way.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.start, this.end);
    }

    public synchronized double getLength() {
        // The first call computes and stores the value; the synchronized modifier keeps concurrent
        // first calls from racing on the field.
        return this.length != null ? this.length : (this.length = oT.Geo.getDistance(this.start, this.end));
    }

    public synchronized double getBearing() {
        return this.bearing != null ? this.bearing : (this.bearing = oT.Geo.getBearing(this.start, this.end));
    }

    public ICoordinates getCenter() {
        return this.getIntermediateCoords(.5);
    }

    public ICoordinates getIntermediateCoords(double fraction) {
        return oT.Geo.getIntermediateCoords(this.start, this.end, fraction, this.getLength());
    }

    public Way reverse() {
        // Reuses the length and turns the bearing by 180, so 270 becomes 450 before clipAngleD.
        return new Way(this.end, this.start, this.length, oT.Geometry.clipAngleD(this.getBearing() + 180));
    }

    public Way subway(final ICoordinates start, final ICoordinates end) {
        // The length is recomputed for the new endpoints, but the bearing field is reused as it
        // is, even while it is still null.
        return new Way(start, end, null, this.bearing);
    }

    public BoundingBox getBoundingBox() {
        return oT.lazyGetter(this, () -> this.boundingBox, () -> this.boundingBox = new BoundingBox(this.start, this.end));
    }

    public List<Way> splitForMaxLength(final double lengthMax) {
        if (oT.eqst(this.getLength(), lengthMax)) return Collections.singletonList(this);
        ICoordinates start = this.start;
        ICoordinates end;
        final List<Way> splitWays = new ArrayList<>();
        // Example: length 10 and max 4 give n = 3, with cuts at fractions 1/6, 1/2 and 5/6, so the
        // four pieces are 1.67, 3.33, 3.33 and 1.67 long; each piece starts where the previous one
        // ended.
        final int n = (int) Math.ceil(this.getLength() / lengthMax);
        for (int i = 0; i <= n; i++) {
            end = i == n ? this.end : this.getIntermediateCoords(1d / n * (i + .5));
            final Way splitWay = new Way(start, end);
            splitWays.add(splitWay);
            start = end;
        }
        return splitWays;
    }
}

package co.melvetro.ot.geospatial;

import co.melvetro.ot.oT;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The shortest path between two points on the earth's surface, following the segments approach
 */
public class GreatCircle extends Way {
    /**
     * Longitude  threshold. Two points are split into 'continuous' parts if their difference in longitude is greater than this value
     **/
    public static final double LNG_TRHESHOLD = 1;
    private final List<Way> segments;
    private transient volatile Double distance;

    /**
     * The path is split into one segment per started degree of longitude difference, e.g. a
     * 2.5-degree span gives 3 segments whose ends come from intermediate points along the great
     * circle.
     */
    public GreatCircle(ICoordinates start, ICoordinates end) {
        super(start, end);
        // The longitude difference is not wrapped, so points on either side of the antimeridian
        // produce many segments.
        int s = (int) Math.max(1, Math.ceil(Math.abs(end.lng() - start.lng()) / LNG_TRHESHOLD));
        if (s == 1) { //No need to do anything
            Way way = new Way(start, end);
            segments = Collections.singletonList(way);
            distance = way.getLength();
        } else {
            ICoordinates last = start;

            distance = oT.Geo.getDistance(start, end);
            segments = new ArrayList<>(s);
            //More granular
            for (int i = 0; i < s; i++) {
                // The fraction reaches exactly 1.0 on the last step, so the final segment ends at
                // the intermediate point computed for the end.
                ICoordinates step = oT.Geo.getIntermediateCoords(start, end, (i + 1.0) / (double) s, distance);
                segments.add(new Way(last, step));
                last = step;
            }
        }
    }

    //Used by reverse() to reuse the known distance and segments
    private GreatCircle(ICoordinates start, ICoordinates end, double distance, List<Way> segments) {
        super(start, end);
        this.distance = distance;
        this.segments = segments;


    }
    @Override
    public double getLength() {
        // Distance is normally set by a constructor; the lazy path only covers a case where it was
        // left null.
        return oT.lazyGetter(this, () -> distance, () -> distance = oT.Geo.getDistance(start, end));
    }

    public List<Way> getSegments() {
        return segments;
    }

    @Override
    public Way reverse() {
        // Each segment is flipped and the list reversed, so the reversed path visits the same
        // intermediate points without recomputing them.
        List<Way> way = new ArrayList<>(segments.size());
        for (int i = segments.size() - 1; i >= 0; i--) {
            way.add(new Way(segments.get(i).end, segments.get(i).start));
        }
        return new GreatCircle(end, start, distance, way);
    }

    @Override
    public Way subway(ICoordinates start, ICoordinates end) {
        // Builds a fresh great circle between the given points rather than cutting the existing
        // segments.
        return new GreatCircle(start, end);
    }
}

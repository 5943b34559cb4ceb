/*
 * Holds an immutable map center and zoom level, and can also give the center as coordinates built
 * lazily.
 */
package com.caldevan.aviamap.map.extensions;

import com.mapbox.mapboxsdk.geometry.LatLng;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

/** map center and zoom level */
public class MapViewport {

    public final LatLng Center;
    public final float ZoomLevel;

    public MapViewport(LatLng mCenter, float mZoomlevel) {
        Center = mCenter;
        ZoomLevel = mZoomlevel;
    }

    /**
     * Transient and volatile; oT.lazyGetter builds it from Center when it is first needed.
     */
    private transient volatile ICoordinates centerCoords = null;
    public ICoordinates getCenterCoords() {
        return oT.lazyGetter(this,
            () -> centerCoords,
            () -> centerCoords = new Coordinates(Center.getLatitude(), Center.getLongitude()));
    }

}

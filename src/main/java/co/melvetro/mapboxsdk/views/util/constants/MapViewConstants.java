/*
 * Shared map view constants for two animation durations and a default pin anchor point.
 */
package co.melvetro.mapboxsdk.views.util.constants;

import android.graphics.PointF;

public interface MapViewConstants {
    int ANIMATION_DURATION_DEFAULT = 500;
    int ANIMATION_DURATION_SHORT = 250;
    PointF DEFAULT_PIN_ANCHOR = new PointF(0.5f, 1.0f);
}

/*
 * Animates map rotation and scroll together. The public setters choose a target orientation, a
 * screen offset and the direction of that offset. animate then runs one short ValueAnimator that
 * turns the map the short way and moves the scroll point toward a target recomputed for each
 * intermediate orientation. Starting a new animation cancels the one that is running.
 */
package co.melvetro.mapboxsdk.views;

import android.animation.ValueAnimator;
import android.graphics.PointF;

import co.melvetro.mapboxsdk.views.util.constants.MapViewConstants;

import com.mapbox.mapboxsdk.api.ILatLng;

/**
 * Served map controller that can also follow a location, turning the map north up or heading up
 * and keeping the location in the middle or low on the screen.
 */
public class MapController extends com.mapbox.mapboxsdk.views.MapController {

    public enum LocationMode {
        /** Location in the middle, north up. */
        CenterNorthUp,
        /** Location in the middle, heading up. */
        CenterTrackUp,
        /** Location low on the screen, heading up. */
        NavigationDisplay,
        /** North up, location moved back against the heading so that more lies ahead. */
        OffCenterNorthUp
    }

    /**
     * How far an off-center location sits from the middle, as a share of half the view's width
     * sideways and of half its height up and down.
     */
    private static final float OFF_CENTER = 0.5f;
    /**
     * The running animation, kept only so the next one can cancel it.
     */
    private ValueAnimator animator = null;

    public MapController(MapView mapView) {
        super(mapView);
    }

    public void setLocationAnimated(float heading, ILatLng location, LocationMode mode) {
        // Track-up modes rotate the map; the other modes leave it north up and use the heading
        // only to place the offset.
        final boolean trackUp = mode == LocationMode.CenterTrackUp || mode == LocationMode.NavigationDisplay;
        final float offset = mode == LocationMode.NavigationDisplay || mode == LocationMode.OffCenterNorthUp ? OFF_CENTER : 0f;
        // Heading up turns the map against the heading; on screen the heading then points up.
        animate(trackUp ? -heading : 0f, location, offset, trackUp ? 0f : heading);
    }

    /**
     * Turns the map to the orientation in degrees. A given center ends the given share of half the
     * view height below the middle of the screen; without one the map turns about its middle.
     */
    public void setOrientationAnimated(float orientation, ILatLng center, float offset) {
        animate(orientation, center, offset, 0f);
    }

    /**
     * screenBearing is the screen direction, clockwise from up, that the center is moved away
     * from.
     */
    private void animate(final float orientation, final ILatLng center, final float offset, final float screenBearing) {
        if (animator != null)
            animator.cancel();
        final float startOrientation = mMapView.getMapOrientation();
        // The short way round, between -180 and 180 degrees.
        final float turn = ((orientation - startOrientation) % 360f + 540f) % 360f - 180f;
        // Copied, so the start stays fixed while the view scrolls during the animation.
        final PointF start = new PointF(mMapView.getScrollPoint().x, mMapView.getScrollPoint().y);
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(MapViewConstants.ANIMATION_DURATION_SHORT);
        animator.addUpdateListener(animation -> {
            final float fraction = animation.getAnimatedFraction();
            final float currentOrientation = startOrientation + turn * fraction;
            mMapView.setMapOrientation(currentOrientation);
            if (center != null) {
                // Recomputed every frame, because the same screen offset maps to a different map
                // offset as the map turns.
                final PointF target = scrollPointFor(center, currentOrientation, offset, screenBearing);
                // A linear blend, so at fraction 1 the view lands exactly on the final target.
                mMapView.scrollTo(start.x + (target.x - start.x) * fraction, start.y + (target.y - start.y) * fraction);
            }
        });
        animator.start();
    }

    /**
     * The scroll point that shows the center moved off the middle of the screen, with the map
     * turned by the orientation.
     */
    private PointF scrollPointFor(ILatLng center, float orientation, float offset, float screenBearing) {
        final PointF point = mMapView.getProjection().toMapPixels(center, null);
        // Sideways a share of half the view width, up and down of half its height.
        final double bearing = Math.toRadians(screenBearing);
        // With bearing 0 and offset 0.5 on an 800-pixel-tall view, screenX is 0 and screenY is
        // 200, so the center ends 200 pixels below the middle; a bearing of 90 moves it left
        // instead.
        final double screenX = -Math.sin(bearing) * offset * mMapView.getMeasuredWidth() / 2.0, screenY = Math.cos(bearing) * offset * mMapView.getMeasuredHeight() / 2.0;
        // The same offset on the map before it is turned.
        final double unturn = Math.toRadians(-orientation);
        // A 2D rotation by the negative orientation takes the screen offset back into unrotated
        // map pixels.
        final double mapX = screenX * Math.cos(unturn) - screenY * Math.sin(unturn);
        final double mapY = screenX * Math.sin(unturn) + screenY * Math.cos(unturn);
        // Subtracting shifts the scroll point so the center appears at the offset instead of the
        // middle.
        point.offset((float) -mapX, (float) -mapY);
        return point;
    }
}

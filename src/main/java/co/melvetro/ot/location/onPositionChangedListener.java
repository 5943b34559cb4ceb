/*
 * Callback that EasyLocation invokes with each accepted position; it is only called with a
 * non-null location.
 */
package co.melvetro.ot.location;

import android.location.Location;

public interface onPositionChangedListener {
    void onPositionChanged(Location l);
}

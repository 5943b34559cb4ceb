/*
 * Callback that EasyLocation hands a fresh collection of satellites each time the GNSS status
 * changes.
 */
package co.melvetro.ot.location;

import co.melvetro.ot.oTD;

public interface OnSateliteStatusChangedListener {
    void onSatteliteStatusChanged(oTD.clsSatelliteCollection sats);
}

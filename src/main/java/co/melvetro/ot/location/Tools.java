/*
 * Wraps the system location service: it caches one LocationManager per Tools instance, reports
 * whether a given provider is enabled, opens the system location settings screen, and maps
 * GnssStatus constellation codes to the app's constellation enum.
 */
package co.melvetro.ot.location;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.provider.Settings;

import co.melvetro.ot.oTD;

public class Tools {
    private LocationManager locationManager;
    public LocationManager getLocationManager(Context c) {
        // The manager is fetched once through the application context, so later calls reuse it and
        // ignore the context they are given.
        if (locationManager==null)
            locationManager= (LocationManager) (c.getApplicationContext()).getSystemService(Context.LOCATION_SERVICE);
        return locationManager;
    }
    public void openSettings(Context c) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        c.startActivity(intent);
    }
    public boolean hasGPSenabled(Context c) {
        return hasProviderEnabled(c, LocationManager.GPS_PROVIDER);
    }
    public boolean hasProviderEnabled(Context c, String provider) {
        // Any exception thrown here is reported as the provider being disabled rather than passed
        // on.
        try {
            //noinspection DataFlowIssue
            return getLocationManager(c).isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }
    public oTD.eGnssConstellation getGnssConstellation(int constellationType) {
        return switch (constellationType) {
            case GnssStatus.CONSTELLATION_BEIDOU -> oTD.eGnssConstellation.Beidou;
            case GnssStatus.CONSTELLATION_GALILEO -> oTD.eGnssConstellation.Galileo;
            case GnssStatus.CONSTELLATION_GLONASS -> oTD.eGnssConstellation.GLONASS;
            case GnssStatus.CONSTELLATION_GPS -> oTD.eGnssConstellation.GPS;
            case GnssStatus.CONSTELLATION_QZSS -> oTD.eGnssConstellation.QZSS;
            case GnssStatus.CONSTELLATION_SBAS -> oTD.eGnssConstellation.SBAS;
            // Any constellation code not matched above, such as a type added in a later platform
            // release, becomes Unknown.
            default -> oTD.eGnssConstellation.Unknown;
        };
    }
}

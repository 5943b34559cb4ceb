package co.melvetro.ot.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import co.melvetro.ot.R;
import co.melvetro.ot.databinding.DialogDebugLocationBinding;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.TaskExecutor;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the system LocationManager: filters fixes by provider and location mode, fills in missing
 * altitude, speed and bearing, and forwards each accepted fix to one external listener. All system
 * callbacks are delivered on the main looper.
 */
public class EasyLocation {
    private final TaskExecutor executor;
    private final long interval;
    public static final float DEFAULT_GPS_SPEED_THRESHOLD = 6;
    public static final long DEFAULT_INTERVAL = 1000;
    private final Context context;
    public Tools tools;
    private final LocationManager locationManager;
    private final onPositionChangedListener listenerExternalLocation;
    private final OnSateliteStatusChangedListener listenerExternalSatellites;
    private Location latestLocation;
    private final oTD.eLocationModes locationMode;
    /**
     * Static, so one debug location is shared by every instance. While it is set, system fixes are
     * dropped in onLocationChanged.
     */
    private static Location debugLocation;
    public void disableDebugLocation() {
        EasyLocation.debugLocation = null;
    }
    public EasyLocation(Context context, oTD.eLocationModes locationMode, long interval, onPositionChangedListener listenerExternalLocation, OnSateliteStatusChangedListener listenerExternalSatellites) {
        executor = new TaskExecutor("EasyLocation", 0);
        this.context = context;
        this.tools = new Tools();
        this.listenerExternalLocation = listenerExternalLocation;
        this.listenerExternalSatellites = listenerExternalSatellites;
        this.interval = interval;
        this.locationManager=tools.getLocationManager(context);

        // Without a GPS receiver the requested mode is ignored and the network provider is used
        // alone.
        if (!oT.Device.checkDeviceHasGPS(context))
            this.locationMode = oTD.eLocationModes.NetworkOnly;
        else
            this.locationMode = locationMode;
    }

    // OPTIONS
    // GPS Speed Threshold (below which speed estimates are treated as unreliable)
    private final long AgeInvalidity_GPS = 10000;
    private float GPSSpeedThreshold =DEFAULT_GPS_SPEED_THRESHOLD;
    public void setGPSSpeedThreshold(float GPSSpeedThreshold) {
        // Negative thresholds are silently ignored and the previous value is kept.
        if (GPSSpeedThreshold >= 0)
            this.GPSSpeedThreshold = GPSSpeedThreshold;
    }
    public float getGPSSpeedThreshold() {
        return GPSSpeedThreshold;
    }

    private boolean bUpdatesRolling = false;

    public void beginUpdates() {
        // The flag makes repeated calls no-ops, so listeners are registered only once per
        // begin/end cycle.
        if (bUpdatesRolling) return;
        bUpdatesRolling = true;

        // Show location (most recently available) if any and notify
        getLastKnownLocation();

        executor.executeTask((BackgroundTask.Pure) () -> {
            // Now listens to updates if requested
            try {
                if (useGPS_Provider()) {
                    listenerGPS = associateLocationListener(LocationManager.GPS_PROVIDER);
                    associateNmeaListener();
                    if (listenerExternalSatellites != null)
                        associateStatusListener();
                }
                if (useNetwork_Provider()) {
                    listenerNetwork = associateLocationListener(LocationManager.NETWORK_PROVIDER);
                    listenerPassive = associateLocationListener(LocationManager.PASSIVE_PROVIDER);
                }
            } catch (Exception ex) {
                // A registration failure, for example a missing permission, is only printed. The
                // flag stays true, so a later beginUpdates call will not retry until endUpdates
                // runs.
                ex.printStackTrace();
            }
        });
    }

    public void endUpdates() {
        // The flag is cleared before the background task is queued, so a following beginUpdates
        // call queues its registration after this removal.
        if (!bUpdatesRolling) return;
        bUpdatesRolling = false;

        executor.executeTask((BackgroundTask.Pure) () -> {
            disassociateLocationListener(listenerGPS);
            disassociateLocationListener(listenerNetwork);
            disassociateLocationListener(listenerPassive);
            disassociateNmeaListener();
            disassociateStatusListener();

            if (latestLocation != null) {
                // Cache to disk
                oTD.LocationCache cache = new oTD.LocationCache(latestNmeaAltitudeCorrection,latestLocation);
                cache.geoid_correction = latestNmeaAltitudeCorrection;
                oT.Json.toJsonFile(context, "oT/easylocation_cache.json", cache);
            }
        });
    }
    public Location getLocation() {
        return latestLocation;
    }
    public oTD.eLocationModes getLocationMode() {
        return locationMode;
    }

    // LISTENERS
    private LocationListener listenerNetwork =null;
    private LocationListener listenerPassive =null;
    private LocationListener listenerGPS =null;
    private OnNmeaMessageListener listenerNmea=null;
    private GnssStatus.Callback listenerGnssStatus=null;

    /**
     * Registers a listener for one provider on the main looper with the given minimum time and no
     * minimum distance, and returns it so it can be removed later.
     */
    private LocationListener associateLocationListener(String provider) {
        LocationListener result =new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Check interval
                if (latestLocation != null)
                    if (location.getTime() - latestLocation.getTime() < interval)
                        return;

                // Ignore system updates while a debug location is active
                if (debugLocation!=null)
                    return;

                // Is this a high quality position given current configuration
                if (!checkLocationQuality(location))
                    return;

                // Apply NMEA Geoid related adjustment to resulting altitude (both need to be available of course... no guarantees)
                improveAltitude(location);

                // Fill in missing speed / heading from position history
                improveSpeedAndHeading(location);

                // Notify
                latestLocation =location;
                fireExternalListener();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // Listen, forever!
        //noinspection DataFlowIssue
        locationManager.requestLocationUpdates(provider, interval, 0, result, Looper.getMainLooper());
        return result;
    }

    private void disassociateLocationListener(LocationListener listener) {
        if (listener!=null) {
            locationManager.removeUpdates(listener);
        }
    }

    private void associateNmeaListener() {
        // Not very useful with anything else that GPS
        if (!useGPS_Provider()) {
            listenerNmea=null;
            return;
        }

        // Get NMEA messages to retrieve / deduce geoid parameters
        listenerNmea = (nmea, timestamp) -> handleNmeaMessage(nmea);

        // Listen, forever!
        locationManager.addNmeaListener(listenerNmea,new Handler(Looper.getMainLooper()));
    }
    private double latestNmeaAltitudeCorrection;

    /**
     * Only GGA sentences are used. Field 9 is the geoid height. The stored correction is the
     * latest raw GPS altitude minus that height. For example, a raw altitude of 100 and a geoid
     * height of -16.9 give a correction of 116.9.
     */
    private void handleNmeaMessage(String txt) {
        if (!txt.startsWith("$"))
            return;

        String nmea_tag;
        String[] nmea_parts =txt.split(",");
        if (nmea_parts.length<=0)
            return;

        nmea_tag = nmea_parts[0];

        /*
        Now for correlating Nmea geoid to our internal(?) geoid

        $GNGGA,191710.000,6314.048276,N,09917.725153,E,2,19,0.52,335.9,M,-16.9,M,,0000*45
        191710.000 ==> Time (19:17:10.000 UTC)
        6314.048276,N ==> Latitude (63°14.048276 N)
        09917.725153,E ==> Longitude (99°17.725153 E)
        2 ==> Fix quality (2 means Differential GPS (DGPS))
        19 ==> Number of satellites used in fix
        0.52 ==> Horizontal dilution of precision (HDOP)
        335.9,M ==> Height above mean sea level (in meters)
        -16.9,M ==> Height of geoid above WGS84 ellipsoid
        (blank) ==> Time since last DGPS update (in seconds)
        0000 ==> Differential base station ID
        */
        if (nmea_parts.length>=10 && (nmea_tag.startsWith("$GPGGA")|| nmea_tag.startsWith("$GNGGA"))) {
            // Also note GPGGA ==> GPS;  GNGGA ==> All GNSS systems
            if (!nmea_parts[9].isEmpty() && latestLocation!=null) {// Latest observed raw GPS altitude (which is in WGS84 ellipsoid) and geoid correction
                // -100000 acts as a sentinel meaning the field could not be parsed, so a failed
                // parse leaves the previous correction unchanged.
                double corr = oT.cDbl(nmea_parts[9],-100000D);
                if (corr!=-100000D) {
                    latestNmeaAltitudeCorrection = latestGPSAltitude - corr;
                }
            }
        }
    }

    private void disassociateNmeaListener() {
        if (listenerNmea !=null) {
            locationManager.removeNmeaListener(listenerNmea);
            listenerNmea =null;
        }
    }

    private void associateStatusListener() {
        // Not very useful with anything else that GPS
        if (!useGPS_Provider()) {
            listenerGnssStatus=null;
            return;
        }
        // Report satellite status to the external listener
        listenerGnssStatus = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                super.onSatelliteStatusChanged(status);
                oTD.clsSatelliteCollection sats=new oTD.clsSatelliteCollection();
                for (int i=0;i<status.getSatelliteCount();i++) {
                    oTD.clsSatellite sat=new oTD.clsSatellite(
                            tools.getGnssConstellation(status.getConstellationType(i)),
                            status.getSvid(i),
                            status.getCn0DbHz(i),
                            status.usedInFix(i)
                            );
                    sats.satellites.add(sat);
                }
                // Only registered when the external satellite listener is non-null, so this call
                // never receives null.
                listenerExternalSatellites.onSatteliteStatusChanged(sats);
            }
        };

        // Listen, forever!
        locationManager.registerGnssStatusCallback(listenerGnssStatus,new Handler(Looper.getMainLooper()));
    }
    private void disassociateStatusListener() {
        if (listenerGnssStatus !=null) {
            locationManager.unregisterGnssStatusCallback(listenerGnssStatus);
            listenerGnssStatus =null;
        }
    }

    // LOCATION QUALITY
    private boolean checkLocationQuality(Location l) {
        // GPS is always top quality
        if (LocationManager.GPS_PROVIDER.equals(l.getProvider()))
            return true;

        // If only GPS, give up here (better to keep our previous GPS latestLocation)
        if (locationMode == oTD.eLocationModes.GPS_Only)
            return false;

        switch (locationMode) {
            case NetworkOnly:
                // Any will do
                return true;

            case HighPerformance:
                // No GPS fix available till now  OR last GPS is old
                if ((latestLocation == null)||!LocationManager.GPS_PROVIDER.equals(latestLocation.getProvider()))
                    return true;
                if (oT.DateTime.getUTCdatetimeAsDate().getTime()- latestLocation.getTime() >= AgeInvalidity_GPS)
                    return true;

                // Current Location is not of better quality than last GPS location
                break;
        }
        return false;
    }

    // SPEED AND HEADING INTRAPOLATION BASED ON HISTORY
    private final int maxPreviousLocations = 5;
    private final List<Location> previousLocations = new ArrayList<>();
    private float previousGPSSpeed = -1;
    private float previousGPSBearing = -1;
    private double latestGPSAltitude=0;
    private boolean bApplyNmeaGeoidCoorection=true;

    /**
     * Reuses the last reported speed or bearing when a fix lacks one. Only when neither has ever
     * been seen is a value estimated from up to five recent fixes with accuracy at or below
     * GPSSpeedThreshold.
     */
    private void improveSpeedAndHeading(Location near_location) {
        // Some locations won't have a speed (if impacted by recalculations)
        // Inject our own synthetized speed, calculated from historical states
        boolean requestSpeedUpdate =false;
        if (near_location.hasSpeed()) {
            previousGPSSpeed = near_location.getSpeed();
        } else {
            if (previousGPSSpeed >= 0) {
                near_location.setSpeed(previousGPSSpeed);
            } else
                requestSpeedUpdate = true;
        }

        // Some locations won't have a bearing (if impacted by recalculations)
        // Inject our own synthetized bearing, calculated from historical states
        // However Bearing makes sens only if our speed estimate is reliable, which is why we don't do it when the speed
        // is pretty low
        boolean requestBearingUpdate =false;
        if (near_location.hasBearing()) {
            previousGPSBearing = near_location.getBearing();
        } else {
            if (previousGPSBearing >= 0) {
                near_location.setBearing(previousGPSBearing);
            } else {
                // A bearing is only estimated when the speed is unknown too or at least the
                // threshold, since bearings from slow movement are unreliable.
                requestBearingUpdate = requestSpeedUpdate || near_location.getSpeed() >= GPSSpeedThreshold;
            }
        }

        // Store locations desirable to estimate Speed / Bearing from
        if (previousGPSSpeed <0 || previousGPSBearing<0) {
            // GPSSpeedThreshold also serves as the accuracy cut-off, in meters, for history
            // samples.
            if (near_location.getAccuracy()<=GPSSpeedThreshold) {
                previousLocations.add(new Location(near_location));
                // Limit to 5 positions max
                if (previousLocations.size() > maxPreviousLocations)
                    previousLocations.remove(0);
            }
        }

        if (!requestSpeedUpdate && !requestBearingUpdate)
            return;

        // Check history
        if (previousLocations.size() >= 2) {

            float normalizedSquareSpeed;
            float speed;
            float normalizedSquareEastSpeed;
            float normalizedSquareNorthSpeed;
            double bearingRad;
            float totalAccumulatedNormalizedSquareEastSpeed = 0;
            float totalAccumulatedNormalizedSquareNorthSpeed = 0;
            float totalSquareSpeed;
            float averagedNormalizedSquareEastSpeed;
            float averagedNormalizedSquareNorthSpeed;
            float averagedNormalizedSquareSpeed;

            // Sum east / north velocity components between consecutive locations
            for (int i = 0; i < previousLocations.size() - 1; i++) {
                speed = getHistoryBasedSpeedBetweenLocations(previousLocations.get(i), previousLocations.get(i + 1));
                bearingRad = previousLocations.get(i).bearingTo(previousLocations.get(i + 1)) / 180.0 * Math.PI;
                normalizedSquareEastSpeed = (float) (speed * Math.sin(bearingRad));
                normalizedSquareNorthSpeed = (float) (speed * Math.cos(bearingRad));
                totalAccumulatedNormalizedSquareEastSpeed += normalizedSquareEastSpeed;
                totalAccumulatedNormalizedSquareNorthSpeed += normalizedSquareNorthSpeed;
            }

            // Now correct it all against the speed over the entire period
            speed = getHistoryBasedSpeedBetweenLocations(previousLocations.get(0), previousLocations.get(previousLocations.size() - 1));
            bearingRad = previousLocations.get(0).bearingTo(previousLocations.get(previousLocations.size() - 1)) / 180.0 * Math.PI;
            normalizedSquareEastSpeed = (float) (speed * Math.sin(bearingRad));
            normalizedSquareNorthSpeed = (float) (speed * Math.cos(bearingRad));

            totalAccumulatedNormalizedSquareEastSpeed += normalizedSquareEastSpeed;
            totalAccumulatedNormalizedSquareNorthSpeed += normalizedSquareNorthSpeed;

            // Averaged over total number of samples
            averagedNormalizedSquareEastSpeed = (totalAccumulatedNormalizedSquareEastSpeed / previousLocations.size());
            averagedNormalizedSquareNorthSpeed = (totalAccumulatedNormalizedSquareNorthSpeed / previousLocations.size());
            averagedNormalizedSquareSpeed = (float) Math.sqrt(averagedNormalizedSquareEastSpeed * averagedNormalizedSquareEastSpeed + averagedNormalizedSquareNorthSpeed * averagedNormalizedSquareNorthSpeed);

            if (requestSpeedUpdate) {
                // Estimates below the threshold are reported as 0 rather than a noisy small speed.
                if (averagedNormalizedSquareSpeed>=GPSSpeedThreshold)
                    near_location.setSpeed(averagedNormalizedSquareSpeed);
                else
                    near_location.setSpeed(0);
                if (oT.bVerbose)
                    oT.Logging.log(Log.VERBOSE,"Applied history based speed update. Speed = " +  near_location.getSpeed() + " m/s");
            }

            if (requestBearingUpdate) {
                // Blind us to bearing if the speed estimate above is lower than speed accuracy threshold
                if (averagedNormalizedSquareSpeed>=GPSSpeedThreshold) {
                    // Convert the east / north components to a bearing in degrees (setBearing wraps it into 0..360)
                    double cotan = Math.atan2(averagedNormalizedSquareEastSpeed, averagedNormalizedSquareNorthSpeed);
                    near_location.setBearing((float) (cotan / Math.PI * 180));
                    if (oT.bVerbose)
                        oT.Logging.log(Log.VERBOSE, "Applied history based bearing update. Bearing = " + near_location.getBearing() + "°");
                }
            }

        } else {
            if (oT.bVerbose) {
                if (requestSpeedUpdate)
                    oT.Logging.log(Log.VERBOSE, "Requested history based speed update. History not available yet.");
                if (requestBearingUpdate)
                    oT.Logging.log(Log.VERBOSE, "Requested history based bearing update. History not available yet.");
            }
        }
    }
    private void improveAltitude(Location location) {
        // Applies the geoid correction only in GPS modes and only to fixes with an altitude,
        // whatever their provider.
        if (useGPS_Provider() && location.hasAltitude()) {
            latestGPSAltitude = location.getAltitude();
            if (bApplyNmeaGeoidCoorection)
                location.setAltitude(latestGPSAltitude - latestNmeaAltitudeCorrection);
        }
    }
    public double getLatestRawGPSAltitude() {return latestGPSAltitude;}
    public double getLatestGeoidCorrection() {return latestNmeaAltitudeCorrection;}
    public void setApplyNmeaGeoidCoorection(boolean bApply) {
        bApplyNmeaGeoidCoorection=bApply;
    }

    private float getHistoryBasedSpeedBetweenLocations(Location a,Location b) {
        // m/s
        float timeDiffInSeconds=(float)((b.getElapsedRealtimeNanos()-a.getElapsedRealtimeNanos())/1e9);
        if (timeDiffInSeconds>0)
            return a.distanceTo(b)/ timeDiffInSeconds;
        else
            return 0;
    }

    // GENERAL
    private void fireExternalListener() {
        if (listenerExternalLocation !=null)
            if (latestLocation!=null)
                listenerExternalLocation.onPositionChanged(latestLocation);
    }
    /**
     * A debug location takes precedence over the system fix. Otherwise the system fix is preferred
     * and the disk cache is the fallback. Speed and bearing history is reset so estimates do not
     * mix with an older session.
     */
    private void getLastKnownLocation() {
        if (debugLocation !=null) {
            latestLocation = debugLocation;
            fireExternalListener();
            return;
        }

        @SuppressLint("MissingPermission") Location near_location;

        // Last location known to the system
        if (this.locationMode == oTD.eLocationModes.GPS_Only) {
            near_location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else {
            near_location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }

        // Restore the geoid correction cached during a previous run
        oTD.LocationCache cache = oT.Json.fromJsonFile(context, "oT/easylocation_cache.json", oTD.LocationCache.class);
        if (cache!=null) {
            latestNmeaAltitudeCorrection = cache.geoid_correction;

            // No fresh last-known-location available ==> Use App Cached Location (last known during previous runs)
            if (near_location == null)
                near_location = cache.getLocation();
        }

        if (near_location !=null) {
            latestLocation =near_location;
            previousGPSSpeed = -1;
            previousGPSBearing = -1;
            previousLocations.clear();

            // Now correct the altitude properly
            improveAltitude(latestLocation);

            fireExternalListener();
        }
    }

    public void setDebugLocation(Context c, Coordinates coord) {
        // Seeds the debug location from the current fix so fields the dialog does not edit keep
        // realistic values.
        if (latestLocation ==null)
            latestLocation =new Location("DEBUG");
        if (debugLocation ==null) {
            debugLocation = new Location(latestLocation);
        }

        if (coord!=null) {
            debugLocation.setLatitude(coord.lat());
            debugLocation.setLongitude(coord.lng());
        }

        DialogDebugLocationBinding binding = DialogDebugLocationBinding.inflate(LayoutInflater.from(c));
        binding.etLat.setText(oT.Dbl2String(debugLocation.getLatitude(),4));
        binding.etLng.setText(oT.Dbl2String(debugLocation.getLongitude(),4));
        // The dialog shows altitude in feet and speed in knots; values are converted back to
        // meters and m/s on OK.
        binding.etAlt.setText(oT.Dbl2String(oT.Conversion.convert(debugLocation.getAltitude(),"m", "ft"),0));
        binding.etSpeed.setText(oT.Dbl2String(oT.Conversion.convert(debugLocation.getSpeed(),"m/s", "kt"),0));
        binding.etHeading.setText(oT.Dbl2String(debugLocation.getBearing(),0));

        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(c, R.style.ThemeAlertDialog);
        b.setTitle("Set Debug Location")
                .setView(binding.getRoot())
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.reset, (dialog, which) -> {
                    dialog.cancel();
                    // Reset clears only the debug location; latestLocation keeps its debug value
                    // until the next system fix arrives.
                    EasyLocation.debugLocation =null;
                });

        final AlertDialog d = b.create();
        d.setOnShowListener(dialog -> {
            oT.Device.showKeyboard(c,binding.txtLat);
            Button positive = d.getButton(DialogInterface.BUTTON_POSITIVE);
            // The click handler is replaced after show so the positive button applies the entered
            // values before dismissing.
            positive.setOnClickListener(view -> {
                debugLocation.setLatitude(oT.cDbl(binding.etLat.getText().toString()));
                debugLocation.setLongitude(oT.cDbl(binding.etLng.getText().toString()));
                debugLocation.setAltitude(oT.Conversion.convert(oT.cDbl(binding.etAlt.getText().toString()),"ft", "m"));
                debugLocation.setSpeed((float)oT.Conversion.convert(oT.cDbl(binding.etSpeed.getText().toString()), "kt", "m/s"));
                debugLocation.setBearing(oT.cFloat(binding.etHeading.getText().toString()));
                latestLocation = debugLocation;
                fireExternalListener();
                d.dismiss();
            });
        });

        d.show();
    }

    private boolean useGPS_Provider() {
        return locationMode == oTD.eLocationModes.GPS_Only || locationMode == oTD.eLocationModes.HighPerformance;
    }

    private boolean useNetwork_Provider() {
        return locationMode == oTD.eLocationModes.NetworkOnly || locationMode == oTD.eLocationModes.HighPerformance;
    }
}

/*
 * Turns device location fixes and the rotation-vector sensor into one position and heading, and
 * pushes them to the map, the head-up panels, a local broadcast and two callback interfaces on the
 * main activity. startLocationUpdates creates the EasyLocation source with a position listener and
 * starts it. That listener takes the GPS bearing as heading when the fix is faster than the speed
 * threshold and has a bearing; otherwise it starts the compass listener, which adds magnetic
 * declination to the azimuth. Both paths end in updateUI, which reads the shared fields
 * latestLocation, heading and AltitudeOffset. The tracking and heading modes that updateUI applies
 * to the map camera are set by enableTracking, disableTracking and switchHeadingTracking.
 */
package com.caldevan.aviamap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.geometry.LatLng;
import co.melvetro.mapboxsdk.views.MapController;
import co.melvetro.ot.location.EasyLocation;
import co.melvetro.ot.location.onPositionChangedListener;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.manager.MapSettings;
import com.caldevan.aviamap.waypoints.dialog.WaypointDialogActivity;

import java.util.Locale;

public class LocationHandling {

    /**
     * Every view lookup, string, preference and callback interface goes through this activity.
     */
    private final MainActivity context;
    private final UnitPrefs unitPrefs;
    private final LocalBroadcastManager localBroadcastManager;

    /**
     * Last fix received. It stays null until the source reports one, and updateUI shows "-"
     * placeholders while it is null.
     */
    public Location latestLocation = null;
    /**
     * Altitude in metres currently shown. The -1 start value lets the first fix always be taken,
     * whatever its altitude.
     */
    private double lastGPSAltitudeOnUI = -1;

    /**
     * Set when tracking was switched off only for a while (see disableTracking), so
     * reenableTracking can restore it.
     */
    private boolean bTrackingDisabledTemporarily = false;
    private boolean bTrackingUserPosition = false;
    private LocationMode locationMode = LocationMode.OffCenter;
    private HeadingMode headingMode = HeadingMode.NorthUp;
    private boolean bLocationUpdatesRolling = false;
    private boolean bLocationHeadUp = true;

    public EasyLocation simpleLocation = null;
    private SensorManager sensorManager = null;
    private Sensor mSensorRotationVector;
    /**
     * Azimuth, pitch and roll in degrees from the last processed sensor event, kept for the
     * attitude debug panel.
     */
    private float azimuthRaw = 0;
    private float pitch = 0;
    private float roll = 0;
    /**
     * Heading in degrees sent to the map and the listeners. It is either the GPS bearing or the
     * compass azimuth plus declination.
     */
    public float heading = 0;
    private boolean bCompassUpdatesRolling = false;
    /**
     * Compass azimuth before declination from the last accepted sensor change. lastHeadingOnMap
     * copies it at each map redraw, and both feed the 0.2 degree change test in onSensorChanged.
     */
    private float previousHeading = 0;
    private float lastHeadingOnMap = 0;
    /**
     * Millisecond timestamps used to throttle sensor processing and map redraws to at most one
     * every 30 ms.
     */
    private long lastSensorReading = 0;
    private long lastMapDrawing = 0;
    /**
     * Scratch buffers reused by every sensor event. A length of 16 makes the Android rotation
     * helpers fill a 4x4 matrix.
     */
    private final float[] mRotationMatix = new float[16];
    private final float[] mRemapRotationMatix = new float[16];
    private final float[] mOrientation = new float[3];
    private mySensorEventListener sensorEventListener;
    /**
     * User altitude offset in metres. It is added to both the displayed and the broadcast
     * altitude.
     */
    private double AltitudeOffset;
    /**
     * Built from the latest fix and stays null until there is one. While it is null, no
     * declination is applied to the compass heading.
     */
    private GeomagneticField geomagneticField = null;
    /**
     * Captured once at construction and used as the model time for every GeomagneticField built
     * later.
     */
    private final long timeSince1970 = System.currentTimeMillis();
    private boolean bAllowHeadingTracking;
    /**
     * These three developer flags are read only in startLocationUpdates, so they are false until
     * it has run.
     */
    private boolean bShowAttitude;
    private boolean bShowGPSAccuracy;
    private boolean bEnableDebugLocation;

    private final View
            headUp_debug_container_location,
            headUp_debug_azimuth,
            headUp_debug_pitch,
            headUp_debug_roll,
            headUp_debug_gps_accuracy,
            headUp_speed,
            headUp_altitude,
            headUp_track
            ;


    /**
     * Looks up the head-up views, so the activity's layout must already hold these ids. It also
     * loads the stored altitude offset and wires the altitude-offset dialog.
     */
    public LocationHandling(MainActivity mContext){
        this.context = mContext;
        this.unitPrefs = UnitPrefs.getInstance(mContext);
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        //read altitude offset
        AltitudeOffset = oT.cDbl(oT.IO.readAllText(mContext, "settings/altitude_offset.conf"));

        bAllowHeadingTracking = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_AllowMapRotation", true);

        headUp_debug_container_location = mContext.findViewById(R.id.headup_container_debug_location);
        // Stays hidden until startLocationUpdates has read the developer preferences.
        headUp_debug_container_location.setVisibility(View.GONE);

        headUp_debug_azimuth = mContext.findViewById(R.id.headup_debug_azimuth_container); //pref_dev_showAttitude
        headUp_debug_pitch = mContext.findViewById(R.id.headup_debug_pitch_container); //pref_dev_showAttitude
        headUp_debug_roll = mContext.findViewById(R.id.headup_debug_roll_container); //pref_dev_showAttitude
        headUp_debug_gps_accuracy = mContext.findViewById(R.id.headup_debug_gps_accuracy); //pref_dev_showGPSAccuracy
        oT.Views.setFieldText(headUp_debug_azimuth, R.id.head_up_title, "AZIMUTH");
        oT.Views.setFieldText(headUp_debug_pitch, R.id.head_up_title, "PITCH");
        oT.Views.setFieldText(headUp_debug_roll, R.id.head_up_title, "ROLL");
        oT.Views.setFieldText(headUp_debug_gps_accuracy, R.id.head_up_title, "ACCURACY");
        headUp_debug_azimuth.findViewById(R.id.head_up_unit).setVisibility(View.GONE);
        headUp_debug_pitch.findViewById(R.id.head_up_unit).setVisibility(View.GONE);
        headUp_debug_roll.findViewById(R.id.head_up_unit).setVisibility(View.GONE);
        oT.Views.setFieldText(headUp_debug_gps_accuracy, R.id.head_up_unit, oT.Conversion.getUnit2Display(mContext, 1, "m"));
        // Setting a click listener makes each view clickable, so taps on these panels are consumed
        // by them.
        headUp_debug_azimuth.setOnClickListener((v)->{});
        headUp_debug_pitch.setOnClickListener((v)->{});
        headUp_debug_roll.setOnClickListener((v)->{});
        headUp_debug_gps_accuracy.setOnClickListener((v)->{});

        headUp_speed = mContext.findViewById(R.id.headup_speed_container);
        headUp_speed.setOnClickListener((v)->{});

        headUp_track = mContext.findViewById(R.id.headup_track_container);
        headUp_track.setOnClickListener((v)->{
            // bEnableDebugLocation only becomes true after simpleLocation has been created, so
            // this call has an object to act on.
            if (bEnableDebugLocation) simpleLocation.setDebugLocation(context, null);
        });

        headUp_altitude = mContext.findViewById(R.id.headup_altitude_container);
        headUp_altitude.setOnTouchListener(Tools.getHeadUpOnTouchListener(mContext));
        headUp_altitude.setOnClickListener((v)->{
            // A non-null latestLocation means startLocationUpdates has created simpleLocation,
            // which the dialog reads below.
            if (latestLocation==null) return;

            final String unitHeightAndAltitude = unitPrefs.getUnitHeightAndAltitude();
            final String unit2Display = oT.Conversion.getUnit2Display(context, 2, unitHeightAndAltitude);
            // The raw altitude and geoid correction are captured when the dialog opens, so the
            // checkbox recomputes from these values, not from fixes that arrive later.
            double rawGPSAltitude = simpleLocation.getLatestRawGPSAltitude();
            double geoidCorrection = simpleLocation.getLatestGeoidCorrection();
            // Starts from the altitude shown on the head-up, not from the current fix.
            double gpsAltitude = lastGPSAltitudeOnUI;

            View dialogView = View.inflate(context, R.layout.dialog_altitude_offset, null);
            CheckBox cb_geoid_correction = dialogView.findViewById(R.id.dialog_altitude_offset_geoid_correction);
            cb_geoid_correction.setChecked(oT.readYN(context, "settings/altitude_geoid_correction.conf"));

            final TextView txtGPSAltitude = dialogView.findViewById(R.id.dialog_altitude_offset_gps);
            txtGPSAltitude.setText(oT.Dbl2String(oT.Conversion.convert(gpsAltitude, "m", unitHeightAndAltitude), 2));

            oT.Views.setFieldText(dialogView, R.id.dialog_altitude_offset_gps_unit, unit2Display);
            oT.Views.setFieldText(dialogView, R.id.dialog_altitude_offset_offset_unit, unit2Display);
            oT.Views.setFieldText(dialogView, R.id.dialog_altitude_offset_altitude_unit, unit2Display);

            final EditText txtOffset = dialogView.findViewById(R.id.dialog_altitude_offset_offset);
            txtOffset.setText(oT.Dbl2String(oT.Conversion.convert(AltitudeOffset, "m", unitHeightAndAltitude), 2));

            final EditText txtTrueAltitude = dialogView.findViewById(R.id.dialog_altitude_offset_altitude);
            // True altitude is GPS altitude plus offset, e.g. 300 m + 20 m = 320 m, shown in the
            // user's unit.
            txtTrueAltitude.setText(oT.Dbl2String(oT.Conversion.convert(gpsAltitude + AltitudeOffset, "m", unitHeightAndAltitude), 2));

            cb_geoid_correction.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // When the box is checked, the geoid correction is subtracted from the raw
                // altitude, e.g. 350 - 45 = 305 m. The offset field keeps its value, so true
                // altitude becomes 305 + 20 = 325.
                final double dblGPSAltitude = oT.Conversion.convert(rawGPSAltitude - (!isChecked ? 0 : geoidCorrection), "m", unitHeightAndAltitude);
                txtGPSAltitude.setText(oT.Dbl2String(dblGPSAltitude, 2));

                final String altOffset = oT.Dbl2String(dblGPSAltitude + oT.cDbl(txtOffset.getText().toString()), 2);
                txtTrueAltitude.setText(altOffset);
            });

            txtOffset.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only edits made while the offset field has focus update the true altitude.
                    // Text the other watcher writes into this field is ignored, which stops the
                    // two watchers from feeding each other.
                    if (txtOffset.hasFocus()){
                        final String altOffset = oT.Dbl2String(oT.cDbl(txtGPSAltitude.getText().toString()) + oT.cDbl(txtOffset.getText().toString()), 2);
                        txtTrueAltitude.setText(altOffset);
                    }
                }
            });

            txtTrueAltitude.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String altOffset;
                    // Runs for typed edits and for the text the checkbox listener writes while the
                    // checkbox has focus. It derives the offset as true minus GPS, e.g. 330 - 305
                    // = 25.00.
                    if (!txtTrueAltitude.hasFocus() && !cb_geoid_correction.hasFocus()) return;
                    altOffset = oT.Dbl2String(oT.cDbl(txtTrueAltitude.getText().toString()) - oT.cDbl(txtGPSAltitude.getText().toString()), 2);
                    txtOffset.setText(altOffset);
                }
            });


            // The content scrolls where the dialog is shorter than it, so the altitude at its end stays reachable.
            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(dialogView);
            new MaterialAlertDialogBuilder(context, co.melvetro.ot.R.style.ThemeAlertDialog)
                    .setView(scrollView)
                    .setTitle(R.string.dialog_altitude_offset_title)
                    .setPositiveButton(co.melvetro.ot.R.string.ok, (dialog, which) -> {
                        // The offset is stored in metres whatever unit was typed, so updateUI can
                        // add it to raw fix altitudes directly.
                        AltitudeOffset = oT.Conversion.convert(oT.cDbl(txtOffset.getText().toString()), unitHeightAndAltitude, "m");
                        oT.IO.writeAllText(context, "settings/altitude_offset.conf", String.valueOf(AltitudeOffset));
                        simpleLocation.setApplyNmeaGeoidCoorection(cb_geoid_correction.isChecked());
                        oT.writeYN(context, "settings/altitude_geoid_correction.conf", cb_geoid_correction.isChecked());
                        updateUI(false);
                    })
                    .setNegativeButton(co.melvetro.ot.R.string.cancel, (dialog, which) -> {
                    })
                    .setNeutralButton(co.melvetro.ot.R.string.reset, (dialog, which) -> {
                        // Reset clears the stored offset and turns geoid correction back on, both
                        // in memory and in the settings files.
                        AltitudeOffset = 0;
                        oT.IO.writeAllText(context, "settings/altitude_offset.conf", "");
                        simpleLocation.setApplyNmeaGeoidCoorection(true);
                        oT.writeYN(context, "settings/altitude_geoid_correction.conf", true);
                        updateUI(false);
                    })

                    .create().show();
        });
    }

    public boolean areLocationUpdatesRolling(){
        return bLocationUpdatesRolling;
    }

    private onPositionChangedListener getOnPositionChangedListener(){
        // Each fix replaces latestLocation before the heading source is chosen, so updateUI and
        // the compass guard see the new speed.
        return location -> {
            latestLocation = location;
            // At or below the speed threshold, or without a bearing, the compass supplies the
            // heading. For example, with a 5 m/s threshold a 3 m/s fix uses the compass, and the
            // declination is rebuilt at that fix.
            if (latestLocation.getSpeed() <= simpleLocation.getGPSSpeedThreshold() ||
                    !latestLocation.hasBearing()) {
                geomagneticField = new GeomagneticField(
                        (float) latestLocation.getLatitude(),
                        (float) latestLocation.getLongitude(),
                        (float) latestLocation.getAltitude(),
                        timeSince1970);
                restartCompassUpdates();
            }else{
                // When moving faster than the threshold, the GPS bearing becomes the heading and
                // the compass is stopped.
                heading = latestLocation.getBearing();
                stopCompassUpdates();
            }

            // While updates are rolling, the full UI is refreshed. Otherwise only the two activity
            // callbacks get the fix and heading.
            if (bLocationUpdatesRolling) {
                updateUI(false);
            } else {
                context.routeLocationInterface.onLocationAndHeadingChanged(latestLocation, heading);
                context.userWaypointsLocationInterface.onLocationAndHeadingChanged(latestLocation, heading);
            }

        };
    }

    public void startLocationUpdates(){
        oT.Logging.log(Log.INFO, "Started location updates");
        // A second start while already running only resumes the source, so the developer
        // preferences below are not reread.
        if (bLocationUpdatesRolling) {
            if (simpleLocation != null) {
                restartLocationUpdates();
                return;
            }
        }


        // Without fine-location permission nothing is created or started, and
        // bLocationUpdatesRolling stays false.
        if (!oT.Permissions.isFineLocationPermissionGranted(context)) return;

        // The source and the sensor manager are created once and kept across stop and start
        // cycles.
        if (simpleLocation==null) {
            simpleLocation = new EasyLocation(context, oTD.eLocationModes.HighPerformance, 1000, getOnPositionChangedListener(), null);
            simpleLocation.setApplyNmeaGeoidCoorection(oT.readYN(context, "settings/altitude_geoid_correction.conf"));
            simpleLocation.setGPSSpeedThreshold(DataTools.getGPSSpeedThreshold(context));
        }

        if (this.sensorManager==null) {
            this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            this.mSensorRotationVector = this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        checkGPSEnabled();
        // Seeds latestLocation and the declination from the source before any new fix arrives.
        latestLocation = simpleLocation.getLocation();
        if (latestLocation!=null) {
            geomagneticField = new GeomagneticField(
                    (float) latestLocation.getLatitude(),
                    (float) latestLocation.getLongitude(),
                    (float) latestLocation.getAltitude(),
                    timeSince1970);
        }

        restartLocationUpdates();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        bShowAttitude = prefs.getBoolean("pref_dev_showAttitude", false);
        bShowGPSAccuracy = prefs.getBoolean("pref_dev_showGPSAccuracy", false);
        bEnableDebugLocation = prefs.getBoolean("pref_dev_enableDebugLocation", false);

        // The debug container is shown only if at least one debug row is enabled. Its attitude and
        // accuracy rows are then toggled one by one.
        if (!bShowAttitude && !bShowGPSAccuracy){
            headUp_debug_container_location.setVisibility(View.GONE);
        }else{
            headUp_debug_container_location.setVisibility(View.VISIBLE);
            if (bShowAttitude) {
                headUp_debug_azimuth.setVisibility(View.VISIBLE);
                headUp_debug_pitch.setVisibility(View.VISIBLE);
                headUp_debug_roll.setVisibility(View.VISIBLE);
            } else{
                headUp_debug_azimuth.setVisibility(View.GONE);
                headUp_debug_pitch.setVisibility(View.GONE);
                headUp_debug_roll.setVisibility(View.GONE);
            }

            headUp_debug_gps_accuracy.setVisibility(bShowGPSAccuracy?View.VISIBLE:View.GONE);
        }

        // With the developer preference off, any debug location set earlier is dropped.
        if (!bEnableDebugLocation) simpleLocation.disableDebugLocation();


    }



    /**
     * simpleLocation is kept, so a later startLocationUpdates reuses the same instance.
     */
    public void stopLocationUpdates() {
        if (simpleLocation != null) simpleLocation.endUpdates();
        bLocationUpdatesRolling = false;
        stopCompassUpdates();
    }

    private void restartLocationUpdates(){
        if (simpleLocation != null) {
            simpleLocation.beginUpdates();
            bLocationUpdatesRolling = true;
        }

        // The compass is resumed only for a slow last fix, matching the choice made in the
        // position listener.
        if (latestLocation!=null && latestLocation.getSpeed() <= simpleLocation.getGPSSpeedThreshold()) restartCompassUpdates();
    }

    private void restartCompassUpdates() {
        // The flag stops a second listener from being registered. Devices without a
        // rotation-vector sensor register nothing, and the heading then only changes with GPS
        // bearings.
        if (!bCompassUpdatesRolling && (sensorManager!=null) && (mSensorRotationVector!=null)){
            sensorEventListener = new mySensorEventListener(context);
            sensorManager.registerListener(sensorEventListener, mSensorRotationVector, SensorManager.SENSOR_DELAY_NORMAL);
            bCompassUpdatesRolling = true;
        }
    }

    private void stopCompassUpdates() {
        // The flag is cleared even when nothing was registered, so the next restart can register
        // again.
        if ((bCompassUpdatesRolling) && (sensorManager!=null) && (sensorEventListener!=null))sensorManager.unregisterListener(sensorEventListener);
        bCompassUpdatesRolling = false;
    }

    /**
     * Broadcasts the state, redraws the map when due, fills the head-up fields and then notifies
     * the two callback interfaces. Passing true skips the 30 ms redraw throttle.
     */
    public void updateUI(boolean bForceUpdateOfMap){
        if (context==null) return;

        context.updateLockTracking();
        context.updateCompass(context.ui.mapview.getMapOrientation());

        //send broadcast
        Intent intent = new Intent("HEADING_POSITION");
        intent.putExtra("userHeading", heading);
        // The heading type is GPS above the speed threshold and MAGNETIC otherwise. It is sent as
        // an ordinal, so receivers must decode it with the same enum order.
        final WaypointDialogActivity.eUserHeadingTypes userHeadingTypes = latestLocation!=null && latestLocation.getSpeed() > simpleLocation.getGPSSpeedThreshold()?WaypointDialogActivity.eUserHeadingTypes.GPS: WaypointDialogActivity.eUserHeadingTypes.MAGNETIC;
        intent.putExtra("userHeadingType", userHeadingTypes.ordinal());
        if (latestLocation!=null) {
            intent.putExtra("dLat", latestLocation.getLatitude());
            intent.putExtra("dLng", latestLocation.getLongitude());
            // Uses the fix's own altitude plus the offset, not the held value shown on the
            // head-up.
            intent.putExtra("dAlt", latestLocation.getAltitude()+AltitudeOffset);
            intent.putExtra("dSpeed", latestLocation.getSpeed());
        }
        // The broadcast is sent even without a fix, and then carries only the heading extras.
        localBroadcastManager.sendBroadcast(intent);


        //Update map
        if ((context.ui!=null) && (latestLocation!=null) && (((System.currentTimeMillis() - lastMapDrawing)>30)||bForceUpdateOfMap)) {
            if (bTrackingUserPosition) {
                // CenterOfScreen picks CenterTrackUp or CenterNorthUp. OffCenter picks
                // NavigationDisplay in TrackUp; in NorthUp it picks OffCenterNorthUp when moving
                // faster than the threshold and CenterNorthUp otherwise.
                context.ui.mapview.getController().setLocationAnimated(
                        this.heading,
                        new LatLng(latestLocation.getLatitude(), latestLocation.getLongitude()),
                        locationMode == LocationMode.CenterOfScreen ?
                        headingMode == HeadingMode.TrackUp ? MapController.LocationMode.CenterTrackUp : MapController.LocationMode.CenterNorthUp
                        :
                        headingMode == HeadingMode.TrackUp ? MapController.LocationMode.NavigationDisplay :
                                latestLocation.getSpeed() > simpleLocation.getGPSSpeedThreshold() ? MapController.LocationMode.OffCenterNorthUp :
                                        MapController.LocationMode.CenterNorthUp);

            } else{
                // Without tracking, the camera is left alone and the map is only redrawn.
                context.ui.mapview.invalidate();
            }

            // Records the compass azimuth at this redraw for the change test in onSensorChanged.
            lastHeadingOnMap = previousHeading;
            lastMapDrawing = System.currentTimeMillis();
        }

        //Update head-up views

        String speed, track, altitude, headingTrackText;
        if (latestLocation==null){
            headingTrackText = context.getString(R.string.headUP_Heading);
            speed = altitude = track = "-";
        }else {
            // A new altitude replaces the shown one only if it is positive or nothing valid is
            // held. So after 350 m, a fix at 0 m keeps 350 m on screen.
            if ((latestLocation.getAltitude()>0)||(lastGPSAltitudeOnUI<0))lastGPSAltitudeOnUI = latestLocation.getAltitude();

            //get headup info
            altitude = String.valueOf(Math.round(oT.Conversion.convert(lastGPSAltitudeOnUI + AltitudeOffset, "m", unitPrefs.getUnitHeightAndAltitude())));
            // Speed arrives in m/s and is converted to the aircraft speed unit, then rounded to a
            // whole number.
            speed = String.valueOf(Math.round(oT.Conversion.convert(latestLocation.getSpeed(), "m/s", unitPrefs.getUnitSpeedAircraft())));
            track = oT.Geo.getBearingString(heading);
            // The title reads Track when the heading comes from GPS and Heading when it comes from
            // the compass.
            headingTrackText = context.getString(latestLocation.getSpeed() > simpleLocation.getGPSSpeedThreshold()?R.string.headUP_Track:R.string.headUP_Heading);
        }

        // Titles and units are rewritten on every call, so a change of unit preference appears at
        // the next update.
        oT.Views.setFieldText(headUp_speed, R.id.head_up_title, context.getString(R.string.headUp_Speed));
        oT.Views.setFieldText(headUp_speed, R.id.head_up_value, speed);
        oT.Views.setFieldText(headUp_speed, R.id.head_up_unit, oT.Conversion.getUnit2Display(context, 0, unitPrefs.getUnitSpeedAircraft()));

        oT.Views.setFieldText(headUp_altitude, R.id.head_up_title, context.getString(R.string.headUp_Altitude));
        oT.Views.setFieldText(headUp_altitude, R.id.head_up_value, altitude);
        oT.Views.setFieldText(headUp_altitude, R.id.head_up_unit, oT.Conversion.getUnit2Display(context, 0, unitPrefs.getUnitHeightAndAltitude()));

        oT.Views.setFieldText(headUp_track, R.id.head_up_title, headingTrackText);
        oT.Views.setFieldText(headUp_track, R.id.head_up_value, track);
        headUp_track.findViewById(R.id.head_up_unit).setVisibility(View.GONE);

        if (bShowAttitude){
            // Pitch and roll use the same formatter as the azimuth.
            oT.Views.setFieldText(headUp_debug_azimuth, R.id.head_up_value, oT.Geo.getBearingString(azimuthRaw));
            oT.Views.setFieldText(headUp_debug_pitch, R.id.head_up_value, oT.Geo.getBearingString(pitch));
            oT.Views.setFieldText(headUp_debug_roll, R.id.head_up_value, oT.Geo.getBearingString(roll));
        }

        if (bShowGPSAccuracy && latestLocation != null) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale is.
            oT.Views.setFieldText(headUp_debug_gps_accuracy, R.id.head_up_value, String.format(Locale.US, "%.2f", latestLocation.getAccuracy()));
        }

        //this is the callback interface for map data
        if (context.routeLocationInterface !=null)
            context.routeLocationInterface.onLocationAndHeadingChanged(latestLocation, heading);

        //this is the callback interface for waypoint DB
        if (context.userWaypointsLocationInterface !=null)
            context.userWaypointsLocationInterface.onLocationAndHeadingChanged(latestLocation, heading);


    }

    @Deprecated
    public interface OnLocationHeadingListener{
        /**
         * The location may be null when updateUI runs before any fix. The heading is in degrees.
         */
        void onLocationAndHeadingChanged(Location location, double heading);
    }

    /**
     * An inner class, so it reads and writes the outer tracking fields directly and can call
     * updateUI.
     */
    private class mySensorEventListener implements SensorEventListener{
        Activity context;

        public mySensorEventListener(MainActivity mContext){
            context = mContext;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The compass is ignored without a fix or above the speed threshold, so the GPS
            // bearing wins while moving.
            if (latestLocation==null || latestLocation.getSpeed()>simpleLocation.getGPSSpeedThreshold()) return;
            // Events within 30 ms of the last processed one are dropped.
            if ((System.currentTimeMillis() - lastSensorReading)<=30) return;
            if (context==null) return;

            if (event.values == null) return;
            if (event.values.length<3) return;

            //if event.length==5, we should clone only the first 4 items
            float[] values = (event.values.length<=4?event.values.clone():new float[4]);
            if (event.values.length>4) System.arraycopy(event.values, 0, values, 0, 4);

            SensorManager.getRotationMatrixFromVector(mRotationMatix, values);

            int worldAxisX = SensorManager.AXIS_X;
            int worldAxisY = SensorManager.AXIS_Y;

            // Remaps the axes by display rotation so the azimuth follows the top of the screen.
            // For example, at ROTATION_90 device Y becomes world X and minus X becomes world Y.
            int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    break;
                case Surface.ROTATION_90:
                    worldAxisX = SensorManager.AXIS_Y;
                    worldAxisY = SensorManager.AXIS_MINUS_X;
                    break;
                case Surface.ROTATION_180:
                    worldAxisX = SensorManager.AXIS_MINUS_X;
                    worldAxisY = SensorManager.AXIS_MINUS_Y;
                    break;
                case Surface.ROTATION_270:
                    worldAxisX = SensorManager.AXIS_MINUS_Y;
                    worldAxisY = SensorManager.AXIS_X;
                    break;
                default:
                    break;
            }

            SensorManager.remapCoordinateSystem(mRotationMatix, worldAxisX, worldAxisY, mRemapRotationMatix);
            // getOrientation returns radians: azimuth, pitch and roll at indexes 0, 1 and 2.
            SensorManager.getOrientation(mRemapRotationMatix, mOrientation);

            azimuthRaw = getOrientationAngleDegree(mOrientation, 0);
            float azimuth = azimuthRaw;
            pitch = getOrientationAngleDegree(mOrientation, 1);
            roll = getOrientationAngleDegree(mOrientation, 2);

            // When pitch exceeds 10 degrees, the azimuth is shifted by (1 - cos(roll)) / 2 * 180
            // degrees, against the sign of roll. Roll 60 gives 0.25 * 180 = 45 degrees subtracted,
            // and roll -60 gives 45 added. Otherwise a roll beyond 90 degrees flips the azimuth by
            // 180.
            if (Math.abs(pitch) > 10){
                double factor = mOrientation[2];
                float deltaAzimuth = (float) ((Math.cos(factor) - 1) * -0.5);
                if (roll<0) deltaAzimuth*=-1;
                azimuth -= deltaAzimuth * 180f;
            } else
            if (Math.abs(roll) > 90) {
                azimuth += 180;
            }

            azimuth = (float) oT.Geometry.clipAngleD(azimuth);

            // Accepts the new azimuth only if it moved more than 0.2 degrees from the last
            // accepted value or from the value at the last map draw, e.g. 90.0 to 90.1 is skipped.
            // While attitude is shown, every event is accepted.
            if (Math.abs(previousHeading - azimuth) > 0.2 || Math.abs(lastHeadingOnMap - azimuth) > 0.2 || bShowAttitude) {

                // previousHeading keeps the pre-declination azimuth, while heading gets the
                // declination added, e.g. 100 + 3 = 103.
                heading = azimuth;
                previousHeading = azimuth;
                if (geomagneticField!=null) {
                    heading += geomagneticField.getDeclination();
                    heading = (float) oT.Geometry.clipAngleD(heading);
                }

                // When updates are stopped, the heading is still stored but nothing is redrawn.
                if (bLocationUpdatesRolling)
                    updateUI(false);
            }
            // The timestamp is set even when the change test rejected the reading, so the 30 ms
            // throttle applies to every processed event.
            lastSensorReading = System.currentTimeMillis();
        }

        private float getOrientationAngleDegree(float[] values, int i){
            // Radians to degrees, e.g. PI/2 gives 90.
            return (values[i] / (float)Math.PI) * 180f;
        }
    }

    /**
     * Check if GPS is on
     */
    public void checkGPSEnabled(){
        // Does nothing before the location source exists. Otherwise, if GPS is off, it asks the
        // user and can open the location settings.
        if (simpleLocation==null) return;
        if (simpleLocation.tools.hasGPSenabled(context)) return;

        oT.Alert.TwoButtonsNoTitle(context, R.string.hint_EnableGPS,
                R.string.hint_EnableGPS_OK, co.melvetro.ot.R.string.cancel,
                (dialog, which) -> simpleLocation.tools.openSettings(context),
                (dialog, which) -> {
                });
    }

    public enum HeadingMode{
        NorthUp,
        TrackUp;
        /**
         * Each call switches to the other mode.
         */
        HeadingMode next(){ return this == TrackUp? NorthUp: TrackUp;}
    }

    public enum LocationMode {
        CenterOfScreen,
        OffCenter;
        LocationMode next(){ return this == CenterOfScreen? OffCenter: CenterOfScreen;}
    }

    /**
     * The first call only turns tracking on and keeps the current mode. Later calls while tracking
     * toggle the centring in TrackUp. In NorthUp they toggle it only when moving faster than the
     * threshold, and otherwise force OffCenter.
     */
    public void enableTracking() {
        if (bTrackingUserPosition) {
            if (headingMode == HeadingMode.TrackUp){
                locationMode = locationMode.next();
            }else{
                if ((latestLocation!=null) && (simpleLocation!=null) && (latestLocation.getSpeed() > simpleLocation.getGPSSpeedThreshold())){
                    locationMode = locationMode.next();
                }else{
                    locationMode = LocationMode.OffCenter;
                }
            }
        }

        bTrackingUserPosition = true;
        if (context!=null) {
            context.setIconOfMainMenuItem(R.id.action_my_location, R.drawable.ic_my_location_white_18dp, true);
            // Forced so the camera moves at once, without waiting for the 30 ms throttle.
            updateUI(true);
        }
    }

    public void disableTracking(boolean bTemporarily) {
        if (bTrackingUserPosition) {
            bTrackingUserPosition = false;
            if (context!=null) {
                // A temporary disable while the activity locks tracking only sets the flag, and
                // leaves the icon and map as they are.
                if (context.lockTracking && bTemporarily){
                    bTrackingDisabledTemporarily = true;
                }else {
                    // The icon is shown enabled only when map tiles are selected.
                    context.setIconOfMainMenuItem(R.id.action_my_location, R.drawable.ic_location_searching_white_18dp, MapSettings.getInstance(context).hasAnyTileSelected());
                    updateUI(true);
                }
            }
        }
    }

    public boolean isTrackingDisabledTemporarily(){
        return bTrackingDisabledTemporarily;
    }

    public void reenableTracking(){
        // Only a temporary disable is undone here. A full disable needs enableTracking.
        if (bTrackingDisabledTemporarily){
            bTrackingUserPosition = true;
            bTrackingDisabledTemporarily = false;

            updateUI(true);
        }
    }

    public boolean isTrackingEnabled(){
        return bTrackingUserPosition;
    }

    public void switchHeadingTracking() {
        // Ignored unless tracking is on. When rotation is not allowed, the mode is forced to
        // NorthUp.
        if (!bTrackingUserPosition) return;

        if (!bAllowHeadingTracking) {
            headingMode = HeadingMode.NorthUp;
        }else{
            headingMode = headingMode.next();
        }

        updateUI(true);
    }

    public boolean isHeadingTrackingEnabled(){
        return bTrackingUserPosition && headingMode == HeadingMode.TrackUp;
    }

    public boolean isHeadingTrackingAllowed(){
        return bAllowHeadingTracking;
    }

    public void setHeadingTrackingAllowed(boolean bAllow){
        // Acts only on a real change. Disallowing rotation also resets the map to north.
        if (bAllowHeadingTracking != bAllow) {
            bAllowHeadingTracking = bAllow;
            if (!bAllow) {
                headingMode = HeadingMode.NorthUp;
                setHeadingNorth();
            }
        }
    }

    public void setHeadingNorth(){
        // While tracking, NorthUp takes effect through a forced redraw. Otherwise the map alone is
        // rotated back to 0 degrees.
        if (bTrackingUserPosition) {
            headingMode = HeadingMode.NorthUp;
            updateUI(true);
        }else{
            context.ui.mapview.getController().setOrientationAnimated(0f, null, 0f);
        }
    }


    public void enableLocationHeadUp(){
        // bLocationHeadUp starts true, so this does nothing until disableLocationHeadUp has run.
        if (bLocationHeadUp) return;

        oT.Views.beginAnimation(context.ui.getRoot());
        context.findViewById(R.id.headup_speed_container).setVisibility(View.VISIBLE);
        context.findViewById(R.id.headup_altitude_container).setVisibility(View.VISIBLE);
        context.findViewById(R.id.headup_track_container).setVisibility(View.VISIBLE);
        bLocationHeadUp = true;
    }

    public void disableLocationHeadUp(){
        if (!bLocationHeadUp) return;

        oT.Views.beginAnimation(context.ui.getRoot());
        context.findViewById(R.id.headup_speed_container).setVisibility(View.GONE);
        context.findViewById(R.id.headup_altitude_container).setVisibility(View.GONE);
        context.findViewById(R.id.headup_track_container).setVisibility(View.GONE);
        bLocationHeadUp = false;
    }

    public void showOrHideLocationHeadUp(){
        // The head-up is shown only if the preference (on by default) or route navigation is on,
        // and only while location updates are rolling.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_AlwaysShowHeadUp", true) || Data.bRouteNavigationEnabled){
            if (areLocationUpdatesRolling()) {
                enableLocationHeadUp();
            }else{
                disableLocationHeadUp();
            }
        }else{
            disableLocationHeadUp();
        }
    }

    public void setGPSSpeedThreshold(float threshold){
        // Ignored before the location source exists.
        if (simpleLocation!=null) simpleLocation.setGPSSpeedThreshold(threshold);
    }
}

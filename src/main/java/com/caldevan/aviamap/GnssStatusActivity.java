/*
 * Shows GNSS status from a GPS-only EasyLocation. Updates run only between onResume, when the fine
 * location permission is granted, and onPause. Satellite updates fill a bar chart and a
 * used/in-view count per constellation, and position fixes fill the last-fix lines. The used count
 * from the latest satellite update is stored for the fix lines to show.
 */
package com.caldevan.aviamap;

import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.melvetro.ot.location.EasyLocation;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import com.caldevan.aviamap.databinding.ActivityGnssstatusBinding;
import com.caldevan.aviamap.databinding.ViewGnssSatstatusBinding;
import com.caldevan.aviamap.util.UnitPrefs;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * GNSS status: per constellation the signal strength of each satellite in view, how many are used
 * in the fix, and the values of the last GPS fix.
 */
public class GnssStatusActivity extends AppCompatActivity {
    private ActivityGnssstatusBinding ui;
    private EasyLocation location;
    /**
     * Written by showSatellites and read by showFix, so the fix lines show the count from the last
     * satellite update, or 0 before the first one.
     */
    private int usedInFix = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = ActivityGnssstatusBinding.inflate(getLayoutInflater());
        setContentView(ui.getRoot());
        ui.gnssGpsContainer.gnssGroupTitle.setText(R.string.gnss_gps);
        ui.gnssGlonassContainer.gnssGroupTitle.setText(R.string.gnss_glonass);
        ui.gnssGalileoContainer.gnssGroupTitle.setText(R.string.gnss_galileo);
        ui.gnssBeidouContainer.gnssGroupTitle.setText(R.string.gnss_beidou);
        ui.gnssQzssContainer.gnssGroupTitle.setText(R.string.gnss_qzss);
        ui.gnssSbasContainer.gnssGroupTitle.setText(R.string.gnss_sbas);
        // Stays at the no-fix text until a satellite update reports satellites used in the fix.
        ui.gnssGeneralstatus.setText(R.string.gnss_status_los);
        // showFix receives the locations and showSatellites the satellite status.
        location = new EasyLocation(this, oTD.eLocationModes.GPS_Only, EasyLocation.DEFAULT_INTERVAL, this::showFix, this::showSatellites);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission no updates start, and the screen keeps its initial texts.
        if (oT.Permissions.isFineLocationPermissionGranted(this)) location.beginUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        location.endUpdates();
    }

    private void showSatellites(oTD.clsSatelliteCollection sats) {
        usedInFix = sats.getUsedInFixCount();
        ui.gnssGeneralstatus.setText(usedInFix > 0 ? R.string.gnss_status_ok : R.string.gnss_status_los);
        showGroup(sats, oTD.eGnssConstellation.GPS, ui.gnssGpsContainer, ui.gnssGroupStatusGps);
        showGroup(sats, oTD.eGnssConstellation.GLONASS, ui.gnssGlonassContainer, ui.gnssGroupStatusGlonass);
        showGroup(sats, oTD.eGnssConstellation.Galileo, ui.gnssGalileoContainer, ui.gnssGroupStatusGalileo);
        showGroup(sats, oTD.eGnssConstellation.Beidou, ui.gnssBeidouContainer, ui.gnssGroupStatusBeidou);
        showGroup(sats, oTD.eGnssConstellation.QZSS, ui.gnssQzssContainer, ui.gnssGroupStatusQzss);
        showGroup(sats, oTD.eGnssConstellation.SBAS, ui.gnssSbasContainer, ui.gnssGroupStatusSbas);
    }

    /** One bar per satellite in view (its signal to noise in dB-Hz); the count reads used/in view. */
    private void showGroup(oTD.clsSatelliteCollection sats, oTD.eGnssConstellation constellation, ViewGnssSatstatusBinding group, TextView status) {
        List<BarEntry> bars = new ArrayList<>();
        // Each bar uses the satellite's ID as x and its signal to noise as height.
        for (oTD.clsSatellite sat : sats.getSatellites(constellation)) bars.add(new BarEntry(sat.ID, sat.SignalToNoise));
        int used = sats.getUsedInFixCount(constellation);
        // For example, 4 used out of 9 in view reads "…: 4/9".
        group.gnssGroupSatcount.setText(getString(R.string.gnss_satcount) + ": " + used + "/" + bars.size());
        // A new data set replaces the previous one on every update; its label is null.
        group.gnssChart.setData(new BarData(new BarDataSet(bars, null)));
        status.setText(group.gnssGroupTitle.getText() + ": " + getString(used > 0 ? R.string.gnss_status_ok : R.string.gnss_status_los));
    }

    private void showFix(Location l) {
        UnitPrefs units = UnitPrefs.getInstance(this);
        line(ui.gnssLastfixLat, R.string.gnss_lastfix_latitude, oT.Geo.formatLat(l.getLatitude(), oT.Geo.getDefaultCoordsFormat(this)));
        line(ui.gnssLastfixLng, R.string.gnss_lastfix_longitude, oT.Geo.formatLng(l.getLongitude(), oT.Geo.getDefaultCoordsFormat(this)));
        line(ui.gnssLastfixAlt, R.string.gnss_lastfix_altitude, oT.Conversion.format(this, l.getAltitude(), "m", units.getUnitHeightAndAltitude(), 0));
        line(ui.gnssLastfixSpeed, R.string.gnss_lastfix_speed, oT.Conversion.format(this, l.getSpeed(), "m/s", units.getUnitSpeedAircraft(), 0));
        line(ui.gnssLastfixStdPosition, R.string.gnss_lastfix_error, oT.Conversion.format(this, l.getAccuracy(), "m", units.getUnitHeightAndAltitude(), 0));
        // The geoid correction comes from EasyLocation, not from the fix.
        line(ui.gnssLastfixWgs84Geoid, R.string.gnss_lastfix_wgs84_geoid, oT.Conversion.format(this, location.getLatestGeoidCorrection(), "m", units.getUnitHeightAndAltitude(), 0));
        // The fix time uses the default time format of the device's locale.
        line(ui.gnssLastfixTime, R.string.gnss_lastfix_time, DateFormat.getTimeInstance().format(new Date(l.getTime())));
        line(ui.gnssLastfixSatcount, R.string.gnss_satcount, String.valueOf(usedInFix));
    }

    /** A last-fix line: its label and value. */
    private void line(TextView view, int label, String value) {
        view.setText(getString(label) + ": " + value);
    }
}

/*
 * Provides the control panel for the terrain overlay, where the user sets the altitude at which
 * terrain is shaded, either by hand through a slider and step buttons or automatically from
 * altitude broadcasts. User input arrives in the display height unit and is converted to meters
 * before it is written to the shared TerrainSettings. Settings changes come back through
 * settingsListener, which refreshes the mode indicator, the altitude text and the slider.
 * Displayed altitudes are converted from meters and snapped to the slider's step and range by
 * altToSliderAlt, so the slider's step and maximum must match the current unit before snapping.
 * The settings listener and the broadcast receiver are registered on attach and removed on detach.
 */
package com.caldevan.aviamap.terrain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewbinding.ViewBinding;

import co.melvetro.ot.graphics.ColorGradient;
import co.melvetro.ot.graphics.legend.ColorLegend;
import co.melvetro.ot.graphics.legend.UnitLegendStop;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.databinding.ViewTerrainControlBinding;
import com.caldevan.aviamap.map.overlay.TerrainOverlay;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.views.OverlayControlView;

import java.util.ArrayList;
import java.util.List;

public class TerrainControlView extends OverlayControlView {
    public static final int TERRAIN_LEVEL_STEP_FEET = 100;
    public static final int TERRAIN_LEVEL_STEP_METER = 50;

    /**
     * Upper slider bounds in each unit; the lower bound is the slider's own valueFrom.
     */
    private static final int MAX_TERRAIN_LEVEL_FEET = 13000;
    private static final int MAX_TERRAIN_LEVEL_METER = 4000;

    private ViewTerrainControlBinding ui;
    private TerrainSettings terrainSettings;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private UnitPrefs unitPrefs;

    /**
     * Last broadcast altitude in meters, already snapped to a slider step in the display unit; it
     * stays 0 until the first broadcast arrives and is used when auto mode is switched on.
     */
    private double latestAltitude = 0;

    /**
     * Added in onAttachedToWindow and removed in onDetachedFromWindow, so callbacks reach this
     * view only while it is attached.
     */
    private final TerrainSettings.OnTerrainSettingsListener settingsListener = new TerrainSettings.OnTerrainSettingsListener() {
        @Override
        public void onAutoAltitudeChanged(boolean autoAltitude) {
            updateDisplayedMode();
            checkVisibilityState();
        }

        @Override
        public void onSelectedAltitudeChanged(double selectedAltitude) {
            updateDisplayedAltitude();
            checkVisibilityState();
        }

        @Override
        public void onOverlayVisibilityChanged(boolean visible) {
            oT.Views.beginAnimation(ui.getRoot());
            updateVisibility(visible);
        }

        // If the settings say the overlay is hidden but the panel is still showing, this hides it
        // through the same animated path as a visibility change.
        private void checkVisibilityState() {
            if (!terrainSettings.isOverlayVisible())
                if (ui.getRoot().getVisibility() == VISIBLE)
                    onOverlayVisibilityChanged(false);
        }
    };

    public TerrainControlView(Context context) {
        super(context);
    }

    public TerrainControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TerrainControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected ViewBinding inflateUi(Context context) {
        ui = ViewTerrainControlBinding.inflate(LayoutInflater.from(context), this, true);
        return ui;
    }

    @Override
    protected void init(Context context) {
        terrainSettings = TerrainSettings.getInstance(context);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        unitPrefs = UnitPrefs.getInstance(context);

        ui.pbAuto.setOnClickListener(v -> {
            // When auto mode is switched on, the selected altitude jumps straight to
            // latestAltitude instead of waiting for the next broadcast.
            var wasAutoAltitude = terrainSettings.isAutoAltitude();

            terrainSettings.setAutoAltitude(context, !wasAutoAltitude);

            if (!wasAutoAltitude)
                terrainSettings.setSelectedAltitude(context, latestAltitude);
        });

        ui.pbLower.setOnClickListener(v -> onChangeAltitudeByStep(-1));
        ui.pbHigher.setOnClickListener(v -> onChangeAltitudeByStep(1));

        ui.sbAlt.addOnChangeListener((slider, value, fromUser) -> {
            // The slider also reports programmatic changes, such as setValue in
            // updateDisplayedAltitude, with fromUser false; without this check every refresh would
            // turn auto mode off.
            if (!fromUser) return;

            terrainSettings.setAutoAltitude(context, false);
            // The slider value is in the display unit, while settings store meters.
            terrainSettings.setSelectedAltitude(context, oT.Conversion.convert(value, unitPrefs.getUnitHeightAndAltitude(), "m"));
        });

        ui.sbAlt.setLabelFormatter(value ->
                oT.Conversion.format(context, value, unitPrefs.getUnitHeightAndAltitude(), unitPrefs.getUnitHeightAndAltitude(), 0));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        terrainSettings.removeListener(settingsListener);

        // The receiver is cleared after unregistering so a repeated detach does nothing.
        if (localBroadcastManager != null && broadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        terrainSettings.addListener(settingsListener);

        if (localBroadcastManager != null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (intent.hasExtra("dAlt")) {
                            // The extra is treated as meters and converted to the display unit,
                            // snapped and converted back. With feet and a step of 100, 1000 m
                            // becomes 3280.84 ft, then 3300 ft, then 1005.84 m.
                            latestAltitude = oT.Conversion.convert(altToSliderAlt(intent.getDoubleExtra("dAlt", 0)), unitPrefs.getUnitHeightAndAltitude(), "m");

                            // latestAltitude is updated on every broadcast, but settings change
                            // only while the overlay is visible and in auto mode.
                            if (terrainSettings.isOverlayVisible() && terrainSettings.isAutoAltitude())
                                terrainSettings.setSelectedAltitude(context, latestAltitude);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // Only local broadcasts with action "HEADING_POSITION" reach this receiver.
            localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("HEADING_POSITION"));
        }
    }

    @Override
    protected boolean shouldBeVisible() {
        return terrainSettings.isOverlayVisible();
    }

    @Override
    protected void updateViews() {
        // Slider settings are applied before the altitude is displayed, because altToSliderAlt
        // reads the slider's step and maximum.
        updateColorLegend();
        updateSliderSettings();
        updateDisplayedMode();
        updateDisplayedAltitude();
    }

    private void updateDisplayedMode() {
        ui.pbAutoIndicator.setVisibility(terrainSettings.isAutoAltitude() ? VISIBLE : GONE);
    }

    private void updateDisplayedAltitude() {
        // Snapping keeps the value a multiple of the step and inside the slider range, which the
        // slider requires for setValue.
        double altitude = altToSliderAlt(terrainSettings.getSelectedAltitude());

        ui.txtAlt.setText(
                oT.Dbl2String(altitude, 0) + " " +
                        oT.Conversion.getUnit2Display(context, altitude, unitPrefs.getUnitHeightAndAltitude())
        );

        ui.sbAlt.setValue((float) altitude);
    }

    public void updateUnits() {
        updateViews();

        // Re-snaps the stored altitude to the new unit's step and stores it back in meters.
        // Switching to meters with a step of 50, 1005.84 m becomes 1000 m.
        terrainSettings.setSelectedAltitude(context, oT.Conversion.convert(altToSliderAlt(terrainSettings.getSelectedAltitude()), unitPrefs.getUnitHeightAndAltitude(), "m"));
    }

    private void updateSliderSettings() {
        var config = getAltSliderConfig(unitPrefs.getUnitHeightAndAltitude());
        ui.sbAlt.setValueTo(config.maxValue);
        ui.sbAlt.setStepSize(config.step);
    }

    private void updateColorLegend() {
        var terrainColorGradient = TerrainOverlay.getColorGradient(context);
        List<ColorGradient.ColorStop> colorStops = terrainColorGradient.getStops();

        List<ColorGradient.ColorStop> extendedStops = new ArrayList<>();

        // add a stop just below each stop with the previous color, so the legend shows sharp color bands
        for (var stop : colorStops) {
            // Each extra stop sits 0.1 below the current stop and uses the color of the previous
            // original stop. For stops at 0 and 500, a stop is added at 499.9 with the first
            // color.
            if (!extendedStops.isEmpty())
                extendedStops.add(new ColorGradient.ColorStop(stop.value - 0.1, extendedStops.get(extendedStops.size() - 1).color));
            extendedStops.add(stop);
        }

        var extendedColorGradient = new ColorGradient(extendedStops.toArray(new ColorGradient.ColorStop[0]));

        // Only the first three original stops get labels, and only the third shows a unit, so the
        // gradient needs at least three stops.
        ui.colorLegend.initLegend(
                new ColorLegend(
                        extendedColorGradient,
                        new TerrainLegendStop(colorStops.get(0).value, false),
                        new TerrainLegendStop(colorStops.get(1).value, false),
                        new TerrainLegendStop(colorStops.get(2).value, true)
                ));

        ui.colorLegend.setAlpha(0.8f);
    }

    /**
     * Returns a value in the display unit, not meters. It rounds to the nearest step and clamps to
     * the slider range: in feet, 5000 m is about 16404 ft, which rounds to 16400 and clamps to
     * 13000.
     */
    public double altToSliderAlt(double altitudeMeters) {
        var alt = oT.Conversion.convert(altitudeMeters, "m", unitPrefs.getUnitHeightAndAltitude());
        alt = oT.Geometry.limit(Math.round(alt / ui.sbAlt.getStepSize()) * ui.sbAlt.getStepSize(), ui.sbAlt.getValueFrom(), ui.sbAlt.getValueTo());
        return alt;
    }


    /**
     * The stop values are in meters, and the display unit is looked up from UnitPrefs on each
     * call.
     */
    private static class TerrainLegendStop extends UnitLegendStop {
        public TerrainLegendStop(double value, boolean bWithUnit) {
            super(value, "m", bWithUnit);
        }

        @Override
        protected String getDisplayUnit(Context context) {
            return UnitPrefs.getInstance(context).getUnitHeightAndAltitude();
        }
    }

    public static class AltitudeSliderConfig {
        public final float maxValue;
        public final float step;

        public AltitudeSliderConfig(float maxValue, float step) {
            this.maxValue = maxValue;
            this.step = step;
        }
    }

    /**
     * A metric unit gives a maximum of 4000 with a step of 50; any other unit gives 13000 with a
     * step of 100.
     */
    public static AltitudeSliderConfig getAltSliderConfig(String altUnit) {
        var isMetric = oT.Conversion.MetricUnit(altUnit);
        float maxValue = isMetric ? MAX_TERRAIN_LEVEL_METER : MAX_TERRAIN_LEVEL_FEET;
        float step = isMetric ? TERRAIN_LEVEL_STEP_METER : TERRAIN_LEVEL_STEP_FEET;
        return new AltitudeSliderConfig(maxValue, step);
    }

    private void onChangeAltitudeByStep(int direction) {
        // direction is -1 or +1. The value moves one step from the current slider value and
        // clamps, so at either end it stays put, and the step also turns auto mode off.
        var v = oT.Geometry.limit(ui.sbAlt.getValue() + direction * ui.sbAlt.getStepSize(), ui.sbAlt.getValueFrom(), ui.sbAlt.getValueTo());
        terrainSettings.setAutoAltitude(context, false);
        terrainSettings.setSelectedAltitude(context, oT.Conversion.convert(v, unitPrefs.getUnitHeightAndAltitude(), "m"));
    }
}

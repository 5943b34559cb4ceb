/*
 * Drives the weather overlay's control panel: a time slider whose values are indices into the
 * selected provider's forecast dates, tap targets for now, earlier and later, and choosers for
 * data provider, parameter and surface. User input flows into the shared WeatherSettings instance,
 * and settings changes flow back through weatherSettingsListener, which is registered only while
 * the view is attached and calls updateViews, updateDisplayedTime or updateVisibility. updateViews
 * rebuilds the allowed choices from Data.Weather and WeatherManager, sets the slider range and
 * picks the colour legend, so it has to run again whenever provider, parameter or downloaded data
 * change. inflateUi, init, shouldBeVisible, updateVisibility and updateViews override
 * OverlayControlView hooks; init reads ui, so inflateUi must have set it before init runs.
 */
package com.caldevan.aviamap.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.viewbinding.ViewBinding;

import co.melvetro.ot.datetime.DateInterval;
import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ViewWeatherControlBinding;
import com.caldevan.aviamap.map.overlay.WeatherOverlay;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.views.OverlayControlView;
import com.caldevan.aviamap.weather.WeatherManager.DataProvider;
import com.caldevan.aviamap.weather.WeatherManager.Parameter;
import com.caldevan.aviamap.weather.WeatherManager.Surface;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class WeatherControlView extends OverlayControlView {
    /**
     * Forecast time range of the selected provider, filled only by updateViews when at least one
     * date exists; while it is null the time label stays hidden, and its end date decides whether
     * the label is white or red.
     */
    private DateInterval validDateInterval;
    /**
     * Settings singleton obtained in init; every handler below reads and writes the selection
     * through it, and the attach and detach overrides dereference it, so init must have run before
     * the view is attached.
     */
    private WeatherSettings weatherSettings;
    /**
     * Binding created in inflateUi; all widget access goes through it.
     */
    private ViewWeatherControlBinding ui;

    public WeatherControlView(Context context) {
        super(context);
    }

    public WeatherControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ViewBinding inflateUi(Context context) {
        ui = ViewWeatherControlBinding.inflate(LayoutInflater.from(context), this, true);
        return ui;
    }

    @Override
    protected boolean shouldBeVisible() {
        // Visibility follows the persisted overlay flag in settings, not the view's own state.
        return weatherSettings.isOverlayVisible();
    }

    @Override
    protected void init(Context context) {
        weatherSettings = WeatherSettings.getInstance(context);
        ui.colorLegend.setAlpha(0.85f);

        // Slider values are date indices: the float value is cast to int and looked up for the
        // current provider, so position 3 becomes the fourth forecast date, which is stored as the
        // selected time.
        ui.sbTime.addOnChangeListener((slider, value, fromUser) ->
                weatherSettings.setSelectedTime(Data.Weather.getDate(
                context,
                weatherSettings.getSelectedDataProvider(),
                (int) value)));

        // The thumb label uses the same index-to-date mapping, rendered as "now" or weekday and
        // time by getDisplayTime.
        ui.sbTime.setLabelFormatter(value ->
                getDisplayTime(Data.Weather.getDate(
                        context,
                        weatherSettings.getSelectedDataProvider(), (int) value)));

        // Shows the stored time at once, though the label stays hidden until validDateInterval is
        // set. The tap handlers that follow jump to the index nearest current UTC time, or step
        // one index back or forward clamped to the slider range, so earlier at index 0 stays at 0.
        updateDisplayedTime(weatherSettings.getSelectedTime());

        // now
        ui.txtTime.setOnClickListener(v -> ui.sbTime.setValue(
                Data.Weather.getClosestDateIndex(
                        context,
                        weatherSettings.getSelectedDataProvider(),
                        oT.DateTime.getUTCdatetimeAsDate())));
        // earlier
        ui.pbEarlier.setOnClickListener(v -> ui.sbTime.setValue(
                Math.max(ui.sbTime.getValueFrom(), ui.sbTime.getValue() - 1)));
        // later
        ui.pbLater.setOnClickListener(v -> ui.sbTime.setValue(
                Math.min(ui.sbTime.getValueTo(), ui.sbTime.getValue() + 1)));

        // Chooser values are enum ordinals: the selected int is mapped back with fromInt and
        // handed to settings, matching the ordinals that updateViews passes to allowValue and
        // setSelectedValue.
        ui.fcbDatasource.setOnValueSelectedListener(
                valueInt -> weatherSettings.setSelectedDataProvider(context, DataProvider.fromInt(valueInt))
        );


        ui.fcbParameter.setOnValueSelectedListener(
                valueInt -> weatherSettings.setSelectedParameter(context, Parameter.fromInt(valueInt))
        );

        ui.fcbSurface.setOnValueSelectedListener(
                valueInt -> weatherSettings.setSelectedSurface(context, Surface.fromInt(valueInt))
        );
    }

    public void onActivityOnStart() {
        // Refreshing on start matters because both the "now" text and the white or red colour are
        // computed against the current clock, which may have moved while the activity was stopped.
        updateDisplayedTime(weatherSettings.getSelectedTime());
    }

    @Override
    protected void updateVisibility(boolean bVisible) {
        if (bVisible) {
            // With no provider having data the overlay cannot show anything: the user is alerted,
            // the persisted visibility flag is switched off, the panel is hidden and a weather
            // update is started with true as its flag; otherwise the panel is shown and the update
            // starts with false.
            if (Data.Weather.getAvailableDataProviders(context).isEmpty()) {
                oT.Alert.OkOnlyNoTitle(context, R.string.weather_NoDataAvailable);
                weatherSettings.setOverlayVisible(context, false);
                ui.getRoot().setVisibility(GONE);
                Data.Weather.updateWeatherDataAsync(context, true);
            } else {
                ui.getRoot().setVisibility(VISIBLE);
                Data.Weather.updateWeatherDataAsync(context, false);
            }
        } else {
            ui.getRoot().setVisibility(GONE);
        }
    }

    @Override
    protected void updateViews() {

        // Each chooser below hides itself when there is nothing to choose and otherwise enables
        // exactly the ordinals in its available list; the provider and surface choosers need at
        // least two entries, while the parameter chooser is shown even with one.
        List<DataProvider> availableDataproviders = Data.Weather.getAvailableDataProviders(context);
        if (availableDataproviders.size() < 2) {
            ui.fcbDatasource.setVisibility(GONE);
        } else {
            ui.fcbDatasource.setVisibility(VISIBLE);
            // Every provider value is visited so that a provider that has become unavailable since
            // the last call is disabled again, not only the available ones enabled.
            for (DataProvider dp : DataProvider.values()) {
                if (!availableDataproviders.contains(dp)) {
                    ui.fcbDatasource.disallowValue(dp.ordinal());
                } else {
                    ui.fcbDatasource.allowValue(dp.ordinal());
                }
            }
        }

        // Parameters depend on the selected provider and surfaces on provider and parameter, so
        // both lists are recomputed on each call.
        List<Parameter> availableParameters = WeatherManager.getAvailableParameters(weatherSettings.getSelectedDataProvider());
        if (availableParameters.isEmpty()) {
            ui.fcbParameter.setVisibility(GONE);
        } else {
            ui.fcbParameter.setVisibility(VISIBLE);
            for (Parameter p : Parameter.values()) {
                if (!availableParameters.contains(p)) {
                    ui.fcbParameter.disallowValue(p.ordinal());
                }
            }
            for (Parameter p : availableParameters) {
                ui.fcbParameter.allowValue(p.ordinal());
            }
        }

        List<Surface> availableSurfaces = WeatherManager.getAvailableSurfaces(weatherSettings.getSelectedDataProvider(), weatherSettings.getSelectedParameter());
        if (availableSurfaces.size() < 2) {
            ui.fcbSurface.setVisibility(GONE);
        } else {
            ui.fcbSurface.setVisibility(VISIBLE);
            ui.fcbSurface.setVisibility(VISIBLE);
            for (Surface s : Surface.values()) {
                if (!availableSurfaces.contains(s)) {
                    ui.fcbSurface.disallowValue(s.ordinal());
                }
            }
            for (Surface s : availableSurfaces) {
                ui.fcbSurface.allowValue(s.ordinal());
            }
        }

        // Example: with 5 dates the slider spans 0 to 4. A stored time that is null or outside the
        // provider's valid interval is replaced by current UTC time before the nearest index is
        // chosen; with no dates the slider is hidden and validDateInterval keeps its previous
        // value.
        int dateCount = Data.Weather.getDateCount(context, weatherSettings.getSelectedDataProvider());
        Date selectedDate = weatherSettings.getSelectedTime();
        if (dateCount <= 0) {
            ui.sbTime.setVisibility(GONE);
        } else {
            ui.sbTime.setVisibility(VISIBLE);
            ui.sbTime.setValueTo(dateCount - 1);     // slider values are zero-based date indices
            validDateInterval = Data.Weather.getDateInterval(context, weatherSettings.getSelectedDataProvider());
            if (selectedDate == null || (validDateInterval != null && !validDateInterval.isDateInside(selectedDate))) {
                selectedDate = oT.DateTime.getUTCdatetimeAsDate();
            }
            // Setting the value may fire the slider's change listener, which writes the matching
            // date back into settings.
            ui.sbTime.setValue(Data.Weather.getClosestDateIndex(context, weatherSettings.getSelectedDataProvider(), selectedDate));
        }
        // Runs even when the slider is hidden, so the label then depends on whatever interval was
        // kept from an earlier call.
        updateDisplayedTime(selectedDate);

        // Selections are pushed by ordinal after the allowed sets were updated above, so a value
        // enabled in this call can be selected.
        ui.fcbDatasource.setSelectedValue(weatherSettings.getSelectedDataProvider().ordinal());
        ui.fcbParameter.setSelectedValue(weatherSettings.getSelectedParameter().ordinal());
        ui.fcbSurface.setSelectedValue(weatherSettings.getSelectedSurface().ordinal());

        // Both wind parameters share one legend, and any parameter without a case here leaves the
        // previous legend in place.
        switch (weatherSettings.getSelectedParameter()) {
            case Precipitation:
                ui.colorLegend.initLegend(WeatherOverlay.getColorLegendPrecipitation(context));
                break;
            case CloudCover:
                ui.colorLegend.initLegend(WeatherOverlay.getColorLegendClouds(context));
                break;
            case Ceiling:
                ui.colorLegend.initLegend(WeatherOverlay.getColorLegendCeiling(context));
                break;
            case Wind:
            case WindSpeedGusts:
                ui.colorLegend.initLegend(WeatherOverlay.getColorLegendWind(context));
                break;
        }
    }

    private void updateDisplayedTime(Date selectedDate) {
        // The colour compares the interval's end with current UTC time in milliseconds: white
        // while the data still reaches into the future, red once it has ended.
        if (selectedDate != null && validDateInterval != null) {
            ui.txtTime.setVisibility(VISIBLE);
            ui.txtTime.setText(getDisplayTime(selectedDate));
            ui.txtTime.setTextColor(oT.getColor(context, validDateInterval.getEndDate().getTime() > oT.DateTime.getUTCdatetimeAsDate().getTime() ? co.melvetro.ot.R.color.white : co.melvetro.ot.R.color.TextColorRed));
        } else {
            ui.txtTime.setVisibility(GONE);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering on detach means settings callbacks stop calling updateViews on a view that
        // is no longer on screen.
        weatherSettings.removeListener(weatherSettingsListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        weatherSettings.addListener(weatherSettingsListener);
    }

    /**
     * Settings or data changes rebuild the whole panel, a time change only refreshes the label,
     * and a visibility change animates the panel before showing or hiding it.
     */
    WeatherSettings.OnWeatherSettingsListener weatherSettingsListener = new WeatherSettings.OnWeatherSettingsListener() {
        @Override
        public void onSettingsChanged() {
            updateViews();
        }

        @Override
        public void onDataChanged() {
            updateViews();
        }

        @Override
        public void onSelectedTimeChanged(Date selectedTime) {
            updateDisplayedTime(selectedTime);
        }

        @Override
        public void onOverlayVisibilityChanged(boolean bVisible) {
            oT.Views.beginAnimation(ui.getRoot());
            updateVisibility(bVisible);
            if (bVisible) {
                // When the overlay is turned on, the slider moves to the date index nearest to now
                // instead of keeping the old selection.
                ui.sbTime.setValue(
                        Data.Weather.getClosestDateIndex(
                                context,
                                weatherSettings.getSelectedDataProvider(),
                                oT.DateTime.getUTCdatetimeAsDate()
                        )
                );
            }
        }
    };


    private String getDisplayTime(Date selectedTime) {
        // A minute difference from current UTC between -30 (exclusive) and 30 (inclusive) reads as
        // "now"; a 45-minute difference instead gets weekday and 24-hour time in the device's
        // default time zone through the "EE H:mm" pattern.
        long minutes = oT.DateTime.getMinutesDiff(selectedTime, oT.DateTime.getUTCdatetimeAsDate());
        if (minutes > -30 && minutes <= 30) {
            return context.getString(co.melvetro.ot.R.string.now);
        }
        return oT.DateTime.getDateAsString(selectedTime, TimeZone.getDefault(), new clsDateFormat("EE H:mm"));
    }


}

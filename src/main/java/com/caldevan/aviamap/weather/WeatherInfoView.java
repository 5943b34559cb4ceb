/*
 * Shows a small overlay with the forecast cycle time of the weather provider selected in
 * WeatherSettings, and opens a details dialog when tapped. The view listens to the shared settings
 * singleton, and each settings or data callback re-runs updateViews. updateViews hides the overlay
 * when there is no provider or cycle; otherwise it refreshes the cycle text. When the provider or
 * cycle differs from the last one seen, it briefly reveals the cycle line through showCycle. A
 * Handler-posted runnable hides that line again after a fixed delay, and every reveal restarts the
 * delay.
 */
package com.caldevan.aviamap.weather;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.melvetro.ot.oT;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.DialogWeatherInfoBinding;
import com.caldevan.aviamap.databinding.ViewWeatherInfoBinding;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.UnitPrefs;

import java.util.Date;

public class WeatherInfoView extends FrameLayout {
    /**
     * How long, in milliseconds, the cycle line stays visible after each showCycle call before
     * runHideCycle removes it.
     */
    private static final long CYCLE_VISIBLITY_MILLIS = 5000;
    private Context context;
    private ViewWeatherInfoBinding ui;
    private WeatherSettings weatherSettings;
    /**
     * Together with latestCycle, remembers the last provider and cycle pair that updateViews
     * revealed, so the cycle line flashes only when that pair changes.
     */
    private WeatherManager.DataProvider latestDataProvider = null;
    private Date latestCycle = null;
    /**
     * Created without an explicit Looper, so it posts to the Looper of the constructing thread;
     * views are built on the UI thread, so the hide runnable touches views there.
     */
    private final Handler handler = new Handler();
    /**
     * Posted by showCycle with a delay; it collapses only the cycle line and leaves the rest of
     * the overlay shown.
     */
    private final Runnable runHideCycle = new Runnable() {
        @Override
        public void run() {
            oT.Views.beginAnimation(ui.getRoot());
            ui.txtCycle.setVisibility(View.GONE);
        }
    };

    public WeatherInfoView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public WeatherInfoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WeatherInfoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all three constructors, so each one inflates the binding into this FrameLayout and
     * wires up settings and click handling the same way.
     */
    private void init(Context context) {
        this.context = context;
        ui = ViewWeatherInfoBinding.inflate(LayoutInflater.from(context), this, true);
        weatherSettings = WeatherSettings.getInstance(context);
        // The view registers with the shared settings singleton here; onDetachedFromWindow
        // unregisters it and onAttachedToWindow registers it again.
        weatherSettings.addListener(weatherSettingsListener);

        // Data-dependent setup is skipped in the layout editor preview.
        if (!isInEditMode()) {
            updateViews();
            ui.getRoot().setVisibility(weatherSettings.isOverlayVisible() ? VISIBLE : GONE);
        }

        // Everything in the dialog is read when the tap happens, so it reflects the provider and
        // parameter selected at that moment rather than at inflation.
        ui.getRoot().setOnClickListener(v -> {

                    WeatherManager.DataProvider dataProvider = weatherSettings.getSelectedDataProvider();
                    DialogWeatherInfoBinding uiDlg = DialogWeatherInfoBinding.inflate(LayoutInflater.from(context));
                        uiDlg.lblProvider.setText(dataProvider.toDataProviderDisplayString(context));
                        uiDlg.lblModel.setText(dataProvider.toWeatherModelDisplayString());
                        // Fills the {time} placeholder of the localized template with the cycle
                        // formatted in the device display format.
                        uiDlg.lblCycle.setText(context.getString(R.string.weather_info_cycle_value).replace("{time}",
                                oT.DateTime.getDateAsString(Data.Weather.getCycle(context, dataProvider), Data.Device.dateTimeFormat2Display)));
                        uiDlg.lblResolution.setText(dataProvider.toResolutionDisplayString(context));
                        // Only DWD_EU gets the regional service-area text; every other provider is
                        // described as global.
                        uiDlg.lblServiceArea.setText(dataProvider == WeatherManager.DataProvider.DWD_EU ?
                                R.string.weather_info_service_area_DWD_ICON_EU :
                                R.string.weather_info_service_area_globally);

                        WeatherManager.Parameter selectedParameter = weatherSettings.getSelectedParameter();
                        // A Ceiling remark applies to both DWD providers; CloudCover gets a
                        // unit-dependent remark; any other combination hides the remark label.
                        if ((dataProvider == WeatherManager.DataProvider.DWD || dataProvider == WeatherManager.DataProvider.DWD_EU)
                                && selectedParameter == WeatherManager.Parameter.Ceiling)
                            uiDlg.lblRemark.setText(R.string.weather_info_remark_DWD_ceiling);

                        else if (selectedParameter == WeatherManager.Parameter.CloudCover) {
                            // Uses the user's height and altitude unit preference to choose
                            // between the imperial and metric wording of the band limits.
                            boolean Imperial = oT.Conversion.ImperialUnit(
                                    UnitPrefs.getInstance(context).getUnitHeightAndAltitude());
                            String UnitAltitude = oT.Conversion.getUnit2Display(context, 2, Imperial ? "ft" : "m");
                            // Each of {low}, {medium} and {high} becomes the matching band string
                            // followed by a space and the altitude unit.
                            uiDlg.lblRemark.setText(context.getString(R.string.weather_info_remark_cloud_cover)
                                    .replace("{low}", (Imperial ? context.getString(R.string.weather_wmo_low_imperial) :
                                            context.getString(R.string.weather_wmo_low_metric))
                                            + " " + UnitAltitude)
                                    .replace("{medium}", (Imperial ? context.getString(R.string.weather_wmo_medium_imperial) :
                                            context.getString(R.string.weather_wmo_medium_metric))
                                            + " " + UnitAltitude)
                                    .replace("{high}", (Imperial ? context.getString(R.string.weather_wmo_high_imperial) :
                                            context.getString(R.string.weather_wmo_high_metric))
                                            + " " + UnitAltitude));

                        } else
                            uiDlg.lblRemark.setVisibility(GONE);

                        new MaterialAlertDialogBuilder(context, co.melvetro.ot.R.style.ThemeAlertDialog)
                                .setView(uiDlg.getRoot())
                                .setPositiveButton(co.melvetro.ot.R.string.ok, null)
                                .create().show();
                    }

        );

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        weatherSettings.removeListener(weatherSettingsListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        weatherSettings.addListener(weatherSettingsListener);
    }

    /**
     * Package-visible field that the window attach and detach callbacks add to and remove from the
     * settings singleton.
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

        // Left empty because nothing this view displays depends on the selected time.
        @Override
        public void onSelectedTimeChanged(Date selectedTime) {
        }

        // Visibility comes straight from the callback argument, and becoming visible also
        // re-flashes the cycle line so the user sees which run is shown.
        @Override
        public void onOverlayVisibilityChanged(boolean overlayVisible) {
            oT.Views.beginAnimation(ui.getRoot());
            ui.getRoot().setVisibility(overlayVisible ? VISIBLE : GONE);
            if (overlayVisible) showCycle();
        }
    };

    /**
     * Re-run on every settings or data change, so it must be cheap and must avoid flashing the
     * cycle line on unrelated changes.
     */
    private void updateViews() {

        WeatherManager.DataProvider dataProvider = weatherSettings.getSelectedDataProvider();
        // With no provider or no cycle there is nothing to label, so the overlay is hidden
        // regardless of the overlay flag.
        if (dataProvider == null || Data.Weather.getCycle(context, weatherSettings.getSelectedDataProvider()) == null) {
            ui.getRoot().setVisibility(GONE);
            return;
        }

        // The text is refreshed even when the pair has not changed, keeping it current while the
        // cycle line is hidden.
        ui.getRoot().setVisibility(weatherSettings.isOverlayVisible() ? VISIBLE : GONE);
        Date cycle = Data.Weather.getCycle(context, dataProvider);
        ui.txtCycle.setText(context.getString(R.string.weather_infoview_cycle)
                .replace("{time}", oT.DateTime.getTimeStr(cycle)));

        // Example: if NOAA with cycle A was last flashed and only the parameter changes, the pair
        // matches and nothing flashes; if onDataChanged then brings cycle B, the pair differs and
        // the line shows for 5000 ms.
        if (dataProvider == latestDataProvider && cycle.equals(latestCycle))
            return;
        // The pair is recorded only after flashing, so the next call with the same pair returns
        // early.
        showCycle();
        latestDataProvider = dataProvider;
        latestCycle = cycle;
    }

    private void showCycle() {
        // Cancelling a pending hide first means repeated calls restart the full delay instead of
        // an earlier hide cutting a new reveal short.
        handler.removeCallbacks(runHideCycle);
        oT.Views.beginAnimation(ui.getRoot());
        ui.txtCycle.setVisibility(VISIBLE);
        handler.postDelayed(runHideCycle, CYCLE_VISIBLITY_MILLIS);
    }

}

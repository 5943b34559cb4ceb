/*
 * Customizes the shared settings screen: it supplies the preference XML and brings each sub-screen
 * into line with the stored values by replaying onSharedPreferenceChanged for the keys that screen
 * shows. It also builds summary texts for the filter screens from freshly constructed filter
 * objects. onSharedPreferenceChanged always runs the base-class handling first, then toggles
 * dependent preferences (traffic, auto-hide, airspace altitude) and keeps at least one weather
 * provider selected. A developer-settings listener opens a clear-cache dialog that shows each
 * cache's size and clears the checked caches on a file-IO background task. Each summary block acts
 * only when its preference exists on the current screen.
 */
package com.caldevan.aviamap.settings;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.LayoutInflater;

import co.melvetro.aip.airport.AirportFilter;
import co.melvetro.mapboxsdk.util.NightTheme;
import co.melvetro.ot.oT;
import co.melvetro.ot.settings.DeveloperSettingsPreference;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.clsThreading;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.DialogClearCacheBinding;
import com.caldevan.aviamap.map.MelvetroTileSource;
import com.caldevan.aviamap.map.extensions.AggregateCacheStore;
import com.caldevan.aviamap.map.filter.AutoHideFilter;
import com.caldevan.aviamap.map.filter.FilterAirfields;
import com.caldevan.aviamap.map.filter.FilterAirspaces;
import com.caldevan.aviamap.map.filter.FilterNavaids;
import com.caldevan.aviamap.map.filter.FilterReportingPoints;
import com.caldevan.aviamap.map.overlay.TrafficOverlay;
import com.caldevan.aviamap.terrain.TerrainModel;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;

public class SettingsFragment extends co.melvetro.ot.settings.SettingsFragment {
    @Override
    protected int getPrefXml() {
        // Resource id of the preference hierarchy handed to the base class.
        return R.xml.preferences;
    }

    @Override
    protected void setupPrefScreen(SharedPreferences pref, String prefScreen)
    {
        // Registered on every screen setup, whichever case the switch below takes.
        DeveloperSettingsPreference.setSetupListener(developerSettingsSetupListener);

        // Replaying onSharedPreferenceChanged with the stored values reuses the live-edit logic,
        // so the enabled states and summaries start out matching the saved preferences. Keys with
        // no case in this class's switch are handled only by the base class.
        switch (prefScreen)
        {
            case "prefScreen_DayNight":
                // No case in this class's switch handles this key, so only the base-class handling
                // runs.
                onSharedPreferenceChanged(pref,"pref_Night_MapTheme");
                break;
            // None of these unit keys has a case below, so each replay runs only the base-class
            // handling.
            case "prefScreen_Units":
                onSharedPreferenceChanged(pref,"pref_CoordsFormat");
                onSharedPreferenceChanged(pref,"pref_Distance");
                onSharedPreferenceChanged(pref,"pref_HeightAndAltitude");
                onSharedPreferenceChanged(pref,"pref_Dimensions");
                onSharedPreferenceChanged(pref,"pref_Speed_Aircraft");
                onSharedPreferenceChanged(pref,"pref_Speed_Aircraft_Vertical");
                onSharedPreferenceChanged(pref,"pref_Speed_Wind");
                onSharedPreferenceChanged(pref,"pref_Precipitation");
                onSharedPreferenceChanged(pref,"pref_Fuel");
                onSharedPreferenceChanged(pref,"pref_Mass");
                onSharedPreferenceChanged(pref,"pref_Temperatur");
                break;
            // Matches a screen name that is the empty string. Neither replayed key has a case in
            // this class's switch.
            case "":
                onSharedPreferenceChanged(pref,"pref_AutoActivateRouteMode");
                onSharedPreferenceChanged(pref,"pref_UserWaypointsPopup");
                break;
            case "pref_TrafficScreen":
                onSharedPreferenceChanged(pref,"pref_Traffic_AltitudeMode");
                onSharedPreferenceChanged(pref,"pref_Traffic_Source");
                // Replaying the port key sets its summary to the stored port, or "4000" when none
                // is stored.
                onSharedPreferenceChanged(pref,"pref_Traffic_UdpPort");

                enableDisableTrafficSettings(pref);
                break;
            case "pref_AirspacesScreen":
                // Same rule as the pref_FilterAirspaces_Altitude case: the value field is editable
                // only while the altitude filter is on, and an unset filter reads as off.
                findPreference("pref_FilterAirspaces_Altitude_Value").setEnabled(pref.getBoolean("pref_FilterAirspaces_Altitude",false));
                break;
            case "pref_AirfieldsScreen":
                onSharedPreferenceChanged(pref,"pref_FilterAirfields_RunwayTypes");
                onSharedPreferenceChanged(pref,"pref_FrequencySpectrum");
                break;
            case "pref_AutoHideScreen":
                // This entry carries no value; clicking it shows an OK-only alert, and returning
                // true marks the click as handled.
                findPreference("pref_AutoHideWaypoints_Explenation").setOnPreferenceClickListener(preference -> {
                    oT.Alert.OkOnlyNoTitle(context, R.string.prefDescr_AutoHideWaypoints_Explenation);
                    return true;
                });
                updateAutoHideCheckboxes(pref);
                break;

        }
    }
    /**
     * Each click inflates a fresh dialog binding, so the cache sizes are read when the dialog
     * opens, not when the screen is built.
     */
    private final DeveloperSettingsPreference.OnDeveloperSettingsSetupListener developerSettingsSetupListener = (context, prefScreen) -> {

        Preference pref_clearCache = prefScreen.findPreference("pref_dev_clearCache");
        pref_clearCache.setOnPreferenceClickListener(preference -> {

            DialogClearCacheBinding binding = DialogClearCacheBinding.inflate(LayoutInflater.from(context));

            AggregateCacheStore aggregateCache = AggregateCacheStore.getInstance();

            // The {size} placeholder in each label is replaced with that cache's size as formatted
            // by oT.Conversion.
            binding.cbClearCloudTiles.setText(context.getString(R.string.prefButton_clearCloudTileCache)
                    .replace("{size}", oT.Conversion.formatDataSizeBytes(MelvetroTileSource.getInstance(context).getCacheSize())));

            binding.cbClearNight.setText(context.getString(R.string.prefButton_clearNightTileCache)
                    .replace("{size}", oT.Conversion.formatDataSizeBytes(NightTheme.getInstance(context).getCacheSize())));

            binding.cbClearAIP.setText(context.getString(R.string.prefButton_clearAIPTileCache)
                    .replace("{size}", oT.Conversion.formatDataSizeBytes(aggregateCache.getDiskCacheSize("Aggregated AIP Overlay"))));

            binding.cbClearDataTiles.setText(context.getString(R.string.prefButton_clearDataTileCache)
                    .replace("{size}", oT.Conversion.formatDataSizeBytes(aggregateCache.getDiskCacheSize("Aggregated Data Overlay"))));

            binding.cbClearTerrain.setText(context.getString(R.string.prefButton_clearTerrainDataCache)
                    .replace("{size}", oT.Conversion.formatDataSizeBytes(TerrainModel.getInstance(context).getDiskCacheSize(context))));

            // The dialog binding and aggregateCache are captured by the OK handler, so the
            // background task still reaches them after the dialog closes.
            new MaterialAlertDialogBuilder(context, co.melvetro.ot.R.style.ThemeAlertDialog)
                    .setView(binding.getRoot())
                    .setPositiveButton(co.melvetro.ot.R.string.ok, (dialog, which) -> {
                        // Each cache is cleared independently; an unchecked box leaves its cache
                        // untouched, and cancel clears nothing. The disk caches refuse the main thread.
                        oT.Threading.executeOnExecutor(clsThreading.TaskType.FileIO, (BackgroundTask.Pure) () -> {
                        // The checkbox states are read inside the background task, at the moment
                        // it runs.
                        if (binding.cbClearCloudTiles.isChecked())
                            MelvetroTileSource.getInstance(context).clearCache();
                        if (binding.cbClearNight.isChecked())
                            NightTheme.getInstance(context).clearCache();
                        if (binding.cbClearAIP.isChecked())
                            aggregateCache.clearDiskCache("Aggregated AIP Overlay");
                        if (binding.cbClearDataTiles.isChecked())
                            aggregateCache.clearDiskCache("Aggregated Data Overlay");
                        if (binding.cbClearTerrain.isChecked())
                            TerrainModel.getInstance(context).clearCache(context);
                        });
                    })
                    .setNegativeButton(co.melvetro.ot.R.string.cancel, (dialog, which) -> {})
                    .create().show();
            // Returning true consumes the click on the clear-cache preference.
            return true;
        });

    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // The base handling runs first for every key, and the switch below then adds this screen's
        // dependent behaviour.
        super.onSharedPreferenceChanged(pref,key);

        // Null when the key is not on the displayed screen; only the UDP-port case uses it.
        Preference current = findPreference(key);


        switch (key)
        {
            case "pref_WeatherProvider_DWD_ICON":
            case "pref_WeatherProvider_NOAA_GFS":
            case "pref_WeatherProvider_DWD_ICON_EU":
                // Any of the three provider toggles re-runs the check that at least one provider
                // stays selected.
                checkWeatherProviders(pref);
                break;
            case "pref_Traffic_Source":
            case "pref_Traffic_Enabled":
                enableDisableTrafficSettings(pref);
                break;
            case "pref_AutoHideWaypoints":
                updateAutoHideCheckboxes(pref);
                break;
            case "pref_FilterAirspaces_Altitude":
                findPreference("pref_FilterAirspaces_Altitude_Value").setEnabled(pref.getBoolean("pref_FilterAirspaces_Altitude",false));
                break;
            case "pref_Traffic_UdpPort":
                // The summary shows the stored port string, falling back to "4000" when nothing is
                // stored.
                current.setSummary(pref.getString(current.getKey(),"4000"));
        }
    }

    /**
     * The ten child checkboxes are editable only while the master auto-hide switch is on; an unset
     * switch counts as on.
     */
    private void updateAutoHideCheckboxes(SharedPreferences pref)
    {
        boolean enabled = pref.getBoolean("pref_AutoHideWaypoints",true);
        findPreference("pref_AutoHideWaypoints_Private").setEnabled(enabled);
        findPreference("pref_AutoHideWaypoints_Closed").setEnabled(enabled);
        findPreference("pref_AutoHideWaypoints_NoRWY").setEnabled(enabled);
        findPreference("pref_AutoHideWaypoints_Glider").setEnabled(enabled);
        findPreference("pref_AutoHideWaypoints_Ultralight").setEnabled(enabled);
        findPreference("pref_AutoHideWaypoints_Balloonports").setEnabled(enabled);
        findPreference("pref_AutoHideWaypoints_VRP").setEnabled(enabled);
        findPreference("pref_AutoHideWaypoints_Heliports").setEnabled(enabled);
        findPreference("pref_AutoHideWaypoints_HeliClinic").setEnabled(enabled);
        findPreference("pref_AutoHideWaypoints_Unpaved").setEnabled(enabled);
    }

    private void enableDisableTrafficSettings(SharedPreferences pref)
    {
        boolean enabled = pref.getBoolean("pref_Traffic_Enabled",true);

        // The source is stored as a string holding an enum ordinal; oT.cInt converts it, and the
        // result indexes values(). For example, a stored "0" selects the first TrafficSources
        // constant.
        TrafficOverlay.TrafficSources eSource = TrafficOverlay.TrafficSources.values()[oT.cInt(pref.getString("pref_Traffic_Source",Data.Preferences.Defaults.TrafficSource))];
        // The port is editable only while traffic is enabled and the source is any constant other
        // than TrafficSources.SafeSky; the altitude mode and source follow the master switch
        // alone.
        boolean udpEnabled = enabled && (eSource !=TrafficOverlay.TrafficSources.SafeSky);
        findPreference("pref_Traffic_AltitudeMode").setEnabled(enabled);
        findPreference("pref_Traffic_Source").setEnabled(enabled);
        findPreference("pref_Traffic_UdpPort").setEnabled(udpEnabled);
    }

    private void checkWeatherProviders(SharedPreferences pref)
    {
        // Unset values read as ICON on and the other two off. When all three read as off, ICON is
        // checked again. If that change re-enters this method, ICON now reads as on, so nothing
        // further happens.
        if (!pref.getBoolean("pref_WeatherProvider_DWD_ICON",true) &&
                !pref.getBoolean("pref_WeatherProvider_DWD_ICON_EU",false) &&
                !pref.getBoolean("pref_WeatherProvider_NOAA_GFS",false)) ((CheckBoxPreference)findPreference("pref_WeatherProvider_DWD_ICON")).setChecked(true);
    }

    @Override
    protected void updateSummaryTexts(SharedPreferences pref) {

        String key;

        // The assignment only sets key and is never null, so the guard that counts is
        // findPreference: the block runs only when that preference is on the current screen. The
        // same pattern is used in each block below.
        if((key="pref_AcIconFlightPathAndRoute") != null && findPreference(key) != null)
        {
            String acIcon;
            // The stored int is an ordinal of eAircraftIconVariants. Balloon and Helicopter get
            // their own wording, and every other variant uses the aircraft text.
            switch (Data.eAircraftIconVariants.values()[pref.getInt("pref_AircraftIcon",Data.Preferences.Defaults.AircraftIcon)])
            {
                case Balloon:
                    acIcon = context.getString(R.string.prefSummary_AircraftIcon_Balloon);
                    break;
                case Helicopter:
                    acIcon = context.getString(R.string.prefSummary_AircraftIcon_Helicopter);
                    break;
                default:
                    acIcon = context.getString(R.string.prefSummary_AircraftIcon_Aircraft);
                    break;
            }




            int minutes = pref.getInt("pref_ProjectedFlightPath_Length", 4);

            boolean directToEnabled = pref.getBoolean("pref_DirectToNextWP_Enabled", true);

            String summary;
            // There are four outcomes. With both features off, a single combined "off" text is
            // used. With only the path off, the path-off text is followed by the direct-to "on"
            // text. With the path on, the path-on text is followed by the direct-to on or off
            // text.
            if (minutes == 0 && !directToEnabled)
                summary = acIcon + " " + context.getString(R.string.prefSummary_ProjectedFlightPathAndDirectToNextWP_Off);
            else
            {
                if (minutes==0)
                    summary = acIcon + " " + context.getString(R.string.prefSummary_ProjectedFlightPath_Off);
                else
                {

                    int intervalSecs = pref.getInt("pref_ProjectedFlightPath_Interval", 60);
                    String alternatingText;

                    // The resource name is built from the interval, and the 60-second string is
                    // passed as the fallback. For example, an interval of 60 looks up
                    // prefDescr_ProjectedFlightPath_60SecondsAlternating. With 4 minutes,
                    // {minutes} becomes "4".
                    alternatingText = context.getString(oT.getResId("prefDescr_ProjectedFlightPath_" + intervalSecs + "SecondsAlternating",R.string.class,R.string.prefDescr_ProjectedFlightPath_60SecondsAlternating));
                    summary = (acIcon + " " + context.getString(R.string.prefSummary_ProjectedFlightPath_On)).replace("{minutes}",String.valueOf(minutes)).replace("{alternating}",alternatingText);
                }
                summary +=   " " + context.getString( directToEnabled ?  R.string.prefSummary_DirectToNextWP_On : R.string.prefSummary_DirectToNextWP_Off);
            }

            findPreference(key).setSummary(summary);
        }

        if((key="pref_AirspacesScreen") != null && findPreference(key) != null)
        {
            FilterAirspaces filter = new FilterAirspaces(getActivity());
            String summary;
            if (!filter.isAnyFilterActive())
                summary = getString(R.string.prefDescr_FilterAirspaces_NoFilter_LabelsEnabled);
            else
            {
                if (filter.isClassFilterActive())
                {
                    String classesEnabled = filter.getEnabledFilters(context);
                    String classesDisabled = filter.getDisabledFilters(context);
                    // The comparison uses string lengths, not counts. For example, enabled "A, B"
                    // (length 4) against disabled "C, D, E" (length 7) gives showEnabled true and
                    // the positive wording. When the lengths are equal, the enabled list is shown.
                    boolean showEnabled = classesDisabled.length() >= classesEnabled.length();   // less text before "except..."
                    String replacement = showEnabled ? classesEnabled:classesDisabled;
                    if (filter.isAltitudeFilterActive())
                        summary = getString(showEnabled ? R.string.prefDescr_FilterAirspaces_BothFilters_Positive : R.string.prefDescr_FilterAirspaces_BothFilters_Negative);
                    else
                        summary = getString(showEnabled ? R.string.prefDescr_FilterAirspaces_ClassFilter_Positive : R.string.prefDescr_FilterAirspaces_ClassFilter_Negative);
                    summary = summary.replace("{classes}", replacement);
                }
                 else
                {
                    if (filter.isAltitudeFilterActive())
                        summary = getString(R.string.prefDescr_FilterAirspaces_OnlyAltitudeFilter);
                    else
                        summary = getString(R.string.prefDescr_FilterAirspaces_NoFilter);
                }
                // The altitude in feet is divided by 100 with integer division, so 6500 ft becomes
                // "FL65" and 10050 ft becomes "FL100". The replace does nothing if the chosen text
                // has no {flightlevel}.
                if (filter.isAltitudeFilterActive())
                {
                    summary = summary.replace("{flightlevel}", "FL" + DataTools.getAirspacesFilterAltitude_FT(getActivity()) / 100);
                }
                // The label state is appended only on the filtered path; the unfiltered path uses
                // its one fixed string.
                if (filter.isAirspaceLabelsEnabled())
                    summary = summary + " " +getString(R.string.prefDescr_FilterAirspaces_Labels_Enabled);
                else
                    summary = summary + " " +getString(R.string.prefDescr_FilterAirspaces_Labels_Disabled);
            }
            findPreference(key).setSummary(summary);

        }

        if((key="pref_AirfieldsScreen") != null && findPreference(key) != null)
        {
            FilterAirfields filter = new FilterAirfields(getActivity());
            // Starts empty; the frequency-spectrum text is appended after the if/else in every
            // case, including when no filter is active.
            String summary = "";
            if (!filter.isAnyFilterActive())
                summary = context.getString(R.string.prefDescr_FilterAirfields_NoFilter);
            else
            {
                if (filter.isTypeFilterActive())
                {
                    String airportsEnabled = filter.getEnabledFilters(context);
                    String airportsDisabled = filter.getDisabledFilters(context);
                    boolean showEnabled = airportsDisabled.length() >= airportsEnabled.length();   // less text before "except..."
                    String replacement = showEnabled ? airportsEnabled:airportsDisabled;
                    if (filter.isRunwayTypeFilterActive())
                        summary = getString(showEnabled ? R.string.prefDescr_FilterAirfields_Both_Positive : R.string.prefDescr_FilterAirfields_Both_Negative);
                    else
                        summary = getString(showEnabled ? R.string.prefDescr_FilterAirfields_Type_Positive : R.string.prefDescr_FilterAirfields_Type_Negative);
                    summary = summary.replace("{airfields}", replacement);
                }
                else
                    summary = getString(R.string.prefDescr_FilterAirfields_OnlyRunwayFilter);


                // Only two wordings exist: one for the paved runway filter and one for every other
                // active runway filter type.
                if (filter.isRunwayTypeFilterActive())
                    summary = summary.replace("{rw_type}", filter.eRunwayFilter == AirportFilter.RunwayFilterTypes.paved ? getString(R.string.prefDescr_FilterAirfields_RWType_Paved) : getString(R.string.prefDescr_FilterAirfields_RWType_InforAvailable));
            }
            // The resource name is built from the stored spectrum, which defaults to "civil" and
            // so gives prefDescr_FrequencySpectrum_civil; that civil string is also the fallback.
            String s_freq = context.getString(oT.getResId("prefDescr_FrequencySpectrum_"+pref.getString("pref_FrequencySpectrum","civil"),R.string.class,R.string.prefDescr_FrequencySpectrum_civil));
            summary = summary + " " + s_freq;
            findPreference(key).setSummary(summary);
        }


        // Navaid and reporting-point filters share one summary: the navaid part comes first, then
        // the VRP part.
        if((key="pref_NavaidsScreen") != null && findPreference(key) != null)
        {
            FilterNavaids filter = new FilterNavaids(getActivity());
            FilterReportingPoints filterVRP = new FilterReportingPoints(getActivity());
            String summary;
            if (!filter.isAnyFilterActive() && !filterVRP.isAnyFilterActive())
                summary = getString(R.string.prefDescr_FilterNavaids_NoFilter);
            else
            {
                // Only the VRP filter is active, so the navaid part states that navaids are not
                // filtered.
                if (!filter.isAnyFilterActive())
                    summary = context.getString(R.string.prefDescr_FilterNavaids_NoNavaidsFilter);
                else
                {
                    String navaidsEnabled = filter.getEnabledFilters(context);
                    String navaidsDisabled = filter.getDisabledFilters(context);
                    boolean showEnabled = navaidsDisabled.length() >= navaidsEnabled.length();   // less text before "except..."
                    String replacement = showEnabled ? navaidsEnabled:navaidsDisabled;
                    summary = getString(showEnabled ? R.string.prefDescr_FilterNavaids_Positive : R.string.prefDescr_FilterNavaids_Negative);
                    summary = summary.replace("{navaids}", replacement);
                }
                // A separator goes in before the VRP part on both navaid branches.
                summary+= " ";
                if (!filterVRP.isAnyFilterActive())
                    summary = summary + context.getString(R.string.prefDescr_FilterNavaids_NoVRPFilter);
                else
                    summary =  summary +  getString(R.string.prefDescr_FilterNavaids_VRP_Negative).replace("{type}", filterVRP.getDisabledFilters(context));
            }

            findPreference(key).setSummary(summary);
        }

        if((key="pref_AutoHideScreen") != null && findPreference(key) != null)
        {
            String summary;
            AutoHideFilter filter = new AutoHideFilter(context);
            // isDefault is tested before isEnabled, so the default text wins whenever both
            // conditions hold.
            if (filter.isDefault())
                summary = context.getString(R.string.prefDescr_AutoHideWaypoints_Summary_Default);
            else if (!filter.isEnabled())
                summary = context.getString(R.string.prefDescr_AutoHideWaypoints_Summary_Disabled);
            else
            {
                summary = context.getString(R.string.prefDescr_AutoHideWaypoints_Summary_Custom);
                // The {disabled_filter} placeholder becomes the categories that the filter reports
                // as disabled.
                summary = summary.replace("{disabled_filter}",filter.getDisabledCategories(context));
            }
            findPreference(key).setSummary(summary);
        }

    }
}

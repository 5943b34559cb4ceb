package co.melvetro.ot.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import co.melvetro.ot.oT;

/**
 * An abstract preferences fragment that loads a subclass's XML, can narrow itself to one nested
 * screen, and keeps summaries in step with stored values. onCreate loads the XML, switches to the
 * requested nested screen if there is one, and lets the subclass customise it. It then removes the
 * developer settings row unless oT.readYN reports it unlocked. While the fragment is resumed, each
 * change to shared preferences shows a list preference's chosen label as its summary and then
 * calls updateSummaryTexts.
 */
public abstract class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * This is set by a cast in onCreate, which throws if the hosting activity is not a
     * SettingsActivity.
     */
    protected SettingsActivity context;
    /**
     * This is copied from SettingsActivity.rootSettingsActivity in onCreate and stays null before
     * then.
     */
    protected Activity contextForResult = null;
    /**
     * This is the key of a nested PreferenceScreen to show instead of the root; the empty string
     * means the root.
     */
    private String prefScreen = "";

    /**
     * This has an effect only when called before onCreate, which is where the key is read.
     */
    void setPrefScreen(String prefScreen) {
        this.prefScreen = prefScreen;
    }

    protected abstract int getPrefXml();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = (SettingsActivity) getActivity();
        contextForResult = SettingsActivity.rootSettingsActivity;

        //Initialize the prefernce controls from the associated resources/preferences.xml file.
        addPreferencesFromResource(getPrefXml());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The switch happens before setupPrefScreen so that the subclass customises the screen
        // actually shown.
        if (!prefScreen.equals("")) openPreferenceScreen(prefScreen);
        setupPrefScreen(sharedPreferences, prefScreen);

        // Hide developer settings if not activated/unlocked.
        boolean isUnlocked = oT.readYN(context, "oT/developer_settings.conf");
        // The lookup covers only the current screen, so after a switch to a nested screen, a
        // developer row outside that screen stays in place.
        if (!isUnlocked) {
            Preference developerSettings = getPreferenceScreen().findPreference("pref_developerSettings");
            if (developerSettings != null) {
                getPreferenceScreen().removePreference(developerSettings);
            }
        }

        //Show the selected day/night mode as summary.
        onSharedPreferenceChanged(sharedPreferences, "pref_dayNightMode");
    }

    @Override
    public void onResume() {
        super.onResume();

        // If there is no screen or it has no shared preferences, this falls back to the default
        // shared preferences, so subclasses always receive a non-null argument.
        SharedPreferences sharedPreferences = null;
        PreferenceScreen ps = getPreferenceScreen();
        if (ps != null) {
            sharedPreferences = ps.getSharedPreferences();
            // The listener is registered here and removed in onPause, so changes made while the
            // fragment is paused update no summaries until the refresh below.
            if (sharedPreferences != null) sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        updateSummaryTexts(sharedPreferences == null ? PreferenceManager.getDefaultSharedPreferences(context) : sharedPreferences);
    }

    @Override
    public void onPause() {
        super.onPause();

        PreferenceScreen ps = getPreferenceScreen();
        if (ps != null) {
            SharedPreferences sharedPreferences = ps.getSharedPreferences();
            if (sharedPreferences != null) sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    protected abstract void updateSummaryTexts(SharedPreferences sharedPreferences);

    /**
     * This method is used to add any custom functionality to this preference screen.
     */
    protected abstract void setupPrefScreen(SharedPreferences sharedPreferences, String prefScreen);

    /**
     * {@inheritDoc}
     */
    //Called when a preference controls changes value.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key that is not on this screen is ignored entirely, and updateSummaryTexts is not
        // called for it.
        Preference preference = findPreference(key);

        if (preference != null) {
            if (preference instanceof ListPreference) {
                //Show the friendly label of the newly selected value.
                ListPreference lp = (ListPreference) preference;

                // getEntry is null when the stored value matches no entry, and the summary is then
                // left unchanged.
                CharSequence lpEntry = lp.getEntry();
                if (lpEntry != null) {
                    String prefValue = lpEntry.toString();

                    // Everything from the first bracket onward is dropped. For example, the label
                    // "Night [beta]" becomes "Night " with the trailing space kept.
                    if (prefValue.contains("[")) {
                        prefValue = prefValue.substring(0, prefValue.indexOf("["));
                    }

                    preference.setSummary(prefValue);
                }
            }

            // The argument is null only in a direct call; the preference's own store is used
            // instead, and if that is also null the subclass is not told.
            if (sharedPreferences == null) sharedPreferences = preference.getSharedPreferences();
            if (sharedPreferences != null) updateSummaryTexts(sharedPreferences);
        }
    }

    private void openPreferenceScreen(String prefKey) {
        Preference preference = findPreference(prefKey);
        // A missing key, or a key naming a preference that is not a screen, leaves both the title
        // and the screen unchanged.
        if (preference instanceof PreferenceScreen) {
            PreferenceScreen ps = (PreferenceScreen) preference;
            getActivity().setTitle( ps.getTitle() );

            // This replaces the root screen, so later findPreference calls see only preferences
            // inside this nested screen.
            setPreferenceScreen(ps);
        }
    }
}

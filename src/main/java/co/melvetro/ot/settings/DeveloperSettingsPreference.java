package co.melvetro.ot.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;

/**
 * Entry that opens the developer settings screen; it is removed from settings screens unless
 * unlocked through the hidden click listener.
 */
public class DeveloperSettingsPreference extends Preference {

	/**
	 * Scenario 1: Show/Hide developer settings.
	 * Step 1: Add this preference to the settings XML.
	 * Example: <co.melvetro.ot.settings.DeveloperSettingsPreference />
	 *
	 * Scenario 2: Show DeveloperSettingsActivity out of a DeveloperSettingsPreference.preferences XML file.
	 * Step 1: Add this preference to the general settings XML.
	 * Example: <co.melvetro.ot.settings.DeveloperSettingsPreference app:developer_settings_xml="@xml/developer_preferences"/>
	 *
	 * Notes: Quick repeated clicks on a view using the hidden listener toggle whether developer settings are shown.
	 */

	public DeveloperSettingsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs);
	}

	public DeveloperSettingsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}

	public DeveloperSettingsPreference(Context context) {
		// This constructor skips setup, so neither the key nor the XML resource is set.
		super(context);
	}

	/**
	 * Static, so the last inflated instance with the attribute decides which XML every developer
	 * settings fragment loads; 0 if none set it.
	 */
	private static int preferencesXMLResId = 0;
	private void setup(Context context, AttributeSet attrs)
	{
		setKey("pref_developerSettings");

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DeveloperSettingsPreference);
			try {
				// Keeps the previous value when the attribute is absent.
				preferencesXMLResId = a.getResourceId(R.styleable.DeveloperSettingsPreference_developer_settings_xml, preferencesXMLResId);
			}
			catch (Exception ignored) { }
			a.recycle();
		}
	}

	private static final String DEVELOPER_SETTINGS_TITLE = "Developer Settings";
	@Override
	public CharSequence getTitle() {
		return DEVELOPER_SETTINGS_TITLE;
	}

	@Override
	protected void onClick() {
		super.onClick();
		Intent intent = new Intent(getContext(), DeveloperSettingsActivity.class);
		getContext().startActivity(intent);
	}

	public interface OnDeveloperSettingsSetupListener {
		void setupPrefScreen(Context context, DeveloperSettingsFragment prefs);
	}
	/**
	 * Static and shared by all developer screens; it is kept until replaced.
	 */
	private static OnDeveloperSettingsSetupListener setupListener;

	public static void setSetupListener(OnDeveloperSettingsSetupListener listener) {
		setupListener = listener;
	}

	public static class DeveloperSettingsFragment extends SettingsFragment
	{
		@Override
		protected void updateSummaryTexts(SharedPreferences sharedPreferences) { }

		@Override
		protected int getPrefXml() { return preferencesXMLResId; }

		@Override
		protected void setupPrefScreen(SharedPreferences sharedPreferences, String prefScreen) {
			// Put the default summary texts of the List Preference controls for this screen.
			// For other types of controls, use the summary text, as defined in the XML.
			for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
				Preference preference = getPreferenceScreen().getPreference(i);

				if (preference instanceof ListPreference) {
					// Fills each list's summary with its current label, as the change callback
					// would.
					onSharedPreferenceChanged(sharedPreferences, preference.getKey());
				}
			}

			// Make any additional customizations to the prefs specified for this screen in the calling DeveloperSettingsPreference, if it exists.
			if (setupListener != null)
				setupListener.setupPrefScreen(context, this);
		}
	}

	/**
	 * Builds a developer preference activity from a preference XML file.
	 */
	public static class DeveloperSettingsActivity extends SettingsActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setTitle(DEVELOPER_SETTINGS_TITLE);
		}

		@Override
		protected SettingsFragment getSettingsFragment(String prefScreen) { return new DeveloperSettingsFragment(); }
	}

	/**
	 * Six clicks with no gap of a second or more toggle the unlock flag: five raise the counter,
	 * the sixth flips it and resets.
	 */
	public static View.OnClickListener getDeveloperSettingsHiddenListener(Context context) {
		return (v) -> {
			if (hiddenSwitchClickCounter < 5) {
				hiddenSwitchClickCounter++;
			} else {
				boolean isUnlocked = oT.readYN(context, "oT/developer_settings.conf");
				oT.writeYN(context, "oT/developer_settings.conf", !isUnlocked);
				Toast.makeText(context, isUnlocked? "Developer settings hidden." : "Developer settings unlocked.", Toast.LENGTH_LONG).show();
				hiddenSwitchClickCounter = 0;
			}

			// Every click schedules a reset one second later, so a pause longer than a second
			// starts the count again.
			oT.Threading.runOnUiThreadDelayed(() ->{ hiddenSwitchClickCounter = 0; }, 1000L);
		};
	}

	private static int hiddenSwitchClickCounter = 0;
}

/*
 * Reuses the base settings activity, returning this package's SettingsFragment whatever preference
 * screen is requested.
 */
package com.caldevan.aviamap.settings;

public class SettingsActivity extends co.melvetro.ot.settings.SettingsActivity {

	@Override
	protected co.melvetro.ot.settings.SettingsFragment getSettingsFragment(String prefScreen) {
		return new SettingsFragment();
	}

}

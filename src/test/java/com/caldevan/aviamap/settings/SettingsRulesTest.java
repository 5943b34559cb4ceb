/*
 * Checks single rules of the settings screens and of the settings migration, each on its own.
 * screen opens SettingsActivity on one sub-screen through its prefScreen extra and returns the
 * fragment in android.R.id.content, so each test changes preferences through the same objects the
 * screen shows. prefs reads the default shared preferences that those preferences write to.
 */
package com.caldevan.aviamap.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import co.melvetro.ot.oT;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.util.Migrations;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the settings screens and the settings migration rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
	@BeforeClass
	public static void natives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
		System.load(new File("target/native", System.mapLibraryName("cryptography-jni")).getAbsolutePath());
	}

	private static PreferenceFragment screen(String key) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("prefScreen", key);
		Activity a = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void lastWeatherProviderStaysOn() {
		CheckBoxPreference icon = (CheckBoxPreference) screen("pref_WeatherProvidersScreen").findPreference("pref_WeatherProvider_DWD_ICON");
		icon.setChecked(false);
		// After the attempt to uncheck it, both the box and the stored value must still be true.
		assertTrue(icon.isChecked());
		assertTrue(prefs().getBoolean("pref_WeatherProvider_DWD_ICON", false));
	}

	@Test
	public void udpPortOnlyForReceiverSource() {
		PreferenceFragment f = screen("pref_TrafficScreen");
		assertFalse(f.findPreference("pref_Traffic_UdpPort").isEnabled()); // SafeSky by default
		((ListPreference) f.findPreference("pref_Traffic_Source")).setValue("1");
		// Choosing source value "1" enables the port entry, whose summary then shows port 4000;
		// turning traffic off disables both the port and the source list again.
		assertTrue(f.findPreference("pref_Traffic_UdpPort").isEnabled());
		assertEquals("4000", f.findPreference("pref_Traffic_UdpPort").getSummary());
		((CheckBoxPreference) f.findPreference("pref_Traffic_Enabled")).setChecked(false);
		assertFalse(f.findPreference("pref_Traffic_UdpPort").isEnabled());
		assertFalse(f.findPreference("pref_Traffic_Source").isEnabled());
	}

	@Test
	public void flightPathIntervalRestoresItsChoice() {
		// 10 to 19 minutes offer 60 s (short) and 300 s (long)
		prefs().edit().putInt("pref_ProjectedFlightPath_Length", 15).putInt("pref_ProjectedFlightPath_Interval", 300).commit();
		// With a 15-minute length and a stored 300 s interval, the activity must check the long
		// radio button and leave 300 stored. commit writes synchronously, so onCreate reads these
		// values.
		Activity a = Robolectric.buildActivity(SettingsFlightpathAndRoute.class).setup().get();
		assertTrue(((RadioButton) a.findViewById(R.id.setProjectedFlightPath_RadioLong)).isChecked());
		assertEquals(300, prefs().getInt("pref_ProjectedFlightPath_Interval", 0));
	}

	@Test
	public void migrationRunsOnlyLevelsAboveTheStoredOne() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The installed version is set to 216 and the stored level to 203, so only steps 204 to
		// 216 may run. The step at 204 must carry the false reporting-points filter into its
		// _Optional key, while the step at 120 lies below 203 and must leave the 0.5 threshold
		// alone.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionCode = 216;
		oT.IO.writeAllText(ctx, "settings_migration.conf", "203"); // the level file under its old name
		prefs().edit().putBoolean("pref_FilterNavaids_ReportingPoints", false).putFloat("pref_GPSSpeedThreshold", 0.5f).commit();
		Migrations.migrateSettings(ctx);
		assertFalse(prefs().getBoolean("pref_FilterNavaids_ReportingPoints_Optional", true)); // 204 ran
		assertEquals(0.5f, prefs().getFloat("pref_GPSSpeedThreshold", 0), 0); // 120 did not
		// Afterwards the level is stored as 216 under the new file name, so the next run starts
		// from the current version.
		assertEquals("216", oT.IO.readAllText(ctx, "oT/migrate_settings_app_level.conf"));
	}
}

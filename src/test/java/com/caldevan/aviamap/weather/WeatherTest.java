/*
 * Starts the main screen under Robolectric with DWD ICON-EU as the weather provider, runs the
 * weather download service in the test and checks that the weather overlay, its controls and its
 * data show. start fills the preferences, storage state and consent file before building the
 * activity, then selects one map tile. until pumps the main looper and real time until a condition
 * holds, so that asynchronous download and decoding can finish. The test ends by destroying the
 * activity and checking that the weather info's listener was removed from the settings.
 */
package com.caldevan.aviamap.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import co.melvetro.api.StandIn;
import co.melvetro.ot.downloadmanager.DownloadService;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.manager.MapSettings;
import com.caldevan.aviamap.util.Data;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Weather of the chosen provider downloaded from the data server and shown as overlay. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	/**
	 * Key of the one tile passed to setSelectedTiles in start.
	 */
	private static final String TILE = "N55E5N50E10";

	@BeforeClass
	public static void natives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	static void until(String what, BooleanSupplier done) throws Exception {
		// Up to 3000 rounds, each advancing the looper clock by 100 ms (300 s in total) and
		// sleeping 10 ms of real time for background threads.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/**
	 * Kept so the test can pause, stop and destroy the same activity that start built.
	 */
	private static ActivityController<MainActivity> controller;

	/** A user who chose DWD ICON-EU, has the tile's maps and accepted the privacy terms. */
	static MainActivity start() throws Exception {
		StandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		oT.IO.createDirectory(app, "oT/DownloadManager/");   // oT.setupFolders makes it once per process, not per test
		// Only ICON-EU is switched on, which is why the selected provider is later expected to be
		// DWD_EU.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_WeatherProvider_DWD_ICON", false)
				.putBoolean("pref_WeatherProvider_DWD_ICON_EU", true).commit();
		ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
		oT.writeYN(app, "oT/privacy_consent_given.conf", true);   // accepted at an earlier start
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		MainActivity main = controller.get();
		HashMap<String, MapSettings.SelectedTileMode> tiles = new HashMap<>();
		tiles.put(TILE, MapSettings.SelectedTileMode.BaseZoomLevels);
		// Tiles are selected after setup, on the built activity's map settings.
		MapSettings.getInstance(main).setSelectedTiles(main, tiles);
		return main;
	}

	@Test
	public void weatherOverlayFromTheMenu() throws Exception {
		MainActivity main = start();
		WeatherSettings settings = WeatherSettings.getInstance(main);

		// first use: the weather trial starts with its message; no data yet: the overlay stays off and the download starts
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_weather));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> ((TextView) d.findViewById(android.R.id.message)).getText().toString()
				.equals(main.getString(R.string.licensing_Weather_TrialStarts).replace("{days_total}", "30"))));
		until("download started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		// The captured intent is run by a service built here, since Robolectric does not run
		// started services itself.
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		until("weather data", () -> Data.Weather.getAvailableDataProviders(main).contains(WeatherManager.DataProvider.DWD_EU));

		// The first menu selection may leave the overlay off when no data is present; a second
		// selection turns it on.
		if (!settings.isOverlayVisible()) main.onOptionsItemSelected(new RoboMenuItem(R.id.action_weather));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WeatherManager.DataProvider.DWD_EU, settings.getSelectedDataProvider());
		assertEquals(View.VISIBLE, main.ui.weatherControl.getVisibility());
		assertEquals(View.VISIBLE, main.ui.weatherInfo.getVisibility());
		// The downloaded data holds two forecast times, so index 1 below is the later one.
		assertEquals(2, Data.Weather.getDateCount(main, WeatherManager.DataProvider.DWD_EU));
		// precipitation at 52 N of the first forecast: 0.4 per degree north of 50 N
		main.ui.weatherControl.findViewById(R.id.pbLater).performClick();   // the later forecast
		assertEquals(Data.Weather.getDate(main, WeatherManager.DataProvider.DWD_EU, 1), settings.getSelectedTime());
		// The query uses date 0, not the selected time: 52 N is 2 degrees north of 50 N, and 2 ×
		// 0.4 = 0.8, with a 1e-4 tolerance.
		assertEquals(0.8, Data.Weather.getWeatherValue(main, WeatherManager.DataProvider.DWD_EU, Data.Weather.getDate(main, WeatherManager.DataProvider.DWD_EU, 0),
				WeatherManager.Parameter.Precipitation, WeatherManager.Surface.Surface, new Coordinates(52, 7), 0), 1e-4);

		// the screen is destroyed (as on rotation): its weather info no longer hears the settings
		controller.pause().stop().destroy();
		// The destroyed screen's info view must not stay registered on the settings object, which
		// lives on past the activity.
		assertFalse(settings.hasListener(main.ui.weatherInfo.weatherSettingsListener));
	}
}

/*
 * Checks that once the weather trial is over and there is no licence, choosing weather from the
 * menu shows the trial-ended message and starts no download. The trial start is moved back and
 * saved, the menu item is selected, and the looper and real time are advanced so any download
 * would have been started. Then both the started services and the weather switch are checked.
 */
package com.caldevan.aviamap.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import co.melvetro.api.licensing.PurchaseState;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.util.Data;
import java.io.File;
import java.time.Duration;
import java.util.Date;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The weather licence rule (a class of its own: the app's singletons outlive a test). */
@RunWith(RobolectricTestRunner.class)
public class WeatherLicenceTest {

	@BeforeClass
	public static void natives() {
		// The native library must be loaded before MainActivity starts.
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	/** Once the weather trial has ended, without a licence, the menu says so and nothing is downloaded. */
	@Test
	public void noWeatherAfterTheTrial() throws Exception {
		MainActivity main = WeatherTest.start();
		PurchaseState weather = Data.Licensing.getPurchaseState(main, Data.Licensing.pWeather.SKU);
		// 31 × 24 × 3600 × 1000 = 2,678,400,000 exceeds the int range, so the 31L keeps the
		// arithmetic in long.
		weather.dTrialBegin = new Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);   // 30-day trial begun 31 days ago
		Data.Licensing.savePurchaseState(main, weather);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_weather));
		assertEquals(main.getString(R.string.licensing_WeatherOrAutoRouter_trialHasEnded),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// 30 rounds advance the looper by 3 s and real time by 300 ms, which gives a download
		// every chance to start before the check.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		assertFalse(Data.Weather.useWeather(main));
	}
}

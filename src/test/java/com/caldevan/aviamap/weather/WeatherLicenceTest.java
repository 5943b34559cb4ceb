package com.caldevan.aviamap.weather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.util.Data;
import java.io.File;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** J13: the weather licence rule (a class of its own: the app's singletons outlive a test). */
@RunWith(RobolectricTestRunner.class)
public class WeatherLicenceTest {

	@BeforeClass
	public static void natives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	/** Without a weather licence or trial nothing is downloaded. */
	@Test
	public void noWeatherWithoutLicenceOrTrial() throws Exception {
		MainActivity main = WeatherTest.start();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_weather));
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		assertFalse(Data.Weather.useWeather(main));
	}
}

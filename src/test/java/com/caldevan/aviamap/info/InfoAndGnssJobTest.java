/*
 * Checks two screens opened from the main menu: the info screen's licence text and privacy-policy
 * link, and the GNSS status screen fed a simulated satellite status and fix through the shadow
 * LocationManager. Both tests launch MainActivity, pick a toolbar item and build the next activity
 * from the intent that the item started, so the menu wiring is exercised too. The GNSS test also
 * renders its bar charts into bitmaps to count the bars, which relies on the native graphics mode
 * set on the class.
 */
package com.caldevan.aviamap.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.widget.TextView;
import com.caldevan.aviamap.GnssStatusActivity;
import com.caldevan.aviamap.InfoActivity;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ViewGnssSatstatusBinding;
import com.caldevan.aviamap.route.RouteJobsTest;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.Entry;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** Info/about and GNSS status, both from the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoAndGnssJobTest {
	@BeforeClass
	public static void natives() {
		// Runs once per class before any activity exists; System.mapLibraryName adds the
		// platform's prefix and suffix, so one line finds the library on each OS, and code calling
		// into it would otherwise fail with UnsatisfiedLinkError.
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	private static MainActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Idling runs whatever startup posted to the main looper, so the toolbar menu is built
		// before fromMenu reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static Intent fromMenu(MainActivity main, int item) {
		Menu menu = main.ui.toolbar.getMenu();
		// onOptionsItemSelected would run even for a hidden item, so visibility is asserted
		// separately; the returned intent is null if the item started nothing.
		assertTrue(menu.findItem(item).isVisible());
		main.onOptionsItemSelected(new RoboMenuItem(item));
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void infoShowsLibrariesAndOpensThePrivacyPolicy() {
		MainActivity main = start();
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, fromMenu(main, R.id.action_info)).setup().get();
		// The licence text must hold every listed part, including the app's own data-sources
		// string; the assertion message names the part that is missing.
		String text = ((TextView) info.findViewById(co.melvetro.ot.R.id.licenses_text)).getText().toString();
		for (String part : new String[]{"Mapbox Android SDK", "jsoup", "Jackson", "AndroidSliderPreference", main.getString(R.string.license_data_sources), "support@"})
			assertTrue(part, text.contains(part));
		info.findViewById(co.melvetro.ot.R.id.info_privacy_poilcy).performClick();
		assertEquals("https://app.example/PrivacyPolicy.html", shadowOf(info).getNextStartedActivity().getDataString());
	}

	/** The most separate runs of bar colour along any pixel row of the drawn chart. */
	private static int bars(BarChart chart) {
		// The chart must already be laid out, because Bitmap.createBitmap throws on a zero width
		// or height.
		Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(drawn));
		// Only pixels exactly equal to the first data set's colour count, so bars of other
		// colours, axis text and antialiased edges are ignored.
		int bar = chart.getData().getDataSets().get(0).getColor(), most = 0;
		for (int y = 0; y < drawn.getHeight(); y++) {
			int runs = 0;
			for (int x = 0; x < drawn.getWidth(); x++)
				if (drawn.getPixel(x, y) == bar && (x == 0 || drawn.getPixel(x - 1, y) != bar)) runs++;
			most = Math.max(most, runs);
		}
		return most;
	}

	@Test
	public void gnssStatusShowsSatellitesAndTheFix() {
		Application app = RuntimeEnvironment.getApplication();
		// Permission, GPS feature and enabled provider are set before the activity starts, so they
		// are in place when it registers for location updates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = start();
		GnssStatusActivity gnss = Robolectric.buildActivity(GnssStatusActivity.class, fromMenu(main, R.id.action_gnss_status)).setup().pause().resume().get();   // paused and back at once
		// Polls up to 100 times at 10 ms, about a second, stopping as soon as a GPS listener
		// appears, since registration happens off the main thread; a timeout is not asserted here
		// and shows up as later failures.
		for (int i = 0; i < 100 && shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(); i++) SystemClock.sleep(10);
		SystemClock.sleep(100);   // the status callback follows in the same background task

		// Arguments per satellite are constellation, svid, C/N0, elevation, azimuth, then
		// ephemeris, almanac and used-in-fix flags; only GPS 5 and Galileo 3 are used in the fix,
		// so GPS shows 1 of 6 and the fix counts 2.
		shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 41, 45, 90, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 18, 20, 180, true, true, false, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 30, 20, 180, true, true, false, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 6, 35, 20, 180, true, true, false, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 25, 22, 20, 180, true, true, false, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 29, 26, 20, 180, true, true, false, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GALILEO, 3, 30, 60, 270, true, true, true, false, 0, false, 0).build());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.0333);
		fix.setLongitude(8.5706);
		fix.setAltitude(111);
		fix.setAccuracy(4);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// Idling delivers the simulated status and location, which reach the screen through the
		// main looper, before the views are read.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGnssSatstatusBinding gps = ViewGnssSatstatusBinding.bind(gnss.findViewById(R.id.gnss_gps_container));
		assertEquals(main.getString(R.string.gnss_satcount) + ": 1/6", gps.gnssGroupSatcount.getText().toString());
		BarChart chart = gps.gnssChart;
		// The first entry is GPS svid 5, the first satellite added, whose C/N0 of 41 becomes the
		// bar height; the tolerance is zero.
		assertEquals(41, ((Entry) chart.getData().getDataSets().get(0).getEntries().get(0)).getY(), 0);
		assertEquals(main.getString(R.string.gnss_status_ok), ((TextView) gnss.findViewById(R.id.gnss_generalstatus)).getText().toString());
		// No GLONASS satellite is in the status, so its group line must end with the
		// loss-of-signal text.
		assertTrue(((TextView) gnss.findViewById(R.id.gnss_group_status_glonass)).getText().toString().endsWith(main.getString(R.string.gnss_status_los)));
		assertTrue(((TextView) gnss.findViewById(R.id.gnss_lastfix_satcount)).getText().toString().endsWith(": 2"));
		assertTrue(((TextView) gnss.findViewById(R.id.gnss_lastfix_lat)).getText().toString().startsWith(main.getString(R.string.gnss_lastfix_latitude)));

		// GPS's six satellites (5 and 6 side by side) have six bars apart; Galileo's one has its bar
		assertEquals(6, bars(chart));
		// Galileo has its own container and chart, bound the same way as the GPS one.
		assertEquals(1, bars(ViewGnssSatstatusBinding.bind(gnss.findViewById(R.id.gnss_galileo_container)).gnssChart));

		// the screen scrolls: drags bring the accuracy line into view
		TextView accuracy = gnss.findViewById(R.id.gnss_lastfix_std_position);
		// The accuracy line starts below the visible area; RouteJobsTest.dragTo is relied on to
		// drag the screen until it shows.
		assertFalse(accuracy.getGlobalVisibleRect(new Rect()));
		RouteJobsTest.dragTo(gnss, accuracy);
	}

}

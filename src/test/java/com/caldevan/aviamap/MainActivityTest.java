/*
 * Starts MainActivity as the launcher would, against the in-process server, and checks the first
 * screen: the base map and its overlays, the privacy consent, and the licence trial both on its
 * first day and expired. For the expired trial it follows the path from the expiry dialog to
 * LicensingActivity. Two more tests feed a GPS fix to check compass track-up and that the tracked
 * aircraft stays on screen. The licensing engine keeps its states for the process, so each trial
 * test first writes the trial begin it needs into the stored purchase state. Background work posts
 * its results to the main looper, which the helpers idle until a condition holds.
 */
package com.caldevan.aviamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;
import co.melvetro.api.StandIn;
import co.melvetro.api.licensing.Product;
import co.melvetro.api.licensing.PurchaseState;
import com.caldevan.aviamap.licensing.LicensingActivity;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.waypoints.WaypointJobsTest;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The launcher start: the map with its overlays, the privacy consent and the licence trial check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Context context;

	@BeforeClass
	public static void loadNatives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	@Before
	public void setUp() throws Exception {
		// Starts or reuses the server and creates this test's app folders.
		context = StandIn.start();
	}

	@Test
	public void freshInstallShowsTheMapAndStartsTheTrial() {
		trialBegunDaysAgo(null);   // as installed: the engine keeps its states for the process
		MainActivity main = launchAndConsent();
		// No purchase exists, so being permitted can come only from the trial. The looper runs
		// until the trial start has been handled.
		waitFor(() -> Data.Licensing.isPermitted(main, Data.Licensing.pLicense));
		waitFor(() -> main.mapView.getMaxZoomLevel() == 3);   // the bundled world map, zoom 0-3, is the base map

		// On its first day the 30-day trial has all 30 days left, and it does not count as
		// permanent permission.
		assertEquals(30, Data.Licensing.getTrialDaysLeft(main, Data.Licensing.pLicense));
		assertFalse(Data.Licensing.isPermanentlyPermitted(main, Data.Licensing.pLicense));
		assertFalse("no licence dialog on the trial's first day", ShadowDialog.getLatestDialog().isShowing());
		assertTrue(main.mapView.getOverlays().containsAll(Arrays.asList(main.aggregateTilesOverlay, main.aggregateAIPOverlay,
				main.aggregateFastTilesOverlay, main.locationOverlay)));
		assertEquals(null, Data.routeOverlay);   // no route yet
	}

	@Test
	public void expiredTrialOffersBuyingWhichShowsTheProductsUnpaid() {
		// A start 31 days back is past the 30-day trial, so the launch has to raise the expiry
		// dialog.
		trialBegunDaysAgo(31);
		MainActivity main = launchAndConsent();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

		AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.licensing_alert_trialexpired_Close), expired.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Buy
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		while (intent.getComponent() == null)   // the location permission request
			intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LicensingActivity.class.getName(), intent.getComponent().getClassName());

		LicensingActivity licensing = Robolectric.buildActivity(LicensingActivity.class, intent).setup().get();
		Set<String> shown = new LinkedHashSet<>();   // pages stay attached once shown
		ViewPager2 pager = licensing.findViewById(co.melvetro.api.R.id.pager);
		// Each page is selected without animation, and the looper is idled so the page's rows are
		// laid out before they are collected.
		for (int page = 0; page < pager.getAdapter().getItemCount(); page++) {
			pager.setCurrentItem(page, false);
			idle();
			collectProducts(licensing.getWindow().getDecorView(), shown);
		}
		List<String> expected = new ArrayList<>();
		// The expected order is Professional, licence, sync, weather, each with its default price,
		// which is what an unpaid product shows.
		for (Product product : Arrays.asList(Data.Licensing.pProfessional, Data.Licensing.pLicense, Data.Licensing.pSync, Data.Licensing.pWeather))
			expected.add(context.getString(product.iProductName) + ": " + context.getString(product.defaultPriceStringID));
		assertEquals(expected, new ArrayList<>(shown));
	}

	/** Following the position north-up, the compass shows; a tap on it turns the map track-up and the needle with it, without waiting for the next fix; another brings north-up back. */
	@Test
	public void compassTapTurnsMapAndNeedleTrackUp() throws Exception {
		// Fine location is granted up front, so the my-location action can start following without
		// a permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = launchAndConsent();
		shadowOf(main).clickMenuItem(R.id.action_my_location);
		// The fix has a track of 45°. North-up following keeps the map at 0 until the compass is
		// tapped.
		WaypointJobsTest.gpsFix(main, 50.03, 8.57, 45);
		idle();
		assertTrue(main.ui.compass.getRoot().isShown());
		main.ui.compass.getRoot().performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Track-up turns the map against the track, so a track of 45° gives an orientation of −45,
		// and the needle turns by the same angle.
		assertEquals(-45, main.mapView.getMapOrientation(), 0.01);
		assertEquals(-45, main.ui.compass.needle.getRotation(), 0.01);
		main.ui.compass.getRoot().performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, main.mapView.getMapOrientation(), 0.01);
	}

	/** Tracked north-up at speed, the position sits off the middle against the track, and on a tall phone still wholly on screen. */
	@Test
	@Config(qualifiers = "w411dp-h891dp")
	public void trackedPositionStaysOnATallScreen() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = launchAndConsent();
		shadowOf(main).clickMenuItem(R.id.action_my_location);
		// This is half the aircraft icon's width. The projected position must be at least this far
		// inside every edge for the whole icon to show.
		int half = main.getResources().getDrawable(R.drawable.ac_aircraft_map, null).getIntrinsicWidth() / 2;
		for (float track : new float[]{90, 270, 300}) {
			Thread.sleep(1000);   // the locator takes one fix a second (by the fixes' times)
			WaypointJobsTest.gpsFix(main, 50.03, 8.57, track);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// Projects the fixed position to view pixels once the map has settled for this track.
			PointF at = main.mapView.getProjection().toPixels(new LatLng(50.03, 8.57), null);
			assertTrue(track + ": " + at, at.x >= half && at.x <= main.mapView.getWidth() - half && at.y >= half && at.y <= main.mapView.getHeight() - half);
		}
	}

	/** Sets the licence trial begin in the engine's stored state, or clears it. */
	private void trialBegunDaysAgo(Integer days) {
		PurchaseState state = Data.Licensing.getPurchaseState(context, Data.Licensing.pLicense.SKU);
		// days is unboxed and multiplied by the long DAY_IN_MILLIS, so 31 days is 31 × 86,400,000
		// ms back with no int overflow. A null days removes the trial begin.
		state.dTrialBegin = days == null ? null : new Date(System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS);
		Data.Licensing.savePurchaseState(context, state);
	}

	private MainActivity launchAndConsent() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Idling lets the privacy consent dialog appear before its button is pressed.
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // privacy consent
		idle();
		return main;
	}

	/** "name: price" of each product row shown with its purchase button: a price is shown for what is not paid. */
	private static void collectProducts(View view, Set<String> shown) {
		TextView name = view.findViewById(co.melvetro.api.R.id.txtName);
		// A product row is a view whose direct child is txtName. Rows that are not shown are
		// skipped, and only rows with a visible purchase button are collected, so paid products
		// drop out.
		if (name != null && name.getParent() == view && view.isShown()) {
			if (view.findViewById(co.melvetro.api.R.id.button).getVisibility() == View.VISIBLE)
				shown.add(name.getText() + ": " + ((TextView) view.findViewById(co.melvetro.api.R.id.txtPrice)).getText());
		} else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectProducts(((ViewGroup) view).getChildAt(i), shown);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work posts its results there). */
	private static void waitFor(BooleanSupplier condition) {
		// Runs at most 1000 rounds of a 10 ms sleep and a looper idle, about 10 s in all, before
		// the final check reports a timeout.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}

/*
 * Drives the main map through real user flows on a map with the sample AIP loaded: tapping
 * features, searching, GPS fixes and creating user waypoints. tapMap sends a synthetic tap and
 * captures the screen the map started. open builds that screen, and press clicks one of its
 * buttons and hands its result back to the map, as Android would on return. GPS fixes go through
 * the shadowed LocationManager once the app has registered a listener, and the head-up values are
 * read back as text. Layout checks collect the visible TextViews, which includes buttons, and
 * compare their window rectangles pairwise.
 */
package com.caldevan.aviamap.waypoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.caldevan.aviamap.db.UserWaypointDao;
import com.caldevan.aviamap.util.DataTools;
import org.robolectric.shadows.ShadowDialog;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.AeroOverlaysTest;
import com.caldevan.aviamap.SearchWaypointActivity;
import co.melvetro.views.ClearableEditText;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.waypoints.dialog.WaypointDialogActivity;
import com.mapbox.mapboxsdk.geometry.LatLng;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** J4 waypoint dialog, J5 search, J16 user waypoints, J3 own position and head-up, from the launcher with the sample AIP installed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaypointJobsTest {

	@BeforeClass
	public static void natives() {
		// The app's native library from target/native must be loaded before MainActivity starts.
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	/** Taps the map at the place (zoom 11 around it) and returns the screen the map opened. */
	private static Intent tapMap(MainActivity a, double lat, double lng) {
		// Draining first lets startup work finish before the map is zoomed and centred.
		shadowOf(Looper.getMainLooper()).idle();
		a.mapView.setZoom(11);
		a.mapView.setCenter(new LatLng(lat, lng));
		// toPixels gives the screen position of the place, which is where the touch events must
		// land.
		PointF p = a.mapView.getProjection().toPixels(new LatLng(lat, lng), null);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point form a tap.
		a.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		a.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		// Advancing the main looper clock by a second lets delayed tap handling run before the
		// started activity is read. The result is null if the tap opened nothing.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Opens the screen of the intent, lets the user press the button, hands its result back to the map and returns the screen. */
	private static <T extends Activity> T open(MainActivity a, Intent intent, Class<T> screen) {
		// Only builds the screen through setup and drains the looper. Clicking and returning the
		// result are left to press.
		T d = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	private static void press(MainActivity a, Intent intent, Activity d, int buttonId) {
		assertTrue(d.findViewById(buttonId).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(d.isFinishing());
		// Forwards the screen's result code and data to the map, as Android does when a screen
		// started for a result finishes.
		shadowOf(a).receiveResult(intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String headUp(MainActivity a, int containerId) {
		// Every head-up container holds a view with the same head_up_value id, so the lookup is
		// scoped to the container.
		return ((TextView) a.findViewById(containerId).findViewById(R.id.head_up_value)).getText().toString();
	}

	/** A tap on an airport opens its details (runways, frequencies, airspace overhead, pattern), each text apart; "set as origin" puts it in the route. */
	@Test
	public void tapOnAirportShowsDetailsAndSetsOrigin() throws Exception {
		MainActivity a = AeroOverlaysTest.startWithAip();
		Intent intent = tapMap(a, 50.0333, 8.5706);
		// The dialog's id extra has the form of a type word and an ident, here airport and EDDF.
		assertEquals("airport EDDF", intent.getStringExtra(WaypointDialogActivity.EXTRA_ID));
		WaypointDialogActivity d = open(a, intent, WaypointDialogActivity.class);
		assertEquals("EDDF", d.myPagerAdapter.getPageTitle(0));
		// texts joins the visible texts with "|", so each expected string must appear within a
		// single view's text.
		String shown = texts(d.findViewById(R.id.pager));
		for (String s : new String[] {"FRANKFURT/MAIN", "07C/25C", "18/36", "TWR 119.9 MHz", "FRANKFURT CTR", "1500 MSL"})
			assertTrue(s + " in " + shown, shown.contains(s));
		assertApart(d.findViewById(R.id.pager));
		// pb_mainText is the "set as origin" action, so afterwards the route has exactly one leg,
		// EDDF.
		press(a, intent, d, R.id.pb_mainText);
		assertEquals(1, ActiveRoute.get(a).getLegCount());
		assertEquals("EDDF", ActiveRoute.get(a).getLeg(0).getName(a, true));
	}

	/** A GPS fix fills the head-up (speed, altitude, track); direct-to a navaid from its dialog adds bearing, distance and time to it. */
	@Test
	public void ownPositionAndDirectToHeadUp() throws Exception {
		// The permission is granted before startup so the app registers for location updates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity a = AeroOverlaysTest.startWithAip();
		gpsFix(a, 50.2, 8.6372, 180);
		// gpsFix sends 51.44 m/s (100 kt) at 1000 m, and 1000 / 0.3048 = 3280.8 rounds to 3281 ft.
		assertEquals("100", headUp(a, R.id.headup_speed_container));      // kt
		assertEquals("3281", headUp(a, R.id.headup_altitude_container));  // ft
		assertEquals("180°", headUp(a, R.id.headup_track_container));

		// FFM lies due south of the fix at the same longitude, so the bearing to it reads 180°.
		Intent intent = tapMap(a, 50.0536, 8.6372);
		assertEquals("navaid FFM", intent.getStringExtra(WaypointDialogActivity.EXTRA_ID));
		press(a, intent, open(a, intent, WaypointDialogActivity.class), R.id.pb_directTo);
		assertEquals("FFM", headUp(a, R.id.headup_nextWP_container));
		assertEquals("180°", headUp(a, R.id.headup_bearingWP_container));
		assertEquals("9", headUp(a, R.id.headup_distWP_container));   // 16.3 km = 8.8 NM
		// 8.8 NM at 100 kt takes 5.3 minutes, shown as 5.
		assertEquals("5", headUp(a, R.id.headup_timeWP_container));   // min at 100 kt
	}

	/** Fixes without speed and bearing get them from the position history: a south-east track reads about 135°, not its mirror. */
	@Test
	public void trackFromPositionHistory() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity a = AeroOverlaysTest.startWithAip();
		LocationManager lm = a.getSystemService(LocationManager.class);
		// Waits up to 3 s of real time for the app to register a location listener; fixes sent
		// before that would be lost.
		for (int i = 0; i < 300 && shadowOf(lm).getLocationUpdateListeners().isEmpty(); i++) Thread.sleep(10);
		ICoordinates p = new Coordinates(50.2, 8.5);
		long t = System.currentTimeMillis();
		// Each fix moves 500 m on bearing 135. Both the wall time and the elapsed-realtime stamps
		// advance by 10 s, so the app can derive speed and track from consecutive fixes.
		for (int i = 0; i < 3; i++, p = oT.Geo.getDestination(p, 135, 500)) {   // 500 m each 10 s
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(p.lat());
			fix.setLongitude(p.lng());
			fix.setAccuracy(3);
			fix.setTime(t + i * 10_000L);
			fix.setElapsedRealtimeNanos(i * 10_000_000_000L);
			shadowOf(lm).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The track may be off by up to 2° from 135.
		assertEquals(135, Integer.parseInt(headUp(a, R.id.headup_track_container).replace("°", "")), 2);
	}

	/** Types into the search screen, waits for the typing pause and the search, and returns the result rows' texts. */
	private static String search(SearchWaypointActivity screen, String typed) throws InterruptedException {
		ViewGroup results = screen.findViewById(R.id.searchWaypoint_Results);
		// Emptying the results first makes emptiness a sign that the new search has not answered
		// yet.
		results.removeAllViews();
		((ClearableEditText) screen.findViewById(R.id.searchWaypoint_Keyword)).setText(typed);
		// 300 ms of looper time covers the pause the screen waits for after typing.
		shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
		// Then polls up to 3 s of real time while draining the looper, so results that arrive
		// later get posted. If none come, an empty string is returned.
		for (int i = 0; i < 300 && texts(results).isEmpty(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
		return texts(results);
	}

	/** The search screen from the menu finds by keyword and shows the results apart; picking a result highlights it on the map. */
	@Test
	public void searchFromMenuHighlightsResult() throws Exception {
		MainActivity a = AeroOverlaysTest.startWithAip();
		shadowOf(a).clickMenuItem(R.id.action_search_waypoint);
		Intent intent = shadowOf(a).getNextStartedActivity();
		SearchWaypointActivity screen = open(a, intent, SearchWaypointActivity.class);
		String found = search(screen, "frank");
		assertTrue(found, found.contains("EDDF") && found.contains("FFM"));
		assertApart(screen.getWindow().getDecorView());
		ViewGroup rows = screen.findViewById(R.id.searchWaypoint_Results);
		// The first row is expected to be EDDF, as the assertion on the result below confirms.
		assertTrue(rows.getChildAt(0).performClick());
		shadowOf(a).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("EDDF", shadowOf(screen).getResultIntent().getStringExtra(SearchWaypointActivity.RESULT_ID));
		shadowOf(Looper.getMainLooper()).idle();
		// A visible button to disable highlights shows that the picked result is highlighted on
		// the map.
		assertEquals(View.VISIBLE, a.ui.pbDisableHighlights.getVisibility());
	}

	/** Keywords match names and idents in any case; the position typed as the keyword hint's example gives it is offered as a waypoint. */
	@Test
	public void searchMatchesAnyCaseAndPositions() throws Exception {
		MainActivity a = AeroOverlaysTest.startWithAip();
		shadowOf(a).clickMenuItem(R.id.action_search_waypoint);
		SearchWaypointActivity screen = open(a, shadowOf(a).getNextStartedActivity(), SearchWaypointActivity.class);
		assertTrue(search(screen, "egelsbach").contains("EDFE"));
		// A lower-case keyword with a suffix still finds the upper-case entry EDFE N.
		assertTrue(search(screen, "edfe n").contains("EDFE N"));
		// Extracts the text after "example " up to the final full stop of the hint and searches
		// for exactly that.
		String example = screen.getString(R.string.searchWaypoint_Hint_Keyword_Coords).replaceAll(".*example (.*)\\.$", "$1");
		assertTrue(example, search(screen, example).contains("50° 1.8' N 8° 34.2' E"));
	}

	/** A tap on an empty spot, edit, name it with a popup: stored, shown on the map, pops up when flown by, deleted from its dialog. */
	@Test
	public void userWaypointCreateShowPopupDelete() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity a = AeroOverlaysTest.startWithAip();
		// With the popup preference set to all, reloadSettings makes the location listener pick up
		// the change before any fix arrives.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("pref_UserWaypointsPopup", "all").commit();
		a.userWaypointsLocationInterface.reloadSettings();
		Intent intent = tapMap(a, 50.10, 8.75);
		// An empty spot opens the dialog for bare coordinates rather than for a stored feature.
		assertEquals(WaypointDialogActivity.IDTYPE_COORDS, intent.getStringExtra(WaypointDialogActivity.EXTRA_ID));
		WaypointDialogActivity d = open(a, intent, WaypointDialogActivity.class);
		assertTrue(d.findViewById(R.id.btn_editWaypoint).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		// The edit dialog is the latest dialog shown after the edit button is clicked.
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.et_name)).setText("TOWER");
		((EditText) edit.findViewById(R.id.et_Remarks)).setText("call tower");
		((CheckBox) edit.findViewById(R.id.cb_showPopUP)).setChecked(true);
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		UserWaypointDao dao = DataTools.getDB(a).userWaypointDao();
		// The keyword lookup matches the beginning of the name, so "TOW" finds TOWER; a limit of
		// 10 rows is passed.
		assertEquals(1, dao.getByKeyword("TOW", 10).size());
		assertEquals("TOWER", d.myPagerAdapter.getPageTitle(0));
		// The dialog is closed without a button, and its result is still handed back to the map.
		d.finish();
		shadowOf(a).receiveResult(intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());

		long uid = dao.getByKeyword("TOW", 10).get(0).uid;
		intent = tapMap(a, 50.10, 8.75);   // now the map has it there
		assertEquals("userWaypoint " + uid, intent.getStringExtra(WaypointDialogActivity.EXTRA_ID));

		// At 50.1° N, 0.005° of longitude is about 0.005 × 111.3 km × cos 50.1° ≈ 357 m.
		gpsFix(a, 50.10, 8.745, 90);   // 360 m short of it, flying east
		Dialog popup = ShadowDialog.getLatestDialog();
		// The popup must be a new dialog, distinct from the edit dialog, and still showing.
		assertTrue(popup != edit && popup.isShowing());
		assertTrue(texts(popup.getWindow().getDecorView()), texts(popup.getWindow().getDecorView()).contains("call tower"));
		popup.dismiss();

		// The dialog reopens with the intent from the second tap, which carries the stored
		// waypoint's id.
		d = open(a, intent, WaypointDialogActivity.class);
		ActiveRoute.get(a).addLeg(a, dao.getByKeyword("TOW", 10).get(0).data);   // the active route flies it
		assertTrue(d.findViewById(R.id.pb_img2nd).performClick());   // delete
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the delete removes the waypoint from the database and closes the dialog.
		assertEquals(0, dao.getAll().size());
		assertTrue(d.isFinishing());
		Route route = ActiveRoute.get(a);
		// A uid of -1 on the route's last leg shows the leg was detached from the deleted
		// waypoint.
		assertEquals(-1, route.getLeg(route.getLegCount() - 1).getUserWaypoint().uid);   // no longer tied to the deleted one
	}

	/** Feeds a GPS fix at 100 kt through the location manager, as the receiver would (also MainActivityTest's). */
	public static void gpsFix(MainActivity a, double lat, double lng, float bearing) throws InterruptedException {
		LocationManager lm = a.getSystemService(LocationManager.class);
		// Waits up to 3 s of real time for the app's location listener, since a fix sent before it
		// registers is dropped.
		for (int i = 0; i < 300 && shadowOf(lm).getLocationUpdateListeners().isEmpty(); i++) Thread.sleep(10);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAltitude(1000);
		// 51.44 m/s × 3600 / 1852 ≈ 100 kt.
		fix.setSpeed(51.44f);
		fix.setBearing(bearing);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// Both timestamps are current, the elapsed time on the same clock the app reads, so the
		// fix counts as fresh.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** No two shown texts or buttons under the view lie on one another. */
	private static void assertApart(View v) {
		List<TextView> shown = new ArrayList<>();
		shownTexts(v, shown);
		for (int i = 0; i < shown.size(); i++)
			for (int j = i + 1; j < shown.size(); j++)
				assertFalse(shown.get(i).getText() + " over " + shown.get(j).getText(), Rect.intersects(place(shown.get(i)), place(shown.get(j))));
	}

	private static void shownTexts(View v, List<TextView> out) {
		// Only laid-out, non-empty TextViews that are actually shown are collected. Buttons and
		// EditTexts qualify because they extend TextView.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0 && v.getWidth() > 0 && v.getHeight() > 0) out.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shownTexts(((ViewGroup) v).getChildAt(i), out);
	}

	private static Rect place(View v) {
		int[] xy = new int[2];
		// Window coordinates let views under different parents be compared.
		v.getLocationInWindow(xy);
		return new Rect(xy[0], xy[1], xy[0] + v.getWidth(), xy[1] + v.getHeight());
	}

	/** The shown texts under the view, one string. */
	private static String texts(View v) {
		// Only the view's own visibility is checked, so an invisible or gone subtree contributes
		// nothing.
		if (v.getVisibility() != View.VISIBLE) return "";
		// The "|" after each text keeps neighbouring texts from running together into false
		// matches.
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}

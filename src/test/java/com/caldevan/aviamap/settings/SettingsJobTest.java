/*
 * Walks the settings screens as a user reaches them: from the map's menu into the root settings,
 * through the units sub-screen and back to the map's speed read-out, across every entry that opens
 * a screen, and into the unlocked developer screen to clear the cache. Each screen is a separate
 * activity, started by hand from the intent the previous one recorded. click taps rows in the
 * fragment held in android.R.id.content, and the sync tests use it too.
 */
package com.caldevan.aviamap.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import co.melvetro.ot.oT;
import co.melvetro.ot.settings.DeveloperSettingsPreference;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
	@BeforeClass
	public static void natives() {
		// Both native libraries are loaded by absolute path before any test runs; System.load
		// throws on a missing file, which fails the whole class.
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
		System.load(new File("target/native", System.mapLibraryName("cryptography-jni")).getAbsolutePath());
	}

	/**
	 * setup() takes the activity through to resume; idling the main looper then runs whatever it
	 * posted during startup before the caller inspects it.
	 */
	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Collects, depth first, every preference that carries an intent. A group that has an intent
	 * is collected but not searched; only groups without one are descended into.
	 */
	private static void screens(PreferenceGroup g, List<Preference> out) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			if (p.getIntent() != null) out.add(p);
			else if (p instanceof PreferenceGroup) screens((PreferenceGroup) p, out);
		}
	}

	@Test
	public void settingsFromMenu() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		oT.writeYN(main, "oT/developer_settings.conf", true);
		// Robolectric only records started activities, so the settings intent is taken from the
		// shadow and launched by hand.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		Intent next = shadowOf(main).getNextStartedActivity();
		SettingsActivity root = open(SettingsActivity.class, next);
		PreferenceFragment f = (PreferenceFragment) root.getFragmentManager().findFragmentById(android.R.id.content);
		// units -> km/h: back on the map the speed head-up reads km/h
		SettingsActivity units = open(SettingsActivity.class, f.findPreference("prefScreen_Units").getIntent());
		click((PreferenceFragment) units.getFragmentManager().findFragmentById(android.R.id.content), "pref_Speed_Aircraft");
		android.app.AlertDialog speeds = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(speeds.getListView()).performItemClick(1);   // km/h
		speeds.dismiss();   // what the tap posts to the dialog's window
		shadowOf(Looper.getMainLooper()).idle();
		// Delivers RESULT_OK for the settings intent to MainActivity as if settings had closed,
		// before the location fix arrives.
		shadowOf(main).receiveResult(next, Activity.RESULT_OK, null);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// 50 m/s is 50 × 3.6 = 180 km/h, the text asserted below; both the wall-clock time and the
		// elapsed-realtime stamp are set to now.
		fix.setSpeed(50);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		View speed = main.findViewById(R.id.headup_speed_container);
		assertEquals("180 km/h", ((TextView) speed.findViewById(R.id.head_up_value)).getText() + " " + ((TextView) speed.findViewById(R.id.head_up_unit)).getText());
		List<Preference> entries = new ArrayList<>();
		screens(f.getPreferenceScreen(), entries);
		assertTrue(entries.size() >= 8);
		for (Preference p : entries) {
			// Entries aimed at SettingsActivity by class name open as that class. All others open
			// as SettingsFlightpathAndRoute, whose title is not checked.
			Class<? extends Activity> cls = SettingsActivity.class.getName().equals(p.getIntent().getComponent().getClassName()) ? SettingsActivity.class : SettingsFlightpathAndRoute.class;
			Activity a = open(cls, p.getIntent());
			if (a instanceof SettingsActivity) assertEquals(p.getTitle(), a.getTitle());
		}
		// developer settings (unlocked) -> clear cache: a stray cached tile is gone after OK
		File tiles = new File(main.getFilesDir(), "cache/tiles/melvetro/stray.0");
		// A ten-byte file is placed in the tile cache before the clear-cache dialog opens, so the
		// dialog has something to count and to delete.
		tiles.getParentFile().mkdirs();
		oT.IO.writeAllText(tiles.getAbsolutePath(), "0123456789");
		click(f, "pref_developerSettings");
		// The developer entry was tapped in the root settings activity, so its intent is read from
		// root, not from main.
		Intent dev = shadowOf(root).getNextStartedActivity();
		DeveloperSettingsPreference.DeveloperSettingsActivity devA = open(DeveloperSettingsPreference.DeveloperSettingsActivity.class, dev);
		click((PreferenceFragment) devA.getFragmentManager().findFragmentById(android.R.id.content), "pref_dev_clearCache");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		CheckBox cloud = d.findViewById(R.id.cb_clearCloudTiles);
		assertFalse(cloud.getText().toString(), cloud.getText().toString().contains("(0 B)"));
		for (int i = 0; i < 30; i++) { SystemClock.sleep(10); shadowOf(Looper.getMainLooper()).idle(); } // the disk cache opens in the background
		cloud.setChecked(true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deletion happens off the main thread after OK, so the file is polled for up to 500 × 10
		// ms before the assertion.
		for (int i = 0; i < 500 && tiles.exists(); i++) SystemClock.sleep(10);
		assertFalse(tiles.exists());
	}

	/**
	 * Taps a row through the fragment's ListView, as a finger would. The row position is found by
	 * comparing the root adapter's items by identity with findPreference(key). A key not listed on
	 * this screen fails with "no " and the key, and the fragment's view must already exist.
	 */
	public static void click(PreferenceFragment f, String key) {
		ListView list = f.getView().findViewById(android.R.id.list);
		ListAdapter a = f.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == f.findPreference(key)) { shadowOf(list).performItemClick(i); return; }
		fail("no " + key);
	}
}

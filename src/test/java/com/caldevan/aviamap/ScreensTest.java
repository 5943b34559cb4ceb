package com.caldevan.aviamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import co.melvetro.api.StandIn;
import co.melvetro.api.sync.EasySyncPreference;
import co.melvetro.ot.downloadmanager.DownloadStatusActivity;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import com.caldevan.aviamap.acmodel.AircraftTools;
import com.caldevan.aviamap.map.manager.UpdateDialogActivity;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.settings.SettingsActivity;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.waypoints.dialog.WaypointDialogActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Every screen of the manifest starts and reaches RESUMED, given what its callers give it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** Screens that close on purpose at once: no pending update, no download running. */
	private static final Set<Class<?>> FINISH_WITHOUT_WORK = Set.of(UpdateDialogActivity.class, DownloadStatusActivity.class);

	@BeforeClass
	public static void loadNatives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	@Test
	public void everyManifestActivityStarts() throws Exception {
		Application app = (Application) StandIn.start();
		// the state of a signed-in user with a planned route, as MainActivity's start and the map leave it
		ReflectionHelpers.setStaticField(oT.class, "foldersSetup", false); // a new process; other tests' data dirs were others
		oT.setupFolders(app);
		AircraftTools.addMissingAircraftModel(app, null);
		Data.AccountHandler.setUserAccount(app, StandIn.USER);
		Route route = ActiveRoute.get(app);
		route.addLeg(app, new Coordinates(50.0, 10.0));
		// due north: Robolectric's legacy graphics size bitmaps rotated by other angles wrongly (course icons)
		route.addLeg(app, new Coordinates(50.5, 10.0));

		NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
		List<String> failed = new ArrayList<>();
		int started = 0;
		for (int i = 0; i < activities.getLength(); i++) {
			String name = ((Element) activities.item(i)).getAttribute("android:name");
			Class<? extends Activity> cls;
			try {
				cls = Class.forName(name).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				continue; // an old copy left out of the build
			}
			try {
				Activity a = Robolectric.buildActivity(cls, intentFor(app, cls)).setup().get();
				if (FINISH_WITHOUT_WORK.contains(cls)) assertTrue(name + " finishes", a.isFinishing());
				else {
					assertTrue(name + " finished", !a.isFinishing());
					assertEquals(name, Lifecycle.State.RESUMED, ((LifecycleOwner) a).getLifecycle().getCurrentState());
				}
				started++;
			} catch (Throwable e) {
				Throwable t = e;
				while (t.getCause() != null) t = t.getCause();
				failed.add(name + ": " + t + " at " + t.getStackTrace()[0]);
			}
		}
		assertTrue(String.join("\n", failed), failed.isEmpty());
		assertTrue("screens started: " + started, started >= 17);
	}

	/** The intent each screen's callers start it with. */
	private static Intent intentFor(Application app, Class<?> cls) {
		if (cls == EasySyncPreference.SyncSettingsActivity.class) {
			// the settings' sync entry hands over its EasySync when clicked
			Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
			ReflectionHelpers.callInstanceMethod(f.findPreference("pref_Sync"), "onClick");
			return shadowOf(settings).getNextStartedActivity();
		}
		Intent intent = new Intent(app, cls);
		if (cls == WaypointDialogActivity.class) // MapListener.onTapMap on an empty spot
			intent.putExtra("id", WaypointDialogActivity.IDTYPE_COORDS).putExtra("lat", 50.2).putExtra("lng", 10.2)
					.putExtra("radius", 2000.0).putExtra("gnd_resolution", 20.0);
		return intent;
	}
}

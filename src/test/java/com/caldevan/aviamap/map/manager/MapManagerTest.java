/*
 * A Robolectric test walks a map download from the launcher screen through to the installed files.
 * It opens the main activity and waits for its background storage choice, then opens the map
 * manager from the menu. There it selects a tile by map taps, confirms the download and returns
 * the result to the main activity. It then runs the started download service in-process until the
 * map, terrain and AIP files exist. The main looper is drained through `idle` and polled through
 * `until`, because background work posts its results there. A second test checks how a grid names
 * a tile with fractional edges.
 */
package com.caldevan.aviamap.map.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CompoundButton;
import androidx.appcompat.app.AlertDialog;
import co.melvetro.api.StandIn;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.ot.downloadmanager.DownloadService;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.GridDefinition;
import co.melvetro.ot.oT;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import java.io.File;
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

/** Choosing a tile in the map manager downloads its maps, AIP and terrain from the data server. */
@RunWith(RobolectricTestRunner.class)
public class MapManagerTest {

	@BeforeClass
	public static void natives() {
		// Loads the JNI library once for the class; `System.mapLibraryName` turns "isa-jni" into
		// the platform's file name, for example libisa-jni.so on Linux.
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work posts its results there). */
	private static void until(String what, BooleanSupplier done) throws Exception {
		// At most 1500 rounds of idle plus a 10 ms sleep, roughly fifteen seconds or more. The
		// sleep gives background threads time to post before the next idle.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		// Checks the condition once more, so a timeout fails with the given message.
		assertTrue(what, done.getAsBoolean());
	}

	private static void clickDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs whatever the button's click handler posted to the main looper.
		idle();
	}

	@Test
	public void downloadsTheChosenTile() throws Exception {
		StandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		oT.IO.createDirectory(app, "oT/DownloadManager/");   // oT.setupFolders makes it once per process, not per test
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		MainActivity main = mainCtl.get();
		idle();
		// the start's background map check chooses the default storage, which the map manager reads
		until("storage", () -> new File(main.getFilesDir(), "settings/externalStoragePath.conf").isFile());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_manage_maps));
		// This intent opens the map manager. It is reused later to hand the map manager's result
		// back to the main activity.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Takes the main activity to the state it would be in with the map manager on top.
		mainCtl.pause().stop();
		ActivityController<MapManagerActivity> mapsCtl = Robolectric.buildActivity(MapManagerActivity.class, intent).setup();
		MapManagerActivity maps = mapsCtl.get();
		clickDialog(DialogInterface.BUTTON_POSITIVE);   // the introduction
		// Tile taps need the loaded index; before it loads, the tile lookup returns null.
		until("indices", () -> MapIndex.getInstance(maps).getMapTile("N55E5N50E10") != null);

		MapView mapView = maps.findViewById(R.id.mapview);
		int[] map = new int[2], bar = new int[2];
		mapView.getLocationInWindow(map);
		maps.findViewById(R.id.toolbar).getLocationInWindow(bar);
		// The map's top must be at or below the toolbar's bottom edge, and the map must be taller
		// than half the window.
		assertTrue("the map fills the screen below the toolbar", map[1] >= bar[1] + maps.findViewById(R.id.toolbar).getHeight()
				&& mapView.getHeight() > maps.getWindow().getDecorView().getHeight() / 2);
		// a tile without data (N50E10N45E15) goes round the modes like any other, back to none
		for (int tap = 0; tap < 3; tap++)
			new MapManagerListener(maps).onTapMap(mapView, new LatLng(47.5, 12.5));
		assertFalse(maps.selectedTiles.containsKey("N50E10N45E15"));
		// (52.5, 7.5) lies inside N55E5N50E10, between 50 and 55 north and 5 and 10 east. One tap
		// puts that tile in the first mode, BaseZoomLevels.
		new MapManagerListener(maps).onTapMap(mapView, new LatLng(52.5, 7.5));
		assertEquals(MapSettings.SelectedTileMode.BaseZoomLevels, maps.selectedTiles.get("N55E5N50E10"));
		maps.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply_changes));
		((CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.download_confirm_wifi)).setChecked(false);
		clickDialog(DialogInterface.BUTTON_POSITIVE);   // download, also over mobile data
		// The map manager finishes itself once the downloads are queued.
		until("downloads started", maps::isFinishing);
		assertEquals(100, shadowOf(maps).getResultCode());
		mapsCtl.pause().stop().destroy();
		// Delivers the same code 100 to the main activity, as a real return from the map manager
		// would.
		shadowOf(main).receiveResult(intent, 100, null);
		mainCtl.restart().resume();

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		// Creates the service and starts it with flags 0 and start id 1, so the queued download
		// runs in this process.
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		File mbtiles = new File(com.caldevan.aviamap.util.Data.Directories.Maps(main, false), "N55E5N50E10_z7_z8.mbtiles");
		// The job counts as done only when all three outputs exist: the zoom 7–8 mbtiles, the
		// terrain file and the airports file.
		until("installed", () -> mbtiles.isFile() && new File(main.getFilesDir(), "terrain/N55E5N50E10.gdf").isFile()
				&& new File(main.getFilesDir(), "aip/N55E5N50E10/airports.aip").isFile());
	}

	/** A tile of a finer grid is named by its edges with all their digits; only whole degrees lose ".0". */
	@Test
	public void tileIdentifiersKeepTheEdgesDigits() {
		// (1.01, 0.01) falls in the tile with edges north 1.0625, west 0, south 1 and east 0.0625.
		// The whole-degree edges print as "1" and "0".
		assertEquals("N1.0625E0N1E0.0625", new GridDefinition(2, 1, 0, 1, 0.0625, 0.0625).getTileIdentifierByCoords(new Coordinates(1.01, 0.01)));
	}
}

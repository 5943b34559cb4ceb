/*
 * Runs the terrain feature against downloaded data. A terrain tile is fetched from the cloud base
 * and installed through the map downloader, then queried for elevations and polygons, drawn over a
 * sample map, and cached both locally and remotely. Most tests follow the same order:
 * StandIn.start(), build MainActivity, sign in StandIn.USER, wait for the terrain index to list
 * TILE, then call downloadTile. until moves the main looper in fixed steps while background
 * downloads and services finish, and fails with its label if they never do.
 */
package com.caldevan.aviamap.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import co.melvetro.api.StandIn;
import co.melvetro.api.dem.TerrainAPIHandler;
import co.melvetro.ot.downloadmanager.DownloadRequest;
import co.melvetro.ot.downloadmanager.DownloadTask;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.manager.MapDownloader;
import com.caldevan.aviamap.map.manager.MapSettings;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.caldevan.aviamap.util.Data;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/** A downloaded terrain tile shown as the terrain overlay, its polygons cached locally and remotely. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerrainTest {
	/**
	 * One tile name is used everywhere: for the index lookup, the temporary and installed file
	 * paths, and the sample map file name.
	 */
	private static final String TILE = "N55E5N50E10";

	@BeforeClass
	public static void natives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	/**
	 * Runs up to 3000 rounds, each of 100 ms of main-looper time and 10 ms of real sleep: 300 s of
	 * app time and at least 30 s real. The condition is checked once more after the loop, so the
	 * label names what never happened.
	 */
	private static void until(String what, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** The tile as the download manager leaves it in the temporary folder, then installed by the map downloader. */
	private static void downloadTile(MainActivity main) throws Exception {
		// getFilePath with true gives the temporary location, inside the terrain directory created
		// just before.
		String tmp = TerrainModel.getFilePath(TILE, true);
		oT.IO.createDirectory(main, Data.Directories.Terrain(true));
		assertTrue(oT.Network.downloadFile(main, Data.Cloud.remyBase() + "terrain/" + TILE + ".gdf", tmp));
		// The task points at the downloaded file by its absolute path and is marked Finished, as a
		// completed download would be.
		DownloadTask task = new DownloadTask(new DownloadRequest("", main.getFilesDir() + "/" + tmp, TILE), 1);
		task.state = DownloadTask.eDownloadStates.Finished;
		boolean[] installed = {false};
		// Only the terrain callback sets the flag; the map and AIP callbacks are left empty.
		MapDownloader.checkDownloadReferencesAsync(main, Collections.singletonList(task), new MapDownloader.OnCheckDownloadReferencesListener() {
			@Override public void onDownloadedNewMbTiles(boolean replacedExistingFile) {}
			@Override public void onFinishedAipDownloads() {}
			@Override public void onFinishedTerrainDownloads() { installed[0] = true; }
		});
		until("installed", () -> installed[0]);
	}

	@Test
	public void terrainOverlayFromTheMenu() throws Exception {
		StandIn.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		oT.IO.createDirectory(main, "oT/Account/");
		Data.AccountHandler.setUserAccount(main, StandIn.USER);   // as a licence purchase leaves it
		until("terrain index", () -> TerrainIndex.getInstance(main).hasTile(TILE));
		downloadTile(main);

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_terrain));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TerrainSettings.getInstance(main).isOverlayVisible());
		assertEquals(View.VISIBLE, main.ui.terrainControl.getVisibility());

		// ridge of 800 m at 50.3 N 8.3 E over a 100 m plain
		TerrainModel model = TerrainModel.getInstance(main);
		// (50.5, 8.5) lies 0.2° from the ridge top in both latitude and longitude, so 0.2² + 0.2²
		// = 0.08. The expected height is 100 + 700 × e^(-0.4) ≈ 100 + 469.2 = 569.2 m, checked to
		// within 1 m.
		assertEquals(100 + 700 * Math.exp(-0.08 / 0.2), model.getElevation(main, new Coordinates(50.5, 8.5)), 1);
		// With an 800 m top, a 300 m altitude must yield polygons over the tile and a 900 m
		// altitude none.
		assertFalse(model.getTerrainPolygons(main, new BoundingBox(55, 50, 5, 10), 300, null, null).isEmpty());
		assertTrue(model.getTerrainPolygons(main, new BoundingBox(55, 50, 5, 10), 900, null, null).isEmpty());

		// the populator service caches every slider altitude; the generated polygons go to the remote cache
		until("populator started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		// Robolectric records started services without running them. Recorded intents are taken
		// one by one until the populator's is found, skipping other services the app started; null
		// means it was never started.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (service != null && !service.getComponent().getClassName().equals(TerrainPolygonPopulator.class.getName()))
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue("populator started", service != null);
		// The populator is then created and run by hand with a single start command.
		Robolectric.buildService(TerrainPolygonPopulator.class, service).create().startCommand(0, 1);
		until("overlay cache", () -> !TerrainOverlay_populate(main));
		List<String> remote = new ArrayList<>();
		// listCache answers asynchronously. The names it reports as available are collected, and
		// the test waits until at least one has arrived.
		new TerrainAPIHandler().listCache(main, (available, requested) -> Collections.addAll(remote, available));
		until("remote cache", () -> !remote.isEmpty());
	}

	/** With the sample map downloaded, terrain at 1300 ft draws over the ridge at zoom 9 and then at 8.5, between two levels. */
	@Test
	public void terrainDrawsBetweenZoomLevels() throws Exception {
		StandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		// External storage must be reported as mounted before the maps directory on it is used.
		ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
		File maps = new File(Data.Directories.Maps(app, false), TILE + "_z7_z8.mbtiles");
		assertTrue(oT.Network.downloadFile(Data.Cloud.remyBase() + "maps/" + maps.getName(), maps, ""));
		// The tile is selected for its base zoom levels before MainActivity starts. The wait below
		// ends once the map view's minimum zoom is 7, the level the sample map brings.
		MapSettings.getInstance(app).setSelectedTiles(app, new HashMap<>(Map.of(TILE, MapSettings.SelectedTileMode.BaseZoomLevels)));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		oT.IO.createDirectory(main, "oT/Account/");
		Data.AccountHandler.setUserAccount(main, StandIn.USER);
		until("terrain index", () -> TerrainIndex.getInstance(main).hasTile(TILE));
		downloadTile(main);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_terrain));
		shadowOf(Looper.getMainLooper()).idle();
		// 1300 ft × 0.3048 = 396.24 m, well below the 800 m ridge top at the centre.
		TerrainSettings.getInstance(main).setSelectedAltitude(main, 1300 * 0.3048);
		until("sample map", () -> main.mapView.getMinZoomLevel() == 7);

		View window = main.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		for (float zoom : new float[]{9, 8.5f}) {
			main.mapView.setZoom(zoom);
			main.mapView.setCenter(new LatLng(50.3, 8.3));
			// The bitmap is cleared before each zoom so pixels left from the previous zoom cannot
			// pass. Up to 1000 frames are then drawn, each after 100 ms of looper time, until the
			// centre pixel shows the danger colour.
			screen.eraseColor(0);
			for (int i = 0; i < 1000 && screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) != main.getColor(R.color.terrain_danger); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				window.draw(new Canvas(screen));   // frames as the screen draws them
			}
			assertEquals("zoom " + zoom, main.getColor(R.color.terrain_danger), screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
		}
	}

	private static boolean TerrainOverlay_populate(MainActivity main) {
		return com.caldevan.aviamap.map.overlay.TerrainOverlay.populateTerrainModelCache(main);
	}

	/** Auto altitude follows the aircraft, snapped to the 100 ft slider; a step button takes over by hand. */
	@Test
	public void terrainControlFollowsTheAircraftUntilSetByHand() throws Exception {
		// No server is started here: the altitude comes only from local broadcasts.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		TerrainSettings settings = TerrainSettings.getInstance(main);
		settings.setAutoAltitude(main, true);
		// The menu action is sent only when the overlay is hidden, so a visible overlay is left as
		// it is.
		if (!settings.isOverlayVisible()) main.onOptionsItemSelected(new RoboMenuItem(R.id.action_terrain));
		shadowOf(Looper.getMainLooper()).idle();

		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(main);
		// sendBroadcastSync delivers at once, so the selected altitude can be checked on the next
		// line. 1234 m / 0.3048 ≈ 4048.6 ft lands on the 4000 ft step.
		broadcasts.sendBroadcastSync(new Intent("HEADING_POSITION").putExtra("dAlt", 1234.0));   // 4049 ft
		assertEquals(4000 * 0.3048, settings.getSelectedAltitude(), 1e-6);

		// One tap on the higher button turns auto altitude off and moves one 100 ft step, from
		// 4000 to 4100 ft.
		main.ui.terrainControl.findViewById(R.id.pbHigher).performClick();
		assertFalse(settings.isAutoAltitude());
		assertEquals(4100 * 0.3048, settings.getSelectedAltitude(), 1e-6);
		// Once the altitude has been set by hand, a later position must leave it unchanged.
		broadcasts.sendBroadcastSync(new Intent("HEADING_POSITION").putExtra("dAlt", 2000.0));
		assertEquals(4100 * 0.3048, settings.getSelectedAltitude(), 1e-6);
	}

	/** Polygons another device put into the remote cache come back the same after the local cache is cleared. */
	@Test
	public void polygonsComeBackFromTheRemoteCache() throws Exception {
		StandIn.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		oT.IO.createDirectory(main, "oT/Account/");
		Data.AccountHandler.setUserAccount(main, StandIn.USER);
		until("terrain index", () -> TerrainIndex.getInstance(main).hasTile(TILE));
		downloadTile(main);
		TerrainModel model = TerrainModel.getInstance(main);
		BoundingBox tile = new BoundingBox(55, 50, 5, 10);
		// The polygons at 450 m are serialized to JSON so the second answer can be compared with
		// them as a whole.
		String generated = oT.Json.toJson(model.getTerrainPolygons(main, tile, 450, null, null));

		model.clearCache(main);
		new File(main.getFilesDir(), TerrainModel.getFilePath(TILE, false)).delete();   // only the remote cache can answer now
		assertEquals(generated, oT.Json.toJson(model.getTerrainPolygons(main, tile, 450, null, null)));
	}
}

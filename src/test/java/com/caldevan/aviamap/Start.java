/*
 * Drives the whole app end to end under Robolectric for a start position taken from system
 * properties, then records what the screen shows. The single test keeps a fixed order: device
 * setup, launch of MainActivity, consent and licence, a location fix, the map manager flow,
 * running the download service by hand, and finally follow mode and zoom. The helpers share the
 * static screen and frame fields. idle advances the main looper in 16 ms steps and draws every
 * fifth step, click and waitFor are built on idle, and fix feeds locations through the shadow
 * LocationManager. report and headUps turn the final state into the text report.
 */
package com.caldevan.aviamap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import co.melvetro.aip.DataType;
import co.melvetro.aip.airspace.Airspace;
import co.melvetro.api.StandIn;
import co.melvetro.ot.downloadmanager.DownloadService;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.oT;
import com.caldevan.aviamap.map.filter.FilterAIP;
import com.caldevan.aviamap.map.manager.MapManagerActivity;
import com.caldevan.aviamap.util.Data;
import com.mapbox.mapboxsdk.geometry.LatLng;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start command (runs only when -Dstart.lat and -Dstart.lng are given): runs the stand-in
 * server in-process, launches MainActivity from the launcher intent and drives it as a user with a
 * GPS fix at that position: accepts the privacy consent, selects the data tile there in the map
 * manager and downloads it, follows the position and zooms to -Dstart.zoom (default 9). Writes the
 * screen to target/start/screen.png and what it shows to target/start/report.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start {
	/**
	 * Decor view of MainActivity. It is null until the activity is set up, and idle draws no
	 * frames while it is null or has zero width.
	 */
	private static View screen;
	/**
	 * Counts idle steps across all calls, so every fifth step draws no matter which call it falls
	 * in.
	 */
	private static int frame;

	@BeforeClass
	public static void loadNatives() {
		// System.load needs an absolute path, hence getAbsolutePath. mapLibraryName adds the
		// platform prefix and suffix, for example libisa-jni.so on Linux. It runs once, before any
		// app code.
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	@Test
	public void start() throws Exception {
		// Without both properties the test is skipped rather than failed.
		assumeTrue("start position given", System.getProperty("start.lat") != null && System.getProperty("start.lng") != null);
		double lat = Double.parseDouble(System.getProperty("start.lat")), lng = Double.parseDouble(System.getProperty("start.lng"));
		StandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		// a phone on WiFi (downloads wait for WiFi unless the user unticks that) with its storage
		// mounted, location and notifications allowed
		ShadowEnvironment.setExternalStorageState(app.getExternalFilesDirs(null)[0], Environment.MEDIA_MOUNTED);
		// The shadow ConnectivityManager reports a connected WiFi network as the active one.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Granted before the activity is built, so its start already finds the permissions held.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);

		// setup() takes the activity through create, start, resume and visible, so its window and
		// decor view exist on return.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Set here so that every idle from now on also draws frames of this screen.
		screen = main.getWindow().getDecorView();
		Data.AccountHandler.setUserAccount(main, StandIn.USER);   // the user's account (the app skips asking for one)
		click(DialogInterface.BUTTON_POSITIVE);   // privacy consent
		// Polls for up to 10 s. waitFor idles 20 ms between checks, so work posted to the main
		// looper keeps running.
		waitFor("licence check", () -> Data.Licensing.isPermitted(main, Data.Licensing.pLicense), 10000);
		// The first fix arrives before the map manager opens, and fix idles 200 ms after it.
		fix(lat, lng);

		// Map manager: once the indices are updated, tap the tile of the position, apply, confirm.
		shadowOf(main).clickMenuItem(R.id.action_manage_maps);
		// Robolectric only records the started intent. The test takes it and builds
		// MapManagerActivity from it itself.
		Intent managerIntent = shadowOf(main).getNextStartedActivity();
		ActivityController<MapManagerActivity> manager = Robolectric.buildActivity(MapManagerActivity.class, managerIntent).setup();
		click(DialogInterface.BUTTON_POSITIVE);   // introduction
		String seedIndex = oT.IO.convertStreamToString(app.getAssets().open("world/index.json"));
		// Waits up to 10 s until the index text no longer equals the seed read from the assets
		// just before, and takes any change as the update having landed.
		waitFor("index update", () -> !oT.IO.readAllText(app, "world/index.json").equals(seedIndex), 10000);
		// A further 500 ms of looper time before the tap.
		idle(500);
		((co.melvetro.mapboxsdk.views.MapView) manager.get().findViewById(R.id.mapview)).onTap(new LatLng(lat, lng));
		shadowOf(manager.get()).clickMenuItem(R.id.action_apply_changes);
		click(DialogInterface.BUTTON_POSITIVE);   // download
		// The manager finishes itself once the download is confirmed; the wait is up to 10 s.
		waitFor("map manager to finish", () -> manager.get().isFinishing(), 10000);
		// Hands the manager's result code to MainActivity as the system would on return, with no
		// data intent.
		shadowOf(main).receiveResult(managerIntent, shadowOf(manager.get()).getResultCode(), null);
		// Tears the manager down in lifecycle order.
		manager.pause().stop().destroy();

		// The system runs the download service the app started; MainActivity installs what comes.
		Intent service = shadowOf(app).getNextStartedService();
		// Fails here if applying the changes started no service.
		assertNotNull("download service started", service);
		// Robolectric does not run started services. The test creates DownloadService from the
		// recorded intent and delivers one start command with flags 0 and start id 1.
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		// The install gets up to 30 s.
		waitFor("AIP installed", () -> Data.aip.isAnyTileDownloaded(main), 30000);

		// Follow the position, zoom, let the tiles and overlays draw.
		shadowOf(main).clickMenuItem(R.id.action_my_location);
		// A second fix is sent after following is switched on, so a location update arrives while
		// following.
		fix(lat, lng);
		// start.zoom is parsed as a float; without it the zoom is 9.
		main.mapView.setZoom(Float.parseFloat(System.getProperty("start.zoom", "9")));
		idle(3000);
		// The wait ends once the tile-generation container is no longer visible, within 30 s.
		waitFor("overlay tiles", () -> main.ui.GeneratingTilesContainer.getVisibility() != View.VISIBLE, 30000);
		idle(1000);

		File dir = new File("target/start");
		// mkdirs leaves an existing directory as it is.
		dir.mkdirs();
		// At w411dp-h731dp-xxhdpi (density 3) the full screen is 1233 × 2193 pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String report = report(main, lat, lng);
		Files.write(new File(dir, "report.txt").toPath(), report.getBytes(StandardCharsets.UTF_8));
		System.out.print(report);
		// The report is the failure message. The run passes only if the AIP overlay is on the map
		// and the licence is still permitted.
		assertTrue(report, main.mapView.getOverlays().contains(main.aggregateAIPOverlay) && Data.Licensing.isPermitted(main, Data.Licensing.pLicense));
	}

	/** A GPS fix at the position, flying north-east at 100 kt, 600 m high. */
	private static void fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Altitude is in metres.
		location.setAltitude(600);
		// Location speed is in m/s: 100 kt × 1852 / 3600 = 51.44 m/s.
		location.setSpeed(51.4f);
		// A bearing of 45° is north-east.
		location.setBearing(45);
		location.setAccuracy(5);
		// Stamped with the current wall clock and the device's elapsed realtime.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The shadow LocationManager passes the location to its registered listeners. The idle
		// that follows lets the work they post run.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
		idle(200);
	}

	/**
	 * Builds one line each for position and zoom, licence, base map, installed data, overlays, AIP
	 * items in view and head-ups.
	 */
	private static String report(MainActivity main, double lat, double lng) {
		StringBuilder r = new StringBuilder();
		r.append("position ").append(lat).append(", ").append(lng).append("; map zoom ").append(main.mapView.getZoomLevel()).append('\n');
		r.append("licence: permitted ").append(Data.Licensing.isPermitted(main, Data.Licensing.pLicense))
				.append(", trial days left ").append(Data.Licensing.getTrialDaysLeft(main, Data.Licensing.pLicense)).append('\n');
		// listFiles gives null when the maps directory does not exist, and the check below treats
		// that like an empty directory.
		File[] maps = new File(Data.Directories.Maps(main, false)).listFiles();
		// Downloaded maps are reported only when external storage is available and at least one
		// file is present. Otherwise the world map is reported.
		r.append("base map: ").append(Data.Directories.isExternalStorageAvailable(main) && maps != null && maps.length > 0
				? "downloaded maps " + Arrays.toString(Arrays.stream(maps).map(File::getName).toArray()) + ", online tiles from zoom 9"
				: "world map (world/world.mbtiles)").append(", zoom range ").append(main.mapView.getMinZoomLevel()).append('-').append(main.mapView.getMaxZoomLevel()).append('\n');
		// AIP lists the subdirectories of files/aip and terrain lists the .gdf files of
		// files/terrain. When a directory is missing, list gives null, which is printed as null.
		r.append("installed: AIP ").append(Arrays.toString(new File(main.getFilesDir(), "aip").list((d, name) -> new File(d, name).isDirectory())))
				.append(", terrain ").append(Arrays.toString(new File(main.getFilesDir(), "terrain").list((d, name) -> name.endsWith(".gdf")))).append('\n');
		r.append("overlays:");
		// The three aggregate overlays are matched by identity and given names. Any other overlay
		// shows its class name.
		for (Object overlay : main.mapView.getOverlays())
			r.append(' ').append(overlay == main.aggregateTilesOverlay ? "terrain+weather" : overlay == main.aggregateAIPOverlay ? "AIP+user-waypoints"
					: overlay == main.aggregateFastTilesOverlay ? "traffic" : overlay.getClass().getSimpleName());
		r.append('\n');
		com.mapbox.mapboxsdk.geometry.BoundingBox view = main.mapView.getBoundingBox();
		// The map view's box is passed as north, south, west, east.
		BoundingBox box = new BoundingBox(view.getLatNorth(), view.getLatSouth(), view.getLonWest(), view.getLonEast());
		// Each of the four queries uses its matching filter from FilterAIP.getInstance.
		FilterAIP filter = FilterAIP.getInstance(main);
		List<DataType<?>> items = new ArrayList<>();
		items.addAll(Data.aip.getAirportsByBoundingBox(main, box, filter.airfieldsFilter));
		items.addAll(Data.aip.getNavaidsByBoundingBox(main, box, filter.navaidsFilter));
		items.addAll(Data.aip.getReportingPointsByBoundingBox(main, box, filter.reportingPointsFilter));
		items.addAll(Data.aip.getAirspacesByBoundingBox(main, box, filter.airspacesFilter));
		r.append("AIP items in view:");
		for (DataType<?> item : items)
			r.append(' ').append(item.getClass().getSimpleName()).append(' ').append(item instanceof Airspace ? ((Airspace) item).Name : item.id).append(';');
		r.append('\n').append("head-ups:");
		// Walks the view tree from the UI root.
		headUps(main.ui.getRoot(), r);
		return r.append('\n').toString();
	}

	/** Title, value and unit of each head-up on screen. */
	private static void headUps(View view, StringBuilder r) {
		// Stops at hidden views and at leaves, so a hidden group hides every head-up inside it.
		if (view.getVisibility() != View.VISIBLE || !(view instanceof ViewGroup))
			return;
		TextView title = view.findViewById(R.id.head_up_title);
		// findViewById searches the whole subtree, so the parent check accepts only a title that
		// is a direct child. Such a group counts as one head-up and is not searched further; its
		// value and unit views are expected to exist.
		if (title != null && title.getParent() == view)
			r.append(" [").append(title.getText()).append(' ').append(((TextView) view.findViewById(R.id.head_up_value)).getText())
					.append(' ').append(((TextView) view.findViewById(R.id.head_up_unit)).getText()).append(']');
		else
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				headUps(((ViewGroup) view).getChildAt(i), r);
	}

	private static void click(int button) {
		// The first idle lets a dialog posted by the last step show. The latest dialog must be an
		// androidx AlertDialog, or the cast fails.
		idle(100);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Lets the click handler, and whatever it posts, run.
		idle(100);
	}

	/** Runs the main looper for about ms of wall and device time, drawing a frame now and then as the screen does. */
	private static void idle(long ms) {
		// Each step advances device time by 16 ms and sleeps 10 ms of wall time, so device time
		// runs ahead of the wall clock. For example, idle(100) makes at most ten steps, about 160
		// ms of device time.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// Every fifth step, about every 80 ms of device time, draws the screen into a
			// throwaway bitmap as a display refresh would.
			if (screen != null && screen.getWidth() > 0 && ++frame % 5 == 0)
				screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the run with an unchecked exception.
				throw new RuntimeException(e);
			}
		}
		// Finally runs whatever is already due, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The condition is checked before the deadline, so a condition that holds at the deadline
	 * still passes. Each failed check idles 20 ms. With ms of 10000, the test fails with "timed
	 * out waiting for" plus the name once 10 s have passed.
	 */
	private static void waitFor(String what, BooleanSupplier condition, long ms) {
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); idle(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
	}
}

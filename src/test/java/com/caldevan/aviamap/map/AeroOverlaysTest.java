/*
 * Installs a sample AIP tile through the same path the app uses, then draws the aggregate AIP
 * overlay onto a recording canvas centred at a fixed point and zoom, checking drawn texts,
 * full-screen layers and icon centres. startWithAip first resets static state, since every test
 * shares one JVM and the app's statics otherwise carry over. The filter test changes shared
 * preferences and simulates a return from settings before redrawing, and the auto-hide test
 * compares the projection's ground resolution with the filter threshold.
 */
package com.caldevan.aviamap.map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import co.melvetro.api.StandIn;
import co.melvetro.mapboxsdk.views.util.Projection;
import co.melvetro.ot.downloadmanager.DownloadService;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.oT;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.map.filter.FilterAIP;
import com.caldevan.aviamap.map.manager.DownloadInfo;
import com.caldevan.aviamap.map.manager.MapDownloader;
import com.caldevan.aviamap.map.manager.MapSettings;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.util.Data;
import com.mapbox.mapboxsdk.geometry.LatLng;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** The AIP overlay of the map (airports, navaids, reporting points, airspaces with labels, traffic patterns), its filters and auto-hide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AeroOverlaysTest {

	@BeforeClass
	public static void natives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	/** Launches the app and installs the sample AIP tile as the map manager does: selected tile, managed download, install on the download broadcast, result to the map. */
	public static MainActivity startWithAip() throws Exception {
		StandIn.start();
		// Marks the first external files folder as mounted, so storage is reported available for
		// the download.
		ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], Environment.MEDIA_MOUNTED);
		// The app's statics outlive a test (one process per app, one JVM for all tests): a new files folder needs its folders made
		// again, androidx's LocalBroadcastManager would hand broadcasts to an earlier test's application, the active route is per process.
		resetStatic(oT.class, "foldersSetup", false);
		resetStatic(LocalBroadcastManager.class, "mInstance", null);
		resetStatic(ActiveRoute.class, "instance", null);
		// These statics also outlive a test, so route navigation and the search screen state start
		// cleared.
		Data.bRouteNavigationEnabled = false;
		Data.searchActivityState = null;
		MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Caches and filters are rebuilt against this activity rather than one from an earlier
		// test.
		Data.aip.resetCacheAndData(a);
		FilterAIP.reInit(a);
		// The Wi-Fi-only setting is turned off before any download is queued.
		oT.DownloadManager.setUseWiFiOnly(a, false);
		// Waits up to 300 rounds of 10 ms, about 3 s, for the AIP index to be written; timing out
		// is not asserted here and shows up in later steps.
		for (int i = 0; i < 300 && !new File(a.getFilesDir(), "aip/index.json").isFile(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
		shadowOf(a).clickMenuItem(R.id.action_manage_maps);
		// The intent is kept so the result can be delivered back against it at the end.
		Intent maps = shadowOf(a).getNextStartedActivity();
		// Map.of gives an immutable map, so a mutable HashMap copy is passed; DataOnly is the mode
		// chosen for the tile.
		MapSettings.getInstance(a).setSelectedTiles(a, new HashMap<>(Map.of("N55E5N50E10", MapSettings.SelectedTileMode.DataOnly)));
		// applyMapChanges must report started downloads, or the service started next would not
		// exist.
		assertTrue(MapDownloader.applyMapChanges(a, new DownloadInfo(a), 0).startedDownloads);
		// Robolectric does not run started services by itself, so the service is built from that
		// intent and given one start command with id 1.
		Robolectric.buildService(DownloadService.class, shadowOf(a.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		// Up to 500 rounds of 10 ms, about 5 s, for the tile to count as downloaded; the airports
		// file is then checked directly.
		for (int i = 0; i < 500 && !Data.aip.isTileDownloaded(a, "N55E5N50E10"); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
		assertTrue(new File(a.getFilesDir(), "aip/N55E5N50E10/airports.aip").isFile());
		// Result code 100 is delivered for the saved map-manager intent, as the map manager would
		// on closing.
		shadowOf(a).receiveResult(maps, 100, null);   // back from the map manager with the selection applied
		return a;
	}

	private static void resetStatic(Class<?> c, String field, Object value) throws Exception {
		// getDeclaredField finds only fields declared on that class itself, and a renamed field
		// throws NoSuchFieldException, failing the test at once.
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		// A null target is used because the field is static; setAccessible allows private fields.
		f.set(null, value);
	}

	/** A canvas on a real bitmap that keeps the texts, the full-size layers and the icon centres drawn on it. */
	private static class Rec extends Canvas {
		/**
		 * Every string drawn, in drawing order.
		 */
		final List<String> texts = new ArrayList<>();
		/**
		 * Bitmaps exactly as wide as the canvas, in the order the overlay drew them; tests pick
		 * them by index.
		 */
		final List<Bitmap> layers = new ArrayList<>();
		/**
		 * Centres of every narrower bitmap, in canvas pixels.
		 */
		final List<PointF> icons = new ArrayList<>();
		final Bitmap bitmap;
		Rec(Bitmap b) { super(b); bitmap = b; }
		@Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); super.drawText(text, x, y, paint); }
		@Override public void drawBitmap(Bitmap b, float left, float top, Paint paint) {
			// Only the width is compared, so a narrower layer would be taken for an icon; a 20 by
			// 20 icon at left 100, top 50 records centre (110, 60).
			if (b.getWidth() == getWidth()) layers.add(b);
			else icons.add(new PointF(left + b.getWidth() / 2f, top + b.getHeight() / 2f));
			// Each call is still passed on, so bitmap ends up holding the full drawing.
			super.drawBitmap(b, left, top, paint);
		}
	}

	private static Rec draw(MainActivity a, double zoom) {
		// Pending main-looper work runs before the zoom and centre are set, so it cannot move the
		// map afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		a.mapView.setZoom((float) zoom);
		a.mapView.setCenter(new LatLng(50.03, 8.6));
		Projection pj = a.mapView.getProjection();
		// A copy of the screen rectangle is made before it is handed to the overlay.
		Rect screen = new Rect(pj.getScreenRect());
		Rec c = new Rec(Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888));
		// BoundingBox takes north, south, west, east, in that order, taken from the projection's
		// current box.
		BoundingBox bb = new BoundingBox(pj.getBoundingBox().getLatNorth(), pj.getBoundingBox().getLatSouth(), pj.getBoundingBox().getLonWest(), pj.getBoundingBox().getLonEast());
		AviaOverlay overlay = a.aggregateAIPOverlay.getOverlay(0).overlay;
		// The first overlay of the aggregate is the one checked, and its draw must report true.
		assertTrue(overlay.draw(c, pj, bb, screen));
		return c;
	}

	/** Whether the layer has a drawn pixel within 6 px of the place. */
	private static boolean drawnNear(MainActivity a, Bitmap layer, double lat, double lng) {
		PointF p = a.mapView.getProjection().toMapPixels(lat, lng, null);
		Rect screen = a.mapView.getProjection().getScreenRect();
		for (int x = -6; x <= 6; x++)
			for (int y = -6; y <= 6; y++) {
				// Map pixels minus the screen origin give bitmap coordinates; a place at map pixel
				// (1000.4, 2000.6) on a screen at (900, 1900) is checked around (100, 101) in a 13
				// by 13 window.
				int px = Math.round(p.x) - screen.left + x, py = Math.round(p.y) - screen.top + y;
				// Any pixel with a non-zero alpha byte counts as drawn; points off the bitmap are
				// skipped.
				if (px >= 0 && py >= 0 && px < layer.getWidth() && py < layer.getHeight() && (layer.getPixel(px, py) >>> 24) != 0) return true;
			}
		return false;
	}

	@Test
	public void mapShowsTheAipAroundFrankfurt() throws Exception {
		MainActivity a = startWithAip();
		Rec c = draw(a, 11);
		// Airport codes, the navaid ident and the reporting point label must all be drawn at zoom
		// 11.
		assertTrue(c.texts.containsAll(List.of("EDDF", "EDFE", "FFM", "EDFE N")));
		// Layer 1 holds airspace outlines and layer 2 their labels, in the order the overlay draws
		// its full-size layers.
		assertTrue("CTR outline", drawnNear(a, c.layers.get(1), 49.95, 8.6));
		assertTrue("CTR label", drawnNear(a, c.layers.get(2), 50.11, 8.66));
		// The traffic pattern is checked on the finished bitmap rather than on a recorded layer.
		assertTrue("EDDF traffic pattern", drawnNear(a, c.bitmap, 50.09, 8.575));
	}

	/** Filter settings changed on the settings screen apply to the map when the app comes back from it. */
	@Test
	public void settingsFiltersApplyOnReturn() throws Exception {
		MainActivity a = startWithAip();
		// commit writes synchronously, so the three filters are stored before the settings result
		// arrives.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pref_FilterNavaids_Type_VOR_DME", false)
				.putBoolean("pref_FilterAirspaces_Class_D", false).putBoolean("pref_FilterAirfields_TrafficPatterns", false).commit();
		shadowOf(a).clickMenuItem(R.id.action_settings);
		// RESULT_OK for the settings intent is what makes the map apply the new filters.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
		Rec c = draw(a, 11);
		assertTrue(c.texts.contains("EDDF"));
		assertFalse(c.texts.contains("FFM"));
		// Every layer is searched, not only index 1, so the check holds however many layers are
		// drawn once Class D is off.
		assertFalse("CTR hidden", c.layers.stream().anyMatch(l -> drawnNear(a, l, 49.95, 8.6)));
		assertFalse("pattern hidden", drawnNear(a, c.bitmap, 50.09, 8.575));
	}

	/** Reporting points hide once the map's ground resolution passes the Scandinavia threshold (zoom 9 here), airports stay. */
	@Test
	public void autoHideByGroundResolution() throws Exception {
		MainActivity a = startWithAip();
		// At zoom 10 the reporting point's icon must be drawn, so its absence at zoom 9 comes from
		// auto-hide.
		assertTrue(iconAt(a, draw(a, 10), 50.0167, 8.65));
		Rec c = draw(a, 9);
		assertTrue(a.mapView.getProjection().groundResolutionDp(a, 50.0167) > FilterAIP.getInstance(a).gndResolutions.Scandinavia);
		assertFalse("EDFE N hidden", iconAt(a, c, 50.0167, 8.65));
		assertTrue("EDFE shown", iconAt(a, c, 50.0008, 8.6436));
	}

	private static boolean iconAt(MainActivity a, Rec c, double lat, double lng) {
		PointF p = a.mapView.getProjection().toMapPixels(lat, lng, null);
		// An icon matches when its centre lies within 1 px of the rounded map pixel on both axes.
		return c.icons.stream().anyMatch(i -> Math.abs(i.x - Math.round(p.x)) <= 1 && Math.abs(i.y - Math.round(p.y)) <= 1);   // icons are drawn in map pixels
	}
}

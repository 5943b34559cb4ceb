package com.caldevan.aviamap.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import co.melvetro.aip.manager.AipIndex;
import co.melvetro.api.StandIn;
import co.melvetro.ot.oT;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.route.planning.LegItemView;
import com.caldevan.aviamap.route.planning.PlanningWaypointView;
import com.caldevan.aviamap.route.planning.RoutePlanningActivity;
import com.caldevan.aviamap.util.Data;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** J6-J10: plan, navigate, manage, auto-route and verify a route, each from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteJobsTest {

	@BeforeClass
	public static void natives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	/** J6: three waypoints in the drawer and the profile, the planning table, a speed override in the leg dialog. */
	@Test
	public void planRoute() throws Exception {
		MainActivity a = start();
		Route route = eddfFfmEdfe(a);
		assertEquals(3, a.WaypointAdapter.getCount());
		assertTrue(a.ui.waypointsDrawer.toolbarDrawer.getMenu().findItem(R.id.action_start_navigation).isVisible());
		for (int i = 0; i < 100 && a.ui.profileView.getVisibility() != View.VISIBLE; i++) idle(10);
		assertEquals("vertical profile", View.VISIBLE, a.ui.profileView.getVisibility());

		a.uiRouteInfo.waypointDrawerAdvanced.performClick();
		Intent planning = shadowOf(a).getNextStartedActivity();
		RoutePlanningActivity p = Robolectric.buildActivity(RoutePlanningActivity.class, planning).setup().get();
		ViewGroup table = p.findViewById(R.id.routePlanning_Route);
		int waypoints = 0, climbPoints = 0;
		LegItemView last = null;
		for (int i = 0; i < table.getChildCount(); i++) {
			View row = table.getChildAt(i);
			if (row instanceof PlanningWaypointView) waypoints++;
			if (row instanceof ClimbWaypointView) climbPoints++;
			if (row instanceof LegItemView) last = (LegItemView) row;
		}
		assertEquals(3, waypoints);
		assertEquals(route.getAllCurrentClimbWaypoints().size(), climbPoints);
		assertTrue(climbPoints > 0);

		// the descent into EDFE flown at 150 kt instead of the cruise speed
		Leg leg = route.getLeg(1);
		double time = leg.getTotalTime();
		last.getChildAt(0).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_TAS)).setText("150");
		dialog.findViewById(R.id.pb_confirm).performClick();
		assertEquals(oT.Conversion.convert(150, "kt", "m/s"), leg.getLastLegItem().getVelocity(a, route), 1e-9);
		assertTrue(leg.getTotalTime() < time);
	}

	// ---- helpers

	private static MainActivity start() throws Exception {
		Context c = StandIn.start();
		installSampleAip(c);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ActiveRoute.getInstance(a).reset(a);
		return a;
	}

	private static void idle(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The sample AIP tile from the stand-in data server, unpacked and registered as MapDownloader does. */
	private static void installSampleAip(Context c) {
		String base = System.getProperty("aviamap.dataserver"), dir = co.melvetro.aip.Data.Directories.aip(false);
		oT.IO.createDirectory(c, dir);
		String md5 = oT.Network.getGETString(base + "aip/index.json.md5", true).trim();
		assertTrue(oT.Network.downloadFile(c, base + "aip/index.json", co.melvetro.aip.Data.Filenames.aipIndex, md5));
		AipIndex.TileInfo tile = new AipIndex(c).tiles.get(0);
		File archive = new File(c.getFilesDir(), dir + tile.ID + ".aia");
		assertTrue(oT.Network.downloadFile(base + "aip/" + archive.getName(), archive, tile.MD5));
		oT.IO.unzip(archive, new File(oT.trimEnd(archive.getAbsolutePath(), ".aia")), true);
		Data.aip.resetMetaDataIndex(c);
		Data.aip.registerAIPForTile(c, tile.ID);
		Data.aip.resetCacheAndData(c);
	}

	/** EDDF - FFM - EDFE added as the waypoint dialog adds them, then the drawer refreshed. */
	private static Route eddfFfmEdfe(MainActivity a) {
		Route route = ActiveRoute.get(a);
		route.addLeg(a, Data.aip.getAirportByIdent(a, "EDDF"));
		route.addLeg(a, Data.aip.getNavaidByIdent(a, "FFM"));
		route.addLeg(a, Data.aip.getAirportByIdent(a, "EDFE"));
		RouteTools.updateUIWithActiveRoute(a);
		shadowOf(Looper.getMainLooper()).idle();
		return route;
	}
}

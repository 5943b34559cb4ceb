package com.caldevan.aviamap.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import co.melvetro.aip.airspace.Airspace;
import co.melvetro.ot.pathfinding.AStar;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.route.autorouter.NavigationPoint;
import com.caldevan.aviamap.route.converters.AviaMapsConverter;
import com.caldevan.aviamap.route.converters.GPXConverter;
import com.caldevan.aviamap.route.converters.GarminFPLConverter;
import com.caldevan.aviamap.route.converters.GarminGFPConverter;
import com.caldevan.aviamap.route.converters.IRouteConverter;
import com.caldevan.aviamap.route.mainscreen.RouteLocationInterface;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import co.melvetro.aip.manager.AipIndex;
import co.melvetro.api.StandIn;
import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.IntegerList;
import co.melvetro.ot.utilities.cache.LruCache;
import co.melvetro.views.SelectableComboBox;
import co.melvetro.views.material.MaterialTextInput;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.route.autorouter.AutoRouterActivity;
import com.caldevan.aviamap.route.autorouter.NavigationMap;
import com.caldevan.aviamap.map.manager.MapSettings;
import com.caldevan.aviamap.route.manager.RouteManagementActivity;
import com.caldevan.aviamap.route.planning.LegItemView;
import com.caldevan.aviamap.route.verify.RouteVerifier;
import com.caldevan.aviamap.route.planning.PlanningWaypointView;
import com.caldevan.aviamap.route.planning.RouteQuickSettingsActivity;
import com.caldevan.aviamap.route.planning.RoutePlanningActivity;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.views.AirspaceView;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Plan, navigate, manage, auto-route and verify a route, each from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteJobsTest {

	@BeforeClass
	public static void natives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	/** Three waypoints in the drawer and the profile; a speed in the quick settings; in the planning table a lower cruise altitude puts the top of climb on the second leg, a drag reaches the destination row and a tap on it opens its dialog; a speed override in the leg dialog. */
	@Test
	public void planRoute() throws Exception {
		MainActivity a = start();
		Route route = threeWaypoints(a);
		assertEquals(3, a.WaypointAdapter.getCount());
		assertTrue(a.ui.waypointsDrawer.toolbarDrawer.getMenu().findItem(R.id.action_start_navigation).isVisible());
		for (int i = 0; i < 100 && a.ui.profileView.getVisibility() != View.VISIBLE; i++) idle(10);
		assertEquals("vertical profile", View.VISIBLE, a.ui.profileView.getVisibility());

		// quick settings from the drawer's route card: 120 kt for this route
		a.uiRouteInfo.cardGeneralInfo.performClick();
		RouteQuickSettingsActivity q = Robolectric.buildActivity(RouteQuickSettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		((EditText) q.findViewById(R.id.et_Velocity)).setText("120");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(oT.Conversion.convert(120, "kt", "m/s"), route.getCruiseVelocity(a), 1e-9);
		((EditText) q.findViewById(R.id.et_Velocity)).setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		a.uiRouteInfo.waypointDrawerAdvanced.performClick();
		ActivityController<RoutePlanningActivity> planning = Robolectric.buildActivity(RoutePlanningActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		RoutePlanningActivity p = planning.get();
		// the aircraft selector lies above the defaults block
		int[] spinner = new int[2], defaults = new int[2];
		p.findViewById(R.id.spn_Aircraft).getLocationOnScreen(spinner);
		p.findViewById(R.id.generalConfig).getLocationOnScreen(defaults);
		assertTrue(spinner[1] + p.findViewById(R.id.spn_Aircraft).getHeight() <= defaults[1]);
		((EditText) p.findViewById(R.id.et_CruiseAltitude)).setText("2000");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(609.6, route.getCruiseAltitude(p), 1e-9);
		ViewGroup table = p.findViewById(R.id.routePlanning_Route);
		List<Class<?>> rows = new ArrayList<>();
		LegItemView cruise = null;
		for (int i = 0; i < table.getChildCount(); i++) {
			rows.add(table.getChildAt(i).getClass());
			if (table.getChildAt(i) instanceof LegItemView) cruise = (LegItemView) table.getChildAt(i);
		}
		assertEquals(List.of(PlanningWaypointView.class, LegItemView.class, PlanningWaypointView.class, LegItemView.class,
				ClimbWaypointView.class, LegItemView.class, PlanningWaypointView.class), rows);
		// the card fills this screen: finger drags bring the destination row into view, a tap on it opens its dialog
		View destination = table.getChildAt(table.getChildCount() - 1);
		dragTo(p, destination);
		Rect seen = new Rect();
		destination.getGlobalVisibleRect(seen);
		touch(p.getWindow().getDecorView(), seen.centerX(), seen.centerY(), seen.centerY());
		assertEquals(2, shadowOf(p).getNextStartedActivity().getIntExtra("listPosition", -1));

		// the cruise after the top of climb flown at 150 kt
		Leg leg = route.getLeg(1);
		double time = leg.getTotalTime();
		cruise.getChildAt(0).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_TAS)).setText("150");
		dialog.findViewById(R.id.pb_confirm).performClick();
		assertEquals(oT.Conversion.convert(150, "kt", "m/s"), leg.getLastLegItem().getVelocity(a, route), 1e-9);
		assertTrue(leg.getTotalTime() < time);
		// leaving the planning table keeps the route for the next start
		planning.pause();
		assertEquals(3, oT.Json.fromJsonFile(a, "routes/activeRoute.json", Route.class).getLegCount());
	}

	/** Navigation started from the drawer menu; a GPS fix at EDDF switches to FFM, shown with its bearing; a steep climb to the next fix is drawn in the profile. */
	@Test
	public void navigateRoute() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity a = start();
		Route route = threeWaypoints(a);
		Menu drawerMenu = a.ui.waypointsDrawer.toolbarDrawer.getMenu();
		drawerMenu.performIdentifierAction(R.id.action_start_navigation, 0);
		assertTrue(Data.bRouteNavigationEnabled);
		assertTrue(drawerMenu.findItem(R.id.action_stop_navigation).isVisible());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.0333);
		fix.setLongitude(8.5706);
		fix.setSpeed(40);
		fix.setBearing(70);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle(10);
		assertEquals(1, Data.nextWaypointIndex);
		assertEquals("FFM", headUpValue(a.ui.headupNextWPContainer.getRoot()));
		assertEquals(oT.Geo.getBearingString(new Coordinates(fix), route.getLeg(1).getCoords()), headUpValue(a.ui.headupBearingWPContainer.getRoot()));

		// 150 m higher a second later: the live profile draws the aircraft tilted into the steep climb
		Location climb = new Location(fix);
		climb.setAltitude(150);
		climb.setTime(fix.getTime() + 1000);
		climb.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 1_000_000_000L);
		Thread.sleep(1000);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(climb);
		idle(10);
		a.ui.profileView.draw(new Canvas(Bitmap.createBitmap(a.ui.profileView.getWidth(), a.ui.profileView.getHeight(), Bitmap.Config.ARGB_8888)));

		drawerMenu.performIdentifierAction(R.id.action_stop_navigation, 0);
		assertFalse(Data.bRouteNavigationEnabled);
		assertEquals(View.GONE, a.ui.headupNextWPContainer.getRoot().getVisibility());
	}

	/** The route saved from the drawer, exported as .gpx from the route manager and imported back from the shared file; the copy filed into a new folder, which is renamed and deleted. */
	@Test
	public void manageRoutes() throws Exception {
		MainActivity a = start();
		threeWaypoints(a);
		Menu drawerMenu = a.ui.waypointsDrawer.toolbarDrawer.getMenu();
		drawerMenu.performIdentifierAction(R.id.action_save_route, 0);
		confirmNameDialog("Frankfurt local");
		assertTrue(ActiveRoute.get(a).getHasBeenSaved());

		drawerMenu.performIdentifierAction(R.id.action_route_management, 0);
		RouteManagementActivity m = Robolectric.buildActivity(RouteManagementActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ViewGroup list = m.findViewById(R.id.routeManager_RoutesList);
		assertEquals(1, list.getChildCount());

		// export as GPX from the row's menu; the share sheet gets the file
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
		shadowOf(m.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/*");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(m.getPackageManager()).addIntentFilterForActivity(mail, send);
		rowMenu(list.getChildAt(0), 1);
		AlertDialog export = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) export.findViewById(R.id.dialog_routeExport_format)).setSelection(3);
		export.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(m).getNextStartedActivity();
		Uri gpx = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(gpx.getPath().endsWith("Frankfurt local.gpx"));

		// import the shared file as a new route
		((Toolbar) m.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_import, 0);
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(gpx));
		confirmNameDialog("Frankfurt local back");
		assertEquals(2, list.getChildCount());
		Route imported = DataTools.getDB(m).routeDao().getFirstByName("Frankfurt local back").data;
		imported.handleJustLoadedRoute(m);
		assertEquals(List.of(Data.eWaypointTypes.airport, Data.eWaypointTypes.navaid, Data.eWaypointTypes.reportingPoint),
				imported.getAllLegs().stream().map(Leg::getType).collect(Collectors.toList()));

		// a folder (its name asked for), the imported route moved into it, the folder renamed, then deleted with that route
		((Toolbar) m.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_create_folder, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog folder = (AlertDialog) ShadowDialog.getLatestDialog();
		folder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please enter a folder name.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		((EditText) folder.findViewById(co.melvetro.ot.R.id.txt_Value)).setText("VFR");
		folder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		rowMenu(list.getChildAt(1), 0);
		AlertDialog move = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) move.findViewById(R.id.spinner_folder)).setSelection(1);
		move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Frankfurt local", "VFR", "Frankfurt local back"), titles(list));
		rowMenu(list.getChildAt(1), 0);
		folder = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) folder.findViewById(co.melvetro.ot.R.id.txt_Value)).setText("VFR trips");
		folder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Frankfurt local", "VFR trips", "Frankfurt local back"), titles(list));
		rowMenu(list.getChildAt(1), 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Frankfurt local"), titles(list));
	}

	/** Auto-route at 2000 ft by airspace corners between points west and east of the Frankfurt CTR (class D, blocked by default), then apply. */
	@Test
	public void autoRoute() throws Exception {
		MainActivity a = start();
		Route route = ActiveRoute.get(a);
		route.addLeg(a, new Coordinates(50.05, 8.30));
		route.addLeg(a, new Coordinates(50.05, 8.85));
		RouteTools.updateUIWithActiveRoute(a);
		a.ui.waypointsDrawer.toolbarDrawer.getMenu().performIdentifierAction(R.id.action_auto_route, 0);
		AutoRouterActivity r = Robolectric.buildActivity(AutoRouterActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		((MaterialTextInput) r.findViewById(R.id.txt_cruiseAltitude)).setText("2000");
		((SelectableComboBox) r.findViewById(R.id.cb_WaypointTypes)).setSelectedValues(new IntegerList(new int[]{NavigationMap.WaypointType.Airspaces.ordinal()}));
		r.findViewById(R.id.pb_autoRoute).performClick();
		for (int i = 0; i < 3000 && r.findViewById(R.id.pb_applyRoute).getVisibility() != View.VISIBLE; i++) idle(10);
		r.findViewById(R.id.pb_applyRoute).performClick();
		assertEquals(AutoRouterActivity.RESULT_ROUTE_APPLIED, shadowOf(r).getResultCode());
		assertEquals(3, ActiveRoute.get(a).getLegCount());
		assertEquals("D FRANKFURT CTR", ActiveRoute.get(a).getLeg(1).getName(a, false));
	}

	/** The drawer's verify button lists the Frankfurt CTR the route crosses; a tap highlights it on the map. */
	@Test
	public void verifyRoute() throws Exception {
		MainActivity a = start();
		Route route = threeWaypoints(a);
		a.uiRouteInfo.waypointDrawerVerify.performClick();
		ViewGroup crossed = ShadowDialog.getLatestDialog().findViewById(R.id.ctCrossedAirspaces);
		for (int i = 0; i < 1000 && crossed.getChildCount() == 0; i++) idle(10);
		assertEquals(1, crossed.getChildCount());
		assertEquals("FRANKFURT CTR", RouteVerifier.Cache.getCached(route).routeVerifierResult.crossedAirspaces.iterator().next().Name);
		TextView name = ((AirspaceView) crossed.getChildAt(0)).ui.AirspaceName;   // the row has the list's width: the name shows on one line
		assertEquals("FRANKFURT CTR", name.getText().toString());
		assertTrue(name.getWidth() >= name.getPaint().measureText("FRANKFURT CTR"));
		// back from the map manager with a tile chosen: the map zooms in beyond the world map
		ShadowEnvironment.setExternalStorageState(a.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
		MapSettings.getInstance(a).setSelectedTiles(a, new HashMap<>(Map.of("N55E5N50E10", MapSettings.SelectedTileMode.BaseZoomLevels)));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_manage_maps));
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 100, null);
		for (int i = 0; i < 1000 && a.mapView.getMaxZoomLevel() <= 3; i++) idle(10);
		a.mapView.draw(new Canvas(Bitmap.createBitmap(a.mapView.getWidth(), a.mapView.getHeight(), Bitmap.Config.ARGB_8888)));   // a frame on screen
		crossed.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, a.ui.pbDisableHighlights.getVisibility());
		// the whole CTR lies in view, to a pixel
		BoundingBox ctr = RouteVerifier.Cache.getCached(route).routeVerifierResult.crossedAirspaces.iterator().next().Polygon.getBoundingBox();
		com.mapbox.mapboxsdk.geometry.BoundingBox view = a.mapView.getBoundingBox();
		double px = (view.getLonEast() - view.getLonWest()) / a.mapView.getWidth();
		assertTrue(view.getLatNorth() + px >= ctr.lat_North && view.getLatSouth() - px <= ctr.lat_South && view.getLonWest() - px <= ctr.lng_West && view.getLonEast() + px >= ctr.lng_East);
		// from FFM at 4000 ft the route passes over the CTR: its clearance row shows the remark
		route.removeLeg(a, 0);
		route.setCruiseAltitude(a, 4000 * 0.3048);
		a.uiRouteInfo.waypointDrawerVerify.performClick();
		ViewGroup clearances = ShadowDialog.getLatestDialog().findViewById(R.id.ctAirspaceClearances);
		for (int i = 0; i < 1000 && clearances.getChildCount() == 0; i++) idle(10);
		TextView remark = ((AirspaceView) clearances.getChildAt(0)).ui.txtRemark;
		assertTrue(remark.getText().toString().startsWith("Closest at 1500 ft above") && remark.getWidth() > 0);
	}

	// ---- rules the jobs rest on

	/**
	 * Three plain waypoints flown with the example aircraft from AircraftTools (no climb:
	 * the route starts away from an airport at cruise altitude). Each leg is the great-circle
	 * distance (R = 6371 km), its course the initial true course, its heading (no wind) the mean
	 * of the initial and final course, its time distance / 110 kt.
	 */
	@Test
	public void legsMatchHandComputation() throws Exception {
		MainActivity a = start();
		Route route = new Route(a);
		double[][] wp = {{50.0, 8.0}, {50.4, 8.6}, {50.1, 9.3}};
		for (double[] p : wp) route.addLeg(a, new Coordinates(p[0], p[1]));
		double speed = 110 * 1852 / 3600.0, total = 0;
		for (int i = 0; i < 2; i++) {
			double f1 = Math.toRadians(wp[i][0]), f2 = Math.toRadians(wp[i + 1][0]), dl = Math.toRadians(wp[i + 1][1] - wp[i][1]);
			double h = Math.pow(Math.sin((f2 - f1) / 2), 2) + Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(dl / 2), 2);
			double distance = 2 * 6371000 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
			double course = (Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2), Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl))) + 360) % 360;
			double back = Math.toDegrees(Math.atan2(Math.sin(-dl) * Math.cos(f1), Math.cos(f2) * Math.sin(f1) - Math.sin(f2) * Math.cos(f1) * Math.cos(-dl)));
			double finalCourse = (back + 180 + 360) % 360;
			Leg leg = route.getLeg(i);
			assertEquals(1, leg.getLegItemCount());
			assertEquals(distance, leg.getTotalDistance(), 1e-6);
			assertEquals(course, leg.getStateStart().trueCourse, 1e-9);
			assertEquals((course + finalCourse) / 2, leg.getFirstLegItem().averageTrueHeading, 1e-6);
			assertEquals(distance / speed, leg.getTotalTime(), 1e-6);
			total += distance / speed;
		}
		assertEquals(Math.round(total), route.getTotalETE());
		// the route line (verification corridor) runs through the waypoints in flight order
		List<Point> line = route.toLineString().getPoints();
		for (int i = 0; i < 3; i++) assertEquals(0, oT.Geo.getDistance(ICoordinates.castPoint(line.get(i)), new Coordinates(wp[i][0], wp[i][1])), 1);
	}

	/** The top of climb out of EDDF (364 ft) to 2000 ft lies where 700 ft/min at 110 kt reaches the altitude, on the course. */
	@Test
	public void topOfClimbPlacedByClimbRateAndSpeed() throws Exception {
		MainActivity a = start();
		Route route = new Route(a);
		route.setCruiseAltitude(a, 609.6);
		Coordinates eddf = Data.aip.getAirportByIdent(a, "EDDF").coords, east = new Coordinates(50.0333, 9.5);
		route.addLeg(a, Data.aip.getAirportByIdent(a, "EDDF"));
		route.addLeg(a, east);
		List<ClimbWaypoint> climbs = route.getAllCurrentClimbWaypoints();
		assertEquals(1, climbs.size());
		double climbRate = 700 * 0.3048 / 60, speed = 110 * 1852 / 3600.0;
		double expected = (609.6 - 364 * 0.3048) / climbRate * speed;
		assertEquals(expected, oT.Geo.getDistance(eddf, climbs.get(0)), 0.5);
		assertEquals(oT.Geo.getBearing(eddf, east), oT.Geo.getBearing(eddf, climbs.get(0)), 0.01);
	}

	/** A waypoint counts as passed within 500 m in any direction, or within 2 NM when 85 degrees or more off the heading. */
	@Test
	public void navigationSwitchesAtThresholds() {
		Coordinates wp = new Coordinates(50.0, 8.5);
		// dead ahead (heading north, waypoint north of the aircraft)
		assertTrue(RouteLocationInterface.checkIfWaypointIsReached(wp, oT.Geo.getDestination(wp, 180, 499), 0));
		assertFalse(RouteLocationInterface.checkIfWaypointIsReached(wp, oT.Geo.getDestination(wp, 180, 501), 0));
		assertFalse(RouteLocationInterface.checkIfWaypointIsReached(wp, oT.Geo.getDestination(wp, 180, 3000), 0));
		// abeam on either side, and behind
		assertTrue(RouteLocationInterface.checkIfWaypointIsReached(wp, oT.Geo.getDestination(wp, 270, 3600), 0));
		assertTrue(RouteLocationInterface.checkIfWaypointIsReached(wp, oT.Geo.getDestination(wp, 90, 3600), 0));
		assertTrue(RouteLocationInterface.checkIfWaypointIsReached(wp, oT.Geo.getDestination(wp, 0, 3000), 0));
		assertFalse(RouteLocationInterface.checkIfWaypointIsReached(wp, oT.Geo.getDestination(wp, 270, 3800), 0));
		// 80 degrees off is still ahead
		assertFalse(RouteLocationInterface.checkIfWaypointIsReached(wp, oT.Geo.getDestination(wp, 260, 3000), 0));
	}

	/** Each file format reads back the route it wrote: the AIP points as such, a plain point within the format's precision. */
	@Test
	public void convertersRoundTrip() throws Exception {
		MainActivity a = start();
		Route route = threeWaypoints(a);
		route.addLeg(a, new Coordinates(50.2, 8.9));
		for (IRouteConverter converter : List.of(new AviaMapsConverter(), new GarminFPLConverter(), new GarminGFPConverter(), new GPXConverter())) {
			String file = converter.export(a, route);
			Route[] back = new Route[1];
			converter.importRoute(a, new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)), r -> back[0] = r);
			back[0].handleJustLoadedRoute(a);
			String name = converter.getFileEnding();
			assertEquals(name, 4, back[0].getLegCount());
			assertEquals(name, "EDDF", back[0].getLeg(0).getAirport().icao);
			assertEquals(name, "FFM", back[0].getLeg(1).getNavaid().ident);
			assertEquals(name, "EDFE N", back[0].getLeg(2).getReportingPoint().ident);
			assertEquals(name, 0, oT.Geo.getDistance(route.getLeg(3).getCoords(), back[0].getLeg(3).getCoords()), 100);
		}
	}

	/** A* goes around (or over) the class D CTR only while class D is blocked; unblocked, it flies straight through at 2000 ft. */
	@Test
	public void autoRouterAvoidsBlockedAirspaceOnly() throws Exception {
		MainActivity a = start();
		Route route = new Route(a);
		route.addLeg(a, new Coordinates(50.05, 8.30));
		route.addLeg(a, new Coordinates(50.05, 8.85));
		Airspace ctr = Data.aip.getAirspacesByCoords(a, new Coordinates(50.05, 8.6), false).get(0);
		double buffer = NavigationMap.DEFAULT_VERTICAL_SAFETY_BUFFER, top = ctr.Top.getValueAsMeter() + buffer;
		for (boolean blocked : new boolean[]{false, true}) {
			AircraftModel model = route.getAircraftModel(a);
			NavigationPoint<?> start = NavigationPoint.forRouteWaypoint(route.getLeg(0), model, 609.6), goal = NavigationPoint.forRouteWaypoint(route.getLeg(1), model, 609.6);
			NavigationMap map = new NavigationMap(a, model, route.getAircraftStateStart(a), 609.6, buffer, NavigationMap.DEFAULT_LATERAL_SAFETY_BUFFER,
					NavigationMap.DEFAULT_MAX_LEG_LENGTH, 0, Set.of(NavigationMap.WaypointType.Airspaces),
					blocked ? new HashSet<>(Set.of(Airspace.AirspaceClasses.D)) : new HashSet<>(), 304.8, start, goal, null);
			List<NavigationPoint<?>> path = oT.Pathfinding.AStar.findPath(map, null, AStar.Mode.OptimumFiltered).path;
			if (!blocked) assertEquals(2, path.size());
			else for (int i = 1; i < path.size(); i++)
				assertTrue(path.get(i - 1) + " - " + path.get(i), Math.min(path.get(i - 1).altitude(), path.get(i).altitude()) >= top - 1e-6
						|| !ctr.Polygon.doesLineIntersect(path.get(i - 1).point(), path.get(i).point()));
		}
	}

	/** Two draws of the profile ask for a tile still being made: both are told, and it is made once. */
	@Test
	public void bothWaitersOfAPendingProfileTileAreTold() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		LruCache<String, String> cache = new LruCache<String, String>(10) {
			@Override protected String create(String key) {
				try { release.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
				return key;
			}
		};
		List<String> told = new ArrayList<>();
		cache.getIfExistsOrAsync("tile", told::add);
		cache.getIfExistsOrAsync("tile", told::add);
		release.countDown();
		for (int i = 0; i < 300 && told.size() < 2; i++) idle(10);
		assertEquals(List.of("tile", "tile"), told);
		assertEquals(1, cache.createCount());
	}

	// ---- helpers

	private static MainActivity start() throws Exception {
		Context c = StandIn.start();
		// each test has new app folders: oT makes its own again (a flag kept in the class says they exist)
		Field folders = oT.class.getDeclaredField("foldersSetup");
		folders.setAccessible(true);
		folders.set(null, false);
		installSampleAip(c);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ActiveRoute.getInstance(a).reset(a);
		return a;
	}

	/** Finger drags up the screen until the view is wholly in sight. */
	public static void dragTo(Activity a, View v) {
		View decor = a.getWindow().getDecorView();
		Rect seen = new Rect();
		for (int i = 0; i < 10 && !(v.getGlobalVisibleRect(seen) && seen.height() == v.getHeight()); i++)
			touch(decor, decor.getWidth() / 2f, decor.getHeight() * 0.8f, decor.getHeight() * 0.3f);
		assertTrue("dragged into sight", v.getGlobalVisibleRect(seen) && seen.height() == v.getHeight());
	}

	/** A finger put down at (x, y0), moved to y1 and lifted. */
	private static void touch(View decor, float x, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 10; i++) decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idle(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the name into the save/import dialog and confirms it. */
	private static void confirmNameDialog(String name) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txt_Name)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

	}

	/** Long-presses a route manager row and picks the item at position from its menu. */
	private static void rowMenu(View row, int position) {
		row.findViewById(R.id.listItem_rippleContainer).performLongClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The route manager's rows by title: loose routes, then each folder followed by its routes. */
	private static List<String> titles(ViewGroup list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.listItem_title)).getText().toString());
		return titles;
	}

	private static String headUpValue(View headUp) {
		return ((TextView) headUp.findViewById(R.id.head_up_value)).getText().toString();
	}

	/** The sample AIP tile from the stand-in data server, unpacked and registered as MapDownloader does (also SurveyJobTest's, before the app starts). */
	public static void installSampleAip(Context c) {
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

	/** EDDF - FFM - EDFE N (airport, VOR-DME, reporting point) added as the waypoint dialog adds them, then the drawer refreshed. */
	private static Route threeWaypoints(MainActivity a) {
		Route route = ActiveRoute.get(a);
		route.addLeg(a, Data.aip.getAirportByIdent(a, "EDDF"));
		route.addLeg(a, Data.aip.getNavaidByIdent(a, "FFM"));
		route.addLeg(a, Data.aip.getReportingPointByIdent(a, "EDFE N"));
		RouteTools.updateUIWithActiveRoute(a);
		shadowOf(Looper.getMainLooper()).idle();
		return route;
	}
}

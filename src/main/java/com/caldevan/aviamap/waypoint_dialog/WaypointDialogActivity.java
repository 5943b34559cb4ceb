/*
 * Shows a dialog of swipeable tabs for one map waypoint and, optionally, the waypoints around it.
 * The waypoint can be an airport, navaid, reporting point, user waypoint, climb/descent point,
 * plain coordinates, the direct-to origin or the current location. onCreate splits the "id" extra
 * into a type and an identifier, resolves the object, adds its fragment as the first tab, then
 * adds nearby items within a radius, skipping the one already shown. While the activity is
 * started, a local broadcast receiver refreshes the shared user position and heading fields and
 * asks every fragment to recompute its bearing. MyPagerAdapter keeps its fragments, titles and tab
 * views in parallel lists, so one index addresses all three.
 */
package com.caldevan.aviamap.waypoint_dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import co.melvetro.views.PagerSlidingTabStrip;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.db.UserWaypointDao;
import com.caldevan.aviamap.db.dbUserWaypoint;
import com.caldevan.aviamap.map.filter.FilterAIP;
import com.caldevan.aviamap.route.ClimbWaypoint;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.Icons;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.views.MyScrollView;
import com.caldevan.aviamap.waypoints.UserWaypoint;

import java.util.ArrayList;
import java.util.List;

public class WaypointDialogActivity extends AppCompatActivity {
	/**
	 * Says how userHeading is measured; both the intent and the broadcast carry it as an index
	 * into values(), so reordering these constants changes what stored integers mean.
	 */
	public enum eUserHeadingTypes {
		MAGNETIC,
		GPS
	}

	/**
	 * For coordinates, direct-to-origin and current location the whole EXTRA_ID equals the
	 * constant; every other type is sent as "prefix identifier", separated by the first space.
	 */
	public static final String IDTYPE_COORDS = "tempMarkers";
	public static final String IDTYPE_AIRPORT = "airport";
	public static final String IDTYPE_NAVAID = "navaid";
	public static final String IDTYPE_REPORTINGPOINT = "reportingPoint";
	public static final String IDTYPE_USER_WAYPOINT = "userWaypoint";
	public static final String IDTYPE_CLIMB_WAYPOINT = "climbWaypoint";
	public static final String IDTYPE_DIRECT_TO_ORIGIN = "directToOrigin";
	public static final String IDTYPE_CURRENT_LOCATION = "currentLocation";
	/**
	 * Marker inside a user-waypoint identifier; the digits after it are a leg index into the
	 * active route, e.g. "userWaypoint activeRoute3" reads the user waypoint of leg 3.
	 */
	public static final String ID_USER_WAYPOINT_INROUTE = "activeRoute";

	// Input parameters
	public static final String EXTRA_ID = "id";
	/**
	 * Both default to 0 when absent; the resulting coordinates pick the best-fitting object among
	 * same-id candidates and are the centre of the nearby search.
	 */
	public static final String EXTRA_LAT = "lat";
	public static final String EXTRA_LNG = "lng";
	/**
	 * Default -1; climb/descent tabs are always given -2 instead of this value.
	 */
	public static final String EXTRA_LIST_POSITION = "listPosition";
	public static final String EXTRA_SELECT_FUEL_TAB = "FuelTab";
	/**
	 * Default -1; the first tab receives the raw value, while the nearby search and the nearby
	 * tabs use 5000 m whenever it is 0 or below.
	 */
	public static final String EXTRA_NEARBY_RADIUS = "radius";
	public static final String EXTRA_SHOW_BEARING = "showBearing";
	public static final String EXTRA_SHOW_NEARBY = "showNearby";
	/**
	 * Defaults to 0 and is only handed to the auto-hide filters when deciding which nearby items
	 * to show.
	 */
	public static final String EXTRA_GND_RESOLUTION = "gnd_resolution";
	public static final String EXTRA_CLOSE_BTN_ONLY = "CloseBtnOnly";

	// Return parameters
	public static final String RESULT_DIRECT_TO = "directTo";
	public static final String RESULT_DIRECT_TO_HINT = "directToHint";
	public static final String RESULT_UPDATE_USER_WAYPOINTS = "updateUserWaypoints";
	public static final String RESULT_HIDE_AC_SYMBOL = "hideACSymbol";
	public static final String RESULT_CLEAR_TEMP_MARKERS = "clearTempMarkers";
	public static final String RESULT_NEXT_WAYPOINT_INDEX = "nextWaypointIndex";
	public static final String RESULT_SET_DEBUG_LOCATION = "setDebugLocation";

	/**
	 * Stays null until a position arrives, either from the launching intent or from a
	 * HEADING_POSITION broadcast.
	 */
	public Coordinates userCoords = null;
	/**
	 * Starts at -999 and keeps that value when no heading extra is supplied.
	 */
	public float userHeading = -999;
	public eUserHeadingTypes userHeadingType = eUserHeadingTypes.MAGNETIC;

	/**
	 * Collects result values; in this class only RESULT_CLEAR_TEMP_MARKERS is written, for the
	 * coordinates and current-location dialogs.
	 */
	Intent res = new Intent();
	/**
	 * Set to this activity first thing in onCreate; the adapter inflates tab views with it and
	 * calls finish() on it.
	 */
	public Activity context;
	public ViewPager mPager;
	public MyPagerAdapter myPagerAdapter;

	private LocalBroadcastManager localBroadcastManager;
	private BroadcastReceiver broadcastReceiver;

	/**
	 * Maps a Data waypoint type to the matching id prefix; any type without its own case falls
	 * back to IDTYPE_COORDS.
	 */
	public static String getIDTYPE_ByDataWaypointType(Data.eWaypointTypes iType) {
		switch (iType) {
			case airport:
				return IDTYPE_AIRPORT;
			case navaid:
				return IDTYPE_NAVAID;
			case reportingPoint:
				return IDTYPE_REPORTINGPOINT;
			case directToOrigin:
				return IDTYPE_DIRECT_TO_ORIGIN;
			case userWaypoint:
				return IDTYPE_USER_WAYPOINT;
			default:
				return IDTYPE_COORDS;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setContentView(R.layout.activity_waypoint);

		// Opened before parsing because it serves both the user-waypoint lookup by row id and the
		// nearby user-waypoint search.
		UserWaypointDao q = DataTools.getDB(context).userWaypointDao();

		//re-inject instance if needed
		if (Data.aipFilters == null) Data.aipFilters = new FilterAIP(context);
		// Must run before the switch below, since in-route user waypoints and climb waypoints read
		// Data.activeRoute.
		DataTools.restoreActiveRoute(context);

		//detect input parameters
		Intent in = getIntent();
		if (in == null) {
			finish();
			return;
		}

		//extract context and id
		String type, id = in.getStringExtra(EXTRA_ID);
		// A missing id ends the dialog; the other ids must contain a space, e.g. "airport LFPG"
		// gives type "airport" and id "LFPG".
		if (id == null) {
			finish();
			return;
		} else if (id.equals(IDTYPE_COORDS) || id.equals(IDTYPE_DIRECT_TO_ORIGIN) || id.equals(IDTYPE_CURRENT_LOCATION))
			type = id;
		else {
			// Splits only at the first space, so the rest may contain spaces: "climbWaypoint 2 1"
			// yields type "climbWaypoint" and id "2 1".
			int spaceIndex = id.indexOf(" ");
			type = id.substring(0, spaceIndex);
			id = id.substring(spaceIndex + 1);
		}

		//read parameters
		Coordinates coords = new Coordinates(in.getDoubleExtra(EXTRA_LAT, 0), in.getDoubleExtra(EXTRA_LNG, 0));
		int listPosition = in.getIntExtra(EXTRA_LIST_POSITION, -1);
		boolean showFuelTab = in.getBooleanExtra(EXTRA_SELECT_FUEL_TAB, false);
		double radius = in.getDoubleExtra(EXTRA_NEARBY_RADIUS, -1);

		//prepare view & pager
		myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(myPagerAdapter);
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				myPagerAdapter.updateTabTextColor(position);
			}
		});
		PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabStrip.setViewPager(mPager);

		// Position and heading are read only when a bearing is requested and fine location is
		// granted; otherwise userCoords stays null and userHeading stays -999.
		if (in.getBooleanExtra(EXTRA_SHOW_BEARING, false) && oT.Permissions.isFineLocationPermissionGranted(context)) {
			if (in.hasExtra("dLat") && in.hasExtra("dLng"))
				userCoords = new Coordinates(in.getDoubleExtra("dLat", 0), in.getDoubleExtra("dLng", 0));

			if (in.hasExtra("userHeading"))
				userHeading = in.getFloatExtra("userHeading", -999);

			if (in.hasExtra("userHeadingType"))
				userHeadingType = eUserHeadingTypes.values()[in.getIntExtra("userHeadingType", eUserHeadingTypes.MAGNETIC.ordinal())];
		}

		//add first tab (fragment)
		UserWaypoint uw = null;
		// When the object is not found, finish() is called but onCreate does not return, so the
		// nearby search below still runs before the activity closes.
		switch (type) {
			case IDTYPE_AIRPORT:
				Airport airport = Data.aip.getAirportByIdBestFit(context, id, coords);
				if (airport != null) {
					// The tab is titled with the ICAO code, or with the airport name when the code
					// is empty.
					myPagerAdapter.addItem(AirportFragment.newInstance(airport, radius, listPosition, showFuelTab), airport.icao.isEmpty() ? airport.name : airport.icao, Icons.getAirportIcon(context, airport, Icons.Themed.TabStrip));
				} else finish();
				break;
			case IDTYPE_NAVAID:
				Navaid navaid = Data.aip.getNavaidByIdBestFit(context, id, coords);
				if (navaid != null) {
					myPagerAdapter.addItem(NavaidFragment.newInstance(navaid, radius, listPosition), navaid.ident, Icons.getNavaidIcon(context, navaid, Icons.Themed.TabStrip));
				} else finish();
				break;
			case IDTYPE_REPORTINGPOINT:
				ReportingPoint rp = Data.aip.getReportingPointByIdBestFit(context, id, coords);
				if (rp != null) {
					myPagerAdapter.addItem(MiscFragment.newInstance(MiscFragment.eTypes.reportingPoint, rp, radius, listPosition), rp.ident, Icons.getReportingPointIcon(context, rp, Icons.Themed.TabStrip));
				} else finish();
				break;
			case IDTYPE_COORDS:
				myPagerAdapter.addItem(MiscFragment.newInstance(MiscFragment.eTypes.waypoint, coords, radius, listPosition), ("WP"), Icons.getWaypointMarkerIcon(context, Icons.Themed.TabStrip));
				// Tells the caller to clear its temporary markers once this dialog returns.
				oT.Intent.addResult(context, res, RESULT_CLEAR_TEMP_MARKERS, true);
				break;
			case IDTYPE_USER_WAYPOINT:
				// An in-route id such as "activeRoute3" reads the user waypoint of leg 3 of the
				// active route; any other id is taken as a database row id.
				if (id.startsWith(ID_USER_WAYPOINT_INROUTE)) {
					uw = Data.activeRoute.getLeg(oT.cInt(id.substring(ID_USER_WAYPOINT_INROUTE.length()))).getUserWaypoint();
				} else {
					dbUserWaypoint udb = q.getById(oT.cLong(id));
					if (udb != null) uw = udb.data;
				}
				if (uw != null) {
					myPagerAdapter.addItem(MiscFragment.newInstance(MiscFragment.eTypes.userWaypoint, uw, radius, listPosition), uw.getName(), Icons.getUserWaypointIcon(context, uw, Icons.Themed.TabStrip));
				} else finish();
				break;
			case IDTYPE_CLIMB_WAYPOINT:
				// The id holds "legIndex legItemIndex"; a part that fails to parse becomes -1, and
				// isValid() decides whether a tab is shown.
				String[] s = id.split(" ");
				ClimbWaypoint climbWaypoint = new ClimbWaypoint(Data.activeRoute, oT.cInt(s[0], -1), oT.cInt(s[1], -1));
				if (climbWaypoint.isValid()) {
					myPagerAdapter.addItem(MiscFragment.newInstance(MiscFragment.eTypes.climbDescent, climbWaypoint, radius, -2), Tools.getClimbDescentWPName(context, Data.activeRoute, climbWaypoint, true), Icons.getClimbDescentIcon(context, climbWaypoint.prevLegItem.type, climbWaypoint.nextLegItem.type, Icons.Themed.TabStrip));
				} else finish();
				break;
			case IDTYPE_DIRECT_TO_ORIGIN:
				myPagerAdapter.addItem(AirportFragment.newInstanceAsDirectToOrigin(coords, radius, listPosition, showFuelTab), ("ORIG"), oT.getDrawable(context, Tools.getAircraftIcon(context, Data.eIconDisplayTypes.Item)));
				break;
			case IDTYPE_CURRENT_LOCATION:
				myPagerAdapter.addItem(MiscFragment.newInstance(MiscFragment.eTypes.currentLocation, coords, radius, listPosition), ("ME"), oT.getDrawable(context, Tools.getAircraftIcon(context, Data.eIconDisplayTypes.Item)));
				oT.Intent.addResult(context, res, RESULT_CLEAR_TEMP_MARKERS, true);
				break;
		}
		// Nearby items are added unless the caller passes false.
		if (in.getBooleanExtra(EXTRA_SHOW_NEARBY, true)) {
			// search 5000 meters around the waypoint if no radius was given
			if (radius <= 0) radius = 5000;
			double gndResolution = in.getDoubleExtra(EXTRA_GND_RESOLUTION, 0);

			//add other climb/descent waypoints
			if (Data.activeRoute != null) {
				// Climb/descent points within the radius are added, except the one already in the
				// first tab; the comparison string is built in the same "legIndex legItemIndex"
				// form as a climb id.
				for (ClimbWaypoint cwp : Data.activeRoute.getAllCurrentClimbWaypoints()) {
					if (oT.Geo.getDistance(coords, cwp.getCoords()) < radius) {
						if (!type.equals(IDTYPE_CLIMB_WAYPOINT) || !id.equals(cwp.legIndex + " " + cwp.legItemIndex)) {
							myPagerAdapter.addItem(MiscFragment.newInstance(MiscFragment.eTypes.climbDescent, cwp, radius, -2), Tools.getClimbDescentWPName(context, Data.activeRoute, cwp, true), Icons.getClimbDescentIcon(context, cwp.prevLegItem.type, cwp.nextLegItem.type, Icons.Themed.TabStrip));
						}
					}
				}
			}

			//add other airports near this one
			for (Airport at : Data.aip.getAirportsWithinRadius(context, coords, radius, Data.aipFilters.airfieldsFilter, 3)) {
				// Skips the airport already shown when the first tab is an airport; the others
				// must also pass the ground-resolution auto-hide filter.
				if ((!type.equals(IDTYPE_AIRPORT)) || !at.id.equals(id))
					if (Data.aipFilters.autoHideFilter.filterAirfieldByGndRes(at, gndResolution))
						myPagerAdapter.addItem(AirportFragment.newInstance(at, radius, listPosition, showFuelTab), at.icao.isEmpty() ? at.name : at.icao, Icons.getAirportIcon(context, at, Icons.Themed.TabStrip));
			}

			//add other navaids near this one
			for (Navaid na : Data.aip.getNavaidsWithinRadius(context, coords, radius, Data.aipFilters.navaidsFilter, 3)) {
				// Navaids use only the same-id skip, with no ground-resolution check.
				if ((!type.equals(IDTYPE_NAVAID)) || !id.equals(na.id))
					myPagerAdapter.addItem(NavaidFragment.newInstance(na, radius, listPosition), na.ident, Icons.getNavaidIcon(context, na, Icons.Themed.TabStrip));
			}

			//add reporting points near this one
			if (!Data.aipFilters.reportingPointsFilter.isFilterActive()) {
				for (ReportingPoint r : Data.aip.getReportingPointsWithinRadius(context, coords, radius, 3)) {
					if ((!type.equals(IDTYPE_REPORTINGPOINT)) || !id.equals(r.id))
						if (Data.aipFilters.autoHideFilter.filterReportingPointByGndRes(gndResolution)) {
							myPagerAdapter.addItem(MiscFragment.newInstance(MiscFragment.eTypes.reportingPoint, r, radius, listPosition), r.ident, Icons.getReportingPointIcon(context, r, Icons.Themed.TabStrip));
						}
				}
			}

			//add user waypoints
			for (dbUserWaypoint u : q.getWithinRadius(coords, radius, 3)) {
				// For other first-tab types the type check already passes, so comparing against
				// uw, which is then null, decides nothing.
				if ((!type.equals(IDTYPE_USER_WAYPOINT)) || !u.data.equals(uw))
					if (Data.aipFilters.autoHideFilter.filterUserWaypointByGndRes(gndResolution))
						myPagerAdapter.addItem(MiscFragment.newInstance(MiscFragment.eTypes.userWaypoint, u.data, radius, listPosition), u.data.getName(), Icons.getUserWaypointIcon(context, u.data, Icons.Themed.TabStrip));
			}
		}

		//display result
		if (myPagerAdapter.getCount() == 0) {
			//no items, exit
			finish();
		} else {
			//show dialog
			myPagerAdapter.updateTabTextColor(0);
			// Sets the offscreen limit to the page count, so the pager keeps every page created
			// rather than dropping the ones off screen.
			mPager.setOffscreenPageLimit(myPagerAdapter.getCount());
		}

		MyScrollView scrollView = findViewById(R.id.scrollView);
		// After layout, the vertical-scroll flag is passed to each fragment so it can align its
		// button bar.
		scrollView.setListener(new MyScrollView.OnScrollableListener() {
			@Override
			public void onLayedOut(boolean bScrollableVertical, boolean bScrollableHorizontal) {
				myPagerAdapter.updateButtonBarAlignment(bScrollableVertical);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// onCreate may have finished before creating the manager; no receiver is registered in
		// that case.
		if (localBroadcastManager == null) return;

		// Register broadcast receiver to refresh user position and heading
		// while activity is visible
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				try {
					// A broadcast may omit any field; missing heading values fall back to the
					// current ones, and any exception is printed so a malformed broadcast does not
					// crash the activity.
					if (intent.hasExtra("dLat") && intent.hasExtra("dLng"))
						userCoords = new Coordinates(intent.getDoubleExtra("dLat", 0), intent.getDoubleExtra("dLng", 0));

					userHeadingType = eUserHeadingTypes.values()[intent.getIntExtra("userHeadingType", userHeadingType.ordinal())];
					userHeading = intent.getFloatExtra("userHeading", userHeading);

					myPagerAdapter.updateBearing();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// A fresh receiver is registered on every start and removed in onStop, so updates arrive
		// only between those calls.
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("HEADING_POSITION"));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Clearing the reference after unregistering keeps a second onStop from unregistering the
		// same receiver again.
		if (localBroadcastManager != null && broadcastReceiver != null) {
			localBroadcastManager.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	//########################################################
	// VIEW PAGER ADAPTER

	public class MyPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.CustomTabProvider, PagerSlidingTabStrip.PagerSlidingViewPagerAdapter {
		/**
		 * Parallel lists: addItem, replaceTab and removeTab change all three at the same index, so
		 * position n always refers to the same fragment, title and tab view.
		 */
		List<WaypointFragmentBase> fragments = new ArrayList<>();
		List<String> titles = new ArrayList<>();
		List<View> tabs = new ArrayList<>();

		MyPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		/**
		 * Serves the tab strip's interface by returning the same count the pager uses.
		 */
		@Override
		public int getItemCount() {
			return getCount();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		/**
		 * Appends a page; the title is cut by getLimitedString to 20, and its tab view is inflated
		 * without a parent so the tab strip can attach it.
		 */
		void addItem(WaypointFragmentBase f, String title, Drawable icon) {
			fragments.add(f);
			title = Tools.getLimitedString(title, 20);
			titles.add(title);
			View v = View.inflate(context, R.layout.view_nearby_waypoint, null);
			((TextView) v.findViewById(R.id.nearby_waypoint_id)).setText(title);
			((ImageView) v.findViewById(R.id.nearby_waypoint_icon)).setImageDrawable(icon);
			tabs.add(v);
			notifyDataSetChanged();
		}

		/**** PagerSlidingTabStrip.CustomTabProvider implementation ****/

		@Override
		public View getCustomTabView(ViewGroup parent, int position) {
			return tabs.get(position);
		}

		/**** PagerSlidingTabStrip.PagerSlidingViewPagerAdapter implementation ****/

		@Override
		public void tabSelected(View v) {
		}

		@Override
		public void tabUnselected(View v) {
		}

		/**
		 * Unselected tabs keep the default text RGB at alpha 150 of 255 and icons at alpha 150;
		 * the selected tab gets full opacity. iTab must be a valid index, which is why onCreate
		 * calls this only when the count is above zero.
		 */
		void updateTabTextColor(int iTab) {
			int defaultColor, unselectedColor;
			defaultColor = oT.getColor(context, R.color.waypointTabStripTextColor);
			unselectedColor = Color.argb(150, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor));

			for (View v : tabs) {
				((TextView) v.findViewById(R.id.nearby_waypoint_id)).setTextColor(unselectedColor);
				((ImageView) v.findViewById(R.id.nearby_waypoint_icon)).setImageAlpha(150);
			}
			((TextView) tabs.get(iTab).findViewById(R.id.nearby_waypoint_id)).setTextColor(defaultColor);
			((ImageView) tabs.get(iTab).findViewById(R.id.nearby_waypoint_icon)).setImageAlpha(255);
		}

		/**
		 * Reuses the existing tab view, changing only its text and icon, so the tab strip keeps
		 * the same view object.
		 */
		void replaceTab(int iTabIndex, WaypointFragmentBase f, String title, Drawable icon) {
			fragments.set(iTabIndex, f);
			title = Tools.getLimitedString(title, 20);
			titles.set(iTabIndex, title);
			View v = tabs.get(iTabIndex);
			((TextView) v.findViewById(R.id.nearby_waypoint_id)).setText(title);
			((ImageView) v.findViewById(R.id.nearby_waypoint_icon)).setImageDrawable(icon);
			notifyDataSetChanged();
		}

		/**
		 * Removing the last page closes the whole activity instead of leaving an empty pager.
		 */
		void removeTab(int iTabIndex) {
			fragments.remove(iTabIndex);
			titles.remove(iTabIndex);
			tabs.remove(iTabIndex);
			if (fragments.isEmpty()) context.finish();
			else notifyDataSetChanged();
		}

		/**
		 * Passes a position or heading update to every page, selected or not.
		 */
		void updateBearing() {
			for (WaypointFragmentBase wbf : fragments) {
				wbf.updateBearing();
			}
		}

		void updateButtonBarAlignment(boolean bAlignTop) {
			for (WaypointFragmentBase wbf : fragments) {
				wbf.updateButtonBarAlignment(bAlignTop);
			}
		}

		/**
		 * POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so replaced
		 * or removed fragments are not left showing their old content.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}

/*
 * Shows a tabbed dialog of waypoint details. It parses the "id" extra into a type and a key and
 * looks up the main item: an airport, navaid, reporting point, user waypoint, climb/descent point,
 * plain coordinates, current location or direct-to origin. That item becomes the first tab, and
 * when the nearby option is on, other items within a radius of the given coordinates are added as
 * further tabs. The inner adapter keeps three lists (fragments, titles, tab views) that share one
 * index per tab. While the activity is started, a local broadcast receiver updates the user
 * position and heading and tells every fragment to refresh its bearing.
 */
package com.caldevan.aviamap.waypoints.dialog;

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
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.ClimbWaypoint;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.graphics.Icons;
import com.caldevan.aviamap.views.MyScrollView;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.util.ArrayList;
import java.util.List;

public class WaypointDialogActivity extends AppCompatActivity{
    /**
     * Keys for the extras this activity reads (EXTRA_*) and the result flags it writes into res
     * (RESULT_*).
     */
    public static final String EXTRA_ID 				= "id",
            EXTRA_LAT = "lat",
            EXTRA_LNG = "lng",
            EXTRA_LIST_POSITION = "listPosition",
            EXTRA_NEARBY_RADIUS = "radius",
            EXTRA_SHOW_NEARBY = "showNearby",
            EXTRA_SHOW_BEARING = "showBearing",
            EXTRA_GND_RESOLUTION = "gnd_resolution",
            EXTRA_CLOSE_BTN_ONLY = "CloseBtnOnly",
            EXTRA_SELECT_FUEL_TAB="FuelTab",
            RESULT_CLEAR_TEMP_MARKERS = "clearTempMarkers",
            RESULT_SET_DEBUG_LOCATION = "setDebugLocation",
            RESULT_DIRECT_TO_HINT = "directToHint",
            RESULT_DIRECT_TO = "directTo",
            RESULT_HIDE_AC_SYMBOL = "hideACSymbol",
            RESULT_NEXT_WAYPOINT_INDEX  = "nextWaypointIndex",
            RESULT_UPDATE_USER_WAYPOINTS = "updateUserWaypoints";

    /**
     * Tells which reference userHeading uses. The enum is sent as an ordinal: 0 is MAGNETIC and 1
     * is GPS.
     */
    public enum eUserHeadingTypes{
        MAGNETIC,
        GPS
    }

    /**
     * These start as null, -999 and MAGNETIC, and they change only when bearing display is allowed
     * in onCreate or when a broadcast arrives.
     */
    public Coordinates userCoords=null;
    public float userHeading=-999;
    public eUserHeadingTypes userHeadingType = eUserHeadingTypes.MAGNETIC;

    /**
     * The "id" extra is one of three forms. It can be exactly IDTYPE_COORDS,
     * IDTYPE_DIRECT_TO_ORIGIN or IDTYPE_CURRENT_LOCATION, or it can be "<type> <key>".
     * ID_USER_WAYPOINT_INROUTE is a key prefix for a user waypoint stored in an active-route leg.
     */
    public static final String IDTYPE_NAVAID = "navaid", IDTYPE_AIRPORT = "airport",
            IDTYPE_REPORTINGPOINT = "reportingPoint", IDTYPE_COORDS = "tempMarkers",
            IDTYPE_DIRECT_TO_ORIGIN = "directToOrigin", IDTYPE_USER_WAYPOINT = "userWaypoint",
            ID_USER_WAYPOINT_INROUTE ="activeRoute",
            IDTYPE_CURRENT_LOCATION = "currentLocation", IDTYPE_CLIMB_WAYPOINT="climbWaypoint";
    /**
     * Types not listed here fall through to IDTYPE_COORDS, so no Data type maps to the climb
     * waypoint or current location ids.
     */
    public static String getIDTYPE_ByDataWaypointType(Data.eWaypointTypes waypointType){
        switch (waypointType){
            case airport: return IDTYPE_AIRPORT;
            case navaid: return IDTYPE_NAVAID;
            case reportingPoint: return IDTYPE_REPORTINGPOINT;
            case directToOrigin: return IDTYPE_DIRECT_TO_ORIGIN;
            case userWaypoint: return IDTYPE_USER_WAYPOINT;
            default: return IDTYPE_COORDS;
        }
    }
    public Activity context;
    public ViewPager mPager;
    public MyPagerAdapter myPagerAdapter;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Collects the result flags set through oT.Intent.addResult, such as
     * RESULT_CLEAR_TEMP_MARKERS.
     */
    Intent res = new Intent();

    public WaypointDialogActivity() {}



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setContentView(R.layout.activity_waypoint);

        // The DAO is fetched up front because both the main user-waypoint lookup and the nearby
        // query use it.
        UserWaypointDao userWaypointDao = DataTools.getDB(context).userWaypointDao();

        Intent intent=this.getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String id = intent.getStringExtra(EXTRA_ID);
        if (id==null) {
            finish();
            return;
        }

        // Every id other than the three bare ones must contain a space. For example, "airport
        // EDDF" splits into type "airport" and key "EDDF", and "climbWaypoint 2 5" splits into
        // type "climbWaypoint" and key "2 5".
        String idType=id;
        if (!id.equals(IDTYPE_COORDS) && !id.equals(IDTYPE_DIRECT_TO_ORIGIN) && !id.equals(IDTYPE_CURRENT_LOCATION)) {
            int pos=id.indexOf(" ");
            idType=id.substring(0,pos);
            id=id.substring(pos+1);
        }

        // Latitude and longitude default to 0. They serve as the best-fit hint for the lookups and
        // as the center of the nearby search.
        Coordinates coords=new Coordinates(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0));
        int listPosition=intent.getIntExtra(EXTRA_LIST_POSITION, -1);
        boolean bFuelTab = intent.getBooleanExtra(EXTRA_SELECT_FUEL_TAB, false);

        // A missing radius stays at -1 here, and the main tab's fragment gets this raw value. The
        // default of 5000 is applied only later, for the nearby search.
        double nearbyRadius=intent.getDoubleExtra(EXTRA_NEARBY_RADIUS, -1);

        myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());

        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(myPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                myPagerAdapter.updateTabTextColor(position);
            }
        });

        final PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabs);
        tabStrip.setViewPager(mPager);

        // Bearing data is taken from the extras only if the caller asked for it and fine location
        // permission is granted. Otherwise userCoords stays null and userHeading stays -999.
        boolean bShowBearing = intent.getBooleanExtra(EXTRA_SHOW_BEARING,false) && oT.Permissions.isFineLocationPermissionGranted(context);
        if (bShowBearing){
            if (intent.hasExtra("dLat") && intent.hasExtra("dLng"))
                userCoords = new Coordinates(intent.getDoubleExtra("dLat",0),intent.getDoubleExtra("dLng",0));

            if (intent.hasExtra("userHeading"))
                userHeading = intent.getFloatExtra("userHeading",-999);

            if (intent.hasExtra("userHeadingType"))
                userHeadingType = eUserHeadingTypes.values()[intent.getIntExtra("userHeadingType", eUserHeadingTypes.MAGNETIC.ordinal())];
        }

        // The active route feeds the climb waypoint lookup, in-route user waypoints and the nearby
        // climb/descent points.
        Route activeRoute = ActiveRoute.get(context);

        // Declared outside the switch so the nearby user-waypoint loop can skip the item already
        // shown as the main tab.
        UserWaypoint uwp = null;
        // Each case adds the main tab first, so it is tab 0. Calling finish() does not leave this
        // method, so after a failed lookup the nearby tabs below are still built.
        switch (idType) {
            case IDTYPE_CLIMB_WAYPOINT:
                // The key holds two numbers. For "2 5", parts[0] = 2 is the leg index and parts[1]
                // = 5 is the leg item index. Unparsable parts become -1, and isValid then decides
                // whether the tab is shown.
                String[] parts=id.split(" ");

                ClimbWaypoint climbWaypoint=new ClimbWaypoint(activeRoute, oT.cInt(parts[0],-1), oT.cInt(parts[1],-1));
                if (climbWaypoint.isValid())
                    myPagerAdapter.addItem(MiscFragment.newInstance(context, MiscFragment.eTypes.climbDescent, climbWaypoint, nearbyRadius, -2), Tools.getClimbDescentWPName(context, activeRoute, climbWaypoint, true),
                            Icons.getClimbDescentIcon(context, climbWaypoint.prevLegItem.type, climbWaypoint.nextLegItem.type, Icons.Themed.TabStrip));
                else
                    finish();
                break;

            case IDTYPE_AIRPORT:
                // The id is matched with the coordinates as a best-fit hint. The tab title is the
                // ICAO code, or the airport name when the code is empty.
                Airport airport = Data.aip.getAirportByIdBestFit(context, id, coords);
                if (airport != null)
                    myPagerAdapter.addItem(AirportFragment.newInstance(airport, nearbyRadius, listPosition, bFuelTab), airport.icao.isEmpty() ? airport.name : airport.icao, Icons.getAirportIcon(context, airport, Icons.Themed.TabStrip));
                else
                    finish();
                break;

            case IDTYPE_NAVAID:
                Navaid navaid = Data.aip.getNavaidByIdBestFit(context, id, coords);
                if (navaid != null)
                    myPagerAdapter.addItem(NavaidFragment.newInstance(navaid, nearbyRadius, listPosition), navaid.ident, Icons.getNavaidIcon(context, navaid, Icons.Themed.TabStrip));
                else
                    finish();
                break;

            case IDTYPE_REPORTINGPOINT:
                ReportingPoint reportingPoint = Data.aip.getReportingPointByIdBestFit(context, id, coords);
                if (reportingPoint != null)
                    myPagerAdapter.addItem(MiscFragment.newInstance(context, MiscFragment.eTypes.reportingPoint, reportingPoint, nearbyRadius, listPosition),
                            reportingPoint.ident, Icons.getReportingPointIcon(context, reportingPoint, Icons.Themed.TabStrip));
                else
                    finish();
                break;

            case IDTYPE_USER_WAYPOINT:
                // An in-route key such as "activeRoute3" leaves "3" after the prefix, so the
                // waypoint is read from leg 3 of the active route rather than from the database.
                if (id.startsWith(ID_USER_WAYPOINT_INROUTE)) {
                    String tmp = id.substring(ID_USER_WAYPOINT_INROUTE.length());
                    uwp = activeRoute.getLeg(oT.cInt(tmp)).getUserWaypoint();
                }else {
                    // Other keys are database row ids parsed as a long.
                    dbUserWaypoint userWaypoint = userWaypointDao.getById(oT.cLong(id));
                    if (userWaypoint != null)
                        uwp = userWaypoint.data;
                }

                if (uwp != null)
                    myPagerAdapter.addItem(MiscFragment.newInstance(context, MiscFragment.eTypes.userWaypoint, uwp, nearbyRadius, listPosition), uwp.getName(), Icons.getUserWaypointIcon(context, uwp, Icons.Themed.TabStrip));
                else
                    finish();

                break;

            // Raw coordinates and the current location both set RESULT_CLEAR_TEMP_MARKERS in res.
            // The direct-to origin case does not.
            case IDTYPE_COORDS:
                myPagerAdapter.addItem(MiscFragment.newInstance(context, MiscFragment.eTypes.waypoint, coords, nearbyRadius, listPosition), "WP", Icons.getWaypointMarkerIcon(context, Icons.Themed.TabStrip));

                oT.Intent.addResult(context, res, RESULT_CLEAR_TEMP_MARKERS, true);

                break;

            case IDTYPE_CURRENT_LOCATION:
                myPagerAdapter.addItem(MiscFragment.newInstance(context, MiscFragment.eTypes.currentLocation, coords, nearbyRadius, listPosition), "ME", oT.getDrawable(context,Tools.getAircraftIcon(context, Data.eIconDisplayTypes.Item)));

                oT.Intent.addResult(context, res, RESULT_CLEAR_TEMP_MARKERS, true);
                break;

            case IDTYPE_DIRECT_TO_ORIGIN:
                myPagerAdapter.addItem(AirportFragment.newInstanceAsDirectToOrigin(coords, nearbyRadius, listPosition, bFuelTab), "ORIG", oT.getDrawable(context, Tools.getAircraftIcon(context, Data.eIconDisplayTypes.Item)));
                break;
        }

        // Nearby tabs are on unless the caller passes false. A radius of zero or less becomes
        // 5000, in the same units used by getDistance and the within-radius queries.
        if (intent.getBooleanExtra(EXTRA_SHOW_NEARBY,true)) {
            if (nearbyRadius <= 0) nearbyRadius = 5000;
            // The ground resolution defaults to 0 and is only passed to the auto-hide filters.
            double gnd_resolution = intent.getDoubleExtra(EXTRA_GND_RESOLUTION, 0);


            FilterAIP filter = FilterAIP.getInstance(context);

            // Show climb/decent waypoint for current route (this is not a waypoint, but an extra info point)
            if (activeRoute.getLegCount()>0){
                // Climb/descent points inside the radius get their own tabs. The one already shown
                // as the main tab is skipped by comparing its "legIndex legItemIndex" text with
                // the key.
                for (ClimbWaypoint wp : activeRoute.getAllCurrentClimbWaypoints()) {
                    if (oT.Geo.getDistance(coords, wp) < nearbyRadius) {
                        if (idType.equals(IDTYPE_CLIMB_WAYPOINT)){
                            if (id.equals(wp.legIndex+ " " + wp.legItemIndex))
                                continue;
                        }

                        myPagerAdapter.addItem(MiscFragment.newInstance(context, MiscFragment.eTypes.climbDescent, wp, nearbyRadius, -2), Tools.getClimbDescentWPName(context, activeRoute, wp, true),
                                Icons.getClimbDescentIcon(context, wp.prevLegItem.type, wp.nextLegItem.type, Icons.Themed.TabStrip));
                    }
                }
            }

            // Airport fragment(s)
            List<Airport> airports = Data.aip.getAirportsWithinRadius(context, coords, nearbyRadius, filter.airfieldsFilter, 3);
            for (Airport a : airports) {
                // The main airport is skipped by id, and each remaining airport must pass the
                // auto-hide check for the current ground resolution.
                if (!(idType.equals(IDTYPE_AIRPORT) && a.id.equals(id)) &&
                        (filter.autoHideFilter.filterAirfieldByGndRes(context, a, gnd_resolution)))
                    myPagerAdapter.addItem(AirportFragment.newInstance(a, nearbyRadius, listPosition, bFuelTab), a.icao.isEmpty() ? a.name : a.icao, Icons.getAirportIcon(context, a, Icons.Themed.TabStrip));
            }

            // Navaids within range
            List<Navaid> navaids = Data.aip.getNavaidsWithinRadius(context, coords, nearbyRadius, filter.navaidsFilter, 3);
            for (Navaid n : navaids) {
                // Navaids skip only the main item. Unlike the other kinds, they get no
                // ground-resolution check.
                if (!(idType.equals(IDTYPE_NAVAID) && id.equals(n.id)))
                    myPagerAdapter.addItem(NavaidFragment.newInstance(n, nearbyRadius, listPosition), n.ident, Icons.getNavaidIcon(context, n, Icons.Themed.TabStrip));
            }

            // Reporting points within range
            List<ReportingPoint> reportingPoints = Data.aip.getReportingPointsWithinRadius(context, coords, nearbyRadius, filter.reportingPointsFilter, 3);
            for (ReportingPoint rp : reportingPoints) {
                // The reporting-point check receives only the context and the ground resolution,
                // not the point itself.
                if (!(idType.equals(IDTYPE_REPORTINGPOINT) && id.equals(rp.id)) && (filter.autoHideFilter.filterReportingPointByGndRes(context, gnd_resolution)))
                    myPagerAdapter.addItem(MiscFragment.newInstance(context, MiscFragment.eTypes.reportingPoint, rp, nearbyRadius, listPosition), rp.ident, Icons.getReportingPointIcon(context, rp, Icons.Themed.TabStrip));
            }

            // User waypoints within range
            List<dbUserWaypoint> wps = userWaypointDao.getWithinRadius(coords, nearbyRadius, 3);
            for (dbUserWaypoint wp : wps) {
                // The main user waypoint is skipped by equals() against uwp. The auto-hide check
                // again receives no waypoint.
                if (!(idType.equals(IDTYPE_USER_WAYPOINT) && wp.data.equals(uwp)) && (filter.autoHideFilter.filterUserWaypointByGndRes(context, gnd_resolution)))
                    myPagerAdapter.addItem(MiscFragment.newInstance(context, MiscFragment.eTypes.userWaypoint, wp.data, nearbyRadius, listPosition), wp.data.getName(), Icons.getUserWaypointIcon(context, wp.data, Icons.Themed.TabStrip));
            }
        }


        // If no tab was added, the dialog closes. Otherwise tab 0 is highlighted, and the
        // offscreen limit equals the tab count so every page stays alive while swiping.
        if (myPagerAdapter.getCount() == 0)
            finish();
        else {
            myPagerAdapter.updateTabTextColor(0);
            mPager.setOffscreenPageLimit(myPagerAdapter.getCount());

        }

        // After layout, the scroll view reports whether it can scroll vertically, and every
        // fragment aligns its button bar to match.
        MyScrollView scrollView=((MyScrollView)findViewById(R.id.scrollView));
        scrollView.setListener(new MyScrollView.OnScrollableListener() {
            @Override
            public void onLayedOut(boolean bScrollableVertical, boolean bScrollableHorizontal) {
                myPagerAdapter.updateButtonBarAlignment(bScrollableVertical);
            }
        });

    }

    /**
     * The receiver exists only between onStart and onStop. Setting it back to null in onStop stops
     * a second onStop from unregistering it twice.
     */
    private BroadcastReceiver broadcastReceiver;
    @Override
    protected void onStart() {
        super.onStart();

        if (localBroadcastManager!=null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Extras missing from the broadcast fall back to the current values. An
                    // out-of-range heading-type ordinal throws inside the try block and is only
                    // printed, so the update is dropped.
                    try {
                        if (intent.hasExtra("dLat") && intent.hasExtra("dLng")) {
                            userCoords = new Coordinates(
                                    intent.getDoubleExtra("dLat", 0),
                                    intent.getDoubleExtra("dLng", 0));
                        }
                        userHeadingType=eUserHeadingTypes.values()[intent.getIntExtra("userHeadingType", userHeadingType.ordinal())];
                        userHeading=intent.getFloatExtra("userHeading", userHeading);

                        myPagerAdapter.updateBearing();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // Listens only for "HEADING_POSITION" broadcasts sent through the app-local broadcast
            // manager.
            localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("HEADING_POSITION"));
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (localBroadcastManager != null && broadcastReceiver!=null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }


    /**
     * Index i refers to the same tab in fragments, titles and tabs. Every add, replace and remove
     * must change all three together, or the titles, views and pages will no longer match.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter
            implements PagerSlidingTabStrip.CustomTabProvider, PagerSlidingTabStrip.PagerSlidingViewPagerAdapter {
        List<WaypointFragmentBase> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<View> tabs=new ArrayList<>();

        MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemCount() {
            // The tab strip reads this count, which matches the pager's count.
            return getCount();
        }

        // Hook in PagerSlidingViewPagerAdapter
        @Override
        public void tabSelected(View tabView) {

        }
        @Override
        public void tabUnselected(View tabView) {

        }

        // Hook in CustomTabProvider
        @Override
        public View getCustomTabView(ViewGroup parent, int position) {
            // Returns the tab view that addItem already built, so the strip shows the same view
            // object that later color changes affect.
            return tabs.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /** Forces all pages to be recreated when the data set changes */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * The title is cut by Tools.getLimitedString to a limit of 20 before it is stored and
         * shown. The tab view is inflated without a parent so the tab strip can attach it.
         */
        void addItem(WaypointFragmentBase fragment, String title, Drawable icon) {
            fragments.add(fragment);
            title=Tools.getLimitedString(title, 20);
            titles.add(title);

            View tab= View.inflate(context, R.layout.view_nearby_waypoint, null);
            ((TextView)tab.findViewById(R.id.nearby_waypoint_id)).setText(title);
            ((ImageView)tab.findViewById(R.id.nearby_waypoint_icon)).setImageDrawable(icon);
            tabs.add(tab);
            // Because getItemPosition returns POSITION_NONE, each change rebuilds the pager's
            // pages.
            notifyDataSetChanged();
        }
        /**
         * Every tab is dimmed first, then the selected one is restored. For a text color of
         * argb(255, r, g, b), unselected tabs get argb(150, r, g, b) and icon alpha 150, while the
         * selected tab keeps full color and alpha 255. The index must be a valid tab.
         */
        void updateTabTextColor(int iSelectedTabIndex){
            int iTextColor=oT.getColor(context, R.color.waypointTabStripTextColor);

            int iDimmedColor=Color.argb(150, Color.red(iTextColor), Color.green(iTextColor), Color.blue(iTextColor));
            for (View tab: tabs) {
                ((TextView)tab.findViewById(R.id.nearby_waypoint_id)).setTextColor(iDimmedColor);
                ((ImageView)tab.findViewById(R.id.nearby_waypoint_icon)).setImageAlpha(150);
            }
            ((TextView)tabs.get(iSelectedTabIndex).findViewById(R.id.nearby_waypoint_id)).setTextColor(iTextColor);
            ((ImageView)tabs.get(iSelectedTabIndex).findViewById(R.id.nearby_waypoint_icon)).setImageAlpha(255);
        }

        // Replaces the content of an existing tab
        void replaceTab(int iTabIndex, WaypointFragmentBase fragment, String title, Drawable icon){
            // The existing tab view is reused and only its text and icon change, so the strip
            // keeps the same view at this index.
            fragments.set(iTabIndex, fragment);
            title=Tools.getLimitedString(title, 20);
            titles.set(iTabIndex, title);

            View tab=tabs.get(iTabIndex);
            ((TextView)tab.findViewById(R.id.nearby_waypoint_id)).setText(title);
            ((ImageView)tab.findViewById(R.id.nearby_waypoint_icon)).setImageDrawable(icon);
            notifyDataSetChanged();
        }

        // Removes a tab; closes the dialog when no tab is left
        void removeTab(int iTabIndex){
            // The same index is removed from all three lists to keep them aligned.
            fragments.remove(iTabIndex);
            titles.remove(iTabIndex);
            tabs.remove(iTabIndex);
            // When the last tab is removed, the activity finishes instead of notifying the pager.
            if (fragments.isEmpty())
                context.finish();
            else
                notifyDataSetChanged();
        }

        /**
         * Called from the broadcast receiver. It reaches every fragment because the offscreen
         * limit keeps all of them alive.
         */
        void updateBearing(){
            for (WaypointFragmentBase f: fragments) {
                f.updateBearing();
            }
        }

        /**
         * Called with the scroll view's vertical scrollability, and it forwards that flag to every
         * fragment.
         */
        void updateButtonBarAlignment(boolean bAlignTop){
            for (WaypointFragmentBase f: fragments) {
                f.updateButtonBarAlignment(bAlignTop);
            }
        }
    }

}

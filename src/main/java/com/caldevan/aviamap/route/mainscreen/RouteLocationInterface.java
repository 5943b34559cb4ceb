/*
 * Runs the route navigation head-up display. As a location listener it takes each fix and heading,
 * decides when the next waypoint of the active route counts as reached, and fills five head-up
 * views with that waypoint's label, bearing, distance and times. The navigation flag and the
 * next-waypoint index live in static fields of Data, which route editing code shares; that code
 * calls OnRouteHasChanged, OnWaypointWasMoved and OnWaypointWasRemoved so the index keeps pointing
 * at the right leg. The distance and time display choices are picked from popup menus and saved to
 * text files, while the auto-activation mode and waypoint popups come from shared preferences.
 * Navigation needs at least two legs and is switched off otherwise.
 */
package com.caldevan.aviamap.route.mainscreen;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import co.melvetro.ot.datetime.DateTimeEnum;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.LocationHandling;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;
import com.caldevan.aviamap.waypoints.user.UserWaypointsLocationInterface;

import java.util.Date;
import java.util.TimeZone;

public class RouteLocationInterface implements LocationHandling.OnLocationHeadingListener {
    /**
     * Two nautical miles (2 × 1852 m). Inside this radius a waypoint counts as reached only once
     * it lies abeam or behind the current heading.
     */
    public final static double DISTANCE_SWITCH_TO_NEXT_WAYPOINT_ABEAM = 3704;
    /**
     * Inside 500 m a waypoint counts as reached whatever the heading.
     */
    private static final double DISTANCE_SWITCH_TO_NEXT_WAYPOINT_INFRONT = 500;
    //
    private static final String AUTO_ACTIVATE_MODE_MOVING = "moving";
    private static final String AUTO_ACTIVATE_MODE_STATIONARY = "stationary";
    private static final String AUTO_ACTIVATE_MODE_NEVER = "never";
    /**
     * Ten nautical miles (18520 m) around the first leg, used by the stationary auto-enable check.
     */
    private static final double DISTANCE_AUTO_ENABLE = 10 * 1852;
    /**
     * About 29 knots. At or above this ground speed the aircraft is treated as airborne, both for
     * auto-enable and for holding the last waypoint instead of ending the route.
     */
    private static final double SPEED_CONSIDER_FLYING = 15;// in m/s
    //
    private static final String DISTANCE_TYPE_WP = "nextWP";
    private static final String DISTANCE_TYPE_TOTAL = "total";
    //
    private static final String TIME_TYPE_ETE = "ETE";
    private static final String TIME_TYPE_ETA = "ETA";
    //
    private final View headup_nextWP;
    private final View headup_distWP;
    private final View headup_bearingWP;
    private final View headup_timeWP;
    private final View headup_timeDest;
    private final MainActivity context;
    private final UnitPrefs unitPrefs;
    private String distanceType;
    private String nextWP_TimeType;
    private String total_TimeType;
    private String AutoActivateRouteMode;
    private boolean bShowUserWaypointsPopups;
    /**
     * True once showRouteHeadUpViews has run since the last disable. updateViews checks it so the
     * views are made visible before values are written.
     */
    private boolean bHeadUpVisible = false;
    /**
     * Last non-null fix. It stays null until the first fix arrives, and while it is null
     * auto-enable and waypoint switching cannot happen.
     */
    private Location latestLocation = null;
    /**
     * Heading that arrived together with latestLocation, used for the abeam test.
     */
    private double latestHeading = 0;

    public RouteLocationInterface(MainActivity mContext) {
        context = mContext;
        unitPrefs = UnitPrefs.getInstance(mContext);
        // The settings are loaded before any listener can run, because the location callbacks read
        // the auto-activate mode.
        reloadSettings();
        // The three display choices are restored from the files that the popup menus below write.
        nextWP_TimeType = oT.IO.readAllText(mContext, "settings/headUp_nextWP_Time.conf");
        total_TimeType = oT.IO.readAllText(mContext, "settings/headUp_total_Time.conf");
        distanceType = oT.IO.readAllText(mContext, "settings/headUp_Distance.conf");

        // The same touch listener is shared by all the tappable head-up fields.
        View.OnTouchListener headUpOnTouchListener = Tools.getHeadUpOnTouchListener(mContext);

        headup_bearingWP = mContext.findViewById(R.id.headup_bearingWP_container);
        headup_bearingWP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });//Dummy on click Listener to consume clicks

        headup_nextWP = mContext.findViewById(R.id.headup_nextWP_container);
        headup_nextWP.setOnTouchListener(headUpOnTouchListener);
        // The menu steps the index forward or back. setNextWaypointIndex ignores steps outside the
        // leg range, so at the first or last leg the choice only refreshes the UI.
        headup_nextWP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                popup.inflate(R.menu.menu_headup_waypoint);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.action_waypoint_next) {
                            setNextWaypointIndex(Data.nextWaypointIndex + 1);
                        } else if (itemId == R.id.action_waypoint_previous) {
                            setNextWaypointIndex(Data.nextWaypointIndex - 1);
                        }
                        // The route UI is refreshed even when the index did not change.
                        RouteTools.updateUIWithActiveRoute(context, true, RouteTools.eHeadUpUpdateModes.notAtAll, RouteTools.eDrawerUpdateModes.complete);
                        return true;
                    }
                });
                popup.show();//showing popup menu
            }
        });

        headup_distWP = mContext.findViewById(R.id.headup_distWP_container);
        headup_distWP.setOnTouchListener(headUpOnTouchListener);
        // Choosing the distance type saves it and then redraws both the title and the value, since
        // the label and the number both depend on it.
        headup_distWP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                popup.inflate(R.menu.menu_headup_distancetype);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.action_distanceType_WP) {
                            distanceType = DISTANCE_TYPE_WP;
                        } else if (itemId == R.id.action_distanceType_Destination) {
                            distanceType = DISTANCE_TYPE_TOTAL;
                        }
                        // The choice is written before the refresh so that it survives a restart.
                        oT.IO.writeAllText(context, "settings/headUp_Distance.conf", distanceType);
                        updateTitles();
                        updateViews();
                        return true;
                    }
                });
                popup.show();//showing popup menu
            }
        });

        headup_timeWP = mContext.findViewById(R.id.headup_timeWP_container);
        headup_timeWP.setOnTouchListener(headUpOnTouchListener);
        // Same pattern as the distance menu, but it sets the time mode of the next-waypoint field.
        headup_timeWP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                popup.inflate(R.menu.menu_headup_timetype);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.action_timeType_ETE) {
                            nextWP_TimeType = TIME_TYPE_ETE;
                        } else if (itemId == R.id.action_timeType_ETA) {
                            nextWP_TimeType = TIME_TYPE_ETA;
                        }
                        oT.IO.writeAllText(context, "settings/headUp_nextWP_Time.conf", nextWP_TimeType);
                        updateTitles();
                        updateViews();
                        return true;
                    }
                });
                popup.show();//showing popup menu
            }
        });

        // This container is taken from the activity's view binding, which is also the root that
        // disableRouteHeadUp hides.
        headup_timeDest = context.ui.headupTimeDestContainer.getRoot();
        headup_timeDest.setOnTouchListener(headUpOnTouchListener);
        // Uses the same time-type menu as the next-waypoint field, but stores the choice
        // separately in headUp_total_Time.conf.
        headup_timeDest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                popup.inflate(R.menu.menu_headup_timetype);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.action_timeType_ETE) {
                            total_TimeType = TIME_TYPE_ETE;
                        } else if (itemId == R.id.action_timeType_ETA) {
                            total_TimeType = TIME_TYPE_ETA;
                        }
                        oT.IO.writeAllText(context, "settings/headUp_total_Time.conf", total_TimeType);
                        updateTitles();
                        updateViews();
                        return true;
                    }
                });
                popup.show();//showing popup menu
            }
        });
    }

    /**
     * Popups are on unless the preference is "none" (the default is "route"). The auto mode
     * defaults to "moving".
     */
    public void reloadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        bShowUserWaypointsPopups = !prefs.getString("pref_UserWaypointsPopup", "route").equals("none");
        AutoActivateRouteMode = prefs.getString("pref_AutoActivateRouteMode", AUTO_ACTIVATE_MODE_MOVING);
    }

    /**
     * Builds a new Coordinates from the last fix on each call, or returns null before the first
     * fix.
     */
    public Coordinates getLatestCoords() {
        if (latestLocation != null) return new Coordinates(latestLocation);
        else return null;
    }

    /**
     * The index is reset here because enableRouteHeadUp returns early when navigation is already
     * on. A direct-to therefore always restarts at leg 0, and the refresh that follows may
     * immediately switch waypoints from the stored fix.
     */
    public void enableDirectTo() {
        Data.nextWaypointIndex = 0;
        enableRouteHeadUp();
        OnRouteHasChangedInternal();
    }

    /**
     * Accepted only while navigating and only for 0 ≤ nextIndex < leg count. For example, with 4
     * legs and the index at 3, a request for 4 is silently ignored.
     */
    public void setNextWaypointIndex(int nextIndex) {
        if (!Data.bRouteNavigationEnabled) return;
        if (nextIndex < 0) return;
        if (nextIndex >= ActiveRoute.get(context).getLegCount()) return;
        Data.nextWaypointIndex = nextIndex;
        OnRouteHasChangedInternal();
    }

    /**
     * Enable navigation mode and show the HeadUp elements. Disables navigation if the route has fewer than two legs.
     */
    public void enableRouteHeadUp() {
        // The leg count is checked before the enabled flag so that a route shortened below two
        // legs also turns off a running navigation.
        if (ActiveRoute.get(context).getLegCount() < 2) {
            disableRouteHeadUp();
            return;
        }
        // Calling this again while already navigating keeps the current progress instead of
        // jumping back to leg 0.
        if (Data.bRouteNavigationEnabled) return;
        Data.bRouteNavigationEnabled = true;
        Data.nextWaypointIndex = 0;
        // showRouteHeadUpViews also fills in the values through updateViews.
        showRouteHeadUpViews();
        RouteTools.updateUIWithActiveRoute(context, true, RouteTools.eHeadUpUpdateModes.notAtAll, RouteTools.eDrawerUpdateModes.complete);
        oT.Hints.showHint(context, "firsttime_navigation_mode", R.string.hint_FirstTime_Navigation);
    }

    public void disableRouteHeadUp() {
        // Does nothing when navigation is already off, so the hide animation and alert-driven
        // calls stay harmless.
        if (!Data.bRouteNavigationEnabled) return;
        oT.Views.beginAnimation(context.ui.getRoot());
        context.ui.headupNextWPContainer.getRoot().setVisibility(View.GONE);
        context.ui.headupDistWPContainer.getRoot().setVisibility(View.GONE);
        context.ui.headupBearingWPContainer.getRoot().setVisibility(View.GONE);
        context.ui.headupTimeWPContainer.getRoot().setVisibility(View.GONE);
        context.ui.headupTimeDestContainer.getRoot().setVisibility(View.GONE);
        // Cleared so that the next updateViews call shows and titles the views again before
        // writing values.
        bHeadUpVisible = false;

        Data.bRouteNavigationEnabled = false;
        RouteTools.updateUIWithActiveRoute(context, true, RouteTools.eHeadUpUpdateModes.notAtAll, RouteTools.eDrawerUpdateModes.complete);
        // Called after the flag is cleared, so it runs against the new non-navigating state.
        context.locationHandling.showOrHideLocationHeadUp();
    }

    /**
     * Entry point for route edits. With bAutoEnableHeadUp set and navigation off, it tries
     * auto-enable in any mode except "never", including "stationary". Otherwise it reprocesses the
     * stored fix.
     */
    public void OnRouteHasChanged(boolean bAutoEnableHeadUp) {
        if (ActiveRoute.get(context).getLegCount() < 2) {
            disableRouteHeadUp();
            return;
        }
        if ((!Data.bRouteNavigationEnabled) && bAutoEnableHeadUp) checkAutoEnableHeadUp();
        else OnRouteHasChangedInternal();
    }

    /**
     * Keeps the index on the same waypoint after a drag within the list. For example, with index
     * 2, moving item 0 to position 3 shifts the old item 2 down to 1, so the index drops to 1.
     * When the next waypoint itself is moved, the index takes one step toward its new position.
     * Index 0 is left unchanged.
     */
    public void OnWaypointWasMoved(int iFrom, int iTo) {
        if (!Data.bRouteNavigationEnabled) return;
        if (Data.nextWaypointIndex == 0) return;
        int iLegCount = ActiveRoute.get(context).getLegCount();
        if ((iFrom < 0) || (iTo < 0) || (iFrom >= iLegCount) || (
            iTo >= iLegCount)) return;
        if (((iFrom > Data.nextWaypointIndex) && (iTo <= Data.nextWaypointIndex)) || (
            (iFrom == Data.nextWaypointIndex) && (iTo > Data.nextWaypointIndex)))
            Data.nextWaypointIndex++;
        else if (((iFrom < Data.nextWaypointIndex) && (iTo >= Data.nextWaypointIndex)) || (
            (iFrom == Data.nextWaypointIndex) && (iTo < Data.nextWaypointIndex))) Data.nextWaypointIndex--;
        // Clamps the index so that it never points past the last leg.
        if (Data.nextWaypointIndex >= iLegCount) Data.nextWaypointIndex = iLegCount - 1;
    }

    /**
     * Removing a waypoint before the next one shifts the index down by one. Removing it at or
     * after the index leaves the index unchanged, so it then refers to whatever the route now
     * holds at that position.
     */
    public void OnWaypointWasRemoved(int index) {
        if (!Data.bRouteNavigationEnabled) return;
        if (index < 0) return;
        if (index < Data.nextWaypointIndex) {
            Data.nextWaypointIndex--;
            return;
        }
        Route route = ActiveRoute.get(context);
        // The leg count is read from the route as it stands when this is called. When both the
        // removed index and the next index lie at or beyond it, no target remains and the route is
        // finished.
        if ((index >= route.getLegCount()) && (Data.nextWaypointIndex >= route.getLegCount())) {
            reachedDestination();
            return;
        }
    }

    /**
     * Needs a known fix and a route with at least two legs. In "stationary" mode it enables within
     * 10 NM of the first leg. In any mode except "never" it enables at 15 m/s or more; for
     * example, 20 m/s enables it even far from the origin.
     */
    public void checkAutoEnableHeadUp() {
        if (Data.bRouteNavigationEnabled) return;
        if (AutoActivateRouteMode.equals(AUTO_ACTIVATE_MODE_NEVER)) return;
        Route route = ActiveRoute.get(context);
        if (route.getLegCount() < 2) {
            disableRouteHeadUp();
            return;
        }
        if (latestLocation == null) return;
        // enable when stationary close to the origin, or when moving fast enough to be flying
        if ((AutoActivateRouteMode.equals(AUTO_ACTIVATE_MODE_STATIONARY)
            && oT.Geo.getDistance(getLatestCoords(), route.getLeg(0).getCoords()) <= DISTANCE_AUTO_ENABLE)
            || (latestLocation.getSpeed() >= SPEED_CONSIDER_FLYING)) {
            enableRouteHeadUp();
            oT.Hints.showHint(context, "firsttime_navigatin_auto_enabled", R.string.hint_NavigationAutoEnabled);
        }
    }

    /**
     * Passing a null location makes onLocationAndHeadingChanged reuse the stored fix, so a route
     * change can immediately advance the waypoint. Without a fix only the views are redrawn.
     */
    private void OnRouteHasChangedInternal() {
        if (latestLocation != null) onLocationAndHeadingChanged(null, 0);
        else updateViews();
    }

    /**
     * If navigation is not enabled, check whether it can be automatically enabled.
     * If enabled do:
     * - check based on the current location whether the next waypoint has been reached
     * - progress to the next waypoint, if possible
     * - update the Views
     *
     * @param location   The current location of GPS hardware, if null reuse the last location
     * @param fHeading   The current heading of GPS hardware, undefined if location is null
     *
     */
    @Override
    public void onLocationAndHeadingChanged(Location location, double fHeading) {

        // A null location keeps the previous fix and heading, which is how internal refreshes
        // reuse the last known state.
        if (location != null) {
            latestLocation = location;
            latestHeading = fHeading;
        }
        if (latestLocation == null) return;

        if (!Data.bRouteNavigationEnabled) {
            // While off, only the "moving" mode retries auto-enable on each fix. If the attempt
            // fails, nothing is drawn.
            if (!AutoActivateRouteMode.equals(AUTO_ACTIVATE_MODE_MOVING)) return;
            checkAutoEnableHeadUp();//try to enable HeadUP mode if based on location...
            if (!Data.bRouteNavigationEnabled) return;//If not enabled, we have to return...
        }

        Route route = ActiveRoute.get(context);

        // Guards against an index left past the end, for example after the route shrank.
        if (Data.nextWaypointIndex >= route.getLegCount()) return;
        final Coordinates coordsNextWP = getNextWPCoords();
        // When no waypoint is reached, the else branch just redraws the values.
        if (checkIfWaypointIsReached(coordsNextWP, getLatestCoords(), latestHeading)) {
            if (bShowUserWaypointsPopups) {
                if (route.getLeg(Data.nextWaypointIndex).getType() == Data.eWaypointTypes.userWaypoint) {
                    UserWaypoint uwp = route.getLeg(Data.nextWaypointIndex).getUserWaypoint();
                    // The popup appears only for user waypoints whose uid is 0 or less and whose
                    // bShowPopup flag is set.
                    if (uwp.uid <= 0) {
                        if (uwp.bShowPopup) UserWaypointsLocationInterface.showPopup(context, uwp);
                    }
                }
            }
            // Advance to the following leg. Past the final leg the destination is reached only
            // below 15 m/s. At higher speed the index steps back, so the last waypoint stays the
            // target and is checked again on the next fix, for example while overflying it at 60
            // m/s.
            Data.nextWaypointIndex++;
            if (Data.nextWaypointIndex >= route.getLegCount()) {
                if (latestLocation.getSpeed() < SPEED_CONSIDER_FLYING) reachedDestination();
                else {
                    Data.nextWaypointIndex--;
                    updateViews();
                }
            } else RouteTools.updateUIWithActiveRoute(context);
        } else updateViews();
    }


    /**
     * Returns false if either position is missing. For example, at 2 km with heading 090 and
     * bearing 180 to the waypoint, the delta of 90° means it is reached. With a bearing of 100°
     * the delta is 10°, so it is not reached yet.
     */
    public static boolean checkIfWaypointIsReached(Coordinates coordsNextWP, Coordinates coordsUser, double fHeading) {

        if ((coordsNextWP == null) || (coordsUser == null)) return false;

        final double distance = oT.Geo.getDistance(coordsUser, coordsNextWP);
        if (distance <= DISTANCE_SWITCH_TO_NEXT_WAYPOINT_INFRONT) return true;
        if (distance <= DISTANCE_SWITCH_TO_NEXT_WAYPOINT_ABEAM) {
            final double bearing = oT.Geo.getBearing(coordsUser, coordsNextWP);
            double fAngle = oT.Geometry.getDeltaAngleD(fHeading, bearing);
            // A delta of ±85° or more means the waypoint lies abeam or behind.
            return ((fAngle >= 85.0) || (fAngle <= -85.0));
        } else return false;
    }

    /**
     * Shows the alert first, then turns navigation off, which hides the head-up views.
     */
    private void reachedDestination() {
        oT.Alert.OkOnly(context, R.string.route_reachedDestTitle, R.string.route_reachedDest);
        disableRouteHeadUp();
    }

    /**
     * Update the HeadUp elements.
     */
    private void updateViews() {
        if (!Data.bRouteNavigationEnabled) return;
        // showRouteHeadUpViews sets the flag and calls back into this method, so returning here
        // avoids drawing twice.
        if (!bHeadUpVisible) {
            showRouteHeadUpViews();
            return;
        }

        Route route = ActiveRoute.get(context);
        // Without a fix or a valid index, every field shows "-" and its unit label is hidden.
        if ((latestLocation == null) || (Data.nextWaypointIndex < 0) || (Data.nextWaypointIndex >= route.getLegCount())) {
            oT.Views.setFieldText(headup_nextWP, R.id.head_up_value, "-");
            oT.Views.setFieldText(headup_bearingWP, R.id.head_up_value, "-");

            oT.Views.setFieldText(headup_distWP, R.id.head_up_value, "-");
            headup_distWP.findViewById(R.id.head_up_unit).setVisibility(View.GONE);

            oT.Views.setFieldText(headup_timeWP, R.id.head_up_value, "-");
            headup_timeWP.findViewById(R.id.head_up_unit).setVisibility(View.GONE);

            oT.Views.setFieldText(headup_timeDest, R.id.head_up_value, "-");
            headup_timeDest.findViewById(R.id.head_up_unit).setVisibility(View.GONE);
            return;
        }

        String strNextWP;
        // Plain waypoints are labelled by their 1-based listSameWaypointIndex (0 gives "WP1"), a
        // direct-to-origin leg is labelled "ORIG", and every other type uses its name.
        switch (route.getLeg(Data.nextWaypointIndex).getType()) {
            case waypoint:
                strNextWP = "WP" + (route.getLeg(Data.nextWaypointIndex).listSameWaypointIndex + 1);
                break;
            case directToOrigin:
                strNextWP = "ORIG";
                break;
            default:
                strNextWP = route.getLeg(Data.nextWaypointIndex).getName(context, true);
                break;
        }

        oT.Views.setFieldText(headup_nextWP, R.id.head_up_value, strNextWP);
        oT.Views.setFieldText(headup_bearingWP, R.id.head_up_value, oT.Geo.getBearingString(getLatestCoords(), getNextWPCoords()));
        double distNextWP_m = getDistanceNextWP_m();
        double distDisplay;
        // In total mode the remaining route distance from the next index is added. For example, 12
        // km to the next waypoint plus 30 km remaining shows 42 km.
        if (distanceType.equals(DISTANCE_TYPE_TOTAL)) distDisplay = distNextWP_m + route.getRemainingDistance(Data.nextWaypointIndex);
        else distDisplay = distNextWP_m;
        oT.Views.setFieldText(headup_distWP, R.id.head_up_value, oT.Conversion.format(context, distDisplay, "m", unitPrefs.getUnitDistance(), 0, false));
        oT.Views.setFieldText(headup_distWP, R.id.head_up_unit, oT.Conversion.getUnit2Display(context, distDisplay, unitPrefs.getUnitDistance()));
        headup_distWP.findViewById(R.id.head_up_unit).setVisibility(View.VISIBLE);

        long iETE;
        // ETE comes from ground speed, for example 9000 m at 50 m/s gives 180 s. At 0.25 m/s or
        // below it is set to -1, meaning unknown.
        if (latestLocation.getSpeed() > 0.25) iETE = Math.round(distNextWP_m / latestLocation.getSpeed());
        else iETE = -1;

        if (nextWP_TimeType.equals(TIME_TYPE_ETA)) setETA(headup_timeWP, iETE);
        else setETE(headup_timeWP, iETE);

        // A negative remaining ETE from the route is passed on unchanged. Otherwise the next-leg
        // time is added, falling back to distance divided by cruise velocity when the speed gives
        // no ETE. For example, 1200 s remaining plus 9000 m at a cruise of 60 m/s gives 1350 s.
        long iEteTotal_sec = route.getRemainingETE(Data.nextWaypointIndex);
        if (iEteTotal_sec >= 0) {
            if (iETE >= 0) iEteTotal_sec += iETE;
            else iEteTotal_sec += Math.round(distNextWP_m / route.getCruiseVelocity(context));
        }

        if (total_TimeType.equals(TIME_TYPE_ETE)) setETE(headup_timeDest, iEteTotal_sec);
        else setETA(headup_timeDest, iEteTotal_sec);
    }

    /**
     * The ETA is the current UTC time plus iETE seconds.
     */
    private Date getETA(long iETE) {
        final Date dateETA_utc = oT.DateTime.getUTCdatetimeAsDate();
        final Date dateETA = new Date(dateETA_utc.getTime() + iETE * 1000);
        return dateETA;
    }

    /**
     * When the formatted time contains a space, the text before it becomes the value and the text
     * after it becomes the unit label. Without a space the unit is hidden.
     */
    private void setETE(View vHeadUp, long iETE) {
        String strETE = oT.DateTime.getTimeStr(context, iETE, false, false);
        if (strETE.contains(" ")) {
            String[] strArrETE = strETE.split(" ");
            strETE = strArrETE[0];
            oT.Views.setFieldText(vHeadUp, R.id.head_up_unit, strArrETE[1]);
            vHeadUp.findViewById(R.id.head_up_unit).setVisibility(View.VISIBLE);
        } else vHeadUp.findViewById(R.id.head_up_unit).setVisibility(View.GONE);
        oT.Views.setFieldText(vHeadUp, R.id.head_up_value, strETE);
    }

    /**
     * An unknown ETE (negative) shows "-". Otherwise the arrival time is formatted in military
     * form for the device's default time zone, and the unit label is always hidden.
     */
    private void setETA(View vHeadUp, long iETE) {
        if (iETE >= 0) {
            Date dateETA = getETA(iETE);
            String strETA = oT.DateTime.getTimeStr(dateETA, TimeZone.getDefault().getID(), DateTimeEnum.eTimeFormats.Military);
            oT.Views.setFieldText(vHeadUp, R.id.head_up_value, strETA);
        } else oT.Views.setFieldText(vHeadUp, R.id.head_up_value, "-");
        vHeadUp.findViewById(R.id.head_up_unit).setVisibility(View.GONE);
    }

    /**
     * Shows the five containers and sets their fixed titles. The unit labels of the label and
     * bearing fields are hidden because those values carry no unit.
     */
    private void showRouteHeadUpViews() {
        oT.Views.beginAnimation(context.ui.getRoot());
        context.ui.headupNextWPContainer.getRoot().setVisibility(View.VISIBLE);
        context.ui.headupDistWPContainer.getRoot().setVisibility(View.VISIBLE);
        context.ui.headupBearingWPContainer.getRoot().setVisibility(View.VISIBLE);
        context.ui.headupTimeWPContainer.getRoot().setVisibility(View.VISIBLE);
        oT.Views.setFieldText(headup_nextWP, R.id.head_up_title, context.getString(R.string.headUP_nextWP));
        headup_nextWP.findViewById(R.id.head_up_unit).setVisibility(View.GONE);
        oT.Views.setFieldText(headup_bearingWP, R.id.head_up_title, context.getString(R.string.headUP_bearingWP));
        headup_bearingWP.findViewById(R.id.head_up_unit).setVisibility(View.GONE);
        headup_timeDest.findViewById(R.id.head_up_unit).setVisibility(View.GONE);
        headup_timeDest.setVisibility(View.VISIBLE);
        updateTitles();
        context.locationHandling.showOrHideLocationHeadUp();
        // The flag is set before updateViews runs, so updateViews fills in values instead of
        // calling back here.
        bHeadUpVisible = true;
        updateViews();
    }

    /**
     * The titles use the same string comparisons as updateViews, so each label matches the value
     * shown beneath it.
     */
    private void updateTitles() {
        oT.Views.setFieldText(headup_distWP, R.id.head_up_title, context.getString(distanceType.equals(DISTANCE_TYPE_TOTAL)
            ? R.string.headUP_distTotal : R.string.headUP_distWP));
        oT.Views.setFieldText(headup_timeWP, R.id.head_up_title, context.getString(nextWP_TimeType.equals(TIME_TYPE_ETA)
            ? R.string.headUP_ETA_WP : R.string.headUP_ETE_WP));
        oT.Views.setFieldText(headup_timeDest, R.id.head_up_title, context.getString(total_TimeType.equals(TIME_TYPE_ETE)
            ? R.string.headUP_ETE_Dest : R.string.headUP_ETA_Dest));
    }

    /**
     * Returns null while not navigating or when the index is out of range, and callers treat that
     * as having no target.
     */
    public Coordinates getNextWPCoords() {
        if (!Data.bRouteNavigationEnabled) return null;
        Route route = ActiveRoute.get(context);
        if ((Data.nextWaypointIndex < 0) || (Data.nextWaypointIndex >= route.getLegCount())) return null;
        return route.getLeg(Data.nextWaypointIndex).getCoords();

    }

    /**
     * updateViews calls this only after it has checked that a fix exists and that the index is
     * valid.
     */
    private double getDistanceNextWP_m() {
        return oT.Geo.getDistance(getLatestCoords(), getNextWPCoords());
    }

}

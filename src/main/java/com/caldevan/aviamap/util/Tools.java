/*
 * Collects static helpers used by the map, route and waypoint screens, most of which take a
 * Context. Some read shared preferences and some read or change the ActiveRoute singleton. Several
 * fill TextViews from Route and UnitPrefs data, and fillElevation does so after a terrain lookup
 * on a background executor. The icon helpers scale a drawable and return it, or return a drawable
 * resource ID picked from a preference. The rest are string trimming, a touch-highlight listener,
 * analytics switches and intent setup.
 */
package com.caldevan.aviamap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.melvetro.mapboxsdk.views.util.Projection;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.clsThreading;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.Fuel;
import com.caldevan.aviamap.licensing.LicensingActivity;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.ClimbWaypoint;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.terrain.TerrainModel;
import com.caldevan.aviamap.util.graphics.Icons;
import com.caldevan.aviamap.waypoints.dialog.WaypointDialogActivity;

public class Tools
{

    /**
     * Turns Firebase Analytics collection and Facebook SDK advertiser-ID collection, auto event
     * logging and auto init on or off together. The Facebook SDK is fully initialized only when
     * enabling; disabling just clears the flags.
     */
    public static void setSendStatisticsEnabled(Context context, boolean bSendStatisticsEnabled) {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(bSendStatisticsEnabled);

        FacebookSdk.setAdvertiserIDCollectionEnabled(bSendStatisticsEnabled);
        FacebookSdk.setAutoLogAppEventsEnabled(bSendStatisticsEnabled);
        FacebookSdk.setAutoInitEnabled(bSendStatisticsEnabled);
        if (bSendStatisticsEnabled)
            FacebookSdk.fullyInitialize();
    }

    public static void startLicensingActivity(Context context)
    {
        Intent intent = new Intent(context, LicensingActivity.class);
        // An Activity context starts the licensing screen for a result with request code 2000. Any
        // other context starts it plainly, so no result is delivered back.
        if (context instanceof Activity)
            ((Activity)context).startActivityForResult(intent, 2000);
        else
            context.startActivity(intent);
    }

    /**
     * Builds the map marker for a leg's waypoint by picking a type-specific icon and scaling it by
     * a factor from AviaOverlay. The factor gets the waypoint's latitude and the projection. The
     * waypoint dot is drawn over the scaled bitmap. For directToOrigin no icon is chosen, so only
     * the unscaled dot is returned.
     */
    static public Drawable getRouteMapIcon(Context context, Leg leg, Projection projection)
    {
        Drawable iconOriginal = null;
        // Stays -1 only on the directToOrigin path, where it is never used because the dot-only
        // branch is taken.
        double AMSL = -1;

        switch (leg.getType()) {
            case navaid:
                iconOriginal = Icons.getNavaidIcon(context, leg.getNavaid(),Icons.Themed.Map);
                AMSL = leg.getNavaid().coords.lat();
                break;
            case airport:
                iconOriginal = Icons.getAirportIcon(context, leg.getAirport(), Icons.Themed.Map);
                AMSL = leg.getAirport().coords.lat();
                break;
            case reportingPoint:
                iconOriginal = Icons.getReportingPointIcon(context, leg.getReportingPoint(), Icons.Themed.Map);
                AMSL = leg.getReportingPoint().coords.lat();
                break;
            case directToOrigin:

                break;
            case userWaypoint:
                iconOriginal = Icons.getUserWaypointIcon(context, leg.getUserWaypoint(), Icons.Themed.Map);
                AMSL = leg.getUserWaypoint().lat();
                break;

            default:
                //For example last leg index, we show the got to here icon
                iconOriginal = Icons.getWaypointMarkerIcon(context, Icons.Themed.Map);
                AMSL = leg.getWaypoint().lat();
                break;
        }

        if (iconOriginal != null) {
            float scale = AviaOverlay.getScaleFactorForIcons(context, projection, AMSL);

            Bitmap d = oT.Graphics.cDrawable2Bitmap(iconOriginal);
            // Both sides are clamped to at least 1 pixel so a very small scale factor cannot
            // produce a zero-sized bitmap.
            Bitmap bb = Bitmap.createScaledBitmap(d, Math.max(1, Math.round((float) d.getWidth() * scale)), Math.max(1, Math.round((float) d.getHeight() * scale)), true);
            Bitmap bbb = oT.Graphics.overlayBitmap(bb, oT.Graphics.getDrawableAsBitmap(context, R.drawable.map_ic_waypoint_dot), true);

            iconOriginal = new BitmapDrawable(context.getResources(), bbb);
        }
        else
            iconOriginal = new BitmapDrawable(context.getResources(), oT.Graphics.getDrawableAsBitmap(context, R.drawable.map_ic_waypoint_dot));

        return iconOriginal;
    }

    /**
     * Returns a drawable resource ID whose name is built from the stored aircraft icon preference
     * plus a "_map" or "_item" suffix. For example, Helicopter with Map gives "ac_helicopter_map".
     * The stored int is used directly as an ordinal into the enum's values.
     */
    public static int getAircraftIcon(Context context, Data.eIconDisplayTypes doWhat) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Data.eAircraftIconVariants aircraftIconVariants = Data.eAircraftIconVariants.values()[prefs.getInt("pref_AircraftIcon", Data.Preferences.Defaults.AircraftIcon)];

        String ressourceName = "";

        switch (aircraftIconVariants) {
            case Aircraft:
                ressourceName = "ac_aircraft";
                break;
            case Balloon:
                ressourceName = "ac_balloon";
                break;
            case Helicopter:
                ressourceName = "ac_helicopter";
                break;
            default:
                ressourceName = "ac_";
        }

        // A display type other than Map or Item leaves the name without a suffix.
        switch (doWhat) {
            case Map:
                ressourceName = ressourceName + "_map";
                break;
            case Item:
                ressourceName = ressourceName + "_item";
                break;
        }

        int ressourceID = oT.getResId(ressourceName, R.drawable.class);
        return ressourceID;
    }

    /**
     * Builds the label for a climb or descent point from a string resource chosen by the previous
     * and next leg item types. It fills {current_alt} and {dest_alt} with altitudes, held in
     * metres, converted to the user's height unit with no decimals. If the point or either
     * neighbouring item is invalid, a fixed "invalid" string is returned instead. bShort picks the
     * "short_" variant of each resource.
     */
    static public String getClimbDescentWPName(Context context, Route route, ClimbWaypoint cdWP, boolean bShort) {

        if (cdWP.isValid() && cdWP.prevLegItem.isValid() && cdWP.nextLegItem.isValid()) {

            double dest_alt;

            //On the last legItem of a leg that is not the last one, take the destination altitude from the next leg
            if (cdWP.nextLegItem.type != Leg.LegItem.eLegItemType.cruise && cdWP.leg.id < route.getLegCount() - 1 && cdWP.legItemIndex == cdWP.leg.getLegItemCount() - 1)
                dest_alt = route.getLeg(cdWP.leg.id + 1).getAltitudeForEndOfPreviousLeg(context, route).getDisplayValue();
            else
                dest_alt = cdWP.nextLegItem.stateEnd.altitude;

            String unitHeightAndAltitude = UnitPrefs.getInstance(context).getUnitHeightAndAltitude();

            String segueMsg = context.getString(oT.getResId("waypoint_" + (bShort ? "short_" : "") + Icons.getClimbDescentRessourceName(cdWP.prevLegItem.type, cdWP.nextLegItem.type), R.string.class));
            segueMsg = segueMsg.replace("{current_alt}", oT.Conversion.format(context, cdWP.prevLegItem.stateEnd.altitude, "m", unitHeightAndAltitude, 0));
            segueMsg = segueMsg.replace("{dest_alt}", oT.Conversion.format(context, dest_alt, "m", unitHeightAndAltitude, 0));

            return segueMsg;
        } else {
            return context.getString(bShort ? R.string.waypoint_short_cd_invalid : R.string.waypoint_cd_invalid);
        }
    }

    /**
     * Shows terrain elevation for a location. A known ele_ft, neither null nor -1, is formatted at
     * once. Otherwise "loading" is shown while a FileIO background task asks TerrainModel for the
     * min/max elevation within a radius. The result is written on completion, or both the value
     * and its heading are hidden when nothing usable comes back.
     */
    static public void fillElevation(final Context context, final TextView txtElevation, final TextView txtElevationHead, final Coordinates coordinates, final double touchRadius, Integer ele_ft) {
        if (ele_ft == null || ele_ft == -1) {

            txtElevation.setText(co.melvetro.ot.R.string.loading);

            oT.Threading.executeOnExecutor(clsThreading.TaskType.FileIO, new BackgroundTask.For<String>() {
                @Override
                public String doInBackground() {

                    String ele = null;
                    UnitPrefs units = UnitPrefs.getInstance(context);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    double radius = prefs.getFloat("pref_ElevationRadius", 750.0f);

                    // A non-negative touch radius replaces the preference radius, but only if the
                    // preference is not 0. For example, a touch radius of 1000 m gives a search
                    // radius of 750 m, shown as a 1500 m diameter.
                    if (touchRadius >= 0 && radius != 0)
                        radius = touchRadius * 0.75;

                    TerrainModel terrainModel = TerrainModel.getInstance(context);
                    Range<Float> minMax = terrainModel.getElevationRange(context, coordinates, radius);

                    // A missing range or an upper bound of exactly 0 is treated as no data, so ele
                    // stays null and the views get hidden.
                    if (minMax != null && minMax.getUpper() != 0) {

                        // Only a spread over 150 m is shown as "low - high". Otherwise only the
                        // upper value is shown, and the diameter goes on the same line instead of
                        // a new one.
                        boolean hasRange = (minMax.getUpper() - minMax.getLower()) > 150;
                        ele = hasRange
                                ? oT.Conversion.format(context, minMax.getLower(), "m", units.getUnitHeightAndAltitude(), 0) + " - "
                                : "";

                        ele += oT.Conversion.format(context, minMax.getUpper(), "m", units.getUnitHeightAndAltitude(), 0);

                        if (radius > 0)
                            ele += (hasRange ? "\n" : " ") + "(\u2300 " + oT.Conversion.format(context, radius * 2, "m", units.getUnitDistance(), radius < 3704.0 ? 1 : 0) + ")";
                    }
                    return ele;
                }

                @Override
                public void onTaskFinished(String ele) {
                    oT.Views.beginAnimation(txtElevation);
                    if (ele != null)
                        txtElevation.setText(ele);
                    else {
                        txtElevation.setVisibility(View.GONE);
                        txtElevationHead.setVisibility(View.GONE);
                    }
                }
            });
        } else
            txtElevation.setText(oT.Conversion.format(context, ele_ft, "ft", UnitPrefs.getInstance(context).getUnitHeightAndAltitude(), 0));
    }

    /**
     * Re-validates the stored active route after aeronautical data changes. The route is flagged
     * so that handleJustLoadedRoute processes it again, and a false result resets the active
     * route. The route is saved in both cases.
     */
    public static void checkActiveRouteAgainstUpdatedAIP(Context context) {
        oT.Logging.log(Log.DEBUG,"Updating active route with AIP.");

        ActiveRoute activeRoute = ActiveRoute.getInstance(context);

        activeRoute.getRoute().setMustCallHandleLoadedRoute();

        if (!activeRoute.getRoute().handleJustLoadedRoute(context))
            activeRoute.reset(context);

        activeRoute.save(context);
    }

    /**
     * Shows the route's total fuel, but only for powered aircraft; otherwise the view is hidden. A
     * positive total is formatted and turns red with an "exceeded" note when isMaxFuelOK fails.
     * Zero shows "-" in black. A negative total shows the infinity string in red.
     */
    static public void fillRouteFuelTextView(Context context, Route route, TextView txtFuel)
    {
        if (route.getAircraftModel(context).isPowered())
        {
            String szMsg = context.getString(R.string.drawer_totalFuel);

            double totalFuel = route.getTotalFuel(context);

            if (totalFuel > 0) {
                szMsg = szMsg.replace("{fuel}", route.getAircraftModel(context).getFuelProperties().getDisplayStringQuantity(context, totalFuel, true));

                if (!route.isMaxFuelOK(context)) {
                    szMsg += " " + context.getString(R.string.drawer_totalFuel_exceeded);
                    txtFuel.setTextColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorRed));
                }
                else
                    txtFuel.setTextColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorBlack));
            }
            else
            if (totalFuel == 0)
            {
                szMsg = szMsg.replace("{fuel}", "-");
                txtFuel.setTextColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorBlack));

            }
            else
                {
                szMsg = szMsg.replace("{fuel}", context.getString(co.melvetro.ot.R.string.infinity));
                txtFuel.setTextColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorRed));
            }

            txtFuel.setText(szMsg);
            txtFuel.setVisibility(View.VISIBLE);
        }
        else
            txtFuel.setVisibility(View.GONE);
    }

    /**
     * Shows the fuel left when passing a waypoint in the waypoint dialog. For index legCount-2 or
     * lower, it uses the start state of the leg with that index. For higher indexes it uses the
     * end fuel of the previous leg. For example, with 4 legs, index 2 reads leg 2's start state
     * and index 3 reads leg 2's end. The planning container is hidden for a single-leg route or
     * when the needed state is null.
     */
    static public void fillOverflightFuel(Context context, Route route, int waypointIndex, View v)
    {
        if (route.getLegCount() == 1 || (waypointIndex <= route.getLegCount()-2 && route.getLeg(waypointIndex).getStateStart() == null) || (waypointIndex > route.getLegCount()-2 && route.getLeg(waypointIndex - 1).getStateEnd() == null))
            v.findViewById(R.id.WaypointDialog_PlanningContainer).setVisibility(View.GONE);
        else {
            //For the last waypoint we just get the fuel at the end of the last leg, which is what's left for an overflight
            Fuel fuel = route.getAircraftModel(context).getFuelProperties();

            double fuelAtWaypoint = 0d;

            if (waypointIndex <= route.getLegCount() - 2)
                fuelAtWaypoint = route.getLeg(waypointIndex).getStateStart().mFuelOnBoard;
            else
                fuelAtWaypoint = route.getLeg(waypointIndex - 1).getFuelAtEnd();

            TextView txtOverFlightFuelVal = (TextView) v.findViewById(R.id.waypointDialog_FuelOverflight_Val);
            TextView txtOverFlightFuelHead = (TextView) v.findViewById(R.id.waypointDialog_FuelOverflight_Head);
            TextView txtOverFlightFuelUnit = (TextView) v.findViewById(R.id.waypointDialog_FuelOverflight_Unit);

            txtOverFlightFuelVal.setText(fuel.getDisplayStringQuantity(context, fuelAtWaypoint, false));
            txtOverFlightFuelUnit.setText(oT.Conversion.getUnit2Display(context, fuelAtWaypoint, UnitPrefs.getInstance(context).getUnitFuel()));

            ImageView imgIcon = (ImageView) v.findViewById(R.id.waypointDialog_FuelOverflight_Img);

            // Zero or negative fuel colours the value, heading, unit and icon red; any positive
            // amount keeps them black.
            if (fuelAtWaypoint > 0) {
                txtOverFlightFuelVal.setTextColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorBlack));
                txtOverFlightFuelHead.setTextColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorBlack));
                txtOverFlightFuelUnit.setTextColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorBlack));
                oT.Views.setImageTint(imgIcon, co.melvetro.ot.R.color.TextColorBlack);
            } else {
                txtOverFlightFuelVal.setTextColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorRed));
                txtOverFlightFuelHead.setTextColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorRed));
                txtOverFlightFuelUnit.setTextColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorRed));
                oT.Views.setImageTint(imgIcon, co.melvetro.ot.R.color.TextColorRed);
            }
        }
    }

    /**
     * Gives a listener that switches a view to the pressed background on touch down and back to
     * the default on up or cancel.
     */
    static public View.OnTouchListener getHeadUpOnTouchListener(final Context context)
    {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(oT.getColor(context, R.color.headUp_Background_pressed));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setBackgroundColor(oT.getColor(context, R.color.headUp_Background_default));
                        break;
                }

                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                return false;
            }
        };
    }

    /**
     * Trims the string and shortens it to at most iMaxLength characters, ending cut text with "…";
     * null gives an empty string. If the first space falls within the limit, whole words are kept
     * and the word that overflows is cut. Otherwise it makes a hard cut to iMaxLength-1 characters
     * plus "…".
     */
    public static String getLimitedString(String szString, int iMaxLength)
    {
        if (szString == null)
            return "";

        String szTemp = szString.trim();

        if (szTemp.length() <= iMaxLength)
            return szTemp;
        else {
            //Try at the words level or make a hard cut
            if (szTemp.contains(" ") && (szTemp.indexOf(" ") <= iMaxLength))
            {
                String[] words = szTemp.split(" ");

                StringBuilder sb = new StringBuilder();

                for (String s : words)
                {
                    // The check counts the space already appended after each word. For example,
                    // "Hello wonderful world" with limit 12 keeps "Hello " (6 characters), and
                    // "wonderful" would reach 15. The 6 remaining characters give "wonde" plus
                    // "…", which makes "Hello wonde…".
                    if (sb.length() + s.length() <= iMaxLength) {
                        sb.append(s);
                        sb.append(" ");
                    }
                    else {
                        //Append rest, minus the '…'
                        if (iMaxLength - sb.length() >= 2) {
                            sb.append(s.substring(0, iMaxLength - sb.length() - 1));
                            sb.append("…");
                        }
                        break;
                    }
                }

                // The trim removes the trailing space left after the last whole word.
                return sb.toString().trim();
            }
            else
                return szTemp.substring(0, iMaxLength - 1) + "…";
        }
    }

    /**
     * Always asks the waypoint dialog to show bearing. The user's position and heading are added
     * only when a last known location exists. The heading type is sent as an enum ordinal: GPS
     * when the current speed is above the GPS speed threshold, magnetic otherwise.
     */
    public static void feedWaypointDialogIntentWithBearing(MainActivity mainActivity, Intent intent)
    {
        intent.putExtra("showBearing", true);
        if (mainActivity.locationHandling.latestLocation != null){
            intent.putExtra("dLat", mainActivity.locationHandling.latestLocation.getLatitude());
            intent.putExtra("dLng", mainActivity.locationHandling.latestLocation.getLongitude());
            intent.putExtra("userHeading", mainActivity.locationHandling.heading);
            intent.putExtra("userHeadingType", (mainActivity.locationHandling.latestLocation.getSpeed() > mainActivity.locationHandling.simpleLocation.getGPSSpeedThreshold() ?
                    WaypointDialogActivity.eUserHeadingTypes.GPS : WaypointDialogActivity.eUserHeadingTypes.MAGNETIC).ordinal());
        }
    }

}

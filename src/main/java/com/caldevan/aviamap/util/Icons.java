/*
 * Picks and prepares the icons for reporting points, user waypoints, climb and descent markers,
 * airports and navaids. Each method maps an item's type to a drawable resource and loads it with a
 * theme from a shared LRU cache keyed by Themed, so one resource is styled for the map, the tab
 * strip or the rest of the UI. The cache checks the device's night mode on every lookup and drops
 * all themes when it changes, so they are rebuilt for the new mode. Airport icons are drawn as
 * bitmaps: a base symbol turned to match the longest runway, sometimes with a second image laid
 * over it for the kind of airfield.
 */
package com.caldevan.aviamap.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.airport.Runway;
import co.melvetro.aip.airport.RunwayTools;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.cache.ContextAwareLru;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.waypoints.UserWaypoint;

public class Icons {

    /**
     * Selects which icon theme style a drawable is loaded with.
     */
    public enum Themed {
        Map,
        TabStrip,
        Ui
    }

    /**
     * Holds at most one theme per Themed value, so the capacity of 10 is never reached.
     */
    private static final ContextAwareLru<Themed, Resources.Theme> lruTheme = new ContextAwareLru<Themed, Resources.Theme>(10) {
        // The night mode the cached themes were built for; volatile so a switch seen on one thread
        // is visible to others.
        private volatile boolean nightThemed = false;

        @Override
        protected Resources.Theme create(Context context, Themed themed) {
            // Ui and any other value get the UI icon style.
            switch (themed) {
                case Map:
                    return oT.getTheme(context, R.style.MapIconTheme);
                case TabStrip:
                    return oT.getTheme(context, R.style.TabStripIconTheme);
                case Ui:
                default:
                    return oT.getTheme(context, R.style.UiIconTheme);
            }
        }

        @Override
        public Resources.Theme get(Context context, Themed themed) {
            // Checked before each lookup, so a theme built for the old mode is not handed out
            // after a switch.
            boolean newNightMode = oT.Device.isUiNightMode(context);
            if(nightThemed != newNightMode) {
                evictAll();
                nightThemed = newNightMode;
            }
            return super.get(context, themed);
        }
    };

    public static Drawable getReportingPointIcon(Context context, ReportingPoint rp, Themed themed){

        int res = 0;
        switch(rp.type){
            case Mandatory:
                res = R.drawable.map_ic_vrp;
                break;
            case Optional:
                res = R.drawable.map_ic_vrp_optional;
                break;
        }

        return oT.getDrawable(context, res, lruTheme.get(context, themed));
    }

    public static Drawable getUserWaypointIcon(Context context, UserWaypoint waypoint, Themed themed){

        int res = 0;
        switch(waypoint.getIconType()){
            case WP: res = R.drawable.uwp_user_waypoint; break;
            // Pins use the marker variant on the map theme and the plain waypoint drawable
            // elsewhere.
            case Pin: res = (themed == Themed.Map ? R.drawable.map_ic_waypoint_marker : R.drawable.map_ic_waypoint); break;
            case Star: res = R.drawable.uwp_star; break;
            case City: res = R.drawable.uwp_city; break;
            case Warning: res = R.drawable.uwp_warning; break;
            case Obstacle: res = R.drawable.uwp_obstacle; break;
        }
        return oT.getDrawable(context, res, lruTheme.get(context, themed));
    }

    public static Drawable getWaypointMarkerIcon(Context context, Themed themed){

        int res = (themed == Themed.Map ? R.drawable.map_ic_waypoint_marker : R.drawable.map_ic_waypoint);
        return oT.getDrawable(context, res, lruTheme.get(context, themed));
    }

    public static Drawable getClimbDescentIcon(Context context, Leg.LegItem.eLegItemType prev, Leg.LegItem.eLegItemType next, Themed themed){

        // With no next item, prev is used as both phases, so a route ending in climb gives
        // cd_climb.
        Leg.LegItem.eLegItemType legItemType = (next == null ? prev : next);
        // On the map theme the name gets a prefix, e.g. map_cd_top_of_climb; other themes use the
        // bare name.
        String ressourceName = (themed == Themed.Map ? "map_" : "") + getClimbDescentRessourceName(prev, legItemType);

        Resources.Theme theme = lruTheme.get(context, themed);
        // The resource is found by name among the R.drawable fields, so every name built here
        // needs a matching drawable.
        Drawable d = oT.getDrawable(context, oT.getResId(ressourceName, R.drawable.class), theme);
        // Map drawables keep their own colours; the other themes are tinted with the theme's
        // colorIconBlue.
        if(themed != Themed.Map) d.setTint(oT.getThemeColor(context, theme, R.attr.colorIconBlue));
        return d;
    }

    /**
     * Turns a pair of flight phases into a resource base name. Pairs not listed, such as climb
     * followed by descent or any null phase, fall back to cd_triangle_climb.
     */
    static String getClimbDescentRessourceName(Leg.LegItem.eLegItemType prev, Leg.LegItem.eLegItemType next) {
        if(prev == Leg.LegItem.eLegItemType.cruise && next == Leg.LegItem.eLegItemType.climb)
            return "cd_bottom_of_climb";
        else if(prev == Leg.LegItem.eLegItemType.climb && next == Leg.LegItem.eLegItemType.climb)
            return "cd_climb";
        else if(prev == Leg.LegItem.eLegItemType.climb && next == Leg.LegItem.eLegItemType.cruise)
            return "cd_top_of_climb";
        else if(prev == Leg.LegItem.eLegItemType.cruise && next == Leg.LegItem.eLegItemType.cruise)
            return "cd_cruise";
        else if(prev == Leg.LegItem.eLegItemType.cruise && next == Leg.LegItem.eLegItemType.descent)
            return "cd_top_of_descent";
        else if(prev == Leg.LegItem.eLegItemType.descent && next == Leg.LegItem.eLegItemType.descent)
            return "cd_descent";
        else if(prev == Leg.LegItem.eLegItemType.descent && next == Leg.LegItem.eLegItemType.cruise)
            return "cd_bottom_of_descent";

        else if(prev == Leg.LegItem.eLegItemType.descent && next == Leg.LegItem.eLegItemType.climb)
            return "cd_triangle_descent";
        else return "cd_triangle_climb";
    }

    public static Drawable getAirportIcon(Context context, Airport a, Themed themed){

        // Only the longest runway decides the symbol's shape, surface style and rotation.
        Runway alwaysShow = a.map.getLongestRunway();
        // True when the longest runway has a surface other than NoRunway and isAllWay is false;
        // only then is a runway symbol drawn and rotated.
        boolean showHelipadOnly = alwaysShow.surface != Runway.RunwayTypes.NoRunway && !alwaysShow.isAllWay();
        boolean isAirportPaved = RunwayTools.isPaved(alwaysShow.surface);
        float heading = 0;

        if (showHelipadOnly) {
            // The lower end is preferred, and the symbol is turned 90 degrees less than its
            // heading, so a heading of 270 gives a rotation of 180.
            if (alwaysShow.lowerEnd!= null)
                heading = alwaysShow.lowerEnd.heading - 90;
            else if (alwaysShow.higherEnd != null)
                heading = alwaysShow.higherEnd.heading - 90;
            else
                // without any runway end the icon is drawn as having no runway
                showHelipadOnly = false;
        }

        Resources.Theme theme = lruTheme.get(context, themed);

        // The small base symbol used by glider, ultralight and private-only fields.
        int small_runway = showHelipadOnly ? isAirportPaved ? R.drawable.map_ic_small_paved : R.drawable.map_ic_small_unpaved  : R.drawable.map_ic_small_no_runway;
        int res;

        // These types return straight away; all others go on to the usage check below.
        switch (a.type) {
            case closed:
                return oT.getDrawable(context, R.drawable.map_ic_closed, theme);

            case seaplane:
                // Seaplane bases with a runway use the paved small symbol whatever the surface.
                int resSeaplane = showHelipadOnly ? R.drawable.map_ic_small_paved : R.drawable.map_ic_small_no_runway;
                Bitmap bmpSeaplane = oT.Graphics.rotateBitmap(context, resSeaplane, heading, theme);
                bmpSeaplane = oT.Graphics.overlayBitmap(bmpSeaplane, oT.Graphics.getDrawableAsBitmap(context, R.drawable.map_ic_seaplane, theme));
                return new BitmapDrawable(context.getResources(), bmpSeaplane);

            case balloonport:
                return oT.getDrawable(context, R.drawable.map_ic_balloonport, theme);

            case glider:
            case ultralight:
                int resGlider = showHelipadOnly ? small_runway : R.drawable.map_ic_small_no_runway;
                Bitmap bmp6 = oT.Graphics.rotateBitmap(context, resGlider, heading, theme);
                // Gliders and ultralights share the rotated base and differ only in the overlay.
                bmp6 = oT.Graphics.overlayBitmap(bmp6, oT.Graphics.getDrawableAsBitmap(context,a.type == Airport.AirportTypes.glider ? R.drawable.map_ic_glider : R.drawable.map_ic_ultralight, theme));
                return new BitmapDrawable(context.getResources(), bmp6);

            case heli_clinic:
                return oT.getDrawable(context, R.drawable.map_ic_helicopter_medical, theme);

            case heli_military:
                return oT.getDrawable(context, R.drawable.map_ic_helicopter_military, theme);

            case heliport:
                return oT.getDrawable(context, R.drawable.map_ic_helicopter, theme);

            case military:
                res = showHelipadOnly ? isAirportPaved ? R.drawable.map_ic_military_paved : R.drawable.map_ic_military_unpaved : R.drawable.map_ic_military_no_runway;
                Bitmap bmp7 = oT.Graphics.rotateBitmap(context, res, heading, theme);
                return new BitmapDrawable(context.getResources(), bmp7);
        }

        // Private-only fields get the small base with a private overlay, whatever their ICAO code.
        if (a.map.usage == Airport.UsageTypes.PrivateOnly) {
            int resPrivate = showHelipadOnly ? small_runway : R.drawable.map_ic_small_no_runway;
            Bitmap bmpPrivate = oT.Graphics.rotateBitmap(context, resPrivate, heading, theme);
            bmpPrivate = oT.Graphics.overlayBitmap(bmpPrivate, oT.Graphics.getDrawableAsBitmap(context, R.drawable.map_ic_private, theme));
            return new BitmapDrawable(context.getResources(), bmpPrivate);

        } else {
            // With a runway, an airport whose ICAO code is not empty gets the full-size civil
            // symbol and one without gets the small one, each paved or unpaved. Without a runway
            // it gets the civil no-runway symbol.
            res = showHelipadOnly ? !a.icao.isEmpty() ? isAirportPaved ? R.drawable.map_ic_civil_paved : R.drawable.map_ic_civil_unpaved : isAirportPaved ? R.drawable.map_ic_small_civil_paved : R.drawable.map_ic_small_civil_unpaved : R.drawable.map_ic_civil_no_runway;
            Bitmap bmpCivil = oT.Graphics.rotateBitmap(context, res, heading, theme);
            return new BitmapDrawable(context.getResources(), bmpCivil);
        }
    }

    /**
     * Maps each of the seven navaid types to its map symbol.
     */
    public static Drawable getNavaidIcon(Context context, Navaid n, Themed themed){

        int res = 0;
        switch(n.type){
            case VOR: res = R.drawable.map_ic_vor; break;
            case VOR_DME: res = R.drawable.map_ic_vor_dme; break;
            case DME: res = R.drawable.map_ic_dme; break;
            case NDB: res = R.drawable.map_ic_ndb; break;
            case NDB_DME: res = R.drawable.map_ic_ndb_dme; break;
            case VORTAC: res = R.drawable.map_ic_vortac; break;
            case TACAN: res = R.drawable.map_ic_tacan; break;
        }

        return oT.getDrawable(context, res, lruTheme.get(context, themed));
    }
}

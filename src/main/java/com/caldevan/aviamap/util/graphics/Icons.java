/*
 * Builds drawables for reporting points, user waypoints, route climb and descent steps, airports
 * and navaids, and gives the largest icon size for the map's current scale. Every icon getter
 * takes a Themed target and gets its Resources.Theme from the shared lruTheme cache. That cache
 * drops all its themes when the device's night mode changes, so icons take on the matching day or
 * night attributes. Airport icons are built as bitmaps: a runway base rotated to the longest
 * runway's heading, for some types with a type symbol on top, wrapped in a BitmapDrawable.
 */
package com.caldevan.aviamap.util.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.airport.Runway;
import co.melvetro.aip.airport.RunwayTools;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.mapboxsdk.views.util.Projection;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.cache.ContextAwareLru;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Leg.LegItem;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

public class Icons
{
	/**
	 * A 42-unit base times the zoom-dependent icon scale, passed through oT.Graphics.cDP2PX and
	 * held at 1 or more, so callers never get a zero size.
	 */
	static public int getMaxMapIconSize(Context _context, double _dMidMapPointLatitude, Projection _projection)
	{
		double dIconScaleFactor = AviaOverlay.getScaleFactorForIcons(_context, _projection, _dMidMapPointLatitude);
		return Math.max(1, oT.Graphics.cDP2PX(_context, 42 * (float) dIconScaleFactor));
	}

	/**
	 * Selects which icon style lruTheme builds the theme from.
	 */
	static public enum Themed
	{
		Map,
		TabStrip,
		Ui
	}

	/**
	 * Mandatory and optional reporting points get separate icons.
	 */
	static public Drawable getReportingPointIcon(@NonNull Context _context, ReportingPoint _reportingPoint, @NonNull Themed themed)
	{
		int iconId = 0;
		switch (_reportingPoint.type)
		{
			case Mandatory:
				iconId = R.drawable.map_ic_vrp;
				break;
			case Optional:
				iconId = R.drawable.map_ic_vrp_optional;
		}

		return oT.getDrawable(_context, iconId, lruTheme.get(_context, themed));
	}

	static public Drawable getUserWaypointIcon(@NonNull Context _context, UserWaypoint _userWaypoint, @NonNull Themed themed)
	{
		int iconId = 0;
		switch (_userWaypoint.getIconType())
		{
			case WP:
				iconId = R.drawable.uwp_user_waypoint;
				break;
			case Pin:
				// Only the Map target gets the marker form of the pin.
				iconId = (themed == Themed.Map) ? R.drawable.map_ic_waypoint_marker : R.drawable.map_ic_waypoint;break;
			case Star:
				iconId = R.drawable.uwp_star;
				break;
			case City:
				iconId = R.drawable.uwp_city;
				break;
			case Warning:
				iconId = R.drawable.uwp_warning;
				break;
			case Obstacle:
				iconId = R.drawable.uwp_obstacle;
				break;
		}
		return oT.getDrawable(_context, iconId, lruTheme.get(_context, themed));
	}

	static public Drawable getWaypointMarkerIcon(@NonNull Context _context, @NonNull Themed themed)
	{
		int iconId = (themed == Themed.Map) ? R.drawable.map_ic_waypoint_marker : R.drawable.map_ic_waypoint;
		return oT.getDrawable(_context, iconId, lruTheme.get(_context, themed));
	}

	/**
	 * With no next step the previous type is used for both, giving the steady icon: previous
	 * cruise, next null and Map target give "map_cd_cruise". The drawable is found by resource
	 * name; every target but Map is tinted with the theme's colorIconBlue.
	 */
	public static Drawable getClimbDescentIcon(@NonNull Context _context, Leg.LegItem.eLegItemType _typePrev, Leg.LegItem.eLegItemType _typeNext, @NonNull Themed themed)
	{
		Leg.LegItem.eLegItemType _t;
		if(_typeNext == null)_t = _typePrev; else _t = _typeNext;
		String resName = (themed == Themed.Map) ? "map_" : "";
		resName += getClimbDescentRessourceName(_typePrev,_t);
		Resources.Theme theme = lruTheme.get(_context, themed);
		Drawable drawable = oT.getDrawable(_context, oT.getResId(resName, R.drawable.class), theme);
		if(themed != Themed.Map)
			drawable.setTint(oT.getThemeColor(_context, theme, R.attr.colorIconBlue));
		return drawable;
	}

	/**
	 * Maps a pair of step types to a resource name without the "map_" prefix. Pairs not listed,
	 * such as climb then descent or any null type, fall to "cd_triangle_climb".
	 */
	public static String getClimbDescentRessourceName(LegItem.eLegItemType _typePrev, LegItem.eLegItemType _typeNext)
	{
		String resName;
		if(_typePrev == LegItem.eLegItemType.cruise && _typeNext == LegItem.eLegItemType.climb)
			resName = "cd_bottom_of_climb";
		else if(_typePrev == LegItem.eLegItemType.climb && _typeNext == LegItem.eLegItemType.climb)
			resName = "cd_climb";
		else if(_typePrev == LegItem.eLegItemType.climb && _typeNext == LegItem.eLegItemType.cruise)
			resName = "cd_top_of_climb";
		else if(_typePrev == LegItem.eLegItemType.cruise && _typeNext == LegItem.eLegItemType.cruise)
			resName = "cd_cruise";
		else if(_typePrev == LegItem.eLegItemType.cruise && _typeNext == LegItem.eLegItemType.descent)
			resName = "cd_top_of_descent";
		else if(_typePrev == LegItem.eLegItemType.descent && _typeNext == LegItem.eLegItemType.descent)
			resName = "cd_descent";
		else if(_typePrev == LegItem.eLegItemType.descent && _typeNext == LegItem.eLegItemType.cruise)
			resName = "cd_bottom_of_descent";
		else if(_typePrev == LegItem.eLegItemType.descent && _typeNext == LegItem.eLegItemType.climb)
			resName = "cd_triangle_descent";
		else
			resName = "cd_triangle_climb";
		return resName;
	}

	static public Drawable getAirportIcon(@NonNull Context _context, @NonNull Airport _airport, @NonNull Themed themed)
	{
		int iconId = 0;
		boolean bDrawRotateBitmap = false;
		float fAngle = 0;

		// The longest runway decides whether the icon is rotated and whether the paved or unpaved
		// variant is used.
		Runway runway = _airport.map.getLongestRunway();
		// An all-way runway or NoRunway counts as no runway, which keeps fAngle at 0 and picks the
		// no-runway icon.
		boolean bHasRunway = (runway.surface != Runway.RunwayTypes.NoRunway) && !runway.isAllWay();
		boolean bIsPaved   = RunwayTools.isPaved(runway.surface);
		if(bHasRunway)
		{
			// a runway is only drawn if one of its ends gives the heading
			if (runway.lowerEnd != null)
			{
				bDrawRotateBitmap = true;
				// The lower end wins when both exist; a heading of 270 gives a rotation of 180.
				fAngle = runway.lowerEnd.heading - 90;
			}
			else if (runway.higherEnd != null)
			{
				bDrawRotateBitmap = true;
				fAngle = runway.higherEnd.heading - 90;
			}
		}
		Resources.Theme theme = lruTheme.get(_context, themed);

		switch (_airport.type)
		{
			case balloonport:
				iconId = R.drawable.map_ic_balloonport;
				break;
			case heliport:
				iconId = R.drawable.map_ic_helicopter;
				break;
			case heli_clinic:
				iconId = R.drawable.map_ic_helicopter_medical;
				break;
			case heli_military:
				iconId = R.drawable.map_ic_helicopter_military;
				break;
			case closed:
				iconId = R.drawable.map_ic_closed;
				break;
			// Each composed case returns from inside the switch, so none needs a break.
			case glider:
				iconId = (bDrawRotateBitmap) ?
						(bIsPaved) ?
								R.drawable.map_ic_small_paved :
								R.drawable.map_ic_small_unpaved :
						R.drawable.map_ic_small_no_runway;
				{
					Bitmap bitmap = oT.Graphics.rotateBitmap(_context, iconId, fAngle, theme);
					Bitmap bitmapGlider = oT.Graphics.getDrawableAsBitmap(_context, R.drawable.map_ic_glider, theme);
					bitmap = oT.Graphics.overlayBitmap(bitmap, bitmapGlider);
					return new BitmapDrawable(_context.getResources(), bitmap);
				}
			case ultralight:
				iconId = (bDrawRotateBitmap) ?
						(bIsPaved) ?
								R.drawable.map_ic_small_paved :
								R.drawable.map_ic_small_unpaved :
						R.drawable.map_ic_small_no_runway;
				{
					Bitmap bitmap = oT.Graphics.rotateBitmap(_context, iconId, fAngle, theme);
					Bitmap bitmapUltraLight = oT.Graphics.getDrawableAsBitmap(_context, R.drawable.map_ic_ultralight, theme);

					bitmap = oT.Graphics.overlayBitmap(bitmap, bitmapUltraLight);
					return new BitmapDrawable(_context.getResources(), bitmap);
				}
			case seaplane:
				// Seaplane bases have no unpaved variant; the paved base is used whenever a runway
				// heading exists.
				iconId = (bDrawRotateBitmap) ? R.drawable.map_ic_small_paved : R.drawable.map_ic_small_no_runway;
				{
					Bitmap bitmap = oT.Graphics.rotateBitmap(_context, iconId, fAngle, theme);
					Bitmap bitmapSeaplane = oT.Graphics.getDrawableAsBitmap(_context, R.drawable.map_ic_seaplane, theme);

					bitmap = oT.Graphics.overlayBitmap(bitmap, bitmapSeaplane);
					return new BitmapDrawable(_context.getResources(), bitmap);
				}

			case military:
				iconId = (bDrawRotateBitmap) ?
						(bIsPaved) ? R.drawable.map_ic_military_paved : R.drawable.map_ic_military_unpaved :
						R.drawable.map_ic_military_no_runway;
				return new BitmapDrawable(_context.getResources(), oT.Graphics.rotateBitmap(_context, iconId, fAngle, theme));


			default:
				// Private-only airports of every type not handled above get the small base with a
				// private symbol, whatever their ICAO code.
				if(_airport.map.usage == Airport.UsageTypes.PrivateOnly)
				{
					iconId = (bDrawRotateBitmap) ?
							(bIsPaved) ?
									R.drawable.map_ic_small_paved : R.drawable.map_ic_small_unpaved :
							R.drawable.map_ic_small_no_runway;
					Bitmap bitmap = oT.Graphics.rotateBitmap(_context, iconId, fAngle, theme);
					Bitmap bitmapPrivate = oT.Graphics.getDrawableAsBitmap(_context, R.drawable.map_ic_private, theme);

					bitmap = oT.Graphics.overlayBitmap(bitmap, bitmapPrivate);
					return new BitmapDrawable(_context.getResources(), bitmap);
				}
				// With a runway heading, an airport with an ICAO code gets the full civil icon and
				// one without gets the small civil icon.
				iconId = (bDrawRotateBitmap) ?
						(!_airport.icao.isEmpty()) ?
							(bIsPaved) ?
									R.drawable.map_ic_civil_paved : R.drawable.map_ic_civil_unpaved :
							(bIsPaved) ?
									R.drawable.map_ic_small_civil_paved : R.drawable.map_ic_small_civil_unpaved
						:
						R.drawable.map_ic_civil_no_runway;
				return new BitmapDrawable(_context.getResources(), oT.Graphics.rotateBitmap(_context, iconId, fAngle, theme));
		}
		// Reached only by the balloonport, heliport, heli_clinic, heli_military and closed cases,
		// which stay unrotated.
		return oT.getDrawable(_context, iconId, theme);
	}

	static public Drawable getNavaidIcon(@NonNull Context _context, @NonNull Navaid _navaid, @NonNull Themed themed)
	{
		int iconId = 0;
		switch (_navaid.type)
		{
			case VOR:
				iconId = R.drawable.map_ic_vor;
				break;
			case VOR_DME:
				iconId = R.drawable.map_ic_vor_dme;
				break;

			case DME:
				iconId = R.drawable.map_ic_dme;
				break;

			case NDB:
				iconId = R.drawable.map_ic_ndb;
				break;

			case NDB_DME:
				iconId = R.drawable.map_ic_ndb_dme;
				break;

			case VORTAC:
				iconId = R.drawable.map_ic_vortac;
				break;

			case TACAN:
				iconId = R.drawable.map_ic_tacan;
				break;
		}
		return oT.getDrawable(_context, iconId, lruTheme.get(_context, themed));
	}

	/**
	 * Holds up to 10 themes keyed by Themed, built on demand by create.
	 */
	private static final ContextAwareLru<Themed, Resources.Theme> lruTheme = new ContextAwareLru<Themed, Resources.Theme>(10)
	{

		@Override
		public Resources.Theme get(Context _context, Themed key)
		{
			// Checked on every lookup; a change in night mode clears all cached themes so they are
			// rebuilt for the new mode.
			boolean _nightThemed = oT.Device.isUiNightMode(_context);
			if (this.nightThemed != _nightThemed)
			{
				evictAll();
				this.nightThemed = _nightThemed;
			}

			return super.get(_context, key);
		}

		// Starts as false; a first lookup in night mode therefore clears the empty cache and
		// records true.
		private volatile boolean nightThemed = false;


		@Override
		protected Resources.Theme create(Context _context, Themed key)
		{
			switch (key)
			{
				case Map:
					return oT.getTheme(_context, R.style.MapIconTheme);
				case TabStrip:
					return oT.getTheme(_context, R.style.TabStripIconTheme);
				case Ui:
					return oT.getTheme(_context, R.style.UiIconTheme);
			}
			// Reached only if the switch matches no case; the Map icon theme is the fallback.
			return oT.getTheme(_context, R.style.MapIconTheme);
		}
	};
}

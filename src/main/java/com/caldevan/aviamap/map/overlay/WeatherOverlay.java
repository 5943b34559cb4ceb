/*
 * Renders gridded weather as coloured polygons, plus wind barbs for the wind parameter, on top of
 * a multi-polygon overlay base. getDrawingConfig takes a snapshot of the selected parameter,
 * provider, time and surface, together with the gradient and levels for that parameter, in a
 * WeatherDrawingConfig. getMultiPolygonBundle2Draw and getBitmap2Draw cast that config back to
 * fetch the weather data. Wind, precipitation and ceiling legends are built once into static
 * fields. The cloud legend comes from a DayNightCache. Rotated wind barb bitmaps are kept in an
 * LRU cache keyed by 10° direction step.
 */
package com.caldevan.aviamap.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;

import co.melvetro.aip.WeatherDefinitions.clsWind;
import co.melvetro.ot.geometry.MultiPolygonBundle;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.graphics.ColorGradient;
import co.melvetro.ot.graphics.ColorGradient.ColorStop;
import co.melvetro.ot.graphics.legend.ColorLegend;
import co.melvetro.ot.graphics.legend.SimpleLegendStop;
import co.melvetro.ot.graphics.legend.UnitLegendStop;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.cache.DayNightCache;
import co.melvetro.ot.utilities.cache.LruCache;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.MultiPolygonOverlay;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.weather.WeatherManager;
import com.caldevan.aviamap.weather.WeatherManager.DataProvider;
import com.caldevan.aviamap.weather.WeatherManager.Parameter;
import com.caldevan.aviamap.weather.WeatherManager.Surface;
import com.caldevan.aviamap.weather.WeatherSettings;

import java.util.Date;
import java.util.Objects;

public class WeatherOverlay extends MultiPolygonOverlay {

	private final WeatherSettings weatherSettings;

	/**
	 * Computed once in the constructor from the legend gradients and handed to the drawing config
	 * with the matching gradient.
	 */
	private final float[] levelsPrecipitation;
	private final float[] levelsCeiling;
	private final float[] levelsClouds;
	private final float[] levelsWind;
	/**
	 * Checked in getBitmap2Draw; its value also equals the first stop of the wind gradient.
	 */
	private final static double MINIMUM_WIND_SPEED = 0.5;	// in m/s, below this no wind barb is drawn
	private final Bitmap dWindBarb;
	/**
	 * The capacity is in bytes because sizeOf returns each bitmap's byte count. On a miss, create
	 * builds the rotated barb.
	 */
	private final LruCache<Integer, Bitmap> lruWindbarbs = new LruCache<Integer, Bitmap>(10*1024*1024) { //10MByte
		@Override
		protected Bitmap create(Integer dirId) {
			// For example, key 27 gives a barb rotated 270°.
			Bitmap bm =  oT.Graphics.rotateBitmap(dWindBarb, dirId * 10);	// key is the direction in steps of 10°
			bm.setDensity(Bitmap.DENSITY_NONE); // Disable source and destination densities to prevent scaling
			return bm;
		}
		@Override
        protected int sizeOf(Integer key, Bitmap value) {
			return value.getByteCount() + Integer.BYTES;
		}
	};

	public WeatherOverlay(Context context) {
		super(context);

		weatherSettings = WeatherSettings.getInstance(context);

		levelsPrecipitation = generateLevels(getColorLegendPrecipitation(context).gradient, false, 3);
		levelsCeiling = generateLevels(getColorLegendCeiling(context).gradient, true, 1);
		levelsClouds = generateLevels(getColorLegendClouds(context).gradient, false, 2);
		levelsWind = generateLevels(getColorLegendWind(context).gradient, false , 1);

		// Unrotated source for every cached barb.
		dWindBarb = oT.Graphics.getDrawableAsBitmap(context, R.drawable.map_ic_wind_barb);

	}

	@Override
	public int getDynamicCacheKey() {
		// cache key also depends on the current weather settings
		return Objects.hash(super.getDynamicCacheKey(), weatherSettings.hashCode());
	}

	public static ColorLegend getColorLegendPrecipitation(Context context) {
		// Built only once, with colours from the first context passed; later calls return the same
		// legend whatever context they get.
		if (colorLegendPrecipitation == null) {
			// stops in l/s, written as l/h divided by 3600
			ColorGradient gradient = new ColorGradient(
					new ColorStop(0.01 * 1/3600.0, oT.getColor(context, R.color.weather_rain_none)),
					new ColorStop(0.1 * 1/3600.0, oT.getColor(context, R.color.weather_rain_drizle)),
					new ColorStop(1.0 * 1/3600.0, oT.getColor(context, R.color.weather_rain_light)),
					new ColorStop(2.5 * 1/3600.0, oT.getColor(context, R.color.weather_rain_medium)),
					new ColorStop(10.0 * 1/3600.0, oT.getColor(context, R.color.weather_rain_heavy)),
					new ColorStop(50.0 * 1/3600.0, oT.getColor(context, R.color.weather_rain_extreme)));

			// Stops are given in l/h and converted to l/s by PrecipitationLegendStop, so they
			// match the gradient. Only the last stop appends the unit.
			colorLegendPrecipitation = new ColorLegend(gradient, new PrecipitationLegendStop(0.1, "l/h", false), new PrecipitationLegendStop(1.0, "l/h", false), new PrecipitationLegendStop(2.5, "l/h", false),
					new PrecipitationLegendStop(10.0, "l/h", false), new PrecipitationLegendStop(50.0, "l/h", true)
			);
		}
		return colorLegendPrecipitation;
	}

	private static ColorLegend colorLegendPrecipitation;

	public static ColorLegend getColorLegendCeiling(Context context) {
		if (colorLegendCeiling == null) {
			// The gradient is in metres: the foot values are converted, and the last stop at 20000
			// is already metric.
			ColorGradient gradient = new ColorGradient(
					new ColorStop( oT.Conversion.convert( 500, "ft", "m"), oT.getColor(context, R.color.weather_ceiling_closed)),
					new ColorStop( oT.Conversion.convert(2000, "ft", "m"), oT.getColor(context, R.color.weather_ceiling_delta)),
					new ColorStop( oT.Conversion.convert(3500, "ft", "m"), oT.getColor(context, R.color.weather_ceiling_open)),
					new ColorStop( oT.Conversion.convert(5000, "ft", "m"), oT.getColor(context, R.color.weather_ceiling_clear)),
					new ColorStop( 20000, oT.getColor(context, R.color.weather_ceiling_none))
			);

			colorLegendCeiling = new ColorLegend(gradient, new CeilingLegendStop( 0, "ft", false), new CeilingLegendStop(1000, "ft", false), new CeilingLegendStop(2000, "ft", false),
					new CeilingLegendStop(3500, "ft", false), new CeilingLegendStop(5000, "ft", true)
			);
		}
		return colorLegendCeiling;
	}

	private static ColorLegend colorLegendCeiling;

	public static ColorLegend getColorLegendClouds(Context context) {
		return colorLegendClouds.get(context);
	}

	/**
	 * Unlike the other legends, this one is produced by the cache's create method from the colours
	 * of the supplied context rather than held in a plain static field.
	 */
	private static final DayNightCache<ColorLegend> colorLegendClouds = new DayNightCache<ColorLegend>() {
		@Override
		protected ColorLegend create(Context context) {
			ColorGradient gradient = new ColorGradient(
					new ColorStop(12.5, oT.getColor(context, R.color.weather_clouds_few)),
					new ColorStop(37.5, oT.getColor(context, R.color.weather_clouds_sct)),
					new ColorStop(50, oT.getColor(context, R.color.weather_clouds_bkn)),
					new ColorStop(87.5, oT.getColor(context, R.color.weather_clouds_ovc))
			);

			return new ColorLegend(gradient, new SimpleLegendStop(12.5, "FEW"), new SimpleLegendStop(37.5, "SCT" ),
					new SimpleLegendStop(50, "BKN"), new SimpleLegendStop(87.5, "OVC"));
		}
	};

	public static ColorLegend getColorLegendWind(Context context) {
		if (colorLegendWind == null) {
			// Stops are in m/s: the knot values are converted, and the 0.5 threshold matches
			// MINIMUM_WIND_SPEED.
			ColorGradient gradient = new ColorGradient(
					new ColorStop(0.5, oT.getColor(context, R.color.weather_wind_threshold)),
					new ColorStop(oT.Conversion.convert(5, "kt", "m/s"), oT.getColor(context, R.color.weather_wind_breeze)),
					new ColorStop(oT.Conversion.convert(10, "kt", "m/s"), oT.getColor(context, R.color.weather_wind_light)),
					new ColorStop(oT.Conversion.convert(20, "kt", "m/s"), oT.getColor(context, R.color.weather_wind_medium)),
					new ColorStop(oT.Conversion.convert(30, "kt", "m/s"), oT.getColor(context, R.color.weather_wind_heavy)),
					new ColorStop(oT.Conversion.convert(60, "kt", "m/s"), oT.getColor(context, R.color.weather_wind_extreme))
			);

			colorLegendWind = new ColorLegend(gradient, new WindLegendStop(5, "kt", false), new WindLegendStop(10, "kt", false), new WindLegendStop(20, "kt", false), new WindLegendStop(30, "kt", false),
					new WindLegendStop(60, "kt", true));
		}

		return colorLegendWind;
	}

	private static ColorLegend colorLegendWind;

	@Override
	public boolean isOverlayVisible() {
		// Both the base visibility and the weather setting must be on.
		return super.isOverlayVisible() && weatherSettings.isOverlayVisible();
	}

	@Override
	protected BoundingBox getServiceArea() {
		return Data.Weather.getServiceArea(context, weatherSettings.getSelectedDataProvider());
	}


	@Override
	protected DrawingConfig getDrawingConfig() {
		ColorGradient gradient;
		float[] levels;
		Surface surface;
		Parameter parameter = weatherSettings.getSelectedParameter();

		// Wind and CloudCover use the selected surface, while the others use a single surface. An
		// unmatched parameter yields null gradient, levels and surface, but the parameter itself
		// is still passed on.
		switch (weatherSettings.getSelectedParameter()) {
			case Wind:
				gradient = getColorLegendWind(context).gradient;
				levels = levelsWind;
				surface = weatherSettings.getSelectedSurface();
				break;
			case WindSpeedGusts:
				gradient = getColorLegendWind(context).gradient;
				levels = levelsWind;
				surface = Surface.SingleSurface;
				break;
			case Precipitation:
				gradient = getColorLegendPrecipitation(context).gradient;
				levels = levelsPrecipitation;
				surface = Surface.SingleSurface;
				break;
			case Ceiling:
				gradient = getColorLegendCeiling(context).gradient;
				levels = levelsCeiling;
				surface = Surface.SingleSurface;
				break;
			case CloudCover:
				gradient = getColorLegendClouds(context).gradient;
				levels = levelsClouds;
				surface = weatherSettings.getSelectedSurface();
				break;
			default:
				gradient = null;
				levels = null;
				surface = null;
		}

		return new WeatherDrawingConfig(gradient, levels,  weatherSettings.getSelectedDataProvider(), weatherSettings.getSelectedTime(), parameter, surface);
	}

	@Override
	protected MultiPolygonBundle getMultiPolygonBundle2Draw(BoundingBox ScreenBoundingBox, DrawingConfig drawingConfig) {
		// The cast holds because getDrawingConfig always returns a WeatherDrawingConfig.
		WeatherDrawingConfig dc = (WeatherDrawingConfig)drawingConfig;
		return Data.Weather.getWeatherPolygons(context, dc.dataProvider, dc.selectedTime, dc.parameter, dc.surface, this.ScreenBoundingBox, drawingConfig.levels);
	}

	@Override
	protected Bitmap getBitmap2Draw(Coordinates coord, DrawingConfig drawingConfig) {
		WeatherDrawingConfig dc = (WeatherDrawingConfig)drawingConfig;

		// Only the wind parameter gets barbs; every other parameter returns null, so no bitmap is
		// drawn.
		if (dc.parameter == Parameter.Wind) {
			clsWind wind = Data.Weather.getWind(context, dc.dataProvider, dc.selectedTime, dc.surface, coord);
			// Missing data or a speed under 0.5 m/s draws no barb.
			if (wind != null && wind.Speed >= MINIMUM_WIND_SPEED) {
				return getWindBarb(wind.Direction);
			}
		}
		return null;
	}

	@Override
	public void trimMemory() {
		super.trimMemory();
		// Drops all rotated barbs; they are rebuilt on demand through create.
		lruWindbarbs.evictAll();
	}

	/**
	 * Holds the selection read in getDrawingConfig, so that polygon and barb drawing use the same
	 * values even if settings change mid-draw.
	 */
	private static class WeatherDrawingConfig extends DrawingConfig {
		public final DataProvider dataProvider;
		public final Date selectedTime;
		public final Parameter parameter;
		public final Surface surface;

		public WeatherDrawingConfig(ColorGradient gradient, float[] levels, DataProvider dataProvider, Date selectedTime, WeatherManager.Parameter parameter, Surface surface) {
			super(gradient, levels);
			this.dataProvider = dataProvider;
			this.selectedTime = selectedTime;
			this.parameter = parameter;
			this.surface = surface;
		}
	}

	/**
	 * Stores the stop value in m/s to match the gradient, while the unit shown comes from the
	 * user's wind speed preference.
	 */
	private static class WindLegendStop extends UnitLegendStop {

		public WindLegendStop(double value, String inputUnit, boolean appendUnit) {
			super(oT.Conversion.convert(value, inputUnit, "m/s"), "m/s", appendUnit);
		}

		@Override
		protected String getDisplayUnit(Context context) {
			return UnitPrefs.getInstance(context).getUnitSpeedWind();
		}
	}

	/**
	 * Stores the value in l/s to match the precipitation gradient, and shows it in the preferred
	 * precipitation unit.
	 */
	private static class PrecipitationLegendStop extends UnitLegendStop {

		public PrecipitationLegendStop(double value, String inputUnit, boolean appendUnit) {
			super(oT.Conversion.convert(value, inputUnit, "l/s"), "l/s", appendUnit);
		}

		@Override
		protected String getDisplayUnit(Context context) {
			return UnitPrefs.getInstance(context).getUnitPrecipitation();
		}
	}

	/**
	 * Stores the value in metres, like the ceiling gradient, and shows it in the preferred height
	 * unit.
	 */
	private static class CeilingLegendStop extends UnitLegendStop {

		public CeilingLegendStop(double value, String inputUnit, boolean appendUnit) {
			super(oT.Conversion.convert(value, inputUnit, "m"), "m", appendUnit);
		}

		@Override
		protected String getDisplayUnit(Context context) {
			return UnitPrefs.getInstance(context).getUnitHeightAndAltitude();
		}
	}

	private Bitmap getWindBarb(float direction) {
		// Rounding picks the nearest 10° step; 274° gives 27.4 and key 27, while 275° gives 27.5,
		// which Math.round rounds up to key 28.
		int dirId = Math.round(direction / 10);
		return lruWindbarbs.get(dirId);
	}
}

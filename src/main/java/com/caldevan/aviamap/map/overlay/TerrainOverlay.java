/*
 * Draws terrain as coloured polygons measured against a user-selected altitude. A shared
 * three-stop gradient, placed below that altitude and rebuilt when the height unit switches
 * between metric and imperial, is shifted by the selected altitude in getDrawingConfig. The
 * shifted values become the levels that the terrain model turns into polygons for each drawn box.
 * The static cache routines precompute polygons for every altitude the slider can reach, then
 * record the outcome in TerrainSettings flags. Installing a new terrain data file hides the
 * overlay and clears both cache flags.
 */
package com.caldevan.aviamap.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;

import co.melvetro.ot.geometry.MultiPolygonBundle;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.graphics.ColorGradient;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.clsThreading;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.MultiPolygonOverlay;
import com.caldevan.aviamap.terrain.TerrainControlView;
import com.caldevan.aviamap.terrain.TerrainIndex;
import com.caldevan.aviamap.terrain.TerrainModel;
import com.caldevan.aviamap.terrain.TerrainSettings;
import com.caldevan.aviamap.util.UnitPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TerrainOverlay extends MultiPolygonOverlay {
	private static class TerrainDrawingConfig extends DrawingConfig {
		public final double selectedAltitude;
		public TerrainDrawingConfig(ColorGradient gradient, float[] renderLevels, double selectedAltitude) {
			super(gradient, renderLevels);
			this.selectedAltitude = selectedAltitude;
		}
	}

	private static ColorGradient colorGradient = null;
	/**
	 * Records which unit system the cached gradient was built for, so getColorGradient can tell
	 * when it is stale.
	 */
	private static boolean colorGradientMetric = false;
	public static synchronized ColorGradient getColorGradient(final Context context) {
		boolean isMetric = oT.Conversion.MetricUnit(UnitPrefs.getInstance(context).getUnitHeightAndAltitude());

		// A null gradient (as set by updateUnits) or a changed unit forces a rebuild; stop values
		// are always metres, so the imperial stops are converted from feet, e.g. -2000 ft becomes
		// about -609.6 m.
		if (colorGradient == null || isMetric != colorGradientMetric){
			colorGradient = new ColorGradient(
					new ColorGradient.ColorStop(isMetric ? -600 : oT.Conversion.convert(-2000, "ft", "m"), oT.getColor(context, R.color.terrain_info)),
					new ColorGradient.ColorStop(isMetric ? -300 : oT.Conversion.convert(-1000, "ft", "m"), oT.getColor(context, R.color.terrain_waning)),
					new ColorGradient.ColorStop(isMetric ? -150 : oT.Conversion.convert(-500, "ft", "m"), oT.getColor(context, R.color.terrain_danger))
			);
			colorGradientMetric = isMetric;
		}

		return colorGradient;
	}

	public static synchronized void updateUnits(final Context context) {
		// Clearing the gradient forces the next getColorGradient call to rebuild it, and the cache
		// is repopulated because slider altitudes and steps depend on the unit.
		colorGradient = null;
		populateTerrainModelCacheAsync(context);
	}


	private final TerrainSettings settings;
	private final TerrainModel terrainModel;;

	public TerrainOverlay(Context context) {
		super(context);
		settings = TerrainSettings.getInstance(context);
		terrainModel = TerrainModel.getInstance(context);

		// The listener stays registered for this overlay's lifetime and is removed in finalize.
		terrainModel.addListener(terrainModelListener);

		populateTerrainModelCacheAsync(context);
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			terrainModel.removeListener(terrainModelListener);
		} finally {
			super.finalize();
		}
	}

	private final TerrainModel.TerrainModelListener terrainModelListener = new TerrainModel.TerrainModelListener() {
		@Override
		public void onNewDataFileInstalled() {
			// New terrain data makes cached polygons stale, so the overlay is hidden and both
			// caches are marked unpopulated.
			settings.setOverlayVisible(context, false);
			settings.setOverlayCachePopulated(context, false);
			settings.setNavigationCachePopulated(context, false);
		}
	};

	@Override
	public boolean isOverlayVisible() {
		return super.isOverlayVisible() && settings.isOverlayVisible();
	}

	@Override
	public int getDynamicCacheKey() {
		// Folding in the settings hash gives a different key whenever user-visible terrain
		// settings change.
		return Objects.hash(super.getDynamicCacheKey(), settings.getUserVisibleSettingsHashcode());
	}

	@Override
	protected Bitmap getBitmap2Draw(Coordinates nCenter, DrawingConfig config) {
		// No bitmap is produced; content comes from getMultiPolygonBundle2Draw.
		return null;
	}

	@Override
	public boolean isDayNightDependent() {
		return false;
	}

	@Override
	protected BoundingBox getServiceArea() {
		return TerrainIndex.getInstance(context).grid;
	}

	@Override
	protected DrawingConfig getDrawingConfig() {
		List<ColorGradient.ColorStop> levelStops = new ArrayList<>();
		// Each stop is shifted by the selected altitude, e.g. 1000 m with stops -600, -300 and
		// -150 gives levels 400, 700 and 850.
		double selectedAltitude = settings.getSelectedAltitude();
		for(ColorGradient.ColorStop stop:getColorGradient(context).getStops()){
			levelStops.add(new ColorGradient.ColorStop(stop.value + selectedAltitude, stop.color));
		}

		float[] levels = new float[levelStops.size()];
		for(int i = 0; i < levels.length; i++){
			levels[i] = (float) levelStops.get(i).value;
		}

		ColorGradient colorGradient = new ColorGradient(levelStops.toArray(new ColorGradient.ColorStop[0]));

		return new TerrainDrawingConfig(colorGradient, levels, selectedAltitude);
	}

	@Override
	protected MultiPolygonBundle getMultiPolygonBundle2Draw(BoundingBox trueBox, DrawingConfig config) {
		// The cast relies on config having been built by getDrawingConfig, which always returns a
		// TerrainDrawingConfig.
		TerrainModel.RequestedAltitudeLevels renderLevels = new TerrainModel.RequestedAltitudeLevels(((TerrainDrawingConfig)config).selectedAltitude, config.levels);
		return terrainModel.getTerrainPolygons(context, trueBox, renderLevels, null, null);
	}


	private static List<TerrainModel.PopulateRequest> getAllPossibleAltitudeRequests(Context context) {
		final List<TerrainModel.PopulateRequest> requests = new ArrayList<>();
		final ColorGradient gradient = getColorGradient(context);
		final String unit = UnitPrefs.getInstance(context).getUnitHeightAndAltitude();
		final TerrainControlView.AltitudeSliderConfig sliderConfig = TerrainControlView.getAltSliderConfig(unit);
		final String S = context.getString(R.string.notification_prepareTerrainFor_Overlay);

		// The bound is inclusive, so both zero and the slider maximum are covered; a maximum of
		// 10000 with step 500 yields 21 requests.
		for (int i = 0; i <= (sliderConfig.maxValue / sliderConfig.step); ++i) {
			double sliderValue = sliderConfig.step * i;
			double selectedAltitude = oT.Conversion.convert(sliderValue, unit, "m");

			float[] renderLevels = new float[gradient.getStops().size()];
			for (int levelIndex = 0; levelIndex < renderLevels.length; ++levelIndex)
				renderLevels[levelIndex] = (float) (selectedAltitude + gradient.getStops().get(levelIndex).value);

			requests.add(new TerrainModel.PopulateRequest(new TerrainModel.RequestedAltitudeLevels(selectedAltitude, renderLevels, S), null, null));
		}

		return requests;
	}

	public static boolean populateTerrainModelCache(Context context) {
		final List<TerrainModel.PopulateRequest> requests = getAllPossibleAltitudeRequests(context);
		TerrainSettings settings = TerrainSettings.getInstance(context);

		boolean hasNewPolygons = false;
		// The model is only asked to populate when there is at least one request; otherwise
		// hasNewPolygons stays false.
		if (!requests.isEmpty())
			hasNewPolygons = TerrainModel.getInstance(context).populatePolygons(context, requests);

		// When new polygons were generated, the overlay is hidden and the overlay cache flagged
		// unpopulated; otherwise the flag is set to populated.
		if (hasNewPolygons) {
			settings.setOverlayVisible(context, false);
			settings.setOverlayCachePopulated(context, false);
			return true;
		} else {
			settings.setOverlayCachePopulated(context, true);
			return false;
		}
	}
	public static void populateTerrainModelCacheAsync(Context context){
		// Runs the population on the Misc background executor; its boolean result is discarded.
		oT.Threading.executeOnExecutor(clsThreading.TaskType.Misc, (BackgroundTask.Pure) () -> populateTerrainModelCache(context));
	}
}

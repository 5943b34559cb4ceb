/*
 * Lays out the result of a route check in three sections: airspaces the route crosses, nearest
 * approaches to other airspaces, and terrain encounters. A progress bar and status text stand in
 * until results arrive. The owner calls showInitializing or showStatus, which hide every section,
 * and later showResults, which hides the progress parts and fills the sections from the Analysis.
 * Rows get click handlers only if a listener was set before showResults runs. Static helpers turn
 * a 3D encounter line into display text and are shared with TerrainEncounterView.
 */
package com.caldevan.aviamap.route.verify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.melvetro.aip.airspace.Airspace;
import co.melvetro.ot.geometry.Line3D;
import co.melvetro.ot.geometry.MultiPolygon;
import co.melvetro.ot.geospatial.GeoEnum;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ViewRouteVerifyBinding;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.views.AirspaceView;

import java.util.Comparator;
import java.util.List;

public class VerifyRouteView extends FrameLayout
{
	/**
	 * Row click callbacks. For crossed airspaces the encounter is null, and the terrain callback
	 * also receives the regions that were checked.
	 */
	public interface OnItemClickListener
	{
		void onAirspace(Airspace airspace, Line3D encounter);
		void onTerrain(List<MultiPolygon> terrainCheckRegions, Line3D encounter);
	}

	/**
	 * 500 ft in metres, about 152.4 m, because encounter z values are handled as metres.
	 */
	public static final double CRITICAL_TERRAIN_ENCOUNTER_THRESHOLD = oT.Conversion.convert(500, "ft", "m");
	private ViewRouteVerifyBinding ui;
	private Context context;
	private OnItemClickListener onItemClickListener = null;

	public VerifyRouteView(Context context)
	{
		super(context);
		init(context);
	}

	public VerifyRouteView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public VerifyRouteView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context)
	{
		this.context = context;
		ui = ViewRouteVerifyBinding.inflate(LayoutInflater.from(context), this, true);

		// The layout editor preview skips the progress state.
		if (!isInEditMode())
			showInitializing();

		updateLayoutMode();
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener)
	{
		this.onItemClickListener = onItemClickListener;
	}

	public void showInitializing()
	{
		ui.txtCrossedAirspacesTitle.setVisibility(GONE);
		ui.txtCrossedAirspaces.setVisibility(GONE);
		ui.ctCrossedAirspaces.setVisibility(GONE);

		ui.txtAirspaceClearancesTitle.setVisibility(GONE);
		ui.ctAirspaceClearances.setVisibility(GONE);

		ui.txtTerrainClearanceTitle.setVisibility(GONE);
		ui.ctTerrainEncounters.setVisibility(GONE);

		ui.progressBarVerifyRoute.setVisibility(VISIBLE);
		ui.txtProgress.setVisibility(VISIBLE);
		ui.txtProgress.setText(R.string.route_verify_initializing);
	}

	public void showStatus(String status)
	{
		ui.txtCrossedAirspacesTitle.setVisibility(GONE);
		ui.txtCrossedAirspaces.setVisibility(GONE);
		ui.ctCrossedAirspaces.setVisibility(GONE);

		ui.txtAirspaceClearancesTitle.setVisibility(GONE);
		ui.ctAirspaceClearances.setVisibility(GONE);

		ui.txtTerrainClearanceTitle.setVisibility(GONE);
		ui.ctTerrainEncounters.setVisibility(GONE);

		ui.progressBarVerifyRoute.setVisibility(VISIBLE);
		ui.txtProgress.setVisibility(VISIBLE);
		ui.txtProgress.setText(status);
	}

	public void showResults(Analysis analysis)
	{
		var result = analysis.routeVerifierResult;
		// Aircraft models without climb and descent support get the _noalt remark strings.
		boolean supportsClimbAndDescent = analysis.aircraftModel.supportsClimbAndDescent();

		ui.progressBarVerifyRoute.setVisibility(GONE);
		ui.txtProgress.setVisibility(GONE);

		ui.txtCrossedAirspacesTitle.setVisibility(VISIBLE);

		if (result.crossedAirspaces.isEmpty())
		{
			ui.txtCrossedAirspaces.setVisibility(VISIBLE);
			ui.txtCrossedAirspaces.setText(R.string.route_verify_crossed_airspaces_none);
		}
		else
		{
			ui.ctCrossedAirspaces.setVisibility(VISIBLE);
			// The second sort is the primary key. Because sorting an ordered stream is stable,
			// airspaces end up grouped by class text, with name order kept inside each class.
			result.crossedAirspaces
					.stream()
					.sorted(Comparator.comparing((airspace)-> airspace.Name))
					.sorted(Comparator.comparing((airspace)-> airspace.Class.toString()))
					.forEachOrdered((airspace) ->
			{
				var airspaceView = new AirspaceView(context, airspace).setVisibilityOfLimits(false).showFrequency(true);

				if (onItemClickListener != null)
					airspaceView.setOnClickListener((v)-> onItemClickListener.onAirspace(airspace, null));

				ui.ctCrossedAirspaces.addView(airspaceView);
			});

			ui.ctCrossedAirspaces.justifyWidths();
		}

		if (!result.closestAirspaceEncounters.isEmpty())
		{
			// The shortest encounter length, used below to mark matching rows; the list is not
			// empty here, so orElse(-1) is not reached.
			double minLength = result
								.closestAirspaceEncounters
								.stream()
								.mapToDouble( p -> p.second.getLength())
								.min()
								.orElse(-1);

			result.closestAirspaceEncounters
					.stream()
					.sorted(Comparator.comparing((p)-> p.first.Name))
					.sorted(Comparator.comparing((p)-> p.first.Class.toString()))
					.forEachOrdered((p) ->
					{
						// A zero-length line means the route touches the airspace, so the touching
						// remark needs no {distance} filled in.
						boolean touching = oT.eq(p.second.getLength(), 0);
						String remark = (touching
												? context.getString(supportsClimbAndDescent ? R.string.route_verify_airspace_clearances_touching : R.string.route_verify_airspace_clearances_touching_noalt)
												: context.getString(supportsClimbAndDescent ? R.string.route_verify_airspace_clearances_distance : R.string.route_verify_airspace_clearances_distance_noalt)
												.replace("{distance}", closestEncounterDistanceToDisplay(context, p.second, false)))
						.replace("{plane_alt}", oT.Conversion.format(context, p.second.end.z, "m", UnitPrefs.getInstance(context).getUnitHeightAndAltitude(), 0))
						.replace("{coords}", oT.Geo.formatCoords(context, ICoordinates.castPoint(p.second.end)));

						// The flag passed to setRemark is oT.eqst of this row's length and
						// minLength, so it singles out the closest airspace or airspaces.
						var airspaceView = new AirspaceView(context, p.first).setRemark(remark, oT.eqst(p.second.getLength(), minLength));

						if (onItemClickListener != null)
							airspaceView.setOnClickListener((v)-> onItemClickListener.onAirspace(p.first, p.second));

						ui.ctAirspaceClearances.addView(airspaceView);
					});

			ui.ctAirspaceClearances.justifyWidths();
			ui.txtAirspaceClearancesTitle.setVisibility(VISIBLE);
			ui.ctAirspaceClearances.setVisibility(VISIBLE);
		}
		else
		{
			ui.txtAirspaceClearancesTitle.setVisibility(GONE);
			ui.ctAirspaceClearances.setVisibility(GONE);
		}

		if (result.closestTerrain.isEmpty())
		{
			ui.txtTerrainClearanceTitle.setVisibility(GONE);
			ui.ctTerrainEncounters.setVisibility(GONE);
		}
		else
		{
			ui.txtTerrainClearanceTitle.setVisibility(VISIBLE);
			ui.ctTerrainEncounters.setVisibility(VISIBLE);

			// Terrain rows keep the result's order, and each row's click passes its own check
			// regions and line.
			for (var encounter : result.closestTerrain)
			{
				var terrainEncounterView = new TerrainEncounterView(context, encounter);

				if (onItemClickListener != null)
					terrainEncounterView.setOnClickListener((v)-> onItemClickListener.onTerrain(encounter.checkRegions, encounter.encounter));

				ui.ctTerrainEncounters.addView(terrainEncounterView);
			}
		}
	}

	/**
	 * Joins a vertical part (the height difference plus the above or below string, chosen by
	 * whether end is higher than start) and a horizontal part (distance and an 8-point direction
	 * from start to end). The vertical part is dropped only when the heights match and
	 * alwaysShowAltDifference is false. Example: a 100 m height gap with 40 m horizontal gives
	 * only the vertical part, while 200 m horizontal adds ", distance direction".
	 */
	public static String closestEncounterDistanceToDisplay(Context context, Line3D encounter, boolean alwaysShowAltDifference)
	{
		UnitPrefs unitPrefs = UnitPrefs.getInstance(context);
		double difference = Math.abs(encounter.end.z - encounter.start.z);
		double dist = oT.Geo.getDistance(ICoordinates.castPoint(encounter.start), ICoordinates.castPoint(encounter.end));
		String text = (oT.eq(difference, 0) && !alwaysShowAltDifference ? "" :
				oT.Conversion.format(context, difference, "m", unitPrefs.getUnitHeightAndAltitude(), 0) + " " + context.getString(encounter.end.z > encounter.start.z ? R.string.route_verify_clearance_vertical_above : R.string.route_verify_clearance_vertical_below));

		// the horizontal part is only shown beyond 60 m when there is also a vertical difference
		if (oT.gt(dist, !oT.eq(difference, 0) ? 60 : 0))
		{
			if (!text.isEmpty())
				text += ", ";
			text += getHorizontalDistanceDisplay(context, dist) + " " + oT.Geo.getCardinalDirectionString(context, oT.Geo.getBearing(ICoordinates.castPoint(encounter.start), ICoordinates.castPoint(encounter.end)), GeoEnum.CardinalDirectionResolution.IntermediatePoints8);
		}

		return text;
	}

	/**
	 * Formats in the user's distance unit with one decimal and falls back to whole metres when the
	 * result starts with 0.0. For example, 40 m is about 0.02 in nautical miles, so it shows as 40
	 * m. If metres also round to "0 m", the result is 0 followed by the label of the user's unit.
	 */
	public static String getHorizontalDistanceDisplay(Context context, double distanceInMeters)
	{
		String unit2Display = UnitPrefs.getInstance(context).getUnitDistance();
		String text = oT.Conversion.format(context, distanceInMeters, "m", unit2Display, 1);
		if (text.startsWith("0.0"))
			text = oT.Conversion.format(context, distanceInMeters, "m", "m", 0);
		if(text.equals("0 m"))
			return "0"+oT.Conversion.getUnit2Display(context,0,unit2Display);
		return text;
	}

	//- SINGLE COLUMN

	private boolean isSingleColumnLayout()
	{
		// Screens narrower than 600 dp count as single column.
		return oT.Device.getScreenWidthInDP(context) < 600;
	}

	private void updateLayoutMode()
	{
		// Only narrow screens change the constraints: the terrain flow is pinned to the parent's
		// left edge, and the crossed airspaces flow moves below it and stretches to the parent's
		// right edge. Wider screens keep the layout file's arrangement; this runs once, from init.
		if(isSingleColumnLayout())
		{
			ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) ui.flowTerrainClearance.getLayoutParams();
			layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
			layoutParams.leftToRight = ConstraintLayout.LayoutParams.UNSET;
			ui.flowTerrainClearance.setLayoutParams(layoutParams);

			layoutParams = (ConstraintLayout.LayoutParams) ui.flowCrossedAirspaces.getLayoutParams();
			layoutParams.topToBottom = ui.flowTerrainClearance.getId();
			layoutParams.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
			layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
			ui.flowCrossedAirspaces.setLayoutParams(layoutParams);
		}
	}
}

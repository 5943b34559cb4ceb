/*
 * Builds the map's waypoint card for a navaid: newInstance stores only the navaid's id in the
 * fragment arguments, and each later lookup re-reads the navaid by that id from Data.aip. fillView
 * inflates the layout, fetches the navaid through getWaypoint and fills one labelled row per
 * attribute. Any row whose value is absent is hidden together with its header. The card offers no
 * edit button and does show the overflight planning views.
 */
package com.caldevan.aviamap.waypoint_dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.melvetro.aip.navaid.Navaid;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.databinding.FragmentWaypointNavaidBinding;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.Tools;

@SuppressWarnings("ConstantConditions")
public class NavaidFragment extends WaypointFragmentBase {
	/**
	 * Adds the navaid id under "id" to the base arguments; getWaypointBase reads that same key
	 * back.
	 */
	public static NavaidFragment newInstance(Navaid wpt, double dblMetersPerPixel_Horizontal, int cardHeight_InPixels) {
		Bundle bundle = getNewInstanceArgs(cardHeight_InPixels, wpt.coords, dblMetersPerPixel_Horizontal, true);
		bundle.putString("id", wpt.id);

		NavaidFragment fragment = new NavaidFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Object getWaypointBase(Context context, Coordinates coords)
	{
		// Without an arguments bundle there is no id to look up, so the method returns null.
		if (bundle != null) return Data.aip.getNavaidByID(context, bundle.getString("id"), coords);
		return null;
	}

	@Override
	public View fillView(Activity activity, SharedPreferences settings,
						 Coordinates coords, double dblMetersPerPixel_Horizontal,
						 int cardHeight_InPixels, boolean showDetailFull, LayoutInflater inflater, ViewGroup container) {

		FragmentWaypointNavaidBinding ui = FragmentWaypointNavaidBinding.inflate(inflater, container, false);
		Navaid wpt = (Navaid) getWaypoint(activity, coords);

		// If the navaid cannot be resolved, the bare inflated layout is returned with no fields
		// filled.
		if (wpt == null)
			return ui.getRoot();

		// The title is the type string plus the name, or plus the ident when the name is empty;
		// e.g. type "VOR", empty name and ident "ABC" gives "VOR ABC".
		String displayName = wpt.getTypeString() + " ";
		if (!wpt.name.isEmpty())
			displayName += wpt.name;
		else displayName += wpt.ident;

		ui.WaypointDialogTitleAndBearingContainer.WaypointDialogName.setText(displayName);
		ui.WaypointDialogIdent.setText(wpt.ident);

		// Internal ids are shown only when the developer preference is on; it defaults to off.
		if (settings.getBoolean("pref_dev_showInternalIDs", false)) {
			ui.WaypointDialogInternalID.setText(wpt.id);
			ui.WaypointDialogInternalID.setVisibility(View.VISIBLE);
			ui.WaypointDialogInternalIDHead.setVisibility(View.VISIBLE);
		} else {
			ui.WaypointDialogInternalID.setVisibility(View.GONE);
			ui.WaypointDialogInternalIDHead.setVisibility(View.GONE);
		}

		// A frequency of zero or less counts as absent.
		if (wpt.frequency_khz > 0) {
			ui.WaypointDialogFrequency.setText(wpt.getFrequency2Display());
		} else {
			ui.WaypointDialogFrequency.setVisibility(View.GONE);
			ui.WaypointDialogFrequencyHead.setVisibility(View.GONE);
		}
		// The DME frequency is shown only when it is positive and differs from the main frequency,
		// so an equal value is not repeated.
		if ((wpt.dme_frequency_khz > 0) && (wpt.dme_frequency_khz != wpt.frequency_khz)) {
			ui.WaypointDialogDMEFrequency.setText(wpt.getDMEFrequency2Display());
		} else {
			ui.WaypointDialogDMEFrequency.setVisibility(View.GONE);
			ui.WaypointDialogDMEFrequencyHead.setVisibility(View.GONE);
		}

		if (!wpt.dme_channel.isEmpty()) {
			ui.WaypointDialogDMEChannel.setText(wpt.dme_channel);
		} else {
			ui.WaypointDialogDMEChannel.setVisibility(View.GONE);
			ui.WaypointDialogDMEChannelHead.setVisibility(View.GONE);
		}
		// Values at or below -1000 mark "no variation"; e.g. -1000 hides the row, while -3.5 is
		// formatted and shown.
		if (wpt.magnetic_variation_deg > -1000) {
			ui.WaypointDialogMagneticVariation.setText(oT.Geo.formatVariation(wpt.magnetic_variation_deg));
		} else {
			ui.WaypointDialogMagneticVariation.setVisibility(View.GONE);
			ui.WaypointDialogMagneticVariationHead.setVisibility(View.GONE);
		}
		if (wpt.slaved_variation_deg > -1000) {
			ui.WaypointDialogSlavedVariation.setText(oT.Geo.formatVariation(wpt.slaved_variation_deg));
		} else {
			ui.WaypointDialogSlavedVariation.setVisibility(View.GONE);
			ui.WaypointDialogSlavedVariationHead.setVisibility(View.GONE);
		}
		// An Unknown usage or power type hides its row.
		if (wpt.usageType != Navaid.UsageTypes.Unknown) {
			ui.WaypointDialogUsageType.setText(wpt.getUsageString(activity));
		} else {
			ui.WaypointDialogUsageType.setVisibility(View.GONE);
			ui.WaypointDialogUsageTypeHead.setVisibility(View.GONE);
		}
		if (wpt.powerType != Navaid.PowerTypes.Unknown) {
			ui.WaypointDialogPowerType.setText(wpt.getPowerString(activity));
		} else {
			ui.WaypointDialogPowerType.setVisibility(View.GONE);
			ui.WaypointDialogPowerTypeHead.setVisibility(View.GONE);
		}

		ui.WaypointDialogCoordinates.setText(oT.Geo.formatCoords(activity, wpt.coords));


		// Elevation is filled from the navaid's coordinates and the current map scale, with null
		// as the last argument.
		Tools.fillElevation( activity, ui.WaypointDialogElevation,
					 ui.WaypointDialogElevationHead, wpt.coords, dblMetersPerPixel_Horizontal,
					 null);

		return ui.getRoot();
	}
	@Override
	protected void onEditButtonClicked() {
		//not editable
	}
	@Override
	protected boolean showEditButton() {
		return false;
	}



	//===============================================================================
	//Flight Planning*
	//===============================================================================
	@Override
	public boolean showOverflightPlanningViews()
	{
		// Returning true makes the card show the overflight planning views for this navaid.
		return true;
	}
}

/*
 * Shows a detail dialog page for one radio navigation aid on the map, with no editing. newInstance
 * stores the aid's id in the fragment arguments next to the shared waypoint arguments, and
 * getWaypointBase uses that id to look the aid up again in the aeronautical data. fillView then
 * inflates the layout and fills each field. Each optional field is hidden together with its
 * heading when the aid carries no usable value, so the dialog only lists known properties.
 */
package com.caldevan.aviamap.waypoints.dialog;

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

public class NavaidFragment extends WaypointFragmentBase {
    public NavaidFragment() {
        // Required empty public constructor
    }

    public static NavaidFragment newInstance(Navaid waypoint, double TouchRadius, int listPos) {
        // The base arguments carry list position, coordinates and touch radius; the id is added
        // because fragment arguments are what the framework keeps when it recreates the fragment,
        // and getWaypointBase needs it to find the same navaid.
        Bundle args = WaypointFragmentBase.getNewInstanceArgs(listPos, waypoint.coords, TouchRadius, true);
        args.putString("id", waypoint.id);

        NavaidFragment f = new NavaidFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public boolean showOverflightPlanningViews() {
        return true;
    }
    @Override
    public View fillView(Activity activity, SharedPreferences sharedPref, Coordinates coordinates, double radius, int listPosition, boolean bInRoute, LayoutInflater inflater, ViewGroup container) {

        FragmentWaypointNavaidBinding ui = FragmentWaypointNavaidBinding.inflate(inflater, container, false);

        // If the lookup yields nothing, the bare inflated layout is returned, so the dialog still
        // gets a view instead of failing.
        Navaid navaid = (Navaid) getWaypoint(activity, coordinates);
        if (navaid == null) return ui.getRoot();

        // The title joins the type text with the name, or with the ident when the name is empty,
        // so an unnamed aid still shows a readable title.
        String title = navaid.getTypeString() + " ";
        if (!navaid.name.isEmpty()) title += navaid.name;
        else title += navaid.ident;
        ui.WaypointDialogTitleAndBearingContainer.WaypointDialogName.setText(title);

        ui.WaypointDialogIdent.setText(navaid.ident);

        // Internal ids are shown only when the developer preference is on, and the value is hidden
        // together with its heading.
        if (sharedPref.getBoolean("pref_dev_showInternalIDs", false)) {
            ui.WaypointDialogInternalID.setText(navaid.id);
            ui.WaypointDialogInternalID.setVisibility(View.VISIBLE);
            ui.WaypointDialogInternalIDHead.setVisibility(View.VISIBLE);
        } else {
            ui.WaypointDialogInternalID.setVisibility(View.GONE);
            ui.WaypointDialogInternalIDHead.setVisibility(View.GONE);
        }

        // A frequency of zero or less means none is stored, so the row and its heading are hidden.
        if (navaid.frequency_khz > 0)
            ui.WaypointDialogFrequency.setText(navaid.getFrequency2Display());
        else {
            ui.WaypointDialogFrequency.setVisibility(View.GONE);
            ui.WaypointDialogFrequencyHead.setVisibility(View.GONE);
        }

        // The DME frequency is listed only when it adds something: if both frequencies are 112,500
        // kHz, the DME row is hidden because it would repeat the main frequency.
        if (navaid.dme_frequency_khz > 0 && navaid.dme_frequency_khz != navaid.frequency_khz)
            ui.WaypointDialogDMEFrequency.setText(navaid.getDMEFrequency2Display());
        else {
            ui.WaypointDialogDMEFrequency.setVisibility(View.GONE);
            ui.WaypointDialogDMEFrequencyHead.setVisibility(View.GONE);
        }

        if (!navaid.dme_channel.isEmpty())
            ui.WaypointDialogDMEChannel.setText(navaid.dme_channel);
        else {
            ui.WaypointDialogDMEChannel.setVisibility(View.GONE);
            ui.WaypointDialogDMEChannelHead.setVisibility(View.GONE);
        }

        // Variation values at or below -1000 are treated as absent, and the row is hidden.
        if (navaid.magnetic_variation_deg > -1000)
            ui.WaypointDialogMagneticVariation.setText(oT.Geo.formatVariation(navaid.magnetic_variation_deg));
        else {
            ui.WaypointDialogMagneticVariation.setVisibility(View.GONE);
            ui.WaypointDialogMagneticVariationHead.setVisibility(View.GONE);
        }

        if (navaid.slaved_variation_deg > -1000)
            ui.WaypointDialogSlavedVariation.setText(oT.Geo.formatVariation(navaid.slaved_variation_deg));
        else {
            ui.WaypointDialogSlavedVariation.setVisibility(View.GONE);
            ui.WaypointDialogSlavedVariationHead.setVisibility(View.GONE);
        }

        // An Unknown usage or power type hides its row instead of showing a placeholder text.
        if (navaid.usageType != Navaid.UsageTypes.Unknown)
            ui.WaypointDialogUsageType.setText(navaid.getUsageString(activity));
        else {
            ui.WaypointDialogUsageType.setVisibility(View.GONE);
            ui.WaypointDialogUsageTypeHead.setVisibility(View.GONE);
        }

        if (navaid.powerType != Navaid.PowerTypes.Unknown)
            ui.WaypointDialogPowerType.setText(navaid.getPowerString(activity));
        else {
            ui.WaypointDialogPowerType.setVisibility(View.GONE);
            ui.WaypointDialogPowerTypeHead.setVisibility(View.GONE);
        }

        String Coords = oT.Geo.formatCoords(activity, navaid.coords);
        ui.WaypointDialogCoordinates.setText(Coords);

        // The elevation field is filled from the aid's coordinates and the dialog's search radius;
        // the helper is given both the value and the heading views.
        Tools.fillElevation(activity, ui.WaypointDialogElevation, ui.WaypointDialogElevationHead, navaid.coords, radius, null);

        return ui.getRoot();
    }

    @Override
    protected boolean showEditButton() {
        return false;
    }

    @Override
    protected void onEditButtonClicked() {
        // We don't edit those
    }

    @Override
    public Object getWaypointBase(Context context, Coordinates coordinates) {
        // Returns null while no argument bundle is present; otherwise it looks up the navaid by
        // the stored id, with the coordinates passed along to the lookup.
        return bundle != null ? Data.aip.getNavaidByID(context, bundle.getString("id"), coordinates) : null;
    }
}

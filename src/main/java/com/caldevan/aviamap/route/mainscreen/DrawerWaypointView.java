/*
 * Adapts the route waypoint card for the drawer. initView shows the drag handle and hides the fuel
 * section, the extra-info row and the side images of the altitude row. updateViewInternal
 * refreshes two things, both read from the inherited leg, route and aircraftModel. The first is a
 * fuel warning icon: red when the previous leg ends without fuel, black at an intermediate airport
 * that has leaving fuel set, and hidden otherwise. The second is the altitude row, shown only when
 * the previous leg ends in cruise and this leg starts with a non-cruise item. It also decides
 * which card carries the elevation.
 */
package com.caldevan.aviamap.route.mainscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.acmodel.SimulationEngine;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteWaypointView;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.graphics.Icons;

public class DrawerWaypointView extends RouteWaypointView {
    public DrawerWaypointView(Context context, Route route, Leg leg, ViewGroup parent)
    {
        super(context, route, leg, parent);
    }

    public DrawerWaypointView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerWaypointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initView() {
        //Show the drag handle
        uiWp.dragHandle.setVisibility(VISIBLE);

        //Hide the includes we won't be using
        ui.ctAddInfo.setVisibility(GONE);
        ui.ctFuel.getRoot().setVisibility(GONE);

        ui.ctAltitude.imgLeft.setVisibility(GONE);
        ui.ctAltitude.imgRight.setVisibility(GONE);

    }

    @Override
    protected void updateViewInternal() {
        updateFuelView();

        updateAltitudeView();
    }

    private void updateFuelView() {
        // leg.id doubles as the leg's index. Waypoint 0 has no arriving leg to read fuel from, and
        // unpowered aircraft get no warning.
        if ((leg.id <= 0 || !aircraftModel.isPowered())) {
            uiWp.waypointItemGasWarning.setVisibility(GONE);
            return;
        }

        // This is the fuel left at the end of the previous leg, that is, on arrival at this
        // waypoint.
        double fuel = route.getLeg(leg.id-1).getFuelAtEnd();

        //If we are out of fuel we use a red color
        if (!(fuel > 0)) {
            // Because the test is !(fuel > 0), zero, negative and NaN fuel all take this red
            // branch.
            oT.Views.setImageTint(uiWp.waypointItemGasWarning, R.color.TextColorRed);
            uiWp.waypointItemGasWarning.setVisibility(VISIBLE);
            return; //We are at zero fuel or less - we cannot get to ANY waypoint then
        }

        //If this is an airport we might need to refuel here
        else if ((leg.getType()== Data.eWaypointTypes.airport) && (leg.Fuel_Leaving != null) && leg.id != route.getLegCount()-1)
        {
            // The last waypoint is excluded. For example, with 4 legs, an airport at id 3 gets no
            // black icon even when Fuel_Leaving is set.
            oT.Views.setImageTint(uiWp.waypointItemGasWarning, R.color.TextColorBlack);
            uiWp.waypointItemGasWarning.setVisibility(VISIBLE);
            return;
        }

        // Reached when fuel is positive and no refuel stop applies.
        uiWp.waypointItemGasWarning.setVisibility(GONE);
    }

    private void updateAltitudeView() {
        //If we support climb and descent and we have a leg arriving at this waypoint and one leaving the next waypoint...
        if ((leg.id > 0) && (leg.id < route.getLegCount()-1) && (aircraftModel.supportsClimbAndDescent()))
        {
            // Only interior waypoints qualify. For example, with 5 legs, ids 1 to 3, and only for
            // aircraft that support climb and descent.
            SimulationEngine.SimState simStateLastLegItemOfPreviousLeg = route.getLeg(leg.id-1).getStateEnd();
            Leg.LegItem.eLegItemType l = route.getLeg(leg.id-1).getSaveLastLegItemType();
            Leg.LegItem.eLegItemType r = leg.getSaveFirstLegItemType();

            // All three must hold: the previous leg has an end state, l is cruise and r is not.
            // Any other case falls through to the hidden layout below.
            if ((simStateLastLegItemOfPreviousLeg != null) && (l== Leg.LegItem.eLegItemType.cruise) && (r != Leg.LegItem.eLegItemType.cruise)) {
                ui.ctAltitude.imgMiddle.setImageDrawable(Icons.getClimbDescentIcon(context, l, r, Icons.Themed.Ui));
                // The left text is the altitude at the end of the previous leg, and the right text
                // is this leg's display altitude. Both are passed as meters with the unit
                // sUnitAlt.
                ui.ctAltitude.txtLeft.setText(oT.Conversion.format(context, simStateLastLegItemOfPreviousLeg.altitude, "m", sUnitAlt, 0 ));
                ui.ctAltitude.txtRight.setText(oT.Conversion.format(context, leg.getAltitudeForLeg(context, route).getDisplayValue(), "m", sUnitAlt, 0 ));

                ui.ctAddInfo.setVisibility(VISIBLE);

                // When the row is shown, the view gets 1dp of elevation and the inner card copies
                // this card's elevation.
                setElevation(oT.Graphics.cDP2PX(context, 1.0F));
                ui.ctWP.setCardElevation(getCardElevation());

                return;
            }
        }

        // Otherwise the outer card takes the standard card elevation from resources and the inner
        // card is flattened to 0, so the shadow is not doubled.
        ui.ctAddInfo.setVisibility(GONE);
        setCardElevation(context.getResources().getDimension(R.dimen.cards_card_Elevation));
        ui.ctWP.setCardElevation(0);
    }
}

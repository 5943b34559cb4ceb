/*
 * Shows one route waypoint on the planning screen as a card with a fuel strip and an altitude
 * strip. Both are filled from the current leg, the legs next to it in the route and the aircraft
 * model held by the base view. updateViewInternal refreshes fuel first, then altitude, then sets
 * the shared extra-info container from the two results. Airports mid-route with Fuel_Leaving set
 * show before-and-after values; other waypoints show one value, tinted red when it is zero or
 * less.
 */
package com.caldevan.aviamap.route.planning;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.acmodel.Fuel;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteWaypointView;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.graphics.Icons;

public class PlanningWaypointView extends RouteWaypointView {

    public PlanningWaypointView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlanningWaypointView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PlanningWaypointView(Context context, Route route, Leg leg){
        super(context, route, leg, null);
    }

    @Override
    public void initView() {
        setElevation(oT.Graphics.cDP2PX(context, 1.0F));
        bCloseBtnOnlyInWPDialog = true;

        //the altitude strip does not use its side icons
        ui.ctAltitude.imgLeft.setVisibility(View.GONE);
        ui.ctAltitude.imgRight.setVisibility(View.GONE);

    }

    @Override
    protected void updateViewInternal() {
        updateFuelViews();
        updateAltitudeView();

        // This reads the visibility that the two update calls just set, so it must run after both.
        // The container is hidden only when neither strip is shown.
        if(ui.ctFuel.getRoot().getVisibility() == View.GONE && ui.ctAltitude.getRoot().getVisibility() == View.GONE) ui.ctAddInfo.setVisibility(View.GONE);
        else ui.ctAddInfo.setVisibility(View.VISIBLE);
    }

    private void updateFuelViews(){
        // The fuel strip is shown only for powered aircraft whose leg has a start state. The early
        // return leaves the strip's texts and tints as an earlier pass left them.
        if(!(aircraftModel.isPowered() && leg.getStateStart() != null)) {ui.ctFuel.getRoot().setVisibility(View.GONE); return;}//No fuel views to display
        else ui.ctFuel.getRoot().setVisibility(View.VISIBLE);

        Fuel fuelProperties = aircraftModel.getFuelProperties();

        //Start working on updating ctFuel
        if(leg.getType() == Data.eWaypointTypes.airport && leg.Fuel_Leaving != null && leg.id != 0 && leg.id != route.getLegCount()-1){ //at refueling airport
            // The left text is the fuel on arrival, taken from the end of the previous leg. The
            // right text is the fuel on board when this leg starts.
            double fuelRemainingBeforeRefueling = route.getLeg(leg.id - 1).getFuelAtEnd();
            ui.ctFuel.txtLeft.setText(fuelProperties.getDisplayStringQuantity(context, fuelRemainingBeforeRefueling, true));
            ui.ctFuel.txtLeft.setVisibility(View.VISIBLE);
            if(fuelRemainingBeforeRefueling > 0) {
                ui.ctFuel.txtLeft.setTextColor(oT.getColor(context, R.color.TextColorBlack));
                oT.Views.setImageTint(ui.ctFuel.imgLeft, R.color.TextColorBlack);
                // The middle icon turns red when fuel on board after the stop is below the arrival
                // fuel. For example, arriving with 40 and leaving with 30 gives red; leaving with
                // 40 or more gives black.
                oT.Views.setImageTint(ui.ctFuel.imgMiddle, leg.getStateStart().mFuelOnBoard >= fuelRemainingBeforeRefueling ?R.color.TextColorBlack : R.color.TextColorRed);
            }else{
                ui.ctFuel.txtLeft.setTextColor(oT.getColor(context, R.color.TextColorRed));
                oT.Views.setImageTint(ui.ctFuel.imgLeft, R.color.TextColorRed);
                oT.Views.setImageTint(ui.ctFuel.imgMiddle,  R.color.TextColorRed);
            }
            ui.ctFuel.txtRight.setText(fuelProperties.getDisplayStringQuantity(context, leg.getStateStart().mFuelOnBoard, true));
            ui.ctFuel.txtRight.setTextColor(oT.getColor(context, R.color.TextColorBlack));
            oT.Views.setImageTint(ui.ctFuel.imgRight, R.color.TextColorBlack);
            ui.ctFuel.imgRight.setVisibility(View.VISIBLE);//Only if refuel airport
        }else {
            // Only the last waypoint shows the left icon. The first waypoint shows only the right
            // icon, and waypoints in between show neither.
            if(leg.id == route.getLegCount()-1) {
                ui.ctFuel.imgLeft.setVisibility(View.VISIBLE);
                ui.ctFuel.imgRight.setVisibility(View.GONE);
            } else {
                ui.ctFuel.imgLeft.setVisibility(View.GONE);
                ui.ctFuel.imgRight.setVisibility(leg.id == 0 ? View.VISIBLE : View.GONE);
            }
            // With five legs, ids 0 to 3 show their start fuel on board. Id 4, the last one, shows
            // leg 3's end fuel, which is the amount on landing.
            double fuelQty =
                    leg.id <= route.getLegCount()-2 ? leg.getStateStart().mFuelOnBoard :
                            route.getLeg(leg.id -1).getFuelAtEnd();
            ui.ctFuel.txtLeft.setVisibility(View.GONE);
            ui.ctFuel.txtRight.setText(fuelProperties.getDisplayStringQuantity(context, fuelQty, true));
            // A quantity of zero or less turns the text and all three icons red.
            if(fuelQty > 0) {
                ui.ctFuel.txtRight.setTextColor(oT.getColor(context, R.color.TextColorBlack));
                oT.Views.setImageTint(ui.ctFuel.imgLeft, R.color.TextColorBlack);
                oT.Views.setImageTint(ui.ctFuel.imgMiddle,  R.color.TextColorBlack);
                oT.Views.setImageTint(ui.ctFuel.imgRight, R.color.TextColorBlack);
            }else{
                ui.ctFuel.txtRight.setTextColor(oT.getColor(context, R.color.TextColorRed));
                oT.Views.setImageTint(ui.ctFuel.imgLeft, R.color.TextColorRed);
                oT.Views.setImageTint(ui.ctFuel.imgMiddle,  R.color.TextColorRed);
                oT.Views.setImageTint(ui.ctFuel.imgRight, R.color.TextColorRed);
            }
        }
    }

    private void updateAltitudeView(){
        // Aircraft models without climb and descent support get no altitude strip.
        if(!aircraftModel.supportsClimbAndDescent()) {ui.ctAltitude.getRoot().setVisibility(View.GONE); return;}
        else ui.ctAltitude.getRoot().setVisibility(View.VISIBLE);

        double altOnRight =leg.getAltitudeForLeg(context, route).getDisplayValue();

        Drawable icon;
        // This is an ordinary waypoint: no Fuel_Leaving, and either not an airport or an airport
        // between the ends. Its icon comes from the leg item types on either side. All other cases
        // use fixed before and after types below.
        if(leg.Fuel_Leaving == null && (leg.getType() != Data.eWaypointTypes.airport || (leg.id != 0 && leg.id != route.getLegCount() - 1))){
            icon = Icons.getClimbDescentIcon(context, route.getSafePrevLegItemTypeForWaypoint(leg), route.getSafeNextLegItemTypeForWaypoint(leg), Icons.Themed.Ui);
            ui.ctAltitude.txtLeft.setVisibility(View.GONE);
        }
        else { //refuel point or airport at the start or end of the route
            Leg.LegItem.eLegItemType before;
            Leg.LegItem.eLegItemType after;

            // The first waypoint is drawn as cruise going into climb and shows only the leg's own
            // altitude.
            if(leg.id == 0){ //first waypoint
                before = Leg.LegItem.eLegItemType.cruise;
                after = Leg.LegItem.eLegItemType.climb;
                ui.ctAltitude.txtLeft.setVisibility(View.GONE);
            }else if(leg.id == route.getLegCount() - 1){ //last waypoint
                before = Leg.LegItem.eLegItemType.descent;
                after = Leg.LegItem.eLegItemType.cruise;
                // The last waypoint replaces the right value with the altitude at the end of the
                // previous leg, because it has no outgoing leg of its own.
                altOnRight = leg.getAltitudeForEndOfPreviousLeg(context, route).getDisplayValue();
                ui.ctAltitude.txtLeft.setVisibility(View.GONE);
            }else{
                //at refuel point, we show arrow and previous and current altitude
                before = Leg.LegItem.eLegItemType.descent;
                after = Leg.LegItem.eLegItemType.climb;
                // At a refuel point the left text shows the arrival altitude and the right text
                // shows the departure altitude.
                double altOnLeft = leg.getAltitudeForEndOfPreviousLeg(context, route).getDisplayValue();
                ui.ctAltitude.txtLeft.setText(oT.Conversion.format(context, altOnLeft,  "m",  sUnitAlt, 0));
                ui.ctAltitude.txtLeft.setVisibility(View.VISIBLE);
            }
            icon = Icons.getClimbDescentIcon(context, before, after, Icons.Themed.Ui);
        }

        ui.ctAltitude.imgMiddle.setImageDrawable(icon);

        // Altitudes are given in metres, converted to sUnitAlt and shown with zero decimals.
        ui.ctAltitude.txtRight.setText(oT.Conversion.format(context, altOnRight, "m", sUnitAlt, 0));
    }




}

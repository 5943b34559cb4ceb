/*
 * Provides an editor for one route leg's planned altitude: a mode selector (fcbMode), a text entry
 * for manual values, and a read-only automatically computed altitude with a climb/descent icon.
 * setLeg must run before confirmChanges, because it stores the route and leg. It limits the
 * selectable modes by the leg's position and fuel state, preselects a mode and fills the texts. A
 * Boolean tag on txtAltitude records whether an automatic altitude exists; updateViewVisibility
 * reads that tag to decide which widgets show. Edits only set bInputChanged, and confirmChanges
 * writes back to the route only when that flag is set. The route holds values in meters, and they
 * are converted to and from the user's unit.
 */
package com.caldevan.aviamap.waypoint_dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import co.melvetro.ot.oT;

import com.fasterxml.jackson.annotation.JsonValue;
import com.caldevan.aviamap.databinding.ViewWaypointAltitudeBinding;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.Icons;
import com.caldevan.aviamap.util.UnitPrefs;

public class PlannedAltitudeView extends FrameLayout {

    private Context context;
    private Route route;
    private Leg leg;
    /**
     * The user's height/altitude unit, read once in init; every conversion to or from meters uses
     * it.
     */
    private String sUnit;
    private ViewWaypointAltitudeBinding ui;
    /**
     * Set by any mode selection or text edit; while it is false, confirmChanges does nothing.
     */
    private boolean bInputChanged = false;

    public PlannedAltitudeView(Context context) {
        super(context);
        init(context);
    }

    public PlannedAltitudeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlannedAltitudeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        ui = ViewWaypointAltitudeBinding.inflate(LayoutInflater.from(context), this, true);
        // Starts the tag as false, so the boolean cast in updateViewVisibility never unboxes null
        // before setLeg stores the real value.
        ui.txtAltitude.setTag(false);
        sUnit = UnitPrefs.getInstance(context).getUnitHeightAndAltitude();
        ui.fcbMode.setOnValueSelectedListener((value) -> {
            bInputChanged = true;
            oT.Views.beginAnimation(ui.getRoot());
            updateViewVisibility();
        });

        ui.etAltitude.setOnTextChangedListener((c) ->  {bInputChanged = true;} );

    }

    /**
     * Automatic and Landing hide the entry field and show the computed altitude only if the tag
     * says one exists. In Landing the icon is INVISIBLE, so it keeps its space. Every other mode
     * shows the entry field and the unit.
     */
    private void updateViewVisibility() {
        AltitudeTypes2Display type = AltitudeTypes2Display.fromInt(ui.fcbMode.getSelectedValue());

        if (type == AltitudeTypes2Display.Automatic || type == AltitudeTypes2Display.Landing) {
            // fcbMode in "Automatic" or "Landing" mode
            ui.etAltitude.setVisibility(View.GONE);

            boolean isAuto = (boolean) ui.txtAltitude.getTag();

            if (isAuto) {
                // Auto altitude mode to display
                ui.imgAutoAltitude.setVisibility(type == AltitudeTypes2Display.Landing ? View.INVISIBLE : View.VISIBLE);
                ui.txtAltitude.setVisibility(View.VISIBLE);
                ui.txtAltitudeUnit.setVisibility(View.VISIBLE);
            } else {
                // No auto altitude to display
                ui.imgAutoAltitude.setVisibility(View.GONE);
                ui.txtAltitude.setVisibility(View.GONE);
                ui.txtAltitudeUnit.setVisibility(View.GONE);
            }
        } else {
            // fcbMode NOT in "Automatic" or "Landing" mode
            ui.etAltitude.setVisibility(View.VISIBLE);
            ui.imgAutoAltitude.setVisibility(View.GONE);
            ui.txtAltitude.setVisibility(View.GONE);
            ui.txtAltitudeUnit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the allowed modes per leg. A one-leg route ending at an airport fails the
     * getLegCount() > 1 test, so its leg 0 takes the first-leg branch instead of the last-leg one.
     */
    public void setLeg(Route route, int iLegIndex) {
        this.route = route;
        this.leg = route.getLeg(iLegIndex);

        ui.txtAltitudeUnit.setText(oT.Conversion.getUnit2Display(context, 2.0, sUnit));

        boolean isAuto = true;

        // This branch applies to the last leg of a multi-leg route ending at an airport.
        if (leg.id == route.getLegCount() - 1 && leg.getType() == Data.eWaypointTypes.airport && route.getLegCount() > 1) {
            //Last leg, with destination is an airport
            //so no "fromHere", no "TakeOff" and no automatic calculations but can have value "Landing"
            ui.fcbMode.disallowValue(AltitudeTypes2Display.fromHere.getValue());
            ui.fcbMode.disallowValue(AltitudeTypes2Display.TakeOff.getValue());
            ui.fcbMode.disallowValue(AltitudeTypes2Display.Automatic.getValue());
            // With no stored altitude the mode is Landing. Otherwise the mode is reachedHere and
            // the stored meters are shown converted to the user's unit.
            if (leg.plannedAltitude == null) {
                ui.fcbMode.setSelectedValue(AltitudeTypes2Display.Landing.getValue());
            } else {
                ui.fcbMode.setSelectedValue(AltitudeTypes2Display.reachedHere.getValue());
                ui.etAltitude.setText(oT.Conversion.format(context, leg.plannedAltitude.value, "m", sUnit, 0, false));
                isAuto = false;
            }
        } else if (leg.id == 0) {
            //First leg: only "TakeOff" is allowed
            ui.fcbMode.disallowValue(AltitudeTypes2Display.reachedHere.getValue());
            ui.fcbMode.disallowValue(AltitudeTypes2Display.fromHere.getValue());
            ui.fcbMode.disallowValue(AltitudeTypes2Display.Automatic.getValue());
            ui.fcbMode.disallowValue(AltitudeTypes2Display.Landing.getValue());
            ui.fcbMode.setSelectedValue(AltitudeTypes2Display.TakeOff.getValue());
            ui.etAltitude.setText(oT.Conversion.format(context, route.getCruiseAltitude(context), "m", sUnit, 0, false));
            isAuto = false;
        } else {
            // Intermediate legs never allow Landing. A set Fuel_Leaving permits TakeOff instead of
            // fromHere and reachedHere.
            ui.fcbMode.disallowValue(AltitudeTypes2Display.Landing.getValue());
            if (leg.Fuel_Leaving != null){
                //Fuel leaving is set, so no "fromHere" and no "reachedHere"
                ui.fcbMode.disallowValue(AltitudeTypes2Display.reachedHere.getValue());
                ui.fcbMode.disallowValue(AltitudeTypes2Display.fromHere.getValue());
            } else {
                //No fuel leaving set, so no "TakeOff"
                ui.fcbMode.disallowValue(AltitudeTypes2Display.TakeOff.getValue());
            }

            if (leg.plannedAltitude == null) {
                ui.fcbMode.setSelectedValue(AltitudeTypes2Display.Automatic.getValue());
                //No planned altitude, so we may have or not state to calculate altitude
                isAuto = leg.getStateStart() != null && leg.id > 0;
            } else {
                //Planned altitude is set
                ui.fcbMode.setSelectedValue((leg.Fuel_Leaving != null && leg.plannedAltitude.type == Leg.PlannedAltitude.eAltitudeTypes.fromHere) ? AltitudeTypes2Display.TakeOff.getValue() : AltitudeTypes2Display.fromLegAltitudeType(leg.plannedAltitude.type).getValue());
                ui.etAltitude.setText(oT.Conversion.format(context, leg.plannedAltitude.value, "m", sUnit, 0, false));
                isAuto = false;
            }
        }

        ui.txtAltitude.setTag(isAuto);
        // The icon comes from the neighbouring leg item types, and the altitude comes from the
        // leg's start state. The text is italic when neither neighbour is cruise.
        if (isAuto && leg.getStateStart() != null) {
            Leg.LegItem.eLegItemType prevType = route.getSafePrevLegItemTypeForWaypoint(leg);
            Leg.LegItem.eLegItemType nextType = route.getSafeNextLegItemTypeForWaypoint(leg);

            Drawable drawable = Icons.getClimbDescentIcon(context, prevType, nextType, Icons.Themed.Ui);
            ui.imgAutoAltitude.setImageDrawable(drawable);

            ui.txtAltitude.setText(oT.Conversion.format(context, leg.getStateStart().altitude, "m", sUnit, 0, false));

            if (prevType != Leg.LegItem.eLegItemType.cruise && nextType != Leg.LegItem.eLegItemType.cruise) {
                ui.txtAltitude.setTypeface(ui.txtAltitude.getTypeface(), Typeface.ITALIC);
            }
        }

        updateViewVisibility();
    }

    public void confirmChanges() {
        if (!bInputChanged) return;
        if (route == null || leg == null) return;

        AltitudeTypes2Display mode = AltitudeTypes2Display.fromInt(ui.fcbMode.getSelectedValue());
        double altValue = -1;
        // Unparseable text falls back to -1; e.g. with a feet unit, "4500" becomes 1371.6 m.
        if (ui.etAltitude.getText()!= null)
            altValue = oT.Conversion.convert(oT.cDbl(ui.etAltitude.getText().toString(), -1d), sUnit, "m");

        // A negative or unparseable value, Automatic or Landing clears the leg's planned altitude.
        if (altValue < 0 || mode == AltitudeTypes2Display.Automatic || mode == AltitudeTypes2Display.Landing) {
            route.setAltitudeForLeg(context, null, leg.id);
        } else if (leg.id == 0) {
            route.setAltitudeForLeg(context, null, 0);
            route.setCruiseAltitude(context, altValue);
        } else {
                // Only fromHere, reachedHere or TakeOff reach here, so toLegAltitudeType never
                // returns null at this point.
                route.setAltitudeForLeg(context, new Leg.PlannedAltitude(altValue, mode.toLegAltitudeType()), leg.id);
        }
    }

    private enum AltitudeTypes2Display {
        fromHere(Leg.PlannedAltitude.eAltitudeTypes.fromHere.getValue()),
        reachedHere(Leg.PlannedAltitude.eAltitudeTypes.reachedHere.getValue()),
        Automatic(-1),
        TakeOff(-2),
        Landing(-3);

        @JsonValue
        private final int type;

        AltitudeTypes2Display(final int type) {
            this.type = type;
        }

        public int getValue() {
            return type;
        }

        /**
         * A code matching no constant falls back to Automatic.
         */
        public static AltitudeTypes2Display fromInt(int value) {
            for (AltitudeTypes2Display type : AltitudeTypes2Display.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            // Unknown values fall back to Automatic
            return AltitudeTypes2Display.Automatic;
        }

        /**
         * TakeOff is saved as fromHere. Automatic and Landing have no Leg type and return null.
         */
        Leg.PlannedAltitude.eAltitudeTypes toLegAltitudeType() {
            return switch (this){
                case fromHere, TakeOff -> Leg.PlannedAltitude.eAltitudeTypes.fromHere;
                case reachedHere -> Leg.PlannedAltitude.eAltitudeTypes.reachedHere;
                default -> null;
            };
        }

        /**
         * Any Leg type other than fromHere or reachedHere is shown as Automatic.
         */
        static AltitudeTypes2Display fromLegAltitudeType(Leg.PlannedAltitude.eAltitudeTypes type) {
            return switch (type) {
                case fromHere -> fromHere;
                case reachedHere -> reachedHere;
                default -> Automatic;
            };
        }
    }
}

/*
 * A compound view for choosing how altitude is planned at one waypoint of a route, with the choice
 * written back into the route. setLeg must run before anything else. It takes the route leg,
 * removes the modes that make no sense at that leg's position, preselects the mode and value, and
 * decides whether a computed altitude may be shown. The mode selector and the text field set a
 * changed flag, and confirmChanges writes back to the route only when that flag is set. The tag on
 * the read-only altitude text carries the "auto values allowed" flag between setLeg and
 * updateViewVisibility. The nested enum maps the selector's modes to the leg's altitude types.
 */
package com.caldevan.aviamap.waypoints.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.melvetro.ot.oT;

import com.fasterxml.jackson.annotation.JsonValue;
import com.caldevan.aviamap.databinding.ViewWaypointAltitudeBinding;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.util.graphics.Icons;

public class PlannedAltitudeView extends FrameLayout {
    private Context context;
    private ViewWaypointAltitudeBinding ui;
    private String sUnit;
    private Route route;
    private Leg leg;
    /**
     * This flag is set only by the listeners, so confirmChanges leaves the route untouched when
     * the user opens the view and changes nothing.
     */
    private boolean bInputChanged = false;

    public PlannedAltitudeView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PlannedAltitudeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlannedAltitudeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        this.ui = ViewWaypointAltitudeBinding.inflate(LayoutInflater.from(context), this, true);

        // The tag starts as false so that the automatic modes show no computed value until setLeg
        // decides otherwise; updateViewVisibility unboxes it as a boolean, so it must never be
        // left null.
        this.ui.txtAltitude.setTag(false); // If true, we are allowed to show automatic values

        // The display unit is read once; the same unit formats the prefilled values and parses the
        // typed value back to metres.
        this.sUnit = UnitPrefs.getInstance(context).getUnitHeightAndAltitude();

        this.ui.fcbMode.setOnValueSelectedListener(value -> {
                this.bInputChanged = true;
                oT.Views.beginAnimation(this.ui.getRoot());
                updateViewVisibility();
        });
        this.ui.etAltitude.setOnTextChangedListener(text -> this.bInputChanged = true);
    }

    private void updateViewVisibility() {
        AltitudeTypes2Display mode = AltitudeTypes2Display.fromInt(this.ui.fcbMode.getSelectedValue());
        // Automatic and Landing take no typed input. The computed altitude is shown only when the
        // tag allows it; Landing keeps the icon's space (INVISIBLE) but does not draw the climb or
        // descent arrow.
        if (mode == AltitudeTypes2Display.Automatic || mode == AltitudeTypes2Display.Landing) {
            this.ui.etAltitude.setVisibility(GONE);
            boolean bAutoAllowed = (boolean) this.ui.txtAltitude.getTag();
            if (bAutoAllowed) {
                this.ui.imgAutoAltitude.setVisibility((mode == AltitudeTypes2Display.Landing) ? INVISIBLE : VISIBLE);
                this.ui.txtAltitude.setVisibility(VISIBLE);
                this.ui.txtAltitudeUnit.setVisibility(VISIBLE);
            } else {
                this.ui.imgAutoAltitude.setVisibility(GONE);
                this.ui.txtAltitude.setVisibility(GONE);
                this.ui.txtAltitudeUnit.setVisibility(GONE);
            }
        } else {
            this.ui.etAltitude.setVisibility(VISIBLE);
            this.ui.imgAutoAltitude.setVisibility(GONE);
            this.ui.txtAltitude.setVisibility(GONE);
            this.ui.txtAltitudeUnit.setVisibility(VISIBLE);
        }
    }

    public void setLeg(Route route, int LegPos) {
        this.route = route;
        this.leg = route.getLeg(LegPos);

        this.ui.txtAltitudeUnit.setText(oT.Conversion.getUnit2Display(context, 2.0d, sUnit));

        boolean bAutoAllowed = true; // By default we allow showing auto values
        // The last-leg branch needs more than one leg. In a one-leg route the only leg has id 0,
        // so it is handled by the first-leg branch instead.
        if (leg.id == route.getLegCount() - 1 && route.getLegCount() > 1) {
            // If this is the last leg of the route, we can't use "fromHere", "TakeOff"; "Landing" is allowed only if this waypoint is an airport, "Automatic" only if it is not
            this.ui.fcbMode.disallowValue(AltitudeTypes2Display.fromHere.getValue());
            this.ui.fcbMode.disallowValue(AltitudeTypes2Display.TakeOff.getValue());
            // Only one of the two is removed: at an airport Automatic is removed and Landing
            // stays; at any other waypoint Landing is removed.
            this.ui.fcbMode.disallowValue(leg.getType() == Data.eWaypointTypes.airport ? AltitudeTypes2Display.Automatic.getValue() : AltitudeTypes2Display.Landing.getValue());
            if (leg.plannedAltitude == null) {
                // We set the value to automatic (unless this is an airport; then we set landing)
                this.ui.fcbMode.setSelectedValue((leg.getType() == Data.eWaypointTypes.airport) ? AltitudeTypes2Display.Landing.getValue() : AltitudeTypes2Display.Automatic.getValue());
                bAutoAllowed = true;
            } else {
                this.ui.fcbMode.setSelectedValue(AltitudeTypes2Display.reachedHere.getValue());
                this.ui.etAltitude.setText(oT.Conversion.format(context, leg.plannedAltitude.value, "m", sUnit, 0, false));
                bAutoAllowed = false;
            }
        } else if (leg.id == 0) {
            // If this is the first leg, we can't use "reachedHere" and "Landing"; an airport only allows "TakeOff"
            this.ui.fcbMode.disallowValue(AltitudeTypes2Display.reachedHere.getValue());
            this.ui.fcbMode.disallowValue(AltitudeTypes2Display.Landing.getValue());
            if (leg.getType() == Data.eWaypointTypes.airport) {
                this.ui.fcbMode.disallowValue(AltitudeTypes2Display.fromHere.getValue());
                this.ui.fcbMode.disallowValue(AltitudeTypes2Display.Automatic.getValue());
                this.ui.fcbMode.setSelectedValue(AltitudeTypes2Display.TakeOff.getValue());
                // A departure from an airport is always shown as TakeOff, with the route's cruise
                // altitude as its value; confirmChanges writes that value back as the cruise
                // altitude.
                this.ui.etAltitude.setText(oT.Conversion.format(context, route.getCruiseAltitude(context), "m", sUnit, 0, false));
                bAutoAllowed = false;
            } else {
                this.ui.fcbMode.disallowValue(AltitudeTypes2Display.TakeOff.getValue());
                if (leg.plannedAltitude == null) {
                    this.ui.fcbMode.setSelectedValue(AltitudeTypes2Display.Automatic.getValue());
                    // With no planned altitude, the computed value can only be shown if the leg
                    // has a start state.
                    bAutoAllowed = leg.getStateStart() != null;
                } else {
                    this.ui.fcbMode.setSelectedValue(AltitudeTypes2Display.fromHere.getValue());
                    this.ui.etAltitude.setText(oT.Conversion.format(context, leg.plannedAltitude.value, "m", sUnit, 0, false));
                    bAutoAllowed = false;
                }
            }
        } else {
            // "Landing" is never allowed here; with fuel on leaving set, "TakeOff" replaces "reachedHere" and "fromHere"
            this.ui.fcbMode.disallowValue(AltitudeTypes2Display.Landing.getValue());
            // Once fuel on leaving is set, TakeOff replaces both typed modes; without it, TakeOff
            // is removed.
            if (leg.Fuel_Leaving != null) {
                this.ui.fcbMode.disallowValue(AltitudeTypes2Display.reachedHere.getValue());
                this.ui.fcbMode.disallowValue(AltitudeTypes2Display.fromHere.getValue());
            } else this.ui.fcbMode.disallowValue(AltitudeTypes2Display.TakeOff.getValue());
            if (leg.plannedAltitude == null) {
                this.ui.fcbMode.setSelectedValue(AltitudeTypes2Display.Automatic.getValue());
                bAutoAllowed = leg.getStateStart() != null;
            } else {
                // A stored fromHere altitude is shown as TakeOff when fuel on leaving is set. That
                // is a round trip: toLegAltitudeType maps TakeOff back to fromHere on save.
                this.ui.fcbMode.setSelectedValue((leg.Fuel_Leaving != null && leg.plannedAltitude.type == Leg.PlannedAltitude.eAltitudeTypes.fromHere) ? AltitudeTypes2Display.TakeOff.getValue() : AltitudeTypes2Display.fromLegAltitudeType(leg.plannedAltitude.type).getValue());
                this.ui.etAltitude.setText(oT.Conversion.format(context, leg.plannedAltitude.value, "m", sUnit, 0, false));
                bAutoAllowed = false;
            }
        }
        this.ui.txtAltitude.setTag(bAutoAllowed); // If this is true, we SHOW autocalculated stuff like background icon and value

        // The icon and value are only loaded when auto display is allowed and a start state exists
        // to read the altitude from.
        if (bAutoAllowed && leg.getStateStart() != null) {
            // need reference to previous and next leg for the image
            Leg.LegItem.eLegItemType in = route.getSafePrevLegItemTypeForWaypoint(leg);
            Leg.LegItem.eLegItemType out = route.getSafeNextLegItemTypeForWaypoint(leg);
            // Load up the direction image
            this.ui.imgAutoAltitude.setImageDrawable(Icons.getClimbDescentIcon(context, in, out, Icons.Themed.Ui));
            // Enter the altitude value
            this.ui.txtAltitude.setText(oT.Conversion.format(context, leg.getStateStart().altitude, "m", sUnit, 0, false));
            // If we are not in cruise set the style to italic for the value
            if (in != Leg.LegItem.eLegItemType.cruise && out != Leg.LegItem.eLegItemType.cruise)
                this.ui.txtAltitude.setTypeface(this.ui.txtAltitude.getTypeface(), Typeface.ITALIC);
        }

        // Manage the overlay visibility
        updateViewVisibility();
    }

    /**
     * Typed text is converted from the display unit to metres; for example, 3500 with a unit of
     * feet gives about 1066.8. Empty or unparsable text becomes -1, and any negative result clears
     * the leg's planned altitude, just as Automatic and Landing do.
     */
    public void confirmChanges() {
        if (this.bInputChanged && this.route != null && this.leg != null) {
            AltitudeTypes2Display aType = AltitudeTypes2Display.fromInt(this.ui.fcbMode.getSelectedValue());
            double dAltitude = -1;
            if (this.ui.etAltitude.getText() != null)
                dAltitude = oT.Conversion.convert(oT.cDbl(this.ui.etAltitude.getText().toString(), -1.0), this.sUnit, "m");
            if (dAltitude < 0 || aType == AltitudeTypes2Display.Automatic || aType == AltitudeTypes2Display.Landing) {
                this.route.setAltitudeForLeg(this.context, null, this.leg.id);
            } else {
                // An airport departure stores no leg altitude; the value becomes the route's
                // cruise altitude, which mirrors how setLeg prefilled it.
                if (leg.id == 0 && leg.getType() == Data.eWaypointTypes.airport) {
                    // the departure altitude of the plan is the configured cruise altitude of the plan
                    this.route.setAltitudeForLeg(this.context, null, 0); // No planned altitude for the first leg if it starts at an airport
                    this.route.setCruiseAltitude(this.context, dAltitude);
                } else
                    this.route.setAltitudeForLeg(this.context, new Leg.PlannedAltitude(dAltitude, aType.toLegAltitudeType()), this.leg.id);
            }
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

        AltitudeTypes2Display(int value) {
            this.type = value;
        }

        public int getValue() {
            return this.type;
        }

        /**
         * A linear scan over the constants; any code that matches no constant falls back to
         * Automatic, so callers never receive null.
         */
        public static AltitudeTypes2Display fromInt(int i) {
            for (AltitudeTypes2Display at : AltitudeTypes2Display.values()) {
                if (at.getValue() == i) {
                    return at;
                }
            }
            return Automatic;
        }

        /**
         * Automatic and Landing map to null. confirmChanges never asks for them, because those
         * modes take the branch that clears the altitude.
         */
        Leg.PlannedAltitude.eAltitudeTypes toLegAltitudeType() {
            switch (this) {
                case fromHere:
                case TakeOff:
                    return Leg.PlannedAltitude.eAltitudeTypes.fromHere;
                case reachedHere:
                    return Leg.PlannedAltitude.eAltitudeTypes.reachedHere;
            }
            return null;
        }

        /**
         * Any leg type other than fromHere or reachedHere is shown as Automatic.
         */
        static AltitudeTypes2Display fromLegAltitudeType(Leg.PlannedAltitude.eAltitudeTypes at) {
            switch (at) {
                case fromHere:
                    return AltitudeTypes2Display.fromHere;
                case reachedHere:
                    return AltitudeTypes2Display.reachedHere;
                default:
                    return Automatic;
            }
        }
    }
}

/*
 * Builds and shows a dialog for one segment (leg item) of a route leg. It fills read-only fields
 * from the item's computed end state and averages: distance, time, climb/descent, courses,
 * headings, ground speed and fuel burn. The editable fields for airspeed, wind and fuel flow show
 * route or aircraft defaults as hints and per-item overrides as text. When the item is invalid,
 * its derived fields show "?" or infinity in the error colour. A one-time pre-draw pass arranges
 * the flow containers into two columns once their views are measured. On confirm, entered values
 * are converted and written back through the Route setters, and the listener fires only if a
 * setter reports a change.
 */
package com.caldevan.aviamap.route;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;

import co.melvetro.aip.WeatherDefinitions;
import co.melvetro.ot.R;
import co.melvetro.ot.oT;
import co.melvetro.views.IMonitoringEditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.acmodel.Fuel;
import com.caldevan.aviamap.databinding.DialogLegitemBinding;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.util.graphics.Icons;

public class LegItemDialog {
    /**
     * Callback run after confirm, but only when at least one per-item override actually changed.
     */
    public interface LegItemUpdatedListener {
        void onLegItemUpdated();
    }

    /**
     * Returns without showing anything when route or leg is null or the index has no leg item.
     */
    public static void showDialog(Context context, Route route, Leg leg, int iLegItemIndex, LegItemUpdatedListener listener) {
        if (route == null || leg == null) return;
        Leg.LegItem legItem = leg.getLegItemByIndex(iLegItemIndex);
        if (legItem == null) return;

        DialogLegitemBinding ui = DialogLegitemBinding.inflate(LayoutInflater.from(context));

        // A value of -1 marks an unknown start altitude, and every check below treats any negative
        // value as unknown, displaying "?".
        double fromAltitude = -1;
        final String sTitle;
        // The first item starts at the leg's start state and is titled with the leg name. Each
        // later item starts where the previous item ended and is titled with its climb/descent
        // point name.
        if (iLegItemIndex == 0) {
            sTitle = leg.getName(context, false);
            if (leg.getStateStart() != null) fromAltitude = leg.getStateStart().altitude;
        } else {
            sTitle = Tools.getClimbDescentWPName(context, route, new ClimbWaypoint(route, leg.id, iLegItemIndex), false);
            if (leg.getLegItemByIndex(iLegItemIndex - 1).stateEnd != null)
                fromAltitude = leg.getLegItemByIndex(iLegItemIndex - 1).stateEnd.altitude;
        }
        String sTitle2;
        // Only the last item ends at the next leg's waypoint, so it uses route.getLeg(leg.id + 1).
        // For example, with three items, index 2 is titled "this point - next leg", while index 1
        // ends at the climb/descent point of index 2.
        if (iLegItemIndex == leg.getLegItemCount() - 1)
            sTitle2 = sTitle + " - " + route.getLeg(leg.id + 1).getName(context, false);
        else
            sTitle2 = sTitle + " - " + Tools.getClimbDescentWPName(context, route, new ClimbWaypoint(route, leg.id, iLegItemIndex + 1), false);

        // Every field read from stateEnd is gated on this flag, so stateEnd is only dereferenced
        // for valid items.
        boolean isValid = legItem.isValid();
        UnitPrefs unitPrefs = UnitPrefs.getInstance(context);
        AircraftModel aircraftModel = route.getAircraftModel(context);

        int iError = oT.getColor(context, R.color.TextColorRed);
        ColorStateList colStateError = ColorStateList.valueOf(iError);

        ui.txtDistance.setText(!isValid ? "?" : oT.Conversion.format(context, legItem.stateEnd.distance, "m", unitPrefs.getUnitDistance(), 0));
        // Elapsed time is rounded to an int before formatting, so 125.6 becomes 126.
        ui.txtETE.setText(!isValid ? context.getString(R.string.infinity) : oT.DateTime.getTimeStr(context, (int) Math.round(legItem.stateEnd.tElapsed), unitPrefs.isAlwaysShowSeconds(), true));
        if (!isValid) {
            ui.txtDistance.setTextColor(iError);
            ui.txtETE.setTextColor(iError);
            ui.imgDistance.setImageTintList(colStateError);
            ui.imgETE.setImageTintList(colStateError);
        }

        // Aircraft without climb/descent support hide the whole climb/descent row.
        if (aircraftModel.supportsClimbAndDescent()) {
            ui.imgCD.setImageDrawable(Icons.getClimbDescentIcon(context, legItem.type, null, Icons.Themed.Ui));
            if (legItem.type == Leg.LegItem.eLegItemType.cruise) {
                ui.txtCD.setText(context.getString(com.caldevan.aviamap.R.string.LegItemDialog_Cruise));
                // Cruise shows only the starting altitude; climb and descent show a from/to pair.
                ui.txtCDAlt.setText(fromAltitude < 0 ? "?" : oT.Conversion.format(context, fromAltitude, "m", unitPrefs.getUnitHeightAndAltitude(), 0));
            } else {
                // The rate is the absolute averageWg, so a descent of -3 m/s displays as 3 in the
                // vertical speed unit. Invalid items use the "invalid" text instead.
                ui.txtCD.setText(context.getString(!isValid ? R.string.invalid :
                                (legItem.type == Leg.LegItem.eLegItemType.climb ? com.caldevan.aviamap.R.string.LegItemDialog_Climb : com.caldevan.aviamap.R.string.LegItemDialog_Descent))
                        .replace("{climbrate}", oT.Conversion.format(context, Math.abs(legItem.averageWg), "m/s", unitPrefs.getUnitSpeedAircraftVertical(), 0)));
                ui.txtCDAlt.setText(context.getString(com.caldevan.aviamap.R.string.LegItemDialog_Altitudes)
                        .replace("{from_alt}", (fromAltitude < 0 ? "?" : oT.Conversion.format(context, fromAltitude, "m", unitPrefs.getUnitHeightAndAltitude(), 0)))
                        .replace("{to_alt}", (!isValid ? "?" : oT.Conversion.format(context, legItem.stateEnd.altitude, "m", unitPrefs.getUnitHeightAndAltitude(), 0))));
            }
            if (!isValid) {
                ui.imgCD.setImageTintList(colStateError);
                ui.txtCD.setTextColor(iError);
                ui.txtCDAlt.setTextColor(iError);
            } else if (fromAltitude < 0) {
                ui.txtCDAlt.setTextColor(oT.getColor(context, R.color.TextColorRed));
            }
        } else {
            ui.imgCD.setVisibility(View.GONE);
            ui.ctrCD.setVisibility(View.GONE);
        }

        String sTASUnit = unitPrefs.getUnitSpeedAircraft();
        ui.txtTASUnit.setText(oT.Conversion.getUnit2Display(context, 2, sTASUnit));

        // In Advanced mode, climb items show the computed averageVTAS read-only. In Constant mode,
        // climb items offer the aircraft's constant climb speed as a hint. Every other item type
        // hints the route's cruise velocity.
        if (legItem.type == Leg.LegItem.eLegItemType.climb) {
            if (aircraftModel.getClimbCalcMode() == AircraftModel.eClimbCalcMode.Advanced) {
                ui.txtTAS.setText(oT.Conversion.format(context, legItem.averageVTAS, "m/s", sTASUnit, 0, false));
                ui.txtTAS.setVisibility(View.VISIBLE);
                ui.spcEtTAS.setVisibility(View.GONE);
                ui.etTAS.setVisibility(View.GONE);
            } else {// Constant
                ui.etTAS.setHint(oT.Conversion.format(context, aircraftModel.getConstantClimbSpeed(), "m/s", sTASUnit, 0, false));
                ui.txtTAS.setVisibility(View.GONE);
                ui.spcEtTAS.setVisibility(View.VISIBLE);
                ui.etTAS.setVisibility(View.VISIBLE);
            }
        } else {
            ui.etTAS.setHint(oT.Conversion.format(context, route.getCruiseVelocity(context), "m/s", sTASUnit, 0, false));
            ui.txtTAS.setVisibility(View.GONE);
            ui.spcEtTAS.setVisibility(View.VISIBLE);
            ui.etTAS.setVisibility(View.VISIBLE);
        }

        if (legItem.hasVelocity()) {
            // Prefills the per-item velocity override, except where the read-only TAS text is
            // showing instead.
            if (!(legItem.type == Leg.LegItem.eLegItemType.climb && aircraftModel.getClimbCalcMode() == AircraftModel.eClimbCalcMode.Advanced)) { /*txtTAS is already set */
                ui.etTAS.setText(oT.Conversion.format(context, legItem.getVelocity(context, route), "m/s", sTASUnit, 0, false));
            }
        }
        // Ground speed is formatted in the aircraft speed unit, the same unit as TAS.
        if (isValid) ui.txtGS.setText("GS " + oT.Conversion.format(context, legItem.averageGroundSpeed, "m/s", sTASUnit, 0));
        else {
            ui.txtGS.setText("GS ?");
            ui.txtGS.setTextColor(iError);
        }

        String sWindUnit = unitPrefs.getUnitSpeedWind();
        ui.txtWindSpeedUnit.setText(oT.Conversion.getUnit2Display(context, 2, sWindUnit));
        // Wind hints are the route-wide defaults.
        ui.etWindDirection.setHint(String.valueOf(route.getWindDirection()));
        ui.etWindSpeed.setHint(oT.Conversion.format(context, route.getWindSpeed(), "m/s", sWindUnit, 0, false));

        // Only components that differ from the route default are prefilled. An unchanged component
        // stays empty and falls back to the route value on confirm.
        if (legItem.hasWind()) {
            WeatherDefinitions.clsWind wind = legItem.getWind(route);
            if (wind.Direction != route.getWindDirection())
                ui.etWindDirection.setText(String.valueOf(legItem.getWind(route).Direction));
            if (wind.Speed != route.getWindSpeed())
                ui.etWindSpeed.setText(oT.Conversion.format(context, legItem.getWind(route).Speed, "m/s", sWindUnit, 0, false));
        }

        // The wind correction angle is the angle difference between true course and true heading,
        // rounded to whole degrees.
        ui.txtWCA.setText(context.getString(com.caldevan.aviamap.R.string.LegItemDialog_WCA).replace("{angle}", !isValid ? "?" : Math.round(oT.Geometry.getDeltaAngleD(legItem.averageTrueCourse, legItem.averageTrueHeading)) + "°"));
        if (!isValid) ui.txtWCA.setTextColor(iError);

        // The course icon is a bitmap rotated by the average true course.
        Drawable drawable = new BitmapDrawable(context.getResources(), oT.Graphics.rotateBitmap(context, com.caldevan.aviamap.R.drawable.ic_heading, (float) legItem.averageTrueCourse));
        ui.imgCourse.setImageDrawable(drawable);

        // True and magnetic course are not gated on isValid, unlike the two heading lines below.
        ui.txtTC.setText(context.getString(com.caldevan.aviamap.R.string.LegItemDialog_TC).replace("{angle}", oT.Geo.getBearingString(legItem.averageTrueCourse)));
        ui.txtMC.setText(context.getString(com.caldevan.aviamap.R.string.LegItemDialog_MC).replace("{angle}", oT.Geo.getBearingString(legItem.getAverageMagneticCourse())));
        ui.txtTH.setText(context.getString(com.caldevan.aviamap.R.string.LegItemDialog_TH).replace("{angle}", isValid ? oT.Geo.getBearingString(legItem.averageTrueHeading) : "?"));
        ui.txtMH.setText(context.getString(com.caldevan.aviamap.R.string.LegItemDialog_MH).replace("{angle}", isValid ? oT.Geo.getBearingString(legItem.getAverageHeadingAC()) : "?"));
        if (!isValid) {
            ui.txtTH.setTextColor(iError);
            ui.txtMH.setTextColor(iError);
        }
        ui.txtVAR.setText(context.getString(com.caldevan.aviamap.R.string.WaypointDialog_MagneticVariationHead) + " " + oT.Geo.formatVariation(legItem.getDeclination()));
        ui.txtDeviation.setText("");

        // Only powered aircraft get the fuel row.
        if (aircraftModel.isPowered()) {
            Fuel fuelProperties = aircraftModel.getFuelProperties();
            ui.txtFuelUnit.setText(oT.Conversion.getUnit2Display(context, 2, unitPrefs.getUnitFuel() + "/h"));
            // The route cruise flow is used when the route has one and the item is cruise or the
            // aircraft has no consumption for this segment. Otherwise the aircraft's segment flow
            // is used. For example, a climb item on an aircraft with climb consumption hints the
            // aircraft climb flow even if the route defines a cruise flow.
            double dFlow = (route.hasCruiseFuelFlow() && (legItem.type == Leg.LegItem.eLegItemType.cruise || !aircraftModel.hasFuelConsumption(legItem.type.toFlightSegment())))
                    ? route.getCruiseFuelFlow(context) : aircraftModel.getFuelFlow(legItem.type.toFlightSegment());
            ui.etFuel.setHint(fuelProperties.getDisplayStringFlow(context, dFlow, false));
            if (legItem.hasFuelFlow()) {
                ui.etFuel.setText(fuelProperties.getDisplayStringFlow(context, legItem.getFuelFlow4Calc(context, route), false));
            }
            ui.txtFuelBurn.setText(context.getString(com.caldevan.aviamap.R.string.LegItemDialog_FuelBurn)
                    .replace("{burn}", isValid ? fuelProperties.getDisplayStringQuantity(context, legItem.mFuelBurned, true) : context.getString(R.string.infinity)));
            if (!isValid) ui.txtFuelBurn.setTextColor(iError);
        } else {
            ui.imgFuel.setVisibility(View.GONE);
            ui.ctrFuel.setVisibility(View.GONE);
        }

        // The hint stays hidden until any editable field changes, and then appears with a layout
        // animation.
        ui.txtConfirmHint.setVisibility(View.GONE);
        IMonitoringEditText.OnTextChangedListener showConfirmHintText = newText -> {
            oT.Views.beginAnimation(ui.getRoot());
            ui.txtConfirmHint.setVisibility(View.VISIBLE);
        };
        ui.etTAS.setOnTextChangedListener(showConfirmHintText);
        ui.etWindDirection.setOnTextChangedListener(showConfirmHintText);
        ui.etWindSpeed.setOnTextChangedListener(showConfirmHintText);
        ui.etFuel.setOnTextChangedListener(showConfirmHintText);

        // Lays out the two-column flows once, on the first draw pass after measuring
        ui.getRoot().getViewTreeObserver().addOnPreDrawListener(
                () -> {
                    // The root's tag marks the layout as done. Returning false cancels this first
                    // draw so it is redone with the new widths. Later passes see the tag and
                    // return true.
                    if (ui.getRoot().getTag() == null) {
                        // For example, a 600 px wide container gives halfWidth 300, and the spacer
                        // is 2 dp converted to pixels.
                        int halfWidth = (int) Math.round(ui.ctrDistanceTime.getMeasuredWidth() * 0.5);
                        int spacer = oT.Graphics.cDP2PX(context, 2);

                        setFlowColumns(ui.ctrDistanceTime, ui.txtDistance, halfWidth, spacer, 1);
                        setFlowColumns(ui.ctrCourse, ui.txtTC, halfWidth, spacer, 1);
                        setFlowColumns(ui.ctrSpeed, ui.ctTAS, halfWidth, spacer, 2);
                        setFlowColumns(ui.ctrWind, ui.ctWind, halfWidth, spacer, 2);
                        setFlowColumns(ui.ctrFuel, ui.ctFuel, halfWidth, spacer, 2);
                        setFlowColumns(ui.ctrCD, ui.txtCD, halfWidth, spacer, 1);
                        setFlowColumns(ui.ctrCD, ui.txtMC, halfWidth, spacer, 1);
                        setFlowColumns(ui.ctrVAR, ui.txtVAR, halfWidth, spacer, 1);

                        ui.getRoot().setTag(true);
                        return false;
                    }
                    return true;
                });

        // The dialog is created before the confirm handler is set because the handler dismisses
        // it. pbConfirm is a view in the layout, not a dialog button.
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context, R.style.ThemeAlertDialog);
        alertDialogBuilder.setView(ui.getRoot()).setTitle(sTitle2);
        AlertDialog dAlertDialog = alertDialogBuilder.create();
        ui.pbConfirm.setOnClickListener(
                view -> {
                    // Empty or unparseable text yields null, which is passed to the setter as is.
                    // Only a parsed value is converted to m/s.
                    Double dTAS = oT.cDbl(ui.etTAS.getTextString(), null);
                    if (dTAS != null)
                        dTAS = oT.Conversion.convert(dTAS, unitPrefs.getUnitSpeedAircraft(), "m/s");
                    boolean bVelocitySet = route.setVelocityForLegItem(context, leg, legItem, dTAS);

                    Double dWindDirection = oT.cDbl(ui.etWindDirection.getTextString(), null);
                    Double dWindSpeed = oT.cDbl(ui.etWindSpeed.getTextString(), null);
                    WeatherDefinitions.clsWind wind = null;
                    // If either wind field is filled, the missing one falls back to the route
                    // default. For example, direction 270 alone gives the route wind speed from
                    // 270. If both fields are empty, wind stays null. Direction is never
                    // converted, and a speed default is already in m/s, so only an entered speed
                    // is converted.
                    if (dWindDirection != null || dWindSpeed != null) {
                        if (dWindDirection == null) dWindDirection = (double) route.getWindDirection();
                        if (dWindSpeed == null)
                            dWindSpeed = (double) route.getWindSpeed();
                        else
                            dWindSpeed = oT.Conversion.convert(dWindSpeed, unitPrefs.getUnitSpeedWind(), "m/s");
                        wind = new WeatherDefinitions.clsWind(dWindSpeed, dWindDirection);
                    }

                    // Each setter call comes first in its || expression, so it always runs and is
                    // never short-circuited by an earlier true result.
                    boolean bNeedsCallback = route.setWindForLegItem(context, leg, legItem, wind) || bVelocitySet;
                    if (aircraftModel.isPowered()) {
                        Double dFuelPerHour = aircraftModel.getFuelProperties().fromDisplayStringFlow(context, ui.etFuel.getTextString());
                        bNeedsCallback = route.setFuelFlowForLegItem(context, leg, legItem, dFuelPerHour) || bNeedsCallback;
                    }

                    if (bNeedsCallback && listener != null) listener.onLegItemUpdated();

                    dAlertDialog.dismiss();
                });

        dAlertDialog.show();
    }

    /**
     * If the first element is wider than halfWidth minus spacer, the flow wraps after
     * maxElementsColumn0 elements. Otherwise the element is widened to exactly halfWidth so the
     * columns line up. For example, with halfWidth 300 and spacer 4, a 310 px element wraps, while
     * a 250 px element becomes 300 px.
     */
    private static void setFlowColumns(Flow flow, View column0, int halfWidth, int spacer, int maxElementsColumn0) {
        if (column0.getMeasuredWidth() > halfWidth - spacer)
            flow.setMaxElementsWrap(maxElementsColumn0);
        else {// Column0 fits -> give it the full column width
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) column0.getLayoutParams();
            layoutParams.width = halfWidth;
            column0.setLayoutParams(layoutParams);
        }
    }
}

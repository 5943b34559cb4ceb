/*
 * Edits or adds the fuel flow for one flight segment (climb, cruise or descent) of an aircraft
 * model. Radio buttons for segments that already have a consumption entry are disabled, so a
 * segment can't be given a second entry, except that in edit mode the edited segment's button is
 * enabled again. In add mode a new FuelConsumption starts as cruise with flow -1 and is filled on
 * OK; in edit mode the passed entry is changed in place. OK validates, sets flow and segment,
 * hands the entry to the model and calls the listener; delete removes the entry by its original
 * segment after a confirmation.
 */
package com.caldevan.aviamap.acmodel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.databinding.DialogAcmodelFuelSegmentBinding;
import com.caldevan.aviamap.util.UnitPrefs;

public class FuelSegmentDialog {
    final private Context context;
    final private String sUnitFuelConsumption;
    final private AlertDialog dAlertDialog;
    final private DialogAcmodelFuelSegmentBinding ui;

    public FuelSegmentDialog(final Context context,
                             final AircraftModel aircraft,
                             final AircraftModel.FuelConsumption mFuelConsumption,
                             final oTD.OnActionCompletedListener listener) {
        this.context = context;
        // Fuel flow is entered per hour, so "/h" is appended to the preferred fuel unit for both
        // the suffix and validation.
        this.sUnitFuelConsumption = UnitPrefs.getInstance(context).getUnitFuel() + "/h";


        ui = DialogAcmodelFuelSegmentBinding.inflate(LayoutInflater.from(context));

        ui.fuelSegmentRbClimb.setEnabled(!aircraft.hasFuelConsumption(AircraftModel.eFlightSegment.climb));
        ui.fuelSegmentRbCruise.setEnabled(!aircraft.hasFuelConsumption(AircraftModel.eFlightSegment.cruise));
        ui.fuelSegmentRbDescent.setEnabled(!aircraft.hasFuelConsumption(AircraftModel.eFlightSegment.descent));
        ui.fuelSegmentTxtFuelFlow.setSuffixText(oT.Conversion.getUnit2Display(context, 2, this.sUnitFuelConsumption));


        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.ThemeAlertDialog);
        builder.setView(ui.getRoot())
                .setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.ok, null);

        final AircraftModel.FuelConsumption clbrFuelConsumption;
        if (mFuelConsumption != null) {
            //Edit Mode
            builder.setTitle(com.caldevan.aviamap.R.string.acmodel_fuelSegmentDialog_title_edit);
            clbrFuelConsumption = mFuelConsumption;
            // The flow is formatted by the aircraft's fuel properties, and the same object parses
            // it back on OK.
            ui.fuelSegmentTxtFuelFlow.setText(aircraft.getFuelProperties().getDisplayStringFlow(context, mFuelConsumption.getFuelFlow(), false));
            switch (mFuelConsumption.flightSegment) {
                case climb:
                    ui.fuelSegmentRbClimb.setEnabled(true);
                    ui.fuelSegmentRbClimb.setChecked(true);
                    break;
                case cruise:
                    ui.fuelSegmentRbCruise.setEnabled(true);
                    ui.fuelSegmentRbCruise.setChecked(true);
                    break;
                case descent:
                    ui.fuelSegmentRbDescent.setEnabled(true);
                    ui.fuelSegmentRbDescent.setChecked(true);
                    break;
            }

            builder.setNeutralButton(R.string.delete, null);
        } else {
            //Add Mode
            builder.setTitle(com.caldevan.aviamap.R.string.acmodel_fuelSegmentDialog_title_add);
            // The default choice is cruise, then climb, then descent, taking the first whose
            // button is enabled; descent is checked when neither cruise nor climb is enabled.
            clbrFuelConsumption = new AircraftModel.FuelConsumption(AircraftModel.eFlightSegment.cruise, -1);
            if (ui.fuelSegmentRbCruise.isEnabled()) ui.fuelSegmentRbCruise.setChecked(true);
            else if (ui.fuelSegmentRbClimb.isEnabled()) ui.fuelSegmentRbClimb.setChecked(true);
            else ui.fuelSegmentRbDescent.setChecked(true);
        }

        dAlertDialog = builder.create();
        dAlertDialog.setOnShowListener(dialogInterface -> {
            // As in the climb dialog, the buttons are wired after show so that a failed validation
            // keeps the dialog open.
            Button positiveButton = dAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                if (validateInput() == false) return;

                clbrFuelConsumption.setFuelFlow(aircraft.getFuelProperties().fromDisplayStringFlow(context, ui.fuelSegmentTxtFuelFlow.getText()));
                // The segment is read from the checked radio button, with cruise when neither
                // climb nor descent is checked; an edit can therefore move the entry to another
                // segment.
                if      (ui.fuelSegmentRbClimb.isChecked()) clbrFuelConsumption.flightSegment = AircraftModel.eFlightSegment.climb;
                else if (ui.fuelSegmentRbDescent.isChecked()) clbrFuelConsumption.flightSegment = AircraftModel.eFlightSegment.descent;
                else clbrFuelConsumption.flightSegment = AircraftModel.eFlightSegment.cruise;

                aircraft.setFuelConsumption(clbrFuelConsumption);


                if (listener != null) listener.onActionCompleted();
                dAlertDialog.dismiss();
            });

            if (mFuelConsumption != null) {
                final Button neutralButton = dAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        oT.Alert.TwoButtons(context, com.caldevan.aviamap.R.string.acmodel_fuelSegmentDialog_deleteSegment_title
                                , com.caldevan.aviamap.R.string.acmodel_fuelSegmentDialog_deleteSegment_msg, R.string.delete, R.string.cancel, (dialog, which) -> {
                                    // Removal goes by the segment the entry had when the dialog
                                    // opened.
                                    aircraft.removeFuelConsumption(mFuelConsumption.flightSegment);
                                    if (listener != null) listener.onActionCompleted();
                                    dAlertDialog.dismiss();
                                }, null);
                    }
                });
            }
        });
    }

    public void showDialog() {
        dAlertDialog.show();
    }

    private boolean validateInput() {
        // Source and display unit are both the per-hour fuel unit, so the only rule is a flow of
        // at least 0 in that unit.
        boolean accept = ui.fuelSegmentTxtFuelFlow.validateMinimum(context, 0, false, this.sUnitFuelConsumption, this.sUnitFuelConsumption);
        return accept;
    }
}

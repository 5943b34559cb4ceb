/*
 * Edits or adds one climb-rate fulcrum of an aircraft model: speed, altitude, temperature, mass
 * and climb rate, entered in the user's preferred units and stored in SI units (m/s, m, K, kg).
 * The constructor builds the dialog and fills the fields in edit mode before any text watchers are
 * attached, so that filling them triggers no recalculation. The temperature and ISA-deviation
 * fields are kept in step through updateTempDeviationByTemp and updateTempByTempDeviation, which
 * use the altitude field and the view tag of the temperature field. OK validates, writes the
 * values back and calls the listener; showDialog must be called to display it.
 */
package com.caldevan.aviamap.acmodel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.databinding.DialogAcmodelClimbFulcrumBinding;
import com.caldevan.aviamap.util.UnitPrefs;

public class ClimbFulcrumDialog {
    final private Context context;
    /**
     * Preferred units are read once at construction; they serve both as field suffixes and as the
     * source units when converting entries back to SI on OK.
     */
    final private String sUnitSpeed, sUnitAltitude, sUnitTemperature, sUnitMass, sUnitVerticalSpeed;
    final private AlertDialog dAlertDialog;
    final private DialogAcmodelClimbFulcrumBinding ui;
    final private AircraftModel aircraft;

    public ClimbFulcrumDialog(final Context context,
                              final AircraftModel aircraft,
                              final int iSectionIndex,
                              final AircraftModel.ClimbrateFulcrum mClimbrateFulcrum,
                              final oTD.OnActionCompletedListener listener) {
        this.context = context;
        this.aircraft = aircraft;

        final UnitPrefs prefs = UnitPrefs.getInstance(context);
        this.sUnitSpeed = prefs.getUnitSpeedAircraft();
        this.sUnitAltitude = prefs.getUnitHeightAndAltitude();
        this.sUnitTemperature = prefs.getUnitTemperature();
        this.sUnitMass = prefs.getUnitMass();
        this.sUnitVerticalSpeed = prefs.getUnitSpeedAircraftVertical();



        ui = DialogAcmodelClimbFulcrumBinding.inflate(LayoutInflater.from(context));

        // Tapping the title toggles the explanatory info text, with an animated layout change.
        ui.txtDialogTitle.setOnClickListener(v -> {
            oT.Views.beginAnimation(ui.getRoot());
            ui.txtClimbFulcrumInfo.setVisibility(ui.txtClimbFulcrumInfo.getVisibility() == View.VISIBLE
                    ? View.GONE : View.VISIBLE);
        });


        ui.climbFulcrumVEAS.setSuffixText(oT.Conversion.getUnit2Display(context, 2, this.sUnitSpeed));
        ui.climbFulcrumAltitude.setSuffixText(oT.Conversion.getUnit2Display(context, 2, this.sUnitAltitude));
        ui.climbFulcrumTemperature.setSuffixText(oT.Conversion.getUnit2Display(context, 2, this.sUnitTemperature));
        ui.climbFulcrumTemperatureIsaDeviation.setSuffixText(oT.Conversion.getUnit2Display(context, 2, this.sUnitTemperature));
        ui.climbFulcrumMass.setSuffixText(oT.Conversion.getUnit2Display(context, 2, this.sUnitMass));
        ui.climbFulcrumClimbrate.setSuffixText(oT.Conversion.getUnit2Display(context, 2, this.sUnitVerticalSpeed));


        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.ThemeAlertDialog);
        // The positive button gets a null listener here and its real listener in the show
        // callback, so a failed validation can keep the dialog open instead of letting it
        // auto-dismiss.
        builder.setView(ui.getRoot())
                .setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.ok, null);

        if (mClimbrateFulcrum != null) {
            //Edit Mode
            ui.txtDialogTitle.setText(com.caldevan.aviamap.R.string.acmodel_climbFulcrumDialog_title_edit);
            ui.climbFulcrumVEAS.setText(oT.Conversion.format(context, mClimbrateFulcrum.VEAS, "m/s", this.sUnitSpeed, 0, false));
            ui.climbFulcrumAltitude.setText(oT.Conversion.format(context, mClimbrateFulcrum.altitude, "m", this.sUnitAltitude, 0, false));
            ui.climbFulcrumTemperature.setText(oT.Conversion.format(context, mClimbrateFulcrum.temperature, "K", this.sUnitTemperature, 0, false));
            ui.climbFulcrumMass.setText(oT.Conversion.format(context, mClimbrateFulcrum.mass, "kg", this.sUnitMass, 0, false));
            // Climb rate keeps one decimal when shown in m/s and none in other units.
            ui.climbFulcrumClimbrate.setText(oT.Conversion.format(context, mClimbrateFulcrum.climbrate, "m/s", this.sUnitVerticalSpeed, this.sUnitVerticalSpeed.equals("m/s") ? 1 : 0, false));

            // Fills the ISA-deviation field from the loaded temperature and altitude, since the
            // fulcrum stores only absolute temperature.
            updateTempDeviationByTemp();

            builder.setNeutralButton(R.string.delete, null);
        } else {
            //Add Mode
            ui.txtDialogTitle.setText(com.caldevan.aviamap.R.string.acmodel_climbFulcrumDialog_title_add);
        }


        ui.climbFulcrumAltitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A changed altitude changes the ISA reference, so the filled temperature field is
                // kept and the deviation recomputed; the temperature is derived only when the
                // deviation field alone is filled.
                if (s.length() > 0) {
                    if (ui.climbFulcrumTemperature.getTextLength() > 0) updateTempDeviationByTemp();
                    else if (ui.climbFulcrumTemperatureIsaDeviation.getTextLength() > 0) updateTempByTempDeviation();
                } else {
                    //if altitude is empty, we can't compute the temperatures
                    //keep the temperature and clear the isa deviation
                    if (!(ui.climbFulcrumTemperatureIsaDeviation.getTextLength() > 0
                            && ui.climbFulcrumTemperature.getTextLength() > 0)) return;
                    // Clearing the deviation fires its watcher, which, with no altitude, clears
                    // the temperature too; re-setting the saved text restores it, and the
                    // temperature watcher then finds no altitude and an already empty deviation,
                    // so nothing else changes.
                    final String s2 = ui.climbFulcrumTemperature.getText();
                    ui.climbFulcrumTemperatureIsaDeviation.setText("");
                    ui.climbFulcrumTemperature.setText(s2);
                }
            }
        });

        ui.climbFulcrumTemperature.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTempDeviationByTemp();
            }
        });

        ui.climbFulcrumTemperatureIsaDeviation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTempByTempDeviation();
            }
        });


        dAlertDialog = builder.create();
        dAlertDialog.setOnShowListener(dialogInterface -> {
            // Buttons are looked up in the show callback because the dialog's buttons are only
            // available once it is shown.
            Button positiveButton = dAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                if (validateInput() == false) return;
                // In edit mode the passed fulcrum is changed in place; only add mode creates a new
                // one.
                final AircraftModel.ClimbrateFulcrum clbrFulcrum = mClimbrateFulcrum != null ?
                        mClimbrateFulcrum : new AircraftModel.ClimbrateFulcrum();

                clbrFulcrum.VEAS = oT.Conversion.convert(oT.cDbl(ui.climbFulcrumVEAS.getText()), sUnitSpeed, "m/s");
                clbrFulcrum.altitude = oT.Conversion.convert(oT.cDbl(ui.climbFulcrumAltitude.getText()), sUnitAltitude, "m");
                clbrFulcrum.temperature = oT.Conversion.convert(oT.cDbl(ui.climbFulcrumTemperature.getText()), sUnitTemperature, "K");
                clbrFulcrum.mass = oT.Conversion.convert(oT.cDbl(ui.climbFulcrumMass.getText()), sUnitMass, "kg");
                clbrFulcrum.climbrate = oT.Conversion.convert(oT.cDbl(ui.climbFulcrumClimbrate.getText()), sUnitVerticalSpeed, "m/s");

                // A new fulcrum is added to the given section; an edited one is already held, so
                // only the model's coefficients are flagged out of date.
                if (mClimbrateFulcrum == null) aircraft.addClimbrateFulcrum(clbrFulcrum, iSectionIndex);
                else aircraft.setCoeffsOutOfDate();

                if (listener != null) listener.onActionCompleted();
                dAlertDialog.dismiss();
            });

            // The delete button exists only in edit mode and removes the fulcrum from its section
            // after a confirmation.
            if (mClimbrateFulcrum != null) {
                final Button neutralButton = dAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        oT.Alert.TwoButtons(context, com.caldevan.aviamap.R.string.acmodel_climbFulcrumDialog_deleteFulcrum_title
                                , com.caldevan.aviamap.R.string.acmodel_climbFulcrumDialog_deleteFulcrum_msg, R.string.delete, R.string.cancel, (dialog, which) -> {
                                    aircraft.removeClimbrateFulcrum(mClimbrateFulcrum, iSectionIndex);
                                    if (listener != null) listener.onActionCompleted();
                                    dAlertDialog.dismiss();
                                }, null);
                    }
                });
            }

            // A one-time style hint keyed "acmodel_climb_fulcrum" is shown on each display;
            // whether it repeats is decided by the hints helper.
            oT.Hints.showHint(context, "acmodel_climb_fulcrum", com.caldevan.aviamap.R.string.acmodel_climbFulcrumDialog_info);
        });
    }

    public void showDialog() {
        dAlertDialog.show();
    }

    /**
     * Runs only with a complete temperature and a filled altitude; a lone "-" typed at the start
     * of a negative number is skipped. The deviation is the temperature minus the ISA temperature
     * at that altitude, both in the display unit and rounded to 0 decimals, e.g. 20 °C at an
     * altitude whose ISA value is 15 °C gives "5". Without enough input the deviation is cleared.
     */
    private void updateTempDeviationByTemp() {
        if (ui.climbFulcrumTemperature.getTextLength() > 0
                && !ui.climbFulcrumTemperature.getText().equals("-")
                && ui.climbFulcrumAltitude.getTextLength() > 0) {
            final double temperature = oT.Conversion.convert(oT.cDbl(ui.climbFulcrumTemperature.getText()), sUnitTemperature, "K");
            final double altitude_m = oT.Conversion.convert(oT.cDbl(ui.climbFulcrumAltitude.getText()), sUnitAltitude, "m");
            final oTD.clsAtmosphere atm = oT.Aviation.ISA.getAtm(altitude_m, temperature);
            final String s2 = oT.Dbl2String(oT.Conversion.convert(temperature, "K", this.sUnitTemperature)
                    - oT.Conversion.convert(atm.T_ISA, "K", this.sUnitTemperature), 0);
            // Writing only on change stops the two watchers from calling each other endlessly.
            if (!ui.climbFulcrumTemperatureIsaDeviation.getText().equals(s2)) {
                // remember the deviation so the deviation watcher doesn't recompute the temperature
                ui.climbFulcrumTemperature.setTag(atm.T_Dev);
                ui.climbFulcrumTemperatureIsaDeviation.setText(s2);
            }
        } else if (ui.climbFulcrumTemperatureIsaDeviation.getTextLength() > 0) {
            ui.climbFulcrumTemperatureIsaDeviation.setText("");
        }
    }

    /**
     * Mirrors updateTempDeviationByTemp: from the deviation and altitude it sets the temperature
     * to the ISA temperature at that altitude plus the deviation, or clears the temperature when
     * either input is missing.
     */
    private void updateTempByTempDeviation() {
        if (ui.climbFulcrumTemperatureIsaDeviation.getTextLength() > 0
                && !ui.climbFulcrumTemperatureIsaDeviation.getText().equals("-")
                && ui.climbFulcrumAltitude.getTextLength() > 0) {
            // Subtracting the converted zero turns an absolute-scale conversion into a difference,
            // e.g. 9 in °F: (9 − 32)·5/9 + 273.15 minus (0 − 32)·5/9 + 273.15 gives 5 K, and in °C
            // 5 gives 5 K.
            final double deviation = oT.Conversion.convert(oT.cDbl(ui.climbFulcrumTemperatureIsaDeviation.getText()), sUnitTemperature, "K")
                    - oT.Conversion.convert(0, sUnitTemperature, "K");
            // A tag equal to this deviation means the deviation text was just written from the
            // temperature, so the temperature is left as the user typed it; any other deviation
            // clears the tag and rebuilds the temperature.
            if (ui.climbFulcrumTemperature.getTag() == null || !ui.climbFulcrumTemperature.getTag().equals(deviation)) {
                ui.climbFulcrumTemperature.setTag(null);
                final double altitude_m = oT.Conversion.convert(oT.cDbl(ui.climbFulcrumAltitude.getText()), sUnitAltitude, "m");
                final String s2 = oT.Conversion.format(context, oT.Aviation.ISA.getAtmTDev(altitude_m, deviation).T, "K", this.sUnitTemperature, 0, false);
                if (!ui.climbFulcrumTemperature.getText().equals(s2)) ui.climbFulcrumTemperature.setText(s2);
            }
        } else if (ui.climbFulcrumTemperature.getTextLength() > 0) {
            ui.climbFulcrumTemperature.setText("");
        }
    }

    /**
     * Every check runs, because accept sits on the right of each &&, so every out-of-range field
     * shows its error at once rather than only the first.
     */
    private boolean validateInput() {
        // Limits are given in fixed units and converted for display: speed 1–343 m/s, altitude
        // 0–36000 ft, temperature 217.15–323.15 K, deviation −50 to 50 K, climb rate at least 0.
        boolean accept = ui.climbFulcrumVEAS.validateRange(context, false, 1, 343, "m/s", this.sUnitSpeed);
        accept = ui.climbFulcrumAltitude.validateRange(context, false, 0, 36000, "ft", this.sUnitAltitude) && accept;
        accept = ui.climbFulcrumTemperature.validateRange(context, false, 217.15, 323.15, "K", this.sUnitTemperature) && accept;
        accept = ui.climbFulcrumTemperatureIsaDeviation.validateRange(context, true, -50, 50, "K", this.sUnitTemperature) && accept;
        accept = ui.climbFulcrumClimbrate.validateMinimum( context, 0, false, "m/s", this.sUnitVerticalSpeed) && accept;
        // Mass is bounded by empty mass and MTOM only when both are set (above zero); otherwise it
        // only has to be at least 0.
        if (aircraft.getMTOM() > 0 && aircraft.getEmptyMass() > 0)
            accept = ui.climbFulcrumMass.validateRange(context, false, aircraft.getEmptyMass(), aircraft.getMTOM(), "kg", this.sUnitMass) && accept;
        else
            accept = ui.climbFulcrumMass.validateMinimum(context, 0, false, "kg", this.sUnitMass) && accept;

        return accept;
    }
}

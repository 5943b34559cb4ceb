/*
 * Shows an aircraft model selector and the route preset values in a quick-settings screen.
 * Selecting or modifying an aircraft refreshes the preset values and sets a result code for the
 * caller, while the close button only finishes the activity.
 */
package com.caldevan.aviamap.route.planning;

import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;

import co.melvetro.ot.oT;

import com.caldevan.aviamap.acmodel.ui.AircraftSelectorView;
import com.caldevan.aviamap.databinding.DialogRouteQuickSettingsBinding;

public class RouteQuickSettingsActivity extends AppCompatActivity {

    public static final int RESULT_CODE_AIRCRAFT_CHANGED = 1; //Result set when the aircraft has been selected or modified

    private RouteQuickSettingsActivity context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        DialogRouteQuickSettingsBinding ui = DialogRouteQuickSettingsBinding.inflate(LayoutInflater.from(this));
        setContentView(ui.getRoot());


        // Closing keeps whatever result was set earlier, so the caller still sees an aircraft
        // change.
        ui.pbClose.setOnClickListener(view -> finish());

        ui.aircraftModelSelector.setListener(new AircraftSelectorView.AircraftSelectorListener() {
            @Override
            public void onAircraftSelected() {
                oT.Views.beginAnimation(ui.getRoot());
                ui.generalConfig.updateRoutePresetValues();
                // Setting the result does not finish the activity; the screen stays open until it
                // is closed.
                context.setResult(RESULT_CODE_AIRCRAFT_CHANGED);
            }

            @Override
            public void onAircraftModified() {
                ui.generalConfig.updateRoutePresetValues();
                context.setResult(RESULT_CODE_AIRCRAFT_CHANGED);
            }
        });
    }
}

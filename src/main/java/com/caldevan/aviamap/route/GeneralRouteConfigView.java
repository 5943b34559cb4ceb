/*
 * Lets the user override an aircraft model's cruise speed, cruise altitude and cruise fuel flow
 * for the active route, and set a wind speed and direction. updateRoutePresetValues copies the
 * route's values into the fields, with the model's defaults shown as hints. Each field's listener
 * then writes edits back to the route. Values are stored in metres and metres per second and shown
 * in the units chosen in UnitPrefs, so they are converted on the way in and on the way out.
 */
package com.caldevan.aviamap.route;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.acmodel.Fuel;
import com.caldevan.aviamap.databinding.ViewRouteGeneralConfigBinding;
import com.caldevan.aviamap.util.UnitPrefs;

public class GeneralRouteConfigView extends FrameLayout {
	private final UnitPrefs unitPrefs;
	private final ViewRouteGeneralConfigBinding ui;
	/**
	 * Kept because updateRoutePresetValues may run long after construction and needs it to look up
	 * the active route and format values.
	 */
	private final Context context;

	public GeneralRouteConfigView(Context context) {
		this(context, null);
	}

	public GeneralRouteConfigView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GeneralRouteConfigView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
		ui = ViewRouteGeneralConfigBinding.inflate(LayoutInflater.from(context), this, true);

		unitPrefs = UnitPrefs.getInstance(context);

		ui.txtCruiseFuelFlowUnit.setText(oT.Conversion.getUnit2Display(context, 2.0, unitPrefs.getUnitFuel() +"/h"));
		ui.txtVelocityUnit.setText(oT.Conversion.getUnit2Display(context, 2.0, unitPrefs.getUnitSpeedAircraft()));
		ui.txtCruiseAltitudeUnit.setText(oT.Conversion.getUnit2Display(context, 2.0, unitPrefs.getUnitHeightAndAltitude()));
		ui.txtWindSpeedUnit.setText(oT.Conversion.getUnit2Display(context, 2.0, unitPrefs.getUnitSpeedWind()));

		ui.etWindSpeed.setHint("0");
		ui.etWindDirection.setHint("0");

		// In the layout editor the view stops after unit labels and hints, so preview never
		// touches ActiveRoute or attaches listeners.
		if (isInEditMode())
			return;

		// Runs before the listeners below are attached, so filling the fields at construction does
		// not pass through them.
		updateRoutePresetValues();

		ActiveRoute activeRoute = ActiveRoute.getInstance(context);
		// Each listener converts the text from the display unit back to metres or metres per
		// second. It fetches the route anew on each change, so edits go to whichever route is
		// active at that moment.
		ui.etVelocity.setOnTextChangedListener(s -> {
			activeRoute.getRoute().setVelocity(context, oT.Conversion.convert(oT.cDbl(s, -1.0), unitPrefs.getUnitSpeedAircraft(), "m/s"));
		});

		ui.etCruiseAltitude.setOnTextChangedListener(s -> {
			// The cDbl result is converted before the check below, so the threshold works in
			// metres whatever unit is shown: 400 ft becomes 121.92 m, which is below 152.4, so the
			// text turns red.
			double altitude = oT.Conversion.convert(oT.cDbl(s, -1.0), unitPrefs.getUnitHeightAndAltitude(), "m");
			activeRoute.getRoute().setCruiseAltitude(context, altitude);
			// altitudes below 152.4 m (500 ft) are highlighted
			ui.etCruiseAltitude.setTextColor(oT.getColor(context, altitude < 152.4 ? R.color.TextColorRed : R.color.TextColorBlack));
		});

		ui.etCruiseFuelFlow.setOnTextChangedListener(s -> {
			// Parsing uses the fuel properties of the route's aircraft model at the time of each
			// change.
			Fuel fuelProps = activeRoute.getRoute().getAircraftModel(context).getFuelProperties();
			double flow = fuelProps.fromDisplayStringFlow(context, s);

			activeRoute.getRoute().setCruiseFuelFlow(context, flow);

			// Zero also counts as invalid, not only negative flows.
			ui.etCruiseFuelFlow.setTextColor(oT.getColor(context, flow <= 0 ? R.color.TextColorRed : R.color.TextColorBlack));
		});

		ui.etWindDirection.setOnTextChangedListener(s -> {
			// The direction is stored as an integer as typed, without any unit conversion.
			activeRoute.getRoute().setWindDirection(context, oT.cInt(s, -1));
		});

		ui.etWindSpeed.setOnTextChangedListener(s -> {
			activeRoute.getRoute().setWindSpeed(context, oT.Conversion.convert(oT.cDbl(s, -1.0), unitPrefs.getUnitSpeedWind(), "m/s"));
		});
	}

	public void updateRoutePresetValues() {
		Route route = ActiveRoute.get(context);
		AircraftModel aircraftModel = route.getAircraftModel(context);

		ui.etVelocity.setHint(oT.Conversion.format(context, aircraftModel.getCruiseSpeed(), "m/s", unitPrefs.getUnitSpeedAircraft(), 0, false));
		// A field's text stays empty when the route value equals the model default, so the hint
		// shows the default and only real overrides appear as text.
		if (route.getCruiseVelocity(context) != aircraftModel.getCruiseSpeed())
			ui.etVelocity.setText(oT.Conversion.format(context, route.getCruiseVelocity(context), "m/s", unitPrefs.getUnitSpeedAircraft(), 0, false));
		else
			ui.etVelocity.setText("");

		if (aircraftModel.supportsClimbAndDescent()) {
			ui.ctCruiseAltitude.setVisibility(VISIBLE);

			ui.etCruiseAltitude.setHint(oT.Conversion.format(context, aircraftModel.getCruiseAltitude(), "m", unitPrefs.getUnitHeightAndAltitude(), 0, false));
			if (route.getCruiseAltitude(context) != aircraftModel.getCruiseAltitude())
				ui.etCruiseAltitude.setText(oT.Conversion.format(context, route.getCruiseAltitude(context), "m", unitPrefs.getUnitHeightAndAltitude(), 0, false));
			else
				ui.etCruiseAltitude.setText("");
		} else {
			// Models without climb and descent hide the altitude row entirely.
			ui.ctCruiseAltitude.setVisibility(GONE);
		}

		if (aircraftModel.isPowered()) {
			ui.ctCruiseFuelFlow.setVisibility(VISIBLE);

			ui.etCruiseFuelFlow.setHint(aircraftModel.getFuelProperties().getDisplayStringFlow(context, aircraftModel.getFuelFlow(AircraftModel.eFlightSegment.cruise), false));
			// The hasCruiseFuelFlow check keeps the field empty when the route has no flow of its
			// own.
			if (route.hasCruiseFuelFlow() && route.getCruiseFuelFlow(context) != aircraftModel.getFuelFlow(AircraftModel.eFlightSegment.cruise))
				ui.etCruiseFuelFlow.setText(aircraftModel.getFuelProperties().getDisplayStringFlow(context, route.getCruiseFuelFlow(context), false));
			else
				ui.etCruiseFuelFlow.setText("");
		} else {
			ui.ctCruiseFuelFlow.setVisibility(GONE);
		}

		// Wind has no model default, so the field is filled whenever a value is set, and otherwise
		// shows the "0" hint set in the constructor.
		if (route.isWindSpeedSet()) {
			ui.etWindSpeed.setText(oT.Conversion.format(context, route.getWindSpeed(), "m/s", unitPrefs.getUnitSpeedWind(), 0, false));
		} else
			ui.etWindSpeed.setText("");

		if (route.isWindDirectionSet()) {
			ui.etWindDirection.setText(String.valueOf(route.getWindDirection()));
		} else
			ui.etWindDirection.setText("");
	}

}

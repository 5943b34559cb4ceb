/*
 * Drives the screen for creating or editing an aircraft performance model. Each input listener
 * writes its converted value straight into the in-memory AircraftModel, sets bUnsavedChanges and
 * refreshes the validation or visibility that depends on it. Values are shown in the user's
 * preferred units and stored in kg, m, m/s and K. Calculating validates the input and, in Advanced
 * climb mode, estimates coefficients on a worker thread; results come back through
 * onAircraftCoeffsListener, which rebuilds the calculated section and starts two chart tasks whose
 * "updating" tags onChartUpdated waits on. Saving needs valid input, up-to-date coefficients and
 * an unused name, then inserts or updates the model through Data.Sync.
 */
package com.caldevan.aviamap.acmodel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.views.WidthLimitedActivity;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.acmodel.AircraftState;
import com.caldevan.aviamap.acmodel.AircraftTools;
import com.caldevan.aviamap.acmodel.Fuel;
import com.caldevan.aviamap.acmodel.ICoeffEngine;
import com.caldevan.aviamap.acmodel.OnAircraftCoeffsListener;
import com.caldevan.aviamap.acmodel.SimulationEngine;
import com.caldevan.aviamap.databinding.ActivityAircraftBinding;
import com.caldevan.aviamap.db.dbAircraftModel;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.UnitPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AircraftActivity extends WidthLimitedActivity {

    /**
     * Intent extra holding the database id of the model to edit. Without it a new aircraft is
     * created; a negative value passed explicitly makes onCreate finish the activity.
     */
    public static final String EXTRA_AIRCRAFT_ID = "aircraft_id";

    /**
     * Altitude distance between neighbouring curves of the climb-rate chart, kept in metres: 2000
     * ft converted to m, which is 609.6 m with the standard 0.3048 m foot.
     */
    private static final double CLIMBRATE_CHART_HSTEP = oT.Conversion.convert(2000, "ft", "m");
    /**
     * Distance in metres of the last point kept for the climb-profile chart. It is static, so
     * every instance and every profile task reads and writes the same value while thinning the
     * profile to one point per 1000 m.
     */
    private static double lastDistance = 0.0;

    /**
     * View binding inflated in onCreate; the layout's views are reached through it or through
     * findViewById.
     */
    private ActivityAircraftBinding ui;
    /**
     * Database row of the model being edited. It stays null for a new aircraft, and onSavePressed
     * and fillViewsWithModel use that to choose between insert and update.
     */
    private dbAircraftModel dbAircraftModel = null;
    /**
     * Model that every input listener writes into. For an existing aircraft it is the loaded row's
     * data object, so edits are applied to that object before anything is saved.
     */
    private AircraftModel aircraft;
    /**
     * Unit strings resolved once in onCreate and used for every conversion. sOriginalAircraftName
     * keeps the name as loaded, so keeping it (in any letter case) is not rejected as a duplicate.
     */
    private String sUnitMass, sUnitSpeed, sUnitAltitude, sUnitVerticalSpeed, sUnitFuel, sUnitFuelDensity, sUnitFuelConsumption, sUnitTemperature, sUnitDistance, sOriginalAircraftName;
    /**
     * bUnsavedChanges triggers the save-or-discard prompt on back navigation.
     * bCoefficientCalcUnderway is true while estimation runs, bCoefficientsPending while a new
     * model or mode change has not been calculated yet, and either one suppresses the invalidated
     * message in onCoeffsOutdated.
     */
    private boolean bUnsavedChanges = false, bCoefficientCalcUnderway = false, bCoefficientsPending = false;


    /**
     * Order matters here: read the id, inflate the UI and style the charts, resolve units, load or
     * create the model, fill the views, and only then attach the input listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // -1 means a new aircraft; it is also the fallback if the extra exists but holds no long
        // value.
        long iAircraftId = -1;
        if(intent != null && intent.hasExtra(EXTRA_AIRCRAFT_ID)) {
            iAircraftId = intent.getLongExtra(EXTRA_AIRCRAFT_ID, -1);
            // A negative id supplied explicitly is rejected by finishing the activity.
            if(iAircraftId<0) finish();
        }

        //Set up the UI
        ui = ActivityAircraftBinding.inflate(getLayoutInflater());
        // The content view must be set before the chart and field lookups below, some of which go
        // through findViewById-style helpers by resource id.
        setContentView(ui.getRoot());

        //Init Charts
        initChart(ui.ctAltCalc.ctCalculated.chartClimbProfile);
        // Both charts get the same static styling before any data is set; their data comes later
        // from updateClimbProfileDiagram and updateClimbRateDiagram.
        initChart(ui.ctAltCalc.ctCalculated.chartClimbrate);

        //Get the correct units for all data
        UnitPrefs unitPrefs = UnitPrefs.getInstance(context);
        // Units are fixed for the lifetime of the screen; changing a preference only takes effect
        // when the activity is opened again.
        sUnitMass = unitPrefs.getUnitMass();
        sUnitSpeed = unitPrefs.getUnitSpeedAircraft();
        sUnitVerticalSpeed = unitPrefs.getUnitSpeedAircraftVertical();
        sUnitAltitude = unitPrefs.getUnitHeightAndAltitude();
        sUnitDistance = unitPrefs.getUnitDistance();
        sUnitFuel = unitPrefs.getUnitFuel();
        // Fuel density is shown in lbs/gal when the fuel unit is imperial and in kg/l otherwise.
        // Consumption is the fuel unit per hour, e.g. "l" gives "l/h", which the fuel-type
        // listener tests for a volume flow.
        sUnitFuelDensity = oT.Conversion.ImperialUnit(sUnitFuel) ? "lbs/gal" : "kg/l";
        sUnitFuelConsumption = sUnitFuel +"/h";
        sUnitTemperature = unitPrefs.getUnitTemperature();

        //Update all unit suffixes and diagram titles
        ui.aircraftMTOM.setSuffixText(oT.Conversion.getUnit2Display(context, 2.0, sUnitMass));
        ui.aircraftEmptyMass.setSuffixText(oT.Conversion.getUnit2Display(context, 2.0, sUnitMass));
        ui.aircraftMaxFuel.setSuffixText(oT.Conversion.getUnit2Display(context, 2.0, sUnitFuel));
        ui.aircraftCruiseSpeed.setSuffixText(oT.Conversion.getUnit2Display(context, 2.0, sUnitSpeed));
        ui.ctAltCalc.aircraftCruiseAltitude.setSuffixText(oT.Conversion.getUnit2Display(context, 2.0, sUnitAltitude));
        ui.ctAltCalc.aircraftCeiling.setSuffixText(oT.Conversion.getUnit2Display(context, 2.0, sUnitAltitude));
        ui.ctAltCalc.txtConstantClimbRate.setSuffixText(oT.Conversion.getUnit2Display(context, 2.0, sUnitVerticalSpeed));
        ui.ctAltCalc.txtConstantClimbSpeed.setSuffixText(oT.Conversion.getUnit2Display(context, 2.0, sUnitSpeed));
        ui.ctAltCalc.aircraftDescentRate.setSuffixText(oT.Conversion.getUnit2Display(context, 2.0, sUnitVerticalSpeed));
        // The {steps} placeholder of the chart title is filled with CLIMBRATE_CHART_HSTEP
        // expressed in the altitude unit with no decimals.
        oT.Views.setFieldText(context, R.id.aircraft_chart_climbrate_title, getString(R.string.acmodel_calculated_climbrate_chart_description).replace("{steps}", oT.Conversion.format(context, CLIMBRATE_CHART_HSTEP,"m", sUnitAltitude, 0)));

        //Load the aircraft model
        if(iAircraftId < 0) {
            //New aircraft
            setTitle(R.string.title_activity_new_aircraft);
            // A fresh model has no calculated results, so coefficients start as pending and
            // onCoeffsOutdated will not show the invalidated message before the first calculation.
            aircraft = new AircraftModel();
            bCoefficientsPending=true;
        } else {
            //Load existing aircraft
            setTitle(R.string.title_activity_edit_aircraft);
            // The DAO returns the row directly, so loading happens on the UI thread before
            // anything is displayed.
            dbAircraftModel = DataTools.getDB(context).aircraftModelDao().getById(iAircraftId);
            // A missing row closes the screen and returns early so no later step touches a null
            // model.
            if(dbAircraftModel == null) { finish(); return; }
            aircraft = dbAircraftModel.data;
            sOriginalAircraftName = dbAircraftModel.name;
        }
        // Views are filled before any text watcher is attached, so the programmatic setText calls
        // neither set bUnsavedChanges nor write back into the model.
        fillViewsWithModel();
        // From here on the model's coefficient events reach this activity; onDestroy detaches the
        // listener again.
        aircraft.setOnCoeffsListener(onAircraftCoeffsListener);

        //SetupOnChange handlers for all inputs

        //Aircraft Name
        ui.aircraftName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                bUnsavedChanges = true;
                // The name is stored exactly as typed; uniqueness is checked only in
                // onSavePressed.
                aircraft.setName(s.toString());
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        //Aircraft Engine
        ui.aircraftEngine.setListener(value -> {
            bUnsavedChanges = true;
            // The engine type decides whether the fuel and climb sections and the second fulcrum
            // list are shown, so both the visibilities and the fulcrum list are refreshed.
            aircraft.setEngineType(AircraftModel.eEngineType.fromInt(value));
            updateViewVisibilities();
            updateAndValidateClimbrateFulcrumList();
        });

        //Max Take-off Mass
        ui.aircraftMTOM.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                bUnsavedChanges = true;
                // The text is read with -1.0 as fallback and converted from the mass unit to kg.
                // The fulcrum list is redrawn because fulcrum masses outside empty mass to MTOM
                // get flagged there.
                aircraft.setMTOM(oT.Conversion.convert(oT.cDbl(String.valueOf(s), -1.0),  sUnitMass, "kg"));
                updateAndValidateClimbrateFulcrumList();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        //Aircraft Fuel type
        ui.aircraftFuelType.setListener(value -> {

            bUnsavedChanges = true;
            // The old fuel is kept before replacement because existing consumptions are recomputed
            // through its density.
            Fuel oldFuelProperties = aircraft.getFuelProperties();
            // Choosing a type replaces the fuel properties with that type's defaults, including
            // its density.
            Fuel newFuelProperties = Fuel.getDefaultFuel(Fuel.eFuelType.fromInt(value));
            aircraft.setFuelProperties(newFuelProperties);
            updateFuelDensityInfo();

            //If current max fuel was input by volume, update mass correctly
            double currentMaxFuelVolume = oT.cDbl(String.valueOf(ui.aircraftMaxFuel.getText()), -1.0);
            if(oT.Conversion.UnitType(sUnitFuel) == oTD.eUnitType.Volume && currentMaxFuelVolume > 0) {
                aircraft.setMaxFuelMass(newFuelProperties.getMass(oT.Conversion.convert(currentMaxFuelVolume, sUnitFuel, "m^3")));
            }

            //If exisiting fuel consumption was input by volume, update mass correctly
            if(oT.Conversion.UnitType(sUnitFuelConsumption)  == oTD.eUnitType.VolumeFlow){
                for (AircraftModel.FuelConsumption consumption : aircraft.getFuelConsumptions()) {
                    consumption.setFuelFlow(newFuelProperties.getMass(oldFuelProperties.getVolume(consumption.getFuelFlow())));
                }
            }
        });

        //Empty Mass
        ui.aircraftEmptyMass.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                bUnsavedChanges = true;
                // Converted from the mass unit to kg with -1.0 as fallback; the fulcrum list is
                // redrawn because the lower mass limit for fulcrums changed.
                aircraft.setEmptyMass(oT.Conversion.convert(oT.cDbl(String.valueOf(s), -1.0),  sUnitMass, "kg"));
                updateAndValidateClimbrateFulcrumList();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        //Max Fuel Mass
        ui.aircraftMaxFuel.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                bUnsavedChanges = true;
                // Max fuel is parsed from the display text by the fuel properties themselves, so
                // it follows the fuel's unit and density; without fuel properties the input is not
                // stored.
                if(aircraft.getFuelProperties() != null)
                    aircraft.setMaxFuelMass(aircraft.getFuelProperties().fromDisplayStringQuantity(context, s.toString()));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        //Cruise Speed
        ui.aircraftCruiseSpeed.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                bUnsavedChanges = true;
                // Stored in m/s; validateInput later checks the field against 1.0 to 343.0 m/s.
                aircraft.setCruiseSpeed(oT.Conversion.convert(oT.cDbl(String.valueOf(s), -1.0),  sUnitSpeed, "m/s"));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });


        //**** Climb & Descent ****

        //ClimbModel & Descent Mode
        ui.ctAltCalc.cbClimbCalcMode.setListener(value -> {
            bUnsavedChanges = true;
            // A mode change invalidates any calculated result, so coefficients become pending
            // until the next calculation.
            bCoefficientsPending = true;
            aircraft.setClimbCalcMode(AircraftModel.eClimbCalcMode.fromInt(value));
            updateViewVisibilities();
            updateAndValidateClimbrateFulcrumList();
            validateGeneralClimbInput();
            // Only Advanced mode refreshes the calculated section at once; with coefficients not
            // up to date and nothing running, that shows the pending status and hides the charts.
            if(aircraft.getClimbCalcMode() == AircraftModel.eClimbCalcMode.Advanced)
                updateCalculatedSection(null);
        });

        //Cruise Altitude
        ui.ctAltCalc.aircraftCruiseAltitude.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                bUnsavedChanges = true;
                // Stored in metres; validateInput requires at least 152.4 m when climb and descent
                // are supported.
                aircraft.setCruiseAltitude(oT.Conversion.convert(oT.cDbl(String.valueOf(s), -1.0),  sUnitAltitude, "m"));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        //Ceiling
        ui.ctAltCalc.aircraftCeiling.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                bUnsavedChanges = true;
                // A non-empty field sets the POH ceiling in metres; an empty field removes the POH
                // ceiling from the model instead of storing a converted -1.
                if(s!=null && s.length() > 0) {
                    aircraft.setCeiling(new AircraftModel.Ceiling(AircraftModel.eCeilingType.POH, oT.Conversion.convert(oT.cDbl(String.valueOf(s), -1.0),  sUnitAltitude, "m")));
                } else {
                    aircraft.removeCeiling(AircraftModel.eCeilingType.POH);
                }
                validateGeneralClimbInput();
                // The outdated handler is invoked directly so the status shows the invalidated
                // message, unless a calculation is running or pending.
                onAircraftCoeffsListener.onCoeffsOutdated();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        //Climb Rate
        ui.ctAltCalc.txtConstantClimbRate.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                bUnsavedChanges = true;
                // Stored in m/s; the general climb hints are refreshed because an empty field
                // shows the default-value helper text.
                aircraft.setConstantClimbRate(oT.Conversion.convert(oT.cDbl(String.valueOf(s), -1.0),  sUnitVerticalSpeed, "m/s"));
                validateGeneralClimbInput();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        //Climb Speed
        ui.ctAltCalc.txtConstantClimbSpeed.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                bUnsavedChanges = true;
                // Stored in m/s; an empty field makes validateGeneralClimbInput show the
                // constant-climb-speed hint, which has no default value.
                aircraft.setConstantClimbSpeed(oT.Conversion.convert(oT.cDbl(String.valueOf(s), -1.0),  sUnitSpeed, "m/s"));
                validateGeneralClimbInput();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        //Descent Rate
        ui.ctAltCalc.aircraftDescentRate.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                bUnsavedChanges = true;
                // Stored in m/s; an empty field shows the default descent rate of 2.54 m/s as
                // helper text.
                aircraft.setDescentRate(oT.Conversion.convert(oT.cDbl(String.valueOf(s), -1.0),  sUnitVerticalSpeed, "m/s"));
                validateGeneralClimbInput();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        //ClimbModel & Descent
        ui.ctAltCalc.cbClimbDescent.setOnCheckedChangeListener((buttonView, isChecked) -> {
            bUnsavedChanges = true;
            // Toggling support shows or hides the climb block and clears or rebuilds the fulcrum
            // lists, which return empty when climb is unsupported.
            aircraft.setSupportsClimbDescent(isChecked);
            updateViewVisibilities();
            updateAndValidateClimbrateFulcrumList();
        });



        // These three headings each toggle their info text between VISIBLE and GONE on every tap.
        ui.ctAltCalc.txtClimbPerf.setOnClickListener(v -> {
            oT.Views.beginAnimation(ui.getRoot());
            ui.ctAltCalc.txtClimbPerfInfoAdv.setVisibility((ui.ctAltCalc.txtClimbPerfInfoAdv.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
        });

        ui.ctAltCalc.txtCalcPerf.setOnClickListener(v -> {
            oT.Views.beginAnimation(ui.getRoot());
            ui.ctAltCalc.txtCalcPerfInfoAdv.setVisibility((ui.ctAltCalc.txtCalcPerfInfoAdv.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
        });

        ui.txtFuelConsumption.setOnClickListener(v -> {
            oT.Views.beginAnimation(ui.getRoot());
            ui.txtFuelConsumptionInfo.setVisibility((ui.txtFuelConsumptionInfo.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
        });

        //Add new Fuel Consumption segment
        ui.pbAddFuelSegment.setOnClickListener(context, v -> new FuelSegmentDialog(context, aircraft, null, () -> {
            bUnsavedChanges = true;
            updateFuelConsumptionList();
        }).showDialog());

        //Add first new climbrate fulcrum
        ui.ctAltCalc.aircraftClimbAddFulcrumFirst.setOnClickListener(context, v -> new ClimbFulcrumDialog(context, aircraft, 0, null, () -> {
            bUnsavedChanges = true;
            updateAndValidateClimbrateFulcrumList();
        }).showDialog());

        //Add second new climbrate fulcrum
        ui.ctAltCalc.aircraftClimbAddFulcrumSecond.setOnClickListener(context, v -> new ClimbFulcrumDialog(context, aircraft, 1, null, () -> {
            bUnsavedChanges = true;
            updateAndValidateClimbrateFulcrumList();
        }).showDialog());

        //Recalculate
        ui.ctAltCalc.aircraftCalculate.setOnClickListener(context, v -> {
            // Changes are marked before calculating because a successful run replaces the model's
            // coefficients.
            bUnsavedChanges = true;
            checkInputAndCalculate();
        });

    }

    /**
     * Styles a chart for display only: touch off, no description, gray grid and axis lines and
     * black text on the left axis, the x axis and the legend.
     */
    private void initChart(BarLineChartBase<?> chart) {

        chart.setTouchEnabled(false);
        chart.setDescription(null);

        //Line color (gray) and text color (black)
        int[] colors = new int[]{oT.getColor(context, co.melvetro.ot.R.color.TextColorGray), oT.getColor(context, co.melvetro.ot.R.color.TextColorBlack)};

        chart.getAxisLeft().setGridColor(colors[0]);
        chart.getAxisLeft().setTextColor(colors[1]);
        chart.getAxisLeft().setAxisLineColor(colors[0]);
        chart.getAxisLeft().setZeroLineColor(colors[0]);
        chart.getXAxis().setGridColor(colors[0]);
        chart.getXAxis().setTextColor(colors[1]);
        chart.getXAxis().setAxisLineColor(colors[0]);

        chart.getXAxis().setGridColor(colors[0]);

        chart.getLegend().setTextColor(colors[1]);
    }

    /**
     * Receives the model's coefficient events and keeps the status line and the calculation flags
     * consistent with them.
     */
    private final OnAircraftCoeffsListener onAircraftCoeffsListener = new OnAircraftCoeffsListener() {
        @Override
        public void onCoeffsOutdated() {
            bUnsavedChanges = true;
            if(!(bCoefficientCalcUnderway || bCoefficientsPending))
                setCalculatedStatus(true, getString(R.string.acmodel_calculated_invalidated));
        }

        @Override
        public void onCoeffsUpdated(Exception errCoeffUpdate) {
            bUnsavedChanges = true;
            bCoefficientCalcUnderway = false;
            bCoefficientsPending = false;
            if(errCoeffUpdate == null || errCoeffUpdate instanceof ICoeffEngine.InsufficientFulcrumsException) {
                updateCalculatedSection(null);
            } else {
                updateCalculatedSection(getString(R.string.acmodel_calculated_failed).replace("{error}", String.valueOf(errCoeffUpdate.getCause()==null ? errCoeffUpdate.getMessage() : errCoeffUpdate.getCause().getMessage())));
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu holding the save action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.aircraft_activity, menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        // The listener is detached so the model, which may still be estimating on a worker thread,
        // stops calling into this activity once it is destroyed.
        super.onDestroy();
        if(aircraft != null)
            aircraft.setOnCoeffsListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_acmodel_save) {
            onSavePressed();
        } else if(id == android.R.id.home){
            onBackNavigation();
        }

        // Every item is reported as handled, including ids other than save and home.
        return true;
    }

    @Override
    public void onBackNavigation() {
        // With unsaved edits a dialog offers save or discard. Discard finishes without saving;
        // save runs onSavePressed, which can still stop at one of its alerts and leave the screen
        // open.
        if(bUnsavedChanges) {
            oT.Alert.TwoButtonsNoTitle(context, R.string.acmodel_alert_notsaved, co.melvetro.ot.R.string.save, co.melvetro.ot.R.string.discard, (dialog, which) -> onSavePressed(), (dialog, which) -> finish());
        } else
            super.onBackNavigation();
    }

    /**
     * Checks run in a fixed order, input validity, then coefficient freshness, then name
     * uniqueness; the first failure shows an alert and aborts the save.
     */
    private void onSavePressed() {

        if(!validateInput()) {
            oT.Alert.OkOnly(context, R.string.acmodel_alert_save_error_title, R.string.acmodel_alert_save_error_invalid_input);
            return;
        }

        // Saving stale coefficients is refused; the user has to press calculate after changing the
        // climb data.
        if(!aircraft.areCoeffsUpToDate()) {
            oT.Alert.OkOnly(context, R.string.acmodel_alert_save_error_title, R.string.acmodel_alert_save_error_update_coeffs);
            return;
        }

        // A name counts as taken when some row has it and either this is a new aircraft or the
        // name differs, ignoring case, from the loaded one. E.g. a model loaded as "Trainer" and
        // saved as "TRAINER" passes, while renaming it to another existing name fails.
        if( DataTools.getDB(context).aircraftModelDao().getCountByName(aircraft.getName())>0
                && ( dbAircraftModel == null || !sOriginalAircraftName.equalsIgnoreCase(aircraft.getName())) ) {
            oT.Alert.OkOnly(context, R.string.acmodel_alert_save_error_title, R.string.acmodel_alert_save_error_duplicate_name);
            return;
        }

        //Save new aircraft model
        if(dbAircraftModel == null) {

            // Inserts the model under the "ac_model" key. The callback gets a context for alerts
            // and the new id, then asks whether to make it the default aircraft; both answers
            // finish the activity.
            Data.Sync.insert(context, "ac_model", aircraft, (AlertContext, newId) ->

                //Ask if these settings should be the new default
                oT.Alert.TwoButtons(AlertContext,
                        R.string.acmodel_alert_save_makeDefault_title,
                        R.string.acmodel_alert_save_makeDefault_msg,
                        co.melvetro.ot.R.string.yes,
                        co.melvetro.ot.R.string.no, (setAsDefaultDialog, setAsDefaultId) -> {
                            AircraftTools.setDefaultAircraftId(AlertContext, newId);
                            finish();
                        }, (setAsDefaultDialog, setAsDefaultId) -> {
                            finish();
                        }));
        }

        //Update existing aircraft model
        else {
            // Updates the existing row by its uid with the edited model.
            Data.Sync.update(context, "ac_model", dbAircraftModel.uid, aircraft);

            //Reload the aircraft model of the active route if it uses the changed model
            Route activeRoute = ActiveRoute.get(context);
            // Only when the active route uses this model does it reload its copy and the activity
            // result become 400; otherwise the activity finishes without setting a result here.
            if (activeRoute.getAircraftModelId(context) == dbAircraftModel.uid) {
                activeRoute.reloadAircraftModel(context);
                context.setResult(400);
            }

            finish();
        }
    }


    /**
     * Nothing happens when validation fails or the aircraft does not support climb and descent;
     * otherwise it either refreshes at once or starts background estimation.
     */
    private void checkInputAndCalculate() {
        if(validateInput()) {
            // Only Advanced mode has coefficients to estimate: other results only need refreshing.
            if(aircraft.supportsClimbAndDescent() && aircraft.getClimbCalcMode() != AircraftModel.eClimbCalcMode.Advanced) {
                // Calling onCoeffsUpdated(null) directly clears both flags and rebuilds the
                // calculated section on the spot.
                onAircraftCoeffsListener.onCoeffsUpdated(null);
            } else if(aircraft.supportsClimbAndDescent()) {
                // The flag is set before the thread starts so updateCalculatedSection and
                // onCoeffsOutdated see a running calculation. onTaskFinished is empty, so the flag
                // is only cleared in onCoeffsUpdated.
                bCoefficientCalcUnderway = true;
                oT.Threading.executeInThread(0, new BackgroundTask.Void() {
                    @Override
                    public void doInBackground() {
                        aircraft.estimateCoefficients();
                    }

                    @Override
                    public void onTaskFinished() {

                    }
                });
            }
        }
    }

    /**
     * Unpowered aircraft hide the fuel fields, the consumption block and the whole climb section.
     * Powered aircraft show them, the climb details only if climb and descent is supported, with
     * Simple mode showing the constant rate and speed fields and any other mode the advanced
     * block.
     */
    private void updateViewVisibilities()  {
        oT.Views.beginAnimation(ui.getRoot());
        if(aircraft.isPowered()) {
            ui.aircraftFuelType.setVisibility(View.VISIBLE);
            ui.aircraftMaxFuel.setVisibility(View.VISIBLE);
            ui.ctFuelConsumption.setVisibility(View.VISIBLE);
            ui.ctAltCalc.getRoot().setVisibility(View.VISIBLE);
            // setChecked fires the checkbox's change listener only when its state differs, so
            // syncing it here does not loop back into this method.
            ui.ctAltCalc.cbClimbDescent.setChecked(aircraft.supportsClimbAndDescent());
            ui.ctAltCalc.ctClimbDescent.setVisibility(aircraft.supportsClimbAndDescent() ? View.VISIBLE : View.GONE);
            if(aircraft.getClimbCalcMode() == AircraftModel.eClimbCalcMode.Simple) {
                ui.ctAltCalc.txtConstantClimbRate.setVisibility(View.VISIBLE);
                ui.ctAltCalc.txtConstantClimbSpeed.setVisibility(View.VISIBLE);
                ui.ctAltCalc.ctClimbCalcAdvanced.setVisibility(View.GONE);
            } else {
                ui.ctAltCalc.txtConstantClimbRate.setVisibility(View.GONE);
                ui.ctAltCalc.txtConstantClimbSpeed.setVisibility(View.GONE);
                ui.ctAltCalc.ctClimbCalcAdvanced.setVisibility(View.VISIBLE);
            }
        } else {
            ui.aircraftFuelType.setVisibility(View.GONE);
            ui.aircraftMaxFuel.setVisibility(View.GONE);
            ui.ctFuelConsumption.setVisibility(View.GONE);
            ui.ctAltCalc.getRoot().setVisibility(View.GONE);
        }
    }

    /**
     * Copies the model into the views. Numeric fields are filled only for positive values, so
     * unset values leave the fields empty and their hints visible.
     */
    private void fillViewsWithModel() {

        //Update visibility and inputs for engine & fuel type section
        updateViewVisibilities();

        //Regular text inputs
        ui.aircraftName.setText(aircraft.getName());
        ui.aircraftEngine.setValue(aircraft.getEngineType().getValue());
        // Masses are converted from kg to the mass unit with 0 as the precision argument.
        if(aircraft.getMTOM() > 0) ui.aircraftMTOM.setText(oT.Conversion.format(context, aircraft.getMTOM(), "kg", sUnitMass, 0, false));
        if(aircraft.getEmptyMass() > 0) ui.aircraftEmptyMass.setText(oT.Conversion.format(context, aircraft.getEmptyMass(), "kg", sUnitMass, 0, false));
        if(aircraft.getCruiseSpeed() > 0) ui.aircraftCruiseSpeed.setText(oT.Conversion.format(context, aircraft.getCruiseSpeed(), "m/s", sUnitSpeed, 0, false));

        //Fuel
        ui.aircraftFuelType.setValue(aircraft.getFuelProperties().type.getValue());
        updateFuelDensityInfo();
        updateFuelConsumptionList();
        if(aircraft.getMaxFuelMass() > 0) ui.aircraftMaxFuel.setText(aircraft.getFuelProperties().getDisplayStringQuantity(context, aircraft.getMaxFuelMass(), false));

        //ClimbModel & Descent
        ui.ctAltCalc.cbClimbDescent.setChecked(aircraft.supportsClimbAndDescent());
        ui.ctAltCalc.cbClimbCalcMode.setValue(aircraft.getClimbCalcMode().getValue());
        if(aircraft.getCruiseAltitude() > 0) ui.ctAltCalc.aircraftCruiseAltitude.setText(oT.Conversion.format(context, aircraft.getCruiseAltitude(), "m", sUnitAltitude, 0, false));
        if(aircraft.getCeiling(AircraftModel.eCeilingType.POH) > 0) ui.ctAltCalc.aircraftCeiling.setText(oT.Conversion.format(context, aircraft.getCeiling(AircraftModel.eCeilingType.POH), "m", sUnitAltitude, 0, false));
        // The precision argument is 1 only when the vertical-speed unit is m/s and 0 otherwise.
        if(aircraft.getConstantClimbRate() > 0) ui.ctAltCalc.txtConstantClimbRate.setText(oT.Conversion.format(context, aircraft.getConstantClimbRate(), "m/s", sUnitVerticalSpeed, sUnitVerticalSpeed.equals("m/s") ? 1 : 0, false));
        if(aircraft.getConstantClimbSpeed() > 0) ui.ctAltCalc.txtConstantClimbSpeed.setText(oT.Conversion.format(context, aircraft.getConstantClimbSpeed(), "m/s", sUnitSpeed, 0, false));
        if(aircraft.getDescentRate() > 0) ui.ctAltCalc.aircraftDescentRate.setText(oT.Conversion.format(context, aircraft.getDescentRate(), "m/s", sUnitVerticalSpeed, sUnitVerticalSpeed.equals("m/s") ? 1 : 0, false));

        // A new model only needs its fulcrum list built; an existing one is fully validated so
        // problems in the stored data show when the screen opens.
        if(dbAircraftModel == null)
            updateAndValidateClimbrateFulcrumList();
        else
            validateInput();

        // Run last so the calculated section reflects the loaded coefficients, or the pending
        // status for a new model.
        updateCalculatedSection(null);
    }

    /**
     * Shows the fuel's density, stored in kg/m3, in the density unit with 3 as the precision
     * argument inside the fuel type's helper text.
     */
    private void updateFuelDensityInfo() {
        ui.aircraftFuelType.setHelperText(context.getString(R.string.acmodel_input_fuel_type_densityInfo).replace("{density}", oT.Conversion.format(context, aircraft.getFuelProperties().density, "kg/m3", sUnitFuelDensity, 3)));
    }

    /**
     * Rebuilds the list from scratch on every change, hides the separator of the last row and
     * disables the add button once there are as many rows as eFlightSegment values.
     */
    private void updateFuelConsumptionList() {
        ui.aircraftFuelConsumptionList.removeAllViews();
        for (AircraftModel.FuelConsumption consumption : aircraft.getFuelConsumptions()) {
            ui.aircraftFuelConsumptionList.addView(getFuelSegmentView(consumption));
        }

        if(ui.aircraftFuelConsumptionList.getChildCount()>0)
            ui.aircraftFuelConsumptionList.getChildAt(ui.aircraftFuelConsumptionList.getChildCount()-1).findViewById(R.id.aircraft_fulcrum_separator).setVisibility(View.GONE);

        ui.pbAddFuelSegment.setEnabled(ui.aircraftFuelConsumptionList.getChildCount() < AircraftModel.eFlightSegment.values().length);
    }

    /**
     * Inflates one consumption row showing its flight segment and its flow in the fuel's display
     * unit; the edit button reopens FuelSegmentDialog for this consumption and rebuilds the list
     * on confirm.
     */
    private View getFuelSegmentView(final AircraftModel.FuelConsumption fuelConsumption) {
        View result = View.inflate(context, R.layout.view_acmodel_fuel_item, null);
        oT.Views.setFieldText(result, R.id.aircraft_fuelConsumption_segment, fuelConsumption.flightSegment.getDisplayString(context));
        oT.Views.setFieldText(result, R.id.aircraft_fuelConsumption_consumption, aircraft.getFuelProperties().getDisplayStringFlow(context, fuelConsumption.getFuelFlow(), true));
        result.findViewById(R.id.aircraft_fulcrum_edit).setOnClickListener(v -> new FuelSegmentDialog(context, aircraft, fuelConsumption, () -> {
            bUnsavedChanges = true;
            updateFuelConsumptionList();
        }).showDialog());
        return result;
    }

    /**
     * Both fulcrum lists and the climb error are cleared first, so every call starts from an empty
     * state that getClimbFulcrumView can mark again while rows are added.
     */
    private void updateAndValidateClimbrateFulcrumList() {

        ui.ctAltCalc.aircraftClimbListFirst.removeAllViews();
        ui.ctAltCalc.aircraftClimbListSecond.removeAllViews();

        ui.ctAltCalc.aircraftClimbError.setVisibility(View.GONE);

        // Without climb support, or in Simple mode, the lists stay empty and the button and
        // section visibility below is not touched.
        if(!aircraft.supportsClimbAndDescent() || aircraft.getClimbCalcMode() == AircraftModel.eClimbCalcMode.Simple) return;

        for (int sectionItor = 0; sectionItor < aircraft.getClimbFulcrumSectionsCount(); sectionItor++) {

            LinearLayout sectionView  = sectionItor == 0 ? ui.ctAltCalc.aircraftClimbListFirst : ui.ctAltCalc.aircraftClimbListSecond;
            // The model can hold fewer sections than getClimbFulcrumSectionsCount, so missing
            // sections are skipped rather than indexed.
            if(aircraft.getClimbrateFulcrums().size() > sectionItor)
                for (int fulcrumItor = 0; fulcrumItor < aircraft.getClimbrateFulcrums().get(sectionItor).size(); fulcrumItor++) {
                    sectionView.addView(getClimbFulcrumView(aircraft.getClimbrateFulcrums().get(sectionItor).get(fulcrumItor), sectionItor));
                }
            // The last row of each section has its separator hidden.
            if(sectionView.getChildCount()>0)
                sectionView.getChildAt(sectionView.getChildCount()-1).findViewById(R.id.aircraft_fulcrum_separator).setVisibility(View.GONE);
        }

        //validate the input
        findViewById(R.id.aircraft_climb_addFulcrum_first).setEnabled(
                aircraft.getClimbrateFulcrums().isEmpty()
                        || aircraft.getClimbrateFulcrums().get(0).size() < aircraft.getClimbMinFulcrumsPerSection()
        );

        //show or hide support for twin climb graphs
        if (aircraft.getEngineType() == AircraftModel.eEngineType.Turbo) {
            ui.ctAltCalc.aircraftClimbListSecond.setVisibility(View.VISIBLE);
            findViewById(R.id.aircraft_climb_list_first_title).setVisibility(View.VISIBLE);
            findViewById(R.id.aircraft_climb_list_second_title).setVisibility(View.VISIBLE);
            findViewById(R.id.aircraft_climb_list_second).setVisibility(View.VISIBLE);
            findViewById(R.id.aircraft_climb_addFulcrum_second).setVisibility(View.VISIBLE);
            findViewById(R.id.aircraft_climb_addFulcrum_second).setEnabled(
                    aircraft.getClimbrateFulcrums().size() < 2
                            || aircraft.getClimbrateFulcrums().get(1).size() < aircraft.getClimbMinFulcrumsPerSection()
            );
        } else {
            ui.ctAltCalc.aircraftClimbListSecond.setVisibility(View.GONE);
            findViewById(R.id.aircraft_climb_list_first_title).setVisibility(View.GONE);
            findViewById(R.id.aircraft_climb_list_second_title).setVisibility(View.GONE);
            findViewById(R.id.aircraft_climb_list_second).setVisibility(View.GONE);
            findViewById(R.id.aircraft_climb_addFulcrum_second).setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one fulcrum row with climb rate, mass, VEAS, altitude and temperature, each
     * converted from storage units (m/s, kg, m, K) to the user's units.
     */
    private View getClimbFulcrumView(final AircraftModel.ClimbrateFulcrum climbrateFulcrum, final int iSectionIndex) {
        View result = View.inflate(context, R.layout.view_acmodel_climb_fulcrum, null);
        oT.Views.setFieldText(result, R.id.aircraft_clbfulcrum_climbrate,           oT.Conversion.format(context, climbrateFulcrum.climbrate, "m/s", sUnitVerticalSpeed, sUnitVerticalSpeed.equals("m/s") ? 1 : 0));
        oT.Views.setFieldText(result, R.id.aircraft_clbfulcrum_m,      oT.Conversion.format(context, climbrateFulcrum.mass, "kg", sUnitMass, 0));
        oT.Views.setFieldText(result, R.id.aircraft_clbfulcrum_VEAS,        oT.Conversion.format(context, climbrateFulcrum.VEAS, "m/s", sUnitSpeed, 0));
        oT.Views.setFieldText(result, R.id.aircraft_clbfulcrum_alt,          oT.Conversion.format(context, climbrateFulcrum.altitude, "m", sUnitAltitude, 0));
        oT.Views.setFieldText(result, R.id.aircraft_clbfulcrum_T,        oT.Conversion.format(context, climbrateFulcrum.temperature, "K", sUnitTemperature, 0));
        result.findViewById(R.id.aircraft_fulcrum_edit).setOnClickListener(v -> new ClimbFulcrumDialog(context, aircraft, iSectionIndex, climbrateFulcrum, this::updateAndValidateClimbrateFulcrumList).showDialog());

        // A fulcrum mass outside empty mass to MTOM turns red and shows the shared error, but only
        // when both limits are positive. E.g. empty 600 kg and MTOM 1000 kg flag a 1050 kg
        // fulcrum, while with MTOM unset nothing is flagged.
        if(aircraft.getEmptyMass() > 0 && aircraft.getMTOM() > 0 && (climbrateFulcrum.mass < aircraft.getEmptyMass() || climbrateFulcrum.mass > aircraft.getMTOM())) {
            ((TextView)result.findViewById(R.id.aircraft_clbfulcrum_m)).setTextColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorRed));
            ui.ctAltCalc.aircraftClimbError.setText(R.string.acmodel_invalidInput_climbrate);
            ui.ctAltCalc.aircraftClimbError.setVisibility(View.VISIBLE);
        }
        return result;
    }

    /**
     * Each check is evaluated before "&& bInputOk", so no check is short-circuited and every field
     * shows its error even after an earlier failure.
     */
    private boolean validateInput() {

        boolean bInputOk = ui.aircraftName.validateString(context);

        //Engine & MTOM & Empty Mass
        bInputOk = ui.aircraftEngine.validateNotEmpty() && bInputOk;
        bInputOk = ui.aircraftMTOM.validateMinimum(context, 0, false, "kg", sUnitMass) && bInputOk;
        double dInputMTOM = oT.Conversion.convert(oT.cDbl(ui.aircraftMTOM.getText(), -1.0),  sUnitMass, "kg");
        // Empty mass must lie between 1 and MTOM in kg when MTOM is positive, otherwise it only
        // has to pass the minimum check against 0.
        bInputOk = dInputMTOM > 0 ? ui.aircraftEmptyMass.validateRange(context, false, 1, dInputMTOM, "kg", sUnitMass) && bInputOk : ui.aircraftEmptyMass.validateMinimum(context, 0, false, "kg", sUnitMass) && bInputOk;

        //Cruise speed
        bInputOk = ui.aircraftCruiseSpeed.validateRange(context, false, 1.0, 343.0, "m/s", sUnitSpeed) && bInputOk;

        // Fuel checks apply only to powered aircraft, matching the fields hidden by
        // updateViewVisibilities.
        if(aircraft.isPowered()) {
            //Fuel (type, mass)
            bInputOk = ui.aircraftFuelType.validateNotEmpty() && bInputOk;
            double dMaxFuelMassKg = aircraft.getFuelProperties().fromDisplayStringQuantity(context, ui.aircraftMaxFuel.getText());
            double dEmptyMassKg = oT.Conversion.convert(oT.cDbl(ui.aircraftEmptyMass.getText(), -1.0),  sUnitMass, "kg");
            // Max fuel must be positive and, when both masses are known, at most MTOM minus empty
            // mass plus 0.4 kg. E.g. MTOM 1000 kg and empty 650 kg allow up to 350.4 kg, and the
            // error names the range 1 to floor(350) = 350 in the fuel's display unit.
            if( dMaxFuelMassKg <= 0 || (dInputMTOM > 0 && dEmptyMassKg > 0 && (dMaxFuelMassKg > dInputMTOM - dEmptyMassKg + .4)) ) {
                if(dInputMTOM > 0 && dEmptyMassKg > 0) {
                    this.ui.aircraftMaxFuel.setError(getString(co.melvetro.views.R.string.materialTextInput_invalidInput_range).replace("{min}", String.valueOf(1)).replace("{max}", aircraft.getFuelProperties().getDisplayStringQuantity(context, Math.floor(dInputMTOM - dEmptyMassKg), true)));
                }
                else {
                    this.ui.aircraftMaxFuel.setError(getString(co.melvetro.views.R.string.materialTextInput_invalidInput_valueGreaterZero));
                }
                bInputOk = false;
            } else
                ui.aircraftMaxFuel.setError(null);

            //FCs
            if(aircraft.getFuelConsumptions().isEmpty()) {
                if(aircraft.getFuelProperties() != null)
                    oT.Views.setFieldText(context, R.id.aircraft_fuelConsumption_error, context.getString(R.string.acmodel_emptyInput_fuelConsumption).replace("{default}", aircraft.getFuelProperties().getDisplayStringFlow(context, aircraft.getFuelProperties().volumeFlow2massFlow(0.025/3600,"m^3/s"), true)));
                else
                    oT.Views.setFieldText(context, R.id.aircraft_fuelConsumption_error, context.getString(R.string.acmodel_emptyInput_fuelConsumption).replace("{default}", oT.Conversion.format(context, 0.025/3600, "m^3/s", "l/h", 0)));
                findViewById(R.id.aircraft_fuelConsumption_error).setVisibility(View.VISIBLE);
            } else
                findViewById(R.id.aircraft_fuelConsumption_error).setVisibility(View.GONE);
        }

        if(aircraft.supportsClimbAndDescent()) {

            //clbAltInput
            bInputOk = ui.ctAltCalc.aircraftCruiseAltitude.validateMinimum(context, 152.4, false,"m", sUnitAltitude) && bInputOk;

            //Climb & Desc
            validateGeneralClimbInput();

            //Advanced Climb
            if(aircraft.getClimbCalcMode() == AircraftModel.eClimbCalcMode.Advanced) {
                // Redrawing resets and re-evaluates the error view, whose visibility then serves
                // as the result of the fulcrum mass-range check.
                updateAndValidateClimbrateFulcrumList();
                bInputOk = ui.ctAltCalc.aircraftClimbError.getVisibility() == View.GONE && bInputOk;

                // Each expected section must exist and hold at least the minimum count, e.g. a
                // Turbo model with section 1 missing sets bListError. These list messages are
                // appended after any mass error but do not change bInputOk.
                boolean bOverallListEmpty = true, bListError = false;
                for (int sectionItor = 0; sectionItor < aircraft.getClimbFulcrumSectionsCount(); sectionItor++) {
                    if(aircraft.getClimbrateFulcrums().size() > sectionItor) {
                        if(!aircraft.getClimbrateFulcrums().get(sectionItor).isEmpty()) bOverallListEmpty = false;
                        if(aircraft.getClimbrateFulcrums().get(sectionItor).size() < aircraft.getClimbMinFulcrumsPerSection()) bListError = true;
                    } else
                        bListError = true;
                }

                if(bOverallListEmpty || bListError) {
                    // An empty model uses the empty-input message and an incomplete one the
                    // incomplete-input message, both naming the fallback climb rate in the
                    // vertical-speed unit.
                    String sMsg = ui.ctAltCalc.aircraftClimbError.getVisibility()==View.VISIBLE ? ui.ctAltCalc.aircraftClimbError.getText()+"\n" : "";
                    sMsg+=getString(bOverallListEmpty ? R.string.acmodel_emptyInput_climbrate : R.string.acmodel_incompleteInput_climbrate).replace("{default}", oT.Conversion.format(context, aircraft.getFallbackClimbrate(), "m/s", sUnitVerticalSpeed, 0));
                    ui.ctAltCalc.aircraftClimbError.setText(sMsg);
                    ui.ctAltCalc.aircraftClimbError.setVisibility(View.VISIBLE);
                }
            }

            // Failed input replaces the calculated section with the invalid-input message and
            // hides the charts; aircraft without climb support skip this.
            if(!bInputOk) {
                updateCalculatedSection(getString(R.string.acmodel_invalidInput));
            }
        }

        return bInputOk;
    }

    /**
     * Sets helper hints for empty climb fields from the views' text rather than the model, and
     * returns nothing, so it never blocks saving. An empty ceiling names 10000 × 0.3048 = 3048 m
     * as default outside Advanced mode, and a different hint without default in Advanced mode.
     */
    private void validateGeneralClimbInput() {
        oT.Views.beginAnimation(ui.getRoot());

        //Ceiling
        if(oT.cDbl(ui.ctAltCalc.aircraftCeiling.getText(), -1.0) <= 0) {
            if(aircraft.getClimbCalcMode() == AircraftModel.eClimbCalcMode.Advanced)
                ui.ctAltCalc.aircraftCeiling.setHelperText(getString(R.string.acmodel_emptyInput_ceiling));
            else
                ui.ctAltCalc.aircraftCeiling.setHelperText(getString(R.string.acmodel_emptyInput_usingDefault).replace("{default}", oT.Conversion.format(context, 10000*0.3048, "m", sUnitAltitude, 0)));
        } else
            ui.ctAltCalc.aircraftCeiling.setHelperText(null);

        //Descent Rate
        if(oT.cDbl(ui.ctAltCalc.aircraftDescentRate.getText(), -1.0) <= 0)
            ui.ctAltCalc.aircraftDescentRate.setHelperText(getString(R.string.acmodel_emptyInput_usingDefault)
                    .replace("{default}", oT.Conversion.format(context, 2.54, "m/s", sUnitVerticalSpeed, 0)));
        else
            ui.ctAltCalc.aircraftDescentRate.setHelperText(null);

        //Simple Climb
        if(aircraft.getClimbCalcMode() == AircraftModel.eClimbCalcMode.Simple) {

            //Climb Rate
            if(oT.cDbl(ui.ctAltCalc.txtConstantClimbRate.getText(), -1.0) <= 0)
                ui.ctAltCalc.txtConstantClimbRate.setHelperText(getString(R.string.acmodel_emptyInput_usingDefault)
                        .replace("{default}", oT.Conversion.format(context, 2.54, "m/s", sUnitVerticalSpeed, 0)));
            else
                ui.ctAltCalc.txtConstantClimbRate.setHelperText(null);

            //Climb Speed
            if(oT.cDbl(ui.ctAltCalc.txtConstantClimbSpeed.getText(), -1.0) <= 0) {
                ui.ctAltCalc.txtConstantClimbSpeed.setHelperText(getString(R.string.acmodel_emptyInput_constantClimbSpeed));
            }
            else
                ui.ctAltCalc.txtConstantClimbSpeed.setHelperText(null);
        }
    }

    /**
     * Picks one state in order: an explicit error shows in red and hides the charts; up-to-date
     * coefficients show "calculating" in green, fill the ceilings and start both chart tasks; a
     * running estimation only shows "calculating"; otherwise "pending" shows in red with the
     * charts hidden.
     */
    private void updateCalculatedSection(String sError) {

        //Do nothing here for aircraft without climb & descent support
        if(!aircraft.supportsClimbAndDescent()) return;

        if(sError != null) {
            setCalculatedStatus(true, sError);

            oT.Views.beginAnimation(ui.getRoot());
            ui.ctAltCalc.ctCalculated.getRoot().setVisibility(View.GONE);

        } else if(aircraft.areCoeffsUpToDate()) {

            //Set status
            setCalculatedStatus(false, getString(R.string.acmodel_calculated_calculating));
            oT.Views.beginAnimation(ui.getRoot());
            ui.ctAltCalc.ctCalculated.getRoot().setVisibility(View.VISIBLE);

            //Update ceiling data
            double ceiling = aircraft.getCeiling(AircraftModel.eCeilingType.service);
            // A NaN service ceiling shows the unknown text; otherwise the text reads "service /
            // absolute" in the altitude unit.
            ui.ctAltCalc.ctCalculated.aircraftCalculatedCeiling.setText(
                    !Double.isNaN(ceiling) ?
                            oT.Conversion.format(context, ceiling, "m", sUnitAltitude, 0) + " / " + oT.Conversion.format(context, aircraft.getCeiling(AircraftModel.eCeilingType.absolute), "m", sUnitAltitude, 0)
                            :
                            getString(R.string.acmodel_calculated_ceiling_unknown));

            //Update diagrams
            ui.ctAltCalc.ctCalculated.chartClimbProfile.setTag("updating");
            ui.ctAltCalc.ctCalculated.chartClimbrate.setTag("updating");
            updateClimbProfileDiagram();
            updateClimbRateDiagram();

        } else if(bCoefficientCalcUnderway) {
            setCalculatedStatus(false, getString(R.string.acmodel_calculated_calculating));
        } else {
            setCalculatedStatus(true, getString(R.string.acmodel_calculated_pending));
            oT.Views.beginAnimation(ui.getRoot());
            ui.ctAltCalc.ctCalculated.getRoot().setVisibility(View.GONE);
        }

    }

    /**
     * Simulates a climb from altitude 0 to the best ceiling on a worker thread and plots altitude
     * over distance in the user's units; the chart is updated in onTaskFinished.
     */
    private void updateClimbProfileDiagram() {
        oT.Threading.executeInThread(0, new BackgroundTask.For<LineData>() {

            @Override
            public LineData doInBackground() {
                try {
                    if(!aircraft.supportsClimbAndDescent()) return null;

                    //Prepare data series
                    List<Entry> points = new ArrayList<>();

                    //Run the calculation
                    SimulationEngine.SimState lastStep = aircraft.getSimulationEngine().deltaClimb(new AircraftState(aircraft, 0.0), aircraft.getBestCeiling(), null, null, newState -> {
                        // Keeps the first step and then only steps at least 1000 m beyond the last
                        // kept one; e.g. steps at 0, 400, 1100, 1900 and 2200 m keep 0, 1100 and
                        // 2200.
                        if(!points.isEmpty() && !(newState.distance >= lastDistance + 1000)) return;
                        lastDistance = newState.distance;
                        points.add(new Entry((float)oT.Conversion.convert(newState.distance, "m", sUnitDistance),  (float)oT.Conversion.convert(newState.altitude, "m", sUnitAltitude)));
                    });
                    // The final state is appended so the curve ends where the simulation stopped,
                    // even when the thinning skipped it; if it was already kept, the point appears
                    // twice.
                    if (lastStep != null)
                        points.add(new Entry((float)oT.Conversion.convert(lastStep.distance, "m", sUnitDistance),  (float)oT.Conversion.convert(lastStep.altitude, "m", sUnitAltitude)));

                    //Create plot
                    if(!points.isEmpty()) {
                        LineDataSet rawdata = new LineDataSet(points, getString(R.string.acmodel_calculated_climbprofile_chart_legend).replace("{alt_unit}", oT.Conversion.getUnit2Display(context, 2.0, sUnitAltitude)).replace("{dist_unit}", oT.Conversion.getUnit2Display(context, 2.0, sUnitDistance)));
                        rawdata.setDrawCircles(false);
                        rawdata.setDrawValues(false);
                        rawdata.setMode(LineDataSet.Mode.LINEAR);
                        rawdata.setColor(oT.getColor(context, co.melvetro.ot.R.color.accent));
                        rawdata.setLineWidth(2);

                        return new LineData(rawdata);
                    }

                } catch (Exception ex) {
                    // Any failure is logged and recorded and the method returns null, which makes
                    // onTaskFinished clear the chart.
                    oT.Logging.log(Log.WARN, "Climb profile diagram failed: " + ex.getMessage());
                    oT.Logging.recordException(ex);
                }
                return null;
            }

            @Override
            public void onTaskFinished(LineData lineData) {
                oT.Views.beginAnimation(ui.getRoot());
                if(lineData == null)
                    ui.ctAltCalc.ctCalculated.chartClimbProfile.clear();
                else {
                    ui.ctAltCalc.ctCalculated.chartClimbProfile.setData(lineData);
                    ui.ctAltCalc.ctCalculated.chartClimbProfile.getAxisRight().setEnabled(false);
                    // The y axis runs from 0 to the best ceiling plus 305 m, converted to the
                    // altitude unit.
                    ui.ctAltCalc.ctCalculated.chartClimbProfile.getAxisLeft().setAxisMaximum((float) oT.Conversion.convert(aircraft.getBestCeiling() + 305.0, "m", sUnitAltitude));
                    ui.ctAltCalc.ctCalculated.chartClimbProfile.getAxisLeft().setAxisMinimum(0);
                    ui.ctAltCalc.ctCalculated.chartClimbProfile.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                    ui.ctAltCalc.ctCalculated.chartClimbProfile.getLegend().setTextSize(13);
                }
                ui.ctAltCalc.ctCalculated.chartClimbProfile.invalidate();
                // Clearing the tag marks this chart done for onChartUpdated, whether it received
                // data or was cleared.
                ui.ctAltCalc.ctCalculated.chartClimbProfile.setTag(null);
                onChartUpdated();
            }
        });
    }


    /**
     * Builds climb rate over mass as combined data: one line per altitude step from the densest
     * fulcrum conditions up to the ceiling, plus scatter points for entered fulcrums and for the
     * model's climb rate at the same conditions.
     */
    private void updateClimbRateDiagram() {
        oT.Threading.executeInThread(0, new BackgroundTask.For<CombinedData>() {

            @Override
            public CombinedData doInBackground() {
                try {
                    if(!aircraft.supportsClimbAndDescent()) return null;

                    //Prepare fulcrum series
                    List<Entry> fulcrumPoints = new ArrayList<>();
                    List<Entry> calculatedFulcrumPoints = new ArrayList<>();

                    // The seed density comes from getAtmCelsius(0, -30); a fulcrum whose
                    // atmosphere is denser raises it.
                    double maxDensity = oT.Aviation.ISA.getAtmCelsius(0, -30).rho;

                    //Add the fulcrum points & calculate maxDensity
                    for (List<AircraftModel.ClimbrateFulcrum> fulcrums : aircraft.getClimbrateFulcrums())
                        for (AircraftModel.ClimbrateFulcrum fulcrum : fulcrums) {
                            maxDensity = Math.max(maxDensity, oT.Aviation.ISA.getAtm(fulcrum.altitude, fulcrum.temperature).rho);
                            fulcrumPoints.add(new Entry((float) oT.Conversion.convert(fulcrum.mass, "kg", sUnitMass), (float) oT.Conversion.convert(fulcrum.climbrate, "m/s", sUnitVerticalSpeed)));

                            //Also add the calculated curve for the fulcrum positions
                            oTD.clsAtmosphere atm = oT.Aviation.ISA.getAtm(fulcrum.altitude, fulcrum.temperature);
                            AircraftState flightState = new AircraftState(aircraft, fulcrum.altitude, fulcrum.mass);
                            // Each entered fulcrum gets a matching computed point at the same
                            // altitude, mass and atmosphere, so the two scatter sets can be
                            // compared point by point.
                            calculatedFulcrumPoints.add(new Entry((float) oT.Conversion.convert(fulcrum.mass, "kg", sUnitMass), (float) oT.Conversion.convert(aircraft.getClimbrate(flightState, atm), "m/s", sUnitVerticalSpeed)));
                        }

                    //Start at the ISA altitude of the highest density
                    double currentAltitude = oT.Aviation.ISA.getISAAltitudeByDensity(maxDensity);
                    // Estimated as the absolute ceiling at empty mass; a negative result falls
                    // back to the best ceiling.
                    double serviceCeiling = aircraft.getSimulationEngine().estimateCeiling(AircraftModel.eCeilingType.absolute, aircraft.getEmptyMass(), false);
                    if (serviceCeiling < 0) serviceCeiling = aircraft.getBestCeiling();

                    //Prepare calculated curves
                    boolean hasAddedZeroBaseline = false;
                    LineData lineData = new LineData();
                    while (currentAltitude < serviceCeiling) {

                        //Add a baseline
                        if(!hasAddedZeroBaseline && Math.abs(currentAltitude) < Math.abs(currentAltitude+ CLIMBRATE_CHART_HSTEP)) {
                            hasAddedZeroBaseline = true;
                            currentAltitude=0;
                        }

                        //Calculate
                        List<Entry> points = new ArrayList<>();
                        oTD.clsAtmosphere atmosphere = oT.Aviation.ISA.getISA(currentAltitude);
                        // Masses run from empty mass in 25 kg steps with the last one clamped to
                        // MTOM; e.g. empty 600 kg and MTOM 660 kg give 600, 625, 650 and 660 kg.
                        for(double currentClimbOffset = aircraft.getEmptyMass(); currentClimbOffset < aircraft.getMTOM()+25; currentClimbOffset+=25) {
                            double climbWeight = Math.min(currentClimbOffset, aircraft.getMTOM());
                            AircraftState flightState = new AircraftState(aircraft, currentAltitude, climbWeight);
                            points.add(new Entry((float)oT.Conversion.convert(climbWeight, "kg", sUnitMass), (float)oT.Conversion.convert(aircraft.getClimbrate(flightState, atmosphere), "m/s", sUnitVerticalSpeed)));
                        }

                        // Only the first data set carries a label; onTaskFinished replaces the
                        // legend with custom entries.
                        LineDataSet dataSet = new LineDataSet(points, lineData.getDataSetCount()>0 ? null : getString(R.string.acmodel_calculated_climbrate_chart_legend));
                        dataSet.setDrawCircles(false);
                        dataSet.setDrawValues(false);
                        dataSet.setMode(LineDataSet.Mode.LINEAR);

                        // The exact comparison works because the snap step sets the altitude to
                        // exactly 0; that sea-level curve gets old_accent at width 2, all others
                        // accent.
                        if(currentAltitude == 0) {
                            dataSet.setColor(oT.getColor(context, co.melvetro.ot.R.color.old_accent));
                            dataSet.setLineWidth(2);
                        } else
                            dataSet.setColor(oT.getColor(context, co.melvetro.ot.R.color.accent));
                        lineData.addDataSet(dataSet);
                        currentAltitude += CLIMBRATE_CHART_HSTEP;
                    }

                    ScatterData scatterData = null;
                    // Scatter data is added only when both fulcrum lists have the same non-zero
                    // size; circles mark entered fulcrums and crosses the computed ones.
                    if(fulcrumPoints.size() == calculatedFulcrumPoints.size() && !fulcrumPoints.isEmpty()) {
                        ScatterDataSet fupulcrumSet = new ScatterDataSet(fulcrumPoints, null);
                        fupulcrumSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
                        fupulcrumSet.setColor(oT.getColor(context, R.color.acmodel_chart_green));

                        ScatterDataSet calculatedFupulcrumSet = new ScatterDataSet(calculatedFulcrumPoints, null);
                        calculatedFupulcrumSet.setScatterShape(ScatterChart.ScatterShape.X);
                        calculatedFupulcrumSet.setColor(oT.getColor(context, R.color.acmodel_chart_red));

                        scatterData = new ScatterData(fupulcrumSet, calculatedFupulcrumSet);
                    }

                    //Combine the line and scatter data
                    CombinedData output = new CombinedData();
                    if(lineData.getDataSetCount() > 0) output.setData(lineData);
                    if(scatterData != null) output.setData(scatterData);
                    // Returns null when neither lines nor scatter points were produced, so
                    // onTaskFinished clears the chart.
                    return output.getDataSetCount() > 0 ? output : null;

                } catch (Exception ex) {
                    oT.Logging.log(Log.WARN, "Climb rate diagram failed: " + ex.getMessage());
                    oT.Logging.recordException(ex);
                }
                return null;
            }

            @Override
            public void onTaskFinished(CombinedData combinedData) {
                oT.Views.beginAnimation(ui.getRoot());
                if(combinedData == null)
                    ui.ctAltCalc.ctCalculated.chartClimbrate.clear();
                else {
                    Legend legend = ui.ctAltCalc.ctCalculated.chartClimbrate.getLegend();
                    legend.setTextSize(13);
                    legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
                    legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
                    legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
                    legend.setDrawInside(false);
                    legend.setWordWrapEnabled(true);
                    // The legend uses four fixed entries whose colours match the curves and
                    // scatter sets built in doInBackground.
                    legend.setCustom(Arrays.asList(
                            new LegendEntry(getString(R.string.acmodel_calculated_climbrate_chart_legend).replace("{vs_unit}", oT.Conversion.getUnit2Display(context, 2.0, sUnitVerticalSpeed)).replace("{mass_unit}", oT.Conversion.getUnit2Display(context, 2.0, sUnitMass)), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, oT.getColor(context, co.melvetro.ot.R.color.accent)),
                            new LegendEntry(getString(R.string.acmodel_calculated_climbrate_chart_sealevel), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, oT.getColor(context, co.melvetro.ot.R.color.old_accent)),
                            new LegendEntry(getString(R.string.acmodel_calculated_climbrate_chart_fulcrums), Legend.LegendForm.CIRCLE, Float.NaN, Float.NaN, null, oT.getColor(context, R.color.acmodel_chart_green)),
                            new LegendEntry(getString(R.string.acmodel_calculated_climbrate_chart_calculatedFulcrums), Legend.LegendForm.CIRCLE, Float.NaN, Float.NaN, null, oT.getColor(context, R.color.acmodel_chart_red))
                    ));

                    ui.ctAltCalc.ctCalculated.chartClimbrate.setData(combinedData);
                    ui.ctAltCalc.ctCalculated.chartClimbrate.getAxisRight().setEnabled(false);
                    ui.ctAltCalc.ctCalculated.chartClimbrate.getAxisLeft().setAxisMinimum(0);
                    // The y axis runs from 0 to the data maximum plus 50 ft/min in the
                    // vertical-speed unit.
                    ui.ctAltCalc.ctCalculated.chartClimbrate.getAxisLeft().setAxisMaximum(combinedData.getYMax() + (float) oT.Conversion.convert(50, "ft/min", sUnitVerticalSpeed) );
                    ui.ctAltCalc.ctCalculated.chartClimbrate.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                }
                ui.ctAltCalc.ctCalculated.chartClimbrate.invalidate();
                // Clearing the tag marks this chart done for onChartUpdated.
                ui.ctAltCalc.ctCalculated.chartClimbrate.setTag(null);
                onChartUpdated();
            }
        });
    }

    /**
     * Called after each chart task; only when both tags are null does it pass a null message,
     * which hides the status.
     */
    private void onChartUpdated() {
        if(ui.ctAltCalc.ctCalculated.chartClimbrate.getTag()==null
                && ui.ctAltCalc.ctCalculated.chartClimbProfile.getTag() == null) {
            setCalculatedStatus(false, null);
        }
    }

    /**
     * A null or empty message hides the status line; otherwise the message shows in red when error
     * is true and green when it is false.
     */
    private void setCalculatedStatus(boolean error, String sMessage) {
        if (sMessage != null && !sMessage.isEmpty()) {
            ui.ctAltCalc.aircraftCalculatedStatus.setVisibility(View.VISIBLE);
            ui.ctAltCalc.aircraftCalculatedStatus.setTextColor(oT.getColor(context, error ? co.melvetro.ot.R.color.TextColorRed : co.melvetro.ot.R.color.TextColorGreen));
            ui.ctAltCalc.aircraftCalculatedStatus.setText(sMessage);
        } else {
            ui.ctAltCalc.aircraftCalculatedStatus.setVisibility(View.GONE);
        }
    }


}

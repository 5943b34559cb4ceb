/*
 * Keeps the default aircraft model id in the default shared preferences and builds the models the
 * app creates itself. getDefaultAircraftId checks the stored id against the database and falls
 * back to the smallest id. addMissingAircraftModel inserts the example model through Data.Sync and
 * makes its new uid the default. removeAircraftModelFromRoutes uses that default to pick the model
 * that replaces a removed one in stored routes and the active route. Quantities reach
 * AircraftModel in SI units, converted from knots, litres per hour, feet per minute and feet.
 */
package com.caldevan.aviamap.acmodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.db.AircraftModelDao;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.route.RouteTools;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.UnitPrefs;

/**
 * The default aircraft model and the aircraft models the app creates itself.
 */
public class AircraftTools {

    private static final String PREF_DEFAULT_AIRCRAFT_ID = "pref_DefaultAircraftId";

    /**
     * The model chosen as default, or the oldest stored model if that one no longer exists.
     */
    public static long getDefaultAircraftId(Context context) {
        // -1 means no default was ever saved. It fails the id >= 0 check, and so does a stored id
        // whose model was deleted, so both fall through to getMinId.
        long id = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_DEFAULT_AIRCRAFT_ID, -1);
        AircraftModelDao dao = DataTools.getDB(context).aircraftModelDao();
        if (id >= 0 && dao.getCountById(id) > 0)
            return id;
        return dao.getMinId();
    }

    public static void setDefaultAircraftId(Context context, long aircraftModelId) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a following getDefaultAircraftId already sees the new id.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREF_DEFAULT_AIRCRAFT_ID, aircraftModelId).apply();
    }

    /**
     * With no aircraft model stored, the example aircraft is added and becomes the default; then
     * (or at once, if models exist) onDone runs.
     */
    public static void addMissingAircraftModel(Context context, Runnable onDone) {
        // Models exist, so nothing is inserted and onDone runs synchronously on the calling
        // thread.
        if (!DataTools.getDB(context).aircraftModelDao().getAllIds().isEmpty()) {
            if (onDone != null) onDone.run();
            return;
        }
        // The default is set only inside the insert callback, once the new uid is known. onDone
        // runs after that, so its code already sees the example model as default.
        Data.Sync.insert(context, "ac_model", getExampleAircraft(context), (insertContext, uid) -> {
            setDefaultAircraftId(insertContext, uid);
            if (onDone != null) onDone.run();
        });
    }

    /**
     * A four-seat single-engine piston aircraft with Avgas (200 l, 35 l/h, 110 kt, 700 ft/min).
     */
    public static AircraftModel getExampleAircraft(Context context) {
        AircraftModel aircraft = new AircraftModel(context.getString(R.string.aircrafts_example),
                AircraftModel.eEngineType.Piston, 750, 1111, 0.2, Fuel.eFuelType.Avgas);
        // 110 kt becomes about 56.6 m/s, since the model keeps speeds in m/s.
        aircraft.setCruiseSpeed(oT.Conversion.convert(110, "kt", "m/s"));
        aircraft.setFuelConsumption(new AircraftModel.FuelConsumption(AircraftModel.eFlightSegment.cruise,
                aircraft.getFuelProperties().volumeFlow2massFlow(35, "l/h")));
        aircraft.setConstantClimbRate(oT.Conversion.convert(700, "ft/min", "m/s"));
        aircraft.setCeiling(new AircraftModel.Ceiling(AircraftModel.eCeilingType.POH, oT.Conversion.convert(14000, "ft", "m")));
        return aircraft;
    }

    /**
     * The example aircraft with speed, fuel and fuel density of the settings older versions had
     * (stored in the user's units, density in kg/l).
     */
    public static AircraftModel getLegacySettingsAircraft(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        AircraftModel aircraft = getExampleAircraft(context).setName(context.getString(R.string.aircrafts_legacy_settings));
        // The old density setting is a string in kg/l, and times 1000 it gives the kg/m³ that Fuel
        // takes, so the default "0.721" becomes 721. An unparsable string gets the same 0.721
        // fallback.
        Fuel fuel = new Fuel(Fuel.eFuelType.Avgas, oT.cDbl(sp.getString("pref_DefaultFuelDensity", "0.721"), 0.721) * 1000);
        aircraft.setFuelProperties(fuel);
        aircraft.setCruiseSpeed(oT.Conversion.convert(oT.cDbl(sp.getString("pref_DefaultVelocity", "70"), 70.0),
                UnitPrefs.getInstance(context).getUnitSpeedAircraft(), "m/s"));
        // Maximum fuel and consumption are parsed with this fuel object. Volumes in the user's
        // units therefore become masses with the legacy density, not with the example model's
        // density.
        aircraft.setMaxFuelMass(fuel.fromDisplayStringQuantity(context, sp.getString("pref_DefaultFuelMax", "200")));
        aircraft.setFuelConsumption(new AircraftModel.FuelConsumption(AircraftModel.eFlightSegment.cruise,
                fuel.fromDisplayStringFlow(context, sp.getString("pref_DefaultFuelCosumption", "35"))));
        return aircraft;
    }

    /**
     * Routes (stored ones and the active one) flying the given model get another one, the default
     * if that is a different model.
     */
    public static void removeAircraftModelFromRoutes(Context context, long aircraftModelId) {
        // Example: the default is 3, the removed model is 3 and the stored ids are 3, 5 and 7, so
        // the loop picks 5. If 3 is the only stored id, replacementId stays 3.
        long replacementId = getDefaultAircraftId(context);
        if (replacementId == aircraftModelId)
            for (long id : DataTools.getDB(context).aircraftModelDao().getAllIds())
                if (id != aircraftModelId) { replacementId = id; break; }

        for (Route route : RouteTools.getListOfRoutes(context))
            if (route.getAircraftModelId(context) == aircraftModelId) {
                route.setAircraftModelId(context, replacementId);
                // Each changed route is written back at once; routes flying another model are not
                // saved.
                route.save(context, null);
            }

        Route activeRoute = ActiveRoute.get(context);
        // The active route is checked apart from the stored list and is saved through its
        // ActiveRoute instance.
        if (activeRoute.getAircraftModelId(context) == aircraftModelId) {
            activeRoute.setAircraftModelId(context, replacementId);
            ActiveRoute.getInstance(context).save(context);
        }
    }
}

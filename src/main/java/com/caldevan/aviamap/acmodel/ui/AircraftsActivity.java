/*
 * Lists the stored aircraft models as rows sorted case-insensitively by name, marks the default
 * one and rebuilds the list on every resume, so edits made in AircraftActivity show on return. A
 * row opens the editor with the model's uid. Inserts choose a name not yet stored, go through
 * Data.Sync and rebuild the list in their callback. A delete first moves routes off the model,
 * then deletes it, then adds the example aircraft if no model is left.
 */
package com.caldevan.aviamap.acmodel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import co.melvetro.ot.oT;
import co.melvetro.ot.views.WidthLimitedActivity;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.acmodel.AircraftTools;
import com.caldevan.aviamap.databinding.ActivityAircraftsBinding;
import com.caldevan.aviamap.db.DbConverters;
import com.caldevan.aviamap.db.dbAircraftModel;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import com.caldevan.aviamap.util.Sync;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.views.ListItemView;

import java.util.Comparator;
import java.util.List;

/**
 * The stored aircraft models, the default one marked. A click opens the model in the editor, a
 * long press offers set as default, copy and delete; the menu adds a new or the example aircraft.
 */
public class AircraftsActivity extends WidthLimitedActivity {

    private ActivityAircraftsBinding ui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = ActivityAircraftsBinding.inflate(getLayoutInflater());
        setContentView(ui.getRoot());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is filled in onResume rather than onCreate, so returning from the editor always
        // shows current data.
        fillList();
    }

    private void fillList() {
        // All rows are dropped and rebuilt; nothing is updated in place.
        ui.aircraftsList.removeAllViews();
        long defaultId = AircraftTools.getDefaultAircraftId(context);
        List<dbAircraftModel> models = DataTools.getDB(context).aircraftModelDao().getAll();
        models.sort(Comparator.comparing((dbAircraftModel m) -> m.data.getName(), String.CASE_INSENSITIVE_ORDER));
        for (dbAircraftModel model : models) {
            AircraftItemView row = new AircraftItemView(this, model);
            // Only the row whose uid equals the default id is marked; getDefaultAircraftId has
            // already replaced a stored id whose model is gone.
            row.setSelected(model.uid == defaultId);
            row.setOnEventListener(v -> startActivity(new Intent(context, AircraftActivity.class)
                    .putExtra(AircraftActivity.EXTRA_AIRCRAFT_ID, v.getItem().uid)));
            ui.aircraftsList.addView(row);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aircraft_management, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_aircraft) {
            // Started without EXTRA_AIRCRAFT_ID, unlike the row click.
            startActivity(new Intent(context, AircraftActivity.class));
        } else if (id == R.id.action_add_template_aircraft) {
            insert(AircraftTools.getExampleAircraft(context));
        } else if (id == android.R.id.home) {
            finish();
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    /** Stores the model under a name no other model has: "Name", else "Name (2)", "Name (3)", ... */
    private void insert(AircraftModel aircraft) {
        // Example: "Trainer" and "Trainer (2)" are stored. The check finds "Trainer" and sets
        // "Trainer (2)", finds that too and sets "Trainer (3)", which is free. Each suffix goes on
        // the saved base name, so suffixes never pile up as "Trainer (2) (3)".
        String name = aircraft.getName();
        for (int i = 2; DataTools.getDB(context).aircraftModelDao().getCountByName(aircraft.getName()) > 0; i++)
            aircraft.setName(name + " (" + i + ")");
        // The list is rebuilt only in the insert callback, once the new row exists.
        Data.Sync.insert(context, Sync.SYNCABLE_AC_MODEL, aircraft, (c, uid) -> fillList());
    }

    private void onItemMenu(dbAircraftModel model, int menuID) {
        if (menuID == R.id.action_aircraft_set_default) {
            AircraftTools.setDefaultAircraftId(context, model.uid);
            // Refilling moves the mark to the row of the new default.
            fillList();
        } else if (menuID == R.id.action_aircraft_copy) {
            // The model goes through DbConverters to its stored form and back, and insert then
            // gives the result a free name such as "Name (2)".
            insert(DbConverters.toAircraftModel(DbConverters.fromAircraftModel(model.data)));
        } else if (menuID == R.id.action_aircraft_delete) {
            oT.Alert.TwoButtons(context, R.string.alert_delete_aircraft_title, R.string.alert_delete_aircraft_msg,
                    co.melvetro.ot.R.string.yes, co.melvetro.ot.R.string.no, (dialog, which) -> {
                        // Routes flying it get another model; with none left the example aircraft is added.
                        AircraftTools.removeAircraftModelFromRoutes(context, model.uid);
                        // Runs after removeAircraftModelFromRoutes, which picks a replacement
                        // while this model is still stored. It runs before
                        // addMissingAircraftModel, which inserts only when no id is left and
                        // refills the list through onDone either way.
                        Data.Sync.delete(context, Sync.SYNCABLE_AC_MODEL, model.uid);
                        AircraftTools.addMissingAircraftModel(context, this::fillList);
                    }, null);
        }
    }

    /** A row of the list: the model's name and cruise speed. */
    private static class AircraftItemView extends ListItemView<dbAircraftModel> {
        private final AircraftsActivity activity;

        AircraftItemView(AircraftsActivity activity, dbAircraftModel model) {
            super(activity, model, R.menu.aircraft_item);
            this.activity = activity;
        }

        @Override
        protected String getName() {
            return item.data.getName();
        }

        @Override
        protected String getInfoText() {
            // Cruise speed is stored in m/s and shown in the user's aircraft speed unit with no
            // decimals.
            return oT.Conversion.format(context, item.data.getCruiseSpeed(), "m/s", UnitPrefs.getInstance(context).getUnitSpeedAircraft(), 0);
        }

        @Override
        protected int getIconId() {
            return R.drawable.ac_aircraft_item;
        }

        @Override
        protected void handleContextMenu(int menuID) {
            // A row's context menu choice goes to the activity, which owns the list and refills
            // it.
            activity.onItemMenu(item, menuID);
        }
    }
}

/*
 * Shows the stored aircraft models, sorted by name, in a spinner whose selection is the aircraft
 * of the active route. Picking another entry writes its uid into the active route, saves it and
 * notifies the listener. notifyDataSetChanged reloads the list and reselects the route's model.
 * The edit button remembers the selected model before opening AircraftActivity, and when the
 * window becomes visible again the stored model is compared with it to report an edit.
 */
package com.caldevan.aviamap.acmodel.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.databinding.ViewAircraftSelectorBinding;
import com.caldevan.aviamap.db.dbAircraftModel;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.util.DataTools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Spinner of the stored aircraft models that sets the aircraft of the active route, with a button
 * to edit the selected model.
 */
public class AircraftSelectorView extends FrameLayout {

    public interface AircraftSelectorListener {
        /** Another aircraft model was chosen for the active route. */
        void onAircraftSelected();

        /** The selected aircraft model was edited. */
        void onAircraftModified();
    }

    private final Context context;
    private final ViewAircraftSelectorBinding ui;
    private final ArrayAdapter<String> adapter;
    /**
     * Kept in the same order as the adapter's names and rebuilt with them in notifyDataSetChanged,
     * so a spinner position indexes both.
     */
    private final List<dbAircraftModel> aircraftModels = new ArrayList<>();
    private AircraftSelectorListener listener = null;
    /** Copy of the model opened for editing, compared with the stored one once the view shows again. */
    private AircraftModel editedAircraft = null;
    /**
     * -1 while nothing is being edited; it is reset together with editedAircraft.
     */
    private long editedAircraftId = -1;

    public AircraftSelectorView(Context context) {
        this(context, null);
    }

    public AircraftSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AircraftSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        ui = ViewAircraftSelectorBinding.inflate(LayoutInflater.from(context), this, true);

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, new ArrayList<>());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ui.spnAircraft.setAdapter(adapter);

        // In the layout editor the view stops here, before any database access or listener setup.
        if (isInEditMode())
            return;

        notifyDataSetChanged();

        ui.spnAircraft.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A position outside the current list is ignored instead of being used as an
                // index.
                if (position < 0 || position >= aircraftModels.size())
                    return;
                long uid = aircraftModels.get(position).uid;
                Route route = ActiveRoute.get(context);
                // The spinner also reports the selection made in code; only a change is applied.
                if (route.getAircraftModelId(context) == uid)
                    return;
                route.setAircraftModelId(context, uid);
                ActiveRoute.getInstance(context).save(context);
                // The climb and descent note follows the new model at once, without waiting for a
                // reload.
                updateClimbDescentInfo(aircraftModels.get(position));
                if (listener != null)
                    listener.onAircraftSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ui.btnEditAircraft.setOnClickListener(v -> {
            int position = ui.spnAircraft.getSelectedItemPosition();
            if (position < 0 || position >= aircraftModels.size())
                return;
            dbAircraftModel selected = aircraftModels.get(position);
            // Id and data are taken before the editor starts, so the later comparison uses the
            // model as it was when the button was pressed.
            editedAircraftId = selected.uid;
            editedAircraft = selected.data;
            Intent intent = new Intent(context, AircraftActivity.class);
            intent.putExtra(AircraftActivity.EXTRA_AIRCRAFT_ID, selected.uid);
            context.startActivity(intent);
        });
    }

    public void setListener(AircraftSelectorListener listener) {
        this.listener = listener;
    }

    /**
     * Reloads the aircraft models from the database and selects the one of the active route.
     */
    public void notifyDataSetChanged() {
        aircraftModels.clear();
        aircraftModels.addAll(DataTools.getDB(context).aircraftModelDao().getAll());
        // Case-insensitive, so "alpha", "Bravo" and "charlie" keep this order instead of "Bravo"
        // coming first.
        aircraftModels.sort(Comparator.comparing((dbAircraftModel m) -> m.data.getName(), String.CASE_INSENSITIVE_ORDER));
        adapter.clear();
        for (dbAircraftModel model : aircraftModels)
            adapter.add(model.data.getName());
        adapter.notifyDataSetChanged();
        // If the route's model is not in the list, setSelectedAircraftId finds no match and leaves
        // the spinner and the note as they were.
        setSelectedAircraftId(ActiveRoute.get(context).getAircraftModelId(context));
    }

    public void setSelectedAircraftId(long aircraftModelId) {
        for (int i = 0; i < aircraftModels.size(); i++) {
            if (aircraftModels.get(i).uid == aircraftModelId) {
                // Called from notifyDataSetChanged, the id is the route's own, so an
                // onItemSelected that follows saves and reports nothing.
                ui.spnAircraft.setSelection(i);
                updateClimbDescentInfo(aircraftModels.get(i));
                return;
            }
        }
    }

    private void updateClimbDescentInfo(dbAircraftModel model) {
        // The note is visible only for models that do not support climb and descent.
        ui.txtAircraftNoClimbdescent.setVisibility(model.data.supportsClimbAndDescent() ? GONE : VISIBLE);
    }

    /**
     * Back from editing: the list is reloaded, and a changed model is reported.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Acts only on becoming visible after the edit button was used; other visibility changes
        // and the layout editor return here.
        if (visibility != VISIBLE || editedAircraft == null || isInEditMode())
            return;
        dbAircraftModel stored = DataTools.getDB(context).aircraftModelDao().getById(editedAircraftId);
        // A model with no stored row any more counts as modified; otherwise AircraftModel equality
        // decides.
        boolean bModified = stored == null || !Objects.equals(stored.data, editedAircraft);
        // Cleared before the reload, so a later visibility change does not report the same edit
        // again.
        editedAircraft = null;
        editedAircraftId = -1;
        notifyDataSetChanged();
        if (bModified && listener != null)
            listener.onAircraftModified();
    }
}

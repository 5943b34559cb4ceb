/*
 * Room entity that stores aircraft models in the aircraft_models table through SyncableEntity and
 * takes its entity name from the model's getName.
 */
package com.caldevan.aviamap.db;

import android.content.Context;

import androidx.room.Entity;

import co.melvetro.api.sync.SyncableEntity;

import com.caldevan.aviamap.acmodel.AircraftModel;

@Entity(tableName = "aircraft_models")
public class dbAircraftModel extends SyncableEntity<AircraftModel> {
    public dbAircraftModel() {}
    public dbAircraftModel(Context context, AircraftModel source){ super(context, source);}

    @Override
    protected String getName(Context c, AircraftModel data) {
        return data.getName();
    }
}

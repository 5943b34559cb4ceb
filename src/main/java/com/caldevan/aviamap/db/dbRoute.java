/*
 * Room entity for the routes table that wraps a Route for sync storage; its name comes from the
 * route's getName called with a null argument.
 */
package com.caldevan.aviamap.db;

import android.content.Context;

import androidx.room.Entity;

import co.melvetro.api.sync.SyncableEntity;

import com.caldevan.aviamap.route.Route;

@Entity(tableName = "routes")
public class dbRoute extends SyncableEntity<Route> {
    public dbRoute() {}
    public dbRoute(Context context, Route source) {
        super(context, source);
    }

    @Override
    protected String getName(Context context, Route data) {
        return data.getName(null);
    }
}

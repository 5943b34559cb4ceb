/*
 * Room entity for the route_folders table that wraps a RouteFolder as sync data, taking its name
 * from the folder's name field; RouteFolderDao_Impl reads and writes these rows.
 */
package com.caldevan.aviamap.db;

import android.content.Context;

import androidx.room.Entity;

import co.melvetro.api.sync.SyncableEntity;

import com.caldevan.aviamap.route.manager.RouteFolder;

@Entity(tableName = "route_folders")
public class dbRouteFolder extends SyncableEntity<RouteFolder> {
    public dbRouteFolder() {
    }
    public dbRouteFolder(Context context, RouteFolder source) {
        super(context, source);
    }

    @Override
    protected String getName(Context context, RouteFolder data) {
        return data.name;
    }
}

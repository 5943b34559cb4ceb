/*
 * Room entity for user_waypoints that adds lat, lng, remarks and bShowPopup columns beside the
 * sync fields, so UserWaypointDao's box and popup queries can filter in SQL.
 */
package com.caldevan.aviamap.db;

import android.content.Context;

import androidx.room.ColumnInfo;
import androidx.room.Entity;

import co.melvetro.api.sync.SyncableEntity;

import com.caldevan.aviamap.waypoints.user.UserWaypoint;

@Entity(tableName = "user_waypoints")
public class dbUserWaypoint extends SyncableEntity<UserWaypoint> {

    @ColumnInfo(name = "lat") protected double lat;
    @ColumnInfo(name = "lng") protected double lng;
    @ColumnInfo(name = "remarks") protected String remarks;
    @ColumnInfo(name = "bShowPopup") protected boolean bShowPopup;

    public dbUserWaypoint() {
    }
    public dbUserWaypoint(Context context, UserWaypoint source) {
        super(context, source);
    }

    @Override
    protected String getName(Context context, UserWaypoint data) {
        return data.getName();
    }

    /**
     * The four query columns are copied from updatedData after the base update, so the filterable
     * columns match the waypoint that was just stored.
     */
    @Override
    public void update(Context context, UserWaypoint updatedData) {
        super.update(context, updatedData);
        this.lat = updatedData.lat();
        this.lng = updatedData.lng();
        this.remarks = updatedData.getRemarks();
        this.bShowPopup = updatedData.bShowPopup;
    }
}

/*
 * Base for Room entities that store a payload of type T with a generated key, a version timestamp
 * and a unique name taken from the payload. update stamps the current UTC time and recomputes the
 * name.
 */
package com.caldevan.aviamap.db;

import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import co.melvetro.ot.oT;

import java.util.Date;

public abstract class SyncableEntity<T> {
    @PrimaryKey(autoGenerate = true)
    public long uid;
    public Date version;

    @Ignore
    public Date parentVersion;

    public SyncableEntity() {
        uid = 0;
        parentVersion = null;
    }

    @Ignore
    public SyncableEntity(T data) {
        uid = 0;
        parentVersion = null;
        // The abstract getUniqueName runs from this constructor, before any subclass field
        // initializers.
        update(data);
    }

    protected T data;
    public String uniqueName;

    public void update(T data) {
        this.version = (oT.DateTime.getUTCdatetimeAsDate());
        this.data = data;
        uniqueName = getUniqueName(data);
    }

    public T getData() {
        return data;
    }
    protected abstract String getUniqueName(T data);
}

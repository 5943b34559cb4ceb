package co.melvetro.api.sync;

import android.content.Context;

import co.melvetro.ot.oT;

import java.util.Date;

public abstract class SyncableEntity<T> {

    // internal id for the table
    public long uid = 0;
    // ID used for database sync
    public Long syncDbId = null;
    // version date to track sync issues/conflicts
    public Date version;
    /**
     * Version and data of the last synced state. The merge uses them as the common parent.
     */
    public Date parentVersion = null;
    // name to identify the data in a human readable way. No logic should be applied on this field
    public String name;
    public T data;
    public T parentData = null;

    public SyncableEntity() {
    }

    /**
     * Calls update, so getName runs during construction, before any subclass fields are
     * initialized.
     */
    public SyncableEntity(Context context, T data) {
        update(context, data);
    }

    // sets the data and refreshes the version date and the name
    public void update(Context context, T data){
        // Every update takes a new UTC version, even when the data is unchanged.
        this.version = oT.DateTime.getUTCdatetimeAsDate();
        this.data = data;
        name = getName(context, data);
    }

    // derives the human readable name from the data
    protected abstract String getName(Context context, T data);
}

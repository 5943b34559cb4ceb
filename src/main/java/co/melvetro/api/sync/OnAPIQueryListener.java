package co.melvetro.api.sync;

import android.content.Context;

import co.melvetro.api.OnAPIFailureListener;

import java.util.List;

public interface OnAPIQueryListener extends OnAPIFailureListener {

    // returns boolean : true if the data was processed; false restores the previous sync date and requests a full sync
    boolean onQueryFinished(Context context, List<SyncAPIHandler.SyncList<SyncAPIHandler.APISyncableItem>> data);
}

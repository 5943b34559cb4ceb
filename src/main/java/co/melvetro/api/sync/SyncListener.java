/*
 * Groups sync callbacks into per-item events, the end of a sync action and the end of a query;
 * Full extends all three, so a single implementer receives every event.
 */
package co.melvetro.api.sync;

import android.content.Context;

import java.util.List;

public interface SyncListener {
    interface Item extends SyncListener{
        void onItemUpdated(Context context, String sourceTag, SyncableEntity<?> item);
        void onItemAdded(Context context, String sourceTag, SyncableEntity<?> item);
        /**
         * A deletion passes only the uid, with no entity.
         */
        void onItemDeleted(Context context, String sourceTag, long uid);
    }

    interface SyncAction extends SyncListener{
        void onSyncFinished(Context context, boolean bSuccess);
    }

    interface Query extends SyncListener{
        void onQueryFinished(Context context, List<String> sourceTags);
        void onQueryFailed(Context context);
    }

    interface Full extends Query, SyncAction, Item{
    }
}

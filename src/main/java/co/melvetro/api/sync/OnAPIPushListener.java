/*
 * Callback for a sync push call; on success it receives the push response parsed from the server's
 * reply.
 */
package co.melvetro.api.sync;

import android.content.Context;

import co.melvetro.api.OnAPIFailureListener;

public interface OnAPIPushListener extends OnAPIFailureListener{

    void onPushSucceeded(Context context, SyncAPIHandler.PushResponse response);
}

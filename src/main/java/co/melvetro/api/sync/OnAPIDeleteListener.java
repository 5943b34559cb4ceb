/*
 * Callback for a sync delete call, adding a success notice to the shared failure callback.
 */
package co.melvetro.api.sync;

import android.content.Context;

import co.melvetro.api.OnAPIFailureListener;

public interface OnAPIDeleteListener extends OnAPIFailureListener {

    void onDeleteSucceeded(Context context);
}

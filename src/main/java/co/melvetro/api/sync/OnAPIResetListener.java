/*
 * Callback for a sync reset call, notified once the reset has succeeded.
 */
package co.melvetro.api.sync;

import android.content.Context;

import co.melvetro.api.OnAPIFailureListener;

public interface OnAPIResetListener extends OnAPIFailureListener {

    void onResetSuccessful(Context context);
}

/*
 * Callback with separate success and failure notices, each receiving only the context.
 */
package co.melvetro.api.sync;

import android.content.Context;

public interface OnResetAndDisableListener {

    void onSuccess(Context context);

    void onFailure(Context context);
}

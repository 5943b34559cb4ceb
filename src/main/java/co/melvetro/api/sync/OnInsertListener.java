/*
 * Callback receiving the id produced by an insert, together with the context.
 */
package co.melvetro.api.sync;

import android.content.Context;

public interface OnInsertListener {

    void onInserted(Context context, long id);
}

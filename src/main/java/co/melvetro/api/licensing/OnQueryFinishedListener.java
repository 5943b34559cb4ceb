/*
 * Single-method callback that reports only whether a query succeeded.
 */
package co.melvetro.api.licensing;

public interface OnQueryFinishedListener {
    void onQueryFinished(boolean bSuccess);
}

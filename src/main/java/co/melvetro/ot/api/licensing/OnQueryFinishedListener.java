/*
 * Callback that receives one boolean result of a query.
 */
package co.melvetro.ot.api.licensing;

public interface OnQueryFinishedListener
{
    void onQueryFinished(boolean bResult);
}

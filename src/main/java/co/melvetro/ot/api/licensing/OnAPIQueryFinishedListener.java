/*
 * Receives queryAPI results, or a failure whose context may be null.
 */
package co.melvetro.ot.api.licensing;

import android.content.Context;

interface OnAPIQueryFinishedListener
{
    public void onFailure(Context context);

    public void onAPIQueryFinished(Context context, boolean bTester, APIProductItem[] APIProductItemArray);
}

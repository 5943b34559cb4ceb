/*
 * Receives pushPurchase results: token validity, or a failed request.
 */
package co.melvetro.ot.api.licensing;

import android.content.Context;

interface OnPurchasePushedListener
{
    void onFailure(Context context);
    void onPurchasePushed(Context context, String sPurchaseToken, boolean bValid);
}

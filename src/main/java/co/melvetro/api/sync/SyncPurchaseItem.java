/*
 * Ties a sync product's purchase to EasySync: when the purchase succeeds, the listener passed to
 * the base PurchaseItem switches sync on and starts a sync using the Context and EasySync given to
 * the constructor, while a failed purchase changes nothing.
 */
package co.melvetro.api.sync;

import android.content.Context;

import co.melvetro.api.licensing.EasyLicensingActivity;
import co.melvetro.api.licensing.OnPurchaseFinishedListener;
import co.melvetro.api.licensing.Product;

public class SyncPurchaseItem extends EasyLicensingActivity.PurchaseItem
{
    /**
     * Sync purchase item.
     * @param context Context
     * @param product Sync product
     * @param bShowDiscount Show discount
     * @param sProductDescription Product description
     * @param sPurchaseThankYouMsg Thank you message
     */
    public SyncPurchaseItem(
            Context context,
            final co.melvetro.api.sync.EasySync easySync,
            Product product,
            boolean bShowDiscount,
            int sProductDescription,
            int sPurchaseThankYouMsg)
    {
        // Description and thank-you message are passed on as int values, and the third base
        // argument is left null.
        super(
                product,
                bShowDiscount,
                null,
                sProductDescription,
                sPurchaseThankYouMsg,
                new OnPurchaseFinishedListener()
                {
                    @Override
                    public void OnSuccess()
                    {
                        // Sync is enabled before the call below, so the sync started right after a
                        // purchase runs with the setting already saved as on.
                        easySync.setSyncEnabled(context, true);
                        easySync.syncWithAPI(context, true);
                    }

                    // The error text is dropped, so after a failed purchase the sync setting stays
                    // as it was and no sync starts.
                    @Override
                    public void OnFailure(String sError)
                    {}
                });

    }
}

/*
 * Builds the purchase screen of the licensing activity. It gives the base activity the shared
 * licensing and account objects from Data and lays out two tabs: one for the professional
 * subscription and one for the modular products. Each purchase item decides in
 * doIfEligibleToPurchase whether the base purchase flow may go on. The modular sync items need the
 * one-time license first, and the professional item goes on only while that license is not owned.
 * Successful new subscriptions go through one shared listener, which turns statistics on and logs
 * a subscribe event.
 */
package com.caldevan.aviamap;

import android.content.Context;
import android.os.Bundle;

import co.melvetro.api.licensing.EasyLicensing;
import co.melvetro.api.licensing.EasyLicensingActivity;
import co.melvetro.api.licensing.OnPurchaseFinishedListener;
import co.melvetro.api.licensing.Product;
import co.melvetro.api.sync.EasySync;
import co.melvetro.ot.account.AccountHandler;
import co.melvetro.ot.oT;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicensingActivity extends EasyLicensingActivity {

    /**
     * Shared by the professional item and both modular sync items; a failed purchase gets no
     * handling here.
     */
    private final OnPurchaseFinishedListener logSubscriptionToFacebookAds = new OnPurchaseFinishedListener() {

        @Override
        public void OnFailure(Product product, String sError) {

        }

        @Override
        public void OnSuccess(Product product, boolean bWasPreviouslyOwned) {

            // Restored purchases return here, so only a new subscription is logged and turns
            // statistics on.
            if (bWasPreviouslyOwned) return;

            Tools.setSendStatisticsEnabled(context, true);

            double price = 0;
            Bundle params = new Bundle();
            params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");

            if (product != null) {
                // The digits left in the product's default price string are read as cents, so a
                // result of 499 gives a price of 4.99. With no product the event is logged with
                // price 0 and no content id.
                price = (double) oT.cInt(oT.stripNonDigits(context.getString(product.defaultPriceStringID)), 0) / 100.0;
                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, product.SKU);
            }
            AppEventsLogger.newLogger(context).logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE, price, params);

        }
    };

    @Override
    protected EasyLicensing getEasyLicensing() {
        return Data.Licensing;
    }

    @Override
    protected AccountHandler getAccountHandler() {
        return Data.AccountHandler;
    }

    /**
     * The professional tab is left out only when the license is owned and the professional
     * subscription is not, so an owner of both still sees it. The modular tab is always added,
     * after it.
     */
    @Override
    protected List<LicensingTab> getLicensingTabs() {
        List<LicensingTab> tabs = new ArrayList<>();

        //Professional product:
        if (!Data.Licensing.isPurchased(context, Data.Licensing.pLicense)
                || Data.Licensing.isPurchased(context, Data.Licensing.pProfessional)
        )
            tabs.add(new LicensingTab(R.string.premium_tab_professional,
                    Collections.singletonList(new SyncPurchaseItem(context, Data.Sync, Data.Licensing.pProfessional, false, R.string.licensing_Professional_Description, R.string.licensing_dialog_professional_purchased, R.string.sync_provideAccount, R.string.sync_provideAccount_Title, logSubscriptionToFacebookAds) {
                        // Hands over to the base purchase flow only while the license is not
                        // owned. Otherwise it returns without calling the listener, so nothing
                        // further happens.
                        @Override
                        public void doIfEligibleToPurchase(Context context, EasyLicensing easyLicensing, DoIfEligibleToPurchaseListener doIfEligibleToPurchaseListener) {
                            if (!Data.Licensing.isPurchased(context, Data.Licensing.pLicense))
                                super.doIfEligibleToPurchase(context, easyLicensing, doIfEligibleToPurchaseListener);
                        }
                    })));

        //Modular Products:
        List<PurchaseItem> modularProducts = new ArrayList<>();
        // Turns statistics on before the base flow starts; the shared listener does the same after
        // a new subscription.
        modularProducts.add(new PurchaseItem(Data.Licensing.pLicense, true, R.string.licensing_License_BuyLicense, R.string.licensing_License_Description, R.string.licensing_dialog_license_purchased, null) {
            @Override
            public void doIfEligibleToPurchase(Context context, EasyLicensing easyLicensing, DoIfEligibleToPurchaseListener doIfEligibleToPurchaseListener){
                Tools.setSendStatisticsEnabled(context, true);
                super.doIfEligibleToPurchase(context, easyLicensing, doIfEligibleToPurchaseListener);
            }
        });
        // Sync and weather share ModularSyncPurchaseItem so both get its license check.
        modularProducts.add(
                new ModularSyncPurchaseItem(context, Data.Sync, Data.Licensing.pSync, false, R.string.licensing_Sync_Description, R.string.licensing_Sync_purchased, logSubscriptionToFacebookAds));
        modularProducts.add(new ModularSyncPurchaseItem(context, Data.Sync, Data.Licensing.pWeather, false, R.string.licensing_Weather_Description, R.string.licensing_Weather_purchased, logSubscriptionToFacebookAds));
        tabs.add(new LicensingTab(R.string.premium_tab_modular, modularProducts));

        return tabs;
    }

    @Override
    protected int getDisclaimer() {
        return R.string.disclaimer;
    }

    /**
     * A sync purchase item that may only be bought on top of the one-time license.
     */
    private class ModularSyncPurchaseItem extends EasyLicensingActivity.SyncPurchaseItem {

        public ModularSyncPurchaseItem(Context context, EasySync sync, Product product, boolean showTrialInfo, int productDescription, int purchasedDescription, OnPurchaseFinishedListener onPurchaseFinishedListener) {
            super(context, sync, product, showTrialInfo, productDescription, purchasedDescription, onPurchaseFinishedListener);
        }

        @Override
        public void doIfEligibleToPurchase(Context context, EasyLicensing easyLicensing, DoIfEligibleToPurchaseListener doIfEligibleToPurchaseListener) {

            // The check goes through the easyLicensing passed in, using the license product from
            // Data. Without the license an OK-only alert is shown and the base purchase flow is
            // not started.
            if (easyLicensing.isPurchased(context, Data.Licensing.pLicense))
                super.doIfEligibleToPurchase(context, easyLicensing, doIfEligibleToPurchaseListener);
            else
                oT.Alert.OkOnly(context, R.string.licensing_Subscription_licenseRequired_Title, R.string.licensing_Subscription_licenseRequired);
        }
    }
}

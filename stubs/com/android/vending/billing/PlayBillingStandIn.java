// Stand-in for the Google Play Store's billing service (com.android.vending), which the served
// billing library (com.android.billingclient:billing 5.1.0) binds to and which is absent here, so
// the served client never connects. This client answers as a store with no product listed and no
// purchase: purchase queries return only what addPurchase put in for the app (a test's own call),
// product queries find nothing, and no purchase flow starts. Signatures stay the caller's to check.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class PlayBillingStandIn {

    /** Purchases held per app (application context) and SKU type. */
    private static final Map<Context, Map<String, List<Purchase>>> held = new WeakHashMap<>();

    /** Only tests call this: the store then holds the purchase for the app, under SkuType.INAPP or SUBS. */
    public static synchronized void addPurchase(Context context, String skuType, Purchase purchase) {
        purchases(context.getApplicationContext(), skuType).add(purchase);
    }

    private static synchronized List<Purchase> purchases(Context appContext, String skuType) {
        return held.computeIfAbsent(appContext, c -> new HashMap<>()).computeIfAbsent(skuType, t -> new ArrayList<>());
    }

    private static synchronized boolean holds(Context appContext, String purchaseToken, boolean bRemove) {
        for (String skuType : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            for (Purchase purchase : purchases(appContext, skuType)) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return !bRemove || purchases(appContext, skuType).remove(purchase);
                }
            }
        }
        return false;
    }

    /** Same chain as BillingClient.newBuilder; no purchase flow runs, so the listener is never called. */
    public static Builder newBuilder(Context context) {
        return new Builder(context.getApplicationContext());
    }

    public static final class Builder {
        private final Context appContext;
        private Builder(Context appContext) { this.appContext = appContext; }
        public Builder enablePendingPurchases() { return this; }
        public Builder setListener(PurchasesUpdatedListener listener) { return this; }
        /**
         * build never checks that enablePendingPurchases and setListener were called. The
         * library's builder throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() { return new Client(appContext); }
    }

    private static final class Client extends BillingClient {

        private final Context appContext;
        private int connectionState = ConnectionState.DISCONNECTED;

        private Client(Context appContext) {
            this.appContext = appContext;
        }

        private static BillingResult result(int responseCode) {
            return BillingResult.newBuilder().setResponseCode(responseCode).build();
        }

        /**
         * Connects at once and calls the listener on the calling thread before returning, always
         * with OK. The library's client first binds to the store service and answers later.
         */
        @Override public void startConnection(BillingClientStateListener listener) {
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        }
        @Override public boolean isReady() { return connectionState == ConnectionState.CONNECTED; }
        @Override public int getConnectionState() { return connectionState; }
        @Override public void endConnection() { connectionState = ConnectionState.CLOSED; }
        /**
         * Answers OK for any feature name and in any connection state. The library's client
         * answers FEATURE_NOT_SUPPORTED for a feature the store lacks, and SERVICE_DISCONNECTED
         * when it is not connected.
         */
        @Override public BillingResult isFeatureSupported(String feature) { return result(BillingResponseCode.OK); }

        /**
         * Like every call of this client, it answers at once on the calling thread and never
         * checks the connection state, so it gives OK even before startConnection or after
         * endConnection. The library's client answers SERVICE_DISCONNECTED there.
         */
        @Override public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(purchases(appContext, skuType)));
        }
        /** No product is listed in this store. */
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            listener.onSkuDetailsResponse(result(BillingResponseCode.ITEM_UNAVAILABLE), new ArrayList<>());
        }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // The held Purchase is left as it was, so a later queryPurchasesAsync still shows
            // isAcknowledged as the test set it. In the real store, an acknowledged purchase comes
            // back acknowledged.
            listener.onAcknowledgePurchaseResponse(result(holds(appContext, params.getPurchaseToken(), false) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
        }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            listener.onConsumeResponse(result(holds(appContext, params.getPurchaseToken(), true) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
        }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            return result(BillingResponseCode.BILLING_UNAVAILABLE);
        }

        // The newer product-details API and the rest are not offered by this stand-in.
        @Override public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
        @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) { listener.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED)); }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) { listener.onProductDetailsResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), new ArrayList<>()); }
        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) { listener.onPurchaseHistoryResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), null); }
        @Override public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) { listener.onPurchaseHistoryResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), null); }
        @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) { listener.onQueryPurchasesResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), new ArrayList<>()); }
    }
}

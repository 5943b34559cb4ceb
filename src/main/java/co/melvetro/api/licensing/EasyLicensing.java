/*
 * Keeps licensing state per product SKU and reconciles it with the Play Billing client and, when
 * useAPI is true, with a licensing server. initialize connects the client, and queryInventory then
 * fetches owned purchases and store details. processPurchases verifies, acknowledges or consumes
 * the purchases and records tokens through setPurchased. Every query completion starts syncWithAPI
 * and then calls the subclass hook on the UI thread. PurchaseState objects are cached per SKU,
 * stored encrypted in files, and shared by the UI checks (permissions, trials, package rules) and
 * the async billing and API callbacks. Subclasses provide the product list, the public key and the
 * API switch.
 */
package co.melvetro.api.licensing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;

import co.melvetro.api.APIHandler;
import co.melvetro.api.Data;
import co.melvetro.api.R;
import co.melvetro.ot.account.AccountHandler;
import co.melvetro.ot.account.OnUserAccountListener;
import co.melvetro.ot.datetime.clsDateFormat;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import co.melvetro.ot.threading.LegacyAsyncTask;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.PlayBillingStandIn;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The billing client, the caches of purchase states, store details and pending SKUs, and the last
 * purchase flow all belong to the instance, so a second instance keeps separate copies of all of
 * them.
 */
public abstract class EasyLicensing {

    /**
     * Used only to print the trial begin date in getRemainingTrialInfo.
     */
    private final clsDateFormat dateFormat2Display = new clsDateFormat("yyyy/MM/dd");

    /**
     * Launching purchases, confirming tokens, pushing trials and syncing all get the user account
     * through this handler.
     */
    protected AccountHandler accountHandler;
    private final LicensingAPIHandler apiHandler;
    /**
     * Together with dLastSyncWithAPI this gates syncWithAPI. It is set before a sync starts, and
     * it is reset, with the timestamp, only in the API query callback.
     */
    private boolean bSyncingWithAPI = false;
    /**
     * Null until the first sync answers, which lets the first sync start at once.
     */
    private Date dLastSyncWithAPI = null;


    /**
     * Splits products into subscriptions (true) and everything else (false), so Product and
     * Consumable types both fall into the false list.
     */
    private List<Product> getListOfProductsBySubscriptionType(boolean bSubscription) {
        List<Product> list = new ArrayList<>();
        for (Product product : getListOfProducts()) {
            if((bSubscription && product.type == Product.eType.Subscription) ||
                    (!bSubscription && product.type != Product.eType.Subscription)) {
                list.add(product);
            }
        }
        return list;
    }

    /**
     * Linear search on the exact SKU; the first match wins, and null is returned when no product
     * has that SKU.
     */
    public Product getProductBySKU(String SKU) {
        for (Product product : getListOfProducts()) {
            if (product.SKU.equals(SKU)) {
                return product;
            }
        }
        return null;
    }


    /**
     * Called again on every lookup, so the order of the subclass list decides which product wins
     * for a duplicate SKU.
     */
    protected abstract List<Product> getListOfProducts();

    /**
     * Each SKU has its own file, whose name is the template with the SKU put in place of {SKU}.
     */
    public String getFilenamePurchaseState(String SKU) {
        return Data.Filenames.PurchaseState.replace("{SKU}",SKU);
    }

    /**
     * Copy-on-write list, so a loop over it sees a snapshot while billing or API callbacks add or
     * replace entries.
     */
    private final List<PurchaseState> cachedPurchaseStates = new CopyOnWriteArrayList<>();
    
    /**
     * The file is read only the first time a SKU is asked for; after that the cached object is
     * always returned, and later changes to the file made elsewhere are not read again.
     */
    public PurchaseState getPurchaseState(Context context, String SKU) {

        // Returns the cached instance, so callers mutate the shared object. Changes persist only
        // through savePurchaseState.
        for (PurchaseState cached : cachedPurchaseStates) {
            if (cached.SKU.equals(SKU)) {
                return cached;
            }
        }

        PurchaseState result;
        // The text is decrypted and then parsed from JSON; savePurchaseState does the reverse,
        // toJson and then encrypt.
        String sJSON = oT.Cryptography.decrypt(oT.IO.readAllText(context, getFilenamePurchaseState(SKU)));

        // A missing or unreadable file is assumed to decrypt to "". That yields a fresh state for
        // the SKU.
        if (sJSON.equals("")) {
            result = new PurchaseState(SKU);
        } else {
            try {
                // requireNonNull turns a null parse result into an exception, so it follows the
                // same delete-and-reset path as malformed JSON.
                result = Objects.requireNonNull(oT.Json.fromJson(sJSON, PurchaseState.class));
            } catch (Exception ex) {
                // Stored data that does not parse is deleted and replaced by a fresh state, so a
                // corrupted file does not fail every later read.
                oT.IO.deleteFile(context, getFilenamePurchaseState(SKU));
                result = new PurchaseState(SKU);
            }
        }

        // The state is cached whether it was read or newly created; a new state reaches the file
        // only when savePurchaseState is called.
        cachedPurchaseStates.add(result);

        return result;
    }
    /**
     * Makes the given object the cached state for its SKU and writes it to disk. Passing an object
     * other than the cached one replaces that entry, so older references held by callers are no
     * longer in the cache.
     */
    public void savePurchaseState(Context context, PurchaseState state) {

        // States without a SKU are neither cached nor written.
        if(state.SKU.equals("")) {
            return;
        }

        // Replaces a cached entry in place, so the cache keeps one state per SKU.
        boolean bFound=false;
        for(int i = 0; i<cachedPurchaseStates.size(); i++) {
            if(cachedPurchaseStates.get(i).SKU.equals(state.SKU)) {
                cachedPurchaseStates.set(i,state);
                bFound=true;
                break;
            }
        }
        if(!bFound) {
            cachedPurchaseStates.add(state);
        }

        // The file is written on every call, even when nothing has changed.
        oT.IO.writeAllText(context, getFilenamePurchaseState(state.SKU), oT.Cryptography.encrypt(oT.Json.toJson(state)));

    }

    /**
     * Created once in initializePlayBilling and never set back to null, so its purchase listener,
     * and the application context that listener holds, last as long as this object.
     */
    private BillingClient billingClient = null;

    public void initialize(final Context context, final boolean bQueryIfReady, final OnQueryFinishedListener onQueryFinishedListener) {

        // Folders and preferences are prepared on every call, before any billing work.
        APIHandler.setupFoldersAndPreferences(context);

        // With a ready client, the inventory is queried again only if bQueryIfReady (the licensing
        // screen wants fresh prices); otherwise the listener is still called, with false.
        if (billingClient == null || !billingClient.isReady()) {

            // A successful setup leads to a full inventory query; a failed one reports false to
            // the listener without querying.
            initializePlayBilling(context, new OnSetupFinishedListener() {
                @Override
                public void execute(boolean bSetupSuccessful) {
                    if (bSetupSuccessful) {
                        queryInventory(context, onQueryFinishedListener);
                    } else {
                        fireOnQueryFinishedListeners(context, false, onQueryFinishedListener);
                    }
                }
            });
        } else if (bQueryIfReady) {
            queryInventory(context, onQueryFinishedListener);
        } else {
            fireOnQueryFinishedListeners(context, false, onQueryFinishedListener);
        }
    }

    private void initializePlayBilling(Context context, final OnSetupFinishedListener onSetupFinishedListener) {

        // The billing client is built once, with the application context so that no activity is
        // held. Later calls only reconnect. Here the Play Store service is the stand-in in stubs/.
        if (billingClient == null) {

            final Context appContext = context.getApplicationContext();

            // The listener built here receives every purchase update for the lifetime of the
            // client, including updates from purchase flows launched later.
            billingClient = PlayBillingStandIn.newBuilder(appContext)
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult,
                                                       List<Purchase> purchases) {

                            // Marks the two paths, OK and already owned, that end in the result
                            // dialog below.
                            boolean bProcessed = false;

                            if (billingResult.getResponseCode() == BillingResponseCode.OK) {

                                // Revocation is not allowed here, because this list holds only the
                                // purchases of this update, not everything the user owns.
                                processPurchases(appContext, purchases, false);
                                bProcessed = true;

                            } else {

                                if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {

                                    // When the item is already owned, existing purchases are
                                    // fetched again so that the local state catches up.
                                    queryExistingPurchasesAsync(appContext, null);
                                    bProcessed = true;

                                } else {

                                    // The store's debug text is both logged and passed to the
                                    // failure listener.
                                    final String sErrorMsg = billingResult.getDebugMessage();
                                    Log.d("Avia: Billing", "Error purchasing: " + sErrorMsg);

                                    // Errors are reported only when a purchase flow is on record;
                                    // otherwise they are only logged.
                                    if (onPurchasedFinishedWrapper != null) {
                                        // Any failure other than already-owned ends the pending
                                        // mark for the product being bought.
                                        pendingSKUs.remove(onPurchasedFinishedWrapper.getProduct().SKU);
                                        // A user cancel goes straight to the listener. Other
                                        // errors first show a dialog that the user must dismiss.
                                        if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                                            if(onPurchasedFinishedWrapper.getListener() != null) {
                                                onPurchasedFinishedWrapper.getListener().OnFailure(onPurchasedFinishedWrapper.getProduct(), sErrorMsg);
                                            }
                                        } else {
                                            // The dialog cannot be cancelled, so the failure
                                            // listener runs only after the user taps OK.
                                            oT.Alert.OkOnlyNoTitleNotCancelable(onPurchasedFinishedWrapper.getContext(), onPurchasedFinishedWrapper.getContext().getString(R.string.premium_dialog_error), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if(onPurchasedFinishedWrapper.getListener() != null) {
                                                        onPurchasedFinishedWrapper.getListener().OnFailure(onPurchasedFinishedWrapper.getProduct(), sErrorMsg);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }

                            // The thank-you dialog uses the most recent launchPurchase wrapper. It
                            // shows a pending message if the purchase is still pending.
                            if (bProcessed && onPurchasedFinishedWrapper != null) {
                                // Already owned takes priority, then pending, then the caller's
                                // thank-you text. For an OK result processPurchases has already
                                // run, so isPending reflects this update.
                                final int content = (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED)
                                        ? R.string.premium_dialog_already_owned
                                        : (isPending(onPurchasedFinishedWrapper.getProduct())
                                            ? R.string.premium_dialog_thankyou_purchase_pending
                                            : onPurchasedFinishedWrapper.getThankYouMessage());
                                oT.Alert.OkOnlyNoTitleNotCancelable(onPurchasedFinishedWrapper.getContext(), content, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(onPurchasedFinishedWrapper.getListener() != null) {
                                            // The boolean tells the listener whether the item was
                                            // already owned rather than newly bought.
                                            onPurchasedFinishedWrapper.getListener().OnSuccess(onPurchasedFinishedWrapper.getProduct(), billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED);
                                        }
                                    }
                                });
                            }
                        }
                    }).build();
        }

        // Runs for a new client and for an existing one, so a client that has lost its connection
        // reconnects and reports to the caller's listener.
        connectToBillingService(onSetupFinishedListener);
    }

    private void connectToBillingService(final OnSetupFinishedListener onSetupFinishedListener) {

        // Returns without calling the listener when the client is already connected. A caller
        // waiting on it, such as launchPurchase's retry, then gets no callback.
        if (billingClient.isReady()) {
            return;
        }

        // Each connection attempt reports once; a failure gives false, and no retry is made from
        // this path.
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                if (result.getResponseCode() != BillingResponseCode.OK) {
                    Log.d("Avia: Billing", "Problem setting up In-app Billing: " + result.getDebugMessage());
                    if(onSetupFinishedListener != null) {
                        onSetupFinishedListener.execute(false);
                    }
                    return;
                }

                // If the listener throws while handling true, the exception is printed and the
                // listener is called again with false, so its failure path runs after its success
                // path has partly run.
                try {
                    if(onSetupFinishedListener != null) {
                        onSetupFinishedListener.execute(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(onSetupFinishedListener != null) {
                        onSetupFinishedListener.execute(false);
                    }
                }
            }

            // The reconnect passes a null listener, so nothing is told whether the new connection
            // succeeds or fails.
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnect right away.
                connectToBillingService(null);
            }
        });
    }

    /**
     * Pairs of SKU and store details, keyed by the first element; handleSkuDetailsResponse
     * replaces entries by SKU, so each SKU appears at most once.
     */
    private final List<Pair<String, SkuDetails>> cachedSkuDetails = new CopyOnWriteArrayList<>();

    public void queryInventory(final Context context, final OnQueryFinishedListener onQueryFinishedListener) {

        // When the client is not ready this returns without calling the listener, so the caller
        // gets no callback.
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }

        // Owned purchases are processed first, and store details are fetched only after that has
        // completed.
        queryExistingPurchasesAsync(context, new oTD.OnActionCompletedListener() {
            @Override
            public void onActionCompleted() {

                // Products that are not subscriptions are queried as INAPP, and consumables among
                // them too.
                List<String> myInAppSKUs = getListOfSKUsBySubsciptionType(false);
                List<String> mySubscriptionSKUs = getListOfSKUsBySubsciptionType(true);

                final SkuDetailsParams.Builder inAppSkuDetailsParams = SkuDetailsParams.newBuilder();
                inAppSkuDetailsParams.setSkusList(myInAppSKUs).setType(SkuType.INAPP);

                billingClient.querySkuDetailsAsync(inAppSkuDetailsParams.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // The in-app result decides whether the subscription query runs at all.
                        boolean bSuccessful = billingResult.getResponseCode() == BillingResponseCode.OK;
                        if (bSuccessful) {
                            handleSkuDetailsResponse(skuDetailsList);
                        }
                        // The subscription details are queried only after a successful in-app
                        // query. The final success flag then reflects only the subscription query.
                        if (!mySubscriptionSKUs.isEmpty() && isSubscriptionSupported() && bSuccessful) {
                            // Process subscriptions
                            final SkuDetailsParams.Builder subscriptionSkuDetailsParams = SkuDetailsParams.newBuilder();
                            // Example: in-app OK and subscriptions failing ends with false, even
                            // though the in-app details were cached; a failed in-app query skips
                            // subscriptions and also ends with false.
                            subscriptionSkuDetailsParams.setSkusList(mySubscriptionSKUs).setType(SkuType.SUBS);
                            billingClient.querySkuDetailsAsync(subscriptionSkuDetailsParams.build(), new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    boolean bSuccessfulSubs = billingResult.getResponseCode() == BillingResponseCode.OK;
                                    if (bSuccessfulSubs) {
                                        handleSkuDetailsResponse(skuDetailsList);
                                    }
                                    fireOnQueryFinishedListeners(context, bSuccessfulSubs, onQueryFinishedListener);
                                }
                            });
                        } else {
                            // Reached when there are no subscription SKUs, subscriptions are not
                            // supported, or the in-app query failed; the in-app result is then
                            // reported.
                            fireOnQueryFinishedListeners(context, bSuccessful, onQueryFinishedListener);
                        }
                    }
                });
            }
        });
    }

    /**
     * An error while going through the list, such as a null list, is printed, and the entries
     * stored before it remain.
     */
    private void handleSkuDetailsResponse(List<SkuDetails> skuDetailsList) {

        try {
            for (SkuDetails details : skuDetailsList) {
                Pair<String, SkuDetails> skuDetails = new Pair<>(details.getSku(), details);
                int index = getIndexOfSkuDetails(details.getSku());
                if (index >= 0) {
                    cachedSkuDetails.set(index, skuDetails);
                } else {
                    cachedSkuDetails.add(skuDetails);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every query completion starts an API sync, which is rate-limited. Listeners are always
     * called on the UI thread.
     */
    private void fireOnQueryFinishedListeners(Context context, final boolean bQuerySuccessful, final OnQueryFinishedListener onQueryFinishedListener) {
        // The sync is only started here; its own checks for the API, network, interval and account
        // decide whether anything runs.
        syncWithAPI(context);

        oT.Threading.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The subclass hook runs before the caller's listener, and it runs even when no
                // listener was given.
                onEveryQueryFinished(context, bQuerySuccessful);
                if (onQueryFinishedListener != null) {
                    onQueryFinishedListener.onQueryFinished(bQuerySuccessful);
                }
            }
        });
    }

    /**
     * Receives every inventory result, including the false results from a failed setup and from
     * initialize calls that skip the query.
     */
    protected abstract void onEveryQueryFinished(Context context, boolean bQuerySuccessful);

    /**
     * The shared list is filled by the nested callbacks one after another, so it is processed only
     * after every query that runs has answered.
     */
    private void queryExistingPurchasesAsync(final Context context, final oTD.OnActionCompletedListener onActionCompletedListener) {

        final List<Purchase> purchases = new ArrayList<>();

        // Both results are gathered into one list before processing. Revocation is allowed only
        // when each query that ran succeeded.
        billingClient.queryPurchasesAsync(SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult inAppResult, List<Purchase> inAppPurchases) {

                boolean bSuccessfulInApp = inAppResult.getResponseCode() == BillingResponseCode.OK;
                if (bSuccessfulInApp) {
                    purchases.addAll(inAppPurchases);
                }

                // Without subscription support, only the in-app result decides whether revocation
                // is allowed.
                if (!isSubscriptionSupported()) {
                    processPurchases(context, purchases, bSuccessfulInApp);
                    if (onActionCompletedListener != null) {
                        onActionCompletedListener.onActionCompleted();
                    }
                } else {
                    billingClient.queryPurchasesAsync(SkuType.SUBS, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult subResult, List<Purchase> subscriptionPurchases) {

                            boolean bSuccessfulSub = subResult.getResponseCode() == BillingResponseCode.OK;
                            if (bSuccessfulSub) {
                                purchases.addAll(subscriptionPurchases);
                            }
                            // Example: in-app OK and subscriptions failing processes the in-app
                            // purchases but allows no revocation, so a failed query does not take
                            // subscriptions away.
                            processPurchases(context, purchases, bSuccessfulInApp && bSuccessfulSub);
                            if (onActionCompletedListener != null) {
                                onActionCompletedListener.onActionCompleted();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * SKUs reported as PENDING. They are held in memory only, so the list starts empty for each
     * instance until purchases have been processed.
     */
    private final List<String> pendingSKUs = new CopyOnWriteArrayList<>();

    private void processPurchases(Context context, List<Purchase> purchases, boolean bAllowRevokation) {

        // Revocation of SKUs that are absent from the list happens only when the query fully
        // succeeded and the API is not in charge. With the API, the server decides validity
        // instead.
        boolean bRevokeNotListedSkus = (bAllowRevokation && !useAPI(context));

        // An empty list returns early unless revocation is due, because then an empty list means
        // every SKU gets revoked.
        if(purchases == null || (purchases.size() == 0 && !bRevokeNotListedSkus)) {
            return;
        }

        // Each purchase is sorted into acknowledge or consume, and every verified SKU is recorded
        // as bought for the revocation pass.
        final List<Purchase> toBeAcknowledged = new ArrayList<>();
        final List<Purchase> toBeConsumed = new ArrayList<>();
        final List<String> purchasedSKUs = new ArrayList<>();

        for (Purchase purchase : purchases) {
            // Only PURCHASED counts as bought; PENDING and UNSPECIFIED_STATE purchases never reach
            // purchasedSKUs, so a revoking pass clears their SKUs.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Purchases whose signature does not verify against the subclass key are neither
                // acknowledged nor counted as purchased. In a revoking pass, their SKUs are
                // therefore revoked.
                if (Security.verifyPurchase(base64EncodedPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
                    Product product = getProductBySKU(getSKUFromPurchase(purchase));
                    // SKUs unknown to getProductBySKU are acknowledged like permanent products.
                    // Only Consumable products are consumed instead.
                    if(product == null || product.type == Product.eType.Product || product.type == Product.eType.Subscription) {
                        toBeAcknowledged.add(purchase);
                    } else if(product.type == Product.eType.Consumable) {
                        toBeConsumed.add(purchase);
                    }
                    // A verified purchase clears its pending mark, so isPending and the pending
                    // dialog stop showing for it.
                    pendingSKUs.remove(getSKUFromPurchase(purchase));
                    // A consumable's SKU is recorded too, so this pass does not revoke it, even
                    // though it never gets a stored token.
                    purchasedSKUs.add(getSKUFromPurchase(purchase));
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Log.d("Avia", "Pending purchase: " + getSKUFromPurchase(purchase));
                // Checked first so that each pending SKU is in the list only once.
                if(!pendingSKUs.contains(getSKUFromPurchase(purchase))) {
                    pendingSKUs.add(getSKUFromPurchase(purchase));
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                Log.d("Avia", "Unspecified purchase state: " + getSKUFromPurchase(purchase));
                // An unspecified state ends the pending mark without recording the SKU as bought.
                pendingSKUs.remove(getSKUFromPurchase(purchase));
            }
        }

        // Acknowledgement stores the token through setPurchased. Consumables are only consumed, so
        // they never get a purchase state.
        acknowledgePurchases(context, toBeAcknowledged);

        // Consumption starts without waiting for the acknowledgements; both only launch async
        // calls.
        handleConsumablePurchasesAsync(toBeConsumed);

        // Example: with products A and B and only A verified as PURCHASED, B is revoked;
        // revokePurchase clears only the token.
        if (bRevokeNotListedSkus) {
            for(String sku : getListOfSKUs()) {
                if(!purchasedSKUs.contains(sku)) {
                    revokePurchase(context, sku);
                }
            }
        }
    }

    private void acknowledgePurchases(final Context context, List<Purchase> purchases) {
        for (final Purchase purchase : purchases) {
            // Purchases already acknowledged are stored at once without a network call; new ones
            // are stored only after the acknowledgement answers.
            if (!purchase.isAcknowledged()) {
                final AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                switch (billingResult.getResponseCode()) {
                                    case BillingResponseCode.OK:
                                    case BillingResponseCode.ITEM_ALREADY_OWNED:
                                        // ITEM_ALREADY_OWNED is treated like OK, since the
                                        // purchase stands either way.
                                        setPurchased(context, getSKUFromPurchase(purchase), purchase.getPurchaseToken());
                                        break;
                                    case BillingResponseCode.ITEM_NOT_OWNED:
                                        // ITEM_NOT_OWNED clears the pushed flag so the next API
                                        // sync pushes the token again.
                                        markPurchaseUnconfirmed(context, getSKUFromPurchase(purchase));
                                        break;
                                    // Other codes are only logged; the purchase then stays
                                    // unacknowledged and unstored by this pass.
                                    default:
                                        Log.d("Avia", "Billing: Unexpected acknowledgement response: " +
                                                billingResult.getDebugMessage());
                                }
                            }
                        });
            } else {
                setPurchased(context, getSKUFromPurchase(purchase), purchase.getPurchaseToken());
            }
        }
    }

    private void handleConsumablePurchasesAsync(List<Purchase> toBeConsumed) {

        Log.d("Avia","handleConsumablePurchasesAsync called");

        // Consume results are only logged, so a failed consume changes no local state.
        for (final Purchase purchase : toBeConsumed) {

            Log.d("Avia", "Billing: Consuming " + getSKUFromPurchase(purchase));

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        Log.d("Avia", "Billing: Consumed " + getSKUFromPurchase(purchase));
                    } else {
                        Log.w("Avia", "Billing: Unexpected consume response for " + getSKUFromPurchase(purchase) + ": " +
                                billingResult.getDebugMessage());
                    }
                }
            };

            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * Purchases are expected to carry exactly one SKU. Zero SKUs or several SKUs throw
     * UnsupportedPurchaseException, and this propagates out of processPurchases and the listeners.
     */
    private String getSKUFromPurchase(Purchase purchase) {

        List<String> listOfPurchasedSkus = purchase.getSkus();

        if(listOfPurchasedSkus.size() == 0) {
            throw new UnsupportedPurchaseException("Purchase did not contain any SKU.");
        } else if(listOfPurchasedSkus.size() == 1) {
            return listOfPurchasedSkus.get(0);
        }

        // Joins the SKUs for the error text; SKUs a and b become "a, b".
        StringBuilder stringBuilder = new StringBuilder();
        for(String s:listOfPurchasedSkus) {
            stringBuilder.append(s).append(", ");
        }

        String sOut = stringBuilder.toString();
        // Removes the trailing ", " from the joined list.
        sOut = sOut.substring(0,sOut.length()-2);

        throw new UnsupportedPurchaseException("Purchase contained more than one SKU: " + sOut);

    }

    /**
     * Unchecked, so it can leave the billing callbacks without being declared; code that must keep
     * going after such a purchase has to catch it.
     */
    public static class UnsupportedPurchaseException extends RuntimeException {
        public UnsupportedPurchaseException(String message) {
            super(message);
        }
    }

    /**
     * Every product SKU in list order; the revocation pass goes through this list.
     */
    private List<String> getListOfSKUs() {

        List<String> skus = new ArrayList<>();

        for (Product product : getListOfProducts()) {
            skus.add(product.SKU);
        }

        return skus;
    }
    private List<String> getListOfSKUsBySubsciptionType(boolean bWantsSubscriptionType) {
        List<String> skus = new ArrayList<>();

        for (Product product : getListOfProductsBySubscriptionType(bWantsSubscriptionType)) {
            skus.add(product.SKU);
        }

        return skus;
    }

    /**
     * Holds one purchase flow so that the shared purchase listener, which cannot see the
     * launchPurchase call, can report to that flow's screen and listener.
     */
    private interface OnPurchasedFinishedWrapper {
        Context getContext();
        OnPurchaseFinishedListener getListener();
        int getThankYouMessage();
        Product getProduct();
    }

    /**
     * Null until the first launchPurchase reaches the billing flow; it is only ever assigned in
     * launchPurchase.
     */
    private OnPurchasedFinishedWrapper onPurchasedFinishedWrapper = null;

    public void launchPurchase(final Activity context, final Product product, final int sThankYouMsg, final OnPurchaseFinishedListener onPurchaseFinishedListener) {

        // Every purchase step runs inside the account callback, so with the API on nothing happens
        // until an account is available.
        OnUserAccountListener onUserAccountListener = new OnUserAccountListener() {
            @Override
            public void onAccountAvailable(Context ActivityContext, String sUserAccount) {

                // launchBillingFlow needs an Activity, so any other context from the account
                // handler throws.
                if (!(ActivityContext instanceof Activity)) {
                    throw new IllegalArgumentException("oT Licensing.launchPurchase().onAccountAvailable() did not receive activity context");
                }

                final Activity activity = (Activity) ActivityContext;

                // Only permanent products are skipped when already paid for. Consumables and
                // subscriptions may be bought again.
                if(product.type == Product.eType.Product) {
                    // Paid for includes ownership through a package, so buying a product that an
                    // owned package already covers returns without a message or listener call.
                    if (isPackagePaidFor(activity, product)) {
                        return;
                    }
                }

                if (billingClient == null || !billingClient.isReady()) {
                    // Each retry runs launchPurchase again from the start, repeating the account
                    // step and every check.
                    initializePlayBilling(activity, new OnSetupFinishedListener() {
                        @Override
                        public void execute(boolean bSetupSuccessful) {
                            if (bSetupSuccessful) {
                                // Retries after a successful setup. A failed setup ends the
                                // purchase silently.
                                launchPurchase(activity, product, sThankYouMsg, onPurchaseFinishedListener);
                            }
                        }
                    });
                    return;
                }

                // A pending purchase of the same SKU blocks a second flow, and the user is told
                // why.
                if(isPending(product)) {
                    oT.Alert.OkOnlyNoTitle(activity,R.string.premium_dialog_purchase_pending);
                    return;
                }

                // An unsupported subscription ends the flow without a message or listener call.
                if (product.type == Product.eType.Subscription && !isSubscriptionSupported()) {
                    return;
                }

                // An empty details cache triggers an inventory query, followed by one retry if it
                // succeeds.
                if(cachedSkuDetails.isEmpty()) {
                    queryInventory(activity, new OnQueryFinishedListener() {
                        @Override
                        public void onQueryFinished(boolean bQuerySuccessful) {
                            if(bQuerySuccessful) {
                                // A failed query ends the purchase without calling the listener.
                                launchPurchase(activity, product, sThankYouMsg, onPurchaseFinishedListener);
                            }
                        }
                    });
                    return;
                }

                // The cache can be non-empty and still lack this SKU, for example when only the
                // in-app query succeeded; the flow then ends with just a log line.
                SkuDetails skuDetails = getCachedSkuDetails(product);

                if(skuDetails == null) {
                    Log.w("Avia","Billing: SKU details for requested SKU unknown: " + product.SKU);
                    return;
                }

                // Stored in a single field, so a newer purchase flow replaces the context and
                // listener that the purchase callback reports to.
                onPurchasedFinishedWrapper = new OnPurchasedFinishedWrapper() {
                    @Override
                    public Context getContext() {
                        return activity;
                    }

                    @Override
                    public OnPurchaseFinishedListener getListener() {
                        return onPurchaseFinishedListener;
                    }

                    @Override
                    public int getThankYouMessage() {
                        return sThankYouMsg;
                    }

                    @Override
                    public Product getProduct() {
                        return product;
                    }
                };

                // The flow is launched from the cached details, and its result arrives in the
                // purchase listener set up in initializePlayBilling.
                final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }

            // Without an account there is no purchase and no callback to the caller.
            @Override
            public void onAccountUnavailable(Context context) {
            }
        };

        // Without the API, the flow runs directly with an empty account name.
        if (useAPI(context)) {
            accountHandler.doWithUserAccount(context, onUserAccountListener);
        } else {
            onUserAccountListener.onAccountAvailable(context, "");
        }
    }

    public boolean isPermitted(Context context, Product product) {

        if (isPermanentlyPermitted(context, product)) {
            return true;
        }

        // Reading the state creates and caches a new one for a SKU not seen before, so such a
        // product is judged as having no trial started yet.
        PurchaseState state = getPurchaseState(context, product.SKU);

        if (state.dTrialBegin == null) {
            // Before a trial starts, access is allowed while the counter has not gone past the
            // freebie limit. The <= lets the call that reaches PreTrialFreebies + 1 is refused
            // here only after startTrialWithUserAccount moves it past the limit. A product with no
            // freebies is never permitted before its trial.
            return (product.PreTrialFreebies > 0 && state.preTrialCounter <= product.PreTrialFreebies);
        } else {
            // Whole days from the trial begin to now in UTC; getTrialDaysLeft counts the same way.
            long dif = oT.DateTime.getDaysDiff(oT.DateTime.getUTCdatetimeAsDate(), state.dTrialBegin, "UTC");
            // A negative day difference, meaning a trial begin in the future, is treated as not
            // permitted. With TrialDays = 7 the days 0 to 6 are inside the trial.
            return (dif < product.TrialDays && dif >= 0);
        }
    }
    /**
     * Access without a trial: the product or one of its packages is paid for, or the tester flag
     * is set.
     */
    public boolean isPermanentlyPermitted(Context context, Product product) {
        return (isPackagePaidFor(context, product) || isTester(context));
    }

    public boolean isPurchased(Context context, Product product) {
        return isPurchased(context, product.SKU);
    }
    /**
     * Owned means a stored token that is also marked valid; revokePurchase empties the token, and
     * the API can mark it invalid.
     */
    private boolean isPurchased(Context context, String SKU) {
        PurchaseState state = getPurchaseState(context, SKU);
        return (!state.purchaseToken.equals("") && state.bTokenValid);
    }

    public void setPurchased(Context context, Product product, String purchaseToken) {
        PurchaseState state = getPurchaseState(context, product.SKU);
        // A token is replaced only when none is stored or the stored one was marked invalid. A
        // valid stored token is kept, and the API push is not repeated.
        if (state.purchaseToken.equals("") || (!state.purchaseToken.equals(purchaseToken) && !state.bTokenValid)) {
            state.purchaseToken = purchaseToken;
            state.bTokenValid = true;
            // Clearing this flag makes the background sync push the token again if the
            // confirmation below does not complete.
            state.bPushedPurchaseToAPI = false;
            savePurchaseState(context, state);
            Log.d("Avia","Set purchase token for " + product.SKU + ".");
            // The API push happens only when the token was accepted above; it does nothing when
            // the API is off.
            confirmPurchaseWithAPI(context, product, purchaseToken);
        }
    }
    /**
     * Maps a SKU from a purchase to its product; a SKU that is not in getListOfProducts gives a
     * null product.
     */
    private void setPurchased(final Context context, final String SKU, final String purchaseToken) {
        Product product = getProductBySKU(SKU);
        setPurchased(context, product, purchaseToken);
    }
    private void revokePurchase(Context context, String SKU) {
        if(useAPI(context)) {
            return;
        }
        PurchaseState state = getPurchaseState(context, SKU);
        // Only the token is cleared. The flags and the trial begin stay, so isPurchased turns
        // false while the trial checks are unchanged.
        state.purchaseToken = "";
        savePurchaseState(context, state);
        Log.d("Avia","Revoked purchase for " + SKU + ".");
    }

    public boolean isPackagePurchased(Context context, Product packageProduct) {

        if (isPurchased(context, packageProduct)) {
            return true;
        }

        // Example: a package with add-ons A and B counts only when both are purchased; a package
        // that no product lists never counts through add-ons.
        boolean bOneOrMoreAddOns = false;
        boolean bAllAddOnsPurchased = true;
        for (Product product : getListOfProducts()) {
            // A package counts as purchased when it has at least one add-on and every add-on is
            // purchased.
            if (product.SKU_Packages != null && product.SKU_Packages.contains(packageProduct.SKU)) {
                if (isPurchased(context, product)) {
                    bOneOrMoreAddOns = true;
                } else {
                    bAllAddOnsPurchased = false;
                }
            }
        }

        return (bAllAddOnsPurchased && bOneOrMoreAddOns);
    }

    public boolean isPackagePaidFor(Context context, Product product) {        
        // A product is paid for when bought itself or when one of its packages is paid for (a
        // package may sit in a larger one). Owning every add-on does not count here.
        return isPurchased(context, product) || getPaidForPackage(context, product) != null;
    }
    /**
     * Follows nested packages recursively and returns the first package, in SKU_Packages order,
     * that is paid for. Package references must not form a cycle, since the recursion keeps no
     * record of packages already visited.
     */
    private Product getPaidForPackage(Context context, Product product) {
        if (product.SKU_Packages != null) {
            for (String SKU : product.SKU_Packages) {
                Product packageProduct = getProductBySKU(SKU);
                if (packageProduct != null && isPackagePaidFor(context, packageProduct)) {
                    return packageProduct;
                }
            }
        }
        return null;
    }

    /**
     * Reflects only the purchase lists processed during this instance's lifetime.
     */
    public boolean isPending(Product product) {
        return pendingSKUs.contains(product.SKU);
    }

    public void startTrial(final Context context, final Product product, Integer sMsgID, Integer sTitleID) {

        // A product without trial days never starts a trial, so its pre-trial freebie rule in
        // isPermitted stays in force.
        if (product.TrialDays <= 0) {
            return;
        }

        PurchaseState state = getPurchaseState(context, product.SKU);

        // A trial begins only once; later calls neither move the date nor show the message again.
        if (state.dTrialBegin == null) {

            if(sMsgID != null) {
                // {days_total} is filled with the trial length, so "{days_total} days" with
                // TrialDays 14 becomes "14 days".
                String sMsg = context.getString(sMsgID).trim().replace("{days_total}", String.valueOf(product.TrialDays));
                if (sTitleID != null) {
                    oT.Alert.OkOnly(context, context.getString(sTitleID), sMsg);
                } else {
                    oT.Alert.OkOnlyNoTitle(context, sMsg);
                }
            }

            // The begin is saved before the API push; if the push does not complete, the next sync
            // sends it again as long as bPushedTrialToAPI is still false.
            state.dTrialBegin = oT.DateTime.getUTCdatetimeAsDate();
            savePurchaseState(context, state);

            pushTrialBeginToAPI(context, product);
        }
    }
    /**
     * Starts the trial without showing a message.
     */
    public void startTrial(Context context, Product product) {
        startTrial(context, product, null, null);
    }

    public boolean didTrialStart(Context context, Product product) {
        return (getPurchaseState(context, product.SKU).dTrialBegin != null);
    }

    public int getTrialDaysLeft(Context context, Product product) {

        // No trial means zero days left, whether or not anything was started.
        if (product.TrialDays <= 0) {
            return 0;
        }

        Date dBegin = getTrialBegin(context, product);
        if (dBegin != null) {
            long dif = oT.DateTime.getDaysDiff(oT.DateTime.getUTCdatetimeAsDate(), dBegin, "UTC");
            // This may become negative once the trial is over. With TrialDays = 7 and 9 days
            // elapsed it returns -2.
            return product.TrialDays - (int)dif;
        } else {
            // Before the trial starts, the full length is reported.
            return product.TrialDays;
        }
    }
    public Date getTrialBegin(Context context, Product product) {
        return getPurchaseState(context, product.SKU).dTrialBegin;
    }

    public String getRemainingTrialInfo(Context context, Product product) {
        // Owners, testers and products without a trial get "", so callers can show the text only
        // when it is not empty.
        if (isPermanentlyPermitted(context, product) || product.TrialDays <= 0) {
            return "";
        }

        if (!didTrialStart(context, product)) {
            return context.getString(R.string.licensing_remainingTrialInfo_trialNotStarted).replace("{days_total}", String.valueOf(product.TrialDays));
        } else {
            // The placeholders are filled in turn: first {days_left} or {days_total}, then
            // {trial_begin} as yyyy/MM/dd in either text.
            String sResult = (isPermitted(context, product) ?
                    context.getString(R.string.licensing_remainingTrialInfo_trialLeft).replace("{days_left}", String.valueOf(getTrialDaysLeft(context, product))) :
                    context.getString(R.string.licensing_remainingTrialInfo_trialEnded).replace("{days_total}", String.valueOf(product.TrialDays)));
            return sResult.replace("{trial_begin}", oT.DateTime.getDateAsString(getTrialBegin(context, product), dateFormat2Display));
        }
    }

    /**
     * The price text as formatted by the store, or "" until details for the SKU are cached.
     */
    public String getCachedPrice(Product product) {
        SkuDetails sku = getCachedSkuDetails(product);
        if (sku != null) {
            return sku.getPrice();
        } else {
            return "";
        }
    }

    public boolean isAnyPriceMissing(Context context) {
        for (Product item : getListOfProducts()) {
            // Items already permitted, or whose add-ons cover a package, do not need a price.
            if (!isPermanentlyPermitted(context, item) && !isPackagePurchased(context, item) && getCachedPrice(item).equals("")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null until a query has returned details for this SKU.
     */
    public SkuDetails getCachedSkuDetails(Product product) {
        int index = getIndexOfSkuDetails(product.SKU);
        if (index >= 0) {
            return cachedSkuDetails.get(index).second;
        } else {
            return null;
        }
    }
    /**
     * Linear scan by SKU; -1 means no cached details, which the callers treat as absent.
     */
    private int getIndexOfSkuDetails(String SKU) {
        for (int i = 0; i < cachedSkuDetails.size(); i++) {
            if (cachedSkuDetails.get(i).first.equals(SKU)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The tester flag is kept in its own encrypted file: true writes it once, and false deletes
     * it.
     */
    public void setTester(Context context, boolean bTester) {
        if(bTester) {
            if(!isTester(context)) {
                oT.IO.writeAllText(context, Data.Filenames.IsTester, oT.Cryptography.encrypt(oT.YN(true)));
            }
        } else {
            oT.IO.deleteFile(context, Data.Filenames.IsTester);
        }
    }
    /**
     * Read from the file on every call, unlike purchase states, which are cached.
     */
    public boolean isTester(Context context) {
        return oT.readYN(oT.Cryptography.decrypt(oT.IO.readAllText(context, Data.Filenames.IsTester)));
    }

    /**
     * Asked of the client on every call, so billingClient must exist by then; the callers reach it
     * only after checking that the client is ready.
     */
    private boolean isSubscriptionSupported() {

        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            return true;
        } else {
            Log.w("Avia", "Billing: isSubscriptionSupported() error: " + billingResult.getDebugMessage());
            return false;
        }
    }

    public String getPurchseSateToDisplay(Context context, Product item) {

        // States are checked from strongest to weakest: own purchase, a paid-for package, all
        // add-ons owned, then pending.
        String sDescription = "";

        if (isPurchased(context, item)) {
            sDescription = context.getString(R.string.premium_purchase_state_purchased);
        } else if(isPackagePaidFor(context, item)) {
            // This branch is reached only through a paid-for package, so one is found here.
            sDescription = context.getString(R.string.licensing_purchased_partOfPackage).replace("{package}", context.getString(getPaidForPackage(context, item).iProductName));
        } else if (isPackagePurchased(context, item)) {
            sDescription = context.getString(R.string.licensing_purchased_allPackageAddOns);
        } else {
            if (isPending(item)) {
                sDescription = context.getString(R.string.premium_purchase_state_pending);
            }
        }
        
        // The tester note goes on its own line, or stands alone; because it makes the text
        // non-empty, no price is ever shown to testers.
        if (isTester(context)) {
            sDescription += (sDescription.equals("") ? "" : "\n") + context.getString(R.string.premium_purchase_state_BetaTester);            
        }            

        // A price is shown only when no state text applies. The cached store price comes first,
        // then the default string, then "unknown".
        if (sDescription.equals("")) {
            if(!getCachedPrice(item).equals("")) {
                sDescription = getCachedPrice(item);
            } else if(item.defaultPriceStringID!=-1) {
                sDescription = context.getString(item.defaultPriceStringID);
            } else {
                sDescription = context.getString(R.string.premium_purchase_state_price_unknown);
            }
        }

        return sDescription;
    }

    public void setSubscribeString(Context context, Product item, MaterialButton button) {
        // An owned subscription is managed on Google Play, and one covered by a package or a tester
        // needs no button. Owning a part of this package offers a change; else Play's free trial
        // (if the store offers one) is named.
        if (isPurchased(context, item)) {
            button.setText(R.string.subscription_Manage);
        } else if (isPermanentlyPermitted(context, item)) {
            button.setVisibility(View.GONE);
            return;
        } else if (isAnyPartPurchased(context, item)) {
            button.setText(R.string.subscription_Change);
        } else {
            // The subscribe text with a trial is chosen only when the cached details name a
            // free-trial period.
            SkuDetails sku = getCachedSkuDetails(item);
            button.setText((sku != null && !sku.getFreeTrialPeriod().equals("")) ? R.string.subscription_Subscribe_withTrial : R.string.subscription_Subscribe);
        }
        // Every branch except the hidden one ends here, so a button that was hidden earlier is
        // shown again.
        button.setVisibility(View.VISIBLE);
    }
    /**
     * True as soon as one add-on that lists this package is purchased; unlike isPackagePurchased,
     * not every add-on is needed.
     */
    private boolean isAnyPartPurchased(Context context, Product packageProduct) {
        for (Product product : getListOfProducts()) {
            if (product.SKU_Packages != null && product.SKU_Packages.contains(packageProduct.SKU) && isPurchased(context, product)) {
                return true;
            }
        }
        return false;
    }

    public void openGooglePlayForSubscription(Context context, Product item) {
        // Google Play's page of this app's subscription, where it is managed or cancelled.
        oT.Intent.openUrlInBrowser(context, "https://play.google.com/store/account/subscriptions?sku=" + item.SKU + "&package=" + context.getPackageName());
    }
    public String getDiscountPercentString(int centsDiscounted, int centsNotDiscounted) {
        // A saving is shown only when the full price is above the discounted one. A missing
        // package-item price arrives as -1 and yields an empty string.
        if(centsDiscounted>=0 && centsNotDiscounted>centsDiscounted) {
            // Rounds the saving down to a multiple of 5 after adding one percentage point.
            // Example: 700 against 1000 cents gives 1 - 0.7 + 0.01 = 0.31, floor(0.31 / 0.05) = 6,
            // so "30%". With 760 against 1000 it gives 0.25 / 0.05 = 5, so "25%".
            int percent = (int) Math.floor((1d - (double) centsDiscounted / (double) centsNotDiscounted + 0.01) / 0.05) * 5;
            return percent + "%";
        } else {
            return "";
        }
    }

    public String getDiscountPercentString(Context context, Product product) {
        // Without cached details there is no store price to compare, so no discount is shown.
        SkuDetails sku = getCachedSkuDetails(product);
        if(sku==null) {
            return "";
        }
        //Compares the cached price with the default price string
        String currency = sku.getPriceCurrencyCode();
        // The comparison is made only for these currency codes. For any other code the digit-only
        // amounts are not compared.
        if(!currency.equals("USD") &&
                !currency.equals("EUR") &&
                !currency.equals("GBP") &&
                !currency.equals("CHF")) {
            //Calculation only supported for USD/EUR/GBP/CHF
                return "";
        }
        String sNotDiscounted = context.getString(product.defaultPriceStringID);
        // The default price string is reduced to its digits and read as cents, so "$9.99" becomes
        // 999. It is compared with the cached price, reduced the same way, and a value that cannot
        // be read becomes -1, which shows no discount.
        return getDiscountPercentString(getPriceCents(product), oT.cInt(oT.stripNonDigits(sNotDiscounted),-1));
    }
    private int getPriceCents(Product item) {
        // Returns the cached Play price as a digit-only integer, so "€4,99" becomes 499. It
        // returns -1 when no price is cached or the digits cannot be read.
        return oT.cInt(oT.stripNonDigits(getCachedPrice(item)),-1);
    }

    /**
     * The key Security.verifyPurchase checks every purchase signature against; a purchase that
     * fails the check is treated as not bought.
     */
    protected abstract String base64EncodedPublicKey();

    /*===========================Google Play Licensing API features===================================*/

    public EasyLicensing() {
        // Each instance creates its own account handler and API handler.
        accountHandler = new AccountHandler();
        apiHandler = new LicensingAPIHandler();
    }

    /**
     * Checked at call time; a true result turns off local revocation and allows every push and
     * sync.
     */
    public abstract boolean useAPI(Context context);

    /**
     * The user account is resolved first. Without the API nothing happens; with no account nothing
     * is pushed, and the next sync tries again while bPushedPurchaseToAPI is false.
     */
    private void confirmPurchaseWithAPI(final Context context, final Product product, final String sPurchaseToken) {
        if (useAPI(context)) {
            accountHandler.doWithUserAccount(context, new OnUserAccountListener() {
                @Override
                public void onAccountAvailable(Context context, String sEmail) {
                    confirmPurchaseWithAPI(context, sEmail, product, sPurchaseToken);
                }

                @Override
                public void onAccountUnavailable(Context context) {
                }
            });
        }
    }
    private void confirmPurchaseWithAPI(final Context context, String sEmail, final Product product, final String sPurchaseToken) {
        // Products with bSyncWithAPI false are never pushed, so their local state alone decides.
        if (useAPI(context) && product.bSyncWithAPI) {
           // The product's display name is sent along with the SKU and the token.
           apiHandler.pushPurchase(context, sEmail, context.getString(product.iProductName), product.SKU, sPurchaseToken, new OnPurchasePushedListener() {
               @Override
               public void onPurchasePushed(Context context, String sServerReplyPurchaseToken, boolean bPurchaseValid, boolean bSyncPending) {
                   PurchaseState state = getPurchaseState(context, product.SKU);
                   // Applies the reply only if the stored token is still the one that was pushed.
                   // A token replaced in the meantime is not overwritten by a stale answer.
                   if(state.purchaseToken.equals(sServerReplyPurchaseToken)) {
                       state.bTokenValid = bPurchaseValid;
                       state.bPushedPurchaseToAPI = true;
                       savePurchaseState(context, state);
                       Log.d("Avia","Purchase handled by API for " + product.SKU + ". Token validity: " + oT.YN(bPurchaseValid));
                   }
               }
               // A failed push changes nothing, so bPushedPurchaseToAPI stays false and the next
               // sync tries again.
               @Override
               public void onFailure(Context context) {

               }
           });
        }
    }
    /**
     * The trial is pushed by querying the API for this SKU; the reply is applied through
     * handleAPIQueryResponse, and only then is the trial marked as pushed.
     */
    private void pushTrialBeginToAPI(final Context context, final Product product) {
        if (useAPI(context) && product.bSyncWithAPI) {
            accountHandler.doWithUserAccount(context, new OnUserAccountListener() {
                @Override
                public void onAccountAvailable(Context context, String sEmail) {
                    apiHandler.queryAPI(context, sEmail, product.SKU, new OnAPIQueryFinishedListener() {
                        @Override
                        public void onAPIQueryFinished(Context context, boolean bTester, APIProductItem[] productItems) {
                            handleAPIQueryResponse(context, bTester, productItems);
                            PurchaseState state = getPurchaseState(context,product.SKU);
                            state.bPushedTrialToAPI=true;
                            savePurchaseState(context,state);
                        }
                        // On failure the pushed flag stays as it was, so the next sync queries
                        // this SKU again if it is still false.
                        @Override
                        public void onFailure(Context context) {
                        }
                    });
                }

                @Override
                public void onAccountUnavailable(Context context) {

                }
            });
        }
    }
    /**
     * Runs the per-product pushes and a full API query off the UI thread, holding the licensing
     * object and the account name for the run.
     */
    private static class Async_SyncWithAPI extends LegacyAsyncTask<Context, Void, Context> {

        EasyLicensing easyLicensing;
        String sEmail;

        Async_SyncWithAPI(EasyLicensing mEasyLicensing, String mEmail) {
            this.easyLicensing = mEasyLicensing;
            this.sEmail = mEmail;
        }

        @Override
        protected Context doInBackground(Context... contexts) {

            // Only the first context passed in is used.
            Context context = contexts[0];

            // The pushes come first, product by product, and then the full query. The pushes only
            // start async work, so the full query can answer before they do.
            for(Product product: easyLicensing.getListOfProducts()) {
                PurchaseState state = easyLicensing.getPurchaseState(context,product.SKU);

                // Items with bSyncWithAPI false are never pushed, and their flags stay as they
                // are.
                if (state.dTrialBegin != null && !state.bPushedTrialToAPI && product.bSyncWithAPI) {
                    easyLicensing.pushTrialBeginToAPI(context,product);
                }
                if (!state.purchaseToken.equals("") && !state.bPushedPurchaseToAPI && product.bSyncWithAPI) {
                    easyLicensing.confirmPurchaseWithAPI(context, sEmail, product, state.purchaseToken);
                }
            }
            // An empty SKU asks the API for all products. The sync counts as finished only in the
            // callback, so that is where the 15-minute timer and the running flag are reset.
            easyLicensing.apiHandler.queryAPI(context, sEmail, "", new OnAPIQueryFinishedListener() {
                @Override
                public void onAPIQueryFinished(Context context, boolean bTester, APIProductItem[] productItems) {
                    easyLicensing.handleAPIQueryResponse(context, bTester, productItems);
                    easyLicensing.dLastSyncWithAPI = oT.DateTime.getUTCdatetimeAsDate();
                    easyLicensing.bSyncingWithAPI = false;
                }
                @Override
                public void onFailure(Context context) {
                    easyLicensing.dLastSyncWithAPI = oT.DateTime.getUTCdatetimeAsDate();
                    easyLicensing.bSyncingWithAPI = false;
                }
            });
            // Returns as soon as the query has started; the gate flags are reset later, in its
            // callbacks.
            return context;
        }
    }

    private void syncWithAPI(Context context) {
        // Example: with the last sync 14 minutes ago nothing happens; at 15 minutes or more a new
        // sync can start.
        if (useAPI(context) && !bSyncingWithAPI && oT.Device.isNetworkAvailable(context)) {
            // Syncs at most once every 15 minutes and never while a sync is running.
            if (dLastSyncWithAPI == null || oT.DateTime.getMinutesDiff(oT.DateTime.getUTCdatetimeAsDate(), dLastSyncWithAPI) >= 15) { //once every ~15 minutes only
                // Without an available account nothing starts and the flag is not set, so the next
                // query completion tries again.
                if (accountHandler.isUserAccountAvailable(context)) {
                    // The flag is set before the account callback. If that callback never comes or
                    // reports no account, the flag stays set and blocks later syncs.
                    bSyncingWithAPI = true;
                    final EasyLicensing easyLicensing = this;
                    accountHandler.doWithUserAccount(context, new OnUserAccountListener() {
                        @Override
                        public void onAccountAvailable(Context context, String sEmail) {
                            // The work runs on LegacyAsyncTask's thread pool, with the context
                            // from the account callback.
                            new Async_SyncWithAPI(easyLicensing, sEmail).executeOnExecutor(LegacyAsyncTask.THREAD_POOL_EXECUTOR, context);
                        }

                        @Override
                        public void onAccountUnavailable(Context context) {

                        }
                    });
                }
            }
        }
    }

    private void handleAPIQueryResponse(Context context, boolean bTester, APIProductItem[] productItems) {

        // The API reply sets or clears the tester flag on every query.
        setTester(context,bTester);

        // productItems is iterated directly, so the reply must carry an array, which may be empty.
        for (APIProductItem apiItem: productItems) {

            // A state is created and cached for every SKU the server names, even one missing from
            // the product list.
            PurchaseState state = getPurchaseState(context, apiItem.SKU);

            // bDirty keeps unchanged states from being written back.
            boolean bDirty=false;

            // Only a non-empty server token overwrites the local token and its validity.
            if (apiItem.token != null && !apiItem.token.equals("")) {
                if (!state.purchaseToken.equals(apiItem.token)) {
                    state.purchaseToken = apiItem.token;
                    bDirty=true;
                }
                // Validity follows the server even when it marks a known token invalid, which
                // makes isPurchased false.
                if (state.bTokenValid != apiItem.purchased) {
                    state.bTokenValid = apiItem.purchased;
                    bDirty =true;
                }
                if (!state.bPushedPurchaseToAPI) {
                    state.bPushedPurchaseToAPI = true;
                    bDirty=true;
                }
            }
            // The dates are compared by day, so differences within the same UTC day are ignored.
            if(apiItem.trialBegin != null && (state.dTrialBegin == null || oT.DateTime.getDaysDiff(apiItem.trialBegin, state.dTrialBegin, "UTC") != 0)) {
                // The trial begin reported by the server replaces the local one.
                state.dTrialBegin = apiItem.trialBegin;
                bDirty=true;
            }

            // Every SKU in the reply is marked as known to the server, whether or not it has a
            // trial.
            if (!state.bPushedTrialToAPI) {
                state.bPushedTrialToAPI = true;
                bDirty=true;
            }

            if(bDirty) {
                savePurchaseState(context, state);
                Log.d("Avia", "Updated purchase state by API for " + apiItem.SKU + ". Token validity: " + oT.YN(state.bTokenValid));
            }
        }
    }

    /**
     * Called when an acknowledgement reports that the item is not owned.
     */
    private void markPurchaseUnconfirmed(Context context, String SKU) {
        PurchaseState state = getPurchaseState(context, SKU);
        // Affects only tokens that were already pushed. Their flag is cleared so the next sync
        // pushes them again.
        if (!state.purchaseToken.equals("") && state.bPushedPurchaseToAPI) {
            state.bPushedPurchaseToAPI=false;
            savePurchaseState(context, state);
        }
    }
}

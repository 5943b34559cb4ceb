/*
 * Sends licensing calls through APIHandler's authenticated request path. pushPurchase registers a
 * purchase token for an SKU and email, and queryAPI fetches the tester flag and products for an
 * email. Each call builds its own headers and hands them, with an OnResponseListener, to
 * performAuthenticatedRequest. The parsed status then becomes calls on a licensing listener. When
 * a purchase belongs to another email, a non-cancelable dialog offers two choices, and either one
 * calls pushPurchase again, so one push can lead to a second request.
 */
package co.melvetro.ot.api.licensing;

import android.content.Context;
import android.content.DialogInterface;

import co.melvetro.ot.R;
import co.melvetro.ot.account.AccountHandler;
import co.melvetro.ot.api.APIHandler;
import co.melvetro.ot.oT;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LicensingAPIHandler extends APIHandler
{
    /**
     * pushPurchase returns the purchase statuses from validResponseCodes, so APIHandler passes
     * them on to onResponse like OK instead of logging them and reporting failure.
     */
    private static final String REQUEST_HEADER_PRODUCT_SKU = "X-Avia-SKU", REQUEST_HEADER_PURCHASE_TOKEN = "X-Avia-PurchaseToken",
        RESPONSE_PURCHASE_INVALID = "PURCHASE INVALID", RESPONSE_PURCHASE_PENDING = "PURCHASE PENDING", RESPONSE_PURCHASE_IN_USE = "PURCHASE IN USE",
        REQUEST_HEADER_TRANSFER_TOKEN = "X-Avia-TransferToken";

    /**
     * Always pushes without the transfer header; only the dialog's transfer choice sets it.
     */
    public void pushPurchase(Context context, String sEmail, String sProductName, String SKU, String sPurchaseToken, OnPurchasePushedListener onPurchasePushedListener)
    {
        pushPurchase(context, sEmail, sProductName, SKU, sPurchaseToken, false, onPurchasePushedListener);
    }

    private void pushPurchase(final Context context, final String sEmail, final String sProductName, final String SKU, final String sPurchaseToken, final boolean bTransferPurchase,
                              final OnPurchasePushedListener onPurchasePushedListener)
    {
        // Holds at most three headers here; APIHandler adds the email, security token and package
        // name headers before sending.
        HashMap<String, String> requestHeaders = new HashMap<>(5);

        requestHeaders.put(REQUEST_HEADER_PRODUCT_SKU, SKU);
        requestHeaders.put(REQUEST_HEADER_PURCHASE_TOKEN, sPurchaseToken);
        // Sent as the string "true" only when the user chose to move the purchase to the current
        // email.
        if ( bTransferPurchase )
            requestHeaders.put(REQUEST_HEADER_TRANSFER_TOKEN, "true");

        performAuthenticatedRequest(context, "https://api.appvendor.example/licensing/purchase", sEmail, requestHeaders, new OnResponseListener()
        {
            @Override
            public List<String> validResponseCodes()
            {
                // A status in this list still has to pass APIHandler's security token check before
                // onResponse runs.
                return Arrays.asList(LicensingAPIHandler.RESPONSE_PURCHASE_INVALID, LicensingAPIHandler.RESPONSE_PURCHASE_PENDING, LicensingAPIHandler.RESPONSE_PURCHASE_IN_USE);
            }

            @Override
            public void onResponse(final Context context, String sResponse)
            {
                final PurchaseResponse purchaseResponse = oT.getGson().fromJson(sResponse, PurchaseResponse.class);
                // onResponse only runs when the status is OK or one of the listed codes, so status
                // is non-null here; PurchaseResponse parses the same JSON again to reach data.
                switch (purchaseResponse.status)
                {
                    case RESPONSE_OK:
                        onPurchasePushedListener.onPurchasePushed(context, sPurchaseToken, true);
                        break;
                    case RESPONSE_PURCHASE_IN_USE: /* The purchase is already associated with a different email address */
                        /* There are two things we can do: Let the user either switch to the user account of the other
                         * email address, or transfer the purchase over to the current email. */
                        String sText = context.getString(R.string.licensing_purchaseAlreadyInUse).replace("{product}", sProductName).replace("{current_email}", sEmail).replace("{other_email}",
                                purchaseResponse.data).trim();
                        // data names the email that owns the purchase: it fills {other_email} in
                        // the message and is the target of the first choice.
                        oT.Alert.TwoButtonsNoTitleNotCancelable(context, sText,
                                context.getString(R.string.licensing_purchaseAlreadyInUse_SwitchUserAccount), context.getString(R.string.licensing_purchaseAlreadyInUse_TransferPurchase),
                                new DialogInterface.OnClickListener()
                                {
                                    // Stores the other email as the user account and then retries
                                    // with it, so the new request carries that email and a token
                                    // encrypted from it.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Switch the user account to the email the purchase belongs to
                                        new AccountHandler().setUserAccount(context, purchaseResponse.data);
                                        // then try again to push the purchase
                                        pushPurchase(context, purchaseResponse.data, sProductName, SKU, sPurchaseToken, false, onPurchasePushedListener);
                                    }
                                },
                                new DialogInterface.OnClickListener()
                                {
                                    // Keeps the current email and adds the transfer header; the
                                    // server's answer runs through this same status switch again.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        /* Ask the server to transfer the purchase to the current email address. */
                                        pushPurchase(context, sEmail, sProductName, SKU, sPurchaseToken, true,
                                                onPurchasePushedListener);
                                    }
                                }
                        );
                        break;
                    case RESPONSE_PURCHASE_INVALID: /* The purchase token is invalid. */
                        // An invalid token is a completed answer, not a failure, so the listener
                        // gets bValid false.
                        onPurchasePushedListener.onPurchasePushed(context, sPurchaseToken, false);
                        break;
                }
            }

            @Override
            public void onFailure(Context context)
            {
                // Reached on no network, a missing key, an empty or unparsable response, an error
                // status or a bad security token; the context is null when the request never
                // completed.
                onPurchasePushedListener.onFailure(context);
            }
        });
    }

    /**
     * The result arrives later on the listener; an empty or null SKU sends no SKU header.
     */
    public void queryAPI(Context context, String sEmail, String SKU, final OnAPIQueryFinishedListener onAPIQueryFinishedListener)
    {
        HashMap<String, String> requestHeaders = new HashMap<>();
        // Get all products associated with this email if SKU argument is not specified
        if ( SKU != null && !SKU.equals("") )
            requestHeaders.put(REQUEST_HEADER_PRODUCT_SKU, SKU);
        performAuthenticatedRequest(context, "https://api.appvendor.example/licensing/query", sEmail, requestHeaders, new OnResponseListener()
        {
            @Override
            public List<String> validResponseCodes()
            {
                // Null means only OK counts as success; APIHandler checks the list for null before
                // using it.
                return null;
            }

            @Override
            public void onResponse(Context context, String sResponse)
            {
                // products stays null when the JSON has no products field, and that null is passed
                // on to the listener.
                QueryResponse queryResponse = oT.getGson().fromJson(sResponse, QueryResponse.class);
                onAPIQueryFinishedListener.onAPIQueryFinished(context, queryResponse.tester, queryResponse.products);
            }

            @Override
            public void onFailure(Context context)
            {
                onAPIQueryFinishedListener.onFailure(context);
            }
        });
    }

    /**
     * data is only read for PURCHASE IN USE, where it holds the email that owns the purchase.
     */
    static class PurchaseResponse extends AuthenticatedResponse
    {
        public String data = "";
    }

    static class QueryResponse extends AuthenticatedResponse
    {
        public boolean tester = false;
        public APIProductItem[] products = null;
    }
}

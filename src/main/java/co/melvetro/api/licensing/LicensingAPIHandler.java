package co.melvetro.api.licensing;

import android.content.Context;

import co.melvetro.api.APIHandler;
import co.melvetro.api.Data;
import co.melvetro.api.R;
import co.melvetro.ot.account.AccountHandler;
import co.melvetro.ot.oT;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Handler for the licensing endpoints, registered with the base handler under the name
 * "Licensing"; all requests are authenticated against a user email.
 */
public class LicensingAPIHandler extends APIHandler {
	private static final String REQUEST_HEADER_PRODUCT_SKU = "X-Avia-SKU";
	private static final String REQUEST_HEADER_PURCHASE_TOKEN = "X-Avia-PurchaseToken";
	private static final String REQUEST_HEADER_TRANSFER_TOKEN = "X-Avia-TransferToken";
	
	private static final String RESPONSE_PURCHASE_INVALID = "PURCHASE INVALID";
	private static final String RESPONSE_PURCHASE_PENDING = "PURCHASE PENDING";
	private static final String RESPONSE_PURCHASE_IN_USE = "PURCHASE IN USE";
	
	public LicensingAPIHandler() {
		super("Licensing");
	}
	
	/**
	 * Pushes a purchase to the API and reports through the callback whether the purchase token is valid
	 * @param context app context
	 * @param sEmail user email
	 * @param sProductName the product name
	 * @param SKU the product sku
	 * @param sPurchaseToken purchase token
	 * @param onPurchasePushedListener callback
	 */
	void pushPurchase(Context context, String sEmail, String sProductName, String SKU, String sPurchaseToken, OnPurchasePushedListener onPurchasePushedListener) {
		pushPurchase(context, sEmail, sProductName, SKU, sPurchaseToken, false, onPurchasePushedListener);
	}
	
	/**
	 * Pushes a purchase to the API and reports back to the listener; if the purchase is already in use by another account,
	 * the user is asked to either switch to that account or transfer the purchase, and the purchase is pushed again
	 * @param context app context
	 * @param sEmail user email
	 * @param sProductName the product name
	 * @param SKU the product sku
	 * @param sPurchaseToken purchase token
	 * @param bTransferPurchase transfer the purchase to this email
	 * @param onPurchasePushedListener callback
	 */
	private void pushPurchase(Context context, final String sEmail, final String sProductName, final String SKU, final String sPurchaseToken, final boolean bTransferPurchase, final OnPurchasePushedListener onPurchasePushedListener) {
		
		// Sized for the at most three headers this method adds.
		HashMap<String, String> additionalHeaders = new HashMap<>(5);
		additionalHeaders.put(REQUEST_HEADER_PRODUCT_SKU, SKU);
		additionalHeaders.put(REQUEST_HEADER_PURCHASE_TOKEN, sPurchaseToken);
		// The transfer header is sent only when the user chose to move an in-use purchase to the
		// current account; a plain push omits it.
		if (bTransferPurchase)
			additionalHeaders.put(REQUEST_HEADER_TRANSFER_TOKEN, "true");
		
		performAuthenticatedRequest(context,
				new AuthenticatedRequest(Data.Cloud.Licensing.pushPurchase, sEmail, true, additionalHeaders, null),
				new OnResponseListener() {
			@Override
			public List<String> validResponseCodes() {
				// These status strings are accepted as answers rather than failures, so they reach
				// onResponse instead of onFailure.
				return Arrays.asList(RESPONSE_PURCHASE_INVALID, RESPONSE_PURCHASE_PENDING, RESPONSE_PURCHASE_IN_USE);
			}
			
			@Override
			public boolean onResponse(final Context contextUIThread, String sResponse) {
				PurchaseResponse responseObject = oT.Json.fromJson(sResponse, PurchaseResponse.class);
				// An unparsable body is treated as handled, and the listener is never called in
				// that case.
				if (responseObject == null)
					return true;
				
				//Run on UI thread to show alert messages or call the purchase validity callbacks
				oT.Threading.runOnUiThread(() -> {
					// Any status other than the ones listed, including RESPONSE_PURCHASE_PENDING,
					// falls to default and leaves the listener uncalled.
					switch (responseObject.status) {
						case "OK":
							onPurchasePushedListener.onPurchasePushed(contextUIThread, sPurchaseToken, true, responseObject.syncPending);
							break;
						
						case RESPONSE_PURCHASE_INVALID:
							onPurchasePushedListener.onPurchasePushed(contextUIThread, sPurchaseToken, false, responseObject.syncPending);
							break;
						
						case RESPONSE_PURCHASE_IN_USE:
							//The purchase is already linked with another user account, which is given in responseObject.data;
							//the user may either switch to that account or transfer the purchase to the current one
							String s4 = contextUIThread.getString(R.string.licensing_purchaseAlreadyInUse).replace("{product}", sProductName).replace("{current_email}", sEmail).replace("{other_email}", responseObject.data).trim();
							
							oT.Alert.TwoButtonsNoTitleNotCancelable(contextUIThread,
									s4,
									contextUIThread.getString(R.string.licensing_purchaseAlreadyInUse_SwitchUserAccount),
									contextUIThread.getString(R.string.licensing_purchaseAlreadyInUse_TransferPurchase),
									(dialogInterface, i) -> {
										//Switch to the user account already associated with the purchase
										AccountHandler accountHandler = new AccountHandler();
										// The account is switched before the re-push so the
										// following request runs as the owning account.
										accountHandler.setUserAccount(contextUIThread, responseObject.data);
										
										//Push purchase with the new user account
										pushPurchase(contextUIThread, responseObject.data, sProductName, SKU, sPurchaseToken, false, onPurchasePushedListener);
									}, (dialogInterface, i) -> {
										//Transfer the purchase to the user account currently logged in
										pushPurchase(contextUIThread, sEmail, sProductName, SKU, sPurchaseToken, true, onPurchasePushedListener);
									});
							break;
						
						default:
							break;
					}
				});
				
				// Returning true here means the response was consumed, even though the listener
				// runs later on the UI thread.
				return true;
			}
			
			@Override
			public void onFailure(Context context, String sResponseCode) {
				// Failures are also passed back on the UI thread so listeners can touch views in
				// either case.
				oT.Threading.runOnUiThread(() -> onPurchasePushedListener.onFailure(context));
			}
		});
	}
	
	/**
	 * Queries the API for available products and tester status given a user email
	 * @param context app context
	 * @param sEmail user email
	 * @param SKU product of interest
	 * @param onAPIQueryFinishedListener callback
	 */
	void queryAPI(Context context, String sEmail, String SKU, OnAPIQueryFinishedListener onAPIQueryFinishedListener) {
		// The SKU header is optional here; null or empty means no particular product is asked
		// about.
		HashMap<String, String> additionalHeaders = new HashMap<>();
		if (SKU != null && !SKU.isEmpty())
			additionalHeaders.put(REQUEST_HEADER_PRODUCT_SKU, SKU);
		
		performAuthenticatedRequest(context,
				new AuthenticatedRequest(Data.Cloud.Licensing.query, sEmail, true, additionalHeaders, null),
				new OnResponseListener() {
			@Override
			public List<String> validResponseCodes() {
				// Null means no extra status strings are accepted as valid answers.
				return null;
			}
			
			@Override
			public boolean onResponse(Context contextUIThread, String sResponse) {
				QueryResponse responseObject = oT.Json.fromJson(sResponse, QueryResponse.class);
				// A body that cannot be parsed is still reported as handled, without calling
				// either listener method.
				if (responseObject != null) {
					oT.Threading.runOnUiThread(() -> onAPIQueryFinishedListener.onAPIQueryFinished(contextUIThread, responseObject.tester, responseObject.products));
				}
				return true;
			}
			
			@Override
			public void onFailure(Context context, String sResponseCode) {
				oT.Threading.runOnUiThread(() -> onAPIQueryFinishedListener.onFailure(context));
			}
		});
	}
	
	// region Inner Class Response Types
	
	static class QueryResponse extends AuthenticatedResponse {
		public boolean tester = false;
		public APIProductItem[] products = null;
	}
	
	static class PurchaseResponse extends AuthenticatedResponse {
		/**
		 * Holds the email of the account owning the purchase when the status is
		 * RESPONSE_PURCHASE_IN_USE; empty otherwise.
		 */
		public String data = "";		//In case of RESPONSE_PURCHASE_IN_USE
		public boolean syncPending = false;
	}
	
	// endregion
}

package co.melvetro.api.licensing;

import android.content.Context;

/**
 * Receives the answer to pushPurchase on the UI thread.
 */
interface OnPurchasePushedListener {
	/**
	 * Called when the API answered on a pushed purchase
	 * @param context context to be used from here on
	 * @param purchaseToken purchase token
	 * @param bValid whether the purchase is valid or not, according to the API
	 * @param bSyncPending whether the API reports a pending sync
	 */
	void onPurchasePushed(Context context, String purchaseToken, boolean bValid, boolean bSyncPending);
	
	/**
	 * Called when the request failed, with no validity information.
	 */
	void onFailure(Context context);
}

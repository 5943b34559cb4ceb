/*
 * Callback for a licensing query: tester flag and product list, or failure.
 */
package co.melvetro.api.licensing;

import android.content.Context;

interface OnAPIQueryFinishedListener {
	void onAPIQueryFinished(Context context, boolean tester, APIProductItem[] products);
	void onFailure(Context context);
}

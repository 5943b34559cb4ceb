/*
 * Builds the purchase screen for the products defined in Data.Licensing as two tabs, Professional
 * and Modular. getLicensingTabs assembles the purchase items, and each item's
 * doIfEligibleToPurchase override decides whether a purchase may start, based on whether pLicense
 * has been purchased. Subscription items share logSubscriptionToFacebookAds, which turns on
 * statistics and logs a subscribe event with a price taken from the product's default price
 * string. The Weather item also builds its own description, adding trial info for both weather and
 * auto-routing.
 */
package com.caldevan.aviamap.licensing;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import co.melvetro.api.licensing.EasyLicensing;
import co.melvetro.api.licensing.EasyLicensingActivity;
import co.melvetro.api.licensing.OnPurchaseFinishedListener;
import co.melvetro.api.licensing.Product;
import co.melvetro.api.sync.EasySync;
import co.melvetro.ot.account.AccountHandler;
import co.melvetro.ot.oT;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicensingActivity extends EasyLicensingActivity {


	/**
	 * Called by the purchase items when a purchase ends; only the success path does anything.
	 */
	private final OnPurchaseFinishedListener logSubscriptionToFacebookAds = new OnPurchaseFinishedListener()
	{
		@Override
		public void OnSuccess(Product product, boolean isPreviouslyOwned) {
			// Purchases that were already owned are not reported, so only new subscriptions are
			// logged.
			if (isPreviouslyOwned) return;

			// Statistics are switched on before the event is logged.
			Tools.setSendStatisticsEnabled(context, true);

			Bundle params = new Bundle();
			// The currency is always USD, whatever the locale of the price string.
			params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
			double price = 0;
			if(product!=null) {
				// The price comes from the product's default price resource, not the store price.
				// Its non-digit characters are stripped and the converted value is divided by
				// 100.0, so digits 499 give 4.99. With a null product, the price stays 0 and no
				// content ID is set.
				price = oT.cInt(oT.stripNonDigits(context.getString(product.defaultPriceStringID)), Integer.valueOf(0)) / 100.0;
				params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, product.SKU);
			}

			AppEventsLogger.newLogger(context).logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE, price, params);
		}

		// Failed purchases are neither logged nor reported.
		@Override
		public void OnFailure(Product product, String failureMessage) {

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



	@Override
	protected int getDisclaimer() {
		return R.string.disclaimer;
	}

	@Override
	protected List<EasyLicensingActivity.LicensingTab> getLicensingTabs() {
		// The Professional tab is hidden only for users who own the license but not Professional;
		// a user who owns both still sees it.
		List<EasyLicensingActivity.LicensingTab> Tabs = new ArrayList<>();

		//Add the Professional Tab
		if(!Data.Licensing.isPurchased(context, Data.Licensing.pLicense) || Data.Licensing.isPurchased(context, Data.Licensing.pProfessional))
		Tabs.add(new EasyLicensingActivity.LicensingTab(co.melvetro.api.R.string.premium_tab_professional, Collections.singletonList(new EasyLicensingActivity.SyncPurchaseItem(context, Data.Sync, Data.Licensing.pProfessional, false, R.string.licensing_Professional_Description, R.string.licensing_dialog_professional_purchased, co.melvetro.api.R.string.sync_provideAccount, co.melvetro.api.R.string.sync_provideAccount_Title, logSubscriptionToFacebookAds){
			// When the license is already owned, neither super nor the listener is called, so the
			// purchase simply does not start.
			@Override
			public void doIfEligibleToPurchase(final Context context, final EasyLicensing easyLicensing, final DoIfEligibleToPurchaseListener listener) {
				//Launch the purchase only if the License has not been purchased
				if(!Data.Licensing.isPurchased(context, Data.Licensing.pLicense)) super.doIfEligibleToPurchase(context, easyLicensing, listener);
			}
		})));

		//Build the items of the Modular Tab
		List<PurchaseItem> purchaseItems = new ArrayList<>();

		// Buying the license switches statistics on before the normal eligibility check runs.
		purchaseItems.add(new PurchaseItem(Data.Licensing.pLicense, true, R.string.licensing_License_BuyLicense, R.string.licensing_License_Description, R.string.licensing_dialog_license_purchased, null){
			@Override
			public void doIfEligibleToPurchase(Context context, EasyLicensing easyLicensing, DoIfEligibleToPurchaseListener listener) {
				Tools.setSendStatisticsEnabled(context, true);
				super.doIfEligibleToPurchase(context, easyLicensing, listener);
			}
		});

		// Sync goes through ModularSyncPurchaseItem, so it can only be bought after the license.
		purchaseItems.add(new ModularSyncPurchaseItem(context, Data.Sync, Data.Licensing.pSync, false, R.string.licensing_Sync_Description, R.string.licensing_Sync_purchased, logSubscriptionToFacebookAds));


		// Weather uses the same license requirement and also lists the auto-routing trial under
		// its own description.
		purchaseItems.add(new ModularSyncPurchaseItem(context, Data.Sync, Data.Licensing.pWeather, false, R.string.licensing_Weather_Description, R.string.licensing_Weather_purchased, logSubscriptionToFacebookAds)
		{
			@Override
			public SpannableStringBuilder getDescription(final Context context, EasyLicensing easyLicensing) {
				SpannableStringBuilder Description = getDescriptionAndDiscount(context, easyLicensing);
				SpannableStringBuilder weatherInfo = getRemainingTrialInfoText(context, easyLicensing, Data.Licensing.pWeather);
				SpannableStringBuilder autoRoutingInfo = getRemainingTrialInfoText(context, easyLicensing, Data.Licensing.pAutoRouting);

				// One blank line separates the base description from the trial block, and it is
				// added only when at least one trial text is non-empty. Each present trial text
				// then starts on its own line behind an italic title.
				if(weatherInfo.length()>0 || autoRoutingInfo.length()>0) Description.append("\n");
				if(weatherInfo.length()>0) {
					Description.append("\n");
					Description.append(context.getString(R.string.licensing_Weather_TrialInfo_Title) + ": ", new StyleSpan(Typeface.ITALIC), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					Description.append(weatherInfo);
				}
				if(autoRoutingInfo.length()>0) {
					Description.append("\n");
					Description.append(context.getString(R.string.licensing_AutoRouting_TrialInfo_Title) + ": ", new StyleSpan(Typeface.ITALIC), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					Description.append(autoRoutingInfo);
				}

				return Description;
			}
		});

		//Add the Modular Tab
		Tabs.add(new LicensingTab(co.melvetro.api.R.string.premium_tab_modular, purchaseItems));
		return Tabs;
	}



	/**
	 * Sync subscription item for the Modular tab that requires pLicense to be purchased before its
	 * purchase can start.
	 */
	private class ModularSyncPurchaseItem extends SyncPurchaseItem {
		public ModularSyncPurchaseItem(Context context, EasySync Sync, Product product, boolean includeDiscountedProductInPurchase, int descriptionResId, int thankYouResId, OnPurchaseFinishedListener onFinished) {
			super(context, Sync, product, includeDiscountedProductInPurchase, descriptionResId, thankYouResId, onFinished);
		}

		@Override
		public void doIfEligibleToPurchase(final Context context, EasyLicensing easyLicensing, final DoIfEligibleToPurchaseListener listener) {
			// Without the license, an alert using the license-required title and message is shown
			// instead of calling the listener.
			if(easyLicensing.isPurchased(context, Data.Licensing.pLicense)) super.doIfEligibleToPurchase(context, easyLicensing,listener);
			else oT.Alert.OkOnly(context, R.string.licensing_Subscription_licenseRequired_Title, R.string.licensing_Subscription_licenseRequired);
		}
	}

}

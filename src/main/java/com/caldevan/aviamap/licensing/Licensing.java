/*
 * Defines the app's five billable products on top of EasyLicensing and decides which trial alert
 * to show for the license product. validateLicense starts initialization, and its callback runs
 * showMessages. That method returns at once for a permanent license. Otherwise it starts the
 * trial, then either blocks the user with an expired-trial dialog or shows a remaining-days
 * reminder at most once per distinct day count, tracked in a small file.
 */
package com.caldevan.aviamap.licensing;

import android.app.Activity;
import android.content.Context;

import co.melvetro.api.licensing.EasyLicensing;
import co.melvetro.api.licensing.Product;
import co.melvetro.ot.oT;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.util.Tools;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Licensing extends EasyLicensing {

	/**
	 * Declaration order matters: pLicense reads pProfessional.SKU, and pSync and pAutoRouting read
	 * pWeather.SKU, during field initialization, so moving a referenced product below its user is
	 * an illegal forward reference in Java.
	 */
	public final Product pProfessional = new Product("aviamaps_pro", -1, -1, null, Product.eType.Subscription, R.string.licensing_Professional_DefaultPrice, R.string.licensing_Professional_Title, true);
	public final Product pLicense = new Product("aviamap_license", 30, -1, Collections.singletonList(pProfessional.SKU), Product.eType.Product, R.string.licensing_License_DefaultPrice, R.string.licensing_License_Title, true);
	public final Product pWeather = new Product("aviamaps_weather", 30, -1, Collections.singletonList(pProfessional.SKU), Product.eType.Subscription, R.string.licensing_Weather_DefaultPrice, R.string.licensing_Weather_Title, true, false);
	public final Product pSync = new Product("aviamaps_sync", -1, -1, Collections.singletonList(pWeather.SKU), Product.eType.Subscription, R.string.licensing_Sync_DefaultPrice, R.string.licensing_Sync_Title, true);
	public final Product pAutoRouting = new Product("aviamaps_avra", 30, -1, Collections.singletonList(pWeather.SKU), Product.eType.Subscription, co.melvetro.ot.R.string.empty, co.melvetro.ot.R.string.empty, true);


	@Override
	protected String base64EncodedPublicKey() {
		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}

	/**
	 * Lists all five product fields, including pAutoRouting, which has no purchase item of its own
	 * on the licensing screen.
	 */
	@Override
	protected List<Product> getListOfProducts() {
		return Arrays.asList(pProfessional, pLicense, pSync, pWeather, pAutoRouting);
	}

	/**
	 * The success flag passed to the callback is ignored, so showMessages runs whether or not
	 * initialization succeeded.
	 */
	public void validateLicense(final MainActivity mainActivity) {
		initialize(mainActivity, false,
		success -> showMessages(mainActivity)
		);
	} 

	private void showMessages(final Activity activity) {
		try {
			// A permanently permitted license skips every trial step, including starting the
			// trial.
			if(isPermanentlyPermitted(activity, pLicense)) return;

			startTrial(activity, pLicense);

			// Once startTrial has run, a failed permission check means the license trial has run
			// out.
			if(!isPermitted(activity, pLicense)) {//trial expired
				String Msg = activity.getString(R.string.licensing_alert_trialExpired_Msg)+"\n\n"+getRemainingTrialInfo(activity, pLicense);

				// The dialog cannot be cancelled, so the user must either close the activity or go
				// to the licensing screen.
				new MaterialAlertDialogBuilder(activity, co.melvetro.ot.R.style.ThemeAlertDialog)
						.setMessage(Msg)
						.setTitle(R.string.licensing_alert_trialExpired_Title)
						.setCancelable(false)
						.setNegativeButton(R.string.licensing_alert_trialexpired_Close, (dialogInterface, i) ->  activity.finish())
						.setPositiveButton(R.string.licensing_alert_trialExpired_Buy, (dialogInterface, i) -> Tools.startLicensingActivity(activity))
						.create()
						.show()
				;
			} else {//trial days remaining

				int DaysRemaining = getTrialDaysLeft(activity, pLicense);
				// No reminder appears while the days left still equal pLicense.TrialDays, and the
				// stored count limits it to one showing per value. For example, with 30 trial days
				// and 27 left, a file holding 28 triggers the alert and is overwritten with 27, so
				// later launches on that count skip it.
				if( DaysRemaining < pLicense.TrialDays && !oT.IO.readAllText(activity, "licensing/trial_counterlastdisplayed.conf").equals(String.valueOf(DaysRemaining)) ) {
					// Writing before showing records the reminder as seen even if building the
					// alert then throws.
					oT.IO.writeAllText(activity,"licensing/trial_counterlastdisplayed.conf", String.valueOf(DaysRemaining));

					String Msg = activity.getString(R.string.licensing_alert_inTrial_Msg).trim()+"\n\n"+getRemainingTrialInfo(activity, pLicense);
					oT.Alert.TwoButtonsNoTitleNotCancelable(activity, Msg,
					activity.getString(co.melvetro.ot.R.string.ok),
					activity.getString(R.string.licensing_alert_inTrial_Buy),
					(dialog, BtnIndex) -> {},//OK Button clicked
					(dialog, BtnIndex) -> Tools.startLicensingActivity(activity));
				}
			}

		} catch (Exception e) {
			// Any failure in the checks or alerts is only printed, leaving the user in the app
			// with no message.
			e.printStackTrace();
		}
	}

	@Override
	protected void onEveryQueryFinished(final Context context, boolean isSuccessful) {

	}

	/**
	 * Always returns true without looking at the context.
	 */
	@Override
	public boolean useAPI(Context context) {
		return true;
	}
}

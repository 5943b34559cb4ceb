/*
 * Declares the app's four licensed products and the license check run at startup. validateLicense
 * waits for a user account, initializes the licensing state, and then showMessages runs. If the
 * license is not permanently permitted, the trial is started. Once the trial has expired, a dialog
 * blocks use until the user closes the app or opens the purchase screen. While the trial is
 * running, a reminder shows each time the count of remaining days changes.
 */
package com.caldevan.aviamap.util;

import android.app.Activity;
import android.content.Context;

import co.melvetro.api.licensing.EasyLicensing;
import co.melvetro.api.licensing.Product;
import co.melvetro.ot.account.OnUserAccountListener;
import co.melvetro.ot.oT;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Licensing extends EasyLicensing {

    /**
     * A product named in another's SKU list must be declared before it: pLicense and pWeather read
     * pProfessional.SKU, and pSync reads pWeather.SKU, during field initialization.
     */
    public final Product pProfessional = new Product("aviamaps_pro", -1, -1, null, Product.eType.Subscription, R.string.licensing_Professional_DefaultPrice, R.string.licensing_Professional_Title, true);
    public final Product pLicense = new Product("aviamap_license", 30, -1, Collections.singletonList(pProfessional.SKU), Product.eType.Product, R.string.licensing_License_DefaultPrice, R.string.licensing_License_Title, true);

    public final Product pWeather = new Product("aviamaps_weather", 30, -1, Collections.singletonList(pProfessional.SKU), Product.eType.Subscription, R.string.licensing_Weather_DefaultPrice, R.string.licensing_Weather_Title, true, false);
    public final Product pSync = new Product("aviamaps_sync", -1, -1, Collections.singletonList(pWeather.SKU), Product.eType.Subscription, R.string.licensing_Sync_DefaultPrice, R.string.licensing_Sync_Title, true);

    @Override
    public boolean useAPI(Context context) {
        return true;
    }

    @Override
    protected String base64EncodedPublicKey() {
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

    @Override
    protected List<Product> getListOfProducts() {
        // All four products are handed to the base class.
        return Arrays.asList(pProfessional, pLicense, pSync, pWeather);
    }

    @Override
    protected void onEveryQueryFinished(Context context, boolean success) {

    }

    /**
     * If no user account becomes available, nothing is checked and no message appears.
     */
    public void validateLicense(final MainActivity parent) {

        accountHandler.doWithUserAccount(parent, new OnUserAccountListener() {
            @Override
            public void onAccountAvailable(final Context context, String userAccount) {
                // The messages wait for initialize's callback so the checks below run on the
                // initialized state.
                initialize(context, false, bInitOnly -> showMessages(parent));
            }

            @Override
            public void onAccountUnavailable(Context context) {
            }
        });
    }

    private void showMessages(final Activity parent){
        try {

            //If the license isn't permanently permitted, start the trial and check whether it is still permitted.
            if (!isPermanentlyPermitted(parent, pLicense)) {
                // The trial is started on each check of a license that is not permanently
                // permitted, before isPermitted is asked.
                startTrial(parent, pLicense);

                if (!isPermitted(parent, pLicense)) {
                    // The dialog cannot be cancelled, so the user either closes it, which finishes
                    // the activity, or goes to purchase.
                    String msg = parent.getString(R.string.licensing_alert_trialExpired_Msg) + "\n\n" + getRemainingTrialInfo(parent, pLicense);
                    new MaterialAlertDialogBuilder(parent, R.style.ThemeAlertDialog)
                            .setMessage(msg)
                            .setTitle(R.string.licensing_alert_trialExpired_Title)
                            .setCancelable(false)
                            .setNegativeButton(R.string.licensing_alert_trialexpired_Close, (dialog, which) -> parent.finish())
                            .setPositiveButton(R.string.licensing_alert_trialExpired_Buy, (dialog, which) -> Tools.startLicensingActivity(parent))
                            .create().show();
                    return;
                }

                int daysLeftInTrial = getTrialDaysLeft(parent, pLicense);
                String lastDisplayed = oT.IO.readAllText(parent, "licensing/trial_counterlastdisplayed.conf");

                // The reminder shows once per value of the count: with 12 days left it shows once
                // and stays hidden until the count is 11. The new value is stored before the alert
                // opens.
                if (!lastDisplayed.equals(String.valueOf(daysLeftInTrial))) {

                    oT.IO.writeAllText(parent, "licensing/trial_counterlastdisplayed.conf", String.valueOf(daysLeftInTrial));

                    String msg = parent.getString(R.string.licensing_alert_inTrial_Msg).trim() + "\n\n" + getRemainingTrialInfo(parent, pLicense);

                    oT.Alert.TwoButtonsNoTitleNotCancelable(parent, msg, parent.getString(R.string.ok), parent.getString(R.string.licensing_alert_inTrial_Buy), (d1, i1) -> {
                    }, (d1, i1) -> Tools.startLicensingActivity(parent));

                }
            }

        }
        catch(Exception e){
            // Any exception in the checks or dialogs is printed and dropped, and the activity
            // carries on without a message.
            e.printStackTrace();
        }
    }
}

/*
 * Drives a one-time rating prompt for permanently licensed users, using a counter stored as text
 * in promotions/counter.conf. Calls to handlePromotions raise the counter, the dialog's choices
 * rewrite it, and a separate flag file records that the app was rated.
 */
package com.caldevan.aviamap.util;

import android.content.Context;

import co.melvetro.ot.oT;

import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;

public class Promotions {

    private static final int	iRecommendation	    = 5; //When to ask for a recommendation
    private static final int	iMaxCounterValue	= 8; //When to end all the promotions (and never start them again)

    public static void handlePromotions(MainActivity context) {
        if (!Data.Licensing.isPermanentlyPermitted(context, Data.Licensing.pLicense)) return;
        //Counter trigger event (trigger only once, when the counter hits the respective value)
        int i = getCounter(context);
        // Counts 0 to 4 step up by one. At 5 the prompt shows and the counter stays, so the prompt
        // repeats until a choice rewrites it. 6 and 7 step up to 8, after which nothing changes.
        if(i == iRecommendation) {
            askForRecommendation(context);
        } else if(i < iMaxCounterValue) {
            oT.IO.writeAllText(context, "promotions/counter.conf", String.valueOf(i + 1));
        }
    }

    /**
     * The first listener marks the app rated, the second writes 6 so two more calls end the
     * promotions, and the third writes 5 so the prompt returns on the next call.
     */
    private static void askForRecommendation(final MainActivity context) {
        oT.Intent.askForRatingOnGooglePlay(context,
                (dialog, which) -> ratedApp(context),
                (dialog, which) -> oT.IO.writeAllText(context, "promotions/counter.conf", String.valueOf(iMaxCounterValue - 2)),
                (dialog, which) -> oT.IO.writeAllText(context, "promotions/counter.conf", String.valueOf(iRecommendation))
        );
    }


    public static void ratedApp(MainActivity context) {
        // Raises the counter to at least 6 without lowering a higher value.
        if(getCounter(context) < iMaxCounterValue - 2) {
            oT.IO.writeAllText(context, "promotions/counter.conf", String.valueOf(iMaxCounterValue - 2));
        }
        oT.writeYN(context, "promotions/rated_app.conf", true);
        context.setVisibilityOfMainMenuItem(R.id.action_rate, false);
    }

    private static int getCounter(Context context){
        String sCounter = oT.IO.readAllText(context, "promotions/counter.conf");
        return oT.cInt(sCounter, 0);
    }

    public static boolean shouldShowRateAppButton(Context context) {
        if (!Data.Licensing.isPermanentlyPermitted(context, Data.Licensing.pLicense)) return false;
        return !oT.readYN(context, "promotions/rated_app.conf");
    }

    /** Whether all promotions have been shown */
    public static boolean allPromotionsShown(Context context) {
        if (!Data.Licensing.isPermanentlyPermitted(context, Data.Licensing.pLicense)) return false;
        int i = getCounter(context);
        return i >= iMaxCounterValue;
    }
}

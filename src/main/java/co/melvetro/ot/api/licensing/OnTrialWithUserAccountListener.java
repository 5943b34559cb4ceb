package co.melvetro.ot.api.licensing;

import android.content.Context;

/**
 * Callbacks for starting a trial that requires a user account.
 */
public interface OnTrialWithUserAccountListener
{
    /* Invoked if the trial has started. */
    void onTrialStarted(Context context);

    /* Invoked when the trial start request is made yet no user-account is provided. */
    void onNoAccountProvided(Context context);
}

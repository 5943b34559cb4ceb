package co.melvetro.api.licensing;

import android.content.Context;

/**
 * Callback for starting a trial that needs a user account.
 */
public interface OnTrialWithUserAccountListener {
	/**
	 * Called when a trial is started
	 * @param context context to be used from here on
	 */
	void onTrialStarted(Context context);
	
	/** Called when a trial is to be started, but the user hasn't provided an account.
	 */
	void onNoAccountProvided(Context context);
}

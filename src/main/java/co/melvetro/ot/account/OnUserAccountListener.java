package co.melvetro.ot.account;

import android.content.Context;

/**
 * Callback for doWithUserAccount. Exactly one of the two methods is called per request that the
 * handler accepts; a request that is dropped gets neither call.
 */
public interface OnUserAccountListener {
    /**
     An implementation of this method is expected to do what the calling method needed the account for.
     {@param context} Account found: this parameter represents the Context for which the inquiry was made,
     now that the User Account information is available. If it was handled by an asynchronous method such as an Alert,
     then the hosting Activity may already be dead, leading to unsuccessful update of View. Whether this parameter is still valid should be reviewed!
     {@param account} The account name made available to the implementation of this method.

     */
    void onAccountAvailable(Context context, String account);
    /**
     An implementation of this method can report the unavailability of the account or can perform an action in response.
     {@param context} In this state this parameter represents the Context for which the inquiry was made,
     that caused this method to be executed to notify the not-availability of User Account information.
     */
    void onAccountUnavailable(Context context);
}

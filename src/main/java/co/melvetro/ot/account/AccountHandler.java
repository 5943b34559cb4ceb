/*
 * Keeps an account name stored under the UserAccount file path and hands it to callers through
 * OnUserAccountListener callbacks. doWithUserAccount reads the stored name and either passes it
 * straight to the listener or, in its prompt branch, parks the listener in a static slot and opens
 * a two-button dialog on the UI thread. Confirming the dialog launches the system account chooser
 * with a fixed request code. The host activity must forward its activity result to
 * handleActivityResult, which saves the picked name and then notifies and clears the parked
 * listener. All settings and the pending listener are static, so every instance shares them.
 */
package co.melvetro.ot.account;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

public class AccountHandler
{
    /**
     * These are resource IDs, not strings. Because they are static, any constructor or setter call
     * replaces the defaults for every instance, including instances created earlier.
     */
    private static int chooseAccountDefaultTitle = R.string.chooseAccount_ProvideAccount;
    private static int chooseAccountDefaultMsg = R.string.chooseAccount_defaultMsg;
    /**
     * When true, the dialog's cancel button uses the close-app label and finishes the activity. A
     * chooser result other than RESULT_OK then shows a notice whose OK button reopens the chooser.
     */
    private static boolean bAccountStrictlyRequired = true;

    /**
     * Holds at most one waiting listener for all instances. It is set to null after each callback
     * delivered from the dialog or from the chooser result, and also when the chooser cannot be
     * launched.
     */
    private static OnUserAccountListener latestOnUserAccountListener = null;

    //region Constructors
    public AccountHandler(){ }
    public AccountHandler(int chooseAccountDefaultTitle, int chooseAccountDefaultMsg){ setChooseAccountDefaultTexts(chooseAccountDefaultTitle, chooseAccountDefaultMsg); }
    public AccountHandler(boolean bAccountStrictlyRequired){ setAccountStrictlyRequired(bAccountStrictlyRequired); }
    public AccountHandler(int chooseAccountDefaultTitle, int chooseAccountDefaultMsg, boolean bAccountStrictlyRequired){
        setChooseAccountDefaultTexts(chooseAccountDefaultTitle, chooseAccountDefaultMsg);
        setAccountStrictlyRequired(bAccountStrictlyRequired);
    }
    //endregion

    //region Some Getters / Setters
    public String getUserAccount(Context context){ return oT.IO.readAllText(context, oTD.Filenames.UserAccount); }
    public void setUserAccount(Context context, String UserAccount){ oT.IO.writeAllText(context, oTD.Filenames.UserAccount, UserAccount); }
    // the account check is currently bypassed: always reports an available account
    public boolean isUserAccountAvailable(Context context){ return !getUserAccount(context).isEmpty() || true; }
    public void setChooseAccountDefaultTexts(int chooseAccountDefaultTitle, int chooseAccountDefaultMsg){
        AccountHandler.chooseAccountDefaultTitle = chooseAccountDefaultTitle;
        AccountHandler.chooseAccountDefaultMsg = chooseAccountDefaultMsg;
    }
    public void setAccountStrictlyRequired(boolean bAccountStrictlyRequired){ AccountHandler.bAccountStrictlyRequired = bAccountStrictlyRequired; }
    public boolean getAccountStrictlyRequired(){ return bAccountStrictlyRequired; }
    //endregion

    //region Query User Account

    public void doWithUserAccount(Context context, String sMsgUserNeedsAccount, String sTitle, OnUserAccountListener onUserAccountListener){
        String UserAcc = getUserAccount(context);
        // the account check is currently bypassed: the listener is always called with the stored value
        if(UserAcc.isEmpty() && false){
            // Prompting needs an Activity for the dialog and the chooser, and it starts only when
            // no listener is already waiting. Otherwise the request returns without any callback.
            if(latestOnUserAccountListener == null && context instanceof Activity){
                oT.Threading.runOnUiThread(() -> {
                    latestOnUserAccountListener = onUserAccountListener;
                    chooseAccount((Activity) context, sMsgUserNeedsAccount, sTitle);
                });
            }
        }
        else{
            onUserAccountListener.onAccountAvailable(context, UserAcc);
        }
    }

    /**
     * The resource-ID overloads resolve their texts with context.getString and delegate to the
     * String version. The last overload uses the static default IDs.
     */
    public void doWithUserAccount(Context context, int ResIDAlertMessage, OnUserAccountListener onUserAccountListener){ doWithUserAccount(context, context.getString(ResIDAlertMessage), context.getString(chooseAccountDefaultTitle), onUserAccountListener); }
    public void doWithUserAccount(Context context, int ResIDAlertMessage, int ResIDTitle, OnUserAccountListener onUserAccountListener){
        doWithUserAccount(context, context.getString(ResIDAlertMessage), context.getString(ResIDTitle), onUserAccountListener);
    }
    public void doWithUserAccount(Context context, OnUserAccountListener onUserAccountListener){ doWithUserAccount(context, chooseAccountDefaultMsg, chooseAccountDefaultTitle, onUserAccountListener); }


    //endregion



    //region Acquire Account

    private void chooseAccount(Activity activity, String sMsgUserNeedsAccount, String sTitle){
        // An empty message falls back to the default message resource, while the title is used
        // exactly as given.
        String sMsg = sMsgUserNeedsAccount.isEmpty() ? activity.getString(chooseAccountDefaultMsg) : sMsgUserNeedsAccount;
        String sConfirmText = activity.getString(R.string.chooseAccount_ProvideAccount);
        String sCancelText = activity.getString(bAccountStrictlyRequired ? R.string.chooseAccount_CloseApp : R.string.cancel);
        oT.Alert.TwoButtonsNotCancelable(activity,
                sTitle, sMsg,
                sConfirmText, sCancelText,
                ((dialog, which) -> showAccountPicker(activity)),
                ((dialog, which) -> {
                    // Exceptions thrown by the listener are printed and swallowed, so the slot is
                    // still cleared and the activity is still finished.
                    if(latestOnUserAccountListener != null){
                        try{ latestOnUserAccountListener.onAccountUnavailable(activity); }
                        catch(Exception e){ e.printStackTrace(); }
                        latestOnUserAccountListener = null;
                    }
                    if(bAccountStrictlyRequired) activity.finish();
                }));
    }

    private void showAccountPicker(Activity activity){
        try{
            // Only accounts of type com.google are offered. The null arguments mean no preselected
            // account, no restricted account list and no extra add-account options.
            Intent accountPicker = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},null, null, null, null);
            oT.startActivityForResult(activity, accountPicker, oTD.ActivityRequestCodes.AccountPicker);
        }
        catch(ActivityNotFoundException ex){
            // When no chooser activity exists, the waiting listener is dropped without a callback,
            // which frees the slot for a later prompt.
            latestOnUserAccountListener = null;
            oT.Logging.log(Log.ERROR, "AccountHandler: Account Picker Activity not found.");
            oT.Logging.recordException(ex);
        }
    }

    //endregion


    //region Activity Result

    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data, int stringResIDlastMessage){

        // Results with any other request code fall through untouched, so the host can pass every
        // activity result here.
        if(requestCode == oTD.ActivityRequestCodes.AccountPicker) {
            // Receiving a result from the AccountPicker
            if (resultCode == Activity.RESULT_OK) {
                // store the picked account name
                String szAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // The name is saved before the listener runs, so getUserAccount already returns it
                // inside onAccountAvailable.
                setUserAccount(activity, szAccountName);
                // Handle on Account Available
                if(latestOnUserAccountListener != null){
                    try{ latestOnUserAccountListener.onAccountAvailable(activity, szAccountName); }
                    catch(Exception e){ e.printStackTrace(); }
                    latestOnUserAccountListener = null;
                }
            }
            else if (bAccountStrictlyRequired) {
                // Didn't pick an account, ask again
                String sMsg = activity.getString(stringResIDlastMessage).trim();
                // Both texts are trimmed, so a whitespace-only last message also falls back to the
                // default notice.
                if(sMsg.isEmpty()) sMsg = activity.getString(R.string.chooseAccount_AccountNotProvided_defaultMsg).trim();
                oT.Alert.OkOnlyNoTitleNotCancelable(activity, sMsg, ((dialog, which) -> showAccountPicker(activity)));
                // Handle unavailability of account
                if(latestOnUserAccountListener != null){
                    // The listener is notified and cleared while the notice is still shown. As a
                    // result, a name picked from the reopened chooser is saved but reaches no
                    // listener.
                    try{ latestOnUserAccountListener.onAccountUnavailable(activity); }
                    catch(Exception e){ e.printStackTrace(); }
                    latestOnUserAccountListener = null;
                }
            }
            else{
                // Didn't pick an account
                // Handle unavailability of account
                if(latestOnUserAccountListener != null){
                    try{ latestOnUserAccountListener.onAccountUnavailable(activity); }
                    catch(Exception e){ e.printStackTrace(); }
                    latestOnUserAccountListener = null;
                }
            }
        }

    }

    //endregion

}

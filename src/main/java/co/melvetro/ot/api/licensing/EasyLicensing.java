package co.melvetro.ot.api.licensing;

// What did not move to co.melvetro.api.licensing.EasyLicensing: members no current caller uses.
public abstract class EasyLicensing {

    public void startTrialIfAccountAvailable(Context context, final oTD.clsProduct product, final Integer iTrialStartsMsgID, final Integer iTrialStartsTitleID, final OnTrialWithUserAccountListener onTrialWithUserAccountListener) {
        startTrialWithUserAccount(context, product, null, iTrialStartsMsgID, iTrialStartsTitleID, oTD.eAskForAccountMode.NeverAsk, onTrialWithUserAccountListener);
    }
    /**
     * Starts a trial, asking for a user account first when the API is used.
     *
     * @param context The context for displaying notifying dialogs etc.
     * @param product The product object to start the trial for.
     * @param iMissingAccountFirstSentence A StringID that resolves to an apropriate complete first sentence (exactly one!). Specifying an apropriate string here is important, as some introductional text to the account dialog will be added.
     * @param iTrialStartsMsgID A StringID resolving to an apropriate "trial starts now" message for displaying to the user.
     */
    public void startTrialWithUserAccount(final Context context, final oTD.clsProduct product, Integer iMissingAccountFirstSentence, final Integer iTrialStartsMsgID, final Integer iTrialStartsTitleID, oTD.eAskForAccountMode askForAccountMode, final OnTrialWithUserAccountListener onTrialWithUserAccountListener) {

        if(didTrialStart(context, product)) {
            return;
        }

        boolean bUserAccountAvailable = accountHandler.isUserAccountAvailable(context);

        // Without freebies, in AlwaysAsk mode or with an account already present, the freebie
        // counter is skipped entirely.
        boolean bOK = (askForAccountMode == oTD.eAskForAccountMode.AlwaysAsk || product.PreTrialFreebies <= 0 || bUserAccountAvailable);
        boolean bLastFreebie = false;
        if(!bOK&&product.PreTrialFreebies>0) {
            PurchaseState state = getPurchaseState(context, product.SKU);
            // The counter stops growing two steps past the freebie limit. The equality test below
            // is then true on exactly one call.
            if (state.preTrialCounter <= product.PreTrialFreebies + 1) {
                state.preTrialCounter++;
                savePurchaseState(context, state);
            }
            //Proceed once all pre-trial freebies are used up
            bOK = (state.preTrialCounter >= product.PreTrialFreebies + 1);
            bLastFreebie = (state.preTrialCounter == product.PreTrialFreebies + 1); //only on the first occasion
        }
        if(bOK) {
            if (!useAPI(context)) {
                startTrial(context, product, iTrialStartsMsgID, iTrialStartsTitleID);
                if (onTrialWithUserAccountListener != null) {
                    onTrialWithUserAccountListener.onTrialStarted(context);
                }
            } else if(askForAccountMode != oTD.eAskForAccountMode.AlwaysAsk && (askForAccountMode != oTD.eAskForAccountMode.AskFirstTime || !bLastFreebie) && !bUserAccountAvailable) {
                if (onTrialWithUserAccountListener != null) {
                    onTrialWithUserAccountListener.onNoAccountProvided(context);
                }
            } else {
                String sTitle = context.getString(R.string.premium_trialStarts_missingAccount_Title);
                String sMsg = context.getString(R.string.premium_trialStarts_missingAccount).trim().replace("{days_total}", String.valueOf(product.TrialDays));
                if(iMissingAccountFirstSentence!=null) {
                    sMsg = context.getString(iMissingAccountFirstSentence).trim() + " " + sMsg;
                    String sDemo = context.getString(R.string.premium_demo);
                    sTitle = context.getString(product.iProductName) + (sDemo.startsWith("-") ? "" : " ") + sDemo;
                }
                accountHandler.doWithUserAccount(context, sMsg, sTitle, new OnUserAccountListener() {
                    @Override
                    public void onAccountAvailable(Context context, String sEmail) {
                        startTrial(context, product, iTrialStartsMsgID, iTrialStartsTitleID);
                        if (onTrialWithUserAccountListener != null) {
                            onTrialWithUserAccountListener.onTrialStarted(context);
                        }
                    }

                    @Override
                    public void onAccountUnavailable(Context context) {
                        if (onTrialWithUserAccountListener != null) {
                            onTrialWithUserAccountListener.onNoAccountProvided(context);
                        }
                    }
                });
            }
        }
    }
    public boolean isInTrial(Context context, oTD.clsProduct product) {

        if (product.TrialDays <= 0) {
            return false;
        }

        return (!isPermanentlyPermitted(context, product) && isPermitted(context, product) && getPurchaseState(context, product.SKU).dTrialBegin != null);
    }

    public String getPackageDiscountPercentString(oTD.clsProduct item) {
        int centsPackage = getPriceCents(item);
        // The package price must be known before the add-on prices are added up. A missing add-on
        // price aborts the loop with -1, and getDiscountPercentString then returns "".
        if(centsPackage>0) {
            int totalNonDiscounted = 0;
            for (oTD.clsProduct product : getListOfProducts()) {
                if (product.SKU_Package != null && product.SKU_Package.equals(item.SKU)) {
                    int centsOfProduct = getPriceCents(product);
                    if(centsOfProduct > 0) {
                        totalNonDiscounted += centsOfProduct;
                    } else {
                        //One of the prices of the package items is missing.
                        totalNonDiscounted = -1;
                        break;
                    }
                }
            }
            return getDiscountPercentString(centsPackage, totalNonDiscounted);
        } else {
            return "";
        }
    }
}

package co.melvetro.ot.api.licensing;

/**
 * Result callback for finishing a purchase.
 */
public interface OnPurchaseFinishedListener
{
    /* Invoked after the purchase was finished successfully. */
    public void OnSuccess();

    /**
     * Invoked if the function could not be successfully performed, it will pass information
     * about what went wrong to the listener.
     */
    public void OnFailure(String sError);
}

/*
 * Callback reporting a purchase's success, with a restored flag, or its failure message.
 */
package co.melvetro.api.licensing;

public interface OnPurchaseFinishedListener {
    void OnSuccess(Product product, boolean bRestored);
    void OnFailure(Product product, String errMsg);
}

/*
 * Mutable per-SKU record of a purchase token, its validity, the trial start, a pre-trial counter
 * and whether purchase and trial were pushed to the API.
 */
package co.melvetro.api.licensing;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class PurchaseState {
    public String purchaseToken = "";
    public boolean bTokenValid = true;
    /**
     * Read and written by Jackson under the JSON name bPushedToAPI, not the field name.
     */
    @JsonProperty("bPushedToAPI") public boolean bPushedPurchaseToAPI = false;
    public Date dTrialBegin = null;		//If null, the trial has not begun
    public int preTrialCounter = 0;
    public boolean bPushedTrialToAPI = false;
    public String SKU;

    public PurchaseState(String mSKU) {
        SKU = mSKU;
    }
}

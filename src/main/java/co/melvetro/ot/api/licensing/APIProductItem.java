/*
 * Holds one product entry from the licensing query response, read by Gson using the JSON keys
 * product_sku and trial_begin.
 */
package co.melvetro.ot.api.licensing;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

class APIProductItem
{
    @SerializedName("product_sku") public String SKU = "";
    public String token = "";
    public boolean purchased = false;
    @SerializedName("trial_begin") public Date trialBegin = null;
}

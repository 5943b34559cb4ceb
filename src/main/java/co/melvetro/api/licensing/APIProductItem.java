/*
 * Holds one product entry as Jackson maps it from JSON, binding product_sku and trial_begin to
 * differently named fields.
 */
package co.melvetro.api.licensing;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@SuppressWarnings("CanBeFinal")
class APIProductItem {
    @JsonProperty("product_sku")
    public String SKU = "";
    public String token = "";
    public boolean purchased = false;
    @JsonProperty("trial_begin")
    public Date trialBegin = null;
}

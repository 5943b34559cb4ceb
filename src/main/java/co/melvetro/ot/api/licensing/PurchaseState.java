/*
 * Per-SKU purchase token and trial state with flags for pushing each to the API; Gson maps
 * bPushedPurchaseToAPI to the JSON key bPushedToAPI.
 */
package co.melvetro.ot.api.licensing;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PurchaseState
{
	public String SKU = "", purchaseToken = "";
	public boolean bTokenValid = true;
	@SerializedName("bPushedToAPI") public boolean bPushedPurchaseToAPI = false;

	public Date dTrialBegin = null;
	public int preTrialCounter = 0;
	public boolean bPushedTrialToAPI = false;

	public PurchaseState()
	{
	}

	public PurchaseState(String SKU)
	{
		this.SKU = SKU;
	}
}

/*
 * Callback that receives one boolean named as the setup's success.
 */
package co.melvetro.ot.api.licensing;

interface OnSetupFinishedListener
{
	void execute(boolean bSuccess);
}

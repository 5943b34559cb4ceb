/*
 * Single-method callback run when setup ends, passing one boolean flag.
 */
package co.melvetro.api.licensing;

interface OnSetupFinishedListener {
    void execute(boolean bGooglePlayConnected);
}

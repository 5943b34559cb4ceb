/*
 * Callback for getCache: an availability flag plus checksum-verified data or null.
 */
package co.melvetro.api.dem;

public interface OnDemCacheListener {
    void onCacheResponse(boolean bAvailable, String sResponseData);
}

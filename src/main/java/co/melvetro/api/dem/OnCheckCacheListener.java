/*
 * Callback receiving whether the cache check reported the entry available.
 */
package co.melvetro.api.dem;

public interface OnCheckCacheListener {
    void onCheckCacheResponse(boolean bCacheExists);
}

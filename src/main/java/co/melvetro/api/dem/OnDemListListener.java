/*
 * Callback receiving the available and requested arrays parsed by listCache.
 */
package co.melvetro.api.dem;

public interface OnDemListListener {
    void onListResponse(String[] available, String[] requested);
}

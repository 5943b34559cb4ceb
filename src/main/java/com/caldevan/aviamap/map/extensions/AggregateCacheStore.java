/*
 * Keeps one shared tile disk cache for each cache key, so every caller using the same key reads
 * and clears the same store. getOrInit creates the MapTileCache on the first request for a key and
 * returns the same item after that. clearDiskCache and getDiskCacheSize act only on keys that are
 * already set up; for other keys they do nothing or return 0. Each item tells its listeners when
 * its disk cache has been purged.
 */
package com.caldevan.aviamap.map.extensions;

import android.content.Context;

import co.melvetro.mapboxsdk.tileprovider.MapTileCache;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.ListenerAware;

import java.util.HashMap;

public class AggregateCacheStore {
    /**
     * 500 * 1024 * 1024 = 524,288,000, passed to every MapTileCache as its size limit.
     */
    public static final int DISK_CACHE_SIZE = 500 * 1024 * 1024;

    private static AggregateCacheStore instance;
    private final HashMap<String, AggregateCacheItem> caches = new HashMap<>();
    private AggregateCacheStore() {}
    public static AggregateCacheStore getInstance() {
        return oT.lazyGetter(AggregateCacheStore.class, () -> instance, () -> instance = new AggregateCacheStore());
    }
    public synchronized AggregateCacheItem getOrInit(Context context, String cacheKey){
        AggregateCacheItem aggregateCacheItem = caches.get(cacheKey);
        if (aggregateCacheItem == null) {
            // The folder is the key in lower case with spaces turned into underscores, so "Flight
            // Plan" becomes cache/tiles/flight_plan, while the map stays keyed by the original
            // string.
            MapTileCache mapTileCache = new MapTileCache(context, "cache/tiles/" + cacheKey.toLowerCase().replace(" ", "_"), DISK_CACHE_SIZE);
            aggregateCacheItem = new AggregateCacheItem(mapTileCache);
            caches.put(cacheKey, aggregateCacheItem);
        }
        return aggregateCacheItem;
    }
    public synchronized void clearDiskCache(String cacheKey){
        final AggregateCacheItem item = caches.get(cacheKey);
        if (item != null){
            item.clearDiskCache();
        }
    }
    public synchronized long getDiskCacheSize(String cacheKey){
        final AggregateCacheItem item = caches.get(cacheKey);
        if (item != null) return item.getDiskCacheSize();
        return 0;
    }
    public static class AggregateCacheItem extends ListenerAware<AggregateCacheItem.Listener> {
        public final MapTileCache diskCache;

        public AggregateCacheItem(MapTileCache diskCache) {
            this.diskCache = diskCache;
        }

        public interface Listener {
            void onDiskCacheCleared();
        }
        /**
         * Listeners run after the purge, so they already see an empty cache.
         */
        public void clearDiskCache(){
            diskCache.purgeCache();
            fireListeners(Listener::onDiskCacheCleared);
        }

        public long getDiskCacheSize() {
            return diskCache.getDiskCacheSize();
        }
    }

}

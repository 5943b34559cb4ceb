/*
 * Holds one BitmapLruCache per instance, built lazily by getCache: memory only when no disk path
 * is given, disk only otherwise. Every key stored on disk is appended to a keys file beside the
 * directory. The in-memory set loaded from that file lets removeIf rebuild tiles from their keys
 * and delete the matching ones. purgeCache drops the cache object and the key list together, so
 * the two stay in step.
 */
package co.melvetro.mapboxsdk.tileprovider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.mapbox.mapboxsdk.util.BitmapUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.function.Predicate;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Tile cache of one layer. Unlike the served cache, whose bitmap cache is shared by every layer,
 * each instance has its own: in memory only, or on disk under a path relative to the files dir.
 * The disk cache stores tiles by hashed key, so the keys are also listed in a file next to it, which
 * is what removeIf goes through.
 */
public class MapTileCache extends com.mapbox.mapboxsdk.tileprovider.MapTileCache {
    private final Context context;
    private final File diskCacheDir;
    private final File keysFile;
    private final int maxDiskCacheSize;
    /**
     * Null until the first getCache and again after purgeCache.
     */
    private BitmapLruCache cache = null;
    /**
     * Loaded from keysFile on first use; its order is the order in which keys were written.
     */
    private LinkedHashSet<String> diskKeys = null;

    public MapTileCache(Context context) {
        this(context, null, 0);
    }

    public MapTileCache(Context context, String diskCachePath, int maxDiskCacheSize) {
        super(context, maxDiskCacheSize);
        this.context = context;
        // A relative path is resolved under the app's files dir; null means memory only.
        this.diskCacheDir = diskCachePath == null ? null : new File(context.getFilesDir(), diskCachePath);
        // For the path "tiles/a" the keys file is "tiles/a.keys", a sibling of the directory the
        // disk cache manages.
        this.keysFile = diskCacheDir == null ? null : new File(diskCacheDir.getParentFile(), diskCacheDir.getName() + ".keys");
        this.maxDiskCacheSize = maxDiskCacheSize;
    }

    /**
     * Built on first use. The disk cache opens in the background, so it is not available at once.
     */
    @Override
    public synchronized BitmapLruCache getCache() {
        if (cache == null) {
            // The memory cache is enabled only without a disk path, so a disk-backed instance
            // keeps no bitmaps in its memory cache.
            final BitmapLruCache.Builder builder = new BitmapLruCache.Builder(context).setMemoryCacheEnabled(diskCacheDir == null);
            if (diskCacheDir == null)
                builder.setMemoryCacheMaxSize(BitmapUtils.calculateMemoryCacheSize(context));
            else {
                diskCacheDir.mkdirs();
                builder.setDiskCacheEnabled(true).setDiskCacheLocation(diskCacheDir).setDiskCacheMaxSize(maxDiskCacheSize);
            }
            cache = builder.build();
        }
        return cache;
    }

    public boolean isDiskCacheAvailable() {
        return getCache().isDiskCacheEnabled();
    }

    public boolean containsTileInMemoryCache(com.mapbox.mapboxsdk.tileprovider.MapTile tile) {
        return getCache().containsInMemoryCache(getCacheKey(tile));
    }

    public void trimMemory() {
        getCache().trimMemory();
    }

    @Override
    public CacheableBitmapDrawable putTile(com.mapbox.mapboxsdk.tileprovider.MapTile tile, Drawable drawable) {
        final CacheableBitmapDrawable result = super.putTile(tile, drawable);
        // The key is recorded whenever disk caching is on, so removeIf can later find the tile.
        if (getCache().isDiskCacheEnabled()) rememberDiskKey(getCacheKey(tile));
        return result;
    }

    @Override
    public CacheableBitmapDrawable putTileInDiskCache(com.mapbox.mapboxsdk.tileprovider.MapTile tile, Drawable drawable) {
        final CacheableBitmapDrawable result = super.putTileInDiskCache(tile, drawable);
        // Recorded only when the library returns a drawable.
        if (result != null) rememberDiskKey(getCacheKey(tile));
        return result;
    }

    /**
     * Empties memory and disk. The served purge closes the disk cache, so a new one is opened on
     * next use.
     */
    public synchronized void purgeCache() {
        // Memory and disk are purged while the old cache still exists; dropping it afterwards
        // makes the next getCache build a fresh one.
        purgeMemoryCache();
        purgeDiskCache();
        cache = null;
        // Set to an empty set rather than null, so the key list is not loaded again from the file
        // being deleted.
        diskKeys = new LinkedHashSet<>();
        if (keysFile != null) keysFile.delete();
    }

    /**
     * Removes from disk every tile the filter accepts; keys end in z/x/y, from which the tiles are
     * rebuilt. Must not run on the main thread.
     */
    public synchronized void removeIf(Predicate<MapTile> filter) {
        boolean changed = false;
        for (Iterator<String> it = getDiskKeys().iterator(); it.hasNext(); ) {
            final String key = it.next();
            // For a key like "layer/12/2048/1361", the last three parts give z=12, x=2048, y=1361,
            // and the full key stays on the rebuilt tile.
            final String[] parts = key.split("/");
            // Keys with fewer than three slash-separated parts cannot hold coordinates and stay in
            // the list.
            if (parts.length < 3) continue;
            try {
                final MapTile tile = new MapTile(new com.mapbox.mapboxsdk.tileprovider.MapTile(Integer.parseInt(parts[parts.length - 3]), Integer.parseInt(parts[parts.length - 2]), Integer.parseInt(parts[parts.length - 1])), key);
                if (filter.test(tile)) {
                    getCache().removeFromDiskCache(key);
                    // Removing through the iterator lets the set shrink during the loop without
                    // ConcurrentModificationException.
                    it.remove();
                    changed = true;
                }
            } catch (NumberFormatException e) {
                Log.d("MapTileCache", "Not a tile key: " + key);
            }
        }
        // The keys file is rewritten once at the end, and only when something was removed.
        if (changed) writeDiskKeys();
    }

    public long getDiskCacheSize() {
        final File[] files = diskCacheDir == null ? null : diskCacheDir.listFiles();
        // Sums the top-level entries only, not the keys file beside the directory; gives 0 when
        // there is no disk path or the listing fails.
        return files == null ? 0 : Arrays.stream(files).mapToLong(File::length).sum();
    }

    /**
     * Where the served library kept its one shared disk cache.
     */
    public static File getLegacyDiskCacheDir(Context context) {
        return getDiskCacheDir(context, "mapbox_tiles_cache");
    }

    private synchronized LinkedHashSet<String> getDiskKeys() {
        if (diskKeys == null) {
            diskKeys = new LinkedHashSet<>();
            if (keysFile != null && keysFile.exists())
                try (BufferedReader reader = new BufferedReader(new FileReader(keysFile))) {
                    for (String key = reader.readLine(); key != null; key = reader.readLine())
                        diskKeys.add(key);
                } catch (IOException e) {
                    Log.e("MapTileCache", "Could not read " + keysFile, e);
                }
        }
        return diskKeys;
    }

    private synchronized void rememberDiskKey(String key) {
        // Skips memory-only caches and keys already listed, so each key is written to the file at
        // most once per load.
        if (keysFile == null || !getDiskKeys().add(key)) return;
        try (FileWriter writer = new FileWriter(keysFile, true)) {
            writer.write(key + "\n");
        } catch (IOException e) {
            Log.e("MapTileCache", "Could not write " + keysFile, e);
        }
    }

    private void writeDiskKeys() {
        // Overwrites the file with the current set in insertion order; removeIf calls it while
        // holding the instance lock.
        try (FileWriter writer = new FileWriter(keysFile)) {
            for (String key : getDiskKeys())
                writer.write(key + "\n");
        } catch (IOException e) {
            Log.e("MapTileCache", "Could not write " + keysFile, e);
        }
    }
}

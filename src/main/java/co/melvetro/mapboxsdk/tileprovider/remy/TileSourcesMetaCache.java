/*
 * Stores metadata for each tile source (zoom range, bounding box, layer list) in a JSON LRU cache
 * under the directory from MapViewPaths. Entries are keyed by the source's identifier plus its
 * version, so a new version gets its own entry. Both get and put filter through MetaData.isValid,
 * so invalid metadata is never stored and never returned. The cache never builds a missing entry
 * itself, so a miss returns null and the caller must obtain the metadata elsewhere and put it.
 */
package co.melvetro.mapboxsdk.tileprovider.remy;

import android.content.Context;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import co.melvetro.mapboxsdk.util.MapViewPaths;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.SizeOf;
import co.melvetro.ot.utilities.cache.JsonLruCache;

import java.util.List;
import java.util.Objects;

class TileSourcesMetaCache {
    private final JsonLruCache<Key, MetaData> cache;
    /**
     * 10 * 1024 * 1024 = 10,485,760; passed as both size arguments to JsonLruCache.
     */
    private static final int MAX_CACHE_SIZE = 10 * 1024 * 1024;
    private static TileSourcesMetaCache instance;
    /**
     * Lazily creates the single instance through oT.lazyGetter, which is given a lambda to read
     * the field and a lambda to assign it.
     */
    public static TileSourcesMetaCache getInstance() {
        return oT.lazyGetter(TileSourcesMetaCache.class,
                ()->instance,
                ()->instance = new TileSourcesMetaCache());
    }

    private TileSourcesMetaCache(){
        cache = new JsonLruCache<Key, MetaData>(Key.class, MetaData.class, MapViewPaths.getTileSourcesMetaCacheDir(), MAX_CACHE_SIZE, MAX_CACHE_SIZE){
            @Override protected int sizeOfCachedItem(Key key, MetaData metaData){
                // Entry size is the sum of the two rough byte estimates from Key.sizeOf and
                // MetaData.sizeOf.
                return key.sizeOf() + metaData.sizeOf();
            }
            @Override protected MetaData create(Context context, Key key){
                // Returning null means a cache miss never produces a value; entries only appear
                // through put.
                return null;
            }
        };
    }

    public MetaData get(Context context, TileSource tileSource){
        // A fresh Key is built on every call; lookups still match because Key compares by value in
        // equals and hashCode.
        MetaData metaData = cache.get(context, new Key(tileSource));
        // An entry that fails validation is treated the same as a miss.
        if(metaData == null || !metaData.isValid())
            return null;
        return metaData;
    }
    public void put(Context context, TileSource tileSource, MetaData metaData){
        // Null or invalid metadata is silently ignored; valid data goes through putToDisk.
        if(metaData != null && metaData.isValid())
            cache.putToDisk(context, new Key(tileSource), metaData);
    }

    public void trimMemory(){
        cache.evictAllFromMemory();
    }

    static public class Key implements SizeOf{
        public String tileSourceIdentifier;
        public String tileSourceVersion;

        public Key(TileSource tileSource){
            this.tileSourceIdentifier = tileSource.getIdentifier();
            this.tileSourceVersion = tileSource.getVersion();
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof Key)) return false;
            Key key = (Key) o;
            return Objects.equals(tileSourceIdentifier, key.tileSourceIdentifier) && Objects.equals(tileSourceVersion, key.tileSourceVersion);
        }

        @Override public int hashCode(){
            return Objects.hash(tileSourceIdentifier, tileSourceVersion);
        }

        @Override public int sizeOf(){
            // Estimates 4 bytes per character, and a null field counts as 0. For identifier "osm"
            // and version "2": (3 + 1) * 4 = 16.
            return (oT.fieldOrDef(tileSourceIdentifier, String::length, () -> 0)+oT.fieldOrDef(tileSourceVersion, String::length, () -> 0))*4;
        }
    }

    static public class MetaData implements SizeOf{
        public int minZoom, maxZoom;
        public BoundingBox boundingBox;
        public List<TilesMap.LayerInfo> layerInfos;

        public MetaData(int minZoom, int maxZoom, BoundingBox boundingBox, List<TilesMap.LayerInfo> layerInfos){
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.boundingBox = boundingBox;
            this.layerInfos = layerInfos;
        }

        @Override public boolean equals(Object o){
            if(!(o instanceof MetaData))
                return false;
            MetaData metaData = (MetaData)o;
            return minZoom == metaData.minZoom && maxZoom == metaData.maxZoom && Objects.equals(boundingBox, metaData.boundingBox) &&
                Objects.equals(layerInfos, metaData.layerInfos);
        }

        @Override public int hashCode(){
            return Objects.hash(minZoom, maxZoom, boundingBox, layerInfos);
        }

        @Override public int sizeOf(){
            // 32 for the box when present, 8 for the two zoom ints, plus each layer's own
            // estimate. With a box and one layer whose id is "a": 32 + 8 + (20 + 4) = 64.
            return (boundingBox == null ? 0 : 8 * 4) + 2 * 4 + (layerInfos == null ? 0 : layerInfos.stream().mapToInt(TilesMap.LayerInfo::sizeOf).sum());
        }

        public boolean isValid(){
            // Both zooms must lie in 0..22 and minZoom must not exceed maxZoom; for example, min 5
            // with max 3 fails. A valid box and at least one layer are also required.
            return minZoom >= 0 && minZoom <= 22 && maxZoom >= 0 && maxZoom <= 22 && minZoom <= maxZoom &&
                    boundingBox != null && boundingBox.isValid() &&  layerInfos != null && !layerInfos.isEmpty();
        }
    }
}

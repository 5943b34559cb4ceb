/*
 * Copies a library tile's zoom, x, y and tile rect, and stores a key that getCacheKey, equals and
 * hashCode all use. Without a key argument, the source tile's own key is kept.
 */
package co.melvetro.mapboxsdk.tileprovider;

/**
 * A served map tile under a cache key of its own, so one z/x/y can be cached once per use (for
 * example per overlay or per theme). Tiles with different keys are different tiles.
 */
public class MapTile extends com.mapbox.mapboxsdk.tileprovider.MapTile {
    private final String cacheKey;

    public MapTile(com.mapbox.mapboxsdk.tileprovider.MapTile tile) {
        this(tile, tile.getCacheKey());
    }

    public MapTile(com.mapbox.mapboxsdk.tileprovider.MapTile tile, String cacheKey) {
        super(tile.getZ(), tile.getX(), tile.getY());
        this.cacheKey = cacheKey;
        setTileRect(tile.getTileRect());
    }

    @Override
    public String getCacheKey() {
        return cacheKey;
    }

    @Override
    public boolean equals(Object obj) {
        // Both the library equality and the key must match, and cacheKey must be non-null here and
        // in hashCode.
        return super.equals(obj) && cacheKey.equals(((com.mapbox.mapboxsdk.tileprovider.MapTile) obj).getCacheKey());
    }

    @Override
    public int hashCode() {
        // Mixes in the key, so tiles that differ only by key usually hash apart.
        return 31 * super.hashCode() + cacheKey.hashCode();
    }
}

/*
 * Base for tile layers. Each layer gets its own MapTileCache from createTileCache and exposes it
 * under that type; the constructors' casts hold only if the library built its cache through that
 * method. Tile requests from the library are converted to this package's MapTile before they reach
 * the subclass's getMapTile. The tile-list methods walk each whole zoom level in a range, project
 * the box or point to pixels, and add every tile column and row it touches, clamped to the world.
 */
package co.melvetro.mapboxsdk.tileprovider;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import co.melvetro.mapboxsdk.tileprovider.remy.OnMapViewUpdateRequiredListener;
import co.melvetro.mapboxsdk.views.util.ProjectionLight;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.ICoordinates;

import com.mapbox.mapboxsdk.tileprovider.tilesource.ITileLayer;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Tile layer with a cache of its own, a projection for its tile size, and a listener to ask the
 * map view for a redraw once new tiles are ready.
 */
public abstract class MapTileLayerBase extends com.mapbox.mapboxsdk.tileprovider.MapTileLayerBase {
    /**
     * The same cache as the served field, under this layer's own cache type.
     */
    protected final MapTileCache mTileCache;
    /**
     * Null unless a subclass sets it; while it is null, the library tile size is used.
     */
    protected ProjectionLight projection = null;
    /**
     * Null when the layer is built from a tile source; only the other constructor sets it.
     */
    protected final OnMapViewUpdateRequiredListener onMapViewUpdateRequiredListener;

    public MapTileLayerBase(Context context, OnMapViewUpdateRequiredListener onMapViewUpdateRequiredListener) {
        super(context, null);
        this.mTileCache = (MapTileCache) super.mTileCache;
        this.onMapViewUpdateRequiredListener = onMapViewUpdateRequiredListener;
    }

    public MapTileLayerBase(Context context, ITileLayer tileSource) {
        super(context, tileSource);
        this.mTileCache = (MapTileCache) super.mTileCache;
        this.onMapViewUpdateRequiredListener = null;
    }

    @Override
    public MapTileCache createTileCache(Context context) {
        return new MapTileCache(context);
    }

    public abstract Drawable getMapTile(MapTile tile, boolean allowRemote);

    /**
     * Tiles asked for by the served tiles overlay are handed on under this layer's tile type.
     */
    @Override
    public final Drawable getMapTile(com.mapbox.mapboxsdk.tileprovider.MapTile tile, boolean allowRemote) {
        // Tiles already of this package's type pass through as they are, keeping their key; others
        // are wrapped with the key they already carry.
        return getMapTile(tile instanceof MapTile ? (MapTile) tile : new MapTile(tile), allowRemote);
    }

    @Override
    public int getTileSizePixels() {
        return projection != null ? projection.getTileSize() : super.getTileSizePixels();
    }

    public void setCacheKey(String cacheKey) {
        mCacheKey = cacheKey;
    }

    public void putTileIntoCache(MapTile tile, Drawable drawable) {
        mTileCache.putTile(tile, drawable);
    }

    /**
     * Empties this layer's tiles from memory and disk.
     */
    public void clearCache() {
        mTileCache.purgeCache();
    }

    public void trimMemory() {
        mTileCache.trimMemory();
    }

    /**
     * This layer's tiles covering the box on every tile zoom level the given map zoom range draws,
     * with one more tile all around when extended.
     */
    public List<MapTile> getMapTilesByBoundingBox(BoundingBox boundingBox, float minZoomLevel, float maxZoomLevel, boolean extend) {
        final List<MapTile> tiles = new ArrayList<>();
        // Zoom levels are floored, so a range of 3.5 to 5.2 covers tile levels 3, 4 and 5; a
        // minimum above the maximum gives an empty list.
        for (int zoom = (int) Math.floor(minZoomLevel); zoom <= (int) Math.floor(maxZoomLevel); zoom++) {
            // Pixel coordinates grow east and south, so the north-west corner gives the smaller x
            // and y.
            final PointF northWest = Projection.latLongToPixelXY(boundingBox.lat_North, boundingBox.lng_West, zoom, null);
            final PointF southEast = Projection.latLongToPixelXY(boundingBox.lat_South, boundingBox.lng_East, zoom, null);
            addTiles(tiles, zoom, northWest, southEast, extend ? 1 : 0);
        }
        return tiles;
    }

    /**
     * This layer's tile under the coordinates on every tile zoom level the given map zoom range
     * draws, with its eight neighbours when asked.
     */
    public List<MapTile> getMapTilesByCoords(ICoordinates coords, float minZoomLevel, float maxZoomLevel, boolean neighbours) {
        final List<MapTile> tiles = new ArrayList<>();
        for (int zoom = (int) Math.floor(minZoomLevel); zoom <= (int) Math.floor(maxZoomLevel); zoom++) {
            final PointF point = Projection.latLongToPixelXY(coords.lat(), coords.lng(), zoom, null);
            // The same point serves as both corners, giving one tile, or a 3 by 3 block with
            // margin 1, clipped at the world edge.
            addTiles(tiles, zoom, point, point, neighbours ? 1 : 0);
        }
        return tiles;
    }

    private void addTiles(List<MapTile> tiles, int zoom, PointF northWest, PointF southEast, int margin) {
        final int tileSize = Projection.getTileSize();
        // At zoom z there are 2^z tiles per side, so at zoom 2 the columns and rows run from 0 to
        // 3.
        final int lastTile = (1 << zoom) - 1;
        // Dividing pixels by the tile size gives tile indices: with 256-pixel tiles, x=700 falls
        // in column 2, and margin 1 widens that to columns 1 to 3 before clamping.
        final int left = Math.max(0, (int) (northWest.x / tileSize) - margin), right = Math.min(lastTile, (int) (southEast.x / tileSize) + margin);
        // Clamping to 0..lastTile means a box past the map edge, or a margin at column 0, never
        // yields negative or out-of-range tiles.
        final int top = Math.max(0, (int) (northWest.y / tileSize) - margin), bottom = Math.min(lastTile, (int) (southEast.y / tileSize) + margin);
        for (int x = left; x <= right; x++)
            for (int y = top; y <= bottom; y++)
                tiles.add(new MapTile(new com.mapbox.mapboxsdk.tileprovider.MapTile(getCacheKey(), zoom, x, y)));
    }
}

package co.melvetro.mapboxsdk.tileprovider.remy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import co.melvetro.mapboxsdk.tileprovider.MapTile;

public interface TileSource{

    /**
     * Tells the provider whether to load tiles on the local executor or the network executor, and
     * whether a source can be used while offline.
     */
    enum NetworkRequirements {
        /**
         * Never require network
         */
        Never,
        /**
         * The tileSource might need network to return any good tile, even if it can produce some tiles without a network.
         */
        Maybe,
        /**
         * The tileSource requires a network connection for all tiles.
         */
        Always,
    }

    /** Every tile source should have an identifier
     */
    String getIdentifier();

    /** States if this source ever requires network connection
     */
    NetworkRequirements requiresNetwork();

    /** Free up the resources used by that tilesource */
    void close();

    /**
     * Once true, the provider no longer selects this source or reads it for limits.
     */
    boolean isClosed();

    /** Returns the version of the current contents as a string. It should be different for every change in the data. Use your own convention */
    String getVersion();

    /** Returns the minimum zoom level that the Tile source generates pictures for. */
    int getMinimumZoomLevel();

    /** Returns the maximum zoom level that the Tile source generates pictures for */
    int getMaximumZoomLevel();

    /** Returns the desired size of the map tiles in pixels. The returned tile MUST be a square. */
    int getTileSizePixels();

    /** Returns the available tiles as a rectangle for a specific zoom level. */
    Rect getLimits(int zoom);

    /**
     * Must not be null for an open source, because the provider reads its edges directly when
     * merging bounds.
     */
    BoundingBox getBoundingBox();

    /** Returns the map tile for the specified tile. Use reusableBitmap to reduce GC  */
    Bitmap getBitmapForTile(Context context, MapTile tile, boolean hasNetwork, Bitmap reusableBitmap);
}

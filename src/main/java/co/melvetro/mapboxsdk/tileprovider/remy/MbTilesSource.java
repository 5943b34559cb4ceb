/*
 * Serves map tiles from one MBTiles file on disk, never needing a network and always using
 * 256-pixel tiles. The archive is opened on first use through getMbTiles, and version, zoom range
 * and bounds are filled on first request through oT.lazyGetter and kept in fields. close sets
 * disposing before closing the archive, so later calls get null or -1 rather than opening the file
 * again.
 */
package co.melvetro.mapboxsdk.tileprovider.remy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import co.melvetro.mapboxsdk.tileprovider.MapTile;
import co.melvetro.mapboxsdk.tileprovider.modules.MBTilesFileArchive;
import co.melvetro.ot.oT;

import java.io.File;
import java.io.InputStream;

public class MbTilesSource implements TileSource{


    /**
     * The file name, which MultiTileProvider compares with scanned file names and with layer infos
     * to match sources.
     */
    private final String identifier;
    private final File mbTilesFile;
    /**
     * Volatile because tile threads read it without holding any lock.
     */
    private volatile boolean disposing = false;
    private MBTilesFileArchive mbTiles;
    private String version;
    private Integer minZoom;
    private Integer maxZoom;
    private BoundingBox boundingBox;

    public MbTilesSource(File mbTilesFile) {
        identifier = mbTilesFile.getName();
        this.mbTilesFile = mbTilesFile;
    }

    public NetworkRequirements requiresNetwork(){
        return NetworkRequirements.Never;
    }

    public String getIdentifier() {
        return identifier;
    }


    public void close() {
        disposing = true;
        // A local copy, so the null check and the close act on the same archive even if the field
        // changes meanwhile.
        final MBTilesFileArchive mbTiles = this.mbTiles;
            if(mbTiles != null) {
                mbTiles.close();
                this.mbTiles = null;
            }
    }

    public boolean isClosed() {
        return disposing;
    }

    private MBTilesFileArchive getMbTiles() {
        return oT.lazyGetter(this, ()->mbTiles, ()->mbTiles =  disposing ? null : MBTilesFileArchive.getDatabaseFileArchive(mbTilesFile));
    }

    public String getVersion() {
        return oT.lazyGetter(this, ()->version, ()->{
            // After close nothing is stored, so the getter returns whatever the field already
            // holds.
            if(disposing) return;
            final String update = getMbTiles().getUpdated();
            // The update stamp is preferred over the version entry, and "unknown" is used when
            // both are null.
            final String result = update != null ? update : getMbTiles().getVersion();
            version = result == null ? "unknown" : result;
        });
    }

    public int getMinimumZoomLevel() {
        return oT.lazyGetter(this, ()->minZoom, ()->{
            // Stores -1 once closing has begun, so the archive is not reopened for a zoom query.
            minZoom = disposing ? -1 : (int) getMbTiles().getMinZoomLevel();
        });
    }

    public int getMaximumZoomLevel() {
        return oT.lazyGetter(this, ()->maxZoom, ()->{
            maxZoom = disposing ? -1 : (int) getMbTiles().getMaxZoomLevel();
        });
    }

    public Rect getLimits(int zoom){
        if(disposing) return null;
        return getMbTiles().getTileBoundsForZoomLevel(zoom);
    }

    public BoundingBox getBoundingBox() {
        return oT.lazyGetter(this, ()->boundingBox, ()->boundingBox = disposing ? null : getMbTiles().getBounds());
    }

    public Bitmap getBitmapForTile(Context context, MapTile tile, boolean hasNetwork, Bitmap reusableBitmap) {
        if(disposing) return null;
        try (final InputStream input = getMbTiles().getInputStream(tile)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inMutable is set so a recycled bitmap can be passed as inBitmap and reused for
            // decoding.
            options.inMutable = true;
            options.inBitmap = reusableBitmap;
            return BitmapFactory.decodeStream(input, null, options);
        } catch (Exception ex) {
            Log.d("Avia", "Failed reading bitmap from mbtiles.", ex);
        }
        return null;
    }

    public int getTileSizePixels(){
        return 256;
    }
}

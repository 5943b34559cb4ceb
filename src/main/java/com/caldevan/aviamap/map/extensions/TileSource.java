package com.caldevan.aviamap.map.extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.modules.MapTileDownloader;
import com.mapbox.mapboxsdk.tileprovider.tilesource.TileLayer;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.mapboxsdk.views.util.Projection;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.overlay.Overlay;
import com.caldevan.aviamap.util.Tools;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Draws tiles locally by painting the overlay onto a copy of a dummy bitmap, instead of
 * downloading them.
 */
public class TileSource extends TileLayer {
    /**
     * Overlay fuer Tile Zeichnungen
     * Setzen mit setOverlay()
     */
    private Overlay mOverlay = null;
    Context context;
    /**
     * Hoehe und Breite der Tiles
     */
    private final int TileSize = 256;
    /**
     * Set only in initialize. Drawing a tile before initialize throws; getDrawableFromTile catches
     * this and returns null.
     */
    private Bitmap bmpDummy;

    private MapView mapView;


    /**
     * Constructor
     *
     * @param pId     The cache suffix for the user tiles,
     * @param aUrl    The absolute url of the tiles.
     */
    public TileSource(
            final String pId,
            final String aUrl
    ) {
        super(pId, aUrl);
    }


    /**
     * Overlay setzen
     *
     */
    private void setOverlay(Overlay mAirspacesOverlay) {
        this.mOverlay = mAirspacesOverlay;
    }

    public void setContext(Context mContext) {
        context = mContext;
    }


    /**
     * Init the object
     *
     */
    public void initialize(final Context mContext, Overlay airspacesOverlay, MapView mMapView) {
        setContext(mContext);
        setOverlay(airspacesOverlay);
        mapView = mMapView;
        bmpDummy = oT.Graphics.cDrawable2Bitmap(oT.getDrawable(context, R.drawable.dummy_tile));
    }

    /**
     * Builds a tile from its position in world coordinate, its corners in user coordinates, and map Projection data
     *
     * @param pProjection Projection used to zoom on Latitude and Longitude
     */
    public Drawable getDrawableFromTile(final Projection pProjection, final co.melvetro.ot.geospatial.BoundingBox TileBoundingBox, final Rect offsetRect) {



        try {


            // Scales the dummy bitmap to 256x256, so every tile starts from the same background
            // whatever the drawable's own size.
            Bitmap bitmap = Bitmap.createScaledBitmap(bmpDummy, TileSize, TileSize, false);

            Canvas canvas = new Canvas(bitmap);
            mOverlay.draw(canvas, pProjection, TileBoundingBox, offsetRect);


            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            return drawable;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null on any drawing failure. Callers must handle null or they throw.
        return null;
    }


    /**
     * Returns the maximum supported tile size in the x and y directions. The size MUST be a power-of-two.
     */
    @Override
    public int getTileSizePixels() {
        return TileSize;
    }


    /**
     * Transform MapTile into Bitmap
     *
     * @param downloader Downloader used by MapTileProviderBase
     * @param aTile      Tile that is going to be converted into a Bitmap
     * @param hdpi       true for hdpi resolution
     */
    @Override
    public CacheableBitmapDrawable getDrawableFromTile(final MapTileDownloader downloader, final MapTile aTile, final boolean hdpi) {

        // Draws with the map's current projection, not one captured when the tile was requested.
        return new CacheableBitmapDrawable(aTile.getCacheKey(),context.getResources(), convertToBitmap(getDrawableFromTile(aTile,  mapView.getProjection()), TileSize, TileSize), null, 0);
    }

    /**
     * This method is a synthetic call combining, getting Projection, calling getDrawable and returning it
     *
     */
    private Drawable getDrawableFromTile(final MapTile aTile ,final Projection pProjection)
    {
        return getDrawableFromTile(pProjection,Tools.MapBoxBoundingBox2BoundingBox(aTile.getTileLatLonBounds()),aTile.getTileRect());
        }




    /**
     * Return converted Drawable into Bitmap
     *
     * @param drawable, width, height of tile
     */
    private Bitmap convertToBitmap(Drawable drawable,int widthPixels, int heightPixels) {
        // Redraws the drawable into a new 256x256 ARGB_8888 bitmap, about 256 KB per tile. Here a
        // null drawable throws NullPointerException.
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels , heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);

        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);
        return mutableBitmap;
    }
}

/*
 * Restyles map tile bitmaps for night display using one of three modes. For the two natural modes
 * it also stores the result in a disk-only bitmap cache. Callers check getFromCache first and call
 * apply on a miss. Cache keys add the mode name to the tile's key, so each mode keeps separate
 * entries. The mode is shared state guarded by the instance monitor, and setMode changes which key
 * both methods use. Invert results are never cached, so getFromCache always returns null in that
 * mode.
 */
package co.melvetro.mapboxsdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;

import co.melvetro.mapboxsdk.tileprovider.MapTile;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.clsThreading;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * Transforms the displayed tiles using night themed filtering.
 * */
public class NightTheme {
    /**
     * 500 * 1024 * 1024 bytes, the disk cache limit.
     */
    public static final int DISK_CACHE_SIZE = 500 * 1024 * 1024;
    public static final Mode DEFAULT_MODE = Mode.NaturalTinted;

    private static NightTheme instance = null;
    private final BitmapLruCache cache;
    private final java.io.File cacheDir;
    private ColorFilter tintFilter = null;
    private ColorFilter invertFilter = null;
    private Mode mode = DEFAULT_MODE;

    private NightTheme(Context context){
        // Resolved under the app's files directory; the tiles path is read only once, when the
        // instance is created.
        cacheDir = new java.io.File(context.getFilesDir(), MapViewPaths.getTilesCacheBaseDir() + "night");
        cache = new BitmapLruCache.Builder(context)
                .setMemoryCacheEnabled(false)
                .setDiskCacheEnabled(true)
                .setDiskCacheMaxSize(DISK_CACHE_SIZE)
                .setDiskCacheLocation(cacheDir)
                .build();
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static NightTheme getInstance(Context context){
        if(instance != null)
            return instance;

        synchronized (NightTheme.class) {
            if (instance == null) {
                instance = new NightTheme(context);
            }
            return instance;
        }
    }

    /**
     * Returns true only when the mode actually changes.
     */
    public boolean setMode(Mode mode){
        synchronized (this){
            if(this.mode == mode)
                return false;
            this.mode = mode;
            return true;
        }
    }

    private MapTile getCacheMapTile(MapTile mapTile){
        // For cache key "k" in NaturalTinted mode, the key becomes "k/NaturalTinted".
        return new MapTile(mapTile, mapTile.getCacheKey() + "/" + mode.name());
    }
    public Bitmap getFromCache(MapTile mapTile){
        synchronized (this){
            if(mode == Mode.Natural || mode == Mode.NaturalTinted) {
                MapTile cachedMapTile = getCacheMapTile(mapTile);
                BitmapDrawable cachedBitmapDrawable = cache.getFromDiskCache(cachedMapTile.getCacheKey(), null);
                if(cachedBitmapDrawable != null)
                    return cachedBitmapDrawable.getBitmap();
            }
            return null;
        }
    }

    public enum Mode{
        Natural,
        NaturalTinted,
        Invert
    }

    public synchronized Bitmap apply(Context context, MapTile mapTile, Bitmap bitmap){
        if(bitmap == null)
            return bitmap;

        if(mode == Mode.Natural || mode == Mode.NaturalTinted){
            // Both natural modes run the same HSL adjustment; only NaturalTinted then adds the
            // colour filter below.
            oT.Graphics.adjustBitmapHSL(bitmap, 30, 0, -0.5f, 0.25f, 1);
            if(mode == Mode.NaturalTinted){
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                {
                    if (tintFilter == null) {
                        ColorMatrix colorMatrix = new ColorMatrix();
                        // Scales red and green to 80% and leaves blue and alpha unchanged, which
                        // gives a blue tint.
                        colorMatrix.setScale(0.8f, 0.8f, 1, 1);
                        tintFilter = new ColorMatrixColorFilter(colorMatrix);
                    }
                    bitmapDrawable.setColorFilter(tintFilter);
                    bitmap = oT.Graphics.cDrawable2Bitmap(bitmapDrawable);
                }
            }

            MapTile cachedMapTile = getCacheMapTile(mapTile);
            // Writes a mutable copy so the background write does not share the returned bitmap; a
            // null config falls back to ARGB_8888.
            Bitmap bmp = bitmap.copy(oT.valOrDef(bitmap.getConfig(), Bitmap.Config.ARGB_8888), true);
            // The disk write runs as a FileIO background task, using the key computed under the
            // mode that was current during this call.
            oT.Threading.executeOnExecutor(clsThreading.TaskType.FileIO, (BackgroundTask.Pure) () -> cache.putInDiskCache(cachedMapTile.getCacheKey(), bmp));
        }else{
            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
            {
                // Built once and reused. postConcat applies each matrix after the previous one:
                // scale red and green, desaturate to 0.25, invert each channel v to 255 - v, then
                // dim to 60%. A channel that is 0 before inversion ends at 255 * 0.6 = 153.
                if (invertFilter == null) {
                    ColorMatrix colorMatrix = new ColorMatrix();
                    colorMatrix.setScale(0.8f, 0.8f, 1, 1);
                    ColorMatrix cmDesaturate = new ColorMatrix();
                    cmDesaturate.setSaturation(0.25f);
                    colorMatrix.postConcat(cmDesaturate);

                    float[] invert = new float[]{
                            -1, 0, 0, 0, 255, //red
                            0, -1, 0, 0, 255, //green
                            0, 0, -1, 0, 255, //blue
                            0, 0, 0, 1, 0  //alpha
                    };
                    {
                        ColorMatrix cm = new ColorMatrix(invert);//invert colors
                        colorMatrix.postConcat(cm);
                    }

                    ColorMatrix brightness = new ColorMatrix(new float[] {
                            0.6f, 0, 0, 0, 0,
                            0, 0.6f, 0, 0, 0,
                            0, 0, 0.6f, 0, 0,
                            0, 0, 0, 1f, 0
                    });
                    colorMatrix.postConcat(brightness);

                    invertFilter = new ColorMatrixColorFilter(colorMatrix);
                }
                bitmapDrawable.setColorFilter(invertFilter);
                bitmap = oT.Graphics.cDrawable2Bitmap(bitmapDrawable);
            }
        }
        return bitmap;
    }

    /**
     * Clears the disk cache, removing stored entries for every mode.
     */
    public synchronized void clearCache(){
        cache.purgeDiskCache();
    }

    public synchronized long getCacheSize(){
        // Sums the sizes of the files at the top level of the cache directory; if listFiles
        // returns null, for example when the directory does not exist, the result is 0.
        return java.util.Arrays.stream(oT.valOrDef(cacheDir.listFiles(), new java.io.File[0])).mapToLong(java.io.File::length).sum();
    }
}

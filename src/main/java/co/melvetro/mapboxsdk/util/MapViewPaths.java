/*
 * Holds mutable static cache paths; the tiles directory can be overridden on its own and otherwise
 * derives from the base, while the metadata directory always derives from the base.
 */
package co.melvetro.mapboxsdk.util;

public class MapViewPaths {
    private static String CACHE_BASE_DIR = "cache/";
    private static String TILES_CACHE_BASE_DIR = null;

    public static void setCacheBaseDir(String baseDir){
        CACHE_BASE_DIR = baseDir;
    }

    public static void setTilesCacheBaseDir(String baseDir){
        TILES_CACHE_BASE_DIR = baseDir;
    }

    public static String getTilesCacheBaseDir(){
        if(TILES_CACHE_BASE_DIR != null)
            return TILES_CACHE_BASE_DIR;
        // By default this gives "cache/tiles/".
        return CACHE_BASE_DIR + "tiles/";
    }

    public static String getTileSourcesMetaCacheDir(){
        return CACHE_BASE_DIR + "tile_sources_meta/";
    }
}

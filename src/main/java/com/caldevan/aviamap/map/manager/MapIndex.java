/*
 * Loads the map catalogue from world/index.json in app storage and keeps one shared instance that
 * answers tile, layer and file lookups. If the file cannot be opened and does not exist, it is
 * first copied from the app assets. The constructor streams the JSON while holding oT.SHARED_LOCK
 * into a MetaData record, a list of Layer zoom ranges and a list of MapTile entries, each with its
 * FileInfo records. Lookups and the zoom-filtered name and size queries loop up to the counts in
 * meta, so they return empty results when meta was never read. The grid definition is built on
 * first request from the meta bounding box and deltas.
 */
package com.caldevan.aviamap.map.manager;

import android.content.Context;
import android.util.Log;

import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.GridDefinition;
import co.melvetro.ot.json.JsonParser;
import co.melvetro.ot.json.ShortDate;
import co.melvetro.ot.oT;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapIndex {
    /**
     * Shared instance; reset and dispose clear it, and getInstance fills it again by running the
     * constructor.
     */
    private static MapIndex instance = null;
    private MetaData meta;
    private ArrayList<Layer> layers;
    private ArrayList<MapTile> tiles;
    /**
     * Not part of the JSON; built by getGridDefinition on first call.
     */
    @JsonIgnore
    private GridDefinition gridDefinition = null;

    private MapIndex(Context context) {
        synchronized (oT.SHARED_LOCK) {
            try {
                // The shown code treats a null reader as "file could not be opened".
                BufferedReader reader = oT.IO.getBuffFile(context, "world/index.json");
                // check if index exists, if not fetch it from the assets local store
                if (reader == null) {
                    // The asset is copied only when the file is absent, so a file that exists but
                    // cannot be read stays unreadable and the parser call below fails into the
                    // catch block.
                    if (!oT.IO.doesFileExist(context, "world/index.json"))
                        oT.IO.copyAsset(context, "world/index.json", context.getFilesDir().getPath() + "/world/index.json");
                    reader = oT.IO.getBuffFile(context, "world/index.json");
                }
                JsonParser p = oT.Json.getParser(reader);
                // Top-level fields are handled in document order, so anything that needs meta must
                // come after the "meta" field in the file.
                p.nextBeginObject();
                while(p.hasNextField()) {
                    switch (p.currentName()) {
                        case "meta":
                            // Reading meta first lets both lists be pre-sized from its counts,
                            // unless an earlier "layers" or "tiles" field already created them.
                            meta = p.nextValueAs(MetaData.class);
                            if (layers == null)
                                layers = new ArrayList<>(meta.layerCount);
                            if (tiles == null)
                                tiles = new ArrayList<>(meta.tileCount);
                            break;
                        case "layers":
                            // A repeated "layers" field replaces the earlier entries instead of
                            // appending to them.
                            if (layers == null)
                                layers = new ArrayList<>();
                            else
                                layers.clear();
                            p.nextBeginArray();
                            while (p.hasNextArrayElement())
                                layers.add(p.readValueAs(Layer.class));
                            p.endArray();
                            // Drops spare capacity left by the meta-based pre-sizing.
                            layers.trimToSize();
                            break;

                        case "tiles":
                            if (tiles == null)
                                tiles = new ArrayList<>();
                            else
                                tiles.clear();
                            p.nextBeginArray();
                            while (p.hasNextArrayElement()) {
                                // Tiles are filled field by field instead of bound in one call, so
                                // unknown tile fields can be skipped.
                                MapTile tile = new MapTile();
                                p.beginObject();
                                while (p.hasNextField()) {
                                    switch (p.currentName()) {
                                        case "id":
                                            tile.id = p.nextTextValue();
                                            break;

                                        case "cycle":
                                            tile.cycle = p.nextValueAs(ShortDate.class);
                                            break;

                                        case "files":
                                            // Uses meta.layerCount, so a "tiles" field placed
                                            // before "meta" throws here and ends parsing in the
                                            // catch block.
                                            tile.files = new ArrayList<>(meta.layerCount);
                                            p.nextBeginArray();
                                            while (p.hasNextArrayElement())
                                                tile.files.add(p.readValueAs(FileInfo.class));
                                            p.endArray();
                                            break;

                                        default:
                                            p.skipChildren();
                                            break;
                                    }
                                }
                                p.endObject();
                                tiles.add(tile);
                            }
                            p.endArray();
                            tiles.trimToSize();
                            break;

                        default:
                            p.skipChildren();
                            break;
                    }
                }
                // Closing the top-level object before closing the parser completes the walk of the
                // document.
                p.endObject();
                p.close();
            }
            catch (Exception e) {
                // Any failure is only logged and recorded, so the instance is still created with
                // whatever fields were read; meta may stay null, which the lookup methods check
                // for.
                oT.Logging.log(Log.ERROR, "Error on reading map index.");
                oT.Logging.recordException(e);
            }
        }
    }

    static public MapIndex getInstance(Context context) {
        return oT.lazyGetter(MapIndex.class, () -> instance, () -> instance = new MapIndex(context));
    }

    static public void reset(Context context) {
        instance = null;
        // Rebuilds immediately, so the index file is read again right away.
        MapIndex.getInstance(context);
    }

    @SuppressWarnings("unused")
    public static void dispose() { instance = null; }

    public MetaData getMeta() {
        return meta;
    }

    public GridDefinition getGridDefinition() {
        // Yields null when meta was not loaded.
        return oT.lazyGetter(this, () -> gridDefinition, () ->
                gridDefinition = meta != null ? new GridDefinition(meta.boundingBox, meta.deltaLat, meta.deltaLng) : null);
    }

    /**
     * Returns the text before the first underscore, e.g. "E10N50_3.mbtiles" gives "E10N50"; a name
     * with no underscore makes indexOf return -1 and substring throw.
     */
    public static String getMapTileId(String sFileName) {
        return sFileName.substring(0, sFileName.indexOf("_"));
    }

    public MapTile getMapTile(String identifier) {
        // Accepts either a bare tile id or a file name, which is reduced to its tile id.
        if (identifier.contains("_"))
            identifier = getMapTileId(identifier);
        if (meta == null)
            return null;
        // Bounded by meta.tileCount rather than tiles.size(), so the list must hold at least that
        // many tiles.
        for (int t=0; t < meta.tileCount; t++)
            if (tiles.get(t).id.equals(identifier))
                return tiles.get(t);
        return null;
    }

    public Layer getLayer(int layerID) {
        if (meta == null)
            return null;
        for (int l=0; l < meta.layerCount; l++)
            if (layers.get(l).id == layerID)
                return layers.get(l);
        return null;
    }

    /**
     * Resolves file name to tile by its prefix, then to the tile's FileInfo by name, then to the
     * layer recorded for that file.
     */
    public Layer getLayer(String sFileName){
        MapTile tile = getMapTile(sFileName);
        if (tile == null)
            return null;

        FileInfo fileInfo = tile.getFileInfoByName(sFileName);
        if(fileInfo != null)
            return getLayer(fileInfo.getLayerID());

        return null;
    }

    public List<String> getFileNamesByTileAndZoomLevel(MapTile tile, int startZoom, int endZoom){
        if (meta == null)
            return new ArrayList<>();
        // A file is kept only when its layer's zoom range lies wholly inside startZoom..endZoom.
        // For example, with 0..8 a layer of 5..8 is included and one of 5..12 is not. The first
        // meta.layerCount files of the tile are read, so each tile needs at least that many.
        List<String> list = new ArrayList<>(meta.layerCount);
        if (tile != null) {
            for (int i=0; i < meta.layerCount; i++) {
                Layer layer =  getLayer(tile.files.get(i).getLayerID());
                if (layer != null) {
                    if (startZoom <= layer.zoomMin && endZoom >= layer.zoomMax) {
                        list.add(tile.files.get(i).getFileName());
                    }
                }
            }
        }
        return list;
    }

    /**
     * Same layer and zoom filter as getFileNamesByTileAndZoomLevel, but adds up the file sizes in
     * bytes.
     */
    public long getSizeByTileAndZoomLevel(MapTile tile, int startZoom, int endZoom){
        if (meta == null)
            return 0;
        long size = 0;
        if (tile != null) {
            for (int i=0; i < meta.layerCount; i++) {
                Layer layer =  getLayer(tile.files.get(i).getLayerID());
                if (layer != null) {
                    if (startZoom <= layer.zoomMin && endZoom >= layer.zoomMax) {
                        size += tile.files.get(i).getSize();
                    }
                }
            }
        }
        return size;
    }

    /**
     * Strips any directory and everything from the first ".mbtiles" on, e.g.
     * "world/E10N50_3.mbtiles" gives "E10N50_3".
     */
    private static String getMbTilesFileNameWOEnding(String sFileName){

        if(sFileName.contains("/"))
            sFileName = sFileName.substring(sFileName.lastIndexOf("/") + 1);

        if(sFileName.contains(".mbtiles"))
            return sFileName.substring(0, sFileName.indexOf(".mbtiles"));
        else
            return sFileName;
    }

    /**
     * Bound by Jackson from the "meta" object; the counts size the lists and bound the lookup
     * loops.
     */
    public static class MetaData {
        @JsonProperty("bounding_box")
        public BoundingBox boundingBox;

        @JsonProperty("delta_lat")
        public int deltaLat;
        @JsonProperty("delta_lng")
        public int deltaLng;

        @JsonProperty("tile_count")
        public int tileCount;
        @JsonProperty("layer_count")
        public int layerCount;

        @JsonProperty("zoom_min")
        public int zoomMin;
        @JsonProperty("zoom_max")
        public int zoomMax;

        public int version;
    }
    public static class MapTile {
       private List<FileInfo> files;
       private ShortDate cycle;
       private String id;

        /**
         * Both sides are normalised, so "x", "x.mbtiles" and "dir/x.mbtiles" all match the same
         * entry.
         */
        public FileInfo getFileInfoByName(String sFileName){
           sFileName = getMbTilesFileNameWOEnding(sFileName);
           for(int i = 0; i < files.size(); i++){
               if(getMbTilesFileNameWOEnding(files.get(i).fileName).equals(sFileName)){
                   return files.get(i);
               }
           }
           return null;
        }

        public String getId() {
            return id;
        }

        public Date getCycle() {
            return cycle;
        }

        public List<FileInfo> getFiles() {
            return files;
        }
    }

    public static class FileInfo {
        @JsonProperty("name")
        private String fileName;

        @JsonProperty("layer")
        private int layerID;

        @JsonProperty("size")
        private int sizeKb;

        private String MD5;

        public String getFileName() {
            // The index may list names without the extension; callers always get the ".mbtiles"
            // form.
            return fileName.endsWith(".mbtiles") ? fileName : fileName + ".mbtiles";
        }

        public int getLayerID() {
            return layerID;
        }

        public long getSize() {
            // The long literal makes the multiplication 64-bit: 3000000 KB gives 3072000000 bytes,
            // which would overflow an int.
            return sizeKb * 1024L;
        }

        public String getMD5() {
            return MD5;
        }
    }

    /**
     * A layer applies to the zoom levels zoomMin through zoomMax; the zoom queries compare against
     * these bounds.
     */
    public static class Layer {
        public int id;
        @JsonProperty("zoom_min")
        public int zoomMin;
        @JsonProperty("zoom_max")
        public int zoomMax;
    }
}

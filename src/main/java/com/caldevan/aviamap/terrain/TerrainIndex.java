/*
 * Loads the terrain tile index from a JSON file and holds it as a process-wide singleton that
 * reports which tiles exist, their size and checksum, and which tile identifiers cover a point or
 * an area through the grid definition. getInstance creates the instance lazily with double-checked
 * locking on a volatile field. reset re-reads the file only when an instance already exists, and
 * dispose drops it so the next getInstance reads it afresh. A missing file leaves every field at
 * its default and bValid false.
 */
package com.caldevan.aviamap.terrain;

import android.content.Context;

import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.GridDefinition;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.util.Data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class TerrainIndex {
    /**
     * Each element of the JSON "tiles" array is read into one of these by field name.
     */
    public static class TileInfo {
        public String id;
        public long size;
        public String md5;
    }


    /**
     * Volatile so the unlocked fast path in getInstance sees a fully constructed instance.
     */
    private static volatile TerrainIndex instance;

    public final int version;
    public final Date cycle;
    public final GridDefinition grid;
    public final List<TileInfo> tiles;
    /**
     * True only when version is positive, cycle and grid were read, and at least one tile is
     * listed.
     */
    public final boolean bValid;

    public static TerrainIndex getInstance(Context context) {
        TerrainIndex current = instance;
        if (current != null) return current;

        synchronized (TerrainIndex.class) {
            if (instance == null)
                instance = new TerrainIndex(context);

            return instance;
        }
    }

    /**
     * Does nothing if no instance exists yet, so an early reset does not trigger loading.
     */
    public static void reset(Context context) {
        synchronized (TerrainIndex.class) {
            if (instance != null)
                instance = new TerrainIndex(context);
        }
    }

    public static void dispose() {
        synchronized (TerrainIndex.class) {
            instance = null;
        }
    }

    private TerrainIndex(Context context) {
        int version = 0;
        Date cycle = null;
        GridDefinition grid = null;
        List<TileInfo> tiles = new ArrayList<>();

        // Reading and parsing run while holding oT.SHARED_LOCK, so they are serialized with any
        // other code that synchronizes on that lock.
        synchronized (oT.SHARED_LOCK) {
            try {
                var buff = oT.IO.getBuffFile(context, Data.Filenames.terrainIndex);
                if (buff != null) {
                    var parser = oT.Json.getParser(buff);
                    parser.nextBeginObject();

                    while (parser.hasNextField())
                        switch (parser.currentName()) {
                            case "version":
                                version = parser.nextIntValue();
                                break;
                            case "cycle":
                                cycle = parser.nextValueAs(Date.class);
                                break;
                            case "grid":
                                grid = new GridDefinition(parser.nextValueAs(GridDefinition.class));
                                break;
                            case "tiles":
                                parser.nextBeginArray();
                                while (parser.hasNextArrayElement())
                                    tiles.add(parser.readValueAs(TileInfo.class));
                                parser.endArray();
                                break;
                            default:
                                // Unknown fields are skipped whole, including nested objects or
                                // arrays, so the field loop stays aligned.
                                parser.skipChildren();
                                break;
                        }

                    parser.endObject();
                    parser.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The final fields are assigned after the try, so they hold whatever was read even if
            // parsing stopped with an IOException.
            this.version = version;
            this.cycle = cycle;
            this.grid = grid;
            this.tiles = tiles;
            this.bValid = this.version > 0 && this.cycle != null && this.grid != null && !this.tiles.isEmpty();
        }
    }

    public boolean hasTile(String tileid){
        return this.getTileInfo(tileid) != null;
    }

    /**
     * tileid must be non-null. Everything from the first dot is dropped, so "abc.ext" matches id
     * "abc". The search is linear, and the first match wins if ids repeat.
     */
    public TileInfo getTileInfo(String tileid){
        if (tileid.contains("."))
            tileid = tileid.substring(0, tileid.indexOf("."));

        for (var tile : tiles)
            if (tileid.equals(tile.id))
                return tile;

        return null;
    }

    public long getTileSize(String tileIdentifier){
        var tileInfo = getTileInfo(tileIdentifier);
        // An unknown tile gives 0, the same result as a listed tile of size 0.
        return tileInfo != null ? tileInfo.size : 0;
    }

    public String getTileIdentifierByCoords(ICoordinates latLon) {
        if (grid == null) return null;
        return grid.getTileIdentifierByCoords(latLon);
    }

    public List<String> getTileIdentifiersByBoundingBox(BoundingBox bb) {
        if (grid == null) return Collections.emptyList();
        return grid.getTileIdentifiersByBoundingBox(bb);
    }

    public List<String> getSurroundingTerrainTileIdentifiersByCoords(ICoordinates latLon) {
        if (grid == null) return Collections.emptyList();
        // Neighbouring identifiers from the grid are kept only if the index lists them.
        return grid.getSurroundingTileIdentifiersByCoords(latLon).stream()
                .filter(this::hasTile)
                .collect(Collectors.toList());
    }
}

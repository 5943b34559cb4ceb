/*
 * Reads a weather index JSON file in two passes. The constructor parses only the header fields
 * version, cycle and grid, skipping all other fields and stopping as soon as all three are known,
 * and marks the index valid when version is positive and the other two are present.
 * getTileInfoForTiles reopens the same file later and collects the id and md5 entries of the
 * "tiles" array for the requested ids, skipping the read when no requested tile overlaps the grid.
 */
package com.caldevan.aviamap.weather;

import android.content.Context;

import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.GridDefinition;
import co.melvetro.ot.json.JsonParser;
import co.melvetro.ot.oT;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class WeatherIndex {
    private final String sFile;
    public final int version;
    public final Date cycle;
    public final GridDefinition grid;
    /**
     * False when the file is missing, unreadable or lacks a header field; getTileInfoForTiles
     * dereferences grid, so it needs a valid index.
     */
    public final boolean bValid;
    /**
     * One entry of the "tiles" array; md5 is what WeatherDownloader compares with the hash of the
     * local tile file.
     */
    public static class TileInfo {
        public String id;
        public String md5;
    }
    public WeatherIndex(Context context, String sFile) {
        this.sFile = sFile;
        int version = 0;
        Date cycle = null;
        GridDefinition grid = null;
        try {
            BufferedReader br = oT.IO.getBuffFile(context, sFile);
            if (br != null) {
                JsonParser jr = oT.Json.getParser(br);
                jr.nextBeginObject();
                // stop reading as soon as all header fields are known
                while ((version <= 0 || cycle == null || grid == null) && jr.hasNextField()) {
                    String sName = jr.currentName();
                    switch (sName) {
                        case "version":
                            version = jr.nextValueAsInt();
                            break;
                        case "cycle":
                            cycle = jr.nextValueAs(Date.class);
                            break;
                        case "grid":
                            grid = new GridDefinition(jr.nextValueAs(GridDefinition.class));
                            break;
                        default:
                            jr.skipChildren();
                            break;
                    }
                }
                jr.close();
            }
        } catch (IOException e) {
            // On a read error whatever was parsed so far is kept, and bValid is false unless all
            // three header fields were already known.
            e.printStackTrace();
        }
        this.version = version;
        this.cycle = cycle;
        this.grid = grid;
        this.bValid = (this.version > 0 && this.cycle != null && this.grid != null);
    }

    public List<TileInfo> getTileInfoForTiles(Context context, Collection<String> tileIds) {
        // The counter starts at the number of requested tiles that do not overlap the grid and
        // grows by one per matching entry; reaching the requested count ends the read early.
        // Example: 3 ids, one outside the grid, start at 1, and two matches bring it to 3 so the
        // list is returned. If none overlap, or tileIds is empty, the count already equals the
        // size and nothing is read.
        int validTileCount = 0;
        for (String id : tileIds) {
            BoundingBox tileBox = new BoundingBox(id);
            if (!grid.overlapsBoundingBox(tileBox)) validTileCount++;
        }
        if (validTileCount != tileIds.size()) { // the file is only read if at least one tile overlaps the grid
            try {
                List<TileInfo> tileInfos = new ArrayList<>(tileIds.size()-validTileCount);
                BufferedReader br = oT.IO.getBuffFile(context, sFile);
                if (br != null) {
                    JsonParser jr = oT.Json.getParser(br);
                    jr.nextBeginObject();
                    while (jr.hasNextField()) {
                        String sName = jr.currentName();
                        if (sName.equals("tiles")) {
                            jr.nextBeginArray();
                            while (jr.hasNextArrayElement()) {
                                TileInfo tile = jr.readValueAs(TileInfo.class);
                                if (tileIds.contains(tile.id)) {
                                    tileInfos.add(tile);
                                    validTileCount++;
                                    if (validTileCount == tileIds.size()) {
                                        jr.close();
                                        return tileInfos;
                                    }
                                }
                            }
                            // Only the tiles array matters, so parsing stops after it even if more
                            // fields follow.
                            jr.endArray();
                            break;
                        }
                        else {
                            jr.skipChildren();
                        }
                    }
                    jr.close();
                }
                // Reached when some requested ids have no entry in the file; the list then holds
                // only the entries found.
                return tileInfos;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Also the result after a read error, so callers get an empty list rather than null.
        return new ArrayList<>();
    }
}

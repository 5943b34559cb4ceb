/*
 * Builds a grid index for each zoom level from layer rectangles given in tile coordinates, so a
 * tile can be mapped to the identifier of the layer that covers it. The constructor groups layers
 * by zoom, takes the union of their bounds, and uses the smallest layer width and height as the
 * cell size; each cell records every layer whose rectangle touches it. GetSourceIdentifierForTile
 * finds the tile's cell by integer division, then checks that cell's candidates against their
 * exact limits. The two maps are filled only in the constructor.
 */
package co.melvetro.mapboxsdk.tileprovider.remy;

import android.graphics.Rect;
import android.util.Size;

import co.melvetro.mapboxsdk.tileprovider.MapTile;
import co.melvetro.ot.arrays.Object2D;
import co.melvetro.ot.utilities.SizeOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

class TilesMap {
    static public class LayerInfo implements SizeOf{
        public final String sourceIdentifier;
        public final int zoomLevel;
        public final Rect limits;

        public LayerInfo(String sourceIdentifier, int zoomLevel, Rect limits) {
            this.sourceIdentifier = sourceIdentifier;
            this.zoomLevel = zoomLevel;
            this.limits = limits;
        }

        @Override public boolean equals(Object o){
            if(!(o instanceof LayerInfo))
                return false;
            LayerInfo layerInfo = (LayerInfo)o;
            return zoomLevel == layerInfo.zoomLevel && Objects.equals(sourceIdentifier, layerInfo.sourceIdentifier) && Objects.equals(limits, layerInfo.limits);
        }

        @Override public int hashCode(){
            // Leaves limits out of the hash, which stays consistent with equals because equal
            // objects also share the identifier and zoom.
            return Objects.hash(sourceIdentifier, zoomLevel);
        }

        @Override public int sizeOf(){
            // 20 bytes for the fixed fields plus 4 bytes per identifier character.
            return 5 * 4 + sourceIdentifier.length() * 4;
        }
    }

    private static class LookupInfo{
        public final Size size;
        public final Rect limits;

        public LookupInfo(Size size, Rect limits){
            this.size = size;
            this.limits = limits;
        }

        @Override public boolean equals(Object o){
            if(!(o instanceof LookupInfo))
                return false;
            LookupInfo lookupInfo = (LookupInfo)o;
            return Objects.equals(size, lookupInfo.size) && Objects.equals(limits, lookupInfo.limits);
        }

        @Override public int hashCode(){
            return Objects.hash(size, limits);
        }
    }

    private static class TileInfo{
        public final String sourceIdentifier;
        public final Rect limits;

        public TileInfo(String sourceIdentifier, Rect limits){
            this.sourceIdentifier = sourceIdentifier;
            this.limits = limits;
        }

        @Override public boolean equals(Object o){
            if(!(o instanceof TileInfo))
                return false;
            TileInfo tileInfo = (TileInfo)o;
            return Objects.equals(sourceIdentifier, tileInfo.sourceIdentifier) && Objects.equals(limits, tileInfo.limits);
        }

        @Override public int hashCode() {return Objects.hash(sourceIdentifier, limits);}
    }

    /**
     * Maps each zoom to a grid of cells; a cell holds the layers that touch it, or null when none
     * do.
     */
    private final HashMap<Integer, Object2D<List<TileInfo>>> lookup = new HashMap<>();
    /**
     * Holds the cell size and the union bounds for each zoom, which are needed to turn a tile x/y
     * into a cell index.
     */
    private final HashMap<Integer, LookupInfo> lookupInfos = new HashMap<>();

    public TilesMap(List<LayerInfo> layerInfos){
        // Collects the distinct zooms so that each zoom's grid is built exactly once.
        HashSet<Integer> zoomLevels = new HashSet<>();
        for(LayerInfo layerInfo : layerInfos)
            zoomLevels.add(layerInfo.zoomLevel);

        for(Integer zoomLevel : zoomLevels) {
            List<LayerInfo> zoomLevelLayerInfos = new ArrayList<>();
            // The sentinels make the first matching layer set every minimum and maximum.
            int minTileWidth = Integer.MAX_VALUE, minTileHeight = Integer.MAX_VALUE, minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            for (LayerInfo layerInfo : layerInfos) {
                if (layerInfo.zoomLevel != zoomLevel)
                    continue;

                // abs keeps the width non-negative even when a rectangle has right below left; the
                // narrowest layer sets the cell width.
                minTileWidth = Math.min(minTileWidth, Math.abs(layerInfo.limits.width()));
                minTileHeight = Math.min(minTileHeight, Math.abs(layerInfo.limits.height()));

                minX = Math.min(minX, layerInfo.limits.left);
                maxX = Math.max(maxX, layerInfo.limits.right);
                minY = Math.min(minY, layerInfo.limits.top);
                maxY = Math.max(maxY, layerInfo.limits.bottom);

                zoomLevelLayerInfos.add(layerInfo);
            }
            // A layer one tile wide has a width of 0, so the size is clamped to 1 to avoid
            // dividing by zero later.
            minTileWidth = Math.max(1,minTileWidth);
            minTileHeight = Math.max(1,minTileHeight);
            Size size = new Size(minTileWidth,minTileHeight);
            Rect limits = new Rect(minX, minY, maxX, maxY);
            lookupInfos.put(zoomLevel, new LookupInfo(size, limits));
            // Rows come from height and columns from width, edges included. For limits 0..10 and
            // cell width 4: ceil(11 / 4.0) = 3 columns.
            Object2D<List<TileInfo>> lookUpValues = new Object2D<>((int)Math.ceil((limits.height() + 1)/(double)size.getHeight()), (int)Math.ceil((limits.width() + 1)/(double)size.getWidth()));
            for(int x = 0; x < lookUpValues.getColumnCount();x++)
                for(int y = 0; y < lookUpValues.getRowCount(); y++){
                    // Cell x,y covers size-wide steps from the union origin; the last cell may
                    // extend past the union bounds.
                    Rect tileRect = new Rect(limits.left + x * size.getWidth(), limits.top + y * size.getHeight(), limits.left + (x + 1) * size.getWidth(), limits.top + (y + 1) * size.getHeight());
                    // The overlap test is inclusive on every edge, so a layer that only touches a
                    // cell boundary is listed in both neighbouring cells; the exact check at
                    // lookup sorts this out.
                    List<TileInfo> tileInfos = zoomLevelLayerInfos.stream().filter(li->li.limits.right >= tileRect.left && li.limits.left <= tileRect.right && li.limits.bottom >= tileRect.top && li.limits.top <= tileRect.bottom)
                            .map(li->new TileInfo(li.sourceIdentifier, li.limits))
                            .collect(Collectors.toList());
                    // Empty cells are stored as null, which lets the lookup return early.
                    if(tileInfos.isEmpty())
                        tileInfos = null;
                    // The grid is indexed by row first (y), then column (x).
                    lookUpValues.set(y, x, tileInfos);
                }
            lookup.put(zoomLevel, lookUpValues);
        }
    }

    public String GetSourceIdentifierForTile(MapTile mapTile){
        int z = mapTile.getZ();
        int x = mapTile.getX();
        int y = mapTile.getY();
        Object2D<List<TileInfo>> lookupZ = lookup.getOrDefault(z, null);
        if(lookupZ == null)
            return null;
        LookupInfo lookupInfo = lookupInfos.getOrDefault(z, null);
        if(lookupInfo == null)
            return null;
        // Tiles outside the union bounds for their zoom return null before any grid access.
        if(x < lookupInfo.limits.left || x > lookupInfo.limits.right || y < lookupInfo.limits.top || y > lookupInfo.limits.bottom)
            return null;
        // For a union left edge of 10 and a cell width of 4, x = 17 gives (17 - 10) / 4 = 1, the
        // second column.
        int iX = (x - lookupInfo.limits.left) / lookupInfo.size.getWidth();
        int iY = (y - lookupInfo.limits.top) / lookupInfo.size.getHeight();
        List<TileInfo> tileInfos = lookupZ.get(iY, iX);
        if(tileInfos == null)
            return null;

        // Candidates are checked in input order, so when layers overlap, the first one listed
        // wins.
        for(TileInfo tileInfo : tileInfos)
            if(x >= tileInfo.limits.left && x <= tileInfo.limits.right && y >= tileInfo.limits.top && y <= tileInfo.limits.bottom)
                return tileInfo.sourceIdentifier;

        return null;
    }
}

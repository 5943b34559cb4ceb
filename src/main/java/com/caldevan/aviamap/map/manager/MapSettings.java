/*
 * Keeps the map-manager choices, the highest selected zoom level and a selection mode per tile id,
 * as one process-wide instance stored as JSON in settings/mapSettings.json. Each access to the
 * fields goes through one static ReadWriteActionLock, and each setter rewrites the file inside the
 * write action.
 */
package com.caldevan.aviamap.map.manager;

import android.content.Context;

import co.melvetro.ot.geospatial.GridDefinition;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.HashMap;

public class MapSettings {
    public static final int BASE_SET_MIN_ZOOM = 9;
    public static final int BASE_SET_MAX_ZOOM = 11;
    public static final int MAX_ZOOM_AVAILABLE = 14;
    private static MapSettings instance;
    private int maxZoomLevel;

    private final static ReadWriteActionLock rwl = new ReadWriteActionLock();
    private HashMap<String, SelectedTileMode> selectedTiles=new HashMap<>();
    @JsonIgnore
    private GridDefinition gridDefinition=null;

    private MapSettings(int maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }


    /**
     * A plain read comes first, then a recheck inside the write action so concurrent first calls
     * load only once. When loading yields null, the default is an empty selection with zoom
     * BASE_SET_MAX_ZOOM, and a loaded instance lacking selectedTiles gets an empty map.
     */
    public static MapSettings getInstance(Context context) {
        MapSettings value = rwl.readAction(()->instance);
        if(value==null){
            value = rwl.writeAction(()->{
                if(instance==null) {
                    instance=oT.Json.fromJsonFile(context, "settings/mapSettings.json", MapSettings.class);
                    if(instance==null) instance=new MapSettings(BASE_SET_MAX_ZOOM);
                    else if(instance.selectedTiles==null) instance.selectedTiles = new HashMap<>();
                }
                return instance;
            });
        }
        return value;
    }

    private void save(Context context) {
        rwl.readAction(()->{
            oT.Json.toJsonFile(context, "settings/mapSettings.json", MapSettings.this);
        });
    }


    public void setSelectedZoomLevel(Context context, int maxZoomLevel) {
        rwl.writeAction(()->{
            MapSettings.this.maxZoomLevel = maxZoomLevel;
            save(context);
        });
    }
    public int getMaxSelectedZoomLevel() {
        return rwl.readAction(()-> MapSettings.this.maxZoomLevel);
    }


    public boolean hasAnyTileSelected() {return rwl.readAction(()->!selectedTiles.isEmpty());}
    /**
     * Unlike getSelectedTiles, this returns the map's live key view, not a copy.
     */
    public Collection<String> getSelectedTileIds(){return rwl.readAction(()-> selectedTiles.keySet());}
    public HashMap<String, SelectedTileMode> getSelectedTiles(){return rwl.readAction(()-> new HashMap<>(selectedTiles));} //We return a copy

    public void setSelectedTiles(Context context, HashMap<String, SelectedTileMode> selectedTiles) {
        rwl.writeAction(()-> {
            // The caller's map itself is stored, so later changes the caller makes to it also
            // change these settings.
            MapSettings.this.selectedTiles = selectedTiles;
            save(context);
        });
    }

    /**
     * In the overlay, Full fills the whole tile, BaseZoomLevels draws a frame plus hatching, and
     * DataOnly draws only the frame.
     */
    public enum SelectedTileMode {
        DataOnly,
        BaseZoomLevels,
        Full
    }

    public boolean isTileSelected(String getTileIdentifierByCoords){ return rwl.readAction(()-> selectedTiles.containsKey(getTileIdentifierByCoords)); }
    /**
     * The mode is ignored here; any entry for the coordinates' tile id counts as selected.
     */
    public boolean isTileSelected(Context context, ICoordinates coordinates){ return rwl.readAction(()-> isTileSelected(getGridDefinition(context).getTileIdentifierByCoords(coordinates))); }

    private GridDefinition getGridDefinition(Context context) {
        return rwl.readAction(()->
                gridDefinition!=null ? gridDefinition :
                rwl.syncedReadAction(()->{
                    GridDefinition value = gridDefinition;
                    if(value==null) gridDefinition = value = MapIndex.getInstance(context).getGridDefinition();
                    return value;
                })
        );
    }

}

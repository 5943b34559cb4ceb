/*
 * Handles taps on the map manager's map view by toggling tiles in the activity's selectedTiles
 * map, then asking the activity to redraw the tile overlay and storage figures; other marker and
 * map gestures do nothing. A developer preference read at construction picks the mode. With it
 * set, a tap selects or clears the tapped spot's surrounding terrain tiles as DataOnly. Otherwise
 * a tap cycles one tile's mode and then recomputes DataOnly fill-in tiles inside the bounding box
 * of the user-chosen tiles.
 */
package com.caldevan.aviamap.map.manager;

import android.preference.PreferenceManager;

import com.mapbox.mapboxsdk.api.ILatLng;
import co.melvetro.mapboxsdk.overlay.Marker;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.mapboxsdk.views.MapViewListener;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;

import com.caldevan.aviamap.terrain.TerrainIndex;
import com.caldevan.aviamap.util.Data;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MapManagerListener implements MapViewListener {
    private final MapManagerActivity context;
    /**
     * Read once in the constructor; a changed preference takes effect only for a new listener.
     */
    private final boolean downloadNoBaseMaps;

    public MapManagerListener(MapManagerActivity context) {
        this.context = context;
        downloadNoBaseMaps = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_dev_downloadNoMaps", false);
    }

    @Override
    public void onShowMarker(MapView mapView, Marker marker) {}

    @Override
    public void onHideMarker(MapView mapView, Marker marker) {}

    @Override
    public void onTapMarker(MapView mapView, Marker marker) {}

    @Override
    public void onLongPressMarker(MapView mapView, Marker marker) {}

    @Override
    public void onTapMap(MapView mapView, ILatLng iLatLng) {
        BoundingBox box;
        Coordinates coordinates = new Coordinates(iLatLng.getLatitude(), iLatLng.getLongitude());
        String tileIdentifier = Data.aip.getTileIdentifierByCoords(context, coordinates);
        if (downloadNoBaseMaps) {
            List<String> identifiers = TerrainIndex.getInstance(context).getSurroundingTerrainTileIdentifiersByCoords(coordinates);
            boolean middle = context.selectedTiles.containsKey(tileIdentifier);
            boolean all = identifiers.stream().allMatch(id -> context.selectedTiles.containsKey(id));
            // Tiles are selected unless the tapped tile and every surrounding tile are already
            // selected. So a partly selected group is completed first, and only a fully selected
            // group is cleared on the next tap.
            boolean select = !middle || !all;
            for (String id : identifiers) {
                if (select) {
                    // flipSingleTile toggles in this mode, so only tiles whose state differs from
                    // the target are flipped.
                    if (!context.selectedTiles.containsKey(id))
                        flipSingleTile(id);
                } else {
                    if (context.selectedTiles.containsKey(id))
                        flipSingleTile(id);
                }
            }
            // Several tiles may change, so the whole overlay is redrawn instead of one box.
            context.updateTilesOverlay();
        } else {
            box = flipSingleTile(tileIdentifier);
            context.updateTilesOverlayByBoundingBox(box);
        }
        context.updateStorageTextViews();
    }

    @Override
    public void onLongPressMap(MapView mapView, ILatLng iLatLng) {}

    @Override
    public void onLongPressMapEnd(MapView pMapView, ILatLng pPosition) {}

    @Override
    public void onLongPressScroll(MapView pMapView, ILatLng pOrigin, ILatLng pDestination) {}

    private BoundingBox flipSingleTile(String identifier) {
        MapSettings.SelectedTileMode mode;
        BoundingBox selectedBox;
        // Taken before the change, so it spans the selection as it was before this tap.
        BoundingBox resultBox = new BoundingBox(context.selectedTiles.keySet());

        mode = context.selectedTiles.getOrDefault(identifier, null);
        if (downloadNoBaseMaps) {
            if (mode == null)
                mode = MapSettings.SelectedTileMode.DataOnly;
            else
                mode = null;
        } else {
            // User tiles cycle none → BaseZoomLevels → Full → none, and tapping a DataOnly fill-in
            // tile promotes it to BaseZoomLevels.
            if (mode == null)
                mode = MapSettings.SelectedTileMode.BaseZoomLevels;
            else if (mode == MapSettings.SelectedTileMode.BaseZoomLevels)
                mode = MapSettings.SelectedTileMode.Full;
            else if (mode == MapSettings.SelectedTileMode.Full)
                mode = null;
            else if (mode == MapSettings.SelectedTileMode.DataOnly)
                mode = MapSettings.SelectedTileMode.BaseZoomLevels;
        }
        if (mode == null)
            context.selectedTiles.remove(identifier);
        else
            context.selectedTiles.put(identifier, mode);

        if (!downloadNoBaseMaps) {
            // Only tiles chosen by the user define the fill-in area; DataOnly entries are left out
            // so they cannot widen it.
            List<String> keys = context.selectedTiles.entrySet().stream()
                    .filter(e -> e.getValue() != MapSettings.SelectedTileMode.DataOnly)
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            if (!keys.isEmpty())
                selectedBox = new BoundingBox(keys);
            else
                selectedBox = null;
            List<String> identifiers;
            if (selectedBox == null)
                identifiers = Collections.emptyList();
            else
                identifiers = MapIndex.getInstance(context).getGridDefinition().getTileIdentifiersByBoundingBox(selectedBox);
            // Grid tiles inside the box that have no entry yet are added as DataOnly, while
            // user-chosen modes are kept.
            for (String id : identifiers) {
                if (!context.selectedTiles.containsKey(id))
                    context.selectedTiles.put(id, MapSettings.SelectedTileMode.DataOnly);
            }
            // DataOnly tiles now outside the box are removed, e.g. after the outermost chosen tile
            // is cleared; with no chosen tiles left, every DataOnly entry goes.
            keys = context.selectedTiles.entrySet().stream()
                    .filter(e -> e.getValue() == MapSettings.SelectedTileMode.DataOnly && !identifiers.contains(e.getKey()))
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            for (String k : keys)
                context.selectedTiles.remove(k);
            // The result is built from both the new selection box and the earlier box, so the
            // redraw region passed to updateTilesOverlayByBoundingBox covers tiles both added and
            // removed.
            resultBox = new BoundingBox(selectedBox, resultBox);
        }
        return resultBox;
    }
}

/*
 * Draws the map-manager grid over the map: for every tile cell touching the visible area it paints
 * a selection glow or hatching, a tile label and a terrain icon, then strokes the grid lines on
 * top. The tile size is read once from the map index metadata in the constructor. Paint widths and
 * the icon bitmap are rebuilt in updatePaintsForZoomlevel. On each pass, draw reads those values
 * together with the activity's selection map and DEM cache sets. The point, path and line-buffer
 * fields are scratch state that draw and addLine2PointsArray share.
 */
package com.caldevan.aviamap.map.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import co.melvetro.aip.manager.AipIndex;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.graphics.PolyPath;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.terrain.TerrainIndex;
import com.caldevan.aviamap.util.Data;

import java.util.Collections;

public class MapManagerOverlay extends AviaOverlay {
    private final Paint mPaintRaster;
    private final Paint mPaintHatch_CompleteData;
    private final Paint mPaintGlow_CompleteData;
    private final Paint mPaintHatch_NoData;
    private final Paint mPaintGlow_NoData;
    /**
     * Colour filters that recolour the terrain icon by DEM cache state; SRC_IN keeps the bitmap's
     * alpha shape and replaces its colour.
     */
    private final Paint mPaint_DemCacheAvailable, mPaint_DemCacheRequested, mPaint_DemCacheIncomplete;
    private final Paint mPaint_TileId;
    /**
     * glowWidth is both the frame thickness and the label inset, and hatch_width is passed to
     * hatchRectangle; both stay 0, and bmpTerrain null, until updatePaintsForZoomlevel runs.
     */
    private float hatch_width, glowWidth;
    private Bitmap bmpTerrain;
    private final MapManagerActivity activity;
    /**
     * Tile height and width in degrees; every grid position drawn is a multiple of these.
     */
    private final double deltaLat, deltaLng;
    private final PolyPath pathOutline = new PolyPath();
    private final PolyPath pathInline = new PolyPath();
    /**
     * Flat x0,y0,x1,y1 buffer handed to Canvas.drawLines, rebuilt on each draw; pointOffset is its
     * next free slot.
     */
    private float[] points;
    private int pointOffset;
    /**
     * Scratch corners reused for every cell: each is passed back to toMapPixels and replaced by
     * its return value, and the frame code edits them in place.
     */
    private PointF point1, point2, point3, point4;

    public MapManagerOverlay(MapManagerActivity context) {
        super(context);
        this.activity = context;

        mPaintRaster = new Paint();
        mPaintRaster.setColor(oT.getColor(context, R.color.mapmanager_tileborder));
        mPaintRaster.setStrokeWidth(oT.Graphics.cDP2PX(context, 0.5d));
        mPaintRaster.setStyle(Paint.Style.STROKE);
        mPaintRaster.setAntiAlias(true);

        mPaintGlow_CompleteData = new Paint();
        mPaintGlow_CompleteData.setColor(oT.getColor(context, R.color.mapmanager_tileglow_completeData));
        mPaintGlow_CompleteData.setStyle(Paint.Style.FILL);
        mPaintGlow_CompleteData.setAntiAlias(true);

        mPaintHatch_CompleteData = new Paint();
        mPaintHatch_CompleteData.setColor(oT.getColor(context, R.color.mapmanager_tileglow_completeData));
        mPaintHatch_CompleteData.setStyle(Paint.Style.STROKE);
        mPaintHatch_CompleteData.setAntiAlias(true);

        mPaintGlow_NoData = new Paint();
        mPaintGlow_NoData.setColor(oT.getColor(context, R.color.mapmanager_tileglow_nodata_but_downloaded));
        mPaintGlow_NoData.setStyle(Paint.Style.FILL);
        mPaintGlow_NoData.setAntiAlias(true);

        mPaintHatch_NoData = new Paint();
        mPaintHatch_NoData.setColor(oT.getColor(context, R.color.mapmanager_tileglow_nodata_but_downloaded));
        mPaintHatch_NoData.setStyle(Paint.Style.STROKE);
        mPaintHatch_NoData.setAntiAlias(true);


        mPaint_DemCacheAvailable = new Paint();
        mPaint_DemCacheAvailable.setColorFilter(new PorterDuffColorFilter(oT.getColor(context, R.color.mapmanager_icon_demCacheAvailable), PorterDuff.Mode.SRC_IN));

        mPaint_DemCacheRequested = new Paint();
        mPaint_DemCacheRequested.setColorFilter(new PorterDuffColorFilter(oT.getColor(context, R.color.mapmanager_icon_demCacheRequested), PorterDuff.Mode.SRC_IN));

        mPaint_DemCacheIncomplete = new Paint();
        mPaint_DemCacheIncomplete.setColorFilter(new PorterDuffColorFilter(oT.getColor(context, R.color.mapmanager_icon_demCacheIncomplete), PorterDuff.Mode.SRC_IN));

        mPaint_TileId = new Paint();
        mPaint_TileId.setColor(oT.getColor(context, R.color.mapmanager_tileborder));
        mPaint_TileId.setStrokeWidth(oT.Graphics.cDP2PX(context, 0.5d));
        mPaint_TileId.setTextSize(oT.Graphics.cDP2PX(context, 10f));
        mPaint_TileId.setStyle(Paint.Style.STROKE);
        mPaint_TileId.setAntiAlias(true);

        // The two deltas are copied as primitives here, so the grid size stays fixed for this
        // overlay's lifetime.
        MapIndex.MetaData meta = MapIndex.getInstance(context).getMeta();
        deltaLat = meta.deltaLat;
        deltaLng = meta.deltaLng;
    }

    @Override
    protected void updatePaintsForZoomlevel(int newZoomlevel) {
        // Glow width is 10 dp and hatch stroke 8 dp, each multiplied by the zoom factor from
        // getScaleFactorForGlow and then converted to pixels.
        glowWidth = oT.Graphics.cDP2PX(context, 10 * getScaleFactorForGlow(newZoomlevel));

        mPaintGlow_CompleteData.setStrokeWidth(glowWidth);

        float hatch_width_for_zoom = oT.Graphics.cDP2PX(context, 8 * getScaleFactorForGlow(newZoomlevel));
        mPaintHatch_CompleteData.setStrokeWidth(hatch_width_for_zoom);
        mPaintHatch_NoData.setStrokeWidth(hatch_width_for_zoom);
        hatch_width = updateHatchWidth(hatch_width_for_zoom);

        // The terrain icon becomes a square whose side is the hatch stroke width in pixels,
        // truncated to int, so it grows and shrinks with the zoom factor.
        bmpTerrain = oT.Graphics.scaleBitmap(context, R.drawable.ic_terrain_white_24dp, (int) (1 * hatch_width_for_zoom), (int) (1 * hatch_width_for_zoom));
    }
    /**
     * Delegates to the inherited overload with 6 as its first argument.
     */
    private float getScaleFactorForGlow(int zoomLevel) {return getScaleFactorForGlow(6, zoomLevel);}

    @Override
    protected void draw(Canvas canvas) {
        try {
            // Example with deltaLat 1 and deltaLng 2: a screen spanning 45.6–47.3 N and 5.4–8.1 E
            // becomes 45–48 N and 4–10 E, so every partly visible tile is a whole cell inside the
            // box.
            BoundingBox box = new BoundingBox(
                    Math.ceil(ScreenBoundingBox.lat_North / deltaLat) * deltaLat, //Given the deltaLat of your tiles, we round to the upper value of the next tile so that the first line is at the right position
                    Math.floor(ScreenBoundingBox.lat_South / deltaLat) * deltaLat, //Given the deltaLat of your tiles, we round to the lower value of that tile so that the first line is at the right position
                    Math.floor(ScreenBoundingBox.lng_West / deltaLng) * deltaLng, //Given the deltaLng of your tiles, we round to the lower value of that tile so that the first line is at the right position
                    Math.ceil(ScreenBoundingBox.lng_East / deltaLng) * deltaLng); //Given the deltaLng of your tiles, we round to the upper value of the next tile so that the first line is at the right position

            TerrainIndex terrainIndex = TerrainIndex.getInstance(context);

            //Draw
            //First the selected tiles and the terrain icons
            for (double lng = box.lng_West; lng < box.lng_East; lng += deltaLng) //From West to East, by step of degrees deltaLng
                for (double lat = box.lat_South; lat < box.lat_North; lat += deltaLat) {//From South to North, by step of degrees deltaLat
                    // Each cell is looked up by the tile id at its south-west corner; any airport,
                    // navaid, reporting point or airspace in its info selects the complete-data
                    // colours.
                    String id = Data.aip.getTileIdentifierByCoords(context, new Coordinates(lat, lng));
                    AipIndex.TileInfo ti = Data.aip.getTileInfo(context, id);
                    boolean hasAnyData = ti.hasAirports || ti.hasNavaids || ti.hasReportingPoints || ti.hasAirspaces;

                    MapSettings.SelectedTileMode selected = activity.selectedTiles.getOrDefault(id, null);
                    // terrainAvailable needs both a non-null demCacheAvailable set and a terrain
                    // index entry; each DEM flag is false while its set is null.
                    boolean terrainAvailable = activity.demCacheAvailable !=null && terrainIndex.hasTile(id);
                    boolean demCacheAvailable = activity.demCacheAvailable !=null && activity.demCacheAvailable.contains(id);
                    boolean demCacheRequested = activity.demCacheRequested !=null && activity.demCacheRequested.contains(id);

                    if(selected!=null) {
                        //Draw the glow effect for the selected tiles
                        Paint mPaintGlow = hasAnyData ? mPaintGlow_CompleteData : mPaintGlow_NoData;
                        // Screen corners: point1 south-west, point2 north-west, point3 north-east,
                        // point4 south-east, with north at the top as the inset arithmetic below
                        // expects.
                        this.point1 = toMapPixels(lat, lng, this.point1);
                        this.point2 = toMapPixels(lat + deltaLat, lng, this.point2);
                        this.point3 = toMapPixels(lat + deltaLat, lng + deltaLng, this.point3);
                        this.point4 = toMapPixels(lat, lng + deltaLng, this.point4);

                        // Full fills the whole cell; any other mode draws only a glowWidth-wide
                        // frame inside the cell, and BaseZoomLevels also hatches the inner area.
                        if(selected!=MapSettings.SelectedTileMode.Full) {
                            //So the effect does not go OUTSIDE the tile, we build a frame shape inside with fillPolygon
                            pathOutline.reset();
                            pathOutline.moveTo(this.point1.x, this.point1.y);
                            pathOutline.lineTo(this.point2.x, this.point2.y);
                            pathOutline.lineTo(this.point3.x, this.point3.y);
                            pathOutline.lineTo(this.point4.x, this.point4.y);

                            // Inset corners are built in order from already-moved values, so
                            // reordering these lines mixes inner and outer coordinates. With
                            // glowWidth 10 and a cell from (100,200) to (200,300), point1 becomes
                            // (110,290), point2 (110,210), point3 (190,210) and point4 (190,290).
                            this.point1.set(this.point1.x + glowWidth, this.point1.y - glowWidth);
                            this.point2.set(this.point1.x, this.point2.y + glowWidth);
                            this.point3.set(this.point3.x - glowWidth, this.point2.y);
                            this.point4.set(this.point3.x, this.point1.y);
                            pathInline.reset();
                            pathInline.moveTo(this.point1.x, this.point1.y);
                            pathInline.lineTo(this.point2.x, this.point2.y);
                            pathInline.lineTo(this.point3.x, this.point3.y);
                            pathInline.lineTo(this.point4.x, this.point4.y);

                            // The inset ring is passed as a hole in the outer ring, leaving a
                            // glowWidth-thick frame so the glow never spills into neighbouring
                            // cells.
                            oT.Graphics.fillPolygon(canvas, pathOutline, Collections.singletonList(pathInline), mPaintGlow);

                            if (selected == MapSettings.SelectedTileMode.BaseZoomLevels) {
                                //Hachure for base set layers
                                Paint mPaintHatchTemp = hasAnyData ? mPaintHatch_CompleteData : mPaintHatch_NoData;
                                // The hatch spans the inset's top-left point2 to bottom-right
                                // point4, so it lies inside the frame.
                                oT.Graphics.hatchRectangle(canvas, new RectF(this.point2.x, this.point2.y, this.point4.x, this.point4.y), hatch_width, mPaintHatchTemp);
                            }
                        }else{
                            // Here point2 and point4 are still the untouched north-west and
                            // south-east corners, so the rectangle covers the whole cell.
                            canvas.drawRect(this.point2.x, this.point2.y, this.point4.x, this.point4.y, mPaintGlow);
                        }

                    }

                    if(terrainAvailable || demCacheAvailable || demCacheRequested) {

                        //Add the tile identification TileId: (only draw if there is enough space)
                        Rect actualFontBounds = new Rect();
                        // An id holding neither letter gives index -1; substring then throws, and
                        // the catch below drops the rest of this pass, grid lines included.
                        String tileName = id.substring(0, Math.max(id.lastIndexOf("N"), id.lastIndexOf("S"))); //TileId up to its last N or S

                        mPaint_TileId.getTextBounds(tileName, 0, tileName.length(), actualFontBounds);
                        // The label anchor is the north-west corner moved glowWidth right and
                        // down, and point2 the north-east corner moved glowWidth left and down.
                        // Text is drawn only when the gap between them fits its measured width,
                        // with its baseline one text height below the anchor.
                        this.point1 = toMapPixels(lat + deltaLat, lng, this.point1);
                        this.point1.offset(glowWidth, glowWidth);

                        this.point2 = toMapPixels(lat + deltaLat, lng + deltaLng, this.point2);
                        this.point2.offset(-glowWidth, glowWidth);

                        if (point2.x - point1.x >= actualFontBounds.width())
                            canvas.drawText(tileName, this.point1.x, this.point1.y + actualFontBounds.height(), mPaint_TileId);

                        //Center of the tile
                        this.point1 = toMapPixels(lat + deltaLat / 2, lng + deltaLng / 2, this.point1);

                        //Draw the terrain icon
                        Paint paint = null;
                        // Requested plus available gives the incomplete colour, requested alone
                        // the requested colour, available alone the available colour; when only
                        // terrainAvailable holds, paint stays null and the bitmap is drawn
                        // unfiltered.
                        if (demCacheRequested && demCacheAvailable)
                            paint = mPaint_DemCacheIncomplete;
                        else if (demCacheRequested) paint = mPaint_DemCacheRequested;
                        else if (demCacheAvailable) paint = mPaint_DemCacheAvailable;
                        // Subtracting half the bitmap size centres the icon on the cell's
                        // midpoint.
                        canvas.drawBitmap(bmpTerrain, this.point1.x - (bmpTerrain.getWidth() / 2f), this.point1.y - (bmpTerrain.getHeight() / 2f), paint);
                    }
                }

            //Then finally the lines
            pointOffset = 0;
            // Four floats per line and one line per row and per column: a box 3 cells high and 5
            // wide needs (3 + 5) × 4 = 32 floats.
            int numberOfLinesRequired = (int) Math.ceil(((box.lat_North - box.lat_South) / deltaLat + (box.lng_East - box.lng_West) / deltaLng) * 4d);
            points = new float[numberOfLinesRequired];

            // One vertical line at each column's west edge; the loop stops below box.lng_East, so
            // the box's east edge, which rounding placed at or past the screen edge, gets no line.
            for (double v = box.lng_West; v < box.lng_East; v += deltaLng) {
                this.point1 = toMapPixels(box.lat_North, v, this.point1);
                this.point2 = toMapPixels(box.lat_South, v, this.point2);
                addLine2PointsArray(this.point1, this.point2);
            }

            // Likewise, one horizontal line per row at its south edge, with none at box.lat_North.
            for (double v = box.lat_South; v < box.lat_North; v += deltaLat) {
                this.point1 = toMapPixels(v, box.lng_West, this.point1);
                this.point2 = toMapPixels(v, box.lng_East, this.point2);
                addLine2PointsArray(this.point1, this.point2);
            }

            // Lines are drawn last so they lie over the glows, labels and icons.
            canvas.drawLines(points, mPaintRaster);
        }catch (Exception e){
            // Any exception prints its stack trace and skips the remaining drawing of this pass;
            // the next draw starts again from scratch.
            e.printStackTrace();
        }
    }

    /**
     * Appends one segment at pointOffset and advances it by four; draw resets the offset and sizes
     * the buffer before the first call.
     */
    private void addLine2PointsArray(PointF point1, PointF point2) {
        points[pointOffset] = point1.x;
        points[pointOffset + 1] = point1.y;
        points[pointOffset + 2] = point2.x;
        points[pointOffset + 3] = point2.y;
        pointOffset += 4;
    }

    /**
     * Nothing is released; bmpTerrain stays until updatePaintsForZoomlevel replaces it.
     */
    @Override
    public void trimMemory() {
    }
}

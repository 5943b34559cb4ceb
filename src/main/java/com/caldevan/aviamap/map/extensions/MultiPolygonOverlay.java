/*
 * Draws a shaded overlay of nested polygon bands over the map, plus a mask and icon for areas
 * outside the service area. Subclasses supply the service area, a DrawingConfig, the polygons for
 * the visible box and optional bitmaps. draw() asks for all four on every frame, fills the mask,
 * fills each level's polygons with gradient colors, stamps bitmaps on a grid and finally draws the
 * icon. Polygon pixel paths are kept in an LRU cache that is cleared on zoom change or memory
 * trim, because pixel positions depend on zoom. The point1/point2 fields are scratch buffers
 * shared by every projection call in the class, so their values hold only until the next
 * toMapPixels call.
 */
package com.caldevan.aviamap.map.extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import co.melvetro.ot.geometry.LineStringType;
import co.melvetro.ot.geometry.MultiPolygon;
import co.melvetro.ot.geometry.MultiPolygonBundle;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.graphics.ColorGradient;
import co.melvetro.ot.graphics.PolyPath;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.cache.LruCache;

import com.caldevan.aviamap.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MultiPolygonOverlay extends AviaOverlay {

    /**
     * Pairs the gradient used to color levels with the level values. draw() looks up levels[k] for
     * bundle level k (and levels[k-1]), so the array needs at least as many entries as the bundle
     * has levels.
     */
    public static class DrawingConfig
    {
        public final ColorGradient colorGradient;
        public final float[] levels;

        public DrawingConfig(ColorGradient colorGradient, float[] levels) {
            this.colorGradient = colorGradient;
            this.levels = levels;
        }
    }

    protected final int outOfServiceAreaColor;
    protected final Bitmap outOfServiceAreaIcon;

    protected final Paint paint;
    /**
     * Each is passed to toMapPixels as the reuse target and then replaced by its result, in
     * create(), draw() and boundingBox2Path() alike.
     */
    protected PointF point1 = new PointF();
    protected PointF point2 = new PointF();

    /**
     * Keeps one pixel path per polygon, budgeted at 10 MiB as measured by sizeOf below.
     */
    private final LruCache<Polygon, PolyPath> lruPolygonPaths = new LruCache<Polygon, PolyPath>((10 * 1024 * 1024))
    {
        /**
         * Called after a cache miss to compute a value for the corresponding key.
         */
        @Override
        protected PolyPath create(Polygon key) {
            PolyPath path = new PolyPath();
            // Moving to the last point and then drawing to every point from index 0 makes the
            // closing edge explicit before close(). The y coordinate is passed as latitude and x
            // as longitude.
            point1 = toMapPixels(key.getLastPoint().y, key.getLastPoint().x, point1);
            path.moveTo(point1.x, point1.y);
            for (int i = 0; i < key.getPointCount(); i++) {
                point2 = toMapPixels(key.getPoint(i).y, key.getPoint(i).x, point2);
                path.lineTo(point2.x, point2.y);
            }
            path.close();
            return path;
        }

        /**
         * Returns the size of the entry for {@code key} and {@code value}.
         * <p>An entry's size must not change while it is in the cache.
         */
        @Override
        protected int sizeOf(Polygon key, PolyPath value) {
            // Example: a 1,000-point polygon costs key.sizeOf() + 8,000 units of the 10 MiB
            // budget.
            return (key.sizeOf() + (8 * key.getPointCount())); // Each point is 8 bytes
        }
    };


    public MultiPolygonOverlay(Context context) {
        super(context);

        outOfServiceAreaColor = oT.getColor(context, R.color.overlay_out_of_service_area);
        outOfServiceAreaIcon = oT.Graphics.getDrawableAsBitmap(context, R.drawable.map_ic_out_of_service_area);
        // DENSITY_NONE keeps Android from rescaling the icon for screen density when it is drawn,
        // so it appears at its decoded pixel size.
        outOfServiceAreaIcon.setDensity(Bitmap.DENSITY_NONE);

        // Create the paint objects...
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    /**
     * Subclasses supply these on each frame. A null service area or null config skips drawing
     * entirely, a null or empty bundle skips the bands and the bitmap grid, and a null bitmap
     * draws nothing at that sample point.
     */
    protected abstract MultiPolygonBundle getMultiPolygonBundle2Draw(BoundingBox extentBB, DrawingConfig config);
    protected abstract BoundingBox getServiceArea();
    protected abstract DrawingConfig getDrawingConfig();
    protected abstract Bitmap getBitmap2Draw(Coordinates coords, DrawingConfig config);

    /**
     * Overlay draw() implementation
     */
    @Override
    protected void draw(final Canvas canvas) {

        // Without a service area or a drawing config there is nothing to be done
        BoundingBox serviceAreaBB = getServiceArea();
        if (serviceAreaBB == null ) return;

        DrawingConfig config = getDrawingConfig();
        if (config == null) return;

        // Make sure we are only going to draw inside the screen boundaries
        point1 = toMapPixels(ScreenBoundingBox.lat_North, ScreenBoundingBox.lng_West, point1);
        point2 = toMapPixels(ScreenBoundingBox.lat_South, ScreenBoundingBox.lng_East, point2);
        // The early returns above come before save(), so every path through the method pairs this
        // save() with the final restore(), and the clip does not outlast this draw.
        canvas.save();
        canvas.clipRect(point1.x, point1.y, point2.x, point2.y);

        Coordinates screenCenter = ScreenBoundingBox.getCenter();
        // The mask is skipped only when overlapsBoundingBox is true and intersectsBoundingBox is
        // false. In every other case the whole screen rectangle is filled with the mask color,
        // with the service-area rectangle passed as the inner path.
        boolean bDrawOutOfServiceArea = !(ScreenBoundingBox.overlapsBoundingBox(serviceAreaBB) && !ScreenBoundingBox.intersectsBoundingBox(serviceAreaBB));

        if (bDrawOutOfServiceArea)
        {
            paint.setColor(outOfServiceAreaColor);
            oT.Graphics.fillPolygon(canvas, boundingBox2Path(ScreenBoundingBox), Collections.singletonList(boundingBox2Path(serviceAreaBB)), paint);
        }

        MultiPolygonBundle multiPolygonBundle = getMultiPolygonBundle2Draw(ScreenBoundingBox, config);
        if (multiPolygonBundle != null && !multiPolygonBundle.isEmpty() && config.colorGradient != null && config.levels != null)
        {
            List<PolyPath> inners = new ArrayList<>();
            for (int level = 0; level < multiPolygonBundle.getLevelCount(); level++)
            {
                // Clockwise polygons take this level's color. Counterclockwise polygons at level >
                // 0 take the previous level's color. At level 0 a counterclockwise polygon stays
                // transparent and is skipped by the continue below.
                int clockDirColor = config.colorGradient.getColor(config.levels[level]);
                int ncloDirColor = (level>0) ? config.colorGradient.getColor(config.levels[level-1]) : Color.TRANSPARENT;

                for (MultiPolygon polygon : multiPolygonBundle.getPolygons(level))
                {
                    int color = Color.TRANSPARENT;

                    //On difference polygons, always use the color of the outer polygon
                    if (polygon.getDirection() == LineStringType.ePolygonDirections.clockwise)
                        color = clockDirColor;
                    else if (level > 0 && polygon.getDirection() == LineStringType.ePolygonDirections.counterclockwise)
                        color = ncloDirColor;

                    if (color == Color.TRANSPARENT) continue;
                    paint.setColor(color);

                    // Child polygons become the inner paths of the fill. The list is reused across
                    // polygons, so it must be cleared first or the previous polygon's children
                    // would be carried over.
                    inners.clear();
                    for (MultiPolygon inner : polygon.getChildren())
                        inners.add(lruPolygonPaths.get(inner));

                    oT.Graphics.fillPolygon(canvas, lruPolygonPaths.get(polygon), inners, paint);
                }
            }

            // Bitmaps are sampled at the cell centres of a square tileCount × tileCount grid, with
            // one cell per 256 px of width. For example, a width of 1024 gives 4 × 4 = 16 samples.
            // Below 128 px the count rounds to 0 and no bitmaps are drawn.
            int tileCount = Math.round(offsetRect.width() / 256f);
            double staggerLat = (ScreenBoundingBox.lat_North - ScreenBoundingBox.lat_South) / tileCount;
            double staggerLng = (ScreenBoundingBox.lng_East - ScreenBoundingBox.lng_West) / tileCount;
            for (int i = 0; i < tileCount; i++)
                for (int j = 0; j < tileCount; j++) {
                    Coordinates coords = new Coordinates(ScreenBoundingBox.lat_South + (i + 0.5) * staggerLat, ScreenBoundingBox.lng_West + (j + 0.5) * staggerLng);
                    Bitmap pic = getBitmap2Draw(coords, config);
                    if (pic != null) {
                        point1 = toMapPixels(coords.lat(), coords.lng(), point1);
                        // Subtracting half the width and height centres the bitmap on the sample
                        // point.
                        canvas.drawBitmap(pic, point1.x - pic.getWidth() / 2f, point1.y - pic.getHeight() / 2f, null);
                    }
                }
        }

        //Draw an out of service area icon on the center of the screen
        if (bDrawOutOfServiceArea)
            if (!serviceAreaBB.areCoordsInside(screenCenter))
            {
                // The icon appears only when the mask was drawn and the screen centre lies outside
                // the service area.
                point1 = toMapPixels(screenCenter.lat(), screenCenter.lng(), point1);
                canvas.drawBitmap(outOfServiceAreaIcon, point1.x - outOfServiceAreaIcon.getWidth() / 2f, point1.y - outOfServiceAreaIcon.getHeight() / 2f, null);
            }

        canvas.restore();
    }

    @Override
    protected void updatePaintsForZoomlevel(final int pZoomlevel) {
        // Cached paths hold pixel coordinates for the old zoom level, so all of them must be
        // rebuilt.
        lruPolygonPaths.evictAll();
    }

    @Override
    public void trimMemory() {
        lruPolygonPaths.evictAll();
    }

    /**
     * Builds a closed rectangle path from the box's north-west and south-east corners. It
     * overwrites point1 and point2.
     */
    protected PolyPath boundingBox2Path(BoundingBox boundingBox)
    {
        point1 = toMapPixels(boundingBox.lat_North, boundingBox.lng_West, point1);
        point2 = toMapPixels(boundingBox.lat_South, boundingBox.lng_East, point2);

        PolyPath path = new PolyPath();
        path.moveTo(point1.x, point1.y);
        path.lineTo(point2.x, point1.y);
        path.lineTo(point2.x, point2.y);
        path.lineTo(point1.x, point2.y);
        path.close();

        return path;
    }

    /**
     * Inserts deltaSteps evenly spaced values between each pair of adjacent stops and ends with
     * the last stop. It puts 0 first when incNullLevel is set and the first stop is not 0.
     * Example: stops 10, 20, 40 with deltaSteps 1 and incNullLevel true give length 2·2+1+1 = 6
     * and levels 0, 10, 15, 20, 30, 40. At least one stop is needed; a single stop yields only its
     * value, plus the optional 0.
     */
    protected float[] generateLevels(ColorGradient colorGradient, boolean incNullLevel, int deltaSteps)
    {
        List<ColorGradient.ColorStop> stops = colorGradient.getStops();
        boolean bNullLevel = incNullLevel && stops.get(0).value != 0;
        float[] levels = new float[(stops.size() - 1) * (deltaSteps + 1) + 1 + (bNullLevel ? 1 : 0)];
        int currentLevel = 0;
        if (bNullLevel)
            levels[currentLevel++] = 0;
        for (int i = 0; i < stops.size() - 1;i++)
        {
            float delta = (float) ((stops.get(i + 1).value - stops.get(i).value) / (deltaSteps + 1));
            for (int j = 0; j <= deltaSteps; j++)
                levels[currentLevel++] = (float) (stops.get(i).value + j * delta);
        }
        levels[currentLevel] = (float) stops.get(stops.size()-1).value;
        return levels;
    }
}

/*
 * Stateless drawing helpers for Android: converting between dp, sp and px, turning drawables into
 * bitmaps and then scaling, rotating, overlaying and recoloring them, drawing text, polylines,
 * dashed lines, hatching and clipped fills, and computing distances, bearings, luminance and
 * blended colors. Most bitmap paths start in cDrawable2Bitmap, which hands plain bitmap drawables
 * to scaleBitmapPixel and rasterizes all others on a new canvas. Bitmap-producing overloads that
 * take resource ids first call getDrawableAsBitmap and pass its result on. The only shared state
 * is the static seeded Random behind getRandomColor. Dashed drawing walks each path with
 * getDistance, getBearing and getDestinationCoordinates, which share one bearing convention.
 */
package co.melvetro.ot.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import co.melvetro.ot.R;
import co.melvetro.ot.oT;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

public class clsGraphics {

    /**
     * The fixed seed makes the color sequence repeat from each fresh class load, and the generator
     * is shared by every instance.
     */
    private static final Random randomColorGenerator = new Random(42);


    public int getRandomColor() {
        return Color.rgb(randomColorGenerator.nextInt(256), randomColorGenerator.nextInt(256),
                randomColorGenerator.nextInt(256));
    }

    /**
     * Multiplies dp by the screen density, e.g. 10 dp at density 2.0 gives 20.0 px.
     */
    public float cDP2PXd(Context context, double dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (float) dp * scale;
    }

    public int cDP2PX(final Context context, double dp) {
        return (int) Math.round(cDP2PXd(context, dp) + 0.5);
    }

    public int cDP2PX(final Context context, float dp) {
        return cDP2PX(context, (double) dp);
    }

    /**
     * The result is rounded to a whole dp but returned as a float.
     */
    public float cPX2DP(final Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scales by both the user font scale and the density, e.g. 10 sp with fontScale 1.15 at
     * density 2.0 gives 23 px.
     */
    public float cSP2PX(Context context, float sp) {
        return sp * (context.getResources().getConfiguration().fontScale
                * context.getResources().getDisplayMetrics().density);
    }

    public float cPX2SP(Context context, float px) {
        return px / (context.getResources().getConfiguration().fontScale
                * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Half of 42 dp in pixels, rounded up; at density 2.0 oT.Graphics.cDP2PX(42) yields 85, so the
     * result is ceil(42.5) = 43.
     */
    public int getThumbSizePx(Context context) {
        return (int) Math.ceil((double) oT.Graphics.cDP2PX(context, 42) / 2);
    }

    /**
     * The bounds are measured relative to the baseline origin, so top is usually negative.
     */
    public Rect getTextBounds(Paint paint, String s) {
        Rect bounds = new Rect();
        paint.getTextBounds(s, 0, s.length(), bounds);
        return bounds;
    }

    /**
     * A restore with nothing saved can throw; an IllegalStateException whose message mentions
     * underflow, or has no message at all, is swallowed, and any other one is rethrown.
     */
    public void restore(Canvas canvas) {
        if (canvas.getSaveCount() > 0) {
            try {
                canvas.restore();
            } catch (IllegalStateException e) {
                if (e.getMessage() != null && !e.getMessage().toLowerCase().contains("underflow"))
                    throw e;
            }
        }
    }

    //region Bitmap processing
    public Bitmap cDrawable2Bitmap(Drawable drawable, int w, int h) {
        // Drawables without intrinsic size report -1, so both sizes are clamped to at least 1 to
        // avoid dividing by zero below.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());

        // A non-positive w or h means keep the aspect ratio: with an intrinsic 100x50 and w = 40,
        // h = -1, h becomes round(40 / 100 * 50) = 20; both non-positive gives the intrinsic size.
        if (w <= 0 && h <= 0) {
            w = width;
            h = height;
        } else if (w <= 0) {
            w = Math.max(1, Math.round((float) (h) / height * width));
        } else if (h <= 0) {
            h = Math.max(1, Math.round((float) (w) / width * height));
        }

        // A plain bitmap drawable is scaled directly instead of redrawn, which may hand back the
        // drawable's own bitmap object when the size already matches; a color filter forces the
        // draw path so the filter is applied.
        if (drawable instanceof BitmapDrawable && drawable.getColorFilter() == null) {
            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
            if (b != null) return scaleBitmapPixel(b, w, h);
        }

        // setBounds makes the drawable stretch to the full target size before it is drawn.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public Bitmap cDrawable2Bitmap(Drawable drawable) {
        return cDrawable2Bitmap(drawable, -1, -1);
    }

    public Bitmap getDrawableAsBitmap(final Context context, final int resourceId, int w, int h) {
        return cDrawable2Bitmap(oT.getDrawable(context, resourceId, null), w, h);
    }

    public Bitmap getDrawableAsBitmap(final Context context, final int resourceId, Resources.Theme theme) {
        return cDrawable2Bitmap(oT.getDrawable(context, resourceId, theme));
    }

    public Bitmap getDrawableAsBitmap(final Context context, final int resourceId) {
        return getDrawableAsBitmap(context, resourceId, null);
    }


    /**
     * color is a color resource id resolved with context.getColor, not a packed color value; the
     * tint is set on the drawable before it is rasterized.
     */
    public Bitmap getTintedDrawableAsBitmap(final Context context, final int resourceId, final int color) {
        Drawable d = oT.getDrawable(context, resourceId);
        d.setTint(context.getColor(color));
        return cDrawable2Bitmap(d);
    }


    @Deprecated
    public Bitmap getBitmap(final Context context, final int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /**
     * An empty source is returned unchanged.
     */
    public Bitmap rotateBitmap(final Bitmap source, final float angle) {
    	if (source.getWidth() <= 0 || source.getHeight() <= 0) return source;
    	
        Matrix matrix = new Matrix();
        // Rotating about the center makes createBitmap size the result to the rotated bounding
        // box, which is larger than the source for angles that are not multiples of 90.
        matrix.postRotate(angle, source.getWidth() / 2f, source.getHeight() / 2f);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // The result is cropped back to at most the source size, centered; a 100x50 source turned
        // 90 degrees comes back as 50x100, so width = 50, height = 50 and the crop starts at (0,
        // 25).
        if (bitmap.getWidth() > source.getWidth() || bitmap.getHeight() > source.getHeight()) {
            int width = Math.min(bitmap.getWidth(), source.getWidth());
            int height = Math.min(bitmap.getHeight(), source.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
        }

        return bitmap;
    }

    public Bitmap rotateBitmap(final Context context, final int resourceId, final float angle, Resources.Theme theme) {
        return rotateBitmap(getDrawableAsBitmap(context, resourceId, theme), angle);
    }

    public Bitmap rotateBitmap(final Context context, final int resourceId, final float angle, int themeResId) {
        return rotateBitmap(context, resourceId, angle, oT.getTheme(context, themeResId));
    }

    public Bitmap rotateBitmap(final Context context, final int resourceId, final float angle) {
    	return rotateBitmap(context, resourceId, angle, null);	
    }

    public Bitmap overlayBitmap(final Bitmap bottom, final Bitmap top, final boolean center) {
        // The result always has the size of bottom; oT.valOrDef is given ARGB_8888 as the default
        // when bottom reports no config.
        Bitmap bitmap = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), oT.valOrDef(bottom.getConfig(), Bitmap.Config.ARGB_8888));
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bottom, new Matrix(), null);
        // When centering, the offsets are negative if top is larger than bottom, so top is cut off
        // evenly on both sides; otherwise top is drawn at the top-left corner.
        if (center)
            canvas.drawBitmap(top, (bottom.getWidth() - top.getWidth()) / 2f, (bottom.getHeight() - top.getHeight()) / 2f, null);
        else
            canvas.drawBitmap(top, new Matrix(), null);

        return bitmap;
    }
    
    public Bitmap overlayBitmap(final Bitmap bottom, final Bitmap top) {
    	return overlayBitmap(bottom, top, false);
    }
    
    public Bitmap overlayBitmap(final Context context, final int bottomResId, final int topResId, final boolean center) {
    	return overlayBitmap(getDrawableAsBitmap(context, bottomResId), 
    			getDrawableAsBitmap(context, topResId), center);             
    }

    public Bitmap overlayBitmap(final Context context, final int bottomResId, final int topResId) {
    	return overlayBitmap(context, bottomResId, topResId, false);           	
    }

    /**
     * When the size already matches, the same instance is returned, so callers may not get a
     * separate copy.
     */
    public Bitmap scaleBitmapPixel(Bitmap originalBitmap, int w, int h) {
        if(w == originalBitmap.getWidth() && h == originalBitmap.getHeight())
    		return originalBitmap;

        // Width and height scale independently, e.g. 200x100 to 100x100 gives sw 0.5 and sh 1.0,
        // which distorts the aspect ratio.
        float sw = (float) w / originalBitmap.getWidth();
        float sh = (float) h / originalBitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(sw, sh);

        return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                originalBitmap.getHeight(), matrix, true);
    }
    
    public Bitmap scaleBitmap(final Context context, final Bitmap originalBitmap, final int wdp, final int hdp) {
    	 // Target sizes are given in dp and converted to pixels with cDP2PX before scaling.
    	 return scaleBitmapPixel(originalBitmap, cDP2PX(context, wdp), cDP2PX(context, hdp));
    }

    public Bitmap scaleBitmap(final Context context, final int bitmapResId, final int wdp, final int hdp, Resources.Theme theme) {
    	return scaleBitmap(context, getDrawableAsBitmap(context, bitmapResId, theme), wdp, hdp);                	
    }

    public Bitmap scaleBitmap(final Context context, final int bitmapResId, final int wdp, final int hdp) {
    	return scaleBitmap(context, bitmapResId, wdp, hdp, null);       	
    }

    /**
     * Rewrites the pixels of bitmap in place, so it must be a mutable bitmap or setPixels throws.
     */
    public void adjustBitmapHSL(Bitmap bitmap, float hueChange, float saturationChange, float lightnessChange, float saturationMultipliers, float lightnessMultipliers) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int pixelCount = w * h;
        int[] pixels = new int[pixelCount];

        // Reads every pixel row by row into one array, with w as the stride.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        // The parallel stream is free of data races because each index reads and writes only its
        // own array slot.
        IntStream.range(0, pixelCount).parallel().forEach(
                index -> {
                    int c = pixels[index];
                    float[] HSL = colorToHSL(c);

                    // Java's % keeps the sign, so 360 is added before a second % to keep the hue
                    // in 0..360.
                    if (hueChange != 0) HSL[0] = ((HSL[0] + hueChange) % 360 + 360) % 360;
                    // Saturation and lightness are multiplied first and then shifted, e.g. 0.5 *
                    // 1.2 + 0.1 = 0.7, and the result is passed to oT.Geometry.limit with bounds 0
                    // and 1; the work is skipped when the change is a no-op.
                    if (saturationChange != 0 || saturationMultipliers != 1)
                        HSL[1] = oT.Geometry.limit(HSL[1] * saturationMultipliers + saturationChange, 0f, 1f);
                    if (lightnessChange != 0 || lightnessMultipliers != 1)
                        HSL[2] = oT.Geometry.limit(HSL[2] * lightnessMultipliers + lightnessChange, 0f, 1f);

                    pixels[index] = HSLToColor(HSL);
                });
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * HSL: 0-360,0-1,0-1
     */
    public float[] colorToHSL(int c) {
        // Each channel is scaled to 0..1 before the hue, saturation and lightness are derived from
        // the largest and smallest channel.
        float r = Color.red(c) / 255f;
        float g = Color.green(c) / 255f;
        float b = Color.blue(c) / 255f;

        float cmax = Math.max(r, Math.max(g, b));
        float cmin = Math.min(r, Math.min(g, b));
        float delta = cmax - cmin;

        float h, s;
        float l = (cmin + cmax) / 2f;

        // The hue comes from whichever channel is largest, each giving a 60-degree sector; gray,
        // with delta zero, gets hue 0.
        if (oT.eq(delta, 0.0))
            h = 0;
        else if (oT.eq((double) cmax, r))
            h = 60 * (((g - b) / delta) % 6);
        else if (oT.eq((double) cmax, g))
            h = 60 * (((b - r) / delta) + 2);
        else
            h = 60 * (((r - g) / delta) + 4);
        // Only the red-max branch can give a negative hue, as (g - b) / delta can be negative, so
        // 360 is added to wrap it.
        if (h < 0) h += 360;

        // The denominator equals 1 - |2l - 1|, because 2l = cmin + cmax = 2cmax - delta; pure red
        // (1, 0, 0) gives l = 0.5, delta = 1 and s = 1.
        if (oT.eq((double) l, 0.0) || oT.eq((double) l, 1.0)) s = 0;
        else s = delta / (1 - Math.abs(2 * cmax - delta - 1));

        return new float[]{h, s, l};
    }

    public int HSLToColor(float[] HSL) {
        // c is the chroma, x the second-largest channel within the hue sector, and m the amount
        // added to every channel to reach the lightness; for (0, 1, 0.5), c = 1, x = 0 and m = 0,
        // which gives pure red.
        float c = HSL[1] * (1 - Math.abs(2 * HSL[2] - 1));
        float x = c * (1 - Math.abs((HSL[0] / 60) % 2 - 1));
        float m = HSL[2] - c / 2;
        float r, g, b;

        // Each 60-degree sector decides which channel gets c, which gets x and which gets 0; hues
        // outside 0..300, including 360, fall through to the last branch.
        if (0 <= HSL[0] && HSL[0] < 60) {
            r = c;
            g = x;
            b = 0;
        } else if (60 <= HSL[0] && HSL[0] < 120) {
            r = x;
            g = c;
            b = 0;
        } else if (120 <= HSL[0] && HSL[0] < 180) {
            r = 0;
            g = c;
            b = x;
        } else if (180 <= HSL[0] && HSL[0] < 240) {
            r = 0;
            g = x;
            b = c;
        } else if (240 <= HSL[0] && HSL[0] < 300) {
            r = x;
            g = 0;
            b = c;
        } else {
            r = c;
            g = 0;
            b = x;
        }

        // The float overload of Color.rgb takes components in 0..1 and gives a fully opaque color.
        return Color.rgb(r + m, g + m, b + m);
    }
    //endregion

    //region Text
    public enum VerticalTextAlignment {Top, Center, Bottom}

    ;

    /**
     * x and y are the anchor in canvas pixels; the returned bounds are those measured before any
     * alignment shift.
     */
    public Rect drawText(Canvas canvas, String text, float x, float y, Paint.Align align, VerticalTextAlignment valign, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Bottom alignment keeps y as the baseline
        if (valign == VerticalTextAlignment.Center)
            y = y + bounds.height() / 2f;
        else if (valign == VerticalTextAlignment.Top)
            y = y + bounds.height();

        // The paint's own alignment is saved and put back afterwards, so the caller's paint keeps
        // its setting.
        Paint.Align tp = paint.getTextAlign();
        paint.setTextAlign(align);
        canvas.drawText(text, x, y, paint);

        paint.setTextAlign(tp);
        return bounds;
    }

    public void drawTextWithShadow(Canvas canvas, String text, float x, float y, int shadowColor, Paint paint) {
        // Drawing the text four times, with the shadow offset 2 px down, up, right and left, gives
        // a halo on every side.
        paint.setShadowLayer(1, 0, 2, shadowColor);
        canvas.drawText(text, x, y, paint);
        paint.setShadowLayer(1, 0, -2, shadowColor);
        canvas.drawText(text, x, y, paint);
        paint.setShadowLayer(1, 2, 0, shadowColor);
        canvas.drawText(text, x, y, paint);
        paint.setShadowLayer(1, -2, 0, shadowColor);
        canvas.drawText(text, x, y, paint);

        // Clears the shadow rather than restoring any shadow the paint had before.
        paint.setShadowLayer(0, 0, 0, 0);
    }
    //endregion

    //region Polygons
    public void drawPath(final Canvas canvas, final PolyPath pp, final Paint mPaint) {
        // Fewer than two points draw nothing.
        if (pp.getPoints().size() < 2) return;
        List<PointF> points = pp.getPoints();
        // drawLines needs separate start and end pairs, so n points give n - 1 segments and 4(n -
        // 1) floats; every inner point is written twice, once as an end and once as the next
        // start, e.g. three points give p0, p1, p1, p2.
        float[] lines = new float[4 + 4 * (points.size() - 2)];

        lines[0] = points.get(0).x;
        lines[1] = points.get(0).y;

        int j = 2;
        for (int i = 1; i < points.size() - 1; i++) {
            for (int k = 0; k < 2; k++) {
                lines[j] = points.get(i).x;
                lines[j + 1] = points.get(i).y;
                j += 2;
            }
        }

        lines[j] = points.get(points.size() - 1).x;
        lines[j + 1] = points.get(points.size() - 1).y;

        canvas.drawLines(lines, mPaint);
    }

    //Draws the path as alternating drawn and skipped segments with the lengths given in dash, skipping segments outside clip
    public void drawPathDashed(final Canvas canvas, final PolyPath pp, final float[] dash, final Paint mPaint, final Rect clip) {
        // dash must hold at least one entry; even indices are lengths drawn and odd ones lengths
        // skipped, and the pattern runs on across vertices.
        if (pp.getPoints().size() < 2) return;
        // Segments go out in batches of at most 100 per drawLines call, so the buffer stays fixed
        // whatever the path length.
        int nMaxLinesPerDraw = 100;
        float[] lines = new float[4 * nMaxLinesPerDraw];
        List<PointF> points = pp.getPoints();

        // step is the length left in the current dash entry, and k is its index.
        float step = dash[0];
        int j = 0;
        int k = 0;
        boolean draw = true;
        PointF p1 = points.get(0);

        for (int i = 1; i < points.size(); i++) {
            // The inner loop walks one path edge; with an edge of 25 and dash {10, 5}, the first
            // 10 are drawn, the next 5 skipped and the last 10 drawn, and the edge ends when p1 is
            // the vertex object itself.
            do {
                PointF ps = p1;
                float d = getDistance(p1, points.get(i));
                // A remaining distance under 1 px jumps straight to the vertex even when step is
                // shorter, so step can go negative, which avoids splitting into sub-pixel pieces.
                if (d <= step || d < 1) {
                    p1 = points.get(i);
                    step -= d;
                } else {
                    // Moves exactly step along the edge, so the dash entry is used up.
                    p1 = getDestinationCoordinates(ps, getBearing(p1, points.get(i)), step);
                    step = 0;
                }

                // A segment is only stored while in a drawn entry, and when clip is given, only if
                // its bounding box, rounded to pixels, meets clip.
                if (draw && (clip == null || clip.intersects(Math.round(Math.min(ps.x, p1.x)), Math.round(Math.min(ps.y, p1.y)),
                        Math.round(Math.max(ps.x, p1.x)), Math.round(Math.max(ps.y, p1.y)))
                )) {
                    lines[j] = ps.x;
                    lines[j + 1] = ps.y;
                    lines[j + 2] = p1.x;
                    lines[j + 3] = p1.y;

                    j += 4;
                    if (j == lines.length) {
                        canvas.drawLines(lines, mPaint);
                        j = 0;
                    }
                }

                // Once an entry is used up, the next one is chosen, cycling back to the first, and
                // drawing is toggled.
                if (step <= 0) {
                    k = ++k == dash.length ? 0 : k;
                    step = dash[k];
                    draw = !draw;
                }
            } while (p1 != points.get(i));
        }

        if (j != 0) {
            // The leftover part of the batch is trimmed to j floats by oT.resizeArray so the stale
            // entries beyond it are not drawn.
            canvas.drawLines((float[]) oT.resizeArray(lines, j), mPaint);
        }
    }

    //endregion

    //region Fills

    public void hatchPolygon(Canvas canvas, PolyPath polyClipArea, List<PolyPath> polyExclude, float hatchSize, Paint linePaint, RectF bnd) {
        // save here, with restore at the end, keeps the clip changes below from leaking to the
        // caller.
        canvas.save();

        Rect rcClip = canvas.getClipBounds();
        // Without bnd the current clip bounds are used; a given bnd is copied, so the caller's
        // rectangle is not changed by the padding below.
        bnd = bnd == null ? new RectF(rcClip.left, rcClip.top, rcClip.right, rcClip.bottom) : new RectF(bnd);

        float dSize = linePaint.getStrokeWidth();
        // The sum of height, width and stroke width spans every diagonal needed to cover the box,
        // and pts has room for one line per hatchSize step.
        float bndSize = bnd.bottom - bnd.top + bnd.right - bnd.left + dSize;
        float[] pts = new float[(int) Math.ceil(bndSize / hatchSize) * 4];

        // After the padding below, each line satisfies x + y = k * hatchSize - strokeWidth / 2 for
        // a whole k, so hatching in separate areas lines up on one global diagonal grid.
        float y = (float) Math.ceil((bnd.top - dSize * .5f + bnd.left) / hatchSize) * hatchSize - bnd.top + dSize * .5f - bnd.left;

        // Without a polygon, the hatch area is bnd as a rectangle, cut at the top and bottom to
        // the canvas clip.
        if (polyClipArea == null) {
            RectF clip = new RectF(bnd.left, bnd.top, bnd.right, bnd.bottom);
            if (clip.top < rcClip.top) clip.top = rcClip.top;
            if (clip.bottom > rcClip.bottom) clip.bottom = rcClip.bottom;
            polyClipArea = new PolyPath();
            polyClipArea.moveTo(clip.left, clip.bottom);
            polyClipArea.lineTo(clip.left, clip.top);
            polyClipArea.lineTo(clip.right, clip.top);
            polyClipArea.lineTo(clip.right, clip.bottom);
        }

        canvas.clipPath(polyClipArea.getPath());

        // Excluded polygons are cut out of the clip, so the hatching skips them.
        if (polyExclude != null) for (PolyPath pp : polyExclude) canvas.clipOutPath(pp.getPath());

        // Padding by half the stroke width lets lines cover the edges fully.
        bnd.left -= dSize / 2;
        bnd.right += dSize / 2;
        bnd.top -= dSize / 2;
        bnd.bottom += dSize / 2;

        int i = 0;
        // Each line runs from the left edge at top + y to the top edge at left + y, a 45-degree
        // diagonal.
        while (y < bndSize) {
            pts[i] = bnd.left;
            pts[i + 1] = bnd.top + y;
            pts[i + 2] = bnd.left + y;
            pts[i + 3] = bnd.top;

            i += 4;
            y += hatchSize;
        }

        canvas.drawLines(pts, linePaint);

        canvas.restore();
    }

    public void hatchRectangle(Canvas canvas, RectF bnd, float hatchSize, Paint linePaint) {
        hatchPolygon(canvas, null, null, hatchSize, linePaint, bnd);
    }

    /**
     * drawPaint fills the whole current clip, so the fill is shaped entirely by clipping: inside
     * polyFill when given, minus each excluded polygon.
     */
    public void fillPolygon(Canvas canvas, PolyPath polyFill, List<PolyPath> polyExclude, Paint fillPaint) {
        canvas.save();

        if (polyFill != null) canvas.clipPath(polyFill.getPath());
        if (polyExclude != null) for (PolyPath pp : polyExclude) canvas.clipOutPath(pp.getPath());
        canvas.drawPaint(fillPaint);

        canvas.restore();
    }

    public void fillPolygon(Canvas canvas, PolyPath polyFill, Paint fillPaint) {
        fillPolygon(canvas, polyFill, null, fillPaint);
    }

    public void fillPolygons(Canvas canvas, List<PolyPath> polys, Paint fillPaint) {
        for (PolyPath pp : polys) fillPolygon(canvas, pp, null, fillPaint);
    }

    /**
     * Passing a null fill polygon fills everything inside the current clip except the excluded
     * polygons.
     */
    public void fillOutsidePolygon(Canvas canvas, PolyPath polyExclude, Paint fillPaint) {
        fillOutsidePolygons(canvas, Collections.singletonList(polyExclude), fillPaint);
    }

    public void fillOutsidePolygons(Canvas canvas, List<PolyPath> polyExclude, Paint fillPaint) {
        fillPolygon(canvas, null, polyExclude, fillPaint);
    }

    //endregion

    //region Point tools
    public PointF getDestinationCoordinates(final PointF source, final double bearing, final double distance, PointF pReturn) {
        // bearing is in radians, with sin going to x and cos to y, so bearing 0 moves toward +y
        // and pi / 2 toward +x; pReturn is filled and returned.
        if (distance == 0) {
            pReturn.x = source.x;
            pReturn.y = source.y;
        } else {
            pReturn.x = (float) (source.x + (Math.sin(bearing) * distance));
            pReturn.y = (float) (source.y + (Math.cos(bearing) * distance));
        }

        return pReturn;
    }

    public PointF getDestinationCoordinates(final PointF source, final double bearing, final double distance) {
        return getDestinationCoordinates(source, bearing, distance, new PointF());
    }

    /**
     * Plain Euclidean distance, e.g. from (0, 0) to (3, 4) it is 5.
     */
    public float getDistance(PointF from, PointF to) {
        return (float) Math.sqrt(Math.pow(to.x - from.x, 2) + Math.pow(to.y - from.y, 2));
    }

    public double getBearing(double from_x, double from_y, double to_x, double to_y) {
        // Turns the atan2 angle into the convention of getDestinationCoordinates; from (0, 0) to
        // (1, 0) gives 5 pi / 2, reduced to pi / 2, which points toward +x; results lie in (0, 2
        // pi].
        double bearing = 5 / 2f * Math.PI - Math.atan2(to_y - from_y, to_x - from_x) * 1;

        if (bearing > 2 * Math.PI) bearing -= 2 * Math.PI;

        return bearing;
    }

    public double getBearing(Point from, Point to) {
        return getBearing(from.x, from.y, to.x, to.y);
    }

    public float getBearing(PointF from, PointF to) {
        return (float) getBearing(from.x, from.y, to.x, to.y);
    }

    public float getBearingD(PointF from, PointF to) {
        return getBearingD(from.x, from.y, to.x, to.y);
    }

    public float getBearingD(float from_x, float from_y, float to_x, float to_y) {
        // Radians to degrees with a float pi, e.g. pi / 2 becomes 90.
        return (float) getBearing(from_x, from_y, to_x, to_y) / 3.1415927f * 180f;
    }
    //endregion

    //region Colors & lighting
    public float getRelativeLuminance(int color) {
        // Takes a color ColorInt and returns the relative luminance as defined by the W3C
        double R = Color.red(color) / 255.0;
        // Each channel is linearized, with small values scaled linearly and the rest by a 2.4
        // power, then weighted; white gives 1 and black gives 0.
        R = R <= 0.03928 ? R / 12.92 : Math.pow((R + 0.055) / (1 + 0.055), 2.4);
        double G = Color.green(color) / 255.0;
        G = G <= 0.03928 ? G / 12.92 : Math.pow((G + 0.055) / (1 + 0.055), 2.4);
        double B = Color.blue(color) / 255.0;
        B = B <= 0.03928 ? B / 12.92 : Math.pow((B + 0.055) / (1 + 0.055), 2.4);

        return (float) (0.2126 * R + 0.7152 * G + 0.0722 * B);
    }

    public float getContrastRatio(int color1, int color2) {
        float ry = getRelativeLuminance(color1);
        float dk = getRelativeLuminance(color2);

        // The order of arguments matters: the ratio is below 1 when color1 is darker, e.g. white
        // against black gives 1.05 / 0.05 = 21 and the reverse gives about 0.048.
        return (ry + 0.05f) / (dk + 0.05f);
    }

    /**
     * if contrast ratio between white and background color > 3 return dark ripple else light ripple
     */
    public int getRippleDrawableId(Context ctx, int backColor) {
        float dark = getContrastRatio(oT.getColor(ctx, android.R.color.white), backColor);
        return dark > 3 ? R.drawable.ripple_background_dark : R.drawable.ripple_background_light;
    }

    /**
     * Blends foreColor over backgroundColor by the foreground alpha, keeping the background alpha;
     * a red channel of 255 at alpha 128 over 0 gives about 128.
     */
    public int tintColor(final int backgroundColor, final int foreColor) {
        Color.alpha(backgroundColor);
        float alphaf = Color.alpha(foreColor) / 255f;
        int alpha = Color.alpha(backgroundColor);
        int red = (int) Math.round(Color.red(foreColor) * alphaf + Color.red(backgroundColor) * (1 - alphaf));
        int green = (int) Math.round(Color.green(foreColor) * alphaf + Color.green(backgroundColor) * (1 - alphaf));
        int blue = (int) Math.round(Color.blue(foreColor) * alphaf + Color.blue(backgroundColor) * (1 - alphaf));

        return Color.argb(alpha, red, green, blue);
    }
    //endregion
}

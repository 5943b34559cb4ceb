/*
 * Base class for map overlays, drawn either by the map view's own draw callback or by an explicit
 * call that supplies a projection, bounding box and pixel offset. Both entry points store these in
 * shared fields under the object's lock, then drawInternal refreshes zoom-dependent paints when
 * the zoom changed and hands the canvas to the subclass's draw(Canvas). Helpers turn coordinates
 * into rounded map pixels, build polygon paths, draw glowing text and draw great circles while
 * skipping segments outside the offset area. DrawingLayers lets a subclass draw into several
 * offscreen bitmaps and composite them in order. Only the first drawing failure is reported; later
 * ones are swallowed.
 */
package com.caldevan.aviamap.map.extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import co.melvetro.mapboxsdk.overlay.Overlay;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.mapboxsdk.views.util.Projection;
import co.melvetro.ot.R;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.GreatCircle;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.geospatial.Way;
import co.melvetro.ot.graphics.PolyPath;
import co.melvetro.ot.oT;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class AviaOverlay extends Overlay
{

	/**
	 * Shared by both draw entry points, so after one exception is recorded every later failure of
	 * this overlay is silently ignored.
	 */
	private boolean bReportedError = false;
	protected Projection projection;
	protected MapView mapView = null;
	protected Context context;
	/**
	 * Starts at -1 so the first draw normally differs from the projection's zoom and calls
	 * updatePaintsForZoomlevel.
	 */
	private float ZoomLevel = -1;
	/**
	 * Null when the map view draws the overlay directly; set by the explicit draw, where
	 * drawGreatCircle uses it to skip segments outside this pixel area.
	 */
	protected Rect offsetRect = null;
	protected BoundingBox ScreenBoundingBox = new BoundingBox();

	/**
	 * Holds one full-canvas ARGB bitmap per layer; call prepare each frame, draw into
	 * getCanvas(i), then draw() composites layer 0 first so higher indices end up on top.
	 */
	public static class DrawingLayers
	{
		private final Bitmap[] bitmaps;
		private final Canvas[] canvases;
		private Rect offsetRect;
		private Canvas parentCanvas;

		public DrawingLayers(int nLayers)
		{
			bitmaps = new Bitmap[nLayers];
			canvases = new Canvas[nLayers];
		}

		public void prepare(Canvas parentCanvas, Rect offsetRect)
		{
			this.parentCanvas = parentCanvas;
			this.offsetRect = offsetRect;
			for (int i = 0; i < bitmaps.length; i++)
			{
				// A missing, immutable or differently sized bitmap is replaced by a new one
				// matching the parent canvas; otherwise the existing bitmap is reused after
				// clearing.
				if (bitmaps[i] == null || (!bitmaps[i].isMutable() || (bitmaps[i].getWidth() != parentCanvas.getWidth() || bitmaps[i].getHeight() != parentCanvas.getHeight())))
				{
					bitmaps[i] = Bitmap.createBitmap(parentCanvas.getWidth(), parentCanvas.getHeight(), Bitmap.Config.ARGB_8888);
					canvases[i] = new Canvas(bitmaps[i]);
				} else
				{
					if (bitmaps[i].getWidth() == parentCanvas.getWidth() && bitmaps[i].getHeight() == parentCanvas.getHeight())
					{
						// Clearing to transparent keeps the previous frame from showing through
						// the reused bitmap.
						bitmaps[i].eraseColor(Color.TRANSPARENT);
						canvases[i].setBitmap(bitmaps[i]);
					} else
					{
						bitmaps[i].eraseColor(Color.TRANSPARENT);
						bitmaps[i].setWidth(parentCanvas.getWidth());
						bitmaps[i].setHeight(parentCanvas.getHeight());
						canvases[i].setBitmap(bitmaps[i]);
					}
				}
				canvases[i].setDensity(parentCanvas.getDensity());
				// Shifting by the negative offset lets subclasses draw in map pixel coordinates,
				// the same way the explicit draw shifts its canvas.
				canvases[i].translate((offsetRect.left) * -1, (offsetRect.top) * -1);
			}
		}

		public Canvas getCanvas(int iListArama)
		{
			return canvases[iListArama];
		}

		/**
		 * Needs a prior prepare call, which sets parentCanvas and offsetRect; the parent is
		 * shifted by +offset for the blit and restored afterwards.
		 */
		public void draw()
		{
			parentCanvas.save();
			parentCanvas.translate(offsetRect.left, offsetRect.top);
			for (int i = 0; i < canvases.length; i++)
			{
				parentCanvas.drawBitmap(bitmaps[i], 0, 0, null);
			}
			parentCanvas.restore();
		}
	}

	public AviaOverlay(final Context ctx)
	{
		context = ctx;
	}

	public static float getScaleFactorForIcons(Context mContext, Projection mProjection, double mapCenterLatitude)
	{
		// Shrinks icons exponentially as ground resolution grows: at 0 the factor is 1.0984, at
		// 100 it is about 1.0984 × 0.856 ≈ 0.94.
		return (float) (1.0984 * Math.exp(-0.0015538 * mProjection.groundResolutionDp(mContext, mapCenterLatitude)));
	}

	public static float getScaleFactorForLines(int zoomLevel)
	{
		final int InitialZoomLevel = 11;//zoom level from which on lines keep their defined width
		final double ZoomLevelScale = 0.75;//scale applied per zoom level below the initial zoom level
		return getScaleFactorByZoomLevel(InitialZoomLevel, zoomLevel, ZoomLevelScale);
	}

	public static float getScaleFactorForGlow(int InitialZoomLevel, int zoomLevel)
	{
		final double ZoomLevelScale = 0.6;
		return getScaleFactorByZoomLevel(InitialZoomLevel, zoomLevel, ZoomLevelScale);
	}

	private static float getScaleFactorByZoomLevel(int initialZoomLevel, int zoomLevel, double zoomLevelScale)
	{
		// Full size at or above the initial zoom, then one extra factor per level below it: lines
		// at zoom 9 get 0.75² = 0.5625, at zoom 12 they get 1.
		return (float) Math.pow(zoomLevelScale, Math.max(initialZoomLevel - zoomLevel, 0));
	}

	public static float[] scaleDashPathEffect(Context mContext, float[] downscaledPathEffectDp, float scaleFactor)
	{
		// Builds a new array, so the dp input array is left unchanged.
		float[] ret = new float[downscaledPathEffectDp.length];
		for (int i = 0; i < downscaledPathEffectDp.length; i++)
		{
			ret[i] = oT.Graphics.cDP2PX(mContext, downscaledPathEffectDp[i] * scaleFactor);
		}
		return ret;
	}

	public void setMapView(MapView view)
	{
		mapView = view;
		// The context follows the view, and a null view clears it.
		context = view != null ? view.getContext() : null;
	}

	public boolean isOverlayVisible()
	{
		return isEnabled();
	}

	public String getOverlayName()
	{
		return getClass().getSimpleName();
	}

	public int getDynamicCacheKey()
	{
		// Returns 1 only for a day/night-dependent overlay while the UI is in night mode,
		// otherwise 0.
		return isDayNightDependent() && oT.Device.isUiNightMode(context) ? 1 : 0;
	}

	public boolean isDayNightDependent()
	{
		return true;
	}

	public abstract void trimMemory();


	@Override
	synchronized protected void draw(Canvas canvas, MapView mapView)
	{
		if (this.mapView != mapView)
		{
			setMapView(mapView);
		}
		if (isOverlayVisible())
		{
			try
			{
				projection = mapView.getProjection();
				// Copies the projection's bounds into a new box, and the null offset turns off
				// segment skipping for full-view drawing.
				ScreenBoundingBox = new BoundingBox(projection.getBoundingBox().getLatNorth(), projection.getBoundingBox().getLatSouth(), projection.getBoundingBox().getLonWest(), projection.getBoundingBox().getLonEast());
				offsetRect = null;

				drawInternal(canvas);
			} catch (Exception e)
			{
				if (!bReportedError)
				{
					FirebaseCrashlytics.getInstance().recordException(new Exception("Error in Overlay.", e));
					e.printStackTrace();
					bReportedError = true;
				}
			}
		}
	}

	/**
	 * Returns true if drawing completed; any exception, including one from a null offset, yields
	 * false.
	 */
	public boolean draw(Canvas _canvas, final Projection pj, BoundingBox bb, Rect offset)
	{
		synchronized (this)
		{
			try
			{
				ScreenBoundingBox = bb;
				offsetRect = offset;
				projection = pj;

				_canvas.save();
				// Moves map pixel coordinates so the offset rectangle's top-left lands at the
				// canvas origin.
				_canvas.translate((offsetRect.left) * -1, (offsetRect.top) * -1);
				drawInternal(_canvas);
				_canvas.restore();

				return true;
			} catch (Exception e)
			{
				if (!bReportedError)
				{
					FirebaseCrashlytics.getInstance().recordException(new Exception("Error in Overlay.", e));
					e.printStackTrace();
					bReportedError = true;
				}
				return false;
			}
		}
	}

	private void drawInternal(Canvas canvas) throws Exception
	{
		// Also between two levels: the overlays' cached paths are in pixels of the zoom they were made at.
		if (ZoomLevel != projection.getZoomLevel())
		{
			ZoomLevel = projection.getZoomLevel();
			// Paints receive the rounded zoom, so 11.6 is passed as 12.
			updatePaintsForZoomlevel(Math.round(ZoomLevel));
		}
		draw(canvas);
	}

	protected abstract void draw(Canvas canvas) throws Exception;

	protected abstract void updatePaintsForZoomlevel(int zoomLevel);

	protected void invalidateMapView()
	{
		if (mapView != null)
			mapView.invalidate();
	}

	/**
	 * @param pFCreateIfNull - this is used so that caller can gradually fill a bigger pointF and avoid unnecessary reallocations.
	 */
	protected PointF toMapPixels(double lat, double lon, PointF pFCreateIfNull)
	{
		pFCreateIfNull = projection.toMapPixels(lat, lon, pFCreateIfNull);
		// Positions are snapped to whole pixels, so the point passed in is changed as well as
		// returned.
		pFCreateIfNull.x = Math.round(pFCreateIfNull.x);
		pFCreateIfNull.y = Math.round(pFCreateIfNull.y);

		return pFCreateIfNull;
	}

	protected PointF toMapPixels(ICoordinates c, PointF pFCreateIfNull)
	{
		return toMapPixels(c.lat(), c.lng(), pFCreateIfNull);
	}

	protected PolyPath toMapPath(Polygon polygon)
	{
		// The polygon stores longitude in x and latitude in y, hence the swapped arguments below.
		PolyPath outLasso = new PolyPath();

		// first move to the 'onscreen' version of the last point.
		PointF geoPoint;

		geoPoint = toMapPixels(polygon.getLastPoint().y, polygon.getLastPoint().x, null);
		outLasso.moveTo(geoPoint.x, geoPoint.y);
		for (int i1 = 0; i1 < polygon.getPointCount(); i1++)
		{
			geoPoint = toMapPixels(polygon.getPoint(i1).y, polygon.getPoint(i1).x, null);
			outLasso.lineTo(geoPoint.x, geoPoint.y);
		}
		// A point list that fails validation leaves an empty path instead of a malformed one.
		if (Polygon.isValidPointFList(outLasso.getPoints()))
			outLasso.close();
		else
			outLasso.reset();
		return outLasso;
	}

	/**
	 * create pattern units with 256 units/painter's tile width/height.
	 */
	public static float updateHatchWidth(float strokeWidthOrRadius)
	{
		// The search uses the rounded triple and double of the stroke; a stroke of 5 passes 15 and
		// 10.
		return oT.getClosestDivisor(256, Math.round(strokeWidthOrRadius * 3), Math.round(strokeWidthOrRadius * 2));
	}


	/**
	 * Extend the boundaries by the given number of pixels on each side, based on 256 pixels per box side.
	 */
	@NonNull
	protected BoundingBox extendBoundingBoxByPixel(BoundingBox originalBoundingBox, int widthInPixel)
	{

		// Treats the box as 256 pixels per side: a latitude span of 0.256° extended by 10 pixels
		// gains 0.01° both north and south. Longitude is not wrapped.
		double latHeight = originalBoundingBox.lat_North - originalBoundingBox.lat_South;
		double lonWidth = originalBoundingBox.lng_East - originalBoundingBox.lng_West;
		double latHn = latHeight / 256;
		double lonHn = lonWidth / 256;
		latHeight = latHn * (double) widthInPixel;
		lonWidth = lonHn * (double) widthInPixel;
		return new BoundingBox(originalBoundingBox.lat_North + latHeight, originalBoundingBox.lat_South - latHeight, originalBoundingBox.lng_West - lonWidth, originalBoundingBox.lng_East + lonWidth);
	}

	protected Rect drawText(Canvas mCanvas, Paint mPaint, PointF pXY, String name)
	{
		Rect rcName = new Rect();
		mPaint.getTextBounds(name, 0, name.length(), rcName);

		// Shifts the caller's point down by half the text height, so the text is centred
		// vertically on the original position.
		pXY.y += (float) rcName.height() / 2.f;
		final int colorGlow = oT.getColor(context, R.color.textGlowStrong);
		float glowSizePX = 1;
		// Draws the text four times with the shadow offset down, up, right and left to build a
		// glow; the last shadow stays set on the paint.
		mPaint.setShadowLayer(glowSizePX, 0, glowSizePX * 2, colorGlow);
		mCanvas.drawText(name, pXY.x, pXY.y, mPaint);
		mPaint.setShadowLayer(glowSizePX, 0, -1 * glowSizePX * 2, colorGlow);
		mCanvas.drawText(name, pXY.x, pXY.y, mPaint);
		mPaint.setShadowLayer(glowSizePX, glowSizePX * 2, 0, colorGlow);
		mCanvas.drawText(name, pXY.x, pXY.y, mPaint);
		mPaint.setShadowLayer(glowSizePX, -1 * glowSizePX * 2, 0, colorGlow);
		mCanvas.drawText(name, pXY.x, pXY.y, mPaint);
		// Bounds are relative to the text origin, not to the drawn position.
		return rcName;
	}

	protected void drawGreatCircle(Canvas canvas, Paint pWaypath, GreatCircle gC, PointF bStart, PointF bEnd)
	{
		// bStart and bEnd are reused as scratch points and overwritten; each segment's end becomes
		// the next start.
		bStart = toMapPixels(gC.start, bStart);
		boolean bDraw;
		for (Way L : gC.getSegments())
		{
			bEnd = toMapPixels(L.end, bEnd);
			//Segment optimization logics
			if (offsetRect == null)
			{
				bDraw = true;
			} else
			{
				// The segment's pixel bounding box is tested against the offset area, so parts
				// outside it are skipped.
				bDraw = offsetRect.intersects(Math.round(Math.min(bStart.x, bEnd.x)), Math.round(Math.min(bStart.y, bEnd.y)), Math.round(Math.max(bStart.x, bEnd.x)), Math.round(Math.max(bStart.y, bEnd.y)));// segments outside the offset rectangle are not drawn
			}
			if (bDraw)
			{
				canvas.drawLine(bStart.x, bStart.y, bEnd.x, bEnd.y, pWaypath);
			}
			bStart.set(bEnd);
		}
	}
}

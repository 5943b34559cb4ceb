/*
 * Base for map overlays that draw either in the map view's shadow pass or when called directly
 * with a projection, box and offset. Both paths set the projection and visible bounds, then share
 * one step that refreshes paints when the rounded zoom changes before calling the subclass draw.
 */
package com.caldevan.aviamap.map.overlay;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.mapboxsdk.views.util.Projection;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;

public abstract class Overlay extends co.melvetro.mapboxsdk.overlay.Overlay {

	/**
	 * Last rounded zoom that paints were set for; starting at 11 means a first draw at any other
	 * zoom updates paints.
	 */
	private int ZoomLevel = 11;
	protected Projection projection;
	private Rect offsetRect = null;
	protected co.melvetro.ot.geospatial.BoundingBox ScreenBoundingBox = new co.melvetro.ot.geospatial.BoundingBox();

	@Override
	protected void draw(Canvas canvas, final MapView mapView, final boolean shadow) {
		// Only the shadow pass draws; the non-shadow call does nothing.
		if (shadow) {
			this.projection = mapView.getProjection();
			final BoundingBox boundingbox = projection.getBoundingBox();
			ScreenBoundingBox.reset();
			ScreenBoundingBox.lat_North = boundingbox.getLatNorth();
			ScreenBoundingBox.lat_South = boundingbox.getLatSouth();
			ScreenBoundingBox.lng_West = boundingbox.getLonWest();
			ScreenBoundingBox.lng_East = boundingbox.getLonEast();
			// Drops any offset left from a direct draw so pixels are not shifted.
			offsetRect = null;
			drawInternal(canvas);
		}
	}

	public void draw(final Canvas canvas, final Projection mProjection, co.melvetro.ot.geospatial.BoundingBox mBoundingBox, Rect mOffsetRect) {
		ScreenBoundingBox.reset();
		// The caller's box replaces the field object.
		ScreenBoundingBox = mBoundingBox;
		offsetRect = mOffsetRect;
		this.projection = mProjection;
		drawInternal(canvas);
	}

	private void drawInternal(Canvas canvas) {
		// Zoom 11.4 rounds to 11 and skips the update; 11.6 rounds to 12 and triggers it.
		if (Math.round((float) projection.getZoomLevel()) != ZoomLevel) {
			ZoomLevel = Math.round((float) projection.getZoomLevel());
			updatePaintsForZoomlevel(ZoomLevel);
		}

		draw(canvas);
	}


	protected PointF toMapPixels(double lat, double lng, PointF reuse) {
		PointF pf = projection.toMapPixels(lat, lng, reuse);
		if (offsetRect != null) {
			pf.x -= offsetRect.left;
			pf.y -= offsetRect.top;
		}
		return pf;
	}

	protected float updateHatchWidth(float strokeWidth) {
		// With stroke 2, hatchSize is 6 and desiredMax is 4.
		int hatchSize = Math.round(3.0F * strokeWidth);
		int desiredMax = Math.round(strokeWidth * 2.0F);
		return (float) oT.getClosestDivisor(256, hatchSize, desiredMax );
	}

	/*******************************************************************************************************************
	 * abstract methods
	 */
	protected abstract void updatePaintsForZoomlevel(final int zoomLevel);

	protected abstract void draw(Canvas canvas);
}

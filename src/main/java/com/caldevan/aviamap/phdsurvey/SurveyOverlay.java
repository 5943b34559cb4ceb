/*
 * Map overlay that draws a main route and a collection of other routes as great-circle segments,
 * shared as one lazily created instance. setRoutes replaces both at once. draw paints the other
 * routes first and the main route last so it lies on top, using the highlight paint only when the
 * flag is set. The methods that touch this state are synchronized on the instance, so a draw never
 * sees a half-updated pair.
 */
package com.caldevan.aviamap.phdsurvey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.GreatCircle;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.route.Route;

import java.util.Collection;

public class SurveyOverlay extends AviaOverlay {

	/**
	 * volatile, so other threads reading the field see the overlay fully constructed.
	 */
	private static volatile SurveyOverlay instance = null;

	private Route mainRoute = null;
	private Collection<Route> routes = null;
	private boolean highlightMainRoute = false;

	/**
	 * Scratch points reused for every segment to avoid allocating during drawing; drawRoute is
	 * synchronized, so they are not shared between concurrent draws.
	 */
	private final PointF point1 = new PointF();
	private final PointF point2 = new PointF();
	private final Paint
		mPaintMainRoute = new Paint(),
		mPaint;


	public static SurveyOverlay getInstance(Context context){
		return oT.lazyGetter(SurveyOverlay.class,
								() -> instance,
								() -> instance = new SurveyOverlay(context));
	}

	SurveyOverlay(Context context) {
		super(context);

		mPaintMainRoute.setColor(oT.getColor(context, R.color.route_onMap));
		mPaintMainRoute.setStyle(Paint.Style.STROKE);
		mPaintMainRoute.setAntiAlias(true);

		mPaint = new Paint();
		mPaint.setColor(oT.getColor(context, R.color.phd_overlay_route));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
	}


	@Override
	protected void updatePaintsForZoomlevel(int zoomLevel) {
		// Widths are converted from dp and do not depend on the zoom level passed in.
		mPaintMainRoute.setStrokeWidth(oT.Graphics.cDP2PX(context, 3));
		mPaint.setStrokeWidth(oT.Graphics.cDP2PXd(context, 2.25));
	}


	@Override
	protected synchronized void draw(Canvas canvas) throws Exception {
		if(routes!=null)
			for(Route r : routes) {
				drawRoute(canvas, mPaint, r);
			}
		if(mainRoute!=null)
			drawRoute(canvas, highlightMainRoute ? mPaintMainRoute : mPaint, mainRoute);
	}

	public synchronized void setHighlightMainRoute(boolean b){
		highlightMainRoute = b;
	}

	public synchronized void setRoutes(Route mainRoute, Collection<Route> routes){
		this.mainRoute = mainRoute;
		this.routes = routes;
	}

	public synchronized Route getMainRoute(){
		return mainRoute;
	}

	public synchronized boolean isEmpty(){
		return mainRoute==null && (routes==null || routes.isEmpty());
	}

	/**
	 * Uses the main route's box, else the box of the first route the collection yields; returns
	 * null when the overlay is empty, so callers must check for that.
	 */
	public synchronized BoundingBox getBoundingBox() {
		if(mainRoute!=null) return mainRoute.getBoundingBox();
		else if(routes!=null && !routes.isEmpty()) return routes.stream().findFirst().get().getBoundingBox();
		else return null;
	}

	@Override
	public void trimMemory() {}

	private synchronized void drawRoute(Canvas canvas, Paint paint, Route route){
		// Draws one great circle between each pair of consecutive legs; for example, 3 legs give 2
		// segments, and a route with fewer than 2 legs draws nothing.
		for (int i = 0; i < route.getLegCount() - 1; ++i) {
			GreatCircle gc = route.getGreatCircle(i);
			drawGreatCircle(canvas, paint, gc, point1, point2);
		}
	}
}

package com.caldevan.aviamap.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import co.melvetro.aip.PolygonDataType;
import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.airport.Runway;
import co.melvetro.aip.airspace.Airspace;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.aip.trafficpattern.TrafficPattern;
import co.melvetro.ot.geometry.LineStringType;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Way;
import co.melvetro.ot.graphics.PolyPath;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import co.melvetro.ot.utilities.SizeOf;
import co.melvetro.ot.utilities.cache.LruCache;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.map.filter.FilterAIP;
import com.caldevan.aviamap.map.overlay.views.AirspaceLabel;
import com.caldevan.aviamap.map.overlay.views.TrafficPatternLabel;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.graphics.AviationPaints;
import com.caldevan.aviamap.util.graphics.Icons;

import java.util.List;
import java.util.Objects;

public class AirspacesOverlay extends AviaOverlay {

    private final AviationPaints aviationPaints;
    private final Paint mPaintText;

    /**
     * The holders keep grown arrays alive between frames, so a buffer that was enlarged once is
     * reused instead of being reallocated.
     */
    private final oTD.RefrenceHolder<float[]> pointsTP_MOT;  //Traffic Patterns are first divided into classes and then later on an array containing all the points is passed
    private final oTD.RefrenceHolder<float[]> pointsTP_GLD;
    private final oTD.RefrenceHolder<float[]> pointsTP_UL;
    private int iTP_MOT,iTP_GLD,iTP_UL, airportKeyIndex;
    private PointF point1,point2,point3;
    private float radiusNorthPx, radiusEastPx, radiusSouthPx, arcStartBearing,arcSweepAngle;
    private double MedianLatitude=0;
    private int maxIconSize=0;

    private final AirspaceLabel airspaceLabelTemplate;
    private final TrafficPatternLabel trafficPatternLabelTemplate;
    private final DrawingLayers polygonLabels;
    private final DrawingLayers layersPolygons;
    private final DrawingLayers layersLabels;

    public AirspacesOverlay(Context context) {
        super(context);

        point1=new PointF();
        point2=new PointF();
        point3=new PointF();

        aviationPaints = new AviationPaints(context);
        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setColor(oT.getColorForTheme(context, R.style.MapIconTheme, R.attr.colorIconBlue));
        mPaintText.setTextSize(45);
        mPaintText.setStrokeWidth(2);
        mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setShadowLayer(1f, 0, 2, oT.getColor(context, co.melvetro.ot.R.color.textGlowStrong));

        //try to keep TP points in cache to minimize GC calls
        pointsTP_MOT = new oTD.RefrenceHolder<>(new float[4]);
        pointsTP_GLD = new oTD.RefrenceHolder<>(new float[4]);
        pointsTP_UL = new oTD.RefrenceHolder<>(new float[4]);

        airspaceLabelTemplate = new AirspaceLabel(context);
        trafficPatternLabelTemplate = new TrafficPatternLabel(context);

        polygonLabels = new DrawingLayers(1);
        layersPolygons = new DrawingLayers(2);
        layersLabels = new DrawingLayers(2);
    }

    @Override
    protected void updatePaintsForZoomlevel(int ZoomLevel) {
        aviationPaints.updatePaintsForZoomlevel(context, ZoomLevel);
        // Cached paths are in map pixels, and the glow widths depend on zoom, so both caches
        // become stale whenever the zoom level changes.
        lruPolyPathsInline.evictAll();
        lruPolyOutline.evictAll();
    }

    @Override
    protected void draw(Canvas canvas) throws Exception {
        //when the latitude changes, update the maxIconSize
        double MapLatitude=(ScreenBoundingBox.lat_North+ScreenBoundingBox.lat_South)/2.0;
        // maxIconSize depends on latitude, so it is recomputed only when the screen's center
        // latitude actually changes.
        if(MapLatitude != MedianLatitude) {
            MedianLatitude = MapLatitude;
            maxIconSize=Icons.getMaxMapIconSize(context, MedianLatitude, projection);}

        //prepare the label layer
        polygonLabels.prepare(canvas, offsetRect);

        // The class C glow width is used as the margin for clipping every airspace, so glows from
        // polygons just off-screen still reach into the view.
        float maxGlowWidth= aviationPaints.getBundleForAirspace(Airspace.AirspaceClasses.C).glowWidth;
        BoundingBox ClipBoundingBox=extendBoundingBoxByPixel(ScreenBoundingBox, (int) Math.ceil(maxGlowWidth));
        // Traffic patterns get three times the margin, so circles and arcs whose center lies
        // outside the view are still processed.
        BoundingBox BoundingBoxTrafficPatterns=extendBoundingBoxByPixel(ScreenBoundingBox, (int) Math.ceil(maxGlowWidth*3)); //make the processed bounding box bigger so we also render circles with their center outside of the view port

        //Draw Traffic patterns, their labels go to the polygon label canvas
        if(FilterAIP.getInstance(context).bTrafficPatternsEnabled)
            drawTrafficPatterns(canvas, polygonLabels.getCanvas(0), BoundingBoxTrafficPatterns);

        //Draw airspaces
        drawAirspaces(canvas, polygonLabels.getCanvas(0), ClipBoundingBox);

        //Now draw the labels
        polygonLabels.draw();

        // Point features use a margin of two icon sizes, so icons and labels that are only partly
        // on screen are not cut off.
        ClipBoundingBox=extendBoundingBoxByPixel(ScreenBoundingBox, maxIconSize*2);
        drawNavaids(canvas, ClipBoundingBox);
        drawReportingPoints(canvas,ClipBoundingBox);
        drawAirports(canvas, ClipBoundingBox);
    }

    private void drawAirports(Canvas canvas, BoundingBox ExtendedBoundingBox) {
        PointF pDest=null;
        FilterAIP filterAip=FilterAIP.getInstance(context);
        List<Airport> lstAirports=Data.aip.getAirportsByBoundingBox(context, ExtendedBoundingBox, filterAip.airfieldsFilter);

        if(lstAirports!=null && !lstAirports.isEmpty())
        {	for(Airport airport: lstAirports)
            if(filterAip.autoHideFilter.filterAirfieldByGndRes(context, airport, projection)) {
                //draw the airport icon
                Drawable d=Icons.getAirportIcon(context, airport, Icons.Themed.Map);
                Bitmap bm= oT.Graphics.cDrawable2Bitmap(d);

                float scale=AviaOverlay.getScaleFactorForIcons(context, projection, airport.coords.lat());
                int width=Math.round(bm.getWidth()*scale);
                int height=Math.round(bm.getHeight()*scale);
                // createScaledBitmap rejects zero dimensions, so both sides are clamped to at
                // least 1px after rounding.
                bm= Bitmap.createScaledBitmap(bm, Math.max(1, width), Math.max(1, height), true);

                pDest=toMapPixels(airport.coords.lat(), airport.coords.lng(), pDest);

                //don't scale bitmap based on screen density
                bm.setDensity(Bitmap.DENSITY_NONE);

                //draw the airport icon
                canvas.drawBitmap(bm, pDest.x-(bm.getWidth()/2f), pDest.y-(bm.getHeight()/2f), null); //point to center vertical

                // heliports and balloon ports
                boolean bHelipad=airport.type== Airport.AirportTypes.heliport || airport.type== Airport.AirportTypes.heli_clinic || airport.type== Airport.AirportTypes.heli_military || airport.type== Airport.AirportTypes.balloonport;

                //airport labels are not shown for closed airports or for airports without a runway (unless it's a heliport)
                if(airport.type== Airport.AirportTypes.closed
                        || (airport.map.getLongestRunway().surface== Runway.RunwayTypes.NoRunway && !bHelipad))
                    continue;

                double dMapRes=projection.groundResolutionDp(context, airport.coords.lat());

                //ICAO labels up to the Genua resolution, other labels up to the SintMaarten resolution and not for heliports
                if ((!airport.icao.isEmpty() && (dMapRes <= filterAip.gndResolutions.Genua))
                        || ((!airport.nationalID.isEmpty() || !airport.name.isEmpty()) && (dMapRes <= filterAip.gndResolutions.SintMaarten) && !bHelipad))
                {
                    // Text size and stroke follow the scaled icon height, so labels grow and
                    // shrink with the icon.
                    mPaintText.setTextSize(bm.getHeight()*0.35f);
                    mPaintText.setStrokeWidth(bm.getHeight()*0.35f/20f);

                    //place the text below the icon
                    pDest.y+=(bm.getHeight()/2f) + bm.getHeight()/20f;

                    //Get the display name for this airfield
                    String airportName;
                    // Label priority is ICAO, then national ID, then the name cut to 12
                    // characters.
                    if(!airport.icao.isEmpty())
                        airportName=airport.icao;
                    else if(!airport.nationalID.isEmpty())
                        airportName=airport.nationalID;
                    else
                        airportName=Tools.getLimitedString(airport.name, 12);

                    drawText(canvas, mPaintText, pDest, airportName);
                }
            }
        }
    }

    private void drawNavaids(Canvas canvas, BoundingBox ExtendedBoundingBox) {
        PointF pDest=null;
        FilterAIP filterAip=FilterAIP.getInstance(context);
        List<Navaid> lstNavaids=Data.aip.getNavaidsByBoundingBox(context, ExtendedBoundingBox, filterAip.navaidsFilter);

        if(lstNavaids!=null && !lstNavaids.isEmpty())
        {	for(Navaid navaid: lstNavaids)
        {
            //draw the navaid icon
            Drawable d=Icons.getNavaidIcon(context, navaid, Icons.Themed.Map);
            Bitmap bm= oT.Graphics.cDrawable2Bitmap(d);

            float scale=getScaleFactorForIcons(context, this.projection, navaid.coords.lat());
            int width=Math.round(bm.getWidth()*scale);
            int height=Math.round(bm.getHeight()*scale);
            bm= Bitmap.createScaledBitmap(bm, Math.max(1, width), Math.max(1, height), true);

            pDest=toMapPixels(navaid.coords.lat(), navaid.coords.lng(), pDest);

            //don't scale bitmap based on screen density
            bm.setDensity(Bitmap.DENSITY_NONE);

            //draw the navaid icon
            canvas.drawBitmap(bm, pDest.x-(bm.getWidth()/2f), pDest.y-(bm.getHeight()/2f), null); //point to center vertical

            double dMapRes=this.projection.groundResolutionDp(context, navaid.coords.lat());

            // Navaid idents are shown only at or below the Scandinavia resolution.
            if(dMapRes<=filterAip.gndResolutions.Scandinavia)
            {
                mPaintText.setTextSize(bm.getHeight()*0.45f);
                mPaintText.setStrokeWidth(bm.getHeight()*0.45f/20f);

                //place the ident below the icon
                pDest.y+=(bm.getHeight()/2f) + bm.getHeight()/6f;

                drawText(canvas, mPaintText, pDest, navaid.ident);

            }
        }
        }
    }

    private void drawReportingPoints(Canvas canvas, BoundingBox ExtendedBoundingBox) {
        PointF pDest=null;
        FilterAIP filterAip=FilterAIP.getInstance(context);
        List<ReportingPoint> lstReportingPoints=Data.aip.getReportingPointsByBoundingBox(context, ExtendedBoundingBox, filterAip.reportingPointsFilter);

        if(lstReportingPoints!=null && !lstReportingPoints.isEmpty())
        {	for(ReportingPoint reportingPoint: lstReportingPoints)
        if(filterAip.autoHideFilter.filterReportingPointByGndRes(context, reportingPoint, projection)) {
            //draw the reportingPoints icon
            Drawable d=Icons.getReportingPointIcon(context, reportingPoint, Icons.Themed.Map);
            Bitmap bm= oT.Graphics.cDrawable2Bitmap(d);

            float scale=AviaOverlay.getScaleFactorForIcons(context, projection, reportingPoint.coords.lat());
            int width=Math.round(bm.getWidth()*scale);
            int height=Math.round(bm.getHeight()*scale);
            bm= Bitmap.createScaledBitmap(bm, Math.max(1, width), Math.max(1, height), true);

            pDest=toMapPixels(reportingPoint.coords.lat(), reportingPoint.coords.lng(), pDest);

            //don't scale bitmap based on screen density
            bm.setDensity(Bitmap.DENSITY_NONE);

            //draw the reporting point icon
            canvas.drawBitmap(bm, pDest.x-(bm.getWidth()/2f), pDest.y-(bm.getHeight()/2f), null); //point to center vertical

            double dMapRes=projection.groundResolutionDp(context, reportingPoint.coords.lat());

            // Reporting point idents are shown only at or below the SintMaarten resolution and are
            // cut to 15 characters.
            if (dMapRes <= filterAip.gndResolutions.SintMaarten)
            {
                mPaintText.setTextSize(bm.getHeight()*0.5f);
                mPaintText.setStrokeWidth(bm.getHeight()*0.5f/20f);

                //place the text below the icon
                pDest.y+=(bm.getHeight()/2f) + bm.getHeight()/10f;

                drawText(canvas, mPaintText, pDest, Tools.getLimitedString(reportingPoint.ident,15));
            }
        }
        }
    }

    /**
     * Returns true only if at least one label was actually drawn. It returns false when labels are
     * disabled, when there are no label positions, or when every position is off-screen or not
     * allowed at this resolution.
     */
    private boolean drawPolygonLabels(Canvas canvas, PolygonDataType AirspaceItem) {
        if(!FilterAIP.getInstance(context).airspacesFilter.isAirspaceLabelsEnabled() || AirspaceItem.LabelCoordinates.isEmpty())    //check if labels are enabled in the airspace filter and if there are any label positions
            return false;

        double resolution=projection.groundResolutionDp(context, AirspaceItem.BoundingBox.getCenter().lat());
        int biggestSize=0;

        View labelView = null;
        boolean bLabelDrawn=false;

        for(PolygonDataType.clsLabelCoordinate l: AirspaceItem.LabelCoordinates)
        {
            //check if label is enabled for the current groundResolution
            if (resolution <= l.maxGroundResolution)
            {
                // The label view is built lazily, on the first position that passes the resolution
                // check, and then reused for all positions of this item.
                if(labelView==null) {
                    labelView = getPolygonLabelView(AirspaceItem);
                    biggestSize=Math.max(labelView.getMeasuredHeight(),labelView.getMeasuredWidth());
                }

                point1 = toMapPixels(l.coords.lat(), l.coords.lng(), point1);

                //check if label is in the view port
                if(point1.x-offsetRect.left<(-biggestSize)||
                        point1.x-offsetRect.right>(biggestSize)||
                        point1.y-offsetRect.top<(-biggestSize)||
                        point1.y-offsetRect.bottom>(biggestSize))
                    continue;

                //if labelLocationRef=="Bottom", the y value should be offset by the height of the label, if its "Center", offset by half of the height so the label appears centered
                float fRefPointOffsetY=0;
                // For any other reference point the offset stays 0, so the label hangs below the
                // anchor.
                switch(l.ReferencePoint)
                {case Center:	fRefPointOffsetY= -labelView.getMeasuredHeight()/2f;	break;
                    case Bottom:	fRefPointOffsetY= -labelView.getMeasuredHeight();		break;
                }

                //Translate to the x and y coordinates of the label
                canvas.save();
                // The label is translated to the anchor first, then rotated, then centered. This
                // makes it rotate around the anchor point rather than around its own corner.
                canvas.translate( point1.x, point1.y);
                canvas.rotate(l.dRotateAngle);
                canvas.translate(-labelView.getMeasuredWidth()/2f, fRefPointOffsetY);
                labelView.draw(canvas);
                canvas.restore();

                bLabelDrawn=true;
            }
        }

        return bLabelDrawn;
    }

    /**
     * Returns one of two shared template views filled with this item's data. Any later call
     * overwrites it, so it has to be drawn before the next call. Items that are not Airspace are
     * cast to TrafficPattern.
     */
    private View getPolygonLabelView(PolygonDataType AirspaceItem) {
        View labelView;

        if(AirspaceItem instanceof Airspace) {
            airspaceLabelTemplate.setAirspace((Airspace) AirspaceItem);
            labelView=airspaceLabelTemplate;
        }else{
            trafficPatternLabelTemplate.setTrafficPattern((TrafficPattern) AirspaceItem);
            labelView=trafficPatternLabelTemplate;
        }

        // UNSPECIFIED specs let the label take its natural size, with no parent constraint.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        labelView.measure(widthSpec, heightSpec);

        labelView.layout(0, 0, labelView.getMeasuredWidth(), labelView.getMeasuredHeight());
        return labelView;
    }

    private void drawTrafficPatterns(Canvas canvas, Canvas canvasPolygonLabels, BoundingBox currentCachedBoundingBox) {

        FilterAIP filterAip=FilterAIP.getInstance(context);

        List<TrafficPattern>lstTP=Data.aip.getTrafficPatternsByBoundingBox(context, currentCachedBoundingBox);

        if(lstTP==null || lstTP.isEmpty())
            return;

        Paint pTargetPaint;

        // The indexes are reset every frame so the buffers are overwritten rather than appended
        // to. The arrays themselves keep their grown capacity.
        iTP_MOT=0;	//points indexes
        iTP_GLD=0;
        iTP_UL=0;

        //draw all traffic pattern outlines
        for (TrafficPattern trafficPattern:lstTP)
        {
            if(projection.groundResolutionDp(context, trafficPattern.BoundingBox.getCenter().lat())>filterAip.gndResolutions.SintMaarten)
                continue;

            //the TP is enabled for the current filter, but the airport probably isn't, so we need to check if we can find at least one associated airport which will fit the filters!
            Airport airport=null;
            // Tries up to five key coordinates until one returns the associated airport. A pattern
            // is only drawn if some airport is found and it passes the airfield filter.
            for(airportKeyIndex=0;airportKeyIndex<5;airportKeyIndex++)
            {
                airport= Data.aip.getAirportByID(context, trafficPattern.AssociatedAirportID, trafficPattern.BoundingBox.getKeyCoords (airportKeyIndex));
                if(airport!=null)
                    break;
            }
            if(airport == null || !filterAip.airfieldsFilter.isItemEnabled(airport))
                continue;

            //Only draw this TP if it's airfield was found!

            //draw the label for this TP
            drawPolygonLabels(canvasPolygonLabels, trafficPattern);

            AviationPaints.Bundle bundle = aviationPaints.getBundleForTrafficPattern(trafficPattern.Class);

            // Glider and GliderArrow share a buffer, and UltraLight and UltraLightArrow share
            // another. Every other class goes into the motor buffer and is drawn with the Motor
            // paint.
            switch (trafficPattern.Class)
            {	case Glider:		//fall through to glider arrow
                case GliderArrow:
                    // The returned index is passed back in on the next pattern, so every glider
                    // pattern appends to one shared buffer. That buffer is then drawn in a single
                    // drawLines call after the loop.
                    iTP_GLD = drawPolygonDataTypeBySegments(trafficPattern, canvas, currentCachedBoundingBox, pointsTP_GLD, iTP_GLD, bundle);
                    break;
                case UltraLightArrow:	//fall through to UltraLight arrow
                case UltraLight:
                    iTP_UL=drawPolygonDataTypeBySegments(trafficPattern, canvas, currentCachedBoundingBox, pointsTP_UL, iTP_UL, bundle);
                    break;
                default:	// all other classes are drawn as motor patterns
                    iTP_MOT=drawPolygonDataTypeBySegments(trafficPattern, canvas,currentCachedBoundingBox, pointsTP_MOT, iTP_MOT, bundle);
                    break;
            }

        }

        //block gets executed if any of the TP have points cached!

        if(iTP_MOT>0){
            pTargetPaint= aviationPaints.getBundleForTrafficPattern(TrafficPattern.eClass.Motor).paint;
            canvas.drawLines(pointsTP_MOT.val,0, iTP_MOT, pTargetPaint);
        }
        if(iTP_GLD>0){
            pTargetPaint=aviationPaints.getBundleForTrafficPattern(TrafficPattern.eClass.Glider).paint;
            canvas.drawLines(pointsTP_GLD.val,0, iTP_GLD, pTargetPaint);
        }
        if(iTP_UL>0){
            pTargetPaint=aviationPaints.getBundleForTrafficPattern(TrafficPattern.eClass.UltraLight).paint;
            canvas.drawLines(pointsTP_UL.val,0, iTP_UL, pTargetPaint);
        }
    }

    //draw an airspace
    private void drawAirspaces(Canvas canvasMain, Canvas canvasPolygonLabelMain, BoundingBox currentCachedBoundingBox) {
        List<Airspace> lstAirspaces=Data.aip.getAirspacesByBoundingBox(context, currentCachedBoundingBox, FilterAIP.getInstance(context).airspacesFilter);

        if(lstAirspaces!=null && !lstAirspaces.isEmpty()) {

            //prepare the layers for the polygons
            layersPolygons.prepare(canvasMain, offsetRect);
            layersLabels.prepare(canvasPolygonLabelMain, offsetRect);

            boolean bLabelDrawn=false;

            for (Airspace airspace : lstAirspaces) {
                Canvas canvas;
                Canvas canvasPolygonLabels;

                //layer 0 if W or NRA, layer 1 for all other classes
                boolean bLessImportant=(airspace.Class==Airspace.AirspaceClasses.W || airspace.Class==Airspace.AirspaceClasses.NRA);
                if(bLessImportant)
                {
                    canvas=layersPolygons.getCanvas(0);
                    canvasPolygonLabels=layersLabels.getCanvas(0);
                }else{
                    canvas=layersPolygons.getCanvas(1);
                    canvasPolygonLabels=layersLabels.getCanvas(1);
                }

                // drawPolygonLabels is on the left of the || so it always runs. Writing it as
                // bLabelDrawn || ... would skip later labels once one had been drawn.
                bLabelDrawn=(drawPolygonLabels(canvasPolygonLabels, airspace) || bLabelDrawn);

                // get the paints for this airspace
                AviationPaints.Bundle bundle= aviationPaints.getBundleForAirspace(airspace.Class);

                PolyPath GLcurPoly= lruPolyOutline.get(airspace.Polygon);

                // Polygons that project to an empty path have nothing to fill, hatch or outline,
                // so they are skipped.
                if(GLcurPoly.isEmpty())
                    continue;

                //Fill first
                if (bundle.paintFill != null)
                    oT.Graphics.fillPolygon(canvas, GLcurPoly, bundle.paintFill);

                //draw the hatching and or glow
                if( bundle.glowWidth > 0 && (bundle.paintGlow != null || bundle.paintHatch != null)){

                    // The key includes the glow width because the same outline offset by a
                    // different width gives different inner paths.
                    List<PolyPath> GLcurPolyOutlineInline= lruPolyPathsInline.get(new PolyPathsInlineRequest(GLcurPoly, bundle.glowWidth));

                    // draw the glow below outlines
                    if(bundle.paintGlow !=null)
                        oT.Graphics.fillPolygon(canvas, GLcurPoly, GLcurPolyOutlineInline, bundle.paintGlow);

                    // draw the hatching below outlines
                    if(bundle.paintHatch!=null)
                        oT.Graphics.hatchPolygon(canvas, GLcurPoly, GLcurPolyOutlineInline, aviationPaints.getHatchWidth(), bundle.paintHatch, new RectF(offsetRect));
                }

                //draw the outline
                if(bundle.paint!=null)
                {	if(bundle.fDashPathEffect!=null)//polygon outlines may be dashed
                    oT.Graphics.drawPathDashed(canvas, GLcurPoly, bundle.fDashPathEffect, bundle.paint,offsetRect);
                else
                    oT.Graphics.drawPath(canvas, GLcurPoly, bundle.paint);
                }
            }

            layersPolygons.draw();
            //if we didnt draw anything, save one step
            if(bLabelDrawn)
                layersLabels.draw();
        }
    }

    /**
     * The limit is 15 MiB, measured through sizeOf. Entries are in map pixels, so they must be
     * evicted whenever the projection's zoom changes.
     */
    private final LruCache<Polygon, PolyPath> lruPolyOutline = new LruCache<Polygon, PolyPath>(15*1024*1024){
        @Override
        protected PolyPath create(Polygon GLPolygon) {
            return AirspacesOverlay.this.toMapPath(GLPolygon);
        }

        @Override
        protected int sizeOf(Polygon GLPolygon, PolyPath GLPath) {
            // Both key and value are counted, since the cache keeps the source polygon alive as
            // well as its projected path.
            return GLPolygon.sizeOf()+GLPath.sizeOf();
        }
    };

    private static class PolyPathsInlineRequest implements SizeOf {
        public final PolyPath polyPath;
        public final float glowWidth;

        public PolyPathsInlineRequest(PolyPath polyPath, float glowWidth) {
            this.polyPath = polyPath;
            this.glowWidth = glowWidth;
        }

        @Override
        public int sizeOf() {
            // The extra 4 bytes account for the float glowWidth.
            return polyPath.sizeOf()+4;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PolyPathsInlineRequest)) return false;
            PolyPathsInlineRequest that = (PolyPathsInlineRequest) o;
            return Float.compare(glowWidth, that.glowWidth) == 0 &&
                    Objects.equals(polyPath, that.polyPath);
        }

        @Override
        public int hashCode() {
            return Objects.hash(polyPath, glowWidth);
        }
    }

    private final LruCache<PolyPathsInlineRequest, List<PolyPath>> lruPolyPathsInline = new LruCache<PolyPathsInlineRequest, List<PolyPath>>(15*1024*1024) {
        @Override
        protected List<PolyPath> create(PolyPathsInlineRequest req) {
            // A negative offset shrinks the path inward, so the glow and hatching lie inside the
            // outline.
            return req.polyPath.offset(req.glowWidth*-1);
        }

        @Override
        protected int sizeOf(PolyPathsInlineRequest key, List<PolyPath> value) {
            // The total is estimated from the first path's size times the count. An empty list
            // counts only the key.
            return key.sizeOf()+(value.isEmpty() ? 0 : value.size() * value.get(0).sizeOf());
        }
    };

    private int drawPolygonDataTypeBySegments(TrafficPattern AirspaceItem, Canvas canvas, BoundingBox currentCachedBoundingBox, oTD.RefrenceHolder<float[]> pointsTP, int iTP, AviationPaints.Bundle bundle) {
        //draw an airspace segment by segment

        for (PolygonDataType.clsSegment segment : AirspaceItem.Segments) {
            switch (segment.type)
            {case Line:
                if(!currentCachedBoundingBox.doesWayIntersect(new Way(segment.coordsStart,segment.coordsEnd)))
                    continue;

                point1 = toMapPixels(segment.coordsStart.lat(), segment.coordsStart.lng(), point1);
                point2 = toMapPixels(segment.coordsEnd.lat(), segment.coordsEnd.lng(), point2);

                // Grows the buffer when fewer than four free slots remain at iTP. For example,
                // length 8 and iTP 4 still fits, but iTP 8 triggers a resize. Growth is 400
                // floats, which is room for 100 more lines.
                if(pointsTP.val.length<=(iTP+3))
                    pointsTP.val=(float[]) oT.resizeArray(pointsTP.val,pointsTP.val.length+400);

                //add the line segment to be drawn in the pointsTP array
                pointsTP.val[iTP]=point1.x;
                pointsTP.val[iTP+1]=point1.y;
                pointsTP.val[iTP+2]=point2.x;
                pointsTP.val[iTP+3]=point2.y;
                // iTP counts floats, not lines, because Canvas.drawLines takes a float count. Each
                // line segment uses four floats: x1, y1, x2, y2.
                iTP+=4;
                break;
                case Circle:
                    //get the center point in mappixels
                    point1 = toMapPixels(segment.coordsCenter.lat(), segment.coordsCenter.lng(), point1);
                    //get the radius for the y axis from the center point in mappixels to the north point
                    point2 = toMapPixels(segment.coordsRadiusNorth.lat(), segment.coordsRadiusNorth.lng(), point2);
                    // Abs keeps each radius non-negative whichever side of the center the
                    // projected point falls on.
                    radiusNorthPx = Math.abs(point1.y-point2.y);
                    //get the radius for the x axis from the center point in mappixels to the east point
                    point2 = toMapPixels(segment.coordsRadiusEast.lat(), segment.coordsRadiusEast.lng(), point2);
                    radiusEastPx = Math.abs(point1.x-point2.x);
                    //get the radius for the y axis from the center point in mappixels to the south point
                    point2 = toMapPixels(segment.coordsRadiusSouth.lat(), segment.coordsRadiusSouth.lng(), point2);
                    radiusSouthPx = Math.abs(point1.y-point2.y);

                    //radius to the south point, used to check if the glow fits inside the circle
                    float glowradFix = Math.abs(point2.y-point1.y);
                    //drawOval supports differing north, south and east radii
                    canvas.drawOval(new RectF(point1.x - radiusEastPx, point1.y - radiusNorthPx, point1.x + radiusEastPx, point1.y + radiusSouthPx), bundle.paint);

                    //check if there is a glow without hatching
                    if(bundle.paintGlow!=null && bundle.glowWidth>0 && bundle.paintHatch==null){
                        //check if the glow is within the radius
                        if (glowradFix - bundle.glowWidth > 0) {
                            //draw the glow as a stroke inside the outline
                            float glowWidthFixed = bundle.glowWidth/2;
                            // paintGlow belongs to a bundle shared with other drawing, so its
                            // style is switched to STROKE here and put back to FILL right
                            // afterwards.
                            bundle.paintGlow.setStyle(Paint.Style.STROKE);
                            canvas.drawOval(new RectF(point1.x-radiusEastPx+glowWidthFixed, point1.y-radiusNorthPx+glowWidthFixed, point1.x+radiusEastPx-glowWidthFixed, point1.y+radiusSouthPx-glowWidthFixed), bundle.paintGlow);
                            bundle.paintGlow.setStyle(Paint.Style.FILL);
                        }else{
                            //draw with regular setup when the glow is outside the radius
                            canvas.drawOval(new RectF(point1.x - radiusEastPx, point1.y - radiusNorthPx, point1.x + radiusEastPx, point1.y + radiusSouthPx), bundle.paintGlow);
                        }
                    }
                    break;

                case Arc:
                    //get the center point in mappixels
                    point1 = toMapPixels(segment.coordsCenter.lat(), segment.coordsCenter.lng(), point1);
                    //get the radius for the y axis from the center point in mappixels to the north point
                    point2 = toMapPixels(segment.coordsRadiusNorth.lat(), segment.coordsRadiusNorth.lng(), point2);
                    radiusNorthPx = Math.abs(point1.y-point2.y);
                    //get the radius for the x axis from the center point in mappixels to the east point
                    point2 = toMapPixels(segment.coordsRadiusEast.lat(), segment.coordsRadiusEast.lng(), point2);
                    radiusEastPx = Math.abs(point1.x-point2.x);
                    //get the radius for the y axis from the center point in mappixels to the south point
                    point2 = toMapPixels(segment.coordsRadiusSouth.lat(), segment.coordsRadiusSouth.lng(), point2);
                    radiusSouthPx  = Math.abs(point1.y-point2.y);

                    point2 = toMapPixels(segment.coordsStart.lat(), segment.coordsStart.lng(), point2);
                    //center of the oval, shifted by half the difference between the south and north radius
                    point3 = new PointF(point1.x, point1.y + ((radiusSouthPx - radiusNorthPx) / 2));
                    //get the start angle of the oval
                    arcStartBearing = oT.Graphics.getBearingD(point3.x, -point3.y, point2.x, -point2.y);

                    point2 = toMapPixels(segment.coordsEnd.lat(), segment.coordsEnd.lng(), point2);
                    //get the end angle of the oval
                    float arcEndBearing = oT.Graphics.getBearingD(point3.x, -point3.y, point2.x, -point2.y);

                    // The sweep is computed from the compass bearings before the start angle is
                    // converted, so both angles are in the same frame when their difference is
                    // taken.
                    arcSweepAngle=getSweepAngle(arcStartBearing, arcEndBearing, segment.arcDirection);

                    //set the start angle off the oval to canvas coordinates
                    arcStartBearing = getCanvasAngle(arcStartBearing);
                    //draw the arc
                    canvas.drawArc(new RectF(point1.x - radiusEastPx, point1.y - radiusNorthPx, point1.x + radiusEastPx, point1.y + radiusSouthPx), arcStartBearing, arcSweepAngle, false, bundle.paint);
                    break;
            }
        }

        return iTP;
    }

    /**
     * Turns the signed delta between two bearings into a sweep that follows the arc direction. For
     * example, a delta of -90 clockwise becomes 270, and a delta of 90 counterclockwise becomes
     * -270. Deltas that already match the direction are returned unchanged.
     */
    private static float getSweepAngle(float originAngleD, float endAngleD, LineStringType.ePolygonDirections direction) {
        float angleD=(float) oT.Geometry.getDeltaAngleD(originAngleD, endAngleD);

        if(direction==LineStringType.ePolygonDirections.clockwise && angleD < 0f)
            return 360-Math.abs(angleD);
        else if(direction==LineStringType.ePolygonDirections.counterclockwise && angleD > 0f)
            return (360-angleD)*-1;
        else
            return angleD;
    }

    /**
     * Drops both path caches. They are rebuilt on demand by create() on the next draw.
     */
    @Override
    public void trimMemory() {
        //release cache
        lruPolyOutline.evictAll();
        lruPolyPathsInline.evictAll();
    }

    /**
     * Converts a compass bearing (0 is north, clockwise) to a canvas angle (0 is east, clockwise).
     * For example, 0 becomes 270, 90 becomes 0, and 30 becomes 300.
     */
    private static float getCanvasAngle(float angleD) {
        float ConvertedAngleD=angleD-90;
        if(ConvertedAngleD<0)
            ConvertedAngleD = ConvertedAngleD + 360;

        return ConvertedAngleD;
    }
}

/*
 * Draws a path search live as it runs, stacking six offscreen bitmap layers in onDraw.
 * initForPathPlanning takes the map, start and goal, and builds an altitude color gradient.
 * updateConstants then creates the bitmaps, sets up a Lambert conformal conic projection over the
 * permitted space's bounding box, and draws the static outline and the start and goal. The search
 * then calls addOpenNode, addExpandedNode and addRoute, each of which draws into a layer and
 * invalidates. All of them do nothing until initComplete is set. Every method is synchronized on
 * the view, so layer updates and onDraw never overlap.
 */
package com.caldevan.aviamap.route.autorouter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import co.melvetro.ot.geometry.Point;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates3D;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.geospatial.projection.LambertConformalConic;
import co.melvetro.ot.geospatial.projection.MapProjection;
import co.melvetro.ot.graphics.ColorGradient;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;

import java.util.List;

public class LivePathView extends View {
    /**
     * The current route is drawn at half alpha (128) and the closest route at full alpha, all in
     * the route color.
     */
    private Paint dotPaint, permittedPaint, routePaint, routePaintCurrent, routePaintClosest;

    private float dotSize;
    private boolean initComplete;
    /**
     * bmpStartGoal has no canvas field; it is painted once through a temporary canvas in
     * updateConstants.
     */
    private Bitmap bmpRoute, bmpOpenNodes, bmpWaypoints, bmpExpandedNodes, bmpCurrentNode, bmpStartGoal;
    private Canvas canvasRoute, canvasOpenNodes, canvasWaypoints, canvasExpandedNodes, canvasCurrentNode;
    private Polygon permittedSpace;
    private RectF displayRect;
    private Rect drawingRect;
    /**
     * Both are only set once a bounding box is known, and getDrawingCoords depends on them.
     */
    private MapProjection projection;
    private double projectionScale;
    private ColorGradient colorGradient;
    private Context context;

    private int firstCDColor, secondCDColor, openWaypointColor, closedWaypointColor,
            maxAltitudeColor, cruiseAltitudeColor, minAltitudeColor, startGoalColor;

    private BoundingBox boundingBox;

    private ICoordinates start, goal;

    public LivePathView(Context context) {
        super(context);
        init(context);
    }

    public LivePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LivePathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private synchronized void init(Context context) {
        this.context = context;

        initComplete = false;

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);

        permittedPaint = new Paint();
        permittedPaint.setColor(oT.getColor(context, R.color.pathfinding_permitted_space));
        permittedPaint.setAntiAlias(true);

        routePaint = new Paint();
        routePaint.setColor(oT.getColor(context, R.color.route_onMap));
        routePaint.setAntiAlias(true);

        routePaintClosest = new Paint();
        routePaintClosest.setColor(oT.getColor(context, R.color.route_onMap));
        routePaintClosest.setAlpha(255);
        routePaintClosest.setAntiAlias(true);

        routePaintCurrent = new Paint();
        routePaintCurrent.setColor(oT.getColor(context, R.color.route_onMap));
        routePaintCurrent.setAlpha(128);
        routePaintCurrent.setAntiAlias(true);


        firstCDColor = oT.getColor(context, R.color.pathfinding_first_cd);
        secondCDColor = oT.getColor(context, R.color.pathfinding_second_cd);
        openWaypointColor = oT.getColor(context, R.color.pathfinding_open_waypoint);
        closedWaypointColor = oT.getColor(context, R.color.pathfinding_closed_waypoint);

        maxAltitudeColor = oT.getColor(context, R.color.pathfinding_maxAltitude);
        cruiseAltitudeColor = oT.getColor(context, R.color.pathfinding_cruiseAltitude);
        minAltitudeColor = oT.getColor(context, R.color.pathfinding_minAltitude);
        startGoalColor = oT.getColor(context, R.color.route_onMap);

        // With null arguments the bounding box stays unset, so the editor preview gets empty
        // layers and initComplete stays false.
        if (isInEditMode())
            initForPathPlanning(null, null, null);
    }


    /**
     * The gradient runs from the first cruise altitude above 0, through the cruise altitude, to
     * the maximum cruise altitude. A null map leaves the earlier permitted space, bounding box and
     * gradient in place.
     */
    synchronized public void initForPathPlanning(NavigationMap blockedSectors, ICoordinates start, ICoordinates goal) {
        if (blockedSectors != null) {
            this.permittedSpace = blockedSectors.getPermittedSpace();
            this.boundingBox = permittedSpace.getBoundingBox();
            this.colorGradient = new ColorGradient(
                    new ColorGradient.ColorStop(blockedSectors.getNextHigherCruiseAltitude(0), minAltitudeColor),
                    new ColorGradient.ColorStop(blockedSectors.getCruiseAltitude(), cruiseAltitudeColor),
                    new ColorGradient.ColorStop(blockedSectors.getMaxCruiseAltitude(), maxAltitudeColor)
            );
        }
        this.start = start;
        this.goal = goal;

        // Clearing the flag makes updateConstants rebuild every layer and the projection for the
        // new search. If the view has not been laid out yet, onSizeChanged does this later.
        initComplete = false;

        if (getWidth() != 0 && getHeight() != 0)
            updateConstants(getWidth(), getHeight());

        invalidate();
    }


    synchronized private void updateConstants(int width, int height) {
        // Recomputed on every call, even after setup, so onDraw keeps stretching the layers to the
        // current padded size without recreating the bitmaps.
        displayRect = new RectF(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());

        if (initComplete)
            return;

        drawingRect = new Rect(Math.round(displayRect.left), Math.round(displayRect.top), Math.round(displayRect.right), Math.round(displayRect.bottom));

        // A 1 dp stroke in pixels; dots use multiples of it, and start, goal and current-node
        // rings use twice this.
        dotSize = oT.Graphics.cDP2PX(context, 1);
        routePaint.setStrokeWidth(dotSize);
        routePaintClosest.setStrokeWidth(dotSize);
        routePaintCurrent.setStrokeWidth(dotSize);

        bmpOpenNodes = Bitmap.createBitmap(drawingRect.width(), drawingRect.height(), Bitmap.Config.ARGB_8888);
        bmpWaypoints = Bitmap.createBitmap(drawingRect.width(), drawingRect.height(), Bitmap.Config.ARGB_8888);
        bmpRoute = Bitmap.createBitmap(drawingRect.width(), drawingRect.height(), Bitmap.Config.ARGB_8888);
        bmpExpandedNodes = Bitmap.createBitmap(drawingRect.width(), drawingRect.height(), Bitmap.Config.ARGB_8888);
        bmpCurrentNode = Bitmap.createBitmap(drawingRect.width(), drawingRect.height(), Bitmap.Config.ARGB_8888);
        bmpStartGoal = Bitmap.createBitmap(drawingRect.width(), drawingRect.height(), Bitmap.Config.ARGB_8888);

        canvasOpenNodes = new Canvas(bmpOpenNodes);
        canvasWaypoints = new Canvas(bmpWaypoints);
        canvasRoute = new Canvas(bmpRoute);
        canvasExpandedNodes = new Canvas(bmpExpandedNodes);
        canvasCurrentNode = new Canvas(bmpCurrentNode);

        // Without a bounding box there is no projection, so initComplete stays false and every
        // drawing call is ignored.
        if (boundingBox != null) {
            projection = new LambertConformalConic(boundingBox);
            co.melvetro.ot.geometry.Rect bounds = projection.toMap(boundingBox);
            // Takes the smaller ratio so the whole box fits. For an 800×400 drawing area and
            // 1000×1000 map bounds, the scale is min(0.4, 0.8) = 0.4.
            projectionScale = Math.min(drawingRect.height() / bounds.height(), drawingRect.width() / bounds.width());
            if (start != null && goal != null) {
                Canvas tmpCanvas = new Canvas(bmpStartGoal);
                drawDot(tmpCanvas, start, startGoalColor, dotSize * 2);
                drawDot(tmpCanvas, goal, startGoalColor, dotSize * 2);
            }

            // The open-node layer is the bottom layer. It holds the permitted-space outline, or a
            // white fill when there is none.
            if (permittedSpace != null) {
                drawPermittedSpace(permittedSpace);
            } else
                canvasOpenNodes.drawColor(oT.getColor(context, co.melvetro.ot.R.color.BackgroundColorWhite));

            initComplete = true;
        }

    }

    @Override
    synchronized protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateConstants(w, h);
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        // Layers go from bottom to top, so the current node and the start and goal markers stay
        // visible over everything else.
        canvas.drawBitmap(bmpOpenNodes, drawingRect, displayRect, null);
        canvas.drawBitmap(bmpExpandedNodes, drawingRect, displayRect, null);
        canvas.drawBitmap(bmpWaypoints, drawingRect, displayRect, null);
        canvas.drawBitmap(bmpRoute, drawingRect, displayRect, null);
        canvas.drawBitmap(bmpCurrentNode, drawingRect, displayRect, null);
        canvas.drawBitmap(bmpStartGoal, drawingRect, displayRect, null);
    }


    synchronized public void addOpenNode(NavigationPoint<?> node) {
        if (!initComplete) return;
        // Waypoints and climb or descent nodes go to separate layers, so addExpandedNode can later
        // recolor waypoints without touching the other nodes; any other node type is not drawn.
        switch (node.type) {
            case Waypoint:
                drawDot(canvasWaypoints, node, openWaypointColor, dotSize);
                break;
            case FirstClimbDescent:
                drawDot(canvasOpenNodes, node, firstCDColor, dotSize);
                break;
            case SecondClimbDescent:
                drawDot(canvasOpenNodes, node, secondCDColor, dotSize);
                break;
        }
        invalidate();
    }


    synchronized public <T extends ICoordinates> void addExpandedNode(NavigationPoint<?> node, List<T> currentRoute) {
        if (!initComplete) return;
        if (node.type == NavigationPoint.eType.Waypoint) {
            drawDot(canvasWaypoints, node, closedWaypointColor, dotSize);
        } else {
            // Non-waypoint nodes are colored by altitude along the gradient set in
            // initForPathPlanning.
            drawDot(canvasExpandedNodes, node, colorGradient.getColor(node.z), dotSize);
        }
        // The current-node layer is cleared each time, so it shows only the latest expanded node
        // and its route.
        bmpCurrentNode.eraseColor(Color.TRANSPARENT);
        if (currentRoute != null)
            drawRoute(currentRoute, bmpCurrentNode, canvasCurrentNode, routePaintCurrent, routePaintCurrent.getColor());
        // The larger dot in the start and goal color, drawn first, leaves a ring around the
        // altitude-colored dot on top.
        drawDot(canvasCurrentNode, node, startGoalColor, dotSize * 2);
        drawDot(canvasCurrentNode, node, colorGradient.getColor(node.z), dotSize);
        invalidate();
    }

    synchronized public <T extends ICoordinates> void addRoute(List<T> route, boolean cleanRoute) {
        if (!initComplete) return;
        if (route.size() < 2) return;
        // A final route also clears the current-node overlay. Either way drawRoute erases the
        // route layer, so only the latest route stays visible.
        if (cleanRoute)
            bmpCurrentNode.eraseColor(Color.TRANSPARENT);
        drawRoute(route, bmpRoute, canvasRoute, cleanRoute ? routePaint : routePaintClosest, cleanRoute ? startGoalColor : routePaintClosest.getColor());
        invalidate();
    }

    synchronized private <T extends ICoordinates> void drawRoute(List<T> route, Bitmap routeBmp, Canvas routeCanvas, Paint routePaint,
                                                                 int waypointColor) {
        if (!initComplete) return;
        if (route.size() < 2) return;
        // Erasing first makes each call replace the layer's previous route instead of adding to
        // it.
        routeBmp.eraseColor(Color.TRANSPARENT);
        PointF firstPt = getDrawingCoords(route.get(0));
        for (int i = 1; i < route.size(); i++) {
            PointF nextPt = getDrawingCoords(route.get(i));
            routeCanvas.drawLine(firstPt.x, firstPt.y, nextPt.x, nextPt.y, routePaint);
            // The same PointF is reused as the start of the next segment.
            firstPt.x = nextPt.x;
            firstPt.y = nextPt.y;
        }

        // Starts at index 1, so the first point gets no marker. Each later element must be a
        // Coordinates3D, because its z picks the dot color.
        for (int i = 1; i < route.size(); i++) {
            Coordinates3D wp = (Coordinates3D) route.get(i);
            drawDot(routeCanvas, wp, waypointColor, dotSize * 1.5f);
            drawDot(routeCanvas, wp, colorGradient.getColor(wp.z), dotSize);
        }
    }

    synchronized private void drawPermittedSpace(Polygon allowedSpace) {

        // Starting from the last point draws the closing edge from the last point to the first, so
        // the outline is closed.
        PointF firstPt = getDrawingCoords(ICoordinates.castPoint(allowedSpace.getLastPoint()));
        for (Point p0 : allowedSpace.getPoints()) {
            PointF nextPt = getDrawingCoords(ICoordinates.castPoint(p0));
            canvasOpenNodes.drawLine(firstPt.x, firstPt.y, nextPt.x, nextPt.y, permittedPaint);
            firstPt.x = nextPt.x;
            firstPt.y = nextPt.y;
        }
        invalidate();
    }

    synchronized private void drawDot(Canvas canvas, ICoordinates wp, int color, float diameter) {
        dotPaint.setColor(color);
        PointF pt = getDrawingCoords(wp);
        canvas.drawCircle(pt.x, pt.y, diameter, dotPaint);
    }

    synchronized private PointF getDrawingCoords(ICoordinates wp) {
        Point pt = projection.toMap(wp, projectionScale);
        // Projected coordinates are centered on the bitmap, and y is flipped because screen y
        // grows downward. A projected point (10, 20) in an 800×400 area maps to (410, 180).
        float x = (float) (pt.x + drawingRect.width() / 2.0);
        float y = (float) (drawingRect.height() / 2.0 - pt.y);
        return new PointF(x, y);
    }

}

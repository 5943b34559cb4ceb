/*
 * Draws a scrollable side view of terrain, airspaces and the active route along a horizontal path.
 * The path is either the route's great-circle segments or, at live flight speeds, a straight line
 * ahead of the aircraft built from HEADING_POSITION broadcasts. Route changes arrive through
 * routeListener and position readings through the broadcast receiver; both end in setPath, which
 * calls updateConstants to pick scales, pad the path with lead-in and lead-out ways, and project
 * the route, waypoints and highlighted point into profile pixels. onDraw paints the profile from
 * tiles of at most MAX_DRAWING_TILE_WIDTH pixels that drawingCache renders and keeps per way, then
 * draws the distance scale, zoom buttons, route, aircraft and level labels on top. Most state is
 * read and written under synchronized(this), and the rectangles and scales stay null or zero until
 * updateConstants has run with a positive size and a path.
 */
package com.caldevan.aviamap.views.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.melvetro.aip.PolygonDataType;
import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.airspace.Airspace;
import co.melvetro.aip.navaid.Navaid;
import co.melvetro.aip.reportingpoint.ReportingPoint;
import co.melvetro.ot.geometry.Line;
import co.melvetro.ot.geometry.Line3D;
import co.melvetro.ot.geometry.LineString;
import co.melvetro.ot.geometry.Point3D;
import co.melvetro.ot.geometry.Polygon;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.Coordinates3D;
import co.melvetro.ot.geospatial.ICoordinates;
import co.melvetro.ot.geospatial.Way;
import co.melvetro.ot.graphics.ForegroundBitmap;
import co.melvetro.ot.graphics.PolyPath;
import co.melvetro.ot.graphics.clsGraphics;
import co.melvetro.ot.oT;
import co.melvetro.ot.signalprocessing.LowPassFilter;
import co.melvetro.ot.threading.BackgroundTask;
import co.melvetro.ot.threading.clsThreading;
import co.melvetro.ot.utilities.PairList;
import co.melvetro.ot.utilities.SizeOf;
import co.melvetro.ot.utilities.cache.LruCache;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.overlay.HighlightsOverlay;
import com.caldevan.aviamap.route.ActiveRoute;
import com.caldevan.aviamap.route.ClimbWaypoint;
import com.caldevan.aviamap.route.Leg;
import com.caldevan.aviamap.route.Route;
import com.caldevan.aviamap.terrain.TerrainModel;
import com.caldevan.aviamap.util.Tools;
import com.caldevan.aviamap.util.UnitPrefs;
import com.caldevan.aviamap.util.graphics.AviationPaints;
import com.caldevan.aviamap.util.graphics.Icons;
import com.caldevan.aviamap.waypoints.user.UserWaypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Horizontal positions are kept in profile pixels measured from the start of the padded path and
 * converted with horizontalScale (metres per pixel); heights are pixels above the bottom of
 * displayProfileRect, converted with verticalScale (metres per pixel). visibleRect is the window
 * into that pixel space that scrolling moves.
 */
public class ProfileView extends View {
    /**
     * A point of the route as shown in the profile: the point itself, the id of its leg, and the
     * leg's sameWpIndex, which numbers plain coordinate waypoints in their labels.
     */
    public static class RouteWpInfo {
        public final ICoordinates wp;
        public final int legIndex;
        public final int sameWpIndex;

        public RouteWpInfo(ICoordinates wp, int legIndex, int sameWpIndex) {
            this.wp = wp;
            this.legIndex = legIndex;
            this.sameWpIndex = sameWpIndex;
        }

        /**
         * Equality and hash use wp and legIndex only; sameWpIndex is ignored, so two entries for
         * the same point and leg are equal whatever their index.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RouteWpInfo))
                return false;
            RouteWpInfo other = (RouteWpInfo) obj;
            return (legIndex == other.legIndex && Objects.equals(wp, other.wp));
        }

        @Override
        public int hashCode() {
            return Objects.hash(wp, legIndex);
        }
    }

    /**
     * Callbacks to the host: visibility changes reported by updateVisibility, and taps on the
     * profile carrying either the tapped route waypoint or the coordinates along the path.
     */
    public interface Listener {
        void onVisibilityChanged(boolean bNowVisible);
        void onClickCoordinates(Context context, ICoordinates coords);
        void onClickWaypoint(Context context, RouteWpInfo wp);
    }

    /**
     * Thresholds the broadcast receiver compares against uiLocation: the shown path is rebuilt
     * once heading changes by at least 1 degree, position by at least 500 m, altitude by 100 ft or
     * speed by 5 kt.
     */
    private static final double MIN_HEADING_DIFFERENCE = 1.0;
    private static final double MIN_LOCATION_DIFFERENCE = 500;

    /**
     * Widest bitmap tile that drawPath requests from drawingCache; longer ways are split into
     * several tiles of this width plus a shorter last one.
     */
    private static final int MAX_DRAWING_TILE_WIDTH = 512;
    /**
     * CENTER_WIDTH and CORRIDOR_WIDTH are passed to every SingleSegment; CORRIDOR_WIDTH (5 NM in
     * metres) also sizes the live-mode clipping corridor and bounds how far the highlighted point
     * may lie from the path.
     */
    private static final double CENTER_WIDTH = 200;
    private static final double CORRIDOR_WIDTH = oT.Conversion.convert(5, "NM", "m");
    /**
     * Floor for the altitude the vertical scale must fit, so a low route or an aircraft near the
     * ground still shows at least 3000 ft.
     */
    private static final float VERTCIAL_SCALE_DEFAULT_LIMIT = (float) oT.Conversion.convert(3000, "ft", "m");
    /**
     * Speed in m/s at or above which position readings switch the view to a live path ahead of the
     * aircraft; below it the route path is shown.
     */
    private static final double MIN_SPEED_FOR_LIVE_PROFILE = oT.Conversion.convert(30, "kt", "m/s");
    private static final double MIN_ALTITUDE_DIFFERENCE = oT.Conversion.convert(100, "ft", "m");
    private static final double MIN_SPEED_DIFFERENCE = oT.Conversion.convert(5, "kt", "m/s");
    /**
     * The live path is speed × PROJECT_PATH_MINUTES long, bounded between these two distances by
     * updatePathFromLocation; for example 100 kt (about 51.4 m/s) over 10 minutes gives about 30.9
     * km, roughly 16.7 NM.
     */
    private static final double PROJECT_PATH_MAX_DISTANCE = oT.Conversion.convert(50, "NM", "m");
    private static final double PROJECT_PATH_MIN_DISTANCE = oT.Conversion.convert(10, "NM", "m");
    /**
     * Not final: reloadSettings overwrites these three from preferences, and because they are
     * static every instance shares the last loaded values.
     */
    private static int PROJECT_PATH_MINUTES = 10; //minimum
    private static int PROJECT_CLIMB_MINUTES = 2;
    private static int PROJECT_CLIMB_INTERVAL_SECONDS = 30;
    /**
     * Live mode fits the vertical scale to the current altitude plus this margin, and to a climb
     * or descent projection capped at PROJECT_CLIMB_MAX_VERTICAL_PROJECTION.
     */
    private static final float PROJECT_CLIMB_OFFSET = (float) oT.Conversion.convert(500, "ft", "m");
    private static final float PROJECT_CLIMB_MAX_VERTICAL_PROJECTION = (float) oT.Conversion.convert(3000, "ft", "m");

    private LocalBroadcastManager localBroadcastManager = null;

    private Context context;
    private int backgroundColor;
    private AviationPaints aviationPaints;
    private BroadcastReceiver broadcastReceiver;

    private ProfileShaderPaint paintSky;
    private Paint paintPending;
    private ProfileShaderPaint paintTerrain;
    private Paint paintTerrainContour;

    /**
     * basePath holds the ways kept by setPath's length filter, or null; path is basePath with one
     * extra way before and after, each horizontalPathOffset pixels long, rebuilt by
     * updateConstants whenever the scale changes.
     */
    private List<Way> path = null;
    private List<Way> basePath = null;
    /**
     * Both flags are volatile; the broadcast receiver and routeListener read them without taking
     * the lock.
     */
    private volatile boolean pathIsAlongRoute = true;
    private volatile boolean routeSupportsClimbDescent = true;

    /**
     * routePath holds the route as 3D lines whose z is altitude in metres; projectedRoute pairs
     * each visible line with its 2D line in profile pixels (x along the path, y above the profile
     * bottom).
     */
    private List<Line3D> routePath = null;
    private PairList<Line3D, Line> projectedRoute = null;

    /**
     * routeWaypoints pairs every leg point and climb point with its planned altitude in metres, in
     * route order; projectedWaypoints pairs the visible ones with a vertical line in pixels from
     * that altitude (start) down to the terrain elevation (end).
     */
    private PairList<RouteWpInfo, Double> routeWaypoints = null;
    private PairList<RouteWpInfo, Line> projectedWaypoints = null;

    /**
     * Inflated bounds of the labels already drawn in the current drawRoute pass, used to keep
     * later labels from overlapping earlier ones.
     */
    private final List<Rect> waypointLabelRects = new ArrayList<>();

    /**
     * horizontalPathOffset is both the on-screen length of the lead-in and lead-out ways and the x
     * of basePath's start, which is also the zero of the distance scale; verticalPathOffset is
     * headroom kept above the highest altitude when the vertical scale is chosen.
     */
    private float verticalPathOffset;
    private float horizontalPathOffset;

    /**
     * location is updated by every accepted reading; uiLocation is the copy taken when the shown
     * path was last refreshed, and it is what the change thresholds compare against.
     */
    private Location uiLocation = null;
    private Location location = null;
    /**
     * Vertical speed in m/s, smoothed from successive altitude differences; it drives the live
     * vertical scale and the slope of the projected flight line.
     */
    private final LowPassFilter verticalSpeed = new LowPassFilter(LowPassFilter.SmoothingFactor(1, 1 / 3.0), 0.0);

    private Rect bottomPaddingRect;
    private boolean drawInBottomPadding;

    private Bitmap bmpAircraft = null;
    /**
     * Dash pattern for the projected flight line, rewritten on every draw so that each dash covers
     * PROJECT_CLIMB_INTERVAL_SECONDS of flight.
     */
    private final float[] fDashPathProjection = new float[2];

    private int zoomButtonWidth;
    private int zoomButtonActiveBackground;
    private Bitmap zoomInBmp;
    private Bitmap zoomOutBmp;
    /**
     * Set by onScroll when a drag starts in the top band of the profile. The reference is
     * requestedHeight plus the starting raw y, so the height follows the finger until ACTION_UP or
     * ACTION_CANCEL clears the flag.
     */
    private boolean adjustingRequestedHeight = false;
    private float adjustingRequestedHeightReference;
    private Rect zoomButtonActive = null;
    private Rect zoomInRect = null;
    private Rect zoomOutRect = null;
    private Rect displayDistScaleRect = null;
    private int distanceScaleHeight = 0;
    private float distanceScaleTickMajor;
    private float distanceScaleTickMinor;
    private float distanceScaleTextPadding;
    private double distanceScaleOffScreenOffset;
    private Paint paintDistanceScale;
    private Paint paintDistanceScaleLabels;
    private int maxLevelLabelsWidth = 0;
    /**
     * x of the highlighted coordinates in profile pixels, or -1 when nothing is highlighted or no
     * way of the path is close enough.
     */
    private float projectedHighlightedCoords = -1;
    private float altitudeScaleTextPadding;
    private float verticalScaleLineHeightThreshold;
    private Paint paintLevelLabels;
    private Paint paintLevels;
    private float[] fDashPathLevels;
    private boolean movingHighlightedCoords = false;
    private Bitmap highlightedCoordsBmp;
    private Paint paintHighlightedCoords;
    private float routeLabelsTextPadding;
    private Paint paintRoute;
    private float[] fDashPathWPMarkers;
    private Paint paintWPMarkers;
    private Paint paintRouteLabels;
    private int wpIconSize;
    private float wpMagentaDotSize;
    private float magentaLineWidth;

    private Paint paintProjectionBlack;
    private Paint paintProjectionWhite;

    /**
     * requestedHeight starts at 145 dp and is dragged between that minimum and twice it;
     * verticalScaleMinimum is the finest vertical scale, 10000 ft spread over the maximum height
     * minus the distance scale row.
     */
    private int requestedHeight;
    private int requestedHeightMinimum;
    private int requestedHeightMaximum;
    private float verticalScaleMinimum;

    /**
     * Double buffer for the profile area. drawPath draws tiles into its background canvas, and
     * onDraw flips it only when every tile was ready or nothing is shown yet, so a partly hatched
     * frame replaces the shown one only when there is none.
     */
    private ForegroundBitmap foregroundBitmap = null;
    private Rect displayProfileRect = null;
    private Rect visibleRect = null;
    private int scrollLimit = 0;
    private Scroller scroller;
    private GestureDetector gestureDetector;
    /**
     * Metres per pixel along the path; it is 0 until the first updateConstants with a path, which
     * then takes the smallest valid scale. validHorizontalScales lists the zoom steps the buttons
     * move between.
     */
    private float horizontalScale = 0;
    private final List<Float> validHorizontalScales = new ArrayList<>();
    private float verticalScale = 0;

    /**
     * Size of the full profile in pixels. profileWidth spans the padded path, and profileHeight
     * can exceed the display height, in which case the top of each tile is cut off.
     */
    private volatile int profileHeight = 0;
    private volatile int profileWidth = 0;
    private final RectF rectF = new RectF(0, 0, 0, 0);

    /**
     * polyPath is used while tiles are rendered (level lines and terrain); polyPathUiThread and
     * the two points are used only by the overlay drawing in onDraw, so the two kinds of drawing
     * never share a path object.
     */
    private final PolyPath polyPath = new PolyPath();
    private final PolyPath polyPathUiThread = new PolyPath();
    private final PointF pointUiThread = new PointF();
    private final PointF point2UiThread = new PointF();
    private Listener listener = null;

    public ProfileView(Context context) {
        super(context);
        init(context);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Drops cached terrain segments and rendered tiles but keeps the icon cache. Tiles are rebuilt
     * on demand, so visible tiles show as hatched pending areas until they arrive.
     */
    public synchronized void trimMemory() {
        lruSegments.evictAll();
        drawingCache.evictAll();
    }

    /**
     * Reads the projection length in minutes (default 4) and the dash interval in seconds (default
     * 60). The live path then covers 1.5 times the projection time but at least 10 minutes: 8
     * minutes gives 12, and the default 4 gives 10.
     */
    public synchronized void reloadSettings() {
        SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        PROJECT_CLIMB_MINUTES = globalPrefs.getInt("pref_ProjectedFlightPath_Length", 4);
        PROJECT_CLIMB_INTERVAL_SECONDS = globalPrefs.getInt("pref_ProjectedFlightPath_Interval", 60);
        PROJECT_PATH_MINUTES = Math.max(10, Math.round(PROJECT_CLIMB_MINUTES * 1.5f));
    }
    /**
     * Called by every constructor. reloadSettings must run before the paints and sizes below, and
     * distanceScaleHeight must be set before verticalScaleMinimum uses it.
     */
    private void init(Context context) {
        this.context = context;
        reloadSettings();

        gestureDetector = new GestureDetector(context, gestureListener);
        scroller = new Scroller(context);
        aviationPaints = new AviationPaints(context);
        aviationPaints.updatePaintsForZoomlevel(context, 11);

        backgroundColor = oT.getColor(context, R.color.headUp_Background_default);

        paintPending = new Paint();
        paintPending.setColor(oT.getColor(context, R.color.profile_pending));
        paintPending.setStrokeWidth(oT.Graphics.cDP2PX(context, 8));
        paintPending.setStyle(Paint.Style.STROKE);
        paintPending.setAntiAlias(true);

        // The terrain fill gradient runs from the tile bottom (0 m) up to the y of 5000 ft at the
        // current vertical scale, with the middle colour at 0.6 of that span, i.e. 3000 ft; CLAMP
        // keeps the top colour above it. For a height of 300 px at 10 m per pixel, 5000 ft (1524
        // m) sits at y = 300 − 152.4 = 147.6.
        paintTerrain = new ProfileShaderPaint((context1, height, verticalScale) -> {
            float seaLevel = (float) (height - (oT.Conversion.convert(5000, "ft", "m") / verticalScale));
            return new LinearGradient(0, height, 0, seaLevel,
                    new int[]{oT.getColor(context, R.color.profile_terrain_0), oT.getColor(context, R.color.profile_terrain_3000), oT.getColor(context, R.color.profile_terrain_5000)},
                    new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);
        });

        paintTerrainContour = new Paint();
        paintTerrainContour.setColor(oT.getColor(context, R.color.profile_terrain_contour));
        paintTerrainContour.setStrokeWidth(oT.Graphics.cDP2PX(context, 1));
        paintTerrainContour.setStyle(Paint.Style.STROKE);
        paintTerrainContour.setAntiAlias(true);

        // The sky gradient goes from the top colour at the 5000 ft line down to the bottom colour
        // at the tile bottom, clamped above that line; the paint is slightly translucent.
        paintSky = new ProfileShaderPaint((context1, height, verticalScale) -> {
            long seaLevel = Math.round(height - (oT.Conversion.convert(5000, "ft", "m") / verticalScale));
            return new LinearGradient(0, seaLevel, 0, height,
                    oT.getColor(context1, R.color.profile_sky_top), oT.getColor(context1, R.color.profile_sky_bottom), Shader.TileMode.CLAMP);
        });
        paintSky.setAlpha(242);

        zoomButtonWidth = oT.Graphics.cDP2PX(context, 45);
        zoomInBmp = oT.Graphics.getDrawableAsBitmap(context, R.drawable.ic_zoom_in_white_24dp, Color.WHITE, oT.Graphics.cDP2PX(context, 23));
        zoomOutBmp = oT.Graphics.getDrawableAsBitmap(context, R.drawable.ic_zoom_out_white_24dp, Color.WHITE, zoomInBmp.getHeight());
        zoomButtonActiveBackground = oT.getColor(context, R.color.headUp_Background_pressed);

        horizontalPathOffset = oT.Graphics.cDP2PX(context, 50);
        verticalPathOffset = oT.Graphics.cDP2PX(context, 20);
        altitudeScaleTextPadding = oT.Graphics.cDP2PX(context, 2);
        verticalScaleLineHeightThreshold = oT.Graphics.cDP2PX(context, 27);

        paintLevelLabels = new Paint();
        paintLevelLabels.setColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorWhiteOnDark));
        paintLevelLabels.setTextSize(oT.Graphics.cSP2PX(context, 12));
        paintLevelLabels.setTextAlign(Paint.Align.LEFT);
        paintLevelLabels.setAntiAlias(true);

        paintLevels = new Paint();
        paintLevels.setColor(oT.getColor(context, R.color.ICAO_blue));
        paintLevels.setAlpha(127);
        paintLevels.setStrokeWidth(oT.Graphics.cDP2PX(context, 1));
        paintLevels.setStyle(Paint.Style.STROKE);
        paintLevels.setAntiAlias(true);
        // Dash pattern for level lines, 1 dp drawn and 3 dp gap; waypoint markers reuse both this
        // array and paintLevels.
        fDashPathLevels = new float[]{oT.Graphics.cDP2PX(context, 1), oT.Graphics.cDP2PX(context, 3)};

        distanceScaleHeight = oT.Graphics.cDP2PX(context, 23);
        distanceScaleOffScreenOffset = oT.Graphics.cDP2PX(context, 20);
        distanceScaleTickMajor = oT.Graphics.cDP2PX(context, 8);
        distanceScaleTickMinor = oT.Graphics.cDP2PX(context, 6);
        distanceScaleTextPadding = oT.Graphics.cDP2PX(context, 2);
        paintDistanceScale = new Paint();
        paintDistanceScale.setColor(oT.getColor(context, co.melvetro.ot.R.color.white));
        paintDistanceScale.setStrokeWidth(oT.Graphics.cDP2PX(context, 0.8));
        paintDistanceScale.setStyle(Paint.Style.STROKE);
        paintDistanceScale.setAntiAlias(true);

        paintDistanceScaleLabels = new Paint();
        paintDistanceScaleLabels.setColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorWhiteOnDark));
        paintDistanceScaleLabels.setTextSize(oT.Graphics.cSP2PX(context, 13));
        paintDistanceScaleLabels.setTextAlign(Paint.Align.LEFT);
        paintDistanceScaleLabels.setAntiAlias(true);

        requestedHeight = oT.Graphics.cDP2PX(context, 145);
        requestedHeightMinimum = requestedHeight;
        requestedHeightMaximum = requestedHeight * 2;
        // For example at 2 px per dp: requestedHeight is 290, the maximum 580 and the distance row
        // 46, so the minimum is 3048 m / 534 px ≈ 5.71 m per pixel.
        verticalScaleMinimum = (float) oT.Conversion.convert(10000, "ft", "m") / (requestedHeightMaximum - distanceScaleHeight);

        highlightedCoordsBmp = oT.Graphics.getDrawableAsBitmap(context, R.drawable.map_ic_hexagon, Color.WHITE, (int) Math.round(distanceScaleHeight * 1.25));

        paintHighlightedCoords = new Paint();
        paintHighlightedCoords.setColor(oT.getColor(context, R.color.airspace_wave_map_item));
        paintHighlightedCoords.setStrokeWidth(oT.Graphics.cDP2PX(context, 3) * 0.75f);
        paintHighlightedCoords.setStyle(Paint.Style.STROKE);
        paintHighlightedCoords.setAntiAlias(true);

        routeLabelsTextPadding = oT.Graphics.cDP2PX(context, 4);
        wpIconSize = oT.Graphics.cDP2PX(context, 25);
        wpMagentaDotSize = (float) oT.Graphics.cDP2PX(context, 1.8);
        magentaLineWidth = oT.Graphics.cDP2PX(context, 3);
        paintRoute = new Paint();
        paintRoute.setColor(oT.getColor(context, R.color.route_onMap));
        paintRoute.setStrokeWidth(magentaLineWidth);
        paintRoute.setStyle(Paint.Style.FILL_AND_STROKE);
        paintRoute.setAntiAlias(true);

        // These are aliases, not copies: any change to paintLevels or fDashPathLevels also changes
        // the waypoint markers.
        fDashPathWPMarkers = fDashPathLevels;
        paintWPMarkers = paintLevels;

        paintRouteLabels = new Paint();
        paintRouteLabels.setColor(oT.getColor(context, co.melvetro.ot.R.color.TextColorWhiteOnDark));
        paintRouteLabels.setTextSize(oT.Graphics.cSP2PX(context, 13));
        paintRouteLabels.setTypeface(Typeface.DEFAULT_BOLD);
        paintRouteLabels.setAntiAlias(true);

        bmpAircraft = oT.Graphics.getDrawableAsBitmap(context, R.drawable.ac_profile);

        // The projection line is drawn black at 2 dp, then dashed in white 2 px narrower on top of
        // it.
        float cDP2PX = oT.Graphics.cDP2PX(context, 2);
        paintProjectionBlack = new Paint();
        paintProjectionBlack.setColor(oT.getColor(context, co.melvetro.ot.R.color.black));
        paintProjectionBlack.setStyle(Paint.Style.STROKE);
        paintProjectionBlack.setStrokeWidth(cDP2PX);
        paintProjectionBlack.setAntiAlias(false);

        paintProjectionWhite = new Paint();
        paintProjectionWhite.setColor(oT.getColor(context, co.melvetro.ot.R.color.white));
        paintProjectionWhite.setStyle(Paint.Style.STROKE);
        paintProjectionWhite.setStrokeWidth(cDP2PX - 2);
        paintProjectionWhite.setAntiAlias(false);

        // In the layout editor no route, highlight or broadcast listeners are attached, and onDraw
        // only fills the background.
        if (isInEditMode()) {
            setPath(null, false);
        } else {
            ActiveRoute activeRoute = ActiveRoute.getInstance(context);
            // Feeds the current route once before listening, so the profile starts from the route
            // already loaded; this update runs as a background task like the later ones.
            routeListener.onLegsUpdated(activeRoute.getRoute());
            activeRoute.addListener(routeListener);
            HighlightsOverlay.getController().addListener(highlightsListener);

            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // Only broadcasts carrying all five extras are used; latitude, longitude
                        // and altitude are doubles, while speed and heading are floats.
                        if (intent.hasExtra("dLat") && intent.hasExtra("dLng") && intent.hasExtra("dAlt") && intent.hasExtra("dSpeed") && intent.hasExtra("userHeading")) {
                            Coordinates3D positionReading = new Coordinates3D(intent.getDoubleExtra("dLat", 0.0), intent.getDoubleExtra("dLng", 0.0), intent.getDoubleExtra("dAlt", 0.0));
                            long positionReadingMillis = oT.DateTime.getUTCdatetimeAsDate().getTime();
                            // The reading is timed at receipt, not taken from the broadcast. The
                            // first reading only creates location, and a second reading in the
                            // same millisecond is dropped, which keeps the vertical speed division
                            // away from a zero interval. Otherwise the altitude change per second
                            // is filtered: 1000 m to 1010 m over 2000 ms feeds 5 m/s.
                            boolean bForcing = location == null;
                            if (bForcing)
                                location = new Location("PROFILE_VIEW");
                            else if (positionReadingMillis == location.getTime())
                                return;
                            else
                                verticalSpeed.update((positionReading.altitude() - location.getAltitude()) / ((positionReadingMillis - location.getTime()) / (double) 1000));

                            location.setLatitude(positionReading.lat());
                            location.setLongitude(positionReading.lng());
                            location.setAltitude(positionReading.altitude());
                            location.setSpeed((float) intent.getFloatExtra("dSpeed", 0.0f));
                            location.setBearing((float) intent.getFloatExtra("userHeading", 0.0f));
                            location.setTime(positionReadingMillis);

                            // the displayed path is only refreshed on noticeable changes or a switch between live and route mode
                            boolean bUnchanged = uiLocation != null && !(Math.abs(positionReading.altitude() - uiLocation.getAltitude()) >= MIN_ALTITUDE_DIFFERENCE) &&
                                    !(Math.abs(location.getSpeed() - uiLocation.getSpeed()) >= MIN_SPEED_DIFFERENCE) &&
                                    !(Math.abs(oT.Geometry.getDeltaAngleD(location.getBearing(), uiLocation.getBearing())) >= MIN_HEADING_DIFFERENCE) &&
                                    !(oT.Geo.getDistance(positionReading, new Coordinates(uiLocation)) >= MIN_LOCATION_DIFFERENCE) &&
                                    !(location.getSpeed() >= MIN_SPEED_FOR_LIVE_PROFILE && pathIsAlongRoute) &&
                                    !(location.getSpeed() < MIN_SPEED_FOR_LIVE_PROFILE && !pathIsAlongRoute);

                            // At live speed the path is rebuilt only when no tile renders are
                            // pending. Otherwise uiLocation keeps its old value, so the next
                            // reading still counts as changed and tries again.
                            if (!bUnchanged) {
                                if (location.getSpeed() >= MIN_SPEED_FOR_LIVE_PROFILE) {
                                    if (!drawingCache.hasAsyncTasks()) {
                                        uiLocation = new Location(location);
                                        updatePathFromLocation(uiLocation);
                                    }
                                } else {
                                    // Below live speed uiLocation is refreshed, and the route path
                                    // is restored only if the view was showing a live path.
                                    uiLocation = new Location(location);
                                    if (!pathIsAlongRoute)
                                        setPathFromRoute(ActiveRoute.get(context));
                                }
                            }

                            // In live mode every reading redraws, so the aircraft symbol and its
                            // projection move even when the path itself is kept.
                            if (!pathIsAlongRoute && location.getSpeed() >= MIN_SPEED_FOR_LIVE_PROFILE)
                                ProfileView.this.invalidate();
                        }
                    } catch (Exception e) {
                        // Any failure while handling a reading is printed, and that reading is
                        // skipped.
                        e.printStackTrace();
                    }
                }
            };

            localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("HEADING_POSITION"));
        }
    }

    /**
     * Undoes the registrations made in init; the receiver is unregistered only when one was
     * registered, which is not the case in edit mode.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ActiveRoute.get(context).removeListener(routeListener);
        HighlightsOverlay.getController().removeListener(highlightsListener);

        if (localBroadcastManager != null && broadcastReceiver != null)
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Pending tile renders are cancelled before recomputing, since their requests carry the old
     * height and scales.
     */
    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        drawingCache.clearAsyncTasks(false);

        updateConstants(w, h);
    }

    /**
     * Keeps visibleRect in step with the view's own scroll position while keeping its size.
     */
    @Override
    protected synchronized void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        visibleRect.set(l, t, l + visibleRect.width(), t + visibleRect.height());
        invalidate();
    }

    public boolean drawingInBottomPadding() {
        return drawInBottomPadding;
    }

    /**
     * Recomputed because the bottom padding rectangle and the zoom button heights depend on this
     * flag; skipped before the first layout.
     */
    public void setDrawInBottomPadding(boolean drawInBottomPadding) {
        this.drawInBottomPadding = drawInBottomPadding;
        if (getWidth() != 0 && getHeight() != 0)
            updateConstants(getWidth(), getHeight());
        invalidate();
    }

    /**
     * Height comes from requestedHeight, which onScroll changes while the top band is dragged,
     * plus the bottom padding.
     */
    public void updateHeight() {
        oT.Views.setHeight(this, requestedHeight + getPaddingBottom());
    }

    /**
     * The view is made VISIBLE when there is a path and the settings flag read through oT.readYN
     * is not set, and GONE otherwise. The listener is told only on an actual change, and the
     * method returns whether the view is shown.
     */
    public boolean updateVisibility() {
        boolean bHide = (basePath != null && !oT.readYN(context, "settings/headUp_hideProfileView.conf"));
        int visibility = bHide ? VISIBLE : GONE;
        if (getVisibility() != visibility) {
            setVisibility(visibility);
            if (listener != null)
                listener.onVisibilityChanged(bHide);
            return bHide;
        } else
            return bHide;
    }

    /**
     * Starts a layout animation on the root view only when the visibility really changes, so
     * repeated calls with the same value don't animate.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility != getVisibility()) {
            View rootView = getRootView();
            if (rootView instanceof ViewGroup) {
                oT.Views.beginAnimation((ViewGroup) rootView);
            }
        }
        super.setVisibility(visibility);
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }
    /**
     * Replaces the path: cancels pending tiles, keeps only ways passing oT.gt(length, 0.0), and
     * treats null or an empty result as no path.
     */
    public synchronized void setPath(List<Way> path, boolean bAlongConfiguredRoute) {
        drawingCache.clearAsyncTasks(false);
        basePath = oT.fieldOrNull(path, way -> way
                .stream()
                .filter(w -> oT.gt(w.getLength(), 0.0))
                .collect(Collectors.toList())
        );
        if (basePath != null && basePath.isEmpty())
            basePath = null;
        pathIsAlongRoute = bAlongConfiguredRoute;
        // Scales and rectangles need a measured size; before the first layout, onSizeChanged does
        // this work instead.
        if (getWidth() != 0 && getHeight() != 0)
            updateConstants(getWidth(), getHeight());
        updateVisibility();

        invalidate();
    }

    /**
     * Routes with fewer than two legs clear the path. Otherwise the segments of getGreatCircle for
     * leg indices 0 to legCount − 2 are joined in order, so three legs give great circles 0 and 1.
     */
    public synchronized void setPathFromRoute(Route route) {
        if (route == null || route.getLegCount() < 2) {
            setPath(null, true);
        } else {
            List<Way> path = new ArrayList<>(route.getLegCount());
            for (int iLeg = 0; iLeg < route.getLegCount() - 1; iLeg++) {
                path.addAll(route.getGreatCircle(iLeg).getSegments());
            }
            setPath(path, true);
        }
    }

    /**
     * Builds a single straight way from the position along the current bearing; its length is the
     * speed over PROJECT_PATH_MINUTES, bounded by PROJECT_PATH_MIN_DISTANCE and
     * PROJECT_PATH_MAX_DISTANCE.
     */
    private synchronized void updatePathFromLocation(Location location) {
        if (location == null)
            return;

        Coordinates start = new Coordinates(location);
        Coordinates end = oT.Geo.getDestination(start, location.getBearing(),
                oT.Geometry.limit((float) (location.getSpeed() * PROJECT_PATH_MINUTES * 60), PROJECT_PATH_MIN_DISTANCE, PROJECT_PATH_MAX_DISTANCE));
        setPath(Collections.singletonList(new Way(start, end)), false);
    }

    /**
     * Runs as a background task from routeListener. The 3D lines and the waypoint list are built
     * without the lock and swapped in together under it, so readers see either the old pair or the
     * new one.
     */
    private void updateRoute2Display(Route route) {
        if (route == null || route.getLegCount() < 2) {
            synchronized (this) {
                routePath = null;
                routeWaypoints = null;
            }
        } else {
            boolean climbDescentSupported = route.getAircraftModel(context).supportsClimbAndDescent();
            List<Line3D> newRoutePath = route.toLine3Ds(context, -1, -1);
            PairList<RouteWpInfo, Double> newRouteWaypoints = new PairList<>();

            List<ClimbWaypoint> climbs = route.getAllCurrentClimbWaypoints();
            List<Leg> legs = route.getAllLegs();
            // Each leg adds its point first, with the altitude at the leg's start, followed by
            // that leg's climb waypoints at the altitude where the preceding leg item ends; the
            // along-route projection relies on this order when it adds up distances.
            for (Leg leg : legs) {
                RouteWpInfo wpInfo = new RouteWpInfo(leg.getPointData(), leg.id, leg.listSameWaypointIndex);
                newRouteWaypoints.add(wpInfo, leg.getStateStart().altitude);
                climbs.stream().filter(c -> c.legIndex == leg.id).forEach(c -> {
                    RouteWpInfo climb = new RouteWpInfo(c, c.legIndex, leg.listSameWaypointIndex);
                    newRouteWaypoints.add(climb, c.prevLegItem.stateEnd.altitude);
                });
            }

            synchronized (this) {
                routeSupportsClimbDescent = climbDescentSupported;
                routePath = newRoutePath;
                routeWaypoints = newRouteWaypoints;
            }
        }
    }

    /**
     * For every way of the padded path, finds the point nearest to the highlighted coordinates on
     * the straight line between the way's ends; among ways whose distance passes oT.eqst against
     * CORRIDOR_WIDTH, the closest one wins. Its x is the length of the earlier ways plus the
     * distance along this way, over horizontalScale: 10 km plus 2 km at 50 m per pixel gives 240
     * px.
     */
    private synchronized void projectHighlightedCoordsAlongPath() {
        projectedHighlightedCoords = -1;
        ICoordinates wp = HighlightsOverlay.getController().getHighlightedCoords();
        if (wp != null && path != null) {
            double distanceFromStart = 0;
            double minDistance = Double.MAX_VALUE;
            for (Way way : path) {
                ICoordinates cPoint = ICoordinates.castPoint(new Line(way.start.instance(), way.end.instance()).getClosestPoint(wp.instance()));
                double distance = oT.Geo.getDistance(cPoint, wp);
                if (oT.eqst(distance, CORRIDOR_WIDTH) && distance < minDistance) {
                    projectedHighlightedCoords = (float) ((distanceFromStart + oT.Geo.getDistance(way.start, cPoint)) / horizontalScale);
                    minDistance = distance;
                }
                distanceFromStart += way.getLength();
            }
        }
    }

    /**
     * Maps routePath and routeWaypoints into profile pixels. projectedWaypoints is replaced only
     * when both routePath and path exist, and drawRoute checks projectedRoute for null before
     * reading it.
     */
    private synchronized void projectRouteAlongPath() {
        if (routePath == null || path == null)
            projectedRoute = null;
        else {
            TerrainModel terrainModel = TerrainModel.getInstance(context);
            projectedRoute = new PairList<>();
            projectedWaypoints = new PairList<>();
            // Along the route, x starts at horizontalPathOffset (termLength is that offset in
            // metres) and grows by each 3D line's great-circle length, and y is the line's
            // altitude over verticalScale. Waypoint x is summed separately from the distances
            // between consecutive waypoints, and each marker runs from the planned altitude to the
            // terrain elevation.
            if (pathIsAlongRoute) {
                double termLength = horizontalPathOffset * horizontalScale;
                double routeLength = termLength;
                for (Line3D item: routePath) {
                    double itemLength = oT.Geo.getDistance(ICoordinates.castPoint(item.start), ICoordinates.castPoint(item.end));
                    projectedRoute.add(item, new Line(routeLength / horizontalScale, item.start.z / verticalScale, (routeLength + itemLength) / horizontalScale, item.end.z / verticalScale));
                    routeLength += itemLength;
                }
                ICoordinates prevWp = null;
                for (Pair<RouteWpInfo, Double> rwp : routeWaypoints) {
                    termLength += prevWp == null ? 0 : oT.Geo.getDistance(prevWp, rwp.first.wp);
                    prevWp = rwp.first.wp;
                    double terrain = terrainModel.getElevation(context, rwp.first.wp);
                    projectedWaypoints.add(rwp.first, new Line(termLength / horizontalScale, rwp.second / verticalScale, termLength / horizontalScale, terrain / verticalScale));
                }
            } else {
                // In live mode the padded path is one straight line from the lead-in start to the
                // lead-out end, so the x values below are distances from a point
                // horizontalPathOffset pixels behind the aircraft, matching the drawing offsets.
                Coordinates pathStart = path.get(0).start.instance();
                Coordinates pathEnd = path.get(path.size() - 1).end.instance();
                LineString pathLine = new LineString(pathStart, pathEnd);
                // Only route parts inside a polygon built around that line with CORRIDOR_WIDTH / 2
                // are projected.
                Polygon corridor = Polygon.aroundWayFlat(new Way(pathStart, pathEnd), CORRIDOR_WIDTH / 2);
                for (Line3D item: routePath) {
                    Line3D visualPart = null;
                    // Horizontal lines are clipped to the corridor, and only the first clipped
                    // piece is kept, with the original end altitudes; climbing or descending lines
                    // are kept whole if they cross the corridor. Both ends are then projected onto
                    // the path line to get x.
                    if (item.isHorizontal()) {
                        List<LineString> clippingResult = new LineString(item.start, item.end).clipCoordinates(corridor);
                        if (clippingResult != null && !clippingResult.isEmpty())
                            visualPart = new Line3D(new Point3D(clippingResult.get(0).getPoint(0), item.start.z), new Point3D(clippingResult.get(0).getPoint(1), item.end.z), false);
                    } else {
                        if (corridor.doesLineIntersect(item.start, item.end))
                            visualPart = item;
                    }
                    if (visualPart != null) {
                        double termStart = oT.Geo.getDistance(pathStart, ICoordinates.castPoint(pathLine.getClosestPointCoordinates(ICoordinates.castPoint(visualPart.start))));
                        double termEnd = oT.Geo.getDistance(pathStart, ICoordinates.castPoint(pathLine.getClosestPointCoordinates(ICoordinates.castPoint(visualPart.end))));
                        projectedRoute.add(item, new Line(termStart / horizontalScale, visualPart.start.z / verticalScale, termEnd / horizontalScale, visualPart.end.z / verticalScale));
                    }
                }
                // Waypoints inside the corridor are projected onto the path line the same way,
                // each with a marker from the planned altitude down to the terrain.
                for (Pair<RouteWpInfo, Double> rwp : routeWaypoints) {
                    if (corridor.isInside(rwp.first.wp.instance())) {
                        double termStart = oT.Geo.getDistance(pathStart, ICoordinates.castPoint(pathLine.getClosestPointCoordinates(rwp.first.wp)));
                        double terrain = terrainModel.getElevation(context, rwp.first.wp);
                        projectedWaypoints.add(rwp.first, new Line(termStart / horizontalScale, rwp.second / verticalScale, termStart / horizontalScale, terrain / verticalScale));
                    }
                }
            }
        }
    }

    /**
     * Touch gestures: drags move the highlighted point, resize the view or scroll the profile;
     * flings scroll through the Scroller; taps pick a waypoint or coordinates, or toggle the
     * highlight. Each handler takes the view's lock.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            synchronized (ProfileView.this) {
                // The drag mode is decided from the gesture's first event. Starting in the
                // distance scale within half a thumb width of the highlighted point moves the
                // highlight; starting in the profile within one thumb size of the view's top
                // resizes the view. Moving the highlight wins when both hold.
                if (e1 != null) {
                    int x = Math.round(e1.getX());
                    int y = Math.round(e1.getY());
                    double thumbSize = oT.Graphics.getThumbSizePx(context);
                    if (!movingHighlightedCoords && displayDistScaleRect.contains(x, y)) {
                        ICoordinates position = touchXToCoordsAlongPath(x);
                        ICoordinates highlighted = HighlightsOverlay.getController().getHighlightedCoords();
                        if (highlighted != null && position != null)
                            movingHighlightedCoords = (oT.Geo.getDistance(position, highlighted) / horizontalScale) <= (thumbSize / 2);
                    }
                    if (!adjustingRequestedHeight && displayProfileRect.contains(x, y) && y <= thumbSize) {
                        adjustingRequestedHeight = true;
                        // Dragging up by 20 px makes reference − rawY grow by 20, so the view gets
                        // 20 px taller, bounded by the minimum and maximum height.
                        adjustingRequestedHeightReference = requestedHeight + e1.getRawY();
                    }
                }

                if (movingHighlightedCoords) {
                    ICoordinates newCoords = touchXToCoordsAlongPath(Math.round(e2.getX()));
                    HighlightsOverlay.getController().setHighlights(new HighlightsOverlay.Highlights().setCoords(newCoords).setAutoZoom(false));
                } else if (adjustingRequestedHeight) {
                    requestedHeight = oT.Geometry.limit(Math.round(adjustingRequestedHeightReference - e2.getRawY()), requestedHeightMinimum, requestedHeightMaximum);
                    updateHeight();
                } else {
                    // Plain drags scroll visibleRect directly, bounded to 0..scrollLimit, and mark
                    // the buffered frame stale so onDraw redraws the tiles at the new offset.
                    int newScrollX = oT.Geometry.limit(visibleRect.left + Math.round(distanceX), 0, scrollLimit);
                    visibleRect.offsetTo(newScrollX, visibleRect.top);
                    foregroundBitmap.setForegroundInvalid();
                    invalidate();
                }
            }
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            synchronized (ProfileView.this) {
                // Lets the fling overshoot the range by 10 % of the velocity; the velocity is
                // negated because the content moves against the finger. onDraw clamps the
                // scroller's position back into 0..scrollLimit.
                int overfling = (int) Math.abs(velocityX * 0.1);
                scroller.fling(visibleRect.left, visibleRect.top, (int) (velocityX * -1), 0, -overfling, scrollLimit + overfling, visibleRect.top, visibleRect.top);
                foregroundBitmap.setForegroundInvalid();
                invalidate();
            }
            return true;
        }
        // Stops a running fling on touch; returning true lets the detector see the rest of the
        // gesture.
        @Override
        public boolean onDown(MotionEvent e) {
            synchronized (ProfileView.this) {
                scroller.forceFinished(true);
                return true;
            }
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            synchronized (ProfileView.this) {
                int x = Math.round(e.getX());
                int y = Math.round(e.getY());
                if (path != null && listener != null) {
                    // Half a thumb width: the tolerance for hitting a waypoint marker or the
                    // highlighted point.
                    double thumbSize = oT.Graphics.getThumbSizePx(context) / 2.0;

                    if (displayProfileRect.contains(x, y)) {
                        if (projectedWaypoints != null) {
                            // Marker x values are in profile pixels, so the tap is shifted by the
                            // scroll offset. The nearest marker within tolerance wins; otherwise
                            // the tap reports the coordinates under it.
                            int absoluteX = visibleRect.left + x;
                            RouteWpInfo routeWp = projectedWaypoints
                                    .stream()
                                    .filter(w -> Math.abs(w.second.start.x - absoluteX) <= thumbSize)
                                    .min(Comparator.comparingDouble(w -> Math.abs(w.second.start.x - absoluteX)))
                                    .map(w -> w.first)
                                    .orElse(null);
                            if (routeWp != null) {
                                listener.onClickWaypoint(context, routeWp);
                                return true;
                            }
                        }
                        ICoordinates coords = touchXToCoordsAlongPath(x);
                        if (coords != null) {
                            listener.onClickCoordinates(context, coords);
                            return true;
                        }
                    } else    if (displayDistScaleRect.contains(x, y)) {
                        // A tap in the distance scale near the current highlight clears it;
                        // anywhere else it moves the highlight there without auto zoom.
                        ICoordinates coords = touchXToCoordsAlongPath(x);
                        if (coords != null) {
                            ICoordinates highlighted = HighlightsOverlay.getController().getHighlightedCoords();
                            if (highlighted != null && oT.Geo.getDistance(coords, highlighted) / horizontalScale <= thumbSize)
                                HighlightsOverlay.getController().disableHighlights();
                            else
                                HighlightsOverlay.getController().setHighlights(new HighlightsOverlay.Highlights().setCoords(coords).setAutoZoom(false));
                            return true;
                        }
                    }
                }
            }
            return super.onSingleTapConfirmed(e);
        }
    };

    /**
     * Handles the zoom buttons before the gesture detector. The buttons react only along the
     * route, and while one is held every event is consumed so the drag does not scroll. On
     * release, zoom in picks the largest valid scale below the current one (more detail) and zoom
     * out the smallest above it; at either end of the range the scale stays.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (pathIsAlongRoute) {
                    int x = Math.round(event.getX());
                    int y = Math.round(event.getY());
                    if (zoomInRect.contains(x, y)) {
                        zoomButtonActive = zoomInRect;
                        invalidate();
                    } else if (zoomOutRect.contains(x, y)) {
                        zoomButtonActive = zoomOutRect;
                        invalidate();
                    }
                }
            }
            break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                movingHighlightedCoords = false;
                adjustingRequestedHeight = false;
                if (zoomButtonActive != null) {
                    float oldHorizontalScale = horizontalScale;
                    float newScale = zoomButtonActive == zoomInRect ? validHorizontalScales.stream().filter(s -> s < horizontalScale).max(Float::compareTo).orElse(horizontalScale) : validHorizontalScales.stream().filter(s -> s > horizontalScale).min(Float::compareTo).orElse(horizontalScale);
                    horizontalScale = newScale;
                    zoomButtonActive = null;
                    if (horizontalScale != oldHorizontalScale) {
                        // If the view was scrolled to the end, left is set to Integer.MAX_VALUE so
                        // that updateConstants clamps it to the new scrollLimit and the end stays
                        // shown. Otherwise, along the route, the centre is kept: left 400, width
                        // 600 and scale 50 → 40 give (700 × 50 / 40) − 300 = 575.
                        if (visibleRect.left > 0 && visibleRect.left == scrollLimit)
                            visibleRect.left = Integer.MAX_VALUE;
                        else if (pathIsAlongRoute && visibleRect.left != 0)
                            visibleRect.offsetTo(Math.round(((visibleRect.left + visibleRect.width() / 2.0f) * oldHorizontalScale / horizontalScale) - (visibleRect.width() / 2.0f)), visibleRect.top);
                        // A scale change makes all pending tiles obsolete; updateConstants then
                        // rebuilds the padded path, projections and zoom steps for the new scale.
                        drawingCache.clearAsyncTasks(false);
                        if (getWidth() != 0 && getHeight() != 0)
                            updateConstants(getWidth(), getHeight());
                        foregroundBitmap.setForegroundInvalid();
                    }
                    invalidate();
                    return true;
                }
            }
        }

        if (zoomButtonActive != null)
            return true;

        if (gestureDetector.onTouchEvent(event))
            return true;
        return super.onTouchEvent(event);
    }

    /**
     * Converts a view x to coordinates. It adds the scroll offset, limits the pixel between
     * horizontalPathOffset and the far end (less the lead-out along the route), and converts it to
     * metres along the padded path. It then walks the ways until one contains that distance and
     * interpolates at (position − offset) / len within it. A tap on the lead-in therefore maps to
     * basePath's start.
     */
    private ICoordinates touchXToCoordsAlongPath(int x) {
        if (path == null || path.isEmpty())
            return null;
        double position = oT.Geometry.limit(visibleRect.left + x, horizontalPathOffset, profileWidth - (pathIsAlongRoute ? horizontalPathOffset : 0)) * horizontalScale;
        double offset = 0;
        for (int i = 0; i < path.size(); i++) {
            double len = path.get(i).getLength();
            if (oT.st(len, position - offset)) {
                offset += path.get(i).getLength();
            } else {
                return path.get(i).getIntermediateCoords((position - offset) / len);
            }
        }
        // When no way contains the position, the end of the last way is returned.
        return path.get(path.size() - 1).end;
    }

    /**
     * Recomputes layout, scales, the padded path and the projections for the given size. It does
     * nothing when the area left after padding and the distance scale row is empty. Callers that
     * change the path, mode or scale call it again.
     */
    private void updateConstants(int viewWidth, int viewHeight) {
        synchronized (this) {
            // The profile area excludes the padding and the distance scale row at its bottom.
            Rect newDisplayRect = new Rect(getPaddingLeft(), getPaddingTop(), viewWidth - getPaddingRight(), viewHeight - getPaddingBottom() - distanceScaleHeight);
            if (newDisplayRect.width() > 0 && newDisplayRect.height() > 0) {
                displayProfileRect = newDisplayRect;
                // The double buffer is recreated only when the profile area changes size.
                if (foregroundBitmap == null || !foregroundBitmap.doesSizeMatch(newDisplayRect))
                    foregroundBitmap = new ForegroundBitmap(displayProfileRect, Bitmap.Config.ARGB_8888);

                // The distance scale sits between the zoom buttons. In live mode there is no
                // zoom-in button beside it, so the scale reaches the right edge and zoomInRect
                // covers only the bottom padding below it. Both button rectangles extend into the
                // bottom padding when drawing there.
                displayDistScaleRect = new Rect(displayProfileRect.left + zoomButtonWidth, displayProfileRect.bottom, displayProfileRect.right - (pathIsAlongRoute ? zoomButtonWidth : 0), displayProfileRect.bottom + distanceScaleHeight);
                int paddingAligner = drawingInBottomPadding() ? getPaddingBottom() : 0;
                bottomPaddingRect = paddingAligner == 0 ? null : new Rect(displayProfileRect.left + zoomButtonWidth, displayDistScaleRect.bottom, displayProfileRect.right - zoomButtonWidth, viewHeight);
                zoomOutRect = new Rect(displayProfileRect.left, displayProfileRect.bottom, displayProfileRect.left + zoomButtonWidth, displayProfileRect.bottom + distanceScaleHeight + paddingAligner);
                zoomInRect = new Rect(displayProfileRect.right - zoomButtonWidth, displayProfileRect.bottom + (pathIsAlongRoute ? 0 : distanceScaleHeight), displayProfileRect.right, displayProfileRect.bottom + distanceScaleHeight + paddingAligner);
                zoomButtonActive = null;

                // Along the route, the scale fits the highest route altitude (at least 3000 ft)
                // into the profile height minus verticalPathOffset, rounded to a multiple of 0.2 m
                // per pixel: 2000 m over 210 px is 9.52, which rounds to 9.6.
                if (pathIsAlongRoute && routePath != null) {
                    float maxProfileAltitude = Math.max(VERTCIAL_SCALE_DEFAULT_LIMIT, routePath.stream().map(m -> (float) Math.max(m.start.z, m.end.z)).max(Float::compareTo).orElse(0f));
                    verticalScale = Math.round((maxProfileAltitude / (displayProfileRect.height() - verticalPathOffset)) / 0.2f) * 0.2f;
                    // If that is finer than verticalScaleMinimum, the minimum is used and the
                    // profile is drawn at the maximum requested height, taller than a smaller
                    // view. Otherwise the height is rounded up to a multiple of 30 px, e.g. 250
                    // becomes 270.
                    if (verticalScale < verticalScaleMinimum) {
                        verticalScale = verticalScaleMinimum;
                        profileHeight = requestedHeightMaximum - getPaddingTop() - distanceScaleHeight;
                    } else
                        profileHeight = (int) (Math.ceil(displayProfileRect.height() / 30d) * 30);
                } else {
                    // In live mode the scale fits the largest of three heights: 3000 ft; the
                    // current altitude plus 500 ft (0 m when there is no position yet); and that
                    // value plus the vertical speed over PROJECT_CLIMB_MINUTES, with the climb
                    // part capped at 3000 ft. This scale is not rounded.
                    float altitude = (float) oT.fieldOrDef(location, loc -> (float) loc.getAltitude(), () -> 0f) + PROJECT_CLIMB_OFFSET;
                    float predAltitude = Math.min((float) verticalSpeed.getValue() * PROJECT_CLIMB_MINUTES * 60f, PROJECT_CLIMB_MAX_VERTICAL_PROJECTION) + altitude;
                    verticalScale = oT.max(VERTCIAL_SCALE_DEFAULT_LIMIT, altitude, predAltitude) / (displayProfileRect.height() - verticalPathOffset);
                    profileHeight = displayProfileRect.height();
                }

                if (basePath != null) {
                    // The largest scale fits basePath between the two horizontalPathOffset
                    // margins, bounded to 1..250 m per pixel. Along the route, zooming can go down
                    // to 42 m per pixel (or to the maximum if that is smaller); live mode has a
                    // single scale.
                    double pathLength = basePath.stream().map(Way::getLength).reduce(0.0, Double::sum);
                    float maxHorizontalScale = oT.Geometry.limit((float) pathLength / (displayProfileRect.width() - (horizontalPathOffset * 2)), 1, 250);
                    float minHorizontalScale = pathIsAlongRoute ? Math.min(42, maxHorizontalScale) : maxHorizontalScale;
                    validHorizontalScales.clear();
                    // Zoom steps grow by a factor of 1.25 from the minimum (42, 52.5, 65.625, …),
                    // and the maximum itself is appended when the last step differs from it.
                    for (float scale = minHorizontalScale; oT.eqst(scale, maxHorizontalScale); scale *= 1.25f) {
                        validHorizontalScales.add(scale);
                    }
                    if (!oT.eq(validHorizontalScales.get(validHorizontalScales.size() - 1), maxHorizontalScale))
                        validHorizontalScales.add(maxHorizontalScale);
                    // A first layout starts fully zoomed in. A scale left outside the new range is
                    // replaced by the middle step and the whole computation restarts with it, so
                    // nothing below runs with the old scale.
                    if (horizontalScale == 0)
                        horizontalScale = minHorizontalScale;
                    else if (horizontalScale < minHorizontalScale || horizontalScale > maxHorizontalScale) {
                        horizontalScale = validHorizontalScales.get(validHorizontalScales.size() / 2);
                        updateConstants(viewWidth, viewHeight);
                        return;
                    }
                }

                if (basePath == null || basePath.isEmpty())
                    path = null;
                else {
                    // Lead-in and lead-out ways are horizontalPathOffset pixels long at the chosen
                    // scale, e.g. 100 px at 42 m per pixel is 4200 m. The lead-in runs along the
                    // reverse bearing of the first way up to its start; the lead-out continues the
                    // last way's bearing.
                    double horizontalTerminal = horizontalPathOffset * horizontalScale;
                    path = new ArrayList<>(basePath.size() + 2);
                    path.add(new Way(oT.Geo.getDestination(basePath.get(0).start, 180 + basePath.get(0).getBearing(), horizontalTerminal), basePath.get(0).start));
                    path.addAll(basePath);
                    path.add(new Way(basePath.get(basePath.size() - 1).end, oT.Geo.getDestination(basePath.get(basePath.size() - 1).end, basePath.get(basePath.size() - 1).getBearing(), horizontalTerminal)));
                }
                // The projections use path and horizontalScale, so they must follow the path
                // rebuild.
                projectRouteAlongPath();
                projectHighlightedCoordsAlongPath();

                // The scroll limit lets the right edge of visibleRect reach the end of the padded
                // path; an existing scroll position is clamped into the new range.
                profileWidth = path == null ? 0 : (int) Math.round(path.stream().map(Way::getLength).reduce(0.0, Double::sum) / horizontalScale);
                scrollLimit = Math.max(0, profileWidth - displayProfileRect.width());
                if (visibleRect == null)
                    visibleRect = new Rect(0, 0, displayProfileRect.width(), displayProfileRect.height());
                else {
                    int newX = oT.Geometry.limit(visibleRect.left, 0, scrollLimit);
                    visibleRect.set(newX, 0, newX + displayProfileRect.width(), displayProfileRect.height());
                }
            }
        }
    }

    /**
     * Frame order: advance any fling, draw the tiles into the double buffer, show it, then paint
     * the overlays directly, each later one on top of the earlier ones. Without a path only the
     * fling step runs.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            canvas.drawColor(backgroundColor);
            return;
        }

        if (scroller.computeScrollOffset()) {
            visibleRect.offsetTo(oT.Geometry.limit(scroller.getCurrX(), 0, scrollLimit), visibleRect.top);
            foregroundBitmap.setForegroundInvalid();
            invalidate();
        }

        if (path != null && !path.isEmpty() && visibleRect != null) {
            Canvas bgCanvas = foregroundBitmap.getBackgroundCanvas();
            boolean status = drawPath(bgCanvas);
            // The buffer is flipped when every visible tile was ready, or when nothing is shown
            // yet; in the second case, with tiles still pending, the frame is marked stale so that
            // drawing repeats once the tiles arrive.
            if (status || !foregroundBitmap.isForegroundSet()) {
                foregroundBitmap.flip();
                if (!status)
                    foregroundBitmap.setForegroundInvalid();
            }
            foregroundBitmap.drawToCanvas(canvas, displayProfileRect);
            if (bottomPaddingRect != null) {
                canvas.save();
                canvas.clipRect(bottomPaddingRect);
                canvas.drawColor(backgroundColor);
                canvas.restore();
            }

            // drawRoute reads maxLevelLabelsWidth, which drawLevelLabels sets afterwards, so route
            // labels are clipped against the width from the previous frame.
            drawDistanceScale(canvas);
            drawHighlightedCoords(canvas);
            drawZoomButtons(canvas);
            drawRoute(canvas);
            drawLocationAndPrediction(canvas);
            drawLevelLabels(canvas);
        }
    }

    /**
     * Both button areas are always painted and highlighted while pressed; the icons appear only
     * along the route, the only mode where the buttons react.
     */
    private synchronized void drawZoomButtons(Canvas canvas) {
        canvas.save();
        canvas.clipRect(zoomInRect);
        canvas.drawColor(zoomButtonActive == zoomInRect ? zoomButtonActiveBackground : backgroundColor);
        canvas.restore();
        if (pathIsAlongRoute)
            canvas.drawBitmap(zoomInBmp, zoomInRect.centerX() - zoomInBmp.getWidth() / 2.0f, zoomInRect.top + distanceScaleHeight / 2.0f - zoomInBmp.getHeight() / 2.0f, null);

        canvas.save();
        canvas.clipRect(zoomOutRect);
        canvas.drawColor(zoomButtonActive == zoomOutRect ? zoomButtonActiveBackground : backgroundColor);
        canvas.restore();
        if (pathIsAlongRoute)
            canvas.drawBitmap(zoomOutBmp, zoomOutRect.centerX() - zoomOutBmp.getWidth() / 2.0f, zoomInRect.top + distanceScaleHeight / 2.0f - zoomOutBmp.getHeight() / 2.0f, null);
    }

    /**
     * Ticks are one distance unit apart (1 km when metric, otherwise one unit of the chosen
     * distance unit in metres), counted from basePath's start at x = horizontalPathOffset; every
     * tenth tick is labelled with its count.
     */
    private synchronized void drawDistanceScale(Canvas canvas) {
        UnitPrefs units = UnitPrefs.getInstance(context);
        boolean metric = oT.Conversion.MetricUnit(units.getUnitDistance());
        double step = metric ? 1000 : oT.Conversion.convert(1, units.getUnitDistance(), "m");
        // label_sep is the pixel gap between labels. Under 50 dp only every fifth tick is drawn;
        // otherwise every second tick (metric) or every tick. At 42 m per pixel in metric, 10 km
        // is 238 px.
        double label_sep = 10 * step / horizontalScale;
        int majorStep;
        if (label_sep < oT.Graphics.cDP2PX(context, 50))
            majorStep = 5;
        else
            majorStep = metric ? 2 : 1;

        // The index range reaches distanceScaleOffScreenOffset past both edges, so labels cut by
        // an edge still draw; negative indices, which fall on the lead-in, are skipped.
        int minIndex = (int) Math.floor((visibleRect.left - distanceScaleOffScreenOffset - horizontalPathOffset) * horizontalScale / step);
        int maxIndex = (int) Math.ceil((visibleRect.right + distanceScaleOffScreenOffset - horizontalPathOffset) * horizontalScale / step);
        canvas.save();
        canvas.clipRect(displayDistScaleRect);
        canvas.drawColor(backgroundColor);
        for (int index = Math.max(0, minIndex); index <= maxIndex; index++) {
            if (index % majorStep == 0) {
                float x = (float) (index * step / horizontalScale - visibleRect.left + horizontalPathOffset);
                boolean label = index % 10 == 0;
                paintDistanceScale.setAlpha(label ? 255 : 125);
                // Labelled ticks, and every tick when thinned out, use the long tick length;
                // unlabelled ticks are half transparent.
                canvas.drawLine(x, displayDistScaleRect.top, x, displayDistScaleRect.top + (label || majorStep > 1 ? distanceScaleTickMajor : distanceScaleTickMinor), paintDistanceScale);
                if (label) {
                    oT.Graphics.drawText(canvas, String.valueOf(index), x, displayDistScaleRect.bottom - distanceScaleTextPadding, Paint.Align.CENTER, clsGraphics.VerticalTextAlignment.Bottom, paintDistanceScaleLabels);
                }
            }
        }
        canvas.restore();
    }

    /**
     * The marker line runs from the middle of the scale row up to the top of the profile; the
     * hexagon is clipped to the scale row.
     */
    private synchronized void drawHighlightedCoords(Canvas canvas) {
        if (projectedHighlightedCoords >= 0 && overlapsVisibleRegion(projectedHighlightedCoords - highlightedCoordsBmp.getWidth() / 2.0f, projectedHighlightedCoords + highlightedCoordsBmp.getWidth() / 2.0f)) {
            float x = projectedHighlightedCoords - visibleRect.left;
            canvas.drawLine(x, displayDistScaleRect.centerY(), x, displayProfileRect.top, paintHighlightedCoords);
            canvas.save();
            canvas.clipRect(displayDistScaleRect);
            canvas.drawBitmap(highlightedCoordsBmp, x - highlightedCoordsBmp.getWidth() / 2f, displayDistScaleRect.centerY() - highlightedCoordsBmp.getHeight() / 2f, null);
            canvas.restore();
        }
    }

    /**
     * Draws waypoint markers, the route line and labels over the buffered profile. Markers start
     * at the planned altitude, or at the top of the profile when the aircraft model has no climb
     * or descent, and run down to the terrain.
     */
    private void drawRoute(Canvas canvas) {
        synchronized (this) {
            if (projectedRoute == null)
                return;

            for (Pair<RouteWpInfo, Line> rwp: projectedWaypoints) {
                if (overlapsVisibleRegion((float) rwp.second.start.x, (float) rwp.second.end.x)) {
                    float x = (float) rwp.second.start.x - visibleRect.left;
                    float y0 = routeSupportsClimbDescent ? displayProfileRect.bottom - (float) rwp.second.start.y : displayProfileRect.top;
                    polyPathUiThread.reset();
                    polyPathUiThread.moveTo(x, y0);
                    polyPathUiThread.lineTo(x, displayProfileRect.bottom - (float) rwp.second.end.y);
                    oT.Graphics.drawPathDashed(canvas, polyPathUiThread, fDashPathWPMarkers, paintWPMarkers, null);
                    // Points of the five named types get a small dot. Other points, such as climb
                    // points, get a filled circle as wide as the route line, drawn with stroke
                    // width 0, with the width restored afterwards because the paint is shared with
                    // the route line.
                    if (routeSupportsClimbDescent)
                        if (rwp.first.wp instanceof Airport || rwp.first.wp instanceof Navaid || rwp.first.wp instanceof ReportingPoint || rwp.first.wp instanceof UserWaypoint || rwp.first.wp instanceof Leg.CoordsWaypoint)
                            canvas.drawCircle(x, y0, wpMagentaDotSize, paintRoute);
                        else {
                            paintRoute.setStrokeWidth(0);
                            canvas.drawCircle(x, y0, magentaLineWidth / 2f, paintRoute);
                            paintRoute.setStrokeWidth(magentaLineWidth);
                        }
                }
            }
            // Route lines are drawn only when the aircraft model supports climb and descent.
            if (routeSupportsClimbDescent)
                for (Pair<Line3D, Line> item: projectedRoute)
                    if (overlapsVisibleRegion((float) item.second.start.x, (float) item.second.end.x))
                        canvas.drawLine((float) item.second.start.x - visibleRect.left, displayProfileRect.bottom - (float) item.second.start.y, (float) item.second.end.x - visibleRect.left, displayProfileRect.bottom - (float) item.second.end.y, paintRoute);

            // Labels are placed in waypoint order, so earlier waypoints keep their spot. Icons are
            // centred on the terrain end of the marker.
            waypointLabelRects.clear();
            for (Pair<RouteWpInfo, Line> rwp: projectedWaypoints) {
                if (overlapsVisibleRegion((float) rwp.second.start.x - horizontalPathOffset, (float) rwp.second.start.x + horizontalPathOffset)) {
                    Bitmap wpIcon = iconCache.get(rwp.first.wp);
                    int wpIconHeight = oT.fieldOrDef(wpIcon, Bitmap::getHeight, () -> 0);
                    float iconTop = (float) displayProfileRect.bottom - (float) rwp.second.end.y - wpIconHeight / 2f;
                    if (wpIcon != null && overlapsVisibleRegion((float) rwp.second.start.x - wpIconSize, (float) rwp.second.end.x + wpIconSize))
                        canvas.drawBitmap(wpIcon, (float) rwp.second.start.x - wpIcon.getWidth() / 2f - visibleRect.left, iconTop, null);
                    // Airports show their pseudo ICAO code when they have one and their name
                    // otherwise; plain coordinate waypoints are numbered as sameWpIndex plus one;
                    // other types get no label.
                    String ident = null;
                    if (rwp.first.wp instanceof Airport)
                        ident = ((Airport) rwp.first.wp).hasPseudoICAO() ? ((Airport) rwp.first.wp).getPseudoICAO() : ((Airport) rwp.first.wp).name;
                    else if (rwp.first.wp instanceof Navaid)
                        ident = ((Navaid) rwp.first.wp).ident;
                    else if (rwp.first.wp instanceof ReportingPoint)
                        ident = ((ReportingPoint) rwp.first.wp).ident;
                    else if (rwp.first.wp instanceof UserWaypoint)
                        ident = ((UserWaypoint) rwp.first.wp).getName();
                    else if (rwp.first.wp instanceof Leg.CoordsWaypoint)
                        ident = "WP" + (rwp.first.sameWpIndex + 1);
                    if (ident != null) {
                        String textLabel = Tools.getLimitedString(ident, 20);
                        Rect rectLabel = new Rect();
                        paintRouteLabels.getTextBounds(textLabel, 0, textLabel.length(), rectLabel);
                        // The label is centred on the marker, with its bottom above both the icon
                        // top and the marker's upper end. If that overlaps an earlier label, it is
                        // tried again with its bottom below the marker's upper end, still no lower
                        // than the icon top, and it is dropped if it overlaps again.
                        rectLabel.offsetTo((int) Math.round(rwp.second.start.x - visibleRect.left - (rectLabel.width() / 2.0f)), (int) Math.round(Math.min(iconTop - routeLabelsTextPadding / 2.0f, displayProfileRect.bottom - rwp.second.start.y - routeLabelsTextPadding) - rectLabel.height()));
                        boolean free = waypointLabelRects.stream().noneMatch(r -> Rect.intersects(r, rectLabel));
                        if (!free) {
                            rectLabel.offsetTo(rectLabel.left, (int) Math.round(Math.min(iconTop - routeLabelsTextPadding / 2.0f, displayProfileRect.bottom - rwp.second.start.y + routeLabelsTextPadding + rectLabel.height()) - rectLabel.height()));
                            free = waypointLabelRects.stream().noneMatch(r -> Rect.intersects(r, rectLabel));
                        }
                        if (free) {
                            canvas.save();
                            // Labels are clipped so they never cover the level label column on the
                            // left; the stored rectangle is grown by the padding to keep a gap
                            // between neighbours.
                            canvas.clipRect(displayProfileRect.left + maxLevelLabelsWidth + altitudeScaleTextPadding * 2, displayProfileRect.top, displayProfileRect.right, displayProfileRect.bottom);
                            canvas.drawText(textLabel, rectLabel.left, rectLabel.bottom, paintRouteLabels);
                            canvas.restore();
                            rectLabel.inset((int) routeLabelsTextPadding * -1, (int) routeLabelsTextPadding * -1);
                            waypointLabelRects.add(rectLabel);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the padded path from x = 0, asks drawingCache for every visible tile and draws it, or
     * draws a hatched sky placeholder while the tile renders. Returns false when any tile was
     * missing.
     */
    private synchronized boolean drawPath(Canvas canvas) {
        boolean metricAlt = oT.Conversion.MetricUnit(UnitPrefs.getInstance(context).getUnitHeightAndAltitude());
        boolean pending = false;
        float offset = 0;
        for (int i = 0; i < path.size(); i++) {
            Way segment = path.get(i);
            float length = (float) segment.getLength() / horizontalScale;
            float nextOffset = offset + length;
            if (overlapsVisibleRegion(offset, nextOffset)) {
                // A way of up to 513 px is one tile. Longer ways are cut into 512 px tiles with a
                // shorter last one, so 1200 px gives 512, 512 and 176.
                int tiles = length <= MAX_DRAWING_TILE_WIDTH + 1 ? 1 : (int) (length / MAX_DRAWING_TILE_WIDTH) + (length % MAX_DRAWING_TILE_WIDTH == 0 ? 0 : 1);
                for (int tile = 0; tile < tiles; tile++) {
                    float w = tile * MAX_DRAWING_TILE_WIDTH;
                    float lengthPx = tile == tiles - 1 ? length - w : MAX_DRAWING_TILE_WIDTH;
                    float left = offset + w;
                    float right = left + lengthPx;
                    if (overlapsVisibleRegion(left, right)) {
                        rectF.set(left, displayProfileRect.bottom - profileHeight, right, displayProfileRect.bottom);
                        rectF.offset(visibleRect.left * -1, visibleRect.top * -1);
                        // Only a way's first tile carries the previous way, and only its last tile
                        // the next way. Together with the scales, the tile's offset within the
                        // way, its size and the unit flag, they form the cache key; the tile's
                        // position on the path is passed but is not part of equality.
                        Way previousSegment = tile == 0 && i > 0 ? path.get(i - 1) : null;
                        Way nextSegment = tile == tiles - 1 && i < path.size() - 1 ? path.get(i + 1) : null;

                        DrawingCacheRequest drCache = new DrawingCacheRequest(segment, previousSegment, nextSegment, metricAlt, horizontalScale, verticalScale, left, w, Math.round(lengthPx), profileHeight);
                        // When the tile is not cached yet, null comes back, and the callback
                        // passed here invalidates the view.
                        Bitmap drawingCacheTile = drawingCache.getIfExistsOrAsync(drCache, s -> invalidate());

                        // Tiles are stretched into rectF, which absorbs the rounding of their
                        // pixel width.
                        if (drawingCacheTile != null) {
                            int w1 = drawingCacheTile.getWidth();
                            int h1 = drawingCacheTile.getHeight();
                            canvas.drawBitmap(drawingCacheTile, new Rect(0, 0, w1, h1), rectF, null);
                        } else {
                            paintSky.update(context, profileHeight, verticalScale);
                            canvas.drawRect(rectF, paintSky);
                            oT.Graphics.hatchRectangle(canvas, rectF, paintPending.getStrokeWidth() * 3, paintPending);
                            pending = true;
                        }
                    }
                }
            }
            // Ways beyond the right edge of visibleRect are not visited.
            if (nextOffset > visibleRect.right)
                break;
            offset = nextOffset;
        }
        return !pending;
    }

    /**
     * Tests only the x span against visibleRect; the y span 0..1 lies inside it as long as its top
     * stays at 0.
     */
    private synchronized boolean overlapsVisibleRegion(float minX, float maxX) {
        return visibleRect.intersects((int) Math.floor(minX), 0, (int) Math.ceil(maxX), 1);
    }

    /**
     * Draws dashed level lines for one tile, every 500 m or every 1000 ft, thinned where they
     * would crowd. Each line starts at the path start (negative x), so the dash pattern is
     * measured from there rather than from the tile edge.
     */
    private void drawLevels(Canvas canvas, DrawingCacheRequest drCache) {
        double altStep = drCache.metricAlt ? 500.0 : oT.Conversion.convert(1000, "ft", "m");
        // The step in levels is half of the larger of 1 (2 when metric) and the level count needed
        // to span verticalScaleLineHeightThreshold; it is at least 1 and can be fractional. For
        // example, 1000 ft at 10 m per pixel is 30.5 px; with a 54 px threshold, round(1.77) = 2
        // gives a step of 1, one line every 1000 ft.
        float majorStep = (float) Math.max(1, (int) Math.max(1 + (drCache.metricAlt ? 1 : 0), Math.round(verticalScaleLineHeightThreshold / (altStep / verticalScale))) / 2.0);
        double maxAltitude = drCache.heightPx * drCache.verticalScale;
        float stepCount = majorStep;
        while (stepCount <= Math.floor(maxAltitude / altStep)) {
            float y = (float) (drCache.heightPx - (stepCount * altStep / drCache.verticalScale));
            polyPath.reset();
            polyPath.moveTo(drCache.offsetInPathPx * -1, y);
            polyPath.lineTo(drCache.lengthPx, y);
            oT.Graphics.drawPathDashed(canvas, polyPath, fDashPathLevels, paintLevels, null);
            stepCount += majorStep;
        }
    }

    /**
     * Labels use the full interval without halving: at 10 m per pixel with a 54 px threshold the
     * interval is 2, so a label stands at every second 1000 ft line. The text is the level count
     * times 500 or 1000 in the display unit.
     */
    private void drawLevelLabels(Canvas canvas) {
        UnitPrefs units = UnitPrefs.getInstance(context);
        boolean metricAlt = oT.Conversion.MetricUnit(units.getUnitHeightAndAltitude());
        double altStep = metricAlt ? 500.0 : oT.Conversion.convert(1000, "ft", "m");
        double displayAltStep = metricAlt ? 500 : 1000;
        double maxAltitude = profileHeight * verticalScale;
        float majorInterval = (int) Math.max(1 + (metricAlt ? 1 : 0), Math.round(verticalScaleLineHeightThreshold / (altStep / verticalScale)));
        float stepCount = 1;
        int maxLabelWidth = 0;
        float labelTextSize = paintLevelLabels.getTextSize();
        while (stepCount <= Math.floor(maxAltitude / altStep)) {
            float labelY = (float) (displayProfileRect.bottom - (stepCount * altStep / verticalScale));
            // Labels closer than one text size to the top or bottom of visibleRect are left out;
            // the widest label drawn is stored for drawRoute's clip.
            if (labelY <= visibleRect.bottom - labelTextSize && labelY >= visibleRect.top + labelTextSize) {
                if (stepCount % majorInterval == 0) {
                    Rect labelRect = oT.Graphics.drawText(canvas, String.valueOf((int) (stepCount * displayAltStep)), altitudeScaleTextPadding, labelY, Paint.Align.LEFT, clsGraphics.VerticalTextAlignment.Center, paintLevelLabels);
                    maxLabelWidth = Math.max(maxLabelWidth, labelRect.width());
                }
            }
            stepCount += 1;
        }
        maxLevelLabelsWidth = maxLabelWidth;
    }

    /**
     * Draws terrain into one tile. The corridor pass uses each sample's maximum elevation in the
     * corridor at half alpha; the normal pass uses the centre elevation at full alpha. The outline
     * is stroked first, then closed down to the bottom corners and filled with the height
     * gradient.
     */
    private void drawTerrain(Canvas canvas, DrawingCacheRequest drCache, ProfileSegment drawingElement, boolean forCorridor) {
        int alpha = forCorridor ? 127 : 255;
        paintTerrainContour.setAlpha(alpha);
        paintTerrain.setAlpha(alpha);
        paintTerrain.update(context, drCache.heightPx, drCache.verticalScale);
        polyPath.reset();
        if (pathAlongTerrain(polyPath, drCache, drawingElement, forCorridor, drCache.offsetInTilePx, drCache.offsetInTilePx + drCache.lengthPx, 0, true, true)) {
            oT.Graphics.drawPath(canvas, polyPath, paintTerrainContour);
            polyPath.lineTo(drCache.lengthPx, drCache.heightPx);
            polyPath.lineTo(0, drCache.heightPx);
            polyPath.close();
            oT.Graphics.fillPolygon(canvas, polyPath, paintTerrain);
        }
    }

    /**
     * Draws each non-FIR airspace crossing this tile as a closed polygon in tile pixels: the top
     * edge left to right, the bottom edge right to left, then back to the start. Encounter
     * positions are metres along the way; a start of -1 or an end of -2 is replaced by the tile's
     * own start or end.
     */
    private void drawAirspaces(Canvas canvas, DrawingCacheRequest drCache, ProfileSegment drawingElement) {
        final PolyPath path = new PolyPath();
        drawingElement.getAirspaces().forEach(air -> {
            if (air.airspace.Class != Airspace.AirspaceClasses.FIR) {
                AviationPaints.Bundle paints = aviationPaints.getBundleForAirspace(air.airspace.Class);
                // Sides at a tile edge are pushed outward by glowAdjust (glow width, stroke width
                // and 1 px), so their outline and glow fall outside the bitmap.
                float glowAdjust = paints.glowWidth + paints.paint.getStrokeWidth() + 1;

                air.encounters.forEach(enc -> {
                    boolean endOnPath = enc.start == -1;
                    boolean endInPath = enc.end == -2;
                    float start = endOnPath ? drCache.offsetInTilePx : (float) enc.start / drCache.horizontalScale;
                    float end = endInPath ? drCache.offsetInTilePx + drCache.lengthPx : (float) enc.end / drCache.horizontalScale;

                    // Encounters that don't overlap this tile are skipped.
                    if (start >= drCache.offsetInTilePx + drCache.lengthPx || drCache.offsetInTilePx >= end)
                        return;

                    path.reset();

                    float top;
                    float bottom;
                    float topOffset;
                    float offsetStart = start - drCache.offsetInTilePx;
                    float offsetEnd = end - drCache.offsetInTilePx;
                    boolean sharpCorner;
                    // A GND-referenced top follows the terrain, raised by the top height; any
                    // other top is a flat line at its value in metres.
                    if (air.airspace.Top.reference == PolygonDataType.HeightLimitReference.GND) {
                        top = drCache.heightPx - terrainAltToPx(drCache, drawingElement, start) - (float) air.airspace.Top.getValueAsMeter() / drCache.verticalScale;
                        topOffset = Math.round(air.airspace.Top.getValueAsMeter() / drCache.verticalScale);
                        pathAlongTerrain(path, drCache, drawingElement, false, start, end, topOffset, true, true);
                        if (endInPath)
                            path.lineTo(offsetEnd + glowAdjust, top);
                    } else {
                        top = drCache.heightPx - (float) air.airspace.Top.getValueAsMeter() / drCache.verticalScale;
                        path.moveTo(offsetStart, top);
                        if (endInPath)
                            path.lineTo(offsetEnd + glowAdjust, top);
                        else
                            path.lineTo(offsetEnd, top);
                    }

                    // A GND-referenced bottom of 0 gets no visible bottom edge because it is
                    // placed below the bitmap. Other GND bottoms follow the terrain backwards, so
                    // the polygon closes from right to left.
                    sharpCorner = air.airspace.Bottom.reference == PolygonDataType.HeightLimitReference.GND && air.airspace.Bottom.value == 0;

                    if (!sharpCorner && air.airspace.Bottom.reference == PolygonDataType.HeightLimitReference.GND) {
                        bottom = drCache.heightPx - terrainAltToPx(drCache, drawingElement, end) - (float) air.airspace.Bottom.getValueAsMeter() / drCache.verticalScale;
                        if (endInPath)
                            path.lineTo(offsetEnd + glowAdjust, bottom);
                        pathAlongTerrain(path, drCache, drawingElement, false, start, end, Math.round(air.airspace.Bottom.getValueAsMeter() / drCache.verticalScale), false, false);
                        if (endOnPath)
                            path.lineTo(offsetStart - glowAdjust, bottom);
                    } else {
                        if (sharpCorner) {
                            bottom = drCache.heightPx + glowAdjust;
                        } else {
                            bottom = drCache.heightPx - (float) air.airspace.Bottom.getValueAsMeter() / drCache.verticalScale;
                        }
                        if (endInPath)
                            path.lineTo(offsetEnd + glowAdjust, bottom);
                        else
                            path.lineTo(offsetEnd, bottom);
                        if (endOnPath)
                            path.lineTo(offsetStart - glowAdjust, bottom);
                        else
                            path.lineTo(offsetStart, bottom);
                    }

                    if (endOnPath)
                        path.lineTo(offsetStart - glowAdjust, top);

                    // Degenerate point lists are skipped. The glow band is the polygon minus its
                    // inward offset by glowWidth, and hatching uses the same holes.
                    if (Polygon.isValidPointFList(path.getPoints())) {
                        path.close();

                        if (paints.paintFill != null)
                            oT.Graphics.fillPolygon(canvas, path, paints.paintFill);

                        if (paints.glowWidth > 0) {
                            List<PolyPath> holes = path.offset((float) paints.glowWidth * -1);
                            if (paints.paintGlow != null)
                                oT.Graphics.fillPolygon(canvas, path, holes, paints.paintGlow);
                            if (paints.paintHatch != null) {
                                float hatchWidth = ProfileView.this.aviationPaints.getHatchWidth();
                                oT.Graphics.hatchPolygon(canvas, path, holes, hatchWidth, paints.paintHatch, null);
                            }
                        }

                        if (paints.fDashPathEffect != null)
                            oT.Graphics.drawPathDashed(canvas, path, paints.fDashPathEffect, paints.paint, null);
                        else
                            oT.Graphics.drawPath(canvas, path, paints.paint);
                    }

                });
            }
        });
    }

    /**
     * Live mode only: draws the projected flight line and the aircraft at basePath's start
     * (horizontalPathOffset) and at its current altitude, clipped to the profile area.
     */
    private void drawLocationAndPrediction(Canvas canvas) {
        if (!pathIsAlongRoute && location != null) {
            canvas.save();
            canvas.clipRect(displayProfileRect);
            pointUiThread.set(horizontalPathOffset - visibleRect.left, displayProfileRect.bottom - (float) location.getAltitude() / verticalScale);
            // Slope angle of vertical speed over ground speed, both in pixels per second; it is
            // negated because y grows downwards, so a climb tilts the line up.
            double rotation = Math.atan(-(verticalSpeed.getValue() / verticalScale) / (location.getSpeed() / horizontalScale));
            float sin = (float) Math.sin(rotation);
            float cos = (float) Math.cos(rotation);
            // dashLength is the slope length of one interval, and launch, the whole line, holds
            // PROJECT_CLIMB_MINUTES × 60 / interval dashes. At 60 m/s, a 60 s interval, 50 m per
            // pixel and level flight, that gives 72 px dashes, and 4 minutes give 288 px.
            float dashLength = Math.max(1, (float) (location.getSpeed() * PROJECT_CLIMB_INTERVAL_SECONDS / horizontalScale / cos));
            float launch = Math.max(1, (float) (dashLength * (PROJECT_CLIMB_MINUTES * 60) / PROJECT_CLIMB_INTERVAL_SECONDS));
            fDashPathProjection[0] = fDashPathProjection[1] = dashLength;
            point2UiThread.set(pointUiThread.x + cos * launch, pointUiThread.y + sin * launch);
            // A solid black line goes down first and white dashes 1 px shorter overall go over it,
            // so white and black alternate once per interval.
            canvas.drawLine(pointUiThread.x, pointUiThread.y, point2UiThread.x, point2UiThread.y, paintProjectionBlack);
            point2UiThread.set(pointUiThread.x + cos * (launch - 1), pointUiThread.y + sin * (launch - 1));
            polyPathUiThread.reset();
            polyPathUiThread.moveTo(pointUiThread);
            polyPathUiThread.lineTo(point2UiThread);
            oT.Graphics.drawPathDashed(canvas, polyPathUiThread, fDashPathProjection, paintProjectionWhite, null);

            final Bitmap bmp = oT.Graphics.rotateBitmap(bmpAircraft, (float) oT.Geometry.rad2deg(rotation));
            canvas.drawBitmap(bmp, pointUiThread.x - bmp.getWidth() / 2f, pointUiThread.y - bmp.getHeight() / 2f, null);
            canvas.restore();
        }
    }

    /**
     * Terrain height in pixels at x pixels along the way, interpolated between the samples whose
     * positions bracket x. It is 0 without samples or when no pair brackets x; a single sample's
     * height is used everywhere.
     */
    private float terrainAltToPx(DrawingCacheRequest drCache, ProfileSegment drawingElement, float x) {
        if (drawingElement.getTerrainSize() < 1)
            return 0;
        if (drawingElement.getTerrainSize() < 2)
            return (float) drawingElement.getTerrain(0).elevation / drCache.verticalScale;
        ProfileSegment.TerrainElement segment = drawingElement.getTerrain(0);
        double sdist = segment.distanceFromStart / drCache.horizontalScale;
        for (int elev = 1; elev < drawingElement.getTerrainSize(); elev++) {
            ProfileSegment.TerrainElement segmentNext = drawingElement.getTerrain(elev);
            double sdistnext = segmentNext.distanceFromStart / drCache.horizontalScale;
            if (oT.eqgt(x, sdist) && oT.eqst(x, sdistnext))
                return (float) oT.Geometry.interpolateLinear(sdist, segment.elevation / drCache.verticalScale, sdistnext, segmentNext.elevation / drCache.verticalScale, x);
            sdist = sdistnext;
            segment = segmentNext;
        }
        return 0;
    }

    /**
     * Appends the terrain outline between start and end (pixels along the way) to path in tile
     * coordinates, raised by constantOffset pixels, walking forward or backward and opening with
     * moveTo or continuing with lineTo. Returns false, adding nothing, when no sample qualifies as
     * start or when start and end pick the same sample.
     */
    private boolean pathAlongTerrain(PolyPath path, DrawingCacheRequest drCache, ProfileSegment drawingElement, boolean forCorridor, float start, float end, float constantOffset, boolean forward, boolean moveToFirst) {
        int startIndex = -1, endIndex = drawingElement.getTerrainSize() - 1;
        double minDistance = Double.MAX_VALUE;
        for (int tri = 0; tri < drawingElement.getTerrainSize(); tri++) {
            ProfileSegment.TerrainElement e = drawingElement.getTerrain(tri);
            double sdist = e.distanceFromStart / drCache.horizontalScale;
            // startIndex becomes the sample passing the oT.eqst test against start with the
            // smallest start − sdist; endIndex becomes the first later sample passing the oT.eqgt
            // test against end, or else the last sample.
            if (oT.eqst(sdist, start)) {
                if (startIndex < 0 || oT.st(start - sdist, minDistance)) {
                    startIndex = tri;
                    minDistance = start - sdist;
                }
            } else if (oT.eqgt(sdist, end)) {
                endIndex = tri;
                break;
            }
        }

        if (startIndex < 0 || endIndex == startIndex)
            return false;

        float pathStart = forward ? start : end;
        float pathEnd = forward ? end : start;
        int step = forward ? 1 : -1;
        int idxStart = forward ? startIndex : endIndex;
        int idxEnd = forward ? endIndex : startIndex;

        ProfileSegment.TerrainElement segment = drawingElement.getTerrain(idxStart);
        float startX = pathStart - drCache.offsetInTilePx;
        // The first point is interpolated between the starting sample and its neighbour in the
        // walking direction; at x ≤ 0 the sample's own height is used.
        float startY = pathStart > 0
                ? (float) oT.Geometry.interpolateLinear(
                segment.distanceFromStart / drCache.horizontalScale,
                (forCorridor ? segment.maxElevationInCorridor : segment.elevation) / drCache.verticalScale,
                drawingElement.getTerrain(idxStart + step).distanceFromStart / drCache.horizontalScale,
                (forCorridor ? drawingElement.getTerrain(idxStart + step).maxElevationInCorridor : drawingElement.getTerrain(idxStart + step).elevation) / drCache.verticalScale,
                pathStart)
                : (float) (forCorridor ? segment.maxElevationInCorridor : segment.elevation) / drCache.verticalScale;
        startY = drCache.heightPx - startY - constantOffset;
        if (moveToFirst)
            path.moveTo(startX, startY);
        else
            path.lineTo(startX, startY);

        // Samples strictly between the two ends are added as they are; the end point is
        // interpolated between the last sample and its predecessor in walking order.
        if (Math.abs(idxEnd - idxStart) > 1)
            for (int i = idxStart + step; i != idxEnd; i += step) {
                segment = drawingElement.getTerrain(i);
                float x = (float) segment.distanceFromStart / drCache.horizontalScale;
                float y = (float) (forCorridor ? segment.maxElevationInCorridor : segment.elevation) / drCache.verticalScale;
                path.lineTo(x - drCache.offsetInTilePx, drCache.heightPx - y - constantOffset);
            }

        ProfileSegment.TerrainElement segmentBeforeEnd = drawingElement.getTerrain(idxEnd - step);
        ProfileSegment.TerrainElement segmentEnd = drawingElement.getTerrain(idxEnd);
        float endY = (float) oT.Geometry.interpolateLinear(
                segmentBeforeEnd.distanceFromStart / drCache.horizontalScale,
                (forCorridor ? segmentBeforeEnd.maxElevationInCorridor : segmentBeforeEnd.elevation) / drCache.verticalScale,
                segmentEnd.distanceFromStart / drCache.horizontalScale,
                (forCorridor ? segmentEnd.maxElevationInCorridor : segmentEnd.elevation) / drCache.verticalScale,
                pathEnd);
        path.lineTo(pathEnd - drCache.offsetInTilePx, drCache.heightPx - endY - constantOffset);

        return true;
    }

    /**
     * Cache key for one rendered tile. offsetInPathPx is read only by drawLevels and is left out
     * of equals and hashCode, so identical ways at different path positions share a tile; hashCode
     * also leaves out lengthPx, which stays consistent with equals.
     */
    private static class DrawingCacheRequest implements SizeOf {
        public final Way way;
        public final Way prevWay;
        public final Way nextWay;
        public final boolean metricAlt;
        public final float horizontalScale;
        public final float verticalScale;
        public final float offsetInPathPx;
        public final float offsetInTilePx;
        public final int lengthPx;
        public final int heightPx;

        public DrawingCacheRequest(Way way, Way prevWay, Way nextWay, boolean metricAlt, float horizontalScale, float verticalScale, float offsetInPathPx, float offsetInTilePx, int lengthPx, int heightPx) {
            this.way = way;
            this.prevWay = prevWay;
            this.nextWay = nextWay;
            this.metricAlt = metricAlt;
            this.horizontalScale = horizontalScale;
            this.verticalScale = verticalScale;
            this.offsetInPathPx = offsetInPathPx;
            this.offsetInTilePx = offsetInTilePx;
            // Sizes are at least 1 so Bitmap.createBitmap gets positive dimensions; equality
            // compares these clamped values.
            this.lengthPx = Math.max(1, lengthPx);
            this.heightPx = Math.max(1, heightPx);
        }

        @Override
        public int sizeOf() {
            // Key estimate: the ways' own sizes plus 18 for the scalar fields; drawingCache adds
            // the bitmap's bytes to this.
            return way.sizeOf() + (nextWay == null ? 0 : nextWay.sizeOf()) + (prevWay == null ? 0 : prevWay.sizeOf()) + 18;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DrawingCacheRequest))
                return false;
            DrawingCacheRequest other = (DrawingCacheRequest) obj;
            return (metricAlt == other.metricAlt
                    && oT.eq(horizontalScale, other.horizontalScale)
                    && oT.eq(verticalScale, other.verticalScale)
                    && oT.eq(offsetInTilePx, other.offsetInTilePx)
                    && lengthPx == other.lengthPx
                    && heightPx == other.heightPx
                    && Objects.equals(way, other.way)
                    && Objects.equals(prevWay, other.prevWay)
                    && Objects.equals(nextWay, other.nextWay));
        }

        @Override
        public int hashCode() {
            return Objects.hash(way, prevWay, nextWay, metricAlt, horizontalScale, verticalScale, offsetInTilePx, heightPx);
        }
    }

    /**
     * Holds up to 10 waypoint icons, built on demand for the five point types that drawRoute
     * labels; other keys give null and get no icon.
     */
    private final LruCache<ICoordinates, Bitmap> iconCache = new LruCache<ICoordinates, Bitmap>(10) {
        @Override
        protected Bitmap create(ICoordinates key) {
            Drawable icon = null;
            if (key instanceof Airport) {
                icon = Icons.getAirportIcon(context, (Airport) key, Icons.Themed.Map);
            } else if (key instanceof Navaid) {
                icon = Icons.getNavaidIcon(context, (Navaid) key, Icons.Themed.Map);
            } else if (key instanceof ReportingPoint) {
                icon = Icons.getReportingPointIcon(context, (ReportingPoint) key, Icons.Themed.Map);
            } else if (key instanceof UserWaypoint) {
                icon = Icons.getUserWaypointIcon(context, (UserWaypoint) key, Icons.Themed.Map);
            } else if (key instanceof Leg.CoordsWaypoint) {
                icon = Icons.getWaypointMarkerIcon(context, Icons.Themed.Map);
            }

            if (icon == null)
                return null;

            Bitmap iconBmp = oT.Graphics.cDrawable2Bitmap(icon);
            float profileMinimumWidth = oT.Graphics.cDP2PX(context, 42);
            // Icons narrower than 42 dp are enlarged by a quarter of their shortfall ratio, then
            // every icon is scaled by wpIconSize / 42 dp. At 2 px per dp, a 70 px icon gets (84 /
            // 70 − 1) / 4 + 1 = 1.05, times 50 / 84 gives 0.625, so 44 px.
            float factor = Math.max(0, profileMinimumWidth / iconBmp.getWidth() - 1.0f) / 4f + 1;
            factor = wpIconSize / profileMinimumWidth * factor;

            return Bitmap.createScaledBitmap(iconBmp, Math.max(1, Math.round(iconBmp.getWidth() * factor)), Math.max(1, Math.round(iconBmp.getHeight() * factor)), true);
        }
    };
    /**
     * Terrain and airspace data per way, built with the two widths; the tiles of a way and of its
     * neighbours reuse the same entries.
     */
    private final LruCache<Way, SingleSegment> lruSegments = new LruCache<Way, SingleSegment>(10) {
        @Override
        protected SingleSegment create(Way way) {
            return new SingleSegment(context, way, 0.0, CENTER_WIDTH, CORRIDOR_WIDTH);
        }
    };
    /**
     * Rendered tiles, bounded by sizeOf (key estimate plus bitmap bytes). create draws in layers:
     * sky, level lines, corridor terrain at half alpha, airspaces, then centre terrain on top. A
     * tile without neighbours uses its way's segment directly; otherwise a JoinedSegment combines
     * it with the neighbouring ways' segments.
     */
    private final LruCache<DrawingCacheRequest, Bitmap> drawingCache = new LruCache<DrawingCacheRequest, Bitmap>(52531250) {
        @Override
        protected int sizeOf(DrawingCacheRequest key, Bitmap value) {
            return key.sizeOf() + value.getByteCount();
        }

        @Override
        protected Bitmap create(DrawingCacheRequest key) {
            Bitmap bitmap = Bitmap.createBitmap(key.lengthPx, key.heightPx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            paintSky.update(context, key.heightPx, key.verticalScale);
            canvas.drawPaint(paintSky);
            drawLevels(canvas, key);

            ProfileSegment segment;
            if (key.prevWay == null && key.nextWay == null)
                segment = lruSegments.get(key.way);
            else
                segment = new JoinedSegment(
                        lruSegments.get(key.way),
                        key.prevWay == null ? null : lruSegments.get(key.prevWay),
                        key.nextWay == null ? null : lruSegments.get(key.nextWay));

            drawTerrain(canvas, key, segment, true);
            drawAirspaces(canvas, key, segment);
            drawTerrain(canvas, key, segment, false);
            return bitmap;
        }
    };

    /**
     * Keeps the profile in step with the active route.
     */
    final Route.OnRouteListener routeListener = new Route.OnRouteListener() {
        @Override
        public void onRemovedLeg(Route route, int iRemovedIndex) {
            // Dropping below two legs clears the path only when the path is the route's.
            if (route.getLegCount() < 2 && pathIsAlongRoute)
                setPath(null, true);
        }
        @Override
        public void onAddedLeg(Route route) {
        }
        @Override
        public void onLegsUpdated(Route route) {
            // The route conversion runs in the background. Afterwards the buffered frame is marked
            // stale, and either the route path is rebuilt, which also reprojects the route, or, in
            // live mode, only the route is reprojected onto the live path.
            oT.Threading.executeOnExecutor(clsThreading.TaskType.Misc, new BackgroundTask.Void() {
                @Override
                public void doInBackground() {
                    updateRoute2Display(route);
                }
                @Override
                public void onTaskFinished() {
                    if (foregroundBitmap != null)
                        foregroundBitmap.setForegroundInvalid();
                    if (pathIsAlongRoute)
                        setPathFromRoute(route);
                    else {
                        projectRouteAlongPath();
                        invalidate();
                    }
                }
            });
        }

    };

    /**
     * Highlight changes either reproject the marker or clear it, and then redraw.
     */
    final HighlightsOverlay.Listener highlightsListener = visible -> {
        if (!visible)
            projectedHighlightedCoords = -1;
        else
            projectHighlightedCoordsAlongPath();
        invalidate();
    };

}

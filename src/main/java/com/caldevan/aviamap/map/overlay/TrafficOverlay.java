/*
 * Draws live air-traffic targets on the map and keeps them current. Traffic reports arrive through
 * a GDL90 listener and are stored in `targets`, keyed by unique target id. They are copied into
 * the `drawTargets` snapshot at most about once per second, or right away when the cleaner removes
 * stale entries. `draw` paints icons and projected paths from that snapshot in a first pass, then
 * callsign and altitude labels in a second pass that skips labels overlapping anything already
 * drawn. Own altitude for relative labels comes from a local broadcast, and rotated and scaled
 * icons are cached by `IconRequest`.
 */
package com.caldevan.aviamap.map.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.melvetro.gdl90.GDL90Receiver;
import co.melvetro.gdl90.Message;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.gdl90.messages.TrafficReport;
import co.melvetro.ot.geospatial.BoundingBox;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.PairList;
import co.melvetro.ot.utilities.SizeOf;
import co.melvetro.ot.utilities.cache.ContextAwareLru;

import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.UnitPrefs;

import java.net.BindException;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

//TODO: Mit wirklichem traffic visualisieren
public class TrafficOverlay extends AviaOverlay {
    /**
     * When true, the constructor posts the dummy-spawning runnable instead of adding the GDL90
     * listener and starting the cleaner, so stale targets are never pruned in that mode.
     */
    private static final boolean DUMMY_TRAFFIC_ENABLED = false;

    private static final int DEFAULT_ICON_SIZE_DP = 65; //This is the default Icon size in dp, which is later scaled via the scaleFactor
    /**
     * Caps the zoom-derived icon scale in draw, and also sizes maxIconSize, e.g. 65 dp × 0.95 =
     * 61.75 dp before conversion to pixels.
     */
    private static final double MAX_SCALE_FACTOR = 0.95;
    private static final int PROJECTED_PATH_WIDTH_DP = 2;
    /**
     * Used unconditionally when the source is SafeSky, and as the fallback when the UDP port
     * preference is absent.
     */
    private static final int SAFE_SKY_UDP_PORT = 4000;
    /**
     * Compared against TrafficTarget.reception, so age counts from when the report was received
     * here.
     */
    private static final long STALE_THRESHOLD = 10000;    // Remove targets older than 10 seconds
    private static final long CLEANUP_INTERVAL = 5000;     // Check every 5 seconds
    private static final long REDRAW_INTERVAL = 1000;     // redraw every 1 second
    private static final long DUMMY_TRAFFIC_INTERVAL = 500;     // spawns a dummy every half second
    // Initialize altitude to a default value (e.g., 0)
    private final AtomicInteger latestAltitude = new AtomicInteger(0);
    private final MainActivity activity;
    private final int maxIconSize;
    /**
     * Live store written by the listener, cleaner and dummy runnable; a newer report with the same
     * unique id replaces the older entry.
     */
    private final ConcurrentHashMap<Integer, TrafficTarget> targets = new ConcurrentHashMap<>();
    /**
     * Snapshot that draw iterates; it is refreshed from targets only by the throttled updates and
     * by the cleaner, so it can lag targets.
     */
    private final ConcurrentHashMap<Integer, TrafficTarget> drawTargets = new ConcurrentHashMap<>();
    /**
     * Screen points occupied in the current frame: icon centers from the first pass, then label
     * anchors from the second; used for overlap tests.
     */
    private final PairList<TrafficTarget, PointF> drawnTargets = new PairList<>();
    /**
     * Targets whose scale factor reached 0.8, paired with that factor, which get labels in the
     * second pass.
     */
    private final PairList<TrafficTarget, Float> drawLabelTargets = new PairList<>();
    private final BroadcastReceiver broadcastReceiver;
    private final Handler cleanupHandler = new Handler(Looper.getMainLooper());
    private final Handler dummyTrafficHandler = new Handler(Looper.getMainLooper());
    // store last redraw, to prevent too many redraws
    private final AtomicLong lastRedraw = new AtomicLong(0);
    private final LocalBroadcastManager localBroadcastManager;
    private final Paint mPaintText;
    private final Paint mPaintProjectedPath;
    /**
     * Passed back into toMapPixels on each call and replaced by its result; point is reused across
     * both drawing passes.
     */
    private PointF point = null, point2 = null;
    /**
     * Largest label width and height seen so far; it only grows, and left and top stay 0, so right
     * and bottom equal the size.
     */
    private final Rect maxTextBounds = new Rect(0, 0, 0, 0);
    /**
     * Longest on-screen projected path in pixels, used to widen the draw bounding box; reset to 0
     * whenever the zoom level changes.
     */
    private int maxProjectionLength = 0;
    private boolean enabled = true;
    private TrafficSources trafficSource = TrafficSources.SafeSky;
    private AltitudeModes altitudeMode = AltitudeModes.Relative;
    /**
     * Seconds, since loadSettings multiplies the preference by 60, e.g. the default 4 gives 240 s;
     * 0 disables path drawing.
     */
    private int projectedPathLength_Sec = 0;
    private UnitPrefs unitPrefs = null;
    //GDL90
    private final GDL90Receiver.Listener trafficListener = new GDL90Receiver.Listener() {
        // Makes the bind-failure toast appear once; it is reset when a traffic report arrives, so
        // a later bind failure is reported again.
        private boolean shownError = false;

        @Override
        public void onError(Exception e) {
            // Only a BindException produces a toast; every other error is ignored here.
            if (!shownError && activity != null && e instanceof BindException) {
                Toast.makeText(activity, R.string.traffic_udp_bind_failed, Toast.LENGTH_LONG).show();
                shownError = true;
            }
        }

        @Override
        public void onNewMessage(Message message) {
            // Only messages with id 20 are handled, and they are cast to TrafficReport.
            if (message.id == 20) {
                shownError = false;
                targets.put(((TrafficReport) message).getUniqueTargetId(), new TrafficTarget((TrafficReport) message));

                final long now = System.currentTimeMillis();
                // Throttles redraws: if the last redraw was at t, a report at t+400 ms is only
                // stored, while one at t+1200 ms refreshes the snapshot and invalidates the map.
                if (now - lastRedraw.get() > REDRAW_INTERVAL) {
                    drawTargets.clear();
                    drawTargets.putAll(targets);
                    lastRedraw.set(now);
                    triggerOverlayUpdate();
                }
            }
        }
    };
    //Cleaner
    private final Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            // Stale keys are collected first and removed afterwards, so the map is not modified
            // inside its own forEach.
            long now = System.currentTimeMillis();
            final HashSet<Integer> keysToRemove = new HashSet<>();
            targets.forEach((key, target) -> {
                if (now - target.reception > STALE_THRESHOLD)
                    keysToRemove.add(key);
            });
            // Remove the stale targets from the ConcurrentHashMap
            if (!keysToRemove.isEmpty()) {
                keysToRemove.forEach(targets::remove);
                //Then make a Draw-backup
                drawTargets.clear();
                // The snapshot is rebuilt even though the throttle may not allow it yet, so
                // removed targets disappear without waiting.
                drawTargets.putAll(targets);
                //Then trigger redraw immediately(!)
                triggerOverlayUpdate();
            }
            // Reposts itself until finalize removes it. A target received just after a check is
            // age 5 s, then exactly 10 s (not stale), and is removed at about 15 s.
            cleanupHandler.postDelayed(this, CLEANUP_INTERVAL);
        }
    };
    private final Runnable dummyTrafficRunnable = new Runnable() {
        @Override
        public void run() {
            TrafficReport dummy = new TrafficReport(new Coordinates(52.0, 10.5)); // Example: Central Europe
            // Each run adds a new dummy report at the same fixed coordinates.
            targets.put(dummy.getUniqueTargetId(), new TrafficTarget(dummy));

            final long now = System.currentTimeMillis();
            if (now - lastRedraw.get() > REDRAW_INTERVAL) {
                drawTargets.clear();
                drawTargets.putAll(targets);
                lastRedraw.set(now);
                triggerOverlayUpdate();
            }
            // Reposts itself every 500 ms until finalize removes the callback.
            dummyTrafficHandler.postDelayed(this, DUMMY_TRAFFIC_INTERVAL);
        }
    };
    /**
     * Cache budget of 5 × 1024 × 1024 = 5,242,880 units, counted by sizeOf as bitmap bytes plus 24
     * per key.
     */
    private final ContextAwareLru<IconRequest, Bitmap> lruIcons = new ContextAwareLru<IconRequest, Bitmap>(5 * 1024 * 1024) {
        @Override
        protected Bitmap create(Context c, IconRequest req) {
            Bitmap bmp = oT.Graphics.getDrawableAsBitmap(c, req.iconResId);
            // Rotation is skipped when the heading is Invalid, and for the airship and parachute
            // icons, which are always drawn unrotated.
            if (req.headingType != TrafficReport.HeadingTypes.Invalid && req.iconResId != R.drawable.traffic_airship && req.iconResId != R.drawable.traffic_parachute)
                bmp = oT.Graphics.rotateBitmap(bmp, (float) req.heading);
            // For example, scale 0.8 gives round(0.8 × 65) = 52, used for both width and height.
            int iconSize = (int) Math.round(req.scaleFactor * (double) DEFAULT_ICON_SIZE_DP);
            bmp = oT.Graphics.scaleBitmap(c, bmp, iconSize, iconSize);
            return bmp;
        }

        @Override
        protected int sizeOf(IconRequest req, Bitmap val) {
            return req.sizeOf() + val.getByteCount();
        }
    };

    public TrafficOverlay(MainActivity activity) {
        super(activity);
        this.activity = activity;

        // Runs before the listener is added, so the receiver's port is already set from
        // preferences.
        this.loadSettings();

        if (DUMMY_TRAFFIC_ENABLED)
            dummyTrafficHandler.postDelayed(dummyTrafficRunnable, DUMMY_TRAFFIC_INTERVAL);
        else {
            Data.GDL90Receiver.addListener(trafficListener);
            // Start cleaner
            cleanupHandler.postDelayed(cleanupRunnable, CLEANUP_INTERVAL);
        }

        // Set up the BroadcastReceiver to listen for location updates
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A failing extra read is only printed, and latestAltitude keeps its previous
                // value.
                try {
                    // Extract altitude data from the intent
                    if (intent.hasExtra("dAlt"))
                        latestAltitude.set((int) Math.round(intent.getDoubleExtra("dAlt", 0)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Get the LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        // Register the receiver to listen for broadcasts with the action "HEADING_POSITION"
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("HEADING_POSITION"));

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);

        mPaintText.setColor(oT.getColor(activity, co.melvetro.ot.R.color.black));
        // Only the initial size; draw overwrites text size and stroke width for each label.
        mPaintText.setTextSize(30f);
        mPaintText.setStrokeWidth(1.5f);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);

        mPaintProjectedPath = new Paint();
        mPaintProjectedPath.setColor(oT.getColor(activity, co.melvetro.ot.R.color.TextColorDarkGray));
        mPaintProjectedPath.setStyle(Paint.Style.STROKE);
        mPaintProjectedPath.setStrokeWidth(oT.Graphics.cDP2PX(activity, (float) PROJECTED_PATH_WIDTH_DP));
        mPaintProjectedPath.setAntiAlias(false);

        // Pixel size of an icon at the maximum scale, used when widening the bounding box in draw.
        maxIconSize = oT.Graphics.cDP2PX(activity, DEFAULT_ICON_SIZE_DP * MAX_SCALE_FACTOR);
    }

    /**
     * Called at the activity's destroy: the receiver's listener keeps this overlay reachable, so
     * finalize alone would never run.
     */
    @Override
    public void onDetach(MapView mapView) {
        super.onDetach(mapView);
        // Called directly so the listener, handler callbacks and broadcast receiver are released
        // when the overlay is detached.
        finalize();
    }

    @Override
    protected void finalize() {
        Data.GDL90Receiver.removeListener(trafficListener);
        cleanupHandler.removeCallbacks(cleanupRunnable);
        dummyTrafficHandler.removeCallbacks(dummyTrafficRunnable);
        // Guarded because finalize can also run from garbage collection.
        if (localBroadcastManager != null && broadcastReceiver != null)
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean isOverlayVisible() {
        // Checks the live targets map, not the snapshot, so the overlay counts as visible while
        // any target is stored.
        return super.isOverlayVisible() && enabled && !targets.isEmpty();
    }

    @Override
    protected void draw(Canvas canvas) throws Exception {
        if (!enabled) return;

        // Expand bounding box
        final int expansionPxls = (int) Math.round(Math.max(maxProjectionLength, maxIconSize + Math.max(maxTextBounds.width(), maxTextBounds.height() * 3)) * 1.2);

        // Margin example: no path yet, maxIconSize 160, text bounds 120×30 give max(120, 90) =
        // 120, so (160 + 120) × 1.2 = 336 px. Icons, paths and labels near the screen edge still
        // draw.
        BoundingBox expandedBox = extendBoundingBoxByPixel(ScreenBoundingBox, expansionPxls);

        drawnTargets.clear();
        drawLabelTargets.clear();

        // Draw targets on Canvas
        for (TrafficTarget target : drawTargets.values()) {

            // Targets outside the widened box are skipped entirely: no path, icon or label.
            if (!expandedBox.areCoordsInside(target.trafficReport.Coordinates3D))
                continue;

            point = toMapPixels(target.trafficReport.Coordinates3D.lat(), target.trafficReport.Coordinates3D.lng(), point);

            // A path needs projection enabled, a valid positive velocity, and a true track or true
            // heading as its direction.
            if (projectedPathLength_Sec > 0 && !target.trafficReport.VelocityInvalid && target.trafficReport.Velocity > 0
                    && (target.trafficReport.HeadingType == TrafficReport.HeadingTypes.TrueTrack || target.trafficReport.HeadingType == TrafficReport.HeadingTypes.TrueHeading)) {
                // Projected distance is velocity × seconds, e.g. 50 × 240 = 12000 in the units
                // getDestination uses.
                Coordinates pathDestination = oT.Geo.getDestination(target.trafficReport.Coordinates3D, target.trafficReport.Heading, target.trafficReport.Velocity * projectedPathLength_Sec);
                point2 = toMapPixels(pathDestination.lat(), pathDestination.lng(), point2);
                // Draw a line indicating the projected flight path
                canvas.drawLine(point.x, point.y, point2.x, point2.y, mPaintProjectedPath);
                // Remembered so the next frame's bounding box is widened by at least this many
                // pixels.
                maxProjectionLength = Math.max(maxProjectionLength, Math.round(oT.Graphics.getDistance(point, point2)));
            }

            //dependent on zoomLevel
            final float scaleFactor = (float) Math.min(MAX_SCALE_FACTOR, getScaleFactorForIcons(context, projection, target.trafficReport.Coordinates3D.lat()));

            // get bitmap from cache by IconRequest.
            Bitmap baseBitmap = lruIcons.get(context, new IconRequest(target.trafficReport, scaleFactor));
            // Calculate the position to draw the bitmap (centered at the point)
            final float left = point.x - (baseBitmap.getWidth() / 2f);
            // Centers the bitmap on the target's screen point.
            final float top = point.y - (baseBitmap.getHeight() / 2f);

            canvas.drawBitmap(baseBitmap, left, top, null);

            // A copy is stored because point is reused for the next target.
            drawnTargets.add(target, new PointF(point.x, point.y));

            // With the 0.95 cap, labels appear only for scale factors from 0.8 to 0.95.
            if (scaleFactor >= 0.8)
                drawLabelTargets.add(target, scaleFactor);
        }

        // Draw labels after targets so they can be on top
        final double referenceAltitude = (altitudeMode == AltitudeModes.Relative ? (double) latestAltitude.get() : 0);

        // Runs after every icon has been drawn, so labels end up on top.
        for (var tDrawLabel : drawLabelTargets) {
            // NOTE: We can skip the updating of bboxes here, since we have a huge margin around the screen

            float rescaledIconSizePx = oT.Graphics.cDP2PX(context, Math.round(tDrawLabel.second * DEFAULT_ICON_SIZE_DP));
            // Recomputes the screen point because point now holds the last icon's position.
            point = toMapPixels(tDrawLabel.first.trafficReport.Coordinates3D.lat(), tDrawLabel.first.trafficReport.Coordinates3D.lng(), point);
            // Moves the anchor below the icon center, e.g. a 160 px icon with 30 px text gives
            // 53.3 + 15 = 68.3 px down.
            point.y += (rescaledIconSizePx / 3f + mPaintText.getTextSize() / 2);

            boolean overlapDetected = false;
            for (var pair : drawnTargets) {
                // Any other icon center or earlier label within half the icon size counts as an
                // overlap; the target's own icon is excluded by identity.
                if ((pair.first != tDrawLabel.first) && oT.Graphics.getDistance(point, pair.second) < rescaledIconSizePx / 2) {
                    overlapDetected = true;
                    break;
                }
            }

            if (!overlapDetected) {
                // Recorded so later labels also avoid this one.
                drawnTargets.add(tDrawLabel.first, new PointF(point.x, point.y));

                // Text is 18% of the icon size, e.g. 160 px gives 28.8 px text with a 1.44 px
                // stroke.
                mPaintText.setTextSize(rescaledIconSizePx * 0.18f);
                mPaintText.setStrokeWidth(mPaintText.getTextSize() / 20.0f);

                // An empty callsign is skipped; otherwise the anchor moves down 0.8 text heights
                // for the altitude line.
                if (!tDrawLabel.first.trafficReport.CallSign.isEmpty()) {
                    updateMaxTextBounds(drawText(canvas, mPaintText, point, tDrawLabel.first.trafficReport.CallSign));
                    point.y += mPaintText.getTextSize() * 0.8f;
                }

            } else
                continue;//skip the altitude if (first)the identifier would be overlapping

            if (!tDrawLabel.first.trafficReport.AltitudeInvalid) {
                // In Absolute mode the reference is 0, so this is the raw altitude; in Relative
                // mode, e.g. 1500 − 1200 = 300.
                double targetAlt = tDrawLabel.first.trafficReport.Coordinates3D.altitude() - referenceAltitude;
                // Formats the meter value into the user's height unit with 0 decimals.
                String altitudeString = oT.Conversion.format(context, targetAlt, "m", unitPrefs.getUnitHeightAndAltitude(), 0, false);

                // A target above the reference gets "+"; one at or below it gets "-".
                if (altitudeMode == AltitudeModes.Relative)
                    altitudeString = (tDrawLabel.first.trafficReport.Coordinates3D.altitude() > referenceAltitude ? "+" : "-") + altitudeString;

                //draw the text
                updateMaxTextBounds(drawText(canvas, mPaintText, point, altitudeString));
            }
        }
    }

    @Override
    protected void updatePaintsForZoomlevel(int zoomlevel) {
        // Resetting lets the margin be recalculated from path lengths measured at the new zoom.
        maxProjectionLength = 0;
    }

    @Override
    public void trimMemory() {
        // Drops every cached icon; the cache rebuilds them on the next draw.
        lruIcons.evictAll();
    }

    public void loadSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference holds an enum index as a string, so the enum constant order must match
        // the stored values.
        trafficSource = TrafficSources.values()[oT.cInt(sharedPref.getString("pref_Traffic_Source", Data.Preferences.Defaults.TrafficSource))];
        enabled = sharedPref.getBoolean("pref_Traffic_Enabled", true);
        altitudeMode = AltitudeModes.values()[oT.cInt(sharedPref.getString("pref_Traffic_AltitudeMode", Data.Preferences.Defaults.TrafficAltitudeMode))];
        // Preference value in minutes, stored here as seconds.
        projectedPathLength_Sec = sharedPref.getInt("pref_ProjectedFlightPath_Length", 4) * 60;
        unitPrefs = UnitPrefs.getInstance(context);//ToDo: Register OnPreferenceChangeListener

        // SafeSky always uses its fixed port, other sources use the configured one
        Data.GDL90Receiver.setPort(trafficSource == TrafficSources.SafeSky ? SAFE_SKY_UDP_PORT : oT.cInt(sharedPref.getString("pref_Traffic_UdpPort", String.valueOf(SAFE_SKY_UDP_PORT))));

        // Redraws so the changed settings show immediately.
        triggerOverlayUpdate();
    }

    /**
     * Only right and bottom are updated, because left and top stay 0 and size equals those
     * coordinates.
     */
    private void updateMaxTextBounds(Rect tRect) {
        if (tRect.height() > maxTextBounds.height())
            maxTextBounds.bottom = tRect.height();
        if (tRect.width() > maxTextBounds.width())
            maxTextBounds.right = tRect.width();
    }

    private void triggerOverlayUpdate() {
        if (activity != null) {
            if (activity.aggregateFastTilesOverlay != null)
                activity.aggregateFastTilesOverlay.clearMemoryCacheWhenIdle();
        }
        // The map is invalidated even when the activity is null.
        invalidateMapView();
    }

    /**
     * Only the four listed address types get type-specific icons; any other address type, or an
     * unlisted traffic type, falls back to traffic_dot.
     */
    private static int getIconResId(TrafficReport report) {
        switch (report.AddressType) {
            case ADSB_ICAO_Address:
            case ADSB_SelfSigned_Address:
            case TISB_ICAO_Address:
            case TISB_TrackFile_ID:
                // Determine the specific icon based on TrafficType
                switch (report.TrafficType) {
                    case UltraLight:
                    case Light:
                        return R.drawable.traffic_light_aircraft;

                    case Small:
                        return R.drawable.traffic_medium_aircraft;

                    case Large:
                    case Heavy:
                    case HighVortexLarge:
                        return R.drawable.traffic_heavy_aircraft;

                    case HighlyManeuverable:
                        return R.drawable.traffic_military;

                    case Rotorcraft:
                        return R.drawable.traffic_helicopter;

                    case Glider:
                        return R.drawable.traffic_glider;

                    case LighterThanAir:
                        return R.drawable.traffic_airship;

                    case UAV:
                        return R.drawable.traffic_uav;

                    case Parachutist:
                        return R.drawable.traffic_parachute;

                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return R.drawable.traffic_dot;
    }

    /**
     * Ordinal order must stay fixed, since loadSettings indexes values() with the stored
     * preference.
     */
    public enum TrafficSources {
        SafeSky,
        AdsbReceiver
    }

    /**
     * Relative labels subtract the latest own altitude; Absolute labels show the raw altitude.
     */
    public enum AltitudeModes {
        Relative,
        Absolute
    }

    /**
     * reception is set at construction and drives staleness in the cleaner.
     */
    private static class TrafficTarget {
        TrafficReport trafficReport;
        long reception;

        public TrafficTarget(TrafficReport trafficReport) {
            this.reception = System.currentTimeMillis();
            this.trafficReport = trafficReport;
        }
    }

    /**
     * Cache key: reports with the same icon, heading type, rounded heading and rounded scale share
     * one bitmap.
     */
    private static class IconRequest implements SizeOf {
        public final int iconResId;
        public final TrafficReport.HeadingTypes headingType;
        public final double heading;
        public final double scaleFactor;

        public IconRequest(TrafficReport report, double scaleFactor) {
            super();
            iconResId = getIconResId(report);
            headingType = report.HeadingType;
            // Rounds to the nearest 5°, e.g. 137 becomes 135 and 138 becomes 140.
            heading = (long) (Math.round(report.Heading / 5d) * 5d);
            //round float to 2 digits
            this.scaleFactor = Math.round(scaleFactor * 100.0) / 100.0;
        }

        /**
         * Equality covers all four fields, the same ones hashCode uses.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof IconRequest)) return false;
            IconRequest that = (IconRequest) o;
            return iconResId == that.iconResId &&
                    Double.compare(that.heading, heading) == 0 &&
                    Double.compare(that.scaleFactor, scaleFactor) == 0 &&
                    headingType == that.headingType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(iconResId, headingType, heading, scaleFactor);
        }

        @Override
        public int sizeOf() {
            // Fixed cost for each key, added to the bitmap bytes in the cache's sizeOf.
            return 24;
        }
    }
}

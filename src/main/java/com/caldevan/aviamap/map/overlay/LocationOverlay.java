/*
 * Draws the aircraft icon at the activity's latest location, rotated to the current heading. When
 * the aircraft is moving, it also draws a projected flight path ahead of it. The location and
 * heading are read from the MainActivity's locationHandling on each draw, and the path settings
 * come from shared preferences via loadSettings. The path is a solid black line under a white
 * dashed line. Each dash is as long as the distance flown in one interval, so the dashes count off
 * intervals.
 */
package com.caldevan.aviamap.map.overlay;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.preference.PreferenceManager;

import co.melvetro.mapboxsdk.overlay.Overlay;
import co.melvetro.mapboxsdk.views.MapView;
import co.melvetro.ot.R;
import co.melvetro.ot.graphics.PolyPath;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.Tools;

public class LocationOverlay extends Overlay
{
    private final Paint mPaint_FlightPath_Black;
    private final Paint mPaint_FlightPath_White;
    /**
     * The white paint is 2 px narrower than this width, so the black line shows as a border around
     * it.
     */
    private final int projectedPathWidth;
    private final MainActivity context;
    private Bitmap rawAircraft;
    /**
     * Caches the rotated icon. The initial heading of -1 and the null bitmap force a first
     * rotation, and the icon is rebuilt only when the heading changes.
     */
    private Bitmap rotatedAircraft = null;
    private float heading = -1;
    private Location location;
    private PointF point;
    /**
     * point2, fDashPath and polyPath are reused on every draw to avoid per-frame allocations.
     */
    private final PointF point2 = new PointF();
    private final float[] fDashPath = new float[2];
    private int projectedPathLength_Sec;
    private int projectedPathInterval_Sec;
    private final PolyPath polyPath = new PolyPath();
    private boolean bHidden = false;

    public LocationOverlay(MainActivity context)
    {
        this.context = context;

        projectedPathWidth = oT.Graphics.cDP2PX(context, 2f);
        loadSettings();

        mPaint_FlightPath_Black = new Paint();
        mPaint_FlightPath_Black.setColor(oT.getColor(context,R.color.black));
        mPaint_FlightPath_Black.setStyle(Paint.Style.STROKE);
        mPaint_FlightPath_Black.setStrokeWidth(projectedPathWidth);
        mPaint_FlightPath_Black.setAntiAlias(false);

        mPaint_FlightPath_White = new Paint();
        mPaint_FlightPath_White.setColor(oT.getColor(context,R.color.white));
        mPaint_FlightPath_White.setStyle(Paint.Style.STROKE);
        mPaint_FlightPath_White.setStrokeWidth(projectedPathWidth-2);
        mPaint_FlightPath_White.setAntiAlias(false);

        setOverlayIndex(40);
    }

    public void loadSettings() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        rawAircraft = oT.Graphics.getDrawableAsBitmap(context, Tools.getAircraftIcon(context, Data.eIconDisplayTypes.Map));

        // The length is stored in minutes, so the default of 4 becomes 240 s; the interval
        // defaults to 60 s.
        projectedPathLength_Sec = sharedPrefs.getInt("pref_ProjectedFlightPath_Length", 4)*60;
        projectedPathInterval_Sec = sharedPrefs.getInt("pref_ProjectedFlightPath_Interval", 60);
    }

    public boolean getHidden(){
        return bHidden;
    }

    /**
     * Only the flag changes here; no redraw is requested, so the change shows on the next draw.
     */
    public void setHidden(boolean hidden){
        if(bHidden!=hidden)
        {
            bHidden = hidden;
        }
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView) {
        // Nothing is drawn before the first fix or while hidden.
        if (context.locationHandling.latestLocation==null || bHidden)
            return;

        location = context.locationHandling.latestLocation;
        point = mapView.getProjection().toMapPixels(location.getLatitude(), location.getLongitude(), point);

        // A path length of 0 turns the projection off entirely.
        if ((projectedPathLength_Sec > 0) && (location.getSpeed() > 0.25))    //> 0.25m/s (~ 1km/h)
        {
            // Pixels flown in one interval are speed × interval divided by metres per pixel; 50
            // m/s × 60 s at 10 m/px gives 300 px. Both values are clamped to at least 1 px.
            float projectedPathRadius_Pixels = (float) (location.getSpeed() * projectedPathInterval_Sec / mapView.getProjection().groundResolutionPx(location.getLatitude()));
            projectedPathRadius_Pixels = Math.max(1, projectedPathRadius_Pixels);
            // The total is one dash length per interval in the path length; 240 s / 60 s × 300 px
            // gives 1200 px.
            float projectedPathRadius_Pixels_Total = Math.max(1, projectedPathLength_Sec * projectedPathRadius_Pixels / projectedPathInterval_Sec);

            fDashPath[0] = projectedPathRadius_Pixels;
            fDashPath[1] = projectedPathRadius_Pixels;

            // The heading is in degrees clockwise from north. x grows with sin and y shrinks with
            // cos because screen y points down; a heading of 90 gives a line straight to the
            // right.
            double headingInRadians = (context.locationHandling.heading / 180.0) * Math.PI;
            float sinHeading = (float)Math.sin(headingInRadians);
            float cosHeading = (float)Math.cos(headingInRadians);

            point2.set(point.x + projectedPathRadius_Pixels_Total * sinHeading, point.y - projectedPathRadius_Pixels_Total * cosHeading);
            canvas.drawLine(point.x, point.y, point2.x, point2.y, mPaint_FlightPath_Black);

            // The white dashes stop 1 px short so that the black line's tip stays visible.
            float projectedPathRadius_Pixels_Total_Less1 = projectedPathRadius_Pixels_Total - 1;
            point2.set(point.x + projectedPathRadius_Pixels_Total_Less1 * sinHeading, point.y - projectedPathRadius_Pixels_Total_Less1 * cosHeading);
            polyPath.reset();
            polyPath.moveTo(point);
            polyPath.lineTo(point2);
            oT.Graphics.drawPathDashed(canvas, polyPath, fDashPath, mPaint_FlightPath_White, null);
        }

        if (rotatedAircraft==null || context.locationHandling.heading!=heading) {
            heading = context.locationHandling.heading;
            rotatedAircraft = oT.Graphics.rotateBitmap(rawAircraft, heading);
        }

        // Centres the icon on the location; point is overwritten by toMapPixels on the next draw,
        // so shifting it in place is harmless.
        point.x -= (rotatedAircraft.getWidth()/2f);
        point.y -= (rotatedAircraft.getHeight()/2f);
        rotatedAircraft.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(rotatedAircraft, point.x, point.y, null);
    }
}

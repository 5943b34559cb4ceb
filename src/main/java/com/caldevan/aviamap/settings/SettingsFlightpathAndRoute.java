/*
 * Settings screen for the projected flight path and the route. It loads the stored preferences
 * into an icon combo box, a length seek bar, two interval radio buttons and a
 * direct-to-next-waypoint checkbox, and each listener writes its change straight back to the
 * default SharedPreferences. The seek bar uses a nonlinear scale translated by two mapping
 * methods, and the stored interval in seconds depends on both the radio choice and the length
 * band. Paints and bitmaps for a SurfaceView preview are built when its surface is created, and
 * updatePreview redraws a sample route, waypoint, dashed path and aircraft after each change.
 */
package com.caldevan.aviamap.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import co.melvetro.ot.graphics.PolyPath;
import co.melvetro.ot.oT;
import co.melvetro.ot.views.EdgeToEdgeActivity;
import co.melvetro.views.FancyComboBox;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.SettingsFlightpathAndRouteBinding;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.Tools;

public class SettingsFlightpathAndRoute extends EdgeToEdgeActivity
{
    /**
     * Band boundaries in minutes: lengths below 10 use 30/60 s, 10 to 19 use 60/300 s, and 20 and
     * above use 300/600 s, as chosen in getIntervalValue and labelled in updateTextsAndPreview.
     */
    private final int THRESHOLD_MEDIUM_INTERVALS = 10;
    private final int THRESHOLD_LONG_INTERVALS = 20;
    /**
     * Projection length in minutes that fills the preview width; longer projections zoom the
     * preview out instead of lengthening the line.
     */
    private final int DEFAULT_PREVIEW_WIDTH_MINUTES = 13;

    SettingsFlightpathAndRouteBinding ui;

    private SurfaceView surface_Preview = null;
    private Paint mPaint_FlightPath_Black;
    private Paint mPaint_FlightPath_White;
    private Paint mPaint_NextWP, mPaint_Route;

    private TextView txt_ProjectionLength;
    private SeekBar seekBar_ProjectionLength;
    private RadioButton radio_IntervalShort;
    private RadioButton radio_IntervalLong;
    private CheckBox DirectToNextWPCheckbox;

    private Context context;
    /**
     * Length from the last seek bar change, compared with the new length to detect when a band
     * boundary is crossed.
     */
    private int previousFlightPathLength;

    private SharedPreferences prefs;

    private Bitmap Aircraft;					//the aircraft's bitmap
    /**
     * Stroke width of the black path outline; the white stroke is 2 pixels narrower, so one pixel
     * of black shows on each side.
     */
    private int projectedPathWidth;
    private Bitmap Waypoint;

    /**
     * Dash pattern for the direct-to-next-waypoint line, scaled in surfaceCreated from the pattern
     * in Data.Device.
     */
    private float[] fDashPathEffectNextWP;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ui = ui.inflate(getLayoutInflater());
        setContentView(ui.getRoot());

        this.context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The icon is kept as an ordinal of eAircraftIconVariants, the same form the combo
        // listener writes back.
        Data.eAircraftIconVariants icon = Data.eAircraftIconVariants.values()[prefs.getInt("pref_AircraftIcon", Data.Preferences.Defaults.AircraftIcon)];
        // Without stored values this falls back to 4 minutes and 60 seconds.
        previousFlightPathLength = prefs.getInt("pref_ProjectedFlightPath_Length", 4);
        int interval = prefs.getInt("pref_ProjectedFlightPath_Interval", 60);

        FancyComboBox Combo_AircraftIcons = findViewById(R.id.fancycombo_AircraftIcons);
        txt_ProjectionLength = findViewById(R.id.setProjectedFlightPath_LengthDisplay);
        seekBar_ProjectionLength = findViewById(R.id.setProjectedFlightPath_Length);
        radio_IntervalShort = findViewById(R.id.setProjectedFlightPath_RadioShort);
        radio_IntervalLong = findViewById(R.id.setProjectedFlightPath_RadioLong);
        DirectToNextWPCheckbox = findViewById(R.id.setRoute_DrawRouteToNextWP);

        Combo_AircraftIcons.setSelectedValue(icon.ordinal());
        // Stored minutes go through the inverse mapping, e.g. 15 minutes becomes progress 11.
        seekBar_ProjectionLength.setProgress(projectionLength2SeekBarProgress(previousFlightPathLength));
        // The short radio is derived from the stored seconds and the band of the stored length.
        radio_IntervalShort.setChecked(interval == getIntervalValue(true, previousFlightPathLength));
        DirectToNextWPCheckbox.setChecked(prefs.getBoolean("pref_DirectToNextWP_Enabled", true));

        // The combo passes the ordinal; after saving, the aircraft bitmap is rebuilt so the
        // preview shows the new icon.
        Combo_AircraftIcons.setOnValueSelectedListener(value ->
        {
            Data.eAircraftIconVariants icon1 = Data.eAircraftIconVariants.values()[value];
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("pref_AircraftIcon", icon1.ordinal());
            editor.apply();
            updateAircraftDrawable();
            // These checks cover calls made before the preview view is looked up further down in
            // onCreate.
            if(surface_Preview != null)
                updatePreview();

        });

        seekBar_ProjectionLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                int length = seekBarProgress2ProjectionLength(progress);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("pref_ProjectedFlightPath_Length", length);
                editor.apply();

                // Keeps the interval in seconds the same across a band boundary: long at 9 minutes
                // is 60 s, and short at 10 minutes is also 60 s, so the selection flips to short.
                if (previousFlightPathLength < length)
                {
                    if (radio_IntervalLong.isChecked()
                            && (
                            (previousFlightPathLength < THRESHOLD_MEDIUM_INTERVALS && length >= THRESHOLD_MEDIUM_INTERVALS)
                                    || (previousFlightPathLength < THRESHOLD_LONG_INTERVALS && length >= THRESHOLD_LONG_INTERVALS)
                    ))
                        radio_IntervalShort.setChecked(true);
                }
                else if (previousFlightPathLength > length)
                {
                    // Mirror case when shrinking: short at 10 minutes (60 s) becomes long at 9
                    // minutes (also 60 s).
                    if (radio_IntervalShort.isChecked()
                            && (
                            (previousFlightPathLength >= THRESHOLD_MEDIUM_INTERVALS && length < THRESHOLD_MEDIUM_INTERVALS)
                                    || (previousFlightPathLength >= THRESHOLD_LONG_INTERVALS && length < THRESHOLD_LONG_INTERVALS)
                    ))
                    radio_IntervalLong.setChecked(true);
                }

                // Updated before saveInterval so the next change compares against this length.
                previousFlightPathLength = length;
                saveInterval();
                updateTextsAndPreview(length);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Only the short radio has a listener; its checked state alone decides which interval
        // saveInterval stores.
        radio_IntervalShort.setOnCheckedChangeListener((compoundButton, b) ->
        {
            saveInterval();
            if(surface_Preview != null)
                updatePreview();
        });

        DirectToNextWPCheckbox.setOnCheckedChangeListener((compoundButton, b) ->
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_DirectToNextWP_Enabled", b);
            editor.apply();
            if(surface_Preview != null)
                updatePreview();
        });

        surface_Preview = findViewById(R.id.setFlightPathAndRoute_Preview);
        // Paints and bitmaps used by updatePreview are created here, so a complete redraw needs
        // this callback to have run first.
        surface_Preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                surface_Preview.setWillNotDraw(false);

                projectedPathWidth = oT.Graphics.cDP2PX(context, 2);

                updateAircraftDrawable();

                // Waypoint icon for the bend of the sample route, built once here and reused by
                // every redraw.
                Waypoint = oT.Graphics.rotateBitmap(context, R.drawable.map_ic_small_civil_paved, -30, oT.getTheme(context, R.style.MapIconTheme));

                mPaint_FlightPath_Black = new Paint();
                mPaint_FlightPath_Black.setColor(oT.getColor(context, co.melvetro.ot.R.color.black));
                mPaint_FlightPath_Black.setStyle(Paint.Style.STROKE);
                mPaint_FlightPath_Black.setStrokeWidth(projectedPathWidth);
                mPaint_FlightPath_Black.setAntiAlias(false);

                mPaint_FlightPath_White = new Paint();
                mPaint_FlightPath_White.setColor(oT.getColor(context, co.melvetro.ot.R.color.white));
                mPaint_FlightPath_White.setStyle(Paint.Style.STROKE);
                mPaint_FlightPath_White.setStrokeWidth(projectedPathWidth - 2);
                mPaint_FlightPath_White.setAntiAlias(false);

                mPaint_NextWP = new Paint();
                mPaint_NextWP.setColor(oT.getColor(context, R.color.route_toNextWP));
                mPaint_NextWP.setStrokeWidth(oT.Graphics.cDP2PX(context, 3));
                mPaint_NextWP.setStyle(Paint.Style.STROKE);
                mPaint_NextWP.setAntiAlias(true);
                fDashPathEffectNextWP = AviaOverlay.scaleDashPathEffect(context, Data.Device.fDashPathEffectNextWP, 1);

                mPaint_Route = new Paint();
                mPaint_Route.setColor(oT.getColor(context, R.color.route_onMap));
                mPaint_Route.setStrokeWidth(oT.Graphics.cDP2PX(context, 3));
                mPaint_Route.setStyle(Paint.Style.STROKE);
                mPaint_Route.setAntiAlias(true);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int i, int w, int h)
            {
                // Every size change, including the first one after creation, triggers a full
                // redraw with the current settings.
                updatePreview();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
            }
        });

        // If no canvas can be locked yet, updatePreview returns before touching the paints and
        // bitmaps from surfaceCreated.
        updateTextsAndPreview(previousFlightPathLength);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateAircraftDrawable()
    {
        // Rebuilt whenever the icon choice changes; updatePreview uses its size to place the path
        // and the bitmap.
        Aircraft = oT.Graphics.rotateBitmap(context, Tools.getAircraftIcon(context, Data.eIconDisplayTypes.Map), 90);
    }

    /**
     * Inverse of seekBarProgress2ProjectionLength: 0–10 minutes map one to one, up to 20 goes in
     * 5-minute steps, 21–30 all give 13, and above 30 goes in 15-minute steps. Values between
     * steps land on a step, e.g. 17 becomes 11 (15 minutes) and 25 becomes 13 (30 minutes).
     */
    private int projectionLength2SeekBarProgress(int length)
    {
        if (length <= 10)
            return length;
        else if (length <= 20)
            return 10 + (length - 10) / 5;
        else if (length <= 30)
            return 13;
        else
            return 13 + (length - 30) / 15;
    }

    private void saveInterval()
    {
        SharedPreferences.Editor editor = prefs.edit();

        // Reads the length from the seek bar, so the stored value fits the current band even when
        // called from the radio listener.
        editor.putInt("pref_ProjectedFlightPath_Interval", getIntervalValue(radio_IntervalShort.isChecked(), seekBarProgress2ProjectionLength(seekBar_ProjectionLength.getProgress())));
        editor.apply();
    }

    private void updateTextsAndPreview(int length)
    {
        // A length of 0 shows the off description instead of a minute count.
        if (length == 0)
            txt_ProjectionLength.setText(R.string.prefDescr_ProjectedFlightPath_Off);
        else
            txt_ProjectionLength.setText(getString(R.string.prefDescr_ProjectedFlightPath_LengthValue).replace("{minutes}", String.valueOf(length)));

        // The labels are picked per band to match the seconds that getIntervalValue returns for
        // each radio.
        if (length < THRESHOLD_MEDIUM_INTERVALS)
        {
            radio_IntervalShort.setText(R.string.prefDescr_ProjectedFlightPath_30SecondsAlternating);
            radio_IntervalLong.setText(R.string.prefDescr_ProjectedFlightPath_60SecondsAlternating);
        } else if (length < THRESHOLD_LONG_INTERVALS)
        {
            radio_IntervalShort.setText(R.string.prefDescr_ProjectedFlightPath_60SecondsAlternating);
            radio_IntervalLong.setText(R.string.prefDescr_ProjectedFlightPath_300SecondsAlternating);
        } else
        {
            radio_IntervalShort.setText(R.string.prefDescr_ProjectedFlightPath_300SecondsAlternating);
            radio_IntervalLong.setText(R.string.prefDescr_ProjectedFlightPath_600SecondsAlternating);
        }
        if(surface_Preview != null)
            updatePreview();
    }

    private void updatePreview()
    {
        // lockCanvas yields null when the surface is not available; each successful lock is paired
        // with unlockCanvasAndPost at the end.
        Canvas canvas = surface_Preview.getHolder().lockCanvas();
        if (canvas == null)
            return;

        canvas.drawColor(oT.getColor(context, co.melvetro.ot.R.color.BackgroundColorWhite));

        // The aircraft sits at the left edge, a quarter of the way down; the waypoint sits in the
        // bottom-right corner, inset by its own size.
        PointF AircraftPos = new PointF(Aircraft.getWidth() / 2.0f, (float) surface_Preview.getHolder().getSurfaceFrame().bottom / 4);
        PointF PointPos = new PointF(surface_Preview.getHolder().getSurfaceFrame().right - Waypoint.getWidth(), surface_Preview.getHolder().getSurfaceFrame().bottom - Waypoint.getHeight());
        PointF PointStartPos = new PointF(0, (float) surface_Preview.getHolder().getSurfaceFrame().bottom / 2.3f);
        PointF PointEndPos = new PointF(surface_Preview.getHolder().getSurfaceFrame().right, PointPos.y - Waypoint.getHeight() / 10.0f);
        // Alias of AircraftPos, not a copy; neither is modified below.
        PointF PointAircraftTofPointPos = AircraftPos;

        int projectionLength = seekBarProgress2ProjectionLength(seekBar_ProjectionLength.getProgress());
        int interval = getIntervalValue(radio_IntervalShort.isChecked(), projectionLength);
        // Number of dash segments, e.g. 4 minutes at 30 s gives 8; a length of 0 still gives 1,
        // keeping the divisor below non-zero.
        int numberOfIntervals = Math.max(1, projectionLength * 60 / interval);

        // Zoom out around the aircraft for projections longer than the default preview width
        float scale;
        // e.g. 30 minutes gives a scale of 30/13, about 2.31.
        if(projectionLength <= DEFAULT_PREVIEW_WIDTH_MINUTES )
            scale = 1.0f;
        else
            scale = (float)projectionLength/DEFAULT_PREVIEW_WIDTH_MINUTES;
        // The scale factor is used to calculate where the waypoints are drawn
        if(scale > 1) {
            PointF ZoomOrigin = AircraftPos;
            // Pulls each route point toward the aircraft by the scale factor, which zooms out
            // around it.
            PointPos.x = (PointPos.x - ZoomOrigin.x) / scale + ZoomOrigin.x;
            PointPos.y = (PointPos.y - ZoomOrigin.y) / scale + ZoomOrigin.y;
            //Calculate where the start of the route is, the lines have to be extended to the left screen border:
            PointStartPos.x = (PointStartPos.x - ZoomOrigin.x) / scale + ZoomOrigin.x;
            PointStartPos.y = (PointStartPos.y - ZoomOrigin.y) / scale + ZoomOrigin.y;
            float x_Distance = (PointPos.x -PointStartPos.x);
            float y_Distance = (PointPos.y - PointStartPos.y);

            // Extends the shrunken first segment back to x = 0 along its own slope so the route
            // still starts at the left edge.
            PointStartPos.y -= y_Distance / x_Distance * PointStartPos.x;
            PointStartPos.x = 0;
            //Calculate where the end of the route is, the second line has to be extended to the right screen border
            PointEndPos.x = (PointEndPos.x - ZoomOrigin.x) / scale + ZoomOrigin.x;
            PointEndPos.y = (PointEndPos.y - ZoomOrigin.y) / scale + ZoomOrigin.y;

            x_Distance = (PointPos.x - PointEndPos.x);
            y_Distance = (PointPos.y - PointEndPos.y);

            // Same extension for the second segment, out to the right edge, using the slope
            // between the waypoint and the shrunken end point.
            PointEndPos.y += y_Distance / x_Distance * (surface_Preview.getHolder().getSurfaceFrame().right - PointEndPos.x);
            PointEndPos.x = surface_Preview.getHolder().getSurfaceFrame().right;
        }
        // The full width beside the aircraft bitmap stands for the default preview width in minutes
        float flightPathLength = surface_Preview.getHolder().getSurfaceFrame().right - Aircraft.getWidth();
        // Up to 13 minutes the line takes that share of the width, e.g. 1200 px at 4 minutes gives
        // about 369 px; beyond that it keeps the full width and the route zooms out instead.
        if(projectionLength <= DEFAULT_PREVIEW_WIDTH_MINUTES )
            flightPathLength = flightPathLength / DEFAULT_PREVIEW_WIDTH_MINUTES * projectionLength;
        // On and off lengths are equal: 369 px over 8 intervals gives dashes and gaps of about 46
        // px, clamped to at least 1 px.
        float intervalDistance = Math.max(1, flightPathLength / numberOfIntervals);

        PointF DashPathEndPos = new PointF(PointAircraftTofPointPos.x + flightPathLength, PointAircraftTofPointPos.y);
        float[] fDashPathEffect = new float[]{intervalDistance, intervalDistance};

        // Drawing order sets the layering: route, optional direct-to line, waypoint, projected
        // path, and the aircraft on top.
        canvas.drawLine(PointStartPos.x, PointStartPos.y, PointPos.x, PointPos.y, mPaint_Route);
        canvas.drawLine(PointPos.x, PointPos.y, PointEndPos.x, PointEndPos.y, mPaint_Route);

        // Runs from the aircraft centre to the waypoint centre, before PointPos is shifted to the
        // bitmap's top-left corner.
        if (DirectToNextWPCheckbox.isChecked())
            oT.Graphics.drawPathDashed(canvas, new PolyPath(AircraftPos, PointPos), fDashPathEffectNextWP, mPaint_NextWP, null);

        PointPos.x -= (Waypoint.getWidth() / 2.0f);
        PointPos.y -= (Waypoint.getHeight() / 2.0f);
        // DENSITY_NONE stops the canvas from rescaling the bitmap by density, so it is drawn at
        // its pixel size.
        Waypoint.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(Waypoint, PointPos.x, PointPos.y, null);

        // Skipped at length 0, where the line would have no length.
        if (flightPathLength > 0)
        {
            // Solid black first; the white dashes drawn over it leave black gaps, giving
            // alternating black and white segments.
            canvas.drawLine(PointAircraftTofPointPos.x, PointAircraftTofPointPos.y, DashPathEndPos.x, DashPathEndPos.y, mPaint_FlightPath_Black);
            DashPathEndPos.x -= 1; //if the end position is exactly equal the end of the line the last dot is not drawn
            oT.Graphics.drawPathDashed(canvas, new PolyPath(PointAircraftTofPointPos, DashPathEndPos), fDashPathEffect, mPaint_FlightPath_White, null);
        }

        PointF topLeftPoint = new PointF(0, AircraftPos.y - Aircraft.getHeight() / 2.0f);
        Aircraft.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(Aircraft, topLeftPoint.x, topLeftPoint.y, null);

        surface_Preview.getHolder().unlockCanvasAndPost(canvas);
    }

    /**
     * Returns the seconds between marks for the chosen radio and band. The long option in one band
     * equals the short option in the next band, which the seek bar listener relies on.
     */
    private int getIntervalValue(boolean isShortSelected, int length)
    {
        if (length < THRESHOLD_MEDIUM_INTERVALS)
        {
            return isShortSelected ? 30 : 60;
        } else if (length < THRESHOLD_LONG_INTERVALS)
        {
            return isShortSelected ? 60 : 300;
        } else
        {
            return isShortSelected ? 300 : 600;
        }
    }

    /**
     * Turns the nonlinear progress into minutes: 0–10 map directly, 11 and 12 give 15 and 20, 13
     * gives 30, and each further step adds 15, e.g. 15 gives 60.
     */
    private int seekBarProgress2ProjectionLength(int progress)
    {
        if (progress <= 10)
            return progress;
        else if (progress <= 12)
            return 10 + (progress - 10) * 5;
        else if (progress == 13)
            return 30;
        else
            return 30 + (progress - 13) * 15;
    }
}

/*
 * Fills a map label for a traffic pattern with its altitude in the user's height unit, plus an
 * icon and border color picked by the pattern's class. Glider and UltraLight get their own icon
 * and color, and every other class uses the powered aircraft ones.
 */
package com.caldevan.aviamap.map.overlay.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import co.melvetro.aip.trafficpattern.TrafficPattern;
import co.melvetro.ot.oT;

import com.caldevan.aviamap.R;
import com.caldevan.aviamap.databinding.ViewMapTrafficpatternBinding;
import com.caldevan.aviamap.util.UnitPrefs;

public class TrafficPatternLabel extends FrameLayout {
    /**
     * Kept for formatting the altitude and resolving colors whenever the label is refilled.
     */
    private final Context context;
    private final ViewMapTrafficpatternBinding ui;

    public TrafficPatternLabel(Context context) {
        this(context, null);
    }

    public TrafficPatternLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        ui = ViewMapTrafficpatternBinding.inflate(inflater, this, true);
    }

    public void setTrafficPattern(TrafficPattern trafficPattern) {
        // A null altitude clears the text, so a reused label does not keep an old value.
        ui.TrafficPatternAltitude.setText(trafficPattern.Altitude != null ? trafficPattern.Altitude.toString(context, UnitPrefs.getInstance(context).getUnitHeightAndAltitude(), true) : "");
        ui.TrafficPatternAltitude.requestLayout();

        int borderColor;
        // The switch sets the icon directly and leaves only the border as a resource id to resolve
        // afterwards.
        switch(trafficPattern.Class)
        {
            case Glider:
                ui.TrafficPatternTypeImg.setImageResource(R.drawable.tp_ic_glider);
                borderColor = R.color.traffic_pattern_glider;
                break;
            case UltraLight:
                ui.TrafficPatternTypeImg.setImageResource(R.drawable.tp_ic_ultralight);
                borderColor = R.color.traffic_pattern_ultralight;
                break;
            default:
                ui.TrafficPatternTypeImg.setImageResource(R.drawable.tp_ic_aircraft);
                borderColor = R.color.traffic_pattern_motor;
                break;
        }
        // Turns the color resource id into a color value before it is applied to all four border
        // views.
        borderColor = oT.getColor(context, borderColor);

        ui.TrafficPatternBorderTop.setBackgroundColor(borderColor);
        ui.TrafficPatternBorderBottom.setBackgroundColor(borderColor);
        ui.TrafficPatternBorderLeft.setBackgroundColor(borderColor);
        ui.TrafficPatternBorderRight.setBackgroundColor(borderColor);
    }
}

// Stand-in for com.github.mikephil.charting.charts.ScatterChart (MPAndroidChart, not served by any
// registry this build uses): a chart view drawing one marker per entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ScatterData;

public class ScatterChart extends BarLineChartBase<ScatterData> {
    /** Marker of a scatter series. */
    public enum ScatterShape {
        /**
         * Only three shapes exist in this stub; the library also has TRIANGLE, CROSS, CHEVRON_UP
         * and CHEVRON_DOWN.
         */
        SQUARE, CIRCLE, X
    }

    public ScatterChart(Context context) {
        super(context, null);
    }

    public ScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

// Stand-in for com.github.mikephil.charting.charts.LineChart (MPAndroidChart, not served by any registry
// this build uses): a chart view drawing lines through the entries of each series.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;

public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

// Stand-in for com.github.mikephil.charting.charts.BarChart (MPAndroidChart, not served by any
// registry this build uses): a chart view drawing each entry as a bar from zero to its value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends BarLineChartBase<ChartData<?>> {
    public BarChart(Context context) {
        super(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Bars share the plot width evenly by entry count, each 80 % of its share. */
    @Override
    protected void drawDataSet(Canvas canvas, DataSet<?> set) {
        fill.setColor(set.getColor());
        float half = 0.4f * plot.width() / Math.max(1, set.getEntries().size());
        float base = toY(Math.max(yMin, Math.min(yMax, 0)));
        for (Entry e : set.getEntries()) {
            float x = toX(e.getX()), y = toY(e.getY());
            canvas.drawRect(x - half, Math.min(y, base), x + half, Math.max(y, base), fill);
        }
    }
}

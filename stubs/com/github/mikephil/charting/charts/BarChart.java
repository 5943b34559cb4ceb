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

    /** The library's default bar width (BarData's), in x units. */
    private static final float BAR_WIDTH = 0.85f;

    /** As the library's bar chart, the x axis reaches half a bar beyond the first and last entry. */
    @Override
    protected float xSpace() {
        return BAR_WIDTH / 2;
    }

    /** Each bar is BAR_WIDTH x units wide, centred on its x. */
    @Override
    protected void drawDataSet(Canvas canvas, DataSet<?> set) {
        fill.setColor(set.getColor());
        // Bars here are always 0.85 x units wide, unlike the library, where BarData.setBarWidth
        // changes the width.
        float half = toX(BAR_WIDTH / 2) - toX(0);
        float base = toY(Math.max(yMin, Math.min(yMax, 0)));
        for (Entry e : set.getEntries()) {
            float x = toX(e.getX()), y = toY(e.getY());
            canvas.drawRect(x - half, Math.min(y, base), x + half, Math.max(y, base), fill);
        }
    }
}

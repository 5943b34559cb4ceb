// Stand-in for com.github.mikephil.charting.charts.BarLineChartBase (MPAndroidChart, not served by
// any registry this build uses): a plain chart view with x and y axes, grid, legend and the data
// the caller sets, drawn on the next invalidate; series are drawn as lines or markers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BarLineChartBase<T extends ChartData<?>> extends View {
    /** Number of grid steps along each axis. */
    private static final int STEPS = 4;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T data;
    private String description;
    private boolean touchEnabled = true;

    /** Plot area of the current draw and the value ranges it spans. */
    protected final RectF plot = new RectF();
    protected float xMin, xMax, yMin, yMax;

    protected BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        line.setStyle(Paint.Style.STROKE);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Drops the data; the chart then shows only a notice. */
    public void clear() {
        data = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** The right axis repeats the left axis's scale. */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** A note written in the lower right corner of the plot; null for none. */
    public void setDescription(String text) {
        description = text;
        invalidate();
    }

    /** With touch disabled the chart leaves touches to the views beneath it. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only View's own touch handling runs here, whereas the library's chart also drags, zooms
        // and highlights entries on touch.
        return touchEnabled && super.onTouchEvent(event);
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Room on the x axis beyond the first and last entry, in x units. */
    protected float xSpace() {
        return 0;
    }

    protected float toX(float x) {
        return plot.left + (x - xMin) / (xMax - xMin) * plot.width();
    }

    protected float toY(float y) {
        return plot.bottom - (y - yMin) / (yMax - yMin) * plot.height();
    }

    /** A value with as many decimals as the span of its axis calls for. */
    private static String label(float value, float span) {
        return String.format(Locale.getDefault(), span >= 10 ? "%.0f" : span >= 1 ? "%.1f" : "%.2f", value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSetCount() == 0) {
            fill.setColor(Color.GRAY);
            fill.setTextSize(dp(12));
            fill.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, fill);
            return;
        }
        xMin = xAxis.getAxisMinimum(data.getXMin() - xSpace());
        xMax = xAxis.getAxisMaximum(data.getXMax() + xSpace());
        // As the library's axes: one unit either side when all values are equal, and on the y axis
        // a space of 10 % of the range below and above the data where no end is fixed.
        float low = data.getYMin(), high = data.getYMax();
        if (high == low) { low -= 1; high += 1; }
        yMin = axisLeft.getAxisMinimum(low - (high - low) / 10);
        yMax = axisLeft.getAxisMaximum(high + (high - low) / 10);
        if (xMax <= xMin) { xMax = xMin + 1; xMin -= 1; }
        if (yMax <= yMin) yMax = yMin + 1;

        // Room around the plot for the axis labels and the legend.
        float yText = dp(axisLeft.getTextSize()), xText = dp(xAxis.getTextSize());
        fill.setTextSize(yText);
        float labelWidth = Math.max(fill.measureText(label(yMin, yMax - yMin)), fill.measureText(label(yMax, yMax - yMin))) + dp(4);
        plot.set(getPaddingLeft() + dp(4) + (axisLeft.isEnabled() ? labelWidth : 0), getPaddingTop() + dp(4) + yText / 2,
                getWidth() - getPaddingRight() - dp(4) - (axisRight.isEnabled() ? labelWidth : 0), getHeight() - getPaddingBottom() - dp(4) - yText / 2);
        boolean legendAtTop = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        if (legend.isEnabled() && !legend.isDrawInsideEnabled()) {
            float h = drawLegend(canvas, false);
            if (legendAtTop) plot.top += h; else plot.bottom -= h;
        }
        boolean xAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (xAxis.isEnabled()) {
            if (xAtBottom) plot.bottom -= xText + dp(4); else plot.top += xText + dp(4);
        }

        line.setStrokeWidth(dp(0.5f));
        // Grid lines and labels fall on four equal steps of the range here, whereas the library
        // picks rounded intervals from its label count.
        for (int k = 0; k <= STEPS; k++) {
            float vx = xMin + k * (xMax - xMin) / STEPS, vy = yMin + k * (yMax - yMin) / STEPS;
            float px = toX(vx), py = toY(vy);
            line.setColor(axisLeft.getGridColor());
            canvas.drawLine(plot.left, py, plot.right, py, line);
            line.setColor(xAxis.getGridColor());
            canvas.drawLine(px, plot.top, px, plot.bottom, line);
            fill.setTextSize(yText);
            if (axisLeft.isEnabled()) {
                fill.setColor(axisLeft.getTextColor());
                fill.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label(vy, yMax - yMin), plot.left - dp(4), py + yText / 3, fill);
            }
            if (axisRight.isEnabled()) {
                fill.setColor(axisRight.getTextColor());
                fill.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label(vy, yMax - yMin), plot.right + dp(4), py + yText / 3, fill);
            }
            if (xAxis.isEnabled()) {
                fill.setColor(xAxis.getTextColor());
                fill.setTextSize(xText);
                fill.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label(vx, xMax - xMin), px, xAtBottom ? plot.bottom + dp(2) + xText : plot.top - dp(4), fill);
            }
        }
        line.setStrokeWidth(dp(1));
        // The zero line is drawn here whenever zero lies in range, whereas the library draws it
        // only after setDrawZeroLine(true).
        if (yMin < 0 && yMax > 0) {
            line.setColor(axisLeft.getZeroLineColor());
            canvas.drawLine(plot.left, toY(0), plot.right, toY(0), line);
        }
        line.setColor(xAxis.getAxisLineColor());
        float axisY = xAtBottom ? plot.bottom : plot.top;
        canvas.drawLine(plot.left, axisY, plot.right, axisY, line);
        line.setColor(axisLeft.getAxisLineColor());
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, line);
        if (axisRight.isEnabled()) {
            line.setColor(axisRight.getAxisLineColor());
            canvas.drawLine(plot.right, plot.top, plot.right, plot.bottom, line);
        }

        canvas.save();
        canvas.clipRect(plot);
        for (DataSet<?> set : data.getDataSets())
            drawDataSet(canvas, set);
        canvas.restore();

        if (description != null) {
            fill.setColor(Color.GRAY);
            fill.setTextSize(dp(8));
            fill.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, plot.right - dp(2), plot.bottom - dp(2), fill);
        }
        if (legend.isEnabled()) drawLegend(canvas, true);
    }

    /** Draws one series: lines through the entries in list order, or a marker per entry. */
    protected void drawDataSet(Canvas canvas, DataSet<?> set) {
        line.setColor(set.getColor());
        fill.setColor(set.getColor());
        float r = dp(3);
        if (set instanceof ScatterDataSet) {
            line.setStrokeWidth(dp(1.5f));
            for (Entry e : set.getEntries()) {
                float x = toX(e.getX()), y = toY(e.getY());
                switch (((ScatterDataSet) set).getScatterShape()) {
                    case CIRCLE:
                        canvas.drawCircle(x, y, r, fill);
                        break;
                    case X:
                        canvas.drawLine(x - r, y - r, x + r, y + r, line);
                        canvas.drawLine(x - r, y + r, x + r, y - r, line);
                        break;
                    default:
                        canvas.drawRect(x - r, y - r, x + r, y + r, fill);
                }
            }
        } else if (set instanceof LineDataSet) {
            LineDataSet lines = (LineDataSet) set;
            line.setStrokeWidth(dp(lines.getLineWidth()));
            Path path = new Path();
            for (Entry e : set.getEntries()) {
                if (path.isEmpty()) path.moveTo(toX(e.getX()), toY(e.getY()));
                else path.lineTo(toX(e.getX()), toY(e.getY()));
            }
            canvas.drawPath(path, line);
            if (lines.isDrawCirclesEnabled())
                for (Entry e : set.getEntries()) canvas.drawCircle(toX(e.getX()), toY(e.getY()), r, fill);
        }
        if (set.isDrawValuesEnabled()) {
            fill.setTextSize(dp(9));
            fill.setTextAlign(Paint.Align.CENTER);
            for (Entry e : set.getEntries())
                canvas.drawText(label(e.getY(), yMax - yMin), toX(e.getX()), toY(e.getY()) - dp(5), fill);
        }
    }

    /**
     * Lays the legend out in rows (a new row per entry when vertical, or when an entry would pass
     * the right edge with word wrap on) and draws it when draw is set; returns its height.
     */
    private float drawLegend(Canvas canvas, boolean draw) {
        List<LegendEntry> entries = legend.getCustom();
        if (entries == null) {
            entries = new ArrayList<>();
            for (DataSet<?> set : data.getDataSets())
                if (set.getLabel() != null)
                    entries.add(new LegendEntry(set.getLabel(), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, set.getColor()));
        }
        fill.setTextSize(dp(legend.getTextSize()));
        fill.setTextAlign(Paint.Align.LEFT);
        float rowHeight = fill.getTextSize() * 1.4f, form = fill.getTextSize() * 0.8f, gap = dp(8);
        float left = getPaddingLeft() + dp(4), width = getWidth() - getPaddingRight() - dp(4) - left;
        List<List<LegendEntry>> rows = new ArrayList<>();
        List<Float> rowWidths = new ArrayList<>();
        for (LegendEntry e : entries) {
            float w = form + dp(4) + fill.measureText(e.label == null ? "" : e.label);
            int last = rows.size() - 1;
            if (last < 0 || legend.getOrientation() == Legend.LegendOrientation.VERTICAL
                    || (legend.isWordWrapEnabled() && rowWidths.get(last) + gap + w > width)) {
                rows.add(new ArrayList<>());
                rowWidths.add(w);
            } else {
                rowWidths.set(last, rowWidths.get(last) + gap + w);
            }
            rows.get(rows.size() - 1).add(e);
        }
        float height = rows.size() * rowHeight;
        if (!draw) return height;
        boolean top = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float y = legend.isDrawInsideEnabled() ? (top ? plot.top : plot.bottom - height)
                : (top ? getPaddingTop() : getHeight() - getPaddingBottom() - height);
        for (int r = 0; r < rows.size(); r++, y += rowHeight) {
            float x = left + (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER ? (width - rowWidths.get(r)) / 2
                    : legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT ? width - rowWidths.get(r) : 0);
            float middle = y + rowHeight / 2;
            for (LegendEntry e : rows.get(r)) {
                float size = Float.isNaN(e.formSize) ? form : dp(e.formSize);
                fill.setColor(e.formColor);
                if (e.form == Legend.LegendForm.CIRCLE) canvas.drawCircle(x + size / 2, middle, size / 2, fill);
                else canvas.drawRect(x, middle - size / 2, x + size, middle + size / 2, fill);
                x += size + dp(4);
                fill.setColor(legend.getTextColor());
                String text = e.label == null ? "" : e.label;
                canvas.drawText(text, x, middle + fill.getTextSize() / 3, fill);
                x += fill.measureText(text) + gap;
            }
        }
        return height;
    }
}

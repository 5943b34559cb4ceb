// Stand-in for com.github.mikephil.charting.components.AxisBase (MPAndroidChart, not served by any
// registry this build uses): colours and an optional fixed range of a chart axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase extends ComponentBase {
    private int gridColor = Color.GRAY;
    private int axisLineColor = Color.GRAY;
    private Float axisMinimum;
    private Float axisMaximum;

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    /** Fixes the low end of the axis instead of taking it from the data. */
    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    /** Fixes the high end of the axis instead of taking it from the data. */
    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    /** The fixed low end, or the data's when none is set. */
    public float getAxisMinimum(float dataMin) {
        // The library's getAxisMinimum takes no argument and returns the range it computed at the
        // last data change.
        return axisMinimum != null ? axisMinimum : dataMin;
    }

    /** The fixed high end, or the data's when none is set. */
    public float getAxisMaximum(float dataMax) {
        return axisMaximum != null ? axisMaximum : dataMax;
    }
}

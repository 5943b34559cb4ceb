// Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart, not served by any
// registry this build uses): a vertical axis; a line is drawn at zero when zero is in range.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class YAxis extends AxisBase {
    private int zeroLineColor = Color.GRAY;

    public void setZeroLineColor(int color) {
        zeroLineColor = color;
    }

    public int getZeroLineColor() {
        return zeroLineColor;
    }
}

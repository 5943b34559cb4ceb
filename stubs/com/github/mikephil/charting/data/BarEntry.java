// Stand-in for com.github.mikephil.charting.data.BarEntry (MPAndroidChart, not served by any
// registry this build uses): one bar, its x position and height.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}

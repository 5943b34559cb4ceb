// Stand-in for com.github.mikephil.charting.data.Entry (MPAndroidChart, not served by any registry
// this build uses): one x/y value of a chart.
package com.github.mikephil.charting.data;

public class Entry {
    /**
     * x and y are fixed here, while the MPAndroidChart Entry can change them through setX and
     * setY.
     */
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}

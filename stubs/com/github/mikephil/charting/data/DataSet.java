// Stand-in for com.github.mikephil.charting.data.DataSet (MPAndroidChart, not served by any
// registry this build uses): the entries of one series with its label and colour.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> entries;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private boolean drawValues = true;

    protected DataSet(List<T> entries, String label) {
        // A null list stays null here, whereas the library's data set puts an empty list in its
        // place.
        this.entries = entries;
        this.label = label;
    }

    public List<T> getEntries() {
        return entries;
    }

    /** The series name shown in the legend; null leaves the series out of it. */
    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /** Whether each entry's y value is written beside it. */
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}

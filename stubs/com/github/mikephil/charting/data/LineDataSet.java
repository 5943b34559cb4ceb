// Stand-in for com.github.mikephil.charting.data.LineDataSet (MPAndroidChart, not served by any
// registry this build uses): a series drawn as straight lines through its entries in list order.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    /** How the line runs between entries; only straight lines are drawn. */
    public enum Mode {
        LINEAR
    }

    private Mode mode = Mode.LINEAR;
    private float lineWidth = 1f;
    private boolean drawCircles = true;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    /** Line width in dp. */
    public void setLineWidth(float width) {
        // The width is stored as given, while MPAndroidChart clamps it to 0–10 and converts it to
        // pixels, so getLineWidth differs from the library.
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /** Whether each entry gets a dot on the line. */
    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }
}

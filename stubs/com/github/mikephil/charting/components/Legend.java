// Stand-in for com.github.mikephil.charting.components.Legend (MPAndroidChart, not served by any
// registry this build uses): the series names of a chart, laid out in rows above or below the
// plot, either from the data sets or from custom entries.
package com.github.mikephil.charting.components;

import java.util.List;

public class Legend extends ComponentBase {
    /** The mark beside a label: DEFAULT is a square. */
    public enum LegendForm {
        /**
         * Only two forms exist in this stub; the library also has NONE, EMPTY, SQUARE and LINE,
         * with DEFAULT taking the legend's own form.
         */
        DEFAULT, CIRCLE
    }

    public enum LegendHorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    public enum LegendVerticalAlignment {
        TOP, BOTTOM
    }

    /** HORIZONTAL puts entries side by side, VERTICAL one per row. */
    public enum LegendOrientation {
        HORIZONTAL, VERTICAL
    }

    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private boolean drawInside;
    private boolean wordWrap;
    private List<LegendEntry> custom;

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        horizontalAlignment = value;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        verticalAlignment = value;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setOrientation(LegendOrientation value) {
        orientation = value;
    }

    public LegendOrientation getOrientation() {
        return orientation;
    }

    /** Whether the legend is drawn over the plot instead of below it. */
    public void setDrawInside(boolean value) {
        drawInside = value;
    }

    public boolean isDrawInsideEnabled() {
        return drawInside;
    }

    /** Whether entries that do not fit the width continue on a new row. */
    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrap;
    }

    /** Entries shown instead of the data set labels. */
    public void setCustom(List<LegendEntry> entries) {
        custom = entries;
    }

    public List<LegendEntry> getCustom() {
        return custom;
    }
}

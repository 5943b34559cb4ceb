// Stand-in for com.github.mikephil.charting.components.LegendEntry (MPAndroidChart, not served by
// any registry this build uses): one custom legend line: a coloured mark and its label.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

public class LegendEntry {
    public String label;
    public Legend.LegendForm form;
    /** Mark size and line width in dp; NaN takes the legend's own. */
    public float formSize;
    public float formLineWidth;
    public DashPathEffect formLineDashEffect;
    public int formColor;

    public LegendEntry(String label, Legend.LegendForm form, float formSize, float formLineWidth,
                       DashPathEffect formLineDashEffect, int formColor) {
        this.label = label;
        this.form = form;
        this.formSize = formSize;
        this.formLineWidth = formLineWidth;
        this.formLineDashEffect = formLineDashEffect;
        this.formColor = formColor;
    }
}

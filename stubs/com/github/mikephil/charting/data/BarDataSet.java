// Stand-in for com.github.mikephil.charting.data.BarDataSet (MPAndroidChart, not served by any
// registry this build uses): a series drawn as one bar per entry.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }
}

// Stand-in for com.github.mikephil.charting.data.BarData (MPAndroidChart, not served by any
// registry this build uses): the bar series of a chart.
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class BarData extends ChartData<BarDataSet> {
    public BarData(BarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }
}

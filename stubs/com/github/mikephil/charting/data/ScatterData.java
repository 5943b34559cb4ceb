// Stand-in for com.github.mikephil.charting.data.ScatterData (MPAndroidChart, not served by any
// registry this build uses): the marker series of a chart.
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class ScatterData extends ChartData<ScatterDataSet> {
    public ScatterData(ScatterDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }
}

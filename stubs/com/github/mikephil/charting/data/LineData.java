// Stand-in for com.github.mikephil.charting.data.LineData (MPAndroidChart, not served by any
// registry this build uses): the line series of a chart.
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class LineData extends ChartData<LineDataSet> {
    public LineData(LineDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }
}

// Stand-in for com.github.mikephil.charting.data.CombinedData (MPAndroidChart, not served by any
// registry this build uses): line and marker series shown together, lines first.
package com.github.mikephil.charting.data;

import java.util.Collections;

/**
 * This stub holds only line and scatter data, whereas the library's combined data also holds bar,
 * bubble and candle data.
 */
public class CombinedData extends ChartData<DataSet<?>> {
    private LineData lineData;
    private ScatterData scatterData;

    public CombinedData() {
        super(Collections.emptyList());
    }

    public void setData(LineData data) {
        lineData = data;
        collect();
    }

    public void setData(ScatterData data) {
        scatterData = data;
        collect();
    }

    private void collect() {
        dataSets.clear();
        if (lineData != null) dataSets.addAll(lineData.getDataSets());
        if (scatterData != null) dataSets.addAll(scatterData.getDataSets());
    }
}

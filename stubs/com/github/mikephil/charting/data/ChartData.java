// Stand-in for com.github.mikephil.charting.data.ChartData (MPAndroidChart, not served by any
// registry this build uses): the series a chart shows, with their common value range.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class ChartData<T extends DataSet<?>> {
    protected final List<T> dataSets = new ArrayList<>();

    protected ChartData(List<T> sets) {
        dataSets.addAll(sets);
    }

    public void addDataSet(T set) {
        dataSets.add(set);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public float getYMin() {
        return range(false, false);
    }

    public float getYMax() {
        return range(false, true);
    }

    public float getXMin() {
        return range(true, false);
    }

    public float getXMax() {
        return range(true, true);
    }

    /** Least or greatest x or y over all entries; 0 when there are none. */
    private float range(boolean x, boolean max) {
        // The range is computed anew on every call here, whereas the library caches it and needs
        // notifyDataChanged after entries change.
        float r = max ? -Float.MAX_VALUE : Float.MAX_VALUE;
        boolean any = false;
        for (T set : dataSets)
            for (Entry e : set.getEntries()) {
                float v = x ? e.getX() : e.getY();
                r = max ? Math.max(r, v) : Math.min(r, v);
                any = true;
            }
        return any ? r : 0f;
    }
}

/*
 * Times callbacks with System.nanoTime and logs the durations at INFO. measure logs a single
 * timing. measureAvg adds the call count and total nanoseconds to a map keyed by an integer index,
 * synchronizing on that map, and logs the running average when a title is given. A null action
 * reports the stored average without timing anything, and resetAvg forgets an index.
 */
package co.melvetro.ot.performance;

import android.util.Log;

import co.melvetro.ot.oT;

import java.util.HashMap;

public class clsPerformance {
    /**
     * Entries stay in the map until resetAvg removes them.
     */
    private final HashMap<Integer, AvgState> avgStates = new HashMap<>();

    public <T> T measure(String title, MeasureAction<T> measureAction) {
        long startTime = System.nanoTime();
        // If the action throws, the exception propagates and nothing is logged.
        T result = measureAction.measure();
        long stopTime = System.nanoTime();
        oT.Logging.log(Log.INFO, "measure once " + title.trim() + ": " + oT.DateTime.formatNanoSeconds(stopTime - startTime));
        return result;
    }


    public void measure(String title, MeasureVoidAction measureAction) {
        this.measure(title, () -> {
            measureAction.measure();
            return null;
        });
    }

    public <T> T measureAvg(int index, String title, MeasureAction<T> measureAction) {
        long startTime;
        long stopTime;
        T result = null;
        AvgState avgState;
        // The action is timed outside the lock so that concurrent measurements do not run one
        // after another; only the update is synchronized.
        if (measureAction != null) {
            startTime = System.nanoTime();
            result = measureAction.measure();
            stopTime = System.nanoTime();
            synchronized (this.avgStates) {
                avgState = this.avgStates.get(index);
                if (avgState == null)
                    avgState = new AvgState();
                avgState.count = avgState.count + 1;
                // For example, a count of 2 with a total of 30 ms plus a 12 ms call gives a count
                // of 3, a total of 42 ms and an average of 14 ms.
                avgState.total = avgState.total + (stopTime - startTime);
                this.avgStates.put(index, avgState);
            }
        } else {
            synchronized (this.avgStates) {
                startTime = 0;
                stopTime = 0;
                // For an index that has never been recorded this yields null, and nothing is
                // logged.
                avgState = this.avgStates.get(index);
            }
        }
        // With a null title the timing is recorded silently; the untitled overloads rely on this.
        if (title != null && avgState != null) {
            long dt = measureAction == null ? 0 : (stopTime - startTime);
            // Integer division truncates the average to whole nanoseconds; the last call's
            // duration is appended in parentheses only when one was timed.
            oT.Logging.log(Log.INFO, "measure avg " + title.trim() + ": " + oT.DateTime.formatNanoSeconds(avgState.total / avgState.count) +
                    " at " + avgState.count + " calls in total " +
                    oT.DateTime.formatNanoSeconds(avgState.total) + (measureAction == null ? ""
                    : (" (" + oT.DateTime.formatNanoSeconds(dt) + ")")));
        }
        return result;
    }

    public <T> T measureAvg(int index, MeasureAction<T> measureAction) {
        return this.measureAvg(index, null, measureAction);
    }

    public void measureAvg(int index, String title, MeasureVoidAction measureAction) {
        this.measureAvg(index, title, () -> {
            measureAction.measure();
            return null;
        });
    }

    public void measureAvg(int index, MeasureVoidAction measureAction) {
        this.measureAvg(index, null, measureAction);
    }

    public void measureAvg(int index, String title) {
        // The cast selects the MeasureAction overload, since a bare null would be ambiguous
        // between the two callback types.
        this.measureAvg(index, title, (MeasureAction<Object>) null);
    }

    public void resetAvg(int index) {
        synchronized (this.avgStates) {
            this.avgStates.remove(index);
        }
    }

    private static class AvgState {
        public int count = 0;
        public long total = 0;
    }
}

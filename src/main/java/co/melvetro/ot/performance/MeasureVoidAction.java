/*
 * Callback with no result; clsPerformance wraps it in a MeasureAction that returns null.
 */
package co.melvetro.ot.performance;

public interface MeasureVoidAction {
    void measure();
}

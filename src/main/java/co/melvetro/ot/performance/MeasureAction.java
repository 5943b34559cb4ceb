/*
 * Callback whose return value clsPerformance times and passes back to the caller.
 */
package co.melvetro.ot.performance;

public interface MeasureAction<T> {
    T measure();
}

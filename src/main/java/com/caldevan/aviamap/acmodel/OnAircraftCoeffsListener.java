/*
 * Told about the outcome of coefficient estimation and about coefficients becoming outdated.
 */
package com.caldevan.aviamap.acmodel;

public interface OnAircraftCoeffsListener {
    void onCoeffsUpdated(Exception ex);
    void onCoeffsOutdated();
}

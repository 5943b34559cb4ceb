/*
 * Exponential smoothing: update mixes each sample into the stored value by alpha, and
 * SmoothingFactor derives alpha as fc / (fc + 1/dT).
 */
package co.melvetro.ot.signalprocessing;

public class LowPassFilter {
    private final double alpha;
    private double value  ;

    public LowPassFilter(double alpha, double startingValue) {
        this.alpha = alpha;
        this.value = startingValue;
    }

    public double update(double newValue) {
        this.value = (alpha * newValue) + ((1 - alpha) * value);
        return value;
    }

    public double getAlpha() {
        return alpha;
    }

    public double getValue() {
        return value;
    }

    public static double SmoothingFactor(double dT, double fc) {
        // Example: dT 0.01 and fc 10 give r = 100 and alpha = 10/110, about 0.091.
        double r = 1.0 / dT;
        return fc / (fc + r);
    }
}

/*
 * Wraps a double so that hash maps and sets compare keys with oT.eq rather than exact bit
 * equality. equals delegates to oT.eq, and hashCode buckets each value by its millionths, so
 * values within the tolerance usually land together.
 */
package co.melvetro.ot.utilities;

import co.melvetro.ot.oT;

/**
 * A double usable as hash key: equal when oT.eq says so, instead of bit equality.
 */
public class EqDouble implements SizeOf {
    public final double value;

    public EqDouble(double value) {
        this.value = value;
    }

    public EqDouble(Double value) {
        this(value.doubleValue());
    }

    @Override
    public int sizeOf() {
        // Counts only the 8 bytes of the double itself, not the object around it.
        return Double.BYTES;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EqDouble)) return false;
        return oT.eq(value, ((EqDouble) o).value);
    }

    /**
     * Hashes the value rounded to 1e-6, so values equal within the tolerance mostly share a bucket.
     */
    @Override
    public int hashCode() {
        // Scaling by 1e6 and rounding picks the bucket. For example, 1.2345674 becomes 1234567.4,
        // which rounds to 1234567, and Long.hashCode folds that long into an int.
        return Long.hashCode(Math.round(value * 1e6));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

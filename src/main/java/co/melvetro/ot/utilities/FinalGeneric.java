/*
 * Boxes one value behind get and set so lambdas can replace it; the volatile field makes a set
 * visible to a later get on another thread.
 */
package co.melvetro.ot.utilities;

/**
 * Mutable holder for a value that lambdas and inner classes need to change (they can only capture
 * final variables).
 */
public class FinalGeneric<T> {
    private volatile T value;

    public FinalGeneric(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}

/*
 * Declares vector arithmetic: scaling, addition, subtraction, dot and cross products, and length.
 */
package co.melvetro.ot.geometry;

/**
 * Vector for vector math.
 */
public interface Vector {
    Vector multiplyScalar(double a);

    Vector addVector(Vector b);

    Vector subtractVector(Vector b);

    double scalarProduct(Vector b);

    Vector crossProduct(Vector other);

    double getLength();
}

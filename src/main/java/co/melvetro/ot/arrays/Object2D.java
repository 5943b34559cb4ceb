/*
 * Generic grid of references stored row-major in one flat Object array, with Array2D bounds checks
 * on every get and set; unset cells read as null.
 */
package co.melvetro.ot.arrays;

public class Object2D<T> extends Array2D {
    private final Object[] data;

    public Object2D(int rowCount, int columnCount) {
        super(rowCount, columnCount);
        this.data = new Object[rowCount * columnCount];
    }

    public T get(int row, int column) {
        assertRowColumn(row, column);
        return (T)data[row * columnCount + column];
    }

    public void set(int row, int column, T value) {
        assertRowColumn(row, column);
        data[row * columnCount + column] = value;
    }
}

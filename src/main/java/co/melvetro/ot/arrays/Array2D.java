/*
 * Base for fixed-size, row-major two-dimensional arrays: it holds the dimensions and the bounds
 * checks that subclasses run before indexing their flat backing array at row * columnCount +
 * column.
 */
package co.melvetro.ot.arrays;

public abstract class Array2D {
    protected final int rowCount;
    protected final int columnCount;

    public Array2D(int rowCount, int columnCount) {
        // Zero is allowed. A 0-row or 0-column array has length 0, and every row or column check
        // on it then throws.
        if (rowCount < 0 || columnCount < 0) {
            throw new RuntimeException("Invalid rowCount (" + rowCount + ") or columnCount (" + columnCount + ").");
        }
        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getLength() {
        // Flat element count, e.g. 3 rows by 4 columns gives 12.
        return rowCount * columnCount;
    }

    protected void assertRowColumn(final int row, final int column) {
        assertRow(row);
        assertColumn(column);
    }

    protected void assertRow(final int row) {
        if (row < 0 || row >= this.rowCount) {
            throw new RuntimeException("Invalid row (" + row + " vs. " + this.rowCount + ").");
        }
    }

    protected void assertColumn(final int column) {
        if (column < 0 || column >= this.columnCount) {
            throw new RuntimeException("Invalid column (" + column + " vs. " + this.columnCount + ").");
        }
    }
}

/*
 * Float matrix over one flat float array in row-major order; each access checks bounds through
 * Array2D, then uses index row * columnCount + column, e.g. in a 3x4 matrix get(2, 1) reads index
 * 9.
 */
package co.melvetro.ot.arrays;

public class Float2D extends Array2D {
    private final float[] data;

    public Float2D(int rowCount, int columnCount) {
        super(rowCount, columnCount);
        this.data = new float[rowCount * columnCount];
    }

    public Float2D(final int rowCount, final int columnCount, final float[] data) {
        super(rowCount, columnCount);
        // The given array becomes the backing store as it is, so writes through either reference
        // are shared; its length is not checked against rowCount * columnCount.
        this.data = data;
    }

    public float get(final int row, final int column) {
        assertRowColumn(row, column);
        return data[row * columnCount + column];
    }

    public void set(final int row, final int column, final float value) {
        assertRowColumn(row, column);
        data[row * columnCount + column] = value;
    }

    public void setRow(final int row, final float[] _data) {
        assertRow(row);
        // Copies exactly columnCount values from the start of _data.
        System.arraycopy(_data, 0, data, row * columnCount, columnCount);
    }

    public float [] getRawArray(){
        return data;
    }
    public float[] getColumnArray(int column) {
        assertColumn(column);
        // Here, and for a single-row matrix in getRowArray, the backing array itself is returned
        // instead of a copy.
        if (columnCount == 1) return data;
        else {
            float[] columnData = new float[rowCount];
            for (int r = 0; r < rowCount; r++) {
                columnData[r] = data[columnCount * r + column];
            }
            return columnData;
        }
    }

    public float[] getRowArray(int row) {
        assertRow(row);
        if (rowCount == 1) return data;
        else {
            float[] rowData = new float[columnCount];
            System.arraycopy(data, row * columnCount, rowData, 0, columnCount);
            return rowData;
        }
    }
}

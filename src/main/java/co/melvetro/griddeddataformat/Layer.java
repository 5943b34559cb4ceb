/*
 * Gives access to one layer of a .gdf file, either from a copy cached in memory or by reading
 * single floats straight from the file. Values are stored per grid point with all elements of a
 * point next to each other, so the cache is a Float2D of grid points by elements. Reads of the
 * cache run as read actions of a ReadWriteActionLock. Loading, trimming and every file access run
 * as write actions, because they change the cache or move the reader shared with the parent
 * GriddedDataFile.
 */
package co.melvetro.griddeddataformat;

import co.melvetro.ot.arrays.Float2D;
import co.melvetro.ot.geospatial.GridDefinition;
import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;

import java.io.IOException;
import java.util.Map;

public class Layer extends LayerBase {

    //region Fields
    private final ReadWriteActionLock rwl = new ReadWriteActionLock();

    private final GriddedDataFile gdf;
    private final long layerBegin;

    private volatile Float2D data = null;

    //endregion

    //region Constructor(s)

    public Layer(GriddedDataFile parentGdf, Map<String, String> dimensionVales) throws IOException {
        super(parentGdf.elementLengthFloats, dimensionVales);
        gdf = parentGdf;
        // openLayer seeks to this layer's start just before constructing it, so the current
        // pointer is the layer's first byte.
        layerBegin = gdf.gdfReader.getFilePointer();
    }

    //endregion

    //region Methods
    @Override
    public void trimMemory() {
        rwl.writeAction(() -> {
            data = null;
            return null;
        });
    }

    @Override
    public void loadToMemory() {
        rwl.writeAction(() -> {
            // When the layer is already loaded, the file is not read again.
            if (data != null)
                return;
            try {
                gdf.gdfReader.seek(layerBegin);
                data = new Float2D(getGridDefinition().dataPointCount, elementLengthFloats,
                        gdf.gdfReader.readFloats(getGridDefinition().dataPointCount * elementLengthFloats));
            } catch (IOException e) {
                oT.Logging.recordException(e);
            }
        });
    }

    @Override
    public GridDefinition getGridDefinition() {
        return gdf.gridDefinition;
    }

    @Override
    public Float2D getRawField(int elementIndex) {
        Float2D field = rwl.readAction(() -> {
            if (data == null)
                return null;
            return new Float2D(getGridDefinition().dataPointRowCount, getGridDefinition().dataPointColCount, data.getColumnArray(elementIndex));
        });
        // Not cached: the layer is loaded, the element's column is copied, and then the cache is
        // dropped again, so a one-off field request leaves no layer in memory.
        return field != null ? field : rwl.writeAction(() -> {
            loadToMemory();
            float[] col = data.getColumnArray(elementIndex);
            trimMemory();
            return new Float2D(getGridDefinition().dataPointRowCount, getGridDefinition().dataPointColCount, col);
        });
    }

    @Override
    protected float getValueByIndex(int rowMajorIndex, int elementIndex) {
        Float value = rwl.readAction(() -> {
            if (data == null)
                return null;
            return data.get(rowMajorIndex, elementIndex);
        });
        // layer not in memory: read the single value straight from the file
        return value != null ? value : rwl.writeAction(() -> {
            try {
                // Offset of one float: with 3 elements per point, point 10 and element 2 lie
                // 10*3*4 + 2*4 = 128 bytes past the layer start.
                gdf.gdfReader.seek(layerBegin + (long) rowMajorIndex * elementLengthFloats * 4 + elementIndex * 4L);
                return gdf.gdfReader.readFloat();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed read gives 0.
            return 0f;
        });
    }

    protected float[] getRowValues(int rowIndex, int elementIndex) {
        float[] rowVals = rwl.readAction(() -> {
            if (data == null)
                return null;
            float[] col = data.getColumnArray(elementIndex);
            Float2D field = new Float2D(getGridDefinition().dataPointRowCount, getGridDefinition().dataPointColCount, col);
            return field.getRowArray(rowIndex);
        });
        return rowVals != null ? rowVals : rwl.writeAction(() -> {
            int rowEndIndex = getGridDefinition().dataPointColCount;
            float[] rowValues = new float[getGridDefinition().dataPointColCount];
            for (int j = 0; j < rowEndIndex; j++) {
                // Grid points are row-major, so row r and column j sit at index r * columns + j.
                int rowMajorIndex = rowIndex * rowEndIndex + j;
                try {
                    gdf.gdfReader.seek(layerBegin + (long) rowMajorIndex * elementLengthFloats * 4 + elementIndex * 4L);
                    rowValues[j] = gdf.gdfReader.readFloat();
                } catch (Exception e) {
                    e.printStackTrace();
                    // After an error the remaining entries of the row stay 0.
                    break;
                }
            }
            return rowValues;
        });
    }

    //endregion
}

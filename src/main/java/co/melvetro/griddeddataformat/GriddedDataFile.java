/*
 * Parses one .gdf file's header and locates layers inside its data section. The header holds, in
 * order, an unsigned-short version, a fixed-width content name, the float count per grid point,
 * six doubles for the grid, and the dimensions, each with a name and a list of string values. The
 * data follows as one equally sized layer per combination of dimension values, with the last
 * dimension varying fastest. openLayer positions the shared GDFReader at the chosen layer and the
 * new Layer records that position, so both steps must stay together under the object's lock.
 */
package co.melvetro.griddeddataformat;

import android.util.Pair;

import co.melvetro.ot.geospatial.GridDefinition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GriddedDataFile implements AutoCloseable {
    //region Constants

    public static final String DEFAULT_FILE_ENDING = ".gdf";
    public static final int STRING_MAX_LENGTH = 50;

    //endregion

    //region Fields

    final GDFReader gdfReader;

    private final int layerLengthInBytes;
    private final long dataSectionBegin;
    private final int[] dimensionSkipValues;

    public final int formatVersion;
    public final String contentName;
    public final int elementLengthFloats;
    public final GridDefinition gridDefinition;
    public final List<Pair<String, List<String>>> dimensionDefinitions;


    //endregion

    //region Constructor(s)

    public GriddedDataFile(File gdfFile) throws IOException {
        gdfReader = new GDFReader(gdfFile, STRING_MAX_LENGTH);
        formatVersion = gdfReader.readUnsignedShort();
        if (formatVersion != 1)
            throw new RuntimeException("Unexpected gdf file version (" + formatVersion + ").");

        contentName = gdfReader.readString();
        elementLengthFloats = gdfReader.readUnsignedShort();
        gridDefinition = readGridDefinition(gdfReader);
        // Bytes per layer: with 2 floats per point and 100 points, a layer spans 2 * 4 * 100 = 800
        // bytes.
        layerLengthInBytes = elementLengthFloats * 4 * gridDefinition.dataPointCount;

        int dimensionCount = gdfReader.readUnsignedShort();
        dimensionDefinitions = new ArrayList<>(dimensionCount);
        for (int i = 0; i < dimensionCount; i++) {
            String dimName = gdfReader.readString();
            int dimValueCount = gdfReader.readUnsignedShort();
            List<String> values = new ArrayList<>(dimValueCount);
            for (int u = 0; u < dimValueCount; u++)
                values.add(gdfReader.readString());
            dimensionDefinitions.add(new Pair<>(dimName, values));
        }

        dimensionSkipValues = new int[dimensionDefinitions.size()];
        for (int i = 0; i < dimensionSkipValues.length; i++)
            dimensionSkipValues[i] = skipValue(i);

        // Everything after the header is layer data, so layer offsets are measured from here.
        dataSectionBegin = gdfReader.getFilePointer();
    }

    //endregion

    //region Methods

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    @Override
    public synchronized void close() {
        try {
            gdfReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<String> getDimension(String name) {
        for (Pair<String, List<String>> dimDef : dimensionDefinitions)
            if (dimDef.first.equals(name))
                return dimDef.second;
        return null;
    }

    private static GridDefinition readGridDefinition(GDFReader gdfFile) throws IOException {
        // The doubles are read in file order; the constructor takes the edges (the lengths are
        // the spans in degrees) and then the deltas.
        double latSouth = gdfFile.readDouble();
        double lngWest = gdfFile.readDouble();
        double latDelta = gdfFile.readDouble();
        double lngDelta = gdfFile.readDouble();
        double latLength = gdfFile.readDouble();
        double lngLength = gdfFile.readDouble();
        // For latSouth 40 and latLength 10 the northern edge is 50; the eastern edge is lngWest
        // plus lngLength in the same way.
        return new GridDefinition(latSouth + latLength, latSouth, lngWest, lngWest + lngLength, latDelta, lngDelta);
    }

    public synchronized Layer readLayer(HashMap<String, String> dimensionValues) {
        Layer layer = openLayer(dimensionValues);
        if (layer != null)
            layer.loadToMemory();
        return layer;
    }

    public synchronized Layer openLayer(HashMap<String, String> dimensionValues) {
        // A layer needs one value for every dimension, so a map with a different number of
        // entries, a missing dimension name or an unknown value yields null.
        if (dimensionValues.size() != dimensionDefinitions.size())
            return null;
        int gdfFilePos = 0;
        try {
            for (int i = 0; i < dimensionDefinitions.size(); i++) {
                Pair<String, List<String>> dim = dimensionDefinitions.get(i);
                String requestedValue = dimensionValues.get(dim.first);
                if (requestedValue == null)
                    return null;
                // An empty requested value selects the first entry of that dimension.
                int index = requestedValue.isEmpty() ? 0 : dim.second.indexOf(requestedValue);
                if (index < 0)
                    return null;
                gdfFilePos += dimensionSkipValues[i] * index;
            }

            // With dimension sizes 3, 4 and 5 the skip values are 20, 5 and 1, so indices 2, 1 and
            // 3 give layer 2*20 + 1*5 + 3 = 48.
            gdfReader.seek(dataSectionBegin + (long) gdfFilePos * layerLengthInBytes);
            return new Layer(this, dimensionValues);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the product of the sizes of all later dimensions, with 1 for the last dimension.
     */
    private int skipValue(int dimIndex) {
        if (dimIndex >= dimensionDefinitions.size() - 1)
            return 1;
        else
            return skipValue(dimIndex + 1) * dimensionDefinitions.get(dimIndex + 1).second.size();
    }

    //endregion
}

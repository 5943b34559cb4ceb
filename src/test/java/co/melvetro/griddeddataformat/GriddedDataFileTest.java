/*
 * Writes a small terrain .gdf file by hand and reads it back through GriddedDataFile. It checks
 * the header, the grid bounds and the layer's values, both read from the file and after
 * loadToMemory. The writer in terrainTile() has to follow the reader's layout field by field.
 */
package co.melvetro.griddeddataformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.melvetro.ot.geospatial.Coordinates;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading a terrain tile (.gdf) the way the terrain model opens it: one ELEVATION layer. */
@RunWith(RobolectricTestRunner.class)
public class GriddedDataFileTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static void string(DataOutputStream out, String s) throws Exception {
		// Strings are fixed-width: the ASCII bytes are padded with zeros, or cut, to
		// STRING_MAX_LENGTH.
		out.write(Arrays.copyOf(s.getBytes("US-ASCII"), GriddedDataFile.STRING_MAX_LENGTH));
	}

	/** 47-48 N, 11-12 E every 0.5°: rows from the south, 100 to 900 in steps of 100. */
	File terrainTile() throws Exception {
		File file = tmp.newFile("N48E11N47E12.gdf");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeShort(1);
			string(out, "TERRAIN");
			out.writeShort(1);
			// Describes a 3 × 3 grid from 47 N, 11 E in 0.5° steps, which is why the reader
			// reports north 48, east 12 and 9 points.
			for (double d : new double[]{47, 11, 0.5, 0.5, 1, 1}) out.writeDouble(d);
			out.writeShort(1);
			string(out, "ELEVATION");
			out.writeShort(1);
			string(out, "VALUE");
			// Values go row by row from the south: 100, 200, 300 at 47 N; 400, 500, 600 at 47.5 N;
			// and 700, 800, 900 at 48 N.
			for (int i = 1; i <= 9; i++) out.writeFloat(i * 100);
		}
		return file;
	}

	@Test
	public void readsElevationsOfATerrainTile() throws Exception {
		try (GriddedDataFile gdf = new GriddedDataFile(terrainTile())) {
			assertEquals("TERRAIN", gdf.contentName);
			assertEquals(48, gdf.gridDefinition.lat_North, 1e-9);
			assertEquals(12, gdf.gridDefinition.lng_East, 1e-9);
			assertEquals(9, gdf.gridDefinition.dataPointCount);
			HashMap<String, String> options = new HashMap<>();
			options.put("ELEVATION", "VALUE");
			Layer layer = gdf.openLayer(options);
			assertEquals(200, layer.getValue(new Coordinates(47, 11.5), 0), 1e-3);     // from the file
			assertEquals(600, layer.getValue(new Coordinates(47.5, 12), 0), 1e-3);
			// The point lies midway between 100, 200, 400 and 500, so the bilinear value is (100 +
			// 200 + 400 + 500) / 4 = 300.
			assertEquals(300, layer.getValue(new Coordinates(47.25, 11.25), 0), 1e-3); // bilinear
			layer.loadToMemory();
			assertEquals(800, layer.getValue(new Coordinates(48, 11.5), 0), 1e-3);

			options.put("ELEVATION", "OTHER");
			// A value name the file lacks gives no layer.
			assertNull(gdf.openLayer(options));
		}
	}
}

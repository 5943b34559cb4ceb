package co.melvetro.aip.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import co.melvetro.aip.Data;
import co.melvetro.aip.airport.Airport;
import co.melvetro.aip.airport.AirportData;
import co.melvetro.api.StandIn;
import co.melvetro.griddeddataformat.GriddedDataFile;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.oT;
import com.fasterxml.jackson.databind.JsonNode;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Index update and tile download from the data server as IndicesUpdater and MapDownloader do them
 * (both wait on util.Data, which is not built yet): hash, index verified against it, data file
 * verified against the index.
 */
@RunWith(RobolectricTestRunner.class)
public class DataServerTest {
	private Context context;
	private String base;

	@Before
	public void setUp() throws Exception {
		context = StandIn.start();
		base = System.getProperty("aviamap.dataserver");
		oT.IO.createDirectory(context, Data.Directories.aip(false));
		oT.IO.createDirectory(context, "terrain/");
	}

	@Test
	public void aipIndexAndTile() {
		String md5 = oT.Network.getGETString(base + "aip/index.json.md5", true).trim();
		assertFalse(oT.Network.downloadFile(context, base + "aip/index.json", Data.Filenames.aipIndex, "0"));
		assertTrue(oT.Network.downloadFile(context, base + "aip/index.json", Data.Filenames.aipIndex, md5));
		AipIndex index = new AipIndex(context);
		assertEquals(18, index.meta.version);
		AipIndex.TileInfo tile = index.tiles.get(0);
		assertEquals("N55E5N50E10", tile.ID);

		File archive = new File(context.getFilesDir(), Data.Directories.aip(false) + tile.ID + ".aia");
		assertTrue(oT.Network.downloadFile(base + "aip/" + archive.getName(), archive, tile.MD5));
		oT.IO.unzip(archive, new File(oT.trimEnd(archive.getAbsolutePath(), ".aia")), true);
		Airport eddf = new AirportData(context, tile.ID).getByAnyIdent("EDDF");
		assertEquals(2, eddf.map.runways.size());
		assertEquals(3, eddf.map.frequencies.size());
	}

	/** A terrain tile of the index reads back on its grid (south-west corner, deltas and spans in that order). */
	@Test
	public void terrainTileReadsOnItsGrid() throws Exception {
		JsonNode tile = oT.Json.getObjectMapper().readTree(oT.Network.getGETString(base + "terrain/index.json")).get("tiles").get(0);
		File gdfFile = new File(context.getFilesDir(), "terrain/" + tile.get("id").asText() + ".gdf");
		assertTrue(oT.Network.downloadFile(base + "terrain/" + gdfFile.getName(), gdfFile, tile.get("md5").asText()));
		try (GriddedDataFile gdf = new GriddedDataFile(gdfFile)) {
			assertEquals(50, gdf.gridDefinition.lat_South, 0);
			assertEquals(10, gdf.gridDefinition.lng_East, 0);
			assertEquals(121, gdf.gridDefinition.dataPointCount);
			float peak = gdf.readLayer(new HashMap<>(Map.of("ELEVATION", "VALUE"))).getValue(new Coordinates(50.5, 8.5), 0);
			assertEquals(100 + 700 * Math.exp(-0.08 / 0.2), peak, 0.01);
		}
	}
}

package co.melvetro.api;

import static co.melvetro.api.StandIn.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import co.melvetro.aip.notam.Notam;
import co.melvetro.api.dem.TerrainAPIHandler;
import co.melvetro.api.notam.NotamAPIHandler;
import co.melvetro.api.tiles.OnTilesVersionListener;
import co.melvetro.api.tiles.TilesAPIHandler;
import co.melvetro.ot.oT;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The API handlers against the stand-in server: key, tiles, NOTAMs, DEM cache. */
@RunWith(RobolectricTestRunner.class)
public class ApiHandlersTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = StandIn.start();
	}

	/** The first request fetches the key and keeps it encrypted under the default key; tiles come with it. */
	@Test
	public void keyDownloadAndTile() {
		TilesAPIHandler tiles = new TilesAPIHandler(context);
		assertTrue(oT.IO.readAllText(context, Data.Filenames.APIPrivateKey).isEmpty());

		Bitmap tile = tiles.getTile(context, USER, "mdpi", 9, 268, 338, null);
		assertNotNull(tile);
		assertEquals(256, tile.getWidth());
		String key = oT.Cryptography.decrypt(oT.IO.readAllText(context, Data.Filenames.APIPrivateKey));
		assertFalse(key.isEmpty());
		assertNotEquals(oT.Cryptography.FAILED_TO_DECRYPT, key);
		assertNull("tile the server does not have", tiles.getTile(context, USER, "mdpi", 9, 1, 1, null));
	}

	@Test
	public void tileVersion() throws Exception {
		List<String> answers = new ArrayList<>();
		CountDownLatch latch = new CountDownLatch(2);
		OnTilesVersionListener listener = new OnTilesVersionListener() {
			@Override public void onVersionResponse(String versionHash) { answers.add("hash " + versionHash.length()); latch.countDown(); }
			@Override public void onRequestFailed(String statusCode) { answers.add(statusCode); latch.countDown(); }
		};
		TilesAPIHandler tiles = new TilesAPIHandler(context);
		tiles.getVersion(context, USER, "xxhdpi", listener);
		tiles.getVersion(context, USER, "ldpi", listener);
		StandIn.await(latch);
		answers.sort(null);
		assertEquals(List.of(APIHandler.RESPONSE_INVAL_REQUEST, "hash 32"), answers);
	}

	@Test
	public void notamsForTwoAirports() throws Exception {
		List<Notam> notams = new ArrayList<>();
		CountDownLatch latch = new CountDownLatch(1);
		new NotamAPIHandler().getNotamByICAOs(context, List.of("EDDF", "EDFE"), (success, list) -> {
			if (success) notams.addAll(list);
			latch.countDown();
		});
		StandIn.await(latch);
		assertEquals(3, notams.size());
		for (Notam notam : notams) {
			assertEquals(Notam.eFormat.ICAO, notam.format);
			assertTrue(notam.ID.startsWith(notam.Location_ICAO + "%A010"));
		}
	}

	/** A key the server does not know is answered INVAL AUTH and dropped, so the next request fetches a new one. */
	@Test
	public void unknownKeyIsDropped() throws Exception {
		oT.IO.writeAllText(context, Data.Filenames.APIPrivateKey, oT.Cryptography.encrypt(oT.Cryptography.generateKey(32)));
		boolean[] results = new boolean[2];
		for (int i = 0; i < 2; i++) {
			CountDownLatch latch = new CountDownLatch(1);
			int attempt = i;
			new NotamAPIHandler().getNotamByICAOs(context, List.of("EDDF"), (success, list) -> {
				results[attempt] = success;
				latch.countDown();
			});
			StandIn.await(latch);
			if (i == 0) assertTrue(oT.IO.readAllText(context, Data.Filenames.APIPrivateKey).isEmpty());
		}
		assertFalse(results[0]);
		assertTrue(results[1]);
	}

	@Test
	public void demCachePutThenGet() {
		TerrainAPIHandler terrain = new TerrainAPIHandler();
		String data = "{\"polygons\":[[50.1,8.4,50.2,8.5]]}";
		List<Object> answers = new ArrayList<>();
		terrain.getCache(context, APIHandler.ExecutionMode.Synchronous, USER, "N55E5N50E10/300", "nodes", 1, (available, d) -> answers.add(available));
		terrain.postCache(context, APIHandler.ExecutionMode.Synchronous, USER, "N55E5N50E10/300", "nodes", 1, data, answers::add);
		terrain.getCache(context, APIHandler.ExecutionMode.Synchronous, USER, "N55E5N50E10/300", "nodes", 1, (available, d) -> answers.add(d));
		assertEquals(List.of(false, true, data), answers);
	}
}

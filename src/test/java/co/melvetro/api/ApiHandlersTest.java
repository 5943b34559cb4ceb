/*
 * Checks the API key's life against the server that StandIn runs in-process. TilesAPIHandler
 * fetches a key with its first tile request and stores it, and NotamAPIHandler drops a stored key
 * the server rejects so that its next request fetches a new one. Each test starts from fresh app
 * folders, and the handlers share only the key file, which is read and written through oT.IO.
 */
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
import co.melvetro.api.notam.NotamAPIHandler;
import co.melvetro.api.tiles.TilesAPIHandler;
import co.melvetro.ot.oT;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The API key against the stand-in server: fetched with the first request, dropped when the server does not know it. */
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
		// Before any request the key file is empty, so the first getTile has to download a key.
		assertTrue(oT.IO.readAllText(context, Data.Filenames.APIPrivateKey).isEmpty());

		Bitmap tile = tiles.getTile(context, USER, "mdpi", 9, 268, 338, null);
		assertNotNull(tile);
		assertEquals(256, tile.getWidth());
		// The one-argument decrypt uses the default key, the one the stored key was encrypted
		// under.
		String key = oT.Cryptography.decrypt(oT.IO.readAllText(context, Data.Filenames.APIPrivateKey));
		assertFalse(key.isEmpty());
		assertNotEquals(oT.Cryptography.FAILED_TO_DECRYPT, key);
		assertNull("tile the server does not have", tiles.getTile(context, USER, "mdpi", 9, 1, 1, null));
	}

	/** A key the server does not know is answered INVAL AUTH and dropped, so the next request fetches a new one. */
	@Test
	public void unknownKeyIsDropped() throws Exception {
		// Stores a random 32-character key, encrypted under the default key the way the handler
		// stores its own, which the server has never issued.
		oT.IO.writeAllText(context, Data.Filenames.APIPrivateKey, oT.Cryptography.encrypt(oT.Cryptography.generateKey(32)));
		boolean[] results = new boolean[2];
		for (int i = 0; i < 2; i++) {
			CountDownLatch latch = new CountDownLatch(1);
			// A copy of i, because the lambda may capture only effectively final locals.
			int attempt = i;
			new NotamAPIHandler().getNotamByICAOs(context, List.of("EDDF"), (success, list) -> {
				results[attempt] = success;
				latch.countDown();
			});
			StandIn.await(latch);
			// After the rejected first call the key file is already empty, so the second call can
			// succeed only by downloading a fresh key.
			if (i == 0) assertTrue(oT.IO.readAllText(context, Data.Filenames.APIPrivateKey).isEmpty());
		}
		assertFalse(results[0]);
		assertTrue(results[1]);
	}
}

package co.melvetro.api.sync;

import static co.melvetro.api.StandIn.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import co.melvetro.api.StandIn;
import co.melvetro.api.sync.SyncAPIHandler.APISyncableItem;
import co.melvetro.api.sync.SyncAPIHandler.SyncList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sync calls against the stand-in server, with the sync events the handler raises. */
@RunWith(RobolectricTestRunner.class)
public class SyncAPIHandlerTest {
	private Context context;
	private final List<String> events = new ArrayList<>();
	private final CountDownLatch fullSync = new CountDownLatch(1);
	private SyncAPIHandler handler;

	@Before
	public void setUp() throws Exception {
		context = StandIn.start();
		handler = new SyncAPIHandler(3, new SyncAPIHandler.SyncAPIHandlerListener() {
			@Override public void onAppOutOfDate(Context context) { events.add("app out of date"); }
			@Override public void onFullSyncRequired(Context context, boolean byServer) { events.add("full sync " + byServer); fullSync.countDown(); }
			@Override public void onServerSyncReset(Context context) { events.add("server reset"); }
		});
	}

	private void push(String user, Long dbId, OnAPIPushListener listener) throws Exception {
		SyncList<APISyncableItem> folders = new SyncList<>("route_folder");
		APISyncableItem item = new APISyncableItem();
		item.id = 7L;
		item.dbId = dbId;
		item.data = "{\"name\":\"Alps\"}";
		folders.data.add(item);
		CountDownLatch latch = new CountDownLatch(1);
		handler.push(context, user, List.of(folders), new OnAPIPushListener() {
			@Override public void onPushSucceeded(Context c, SyncAPIHandler.PushResponse response) { listener.onPushSucceeded(c, response); latch.countDown(); }
			@Override public void onFailure(Context c, String code) { listener.onFailure(c, code); latch.countDown(); }
		});
		StandIn.await(latch);
	}

	@Test
	public void pushThenQueryItem() throws Exception {
		long[] dbId = {-1};
		push(USER, null, new OnAPIPushListener() {
			@Override public void onPushSucceeded(Context c, SyncAPIHandler.PushResponse response) {
				assertEquals(7, response.dbIds.get(0).data.get(0).id);
				dbId[0] = response.dbIds.get(0).data.get(0).dbId;
			}
			@Override public void onFailure(Context c, String code) { events.add(code); }
		});
		assertNotNull(handler.getSyncDate(context));

		List<APISyncableItem> found = new ArrayList<>();
		CountDownLatch latch = new CountDownLatch(1);
		handler.query(context, USER, null, dbId[0], new OnAPIQueryListener() {
			@Override public boolean onQueryFinished(Context c, List<SyncList<APISyncableItem>> data) {
				for (SyncList<APISyncableItem> list : data) found.addAll(list.data);
				latch.countDown();
				return true;
			}
			@Override public void onFailure(Context c, String code) { events.add(code); latch.countDown(); }
		});
		StandIn.await(latch);
		assertEquals(1, found.size());
		assertEquals("{\"name\":\"Alps\"}", found.get(0).data);
		assertEquals(dbId[0], (long) found.get(0).dbId);
		// the server's sync date came back unchanged, so no full sync is asked for
		assertEquals(List.of(), events);
	}

	/** Changes from a client that has not seen the latest state are refused and a full sync follows. */
	@Test
	public void outdatedPushAsksForFullSync() throws Exception {
		OnAPIPushListener listener = new OnAPIPushListener() {
			@Override public void onPushSucceeded(Context c, SyncAPIHandler.PushResponse response) { events.add(response.status); }
			@Override public void onFailure(Context c, String code) { events.add(code); }
		};
		push("second@example.org", null, listener);
		handler.resetSyncDates(context);
		push("second@example.org", null, listener);
		StandIn.await(fullSync);
		assertEquals(List.of("OK", SyncAPIHandler.RESPONSE_SYNC_OUT_OF_DATE, "full sync true"), events);
	}
}

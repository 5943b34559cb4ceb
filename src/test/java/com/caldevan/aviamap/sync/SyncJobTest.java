/*
 * Exercises cloud sync end to end between the app on this device and a second SyncAPIHandler
 * acting as another device of the same user, both talking to the server started by
 * StandIn.start(). Every test begins with startAndOpenSyncSettings, which signs a user in, may
 * record a confirmed subscription, starts the map and opens the sync settings. Sync results reach
 * the finished list through listener. freshProcess and dropSubscription reset the state the app
 * keeps in static fields, so no test sees another's database, auto-sync context, subscription or
 * listener.
 */
package com.caldevan.aviamap.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;
import co.melvetro.api.StandIn;
import co.melvetro.api.licensing.PurchaseState;
import androidx.room.RoomDatabase;
import co.melvetro.api.sync.EasySync;
import co.melvetro.api.sync.EasySyncPreference;
import co.melvetro.api.sync.OnAPIPushListener;
import co.melvetro.api.sync.OnAPIQueryListener;
import co.melvetro.api.sync.SyncAPIHandler;
import co.melvetro.api.sync.SyncAPIHandler.APISyncableItem;
import co.melvetro.api.sync.SyncAPIHandler.SyncList;
import co.melvetro.api.sync.SyncListener;
import co.melvetro.ot.oT;
import co.melvetro.ot.oTD;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.acmodel.AircraftModel;
import com.caldevan.aviamap.acmodel.AircraftTools;
import com.caldevan.aviamap.settings.SettingsActivity;
import com.caldevan.aviamap.settings.SettingsJobTest;
import com.caldevan.aviamap.util.Data;
import com.caldevan.aviamap.util.DataTools;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Cloud sync of the app's syncables against the stand-in server. The user has a confirmed sync
 * subscription where a test says so (the licence stays checked: without it nothing syncs).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
	private Context ctx;
	private String user;
	private MainActivity main;
	private long uid;
	private SyncAPIHandler other;
	private Intent syncSettingsIntent;
	/**
	 * Each finished sync adds its success flag. Sync callbacks write the list while polling reads
	 * it, hence the thread-safe copy-on-write list.
	 */
	private final List<Boolean> finished = new CopyOnWriteArrayList<>();
	private final SyncListener.SyncAction listener = (c, ok) -> finished.add(ok);

	@BeforeClass
	public static void natives() {
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	/** The app's process-wide singletons are reset, as in a fresh process: database and auto-sync context. */
	@Before
	public void freshProcess() throws Exception {
		Field db = DataTools.class.getDeclaredField("db");
		db.setAccessible(true);
		// A database left open by an earlier test is closed before its static field is cleared, so
		// no connection to the previous test's files stays open.
		if (db.get(null) != null) ((RoomDatabase) db.get(null)).close();
		db.set(null, null);
		Field autoSync = EasySync.class.getDeclaredField("contextForAutoSync");
		autoSync.setAccessible(true);
		autoSync.set(Data.Sync, null);
	}

	/** The subscription fixture does not outlive the test (the licensing state is cached process-wide). */
	@After
	public void dropSubscription() {
		PurchaseState sync = new PurchaseState(Data.Licensing.pSync.SKU);
		// Saving a new PurchaseState for the SKU overwrites any token this test stored. The
		// listener is removed because Data.Sync outlives the test instance that owns the list.
		Data.Licensing.savePurchaseState(ctx, sync);
		Data.Sync.removeListener(listener);
	}

	/** A second device of the same user: its own sync API client (the handler's constructor is package-private). */
	private static SyncAPIHandler secondDevice() throws Exception {
		// The listener type is only reachable by name. The proxy answers every call on it with
		// null, so the second device's handler callbacks do nothing.
		Class<?> listener = Class.forName("co.melvetro.api.sync.SyncAPIHandler$SyncAPIHandlerListener");
		Constructor<SyncAPIHandler> c = SyncAPIHandler.class.getDeclaredConstructor(int.class, listener);
		c.setAccessible(true);
		return c.newInstance(3, Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener}, (p, m, a) -> null));
	}

	private List<APISyncableItem> serverAircraft() throws Exception {
		List<APISyncableItem> found = new ArrayList<>();
		CountDownLatch latch = new CountDownLatch(1);
		// Queries the server through the second device for all of the user's ac_model items. The
		// latch is released on success and on failure alike, so a failure returns an empty list
		// instead of blocking, and the caller's size or content checks then fail.
		other.query(ctx, user, "ac_model", null, new OnAPIQueryListener() {
			@Override public boolean onQueryFinished(Context c, List<SyncList<APISyncableItem>> data) {
				for (SyncList<APISyncableItem> list : data) found.addAll(list.data);
				latch.countDown();
				return true;
			}
			@Override public void onFailure(Context c, String code) { latch.countDown(); }
		});
		StandIn.await(latch);
		return found;
	}

	/** The other device renames the aircraft at the given time; this device's own sync date is kept. */
	private void renameElsewhere(APISyncableItem item, String from, String to, Date when) throws Exception {
		// Both handlers share ctx and its files, so the sync date file is saved before the push
		// and written back after it. That is how this device's own date is kept.
		String ownDate = oT.IO.readAllText(ctx, "api/sync/sync_date.conf");
		item.id = 1L;
		item.syncDate = when;
		item.data = item.data.replace(from, to);
		SyncList<APISyncableItem> list = new SyncList<>("ac_model");
		list.data.add(item);
		CountDownLatch pushed = new CountDownLatch(1);
		List<String> answer = new ArrayList<>();
		other.push(ctx, user, List.of(list), (OnAPIPushListener) Proxy.newProxyInstance(OnAPIPushListener.class.getClassLoader(), new Class<?>[]{OnAPIPushListener.class}, (p, m, a) -> {
			// Whichever callback fires records one string. For onFailure it is the error code in
			// the second argument; for any other callback it is the public status field of the
			// second argument, read by reflection. Only a single "OK" passes below.
			answer.add(m.getName().equals("onFailure") ? (String) a[1] : (String) a[1].getClass().getField("status").get(a[1]));
			pushed.countDown();
			return null;
		}));
		StandIn.await(pushed);
		assertEquals(List.of("OK"), answer);
		oT.IO.writeAllText(ctx, "api/sync/sync_date.conf", ownDate);
	}

	/** Waits for the network and lets the app's clock run (its pushes wait 3 s after an edit). */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Each round sleeps 25 ms of real time for network threads and moves the main looper 1 s
		// ahead, for at most 200 rounds: about 5 s real and 200 s of app time. It returns quietly
		// on timeout, and callers assert afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	private String localName() {
		return DataTools.getDB(ctx).aircraftModelDao().getById(uid).data.getName();
	}

	/** Start (which makes the example aircraft), then settings -> sync entry, which syncs at once. */
	private void startAndOpenSyncSettings(String user, boolean subscribed) throws Exception {
		this.user = user;
		ctx = StandIn.start();
		// The directories for the oT files and for the user account are created before anything is
		// written into them.
		new File(ctx.getFilesDir(), "oT").mkdirs();
		new File(ctx.getFilesDir(), oTD.Filenames.UserAccount).getParentFile().mkdirs();
		oT.writeYN(ctx, "oT/privacy_consent_given.conf", true);
		Data.AccountHandler.setUserAccount(ctx, user);
		// The subscription is saved and the listener added before MainActivity starts, so the
		// first sync already sees the licence and its result is recorded.
		if (subscribed) {
			PurchaseState sync = Data.Licensing.getPurchaseState(ctx, Data.Licensing.pSync.SKU);
			sync.purchaseToken = "sync-subscription";
			sync.bPushedPurchaseToAPI = true;   // confirmed by the server earlier
			Data.Licensing.savePurchaseState(ctx, sync);
		}
		Data.Sync.addListener(listener);
		other = secondDevice();

		main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Read after startup, since starting the map is what creates the example aircraft.
		uid = AircraftTools.getDefaultAircraftId(main);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		SettingsJobTest.click((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content), "pref_Sync");
		syncSettingsIntent = shadowOf(settings).getNextStartedActivity();
		EasySyncPreference.SyncSettingsActivity syncSettings = Robolectric.buildActivity(EasySyncPreference.SyncSettingsActivity.class, syncSettingsIntent).setup().get();
		// A subscribed user must get a finished sync just from opening the screen. An unsubscribed
		// one taps the enable switch instead, which leaves the dialog that the no-subscription
		// test reads.
		if (subscribed) {
			until(() -> !finished.isEmpty());
			assertFalse(finished.contains(false));   // each sync that finished (under load an auto sync may finish too) succeeded
		} else
			SettingsJobTest.click((PreferenceFragment) syncSettings.getFragmentManager().findFragmentById(android.R.id.content), "pref_Sync_Enabled");
	}

	@Test
	public void aircraftSyncsUpAndAnEditElsewhereComesBack() throws Exception {
		startAndOpenSyncSettings("syncjob@example.org", true);
		List<APISyncableItem> onServer = serverAircraft();
		// After the first sync, exactly one aircraft, the example one, must be on the server.
		assertEquals(1, onServer.size());
		String name = main.getString(R.string.aircrafts_example);
		assertTrue(onServer.get(0).data.contains(name));

		renameElsewhere(onServer.get(0), name, "Renamed elsewhere", new Date());

		// opening the sync settings again syncs, which brings the edit back
		finished.clear();
		Robolectric.buildActivity(EasySyncPreference.SyncSettingsActivity.class, syncSettingsIntent).setup();
		until(() -> !finished.isEmpty());
		assertEquals("Renamed elsewhere", localName());
	}

	@Test
	public void withoutTheSubscriptionNothingSyncs() throws Exception {
		startAndOpenSyncSettings("unsubscribed@example.org", false);
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(main.getString(co.melvetro.api.R.string.sync_missing_purchase), message.getText().toString());
		// Eleven minutes of looper time let any scheduled auto sync fire. The short real sleep and
		// the second idle let background work post its results before the server and the finished
		// list are checked for emptiness.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));   // no auto sync either
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), serverAircraft());
		assertEquals(List.of(), finished);
	}

	/** Both devices renamed it; with "keep the last edit" this device's later edit wins on the server too. */
	@Test
	public void conflictKeepsTheLastEdit() throws Exception {
		startAndOpenSyncSettings("conflict@example.org", true);
		// The strategy is stored before the local edit is made, so the conflict it leads to is
		// resolved under last_edit.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_Sync_Strategy", "last_edit").commit();
		String name = main.getString(R.string.aircrafts_example);
		// The other device's rename is dated 60 s in the past, so the local rename made next is
		// the later edit.
		renameElsewhere(serverAircraft().get(0), name, "Renamed elsewhere", new Date(System.currentTimeMillis() - 60_000));
		AircraftModel mine = DataTools.getDB(ctx).aircraftModelDao().getById(uid).data;
		mine.setName("Renamed here");
		Data.Sync.update(ctx, "ac_model", uid, mine);   // pushed 3 s later, refused as out of date: a full sync finds the conflict

		// The server query may throw while a sync is running, which counts as not done yet. until
		// gives up quietly, so the assertions after it decide the outcome.
		until(() -> { try { return serverAircraft().get(0).data.contains("Renamed here"); } catch (Exception e) { return false; } });
		assertTrue(serverAircraft().get(0).data.contains("Renamed here"));
		assertEquals("Renamed here", localName());
	}
}

/*
 * Drives NotamManager with one NotamAPIHandler provider from a launched MainActivity and checks
 * what it hands to an Answers listener. The first Auto request for an airport gets an empty cached
 * list, with an online request pending, and then the online list. A repeat request gets the cached
 * copy with nothing pending. A ForceOnline request for a second airport must return an empty
 * online list once ended entries are dropped. The native library is loaded once per class, before
 * any test runs.
 */
package com.caldevan.aviamap.notam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import co.melvetro.aip.notam.Notam;
import co.melvetro.aip.notam.NotamManager;
import co.melvetro.aip.notam.OnNotamReceivedListener;
import co.melvetro.api.StandIn;
import co.melvetro.api.notam.NotamAPIHandler;
import com.caldevan.aviamap.MainActivity;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** NOTAMs of an airport from the API, cached for the next request. */
@RunWith(RobolectricTestRunner.class)
public class NotamsTest {

	@BeforeClass
	public static void natives() {
		// Loads the JNI library from the build's target/native folder by absolute path.
		// System.mapLibraryName adds the platform's file prefix and suffix. This must run before
		// any test reaches code that calls into the library.
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	/** What a request hands to its listener: the cached list, whether an online request follows, the online list. */
	private static class Answers implements OnNotamReceivedListener {
		/**
		 * Both stay null until the matching callback has run, and await polls for exactly that. A
		 * callback that delivered a null list would therefore look like no answer.
		 */
		List<Notam> cached, online;
		boolean pending;

		@Override public void onNotamFromCache(List<Notam> list, boolean bOnlineRequestPending) { cached = list; pending = bOnlineRequestPending; }
		@Override public void onNotamUpdatedOnline(List<Notam> list) { online = list; }

		Answers await(boolean online) throws InterruptedException {
			// Polls up to 1000 rounds while the cache answer is missing or, when online is true,
			// the online answer is missing. Each round advances the main looper 10 ms, which
			// delivers callbacks posted to the main thread, then sleeps 10 ms so background work
			// can progress: about 10 seconds at most.
			for (int i = 0; i < 1000 && (cached == null || online && this.online == null); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				Thread.sleep(10);
			}
			// Turns a timeout into a test failure instead of returning half-filled answers.
			assertTrue(cached != null && (!online || this.online != null));
			return this;
		}
	}

	@Test
	public void notamsOfAnAirportOnlineThenFromTheCache() throws Exception {
		StandIn.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		NotamManager notams = new NotamManager(main, false);
		notams.addNotamProvider(new NotamAPIHandler(), false);

		Answers first = new Answers();
		notams.getNotamByICAO(main, "EDFE", NotamManager.eRequestType.Auto, first);
		first.await(true);
		// Nothing is cached on the first request in a fresh app, so the listener gets an empty
		// cache list and the flag that an online request follows.
		assertTrue(first.cached.isEmpty() && first.pending);
		assertEquals(1, first.online.size());
		Notam ppr = first.online.get(0);
		assertEquals("EDFE", ppr.Location_ICAO);
		assertTrue(ppr.rawText.contains("PPR FOR ACFT ABOVE 2000KG MTOW"));
		assertTrue(ppr.isValid());   // permanent

		Answers again = new Answers();
		notams.getNotamByICAO(main, "EDFE", NotamManager.eRequestType.Auto, again);
		// With false, await returns as soon as the cache answer has arrived; no online answer is
		// waited for.
		again.await(false);
		assertFalse("asked within 15 minutes: from the cache only", again.pending);
		assertEquals(ppr.rawText, again.cached.get(0).rawText);
	}

	/** NOTAMs that ended more than a day ago are dropped; the airport's list is then empty. */
	@Test
	public void expiredNotamsAreDropped() throws Exception {
		StandIn.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		NotamManager notams = new NotamManager(main, false);
		notams.addNotamProvider(new NotamAPIHandler(), false);
		Answers eddf = new Answers();
		// Unlike the Auto requests above, this asks for ForceOnline and waits for the online list,
		// which must be empty.
		notams.getNotamByICAO(main, "EDDF", NotamManager.eRequestType.ForceOnline, eddf);   // both ended in early 2025
		assertTrue(eddf.await(true).online.isEmpty());
	}
}

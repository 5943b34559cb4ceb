/*
 * Starts the server once per JVM and makes the app folders each test needs. start() must run
 * before any handler is called, and await() waits for callbacks that arrive through the main
 * looper.
 */
package co.melvetro.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import co.melvetro.ot.oT;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import server.StandInServer;

/** Runs the stand-in server (stubs/server) in-process and points the app's API and data URLs at it. */
public final class StandIn {
	public static final String USER = "pilot@example.org";
	private static StandInServer server;

	/** Starts the server once, then makes the API's folders as APIHandler.setupFoldersAndPreferences does at the app's start (oT makes its folders once per process, each test has new ones). */
	public static Context start() throws IOException {
		// Taken under the class lock, so the native library load, the server start and the system
		// properties happen only once, however many tests call start().
		synchronized (StandIn.class) {
			if (server == null) {
				System.load(new File("target/native", System.mapLibraryName("cryptography-jni")).getAbsolutePath());
				// Serves the files under stubs/data. apiBase() and dataBase() give the URLs that
				// the two properties below are set to.
				server = new StandInServer(0, new File("stubs/data")).start();
				System.setProperty("aviamap.apiserver", server.apiBase());
				System.setProperty("aviamap.dataserver", server.dataBase());
			}
		}
		Context context = RuntimeEnvironment.getApplication();
		oT.IO.createDirectory(context, Data.Directories.Licensing);
		oT.IO.createDirectory(context, Data.Directories.Sync);
		return context;
	}

	/** Waits for the latch, running what background tasks post to the main looper. */
	public static void await(CountDownLatch latch) throws InterruptedException {
		// Waits at most 1500 times for 10 ms, about 15 s in all, and idles the main looper between
		// waits so that callbacks posted there can count the latch down.
		for (int i = 0; i < 1500 && !latch.await(10, TimeUnit.MILLISECONDS); i++)
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals("callback", 0, latch.getCount());
	}
}

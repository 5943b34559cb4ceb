/*
 * Runs the main screen under Robolectric with native graphics and checks that GDL90 traffic
 * reports, sent over loopback UDP to the port in the preferences, reach the traffic overlay and
 * get drawn. Each test first writes the receiver source and the port into the default shared
 * preferences, then builds the activity. It then sends framed reports until the overlay turns
 * visible. The first test also checks that destroying the activity drops one receiver listener.
 * The second keeps a port busy, then switches to a free port through the settings round trip and
 * expects reception on that port.
 */
package com.caldevan.aviamap.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import co.melvetro.gdl90.DecoderTest;
import co.melvetro.ot.geospatial.BoundingBox;
import com.caldevan.aviamap.MainActivity;
import com.caldevan.aviamap.R;
import com.caldevan.aviamap.map.extensions.AviaOverlay;
import com.caldevan.aviamap.map.overlay.TrafficOverlay;
import com.caldevan.aviamap.util.Data;
import com.mapbox.mapboxsdk.geometry.LatLng;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** Traffic a GDL90 receiver sends to the UDP port of the settings shows on the main map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrafficTest {

	@BeforeClass
	public static void natives() {
		// Runs once before any activity is built; mapLibraryName adds the platform's own prefix
		// and suffix to the library name.
		System.load(new File("target/native", System.mapLibraryName("isa-jni")).getAbsolutePath());
	}

	/** A traffic report (id 20) of an ADS-B target at the position, 3500 ft, 120 kt on track 90. */
	private static byte[] trafficReport(double lat, double lng) {
		byte[] m = new byte[28];
		m[0] = 20;
		m[2] = (byte) 0x3C; m[3] = (byte) 0x4A; m[4] = (byte) 0x5B;
		// Each coordinate becomes a 24-bit count of 180/2^23-degree steps: 52.5 gives round(52.5 ×
		// 46603.38) = 2446677 and 7.5 gives 349525; the mask keeps negative values to 24 bits as
		// two's complement.
		int la = (int) Math.round(lat / (180D / (1 << 23))) & 0xFFFFFF, lo = (int) Math.round(lng / (180D / (1 << 23))) & 0xFFFFFF;
		m[5] = (byte) (la >> 16); m[6] = (byte) (la >> 8); m[7] = (byte) la;
		m[8] = (byte) (lo >> 16); m[9] = (byte) (lo >> 8); m[10] = (byte) lo;
		// Altitude is stored in 25 ft steps from −1000 ft, so 3500 ft gives 4500 / 25 = 180.
		int alt = (3500 + 1000) / 25;
		// The 12-bit altitude spans byte 11 and the high nibble of byte 12: 180 gives 11 and 0x4
		// shifted up, with 0x1 in the low nibble (0x41).
		m[11] = (byte) (alt >> 4); m[12] = (byte) (((alt & 0xF) << 4) | 0x1);
		m[13] = (byte) 0x88;
		// Speed takes 12 bits across bytes 14 and 15: 120 gives 7 and 0x80.
		m[14] = (byte) (120 >> 4); m[15] = (byte) ((120 & 0xF) << 4);
		m[17] = (byte) 0x40;   // 90 degrees
		m[18] = 1;
		// The 8-byte padded callsign fills bytes 19 to 26, and byte 27 stays zero.
		System.arraycopy("D-EABC  ".getBytes(), 0, m, 19, 8);
		return m;
	}

	/** Sends the report to the port until the overlay has the target, for at most 10 s. */
	private static boolean receives(AviaOverlay traffic, int port) throws Exception {
		byte[] datagram = DecoderTest.frame(trafficReport(52.5, 7.5));
		try (DatagramSocket sender = new DatagramSocket()) {
			// Up to 200 rounds of 50 ms (10 s); a datagram goes out on every 20th round, about
			// once a second, so one lost packet does not end the test.
			for (int i = 0; i < 200 && !traffic.isOverlayVisible(); i++) {
				if (i % 20 == 0) sender.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
				Thread.sleep(50);
				// Runs the work the receiver posted to the main looper; without this the overlay
				// would never turn visible under Robolectric.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		return traffic.isOverlayVisible();
	}

	private static int freePort() throws Exception {
		// Binding to port 0 lets the system pick an unused port, which is free again once the
		// socket closes on return.
		try (DatagramSocket free = new DatagramSocket(0)) { return free.getLocalPort(); }
	}

	private static void setPort(int port) {
		// commit writes at once, so the activity reads this port when it is set up right after.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_Traffic_Source", "1").putString("pref_Traffic_UdpPort", String.valueOf(port)).commit();   // an ADS-B receiver
	}

	@Test
	public void gdl90TargetShowsOnTheMap() throws Exception {
		int port = freePort();
		setPort(port);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		MainActivity main = controller.get();
		// Zoom and center put the target inside the view, so the projection below gives its pixel
		// position.
		main.mapView.setZoom(9);
		main.mapView.setCenter(new LatLng(52.5, 7.5));
		// Overlay 0 of the aggregate is expected to be the traffic overlay, as the next assertion
		// checks.
		AviaOverlay traffic = main.aggregateFastTilesOverlay.getOverlay(0).overlay;
		assertTrue(traffic instanceof TrafficOverlay);

		assertTrue("target received", receives(traffic, port));

		// the overlay draws the target's icon around its position
		PointF p = main.mapView.getProjection().toMapPixels(52.5, 7.5, null);
		// The draw rectangle is centered on the target's map pixel, so the target lands at tile
		// pixel (128, 128).
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		assertTrue(traffic.draw(new Canvas(tile), main.mapView.getProjection(), new BoundingBox(53, 52, 7, 8),
				new Rect((int) p.x - 128, (int) p.y - 128, (int) p.x + 128, (int) p.y + 128)));
		int opaque = 0;
		// Counts pixels with nonzero alpha in the 20×20 square around the tile center.
		for (int x = 118; x < 138; x++)
			for (int y = 118; y < 138; y++)
				if ((tile.getPixel(x, y) >>> 24) != 0) opaque++;
		assertNotEquals("icon pixels at the target", 0, opaque);

		// the screen is destroyed (as on rotation): its overlay no longer listens to the receiver
		int listening = Data.GDL90Receiver.getListeners().size();
		controller.pause().stop().destroy();
		// Exactly one listener is removed, the one of the destroyed screen's overlay.
		assertEquals(listening - 1, Data.GDL90Receiver.getListeners().size());
	}

	/** A port another app holds: once the settings name a free one, traffic arrives there within seconds. */
	@Test
	public void anotherPortFromTheSettingsIsTakenUpAfterABindFailure() throws Exception {
		// The socket holds the port until the try block ends, so the receiver cannot bind it
		// meanwhile.
		try (DatagramSocket busy = new DatagramSocket(freePort())) {
			setPort(busy.getLocalPort());
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
			AviaOverlay traffic = controller.get().aggregateFastTilesOverlay.getOverlay(0).overlay;
			Thread.sleep(6000);   // the receiver has tried the busy port
			int port = freePort();
			// Opening settings from the menu starts an activity for result; its intent is captured
			// to deliver the result later.
			controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));   // the port is changed there
			Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
			// Pause and stop come before the port is rewritten, as when the settings screen covers
			// the map.
			controller.pause().stop();
			setPort(port);
			shadowOf(controller.get()).receiveResult(settings, Activity.RESULT_OK, null);
			// The same overlay object is checked afterwards, so the receiver must reach it on the
			// new port.
			controller.restart().resume();
			assertTrue("target received", receives(traffic, port));
		}
	}
}

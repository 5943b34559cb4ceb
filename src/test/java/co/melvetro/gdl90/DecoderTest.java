/*
 * Builds GDL90 frames by hand and feeds them to Decoder. One test checks that a valid traffic
 * report comes out with its fields converted to metres and metres per second. The other checks
 * that a frame with a corrupted CRC yields nothing. frame() adds the CRC and escaping to a message
 * body, and trafficReport() packs the fields bit by bit.
 */
package co.melvetro.gdl90;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import co.melvetro.gdl90.messages.TrafficReport;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Decoding GDL90 traffic reports from a byte stream, as the traffic receiver does. */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {

	/** Frames a message: fences, escaping of 0x7D/0x7E and the GDL90 CRC sent low byte first. */
	public static byte[] frame(byte[] body) {
		// Computes a CRC-16 over the unescaped body, one byte at a time. The high byte of the
		// running CRC goes through eight shift-and-XOR steps with polynomial 0x1021, and the
		// result is XORed with the CRC shifted up a byte and with the data byte, kept to 16 bits.
		int crc = 0;
		for (byte b : body) {
			int t = crc & 0xFF00;
			for (int i = 0; i < 8; i++) t = ((t & 0x8000) != 0 ? (t << 1) ^ 0x1021 : t << 1) & 0xFFFF;
			crc = (t ^ (crc << 8) ^ (b & 0xFF)) & 0xFFFF;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x7E);
		byte[] withCrc = new byte[body.length + 2];
		System.arraycopy(body, 0, withCrc, 0, body.length);
		withCrc[body.length] = (byte) crc;
		withCrc[body.length + 1] = (byte) (crc >> 8);
		// Escaping runs after the CRC is appended, so CRC bytes equal to 0x7D or 0x7E are escaped
		// too. The two fences are written unescaped.
		for (byte b : withCrc) {
			if (b == 0x7D || b == 0x7E) { out.write(0x7D); out.write(b ^ 0x20); } else out.write(b);
		}
		out.write(0x7E);
		return out.toByteArray();
	}

	/** A traffic report (id 20): south-west position, high altitude, descending, track 270°. */
	static byte[] trafficReport() {
		byte[] m = new byte[28];
		m[0] = 20;
		m[1] = 0x10;                               // alert, ADS-B ICAO address
		m[2] = (byte) 0xAB; m[3] = (byte) 0xCD; m[4] = (byte) 0xEF;
		// Latitude is stored as 24-bit two's complement at 180/2^23 degrees per step. For example,
		// -33.5° is about -1561213 steps before the mask.
		int lat = (int) Math.round(-33.5 / (180D / (1 << 23))) & 0xFFFFFF;
		int lng = (int) Math.round(-70.25 / (180D / (1 << 23))) & 0xFFFFFF;
		m[5] = (byte) (lat >> 16); m[6] = (byte) (lat >> 8); m[7] = (byte) lat;
		m[8] = (byte) (lng >> 16); m[9] = (byte) (lng >> 8); m[10] = (byte) lng;
		// (60000 + 1000) / 25 = 2440 = 0x988. The top 8 bits, 0x98, go in byte 11 and the low
		// nibble, 8, in the high half of byte 12.
		int alt = (60000 + 1000) / 25;             // 60,000 ft in 25 ft steps
		m[11] = (byte) (alt >> 4); m[12] = (byte) (((alt & 0xF) << 4) | 0x1);  // true track
		m[13] = (byte) 0x88;
		// Both are 12-bit fields, and vertical speed counts in 64 ft/min steps, so -640 is -10.
		// Then -10 & 0xFFF = 0xFF6, which makes byte 15 0x8F and byte 16 0xF6.
		int speed = 120, vs = -10 & 0xFFF;         // 120 kt, -640 ft/min
		m[14] = (byte) (speed >> 4); m[15] = (byte) (((speed & 0xF) << 4) | (vs >> 8)); m[16] = (byte) vs;
		m[17] = (byte) 0xC0;                       // 270°
		m[18] = 1;
		byte[] cs = "N123AB  ".getBytes();
		System.arraycopy(cs, 0, m, 19, 8);
		return m;
	}

	@Test
	public void decodesATrafficReportDatagram() {
		Decoder decoder = new Decoder();
		List<Message> got = new ArrayList<>();
		decoder.addListener(got::add);
		byte[] datagram = frame(trafficReport());
		decoder.pushBytes(datagram, datagram.length);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, got.size());
		TrafficReport r = (TrafficReport) got.get(0);
		assertEquals(0xABCDEF, r.Address);
		assertEquals("N123AB", r.CallSign);
		assertEquals(-33.5, r.Coordinates3D.lat(), 1e-4);
		assertEquals(-70.25, r.Coordinates3D.lng(), 1e-4);
		assertEquals(60000 * 0.3048, r.Coordinates3D.altitude(), 0.01);
		assertEquals(TrafficReport.HeadingTypes.TrueTrack, r.HeadingType);
		assertEquals(270, r.Heading, 1e-9);
		assertEquals(120 * 1852 / 3600D, r.Velocity, 1e-3);
		assertEquals(-640 * 0.3048 / 60, r.VerticalVelocity, 1e-3);
	}

	@Test
	public void dropsAMessageWithAWrongCrc() {
		Decoder decoder = new Decoder();
		List<Message> got = new ArrayList<>();
		decoder.addListener(got::add);
		byte[] stream = frame(trafficReport());
		// Flips the low bit of the last byte before the closing fence, which belongs to the CRC.
		stream[stream.length - 2] ^= 0x01;
		decoder.pushBytes(stream, stream.length);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(got.isEmpty());
	}
}

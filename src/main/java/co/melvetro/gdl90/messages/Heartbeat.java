package co.melvetro.gdl90.messages;

import co.melvetro.gdl90.Message;
import co.melvetro.ot.oT;

import java.nio.ByteBuffer;

/**
 * This class represents the Heartbeat Message, which the sending
 * unit transmits once a second with the exception of the seconds in which an
 * UplinkData message is sent. This message is both a status indictor and a
 * means to define the time at which the status reports were generated.
 * <p>
 * DaySeconds only covers the current UTC day; combine it with the current UTC
 * date from the system clock to get a full timestamp.
 */
public class Heartbeat extends Message {
	/**
	 * This is the message ID passed to Message. A different GDL90 message needs a different value
	 * here.
	 */
	public static final int ID = 0;

	/** Bit 0: UAT initialized. If true, UAT initialized. */
	public final boolean UATinitialized;
	/** Bit 2: RATCS. If true, the traffic data sent is uplinked. If false, the traffic data sent is not uplink as is not complete. */
	public final boolean RATCS;
	/** Bit 3: GPS Battery low. If true, GPS Battery Low. */
	public final boolean GPSBatLow;
	/** Bit 4: Address type. If true, Address is ADS-B Self-assigned. */
	public final boolean AddrType;
	/** Bit 5: IDENT. If true, IDENT is active. */
	public final boolean IDENT;
	/** Bit 6: Maintenance Required. If true, maintenance required. */
	public final boolean MaintenanceRequired;
	/** Bit 7: GPS position valid. If true, the latest GPS position is valid. */
	public final boolean GPSPosValid;

	/** Bit 8: UTC OK. If true, UTC timing is available. It is always true for ADS-B UAT. */
	public final boolean UTCOk;
	/** Bit 13: CSA Not Available. If true, a cockpit ADS-B equipment detected. */
	public final boolean CSANotAvailable;
	/** Bit 14: CSA Requested. False for ADS-B UAT. */
	public final boolean CSARequested;

	/**
	 * A 17-bit number representing the number of seconds since midnight UTC of the
	 * day of message generation. It resets to zero each 0000Z.
	 * <p>
	 * Combine this number with the current UTC date from the system clock to create
	 * a full timestamp.
	 */
	public final int DaySeconds;

	/** 5-bit value indicating the number of uplink messages received in the last second. */
	public final short UplinkMessageCount;
	/** 10-bit value indicating the number of basic and long messages received in the last second. The valid range for this field is 0 to 600. */
	public final short BasicAndLongMessageCount;

	// @formatter:off		
	//		| Status Byte #1 
	//	BIT |	7 		6 		5 		4 		3	 	2 		1		0
	// 	     GPS	  Maint	  IDENT	  Addr	  Batt	 		 		UATIntd
	//		 Posn Val Reqd	active  Type	  Low	  RATCS  Spare	true
	//		--------------------------------------------------------------
	//		| Status Byte #2
	//	BIT |	7 		6 		5 		4 		3 		2 		1		0
	//		Time	  CSA	  CSA								UTC OK
	//		Stamp	  Req-	  Not
	//		(bit 16)  ested	  Avail
	//		--------------------------------------------------------------
	//		Time Stamp LSB
	//		--------------------------------------------------------------
	//		Time Stamp MSB
	//		--------------------------------------------------------------
	//		| Message Counts Byte #1
	//	BIT |	7 		6 		5 		4 		3 		2 		1		0
	// 	      # Uplink Messages (5 bits)				  Spare	  # Basic and Long (MSB)
	//		--------------------------------------------------------------
	//		| Message Counts Byte #2
	// 
	// 	  # Basic and Long ADS-B Messages (LSB, 10-bit value in network order)

	
	// @formatter:on		

	public Heartbeat(final ByteBuffer buffer) {
		super(ID, buffer);

		// The status bytes start at offset 2, which implies the flag byte and message ID sit at
		// offsets 0 and 1 of the buffer.
		byte status = buffer.get(2);
		UATinitialized = oT.getBit(status, 0);
		RATCS = oT.getBit(status, 2);
		GPSBatLow = oT.getBit(status, 3);
		AddrType = oT.getBit(status, 4);
		IDENT = oT.getBit(status, 5);
		MaintenanceRequired = oT.getBit(status, 6);
		GPSPosValid = oT.getBit(status, 7);
		status = buffer.get(3);
		UTCOk = oT.getBit(status, 0);
		CSANotAvailable = oT.getBit(status, 5);
		CSARequested = oT.getBit(status, 6);
		// Bit 7 of the second status byte is bit 16 of the 17-bit time stamp, so DaySeconds can
		// reach 131071, while a UTC day has only 86400 seconds.
		int timestampMsb = (status >> 7) & 0x01;
		int timestampLsb = buffer.get(5) & 0xFF;
		int timestampMlsb = buffer.get(4) & 0xFF;
		// Byte 5 is shifted by 8 and byte 4 is taken as the low byte, so the stamp is
		// little-endian. For example, bit 16 set with bytes 4 = 0x10 and 5 = 0x20 gives 65536 +
		// 0x2010 = 73744.
		DaySeconds = (timestampMsb << 16) | (timestampLsb << 8) | timestampMlsb;
		short counts1 = (short) (buffer.get(6) & 0xFF);
		short counts2 = (short) (buffer.get(7) & 0xFF);
		// The upper 5 bits hold the uplink count, so the range is 0 to 31. The & 0xFF above keeps
		// the right shift from carrying a sign bit.
		UplinkMessageCount = (short) (counts1 >> 3);
		// Only the two low bits of byte 6 belong to this count, and byte 7 is the low byte. The
		// result is 10 bits wide, so 0 to 1023 can come out even though 600 is the documented
		// maximum.
		BasicAndLongMessageCount = (short) (((counts1 & 0x03) << 8) | counts2);

	}
}

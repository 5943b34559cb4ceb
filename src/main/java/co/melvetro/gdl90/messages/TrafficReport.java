package co.melvetro.gdl90.messages;

import co.melvetro.gdl90.Message;
import co.melvetro.ot.geospatial.Coordinates;
import co.melvetro.ot.geospatial.Coordinates3D;
import co.melvetro.ot.oT;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * 
 * Traffic Report messages are transmitted once for each incoming ADS-B or TIS-B
 * message to which your unit has chosen to respond.
 * <p>
 * The format of this message is nearly identical to the ADS-B or TIS-B message
 * format as defined in DO-282B. Please refer to DO-282B for more detail
 * regarding the ADS-B/TIS-B data fields.
 * 
 */
public class TrafficReport extends Message {
	public static final int ID = 20;

	/**
	 * 1: Traffic is alerting (within 6 nm and 1,200 feet of own aircraft),
	 * 0: otherwise
	 */
	public final boolean TrafficAlertStatus;

	/**
	 * <ul>
	 * <li>0: ADS-B with ICAO Address
	 * <li>1: ADS-B with Self-assigned Address
	 * <li>2: TIS-B with ICAO Address
	 * <li>3: TIS-B with Track File ID
	 * <li>4: Surface Vehicle
	 * <li>5: Ground Station Beacon
	 * <li>6-15: Reserved
	 * </ul>
	 */
	public final AddressTypes AddressType;

	/**
	 * In-flight SAS-assigned 24-bit ICAO Address,
	 * Self-assigned or anonymous Short Address,
	 * permanent surface vehicle ICAO or forged Address,
	 * Track File ID (24-bit),
	 * 24-bit Address of GroundStation Beacon (reserved for future use).
	 */
	public final int Address;

	/** If true, the reported altitude was out of range and is set to 0. */
	public final boolean AltitudeInvalid;

	/**
	 * 3D position expressed in WGS84 coordinate system,
	 * corresponding Altitude is reported in m
	 */
	public final Coordinates3D Coordinates3D;
	public final HeadingTypes HeadingType;

	/**
	 * <ul>
	 * <li>1: Report is extrapolated (Dead Reckoned for > 2 sec)
	 * <li>0: Report has not been extrapolated
	 * </ul>
	 */
	public final boolean ReportIsExtrapolated;

	/** If true, aircraft On Ground */
	public final boolean OnGround;

	public final double HPL, VPL, HFOM, VFOM;

	/**
	 * Current horizontal velocity (speed) in m/s. Unkown is set to 0., also reported as invalid
	 */
	public final double Velocity;

	/** If true, HorizontalVelocity is invalid */
	public final boolean VelocityInvalid;

	/** Current vertical rate in m/s */
	public final double VerticalVelocity;
	/**
	 * If true, the Vertical Velocity field value is invalid.
	 */
	public final boolean VerticalVelocityInvalid;

	/** Current Traffic heading, expressed in degrees */
	public final double Heading;

	/**
	 * The Traffic Type describes the Emitter Category field and points to TIS-B
	 * 9-bit emitter category if Address Type= 2. The Emitter Category is a listing
	 * of different types of aircraft and other vehicles. This value currently is
	 * not guaranteed since ADS-B specifications and implementations do not
	 * currently guarantee that this category is set.
	 */
	public final TrafficTypes TrafficType;

	/**
	 * Call sign, tail number, flight number, or similar identification of the
	 * target, 8 ASCII bytes
	 */
	public final String CallSign;

	/**
	 * Emergency/Priority Category Code (4-bit) per DO-260B.
	 */
	public final EmergencyCategories EmergencyCategory;

	public TrafficReport(final ByteBuffer buffer) {
		this(ID, buffer);
	}

	/** Creates a fake traffic report at the given coordinates */
	public TrafficReport(Coordinates coordinates) {
		// No buffer is passed, so this report is built only from the fields set below and not from
		// received data.
		super(ID, null);

		TrafficAlertStatus = false;
		AddressType = AddressTypes.ADSB_ICAO_Address;
		Address = 1234567;
		TrafficType = TrafficTypes.Heavy;
		CallSign = "DUMMY";
		Coordinates3D = new Coordinates3D(coordinates, 1000.);
		AltitudeInvalid = false;
		HeadingType = HeadingTypes.TrueTrack;
		// Heading (0 to 359) and speed (0 to 49) are taken from the clock only to make successive
		// reports differ.
		Heading = (System.currentTimeMillis() % 360);
		ReportIsExtrapolated = false;
		OnGround = false;

		HPL = 42;
		VPL = 42;
		HFOM = 42;
		VFOM = 42;

		Velocity = (System.currentTimeMillis() % 50);
		VelocityInvalid = false;
		VerticalVelocity = 0;
		VerticalVelocityInvalid = false;

		EmergencyCategory = EmergencyCategories.NoEmergency;
	}

	TrafficReport(final int id, final ByteBuffer buffer) {
		super(id, buffer);

		// Offsets read below: 2 alert status / address type, 3-5 address,
		// 6-8 latitude, 9-11 longitude, 12-13 altitude and misc indicators,
		// 14 NIC / NACp, 15-16 horizontal velocity, 16-17 vertical velocity,
		// 18 track / heading, 19 emitter category, 20-27 call sign, 28 emergency code

		TrafficAlertStatus = getFirstHalfByte(buffer.get(2)) == 0x01;
		// Codes 6 to 15 all collapse to Reserved, which relies on Reserved being the last
		// constant, at ordinal 6.
		int addressType = getSecondHalfByte(buffer.get(2));
		if (addressType < AddressTypes.Reserved.ordinal())
			AddressType = AddressTypes.values()[addressType];
		else
			AddressType = AddressTypes.Reserved;
		Address = get24BitInteger(buffer, 3);

		double latitude = readLatOrLng(buffer, 6);
		double longitude = readLatOrLng(buffer, 9);

		int altitude25fLevel = ((buffer.get(12) & 0xFF) << 4) | (getFirstHalfByte(buffer.get(13)) & 0xFFFF);
		// The value is in 25 ft steps offset by -1000 ft. For example, a level of 100 gives 1500
		// ft.
		int altitudeFeet = (altitude25fLevel * 25) - 1000;
		if (altitudeFeet < -1000 || altitudeFeet > 101350) {
			AltitudeInvalid = true;
			altitudeFeet = 0;
		} else
			AltitudeInvalid = false;

		Coordinates3D = new Coordinates3D(latitude, longitude, oT.Conversion.convert(altitudeFeet, "ft", "m"));
		int report = getSecondHalfByte(buffer.get(13));

		// In the low nibble of byte 13, bit 0 together with bit 1 selects the heading type. Both
		// clear means there is no valid track.
		boolean TraackToggle = oT.getBit(report, 0);
		boolean HeadingToggle = oT.getBit(report, 1);
		if (!HeadingToggle && !TraackToggle)
			HeadingType = HeadingTypes.Invalid;
		else if (!HeadingToggle && TraackToggle)
			HeadingType = HeadingTypes.TrueTrack;
		else if (HeadingToggle && !TraackToggle)
			HeadingType = HeadingTypes.MagneticHeading;
		else
			HeadingType = HeadingTypes.TrueHeading;

		ReportIsExtrapolated = oT.getBit(report, 2);
		// A cleared bit 3 means on ground, so the flag is inverted here.
		OnGround = !oT.getBit(report, 3);

		byte NIC_NACp = buffer.get(14);
		int NIC = getFirstHalfByte(NIC_NACp);
		// NIC values 1 to 8 have no tabulated VPL, so readVPL returns infinity for them.
		HPL = readHPL(NIC);
		VPL = readVPL(NIC);

		int NAC_NACp = getSecondHalfByte(NIC_NACp);
		HFOM = readHFOM(NAC_NACp);
		VFOM = readVFOM(NAC_NACp);

		int velocity12bit = ((buffer.get(15) & 0xFF) << 4) | getFirstHalfByte(buffer.get(16));
		// 4095, the all-ones 12-bit value, marks an unknown speed.
		if (velocity12bit == 4095) {
			Velocity = 0;
			VelocityInvalid = true;
		} else {
			// this is in knots, convert to m/s
			Velocity = oT.Conversion.convert(velocity12bit, "kt", "m/s");
			VelocityInvalid = false;
		}

		int verticalVelocity12Bit = (getSecondHalfByte(buffer.get(16)) << 8) | (buffer.get(17) & 0xFF);
		// 2048, with only the sign bit of the 12 bits set, marks no vertical rate information.
		if (verticalVelocity12Bit == 2048) {
			VerticalVelocity = 0;
			VerticalVelocityInvalid = true;
		} else {
			if (oT.getBit(verticalVelocity12Bit,11))
				verticalVelocity12Bit -= 4096;
			// this is in 64 feet per min units, convert to m/s
			VerticalVelocity = oT.Conversion.convert(verticalVelocity12Bit*64, "ft/min", "m/s");
			VerticalVelocityInvalid = false;
		}

		double track = buffer.get(18) & 0xFF;
		double trackdegrees = track * 360 / 256D;
		Heading = trackdegrees;

		TrafficType = readTrafficType(buffer.get(19));

		StringBuilder callsign = new StringBuilder();
		for (int cs = 0; cs < 8; cs++)
			callsign.appendCodePoint(buffer.get(cs + 20));
		CallSign = callsign.toString().trim();

		int emergencyCode = getFirstHalfByte(buffer.get(28));
		// Codes 0 to 6 map directly to ordinals. Anything from 7 to 15 becomes Invalid.
		if (emergencyCode >= 7)
			EmergencyCategory = EmergencyCategories.Invalid;
		else
			EmergencyCategory = EmergencyCategories.values()[emergencyCode];
	}

	public static double readLatOrLng(final ByteBuffer buffer, final int start) {
		int latitude24Bit = get24BitInteger(buffer, start);
		boolean isNeg = oT.getBit(latitude24Bit, 23);
		latitude24Bit = latitude24Bit & 0xFF7FFFFF;
		if (!isNeg) {
			// Each step is 180 / 2^23 degrees, about 2.15e-5. For example, 0x400000 gives 90.
			return (180D / Math.pow(2, 23)) * latitude24Bit;
		} else {
			// two's complement: remove the weight of the sign bit
			return (180D / Math.pow(2, 23)) * Math.abs(latitude24Bit) + -180D;
		}

	}

	private static int get24BitInteger(final ByteBuffer buffer, final int offset8BitValue) {
		return unsingedLeft(buffer.get(offset8BitValue), 16) | unsingedLeft(buffer.get(offset8BitValue + 1), 8) | unsingedLeft(buffer.get(offset8BitValue + 2), 0);
	}

	private static int unsingedLeft(final int byteBeforeShift, final int shiftLeft) {
		// The mask keeps only this byte's 8 bits at their shifted place, which removes the sign
		// extension of negative bytes.
		return byteBeforeShift << shiftLeft & (int) (Math.pow(2, shiftLeft + 8) - 1);
	}

	/** Horizontal protection limit in m for the given NIC value */
	private static double readHPL(final int nIC) {
		switch (nIC) {
		case 1:
			return oT.Conversion.convert(20.0, "NM", "m");
		case 2:
			return oT.Conversion.convert(8.0, "NM", "m");
		case 3:
			return oT.Conversion.convert(4.0, "NM", "m");
		case 4:
			return oT.Conversion.convert(2.0, "NM", "m");
		case 5:
			return oT.Conversion.convert(1.0, "NM", "m");
		case 6:
			return oT.Conversion.convert(0.6, "NM", "m");
		case 7:
			return oT.Conversion.convert(0.2, "NM", "m");
		case 8:
			return oT.Conversion.convert(0.1, "NM", "m");
		case 9:
			return 75;
		case 10:
			return 25;
		case 11:
			return 7.5;
		case 0:
		default:
			return Double.POSITIVE_INFINITY;

		}
	}

	private static double readVPL(final int nIC) {
		switch (nIC) {
		case 9:
			return 112;
		case 10:
			return 37.5;
		case 11:
			return 11;
		case 0:
		default:
			return Double.POSITIVE_INFINITY;

		}
	}

	/** Estimated Position Uncertainty */
	private static double readHFOM(final int nACp) {
		switch (nACp) {
		case 1:
			return oT.Conversion.convert(10.0, "NM", "m");
		case 2:
			return oT.Conversion.convert(4.0, "NM", "m");
		case 3:
			return oT.Conversion.convert(2.0, "NM", "m");
		case 4:
			return oT.Conversion.convert(1.0, "NM", "m");
		case 5:
			return oT.Conversion.convert(0.5, "NM", "m");
		case 6:
			return oT.Conversion.convert(0.3, "NM", "m");
		case 7:
			return oT.Conversion.convert(0.1, "NM", "m");
		case 8:
			return oT.Conversion.convert(0.05, "NM", "m");
		case 9:
			return 30;
		case 10:
			return 10;
		case 11:
			return 3;
		case 0:
		default:
			return Double.POSITIVE_INFINITY;
		}
	}

	private static double readVFOM(final int nACp) {
		switch (nACp) {
		case 9:
			return 45;
		case 10:
			return 15;
		case 11:
			return 4;
		case 0:
		default:
			return Double.POSITIVE_INFINITY;
		}
	}

	private static TrafficTypes readTrafficType(final int trafficByte) {

		// 8, 13 and 16 have no enum constant. Any byte above 21, or a negative signed byte, is
		// Invalid.
		if (trafficByte < 0 || trafficByte > 21 || trafficByte == 8 || trafficByte == 13 || trafficByte == 16)
			return TrafficTypes.Invalid;
		// skip the unused codes 8, 13 and 16 to get the enum ordinal
		int ord = trafficByte;
		// For example, code 20 becomes ordinal 17, which is ClusterObstacle.
		if (ord > 16)
			ord -= 3;
		else if (ord > 13)
			ord -= 2;
		else if (ord > 8)
			ord -= 1;

		return TrafficTypes.values()[ord];

	}

	/**
	 * 
	 * @return an integer that is unique for this Traffic Report. Use to compare reports and associate them to component track files.
	 */
	public int getUniqueTargetId() {
		// Equal address type and address give the same id, but two different targets can still
		// collide on the hash.
		return Objects.hash(AddressType, Address);
	}

	// @formatter:off
	public enum AddressTypes {
		ADSB_ICAO_Address,
		ADSB_SelfSigned_Address,
		TISB_ICAO_Address,
		TISB_TrackFile_ID,
		SurfaceVehicle,
		GroundStationBeacon,
		Reserved};
		
	public enum HeadingTypes{
		Invalid,
		TrueTrack,
		MagneticHeading,
		TrueHeading};

	public enum TrafficTypes{
		Unknown,
		Light,
		Small,
		Large,
		HighVortexLarge,
		Heavy,
		HighlyManeuverable,
		Rotorcraft,
		Glider,
		LighterThanAir,
		Parachutist,
		UltraLight,
		UAV,
		SpaceVehicle,
		SurfaceEmergencyVehicle,
		SurfaceServiceVehicle,
		PointObstacle,
		ClusterObstacle,
		LineObstacle,
		/**
		 * Invalid must stay last, and the constants before it must stay in wire order minus the
		 * skipped codes, because readTrafficType indexes by ordinal.
		 */
		Invalid
	};


	public enum EmergencyCategories{
		NoEmergency,
		GeneralEmergency,
		MedicalEmergency,
		MinimumFuel,
		NoCommunication,
		UnlawfulInterference,
		DownedAircraft,
		/**
		 * The order of these constants must match codes 0 to 6.
		 */
		Invalid
	};
	// @formatter:on	
	private static int getFirstHalfByte(final byte shortByte) {
		return (shortByte & 0xF0) >> 4;
	}

	private static int getSecondHalfByte(final byte shortByte) {
		return (shortByte & 0x0F);
	}
}

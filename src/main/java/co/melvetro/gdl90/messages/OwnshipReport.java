package co.melvetro.gdl90.messages;

import java.nio.ByteBuffer;

/**
 * Ownship Report message, describing the own aircraft.
 * <p>
 * It has the same layout as the TrafficReport Message and is parsed the same way.
 */
public class OwnshipReport extends TrafficReport {
	/**
	 * This ID differs from TrafficReport's, but both use the same field offsets in the same
	 * parsing constructor.
	 */
	public static final int ID = 10;

	public OwnshipReport(final ByteBuffer buffer) {
		super(ID, buffer);
	}

}

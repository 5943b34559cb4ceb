package co.melvetro.gdl90;

import android.util.Log;

import co.melvetro.gdl90.messages.Heartbeat;
import co.melvetro.gdl90.messages.OwnshipReport;
import co.melvetro.gdl90.messages.TrafficReport;
import co.melvetro.ot.oT;
import co.melvetro.ot.utilities.ListenerAware;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A class to decode GDL 90 messages.
 */
public class Decoder extends ListenerAware<Decoder.OnNewMessageListener> {
	//The max length of a message
	public final static int MAX_MESSAGE_LENGTH = 1024;

	//The CRC table
	private final int[] crc16Table = new int[256];

	//The buffer to hold the unescaped message body
	private final byte[] msgBuffer = new byte[MAX_MESSAGE_LENGTH];
	private int msgByteCount = 0;

	//The buffer to hold the raw bytes of the stream
	private final byte[] rawMsgBuffer = new byte[MAX_MESSAGE_LENGTH * 2];
	private int rawMsgBufferByteCount = 0;

	//Whether a message start fence has been seen
	private boolean inMessage = false;

	//How many errors have been reported so far
	private int errorsReported = 0;


	/**
	 * Constructor.
	 */
	public Decoder(){
		initCrc();
	}

	/**
	 * Interface to be implemented by classes interested in being notified about new GDL90 messages.
	 */
	public interface OnNewMessageListener {
		/**
		 * Invoked on a new message. The listener is responsible to cast to the proper type.
		 * @param message The non-null message.
		 */
		void onNewMessage(Message message);
	}

	/**
	 * Initializes the CRC.
	 */
	private void initCrc(){
		for(int i=0; i<256; i++) {
			// Table-driven CRC-16 with polynomial 0x1021; every value is masked to 16 bits because
			// Java ints are wider.
			int crc = ((i << 8) & 0xFFFF);
			for(int j=0; j<8; j++) {
				int bit = ((crc & 0x8000) != 0) ? 0x1021 : 0;
				crc = ((crc << 1) & 0xFFFF) ^ bit;
			}
			crc16Table[i] = crc;
		}
	}


	/**
	 * Computes the CRC an array of bytes. The entire message minus the two flag bytes and the two
	 * CRC bytes.
	 *
	 * @param bytes The byte array.
	 * @param from  The initial index.
	 * @param length The number of bytes to consider.
	 * @return The CRC.
	 */
	int computeCrc(byte[]bytes, int from, int length) {
		int crc = 0;
		for(int i = from; i<from + length; i++)
			crc = ((crc << 8) & 0xFFFF) ^ crc16Table[(crc >> 8) & 255] ^ (bytes[i] & 0xFF);

		return crc;
	}


	/**
	 * Pushes a number of raw bytes into the receiver, to try to decode messages.
	 * @param rawBytes The raw bytes from the buffer.
	 * @param readBytes The number of bytes read.
	 */
	public void pushBytes(byte[] rawBytes, int readBytes) {
		int from = 0;

		//Cycle through bytes, looking for the fence
		for(int i=0; i<readBytes; i++){
			if(rawBytes[i] != 0x7E)
				continue;

			//Waiting for a fence
			if(!inMessage){
				inMessage = true;
				from = i;
				continue;
			}

			// Counts both fences; a fence at i=9 with start at 0 gives length 10.
			int length = (i + 1 - from);

			//Make sure we have space in the buffer
			if(length > rawMsgBuffer.length - rawMsgBufferByteCount){
				inMessage = false;
				rawMsgBufferByteCount = 0;
				continue;
			}

			//Copy the new bytes to the buffer
			System.arraycopy(rawBytes, from, rawMsgBuffer, rawMsgBufferByteCount, length);
			rawMsgBufferByteCount += length;

			//Accommodate the case where a message terminator is immediately followed by another message initiator
			if(rawMsgBufferByteCount == 2){
				inMessage = true;
				rawMsgBuffer[0] = 0x7E;
				rawMsgBufferByteCount = 1;
				continue;
			}

			//One message has been gathered. Decode it.
			decodeMessage();
			inMessage = false;
			rawMsgBufferByteCount = 0;
		}
	}


	/**
	 * Once a full message has been received, this method decodes it.
	 */
	private void decodeMessage(){
		try{
			//Read the raw message
			unescapeBytes();

			//Read the transmitter's CRC and compute the actual one.
			short transmitterCrc = ByteBuffer.wrap(msgBuffer, msgByteCount - 3, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();

			// Covers the ID through the last data byte, i.e. everything between the fences minus
			// the CRC.
			if((transmitterCrc & 0xFFFF) != computeCrc(msgBuffer, 1, msgByteCount - 4))
				return;

			//Make sure we don't have a negative message ID
			if(msgBuffer[1] < 0)
				return;

			//Prepare the buffer to be wrapped
			ByteBuffer buffer = ByteBuffer.wrap(msgBuffer, 0, msgByteCount).order(ByteOrder.BIG_ENDIAN);
			Message message = null;

			//Select the data set
			switch(msgBuffer[1]){
				case 0: message = new Heartbeat(buffer); break;
				case 10: message = new OwnshipReport(buffer); break;
				case 20: message = new TrafficReport(buffer);
			}

			//Fire to listeners
			if(message != null) {
				final Message m = message;
				fireListeners((listener) -> listener.onNewMessage(m));
			}
		}
		catch (Exception e){
			oT.Logging.log(Log.INFO, "Failed to decode or handle GDL90 message.");
			// Only the first ten exceptions are recorded, so a noisy stream cannot flood the
			// exception reports.
			if(errorsReported < 10) {
				oT.Logging.recordException(e);
				errorsReported++;
			}
		}
	}


	/**
	 * Performs the necessary operations on the raw bytes to recover the GDL 90 message.
	 */
	private void unescapeBytes(){
		msgByteCount = 0;

		for(int i=0; i<rawMsgBufferByteCount; i++)
			if(rawMsgBuffer[i] != 0x7D)
				msgBuffer[msgByteCount++] = rawMsgBuffer[i];
			else
				msgBuffer[msgByteCount++] = (byte)(rawMsgBuffer[++i] ^ 0x20);
	}
}

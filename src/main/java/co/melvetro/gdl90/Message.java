package co.melvetro.gdl90;

import java.nio.ByteBuffer;

/**
 * A GDL 90 message. This abstract class is to be extended by proper typed message, which will be used
 * as return types for the listeners.
 */
public abstract class Message {
	/**
	 * The message ID.
	 */
	public int id;


	/**
	 * Constructor.
	 *
	 * @param id The message ID.
	 * @param buffer The buffer.
	 */
	public Message(int id, ByteBuffer buffer){
		// The buffer is not read here; subclasses decode their own fields from it.
		this.id = id;
	}
}

package co.melvetro.gdl90;

import android.os.Process;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ThreadNotifier;
import co.melvetro.ot.utilities.ListenerAware;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class to receive and decode GDL 90 messages.
 */
public class GDL90Receiver extends ListenerAware<GDL90Receiver.Listener> {
	//The default port
	public final static int DEFAULT_PORT = 4000;

	//The buffer size for RX purposes
	private final static int BUFFER_SIZE = 4096;

	//The timeout for the socket
	private final static int TIMEOUT = 5000; //ms

	//The decoder
	private final Decoder decoder = new Decoder();

	//The thread notifier
	private final ThreadNotifier threadNotifier = new ThreadNotifier();

	//The atomic flag to indicate whether the receiver shall listen
	private final AtomicBoolean listen = new AtomicBoolean(false);

	//The atomic flag to shutdown the thread
	private final AtomicBoolean shutdown = new AtomicBoolean(false);

	//The atomic value for the port
	private final AtomicInteger port;


	/**
	 * Constructor for the specified port.
	 */
	public GDL90Receiver(int port){
		this.port = new AtomicInteger(port);

		// One background thread for the receiver's lifetime; it reopens the socket whenever
		// listenOnPort returns, e.g. after a port change.
		new Thread(() -> {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			while(!shutdown.get())
				listenOnPort(this.port.get());
		}, "GDL90Receiver").start();
	}

	/**
	 * Constructor.
	 */
	public GDL90Receiver(){
		this(DEFAULT_PORT);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		// The thread only exits once this flag is set, which happens here at finalization.
		shutdown.set(true);
	}

	/**
	 * Interface to be implemented by classes interested in being notified about new GDL 90 messages and exceptions.
	 */
	public interface Listener extends  Decoder.OnNewMessageListener {
		/**
		 * Invoked when an error occurs, with the associated exception when an exception occurred.
		 *
		 * @param exception The non-null exception.
		 */
		void onError(Exception exception);
	}


	/**
	 * Sets the port and restarts the receiver on that port, if one was actually running.
	 */
	public void setPort(int newPort){
		// Only the new value is stored; the loop notices the change and reopens on the new port
		// after the current receive or wait returns.
		port.set(newPort);
	}


	@Override
	public boolean addListener(Listener listener) {
		boolean result = super.addListener(listener);
		// Listeners are also registered on the decoder so they receive decoded messages, not just
		// errors.
		decoder.addListener(listener);

		return result;
	}

	@Override
	public void removeListener(Listener listener) {
		super.removeListener(listener);
		decoder.removeListener(listener);
	}


	/**
	 * Performs the actual listening for the specified port.
	 *
	 * @param port The port.
	 */
	private void listenOnPort(int port){
		try(DatagramSocket datagramSocket = new DatagramSocket(port)){
			datagramSocket.setSoTimeout(TIMEOUT);

			byte[] rawBuffer = new byte[BUFFER_SIZE];
			DatagramPacket datagram = new DatagramPacket(rawBuffer, rawBuffer.length);

			// Leaving this loop closes the socket, so the outer loop opens one on the current
			// port.
			while(!shutdown.get() && port == this.port.get()) {
				if(listen.get()){
					// Blocks at most TIMEOUT ms; a timeout ends this call and the socket is
					// reopened by the outer loop.
					datagramSocket.receive(datagram);

					if(datagram.getLength()>0)
						decoder.pushBytes(datagram.getData(), datagram.getLength());
				}
				else
					threadNotifier.waitForSignal(TIMEOUT);
			}
		}
		catch (SocketTimeoutException ignored){

		}
		catch (IOException e) {
			e.printStackTrace();
			fireListeners((listener) -> listener.onError(e));

			//Wait before attempting to open again, or until the port is changed
			for(int i = 0; i < 10 && !shutdown.get() && port == this.port.get(); i++)
				oT.Threading.safeSleep(TIMEOUT);
		}
	}


	/**
	 * Starts listening for new data.
	 */
	public void startListening(){
		if(listen.get())
			return;

		listen.set(true);
		threadNotifier.sendSignal();
	}


	/**
	 * Stops listening for new data.
	 */
	public void stopListening(){
		listen.set(false);
	}
}

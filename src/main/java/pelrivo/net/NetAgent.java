package pelrivo.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import pelrivo.serial.Serial;

/**
 * The client side of a connection to a server: one message a line.
 */
public abstract class NetAgent {

	/** Milliseconds to wait for the connection and for the server's first reply. */
	private static final int TIMEOUT = 5000;

	private volatile Address server;
	private volatile Socket socket = null;
	private volatile boolean closed = false;

	/** An agent for the given server, not connected yet. */
	public NetAgent(Address server) throws IOException {
		this.server = server;
	}

	/**
	 * Connects, sends the packet and waits for the first reply, which goes to {@link #receive} on this thread; the
	 * messages after it come on a thread of their own.
	 * @return true once the reply is handled, false when the server refuses, does not answer in time or hangs up.
	 * @exception IOException when the host is unknown or the connection fails otherwise.
	 */
	public boolean connect(Address server, Serial packet) throws IOException {
		this.server = server;
		final java.net.Socket s = new java.net.Socket();
		try {
			// SocketTimeoutException is not a SocketException, hence both here; any other
			// IOException, an unknown host among them, is rethrown after closing.
			s.connect(new InetSocketAddress(server.host, server.port), TIMEOUT);
			// Set before sending, since send does nothing while socket is null.
			socket = new Socket(s);
		} catch (SocketException | SocketTimeoutException e) {
			// refused, reset or no answer in time
			s.close();
			return false;
		} catch (IOException e) {
			s.close();
			throw e;
		}
		send(packet);
		// A close from another thread during the send skips the wait.
		String reply = closed ? null : socket.first(TIMEOUT);
		if (reply == null) {
			close();
			return false;
		}
		// The first reply is handled here before listen starts, so it always comes before any
		// later message.
		receive(server, reply);
		// receive may have closed the agent; then no listener is started.
		if (closed) return false;
		socket.listen(new Socket.Listener() {
			public void receive(String message) {
				// null: the server is lost, and later sends do nothing
				if (message != null) NetAgent.this.receive(NetAgent.this.server, message);
			}
		});
		return true;
	}

	/** Sends {@code String.valueOf(packet)} as one message; nothing happens unless connected. */
	public void send(Object packet) {
		Socket s = socket;
		if (!closed && s != null) s.send(packet);
	}

	/** Closes the connection; no message is received after it. Later calls do nothing. */
	public void close() {
		closed = true;
		Socket s = socket;
		if (s != null) s.close();
	}

	/** Handles one message (a chain of packets) from the server. */
	public abstract void receive(Address from, String data);
}

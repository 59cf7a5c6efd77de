package pelrivo.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import pelrivo.serial.Serial;

/**
 * The client side of a connection to a server: one message a line.
 */
public abstract class NetAgent {

	/** Milliseconds to wait for the connection and for the server's first reply. */
	private static final int TIMEOUT = 5000;

	private volatile Address server;
	private volatile java.net.Socket socket = null;
	private volatile Writer out = null;
	private final Object sending = new Object();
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
		BufferedReader in = null;
		String reply = null;
		try {
			s.connect(new InetSocketAddress(server.host, server.port), TIMEOUT);
			s.setSoTimeout(TIMEOUT);
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			socket = s;
			if (!closed) {
				send(packet);
				reply = in.readLine();
				s.setSoTimeout(0);
			}
		} catch (SocketException | SocketTimeoutException e) {
			// refused, reset or no answer in time
		} catch (IOException e) {
			shut(s);
			throw e;
		}
		if (reply == null) {
			shut(s);
			return false;
		}
		receive(server, reply);
		if (closed) return false;
		final BufferedReader lines = in;
		Thread reader = new Thread("Pelrivo NetAgent " + server) {
			public void run() {
				try {
					for (String line; (line = lines.readLine()) != null && !closed; ) receive(NetAgent.this.server, line);
				} catch (IOException e) {
					// lost or closed
				}
				shut(s);
			}
		};
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	/** Sends {@code String.valueOf(packet)} as one message; nothing happens unless connected. */
	public void send(Object packet) {
		String text = String.valueOf(packet);
		synchronized (sending) {
			if (closed || out == null) return;
			try {
				out.write(text + "\n");
				out.flush();
			} catch (IOException e) {
				// the reader finds the server lost
			}
		}
	}

	/** Closes the connection; no message is received after it. Later calls do nothing. */
	public void close() {
		closed = true;
		shut(socket);
	}

	private void shut(java.net.Socket s) {
		closed = true;
		try {
			if (s != null) s.close();
		} catch (IOException e) {
			// closed anyway
		}
	}

	/** Handles one message (a chain of packets) from the server. */
	public abstract void receive(Address from, String data);
}

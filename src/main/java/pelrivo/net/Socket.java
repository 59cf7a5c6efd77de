package pelrivo.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * One connection, one message a line: the server side of an accepted connection, or a {@link NetAgent}'s link.
 */
public class Socket {

	/** Gets the messages that follow the first one. */
	public interface Listener {
		/** Called with each message in order, and with null once when the peer is lost. */
		void receive(String message);
	}

	private final java.net.Socket socket;
	private final BufferedReader in;
	private final Writer out;
	private volatile boolean closed = false;
	volatile boolean listening = false;

	Socket(java.net.Socket socket) throws IOException {
		this.socket = socket;
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	/** Reads the first message, or null when none comes within the timeout. */
	String first(int timeout) {
		try {
			// The timeout covers this read only; it goes back to 0 so the listener's reads wait
			// without limit.
			socket.setSoTimeout(timeout);
			String line = in.readLine();
			socket.setSoTimeout(0);
			return line;
		} catch (IOException e) {
			// Timeout or failure; end of stream gives null from readLine above.
			return null;
		}
	}

	/** Starts delivering the messages after the first, in order, on a thread of their own. */
	public void listen(final Listener listener) {
		listening = true;
		Thread reader = new Thread("Pelrivo Socket " + socket.getRemoteSocketAddress()) {
			public void run() {
				try {
					// A line read after close() is dropped by the closed check.
					for (String line; (line = in.readLine()) != null && !closed; ) listener.receive(line);
				} catch (IOException e) {
					// lost
				}
				// shut() is true only if close() has not run, so null comes once, and only when
				// the peer ended the link.
				if (shut()) listener.receive(null);
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Sends {@code String.valueOf(packet)} as one message; nothing happens once closed. */
	public void send(Object packet) {
		String text = String.valueOf(packet);
		// Messages from several threads never interleave; a packet's text must hold no line break,
		// which putString escapes.
		synchronized (out) {
			if (closed) return;
			try {
				out.write(text + "\n");
				out.flush();
			} catch (IOException e) {
				// the reader finds the peer lost
			}
		}
	}

	/** Closes the connection; later calls do nothing. */
	public void close() {
		shut();
	}

	/** Closes the socket, true for the first call only. */
	private synchronized boolean shut() {
		if (closed) return false;
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// closed anyway
		}
		return true;
	}
}

package pelrivo.net;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A server that accepts connections and hands the first message of each to {@link #connection}.
 */
public abstract class Server {

	/** Milliseconds to wait for the first message of a connection. */
	private static final int TIMEOUT = 5000;

	/** Whether the server is shared by several simulators, told apart by their hash. */
	public boolean multiple = false;

	private final ServerSocket listener;
	private final Thread acceptor;
	private final Object dispatch = new Object();

	/** Listens on the given port. Until {@link #close()} the listening thread keeps the program running. */
	public Server(int port) throws IOException {
		listener = new ServerSocket(port);
		// Built here but started only by getAddress, so connection() is never called before the
		// subclass is built.
		acceptor = new Thread("Pelrivo Server :" + listener.getLocalPort()) {
			public void run() {
				try {
					while (true) {
						java.net.Socket client = listener.accept();
						// A connection may still come through while the listener closes.
						if (listener.isClosed()) {
							client.close();
							return;
						}
						accepted(client);
					}
				} catch (IOException e) {
					// closed
				}
			}
		};
	}

	/**
	 * The address to connect to from this machine. Connections are accepted from the first call on: the base
	 * class has no other way to know that the subclass is built, and both subclasses ask for it once built.
	 */
	public Address getAddress() {
		// The lock keeps two first calls from both starting the thread, which would throw.
		synchronized (acceptor) {
			if (acceptor.getState() == Thread.State.NEW) acceptor.start();
		}
		// The local port is read back, so port 0 in the constructor gives the one the system
		// picked.
		return new Address("localhost:" + listener.getLocalPort());
	}

	/** Reads the first message of a connection on a thread of its own, then hands it over. */
	private void accepted(final java.net.Socket client) {
		Thread thread = new Thread("Pelrivo Connection " + client.getRemoteSocketAddress()) {
			public void run() {
				Socket socket;
				try {
					socket = new Socket(client);
				} catch (IOException e) {
					try { client.close(); } catch (IOException f) { /* closed anyway */ }
					return;
				}
				String first = socket.first(TIMEOUT);
				// One connection() call at a time across all connection threads.
				if (first != null) synchronized (dispatch) {
					connection(new Address(client.getInetAddress().getHostAddress() + ":" + client.getPort()), first, socket);
				}
				// Nobody took it: junk, refused or silent.
				if (!socket.listening) socket.close();
			}
		};
		// Daemon, so a pending first read does not keep the program running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * A new connection.
	 * @param peer the address of the client.
	 * @param first its first message.
	 * @param socket the connection; whoever keeps it calls {@link Socket#listen} before returning.
	 */
	public abstract void connection(Address peer, String first, Socket socket);

	/** Shows the state of the server; nothing in the base. */
	public void refresh() {
	}

	/** Stops listening. */
	public void close() {
		try {
			// accept then throws and the acceptor ends; connection threads already started go on.
			listener.close();
		} catch (IOException e) {
			// closed anyway
		}
	}
}

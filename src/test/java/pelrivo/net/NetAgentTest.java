package pelrivo.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pelrivo.serial.US;

/**
 * Addresses, and connections between a Server and a NetAgent on loopback: messages, refusal, loss and closing.
 */
class NetAgentTest {

	/**
	 * Copy-on-write because server threads register sockets while other code may be running
	 * through the list.
	 */
	private final List<Runnable> stop = new CopyOnWriteArrayList<>();
	private final BlockingQueue<Socket> sockets = new LinkedBlockingQueue<>();

	/** Hands each connection to the test. */
	class TestServer extends Server {
		private final BiConsumer<String, Socket> handler;

		TestServer(BiConsumer<String, Socket> handler) throws IOException {
			super(0);
			this.handler = handler;
			stop.add(this::close);
		}

		public void connection(Address peer, String first, Socket socket) {
			// Every accepted socket is closed after the test.
			stop.add(socket::close);
			handler.accept(first, socket);
		}
	}

	/** Records what it receives and on which thread; closes itself on "(bye)". */
	class Client extends NetAgent {
		final BlockingQueue<String> got = new LinkedBlockingQueue<>();
		/**
		 * first is the thread of the first receive; thread is the thread of the latest one.
		 */
		volatile Thread first, thread;

		Client(Address server) throws IOException {
			super(server);
			stop.add(this::close);
		}

		public void receive(Address from, String data) {
			thread = Thread.currentThread();
			if (first == null) first = thread;
			got.add(data);
			// Closes from inside its own receive call.
			if (data.equals("(bye)")) close();
		}
	}

	/** A socket listener that records messages, the lost-peer null, and its thread. */
	static class Listener implements Socket.Listener {
		final BlockingQueue<String> got = new LinkedBlockingQueue<>();
		volatile int nulls;
		volatile Thread thread;

		public void receive(String message) {
			thread = Thread.currentThread();
			// A null message means the peer is lost.
			if (message == null) nulls++;
			else got.add(message);
		}
	}

	@AfterEach
	void stopAll() {
		// Runs after every test, failed or not.
		for (Runnable r : stop) r.run();
	}

	private static String next(BlockingQueue<String> queue) throws InterruptedException {
		// Returns null after 20 s, which the following assertion then reports.
		return queue.poll(20, TimeUnit.SECONDS);
	}

	/** Bad text only makes an address invalid; the text with its hash reads back equal; copies are by value. */
	@Test
	void addressTextHashAndEquality() {
		// Rejected inputs include null, blank text, a missing host or port, a port that is not a
		// number or lies outside 0..65535, and a hash without a port.
		for (String bad : new String[] { null, "", "  ", "localhost", "localhost:", ":1234", "localhost:port",
			"localhost:-1", "localhost:65536", "#abc", "localhost#1234" })
			assertFalse(new Address(bad).isValid(), bad);
		// Surrounding spaces are trimmed.
		Address plain = new Address(" localhost:1234 ");
		assertTrue(plain.isValid());
		assertEquals("", plain.getHash());
		assertEquals("localhost:1234", plain.toString());
		// The hash may contain ':'; the port is read before the '#'.
		Address hashed = new Address("127.0.0.1:80#a1:b2");
		assertEquals("a1:b2", hashed.getHash());
		assertEquals(hashed, new Address(hashed.toString()));
		assertEquals(hashed.hashCode(), new Address(hashed.toString()).hashCode());
		assertTrue(hashed.toString().startsWith(hashed.getHostName() + ":"));
		Address copy = new Address(hashed);
		assertEquals(hashed, copy);
		// A null hash is stored as "".
		copy.setHash(null);
		assertEquals("", copy.getHash());
		assertEquals(new Address("127.0.0.1:80"), copy);
		// The hash takes part in equality.
		assertNotEquals(hashed, copy);
		assertNotEquals(hashed, new Address("127.0.0.1:81#a1:b2"));
		assertFalse(hashed.equals(null));
		plain.setHash("x");
		assertEquals("localhost:1234#x", plain.toString());
	}

	/**
	 * The first reply is handled on the connecting thread before connect returns; later messages come in order on
	 * another thread both ways, whole even when sent from several threads at once; a server takes many clients.
	 */
	@Test
	void messagesFlowInOrder() throws Exception {
		Listener listener = new Listener();
		TestServer server = new TestServer((first, socket) -> {
			socket.listen(listener);
			socket.send("(welcome " + first + ")");
			socket.send("(one)");
			socket.send(new US.Look());
		});
		// Two clients in turn share the server and the listener; each consumes its own 200
		// messages.
		for (int k = 0; k < 2; k++) {
			Client client = new Client(server.getAddress());
			assertTrue(client.connect(server.getAddress(), new US.Ping()));
			// poll does not wait: the first reply is already queued when connect returns.
			assertEquals("(welcome (ping))", client.got.poll());
			assertSame(Thread.currentThread(), client.first);
			assertEquals("(one)", next(client.got));
			assertEquals("(look)", next(client.got));
			assertNotSame(Thread.currentThread(), client.thread);
			// Four threads send 50 long lines each at once. Each line must arrive whole, and each
			// thread's lines in order.
			String line = "x".repeat(5000);
			Thread[] senders = new Thread[4];
			for (int i = 0; i < senders.length; i++) {
				final int n = i;
				senders[i] = new Thread(() -> {
					for (int j = 0; j < 50; j++) client.send(n + line + j);
				});
				senders[i].start();
			}
			int[] last = { -1, -1, -1, -1 };
			for (int i = 0; i < 200; i++) {
				String m = next(listener.got);
				// The first character is the sender's index. "2xx…x17" is sender 2's 18th line,
				// expected when last[2] is 16.
				int n = m.charAt(0) - '0';
				assertEquals(n + line + (last[n] + 1), m);
				last[n]++;
			}
			client.close();
		}
	}

	/** connect returns false when refused, on a closed server, when the server drops the link, or never answers. */
	@Test
	void refusedOrLostConnectionGivesFalse() throws Exception {
		int port;
		// The port is released again, so nobody is listening and the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Address nobody = new Address("localhost:" + port);
		assertFalse(new Client(nobody).connect(nobody, new US.Ping()));

		Listener silent = new Listener();
		TestServer server = new TestServer((first, socket) -> {
			// Only a "(look)" opener gets a listener; a ping is left unclaimed.
			if (first.equals("(look)")) socket.listen(silent);
		});
		Address address = server.getAddress();
		// Nobody claims the socket: it is closed, and connect fails well before its timeout.
		Client client = new Client(address);
		long start = System.currentTimeMillis();
		assertFalse(client.connect(address, new US.Ping()));
		// Failure must come well within 4000 ms.
		assertTrue(System.currentTimeMillis() - start < 4000);
		// Claimed but never answered: connect gives up, and the server sees the peer lost.
		client = new Client(address);
		// Claimed, but the server never replies, so connect returns false with nothing received.
		assertFalse(client.connect(address, new US.Look()));
		assertTrue(client.got.isEmpty());
		for (long end = System.currentTimeMillis() + 20000; silent.nulls == 0 && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		// The loss is reported exactly once.
		assertEquals(1, silent.nulls);

		server.close();
		// A closed server refuses new connections.
		assertFalse(new Client(address).connect(address, new US.Look()));
	}

	/**
	 * Closing from either side: the server says bye and closes inside its listener, the client closes inside receive;
	 * neither gets anything after its own close, and a client's close reaches the server as one null.
	 */
	@Test
	void closeFromEitherSide() throws Exception {
		Listener listener = new Listener() {
			public void receive(String message) {
				super.receive(message);
				if (!"(quit)".equals(message)) return;
				Socket socket = sockets.peek();
				socket.send("(bye)");
				// The client closes itself on "(bye)", so this line and any later send must never
				// reach it.
				socket.send("(late)");
				socket.close();
				// A second close and a send after close must not throw.
				socket.close();
				socket.send("(closed)");
			}
		};
		TestServer server = new TestServer((first, socket) -> {
			sockets.add(socket);
			socket.listen(listener);
			socket.send("(welcome)");
		});
		Client client = new Client(server.getAddress());
		assertTrue(client.connect(server.getAddress(), new US.Ping()));
		assertEquals("(welcome)", client.got.poll());
		client.send("(quit)");
		assertEquals("(bye)", next(client.got));
		client.thread.join(20000);
		assertFalse(client.thread.isAlive());
		listener.thread.join(20000);
		assertFalse(listener.thread.isAlive());
		// A socket closed from its own side reports no null to its listener.
		assertEquals(0, listener.nulls);
		assertTrue(client.got.isEmpty());
		// Sending after the peer has closed must not throw.
		client.send("(after)");
		client.close();

		Listener lost = new Listener();
		sockets.clear();
		TestServer other = new TestServer((first, socket) -> {
			sockets.add(socket);
			socket.listen(lost);
			socket.send("(welcome)");
		});
		client = new Client(other.getAddress());
		assertTrue(client.connect(other.getAddress(), new US.Ping()));
		client.send("(hello)");
		assertEquals("(hello)", next(lost.got));
		client.close();
		// Closing twice still gives one null on the server.
		client.close();
		// A send from the server to a closed client must not add a second null.
		sockets.peek().send("(late)");
		lost.thread.join(20000);
		assertFalse(lost.thread.isAlive());
		assertEquals(1, lost.nulls);
		// "(welcome)" was received during connect and is still queued.
		assertEquals("(welcome)", client.got.poll());
		assertTrue(client.got.isEmpty());
	}
}

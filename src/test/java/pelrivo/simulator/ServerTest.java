/*
 * Runs a Server on a free port with System.out captured. Units and controllers join games by hash,
 * and each game's row is read from the status table the server prints. The test then checks that
 * games with no clients left are dropped and that the refresh timer thread ends. Everything
 * started is closed in the finally block, and stdout is put back.
 */
package pelrivo.simulator;

import static org.junit.jupiter.api.Assertions.*;
import static pelrivo.simulator.Clients.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.*;

import pelrivo.net.Address;
import pelrivo.serial.*;

/** The game server: games by hash, its status table, and empty games dropped. */
@Timeout(value = 50, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ServerTest {

	/**
	 * Receives everything printed while System.out is redirected.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** The row of the game in the table the server prints now, or null. */
	private String row(Server server, String hash) {
		String table;
		synchronized (server) {
			// Only text printed after this point and during refresh is read as the current table.
			int from = out.size();
			server.refresh();
			table = out.toString().substring(from);
		}
		for (String line : table.split("\n"))
			if (line.startsWith("#" + hash + "."))
				return line;
		// With no row for the hash, the text "Standby." stands for the empty server and null for
		// any other table.
		return table.contains("Standby.") ? "Standby." : null;
	}

	private static String hash(Operator op) {
		// The first message an Operator gets starts with the simulator's connect, which carries
		// the game's hash.
		return ((SC.Connect)op.first.get(0)).hash;
	}

	@Test
	void gamesByHashStatusAndDropping() throws Exception {
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		Server server = new Server(0);
		List<Driver> units = new ArrayList<Driver>();
		List<Operator> operators = new ArrayList<Operator>();
		try {
			String address = "" + server.getAddress();
			Driver a = new Driver("Red", "a", 0, 0, 0), b = new Driver("Red", "b", 0, 0, 0), c = new Driver("Red", "c", 0, 0, 0);
			units.add(a.join(address));
			// join clears the shared address and connecting sets it again, so reading it here
			// gives the address of the game that a joined, with its hash.
			String hash = new Address(Clients.shared(null)).getHash();
			assertTrue(hash.matches("[a-z]{4}"), "a fresh game: " + hash);
			units.add(b.join(address + "#" + hash));
			// b gets t 1 n 2: the same team in the same game, as the second unit.
			assertEquals("1 2", b.t() + " " + b.n(), "the same hash joins the game");
			// A controller with the hash joins that game and gets its two channels; one without a
			// hash gets a new, empty game with another hash.
			Operator same = new Operator(address + "#" + hash), other = new Operator(address);
			operators.add(same);
			operators.add(other);
			assertEquals(hash, hash(same));
			assertEquals(2, same.all(pelrivo.serial.Channel.class).size());
			assertNotEquals(hash, hash(other));
			assertEquals(0, other.all(pelrivo.serial.Channel.class).size());
			// c joins without a hash, lands in a third game, and is its first unit.
			units.add(c.join(address));
			String third = new Address(Clients.shared(null)).getHash();
			assertEquals("1 1", c.t() + " " + c.n());
			assertFalse(third.equals(hash) || third.equals(hash(other)));

			// a row a game
			same.sendAndSync(new CS.State(1));
			String row = row(server, hash);
			// The trailing space after "Client" keeps the singular apart from "Clients"; state 1
			// shows as Paused, and a game never sent a state shows as Initialized.
			assertTrue(row.contains("2 Unit Clients") && row.contains("1 Control Client ") && row.contains("Paused"), row);
			row = row(server, hash(other));
			assertTrue(row.contains("0 Unit Clients") && row.contains("1 Control Client ") && row.contains("Initialized"), row);
			row = row(server, third);
			assertTrue(row.contains("1 Unit Client ") && row.contains("0 Control Clients"), row);

			// a game is dropped once its clients left
			c.disconnect();
			other.bye();
			until("empty games dropped", () -> row(server, third) == null && row(server, hash(other)) == null);
			assertTrue(row(server, hash) != null);
			a.disconnect();
			b.disconnect();
			same.bye();
			// Once every client has left, the table reads "Standby." and the refresh timer thread
			// must be gone.
			until("all dropped", () -> "Standby.".equals(row(server, hash)));
			until("refresh timer ended", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("Pelrivo Server Refresh Timer")));
		} finally {
			for (Operator o : operators)
				o.bye();
			for (Driver d : units)
				d.disconnect();
			server.close();
			System.setOut(stdout);
		}
	}
}

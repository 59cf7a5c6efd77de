/*
 * Tests the browser window of a LazyLosers team against a local simulator. The first test drives
 * connect and disconnect through the button, the Connect menu and its recent entries, and covers a
 * failed connection. The second test adds a second unit named Yawn, then switches the shown hovlet
 * by combo, Up button and menu. Both tests use the same Application, which is closed once after
 * them.
 */
package pelrivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelrivo.WindowKit.edt;
import static pelrivo.WindowKit.find;
import static pelrivo.WindowKit.freePort;
import static pelrivo.WindowKit.item;
import static pelrivo.WindowKit.poll;

import pelrivo.team.LazyLosers;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The browser of a team tree: connect and disconnect, recent servers, combo, Up and Show. */
// Every browser answers Application.connect for good, so the connect test runs before other browsers exist.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BrowserTest {

	/**
	 * Runs once after both tests, so they share one Application until it ends.
	 */
	@AfterAll
	static void exit() {
		Application.exit();
	}

	/**
	 * Checks the root and its direct hovlets only, which for a team means the team and its units.
	 */
	private static boolean all(Hovlet root, int state) {
		for (Hovlet h : root.hovlets) if (h.state != state) return false;
		return root.state == state;
	}

	/**
	 * The connect and disconnect buttons are told apart only by their texts "-> <-" and "--|--",
	 * so a null result means that button is not shown at the moment.
	 */
	private static JButton button(Browser b, String text) {
		return find(b.getContentPane(), JButton.class, x -> text.equals(x.getText()));
	}

	/**
	 * The status text is the first JLabel inside the content pane's second component.
	 */
	private static String status(Browser b) {
		return find((Container)b.getContentPane().getComponent(1), JLabel.class, x -> true).getText();
	}

	/**
	 * JMenu.getItem gives null for a component that is not a menu item, such as a separator, so
	 * separators show up here as null entries.
	 */
	private static List<String> recent(Browser b) {
		JMenu menu = (JMenu)item(b.getJMenuBar(), "Connect");
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < menu.getItemCount(); i++) texts.add(menu.getItem(i) == null ? null : menu.getItem(i).getText());
		return texts;
	}

	@Test
	@Order(1)
	void connectDisconnectAndRecentServers() throws Exception {
		// The simulator listens on a port that was free a moment ago, so runs do not clash.
		int port = freePort();
		pelrivo.simulator.Simulator sim = new pelrivo.simulator.Simulator(false, port);
		LazyLosers team = new LazyLosers();
		try {
			edt(team::show);
			Browser b = ((Hovlet)team).browser;
			// The connect button only exists once the browser is built and shown, so the test
			// waits for both.
			poll("browser shown", () -> b.isShowing() && button(b, "-> <-") != null);
			JTextField server = find(b.getContentPane(), JTextField.class, x -> true);

			// A bare port means localhost; the whole tree connects and the server is remembered.
			edt(() -> { server.setText(":" + port); button(b, "-> <-").doClick(); });
			poll("connected", () -> all(team, Hovlet.CONNECTED) && sim.getNumberOfChannels() == 3
				&& button(b, "--|--") != null && !server.isEnabled() && status(b).equals("Connected."));
			String local = "localhost:" + port;
			assertEquals(local, ((Hovlet)team).servertext);
			// Expected menu: the new server first, then the separator (its null turned into "" by
			// the replace), then localhost:1234.
			assertEquals(List.of(local, "", "localhost:1234").toString(), recent(b).toString().replace("null", ""));

			edt(() -> button(b, "--|--").doClick());
			poll("disconnected", () -> all(team, Hovlet.DISCONNECTED) && sim.getNumberOfChannels() == 0
				&& button(b, "-> <-") != null && server.isEnabled() && status(b).equals("Disconnected."));

			// The recent entry and the Disconnect item do the same, and the entry is not doubled.
			edt(() -> item(b.getJMenuBar(), local).doClick());
			poll("connected again", () -> all(team, Hovlet.CONNECTED) && sim.getNumberOfChannels() == 3
				&& item(b.getJMenuBar(), "Disconnect").isEnabled());
			// Connecting again from a recent entry keeps three items, so the entry is not added a
			// second time.
			assertEquals(3, edt(() -> recent(b).size()));
			edt(() -> item(b.getJMenuBar(), "Disconnect").doClick());
			poll("disconnected again", () -> all(team, Hovlet.DISCONNECTED) && sim.getNumberOfChannels() == 0
				&& button(b, "-> <-") != null);

			// Five more servers: only the five latest are kept, newest first.
			for (int i = 2; i <= 6; i++) {
				// Each 127.0.0.x address reaches the same local simulator but counts as a
				// different server in the menu.
				String other = "127.0.0." + i + ":" + port;
				edt(() -> { server.setText(other); button(b, "-> <-").doClick(); });
				poll(other, () -> all(team, Hovlet.CONNECTED) && button(b, "--|--") != null && button(b, "--|--").isEnabled());
				edt(() -> button(b, "--|--").doClick());
				poll(other + " off", () -> all(team, Hovlet.DISCONNECTED) && button(b, "-> <-") != null);
			}
			List<String> expected = new ArrayList<>();
			for (int i = 6; i >= 2; i--) expected.add("127.0.0." + i + ":" + port);
			expected.add(null);
			expected.add("localhost:1234");
			assertEquals(expected, edt(() -> recent(b)));

			// A recent entry connects to that server, not to the one used last.
			String first = "127.0.0.2:" + port;
			edt(() -> item(b.getJMenuBar(), first).doClick());
			poll(first + " again", () -> all(team, Hovlet.CONNECTED) && item(b.getJMenuBar(), "Disconnect").isEnabled());
			// The tree's server text follows the chosen entry, not the newest one.
			assertEquals(first, ((Hovlet)team).servertext);
			edt(() -> item(b.getJMenuBar(), "Disconnect").doClick());
			poll(first + " off again", () -> all(team, Hovlet.DISCONNECTED) && button(b, "-> <-") != null);

			// A server nobody listens on.
			int closed = freePort();
			// Nothing listens on the second free port, so the connection has to fail.
			edt(() -> { server.setText("localhost:" + closed); button(b, "-> <-").doClick(); });
			poll("failed", () -> status(b).equals("Connection failed.") && button(b, "-> <-") != null);
			assertTrue(all(team, Hovlet.DISCONNECTED));
		} finally {
			// Runs even when an assertion fails, so the units and the port are released.
			team.close();
			sim.close();
		}
	}

	@Test
	@Order(2)
	void comboUpAndShowSwitchTheShownHovlet() throws Exception {
		LazyLosers team = new LazyLosers();
		// Same name as an existing unit; its loop only looks until look() returns false.
		Unit twin = new Unit("Yawn") {
			protected void loop() {
				while (look());
			}
		};
		// Adding succeeds because the tree has not been browsed yet.
		assertTrue(team.add(twin));
		edt(team::show);
		Browser b = ((Hovlet)team).browser;
		// Once browsed, the tree is fixed; a hovlet in a tree joins no other.
		assertFalse(team.add(new LazyLosers("X")));
		assertFalse(new Team("Y").add(twin));

		JComboBox<?> combo = find(b.getContentPane(), JComboBox.class, x -> true);
		JButton up = button(b, "^");
		// Up is disabled while the root team is shown.
		poll("browser shown", () -> b.isShowing() && b.getTitle().equals("Lazy Losers") && !up.isEnabled());
		List<String> items = edt(() -> {
			List<String> l = new ArrayList<>();
			for (int i = 0; i < combo.getItemCount(); i++) l.add((String)combo.getItemAt(i));
			return l;
		});
		String t = "Lazy Losers  >  ";
		// Unit entries carry the team path, and the second Yawn gets a trailing space so the two
		// entries differ.
		assertEquals(List.of("Lazy Losers", t + "Snooze", t + "Yawn", t + "Slouch", t + "Yawn "), items);

		// Index 2 is the first Yawn, since index 0 is the team itself.
		edt(() -> combo.setSelectedIndex(2));
		poll("unit shown", () -> b.getTitle().equals("Yawn") && up.isEnabled());
		edt(() -> up.doClick());
		poll("team shown", () -> b.getTitle().equals("Lazy Losers") && combo.getSelectedIndex() == 0 && !up.isEnabled());
		// The menu items use the same texts as the combo, and choosing one also moves the combo's
		// selection.
		edt(() -> item(b.getJMenuBar(), t + "Slouch").doClick());
		poll("shown from the menu", () -> b.getTitle().equals("Slouch") && combo.getSelectedIndex() == 3);
		team.close();
	}
}

package pelrivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelrivo.WindowKit.edt;
import static pelrivo.WindowKit.find;
import static pelrivo.WindowKit.freePort;
import static pelrivo.WindowKit.item;
import static pelrivo.WindowKit.poll;

import pelrivo.serial.Channel;
import pelrivo.team.LazyLosers;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The controller against a real simulator with real team units: control, channel list and options. */
class ControllerTest {

	private pelrivo.simulator.Simulator sim;
	private String address;
	private final List<Hovlet> started = new ArrayList<>();

	@BeforeEach
	void start() throws Exception {
		int port = freePort();
		sim = new pelrivo.simulator.Simulator(false, port);
		address = "localhost:" + port;
		// This static field would otherwise carry over from earlier tests.
		Application.servertext_with_hash = null;
	}

	@AfterEach
	void stop() {
		// Hovlets close before the simulator so none of them sees it go away mid-test.
		for (Hovlet h : started) h.close();
		sim.close();
	}

	@AfterAll
	static void exit() {
		Application.exit();
	}

	private <H extends Hovlet> H connected(H hovlet) {
		started.add(hovlet);
		// connect returns false on failure, so a failed connection stops the test here.
		assertTrue(hovlet.connect(address), "connect " + hovlet.title);
		return hovlet;
	}

	private static String label(Controller c) {
		// The status shows on the card-switch button, found by its tooltip and trimmed of padding.
		return find(c.main, JButton.class, b -> "Switch Channels and Options".equals(b.getToolTipText())).getText().trim();
	}

	private static void click(Controller c, String menu) throws Exception {
		// Once the controller has its own frame, the menus live in that frame's menubar.
		edt(() -> item(c.frame != null ? c.frame.getJMenuBar() : c.menubar, menu).doClick());
	}

	@Test
	void initializeCheckinRunPauseAndComplete() throws Exception {
		Controller c = connected(new Controller());
		connected(new LazyLosers());
		// A two-second game lets the run reach completion quickly.
		c.set("game.duration", 2);
		poll("duration set", () -> "2".equals(c.get("game.duration")) && "2".equals(sim.get("game.duration")));

		// Run from state 0 asks for 1 then 2.
		click(c, "Run / Pause");
		poll("running", () -> sim.state() == 2 && c.state() == 2 && c.time() > 0 && label(c).equals("Running..."));
		// Check in while running asks for 1, 0, 1: a fresh game, paused at time 0.
		click(c, "Check in");
		poll("checked in again", () -> sim.state() == 1 && c.state() == 1 && c.time() == 0 && label(c).equals("Paused."));
		click(c, "Run / Pause");
		poll("running again", () -> c.state() == 2 && c.time() > 0);
		click(c, "Run / Pause");
		poll("paused", () -> sim.state() == 1 && c.state() == 1 && label(c).equals("Paused."));

		click(c, "Run / Pause");
		// The clock stops at exactly the game duration of 2.
		poll("complete", () -> c.complete() && c.time() == 2.0 && label(c).equals("Complete."));
		assertTrue(sim.complete());
		// Once complete, Run / Pause sends nothing: the Set behind it arrives with the state unchanged.
		click(c, "Run / Pause");
		c.set("game.timeout", "6");
		// The timeout echo shows that the earlier Run / Pause was handled before the state is
		// checked.
		poll("timeout set", () -> "6".equals(c.get("game.timeout")));
		assertEquals(2, sim.state());
		assertTrue(c.complete());

		// Initialize from running asks for 1 then 0, which clears complete and the view.
		click(c, "Initialize");
		poll("initialized", () -> sim.state() == 0 && c.state() == 0 && label(c).equals("Initialized."));
		assertFalse(c.complete());
		assertEquals(0, c.time());
	}

	@Test
	void failedConnectAndServerByeLeaveTheControllerDisconnected() throws Exception {
		Controller c = new Controller();
		started.add(c);
		// Both a port nobody listens on and an address without a port fail and leave the
		// controller disconnected.
		assertFalse(c.connect("localhost:" + freePort()));
		assertFalse(c.connect("no port"));
		assertEquals(Hovlet.DISCONNECTED, ((Hovlet)c).state);
		assertTrue(c.connect(address));
		LazyLosers team = connected(new LazyLosers());
		poll("connected", () -> item(c.menubar, "Initialize").isEnabled() && text(c, "unit.mass").equals("3")
			&& rows(c).equals("1,0 1,1 1,2 1,3 1,999999"));

		// The simulator closing says bye: controls off, list and options cleared, units gone too.
		sim.close();
		poll("bye", () -> ((Hovlet)c).state == Hovlet.DISCONNECTED && !item(c.menubar, "Initialize").isEnabled()
			&& !field(c, "unit.mass").isEnabled() && text(c, "unit.mass").isEmpty() && rows(c).isEmpty()
			&& team.hovlets[0].state == Hovlet.DISCONNECTED);
	}

	private static JList<?> list(Controller c) {
		return find(c.main, JList.class, l -> true);
	}

	private static String rows(Controller c) {
		JList<?> list = list(c);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			Channel ch = (Channel)list.getModel().getElementAt(i);
			s.append(ch.t).append(',').append(ch.n).append(' ');
		}
		return s.toString().trim();
	}

	private static void doubleClick(Controller c, int row) throws Exception {
		edt(() -> {
			JList<?> list = list(c);
			Rectangle r = list.getCellBounds(row, row);
			// A click count of 2 makes this a double click, 4 pixels into the row and halfway down
			// it.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				r.x + 4, r.y + r.height/2, 2, false, MouseEvent.BUTTON1));
		});
	}

	@Test
	void channelListInOrderAndRejectByDoubleClick() throws Exception {
		Controller c = connected(new Controller());
		LazyLosers a = connected(new LazyLosers("A"));
		connected(new LazyLosers("B"));
		// Team A gets t 1 and team B gets t 2, so A's group comes first.
		String all = "1,0 1,1 1,2 1,3 1,999999 2,0 2,1 2,2 2,3 2,999999";
		poll("both teams listed", () -> rows(c).equals(all));

		// The list is shown the way the program shows it: the controller's window, cards opened.
		c.show();
		poll("controller shown", () -> c.frame != null && c.frame.isShowing());
		click(c, "Channels");
		poll("list shown", () -> list(c).isShowing() && list(c).getHeight() > 0);

		// A unit: only it leaves the game; back again it takes its old place inside the group.
		Hovlet yawn = a.hovlets[1];
		// Row 2 is "1,2", the unit Yawn, which is a.hovlets[1].
		doubleClick(c, 2);
		poll("unit rejected", () -> rows(c).equals("1,0 1,1 1,3 1,999999 2,0 2,1 2,2 2,3 2,999999")
			&& yawn.state == Hovlet.DISCONNECTED && sim.getNumberOfChannels() == 5);
		assertEquals(Hovlet.CONNECTED, a.hovlets[0].state);
		assertTrue(yawn.connect(address));
		poll("unit back", () -> rows(c).equals(all));

		// A separator rejects nothing; a team header rejects the whole team.
		doubleClick(c, 9);
		// Row 0 is "1,0", team A's header.
		doubleClick(c, 0);
		// Each unit hears its bye on its own thread, so its state is waited for as well.
		poll("team rejected", () -> rows(c).equals("2,0 2,1 2,2 2,3 2,999999") && sim.getNumberOfChannels() == 3
			&& Arrays.stream(a.hovlets).allMatch(u -> u.state == Hovlet.DISCONNECTED));

		// The team comes back on the lowest free t, so its group goes before team 2.
		a.disconnect();
		assertTrue(a.connect(address));
		poll("team back first", () -> rows(c).equals(all));
	}

	private static JTextField field(Controller c, String key) {
		JLabel name = find(c.main, JLabel.class, l -> key.equals(l.getText()));
		Container grid = name.getParent();
		for (int i = 0; i < grid.getComponentCount(); i++)
			if (grid.getComponent(i) == name) return (JTextField)grid.getComponent(i + 1);
		return null;
	}

	private static JButton button(Controller c, String text) {
		return find(c.main, JButton.class, b -> text.equals(b.getText()));
	}

	private static String text(Controller c, String key) {
		return field(c, key).getText();
	}

	private static boolean enabled(Controller c, String text) {
		return button(c, text).isEnabled();
	}

	@Test
	void optionsSetGetAndDefaultsReachEveryController() throws Exception {
		Controller c1 = connected(new Controller()), c2 = connected(new Controller());
		connected(new LazyLosers());
		// Set stays disabled until a field is edited.
		for (Controller c : new Controller[] {c1, c2})
			poll("options read", () -> text(c, "game.duration").equals("300") && !enabled(c, "Set"));

		// Enter sends its own field only; Get takes back the other edit.
		edt(() -> {
			field(c1, "game.duration").setText("77");
			field(c1, "unit.mass").setText("9");
		});
		assertTrue(edt(() -> enabled(c1, "Set") && enabled(c1, "Get")));
		// postActionEvent stands in for Enter in that field.
		edt(() -> field(c1, "game.duration").postActionEvent());
		poll("set in the other", () -> "77".equals(c2.get("game.duration")) && text(c2, "game.duration").equals("77"));
		edt(() -> button(c1, "Get").doClick());
		poll("got back", () -> text(c1, "unit.mass").equals("3") && !enabled(c1, "Set"));

		// A whole number goes out without a fraction; Defaults fills the defaults, Set sends them.
		c1.set("world.radius", 150.0);
		poll("radius set", () -> text(c2, "world.radius").equals("150") && enabled(c2, "Defaults"));
		edt(() -> button(c2, "Defaults").doClick());
		// Defaults only fills the fields and sends nothing, so c2 can be checked at once.
		assertEquals("100", edt(() -> text(c2, "world.radius")));
		edt(() -> button(c2, "Set").doClick());
		poll("defaults in the other", () -> text(c1, "world.radius").equals("100") && text(c1, "game.duration").equals("300")
			&& !enabled(c1, "Defaults"));

		// A blank value restores the default.
		c1.set("game.duration", "50");
		poll("50", () -> "50".equals(c2.get("game.duration")));
		// A single space counts as blank and brings back the default 300.
		edt(() -> { field(c2, "game.duration").setText(" "); button(c2, "Set").doClick(); });
		poll("default again", () -> "300".equals(c1.get("game.duration")) && text(c1, "game.duration").equals("300")
			&& text(c2, "game.duration").equals("300"));
		assertEquals("300", sim.get("game.duration"));
		assertEquals("3", sim.get("unit.mass"));

		// Unknown keys are neither kept nor shown, and the link goes on.
		c1.set("no.such", "1");
		// A valid set after the unknown key shows the link still carries messages.
		c1.set("game.timeout", 6);
		poll("after unknown", () -> "6".equals(c1.get("game.timeout")) && "6".equals(c2.get("game.timeout")));
		assertNull(sim.get("no.such"));
		assertNull(c2.get("no.such"));
		// An unknown key reads as 0 through option.
		assertEquals(0, c2.option("no.such"));
		assertEquals(6, c1.option("game.timeout"));
	}
}

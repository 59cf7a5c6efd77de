/*
 * Drives the simulator end to end through the test clients: units and controllers join, a
 * controller checks in, runs, pauses and initializes the game, sets options, sends views and
 * rejects a unit, and the tests check what each client is told back. Two tests hold an internal
 * monitor, reached by reflection, to force a race, then check that the pausing or pinging thread
 * still returns. The helpers render a controller's first message, read private fields, park a call
 * until it blocks, and pick out the values echoed for one setting.
 */
package pelrivo.simulator;

import static org.junit.jupiter.api.Assertions.*;
import static pelrivo.simulator.Clients.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.*;

import pelrivo.math.Complex;
import pelrivo.net.Address;
import pelrivo.net.NetAgent;
import pelrivo.serial.*;

/**
 * Each test fails after 50 seconds; running it on a separate thread lets a test that hangs on a
 * lock still be cut off.
 */
@Timeout(value = 50, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SimulatorTest {

	/** The packets after the settings, in short. */
	private static String listing(List<Serial> message) {
		List<String> l = new ArrayList<String>();
		// Skips the Connect and the one Set per constant that open a controller's first message,
		// as unitsAndControllerJoinAGame checks; units red and blue give "1 1 r, 2 1 b".
		for (Serial s : message.subList(1 + Constants.CONSTANTS, message.size()))
			l.add(s instanceof pelrivo.serial.Channel c ? c.t + " " + c.n + " " + c.name
				: s instanceof SC.State c ? "state " + c.state : s instanceof SC.Set c ? "set " + c.key : "view");
		return String.join(", ", l);
	}

	private static Object field(Object o, String name) throws Exception {
		// Looks only at fields declared by the runtime class itself, so a field inherited from a
		// superclass is not found.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Runs the call on a thread of its own and waits till it blocks on a lock or waits. */
	private static Thread blocked(Runnable call) {
		Thread t = new Thread(call);
		// Daemon, so a call that never returns does not keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
		// A call parked in a timed wait is TIMED_WAITING and does not count as blocked here.
		until("blocked", () -> t.getState() == Thread.State.BLOCKED || t.getState() == Thread.State.WAITING);
		return t;
	}

	private static List<String> echoes(Operator op, String key) {
		// The values of the operator's received Sets with that key, in order of arrival.
		return op.all(SC.Set.class).stream().filter(s -> s.key.equals(key)).map(s -> s.value).toList();
	}

	@Test
	void unitsAndControllerJoinAGame() throws Exception {
		pelrivo.Simulator simulator = new pelrivo.Simulator(0, false);
		Driver red = new Driver("Red", "r", 0, 5, 5), blue = new Driver("Blue", "b", 0, 0, 0);
		try {
			red.join(simulator.address);
			blue.join(simulator.address);
			// Teams are numbered in order of joining and each team's units from 1: red is team 1
			// unit 1, blue team 2 unit 1.
			assertEquals("1 1 2 1", red.t() + " " + red.n() + " " + blue.t() + " " + blue.n());
			Operator op = new Operator(simulator.address);
			List<Serial> first = op.first;
			assertTrue(first.get(0) instanceof SC.Connect);
			for (int i = 0; i < Constants.CONSTANTS; i++) {
				SC.Set s = (SC.Set)first.get(1 + i);
				assertEquals(Constants.getKey(i) + " " + Constants.getDefault(i), s.key + " " + s.value);
			}
			assertEquals("1 1 r, 2 1 b", listing(first));

			// The radius is set before the check in, since a setting only counts from the next
			// check in.
			op.sendAndSync(new CS.Set("unit.radius", "2.5"), new CS.State(1));
			assertEquals(1, simulator.state());
			until("first view", () -> op.view() != null);
			View v = op.view();
			assertEquals(0.0, v.time);
			assertEquals(1 + 2 + 2 + 6, v.disks.length);
			assertEquals(2.5, disk(v, 3, 2, 1).r);
			assertEquals("0 0", score(v, 1) + " " + score(v, 2));
			until("check in reaches the units", () -> red.opt("unit.radius") == 2.5);

			op.send(new CS.State(2));
			until("units play", () -> red.looks > 3 && blue.looks > 3 && op.view().time > 0.2);
			assertEquals(2, simulator.state());
			op.send(new CS.State(1));
			until("pause ends the loops", () -> red.ended == 1 && blue.ended == 1);
			assertEquals(1, simulator.state());
		} finally {
			simulator.close();
		}
		// After close each unit's team number falls back to 0.
		until("close sends the units off", () -> red.t() == 0 && blue.t() == 0);
	}

	@Test
	void stateRequestsAndViews() throws Exception {
		try (Game g = new Game()) {
			Driver u = g.unit("Red", "u", 0, 0, 0);
			Operator op = g.operator();
			op.sendAndSync(new CS.State(2));
			// State 2 is refused from state 0: a run needs a check in first.
			assertEquals(0, g.sim.getState(), "no run before check in");
			op.sendAndSync(new CS.State(1));
			assertEquals(1, g.sim.getState());
			until("first view", () -> op.view() != null);

			// paused, a view sets time, discs and scores
			DiskAbsolute d = disk(op.view(), 3, 1, 1);
			// Reuses the first view's disc position and radius so only its E, the time and the
			// score change.
			op.send(new View(7.5, new DiskAbsolute[] { new DiskAbsolute(3, 1, 1, d.x, d.r, new Complex(), 0, 0, 0.25, 0, null) },
				new Team[] { new Team(1, 3) }));
			until("view applied", () -> op.view().time == 7.5);
			assertEquals(0.25, disk(op.view(), 3, 1, 1).E);
			assertEquals(3, score(op.view(), 1));

			// settings answer the value in effect, and count from the next check in
			op.sendAndSync(new CS.Set("game.duration", "12"), new CS.Set("game.duration", "x"));
			// The list holds the default 300 from connecting, 12 for the valid value, and 12 again
			// for "x", which is not taken; the game's duration stays 300 until the next check in.
			assertEquals(List.of("300", "12", "12"), echoes(op, "game.duration"));
			assertEquals(300.0, g.sim.getDuration());

			// running: views and Initialize are refused
			op.sendAndSync(new CS.State(2));
			until("time runs on", () -> op.view().time > 7.6);
			// Both are refused while running: the view's time and score never show, and the state
			// stays 2.
			op.sendAndSync(new View(1, new DiskAbsolute[0], new Team[] { new Team(1, 9) }), new CS.State(0));
			assertEquals(2, g.sim.getState());
			int views = op.all(View.class).size();
			// Several further views give the refused view time to have shown if it had been taken.
			until("more views", () -> op.all(View.class).size() > views + 3);
			assertTrue(op.view().time > 7.6);
			assertEquals(3, score(op.view(), 1));

			// pause, Initialize, and no view is taken then; check in afresh
			op.sendAndSync(new CS.State(1));
			until("pause ends the loop", () -> u.ended == 1);
			op.sendAndSync(new CS.State(0));
			assertEquals(0, g.sim.getState());
			int before = op.all(View.class).size();
			op.sendAndSync(new View(1, new DiskAbsolute[0], new Team[] { new Team(1, 9) }));
			assertEquals(before, op.all(View.class).size());
			op.sendAndSync(new CS.State(1), new CS.Set("game.duration", null));
			assertEquals("300", echoes(op, "game.duration").get(3));
			// The check in takes up the 12 set earlier, while the fourth echo, for the null value,
			// is 300.
			assertEquals(12.0, g.sim.getDuration());
			until("fresh view", () -> op.all(View.class).size() > before);
			// The fresh check in resets time and scores rather than keeping 7.5 and 3.
			assertEquals(0.0, op.view().time);
			assertEquals(0, score(op.view(), 1));
// Only changes that took effect are announced: the refused State(2) before check in and State(0)
// while running leave no entry.
assertEquals(List.of(1, 2, 1, 0, 1), op.all(SC.State.class).stream().map(c -> c.state).toList());
		}
	}

	@Test
	void channelListAndReject() throws Exception {
		try (Game g = new Game()) {
			g.unit("Blue", "b1", 0, 0, 0);
			g.unit("Amber", "a1", 0, 0, 0);
			Driver b2 = g.unit("Blue", "b2", 0, 0, 0);
			g.unit("Amber", "a2", 0, 0, 0);
			Operator op = g.operator();
			// Listed by team and then number, not in order of joining.
			assertEquals("1 1 b1, 1 2 b2, 2 1 a1, 2 2 a2", listing(op.first));
			op.sendAndSync(new CS.State(1));
			g.unit("Amber", "a3", 0, 0, 0); // joins after check in: out of the game
			until("news of a3", () -> op.last(pelrivo.serial.Channel.class).n == 3);
			Operator late = g.operator();
			// A late controller's first message replays what came after the settings: channels,
			// the state, a view, a setting and a3's channel.
			assertEquals("1 1 b1, 1 2 b2, 2 1 a1, 2 2 a2, state 1, view, set game.timeout, 2 3 a3", listing(late.first));

			// reject: the unit is sent off, the controllers told, its number goes to the next one
			op.send(new CS.Channel(1, 2));
			until("b2 sent off", () -> b2.t() == 0);
			for (Operator o : new Operator[] { op, late })
				until("news of the removal", () -> {
					pelrivo.serial.Channel c = o.last(pelrivo.serial.Channel.class);
					// A channel with no name announces a removal.
					return c.t == 1 && c.n == 2 && c.name == null;
				});
			// b1, a1, a2 and a3 remain.
			assertEquals(4, g.sim.getNumberOfChannels());
			Driver b3 = g.unit("Blue", "b3", 0, 0, 0);
			// The freed number 2 of team 1 goes to the next Blue unit.
			assertEquals("1 2", b3.t() + " " + b3.n());
		}
	}

	@Test
	void twoPausesAtOnce() throws Exception {
		Simulator sim = new Simulator(false, 0);
		sim.state(1);
		sim.state(2);
		// Checks in and runs first, then reaches the terrain's kernel object and the timer's
		// thread by reflection.
		Object kernel = field(field(sim, "terrain"), "kernel");
		Thread tick = (Thread)field(field(sim, "timer"), "thread"), a, b;
		// the tick is held in the kernel; the first pause waits for it, the second comes meanwhile
		synchronized (kernel) {
			// Holding the kernel's monitor stops the tick as soon as it tries to enter it; both
			// pauses start only then, so they park while that tick is pending.
			until("a tick in the kernel", () -> tick.getState() == Thread.State.BLOCKED);
			a = blocked(() -> sim.state(1));
			b = blocked(() -> sim.state(1));
		}
		// Leaving the synchronized block releases the tick; each pause gets 10 seconds to return.
		a.join(10000);
		b.join(10000);
		assertFalse(a.isAlive() || b.isAlive(), "the pauses hang");
		assertEquals(1, sim.getState());
		sim.close();
	}

	@Test
	void lifetimeEndsWhilePinging() throws Exception {
		Simulator sim = new Simulator(false, 0);
		Address address = new Address(sim.address);
		// Reads nothing it receives and sends nothing after connecting, so only its lifetime ends
		// it.
		NetAgent mute = new NetAgent(address) {
			public void receive(Address from, String data) {
			}
		};
		assertTrue(mute.connect(address, new CS.Connect("", "mute")));
		// The one control present, the mute one, read from a private field.
		Control c = ((Control.Manager)field(sim, "controls")).toArray()[0];
		// a ping under the simulator's lock while the guard, its lifetime up, asks for that lock
		Thread ping = new Thread(() -> {
			synchronized (sim) {
				// Polls until a thread whose name starts with "Pelrivo Ping" is blocked, then
				// pings while still holding the simulator's monitor.
				until("the guard waits", () -> Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t.getName().startsWith("Pelrivo Ping") && t.getState() == Thread.State.BLOCKED));
				sim.ping(c);
			}
		});
		ping.setDaemon(true);
		ping.start();
		// The ping gets 25 seconds to return although the blocked thread waits on the same
		// monitor.
		ping.join(25000);
		assertFalse(ping.isAlive(), "the ping hangs");
		until("the silent control is dropped", () -> sim.getNumberOfControls() == 0);
		sim.close();
		mute.close();
	}

	@Test
	void portInUse() throws Exception {
		// Port 0 lets the system pick a free port; keeping the socket open holds it.
		try (java.net.ServerSocket taken = new java.net.ServerSocket(0)) {
			Simulator sim = new Simulator(false, taken.getLocalPort());
			// A simulator whose port is taken has an empty address, and a check in leaves its
			// state at 0.
			assertEquals("", sim.address);
			sim.state(1);
			assertEquals(0, sim.state(), "no game without a server");
			sim.close();
		}
	}
}

/*
 * Runs whole games against one simulator shared by all tests: each test connects its teams, waits
 * for all their units, and has the Watcher controller check in and run the game for some seconds
 * of game time. Afterwards it checks that no thread died of an uncaught exception, each unit's
 * loop thread is alive, each unit moved or turned, and each team came nearer the ball. The Watcher
 * keeps channel news and, from each view, the units' and the ball's positions, each unit's
 * starting pose, its greatest distance and angle from that pose, and its message. After each test
 * the game is paused and initialized and the teams closed, so the next starts with no channels.
 */
package pelrivo.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import pelrivo.Application;
import pelrivo.Hovlet;
import pelrivo.Puck;
import pelrivo.Team;
import pelrivo.Unit;
import pelrivo.WindowKit;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;
import pelrivo.net.Address;
import pelrivo.net.NetAgent;
import pelrivo.serial.CS;
import pelrivo.serial.Channel;
import pelrivo.serial.DiskAbsolute;
import pelrivo.serial.SC;
import pelrivo.serial.Serial;
import pelrivo.serial.US;
import pelrivo.serial.View;
import pelrivo.simulator.Simulator;

/** Each team of the program, two a game, and README's example unit join a simulator, run and play. */
class TeamsPlayTest {

	private static final double GAME = 5; // seconds of game time
	private static final Sphere SPHERE = new Sphere(100), ANGLE = new Sphere(1); // world.radius, radians

	private static Simulator sim;
	private static String address;
	private static Watcher watcher;
	/**
	 * Filled from any thread by the default handler, hence a list that can be added to while the
	 * test reads it.
	 */
	private static final List<String> crashes = new CopyOnWriteArrayList<>();
	/**
	 * Per test instance; end() closes these.
	 */
	private final List<Hovlet> joined = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Records exceptions that end any thread, unit loops included, so play() can fail on them.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(t.getName() + ": " + e));
		int port = WindowKit.freePort();
		sim = new Simulator(false, port);
		// Teams and the Watcher reach the simulator through localhost on that port.
		address = "localhost:" + port;
		watcher = new Watcher(address);
	}

	@AfterEach
	void end() {
		// Pause first, then Initialize: Initialize is refused while running.
		watcher.send(new CS.State(1));
		watcher.send(new CS.State(0));
		for (Hovlet h : joined) h.close();
		// Both must hold before the next test, which counts channels from zero.
		until("the units to leave", () -> sim.getNumberOfChannels() == 0 && sim.getState() == 0);
	}

	@AfterAll
	static void stop() {
		// The pinger is cancelled first so it sends nothing after close().
		watcher.bye();
		sim.close();
		Application.exit();
	}

	/** Two teams a game, built as their mains build them; the last row holds the two teams finished last. */
	@ParameterizedTest
	@ValueSource(strings = { "CosmicFriends DuckTales", "FantasticThree LasMaquinaTeam", "LazyLosers TeamTotal",
		"TrioGaulois LazyLosers", "Barbarians TribalQueens" })
	void teamsPlay(String pair) throws Exception {
		List<Team> teams = new ArrayList<>();
		for (String name : pair.split(" "))
			teams.add((Team)Class.forName("pelrivo.team." + name).getDeclaredConstructor().newInstance());
		play(teams.toArray(new Team[0]));
		for (Team team : teams) {
			int[] units = watcher.units(team.title);
			assertEquals(3, units.length, team.title + " has three units in the game");
			double[] far = watcher.nearest(units);
			// far[0] is the team's nearest distance to the ball at the first view, far[1] the
			// least over the game; the team must gain more than 5 m, e.g. 40 m then 30 m passes.
			assertTrue(far[1] < far[0] - 5, team.title + " goes towards the ball: nearest " + far[0] + " m, then " + far[1] + " m");
		}
	}

	/** README's "Your own team" example, as it stands there. */
	@Test
	void readmeRunnerPlays() throws Exception {
		Team team = new Team("Runners");
		team.add(new Runner("Ann"));
		team.add(new Runner("Bob"));
		play(team);
		int[] units = watcher.units("Runners");
		assertEquals(2, units.length, "both Runners are in the game");
		for (int k : units)
			assertTrue(Set.of("chasing", "searching").contains(watcher.message(k)), "a Runner's message: " + watcher.message(k));
		double[] far = watcher.nearest(units);
		assertTrue(far[1] < far[0] - 5, "the Runners go towards the ball: " + far[0] + " m, then " + far[1] + " m");
	}

	/** Trio Gaulois against a lone unit: Marc and Cedric play with fewer than three opponents in sight. */
	@Test
	void trioGauloisPlaysOne() {
		Team one = new Team("Runners");
		one.add(new Runner("Ann"));
		play(12, new TrioGaulois(), one);
	}

	private void play(Team... teams) {
		play(GAME, teams);
	}

	/**
	 * Connects the teams, checks in and runs the seconds of game: every unit moves, and its loop is still alive
	 * without uncaught exceptions.
	 */
	private void play(double game, Team... teams) {
		// Cleared first so only this game's crashes count.
		crashes.clear();
		int count = 0;
		for (Team team : teams) {
			joined.add(team);
			assertTrue(team.connect(address), team.title + " connects");
			count += team.hovlets.length;
		}
		// An effectively final copy for the lambda.
		int all = count;
		until("all units in", () -> sim.getNumberOfChannels() == all);
		// Cleared before the check in so poses and distances start from this game's views.
		watcher.reset();
		watcher.send(new CS.State(1));
		watcher.send(new CS.State(2));
		// time follows the latest view, so this waits in game time, not wall time.
		until(game + " s of game", () -> watcher.time() >= game);
		assertEquals(List.of(), crashes, "uncaught exceptions");
		Set<String> loops = new HashSet<>();
		// Names of live threads; each unit's loop is expected under the name "Pelrivo Unit
		// [title]".
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive()) loops.add(t.getName());
		for (Team team : teams)
			for (Hovlet h : team.hovlets)
				assertTrue(loops.contains("Pelrivo Unit [" + h.title + "]"), team.title + ": loop of " + h.title + " runs");
		// Every unit in the channels, of any team, must have got more than 1 m from its starting
		// place or turned more than 0.2 rad.
		for (int k : watcher.units(null))
			assertTrue(watcher.moved(k) > 1 || watcher.turned(k) > 0.2,
				watcher.name(k) + " moves or turns: " + watcher.moved(k) + " m, " + watcher.turned(k) + " rad");
	}

	private static void until(String what, BooleanSupplier condition) {
		// Polls every 20 ms and fails after 20 seconds; an interrupt fails the test at once.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}

	/** A controller that checks in and runs the game, and follows the units' and the ball's positions. */
	private static class Watcher extends NetAgent {
		/**
		 * A daemon timer, so it cannot keep the JVM running.
		 */
		private final java.util.Timer pinger = new java.util.Timer(true);
		/**
		 * Team 2 unit 3 is 203; in the views the ball is kept under 0.
		 */
		private final Map<Integer, Channel> channels = new HashMap<>(); // key t*100+n
		/**
		 * Each unit's pose at the first view that shows it, the base for moved and turned.
		 */
		private final Map<Integer, Matrix> first = new HashMap<>();
		/**
		 * Greatest distance and greatest angle from that first pose, not the length of the path.
		 */
		private final Map<Integer, Double> moved = new HashMap<>(), turned = new HashMap<>();
		private final Map<Integer, String> messages = new HashMap<>();
		private final List<Map<Integer, Vector>> views = new ArrayList<>();
		private double time = 0;

		Watcher(String address) throws Exception {
			super(new Address(address));
			assertTrue(connect(new Address(address), new CS.Connect("", "tester")), "controller connects");
			// Pings every 500 ms from the start, so the controller sends even when it has nothing
			// else to say.
			pinger.schedule(new TimerTask() {
				public void run() {
					send(new US.Ping());
				}
			}, 0, 500);
		}

		/**
		 * Synchronized, like the readers below, so a view is recorded whole before the test reads
		 * it.
		 */
		public synchronized void receive(Address from, String data) {
			// A message is a chain of serials linked by next, each handled in turn.
			for (Serial s = SC.deserialize(data); s != null; s = s.next)
				if (s instanceof Channel) {
					Channel c = (Channel)s;
					// A channel without a team announces a removal.
					if (c.team == null) channels.remove(c.t * 100 + c.n);
					else channels.put(c.t * 100 + c.n, c);
				} else if (s instanceof View) {
					View v = (View)s;
					Map<Integer, Vector> at = new HashMap<>();
					for (DiskAbsolute d : v.disks) {
						// Units are keyed t*100+n and the ball of t 0 gets 0; every other disc
						// gets -1 and is skipped.
						int k = (d.what == Puck.UNIT) ? d.t * 100 + d.n : (d.what == Puck.BALL && d.t == 0) ? 0 : -1;
						if (k < 0) continue;
						// ANGLE has radius 1, so the difference of the a columns below comes out
						// in radians.
						Matrix x = Sphere.euler(d.x);
						at.put(k, x.c);
						// The ball only needs its position.
						if (k == 0) continue;
						first.putIfAbsent(k, x);
						// Merging with max keeps the largest value so far.
						moved.merge(k, SPHERE.diff(first.get(k).c, x.c), Math::max);
						turned.merge(k, ANGLE.diff(first.get(k).a, x.a), Math::max);
						messages.put(k, d.message);
					}
					views.add(at);
					time = v.time;
				}
		}

		/**
		 * Channels are kept, since the units stay connected across games.
		 */
		synchronized void reset() {
			first.clear();
			moved.clear();
			turned.clear();
			messages.clear();
			views.clear();
			time = 0;
		}

		synchronized double time() {
			return time;
		}

		/** The keys of the units of the team, all units for null. */
		synchronized int[] units(String team) {
			// Sorted keys of the channels whose team title matches, or of all channels for null.
			return channels.entrySet().stream().filter(e -> team == null || team.equals(e.getValue().team))
				.mapToInt(e -> e.getKey()).sorted().toArray();
		}

		synchronized String name(int k) {
			return channels.get(k).team + " " + channels.get(k).name;
		}

		synchronized double moved(int k) {
			return moved.getOrDefault(k, 0.0);
		}

		synchronized double turned(int k) {
			return turned.getOrDefault(k, 0.0);
		}

		synchronized String message(int k) {
			return messages.get(k);
		}

		/** How near the nearest of the units came to the ball: at the first view, and at the least over the game. */
		synchronized double[] nearest(int[] units) {
			// NaN marks that no view has set the first distance yet; with no views both values
			// come back as they start.
			double[] far = { Double.NaN, Double.POSITIVE_INFINITY };
			for (Map<Integer, Vector> at : views) {
				double d = Double.POSITIVE_INFINITY;
				for (int k : units)
					d = Math.min(d, SPHERE.diff(at.get(k), at.get(0)));
				if (Double.isNaN(far[0])) far[0] = d;
				far[1] = Math.min(far[1], d);
			}
			return far;
		}

		void bye() {
			pinger.cancel();
			send(new CS.Bye());
			close();
		}
	}

	/** README's example unit, copied as it stands there. */
	public static class Runner extends Unit {
		public Runner(String name) { super("Runners", name, 0x33AA33); }

		protected void loop() {
			// Options are read once, before the first look().
			Sphere sphere = new Sphere(option("world.radius"));
			double F = option("unit.engine.max");
			while (look()) {
				Puck ball = puck(Puck.BALL, 0, 1);
				// With no ball in sight the two forces are opposite, F and -F.
				if (ball == null) { action(0, F, -F, "searching"); continue; }
				double arg = sphere.warp(ball.X.c).arg();      // bearing, positive to the left
				// The forces differ by 2F·arg: with arg 0.5 they are 0.5F and 1.5F, and with the
				// ball dead ahead both are F.
				action(option("unit.charge.max"), F * (1 - arg), F * (1 + arg), "chasing");
			}
		}
	}
}

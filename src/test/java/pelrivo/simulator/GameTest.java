/*
 * Plays short games through a real Simulator, with Driver units and an Operator controller from
 * Clients. The tests check that engines move a unit and cost energy, that the clock stops at
 * game.duration, that a unit waking after the end gets the last snapshot at once, and that a ball
 * in a goal scores while a unit in a goal is punished. Each test opens a Game in
 * try-with-resources, so clients and simulator are closed even when an assertion fails.
 */
package pelrivo.simulator;

import static org.junit.jupiter.api.Assertions.*;
import static pelrivo.simulator.Clients.*;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.*;

import pelrivo.math.*;
import pelrivo.serial.*;

/** A game played through the simulator: units drive, balls score, goals punish, the clock stops. */
@Timeout(value = 50, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class GameTest {

	/**
	 * Built from the default world radius, so distances measured here match the simulators these
	 * tests start, which never change world.radius.
	 */
	private static final Sphere WORLD = new Sphere(new Constants().getConstant(Constants.WORLD_RADIUS));

	/**
	 * Finds the disk by what, t and n in both views, turns each frame into a Matrix and measures
	 * the distance between their c vectors on WORLD.
	 */
	private static double moved(View from, View to, int what, int t, int n) {
		return WORLD.diff(Sphere.euler(disk(from, what, t, n).x).c, Sphere.euler(disk(to, what, t, n).x).c);
	}

	/**
	 * Sends state 1 and waits for its echo, then for the first view; the tests then send state 2,
	 * after which the clock runs.
	 */
	private static View checkin(Operator op) {
		op.sendAndSync(new CS.State(1));
		until("first view", () -> op.view() != null);
		return op.view();
	}

	@Test
	void unitsDriveUntilTheGameEnds() throws Exception {
		try (Game g = new Game()) {
			g.sim.set("game.duration", "2");
			// Red joins first and so gets t 1, Blue t 2; the runner holds both levers at 10, the
			// idle unit holds none.
			Driver runner = g.unit("Red", "runner", 0, 10, 10), idle = g.unit("Blue", "idle", 0, 0, 0);
			Operator op = g.operator();
			View v0 = checkin(op);
			op.send(new CS.State(2));
			// The clock stops exactly at game.duration, so waiting for time == 2.0 with plain
			// equality is enough.
			until("the end of the game", () -> op.view().time == 2.0);
			View v = op.view();
			// what 3 is a unit: the runner must cover more than 3 m, and the idle unit must not
			// move at all.
			assertTrue(moved(v0, v, 3, 1, 1) > 3, "engines drive: " + moved(v0, v, 3, 1, 1));
			assertEquals(0, moved(v0, v, 3, 2, 1), 1e-9);
			assertTrue(disk(v, 3, 1, 1).E < 0.99, "driving costs energy");
			assertEquals(1.0, disk(v, 3, 2, 1).E);
			until("the units saw it", () -> runner.E < 0.99 && idle.E == 1.0);
			// Waiting another 300 ms and still reading 2.0 shows that the clock has stopped, not
			// just reached the end.
			Thread.sleep(300);
			assertEquals(2.0, g.sim.time(), "the clock stops at game.duration");
			assertTrue(g.sim.complete());
			assertEquals(2, g.sim.getState());
		}
	}

	@Test
	void aUnitBackFromWorkTakesTheSnapshotThatCameMeanwhile() throws Exception {
		try (Game g = new Game()) {
			g.sim.set("game.duration", "1");
			// -1 means the second look has not returned yet.
			AtomicLong took = new AtomicLong(-1);
			// Busy until the game has ended: the last snapshot is already here, and no other comes.
			Driver busy = new Driver("Red", "busy", 0, 0, 0) {
				protected void loop() {
					// The first look is taken, then the unit waits until the game is complete and
					// 300 ms more, so the final snapshot has already arrived before the timed
					// look.
					look();
					until("the end of the game", () -> g.sim.complete());
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					long start = System.nanoTime();
					if (look())
						took.set((System.nanoTime() - start) / 1000000);
				}
			}.join(g.sim.address);
			try {
				Operator op = g.operator();
				checkin(op);
				op.send(new CS.State(2));
				until("the unit takes the last snapshot", () -> took.get() >= 0);
				// Under 250 ms means the snapshot was taken from what had already arrived, not
				// from a wait for a new one.
				assertTrue(took.get() < 250, "took it at once, not after " + took.get() + " ms");
			} finally {
				// This unit was joined directly and is not in the Game's list, so it has to be
				// disconnected here.
				busy.disconnect();
			}
		}
	}

	@Test
	void ballInGoalScoresUnitInGoalIsPunished() throws Exception {
		try (Game g = new Game()) {
			g.unit("Red", "r", 0, 0, 0);
			Driver blue = g.unit("Blue", "b", 0, 0, 0);
			Operator op = g.operator();
			View v0 = checkin(op);
			// what 2 with t 1 and t 2 are the two goals, what 2 with t 0 is the ball, and what 3 t
			// 2 is the blue unit.
			Matrix goal1 = Sphere.euler(disk(v0, 2, 1, 1).x), goal2 = Sphere.euler(disk(v0, 2, 2, 1).x);
			// The controller's view, with NaN time, places the ball with its own radius and
			// charge, and the unit with energy 1; sendAndSync makes sure it has been applied
			// before the game starts.
			DiskAbsolute ball = disk(v0, 2, 0, 1), unit = disk(v0, 3, 2, 1);
			// the ball 2 m off goal 1, the blue unit 2 m off goal 2, both coming in
			op.sendAndSync(new View(Double.NaN, new DiskAbsolute[] {
				new DiskAbsolute(2, 0, 1, Sphere.euler(ahead(goal1, 6, WORLD.rad)), ball.r, new Complex(-10, 0), 0, ball.Q, 0, 0, null),
				new DiskAbsolute(3, 2, 1, Sphere.euler(ahead(goal2, 7, WORLD.rad)), unit.r, new Complex(-12, 0), 0, 0, 1, 0, null) },
				new Team[0]));
			assertTrue(op.view() != v0, "placed");
			op.send(new CS.State(2));
			until("goal", () -> score(op.view(), 1) == 1);
			until("penalty", () -> disk(op.view(), 3, 2, 1).py > 0);
			// The penalised unit has zero energy and a penalty above 8, and its own look shows
			// both.
			assertEquals(0, disk(op.view(), 3, 2, 1).E);
			assertTrue(disk(op.view(), 3, 2, 1).py > 8);
			assertEquals(0, score(op.view(), 2), "a unit in a goal scores nothing");
			until("the unit sees its penalty", () -> blue.py > 0);
			assertEquals(0, blue.E);
		}
	}
}

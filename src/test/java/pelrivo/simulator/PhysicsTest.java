/*
 * Runs the world rules on a Terrain directly, without networking, built from Constants with
 * per-test overrides and from channels made by Clients.channels. The tests check the starting
 * layout, what a unit sees, collisions, goal charging, engines and energy, and how a charge kicks
 * or draws the ball. Time advances only through run, which calls simulate. Disks are moved by
 * writing their X frame, p momentum, E, Q or py fields between runs.
 */
package pelrivo.simulator;

import static org.junit.jupiter.api.Assertions.*;
import static pelrivo.simulator.Clients.*;

import org.junit.jupiter.api.*;

import pelrivo.math.*;
import pelrivo.serial.DiskRelative;

/** The rules of the world, on a terrain of its own. */
@Timeout(value = 50, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PhysicsTest {

	/**
	 * A fixed start frame with a = (1,0,0), b = (0,-1,0) and c = (0,0,-1).
	 */
	private static final Matrix SOUTH = new Matrix(new Vector(1, 0, 0), new Vector(0, -1, 0), new Vector(0, 0, -1));

	/**
	 * The settings alternate key and value, and each pair is put into a fresh Constants before the
	 * terrain is built.
	 */
	private static Terrain terrain(int[] teams, String... settings) throws Exception {
		Constants c = new Constants();
		for (int i = 0; i < settings.length; i += 2)
			c.put(settings[i], settings[i + 1]);
		return new Terrain(c, Clients.channels(teams));
	}

	/**
	 * Distance between centres minus both radii, so a negative gap means the disks overlap.
	 */
	private static double gap(Terrain w, Disque a, Disque b) {
		return w.sphere.diff(a.X.c, b.X.c) - a.r - b.r;
	}

	/**
	 * Advances the terrain by the given seconds from its current time.
	 */
	private static void run(Terrain w, double seconds) {
		w.simulate(w.getTime() + seconds);
	}

	/** Metres from one position to another along the direction d. */
	private static double along(Terrain w, Vector from, Vector to, Vector d) {
		// Projects the chord between the two positions onto d and scales it by the sphere radius;
		// the tests use it only over a few metres.
		Vector v = Vector.sub(to, from);
		return w.sphere.rad * (v.x * d.x + v.y * d.y + v.z * d.z);
	}

	/**
	 * popEvents drains the queue, so each call consumes all pending events; this checks for a
	 * what-1 event between the two disks in either order.
	 */
	private static boolean met(Terrain w, Disque a, Disque b) {
		int i = w.getIndex(a), j = w.getIndex(b);
		return java.util.Arrays.stream(w.popEvents()).anyMatch(e -> e.what == 1 && (e.i == i && e.j == j || e.i == j && e.j == i));
	}

	@Test
	void layoutAndRelatives() throws Exception {
		int[] teams = { 1, 1, 1, 2, 2, 2, 3, 3, 3 };
		Terrain w = terrain(teams, "unit.vision", "1");
		Disque[] ds = w.disques;
		// One neutral ball, three goals and nine units; two-team terrains in the other tests give
		// one goal per team the same way.
		assertEquals(1 + 3 + 9, ds.length);
		for (int i = 0; i < ds.length; i++)
			for (int j = i + 1; j < ds.length; j++)
				assertTrue(gap(w, ds[i], ds[j]) > 0, "discs " + i + " and " + j + " overlap at the start");
		// Absolute disks list the 13 discs and then six nodes.
		assertEquals(ds.length + 6, w.getDiskAbsolutes().length, "discs, then six nodes");

		// short sight: itself, every unit (those out of sight without frame), all nodes, no ball
		((Unite)w.getDisque(3, 3, 1)).message = "far";
		int units = 0, nodes = 0;
		// Seen from unit n 2 of team 2, with vision 1 m.
		for (DiskRelative d : w.getDiskRelatives(2, 2)) {
			assertTrue(d.what != 2, "ball out of sight listed");
			nodes += (d.what == 1) ? 1 : 0;
			units += (d.what == 3) ? 1 : 0;
			// The viewer appears at the origin; other units appear without a frame, and nodes
			// always with one.
			if (d.what == 3 && d.t == 2 && d.n == 2)
				assertTrue(Math.abs(d.x.x) + Math.abs(d.x.y) + Math.abs(d.x.z) < 1e-9, "self at the origin: " + d.x);
			else if (d.what == 3)
				assertNull(d.x);
			else
				assertNotNull(d.x);
			if (d.what == 3)
				assertEquals(d.t == 3 && d.n == 1 ? "far" : "", d.message);
		}
		assertEquals(9, units);
		assertEquals(6, nodes);

		// no limit: everything, at its true distance
		w = terrain(teams, "unit.vision", "0");
		Disque self = w.getDisque(3, 2, 2);
		int balls = 0;
		for (DiskRelative d : w.getDiskRelatives(2, 2)) {
			balls += (d.what == 2) ? 1 : 0;
			if (d.what != 1)
				assertEquals(w.sphere.diff(self.X.c, w.getDisque(d.what, d.t, d.n).X.c),
					w.sphere.diff(new Vector(0, 0, 1), Sphere.euler(d.x).c), 1e-6);
		}
		// With no limit, the neutral ball and the three goals all appear as what 2.
		assertEquals(4, balls);
	}

	@Test
	void collisions() throws Exception {
		// two units put over each other are pushed apart
		Terrain w = terrain(new int[] { 1, 2 }, "world.viscosity", "0");
		Disque u = w.getDisque(3, 1, 1), v = w.getDisque(3, 2, 1);
		u.X = SOUTH;
		v.X = ahead(SOUTH, 4, w.sphere.rad);
		run(w, 0.1);
		assertTrue(gap(w, u, v) >= 0, "still overlapped: " + gap(w, u, v));

		// head on between equal masses, the momentum passes over
		w = terrain(new int[] { 1, 2 }, "world.viscosity", "0");
		u = w.getDisque(3, 1, 1);
		v = w.getDisque(3, 2, 1);
		u.X = SOUTH;
		// 10 m apart with momentum 15 on the hitter, then 60 steps of 0.05 s give 3 s for the
		// impact, allowing at most 1 mm of overlap at any step.
		v.X = ahead(SOUTH, 10, w.sphere.rad);
		u.p = new Complex(15, 0);
		boolean met = false;
		for (int k = 0; k < 60; k++) {
			run(w, 0.05);
			met |= met(w, u, v);
			assertTrue(gap(w, u, v) > -1e-3, "overlap at " + w.getTime() + ": " + gap(w, u, v));
		}
		assertTrue(met, "collision event");
		// Between equal masses the hitter ends below 0.75 and the target near 15, within 0.75.
		assertTrue(u.p.abs() < 0.75, "hitter keeps " + u.p);
		assertEquals(15, v.p.abs(), 0.75, "target gets the momentum");

		// the neutral ball charges a goal it touches; that charge halves every ball.halflife
		w = terrain(new int[] { 1 });
		Disque ball = w.getDisque(2, 0, 1), goal = w.getDisque(2, 1, 1);
		goal.X = ahead(ball.X, 10, w.sphere.rad);
		ball.p = new Complex(10, 0);
		// Up to 150 steps of 0.02 s, so 3 s, stopping at the first ball-goal contact.
		for (int k = 0; k < 150 && !met(w, ball, goal); k++)
			run(w, 0.02);
		double q = goal.Q;
		assertEquals(1, q, 0.01, "goal charged at contact");
		run(w, 5);
		// After 5 s the goal's charge must be half its value at contact.
		assertEquals(q / 2, goal.Q, 1e-3);
	}

	@Test
	void enginesAndEnergy() throws Exception {
		// Teams 1,1,2,2 give units (1,1), (1,2), (2,1) and (2,2); an Action takes t, n, charge,
		// left, right and message.
		Terrain w = terrain(new int[] { 1, 1, 2, 2 });
		Unite run = (Unite)w.getDisque(3, 1, 1), turn = (Unite)w.getDisque(3, 1, 2);
		Unite rest = (Unite)w.getDisque(3, 2, 1), spent = (Unite)w.getDisque(3, 2, 2);
		Matrix run0 = run.X, turn0 = turn.X, spent0 = spent.X;
		rest.E = 0.5;
		spent.E = 0;
		spent.py = 10;
		w.addAction(new Action(1, 1, 0, 10, 10, null));
		w.addAction(new Action(1, 2, 0, 0, 10, null));
		w.addAction(new Action(2, 2, 0, 10, 10, null));
		run(w, 1);
		double ahead = along(w, run0.c, run.X.c, run0.a);
		assertTrue(ahead > 1, "both engines drive forward: " + ahead);
		// A run with equal levers moves along the old heading a, with no drift along b.
		assertEquals(0, along(w, run0.c, run.X.c, run0.b), 0.01, "and straight");
		Vector a = turn.X.a, b = turn0.b;
		// The new heading has a positive part along the old b, which the test counts as turning
		// left.
		assertTrue(a.x * b.x + a.y * b.y + a.z * b.z > 0.01, "the right engine turns left");
		assertEquals(0.98, run.E, 0.003, "engines cost more than the recharge");
		// 0.5 rises to 0.52 in 1 s, a recharge of 0.02 per second, while the driven unit ends near
		// 0.98.
		assertEquals(0.52, rest.E, 1e-6, "recharge");
		assertEquals(0, spent.E, "no recharge while penalised");
		// The penalty falls from 10 to 9 in one second, while the energy stays at 0 and the unit
		// does not move.
		assertEquals(9, spent.py, 1e-6);
		assertEquals(0, w.sphere.diff(spent0.c, spent.X.c), 1e-9, "no energy, no drive");

		// NaN keeps a lever; a charge costs energy too
		double E = run.E;
		Vector at = run.X.c;
		// NaN levers keep the 10 and 10 set before; a charge of 1 raises Q above 0.9, costs more
		// than 0.05 energy and stores the message.
		w.addAction(new Action(1, 1, 1, Double.NaN, Double.NaN, "go"));
		run(w, 1);
		assertTrue(along(w, at, run.X.c, run.X.a) > 1, "engines kept");
		assertTrue(run.Q > 0.9, "charged: " + run.Q);
		assertTrue(run.E < E - 0.05, "charge paid: " + run.E);
		assertEquals("go", run.message);
	}

	@Test
	void chargedUnitKicksOrDrawsTheBall() throws Exception {
		// A charge of +1 must push the ball away; a charge of -1 must pull the ball in until it
		// touches.
		for (int sign : new int[] { 1, -1 }) {
			Terrain w = terrain(new int[] { 1, 2 });
			Disque ball = w.getDisque(2, 0, 1);
			Unite u = (Unite)w.getDisque(3, 1, 1);
			u.X = ahead(ball.X, -6, w.sphere.rad); // 1 m behind the ball, facing it
			Vector b0 = ball.X.c, dir = u.X.a;
			w.addAction(new Action(1, 1, sign, 0, 0, null));
			boolean met = false;
			// 25 steps of 0.02 s, so half a second.
			for (int k = 0; k < 25; k++) {
				run(w, 0.02);
				met |= met(w, u, ball);
			}
			if (sign > 0) {
				assertTrue(along(w, b0, ball.X.c, dir) > 2, "kicked off");
				assertTrue(!met, "without touching");
			} else
				assertTrue(met, "drawn in");
		}
	}
}

package pelrivo.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

import pelrivo.Puck;
import pelrivo.Unit;
import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;
import pelrivo.team.LasMaquinaTeam_.Agent;
import pelrivo.team.LasMaquinaTeam_.Croyance;
import pelrivo.team.LasMaquinaTeam_.Desir;
import pelrivo.team.LasMaquinaTeam_.Intention;
import pelrivo.team.TribalQueens_.Attaquant;
import pelrivo.team.TribalQueens_.Communication;
import pelrivo.team.TribalQueens_.Environnement;
import pelrivo.team.TribalQueens_.TribalQueen;

/** Teams' decisions on a world built by hand, seen from a unit at (0,0,1) facing +x. */
class TeamsDecideTest {

	private static final Sphere SPHERE = new Sphere(100);

	/** Tribal Queens: the robot nearest the ball attacks, leaving out one that said it is deactivated. */
	@Test
	void tribalQueensAttackerIsNearestActive() throws Exception {
		// The robot is at (0,0) and the ball at (30,0): the teammate at (28,0) is 2 away, the
		// others 30 and 70.
		TribalQueen q = queen(at(-40, 0), at(0, 0), at(28, 0));
		assertEquals(at(28, 0), q.getAttaquant(), "the attacker is the teammate nearest the ball");

		Vector[] team = { at(28, 0), at(0, 0), at(-40, 0) };
		q = queen(team);
		Puck mate = new Puck(Puck.UNIT, 1, 1, new Matrix(), 0, 0, "desactive"); // its energy is low
		// A round trip through the message text, so the "desactive" flag is read as from a real
		// message; slot 4 holds the teammate.
		Puck[] view = Communication.pucksFromString(Communication.pucksToString(new Puck[] { null, null, null, null, mate }));
		q.self = view[4]; // as loop reads a teammate's message
		// The cast passes the array as one argument rather than as the varargs list.
		call(q, TribalQueen.class, "regarder", (Object)view);
		call(q, TribalQueen.class, "choisirRole");
		assertTrue(field(q, TribalQueen.class, "role", null) instanceof Attaquant, "the nearest active robot attacks");
		// With (28,0) left out, the robot itself at (0,0), 30 from the ball, is nearest.
		assertEquals(team[1], q.getAttaquant(), "a deactivated teammate is not the attacker");
	}

	/** Fantastic Three: the attacker about to pass does not crash while its assist is unknown. */
	@Test
	void fantasticThreeWithoutAssist() throws Exception {
		Unit p = (Unit)new FantasticThree().hovlets[0];
		Class<?> c = p.getClass();
		Hashtable<String, String> options = (Hashtable<String, String>)field(p, Unit.class, "options", null);
		options.put("unit.radius", "3");
		options.put("ball.radius", "2");
		p.self = new Puck(Puck.UNIT, 1, 1, new Matrix(), 3, 3, "");
		field(p, c, "controlDist", 10.0);
		field(p, c, "touchingDist", 7.0);
		field(p, c, "maxShotDist", 60.0);
		field(p, c, "controlAngle", Math.PI / 6);
		field(p, c, "sphere", SPHERE);
		field(p, c, "assistId", 2);
		field(p, c, "ball", at(5, 0));
		field(p, c, "ownGoal", at(40, 0));
		((double[])field(p, c, "ballDist", null))[0] = 5;
		((List<Vector>)field(p, c, "enemyPlayers", null)).add(at(20, 0.5));
		call(p, c, "precise_kick"); // an enemy blocks the shot
		assertTrue((double)field(p, c, "load", null) > 0, "it shoots, having no assist to pass to");
		// Passes if pass returns without an exception.
		call(p, c, "pass");
	}

	/**
	 * Las Maquina: its own goal 6 ahead, the flop 7 behind to the right: it steers away from its goal, and a friend
	 * without a message gives no order.
	 */
	@Test
	void lasMaquinaAvoidsItsGoalAndReadsNoMessage() throws Exception {
		Agent agent = new Agent("Las Maquina Team", "Remi", 0, 0);
		Croyance c = agent.croyance;
		c.sphere = SPHERE;
		c.pucksLocated = true;
		agent.self = puck(3, 1, 0, 0);
		c.goal = puck(2, 1, 6, 0);
		// (-5,-5) is about 7.07 away, behind and to the right of a unit facing +x.
		c.flop = puck(2, 2, -5, -5);
		c.friend[1] = new Puck(3, 1, 2);
		assertNull(c.readMsgs(), "a friend without a message gives no order");
		c.reviseBelief();
		call(agent, Agent.class, "des");
		call(agent, Agent.class, "filtre");
		assertEquals(Desir.EVITE_GOAL, agent.desir, "the flop behind it is not near ahead");
		assertEquals(Intention.GOTO, agent.intention, "it goes to the side of its goal");
	}

	private static Vector at(double x, double y) {
		return SPHERE.warp(new Complex(x, y));
	}

	/** A puck of the kind at (x, y) of the unit's plane. */
	private static Puck puck(int what, int t, double x, double y) {
		return new Puck(what, t, 1, new Matrix(new Vector(1, 0, 0), new Vector(0, 1, 0), at(x, y)), 0, 0, "");
	}

	/** A robot at team[1] that has seen the ball at (30,0), the opponents' goal and its teammates. */
	private static TribalQueen queen(Vector... team) throws Exception {
		TribalQueen q = new TribalQueen("Tribal Queens", "Zelda", 0) {
			public Vector getBalle() { return at(30, 0); }
			public Vector getButAdverse() { return at(-80, 60); }
			public Vector[] getEquipiers() { return team; }
			public Vector getJoueur() { return team[1]; }
		};
		field(q, TribalQueen.class, "terrain", new Environnement(100, 2));
		return q;
	}

	private static Object field(Object o, Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// A null value means read only; this helper cannot set a field to null.
		if (value != null) f.set(o, value);
		return f.get(o);
	}

	private static void call(Object o, Class<?> c, String name, Object... args) throws Exception {
		// Parameter types are taken from the arguments' runtime classes, so a method with
		// primitive or supertype parameters is not found.
		Method m = c.getDeclaredMethod(name, Arrays.stream(args).map(Object::getClass).toArray(Class[]::new));
		m.setAccessible(true);
		m.invoke(o, args);
	}
}

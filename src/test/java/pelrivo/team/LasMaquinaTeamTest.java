package pelrivo.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import pelrivo.Puck;
import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;
import pelrivo.team.LasMaquinaTeam_.Agent;
import pelrivo.team.LasMaquinaTeam_.Croyance;
import pelrivo.team.LasMaquinaTeam_.Desir;
import pelrivo.team.LasMaquinaTeam_.Intention;

/** A Las Maquina unit's beliefs and decision on a world put together by hand. */
class LasMaquinaTeamTest {

	private static final Sphere SPHERE = new Sphere(100);

	/** A puck of the kind at (x, y) of the unit's plane, the unit at (0, 0) facing +x. */
	private static Puck at(int what, int t, double x, double y) {
		Matrix m = new Matrix(new Vector(1, 0, 0), new Vector(0, 1, 0), SPHERE.warp(new Complex(x, y)));
		return new Puck(what, t, 1, m, 0, 0, "");
	}

	/**
	 * Its own goal 6 ahead, the flop 7 behind to the right: it steers away from its goal, and a friend without a message
	 * gives no order.
	 */
	@Test
	void avoidsItsGoalAndReadsNoMessage() throws Exception {
		Agent agent = new Agent("Las Maquina Team", "Remi", 0, 0);
		Croyance c = agent.croyance;
		c.sphere = SPHERE;
		c.pucksLocated = true;
		agent.self = at(3, 1, 0, 0);
		c.goal = at(2, 1, 6, 0);
		c.flop = at(2, 2, -5, -5);
		c.friend[1] = new Puck(3, 1, 2);
		assertNull(c.readMsgs(), "a friend without a message gives no order");
		c.reviseBelief();
		for (String step : new String[] { "des", "filtre" }) {
			Method m = Agent.class.getDeclaredMethod(step);
			m.setAccessible(true);
			m.invoke(agent);
		}
		assertEquals(Desir.EVITE_GOAL, agent.desir, "the flop behind it is not near ahead");
		assertEquals(Intention.GOTO, agent.intention, "it goes to the side of its goal");
	}
}

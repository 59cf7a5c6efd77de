/*
 * Converts an intention into the values the agent sends each cycle, by writing the agent's L, R
 * and P fields (and sometimes its state) instead of returning anything. Motion first turns until
 * the target is within an angular tolerance of straight ahead, then drives forward. Points move
 * between sphere and plane through croyance.sphere.warp.
 */
package pelrivo.team.LasMaquinaTeam_;

import pelrivo.math.Complex;
import pelrivo.math.Vector;

public class Action {

	private Agent agent;

	public Action(Agent agent2) {
		agent = agent2;
	}

	public void turn(double d) {
		agent.L = +agent.croyance.engine_max * d;
		agent.R = +agent.croyance.engine_min * d;
	}

	public void turnTo(Vector v) {
		// arg over π lies in (-1, 1], so a target behind the agent gives the largest turn; L takes
		// the opposite sign of the angle and R is zeroed.
		double alpha = (new Complex(v)).arg() / Math.PI;
		agent.L = -100 * agent.croyance.engine_max * alpha / 2;
		agent.R = 0.0;
	}

	public void moveToPos(Complex pos) {
		Vector target = agent.croyance.sphere.warp(pos);
		double distance = agent.croyance.distanceTo(target);
		// Within 5 units the agent stops outright, including any charge P.
		if (distance > 5) {
			if (Math.abs(new Complex(target).arg()) > 0.2)
				turnTo(target);
			else {
				distance = agent.croyance.distanceTo(target);
				// Speed grows with the square of the distance: at 10 units L = R =
				// engine_max·100/500 = 0.2·engine_max.
				agent.L = agent.croyance.engine_max * distance * distance / 500;
				agent.R = agent.croyance.engine_max * distance * distance / 500;
			}
		} else {
			agent.L=0;
			agent.R=0;
			agent.P=0;
		}
	}

	public void viser(Vector v2) {
		double alpha = new Complex(v2).arg() / Math.PI;
		agent.L = agent.croyance.engine_max / 2 * alpha;
		agent.R = 0;
	}

	public void shoot(Vector target) {
		if (Math.abs(new Complex(target).arg()) > 0.02)
			turnTo(target);
		else {
			double distance = agent.croyance.distanceTo(target);
			double RAYON_MEKA = 70.0;
			// Charge scales with (distance/70)²: a target 35 away gets a quarter of charge_max;
			// the ball is then counted as released.
			agent.P = agent.croyance.charge_max * (distance / RAYON_MEKA)
					* (distance / RAYON_MEKA);
			agent.state=State.HAVE_NO_BALL;
		}
	}

	/**
	 * Beyond twice the unit-plus-ball radius the agent approaches; closer, it stops, applies a
	 * slight negative charge and marks HAVE_BALL.
	 */
	public void getBall() {
		if (agent.croyance.distanceTo(agent.croyance.ball) > 2
				* agent.croyance.distanceBallUnit) {
			agent.P = 0.0;
			moveToPos(agent.croyance.sphere.warp(agent.croyance.ball.X.c));
		} else {
			agent.P = -0.01;
			agent.L = 0;
			agent.R = 0;
			agent.state = State.HAVE_BALL;
		}
	}

	public void doTheGoal() {
		Complex ballPos = agent.croyance.sphere.warp(agent.croyance.ball.X.c);
		Complex goalPos = agent.croyance.sphere.warp(agent.croyance.flop.X.c);
		Complex diff = Complex.sub(ballPos, goalPos);
		final double FACTOR = 15;
		// Aims at a point 15 units from the flop on the line toward the ball; once the ball is
		// within 15 it drives onto the ball with a small charge.
		if (diff.abs() > FACTOR) {
			Complex target = diff.norm().mul(FACTOR);
			target = target.add(goalPos);
			agent.target = target;
		} else {
			agent.target = ballPos;
			agent.P = 0.01;
		}
		moveToPos(agent.target);
	}

}

/*
 * The agent's memory of the world and the beliefs derived from it: option constants, remembered
 * ball, both goals, teammates, opponents and nodes, plus per-cycle rankings of who is closest to
 * what. reviseBelief recomputes rankings, possession, the agent's State and the near-goal flags
 * once every puck is located, and on every cycle tracks whether the agent has stopped moving.
 * Distance helpers return seven sphere radii for a missing puck, so it loses every nearest
 * comparison.
 */
package pelrivo.team.LasMaquinaTeam_;

import pelrivo.Puck;
import pelrivo.math.Complex;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;

public class Croyance {

	private Agent agent;
	public Sphere sphere = null;
	public double sphere_rad = 0;
	public double charge_min = 0, charge_max = 0;
	public double engine_min = 0, engine_max = 0;
	public double vision = 0;
	public double distanceBallUnit = 0, radius = 0;

	public Puck ball = null;
	public Puck goal = null; // mon but
	public Puck flop = null; // but adverse
	/**
	 * Arrays below are sized from these counts at construction; later changes do not resize them.
	 */
	public int nbOpponents = 3, nbFriends = 3;
	public Puck[] friend = new Puck[nbFriends];
	public Puck[] opponent = new Puck[nbOpponents];
	public Puck[] node = new Puck[6];
	/**
	 * Holds only nodes from the latest scan; Agent.detect uses it as the frame reference.
	 */
	public Puck[] node_ = new Puck[6];
	public Vector backupPosition = null;

	public boolean pucksLocated = false;
	public int friendBallClosest = -1;
	public int friendFlopClosest = -1;
	public int friendGoalClosest = -1;
	public int opponentBallClosest = -1;
	public int opponentFlopClosest = -1;
	public boolean friendHaveBall = false;
	public boolean opponentHaveBall = false;

	public Desir[] friendDesir = new Desir[nbFriends];
	public Intention[] friendIntention = new Intention[nbFriends];

	/**
	 * Same threshold serves for both the flop and the own goal.
	 */
	public double minDistanceToFlop = 8;
	public boolean nearFlop = false;
	public boolean nearGoal = false;

	/**
	 * Counts still cycles modulo frequency: starting at 1, 49 motionless cycles reach 0 and set
	 * isStatic, which then holds until the agent moves and cpt resets to 1.
	 */
	public int cpt = 1;
	public int frequency = 50;
	public boolean isStatic = false;

	public Croyance(Agent agent) {

		this.agent = agent;
	}

	public void reviseBelief() {
		if (pucksLocated) {

			// determination de l'agent le plus proche de la balle
			double minDistance = distance(friend[0], ball);
			friendBallClosest = 0;
			for (int i = 1; i < nbFriends; i++) {
				if (distance(friend[i], ball) < minDistance) {
					minDistance = distance(friend[i], ball);
					friendBallClosest = i;
				}
			}

			// determination de l'agent le plus proche du flop
			double[] friendFlopDistance = new double[nbFriends];
			// The ball-closest friend is excluded; 100000 is a sentinel larger than any real
			// distance.
			double savedDistance = 100000;
			for (int i = 0; i < nbFriends; i++) {
				if (i != friendBallClosest) {
					friendFlopDistance[i] = distance(friend[i], flop);
					if (friendFlopDistance[i] < savedDistance) {
						friendFlopClosest = i;
						savedDistance = friendFlopDistance[i];
					}
				}
			}
			// Indices 0, 1 and 2 sum to 3, so this is the remaining one: ball 0 and flop 2 give 1.
			friendGoalClosest = 3 - friendBallClosest - friendFlopClosest;

			// determination de l'opposant le plus proche de la balle
			minDistance = distance(opponent[0], ball);
			opponentBallClosest = 0;
			for (int i = 1; i < nbOpponents; i++) {
				if (distance(opponent[i], ball) < minDistance) {
					minDistance = distance(opponent[i], ball);
					opponentBallClosest = i;
				}
			}

			// determination de l'opposant le plus proche du flop
			minDistance = distance(opponent[0], flop);
			opponentFlopClosest = 0;
			for (int i = 1; i < nbOpponents; i++) {
				if (distance(opponent[i], flop) < minDistance) {
					minDistance = distance(opponent[i], flop);
					opponentFlopClosest = i;
				}
			}

			// beliefs

			// ball possession
			if (distance(friend[friendBallClosest], ball) < 2
					* distanceBallUnit) {
				friendHaveBall = true;
			} else
				friendHaveBall = false;

			if (distance(opponent[opponentBallClosest], ball) < 2
					* distanceBallUnit) {
				opponentHaveBall = true;
			} else
				opponentHaveBall = false;

			// state of the agent
			if (distanceTo(ball) < 2 * distanceBallUnit) {
				if (agent.state != State.HAVE_BALL)
					agent.state = State.NEAR_BALL;
			} else
				agent.state = State.HAVE_NO_BALL;

			// avoid flop
			double angleToFlop = new Complex(flop.X.c).arg() / Math.PI;
			double angleToGoal = new Complex(goal.X.c).arg() / Math.PI;
			if (distanceTo(flop) < minDistanceToFlop && Math.abs(angleToFlop) < 0.05)
				nearFlop = true;
			else
				nearFlop = false;
			if (distanceTo(goal) < minDistanceToFlop && Math.abs(angleToGoal) < 0.05)
				nearGoal = true;
			else
				nearGoal = false;

		}

		// static unit
		if (backupPosition != null) {
			if (distanceTo(backupPosition) < 0.0001) {
				if (!isStatic)
					cpt = (cpt + 1) % frequency;
			} else {
				cpt = 1;
			}

		}
		// Saved after the comparison so the next cycle compares against this one.
		backupPosition = agent.getPosition();
		if (cpt == 0) {
			isStatic = true;
		} else
			isStatic = false;
	}

	public boolean pucksLocated() {
		if (ball == null)
			return false;
		if (flop == null)
			return false;
		if (goal == null)
			return false;

		for (int i = 0; i < nbFriends; i++) {
			if (friend[i] == null)
				return false;
		}
		for (int i = 0; i < nbOpponents; i++) {
			if (opponent[i] == null)
				return false;
		}

		return true;
	}

	public double distance(Vector a, Vector b) {
		if (a == null || b == null)
			return sphere.rad * 7.0;
		else
			return sphere.diff(a, b);
	}

	public double distance(Puck a, Puck b) { // compare 2 solides
		if (a == null || b == null)
			return sphere.rad * 7.0;
		else
			return distance(a.X.c, b.X.c);
	}

	public double distanceTo(Puck a) { // compare ma position et un solide
		if (a == null)
			return sphere.rad * 7.0;
		else
			return distance(agent.getPosition(), a.X.c);
	}

	public double distanceTo(Vector v) { // compare ma position et un solide
		return distance(agent.getPosition(), v);
	}

	public Complex getPerpendicularPoint(Puck unit, Puck solid, double y) {
		// point qui est à une distance y de la droite passant par le centre du
		// solide et le centre de la sphère, sur une droite perpendiculaire à la
		// SP et passant par le solide( point le plus proche à l'unité )
		Complex unit_ = sphere.warp(unit.X.c);
		Complex solid_ = sphere.warp(solid.X.c);

		// Unit direction from the solid to the unit, rotated 90° by multiplying by i, scaled by y
		// and added to the solid: solid (0, 0), unit (5, 0), y 10 gives (0, 10).
		Complex normal_SU = Complex.sub(unit_, solid_).norm();
		Complex normal_ = normal_SU.mul(new Complex(0, 1));
		Complex position = normal_.mul(y);

		Complex point = position.add(solid_);

		return point;
	}

	public boolean canIShoot() {
		// J'ai une caise dedant?
		final double angleSafe = 0.05;
		double distanceBut = distanceTo(goal);
		for (int i = 0; i < nbOpponents; i++) {
			double distanceOpp = distanceTo(opponent[i]);
			double angleOpp = Math.abs(sphere.warp(opponent[i].X.c).arg());
			if (distanceOpp < distanceBut && angleOpp < angleSafe)
				return false;
		}
		return true;
	}

	public Message readMsgs() {
		// je regarde si les puks ont acquis
		for (int i = 0; i < nbFriends; i++) {
			if (i != agent.identity) {
				if (friend[i] != null
						&& (friend[i].message != null && !friend[i].message.equalsIgnoreCase(""))) {
					Message msg = new Message(friend[i].message);
					if (msg.getRecepteurId() == agent.identity)
						return msg;
				}
			}
		}
		return null;
	}
}

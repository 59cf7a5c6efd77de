/*
 * One team unit running a belief–desire–intention cycle: each pass of loop() refreshes detected
 * pucks, updates beliefs in Croyance, ranks a Desir by priority, filters it with the current State
 * into an Intention and target, turns that into motor values through Action, then sends P, L, R
 * and M. Fields P, L, R, M, target, order and msgToSend are shared with Action and Croyance and
 * partly reset each cycle. initialize must run first because Croyance's distance helpers and
 * rankings use the sphere and option values it stores.
 */
package pelrivo.team.LasMaquinaTeam_;

import pelrivo.Puck;
import pelrivo.Unit;
import pelrivo.debug.Text;
import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;

public class Agent extends Unit {

	public final String name;
	/**
	 * Index of this unit in the friend arrays and the receiver id used in messages.
	 */
	public final int identity;

	public Croyance croyance;
	public Desir desir;
	public Intention intention;
	public State state;
	private Action action = null;
	public Complex target = null;
	/**
	 * Values handed to action() at the end of each cycle; Action and filtre overwrite them, so
	 * unset values carry over.
	 */
	public double P = 0, L = 0, R = 0;
	/**
	 * Outgoing message text, emptied every cycle and filled only when msgToSend is set.
	 */
	public String M = " ";
	public Message order = null;
	public Message msgToSend = null;

	public Agent(String t, String n, int i, int c) {
		super(t, n, c);
		name = n;
		identity = i;
		croyance = new Croyance(this);
		action = new Action(this);
	}

	@Override
	public void loop() {
		// Runs once; look() returning false ends the cycle loop.
		initialize();
		while (look()) {
			getWorldInfo();
			reviseBelief();
			options();
			des();
			filtre();
			plan();
			execute();
		}
	}

	public void initialize() {
		croyance.sphere_rad = option("world.radius");
		croyance.sphere = new Sphere(croyance.sphere_rad);
		croyance.charge_min = option("unit.charge.min");
		croyance.charge_max = option("unit.charge.max");
		croyance.engine_min = option("unit.engine.min");
		croyance.engine_max = option("unit.engine.max");
		croyance.radius = option("unit.radius");
		croyance.vision = option("unit.vision");
		croyance.distanceBallUnit = croyance.radius + option("ball.radius");
		desir = Desir.NONE;
		intention = Intention.NONE;
		state = State.HAVE_NO_BALL;

		// on initialise le vecteur de desir
		for (int i = 0; i < croyance.nbFriends; i++) {
			// Seeds each teammate's desire with NONE; nbFriends is 3.
			croyance.friendDesir[i] = Desir.NONE;
		}

	}

	private void getWorldInfo() {
		detect(pucks); // pucks = array de Pucks
	}

	private void reviseBelief() {
		// Clears the previous order and outgoing message so they cannot leak into this cycle
		// before readMsgs supplies a new order.
		order = null;
		msgToSend = null;
		M = "";
		croyance.reviseBelief();
		order = croyance.readMsgs();
	}

	private void options() {
	}

	private void des() {
		// Priority chain: a teammate's order beats everything, NONE until every puck is located,
		// then avoiding the flop or own goal, then a role from the closeness rankings. If no
		// ranking matches identity, desir keeps its last value.
		if (order != null)
			desir = Desir.EXECUTE_ORDER;
		else if (croyance.pucksLocated == false)
			desir = Desir.NONE;
		else if (croyance.nearFlop)
			desir = Desir.EVITE_FLOP;
		else if (croyance.nearGoal)
			desir = Desir.EVITE_GOAL;
		else if (croyance.opponentHaveBall) {
			if (croyance.friendBallClosest == identity)
				desir = Desir.DEF_RECUPERATEUR;
			else if (croyance.friendFlopClosest == identity)
				desir = Desir.DEF_GOAL;
			else if (croyance.friendGoalClosest == identity)
				desir = Desir.DEF_MARQUAGE;
		} else {
			if (croyance.friendBallClosest == identity)
				desir = Desir.ATT_ATTAQUANT;
			else if (croyance.friendFlopClosest == identity)
				desir = Desir.DEF_GOAL;
			else if (croyance.friendGoalClosest == identity)
				desir = Desir.ATT_ASSISTANT;
		}

	}

	private void filtre() {
		// NONE reaches the TURN assignment after the switch; every other case returns early,
		// keeping the previous intention unless it sets one.
		switch (desir) {
		case ATT_ATTAQUANT:

			// Chasing the ball, taking it when near, then passing when the shot is blocked,
			// shooting within 40 units of the goal, or carrying the ball closer.
			switch (state) {
			case HAVE_NO_BALL:
				P = 0.0;
				target = croyance.sphere.warp(croyance.ball.X.c);
				intention = Intention.GOTO;
				break;
			case NEAR_BALL:
				intention = Intention.GET_BALL;
				break;
			case HAVE_BALL:
				if (!croyance.canIShoot()) {
					target = croyance.sphere
							.warp(croyance.friend[croyance.friendGoalClosest].X.c);
					intention = Intention.PASS;
				} else {
					final double distanceMin = 40;
					if (croyance.distanceTo(croyance.goal) < distanceMin) {
						target = croyance.sphere.warp(croyance.goal.X.c);
						intention = Intention.SHOOT;
					} else {
						target = croyance.sphere.warp(croyance.goal.X.c);
						intention = Intention.GOTO;
					}
				}
			}
			return;
		case ATT_ASSISTANT:
			final double optimalGap = 30;
			target = croyance.getPerpendicularPoint(
					croyance.friend[croyance.friendBallClosest],
					croyance.goal, optimalGap);
			intention = Intention.GOTO;
			return;
		case DEF_RECUPERATEUR:
			// HAVE_NO_BALL and HAVE_BALL both chase the ball; NEAR_BALL only raises the charge and
			// keeps the previous intention.
			switch (state) {
			default:
				P = 0.0;
				target = croyance.sphere.warp(croyance.ball.X.c);
				intention = Intention.GOTO;
				break;
			case NEAR_BALL:
				P = croyance.charge_max;
				break;
			}
			return;
		case DEF_MARQUAGE:

			target = croyance.sphere
					.warp(croyance.opponent[croyance.opponentFlopClosest].X.c);
			intention = Intention.GOTO;
			return;
		case DEF_GOAL:
			// After standing still within 5 units of the flop, asks the teammate nearest its own
			// goal to take DO_THE_GOAL; the intention itself is unchanged here.
			if (croyance.isStatic
					&& croyance.distanceTo(croyance.flop) < 5.0) {
				msgToSend = new Message(identity, croyance.friendGoalClosest,
						Intention.DO_THE_GOAL, null);
				P = 0;
			} else {
				P = 0;
				intention = Intention.DO_THE_GOAL;
			}
			return;
		case EVITE_FLOP:
			if (croyance.isStatic
					&& croyance.distanceTo(croyance.flop) < 5.0) {
				msgToSend = new Message(identity, croyance.friendGoalClosest,
						Intention.DO_THE_GOAL, null);
				P = 0;
				target = croyance.getPerpendicularPoint(self, croyance.goal,
						10.0);
				intention = Intention.GOTO;
			} else {
				target = croyance.getPerpendicularPoint(self, croyance.flop,
						10.0);
				intention = Intention.GOTO;
				target = croyance.getPerpendicularPoint(self, croyance.goal,
						10.0);
				intention = Intention.GOTO;
			}
			return;
		case EVITE_GOAL:
			target = croyance.getPerpendicularPoint(self, croyance.goal, 10.0);
			intention = Intention.GOTO;
			return;
		case NONE:
			break;
		case EXECUTE_ORDER:
			// A message built with a null target carries (0, 0).
			target = order.getTarget();
			intention = order.getIntention();
			return;
		default:
			return;
		}
		intention = Intention.TURN;
	}

	private void plan() {
		// NONE matches no case, so motor values stay as last set.
		switch (intention) {
		case TURN:
			action.turn(1.0);
			break;
		case GOTO:
			action.moveToPos(target);
			break;
		case GET_BALL:
			action.getBall();
			break;
		case SHOOT:
			// shoot takes a sphere Vector, so the planar target is warped back.
			action.shoot(croyance.sphere.warp(target));
			break;
		case PASS:
			// Zeroes the engines first so the agent stays still if shoot only sets the charge.
			L = 0;
			R = 0;
			action.shoot(croyance.sphere.warp(target));
			break;
		case DO_THE_GOAL:
			action.doTheGoal();
			break;
		}

		// Serializes the outgoing message so it is broadcast through action().
		if (msgToSend != null)
			M = msgToSend.toString();
	}

	private void execute() {
		String s = name + "[" + state + "][" + desir + "][" + intention + "]";
		debug(new Text(new Vector(0, 0, 0), s, -2));
		action(P, L, R, M);
	}

	/**
	 * Finds the first node seen both last cycle and now, and builds inverse(old pose)·new pose as
	 * a change of frame. Applying it to every remembered puck keeps unseen pucks positioned
	 * relative to the moving agent; the current scan then overwrites whatever is visible.
	 */
	private void detect(Puck[] pucks) {
		// Répere
		Matrix matrix = null;
		// puck type 1: nodes
		for (int i = 0; i < 6; i++) {
			if (matrix == null && croyance.node_[i] != null) {
				if (see(puck(NODE, 0, i + 1))) {
					matrix = Matrix.inv(croyance.node_[i].X).mul(
							puck(NODE, 0, i + 1).X);
					break;
				}
			}
		}
		if (matrix != null) {
			if (see(croyance.ball))
				croyance.ball.X = croyance.ball.X.mul(matrix);
			if (see(croyance.goal))
				croyance.goal.X = croyance.goal.X.mul(matrix);
			if (see(croyance.flop))
				croyance.flop.X = croyance.flop.X.mul(matrix);

			for (int t = 0; t < croyance.nbFriends; t++) {
				if (see(croyance.friend[t])) {
					croyance.friend[t].X = croyance.friend[t].X.mul(matrix);
				}
			}
			for (int t = 0; t < croyance.nbOpponents; t++) {
				if (see(croyance.opponent[t])) {
					croyance.opponent[t].X = croyance.opponent[t].X
							.mul(matrix);
				}
			}

			for (int t = 0; t < 6; t++) {
				if (see(croyance.node[t])) {
					croyance.node[t].X = croyance.node[t].X.mul(matrix);
				}
			}
		}

		// Only nodes seen in this scan may serve as references next cycle.
		for (int t = 0; t < 6; t++)
			croyance.node_[t] = null;

		for (int i = 0; i < pucks.length; i++) {
			if (pucks[i].X != null) {
				// type 2: ball (team 0), own goal or opposing flop
				if (pucks[i].equals(BALL)) {
					// Team 0 marks the ball, the agent's own team its goal, any other team the
					// flop.
					if (pucks[i].t == 0)
						croyance.ball = new Puck(pucks[i]);
					else if (pucks[i].t == self.t)
						croyance.goal = new Puck(pucks[i]);
					else
						croyance.flop = new Puck(pucks[i]);
				// type 3: units
				} else if (pucks[i].equals(UNIT)) {
					if (pucks[i].t == self.t) {
						// The 1-based index follows the last space of the id, so an id ending in "
						// 2" fills friend[1].
						int id = Integer
								.parseInt(pucks[i].id
										.substring(pucks[i].id.lastIndexOf(' ') + 1));
						croyance.friend[id - 1] = new Puck(pucks[i]);
					} else {
						int id = Integer
								.parseInt(pucks[i].id
										.substring(pucks[i].id.lastIndexOf(' ') + 1));
						croyance.opponent[id - 1] = new Puck(pucks[i]);
					}
				} else if (pucks[i].equals(NODE)) {
					// Node numbers are 1-based.
					croyance.node[pucks[i].n - 1] = new Puck(pucks[i]);
					croyance.node_[pucks[i].n - 1] = new Puck(pucks[i]);
				}
			}
		}

		// Once every puck is found the flag latches true.
		if (croyance.pucksLocated == false)
			croyance.pucksLocated = croyance.pucksLocated();
	}

	/**
	 * True only when the puck exists and has a pose.
	 */
	private boolean see(Puck p) {
		if (p == null)
			return false;
		else if (p.X == null)
			return false;
		else
			return true;
	}

	public Vector getPosition() {
		return self.X.c;
	}
}

package pelrivo.team.Barbarians_;

import pelrivo.Puck;
import pelrivo.debug.Circle;
import pelrivo.debug.Line;
import pelrivo.debug.Text;
import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;

/**
 * One state machine step per look() tick; think() picks the next state and builds the message sent
 * with every action.
 */
public class Barbarian extends OrientedUnit {

	// STATE INFORMATION
	public enum State {THINK, AIM, GET_BALL, RECOVER, ROAM}
	public enum TeamMess {IBALL, ROAMB, ROAMU, NONE}
	//teammates of same color can exchange information !
	private State state; //current state
	/**
	 * Sent with every action; think() writes it as "IBALL:x:y:z:dist:" and teammates' think()
	 * parses that same layout back.
	 */
	private String teamMess;

	// Parameters
	private double Qmax;
	private double Fmax;
	private Vector target;
	private double targetDist;
	private String status;

	private double touchingDist;
	private double controlDist;
	private double controlShootDist;
	private double controlAngle;

	private double maxShotDist;
	private double minShotDist;

	private double interceptionFactorGoal;//closeness to goal
	private double interceptionGoalRadius;//goal size

	private static boolean DEBUG = true;

	private String IDGOAL = "";

	public Barbarian(final String name, final int color) {
		super(name, color);

		state = State.THINK;
		teamMess = TeamMess.NONE.toString();
	}

	// MAIN AGENT LOOP
	@Override
	protected void loop() {

		// Read after connecting and before the look loop, so these limits stay fixed for the rest
		// of this loop.
		sphere = new Sphere(option("world.radius")); //set sphere radius

		Qmax = option("unit.charge.max");//get charge
		Fmax = option("unit.engine.max");//get engine power

		touchingDist = 0.0;
		controlDist = touchingDist + 4;
		controlShootDist = touchingDist + 1;
		controlAngle = Math.PI / 6;

		// With a radius of 100 this is about 628, a full circumference.
		maxShotDist = sphere.rad * 2 * Math.PI; //max shotdist as the sphere's circumference
		minShotDist = 0.0; //how close can you get before being in violation of the rules

		interceptionFactorGoal = 3.0 / 4.0;
		interceptionGoalRadius = 50.0;

		while (look()) { //main loop

			// Key of the goal we shoot at, built from our team number, e.g. team 2 gives "ball 2
			// 1".
			IDGOAL = "ball " + self.t + " 1";
			super.loopMethods();

			// ROAM and THINK both reach think() through default.
			switch (state) {
			case GET_BALL:
				get_ball();
				break;
			case AIM:
				precise_kick();
				break;
			case RECOVER:
				recover();
				break;
			default:
				think();
				break;
			}

			if (DEBUG) {

				// This rounding writes back into targetDist, which get_ball compares against on
				// the next tick.
				targetDist = Math.floor(targetDist * 100) / 100;
				final String energyText = Double.toString(Math.floor(energy * Qmax * 100) / 100);
				debug(new Text(self.X.c, title + " (" + energyText +")", -2.0));
				debug(new Text(self.X.c, "info: " + status + " \n status " + state + " \n team: " + teamMess, 2.0));
				if (target != null) { debug(new Line(self.X.c, target)); }
			}
		}
	}


	/**
	 * Checks run in a fixed order: energy, mate reports, ball seen, ball controlled, goal seen,
	 * goal aligned, distance, then shot.
	 */
	private void think() {
		target = null;
		targetDist = 0.0;

		status = "";
		boolean checkMates = false;

		Vector nearestMate = new Vector();

		double chosenDist = -1.0;

		//We need to determine if we are really the closest to the ball, introspection is not enough
		//we have to check with all nearby teammates communication

		if (energy <= Qmax * 0.1) {//low energy, then recover
			status = "Recovering energy";

			state = State.RECOVER;
			return;
		}

		for (int p = 0; p < pucks.length; p++) {

			final Puck puck = pucks[p];//for all pucks that exist

			// Matches ids sharing our team prefix and skips our own puck.
			if (puck.id.startsWith("unit " + self.t) && !puck.id.equals(self.id)) { // check if ID has the team properties

				if (puck.message.startsWith(TeamMess.IBALL.toString())) {

					//read message and save [called relativeCoords]
					final String message = puck.message;
					final double[] coords = new double[3];

					//extract position from message
					int positer = 0;
					// For "IBALL:1,50:-2,00:99,98:12,34:" positer steps colon to colon; commas
					// come from locales writing decimal commas. A malformed field throws
					// NumberFormatException out of think().
					for (int i = 0; i < coords.length; i++) {
						positer = message.indexOf(":", positer + 1);
						coords[i] = Double.parseDouble(
								message.substring(positer + 1,
								message.indexOf(":", positer + 1)).replace(",", "."));
					}

					// the field after the coordinates holds the mate's distance to the ball
					final int distPos = message.indexOf(":", positer + 1);
					final double mateDist = Double.parseDouble(
							message.substring(distPos + 1,
							message.indexOf(":",  distPos + 1)).replace(",", "."));

					// chosenDist of -1 means no report yet; otherwise the smallest reported
					// distance wins.
					if (chosenDist == -1.0 || mateDist < chosenDist || mateDist == -1.0) { // this mate is closer to ball than we are
						chosenDist = mateDist;
						nearestMate = new Vector(coords[0], coords[1], coords[2]);
					}
					checkMates = true;
				}
			}
		}

		// No ball and no mate report: spin in place to search.
		if (!posMap.containsKey("ball 0 1") && checkMates == false) {
			status = "Looking for ball";
			teamMess = TeamMess.NONE.toString();
			turn(false);
			return;

		}
		else if (!posMap.containsKey("ball 0 1")) {
			status = "i dont see, but team does.";
			teamMess = TeamMess.NONE.toString();
			roam();
			return;
		}

		final Matrix ballPos = getRelativeCoords(posMap.get("ball 0 1").position);
		final double ballDist = sphere.diff(self.X.c, ballPos.c);
		final double ballArg = sphere.warp(ballPos.c).arg();

		// Two decimals per field, e.g. "IBALL:1.50:-2.00:99.98:12.34:"; the trailing colon ends
		// the last field for the parser.
		teamMess = TeamMess.IBALL + ":" + String.format("%1$.2f:%2$.2f:%3$.2f",
				ballPos.c.x, ballPos.c.y, ballPos.c.z);
		teamMess += ":" + String.format("%1$.2f:",ballDist);


		// On equal distances neither unit yields, so both go for the ball.
		if (chosenDist != -1.0 && ballDist > chosenDist) { //there is a mate that is closer to the ball
			status = "mate is closer to ball";
			roam();
			return;
		}
		else if (ballDist > controlDist || Math.abs(ballArg) > controlAngle) { //use this boolean later for turning recovery without a class variable
			status = "Going / turning to ball";
			//monitor mates position state to not occupy the same place, or bump up
			goto_ball();
			// monitor mate distances dont go below a certain distance ! or they will rebump up to the goal
			return;
		}

		if (!posMap.containsKey(IDGOAL)) {

			status = "Looking for goal";
			turn(true);
			return;
		}

		final Matrix goalPos = getRelativeCoords(posMap.get(IDGOAL).position);
		// Aligned once the goal lies within 0.1 rad (about 5.7 degrees).
		if (Math.abs(sphere.warp(goalPos.c).arg()) > 0.1) {

			status = "Turning to goal";
			turnto_goal();
			return;
		}

		final double goalDist = sphere.diff(self.X.c, goalPos.c);

		// Too far for a shot: a small kick of 0.1 moves the ball on instead.
		if (goalDist > maxShotDist) {

			status = "Passing ball closer to goal";
			action(0.1, 0, 0, teamMess);
			return;
		}

		// No return here, so the checks below still run this tick and may issue another action.
		if (ballDist > controlShootDist) {//move forward a bit to be closer to entry sphere for rotating

			action(-0.01, 0, 0, teamMess);
			target = ballPos.c;
			targetDist = sphere.diff(self.X.c, target);

		}

		if (goalDist < minShotDist) {

			status = "Getting out of violation range";
			retreat();
			return;
		}

		status = "Aiming at goal";
		precise_kick();

		return;

	}

	/**
	 * With touchingDist 0, aimPoint starts exactly at the ball.
	 */
	private void goto_ball() {

		if (!posMap.containsKey("ball 0 1")) return;

		final Matrix ball = getRelativeCoords(posMap.get("ball 0 1").position);
		final Complex ballPoint = sphere.warp(ball.c); //position of the ball in stereographic coordinates

		//complex operations

		//targetReached? if aimpoint is smaller than touchingDist then we have to check with goal
		// and then we need to go for the ball again to stabilize - state in general hover frivolously
		Complex aimPoint = Complex.sub(ballPoint, Complex.norm(ballPoint).mul(touchingDist));

		if (posMap.containsKey(IDGOAL))	{//changes the target if possible vector from ball to goal

			final Matrix goal = getRelativeCoords(posMap.get(IDGOAL).position);

			final Complex goalPoint = sphere.warp(goal.c);
			final Complex goalVec = Complex.sub(goalPoint, ballPoint);

			// Goal at least as far as the ball: aim at the ball side away from the goal.
			if (sphere.diff(self.X.c,goal.c) >= sphere.diff(self.X.c,ball.c)) {//difference is greater then move normally over ball

				aimPoint = Complex.sub(ballPoint, goalVec.norm().mul(touchingDist));

			} else { //goal is behind the ball relative to possible angles
				//angle between vector goal-ball and robot-ball  should be reasonable if we approach for solving this problem

				//TODO align with ball position tweak (back of the ball)
				final double angleGoalBallRobot = Complex.vec(goalPoint, ballPoint) / ballPoint.abs();
				//divided by dist to turn it into arc ( in radians )
				final double maxAngle = touchingDist + 3;

				if (Math.abs(angleGoalBallRobot) <= maxAngle) { //the point that i want to aim for is just beside the goal, off the goal-ball line
					final Complex robotPointReflect = Complex.mul(ballPoint, Complex.dot(goalPoint, ballPoint) / ballPoint.abs2());
					final Complex projectP = Complex.sub(robotPointReflect, goalPoint);
					aimPoint = Complex.add(goalPoint,
							projectP.norm().mul(maxAngle));
				}
				// Length converted to an angle, e.g. 3 / 100 = 0.03 rad on a radius of 100.
				final double goalRad = maxAngle / option("world.radius");
				debug(new Circle(goal.c, goalRad), -1);

			}
		}

		// Forward share: arg 0 gives 1, arg 0.05 gives 0.5, and from 0.08 on it stays at 0.2. At
		// arg 0.05, Rp is 0.45 and Lp is 0.55.
		final double edge = Math.max(0.2, 1 - Math.abs(aimPoint.arg()) * 10); //forward share, shrinking with the turn angle
		double Rp = -aimPoint.arg() + edge;
		double Lp = aimPoint.arg() + edge;

		target = sphere.warp(aimPoint);
		targetDist = sphere.diff(target, self.X.c);
		// Beyond 60 units and within PI/12 (15 degrees), drive both motors at full power.
		if (targetDist > 60 && Math.abs(aimPoint.arg()) < Math.PI / 12)
		{ //TODO fix this to something reasonable !!! NO 60 over max distance
			Rp = 1.0;
			Lp = 1.0;
		}
		action(0, Rp * Fmax, Lp * Fmax, teamMess);
	}

	/**
	 * Either shoots and returns to THINK, or turns and stays in AIM so the next tick comes
	 * straight back here.
	 */
	private void precise_kick() {
		//kick trajectory towards the goal

		target = null;

		if (!posMap.containsKey("ball 0 1") || !posMap.containsKey(IDGOAL)) {
			state = State.THINK; //no goal, no ball great start
			return;
		}

		final Matrix ball = getRelativeCoords(posMap.get("ball 0 1").position);
		final Matrix goal = getRelativeCoords(posMap.get(IDGOAL).position);

		final double goalDist = sphere.diff(self.X.c, goal.c);
		final double ballDist = sphere.diff(self.X.c, ball.c);
		final double ballArg = sphere.warp(ball.c).arg();

		if (ballDist > controlDist || Math.abs(ballArg) > controlAngle) {
			state = State.THINK; //ball out of control range
			return;
		}

		final Complex ballVector = sphere.warp(ball.c); //short vector to ball

		final Complex robotVector = new Complex(0.5 * option("unit.radius"), 0.0); //short vector relative to the robot

		final Complex robotPoint = Complex.sub(ballVector, robotVector); //for view to direction interpolation

		final Complex vecball = Complex.sub(sphere.warp(goal.c), ballVector);

		// Shot path length: ball to goal plus us to ball, minus one ball radius.
		final double newtargetDist = vecball.abs() + ballDist - option("ball.radius");

		final Complex vecditect = robotPoint.norm();
		final Complex vecgoal = vecball.norm();

		final Vector targetPoint = sphere.warp(
				Complex.add(robotVector, Complex.mul(vecditect, newtargetDist)));

		// Shoot only if the projected point lands within a ball radius of the goal.
		if (sphere.diff(goal.c, targetPoint) < option("ball.radius")) {

			final double Rp = Fmax; //action values
			final double Lp = Fmax;
			// goalDist * 7/6, e.g. goalDist 60 gives 70 and a kick of 0.5/60*70, about 0.58.
			final double Kp = goalDist + goalDist / 6;
			action(0.5 / 60 * Kp, Rp, Lp, teamMess);
			state = State.THINK;
		} else {

			// Turn rate is proportional to the angle; the sign picks the direction.
			final double angle = Complex.vec(vecditect, vecgoal); //angle between ball-robot and ball-goal directions
			final double Lp = angle * Fmax;
			final double Rp = -angle * Fmax;

			action(0, Lp, Rp, teamMess);
			state = State.AIM;

		}
		debug(new Line(sphere.warp(robotVector), targetPoint));
		debug(new Line(ball.c, goal.c), -1);

	}


	/**
	 * Opposite full-power motors spin the unit in place.
	 */
	private void turn(final boolean forward) {

		final double coeff = 0.0; //negative action is regen
		final double Rp = -0.01;

		if (forward) action(Rp, -Fmax, Fmax, teamMess);
		else action(coeff, -Fmax, Fmax, teamMess);
	}



	/**
	 * Sending NONE drops our IBALL report, so mates stop counting us while we rest.
	 */
	private void recover() {

		teamMess = TeamMess.NONE.toString();
		action(0, 0, 0, teamMess);

		if (energy < 0.6 * Qmax) return;
		state = State.THINK;
	}

	private void retreat() {

		if (!posMap.containsKey(IDGOAL)) return;

		final Matrix goal = getRelativeCoords(posMap.get(IDGOAL).position);

		target = goal.c;
		targetDist = sphere.diff(self.X.c, goal.c);

		action(-0.01, -Fmax, -Fmax, teamMess);

		final double minRad =  minShotDist / option("world.radius");
		debug(new Circle(goal.c, minRad), -1);

	}

	private void turnto_goal() {

		if (!posMap.containsKey(IDGOAL)) return;

		final Matrix goal = getRelativeCoords(posMap.get(IDGOAL).position);

		final Complex goalP = sphere.warp(goal.c); //want to turn towards the goal position

		target = goal.c;
		targetDist = sphere.diff(self.X.c, goal.c);

		// Motors get opposite signs scaled by the goal angle, so the unit turns in place toward
		// it.
		final double Lp = -goalP.arg();
		final double Rp = goalP.arg();

		action(-0.02, Lp * Fmax, Rp * Fmax, teamMess);

	}


	//ball secure - basic reorientation
	private void get_ball() {
		status = "Securing ball";

		if (!posMap.containsKey("ball 0 1")) {
			return;
		}

		final Matrix ball = getRelativeCoords(posMap.get("ball 0 1").position);
		final double ballDist = sphere.diff(ball.c, self.X.c);

		// Leaves when the ball is out of range or its distance changed by less than 0.01 since the
		// last tick.
		if (ballDist > controlDist || Math.abs(ballDist - targetDist) < 0.01) {

			state = State.THINK;
			return; //ball out of control range or distance no longer changing
		}

		action(-0.01, 0, 0, teamMess);
		target = ball.c;
		targetDist = ballDist;
	}

	//TODO make own team message class
	private void roam() {
		int minmate = 0; //minimal message distance

		int nmate = 0;
		double maxdist = -1.0;

		//monitor mates position state to not occupy the same place, or bump up
		// monitor mate distances dont go below a certain distance ! or they will rebump up to the goal

		if (!posMap.containsKey("ball 0 1")) {
			turn(false);
			return;
		}

		final Matrix ball = getRelativeCoords(posMap.get("ball 0 1").position);

		interceptBallGoal(ball);
	}

	private void interceptBallGoal(final Matrix ball) {
		//we have two possibilities either we force ourselves to intercept GOAL => BALL or we cannot
		//if we can we move the unit to be in line from GOAL -> BALL
		//else base ourselves on the midway spot between GOAL -> BALL
		Matrix goal = null;
		// Takes other teams' goal markers; with several, the last key in posMap iteration order
		// wins.
		for (final String k : posMap.keySet()) {
			if (k.startsWith("ball") &&
					!k.startsWith("ball 0") &&
					!k.startsWith("ball " + self.t)) {
				goal = getRelativeCoords(posMap.get(k).position);
			}
		}
		if (goal != null) {

			// d is the goal-to-ball distance. Below d = 66.7 we go 3/4 of the way from ball to
			// goal; beyond it, 50 units from the ball, e.g. d = 100 gives factor 0.5.
			if (sphere.diff(goal.c, ball.c) * interceptionFactorGoal < interceptionGoalRadius) {
				goto_between(ball, goal, interceptionFactorGoal);
			} else {
				//stay within the goal radius on the line
				goto_between(ball, goal, interceptionGoalRadius / sphere.diff(goal.c, ball.c));
			}

			// Appended after the IBALL fields, so the parser in think(), which reads only the
			// first four fields, still works.
			teamMess += (TeamMess.ROAMB.toString() + String.format("%1$.2f:", targetDist) );

		} else {
			//for now just turn
			turn(false);
		}
	}

	private void interceptUnit(final Matrix mate) {

	}

	private void goto_pos(final Vector targetPos) {

		final Complex ballP = sphere.warp(targetPos); //worldpoint into complex stereographic

		// Same steering formula as goto_ball.
		final double coeff = Math.max(0.2, 1 - Math.abs(ballP.arg()) * 10); //proportional control thing
		final double Rp = -ballP.arg() + coeff;
		final double Lp = ballP.arg() + coeff;

		target = sphere.warp(ballP);
		targetDist = sphere.diff(target, self.X.c);

		final double Rpm = -ballP.arg() + coeff;
		final double Lpm = ballP.arg() + coeff;
		action(0, Rpm * Fmax, Lpm * Fmax, teamMess);

	}

	private void goto_between(final Matrix a, final Matrix b, final double factor) {

		final Complex A = sphere.warp(a.c);
		final Complex B = sphere.warp(b.c);
		final Complex BetA = Complex.sub(B, A);
		final Complex newC = Complex.add(A, BetA.mul(factor));

		debug(new Line(self.X.c, sphere.warp(newC)));

		// If the point is within one unit radius, no action is sent this tick.
		if (newC.abs() > option("unit.radius")) {
			goto_pos(sphere.warp(newC));
		}

	}

	/**
	 * Distance from us to the point factor of the way from aV to bV; factor 0.5 is the midpoint.
	 */
	private double interceptDist(final Vector aV, final Vector bV, final double factor) {

		//create new point on line
		final Complex A = sphere.warp(aV);
		final Complex B = sphere.warp(bV);
		final Complex BetA = Complex.sub(B, A);
		final Complex newC = Complex.add(A, BetA.mul(factor));

		//distance from the robot to the point, back in world coordinates
		final double interceptDistance = sphere.diff(self.X.c, sphere.warp(newC));

		return interceptDistance;
	}
}

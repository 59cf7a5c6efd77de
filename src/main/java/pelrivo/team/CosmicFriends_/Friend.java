package pelrivo.team.CosmicFriends_;

import pelrivo.Puck;
import pelrivo.Unit;
import pelrivo.debug.Line;
import pelrivo.debug.Text;
import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;

/**
 * A cooperative unit. Each tick it tells its friends, in its message
 * "cosmic &lt;distance to the ball&gt; &lt;x y z of the ball in node 1's frame&gt;", how far it is
 * from the ball and where the ball is when it sees it; a friend that does not see the ball takes
 * it from there. The friend nearest to the ball plays it: it shoots when our goal is in range,
 * passes to a friend who stands nearer to our goal, and pushes the ball on otherwise. The other
 * two wait for the pass on either side of the line from the ball to our goal. A tired friend
 * rests and reports no distance, so another one takes the ball.
 */
class Friend extends Unit {

	private static final String HELLO = "cosmic";
	private static final double SHOT = 50.0; // distance of ball to goal from which we shoot

	private Sphere sphere;
	private double Qmax, Fmax, kickDist, safeDist;
	private double Emax = 0.0; // the most energy ever seen, that is a full battery
	private boolean resting = false;

	public Friend(final String name, final int color) {
		super("Cosmic Friends", name, color);
	}

	@Override
	protected void loop() {
		// The options are read once, before the first look.
		sphere = new Sphere(option("world.radius"));
		Qmax = option("unit.charge.max");
		Fmax = option("unit.engine.max");
		// kickDist is the touching distance plus 1.5; safeDist is the touching distance plus 3.
		kickDist = option("unit.radius") + option("ball.radius") + 1.5;
		safeDist = option("unit.radius") + option("ball.radius") + 3.0;

		while (look()) {
			Emax = Math.max(Emax, energy);
			// Hysteresis: a friend starts resting below 15% of the most energy seen and resumes at
			// 60%. For example, with Emax 1 it rests from below 0.15 until 0.6.
			resting = resting ? energy < 0.6*Emax : energy < 0.15*Emax;

			final Matrix pov = pov();
			final Puck ball = seen(BALL, 0, 1), goal = seen(BALL, self.t, 1);
			// The ball as we see it, or else as a friend saw it.
			final Vector ballAt = ball != null ? ball.X.c : heard(pov);
			// NaN is written as "NaN" and parses back to NaN. No comparison with it holds, so a
			// friend that is not playing never beats anyone in nearest.
			final double mine = ballAt == null || resting || penalty > 0 ? Double.NaN : sphere.diff(self.X.c, ballAt);
			// The ball is shared in node 1's frame, which all friends can rebuild from the nodes.
			final Vector shared = ball == null || pov == null ? null : Vector.mul(ball.X.c, Matrix.inv(pov));
			// The message always has five tokens, which token relies on.
			final String message = HELLO + " " + mine + " " + (shared == null ? "NaN NaN NaN" : shared.x + " " + shared.y + " " + shared.z);

			String status;
			Complex spot = null;
			final Puck danger = near();
			if (resting || penalty > 0) {
				status = "resting";
				action(0.0, 0.0, 0.0, message);
			} else if (danger != null) {
				// Back away if the team ball is ahead, go on if it is behind.
				status = "mind the goal";
				final double f = sphere.warp(danger.X.c).x > 0 ? -Fmax : Fmax;
				action(0.0, f, f, message);
			} else if (ballAt == null) {
				status = "where is it?";
				// Opposite engine forces spin the unit in place to look around.
				action(0.0, -Fmax/2, Fmax/2, message);
			} else {
				final Complex b = sphere.warp(ballAt);
				final Complex g = goal == null ? null : sphere.warp(goal.X.c);
				if (nearest(mine)) {
					// Shoot when the goal is in range, else pass to a friend nearer to it, else push on.
					final boolean shoot = g != null && Complex.sub(g, b).abs() < SHOT;
					final Puck mate = g == null || shoot ? null : receiver(b, g);
					final Complex to = mate != null ? sphere.warp(mate.X.c) : g;
					status = shoot ? "shoot" : mate != null ? "pass to friend " + mate.n : "push";
					// A pass's charge grows with its length. For example, 30 away gives Qmax/2,
					// and 60 or more gives the full Qmax.
					spot = play(b, to, shoot ? Qmax : mate != null ? Qmax*Math.min(1.0, Complex.sub(to, b).abs()/60.0) : 0.0, message);
				} else {
					// Wait 25 towards our goal, left or right of the line, or else 20 short of the ball.
					status = "waiting";
					final double side = self.n % 2 == 0 ? 0.5 : -0.5;
					// Goal known: the spot lies min(25, half the ball-to-goal distance) from the
					// ball toward the goal, turned ±0.5 rad. For example, a goal 80 away gives 25.
					// Otherwise the spot is 20 short of the ball on the line to it.
					spot = g != null ? Complex.sub(g, b).norm().mul(Math.min(25.0, Complex.sub(g, b).abs()/2)).mul(Complex.expi(side)).add(b)
					                 : b.mul(1.0 - 20.0/b.abs());
					goTo(spot, b, 0.0, message);
				}
			}

			debug(new Text(self.X.c, title + "\n" + status, 1.0));
			if (spot != null) debug(new Line(self.X.c, sphere.warp(spot)));
		}
	}

	/** The puck if it is in sight, else null. */
	private Puck seen(final int what, final int t, final int n) {
		final Puck p = puck(what, t, n);
		// A puck out of sight has a null frame.
		return p == null || p.X == null ? null : p;
	}

	/** Node 1's frame, or else the one rebuilt from its antipode node 6, or null if neither is in sight. */
	private Matrix pov() {
		final Puck one = seen(NODE, 0, 1), six = seen(NODE, 0, 6);
		if (one != null) return one.X;
		if (six == null) return null;
		// Negating node 6's frame and flipping its b back gives node 1's frame.
		final Matrix m = Matrix.neg(six.X);
		return new Matrix(m.a, m.b.neg(), m.c);
	}

	/** The friends: units of our team other than this one. */
	private boolean friend(final Puck p) {
		return p.what == UNIT && p.t == self.t && p.n != self.n;
	}

	/** A token of a friend's message, or null if the message is not ours. */
	private static String token(final Puck p, final int i) {
		final String[] s = p.message == null ? new String[0] : p.message.split(" ");
		// A foreign or malformed message yields null for every token.
		return s.length == 5 && s[0].equals(HELLO) ? s[i] : null;
	}

	/** The ball as some friend saw it, in our frame, or null. */
	private Vector heard(final Matrix pov) {
		if (pov == null) return null;
		for (final Puck p : pucks)
			if (friend(p) && token(p, 2) != null && !token(p, 2).equals("NaN"))
				return Vector.mul(new Vector(Double.parseDouble(token(p, 2)), Double.parseDouble(token(p, 3)), Double.parseDouble(token(p, 4))), pov);
		return null;
	}

	/** Whether no friend is nearer to the ball than we are (on a tie the lower number plays). */
	private boolean nearest(final double mine) {
		if (Double.isNaN(mine)) return false;
		for (final Puck p : pucks)
			if (friend(p) && token(p, 1) != null) {
				final double theirs = Double.parseDouble(token(p, 1));
				// On a tie the lower unit number plays, so exactly one friend takes the ball.
				if (theirs < mine || (theirs == mine && p.n < self.n)) return false;
			}
		return true;
	}

	/** A friend in sight that stands at least 10 nearer to our goal than the ball, or null. */
	private Puck receiver(final Complex b, final Complex g) {
		for (final Puck p : pucks)
			if (friend(p) && p.X != null && Complex.sub(g, sphere.warp(p.X.c)).abs() < Complex.sub(g, b).abs() - 10.0) return p;
		return null;
	}

	/** A team ball too near to this unit, or null: touching one costs a penalty. */
	private Puck near() {
		for (final Puck p : pucks)
			if (p.what == BALL && p.t != 0 && p.X != null && sphere.diff(self.X.c, p.X.c) < safeDist) return p;
		return null;
	}

	/**
	 * Gets behind the ball on the line from the target (or from this unit when there is none) and
	 * kicks with charge q once lined up. Returns the point driven to.
	 */
	private Complex play(final Complex b, final Complex to, final double q, final String message) {
		final Complex dir = to == null ? b.norm() : Complex.sub(to, b).norm(); // where the ball should go
		// Lined up means the ball's bearing is within about 18° of the target direction, since cos
		// 18° ≈ 0.95.
		final boolean lined = Complex.dot(b.norm(), dir) > 0.95;
		// The approach spot lies kickDist + 2 behind the ball on the target line.
		Complex spot = Complex.sub(b, dir.mul(kickDist + 2.0));
		// If the ball lies behind us, pass it on its side instead of running it the wrong way.
		if (Complex.dot(b, dir) < 0)
			spot = dir.mul(new Complex(0, Complex.vec(dir, b) > 0 ? -1 : 1)).mul(kickDist + 4.0).add(b);
		if (lined) spot = b;
		// Charge is applied only when lined up and within kicking distance.
		goTo(spot, b, lined && b.abs() < kickDist ? q : 0.0, message);
		return spot;
	}

	/** Drives to the spot with charge q, slowing down on the last 10, and faces the ball once there. */
	private void goTo(final Complex spot, final Complex b, final double q, final String message) {
		// Within 3 of the spot the unit only turns toward the ball, with opposite forces
		// proportional to the bearing.
		if (spot.abs() < 3.0) {
			final double a = b.arg();
			action(q, -a*Fmax, a*Fmax, message);
			return;
		}
		final double a = spot.arg();
		// The forward share falls with the bearing error, down to at least 0.2, and shrinks over
		// the last 10. For example, a = 0.05 at distance 5 gives 0.5 × 0.5 = 0.25.
		final double x = Math.max(0.2, 1.0 - 10.0*Math.abs(a))*Math.min(1.0, spot.abs()/10.0);
		// A positive bearing (to the left) makes the right engine stronger, which turns the unit
		// left.
		action(q, (-a + x)*Fmax, (a + x)*Fmax, message);
	}
}

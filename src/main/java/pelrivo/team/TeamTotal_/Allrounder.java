package pelrivo.team.TeamTotal_;

import pelrivo.Puck;
import pelrivo.Unit;
import pelrivo.debug.Line;
import pelrivo.debug.Text;
import pelrivo.math.Complex;
import pelrivo.math.Sphere;

/**
 * A unit of total football. Every tick it ranks itself by distance to the ball among the mates
 * it sees, and the rank is its role: the nearest attacks, the next supports between the ball and
 * our goal, the last defends the flop (the other team's ball). A tired or penalised unit rests and
 * says so in its message, and the others leave it out of the ranking.
 */
class Allrounder extends Unit {

	private static final String[] ROLES = {"attack", "support", "defend"};
	private static final String REST = "rest";

	private Sphere sphere;
	private double Qmax, Fmax, kickDist, safeDist;
	private double Emax = 0.0; // the most energy ever seen, that is a full battery
	private boolean resting = false;

	public Allrounder(final String name, final int color) {
		super("Team Total", name, color);
	}

	@Override
	protected void loop() {
		sphere = new Sphere(option("world.radius"));
		Qmax = option("unit.charge.max");
		Fmax = option("unit.engine.max");
		kickDist = option("unit.radius") + option("ball.radius") + 1.5;
		safeDist = option("unit.radius") + option("ball.radius") + 3.0;

		while (look()) {
			Emax = Math.max(Emax, energy);
			// Resting starts below 15% of the highest energy seen and ends only at 60%. For
			// example, with Emax 100 it rests at 14 and gets up at 60, so it does not flip on and
			// off every tick.
			resting = resting ? energy < 0.6*Emax : energy < 0.15*Emax;

			// The game ball has t 0, the goal is this team's own ball, and the flop is a ball of
			// any other team.
			final Puck ball = seen(0, true), goal = seen(self.t, true), flop = seen(self.t, false);
			final Complex b = ball == null ? null : sphere.warp(ball.X.c);
			final Complex g = goal == null ? null : sphere.warp(goal.X.c);
			// The role is also sent as the message, and mates read REST from it in rank(), so a
			// resting unit drops out of their ranking.
			final String role = resting || penalty > 0 ? REST : ball == null ? "search" : ROLES[rank(ball)];
			final Puck danger = near();
			Complex spot = null;

			if (resting || penalty > 0) action(0.0, 0.0, 0.0, role);
			else if (danger != null) {
				// Back away if it is ahead, go on if it is behind.
				final double f = sphere.warp(danger.X.c).x > 0 ? -Fmax : Fmax;
				action(0.0, f, f, role);
			} else if (ball == null) action(0.0, -Fmax/2, Fmax/2, role); // spin to find it
			else if (role.equals(ROLES[0])) spot = attack(b, g);
			else if (role.equals(ROLES[1])) {
				// Half-way to our goal at most 20 away, or else 20 short of the ball.
				spot = g != null ? Complex.sub(g, b).norm().mul(Math.min(20.0, Complex.sub(g, b).abs()/2)).add(b)
				                 : b.mul(1.0 - 20.0/b.abs());
				goTo(spot, b, 0.0, role);
			} else {
				// Half-way from the flop to the ball but at least 15 off the flop, or else 35 short of the ball.
				final Complex f = flop == null ? null : sphere.warp(flop.X.c);
				// For example, a flop 40 from the ball gives a spot 20 from the flop, and a flop
				// 10 from the ball gives 15 from the flop, beyond the ball.
				spot = f != null ? Complex.sub(b, f).norm().mul(Math.max(15.0, Complex.sub(b, f).abs()/2)).add(f) : b.mul(1.0 - 35.0/b.abs());
				goTo(spot, b, 0.0, role);
			}

			debug(new Text(self.X.c, title + "\n" + role, 1.0));
			if (spot != null) debug(new Line(self.X.c, sphere.warp(spot)));
		}
	}

	/** The ball of team t (t == 0 the game ball), or with mine false a ball of another team, if in sight. */
	private Puck seen(final int t, final boolean mine) {
		for (final Puck p : pucks)
			if (p.what == BALL && p.X != null && (mine ? p.t == t : p.t != 0 && p.t != t)) return p;
		return null;
	}

	/** Number of seen, awake mates nearer to the ball than this unit. */
	private int rank(final Puck ball) {
		final double mine = sphere.diff(self.X.c, ball.X.c);
		int rank = 0;
		for (final Puck p : pucks)
			if (p.what == UNIT && p.t == self.t && p.n != self.n && p.X != null && !REST.equals(p.message)
					&& sphere.diff(p.X.c, ball.X.c) < mine) rank++;
		// Any mates past the third still defend: three nearer mates give rank 3, clamped to 2.
		return Math.min(rank, ROLES.length - 1);
	}

	/** A team ball too near to this unit, or null: touching one costs a penalty. */
	private Puck near() {
		for (final Puck p : pucks)
			if (p.what == BALL && p.t != 0 && p.X != null && sphere.diff(self.X.c, p.X.c) < safeDist) return p;
		return null;
	}

	/**
	 * Gets behind the ball on the line from our goal (or from this unit when the goal is out of
	 * sight) and shoots once lined up. Returns the point driven to.
	 */
	private Complex attack(final Complex b, final Complex g) {
		// Without the goal, dir is the ball's own direction, so lined always holds and the unit
		// drives onto the ball with no charge.
		final Complex dir = g == null ? b.norm() : Complex.sub(g, b).norm(); // where the ball should go
		// 0.95 allows about 18 degrees between the ball's direction and dir.
		final boolean lined = Complex.dot(b.norm(), dir) > 0.95;
		// The approach point is kickDist + 2 behind the ball, on the side away from dir.
		Complex spot = Complex.sub(b, dir.mul(kickDist + 2.0));
		// If the ball lies behind us, pass it on its side instead of running it towards the flop.
		if (Complex.dot(b, dir) < 0)
			spot = dir.mul(new Complex(0, Complex.vec(dir, b) > 0 ? -1 : 1)).mul(kickDist + 4.0).add(b);
		// Once lined up, the unit drives straight at the ball and ignores the detour.
		if (lined) spot = b;
		// A shot needs the goal in sight, the unit lined up and the ball within kick distance.
		final double q = lined && g != null && b.abs() < kickDist ? Qmax : 0.0;
		goTo(spot, b, q, ROLES[0]);
		return spot;
	}

	/** Drives to the spot with charge q, slowing down on the last 10, and faces the ball once there. */
	private void goTo(final Complex spot, final Complex b, final double q, final String message) {
		// Within 3 of the spot the engines are equal and opposite, so the unit turns in place
		// toward the ball, still sending q.
		if (spot.abs() < 3.0) {
			final double a = b.arg();
			action(q, -a*Fmax, a*Fmax, message);
			return;
		}
		final double a = spot.arg();
		// The speed tapers over the last 10. For example, a spot 5 ahead, faced straight on, gives
		// half speed.
		final double x = Math.max(0.2, 1.0 - 10.0*Math.abs(a))*Math.min(1.0, spot.abs()/10.0);
		action(q, (-a + x)*Fmax, (a + x)*Fmax, message);
	}
}

package pelrivo.team.LazyLosers_;

import pelrivo.Puck;
import pelrivo.Unit;
import pelrivo.debug.Text;
import pelrivo.math.Complex;
import pelrivo.math.Sphere;

/**
 * A lazy unit. It naps until its energy is nearly full again, strolls to the ball on a third of
 * its engines and kicks only when the ball lies right in front of it. It has no plan beyond that.
 */
class Loser extends Unit {

	private boolean napping = false;
	private double Emax = 0.0; // the most energy ever seen, that is a full battery

	public Loser(final String name, final int color) {
		super("Lazy Losers", name, color);
	}

	@Override
	protected void loop() {
		final Sphere sphere = new Sphere(option("world.radius"));
		final double Qmax = option("unit.charge.max");
		final double Fmax = option("unit.engine.max") / 3.0; // never more than a third of the engines
		final double kickDist = option("unit.radius") + option("ball.radius") + 1.5;
		final double safeDist = option("unit.radius") + option("ball.radius") + 3.0;

		while (look()) {
			// Energy starts at 0, so the first look sets Emax, and both nap thresholds below scale
			// with it.
			Emax = Math.max(Emax, energy);
			// Below 30% the unit naps, and it does not get up before 90%.
			napping = napping ? energy < 0.9*Emax : energy < 0.3*Emax;

			Puck ball = puck(BALL, 0, 1), goal = null;
			// A ball seen without a position counts as not seen at all.
			if (ball != null && ball.X == null) ball = null;
			for (final Puck p : pucks) // a team ball too close costs a penalty
				if (p.what == BALL && p.t != 0 && p.X != null && sphere.diff(self.X.c, p.X.c) < safeDist) goal = p;

			final String status;
			// A penalised unit stands still like a napping one, whatever the ball does.
			if (napping || penalty > 0) {
				status = "zzz";
				action(0.0, 0.0, 0.0, status);
			} else if (goal != null) {
				// Back away if the team ball is ahead, walk on if it is behind.
				status = "oops";
				final double f = sphere.warp(goal.X.c).x > 0 ? -Fmax : Fmax;
				action(0.0, f, f, status);
			} else if (ball == null) {
				status = "where is it?";
				action(0.0, -Fmax, Fmax, status);
			} else {
				final Complex b = sphere.warp(ball.X.c);
				final double a = b.arg();
				// This is the forward share. It is 1 when facing the ball and reaches its floor of
				// 0.2 from |a| = 0.08 rad. For example, a = 0.05 gives 0.5, and the engine
				// difference 2a*Fmax turns the unit toward the ball.
				final double x = Math.max(0.2, 1.0 - 10.0*Math.abs(a));
				// Kick half-heartedly when the ball is close and within 15 degrees ahead.
				final boolean kick = b.abs() < kickDist && Math.abs(a) < Math.PI/12;
				status = kick ? "take that" : "coming...";
				action(kick ? 0.5*Qmax : 0.0, (-a + x)*Fmax, (a + x)*Fmax, status);
			}
			debug(new Text(self.X.c, title + "\n" + status, 1.0));
		}
	}
}

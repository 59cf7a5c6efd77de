package pelrivo.math;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The conventions of the sphere and its frames that the Kernel and the teams rely on.
 */
class SphereTest {

	private static final double EPS = 1e-9;
	/**
	 * Radius 100, so a quarter circle is 50π ≈ 157.08.
	 */
	private final Sphere sphere = new Sphere(100);

	private static void near(Vector e, Vector v, String what) {
		assertEquals(0, Vector.sub(e, v).abs(), EPS, what + ": " + e + " vs " + v);
	}

	private static void near(Matrix e, Matrix m, String what) {
		near(e.a, m.a, what + " a");
		near(e.b, m.b, what + " b");
		near(e.c, m.c, what + " c");
	}

	/** Arc lengths on the sphere, whatever the length of the vectors. */
	@Test
	void diffIsArcLength() {
		assertEquals(Math.PI / 2 * sphere.rad, sphere.diff(new Vector(1, 0, 0), new Vector(0, 1, 0)), EPS);
		// Only directions count; the lengths 3 and 0.5 do not.
		assertEquals(Math.PI / 2 * sphere.rad, sphere.diff(new Vector(3, 0, 0), new Vector(0, 0.5, 0)), EPS);
		assertEquals(Math.PI * sphere.rad, sphere.diff(new Vector(0, 0, 2), new Vector(0, 0, -1)), EPS);
		// Parallel vectors are 0 apart.
		assertEquals(0, sphere.diff(new Vector(1, 2, 3), new Vector(2, 4, 6)), EPS);
		// The placeholder new Vector() reaches diff in team code: no NaN.
		assertFalse(Double.isNaN(sphere.diff(new Vector(), new Vector(0, 0, 1))));
	}

	/** warp and its inverse, centred on the unit, scaled to arc lengths, bearing positive to the left. */
	@Test
	void warpAndInverseWarp() {
		near(new Vector(0, 0, 1), sphere.warp(new Complex()), "warp(0)");
		Random random = new Random(9);
		for (int i = 0; i < 50; i++) {
			// z falls in [0.3, 3.3), so only points on the unit's side of the sphere are
			// round-tripped. warp(warp(v)) gives back the direction, not the length.
			Vector v = new Vector(random.nextGaussian(), random.nextGaussian(), random.nextDouble() + 0.1).mul(3);
			near(v.norm(), sphere.warp(sphere.warp(v)), "warp(warp(v))");
			// Lengths of a few hundred arc units call for the absolute 1e-6 rather than EPS.
			Complex w = new Complex(random.nextGaussian(), random.nextGaussian()).mul(300);
			assertEquals(0, sphere.warp(sphere.warp(w)).sub(w).abs(), 1e-6, "warp(warp(w))");
		}
		// A point one unit of arc away, ahead-left: the image is that far, at that bearing.
		double d = 1, bearing = 0.5;
		// A point at angle d/rad = 0.01 from the pole at bearing 0.5; its x is cos 0.5 · sin 0.01
		// ≈ 0.008776.
		Vector p = new Vector(Math.cos(bearing) * Math.sin(d / sphere.rad), Math.sin(bearing) * Math.sin(d / sphere.rad),
			Math.cos(d / sphere.rad));
		assertEquals(d, sphere.warp(p).abs(), 1e-4);
		assertEquals(bearing, sphere.warp(p).arg(), EPS);
		// warp(Matrix) puts warp(M.c) in x, y.
		Matrix m = Sphere.euler(new Vector(0.3, -0.4, 1.1));
		Vector wm = sphere.warp(m);
		// Compared with equals, so the two must match exactly.
		assertEquals(sphere.warp(m.c), new Complex(wm.x, wm.y));
	}

	/** Euler angles and back give the same frame, also in gimbal lock, each angle in ]-pi, pi]. */
	@Test
	void eulerOfEulerIsTheFrame() {
		Random random = new Random(3);
		// 50 random frames plus two in gimbal lock, with y at +π/2 and -π/2.
		Matrix[] frames = new Matrix[52];
		for (int i = 0; i < 50; i++)
			frames[i] = Matrix.rot(new Vector(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()),
				(random.nextDouble() * 2 - 1) * Math.PI).mul(Matrix.rotZ(random.nextDouble() * 7));
		frames[50] = Sphere.euler(new Vector(0.7, Math.PI / 2, -0.2));
		frames[51] = Sphere.euler(new Vector(-0.3, -Math.PI / 2, 1.3));
		for (Matrix m : frames) {
			Vector e = Sphere.euler(m);
			for (double angle : new double[] { e.x, e.y, e.z })
				assertTrue(angle > -Math.PI - EPS && angle <= Math.PI + EPS, "angle " + angle);
			near(m, Sphere.euler(e), "euler(euler(M))");
		}
	}

	/** rot takes any axis, a zero one gives the identity; c.rot(c x d, arc) moves c toward d by arc. */
	@Test
	void rotationsMoveAndTurnFrames() {
		for (double angle : new double[] { 0, 1.2 }) {
			// A zero axis gives the identity for any angle.
			Matrix r = Matrix.rot(new Vector(), angle);
			near(new Matrix(), r, "rot(0, " + angle + ")");
		}
		Vector c = new Vector(1, 2, 2).norm(), d = new Vector(-4, 0.5, 3);
		double arc = 0.3;
		Vector moved = c.mul(Matrix.rot(Vector.vec(c, d), arc));
		assertEquals(1, moved.abs(), EPS);
		assertEquals(arc * sphere.rad, sphere.diff(c, moved), EPS);
		assertEquals(sphere.diff(c, d) - arc * sphere.rad, sphere.diff(moved, d), EPS);
		// The Kernel spins a body about its own c with mulL(rotZ), to the left for a positive turn,
		// and moves it over the sphere with mulR(rot).
		Matrix X = Sphere.euler(new Vector(0.4, 0.2, -1));
		Matrix spun = X.mulL(Matrix.rotZ(0.25));
		near(X.c, spun.c, "spin keeps c");
		// spun.a leans toward X.b by sin 0.25 ≈ 0.2474; that is a turn to the left.
		assertEquals(Math.sin(0.25), Vector.dot(spun.a, X.b), EPS);
		Matrix R = Matrix.rot(Vector.vec(X.c, d), arc);
		near(X.c.mul(R), X.mulR(R).c, "mulR moves c");
		near(Vector.vec(X.mulR(R).a, X.mulR(R).b), X.mulR(R).c, "right-handed");
		// Relative and absolute coordinates: v.M.inv(M) = v.
		near(d, Vector.mul(Vector.mul(d, X), Matrix.inv(X)), "inv");
		// The momentum turns with the complex product: expi(a) expi(b) = expi(a + b).
		assertEquals(0, Complex.expi(0.5).mul(Complex.expi(-0.2)).sub(Complex.expi(0.3)).abs(), EPS);
		// Complex.vec is positive from 1 to i, so counterclockwise counts as positive.
		assertTrue(Complex.vec(new Complex(1, 0), new Complex(0, 1)) > 0);
	}
}

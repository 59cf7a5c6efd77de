package pelrivo.math;

/**
 * The sphere on which the game is played.
 *
 * <p>Lengths are arc lengths on a sphere of radius rad. The stereographic map
 * {@link #warp(Vector)} puts the sphere on the plane tangent at (0,0,1), scaled so that
 * lengths near that point are arc lengths.
 * </p>
 */
public class Sphere {
	/** Radius and circumference. */
	public final double rad, per;

	public Sphere(double rad) {
		this.rad = rad;
		// E.g. rad 1 gives per 2 pi, about 6.283.
		this.per = 2 * Math.PI * rad;
	}

	/** The great circle distance between the directions of u and v. */
	public double diff(Vector u, Vector v) {
		// u and v need not be unit vectors; atan2 keeps small and near-pi angles exact.
		return rad * Math.atan2(Vector.vec(u, v).abs(), Vector.dot(u, v));
	}

	/** The stereographic image of the direction of u, from the pole (0,0,-1). */
	public Complex warp(Vector u) {
		u = u.norm();
		// E.g. (1,0,0) maps to (2 rad, 0). The pole itself, z = -1, divides by zero.
		return new Complex(u.x, u.y).mul(2 * rad / (1 + u.z));
	}

	/** The point of the unit sphere whose image is w, inverse of {@link #warp(Vector)}. */
	public Vector warp(Complex w) {
		Complex s = w.mul(1 / (2 * rad));
		double q = s.abs2();
		// w = 0 gives (0,0,1); (2 rad, 0) gives (1,0,0) again.
		return new Vector(2 * s.x / (1 + q), 2 * s.y / (1 + q), (1 - q) / (1 + q));
	}

	/** The image of the position m.c in x, y, and the heading of m in z. */
	public Vector warp(Matrix m) {
		Complex w = warp(m.c);
		return new Vector(w.x, w.y, Math.atan2(m.a.y, m.a.x));
	}

	/**
	 * The angles (x, y, z) of a rotation m, each in ]-pi, pi], such that
	 * m = Rx(x) Ry(y) Rz(z) where Rx, Ry, Rz turn rows about those axes.
	 */
	public static Vector euler(Matrix m) {
		double y = Math.atan2(-m.a.z, Math.hypot(m.a.x, m.a.y));
		// Within 1e-12 of a pole, x and z cannot be told apart.
		if (Math.abs(m.a.z) < 1 - 1e-12)
			return new Vector(Math.atan2(m.b.z, m.c.z), y, Math.atan2(m.a.y, m.a.x));
		// Gimbal lock: only x + z or x - z is defined, z is taken 0.
		return new Vector(Math.atan2(-m.c.y, m.b.y), y, 0);
	}

	/** The rotation of the angles v, inverse of {@link #euler(Matrix)}. */
	public static Matrix euler(Vector v) {
		// Rows turn about x first, then y, then z.
		return Matrix.rot(new Vector(1, 0, 0), v.x)
			.mul(Matrix.rot(new Vector(0, 1, 0), v.y))
			.mul(Matrix.rot(new Vector(0, 0, 1), v.z));
	}
}

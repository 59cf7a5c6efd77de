package pelrivo.math;

/**
 * A frame of three row vectors a, b, c, immutable.
 *
 * <p>For a disc, a is its heading, b its left and c its position on the unit sphere.
 * The product A.B maps each row of A by B.
 * </p>
 */
public class Matrix {
	public final Vector a, b, c;

	/** The identity. */
	public Matrix() {
		this(new Vector(1, 0, 0), new Vector(0, 1, 0), new Vector(0, 0, 1));
	}

	/** A copy sharing the rows of m. */
	public Matrix(Matrix m) {
		this(m.a, m.b, m.c);
	}

	public Matrix(Vector a, Vector b, Vector c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}

	/** The inverse of a rotation, its transpose. */
	public static Matrix inv(Matrix m) {
		// The transpose is the inverse only when the rows are orthonormal.
		return new Matrix(
			new Vector(m.a.x, m.b.x, m.c.x),
			new Vector(m.a.y, m.b.y, m.c.y),
			new Vector(m.a.z, m.b.z, m.c.z));
	}

	/** The matrix -m, every row negated. */
	public static Matrix neg(Matrix m) {
		return new Matrix(m.a.neg(), m.b.neg(), m.c.neg());
	}

	/**
	 * The rotation by angle (right-hand rule) about axis, applied as v.R.
	 * The axis need not be a unit vector; a null axis gives the identity.
	 */
	public static Matrix rot(Vector axis, double angle) {
		double l = axis.abs();
		// A zero-length axis has no direction, so no turn is made.
		if (l == 0)
			return new Matrix();
		Vector k = axis.mul(1 / l);
		double cos = Math.cos(angle), sin = Math.sin(angle);
		return new Matrix(
			image(k, new Vector(1, 0, 0), k.x, cos, sin),
			image(k, new Vector(0, 1, 0), k.y, cos, sin),
			image(k, new Vector(0, 0, 1), k.z, cos, sin));
	}

	/**
	 * The row for basis vector e is its image, so v.R turns any v linearly.
	 */
	private static Vector image(Vector k, Vector e, double ke, double cos, double sin) {
		// Rodrigues: e cos + (k x e) sin + k (k.e)(1 - cos).
		return Vector.add(Vector.add(e.mul(cos), Vector.vec(k, e).mul(sin)), k.mul(ke * (1 - cos)));
	}

	/** The rotation by angle about the z axis. */
	public static Matrix rotZ(double angle) {
		double cos = Math.cos(angle), sin = Math.sin(angle);
		// Under v.R, 90 degrees turns (1,0,0) into (0,1,0).
		return new Matrix(new Vector(cos, sin, 0), new Vector(-sin, cos, 0), new Vector(0, 0, 1));
	}

	/** The product A.B. */
	public static Matrix mul(Matrix A, Matrix B) {
		// Row by row, each row taken as a vector times B.
		return new Matrix(Vector.mul(A.a, B), Vector.mul(A.b, B), Vector.mul(A.c, B));
	}

	/** This.M. */
	public Matrix mul(Matrix M) {
		// Same product as mulR; the two names only make the side of M plain.
		return mul(this, M);
	}

	/** M.this, M on the left. */
	public Matrix mulL(Matrix M) {
		return mul(M, this);
	}

	/** This.M, M on the right. */
	public Matrix mulR(Matrix M) {
		return mul(this, M);
	}

	@Override
	public String toString() {
		return "(" + a + " " + b + " " + c + ")";
	}
}

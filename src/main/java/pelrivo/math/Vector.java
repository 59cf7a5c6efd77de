package pelrivo.math;

/**
 * A vector (x, y, z) of space, immutable.
 *
 * <p>Vectors are rows: {@link #mul(Vector, Matrix)} gives v.M.
 * </p>
 */
public class Vector {
	/**
	 * Final fields: every operation returns a new vector and never changes this one.
	 */
	public final double x, y, z;

	/** The null vector. */
	public Vector() {
		this(0, 0, 0);
	}

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** The plane vector p lifted to space, (p.x, p.y, 0). */
	public Vector(Complex p) {
		this(p.x, p.y, 0);
	}

	public Vector(Vector v) {
		this(v.x, v.y, v.z);
	}

	public static Vector add(Vector a, Vector b) {
		return new Vector(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	public static Vector sub(Vector a, Vector b) {
		return new Vector(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	/** The cross product a x b. */
	public static Vector vec(Vector a, Vector b) {
		// Example: (1 0 0) x (0 1 0) = (0 0 1); swapping a and b negates the result.
		return new Vector(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	static double dot(Vector a, Vector b) {
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	/** The row vector v times the matrix M, v.x M.a + v.y M.b + v.z M.c. */
	public static Vector mul(Vector v, Matrix M) {
		// The rows M.a, M.b, M.c are weighted by v's components, so (1 0 0).M is M.a.
		return new Vector(
			v.x * M.a.x + v.y * M.b.x + v.z * M.c.x,
			v.x * M.a.y + v.y * M.b.y + v.z * M.c.y,
			v.x * M.a.z + v.y * M.b.z + v.z * M.c.z);
	}

	public Vector mul(Matrix M) {
		return mul(this, M);
	}

	public Vector mul(double f) {
		return new Vector(x * f, y * f, z * f);
	}

	public Vector neg() {
		return new Vector(-x, -y, -z);
	}

	double abs() {
		return Math.sqrt(dot(this, this));
	}

	/** The unit vector of this direction. */
	public Vector norm() {
		// The null vector has length 0, so every component comes out NaN.
		return mul(1 / abs());
	}

	public boolean equals(double x, double y, double z) {
		return this.x == x && this.y == y && this.z == z;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vector && ((Vector)o).equals(x, y, z);
	}

	@Override
	public int hashCode() {
		return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(z);
	}

	@Override
	public String toString() {
		// For display only; Serial writes the components with Double.toString so that they read
		// back exactly.
		return "(" + Complex.format.format(x) + " " + Complex.format.format(y) + " " + Complex.format.format(z) + ")";
	}
}

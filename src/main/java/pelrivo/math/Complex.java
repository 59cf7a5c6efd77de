package pelrivo.math;

import java.util.Locale;

/**
 * A point of the plane, or the complex number x + i y.
 *
 * <p>Complex values are immutable: every operation returns a new object.
 * In the plane of a unit, x points forward and y to its left.
 * </p>
 */
public class Complex {
	/** Shared format for pretty printing of doubles, safe from several threads. */
	public static final Format format = new Format();

	/** Real and imaginary parts. */
	public final double x, y;

	/** The origin 0. */
	public Complex() {
		this(0, 0);
	}

	public Complex(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/** The projection (v.x, v.y) of a vector on the plane. */
	public Complex(Vector v) {
		this(v.x, v.y);
	}

	public static Complex add(Complex a, Complex b) {
		return new Complex(a.x + b.x, a.y + b.y);
	}

	public static Complex sub(Complex a, Complex b) {
		return new Complex(a.x - b.x, a.y - b.y);
	}

	public static Complex mul(Complex a, double f) {
		return new Complex(a.x * f, a.y * f);
	}

	/** The complex product, a rotation and scaling of a by b. */
	public static Complex mul(Complex a, Complex b) {
		// E.g. (0,1) times (0,1) is (-1,0): two quarter turns make a half turn.
		return new Complex(a.x * b.x - a.y * b.y, a.x * b.y + a.y * b.x);
	}

	public static Complex conj(Complex a) {
		return new Complex(a.x, -a.y);
	}

	/** The scalar product. */
	public static double dot(Complex a, Complex b) {
		return a.x * b.x + a.y * b.y;
	}

	/** The z part of the cross product, positive when b lies to the left of a. */
	public static double vec(Complex a, Complex b) {
		// E.g. a = (1,0), b = (0,1) gives 1; b to the right gives -1.
		return a.x * b.y - a.y * b.x;
	}

	/** The unit complex of angle a, cos a + i sin a. */
	public static Complex expi(double a) {
		return new Complex(Math.cos(a), Math.sin(a));
	}

	/** The unit complex in the direction of a. */
	public static Complex norm(Complex a) {
		// A zero complex has no direction: 1/0 is infinite and the parts come out NaN.
		return a.mul(1 / a.abs());
	}

	public double abs() {
		return Math.hypot(x, y);
	}

	public double abs2() {
		return x * x + y * y;
	}

	/** The angle in ]-pi, pi], 0 straight ahead, positive to the left. */
	public double arg() {
		// atan2 gives pi, not -pi, straight behind.
		return Math.atan2(y, x);
	}

	public Complex add(Complex b) {
		return add(this, b);
	}

	public Complex sub(Complex b) {
		return sub(this, b);
	}

	public Complex mul(Complex b) {
		return mul(this, b);
	}

	public Complex mul(double f) {
		return mul(this, f);
	}

	public Complex norm() {
		return norm(this);
	}

	public Complex neg() {
		return new Complex(-x, -y);
	}

	public boolean zero() {
		return x == 0 && y == 0;
	}

	@Override
	public boolean equals(Object o) {
		// Exact comparison; NaN parts never compare equal.
		return o instanceof Complex && ((Complex)o).x == x && ((Complex)o).y == y;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + format.format(x) + " " + format.format(y) + ")";
	}

	/** Formats doubles with three decimals. */
	public static class Format {
		public String format(double d) {
			// Locale.ROOT always writes a decimal point, e.g. 1.23456 as "1.235".
			return String.format(Locale.ROOT, "%.3f", d);
		}
	}
}

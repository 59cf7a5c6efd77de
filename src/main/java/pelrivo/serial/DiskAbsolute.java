package pelrivo.serial;

import pelrivo.math.Complex;
import pelrivo.math.Vector;

/**
 * A disc in the world frame, all the simulator keeps of it:
 * {@code (KIND T N X R P L Q E PY MESSAGE)} with X = {@code (x y z)} and P = {@code (x y)}.
 */
public class DiskAbsolute extends DiskInfo {

	/** Euler angles (Sphere.euler(X)) of the absolute frame X. */
	public Vector x;
	/** Radius (0 for nodes). */
	public double r;
	/** Momentum in the disc's local tangent frame. */
	public Complex p;
	/** Spin. */
	public double L;
	/** Charge. */
	public double Q;
	/** Energy (units; 0 for others). */
	public double E;
	/** Penalty time left (units; 0 for others). */
	public double py;
	/** Units' message, null for others. */
	public String message;

	public DiskAbsolute(int what, int t, int n, Vector x, double r, Complex p, double L, double Q, double E, double py, String message) {
		super(what, t, n);
		this.x = x;
		this.r = r;
		this.p = p;
		this.L = L;
		this.Q = Q;
		this.E = E;
		this.py = py;
		this.message = message;
	}

	String text() {
		// The order here must match read below item for item; a null x or p is written as the null
		// atom and read back as null.
		return text(putWhat(what), t, n, x, r, p, L, Q, E, py, message);
	}

	/** Reads the items that follow the kind keyword. */
	static DiskAbsolute read(int what, Items in) {
		// Arguments are evaluated left to right, which is the wire order.
		DiskAbsolute d = new DiskAbsolute(what, in.integer(), in.integer(), in.vector(), in.real(), in.complex(),
			in.real(), in.real(), in.real(), in.real(), in.string());
		in.end();
		return d;
	}
}

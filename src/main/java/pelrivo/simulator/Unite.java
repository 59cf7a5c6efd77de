package pelrivo.simulator;

import pelrivo.math.Complex;

/**
 * A unit: a disc with two engines, a charge at its front rim and energy that drives both.
 */
class Unite extends Disque {

	double E; // energy
	double py = 0; // penalty time left
	double aQ = 0, amL = 0, amR = 0; // charge and engines asked for
	double mL = 0, mR = 0; // engine forces in effect
	String message = "";

	Unite(int t, int n, double r, double m, double E) {
		// A unit starts with no charge.
		super(3, t, n, r, m, 0);
		this.E = E;
	}

	/** Left engine on the left rim. */
	Complex xmL() {
		// The engines sit on opposite rims, so equal forces drive straight ahead and unequal
		// forces turn the unit.
		return new Complex(0, r);
	}

	/** Right engine on the right rim. */
	Complex xmR() {
		return new Complex(0, -r);
	}

	/** Both engines push forward. */
	Complex smL() {
		return new Complex(1, 0);
	}

	Complex smR() {
		return new Complex(1, 0);
	}

	/** The charge sits at the front rim. */
	Complex xQ() {
		// x points along the heading, so (r, 0) is the front rim.
		return new Complex(r, 0);
	}
}

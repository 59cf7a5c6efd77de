package pelrivo.simulator;

import pelrivo.math.Complex;
import pelrivo.math.Matrix;

/**
 * A physical disc of the terrain: its identity, its state and the Kernel's bookkeeping.
 */
class Disque {

	/**
	 * quoi 2 covers both the game ball (t 0) and the goals (t of their team).
	 */
	int quoi, t, n; // 1 node, 2 ball, 3 unit; team (0 neutral); index from 1

	Matrix X = new Matrix(); // heading a, left b, position c
	Complex p = new Complex(); // momentum in the local frame
	Complex F = new Complex(); // force for the coming frame
	double T = 0; // torque for the coming frame
	double L = 0; // spin
	double J, m, r; // moment of inertia, mass, radius
	double Q; // charge

	double trame = 0.0; // time left in the current frame; 0 starts with a fresh one
	double temps = Double.POSITIVE_INFINITY; // time since the last collision
	Disque collision = null; // partner of the last collision
	double collision_Q = 0; // its charge at the impact

	Disque(int quoi, int t, int n, double r, double m, double Q) {
		this.quoi = quoi;
		this.t = t;
		this.n = n;
		this.r = r;
		this.m = m;
		// This is a uniform disc: m r²/2. For example, m 3 and r 3 give J 13.5.
		this.J = 0.5 * m * r * r;
		this.Q = Q;
	}

	/** Where the charge sits in the local frame: the centre. */
	Complex xQ() {
		return new Complex();
	}
}

package pelrivo.simulator;

import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;
import pelrivo.serial.DiskAbsolute;
import pelrivo.serial.DiskRelative;

/**
 * The world of one game: the discs on the sphere, their constants, the clock, the queued
 * actions and the events, run forward by a {@link Kernel}.
 * <p>
 * The neutral ball starts at the north pole, the goal of each team on the equator, and the
 * units of a team on the far side of the pole from their goal, facing the ball. Six fixed
 * nodes, pairwise antipodal, mark the axes; they are landmarks, not physical discs, and every
 * unit sees them.
 */
class Terrain {

	// frames of the nodes 1..6 as rows a, b, c; node 7-n is (-a, b, -c) of node n
	private static final double[][] NODES = {
		{ 1, 0, 0, 0, 1, 0, 0, 0, 1 },
		{ 0, 0, -1, 0, 1, 0, 1, 0, 0 },
		{ 1, 0, 0, 0, 0, -1, 0, 1, 0 },
		{ -1, 0, 0, 0, 0, -1, 0, -1, 0 },
		{ 0, 0, 1, 0, 1, 0, -1, 0, 0 },
		{ -1, 0, 0, 0, 1, 0, 0, 0, -1 },
	};

	final double BALLON_RAYON, BALLON_MASSE, TEMPS_QUOTIENT, BALLON_CHARGE, BALLON_HALFLIFE;
	final double UNITE_ENERGIE_MAX, UNITE_CHARGE_MIN, UNITE_CHARGE_MAX, UNITE_MOTEUR_MIN, UNITE_MOTEUR_MAX;
	final double UNITE_CHARGE_PAYER, UNITE_MOTEUR_PAYER, RECHARGER, PENALTY;
	final double VISCOSITE, BOUNDARY, PI4EPSILON_0, SCORE_TIMEOUT, VISION;

	final Sphere sphere;
	final Disque[] disques;
	private final Matrix[] nodes = new Matrix[NODES.length];

	final java.util.Vector actions = new java.util.Vector();
	final java.util.Vector events = new java.util.Vector();

	volatile boolean simulate = false;
	private volatile double time = 0;

	private final Kernel kernel;

	Terrain(Constants c, Channel[] channels) {
		sphere = new Sphere(c.getConstant(Constants.WORLD_RADIUS));
		BALLON_RAYON = c.getConstant(Constants.BALL_RADIUS);
		BALLON_MASSE = c.getConstant(Constants.BALL_MASS);
		TEMPS_QUOTIENT = c.getConstant(Constants.SIMULATOR_TIME);
		BALLON_CHARGE = c.getConstant(Constants.BALL_CHARGE);
		BALLON_HALFLIFE = c.getConstant(Constants.BALL_HALFLIFE);
		UNITE_ENERGIE_MAX = c.getConstant(Constants.UNIT_ENERGY);
		UNITE_CHARGE_MIN = c.getConstant(Constants.UNIT_CHARGE_MIN);
		UNITE_CHARGE_MAX = c.getConstant(Constants.UNIT_CHARGE_MAX);
		UNITE_MOTEUR_MIN = c.getConstant(Constants.UNIT_ENGINE_MIN);
		UNITE_MOTEUR_MAX = c.getConstant(Constants.UNIT_ENGINE_MAX);
		UNITE_CHARGE_PAYER = c.getConstant(Constants.UNIT_CHARGE_COST);
		UNITE_MOTEUR_PAYER = c.getConstant(Constants.UNIT_ENGINE_COST);
		RECHARGER = c.getConstant(Constants.UNIT_RECHARGE);
		PENALTY = c.getConstant(Constants.UNIT_PENALTY);
		VISCOSITE = c.getConstant(Constants.WORLD_VISCOSITY);
		BOUNDARY = c.getConstant(Constants.WORLD_BOUNDARY);
		PI4EPSILON_0 = c.getConstant(Constants.WORLD_PERMITTIVITY);
		SCORE_TIMEOUT = c.getConstant(Constants.GAME_TIMEOUT);
		VISION = c.getConstant(Constants.UNIT_VISION);
		double unitRadius = c.getConstant(Constants.UNIT_RADIUS), unitMass = c.getConstant(Constants.UNIT_MASS);

		for (int i = 0; i < nodes.length; i++) {
			double[] f = NODES[i];
			nodes[i] = new Matrix(new Vector(f[0], f[1], f[2]), new Vector(f[3], f[4], f[5]), new Vector(f[6], f[7], f[8]));
		}

		// the teams in order of t
		java.util.TreeSet<Integer> teams = new java.util.TreeSet<Integer>();
		for (int i = 0; i < channels.length; i++)
			teams.add(channels[i].t);
		java.util.List<Integer> ts = new java.util.ArrayList<Integer>(teams);

		// One game ball, one goal per distinct team and one unit per channel. For example, 2 teams
		// of 3 give 1 + 2 + 6 = 9 discs.
		disques = new Disque[1 + ts.size() + channels.length];
		int k = 0;
		disques[k++] = new Disque(2, 0, 1, BALLON_RAYON, BALLON_MASSE, BALLON_CHARGE);
		for (int i = 0; i < ts.size(); i++) {
			Disque goal = new Disque(2, ts.get(i), 1, BALLON_RAYON, BALLON_MASSE, 0);
			// Goals lie on the equator, spaced evenly in longitude; two teams get 0 and π.
			place(goal, k, Math.PI / 2, 2 * Math.PI * i / ts.size());
			disques[k++] = goal;
		}
		for (int i = 0; i < channels.length; i++) {
			// j is this channel's rank within its team and m is the team's size.
			int team = ts.indexOf(channels[i].t), j = 0, m = 0;
			for (int h = 0; h < channels.length; h++) {
				if (channels[h].t == channels[i].t) {
					if (h < i)
						j++;
					m++;
				}
			}
			// Teammates stand at most 0.3 rad apart, and a team never gets more than its share of
			// longitude. For example, 2 teams of 3 give min(0.3, π/3) = 0.3, so the offsets are
			// -0.3, 0 and 0.3.
			double spread = Math.min(0.3, 2 * Math.PI / ts.size() / m);
			Unite unite = new Unite(channels[i].t, channels[i].n, unitRadius, unitMass, UNITE_ENERGIE_MAX);
			// Units stand at polar angle π/4, half a turn in longitude from their goal.
			place(unite, k, Math.PI / 4, 2 * Math.PI * team / ts.size() + Math.PI + spread * (j - (m - 1) / 2.0));
			disques[k++] = unite;
		}

		// SIMULATOR_TIME carries the P flag, so it is positive and the division is defined.
		kernel = new Kernel(this, 1.0 / TEMPS_QUOTIENT);
	}

	/**
	 * Puts a disc at the given polar angle and longitude, heading north, or further south
	 * where it would come closer than its own radius to one of the first placed discs.
	 */
	private void place(Disque d, int placed, double polar, double longitude) {
		// Each retry moves the disc south by its radius as an angle. For example, r 3 on a radius
		// of 100 moves it 0.03 rad.
		for (boolean free = false; !free; polar += d.r / sphere.rad) {
			double s = Math.sin(polar), c = Math.cos(polar), x = Math.cos(longitude), y = Math.sin(longitude);
			Vector position = new Vector(s * x, s * y, c), heading = new Vector(-c * x, -c * y, s);
			// The heading is the northward tangent, and b is position × heading.
			d.X = new Matrix(heading, Vector.vec(position, heading), position);
			free = true;
			for (int i = 0; i < placed && free; i++)
				free = sphere.diff(position, disques[i].X.c) >= d.r + disques[i].r + d.r;
			// At the south pole placement gives up and keeps the last spot, overlap or not.
			free |= polar >= Math.PI;
		}
	}

	int getIndex(Disque d) {
		for (int i = 0; i < disques.length; i++)
			if (disques[i] == d)
				return i;
		return -1;
	}

	synchronized Disque getDisque(int what, int t, int n) {
		for (int i = 0; i < disques.length; i++)
			if (disques[i].quoi == what && disques[i].t == t && disques[i].n == n)
				return disques[i];
		return null;
	}

	double getTime() {
		return time;
	}

	synchronized void setTime(double time) {
		this.time = time;
	}

	/** Runs the world on to the target time, or until interrupted. */
	void simulate(double target) {
		// This also returns when target is NaN.
		if (!(target > time))
			return;
		simulate = true;
		double done = kernel.simulate(target - time);
		// When interrupted, the clock moves only by the time the kernel actually ran.
		time = simulate ? target : time + done;
	}

	void interrupt() {
		simulate = false;
	}

	synchronized void addAction(Action a) {
		actions.addElement(a);
	}

	/**
	 * Events are copied and cleared in one locked step, so each event is returned once.
	 */
	synchronized Event[] popEvents() {
		Event[] es = new Event[events.size()];
		events.copyInto(es);
		events.removeAllElements();
		return es;
	}

	/** The discs in index order, then the nodes. */
	synchronized DiskAbsolute[] getDiskAbsolutes() {
		DiskAbsolute[] das = new DiskAbsolute[disques.length + nodes.length];
		for (int i = 0; i < disques.length; i++) {
			Disque d = disques[i];
			Unite u = (d instanceof Unite) ? (Unite)d : null;
			// Non-units report energy 0, penalty 0 and a null message.
			das[i] = new DiskAbsolute(d.quoi, d.t, d.n, Sphere.euler(d.X), d.r, d.p, d.L, d.Q,
				(u == null) ? 0 : u.E, (u == null) ? 0 : u.py, (u == null) ? null : u.message);
		}
		for (int i = 0; i < nodes.length; i++)
			das[disques.length + i] = new DiskAbsolute(1, 0, i + 1, Sphere.euler(nodes[i]), 0, new Complex(), 0, 0, 0, 0, null);
		return das;
	}

	/** Puts the discs named in the given states there; nodes and unknown discs are ignored. */
	synchronized void setDiskAbsolutes(DiskAbsolute[] das) {
		for (int i = 0; i < das.length; i++) {
			Disque d = getDisque(das[i].what, das[i].t, das[i].n);
			if (d == null)
				continue;
			// A null frame or momentum keeps the current one; L and Q are always overwritten.
			if (das[i].x != null)
				d.X = Sphere.euler(das[i].x);
			if (das[i].p != null)
				d.p = das[i].p;
			d.L = das[i].L;
			d.Q = das[i].Q;
			if (d instanceof Unite) {
				Unite u = (Unite)d;
				u.E = das[i].E;
				u.py = das[i].py;
				if (das[i].message != null)
					u.message = das[i].message;
			}
		}
		// After a move, every disc's frame, collision and force bookkeeping starts afresh, so
		// nothing stale carries over.
		for (int i = 0; i < disques.length; i++) {
			Disque d = disques[i];
			d.trame = 0.0;
			d.temps = Double.POSITIVE_INFINITY;
			d.collision = null;
			d.F = new Complex();
			d.T = 0;
		}
	}

	/**
	 * The world as unit (t, n) sees it, in its own frame: every unit, with no frame when out
	 * of sight, the balls in sight, and the nodes.
	 */
	synchronized DiskRelative[] getDiskRelatives(int t, int n) {
		// (t, n) must name a unit; otherwise self is null.
		Disque self = getDisque(3, t, n);
		// Frames come out relative to the viewer: X · inv(self.X).
		Matrix inv = Matrix.inv(self.X);
		java.util.Vector<DiskRelative> v = new java.util.Vector<DiskRelative>();
		for (int i = 0; i < disques.length; i++) {
			Disque d = disques[i];
			// VISION 0, a negative value or NaN means there is no limit; a unit always sees
			// itself.
			boolean seen = d == self || !(VISION > 0) || sphere.diff(self.X.c, d.X.c) <= VISION;
			Vector x = seen ? Sphere.euler(Matrix.mul(d.X, inv)) : null;
			// Units are always listed, with a null frame when out of sight, so their messages
			// still arrive. Balls are listed only when seen.
			if (d instanceof Unite)
				v.addElement(new DiskRelative(3, d.t, d.n, x, ((Unite)d).message));
			else if (seen)
				v.addElement(new DiskRelative(d.quoi, d.t, d.n, x, null));
		}
		for (int i = 0; i < nodes.length; i++)
			v.addElement(new DiskRelative(1, 0, i + 1, Sphere.euler(Matrix.mul(nodes[i], inv)), null));
		DiskRelative[] drs = new DiskRelative[v.size()];
		v.copyInto(drs);
		return drs;
	}
}

package pelrivo.team.Barbarians_;

import java.util.HashMap;
import java.util.Map;

import pelrivo.Puck;
import pelrivo.Unit;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;

/**
 * A unit that keeps a world frame from the fixed nodes and remembers, in that frame, the last
 * place of every puck it has seen, so pucks out of sight can still be found.
 */
public abstract class OrientedUnit extends Unit {

	/** A remembered puck: its absolute frame when last seen. */
	public static class Sighting {
		public final Matrix position;

		Sighting(final Matrix position) {
			this.position = position;
		}
	}

	protected Sphere sphere;

	/** Last absolute position of each puck seen, keyed by Puck.id, e.g. "ball 0 1". */
	protected final Map<String, Sighting> posMap = new HashMap<String, Sighting>();

	/** Node 1's frame as we see it this tick; absolute coordinates are relative to node 1. */
	private Matrix pov;

	public OrientedUnit(final String name, final int color) {
		super(name, color);
	}

	/**
	 * Run once per look(): takes the frame from node 1 (or its antipode, node 6, mirrored) and
	 * stores the absolute position of every puck in sight. Unseen pucks keep their entry.
	 */
	protected void loopMethods() {
		final Puck node = puck(NODE, 0, 1);
		if (node != null) {
			// getRelativeCoords uses this pov, so loopMethods must run first in each tick.
			pov = node.X;
		} else {
			// Negating node 6's frame and flipping its b axis gives node 1's frame.
			final Matrix y = Matrix.neg(puck(NODE, 0, 6).X);
			pov = new Matrix(y.a, y.b.neg(), y.c);
		}

		for (final Puck puck : pucks) {
			// inv(pov) · X is the puck's frame relative to node 1. Only pucks in sight, those with
			// a frame, are updated.
			if (puck.X != null) posMap.put(puck.id, new Sighting(Matrix.inv(pov).mulL(puck.X)));
		}
	}

	/** Maps an absolute position from posMap back into our own frame. */
	protected Matrix getRelativeCoords(final Matrix position) {
		// This undoes the mapping in loopMethods, using this tick's pov.
		return new Matrix(pov).mulL(position);
	}
}

package pelrivo.debug;

import pelrivo.math.Vector;

/**
 * Something a unit draws on the viewer, in its own frame.
 *
 * <p>Positions are relative to the unit: a null or zero position is the unit itself,
 * (0,0,1). Debug items are immutable, since units make them and the viewer draws them
 * on other threads.
 * </p>
 */
public class Debug {
	/** The unit vector of the direction p, or (0,0,1) for a null or zero p. */
	static Vector at(Vector p) {
		// Zero is caught first since it has no direction to normalise.
		return p == null || p.equals(0, 0, 0) ? new Vector(0, 0, 1) : p.norm();
	}
}

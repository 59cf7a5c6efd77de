package pelrivo.debug;

import pelrivo.math.Vector;

/**
 * A great circle arc from a to b.
 */
public class Line extends Debug {
	public final Vector a, b;

	public Line(Vector a, Vector b) {
		// Both ends are unit vectors; a null end is the unit itself.
		this.a = at(a);
		this.b = at(b);
	}
}

package pelrivo.debug;

import pelrivo.math.Vector;

/**
 * A circle around a point, its radius an angle in radians (a length in sphere radii).
 */
public class Circle extends Debug {
	public final Vector center;
	public final double radius;

	public Circle(Vector center, double radius) {
		// A null or zero center is the unit itself.
		this.center = at(center);
		this.radius = radius;
	}
}

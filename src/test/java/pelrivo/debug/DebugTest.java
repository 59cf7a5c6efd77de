package pelrivo.debug;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import pelrivo.math.Vector;

/**
 * The position rule of debug items as units use them.
 */
class DebugTest {

	/** Positions are unit vectors; null or zero is the unit itself, (0,0,1); a null text is empty. */
	@Test
	void positionsAreUnitAndNullIsMe() {
		Vector me = new Vector(0, 0, 1);
		Text text = new Text(null, null, 2.0, 0);
		assertEquals(me, text.p);
		assertEquals("", text.text);
		Line line = new Line(new Vector(0, 0, 0), new Vector(0, 0, 2.5));
		assertEquals(me, line.a);
		assertEquals(me, line.b);
		Circle circle = new Circle(new Vector(0, 3, 4), 0.06);
		assertEquals(0.6, circle.center.y, 1e-12);
		assertEquals(0.8, circle.center.z, 1e-12);
		assertEquals(me, new Circle(null, 0.03).center);
	}
}

/*
 * Checks the Constants table. Each key and index map to each other, the defaults parse as doubles
 * and equal the stored constants, keys of the same group sit together, and IS_FOR_UNIT counts the
 * flagged keys. Then put, remove, clone and setup are run on good, bad and unknown input.
 */
package pelrivo.simulator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConstantsTest {

	@Test
	void keysDefaultsAndUnitSet() {
		Constants c = new Constants();
		int unit = 0;
		for (int i = 0; i < Constants.CONSTANTS; i++) {
			String key = Constants.getKey(i);
			// Index to key and back must give the same index.
			assertEquals(i, Constants.indexOf(key));
			assertEquals(Constants.getDefault(i), c.get(key), key);
			assertEquals(Double.parseDouble(Constants.getDefault(i)), c.getConstant(i), key);
			// Options cuts the group at the first dot and draws a line where it changes
			String group = key.substring(0, key.indexOf('.'));
			// Starting at i+2, any later key in the same group must follow another key of that
			// group, so a group can never be split by a foreign key.
			for (int j = i + 2; j < Constants.CONSTANTS; j++)
				if (Constants.getKey(j).startsWith(group + "."))
					assertTrue(Constants.getKey(j - 1).startsWith(group + "."), key + " group is split");
			unit += Constants.isForUnit(i) ? 1 : 0;
		}
		assertEquals(unit, Constants.IS_FOR_UNIT);
		for (String key : new String[] { "simulator.time", "world.radius", "ball.radius", "ball.mass", "unit.radius",
				"unit.mass", "unit.vision", "unit.charge.min", "unit.charge.max", "unit.charge.cost", "unit.engine.min",
				"unit.engine.max" })
			assertTrue(Constants.isForUnit(Constants.indexOf(key)), key + " goes to the units");
	}

	@Test
	void putRemoveAndClone() {
		Constants c = new Constants();
		// unknown keys
		assertEquals(-1, Constants.indexOf("no.such"));
		assertEquals(-1, Constants.indexOf(null));
		assertNull(c.get("no.such"));
		assertNull(c.put("no.such", "1"));
		assertNull(c.remove(null));
		// put and remove give the value now in effect
		assertEquals("42", c.put("game.duration", " 42 "));
		assertEquals("42", c.put("game.duration", ""));
		assertEquals("42", c.put("game.duration", "abc"));
		assertEquals("42", c.put("game.duration", "NaN"));
		assertEquals("42", c.put("game.duration", "Infinity"));
		assertEquals("42", c.put("game.duration", null));
		assertEquals(42.0, c.getConstant(Constants.GAME_DURATION));
		// A frequency of zero is refused, so the default "50" stays.
		assertEquals("50", c.put("simulator.frequency", "0"), "must stay positive");
		assertEquals("-3", c.put("unit.engine.min", "-3"));
		// The clone is taken before the next changes, so it must keep 42 and -3.
		Constants copy = (Constants)c.clone();
		assertEquals("300", c.remove("game.duration"));
		assertEquals("5", c.put("unit.engine.min", "5"));
		assertEquals("42", copy.get("game.duration"), "a clone keeps its values");
		assertEquals(-3.0, copy.getConstant(Constants.UNIT_ENGINE_MIN));
		// After setup, c reads -10 while the clone still reads -3, so setup does not reach the
		// clone.
		c.setup();
		assertEquals("-10", c.get("unit.engine.min"));
		assertEquals("-3", copy.get("unit.engine.min"));
	}
}

package pelrivo.simulator;

import java.util.Hashtable;

/**
 * The options of a game: a value text per key, or the key's default when none is set.
 * Keys of one group share the prefix before their first dot and stay together.
 */
public class Constants {

	// key, default, flags (U = sent to the units at checkin, P = must be positive), explanation
	private static final String[][] TABLE = {
		{ "simulator.frequency", "50", "P", "Simulation steps per second: Hz" },
		{ "simulator.time", "1", "UP", "Simulated time per real time: s/s" },
		{ "game.duration", "300", "P", "Duration of a game: s" },
		{ "game.timeout", "5", "", "Minimum time between two scores of one goal: s" },
		{ "world.radius", "100", "UP", "Radius of the world sphere: m" },
		{ "world.viscosity", "0.02", "", "Viscosity of the medium: Pa s" },
		{ "world.boundary", "0.1", "P", "Boundary layer for spin friction: m" },
		{ "world.permittivity", "0.001", "P", "Coulomb constant 4 pi epsilon0: F/m" },
		{ "ball.radius", "2", "UP", "Radius of a ball: m" },
		{ "ball.mass", "1", "UP", "Mass of a ball: kg" },
		{ "ball.charge", "1", "", "Charge of the game ball: C" },
		{ "ball.halflife", "5", "P", "Half-life of a goal charge: s" },
		{ "unit.radius", "3", "UP", "Radius of a unit: m" },
		{ "unit.mass", "3", "UP", "Mass of a unit: kg" },
		{ "unit.vision", "0", "U", "Sight range of a unit, 0 for no limit: m" },
		{ "unit.energy", "1", "UP", "Maximum energy of a unit: J" },
		{ "unit.recharge", "0.02", "U", "Energy regained per second: J/s" },
		{ "unit.penalty", "10", "U", "Penalty after touching a goal: s" },
		{ "unit.charge.min", "-1", "U", "Minimum charge of a unit: C" },
		{ "unit.charge.max", "1", "U", "Maximum charge of a unit: C" },
		{ "unit.charge.cost", "0.05", "U", "Energy per charge and second: J/(C s)" },
		{ "unit.engine.min", "-10", "U", "Minimum engine force: N" },
		{ "unit.engine.max", "10", "U", "Maximum engine force: N" },
		{ "unit.engine.cost", "0.002", "U", "Energy per force and second: J/(N s)" },
	};

	/**
	 * These indices must follow the row order of TABLE; moving, adding or removing a row means
	 * renumbering them.
	 */
	public static final int
	SIMULATOR_FREQUENCY = 0, SIMULATOR_TIME = 1, GAME_DURATION = 2, GAME_TIMEOUT = 3,
	WORLD_RADIUS = 4, WORLD_VISCOSITY = 5, WORLD_BOUNDARY = 6, WORLD_PERMITTIVITY = 7,
	BALL_RADIUS = 8, BALL_MASS = 9, BALL_CHARGE = 10, BALL_HALFLIFE = 11,
	UNIT_RADIUS = 12, UNIT_MASS = 13, UNIT_VISION = 14, UNIT_ENERGY = 15, UNIT_RECHARGE = 16, UNIT_PENALTY = 17,
	UNIT_CHARGE_MIN = 18, UNIT_CHARGE_MAX = 19, UNIT_CHARGE_COST = 20,
	UNIT_ENGINE_MIN = 21, UNIT_ENGINE_MAX = 22, UNIT_ENGINE_COST = 23;

	public static final int CONSTANTS = TABLE.length;

	/**
	 * This must stay below CONSTANTS, because count loops up to CONSTANTS, which is still 0 before
	 * its own initialiser has run. With this table it yields 16.
	 */
	public static final int IS_FOR_UNIT = count("U");

	/**
	 * Hashtable takes no null key or value, so put and remove guard against null first.
	 */
	private final Hashtable<String, String> values = new Hashtable<String, String>();

	public Constants() {
		setup();
	}

	private static int count(String flag) {
		int k = 0;
		for (int i = 0; i < CONSTANTS; i++)
			if (TABLE[i][2].contains(flag))
				k++;
		return k;
	}

	public static String getKey(int i) {
		return TABLE[i][0];
	}

	/** The index of a key, -1 for an unknown or null key. */
	public static int indexOf(String key) {
		for (int i = 0; i < CONSTANTS; i++)
			if (TABLE[i][0].equals(key))
				return i;
		return -1;
	}

	public static String getDefault(int i) {
		return TABLE[i][1];
	}

	/** "Tooltip: unit label". */
	public static String getExplanation(int i) {
		return TABLE[i][3];
	}

	public static boolean isForUnit(int i) {
		return TABLE[i][2].contains("U");
	}

	/** Clears every value set, so that all keys read their defaults. */
	public synchronized void setup() {
		values.clear();
	}

	/** The value in effect: the one set, else the default; null for an unknown key. */
	public synchronized String get(String key) {
		int i = indexOf(key);
		if (i < 0)
			return null;
		String value = values.get(key);
		// A value that has been set shadows the default.
		return (value == null) ? getDefault(i) : value;
	}

	/**
	 * Sets a value unless it is no finite number, or not positive where it must be.
	 * @return the value now in effect.
	 */
	public synchronized String put(String key, String value) {
		int i = indexOf(key);
		// An unknown key leaves nothing set and returns null; a null value returns the value now
		// in effect.
		if (i < 0 || value == null)
			return get(key);
		// The value is stored trimmed, so get returns it without the surrounding spaces.
		value = value.trim();
		double d = parse(value);
		// Unparsable text gives NaN and is dropped, as is a value such as "1e400" that overflows
		// to infinity. For P keys, zero and negatives are dropped too.
		if (!Double.isInfinite(d) && !Double.isNaN(d) && (d > 0 || !TABLE[i][2].contains("P")))
			values.put(key, value);
		return get(key);
	}

	/**
	 * Drops the value set.
	 * @return the value now in effect, the default.
	 */
	public synchronized String remove(String key) {
		if (key != null)
			values.remove(key);
		return get(key);
	}

	public synchronized double getConstant(int i) {
		double d = parse(get(getKey(i)));
		// If the stored text does not read as a number, the default's number is used instead.
		return Double.isNaN(d) ? parse(getDefault(i)) : d;
	}

	private static double parse(String value) {
		try {
			// A null value throws here too; the catch turns that and any malformed text into NaN.
			return Double.parseDouble(value);
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	public synchronized Object clone() {
		Constants c = new Constants();
		// Only the values that have been set are copied; the table of defaults is static and
		// shared.
		c.values.putAll(values);
		return c;
	}
}

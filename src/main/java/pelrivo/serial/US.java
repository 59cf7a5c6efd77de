package pelrivo.serial;

/**
 * Packets from a unit to the simulator.
 */
public class US {

	/** First packet of a unit: {@code (connect HASH TEAM NAME COLOR)}. */
	public static class Connect extends Serial {
		public String hash, team, name;
		public int color;

		public Connect(String hash, String team, String name, int color) {
			this.hash = hash;
			this.team = team;
			this.name = name;
			this.color = color;
		}

		String text() {
			return text("connect", hash, team, name, color);
		}
	}

	/** Charge, engines (NaN leaves one unchanged) and message: {@code (action P L R MESSAGE)}. */
	public static class Action extends Serial {
		public double polarize, left, right;
		public String message;

		public Action(double polarize, double left, double right, String message) {
			this.polarize = polarize;
			this.left = left;
			this.right = right;
			this.message = message;
		}

		String text() {
			// NaN is written as NaN and read back by parseDouble, so an unchanged engine survives
			// the wire.
			return text("action", polarize, left, right, message);
		}
	}

	/** Asks for the next look: {@code (look)}. */
	public static class Look extends Serial {
		String text() {
			return text("look");
		}
	}

	/** Keeps the connection alive: {@code (ping)}. Controllers send it too. */
	public static class Ping extends Serial {
		String text() {
			return text("ping");
		}
	}

	/** Leaves: {@code (bye)}. */
	public static class Bye extends Serial {
		String text() {
			return text("bye");
		}
	}

	/** The chain of packets in a message, or null when it is not a unit's message. */
	public static Serial deserialize(String text) {
		// Any packet that is not a unit's makes the whole message null.
		return Serial.read(text, US::read);
	}

	private static Serial read(Serial.Items in) {
		switch (in.atom()) {
		// Four items, where a controller's connect has two.
		case "connect": return new Connect(in.string(), in.string(), in.string(), in.integer());
		// The message may be the null atom.
		case "action": return new Action(in.real(), in.real(), in.real(), in.string());
		case "look": return new Look();
		// Controllers' pings come as this class too, through CS.
		case "ping": return new Ping();
		case "bye": return new Bye();
		default: return null;
		}
	}
}

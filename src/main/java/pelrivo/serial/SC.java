package pelrivo.serial;

/**
 * Packets from the simulator to a controller.
 */
public class SC {

	/** Answer to a controller's connect: {@code (connect HASH NAME)}. */
	public static class Connect extends Serial {
		public String hash, name;

		public Connect(String hash, String name) {
			this.hash = hash;
			this.name = name;
		}

		String text() {
			return text("connect", hash, name);
		}
	}

	/** The value of an option, null when it was removed: {@code (set KEY VALUE)}. */
	public static class Set extends Serial {
		public String key, value;

		public Set(String key, String value) {
			this.key = key;
			this.value = value;
		}

		String text() {
			return text("set", key, value);
		}
	}

	/** The state (0 initialized, 1 paused, 2 running): {@code (state N)}. */
	public static class State extends Serial {
		public int state;

		public State(int state) {
			this.state = state;
		}

		String text() {
			return text("state", state);
		}
	}

	/** The simulator drops the controller: {@code (bye)}. */
	public static class Bye extends Serial {
		String text() {
			return text("bye");
		}
	}

	/** The chain of packets in a message, or null when it is not a message to a controller. */
	public static Serial deserialize(String text) {
		// A message with any packet that is not for a controller gives null as a whole.
		return Serial.read(text, SC::read);
	}

	private static Serial read(Serial.Items in) {
		switch (in.atom()) {
		case "connect": return new Connect(in.string(), in.string());
		case "set": return new Set(in.string(), in.string());
		// Team, name and host may be null atoms, as in a removal notice.
		case "channel": return new Channel(in.integer(), in.integer(), in.string(), in.string(), in.integer(), in.string());
		case "state": return new State(in.integer());
		// The same reader CS uses; a view goes both ways.
		case "view": return View.read(in);
		case "bye": return new Bye();
		default: return null;
		}
	}
}

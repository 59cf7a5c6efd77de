package pelrivo.serial;

/**
 * Packets from a controller to the simulator. A controller pings with {@link US.Ping}, which is read here too.
 */
public class CS {

	/** First packet of a controller: {@code (connect HASH NAME)}, two items where a unit's has four. */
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

	/** Sets an option, a null value removes it: {@code (set KEY VALUE)}. */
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

	/** Asks for a state (0 initialized, 1 paused, 2 running): {@code (state N)}. */
	public static class State extends Serial {
		public int state;

		public State(int state) {
			this.state = state;
		}

		String text() {
			return text("state", state);
		}
	}

	/** Rejects the unit on channel (t, n): {@code (channel T N)}. */
	public static class Channel extends Serial {
		public int t, n;

		public Channel(int t, int n) {
			this.t = t;
			this.n = n;
		}

		String text() {
			return text("channel", t, n);
		}
	}

	/** Leaves: {@code (bye)}. */
	public static class Bye extends Serial {
		String text() {
			return text("bye");
		}
	}

	/** The chain of packets in a message, or null when it is not a controller's message. */
	public static Serial deserialize(String text) {
		// Every packet of the message must be a controller's, or the whole message gives null.
		return Serial.read(text, CS::read);
	}

	private static Serial read(Serial.Items in) {
		// A keyword given as a quoted string or a list throws, and the message reads as junk.
		switch (in.atom()) {
		case "connect": return new Connect(in.string(), in.string());
		// Either string may be the null atom, read as null.
		case "set": return new Set(in.string(), in.string());
		case "state": return new State(in.integer());
		case "channel": return new Channel(in.integer(), in.integer());
		// The view reads the items after the keyword itself.
		case "view": return View.read(in);
		// A controller's ping is read as a US.Ping, so test for that class, not a CS one.
		case "ping": return new US.Ping();
		case "bye": return new Bye();
		default: return null;
		}
	}
}

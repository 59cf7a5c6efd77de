package pelrivo.serial;

import java.util.ArrayList;
import java.util.List;

/**
 * Packets from the simulator to a unit.
 */
public class SU {

	/** Answer to a unit's connect: {@code (connect T N HASH TEAM NAME COLOR)}. */
	public static class Connect extends Serial {
		public int t, n;
		public String hash, team, name;
		public int color;

		public Connect(int t, int n, String hash, String team, String name, int color) {
			this.t = t;
			this.n = n;
			this.hash = hash;
			this.team = team;
			this.name = name;
			this.color = color;
		}

		String text() {
			return text("connect", t, n, hash, team, name, color);
		}
	}

	/** The game starts; the values of the options meant for units, in their order: {@code (checkin OPTION*)}. */
	public static class Checkin extends Serial {
		public String[] options;

		public Checkin(String[] options) {
			this.options = options;
		}

		String text() {
			// The cast passes the array as one item; text() then spreads it, giving (checkin "a"
			// "b"), or (checkin) for none.
			return text("checkin", (Object)options);
		}
	}

	/** What a unit sees: {@code (look E PY DISK*)}, discs in the unit's frame. */
	public static class Look extends Serial {
		public double E, py;
		public DiskRelative[] disks;

		public Look(double E, double py, DiskRelative[] disks) {
			this.E = E;
			this.py = py;
			this.disks = disks;
		}

		String text() {
			// disks must be an array, empty for none: text() spreads it and each disc writes its
			// own list.
			return text("look", E, py, disks);
		}
	}

	/** The game pauses: {@code (break)}. */
	public static class Break extends Serial {
		String text() {
			return text("break");
		}
	}

	/** The simulator drops the unit: {@code (bye)}. */
	public static class Bye extends Serial {
		String text() {
			return text("bye");
		}
	}

	/** The chain of packets in a message, or null when it is not a message to a unit. */
	public static Serial deserialize(String text) {
		return Serial.read(text, SU::read);
	}

	private static Serial read(Serial.Items in) {
		switch (in.atom()) {
		case "connect": return new Connect(in.integer(), in.integer(), in.string(), in.string(), in.string(), in.integer());
		case "checkin":
			List<String> options = new ArrayList<>();
			while (in.more()) options.add(in.string());
			return new Checkin(options.toArray(new String[0]));
		case "look":
			// E and py come before the disc lists, so they are read first.
			double E = in.real(), py = in.real();
			List<DiskRelative> disks = new ArrayList<>();
			while (in.more()) disks.add(DiskRelative.read(in.list()));
			return new Look(E, py, disks.toArray(new DiskRelative[0]));
		case "break": return new Break();
		case "bye": return new Bye();
		default: return null;
		}
	}
}

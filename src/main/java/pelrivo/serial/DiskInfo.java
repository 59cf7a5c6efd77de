package pelrivo.serial;

/**
 * A disc of the world named by its kind, team and index: {@code (unit 1 2 ...)}.
 */
public abstract class DiskInfo extends Serial {

	/** Kind (1 node, 2 ball, 3 unit), team and index. */
	public int what, t, n;

	DiskInfo(int what, int t, int n) {
		this.what = what;
		this.t = t;
		this.n = n;
	}

	/** The keyword of a kind: node, ball or unit; any other kind is written as its number. */
	public static String putWhat(int what) {
		switch (what) {
		case 1: return "node";
		case 2: return "ball";
		case 3: return "unit";
		// Example: putWhat(7) gives "7", which getWhat reads back as 7.
		default: return "" + what;
		}
	}

	/** The kind of a keyword written by {@link #putWhat(int)}. */
	static int getWhat(String what) {
		switch (what) {
		case "node": return 1;
		case "ball": return 2;
		case "unit": return 3;
		// A keyword that is not a number throws NumberFormatException, which Serial.read turns
		// into a junk message.
		default: return Integer.parseInt(what);
		}
	}

	/** A string in quotes with {@code \ " } and line breaks escaped; null gives the null atom. */
	public static String putString(String s) {
		if (s == null) return "null";
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			// Example: a"b becomes "a\"b"; raw line breaks never reach the wire, which carries one
			// message a line.
			if (c == '\n') b.append("\\n");
			else if (c == '\r') b.append("\\r");
			else if (c == '"' || c == '\\') b.append('\\').append(c);
			else b.append(c);
		}
		return b.append('"').toString();
	}
}

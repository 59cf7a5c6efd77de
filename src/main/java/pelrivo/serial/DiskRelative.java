package pelrivo.serial;

import pelrivo.math.Vector;

/**
 * A disc as a unit sees it, in the unit's own frame: {@code (KIND T N X MESSAGE)} with X = {@code (x y z)} or null.
 */
public class DiskRelative extends DiskInfo {

	/** Euler angles of the disc's frame, null when it is not seen. */
	public Vector x;
	/** The unit's message, null for none. */
	public String message;

	public DiskRelative(int what, int t, int n, Vector x, String message) {
		super(what, t, n);
		this.x = x;
		this.message = message;
	}

	String text() {
		return text(putWhat(what), t, n, x, message);
	}

	static DiskRelative read(Items in) {
		// Unlike DiskAbsolute.read, this reads its own kind keyword first; X may be the null atom
		// for a disc not seen.
		DiskRelative d = new DiskRelative(getWhat(in.atom()), in.integer(), in.integer(), in.vector(), in.string());
		in.end();
		return d;
	}
}

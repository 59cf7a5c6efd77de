package pelrivo.debug;

import pelrivo.math.Vector;

/**
 * A text at a point, shifted by a number of text lines (may hold several lines).
 */
public class Text extends Debug {
	public final Vector p;
	public final String text;
	public final double line;
	public final int    align;

	public Text(Vector p, String text, double line) {
		// Align 0 centres every line on the point.
		this(p, text, line, 0);
	}

	public Text(Vector p, String text, double line, int align) {
		this.p = at(p);
		// Null text shows nothing but can still be split and measured.
		this.text = text == null ? "" : text;
		this.line = line;
		this.align = align;
	}
}

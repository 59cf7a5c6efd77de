package pelrivo.team.LazyLosers_;

import pelrivo.Team;

/**
 * The "Lazy Losers": a weak sparring team that mostly saves its energy.
 */
public class LazyLosers extends Team {

	public LazyLosers() { this(null); }
	public LazyLosers(final String name) { this(name, 0xAA8866); }
	public LazyLosers(final int color) { this(null, color); }

	public LazyLosers(final String name, final int color) {
		// A null or empty name falls back to "Lazy Losers".
		super(name != null && !name.isEmpty() ? name : "Lazy Losers");

		// The three units join in this order, and the browser's combo lists them in the same
		// order.
		add(new Loser("Snooze", color));
		add(new Loser("Yawn", color));
		add(new Loser("Slouch", color));
	}
}

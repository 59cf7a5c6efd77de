package pelrivo.team.TeamTotal_;

import pelrivo.Team;

/**
 * "Team Total": total football, every unit attacks and defends as the game asks.
 */
public class TeamTotal extends Team {

	public TeamTotal() { this(null); }
	public TeamTotal(final String name) { this(name, 0xFF6622); }
	public TeamTotal(final int color) { this(null, color); }

	public TeamTotal(final String name, final int color) {
		// A null or empty name falls back to "Team Total".
		super(name != null && !name.isEmpty() ? name : "Team Total");

		// The three units join in this order, and the team lists them in that order.
		add(new Allrounder("Tiki", color));
		add(new Allrounder("Taka", color));
		add(new Allrounder("Toto", color));
	}
}

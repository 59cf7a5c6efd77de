package pelrivo.team.CosmicFriends_;

import pelrivo.Team;

/**
 * The "Cosmic Friends": three units that tell each other where the ball is and pass it along.
 */
public class CosmicFriends extends Team {

	public CosmicFriends() { this(null); }
	/**
	 * The default colour is 0x44DDFF.
	 */
	public CosmicFriends(final String name) { this(name, 0x44DDFF); }
	public CosmicFriends(final int color) { this(null, color); }

	public CosmicFriends(final String name, final int color) {
		// A null or empty name falls back to "Cosmic Friends".
		super(name != null && !name.isEmpty() ? name : "Cosmic Friends");

		// All three share one colour; in Friend, the side a friend waits on depends on its unit
		// number.
		add(new Friend("Luna", color));
		add(new Friend("Sol", color));
		add(new Friend("Nova", color));
	}
}

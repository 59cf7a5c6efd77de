/*
 * Exposes the CosmicFriends team under this package, forwarding every constructor to the parent
 * and adding a launcher main.
 */
package pelrivo.team;

import pelrivo.Application;

@SuppressWarnings("serial")
public class CosmicFriends extends pelrivo.team.CosmicFriends_.CosmicFriends {

	public CosmicFriends() {}

	public CosmicFriends(final String name) {
		super(name);
	}

	public CosmicFriends(final int color) {
		super(color);
	}

	public CosmicFriends(final String name, final int color) {
		super(name, color);
	}

	public static void main(final String[] args) {
		Application.setBounds();

		if (args.length == 0) { new CosmicFriends().show();	}
		else {
			// Arguments {"host"} fail hex parsing, so the default team is shown and "host" still
			// reaches connect as the last argument.
			try { new CosmicFriends(Integer.parseInt(args[0], 16)).show(); args[0] = null; }
			catch (final NumberFormatException e) { new CosmicFriends().show(); }

			Application.connect(args[args.length-1]);
		}
	}
}
